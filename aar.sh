#!/bin/sh
# Android build steps Maven can't do, run by exec-maven-plugin in generate-sources:
#  1. unzip every AAR that maven-dependency-plugin copied to target/aar (main) and
#     target/aar-test (test) and put its classes.jar + libs/*.jar on the class path
#     by unzipping them into target/classes or target/test-classes; an apklib's
#     src/ goes to target/apklib-src (compiled with the app) and its res/ to aapt;
#  2. aapt: compile src/main/res with all library res dirs into target/resources.ap_ and
#     R.java for the app and every library package (target/generated-sources/r);
#  3. write com/android/tools/test_config.properties so Robolectric finds them.
# Needs: unzip, aapt and android-framework-res (apt-get install unzip aapt android-framework-res).
set -eu
T=${1:-target}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
res= pkgs=
# React Native ships its AAR in the npm package's android/ folder, a local Maven repository
rn=$T/aar/com.facebook.react.react-native.aar
if [ ! -f "$rn" ]; then
  mkdir -p "$T/aar" "$T/npm"
  (cd "$T/npm" && npm pack -q react-native@0.59.10 >/dev/null && tar xzf react-native-0.59.10.tgz \
    package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar)
  mv "$T"/npm/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar "$rn"
  rm -rf "$T/npm"
fi
for pair in aar:classes aar-test:test-classes; do
  out=$T/${pair#*:}; mkdir -p "$out"
  for aar in $(find "$T/${pair%:*}" -name '*.aar' -o -name '*.apklib' 2>/dev/null | sort); do
    d=${aar%.*}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    # an apklib's libs/ hold an old support-v4 that would shadow the AARs': skip them
    case $aar in *.apklib) ;; *) for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ ! -f "$j" ] || unzip -qo "$j" -d "$out"
    done ;; esac
    [ "$pair" = aar:classes ] || continue
    if [ -d "$d/src" ]; then mkdir -p "$T/apklib-src"; cp -r "$d"/src/. "$T/apklib-src/"; fi
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res="$res -S $d/res"; fi
    if [ -s "$d/R.txt" ] || [ -d "$d/src" ]; then
      pkgs="$pkgs $(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
  done
done
pkgs=$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd: -)
gen=$T/generated-sources/r; rm -rf "$gen"; mkdir -p "$gen"
# first -S wins; --auto-add-overlay lets the library dirs add new resources
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$FW" \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  ${pkgs:+--extra-packages "$pkgs"} -J "$gen" -F "$T/resources.ap_"
app=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$app
PROPS
