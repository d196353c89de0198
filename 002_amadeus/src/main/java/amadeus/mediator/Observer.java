/*
 * Receives events that the Mediator dispatches for matching subject and action keys.
 */
package amadeus.mediator;

import amadeus.common.ApplicationContext;

import java.util.Map;

public interface Observer {

    void update(ApplicationContext appctx, String subject, String action, String id, Map<String, Object> params);
}
