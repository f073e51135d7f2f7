#!/bin/sh
# Stand-in for bin/dump.sh of the application server (lena-se): takes a real thread dump (t) or heap dump
# (h) of the running server JVM (pid file written by the stand-in server) with the JDK's jstack or jmap, into
# <DUMP_HOME | LOG_HOME | logs>/tdump|hdump/FILE, as the agent's DumpHandler asks:  dump.sh t|h FILE
cd "$(dirname "$0")/.." && . ./env.sh || exit 1
PID=$(cat "${SERVER_ID}"_*.pid 2>/dev/null)
[ -n "$PID" ] || { echo "$SERVER_ID is not running" >&2; exit 1; }
D=${DUMP_HOME:-${LOG_HOME:-$PWD/logs}}
case "$1" in
t) mkdir -p "$D/tdump" && "${JAVA_HOME:+$JAVA_HOME/bin/}jstack" "$PID" > "$D/tdump/$2" ;;
h) mkdir -p "$D/hdump" && "${JAVA_HOME:+$JAVA_HOME/bin/}jmap" -dump:format=b,file="$D/hdump/$2" "$PID" > /dev/null ;;
*) echo "unsupported dump type: $1" >&2; exit 1 ;;
esac
