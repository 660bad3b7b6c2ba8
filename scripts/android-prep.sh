#!/usr/bin/env bash
# Maven's generate-sources step for Android: puts the classes of every AAR (copied by maven-dependency-plugin
# into target/aars) on the class path (target/classes), then compiles the app's res together with every AAR's res
# with Debian's aapt, writing R for the app's packages and the AAR packages and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-res"
rm -rf "$T/generated-sources/r"/* "$T/aar-res"/*
res_args=()
pkgs=(ch.quavivia.nassync ch.quavivia.nassync.ui ch.quavivia.logapp ch.jalvodex.iconapp ch.quavivia.settingsearch)
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aars/$name/"
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' \
      -e '/android:lStar/d' {} +
    res_args+=(-S "$T/aar-res/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's framework-res (API 29) lacks the newer foreground service types; Robolectric reads the manifest itself.
mkdir -p "$T/aapt"
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
