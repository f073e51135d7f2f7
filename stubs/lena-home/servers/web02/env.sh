# Stand-in for env.sh of a second web server (lena-web, Apache httpd), web01's cluster peer: the settings that
# its scripts export and its httpd.conf reads as ${...}. make-home.sh gives it the rest of web01's files, fills in
# the paths and user and shifts the ports.
export SERVER_ID=web02
export ENGN_HOME=@LENA_HOME@/modules/lena-web
export INSTALL_PATH=@LENA_HOME@/servers/web02
export SERVICE_PORT=17102
export HTTPS_SERVICE_PORT=17103
export DOC_ROOT=${INSTALL_PATH}/htdocs
export LOG_HOME=${INSTALL_PATH}/logs
export RUN_USER=@RUN_USER@
export MPM_TYPE=MPM_EVENT
export VELA_ENABLED=false
# Extension modules (httpd-pagespeed.conf; Debian's httpd has no mod_pagespeed, so its IfModule is skipped)
export EXT_MODULE_NAMES=MOD_PAGESPEED
