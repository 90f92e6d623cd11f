#!/usr/bin/env bash
# Builds the app and runs its tests: the pre-step (AARs, R, resources), the stand-in servers, then Maven.
# Extra arguments go to Maven, e.g. `bash tools/test.sh -Dtest=StartAppTest`.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 tools/prepare.py
if [ -f stubs/start.sh ]; then
    bash stubs/start.sh start
    trap 'bash stubs/start.sh stop' EXIT
fi
mvn -B test "$@"
