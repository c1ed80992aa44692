/*
 * Integration tests that start a Kafka broker in a child process, obtain the listener through
 * ServiceLoader, feed it events backed by mocked Keycloak data and read the topic back.
 * startBroker sets the bootstrap and truststore system properties before any test runs. provider()
 * supplies the mocks and messages() rereads the whole topic each time. Tests run in @Order
 * sequence because they share one broker and topic: the second expects the topic not to exist yet,
 * the third expects it to exist already.
 */
package jalveto.eventlistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RealmProvider;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;

/**
 * Runs the provider, as Keycloak creates it through its factory, against a real Kafka broker
 * started by kafka-broker.sh, and reads the topic "keycloakEvent" back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomEventListenerProviderTest {

    private static final String TOPIC = "keycloakEvent";
    /**
     * Started once in startBroker and destroyed in stopBroker, so all tests share it.
     */
    private static Process broker;
    /**
     * Address of the second port; only the test's consumers use it.
     */
    private static String plaintext;

    @BeforeAll
    static void startBroker() throws Exception {
        Path dir = Files.createTempDirectory("kafka");
        List<String> command = new ArrayList<>(List.of("bash", "kafka-broker.sh", dir.toString()));
        // Binding port 0 makes the OS pick a free port, and the try block closes the socket, so
        // the port is released before the script receives it; all three ports go to the script as
        // arguments.
        int[] ports = new int[3];
        for (int i = 0; i < 3; i++) {
            try (ServerSocket socket = new ServerSocket(0)) {
                ports[i] = socket.getLocalPort();
                command.add(String.valueOf(ports[i]));
            }
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        // Output and errors are merged into broker.log in the temp directory, the file the startup
        // failure message points to.
        broker = builder.redirectErrorStream(true).redirectOutput(dir.resolve("broker.log").toFile()).start();
        // The provider side gets ports[0] plus a ks.jks path inside the fresh temp directory, a
        // file only the script can create there; consumers use ports[1] without that truststore.
        System.setProperty("kafka.bootstrap.servers", "localhost:" + ports[0]);
        System.setProperty("kafka.truststore.location", dir.resolve("ks.jks").toString());
        plaintext = "localhost:" + ports[1];
        // Readiness poll: every 500 ms try to connect to ports[0]; a connection ends the loop, and
        // a refusal throws only if the broker has exited or 120000 ms have passed, so there are
        // roughly 240 attempts at most.
        for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(500)) {
            try (Socket socket = new Socket("localhost", ports[0])) {
                break;
            } catch (java.io.IOException e) {
                if (!broker.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("broker did not start, see " + dir.resolve("broker.log"), e);
                }
            }
        }
    }

    @AfterAll
    static void stopBroker() throws Exception {
        // waitFor after destroy makes sure the process has exited before the test class finishes.
        broker.destroy();
        broker.waitFor();
    }

    /**
     * Realm "realm-id" resolves to a realm named "demo", and "user-id" in that realm to alice; any
     * other id gets Mockito's default null.
     */
    private static EventListenerProvider provider() {
        KeycloakSession session = mock(KeycloakSession.class);
        RealmProvider realms = mock(RealmProvider.class);
        UserProvider users = mock(UserProvider.class);
        RealmModel realm = mock(RealmModel.class);
        UserModel user = mock(UserModel.class);
        when(session.realms()).thenReturn(realms);
        when(session.users()).thenReturn(users);
        when(realms.getRealm("realm-id")).thenReturn(realm);
        when(realm.getName()).thenReturn("demo");
        when(users.getUserById(realm, "user-id")).thenReturn(user);
        when(user.getId()).thenReturn("user-id");
        when(user.getUsername()).thenReturn("alice");
        when(user.getEmail()).thenReturn("alice@example.org");
        // Succeeds only if the factory is registered for ServiceLoader and its getId matches.
        for (EventListenerProviderFactory factory : ServiceLoader.load(EventListenerProviderFactory.class)) {
            if (factory.getId().equals("custom-event-listener")) {
                return factory.create(session);
            }
        }
        throw new AssertionError("no factory with id custom-event-listener");
    }

    /**
     * The ids match the stubs in provider(), so the listener can resolve both the realm and the
     * user.
     */
    private static Event event(EventType type) {
        Event event = new Event();
        event.setType(type);
        event.setRealmId("realm-id");
        event.setUserId("user-id");
        return event;
    }

    private static KafkaConsumer<String, String> consumer() {
        // No group.id is set, which suits the assign-and-seek reading in messages().
        return new KafkaConsumer<>(Map.of("bootstrap.servers", plaintext,
                "key.deserializer", StringDeserializer.class.getName(),
                "value.deserializer", StringDeserializer.class.getName()));
    }

    /** Every message on the topic, none while the topic does not exist. */
    private static List<JSONObject> messages() {
        List<JSONObject> messages = new ArrayList<>();
        TopicPartition partition = new TopicPartition(TOPIC, 0);
        try (KafkaConsumer<String, String> consumer = consumer()) {
            // An empty list means the topic does not exist, so this returns no messages instead of
            // assigning a missing partition.
            if (consumer.partitionsFor(TOPIC).isEmpty()) {
                return messages;
            }
            consumer.assign(Set.of(partition));
            consumer.seekToBeginning(Set.of(partition));
            // The end offset is taken once, so polling stops after the records present now; with 2
            // records, end is 2 and the loop exits when position reaches 2.
            long end = consumer.endOffsets(Set.of(partition)).get(partition);
            while (consumer.position(partition) < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    messages.add(new JSONObject(record.value()));
                }
            }
        }
        return messages;
    }

    @Test
    @Order(1)
    void factoryIsFoundByServiceLoader() {
        assertInstanceOf(CustomEventListenerProvider.class, provider());
    }

    @Test
    @Order(2)
    void verifyEmailCreatesTopicAndPublishesMessage() {
        // The topic must not exist yet, so nothing may have published before this test.
        assertEquals(List.of(), messages());

        provider().onEvent(event(EventType.VERIFY_EMAIL));

        List<JSONObject> messages = messages();
        assertEquals(1, messages.size());
        JSONObject message = messages.get(0);
        // The key set must match exactly, so any extra field fails the test.
        assertEquals(Set.of("type", "payload", "datetime"), message.keySet());
        assertEquals("VERIFY_EMAIL", message.getString("type"));
        assertEquals(Map.of("id", "user-id", "username", "alice", "realm", "demo"), message.getJSONObject("payload").toMap());
        // The date has day precision and is formatted in the local time zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), message.getString("datetime"));
        try (KafkaConsumer<String, String> consumer = consumer()) {
            // A single partition means reading only partition 0 in messages() sees every message.
            assertEquals(1, consumer.partitionsFor(TOPIC).size());
        }
    }

    @Test
    @Order(3)
    void updatePasswordPublishesToExistingTopic() {
        // Counting relative to before keeps this test independent of how many messages earlier
        // tests published.
        int before = messages().size();

        provider().onEvent(event(EventType.UPDATE_PASSWORD));

        List<JSONObject> messages = messages();
        assertEquals(before + 1, messages.size());
        assertEquals("UPDATE_PASSWORD", messages.get(before).getString("type"));
    }

    @Test
    @Order(4)
    void otherEventsAndAdminEventsPublishNothing() {
        int before = messages().size();

        EventListenerProvider provider = provider();
        provider.onEvent(event(EventType.LOGIN));
        // The admin event is passed with includeRepresentation set to true.
        provider.onEvent(new AdminEvent(), true);

        // The count stays unchanged only if neither the LOGIN event nor the admin event published
        // anything.
        assertEquals(before, messages().size());
    }
}
