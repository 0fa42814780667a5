#!/usr/bin/env bash
# Called by the pom (generate-sources): does what the Android Gradle plugin would. Unpacks the AARs
# that Maven copied to target/aar, puts their classes on the class path (target/classes), merges the
# assets, runs Debian's aapt over the app's, Capacitor's and the AARs' resources (R.java and a
# resources apk), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aarx" "$T/assets" "$T/lstar" && mkdir -p "$T/aarx" "$T/assets" "$T/classes" "$T/test-classes" "$T/lstar/res/values" "$T/generated-sources/r"
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$T/aarx/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  case $d in */monitor-*|*/espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# API 29's framework lacks android:lStar, which androidx.core refers to: an extra "android" package.
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk"
extra=$(IFS=:; echo "com.getcapacitor.android:${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FW" -I "$T/lstar/lstar.apk" \
  -A "$T/assets" -S src/main/res -S "$CAP/res" "${res[@]}" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  2> >(grep -v "entryCount" >&2)
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.norlania.topicbook
P
# The audio servers' stand-in (stubs/audioserver): its key, trusted by the app, and the hosts file
# that points audio-primary.example and audio-mirror.example at this machine (see the pom's argLine).
printf '127.0.0.1 localhost audio-primary.example audio-mirror.example\n' > "$T/hosts"
[ -f "$T/audio.p12" ] || keytool -genkeypair -alias audio -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -dname CN=audio-primary.example -ext SAN=dns:audio-primary.example,dns:audio-mirror.example \
  -keystore "$T/audio.p12" -storepass changeit -keypass changeit 2>/dev/null
