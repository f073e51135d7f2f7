#!/bin/bash
# Stand-in for stop.sh of the application or session server: ends the stand-in JVM named in its pid file
# and waits until it is gone. make-home.sh copies this script into was01, ee01 and ses01.
cd "$(dirname "$0")" && . ./env.sh || exit 1
for f in "${SERVER_ID}"_*.pid; do
	[ -f "$f" ] || { echo "$SERVER_ID is not running" >&2; exit 1; }
	pid=$(cat "$f")
	kill "$pid" 2>/dev/null && for i in $(seq 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
	rm -f "$f"
done
