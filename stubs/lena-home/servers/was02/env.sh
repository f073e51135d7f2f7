# Stand-in for env.sh of a second application server (lena-se, Tomcat-based), was01's cluster peer: the
# settings its scripts share. make-home.sh gives it the rest of was01's files, fills in the paths and shifts the ports.
export SERVER_ID=was02
export CATALINA_HOME=@LENA_HOME@/servers/was02
export INSTALL_PATH=${CATALINA_HOME}
export LOG_HOME=${CATALINA_HOME}/logs
export SERVICE_PORT=17104
export AJP_PORT=17105
export HTTPS_PORT=17106
export SHUTDOWN_PORT=17107
