#!/bin/bash
# Unpacks each AAR's classes.jar into target/classes and links the app's and the AARs' resources
# with aapt into R (target/generated-sources/r) and target/app.apk, which Robolectric loads.
set -e
T=$PWD/target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aarx"; mkdir -p "$T/aarx" "$T/classes/com/android/tools" "$T/generated-sources/r"
RES=(); PKGS=()
for aar in "$T"/aar/*.aar; do
  d=$T/aarx/$(basename "$aar" .aar); unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # Debian's aapt knows no <id> tag in values; it reads the same as <item type="id">.
    sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
    RES+=(-S "$d/res"); PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/generated-sources/r" -F "$T/app.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=eu.dravarix.kuechenmonitor\n' \
  "$T/app.apk" "$PWD/src/main/AndroidManifest.xml" > "$T/classes/com/android/tools/test_config.properties"
