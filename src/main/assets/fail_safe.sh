#!/system/bin/sh
# Fail-safe. With -setupFailSafe it installs itself as a boot script of the phone; run at boot,
# it puts the backup files/framework-res.bak back when framework-res.apk is no readable zip.
DATA=/data/data/com.valdaza.animation.changer/files
FRAMEWORK=/system/framework/framework-res.apk
BOOT_SCRIPT=/system/etc/init.d/99fail_safe

if [ "$1" = "-setupFailSafe" ]; then
	busybox mount -o remount,rw /system
	busybox mkdir -p /system/etc/init.d
	busybox cp -f "$0" "$BOOT_SCRIPT" && busybox chmod 755 "$BOOT_SCRIPT"
	RESULT=$?
	busybox mount -o remount,ro /system
	exit $RESULT
fi

if ! busybox unzip -l "$FRAMEWORK" > /dev/null 2>&1 && [ -f "$DATA/framework-res.bak" ]; then
	busybox mount -o remount,rw /system
	busybox cp -f "$DATA/framework-res.bak" "$FRAMEWORK"
	busybox mount -o remount,ro /system
fi
