#!/bin/bash
# Stand-in for bin/print-env.sh of the application server (lena-se): prints its settings (env.sh and
# bin/setenv.sh) as the KEY=VALUE lines that the agent reads (ArgoServerUtil.getEnvInfo).
cd "$(dirname "$0")/.." && . ./env.sh && . bin/setenv.sh || exit 1
for k in SERVER_ID CATALINA_HOME INSTALL_PATH LOG_HOME JAVA_OPTS; do
	echo "$k=${!k}"
done
