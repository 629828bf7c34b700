#!/usr/bin/env bash
# Run by Maven at generate-sources: unzips each AAR of target/aars, makes R with Debian's aapt
# (target/generated-sources/r, target/resources.ap_) and puts the AARs' classes in target/classes.
set -e
cd target
rm -rf aar generated-sources/r && mkdir -p aar generated-sources/r classes
for f in aars/*.aar; do unzip -qo "$f" -d "aar/$(basename "$f" .aar)"; done
# aapt 1 rejects <id name="x"/> and a format on an android: attribute
sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr [^>]*)format="[^"]*"([^>]*name="android:)#\1\2#g' aar/*/res/values*/*.xml
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(for d in aar/*/res; do echo -S "$d"; done) -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J generated-sources/r -F resources.ap_
for j in aar/*/classes.jar aar/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*'; done
true
