#!/bin/sh
# Makes a stand-in patch as the Manager uploads it to the node agent (/patch/upload), from stubs/patch/bin (the
# stand-in patcher) and one file to put in the server, lib/version.txt, that says VERSION:
#   stubs/patch/make-patch.sh VERSION OUT_DIR   ->   OUT_DIR/VERSION.tar.gz (one top folder VERSION/)
#                                                    OUT_DIR/VERSION.zip    (bin/ and files/ at its top)
set -e
[ $# -eq 2 ] || { echo "usage: $0 VERSION OUT_DIR" >&2; exit 2; }
S=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$2"
O=$(cd "$2" && pwd)
T=$(mktemp -d)
mkdir -p "$T/$1/files/lib"
cp -r "$S/bin" "$T/$1/"
echo "$1" > "$T/$1/files/lib/version.txt"
tar -czf "$O/$1.tar.gz" -C "$T" "$1"
(cd "$T/$1" && jar -J-XX:TieredStopAtLevel=1 -cfM "$O/$1.zip" .)
rm -r "$T"
