#!/usr/bin/env bash
# Starts or stops the stand-in servers on this machine: cloud_server.py (the Supabase-style cloud server) and
# ai_server.py (the AI parse server), both HTTPS on localhost with a self-signed certificate made here at the first
# start. The app trusts it through the trust store stubs/.run/truststore.p12 (password changeit), which pom.xml hands
# the tests (surefire argLine). Usage: bash stubs/start.sh start|stop. Ports: ANGU_CLOUD_PORT (8443), ANGU_AI_PORT (8444).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$here/.run"
cloud_port="${ANGU_CLOUD_PORT:-8443}"
ai_port="${ANGU_AI_PORT:-8444}"

stop() {
    for name in cloud ai; do
        if [ -f "$run/$name.pid" ]; then
            kill "$(cat "$run/$name.pid")" 2>/dev/null || true
            rm -f "$run/$name.pid"
        fi
    done
}

wait_up() {  # waits until server $1 (started here) says it is serving (10 s at most)
    for _ in $(seq 50); do
        if grep -q "serving" "$run/$1.log"; then return 0; fi
        kill -0 "$(cat "$run/$1.pid")" 2>/dev/null || break  # it ended, e.g. the port was taken
        sleep 0.2
    done
    echo "stubs: the $1 server did not start:" >&2
    cat "$run/$1.log" >&2
    return 1
}

start() {
    stop
    mkdir -p "$run"
    if [ ! -f "$run/truststore.p12" ]; then
        rm -f "$run/cert.pem" "$run/key.pem"
        command -v openssl >/dev/null || apt-get install -y -q openssl >/dev/null
        openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=localhost" \
            -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
            -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
        keytool -importcert -noprompt -alias angu-stubs -file "$run/cert.pem" -keystore "$run/truststore.p12.tmp" \
            -storetype PKCS12 -storepass changeit >/dev/null 2>&1
        mv "$run/truststore.p12.tmp" "$run/truststore.p12"
    fi
    nohup python3 "$here/cloud_server.py" "$cloud_port" "$run/cert.pem" "$run/key.pem" >"$run/cloud.log" 2>&1 &
    echo $! >"$run/cloud.pid"
    nohup python3 "$here/ai_server.py" "$ai_port" "$run/cert.pem" "$run/key.pem" >"$run/ai.log" 2>&1 &
    echo $! >"$run/ai.pid"
    wait_up cloud && wait_up ai || { stop; return 1; }
    echo "stubs: cloud on https://localhost:$cloud_port, AI parse server on https://localhost:$ai_port"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
