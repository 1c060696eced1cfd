#!/bin/bash
# AOne task / WW message stand-in server (stubs/aone/AoneStandIn.java) on 127.0.0.1:8090,
# base URL http://127.0.0.1:8090/tala/ (start the workbench with -Dtala.server.url=that URL).
# State (PID file, log, results.jsonl, messages.jsonl, optional accounts file) under ${TALA_RUN:-/tmp/tala-run}/standin.
#
#   scripts/standin.sh start    start it in the background (java single-file source mode) and wait until it answers
#   scripts/standin.sh stop     stop it by its own PID file
#   scripts/standin.sh status   show whether it is running
# ACCOUNTS=a,b,c in the environment limits the accepted AOne accounts (default: any well-formed name).
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
. "$HERE/common.sh"
SRC=$HERE/../stubs/aone/AoneStandIn.java
RUN=${TALA_RUN:-/tmp/tala-run}
D=$RUN/standin
PIDFILE=$D/standin.pid
LOG=$D/standin.log
PORT=8090
URL=http://127.0.0.1:$PORT/tala/

standin_pid() {
  pid_of "$PIDFILE" 'AoneStandIn\.java'
}

answers() {
  curl -s -o /dev/null --max-time 2 "${URL}messages"
}

start() {
  local p
  if p=$(standin_pid); then
    echo "stand-in already running (pid $p) at $URL"
    return 0
  fi
  umask 022
  mkdir -p "$D"
  chmod 755 "$RUN" "$D"
  rm -f "$PIDFILE"
  nohup java "$SRC" "$PORT" "$D" < /dev/null > "$LOG" 2>&1 &
  p=$!
  echo "$p" > "$PIDFILE"
  for i in $(seq 1 300); do
    answers && break
    if ! kill -0 "$p" 2>/dev/null; then
      echo "stand-in exited, see $LOG" >&2
      tail -n 20 "$LOG" >&2 || true
      rm -f "$PIDFILE"
      exit 1
    fi
    sleep 0.1
  done
  if ! answers; then
    echo "stand-in did not answer within 30 s, see $LOG" >&2
    exit 1
  fi
  echo "stand-in started (pid $p) at $URL, data in $D"
}

stop() {
  stop_pid "stand-in" "$PIDFILE" 'AoneStandIn\.java' 100
}

status() {
  local p
  if p=$(standin_pid) && answers; then
    echo "stand-in running (pid $p) at $URL, data in $D"
  else
    echo "stand-in not running"
    return 3
  fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status) status ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
