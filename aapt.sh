#!/usr/bin/env bash
# Run by the build (pom.xml) with target/ as its argument: makes R.java and the resource APK with
# Debian's aapt from the app's and the AndroidX AARs' resources, puts the AARs' classes in
# target/classes, and points Robolectric at the manifest and the APK.
set -euo pipefail
t=$1
res=()
packages=()
for aar in "$t"/aar/*.aar; do
    # Each AAR gets its own folder, since their res/values/values.xml files share names
    d=$t/aars/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    # An R class is made only for the packages whose code reads one
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
mkdir -p "$t/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" \
    >"$t/test-classes/com/android/tools/test_config.properties"
