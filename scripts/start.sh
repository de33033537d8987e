#!/usr/bin/env bash
# Starts the app on its congress list: bash scripts/start.sh [data folder] (default: examples/data).
# Builds, starts stubs/server on 127.0.0.1 serving the data folder, points "server_url" at it, runs
# activities.CongressManager under Robolectric (runner: src/test/java/pl/bramevex/myconf/StartApp.java),
# prints the screen's text and saves a PNG of it as target/congress-list.png.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
data=$(cd "${1:-$base/examples/data}" && pwd)
cd "$base"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.data="$data" \
  -Dstart.png="$base/target/congress-list.png"
