#!/bin/bash
# Stand-in for restart.sh of the application or session server: stop.sh (if running), then start.sh.
# make-home.sh copies this script into was01, ee01 and ses01.
cd "$(dirname "$0")" && { ./stop.sh 2> /dev/null; exec ./start.sh; }
