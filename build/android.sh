#!/usr/bin/env bash
# Puts AARs on the class path and compiles the app's resources with Debian's aapt.
# Usage: android.sh main|test <aars dir> <classes dir> <react-native-exception-handler android/src/main>
set -euo pipefail
mode=$1 aars=$2 classes=$3 rneh=$4
root=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$aars/unpacked
mkdir -p "$unpacked" "$classes"
for aar in "$aars/$mode"/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -qo "$aar" -x 'jni/*' 'prefab/*' annotations.zip -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x META-INF/MANIFEST.MF -d "$classes"
  done
  # aapt1 rejects <id name="x"/> in res/values.
  [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
done
if [ "$mode" = main ]; then
  res=(-S "$root/src/main/res" -S "$rneh/res")
  packages=com.masteratul.exceptionhandler
  for dir in "$unpacked"/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages=$packages:$pkg
  done
  out=$(dirname "$aars")
  mkdir -p "$out/generated-sources/r"
  aapt package -f --auto-add-overlay --no-version-vectors --non-constant-id -m \
    -M "$root/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
else
  mkdir -p "$classes/com/android/tools"
  out=$(dirname "$aars")
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.quaranix.oma\n' \
    "$out/resources.ap_" "$root/src/main/AndroidManifest.xml" > "$classes/com/android/tools/test_config.properties"
fi
