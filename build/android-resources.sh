#!/usr/bin/env bash
# Unpacks the support library's AARs (classes onto the class paths) and runs Debian's aapt:
# R for the app and every library package, and the resource apk Robolectric reads.
# Usage: android-resources.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
unpack() { # <aar folder> <classes folder>
    for aar in "$out/aars/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$out/aar-unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir.tmp"
            unzip -qo "$aar" -d "$dir.tmp"
            for jar in "$dir.tmp/classes.jar" "$dir.tmp"/libs/*.jar; do
                # 11: the jar has no META-INF to leave out
                if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
            done
            mv "$dir.tmp" "$dir"
        fi
    done
}
mkdir -p "$out/classes" "$out/test-classes"
unpack main "$out/classes"
unpack test "$out/test-classes"

apk="$out/resources.ap_"
stamp=$(find "$root/pom.xml" "$root/src/main/AndroidManifest.xml" "$root/src/main/res" "$root/src/main/assets" -newer "$apk" 2>/dev/null | head -1 || true)
if [ -f "$apk" ] && [ -z "$stamp" ] && [ -d "$out/generated-sources/r/net" ]; then
    exit 0
fi
args=(-S "$root/src/main/res")
packages=()
for dir in $(ls -d "$out"/aar-unpacked/*/ | sort); do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -f "$dir/AndroidManifest.xml" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
[ -d "$root/src/main/assets" ] && args+=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$out/generated-sources/r" -F "$apk" || { rm -f "$apk"; exit 1; }
