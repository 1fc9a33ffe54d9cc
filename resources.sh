#!/usr/bin/env bash
# Run by Maven in generate-sources, after target/libs is filled. Puts the libraries' classes on the
# class paths, compiles the resources with Debian's aapt into target/app.ap_ (assets inside, as
# Robolectric wants them), writes Capacitor's and the androidx packages' R, and tells Robolectric
# where all of it is.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/aapt" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aapt/res/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

for jar in "$T"/libs/*.jar; do unzip -qqo "$jar" -d "$T/classes"; done

res=(-S src/main/res -S "$CAP/res" -S "$T/aapt/res")
packages=()
for aar in "$T"/libs/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qqo "$aar" -d "$d"
  # androidx.test:monitor comes with Robolectric and belongs on the test class path alone.
  case $aar in */monitor-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  unzip -qqo "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] && [ "$out" = "$T/classes" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done

# aapt 1 (Android 10) reads neither android:lStar nor the short <id name="x"/>.
sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$T"/aar/core-*/res/values/values.xml
sed -i 's|<id name=|<item type="id" name=|' "$T"/aar/*/res/values/values.xml
# Nor the "microphone" foreground-service type: its copy of the manifest names the flag's value.
sed 's|"microphone"|"@integer/foreground_service_microphone"|' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
echo '<resources><integer name="foreground_service_microphone">128</integer></resources>' > "$T/aapt/res/values/aapt.xml"

aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$T/aapt/AndroidManifest.xml" "${res[@]}" -A src/main/assets -A "$CAP/assets" \
  -F "$T/app.ap_" -m -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=ai.welmetra.minutex
PROPS
