#!/bin/bash
# Stand-in for stop.sh of the web server: stops its httpd and waits until it is gone; children
# left holding the port by a parent that was killed are ended too.
. "$(dirname "$0")/env.sh" || exit 1
"$ENGN_HOME/bin/httpd" -d "$INSTALL_PATH" -f "$INSTALL_PATH/conf/httpd.conf" -k stop
rc=$?
for i in $(seq 100); do
	pgrep -f "$INSTALL_PATH/conf/httpd.conf" > /dev/null || exit $rc
	[ $i = 30 ] && pkill -KILL -f "$INSTALL_PATH/conf/httpd.conf"
	sleep 0.1
done
