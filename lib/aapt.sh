#!/usr/bin/env bash
# Makes R (main sources: com.galvivo.*; AndroidX R compiled to target/androidx-r for the tests) and the resource apk
# that Robolectric reads, with Debian's aapt1. $1: an app's assets dir (the example's). Skipped while no input changed.
set -eu
cd "$(dirname "$0")"
root=$(cd .. && pwd) t=$(pwd)/target a=$(pwd)/target/aapt fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/test-config/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.galvivo.ui\n' \
  "$a/resources.apk" "$root/src/main/AndroidManifest.xml" > "$t/test-config/com/android/tools/test_config.properties"
in=("$root/src/main/AndroidManifest.xml" "$0" "$t/aars")
app=${1:-}
for f in "$root/src/main/res" "$root/src/main/assets" "$app"; do if [ -e "$f" ]; then in+=("$f"); fi; done
if [ -f "$a/stamp" ] && [ "$(cat "$a/stamp")" = "$app" ] && [ -z "$(find "${in[@]}" -newer "$a/stamp" | head -1)" ]; then exit 0; fi
rm -f "$a/stamp" "$a/resources.apk" && mkdir -p "$a/aar" "$a/ids/values" "$a/lstar/res/values"
if [ ! -f "$a/lstar.apk" ]; then
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$a/lstar/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$a/lstar/res/values/values.xml"
  aapt package -f -x -M "$a/lstar/AndroidManifest.xml" -S "$a/lstar/res" -F "$a/lstar.apk"
fi
res=() pkgs=com.galvivo.base
# The library's assets, then the app's (the example's) over them, as a merge does.
rm -rf "$a/assets" && mkdir -p "$a/assets"
for f in "$root/src/main/assets" "$app"; do if [ -d "$f" ]; then cp -r "$f/." "$a/assets/"; fi; done
if [ -d "$root/src/main/res" ]; then res+=(-S "$root/src/main/res" -S "$a/ids"); fi
# aapt1 takes no forward @id references (aapt2 does): declare every id the layouts create.
{ echo '<resources>'; grep -rhoE '@\+id/\w+' "$root/src/main/res" 2>/dev/null | sort -u | sed -E 's|@\+id/(.*)|<item type="id" name="\1"/>|'; echo '</resources>'; } > "$a/ids/values/ids.xml"
for f in "$t"/aars/*.aar; do
  d="$a/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" 'res/*' R.txt AndroidManifest.xml -d "$d" >/dev/null 2>&1 || true
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' | xargs -r perl -0pi -e \
      's{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g; s{<attr\b[^>]*name="android:[^>]*>}{($x=$&)=~s/\s+format="[^"]*"//; $x}ge'
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); fi
done
rm -rf "$a/r" "$t/generated-sources/r" "$t/androidx-r" && mkdir -p "$a/r" "$t/generated-sources/r/com" "$t/androidx-r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$fw" -I "$a/lstar.apk" "${res[@]}" -A "$a/assets" \
  -J "$a/r" -F "$a/resources.apk" --extra-packages "$pkgs" > "$a/log" 2>&1 || { grep -vE 'ResourceType W|Package not found for resource #0101' "$a/log" >&2; exit 1; }
mv "$a/r/com/galvivo" "$t/generated-sources/r/com/"
javac -nowarn -encoding UTF-8 -d "$t/androidx-r" $(find "$a/r" -name R.java)
echo "$app" > "$a/stamp"
