#!/usr/bin/env bash
# Runs a real single-node KRaft Kafka broker in the foreground, for the tests and for start.sh.
# Usage: CLASSPATH=<classpath with kafka_2.13> kafka-broker.sh DIR SASL_SSL_PORT PLAINTEXT_PORT CONTROLLER_PORT
# DIR gets ks.jks (the broker's keystore, and the provider's truststore), server.properties and data/.
# The provider connects on SASL_SSL as user service-account; PLAINTEXT serves reading the topic back.
set -euo pipefail
mkdir -p "$1" && cd "$1"
[ -f ks.jks ] || keytool -genkeypair -storetype JKS -keystore ks.jks -storepass changeit -keypass changeit \
    -alias kafka -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost
cat > server.properties <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.bootstrap.servers=localhost:$4
listeners=SASL_SSL://localhost:$2,PLAINTEXT://localhost:$3,CONTROLLER://localhost:$4
inter.broker.listener.name=PLAINTEXT
controller.listener.names=CONTROLLER
listener.security.protocol.map=SASL_SSL:SASL_SSL,PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
sasl.enabled.mechanisms=SCRAM-SHA-512
listener.name.sasl_ssl.scram-sha-512.sasl.jaas.config=org.apache.kafka.common.security.scram.ScramLoginModule required;
ssl.keystore.location=$PWD/ks.jks
ssl.keystore.password=changeit
ssl.key.password=changeit
log.dirs=$PWD/data
auto.create.topics.enable=false
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
PROPS
[ -f data/meta.properties ] || java kafka.tools.StorageTool format -t "$(java kafka.tools.StorageTool random-uuid)" \
    -c server.properties --standalone --add-scram 'SCRAM-SHA-512=[name=service-account,password=<PASSWORD>]'
exec java -Xmx512m kafka.Kafka server.properties
