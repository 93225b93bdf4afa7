#!/system/bin/sh
# sh anim.sh DIR: puts the animation pack's DIR/res/anim/* into the system's framework-res.apk
# with the zip bundled beside this script. Exits non-zero when that fails.
FRAMEWORK=/system/framework/framework-res.apk
ZIP="${0%/*}/zip"

[ -d "$1/res/anim" ] || exit 1
cd "$1" || exit 1
"$ZIP" -q -r -D "$FRAMEWORK" res/anim
