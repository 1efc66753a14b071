#!/usr/bin/env bash
# Builds the app and runs all tests against the stub server (stubs/server), installing what they need.
# Extra arguments go to Maven (tools/start.sh runs one entry point this way).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
(cd stubs/server && npm ci --no-audit --no-fund --silent)
PORT="${PORT:-3000}"
mkdir -p target
PORT="$PORT" node stubs/server/server.js > target/stub-server.log 2>&1 &
STUB_PID=$!
trap 'kill $STUB_PID 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  grep -q listening target/stub-server.log && break
  sleep 0.2
done
mvn -B test -Dregretify.serverUrl="http://127.0.0.1:$PORT" "$@"
