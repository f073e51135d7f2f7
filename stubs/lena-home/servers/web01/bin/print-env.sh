#!/bin/bash
# Stand-in for bin/print-env.sh of the web server: prints the env.sh settings as the KEY=VALUE lines
# that the agent reads (ArgoServerUtil.getEnvInfo).
. "$(dirname "$0")/../env.sh" || exit 1
for k in SERVER_ID ENGN_HOME INSTALL_PATH SERVICE_PORT HTTPS_SERVICE_PORT DOC_ROOT LOG_HOME RUN_USER MPM_TYPE VELA_ENABLED EXT_MODULE_NAMES; do
	echo "$k=${!k}"
done
