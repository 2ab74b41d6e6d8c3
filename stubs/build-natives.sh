#!/bin/sh
# Builds the native stand-ins in stubs/<name>/ into <target>/native/lib<name>.so,
# against the JNI headers that javac -h wrote into <target>/jni.
set -e
target=$1
jdk=$2
mkdir -p "$target/native"
for dir in stubs/*/; do
    name=$(basename "$dir")
    ls "$dir"*.c >/dev/null 2>&1 || continue
    libs=""
    [ -f "$dir/LIBS" ] && libs=$(cat "$dir/LIBS")
    gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -I"$target/jni" \
        "$dir"*.c -o "$target/native/lib$name.so" $libs
done
