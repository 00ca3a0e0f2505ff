#!/bin/bash
# The README's test command: fetches everything online, then runs all tests offline inside
# build/netns.sh's network namespace.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
bash build/netns.sh mvn -B -o test "$@"
