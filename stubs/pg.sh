#!/usr/bin/env bash
# A throwaway PostgreSQL cluster for the database jobs and their tests.
#   stubs/pg.sh start   installs Debian's postgresql where it is missing, makes a cluster in a temp
#                       folder owned by the user postgres (initdb refuses root), starts it on
#                       127.0.0.1 at port $KD_PG_PORT (54329 by default) and prints the settings
#                       to export (eval "$(bash stubs/pg.sh start)")
#   stubs/pg.sh stop    stops it and removes the folder
# Trust authentication: any password is accepted.
set -euo pipefail
port=${KD_PG_PORT:-54329}
dir=${KD_PG_DIR:-/tmp/kd-pg-$port}
bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
case "${1:-}" in
  start)
    if [ -z "$(bin)" ]; then
      apt-get update -qq >&2 && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >&2
    fi
    if [ ! -f "$dir/data/PG_VERSION" ]; then
      mkdir -p "$dir"
      if [ "$(id -u)" = 0 ]; then chown postgres "$dir"; fi
      as_pg "$(bin)/initdb" -D "$dir/data" -U postgres -A trust >/dev/null
    fi
    if ! as_pg "$(bin)/pg_ctl" -D "$dir/data" status >/dev/null; then
      as_pg "$(bin)/pg_ctl" -D "$dir/data" -l "$dir/log" -o "-p $port -k $dir -c listen_addresses=127.0.0.1" -w start >&2
    fi
    echo "export KD_TEST_PG_URL=jdbc:postgresql://127.0.0.1:$port/ KD_TEST_PG_USER=postgres KD_TEST_PG_PASSWORD=postgres"
    ;;
  stop)
    if [ -n "$(bin)" ] && [ -d "$dir/data" ]; then as_pg "$(bin)/pg_ctl" -D "$dir/data" -m fast -w stop >&2 || true; fi
    rm -rf "$dir"
    ;;
  *)
    echo "usage: stubs/pg.sh start|stop" >&2
    exit 2
    ;;
esac
