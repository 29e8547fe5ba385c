#!/usr/bin/env bash
# Starts stubs/server.js on a free port, then boots the app in Robolectric against it
# (src/test/java/com/valtezo/app/Launcher.java) and prints the screen it shows; stops the server.
set -euo pipefail
cd "$(dirname "$0")"
log=$(mktemp)
node stubs/server.js --port 0 > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$log"' EXIT
for _ in $(seq 50); do grep -q listening "$log" && break; sleep 0.2; done
url=$(grep -o 'http://[0-9.:]*' "$log" | head -1)
mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dvaltezo.server="$url" \
    2>&1 | grep -v "nothing matches overlay"
