#!/usr/bin/env bash
# The certificate of the HTTPS stand-in server (stubs/server), made by keytool at each build for
# every placeholder host the app calls, and a trust store holding it: surefire's argLine hands both
# to the test JVM (javax.net.ssl.trustStore), with the hosts file the server writes when it starts
# (jdk.net.hosts.file). A new host is one more name in the list below.
set -euo pipefail
dir=${1:-target}/standin
hosts=api.dictation.example,accounts-service.example,inmost.example,feedback.example,feedback-mirror.example
hosts=$hosts,license.vendor.example,updates.example,huggingface.co
mkdir -p "$dir"
rm -f "$dir/hosts" "$dir/server.p12" "$dir/trust.p12" "$dir/standin.crt"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass standin -alias standin \
    -keyalg EC -groupname secp256r1 -dname CN=standin -validity 30 -ext "SAN=dns:${hosts//,/,dns:}"
keytool -exportcert -keystore "$dir/server.p12" -storepass standin -alias standin -file "$dir/standin.crt"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass standin -alias standin \
    -file "$dir/standin.crt"
# A name looked up before the server starts and writes the hosts file is not remembered as missing.
echo "networkaddress.cache.negative.ttl=0" > "$dir/java.security"
