#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric (README: "Build and test").
set -euo pipefail
cd "$(dirname "$0")"
bash setup.sh
mvn -B -ntp test
