#!/usr/bin/env bash
# Starts the game as a user would: builds the site if it is missing, serves it on a free port of
# 127.0.0.1, opens its page in IcedTea-Web's javaws (under xvfb-run when there is no display) and
# stops the server when javaws exits. javaws gets the stand-in browser window from stubs/.
set -eu
cd "$(dirname "$0")"
[ -f target/site/game.jar ] && [ -f target/site/ts2tt.zip ] && [ -d target/stubs ] || mvn -q -DskipTests package
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
sed "s#http://127.0.0.1:[0-9]*/#http://127.0.0.1:$port/#" site/game.jnlp > target/site/game.jnlp
python3 -m http.server "$port" --bind 127.0.0.1 --directory target/site >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1:$port/game.jnlp')" 2>/dev/null; do sleep 0.2; done
export XDG_CONFIG_HOME="$PWD/target/javaws/config" XDG_CACHE_HOME="$PWD/target/javaws/cache"
mkdir -p target/javaws
echo "policy.url.3=file:$PWD/stubs/jsobject.policy" > target/javaws/security.properties
set -- javaws -headless -J--patch-module=jdk.jsobject="$PWD/target/stubs" -J--add-reads=jdk.jsobject=java.desktop \
  -J-Djava.security.properties="$PWD/target/javaws/security.properties" "$@" "http://127.0.0.1:$port/game.jnlp"
if [ -n "${DISPLAY:-}" ]; then "$@"; else xvfb-run -a -s "-screen 0 1024x768x24" "$@"; fi
