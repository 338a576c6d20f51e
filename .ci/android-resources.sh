#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AARs, puts their classes on the classpath,
# builds the resources with Debian's aapt (R classes for the libraries, resources.ap_ for
# Robolectric) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/aapt
mkdir -p "$target/aapt" "$target/aars" "$target/classes" "$gen" "$target/test-classes/com/android/tools" "$target/assets"
res_args=(-S src/main/res)
packages=()
for file in "$target"/aar-files/*.aar; do
  aar=$target/aars/$(basename "$file" .aar)
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    # Debian's aapt reads ids only in their older <item type="id"> form, and its framework-res
    # lacks android:lStar (API 31).
    [ -d "$aar/res/values" ] && sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' "$aar"/res/values/*.xml
  fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$target/classes"; done
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -f "$aar/R.txt" ] && [ -s "$aar/R.txt" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res predates foregroundServiceType; Robolectric reads the full manifest.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$target/aapt/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
# The app's own R.java is checked in; public.xml keeps its ids.
rm -f "$gen"/xyz/garririo/bedrocksimplevoice/android/R.java
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/$target/assets
android_custom_package=xyz.garririo.bedrocksimplevoice.android
PROPS
