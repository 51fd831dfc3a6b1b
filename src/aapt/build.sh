#!/bin/sh
# Run by Maven (generate-sources) from the project folder. Unpacks the AARs that Maven copied into
# target/aar, puts their classes into target/classes, merges the assets, and has Debian's aapt
# package all resources into target/app.ap_ and write the R classes into target/generated-sources/r.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
cd target/aar
for f in *.aar; do
    d=${f%.aar}
    rm -rf "$d" && mkdir "$d" && unzip -q "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d ../classes
done
# Debian's aapt reads <item type="id"> but not the shorter <id> that newer AARs use.
sed -i -E 's#<id name=("[^"]*") ?/>#<item type="id" name=\1/>#g' */res/values*/*.xml
cd ../..
mkdir -p target/assets target/generated-sources/r
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f -x -M src/aapt/lstar/AndroidManifest.xml -S src/aapt/lstar/res -F target/lstar.apk
libres=$(for d in target/aar/*/res; do printf -- '-S %s ' "$d"; done)
rm -f target/app.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res -S $cap/res $libres -I $framework -I target/lstar.apk -A target/assets \
    -J target/generated-sources/r -F target/app.ap_ --extra-packages "$(tr -d '\n' < src/aapt/packages.txt)" \
    2>&1 | grep -v 'ResourceType W' || true
test -s target/app.ap_
# app/R.java stays in the sources with its own ids, which res/values/public.xml gives the resources.
rm target/generated-sources/r/dz/ghiyab/app/R.java
