#!/usr/bin/env bash
# Unpacks the AARs' classes onto the classpath and makes R, the resource package and Robolectric's
# test config with Debian's aapt. Called by Maven with the build directory.
set -euo pipefail
build=$1
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$build/aars" "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"
res=(-S "$base/src/main/res")
packages=()
for file in "$build"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  [ -d "$build/aars/$name" ] || unzip -q -o "$file" -d "$build/aars/$name"
done
for aar in "$build"/aars/*/; do
  target="$build/classes"
  case "$aar" in */monitor-*) target="$build/test-classes" ;; esac
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target"
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$aar"/res/values/*.xml 2>/dev/null || true
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$build/generated-sources/r" \
  -F "$build/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=de.zenverio.freizeitparkcheck
PROPS
