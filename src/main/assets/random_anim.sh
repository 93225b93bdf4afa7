#!/system/bin/sh
# Applies one animation, at random, of those that random.conf beside this script sets to 1 and
# whose pack is unpacked in files/NAME, through anim.sh, with /system writable only meanwhile.
DATA="${0%/*}"

set --
for NAME in $(busybox sed -n 's/^\([a-z_]*\)=1$/\1/p' "$DATA/random.conf"); do
	[ -d "$DATA/$NAME/res/anim" ] && set -- "$@" "$NAME"
done
[ $# -gt 0 ] || exit 1

PICK=$(busybox awk -v n=$# 'BEGIN { srand(); print int(rand() * n) + 1 }')
eval NAME=\${$PICK}

busybox mount -o remount,rw /system
sh "$DATA/anim.sh" "$DATA/$NAME"
RESULT=$?
busybox mount -o remount,ro /system
exit $RESULT
