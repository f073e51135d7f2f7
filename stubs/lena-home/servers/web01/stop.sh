#!/bin/bash
# Stand-in for stop.sh of a LENA web server: stops its httpd and waits until the process is gone.
. "$(dirname "$0")/env.sh" || exit 1
pid=$(cat "$INSTALL_PATH/httpd.pid" 2> /dev/null)
"$ENGN_HOME/bin/httpd" -d "$INSTALL_PATH" -f "$INSTALL_PATH/conf/httpd.conf" -k stop || exit
for i in $(seq 100); do kill -0 "$pid" 2> /dev/null || break; sleep 0.1; done
