# Stand-in for env.sh of the application server (lena-se, Tomcat-based): the settings its scripts share.
# make-home.sh fills in the paths and shifts the ports.
export SERVER_ID=was01
export CATALINA_HOME=@LENA_HOME@/servers/was01
export INSTALL_PATH=${CATALINA_HOME}
export LOG_HOME=${CATALINA_HOME}/logs
export SERVICE_PORT=17110
export AJP_PORT=17111
export HTTPS_PORT=17112
export SHUTDOWN_PORT=17113
