# Sourced by db.sh, svn.sh and standin.sh: installing a server's Debian packages, a server's PID from its own PID file,
# and stopping it by that PID only.

# install_packages PKG...: apt-get install, keeping the packages from starting system-wide servers
install_packages() {
  local policy_added=""
  if [ ! -e /usr/sbin/policy-rc.d ]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
    chmod +x /usr/sbin/policy-rc.d
    policy_added=1
  fi
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "$@"
  if [ -n "$policy_added" ]; then
    rm -f /usr/sbin/policy-rc.d
  fi
}

# pid_of PIDFILE PATTERN: the PID in PIDFILE while that process runs and its command line matches PATTERN
pid_of() {
  [ -f "$1" ] || return 1
  local p
  p=$(cat "$1" 2>/dev/null) || return 1
  [ -n "$p" ] && kill -0 "$p" 2>/dev/null || return 1
  tr '\0' ' ' < "/proc/$p/cmdline" 2>/dev/null | grep -q "$2" || return 1
  echo "$p"
}

# stop_pid NAME PIDFILE PATTERN [TENTHS]: TERM, wait up to TENTHS tenths of a second, then KILL; the PID file goes
stop_pid() {
  local p i
  if ! p=$(pid_of "$2" "$3"); then
    echo "$1 not running"
    rm -f "$2"
    return 0
  fi
  kill -TERM "$p"
  for i in $(seq 1 "${4:-100}"); do
    kill -0 "$p" 2>/dev/null || break
    sleep 0.1
  done
  if kill -0 "$p" 2>/dev/null; then
    echo "still running, SIGKILL $p"
    kill -KILL "$p"
  fi
  rm -f "$2"
  echo "$1 stopped (pid $p)"
}
