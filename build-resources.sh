#!/bin/sh
# Build step (called by pom.xml): puts the AARs' classes into target/classes and, with Debian's aapt,
# makes R for the app, for the library packages whose R is missing and for every AAR with resources,
# and the resource APK that Robolectric loads. Old aapt wants <item type="id"> for <id>.
set -e
target=$1
app_packages=$2
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-res"
packages=$app_packages
overlays=""
for aar in "$target"/aar/*.aar; do
  dir=$aar.d
  name=$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -o -qq "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -o -qq "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$dir/res" ]; then
      rm -rf "$target/aar-res/$name"
      cp -r "$dir/res" "$target/aar-res/$name"
      find "$target/aar-res/$name" -path '*values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  [ -d "$target/aar-res/$name" ] && overlays="$overlays -S $target/aar-res/$name"
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $overlays -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
