#!/usr/bin/env bash
# Builds the provider, starts a local Kafka broker and Keycloak 26.7.4 (start-dev) with the provider
# in providers/. Ctrl-C stops Keycloak, then the broker.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package dependency:build-classpath -DskipTests -Dmdep.outputFile=target/classpath.txt
kc=target/keycloak-26.7.4
[ -d $kc ] || mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:26.7.4:zip -DoutputDirectory=target
cp target/eventlistener-1.0.0.jar $kc/providers/
CLASSPATH=$(cat target/classpath.txt) bash kafka-broker.sh target/kafka 9093 9092 9094 > target/kafka.log 2>&1 &
trap "kill $!" EXIT
export KC_BOOTSTRAP_ADMIN_USERNAME=${KC_BOOTSTRAP_ADMIN_USERNAME:-admin} KC_BOOTSTRAP_ADMIN_PASSWORD=${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}
export JAVA_OPTS_APPEND="-Dkafka.bootstrap.servers=localhost:9093 -Dkafka.truststore.location=$PWD/target/kafka/ks.jks"
$kc/bin/kc.sh start-dev
