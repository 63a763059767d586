#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/.
# 1. unpacks each AAR to target/aars/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
# 2. aapt: src/main/res + every AAR's res -> target/resources.apk, R.java for the app + every AAR package
# 3. writes com/android/tools/test_config.properties for Robolectric's binary resource mode
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
gen=target/generated-sources/r
mkdir -p "$gen" target/classes target/aars

res_args=() asset_args=() pkgs=()
for aar in target/aar/*.aar; do
  dir=target/aars/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets "${asset_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F target/resources.apk

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.apk
android_custom_package=com.niz.stickers1
PROPS
