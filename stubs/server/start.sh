#!/usr/bin/env bash
# Starts the stand-in backend for the driver app, for runs and tests on this machine:
# a PostgreSQL of its own (127.0.0.1:5433) and server.js (parse-server at
# http://127.0.0.1:1337/parse plus the lines API stand-in). Runtime state lives in ./run
# (git-ignored). Safe to run again; stop with stop.sh.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$HERE/run"
PORT=5433
DB=driverapp
cd "$HERE"
mkdir -p "$RUN" && chmod 755 "$RUN"

# Node packages, only from the lock file; skipped when node_modules already matches it.
if ! cmp -s package-lock.json node_modules/.stub-lock; then
  npm ci --no-audit --no-fund
  cp package-lock.json node_modules/.stub-lock
fi

# PostgreSQL from Debian, if missing.
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)"
as_pg() { (cd / && runuser -u postgres -- "$@"); }  # cd /: the checkout may be unreadable to postgres

# The data folder must be reachable by user postgres; if this checkout is not, use /tmp.
if as_pg test -x "$RUN"; then PGBASE="$RUN/pg"; else
  PGBASE="/tmp/driverapp-pg-$(printf %s "$HERE" | sha1sum | cut -c1-12)"; fi
echo "$PGBASE" > "$RUN/pgbase"
mkdir -p "$PGBASE/sock" && chown -R postgres: "$PGBASE" && chmod 700 "$PGBASE"
PGDATA="$PGBASE/data"; SOCK="$PGBASE/sock"

if [ ! -s "$PGDATA/PG_VERSION" ]; then
  as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust -E UTF8 >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGBASE/postgres.log" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -p $PORT -k $SOCK" start >/dev/null
fi
if [ "$(as_pg "$PGBIN/psql" -h "$SOCK" -p $PORT -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname='$DB'")" != 1 ]; then
  as_pg "$PGBIN/createdb" -h "$SOCK" -p $PORT "$DB"
fi

# The node server, in the background, unless it is already up.
alive() { [ -s "$RUN/server.pid" ] && [ -e "/proc/$(cat "$RUN/server.pid")" ] &&
  ! grep -q '^[0-9]* ([^)]*) Z' "/proc/$(cat "$RUN/server.pid")/stat" 2>/dev/null; }
health() { curl -sf -o /dev/null http://127.0.0.1:1337/parse/health; }
if ! alive || ! health; then
  if alive; then kill "$(cat "$RUN/server.pid")" 2>/dev/null || true; sleep 1; fi
  nohup node server.js >>"$RUN/server.log" 2>&1 </dev/null &
  echo $! > "$RUN/server.pid"
fi

for _ in $(seq 1 60); do
  if health; then echo "stub backend up: http://127.0.0.1:1337/parse (db on 127.0.0.1:$PORT)"; exit 0; fi
  alive || break
  sleep 1
done
echo "stub backend did not come up; last lines of $RUN/server.log:" >&2
tail -n 40 "$RUN/server.log" >&2
exit 1
