#!/usr/bin/env bash
# Brings up the test host: Debian's clickhouse-server on 127.0.0.1:8123 and, standing in for the
# https port that Debian's 18.16 build lacks, stunnel taking TLS on 127.0.0.1:8443.
set -e
if ! command -v clickhouse-server >/dev/null || ! command -v stunnel4 >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -yq clickhouse-server stunnel4 openssl curl
fi
up() { curl -skf "$1/ping" >/dev/null; }
if ! up http://127.0.0.1:8123; then
  (cd /tmp && clickhouse-server --config-file=/etc/clickhouse-server/config.xml &) >/tmp/clickhouse.out 2>&1
fi
if ! up https://127.0.0.1:8443 && ! pgrep -x stunnel4 >/dev/null; then
  d=/tmp/clickhouse-tls
  mkdir -p $d
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost,IP:127.0.0.1 -keyout $d/key.pem -out $d/cert.pem 2>/dev/null
  printf 'pid = %s/pid\n[https]\naccept = 127.0.0.1:8443\nconnect = 127.0.0.1:8123\ncert = %s/cert.pem\nkey = %s/key.pem\n' $d $d $d >$d/stunnel.conf
  stunnel4 $d/stunnel.conf
fi
for i in $(seq 60); do
  up http://127.0.0.1:8123 && up https://127.0.0.1:8443 && exit 0
  sleep 1
done
echo "ClickHouse did not come up on 8123 and 8443" >&2
exit 1
