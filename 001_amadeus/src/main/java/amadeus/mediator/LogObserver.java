package amadeus.mediator;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.Date;
import java.util.Map;

/**
 * Records every notification in the log and in the NotificationEvents table.
 */
public final class LogObserver implements Observer {

    private static Observer instance = new LogObserver();

    static {
        // Registers for all subjects and actions as soon as the class is loaded, so loading the
        // class is enough to turn on logging.
        Mediator.getInstance().attach("*", "*", LogObserver.getInstance());
    }

    private LogObserver() {
        super();
    }

    public static Observer getInstance() {
        return instance;
    }

    @Override
    public void update(ApplicationContext appctx, String subject, String action, String id, Map<String, Object> params) {
        ApplicationController.getInstance().getEasyLogger().info(this.getClass().getName(), subject + "." + action + " " + id, null);
        // A failing insert is logged as fatal and swallowed so that a broken event log never stops
        // the notification.
        try {
            appctx.getPersistencySession()
                    .createNativeQuery(
                            "insert into NotificationEvents (organization_id, eventtime, thread_id, subject, action, id, params) values(:organizationId,  :eventtime,:threadId,  :subject, :action, :id, :params)")
                    .setParameter("organizationId", appctx.getOrganization().getId()).setParameter("threadId", Thread.currentThread().getId())
                    .setParameter("eventtime", new Date()).setParameter("subject", subject).setParameter("action", action).setParameter("id", id)
                    .setParameter("params", params).executeUpdate();
        } catch (Throwable exc) {
            ApplicationController.getInstance().getEasyLogger().fatal(exc, appctx.getOrganization());
        }
    }
}
