#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, links the
# app's and the libraries' resources with Debian's aapt into target/app.apk (the resource APK that
# Robolectric loads), writes the libraries' R classes and checks the given R.java against aapt's
# table. The facts behind each step are in ../shared/BUILD-NOTES.md.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/generated-sources/r && mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar) d=$T/aar/x/$(basename "$aar" .aar)
  out=$T/test-classes; [ -e "$T/aar/main/$name.aar" ] && out=$T/classes
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"; done
    # aapt (v1) reads neither <id name="x"/> nor the API-31 attribute android:lStar.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' {} +
  fi
  [ $out = $T/classes ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --output-text-symbols $T
# The given R.java stays the app's R class; its ids must be those of aapt's table.
rm $T/generated-sources/r/com/welbevan/app/R.java
awk '/class [a-z]+ /{t=$5} /static int/{sub(";","",$6); print "int", t, $4, $6}' \
  src/main/java/com/welbevan/app/R.java | while read -r line; do
  grep -qxF "$line" $T/R.txt || { echo "R.java disagrees with aapt: $line" >&2; exit 1; }
done
mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties
