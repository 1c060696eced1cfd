#!/bin/bash
# Launch the real Eclipse 4.34 IDE workbench (application org.eclipse.ui.ide.workbench) with the review plug-in installed.
#   scripts/eclipse.sh [extra-bundle.jar ...]
# The workbench is the root pom's "provided" closure, gathered once under ${TALA_RUN:-/tmp/tala-run}/eclipse
# (mvn dependency:copy-dependencies, then rig.py plugins: bundles/ -> plugins/); it is gathered again when pom.xml changes.
# Every run writes a fresh configuration dir (a reused one keeps a stale extension registry).
# env: WS          workspace dir (default $TALA_RUN/workspace)
#      TALA_JAR    the plug-in jar (default: the newest target/com.alibaba.itu.tala-*.jar; build it with mvn -B package -DskipTests)
#      JAVA        (default java, 17+)      JAVA_OPTS   more JVM options (after ours, so a -D there wins)
#      EXTRA_ARGS  Eclipse arguments (default "-perspective com.alibaba.itu.tala.ui.perspective"; "" for none)
#      DISPLAY     used when set; otherwise a private Xvfb is started (DISPLAY_NUM, default the first free one from 99)
#                  and stopped, by its PID, when the workbench exits
#      CFG         configuration dir (default $TALA_RUN/eclipse/configuration; removed and written anew)
#      FOREGROUND=1  wait for the workbench (TIMEOUT seconds, default 300, 0 = no limit) and return its exit code (124: timeout)
#      otherwise the workbench runs in the background: its PID is in $TALA_RUN/eclipse/eclipse.pid
# Logs: $TALA_RUN/eclipse/eclipse.out and $WS/.metadata/.log
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/.." && pwd)
RUN=${TALA_RUN:-/tmp/tala-run}
E=$RUN/eclipse
WS=${WS:-$RUN/workspace}
CFG=${CFG:-$E/configuration}
JAVA=${JAVA:-java}
EXTRA_ARGS=${EXTRA_ARGS--perspective com.alibaba.itu.tala.ui.perspective}
SERVER_URL=http://127.0.0.1:8090/tala/
export PATH=$PATH:/usr/sbin:/sbin

# GTK 3 for SWT, and Xvfb when there is no display
ensure_packages() {
  local need=()
  ldconfig -p | grep -q 'libgtk-3\.so\.0' || need+=(libgtk-3-0)
  if [ -z "${DISPLAY:-}" ]; then
    command -v Xvfb >/dev/null 2>&1 || need+=(xvfb)
    command -v xdpyinfo >/dev/null 2>&1 || need+=(x11-utils)
  fi
  if [ ${#need[@]} -gt 0 ]; then
    echo "installing ${need[*]}"
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q -o DPkg::Lock::Timeout=300 "${need[@]}"
  fi
}

# bundles/ from Maven Central, plugins/ the runnable set
assemble() {
  local stamp
  stamp=$(cat "$ROOT/pom.xml" "$HERE/rig.py" | sha256sum | cut -d' ' -f1)
  [ "$(cat "$E/plugins/.stamp" 2>/dev/null)" = "$stamp" ] && return 0
  echo "gathering the Eclipse 4.34 workbench bundles into $E/plugins"
  rm -rf "$E/bundles" "$E/plugins"
  # JNA (com.sun.jna, imported by core.resources, core.net, core.filesystem, urischeme) is also a compile-scope
  # dependency of svnkit, so Maven keeps it out of the provided set: the same pinned jars come from the runtime scope
  if ! { mvn -B -f "$ROOT/pom.xml" dependency:copy-dependencies \
           -DincludeScope=provided -DoutputDirectory="$E/bundles" &&
         mvn -B -f "$ROOT/pom.xml" dependency:copy-dependencies \
           -DincludeScope=runtime -DincludeGroupIds=net.java.dev.jna -DoutputDirectory="$E/bundles"; } > "$E/mvn.log" 2>&1; then
    tail -n 30 "$E/mvn.log" >&2
    echo "gathering the bundles failed, see $E/mvn.log" >&2
    exit 1
  fi
  python3 "$HERE/rig.py" plugins "$E/bundles" "$E/plugins"
  echo "$stamp" > "$E/plugins/.stamp"
}

xvfb_pid=
keep_xvfb=
cleanup() {
  if [ -n "$xvfb_pid" ] && [ -z "$keep_xvfb" ]; then
    kill "$xvfb_pid" 2>/dev/null || true
  fi
}
trap cleanup EXIT

start_xvfb() {
  local dn=${DISPLAY_NUM:-}
  if [ -z "$dn" ]; then
    dn=99
    while [ -e "/tmp/.X$dn-lock" ] || [ -e "/tmp/.X11-unix/X$dn" ]; do dn=$((dn + 1)); done
  fi
  Xvfb ":$dn" -screen 0 1400x900x24 -nolisten tcp > "$E/xvfb.log" 2>&1 &
  xvfb_pid=$!
  echo "$xvfb_pid" > "$E/xvfb.pid"
  for i in $(seq 100); do
    xdpyinfo -display ":$dn" >/dev/null 2>&1 && break
    if ! kill -0 "$xvfb_pid" 2>/dev/null; then
      echo "Xvfb :$dn did not start, see $E/xvfb.log" >&2
      xvfb_pid=
      exit 1
    fi
    sleep 0.1
  done
  export DISPLAY=":$dn"
}

mkdir -p "$E" "$WS"
ensure_packages
exec 9> "$E/.lock"
flock 9
assemble
flock -u 9

JAR=${TALA_JAR:-$(ls -t "$ROOT"/target/com.alibaba.itu.tala-*.jar 2>/dev/null | grep -v -e '-sources\.jar$' -e '-tests\.jar$' | head -n 1 || true)}
if [ -z "$JAR" ] || [ ! -f "$JAR" ]; then
  echo "no plug-in jar in $ROOT/target: build it first (cd $ROOT && mvn -B package -DskipTests)" >&2
  exit 1
fi
osgi=$(ls "$E"/plugins/org.eclipse.osgi-[0-9]*.jar)

rm -rf "$CFG"
python3 "$HERE/rig.py" config "$E/plugins" "$CFG" "$JAR" "$@"

if [ -z "${DISPLAY:-}" ]; then
  if [ -n "${DISPLAY_NUM:-}" ] && xdpyinfo -display ":$DISPLAY_NUM" >/dev/null 2>&1; then
    export DISPLAY=":$DISPLAY_NUM"   # an X server that is already there: used, never stopped
  else
    start_xvfb
  fi
fi
export GDK_BACKEND=x11 NO_AT_BRIDGE=1

# -clean: drop the cached bundle resolution; EclipseMain.java: like EclipseStarter.main, but the JVM exits with the workbench
# shellcheck disable=SC2086
"$JAVA" -Xmx1g -Dtala.server.url=$SERVER_URL ${JAVA_OPTS:-} \
  -Dosgi.install.area="file:$E/" \
  -cp "$osgi" "$HERE/EclipseMain.java" \
  -configuration "file:$CFG/" -data "$WS" -clean -consoleLog \
  -application org.eclipse.ui.ide.workbench $EXTRA_ARGS \
  < /dev/null > "$E/eclipse.out" 2>&1 &
pid=$!
echo "$pid" > "$E/eclipse.pid"
echo "eclipse pid $pid, DISPLAY=$DISPLAY, plug-in $JAR"
echo "logs: $E/eclipse.out $WS/.metadata/.log"

if [ "${FOREGROUND:-}" != 1 ]; then
  if [ -n "$xvfb_pid" ]; then
    # our Xvfb goes when the workbench goes
    ( while kill -0 "$pid" 2>/dev/null; do sleep 1; done; kill "$xvfb_pid" 2>/dev/null ) > /dev/null 2>&1 &
    keep_xvfb=1
  fi
  exit 0
fi

trap 'kill "$pid" 2>/dev/null || true' INT TERM
limit=${TIMEOUT:-300}
start=$SECONDS
rc=
while kill -0 "$pid" 2>/dev/null; do
  if [ "$limit" -gt 0 ] && [ $((SECONDS - start)) -ge "$limit" ]; then
    echo "timeout after ${limit}s: stopping eclipse (pid $pid)"
    kill "$pid" 2>/dev/null || true
    for i in $(seq 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid" 2>/dev/null
    rc=124
    break
  fi
  sleep 0.2
done
if wait "$pid"; then code=0; else code=$?; fi
rc=${rc:-$code}
echo "eclipse exited ($rc)"
exit "$rc"
