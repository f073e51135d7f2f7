#!/bin/bash
# Stand-in for start.sh of the web server: starts Debian's httpd, through the link $ENGN_HOME/bin/httpd
# (the agent looks for a process named httpd), on this server's conf. It writes httpd.pid here.
# What comes on stdin (startApacheSslServer: the pass phrase of an encrypted SSL key, without a line end)
# goes to httpd's pass phrase dialog, which reads a line.
. "$(dirname "$0")/env.sh" || exit 1
{ [ -t 0 ] || cat; echo; } | "$ENGN_HOME/bin/httpd" -d "$INSTALL_PATH" -f "$INSTALL_PATH/conf/httpd.conf" -k start
