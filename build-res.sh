#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes (Maven puts no AAR on a class path), and packages the manifest, the app's
# res, Capacitor's res and assets and every AAR's res into target/resources.apk with Debian's aapt,
# writing the R classes of Capacitor and of each AAR (the committed nl.bridara.controller.R stays).
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 takes an id only as <item type="id">, and API 29's framework-res lacks android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/ android:lStar="[^"]*"//; /<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
rm -rf target/assets && mkdir -p target/assets target/generated-sources/r
cp -r "$cap/assets/." src/main/assets/. target/assets/
IFS=: extra="${packages[*]}"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra" -F target/resources.apk
