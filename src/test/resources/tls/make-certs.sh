#!/usr/bin/env bash
# Makes the project's CA and the TLS relay's test certificates (run once; the results are committed):
#   src/main/assets/CNOOC_Root_CA.cer  the project CA (DER), the one CA the client trusts
#   src/main/assets/cacerts.bks        a BKS trust store (Android's default type) holding the same CA
#   relay.key                          the relay's key, for each certificate below
#   relay.pem                          localhost / 127.0.0.1, signed by the project CA
#   relay-other-name.pem               relay.other.example, signed by the project CA
#   relay-other-ca.pem                 localhost / 127.0.0.1, signed by another CA
# The CA keys are thrown away. Needs openssl, keytool and a bcprov jar (BKS) in the Maven repository.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
assets=$here/../../../main/assets
bc=$(ls ~/.m2/repository/org/bouncycastle/bcprov-jdk18on/*/bcprov-jdk18on-*.jar | tail -1)
t=$(mktemp -d)
trap 'rm -rf "$t"' EXIT
days=36500
ca() {
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days $days -keyout "$t/$1.key" -out "$t/$1.pem" \
    -subj "$2" -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"
}
ca project "/O=Project Test/CN=Project Test Root CA"
ca other "/O=Elsewhere/CN=Other Test Root CA"
openssl genrsa -out "$here/relay.key" 2048
sign() {
  printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' "$3" > "$t/ext"
  openssl req -new -key "$here/relay.key" -subj "/O=Project Test/CN=$2" -out "$t/req"
  openssl x509 -req -sha256 -days $days -in "$t/req" -CA "$t/$4.pem" -CAkey "$t/$4.key" \
    -CAserial "$t/$4.srl" -CAcreateserial -extfile "$t/ext" -out "$here/$1.pem"
}
sign relay localhost "DNS:localhost,IP:127.0.0.1" project
sign relay-other-name relay.other.example "DNS:relay.other.example" project
sign relay-other-ca localhost "DNS:localhost,IP:127.0.0.1" other
openssl x509 -in "$t/project.pem" -outform DER -out "$assets/CNOOC_Root_CA.cer"
rm -f "$assets/cacerts.bks"
keytool -importcert -noprompt -alias project-test-root-ca -file "$t/project.pem" -keystore "$assets/cacerts.bks" \
  -storetype BKS -storepass changeit -providerpath "$bc" -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider
