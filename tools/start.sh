#!/usr/bin/env bash
# Starts the stand-in server (stubs/server.py) on this machine and runs the app from its launcher in
# Robolectric (src/test/java/com/mimetia/sos/Launch.kt), signing in with the given centre and user.
# Usage: bash tools/start.sh [CITY/NUMBER] [USER] [PASSWORD] [PORT] [MAVEN OPTIONS…]
set -euo pipefail
cd "$(dirname "$0")/.."
center=${1:-ram/101}; user=${2:-medic}; pass=${3:-medic123}; port=${4:-8765}
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
python3 stubs/server.py "$port" & server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.admin="http://127.0.0.1:$port" -Dlaunch.center="$center" \
  -Dlaunch.user="$user" -Dlaunch.pass="$pass" -Dlaunch.png="$PWD/target/screen.png" "${@:5}"
