#!/bin/bash
# Stand-in for bin/print-env.sh of the session server: prints its env.sh settings as KEY=VALUE lines.
. "$(dirname "$0")/../env.sh" || exit 1
for k in SERVER_ID INSTALL_PATH LOG_HOME JAVA_OPTS; do
	echo "$k=${!k}"
done
