#!/usr/bin/env bash
# Stops the WebDAV server that start.sh started (by its pid file).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="${WEBDAV_RUN:-$(cd "$HERE/../.." && pwd)/target/webdav}"
PID_FILE="$RUN/httpd.pid"
[ -f "$PID_FILE" ] || exit 0
pid="$(cat "$PID_FILE")"
kill "$pid" 2>/dev/null || true
for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
rm -f "$PID_FILE"
