#!/bin/bash
# Stand-in for bin/dbconntest.sh of the application server (lena-se/lena-ee): opens one JDBC connection
#   dbconntest.sh DRIVER_CLASS URL USER PASSWORD
# with the server's class path (bin/setenv.sh, where the data source jars are added) and prints why it
# failed on stderr (exit 1). make-home.sh copies it into was01/bin and ee01/bin.
STANDIN=@STANDIN@
cd "$(dirname "$0")/.." && . ./env.sh && . bin/setenv.sh || exit 1
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" ${CLASSPATH:+-cp "$CLASSPATH"} "$(dirname "$STANDIN")/DbConnTest.java" "$@"
