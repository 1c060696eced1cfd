#!/bin/bash
# The README's test command: builds the plug-in and its test fragment (src/test), starts what the tests need unless it
# is already running (MariaDB, the SVN server, the AOne/WW stand-in), checks out the workspace projects the tests use,
# runs every test inside the Eclipse workbench under Xvfb (com.alibaba.itu.tala.AllTests), prints the JUnit report
# ending in "N passed, N failed", and stops the servers it started. Exit code 0 only when no test failed.
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/.." && pwd)
RUN=${TALA_RUN:-/tmp/tala-run}
SVN=http://127.0.0.1:8089/svn
cd "$ROOT"

mvn -B -q package
mvn -B -q dependency:copy-dependencies -DincludeScope=test -DincludeArtifactIds=junit,hamcrest-core \
  -DoutputDirectory=target/test-classes/lib
TESTS_JAR=target/com.alibaba.itu.tala.tests-1.0.0.jar
jar --create --file "$TESTS_JAR" --manifest target/test-classes/META-INF/MANIFEST.MF -C target/test-classes .

started=()
stop_started() {
  local i
  for ((i = ${#started[@]} - 1; i >= 0; i--)); do "$HERE/${started[$i]}.sh" stop || true; done
}
trap stop_started EXIT
for s in db svn standin; do
  if ! "$HERE/$s.sh" status > /dev/null 2>&1; then
    "$HERE/$s.sh" start
    started+=("$s")
  fi
done

# workspace projects: demo (a trunk) and app + lib (sibling projects on one branch)
WS=$RUN/test-workspace
rm -rf "$WS"
mkdir -p "$WS"
"$HERE/svn.sh" wc "$WS/demo" $SVN/demo/trunk
"$HERE/svn.sh" wc "$WS/app" $SVN/multi/branches/release-1/app
"$HERE/svn.sh" wc "$WS/lib" $SVN/multi/branches/release-1/lib

report=$RUN/test-report.txt
rm -f "$report"
WS=$WS FOREGROUND=1 TIMEOUT=${TIMEOUT:-1500} JAVA_OPTS="-Dtala.test.out=$report ${JAVA_OPTS:-}" \
  "$HERE/eclipse.sh" "$TESTS_JAR" || true
if [ ! -f "$report" ]; then
  echo "the workbench wrote no test report; its output:"
  tail -n 60 "$RUN/eclipse/eclipse.out"
  exit 1
fi
cat "$report"
tail -n 1 "$report" | grep -q ' 0 failed$'
