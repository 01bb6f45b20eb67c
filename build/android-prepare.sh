#!/usr/bin/env bash
# Android build step run by Maven (antrun, generate-sources): Maven resolves AARs but puts none on
# a class path, so this unpacks each AAR's classes into the class folders, then runs aapt v1 to make
# every R class and the resource table (resources.ap_) that Robolectric reads.
# Usage: android-prepare.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
fwres=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aar-x" "$out/generated-sources/aapt"

unpack() { # $1 = folder of AARs, $2 = class folder
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    local d="$out/aar-x/$(basename "$aar" .aar)"
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -f "$2"/META-INF/MANIFEST.MF "$2"/META-INF/*.SF "$2"/META-INF/*.RSA
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar.
      { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
    fi
  done
}
unpack "$out/aars/main" "$out/classes"
unpack "$out/aars/test" "$out/test-classes"

res=(-S "$base/src/main/res"); pkgs=()
for aar in "$out"/aars/main/*.aar; do
  d="$out/aar-x/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$p" != "ru.noties.jlatexmath.android" ] && pkgs+=("$p")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fwres" \
  "${res[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
echo "android_resource_apk=$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
