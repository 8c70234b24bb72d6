#!/usr/bin/env bash
# Run by Maven (generate-sources). Installs the npm packages (Capacitor and its plugins), puts their
# Java where the compiler takes it, unpacks the AARs that Maven copied to target/aar (classes into
# target/classes), and compiles every resource with Debian's aapt: target/r gets the libraries' R
# classes, target/resources.ap_ the resources and assets that Robolectric loads.
set -euo pipefail
npm ci --no-audit --no-fund --loglevel=error
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
auth=node_modules/@codetrix-studio/capacitor-google-auth/android/src/main
push=node_modules/@capacitor/push-notifications/android/src/main
rm -rf $t/npm-java $t/aar-x $t/r $t/assets
mkdir -p $t/npm-java $t/aar-x $t/r $t/assets $t/classes/com/android/tools
cp -r $cap/java/. $auth/java/. $push/java/. $t/npm-java
# The project's own MessagingService replaces the plugin's.
rm $t/npm-java/com/capacitorjs/plugins/pushnotifications/MessagingService.java
cp -r $cap/assets/. src/main/assets/. $t/assets

res=(-S src/main/res -S $auth/res -S $cap/res)
packages=com.capacitorjs.plugins.pushnotifications:com.codetrixstudio.capacitor.GoogleAuth.capacitorgoogleauth
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 knows ids only in the <item type="id"> form.
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # androidx.coordinatorlayout.R is the project's own.
    if [ "$package" != androidx.coordinatorlayout ]; then packages+=:$package; fi
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
  --custom-package com.getcapacitor.android --extra-packages "$packages" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
