#!/usr/bin/env bash
# Starts the stand-ins on this machine, safe to run twice (as root):
# PostgreSQL for PolarDB (Debian's cluster, wal_level=logical, run as user postgres) with
# stubs/polardb.sql loaded, and dynalite 4.0.0 for DynamoDB on 127.0.0.1:8000 (in memory).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_conftool "$version" main set wal_level logical
if [ "$(su postgres -c "psql -tAc 'SHOW wal_level'" 2>/dev/null)" != logical ]; then
    pg_ctlcluster "$version" main stop >/dev/null 2>&1 || true
    pg_ctlcluster "$version" main start
fi
PGOPTIONS=--client-min-messages=warning su postgres -c "psql -q -v ON_ERROR_STOP=1 -f -" < "$here/polardb.sql"

if ! (exec 3<>/dev/tcp/127.0.0.1/8000) 2>/dev/null; then
    command -v dynalite >/dev/null || npm install -g dynalite@4.0.0
    nohup dynalite --host 127.0.0.1 --port 8000 > /tmp/dynalite.log 2>&1 &
    for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8000) 2>/dev/null && break; sleep 0.2; done
fi
echo "PostgreSQL $version on 127.0.0.1:5432, dynalite on 127.0.0.1:8000"
