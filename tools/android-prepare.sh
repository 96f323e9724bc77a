#!/bin/bash
# Run by exec-maven-plugin (generate-sources) after copy-dependencies filled target/aar-files/:
# unpack AARs, classes.jar -> target/classes, aapt -> target/generated-sources/r + target/resources.ap_
# Usage: android-prepare.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=$1 BUILD=$2
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
AAR_FILES=$BUILD/aar-files
AAR_DIR=$BUILD/aar
CLASSES=$BUILD/classes
GEN_DIR=$BUILD/generated-sources/r
APK=$BUILD/resources.ap_
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$AAR_DIR" "$GEN_DIR"
mkdir -p "$AAR_DIR" "$GEN_DIR" "$CLASSES"

res_args=(-S "$APP_RES")          # aapt: first -S wins on conflicts, so the app goes first
pkgs=()
for aar in "$AAR_FILES"/*.aar; do
  d=$AAR_DIR/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$CLASSES"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then     # library has resources -> it needs its own R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -A "$BASE/src/main/assets" "${res_args[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$GEN_DIR" -F "$APK"
