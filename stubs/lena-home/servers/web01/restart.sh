#!/bin/bash
# Stand-in for restart.sh of the web server: restarts its httpd (starts it if it is not running).
. "$(dirname "$0")/env.sh" || exit 1
exec "$ENGN_HOME/bin/httpd" -d "$INSTALL_PATH" -f "$INSTALL_PATH/conf/httpd.conf" -k restart
