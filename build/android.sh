#!/bin/bash
# Run by the Maven build (generate-sources): puts the AARs' classes on the class path, compiles
# the app's and the AARs' resources with Debian's aapt, writes Robolectric's test config and
# builds the NativeUsb JNI library with gcc. Argument: the JDK home (for the JNI headers).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aapt-gen $T/native
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    d=$T/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $out; done
    [ $scope = test ] && continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # This aapt predates aapt2's <id name=""/> shorthand and the API 31 android:lStar attr.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr name="lStarCompat" format="float"/>|g' \
        -e 's|android:lStar|lStarCompat|g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/aapt-gen -F $T/resources.ap_
# The hand-written com.alnezo.R stays; public.xml gives aapt the same numbers.
rm -f $T/aapt-gen/com/alnezo/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alnezo
PROPS
if [ -d src/main/c ]; then
  gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" \
    -o $T/native/libnativeusb.so src/main/c/*.c
fi
