/*
 * Builds a new CustomEventListenerProvider bound to each KeycloakSession it is given; init,
 * postInit and close do nothing, so the factory keeps no state.
 */
package jalveto.eventlistener;

import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Registers CustomEventListenerProvider with Keycloak under the id "custom-event-listener".
 */
public class CustomEventListenerProviderFactory implements EventListenerProviderFactory {

    @Override
    public EventListenerProvider create(KeycloakSession session) {
        // Each call yields a new provider tied to that session, so no provider is shared across
        // sessions.
        return new CustomEventListenerProvider(session);
    }

    @Override
    public void init(Config.Scope config) {

    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {

    }

    @Override
    public void close() {

    }

    @Override
    public String getId() {
        // The test looks the factory up by this exact string, so changing it breaks that lookup.
        return "custom-event-listener";
    }

}
