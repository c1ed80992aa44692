package jalveto.eventlistener;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONObject;

/**
 * Publishes one JSON message per call to the "keycloakEvent" topic, creating that topic first if
 * the cluster does not list it.
 */
public class Producer {

    public void publishEvent(String eventType, String id, String username, String realm) {

        // Kafka loads serializer and login module classes by name through the thread context class
        // loader. Pointing that loader at this plugin's own loader lets those names resolve inside
        // the server. The server thread's own loader is put back once the producer is closed.
        ClassLoader serverClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

        String topic = "keycloakEvent";

        Properties adminProps = new Properties();
        adminProps.put("bootstrap.servers",
                System.getProperty("kafka.bootstrap.servers", "kafka-bootstrap.example:443"));
        adminProps.put("security.protocol", "SASL_SSL");
        adminProps.put("sasl.mechanism", "SCRAM-SHA-512");
        adminProps.put("sasl.jaas.config",
                "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"service-account\" password=\"<PASSWORD>\";");
        adminProps.put("ssl.truststore.location", System.getProperty("kafka.truststore.location", "/opt/eap/keystores/ca-cluster-a.jks"));
       
        adminProps.put("ssl.keystore.type", "JKS");
        adminProps.put("ssl.truststore.type", "JKS");

        try (AdminClient adminClientConsult = AdminClient.create(adminProps)) {

            ListTopicsOptions options = new ListTopicsOptions();
            options.listInternal(true); // Incluir temas internos

            // Consultar la existencia del tópico
            ListTopicsResult topicsResult = adminClientConsult.listTopics(options);
            // get() blocks until the broker answers. Any failure here is printed and skipped, and
            // the message is still built and sent.
            Set<String> topics = topicsResult.names().get();

            if (topics.contains(topic)) {
                System.out.println("El tópico '" + topic + "' ya existe en Kafka.");
            } else {
                System.out.println("El tópico '" + topic + "' no existe en Kafka.");

                try (AdminClient adminClientTopic = AdminClient.create(adminProps)) {

                    // Crear el tópico
                    NewTopic newTopic = new NewTopic(topic, 1, (short) 1);
                    // One partition and replication factor 1. The returned future is not awaited,
                    // so the message below prints before the broker confirms creation.
                    adminClientTopic.createTopics(Collections.singleton(newTopic));
                    System.out.println("Topico creado: " + topic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("ingresando armado de JSON ");
        // Formatear la fecha y agregarla al JSON
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Day first, date only, in the JVM default time zone. For example, the 5th of March
        // formats as 05/03 followed by the four-digit year, with no time part despite the
        // "datetime" key.
        String formattedDate = dateFormat.format(new Date());

        // Construir el mensaje JSON
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("type", eventType);
        // Shape: {"type": ..., "payload": {"id", "username", "realm"}, "datetime": ...}.
        jsonPayload.put("payload",
                new JSONObject()
                        .put("id", id)
                        .put("username", username)
                        .put("realm", realm));
        jsonPayload.put("datetime", formattedDate);

        System.out.println("Json antes de enviarlo hacia kafka: " + jsonPayload.toString());

        // Configuracion de las propiedades del productor de Kafka
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers",
                System.getProperty("kafka.bootstrap.servers", "kafka-bootstrap.example:443"));
        producerProps.put("key.serializer", StringSerializer.class.getName());
        producerProps.put("value.serializer", StringSerializer.class.getName());
        producerProps.put("security.protocol", "SASL_SSL");
        producerProps.put("sasl.mechanism", "SCRAM-SHA-512");
        producerProps.put("sasl.jaas.config",
                "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"service-account\" password=\"<PASSWORD>\";");
        producerProps.put("ssl.truststore.location", System.getProperty("kafka.truststore.location", "/opt/eap/keystores/ca-cluster-a.jks"));
        
       
        adminProps.put("ssl.keystore.type", "JKS");
        adminProps.put("ssl.truststore.type", "JKS");

        System.out.println("properties de producer seteadas ");

        // Crear un productor de Kafka
        KafkaProducer<String, String> producer = new KafkaProducer<>(producerProps);
        System.out.println("intanciado nuevo producer con properties ");
        try {
            // Publicar el mensaje en el topic de Kafka
            System.out.println("Enviando productor ");
            // The record has no key, so the producer chooses the partition. Ordering across
            // messages holds only while the topic has a single partition.
            ProducerRecord<String, String> record = new ProducerRecord<>(topic, jsonPayload.toString());
            // get() waits for the broker's acknowledgement, so a failed delivery is printed below
            // instead of being reported as sent.
            producer.send(record).get();
            System.out.println("Enviado: " + jsonPayload.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cerrar el productor
            producer.close();
            Thread.currentThread().setContextClassLoader(serverClassLoader);

        }
    }
}
