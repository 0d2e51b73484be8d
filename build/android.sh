#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the library AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path
# (target/classes, test AARs into target/test-classes) and generates R with Debian's aapt
# from src/main/res and the AARs' res. Usage: android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$target/aar/unpacked"

res_args=()
packages=()
unpack() { # $1: folder of .aar files, $2: where their classes go, $3: "res" to hand their res to aapt
    local aar name dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$target/aar/unpacked/$name"
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
            touch "$dir/.done"
        fi
        if [ -f "$dir/classes.jar" ] && [ ! -f "$2/.aar-$name" ]; then
            (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF && touch ".aar-$name")
        fi
        if [ "$3" = res ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
unpack "$target/aar/main" "$target/classes" res
unpack "$target/aar/test" "$target/test-classes" no

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -J "$gen" \
    -F "$target/resources.ap_" \
    -A "$base/src/main/assets" \
    --custom-package ch.huber.storagemanager \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra"
