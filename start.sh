#!/usr/bin/env bash
# Starts the app against the stub server: the stub serves stubs/items.json with today's date,
# and HomeScreenLauncher places the widget under Robolectric, saves the stub's URL and token in
# the settings screen and prints what the widget then shows.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
token=stub-token
mkdir -p target
sed "s/DAY/$(date -u +%F)/g" stubs/items.json > target/stub-items.json
python3 stubs/doot_server.py "$port" target/stub-items.json "$token" &
trap 'kill $!' EXIT
TZ=UTC mvn -B -q test -Dtest=HomeScreenLauncher -Ddoot.url="http://127.0.0.1:$port" -Ddoot.token="$token"
