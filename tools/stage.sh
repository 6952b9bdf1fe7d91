#!/bin/bash
# Staging: copies src/main/java to target/staged-src, leaving out the files listed in
# tools/staging.txt (those that do not compile yet). Each issue that mends files shortens the list.
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
out=$base/target/staged-src
rm -rf "$out"; mkdir -p "$out"
cp -r "$base/src/main/java/." "$out/"
if [ -f "$base/tools/staging.txt" ]; then
  sed -e '/^[[:space:]]*#/d' -e '/^[[:space:]]*$/d' "$base/tools/staging.txt" | while read -r f; do rm -f "$out/$f"; done
fi
