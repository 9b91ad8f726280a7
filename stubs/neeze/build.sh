#!/bin/bash
# Builds the stand-in for the native "neeze" library (neeze.c) into OUT_DIR/libneeze.so with
# gcc, for the machine's own architecture (x86-64 or Arm alike).
# usage: build.sh JAVA_HOME OUT_DIR
set -euo pipefail
java_home=$1 out=$2
src="$(dirname "$0")/neeze.c"
mkdir -p "$out"
if [ -f "$out/libneeze.so" ] && [ "$out/libneeze.so" -nt "$src" ]; then exit 0; fi
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" "$src" -o "$out/libneeze.so"
