#!/bin/bash
# Private MariaDB for the review plug-in: 127.0.0.1:3307, database `tala`, user tala/tala.
# State (datadir, socket, PID file, logs) under ${TALA_RUN:-/tmp/tala-run}/db.
#
#   scripts/db.sh start    install mariadb-server if needed, start, create db/user, load the schema
#   scripts/db.sh stop     stop the server by its own PID file
#   scripts/db.sh status   show whether it is running
#   scripts/db.sh sql [mariadb options]   run the mariadb client as root against db `tala`, SQL on stdin
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
. "$HERE/common.sh"
SCHEMA=$HERE/../src/main/resources/sql/tala_schema.sql
RUN=${TALA_RUN:-/tmp/tala-run}
D=$RUN/db
DATA=$D/data
SOCK=$D/mysqld.sock
PIDFILE=$D/mysqld.pid
PORT=3307
export PATH=$PATH:/usr/sbin:/sbin

db_pid() {
  pid_of "$PIDFILE" 'mariadbd'
}

ping_db() {
  mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1
}

root_sql() {
  mariadb --no-defaults --socket="$SOCK" -uroot "$@"
}

ensure_installed() {
  command -v mariadbd >/dev/null 2>&1 && return 0
  echo "mariadbd not found, installing mariadb-server"
  install_packages mariadb-server
  command -v mariadbd >/dev/null 2>&1
}

setup_db() {
  root_sql <<'SQL'
CREATE DATABASE IF NOT EXISTS tala CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'tala'@'%' IDENTIFIED BY 'tala';
CREATE USER IF NOT EXISTS 'tala'@'127.0.0.1' IDENTIFIED BY 'tala';
GRANT ALL PRIVILEGES ON tala.* TO 'tala'@'%';
GRANT ALL PRIVILEGES ON tala.* TO 'tala'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
  root_sql tala < "$SCHEMA"
}

start() {
  ensure_installed
  mkdir -p "$D"
  chmod 755 "$RUN" "$D"
  if p=$(db_pid) && ping_db; then
    echo "MariaDB already running (pid $p) on 127.0.0.1:$PORT"
    setup_db
    return 0
  fi
  if [ ! -d "$DATA/mysql" ]; then
    mariadb-install-db --no-defaults --user=root --datadir="$DATA" \
      --auth-root-authentication-method=socket --skip-test-db > "$D/install.log" 2>&1 \
      || { echo "mariadb-install-db failed, see $D/install.log" >&2; exit 1; }
  fi
  rm -f "$PIDFILE"
  setsid mariadbd --no-defaults --user=root --datadir="$DATA" \
    --socket="$SOCK" --port=$PORT --bind-address=127.0.0.1 \
    --pid-file="$PIDFILE" --log-error="$D/error.log" \
    --skip-name-resolve --innodb-buffer-pool-size=64M \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
    < /dev/null > /dev/null 2>&1 &
  local shellpid=$!
  for i in $(seq 1 300); do
    ping_db && break
    if ! kill -0 $shellpid 2>/dev/null && ! db_pid >/dev/null; then
      echo "mariadbd exited, see $D/error.log" >&2
      tail -n 20 "$D/error.log" >&2 || true
      exit 1
    fi
    sleep 0.1
  done
  if ! ping_db; then
    echo "MariaDB did not answer within 30 s, see $D/error.log" >&2
    exit 1
  fi
  setup_db
  echo "MariaDB started (pid $(cat "$PIDFILE")) on 127.0.0.1:$PORT, database tala"
}

stop() {
  stop_pid "MariaDB" "$PIDFILE" 'mariadbd' 300
}

status() {
  local p
  if p=$(db_pid) && ping_db; then
    echo "MariaDB running (pid $p) on 127.0.0.1:$PORT, socket $SOCK"
  else
    echo "MariaDB not running"
    return 3
  fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status) status ;;
  sql) shift; root_sql tala "$@" ;;
  *) echo "usage: $0 start|stop|status|sql [mariadb options]" >&2; exit 2 ;;
esac
