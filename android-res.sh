#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes.jar (and libs/*.jar)
# go into target/classes; their res/ and the app's res/ are linked by aapt into target/app.ap_ plus
# R.java for the app and every library package with resources; viewbinding.py writes the view binding
# classes of the app's layouts; both are compiled into target/classes against android-all ($1);
# writes the test_config.properties that Robolectric reads, as AGP would.
set -e
T=$PWD/target; FW=/usr/share/android-framework-res/framework-res.apk; PKG=com.example.versatilapp
rm -rf "$T/aar/x" "$T/gen"; mkdir -p "$T/aar/x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
S=""; P=""
for f in "$T"/aar/*.aar; do
  d=$T/aar/x/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  # what aapt2 accepts and aapt (v1) rejects: <id name=..>, android: attrs re-declared with a format,
  # @id/ references to ids that an @+id/ declares later
  [ -d "$d/res" ] && S="$S -S $d/res" && find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/="@id\//="@+id\//g' {} +
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I $FW -J "$T/gen" -F "$T/app.ap_" --extra-packages "${P#:}"
python3 viewbinding.py src/main/res "$T/gen" $PKG
javac -nowarn -encoding UTF-8 -classpath "$1:$T/classes" -d "$T/classes" $(find "$T/gen" -name '*.java')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$PKG
P
