#!/usr/bin/env bash
# The start: builds an update package (the app's manifest at versionCode 2, versionName 1.1, signed by
# jarsigner with a keytool key), serves it from the stand-in server in stubs/, and runs MainActivity in
# Robolectric through src/test/java/com/prinovik/mobile/Launch.java. Usage: bash start.sh [VIP code]
set -euo pipefail
cd "$(dirname "$0")"
out=target/start port=18443
rm -rf "$out" && mkdir -p "$out/packages"
keytool -genkeypair -keystore "$out/app.p12" -storetype PKCS12 -storepass changeit -alias app -keyalg RSA -validity 3650 -dname CN=MateCinema
aapt package -f --replace-version --version-code 2 --version-name 1.1 -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/unsigned.apk"
jarsigner -keystore "$out/app.p12" -storepass changeit -signedjar "$out/packages/MateCinema-1.1.apk" "$out/unsigned.apk" app
java stubs/stub/StubServer.java "$out/packages" "$port" "$out/server.p12" & server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
mvn -B -ntp -q test -Dtest=Launch -Dbase=https://localhost:$port -Dcode="${1:-VIP-2026-0001}" \
  -Dapk="$out/packages/MateCinema-1.1.apk" -Dkey="$out/app.p12" -Dtrust="$out/server.p12"
