#!/usr/bin/env bash
# Boots the app in Robolectric (src/test/java/com/valtezo/app/Launcher.java) against stubs/server.js,
# which the test host starts on a free port and stops at the end, and prints the screen it shows.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v "nothing matches overlay"
