#!/usr/bin/env bash
# The project's stand-in for the portal server and MQTT broker, for running the app here:
# this script (re)makes the broker's TLS key pair for localhost and the app's BKS store.
# Outputs (committed, binary): stubs/backend/broker.jks (JKS, for the embedded Moquette broker)
# and src/main/res/raw/beanbag_dev.bks (BKS, version 2 as bcprov 1.78 writes it; R.raw.beanbag_dev, password = cert_pass).
# Needs keytool (JDK) and Maven (to fetch bcprov for writing BKS). Run from anywhere.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
PASS=beanbagdev
JKS="$ROOT/stubs/backend/broker.jks"
BKS="$ROOT/src/main/res/raw/beanbag_dev.bks"
BC_VER=1.78.1
BC="$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/$BC_VER/bcprov-jdk18on-$BC_VER.jar"
[ -f "$BC" ] || mvn -q dependency:get -Dartifact=org.bouncycastle:bcprov-jdk18on:$BC_VER
TMP="$(mktemp -d)"; trap 'rm -rf "$TMP"' EXIT
rm -f "$JKS" "$BKS"
mkdir -p "$(dirname "$BKS")"

# 1. Key pair + self-signed certificate for localhost, ~20 years.
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 7300 \
  -dname "CN=localhost, OU=dev, O=beanbag stand-in" -ext san=dns:localhost,ip:127.0.0.1 \
  -keystore "$JKS" -storetype JKS -storepass "$PASS" -keypass "$PASS" -noprompt

# 2. The certificate alone.
keytool -exportcert -rfc -alias localhost -keystore "$JKS" -storepass "$PASS" -file "$TMP/localhost.pem"

# 3. App store (BKS v1): a trusted-certificate entry for the server (trust store) ...
keytool -importcert -noprompt -alias beanbag-dev-ca -file "$TMP/localhost.pem" \
  -keystore "$BKS" -storetype BKS -storepass "$PASS" \
  -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BC"
# ... and the same key pair as a private-key entry (key store for the client certificate).
keytool -importkeystore -noprompt -srckeystore "$JKS" -srcstoretype JKS -srcstorepass "$PASS" \
  -srcalias localhost -srckeypass "$PASS" \
  -destkeystore "$BKS" -deststoretype BKS -deststorepass "$PASS" -destalias client -destkeypass "$PASS" \
  -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BC"

keytool -list -keystore "$BKS" -storetype BKS -storepass "$PASS" \
  -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BC"
