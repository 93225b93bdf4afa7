#!/bin/bash
# Stand-in for the rooted phone: lays out a fresh one at the paths the app names, on this machine,
# as root, and the download server stand-in's files in target/server. It first removes what an
# earlier run left there, and touches nothing else.
#   /system/bin/su, /system/bin/reboot, /system/xbin/busybox   the stand-ins in stubs/phone
#   /system/framework/framework-res.apk                         a copy of Debian's
#   /data/app-private, /data/local                              empty
#   /data/data/com.valdaza.animation.changer/files              the app's files folder, empty
#   /data/phone                                                 the phone's own records: mounts, reboots
set -e
export PATH=/usr/bin:/bin
STUBS=$(cd "$(dirname "$0")" && pwd)
SERVED=$STUBS/../target/server

rm -rf /system/bin /system/xbin /system/framework /system/etc /data/app-private /data/local \
	/data/data/com.valdaza.animation.changer /data/phone
mkdir -p /system/bin /system/xbin /system/framework /data/app-private /data/local \
	/data/data/com.valdaza.animation.changer/files /data/phone
install -m 755 "$STUBS/phone/su" "$STUBS/phone/reboot" /system/bin/
install -m 755 "$STUBS/phone/busybox" /system/xbin/busybox
cp /usr/share/android-framework-res/framework-res.apk /system/framework/framework-res.apk
echo "/system ro" > /data/phone/mounts

rm -rf "$SERVED"
mkdir -p "$SERVED/misc" "$SERVED/goodies/animations"
cp "$STUBS/phone/busybox" "$SERVED/misc/busybox.v.1.16.1"
for PACK in "$STUBS"/packs/*; do
	(cd "$PACK" && zip -q -r "$SERVED/goodies/animations/${PACK##*/}.zip" res)
done
