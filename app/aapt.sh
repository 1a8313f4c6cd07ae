#!/bin/bash
# Makes R.java (the app's and the AAR libraries') and the resource APK with Debian's aapt, and
# tells Robolectric where they are (test_config.properties on the test class path).
# Arguments: the project root, the unpacked AAR folders, the app module's target folder.
set -e
root=$1; aars=$2; target=$3
mkdir -p "$target/aapt" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=(); pkgs=()
for d in "$aars"/*/; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
# Debian's framework-res predates foregroundServiceType: aapt gets a copy of the manifest
# without it (Robolectric reads the real one).
sed -E 's/ *android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/aapt/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.elvarix.phonexfer
PROPS
