#!/bin/sh
# Starts/stops the stand-in servers for local runs: a private PostgreSQL cluster (port 55432),
# parse-server on 127.0.0.1:1337/parse and the PubNub stand-in on 127.0.0.1:1338 (one Node process).
# Usage: stubs/server/run.sh start|stop
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
DATA=$DIR/.data
# the postgres user may not be able to reach the clone, so the cluster lives under /tmp
PGDATA=${TMPDIR:-/tmp}/chat-stub-pg
PG=/usr/lib/postgresql/15/bin
PGPORT=55432
MASTER=stub-master-key
APPID=Z1ZGbkl0RXJjczp3ODR0NUtDeTFEeEJPa0VLa3BOZEVHbXNIcmhaNg

pg() { runuser -u postgres -- "$@"; }

stop() {
  if [ -f "$DATA/node.pid" ]; then
    pid=$(cat "$DATA/node.pid"); kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done; rm -f "$DATA/node.pid"
  fi
  if [ -f "$PGDATA/postmaster.pid" ]; then pg $PG/pg_ctl -D "$PGDATA" -m fast -w stop >/dev/null || true; fi
}

start() {
  stop
  [ -x $PG/initdb ] && command -v curl >/dev/null || { apt-get update -qq && apt-get install -y -qq postgresql curl >/dev/null; }
  [ -d "$DIR/node_modules" ] || (cd "$DIR" && npm ci --no-audit --no-fund --loglevel=error)
  mkdir -p "$DATA" "$PGDATA"
  chown postgres "$PGDATA"
  if [ ! -f "$PGDATA/PG_VERSION" ]; then
    pg $PG/initdb -D "$PGDATA" -U postgres --auth=trust >/dev/null
  fi
  pg $PG/pg_ctl -D "$PGDATA" -l "$PGDATA/pg.log" -w start \
    -o "-c listen_addresses=127.0.0.1 -c port=$PGPORT -c unix_socket_directories=$PGDATA" >/dev/null
  psql -h 127.0.0.1 -p $PGPORT -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 \
    || psql -h 127.0.0.1 -p $PGPORT -U postgres -qc "CREATE DATABASE parse"
  cd "$DATA"
  DATABASE_URI=postgres://postgres@127.0.0.1:$PGPORT/parse nohup node "$DIR/index.js" >"$DATA/server.log" 2>&1 &
  echo $! >"$DATA/node.pid"
  i=0
  until curl -sf http://127.0.0.1:1337/parse/health >/dev/null && curl -sf http://127.0.0.1:1338/time/0 >/dev/null; do
    i=$((i+1)); [ $i -lt 60 ] || { echo "servers did not start, see $DATA/server.log"; tail -20 "$DATA/server.log"; exit 1; }
    sleep 0.5
  done
  # Parse Config keys that the app reads (a new database gets its config table a moment after start)
  i=0
  until curl -sf -X PUT http://127.0.0.1:1337/parse/config -H "X-Parse-Application-Id: $APPID" \
    -H "X-Parse-Master-Key: $MASTER" -H 'Content-Type: application/json' \
    -d '{"params":{"package":"","package1":"","introMsg":3,"androidDiscounts":false,"minVAndroid":0}}' >/dev/null; do
    i=$((i+1)); [ $i -lt 60 ] || { echo "could not seed the Parse Config"; exit 1; }
    sleep 0.5
  done
  echo "parse-server http://127.0.0.1:1337/parse, PubNub stand-in http://127.0.0.1:1338 (log: $DATA/server.log)"
}

case "$1" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop"; exit 2 ;;
esac
