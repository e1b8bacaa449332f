#!/usr/bin/env bash
# Starts and stops the stand-ins that this project needs on this machine (not the app's code), on
# fixed local ports:
#   the service's API server  stubs/server/api_server.py                      127.0.0.1:8010
#   a node's SOCKS5 proxy     Debian's dante-server, stubs/node/danted.conf   127.0.0.1:1080
#   the DNS server behind it  Debian's dnsmasq, stubs/node/dnsmasq.conf       127.0.0.2:53
# Usage: standins.sh start | stop
#        standins.sh run COMMAND...   start them, run the command, stop them; the command's status
#        standins.sh app              the start command: MainActivity under Robolectric, its server
#                                     address pointed at this machine's API server
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=target/standins

stop() {
  for p in $RUN/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null; rm -f "$p"; done
  return 0
}

start() {
  stop
  mkdir -p $RUN
  python3 stubs/server/api_server.py --port 8010 --node-host 127.0.0.1 --socks-port 1080 --dns 127.0.0.2 \
    > $RUN/api.log 2>&1 & echo $! > $RUN/api.pid
  danted -f stubs/node/danted.conf -N 1 > $RUN/danted.log 2>&1 & echo $! > $RUN/danted.pid
  dnsmasq -k -C stubs/node/dnsmasq.conf > $RUN/dnsmasq.log 2>&1 & echo $! > $RUN/dnsmasq.pid
  # Waits until the API answers, the proxy greets and the DNS server answers its own name.
  python3 - <<'PY' || { stop; cat $RUN/*.log >&2; exit 1; }
import json, socket, time, urllib.request
def ready():
    try:
        with urllib.request.urlopen("http://127.0.0.1:8010/api/app/config", timeout=1) as r:
            assert json.load(r)["code"] == 0
        with socket.create_connection(("127.0.0.1", 1080), timeout=1) as c:
            c.sendall(b"\x05\x01\x00"); assert c.recv(2) == b"\x05\x00"
        with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as u:
            u.settimeout(1)
            u.sendto(b"\x12\x34\x01\x00\x00\x01\x00\x00\x00\x00\x00\x00\x05check\x03vpn\x04test\x00\x00\x01\x00\x01", ("127.0.0.2", 53))
            assert u.recv(512)[:2] == b"\x12\x34"
        return True
    except Exception:
        return False
deadline = time.time() + 30
while not ready():
    if time.time() > deadline: raise SystemExit("stand-ins did not answer")
    time.sleep(0.3)
PY
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run) shift; start; trap stop EXIT; "$@" ;;
  app)
    start; trap stop EXIT
    mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
    mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
      -Drobolectric.graphicsMode=$mode -Dserver.url=http://127.0.0.1:8010 ;;
  *) sed -n '2,12p' "$0"; exit 2 ;;
esac
