# Stand-in for env.sh of the application server (lena-ee, Tomcat-based): the settings its scripts share.
# make-home.sh fills in the paths and shifts the ports.
export SERVER_ID=ee01
export CATALINA_HOME=@LENA_HOME@/servers/ee01
export INSTALL_PATH=${CATALINA_HOME}
export LOG_HOME=${CATALINA_HOME}/logs
export SERVICE_PORT=17114
export AJP_PORT=17115
export HTTPS_PORT=17116
export SHUTDOWN_PORT=17117
