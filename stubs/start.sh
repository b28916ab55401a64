#!/bin/sh
# Starts the replacement server of the online services (stubs/server.py) unless it is running,
# after making its self-signed certificate and the trust store the JVM is given (see README).
set -e
cd "$(dirname "$0")/.."
dir=target/stubs
if [ -f "$dir/truststore.p12" ] && [ -f "$dir/server.pid" ] && kill -0 "$(cat "$dir/server.pid")" 2>/dev/null; then
    exit 0
fi
# a server of another checkout has another certificate
pkill -f "python3 stubs/server.py" || true
mkdir -p "$dir"
hosts=$(sed -n 's/^127\.0\.0\.1 localhost //p' stubs/hosts | sed 's/\([^ ]*\)/DNS:\1/g; s/ /,/g')
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=mp3tagsfortracks-stubs -addext "subjectAltName=$hosts" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$dir/truststore.p12"
keytool -importcert -noprompt -alias stubs -file "$dir/cert.pem" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
nohup python3 stubs/server.py "$dir/cert.pem" "$dir/key.pem" > "$dir/server.log" 2>&1 &
echo $! > "$dir/server.pid"
for i in $(seq 50); do
    grep -q "stub server ready" "$dir/server.log" 2>/dev/null && exit 0
    sleep 0.2
done
echo "stub server did not start" >&2; cat "$dir/server.log" >&2; exit 1
