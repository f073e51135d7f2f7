# Stand-in for env.sh of the session server (lena-session): the settings its scripts share.
# make-home.sh fills in the paths.
export SERVER_ID=ses01
export INSTALL_PATH=@LENA_HOME@/servers/ses01
export LOG_HOME=${INSTALL_PATH}/logs
export JAVA_OPTS="-Xmx64m -Dzodiac.name=${SERVER_ID}"
