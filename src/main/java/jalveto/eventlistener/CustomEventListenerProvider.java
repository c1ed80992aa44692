/*
 * Reacts to Keycloak user events by looking up the affected user and realm, logging their details
 * and passing the event type, user id, username and realm name to Producer for publishing to
 * Kafka. Only VERIFY_EMAIL and UPDATE_PASSWORD events are acted on, and admin events and close do
 * nothing. The realm provider is taken from the session once at construction and reused for each
 * event. A new Producer is created for each handled event.
 */
package jalveto.eventlistener;

import org.jboss.logging.Logger;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RealmProvider;
import org.keycloak.models.UserModel;

public class CustomEventListenerProvider implements EventListenerProvider {

    private static final Logger log = Logger.getLogger(CustomEventListenerProvider.class);

    private final RealmProvider model;
    private final KeycloakSession session;

    public CustomEventListenerProvider(KeycloakSession session) {
        this.session = session;
        this.model = session.realms();
    }

    @Override
    public void onEvent(Event event) {
        // The two type checks are independent, but an event has one type, so at most one branch
        // runs per event.
        if (EventType.VERIFY_EMAIL.equals(event.getType())) {
            log.infof("## NEW %s EVENT", event.getType().toString());
            log.info("-----------------------------------------------------------");
            RealmModel realm = this.model.getRealm(event.getRealmId());
            UserModel userVerified = session.users().getUserById(realm, event.getUserId());

            String loging = "New user registration" + "\n\n" + "Email: " + userVerified.getEmail() + "\nUsername: "+ userVerified.getUsername() +"\nUserId: " + userVerified.getId() + "\nOn Realm Name: " + realm.getName();

            log.info("Logging email verified to user: " + loging);

            Producer productor = new Producer();


            // Producer waits on the broker's acknowledgement before returning, so this call blocks
            // the event thread for the whole Kafka round trip.
            productor.publishEvent(event.getType().toString(), userVerified.getId(), userVerified.getUsername(), realm.getName());

            log.info("-----------------------------------------------------------");

        }

        // Follows the same lookup, log and publish steps as the VERIFY_EMAIL branch, with
        // different log text.
        if (EventType.UPDATE_PASSWORD.equals(event.getType())) {
            log.infof("## NEW %s EVENT", event.getType().toString());
            log.info("-----------------------------------------------------------");
            RealmModel realm = this.model.getRealm(event.getRealmId());
            UserModel user = session.users().getUserById(realm, event.getUserId());
            

            String loging = "Update password user " + "\n\n" + "Email: " + user.getEmail() + "\nUsername: "+ user.getUsername() +"\nUserId: " + user.getId() + "\nOn Realm Name: " + realm.getName();


            log.info("Logging UPDATE_PASSWORD to user: " + loging);

            Producer productor = new Producer();

            productor.publishEvent(event.getType().toString(), user.getId(), user.getUsername(), realm.getName());

            log.info("-----------------------------------------------------------");

        }

    }


    @Override
    public void onEvent(AdminEvent adminEvent, boolean includeRepresentation) {
        
    }

    @Override
    public void close() {

    }

}
