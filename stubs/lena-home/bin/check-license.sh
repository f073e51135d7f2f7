#!/bin/sh
# Stand-in for bin/check-license of the installation: runs the agent's own licence check program
# (lena.license.LicenseCheck) on this home's licence file, with the agent's build on the classpath
# (AGENT_CLASSPATH overrides it).
LENA_HOME=@LENA_HOME@
exec java -Dlena.home="$LENA_HOME" -Dlicense.file="$LENA_HOME/license/license.xml" \
	-cp "${AGENT_CLASSPATH:-@REPO@/target/classes:@REPO@/target/lib/*}" lena.license.LicenseCheck
