#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied every AAR to
# target/aar/<scope>/. Puts the AARs' classes on the class path, generates R.java for the app
# and for every library package (same ids), packages all resources into target/app.ap_ and
# tells Robolectric where it is.
set -euo pipefail
T="$PWD/target" FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] || bash setup.sh
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=() assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
for a in "$T"/aar/*/*.aar; do
  d="${a%.aar}" scope="$(basename "$(dirname "$a")")"
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$scope" = test ] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  # com.parse.R is kept in the sources as the first commit gives it
  [ -n "$p" ] && [ "$p" != com.parse ] && pkgs+=("$p")
done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
# The first -S wins; the library -S dirs are overlays, hence --auto-add-overlay.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I $FW -J "$T/generated-sources/r" -F "$T/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.brinovik.app.android
EOT
