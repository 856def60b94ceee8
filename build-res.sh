#!/usr/bin/env bash
# Unpacks the AAR dependencies and runs aapt: R.java for the app and each library, and the
# resource package that Robolectric reads. Run by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/aar-classes $T/generated-sources/r
mkdir -p $T/aar $T/aar-classes $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=()
pkgs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "$T/aar/$n"
  if [ -f "$T/aar/$n/classes.jar" ]; then
    unzip -qo "$T/aar/$n/classes.jar" -d $T/classes
    unzip -qo "$T/aar/$n/classes.jar" -d $T/aar-classes
  fi
  if [ -d "$T/aar/$n/res" ] && [ -n "$(ls -A "$T/aar/$n/res")" ]; then
    res_args+=(-S "$T/aar/$n/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$n/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixritro.ddinitiative
EOF
