# Stand-in for vela/bin/env-vela.sh of the web server: the settings of its reverse connection server
# ("vela"): the port the application servers connect back to and the range of local ports mapped to them.
export VELA_PORT=17190
export VELA_MAPPING_START_PORT=17191
export VELA_MAPPING_END_PORT=17199
