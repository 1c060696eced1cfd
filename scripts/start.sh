#!/bin/bash
# Start the review plug-in in the Eclipse IDE:
#   builds the bundle (target/com.alibaba.itu.tala-*.jar),
#   starts what the plug-in needs unless it is already running: MariaDB (scripts/db.sh), the SVN server (scripts/svn.sh),
#   the AOne/WW server (scripts/standin.sh),
#   opens the workbench in the review perspective on $DISPLAY (or a private Xvfb) through scripts/eclipse.sh and waits,
#   and when the workbench is closed stops only the servers that it started itself.
#   scripts/start.sh [extra-bundle.jar ...]
# env: as scripts/eclipse.sh (WS, JAVA_OPTS, EXTRA_ARGS, TALA_RUN, ...); TIMEOUT seconds for the workbench (default 0 = no limit)
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/.." && pwd)

echo "building the plug-in"
(cd "$ROOT" && mvn -B -q package -DskipTests)

started=()
stop_started() {
  local i
  for ((i = ${#started[@]} - 1; i >= 0; i--)); do
    "$HERE/${started[$i]}.sh" stop || true
  done
}
trap stop_started EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

for s in db svn standin; do
  if "$HERE/$s.sh" status > /dev/null 2>&1; then
    echo "$s: already running, left as it is"
  else
    "$HERE/$s.sh" start
    started+=("$s")
  fi
done

rc=0
FOREGROUND=1 TIMEOUT=${TIMEOUT:-0} "$HERE/eclipse.sh" "$@" || rc=$?
exit "$rc"
