#!/usr/bin/env bash
# Starts Debian's prosody on 127.0.0.1:5222 for the app's runs and tests (installs it when missing):
# virtual host "localhost" with STARTTLS required (a self-signed cert whose PKCS12 truststore the
# test JVM is given), stream management, ping, the pub-sub component "pubsub.localhost", and two
# accounts: the device (device1/device1pass) and the server side (lkserver/lkserverpass, an admin so
# that it may create pub-sub nodes). Runtime files live in $XMPP_HOME (default /tmp/ngage-xmpp).
# Idempotent; run as root. scripts/xmpp-stop.sh stops it by its pid.
set -euo pipefail

H="${XMPP_HOME:-/tmp/ngage-xmpp}"
CFG="$H/prosody.cfg.lua"
PIDFILE="$H/prosody.pid"
log() { echo "[xmpp-start] $*"; }

apt_install() {
  # keep the package's own service from starting on all interfaces with /etc/prosody's config
  local policy=""
  if [ ! -e /usr/sbin/policy-rc.d ]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d; chmod +x /usr/sbin/policy-rc.d; policy=1
  fi
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@" >/dev/null
  if [ -n "$policy" ]; then rm -f /usr/sbin/policy-rc.d; fi
}
command -v prosody >/dev/null && command -v openssl >/dev/null && command -v ss >/dev/null \
  || apt_install prosody openssl iproute2

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  log "prosody already running, pid $(cat "$PIDFILE")"; exit 0
fi
if ss -ltn "sport = :5222" | grep -q LISTEN; then
  echo "port 5222 is taken by another process" >&2; exit 1
fi

mkdir -p "$H/certs" "$H/data" "$H/run"
if [ ! -s "$H/certs/localhost.crt" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost" -keyout "$H/certs/localhost.key" -out "$H/certs/localhost.crt" 2>/dev/null
  rm -f "$H/truststore.p12"
fi
if [ ! -s "$H/truststore.p12" ]; then
  keytool -importcert -noprompt -alias prosody-localhost -file "$H/certs/localhost.crt" \
    -keystore "$H/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

cat > "$CFG" <<CONF
pidfile = "$H/run/prosody.pid"
data_path = "$H/data"
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
admins = { "lkserver@localhost" }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "smacks"; "ping"; "posix" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
c2s_require_encryption = true
allow_registration = false
smacks_hibernation_time = 600
log = { { levels = { min = "info" }, to = "file", filename = "$H/prosody.log" } }
VirtualHost "localhost"
	ssl = { certificate = "$H/certs/localhost.crt"; key = "$H/certs/localhost.key" }
Component "pubsub.localhost" "pubsub"
CONF
touch "$H/prosody.log"
chown -R prosody:prosody "$H/data" "$H/run" "$H/prosody.log" "$H/certs"
chmod 640 "$H/certs/localhost.key"
chmod 755 "$H"
chmod 644 "$CFG" "$H/truststore.p12"

for account in device1:device1pass lkserver:lkserverpass; do
  prosodyctl --config "$CFG" register "${account%%:*}" localhost "${account#*:}" >/dev/null 2>&1 || true
done

# as root prosody's mod_posix refuses to run: start it as the prosody user
setsid setpriv --reuid=prosody --regid=prosody --init-groups prosody -F --config "$CFG" \
  >"$H/stdout.log" 2>&1 </dev/null &
echo $! > "$PIDFILE"
for i in $(seq 1 100); do
  if ss -ltn "sport = :5222" | grep -q LISTEN; then
    log "prosody listening on 127.0.0.1:5222, pid $(cat "$PIDFILE"), files in $H"; exit 0
  fi
  kill -0 "$(cat "$PIDFILE")" 2>/dev/null || { cat "$H/stdout.log" >&2; tail -20 "$H/prosody.log" >&2; exit 1; }
  sleep 0.1
done
echo "prosody did not listen within 10 s" >&2
kill "$(cat "$PIDFILE")" 2>/dev/null; rm -f "$PIDFILE"; exit 1
