#!/bin/sh
# Unpacks the support library AARs onto the class path and runs aapt once:
# R for the application package and the extra packages, and the resource
# package that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-x $T/generated-sources/r
RES=""
PKGS=""
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar-x/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../aar-x/$n/classes.jar")
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS:$p"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  --extra-packages "${PKGS#:}:org.dmfs.carddav.lib:org.dmfs.android.anydav:org.dmfs.android.ui:org.dmfs.tasks" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
