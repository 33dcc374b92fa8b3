#!/usr/bin/env bash
# Starts the backend stand-in (HTTP + socket.io + Parse on port ${PORT:-8888}) in the background:
# PostgreSQL first (installed if missing), the database, npm ci when node_modules is missing.
# Does nothing when the server already answers.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8888}
URL=http://127.0.0.1:$PORT/
up() { curl -sf -o /dev/null "$URL"; }
if up; then echo "backend already up on $PORT"; exit 0; fi
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
if ! ls /etc/postgresql/*/main >/dev/null 2>&1; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq postgresql >/dev/null
fi
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
  $SUDO pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | sort -V | tail -n 1)" main start
  for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
fi
# Trust auth for local TCP connections (as on the developers' machines); pg_hba's first match wins.
if ! psql -h 127.0.0.1 -U postgres -tAc 'select 1' >/dev/null 2>&1; then
  hba=$(ls /etc/postgresql/*/main/pg_hba.conf | sort -V | tail -n 1)
  $SUDO sed -i '1i host all all 127.0.0.1/32 trust' "$hba"
  $SUDO pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | sort -V | tail -n 1)" main reload
fi
psql -h 127.0.0.1 -U postgres -tAc "select 1 from pg_database where datname='brinovik'" | grep -q 1 \
  || createdb -h 127.0.0.1 -U postgres brinovik
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
mkdir -p data
PORT=$PORT nohup node index.js >>data/server.log 2>&1 &
echo $! > server.pid
for _ in $(seq 60); do
  if up; then echo "backend up on $PORT (pid $(cat server.pid))"; exit 0; fi
  kill -0 "$(cat server.pid)" 2>/dev/null || break
  sleep 1
done
echo "backend did not start; see $(pwd)/data/server.log" >&2
tail -n 20 data/server.log >&2
exit 1
