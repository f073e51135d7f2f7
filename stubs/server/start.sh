#!/bin/bash
# Stand-in for start.sh of the application server (lena-se/lena-ee) or session server (lena-session):
# starts the stand-in JVM (StandInServer.java beside this file) in the background with this server's
# options from env.sh and bin/setenv.sh, and waits until it has written its pid file.
# make-home.sh copies this script into was01, ee01 and ses01 and fills in the path of StandInServer.java.
STANDIN=@STANDIN@
cd "$(dirname "$0")" && . ./env.sh || exit 1
[ -f bin/setenv.sh ] && . bin/setenv.sh
for f in "${SERVER_ID}"_*.pid; do
	[ -f "$f" ] || continue
	kill -0 "$(cat "$f")" 2>/dev/null && { echo "$SERVER_ID is already running (pid $(cat "$f"))" >&2; exit 1; }
	rm -f "$f"
done
nohup "${JAVA_HOME:+$JAVA_HOME/bin/}java" ${CATALINA_HOME:+-Dcatalina.home=$CATALINA_HOME -Dcatalina.base=$CATALINA_HOME} $JAVA_OPTS ${CLASSPATH:+-cp "$CLASSPATH"} \
	"$STANDIN" "$SERVER_ID" "$PWD" >> "$LOG_HOME/$SERVER_ID.out" 2>&1 < /dev/null &
pid=$!
for i in $(seq 300); do
	ls "${SERVER_ID}"_*.pid > /dev/null 2>&1 && exit 0
	kill -0 $pid 2>/dev/null || break
	sleep 0.1
done
echo "$SERVER_ID did not start, see $LOG_HOME/$SERVER_ID.out" >&2
exit 1
