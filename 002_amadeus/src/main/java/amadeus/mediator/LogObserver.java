/*
 * Records every event published through the Mediator, both in the application log and as a row in
 * the NotificationEvents table. It attaches itself to the wildcard subject and action when its
 * class is initialized. Loading the class, for example through an entry in mediator.properties, is
 * therefore enough to activate it.
 */
package amadeus.mediator;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.Date;
import java.util.Map;

public final class LogObserver implements Observer {

    private static Observer instance = new LogObserver();

    private LogObserver() {

    }

    public static Observer getInstance() {
        return instance;
    }

    @Override
    public void update(ApplicationContext appctx, String subject, String action, String id, Map<String, Object> params) {

        // The log line has the form subject.action id, for example "order.created 42".
        ApplicationController.getInstance().getEasyLogger().info(getClass().getName(), subject + "." + action + " " + id, null);

        try {
            // The row also stores the calling thread's id and the current time. Organization id
            // and params come straight from the context and the caller.
            appctx.getPersistencySession().createNativeQuery("insert into NotificationEvents (organization_id, eventtime, thread_id, subject, action, id, params) values(:organizationId,  :eventtime,:threadId,  :subject, :action, :id, :params)").setParameter("organizationId", appctx.getOrganization().getId()).setParameter("threadId", Thread.currentThread().getId()).setParameter("eventtime", (new Date())).setParameter("subject", subject).setParameter("action", action).setParameter("id", id).setParameter("params", params).executeUpdate();
        } catch (Throwable exc) {
            // Any failure of the insert is logged as fatal and swallowed, so publish goes on to
            // the remaining observers.
            ApplicationController.getInstance().getEasyLogger().fatal(exc, appctx.getOrganization());
        }
    }

    static {
        // This runs after the instance field above is set, because static initializers run in
        // textual order, so a non-null observer is attached.
        Mediator.getInstance().attach("*", "*", getInstance());
    }

}
