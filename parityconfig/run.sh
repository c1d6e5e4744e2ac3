#!/bin/sh
# Starts this machine's parity peer in the background; its output goes to parity.log
cd "$(dirname "$0")"
nohup parity > parity.log 2>&1 < /dev/null &
echo "parity started, pid $!"
