#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, compiles every Android resource with Debian's
# aapt into target/resources.apk and R classes, and tells Robolectric where they are.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/resources.apk" "$t/aar" "$t/assets" "$t/android" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/assets" "$t/android/res/values" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$t"/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt1 does not take aapt2's shorthand <id name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# framework-res.apk is API 29: a supplement package declares android:lStar (API 31), which androidx.core reads.
echo '<manifest package="android"/>' > "$t/android/AndroidManifest.xml"
cat > "$t/android/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/android/AndroidManifest.xml" -S "$t/android/res" -I "$framework" -F "$t/android/supplement.apk"
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -I "$t/android/supplement.apk" -A "$t/assets" -J "$t/generated-sources/aapt" -F "$t/resources.apk" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}" | tr -s ':' | sed 's/^://;s/:$//')" 2>&1 \
  | grep -v 'entry count inconsistent' || true
test -f "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.quatevik.app
PROPS
