#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin copied
# and runs Debian's aapt to make R for the app and its libraries and the resource apk that
# Robolectric loads. Argument: the build directory (target).
set -euo pipefail
target=$1
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/assets" "$target/generated-sources/r"

res=()
packages=()
unpack() { # $1 the AAR, $2 where its classes go
  local dir=$target/aar/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' -d "$2" >/dev/null 2>&1 || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 wants <item type="id" name="x"/> where newer libraries write <id name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-aar-classes"; done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -A "$target/assets" -F "$target/resources.ap_"
