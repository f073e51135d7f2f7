#!/bin/sh
# Stand-in for bin/check-config of the installation: prints the host section of its report from
# this machine's own facts.
echo "[ Host Server Information ]"
echo "  Hostname : $(hostname)"
echo "  OS : $(uname -srm)"
echo "  CPU Core : $(nproc)"
echo "  Memory : $(awk '/MemTotal/ {print $2 " kB"}' /proc/meminfo)"
echo "  Open Files Limit : $(ulimit -n)"
echo "  Java : $(java -version 2>&1 | head -1)"
