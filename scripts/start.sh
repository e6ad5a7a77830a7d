#!/usr/bin/env bash
# Starts the app under Robolectric (its host) against the local prosody, which it starts when needed:
#   scripts/start.sh MESSAGES.xml [SECONDS] [TAP ...]
# The backend stand-in sends the device each <lkkast> of MESSAGES.xml, the app runs SECONDS (10),
# each TAP (a view's text or id name) is made in turn, then what the open screen shows is printed.
# Robolectric's notes on unclosed cursors and the like are left out of the output.
set -euo pipefail
cd "$(dirname "$0")/.."
[ $# -ge 1 ] || { echo "usage: scripts/start.sh MESSAGES.xml [SECONDS] [TAP ...]" >&2; exit 2; }
messages=$(realpath "$1")
seconds=${2:-10}
shift $(( $# < 2 ? $# : 2 ))
taps=$(IFS='|'; echo "$*")
bash scripts/xmpp-start.sh >/dev/null
mvn -B -q -Dstyle.color=never test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlk.messages="$messages" -Dlk.seconds="$seconds" -Dlk.taps="$taps" 2>&1 \
  | sed 's/\x1b\[[0-9;]*m//g' | awk '/^System.logW: A resource was acquired/ { skip = 1 } skip && /^$/ { skip = 0; next } !skip' \
  | grep -vE '\[Robolectric\] WARN|^Intent = |^Invalid ID |^(Dec|Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov) [0-9]+, |^WARNING: '
