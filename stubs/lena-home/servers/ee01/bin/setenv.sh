# Stand-in for bin/setenv.sh of the application server (lena-ee): the JVM options and class path that
# start.sh passes to the server; conf/server.xml reads the ports as ${port.*}.
JAVA_OPTS="-Xmx64m -Dport.http=${SERVICE_PORT} -Dport.ajp=${AJP_PORT} -Dport.https=${HTTPS_PORT} -Dport.shutdown=${SHUTDOWN_PORT} -DjvmRoute=${SERVER_ID} -Dlena.config=${CATALINA_HOME}/conf/monitoring-agent.conf"
LOG_OUTPUT=file

## Business System CLASSPATH
CLASSPATH="${CLASSPATH}"
