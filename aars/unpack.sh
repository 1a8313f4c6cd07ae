#!/bin/bash
# Unzips the fetched AndroidX artifacts (run in aars/target): every AAR's classes.jar and
# libs/*.jar and every plain jar into classes/, and each AAR's res, R.txt and manifest into
# aar-res/<name>/ for aapt. Two resource forms that Debian's aapt rejects are rewritten.
set -e
shopt -s nullglob
[ -f unpacked.stamp ] && [ unpacked.stamp -nt aar ] && exit 0
rm -rf classes aar-res && mkdir -p classes aar-res
FRAMEWORK_ATTRS=$(aapt dump resources /usr/share/android-framework-res/framework-res.apk \
    | sed -n 's/.*android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u)
for f in aar/*.jar; do unzip -qo "$f" -x META-INF/MANIFEST.MF -d classes || [ $? = 11 ]; done
for f in aar/*.aar; do
    name=$(basename "$f" .aar)
    dir=aar-res/$name
    mkdir -p "$dir"
    unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -x META-INF/MANIFEST.MF -d classes || [ $? = 11 ]; }
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -x META-INF/MANIFEST.MF -d classes || [ $? = 11 ]; }; done
    rm -rf "$dir/classes.jar" "$dir/libs"
    if [ -d "$dir/res" ]; then
        grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g'
        for x in $(grep -rhoE '<attr name="android:[A-Za-z_]+"' "$dir/res" 2>/dev/null | sed -E 's/.*android:([A-Za-z_]+)"/\1/' | sort -u); do
            if ! grep -qx "$x" <<<"$FRAMEWORK_ATTRS"; then
                grep -rl "android:$x\"" "$dir/res" | xargs -r sed -i -E "s#<attr name=\"android:$x\"\s*/>##g"
            fi
        done
    fi
done
touch unpacked.stamp
