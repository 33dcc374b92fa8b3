#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric against the stub servers (README: "Build and test").
set -euo pipefail
cd "$(dirname "$0")"
bash setup.sh
bash stubs/server/start.sh
trap 'bash stubs/server/stop.sh' EXIT
mvn -B -ntp test
