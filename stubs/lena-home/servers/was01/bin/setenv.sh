# Stand-in for bin/setenv.sh of the application server (lena-se): the JVM options and class path that
# start.sh passes to the server; conf/server.xml reads the ports as ${port.*}.
JAVA_OPTS="-Xmx64m -Dport.http=${SERVICE_PORT} -Dport.ajp=${AJP_PORT} -Dport.https=${HTTPS_PORT} -Dport.shutdown=${SHUTDOWN_PORT} -DjvmRoute=${SERVER_ID} -Dlena.config=${CATALINA_HOME}/conf/monitoring-agent.conf"
LOG_OUTPUT=file
# GC log; /serverTemplate/updateLogOutputEnv comments the CATALINA_OPTS line out for console output, back in for file
INST_NAME=${SERVER_ID}
DATE=$(date +%Y%m%d%H%M%S)
CATALINA_OPTS=" ${CATALINA_OPTS} -Xloggc:${LOG_HOME}/gc_${INST_NAME}.${DATE}.log"

## Business System CLASSPATH
CLASSPATH="${CLASSPATH}"
