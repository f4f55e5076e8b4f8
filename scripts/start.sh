#!/usr/bin/env bash
# Starts the app: the manifest's launcher activity under Robolectric. Prints the texts on screen and
# saves a screenshot to target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
cat target/screen.txt
echo "Screenshot: target/screen.png"
