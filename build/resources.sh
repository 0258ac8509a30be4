#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the aars that Maven copied to target/aar,
# puts their classes in target/classes for javac and the tests, and runs Debian's aapt for every
# R class and the resources apk that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" && mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$t/classes" && jar xf "$jar")
  done
  [ -d "$d/res" ] || continue
  # aapt v1 on the API 29 framework: no -v30+ folders, no <id/> tags, no android:lStar.
  rm -rf "$d"/res/*-v[3-9][0-9]*
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
  res+=(-S "$d/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.fragment's R is in src/main and keeps its values.
  [ "$package" = androidx.fragment ] || packages+=("$package")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ee.qualeno.uudised
PROPS
