#!/usr/bin/env bash
# Starts the WebDAV server for a run: Debian's Apache (apache2 with mod_dav, mod_dav_fs,
# mod_auth_basic, mod_ssl) serving a fresh folder with basic auth on 127.0.0.1, over HTTP and
# HTTPS with a self-signed certificate. Everything is made under RUN (default target/webdav):
# the folder (data/), user and password (htpasswd), certificate, config, logs and pid.
# Tests find the server through RUN/webdav.properties (also printed as shell variables in
# RUN/webdav.env): url, https_url, host, http_port, https_port, user, pass, cert (PEM path).
# Ports: WEBDAV_HTTP_PORT (18080) and WEBDAV_HTTPS_PORT (18443). Stop it with stop.sh.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
RUN="${WEBDAV_RUN:-$ROOT/target/webdav}"
HTTP_PORT="${WEBDAV_HTTP_PORT:-18080}"
HTTPS_PORT="${WEBDAV_HTTPS_PORT:-18443}"
WUSER="pitbox"

"$HERE/stop.sh" >/dev/null 2>&1 || true
rm -rf "$RUN"
mkdir -p "$RUN/data" "$RUN/lock"
WPASS="$(openssl rand -hex 12)"
htpasswd -cbB "$RUN/htpasswd" "$WUSER" "$WPASS" 2>/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=127.0.0.1" \
    -addext "subjectAltName=IP:127.0.0.1" \
    -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null

# Apache won't serve as root: its workers then run as www-data, which must own the folder.
USER_LINE=""
if [ "$(id -u)" = 0 ]; then
    USER_LINE=$'User www-data\nGroup www-data'
    chown -R www-data:www-data "$RUN/data" "$RUN/lock"
fi
sed -e "s#@RUN@#$RUN#g" -e "s#@HTTP_PORT@#$HTTP_PORT#g" -e "s#@HTTPS_PORT@#$HTTPS_PORT#g" \
    "$HERE/httpd.conf.in" | awk -v u="$USER_LINE" '{ if ($0 == "@USER@") print u; else print }' > "$RUN/httpd.conf"

APACHE_RUN_DIR="$RUN" APACHE_LOCK_DIR="$RUN/lock" /usr/sbin/apache2 -f "$RUN/httpd.conf" -k start

cat > "$RUN/webdav.properties" <<PROPS
url=http://127.0.0.1:$HTTP_PORT
https_url=https://127.0.0.1:$HTTPS_PORT
host=127.0.0.1
http_port=$HTTP_PORT
https_port=$HTTPS_PORT
user=$WUSER
pass=$WPASS
cert=$RUN/cert.pem
PROPS
sed -e 's/^\([a-z_]*\)=/WEBDAV_\U\1=/' "$RUN/webdav.properties" > "$RUN/webdav.env"

# Wait until it answers (401 without credentials).
for _ in $(seq 1 50); do
    code="$(curl -s -o /dev/null -w '%{http_code}' "http://127.0.0.1:$HTTP_PORT/" || true)"
    [ "$code" = 401 ] && { echo "WebDAV on http://127.0.0.1:$HTTP_PORT and https://127.0.0.1:$HTTPS_PORT ($RUN/webdav.properties)"; exit 0; }
    sleep 0.1
done
echo "WebDAV server did not start; see $RUN/error.log" >&2
exit 1
