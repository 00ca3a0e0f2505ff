#!/bin/bash
# The README's start command: bash build/start.sh [seconds] [face.jpg [eyer.jpg [eyel.jpg]]]
# Runs MainActivity under Robolectric inside build/netns.sh's namespace for the given seconds
# (default 60), with one stand-in camera per JPEG given.
set -euo pipefail
cd "$(dirname "$0")/.."
secs=${1:-60}; [ $# -gt 0 ] && shift
jpegs=$(for f in "$@"; do realpath "$f"; done | paste -sd, -)
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
bash build/netns.sh mvn -B -o -q test -Dtest=Start -Dstart.seconds="$secs" -Dstart.jpegs="$jpegs"
