#!/usr/bin/env bash
# Stops the backend started by start.sh.
cd "$(dirname "$0")"
[ -f server.pid ] || { echo "backend not running"; exit 0; }
pid=$(cat server.pid)
if kill "$pid" 2>/dev/null; then
  for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  kill -9 "$pid" 2>/dev/null || true
fi
rm -f server.pid
echo "backend stopped"
