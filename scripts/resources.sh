#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources):
# unpacks the AARs that dependency:copy-dependencies put in target/aars (compile) and
# target/test-aars (test only), pins the ids of the checked-in androidx/appcompat R$layout and
# R$string files with a public.xml, runs Debian's aapt over the app's and the AARs' res, and writes
# R.java for the app and the library packages.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
ids="$target/pinned-ids"
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res unzip"; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res"; exit 1; }

unpack() { # aar folder, classes folder, unpack folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$3/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir" "$2"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
rm -rf "$target/aar-unpacked" "$target/test-aar-unpacked"
unpack "$target/aars" "$target/classes" "$target/aar-unpacked"
unpack "$target/test-aars" "$target/test-classes" "$target/test-aar-unpacked"

# public.xml: one entry per field of the two checked-in id files
mkdir -p "$ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for type in layout string; do
    sed -n 's/^[[:space:]]*\(public static final int \)\{0,1\}\([a-z_0-9]*\) *= *\([0-9]*\);.*/\2 \3/p' \
      "$base/src/main/java/androidx/appcompat/R\$$type.java" |
    while read -r name value; do
      printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$name" "$value"
    done
  done
  echo '</resources>'
} > "$ids/values/public.xml"

res_args=(-S "$base/src/main/res" -S "$ids")
for dir in "$target"/aar-unpacked/*/; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
packages=androidx.appcompat:androidx.core:androidx.recyclerview:androidx.cardview:androidx.coordinatorlayout:com.mikepenz.aboutlibraries:com.mikepenz.fastadapter:com.mikepenz.iconics.core:pl.bramevex.myconf
rm -rf "$gen"; mkdir -p "$gen" "$target/res-out"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" "${res_args[@]}" "${assets[@]}" -J "$gen" --extra-packages "$packages" \
  -F "$target/res-out/resources.ap_"

# androidx.appcompat's nested layout and string classes are the checked-in files
r="$gen/androidx/appcompat/R.java"
awk '/^    public static final class (layout|string) \{/ {skip=1} !skip {print} skip && /^    \}/ {skip=0}' "$r" > "$r.tmp"
mv "$r.tmp" "$r"
if grep -qE 'class (layout|string) ' "$r"; then echo "androidx/appcompat/R.java still has layout or string"; exit 1; fi
