#!/bin/sh
# Builds the stand-ins for the Android device's libphoenix_<x>.so (one C file each in src/) with
# gcc and the JDK's jni.h. Usage: build.sh <java.home> <output dir>
set -e
JAVA_HOME_DIR="$1"
OUT="$2"
SRC="$(dirname "$0")/src"
mkdir -p "$OUT"
for c in "$SRC"/phoenix_*.c; do
    name=$(basename "$c" .c)
    gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -std=gnu99 \
        -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
        -o "$OUT/lib$name.so" "$c" -lpthread -lm
done
