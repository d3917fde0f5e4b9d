#!/bin/sh
# Builds Fourmi, serves target/applet on 127.0.0.1 and opens the applet in IcedTea-Web.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8000}
mvn -B -q package -DskipTests
python3 -m http.server "$PORT" --bind 127.0.0.1 --directory target/applet >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
javaws "http://127.0.0.1:$PORT/fourmi.jnlp"
