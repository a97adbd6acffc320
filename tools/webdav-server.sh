#!/bin/bash
# A WebDAV server for tests and runs: Debian's apache2 with mod_dav_fs and basic auth, on loopback.
# Installs the packages if missing, starts the server on a fresh folder (or keeps one this script
# already started) and prints the address:  eval "$(bash tools/webdav-server.sh)"
# Prints: export WEBDAV_URL=http://127.0.0.1:PORT/dav/ WEBDAV_USER=... WEBDAV_PASS=...
# Optional input: WEBDAV_PORT (8765), WEBDAV_USER (reader), WEBDAV_PASS (notes).
set -e
PORT=${WEBDAV_PORT:-8765}
USER_NAME=${WEBDAV_USER:-reader}
PASS=${WEBDAV_PASS:-notes}
HOME_DIR=/tmp/readersnotes-webdav-$PORT
URL=http://127.0.0.1:$PORT/dav/

if [ ! -x /usr/sbin/apache2 ] || ! command -v htpasswd >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q -o DPkg::Lock::Timeout=600 apache2-bin apache2-utils >&2 ||
        { apt-get update -q -o DPkg::Lock::Timeout=600 >&2 &&
          apt-get install -y -q -o DPkg::Lock::Timeout=600 apache2-bin apache2-utils >&2; }
fi

if ! { [ -f "$HOME_DIR/httpd.pid" ] && kill -0 "$(cat "$HOME_DIR/httpd.pid")" 2>/dev/null; }; then
    rm -rf "$HOME_DIR"
    mkdir -p "$HOME_DIR/dav" "$HOME_DIR/lock"
    chown www-data:www-data "$HOME_DIR/dav" "$HOME_DIR/lock" 2>/dev/null || true
    htpasswd -bc "$HOME_DIR/htpasswd" "$USER_NAME" "$PASS" 2>/dev/null
    M=/usr/lib/apache2/modules
    cat > "$HOME_DIR/httpd.conf" <<CONF
ServerRoot $HOME_DIR
ServerName 127.0.0.1
Listen 127.0.0.1:$PORT
PidFile $HOME_DIR/httpd.pid
ErrorLog $HOME_DIR/error.log
User www-data
Group www-data
LoadModule mpm_event_module $M/mod_mpm_event.so
LoadModule authn_core_module $M/mod_authn_core.so
LoadModule authn_file_module $M/mod_authn_file.so
LoadModule authz_core_module $M/mod_authz_core.so
LoadModule authz_user_module $M/mod_authz_user.so
LoadModule auth_basic_module $M/mod_auth_basic.so
LoadModule alias_module $M/mod_alias.so
LoadModule dav_module $M/mod_dav.so
LoadModule dav_fs_module $M/mod_dav_fs.so
DavLockDB $HOME_DIR/lock/DavLock
Alias /dav $HOME_DIR/dav
<Directory $HOME_DIR/dav>
    Dav On
    AuthType Basic
    AuthName "Readers Notes"
    AuthUserFile $HOME_DIR/htpasswd
    Require valid-user
</Directory>
CONF
    /usr/sbin/apache2 -f "$HOME_DIR/httpd.conf" -k start >&2
    for _ in $(seq 50); do
        curl -s -o /dev/null "http://127.0.0.1:$PORT/" && break
        sleep 0.2
    done
fi
echo "export WEBDAV_URL=$URL WEBDAV_USER=$USER_NAME WEBDAV_PASS=$PASS"
