#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs, runs Debian's aapt over the
# manifest and resources, writes Robolectric's test_config.properties and builds the JNI stand-ins.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes/com/android/tools $T/native
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$OLDPWD/$a")
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "$OLDPWD/$d/classes.jar")
  rm -rf $T/classes/META-INF
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Debian's framework-res predates the foregroundServiceType names: aapt gets the manifest without them.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I $FW -J $T/gen -F $T/app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f $T/gen/cloud/briroro/siyara/R.java
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=cloud.briroro.siyara
P
J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for n in whisper llama; do
  gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o $T/native/libsiyara_$n.so stubs/$n.c -lm
done
