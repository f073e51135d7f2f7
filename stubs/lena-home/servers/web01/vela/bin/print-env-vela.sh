#!/bin/bash
# Stand-in for vela/bin/print-env-vela.sh of the web server: prints env-vela.sh's settings as the
# KEY=VALUE lines that the agent reads.
. "$(dirname "$0")/env-vela.sh" || exit 1
for k in VELA_PORT VELA_MAPPING_START_PORT VELA_MAPPING_END_PORT; do
	echo "$k=${!k}"
done
