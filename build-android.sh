#!/bin/bash
# Unpacks the AARs onto the class paths, makes R and the resources package with Debian's aapt, and the
# empty native libraries that Tiknet loads. Called by pom.xml with the build directory.
set -e
T=$1; A=$1/aars
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $1/native
pkgs=''; res=''
for f in $A/all/*.aar; do
  n=$(basename $f .aar); d=$A/x/$n; mkdir -p $d; unzip -qo $f -d $d
  if [ -f $A/main/$n.aar ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $out -x "META-INF/*"; fi; done
  if [ -f $A/main/$n.aar ]; then
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    if [ -d $d/res ]; then res="$res -S $d/res"; fi
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $(echo $pkgs | cut -c2-) -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mellavo\n' \
  $PWD/src/main/AndroidManifest.xml $T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
for l in openconnect stoken androidbridge; do gcc -shared -fPIC -o $1/native/lib$l.so stubs/native/empty.c; done
