#!/bin/bash
# Stand-in for bin/configtest.sh of the web server: Debian's httpd checks this server's conf
# ("Syntax OK" on stderr).
. "$(dirname "$0")/../env.sh" || exit 1
exec "$ENGN_HOME/bin/httpd" -d "$INSTALL_PATH" -f "$INSTALL_PATH/conf/httpd.conf" -t
