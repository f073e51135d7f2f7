#!/bin/sh
# Stand-in for the central Manager, for runs and tests on this machine.
#   manager.sh call HOST PORT COMMAND [JSON] [FILE]   one request to an agent, reply printed
#   manager.sh serve HTTP_PORT UDP_PORT [-user USER] [-notReady COUNT]
#                                                     answers registration calls on 127.0.0.1 (key: digest of
#                                                     127.0.0.1+HTTP_PORT+USER, default admin; 404 to the first
#                                                     COUNT calls), prints every UDP pack received
# Needs the project built (mvn package) so target/classes and target/lib exist.
top=$(cd "$(dirname "$0")/../.." && pwd)
exec java -Djava.library.path=/usr/lib/jni -cp "$top/target/classes:$top/target/lib/*" "$top/stubs/manager/StandInManager.java" "$@"
