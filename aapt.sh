#!/bin/bash
# Unpacks the AARs (classes into the build's classes folder, resources beside) and links all
# resources with aapt into R.java and a resources APK that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}"); A=$T/aars; mkdir -p $T/classes $T/generated-sources/r $T/res-apk
S=""; P="com.galdenor.cdisplay"
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $f -d $d
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -q -o $d/classes.jar -x 'META-INF/*')
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $P -F $T/res-apk/resources.apk
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$T/res-apk/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galdenor.cdisplay.free
EOT
