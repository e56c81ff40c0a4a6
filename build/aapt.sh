#!/usr/bin/env bash
# Runs at generate-sources: unzips the AARs, makes R (Debian's aapt) for the app and every AAR package,
# and writes BuildConfig.
set -euo pipefail
T=target
FLAVOR=${1:-full}
mkdir -p $T/classes $T/generated-sources/r/com/solritec/smartnote $T/test-classes/com/android/tools
args=(); pk=()
for a in $T/aar/*.aar; do d=${a%.aar}; [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }; done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" || true)  # crashreport 2.6.6 ships an empty one
  for j in "$d"libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -qo "../../$j"); done
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk+=("$p")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F $T/resources.ap_
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
cat > $T/generated-sources/r/com/solritec/smartnote/BuildConfig.java <<J
package com.solritec.smartnote;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.solritec.smartnote";
  public static final String FLAVOR = "$FLAVOR";
}
J
