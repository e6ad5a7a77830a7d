#!/usr/bin/env bash
# Stops the prosody that scripts/xmpp-start.sh started, by its pid.
set -u
PIDFILE="${XMPP_HOME:-/tmp/ngage-xmpp}/prosody.pid"
[ -f "$PIDFILE" ] || exit 0
pid=$(cat "$PIDFILE")
if kill -0 "$pid" 2>/dev/null; then
  kill -TERM "$pid"
  for i in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
fi
rm -f "$PIDFILE"
