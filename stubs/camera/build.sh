#!/bin/sh
# Builds the stand-in for the camera maker's SDK and the camera (stubs/camera/liveviewsdk.c) into
# <workingDir>/bin/libLiveViewSDK.so, where the program's LiveViewSDK.loadDlls() loads it, and puts
# the camera's picture (stubs/camera/source.jpg, a generated test scene) at
# <workingDir>/stub-camera/source.jpg unless one is there already. Without that file the stand-in
# camera counts as not connected (InitializeSDK answers 97).
# Usage: build.sh <workingDir>      (needs gcc)
set -e
wd="$1"
if [ -z "$wd" ]; then
    echo "usage: $0 <workingDir>" >&2
    exit 2
fi
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$wd/bin" "$wd/stub-camera"
gcc -shared -fPIC -O2 -Wall -o "$wd/bin/libLiveViewSDK.so" "$here/liveviewsdk.c" -ldl -lpthread
if [ ! -f "$wd/stub-camera/source.jpg" ]; then
    cp "$here/source.jpg" "$wd/stub-camera/source.jpg"
fi
