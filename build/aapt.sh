#!/bin/bash
# Resources without Gradle: unpacks the AARs, links res with Debian's aapt, writes R classes and view
# bindings, and tells Robolectric where the manifest and resources are.
set -e
cd "$(dirname "$0")/.."
T=target; rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/classes
for f in $T/aars/*.aar; do d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"; [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && find "$d/res" -name "*.xml" -path "*values*" -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' ! -path '*values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
RES=(-S src/main/res)
for d in $T/aars/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --output-text-symbols $T -F $T/resources.ap_ --min-sdk-version 21 --target-sdk-version 34
python3 build/genr.py $T
# Debian's aapt writes the app's R at the top of -J; Kotlin looks for it in its package's folder.
APP_R=$T/generated-sources/r/mobi/elrozo/livemit/pro/R.java
mkdir -p $(dirname $APP_R) && mv $T/generated-sources/r/R.java $APP_R
# The sources import the app's R also as mobi.elrozo.mix.R and mobi.elrozo.livemit.libs.R.
for p in mobi.elrozo.mix mobi.elrozo.livemit.libs; do
  mkdir -p $T/generated-sources/r/${p//.//}
  sed "s/^package mobi.elrozo.livemit.pro;/package $p;/" $APP_R > $T/generated-sources/r/${p//.//}/R.java
done
python3 build/bindings.py src/main/res/layout $T/generated-sources/r/mobi/elrozo/livemit/libs
mkdir -p $T/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
