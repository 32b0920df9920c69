#!/usr/bin/env bash
# Stops the stand-in backend for the driver app started by start.sh (runs and tests on
# this machine): the node server by its pid, then its PostgreSQL. A stopped child may linger as
# <defunct> on this machine (PID 1 reaps none); that is harmless.
set -uo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$HERE/run"

if [ -s "$RUN/server.pid" ]; then
  PID="$(cat "$RUN/server.pid")"
  kill "$PID" 2>/dev/null || true
  for _ in $(seq 1 20); do
    { [ -e "/proc/$PID" ] && ! grep -q '^[0-9]* ([^)]*) Z' "/proc/$PID/stat" 2>/dev/null; } || break
    sleep 0.5
  done
fi
rm -f "$RUN/server.pid"

PGBASE="$(cat "$RUN/pgbase" 2>/dev/null || true)"
PGBIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)"
if [ -n "$PGBASE" ] && [ -f "$PGBASE/data/postmaster.pid" ] && [ -n "$PGBIN" ]; then
  (cd / && runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGBASE/data" -m fast -w stop >/dev/null) || true
fi
echo "stub backend stopped"
