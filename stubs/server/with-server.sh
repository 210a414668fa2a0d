#!/usr/bin/env bash
# Runs CMD... with the server stand-in (server.py) up on 127.0.0.1:${PORT:-8080}, cwd = repo root;
# exits with CMD's status. Server output goes to target/server/server.log.
cd "$(dirname "$0")/../.." || exit 1
port=${PORT:-8080}
mkdir -p target/server
python3 stubs/server/server.py "$port" > target/server/server.log 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
for i in $(seq 100); do
    python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1:$port/', timeout=1)" 2>/dev/null && break
    if [ "$i" = 100 ] || ! kill -0 $pid 2>/dev/null; then cat target/server/server.log >&2; exit 1; fi
    sleep 0.1
done
"$@"
