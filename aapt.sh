#!/bin/sh
# Run as `sh aapt.sh <target dir>` from the project root (Maven does, in generate-sources).
# Unpacks the support library AARs (classes.jar into <target>/classes, test AARs into <target>/test-classes),
# then aapt compiles src/main/res with every AAR's res and the assets into <target>/app.ap_ and writes R.java
# for the app and for each AAR package into <target>/generated-sources/r.
set -e
T="$1"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
set --
PKGS=""
for aar in "$T"/aars/*.aar; do
  [ -f "$aar" ] || continue
  d="${aar%.aar}"
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  unzip -qo "$aar" classes.jar -d "${aar%.aar}"
  unzip -qo "${aar%.aar}/classes.jar" -d "$T/test-classes"
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "${PKGS#:}"
