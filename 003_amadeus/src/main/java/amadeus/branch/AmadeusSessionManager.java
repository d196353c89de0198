package amadeus.branch;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * One session per terminal: getSession looks it up either by terminal or by session id.
 */
public interface AmadeusSessionManager
    extends BusinessService {

  /**
   * Creates a new session.
   */
  AmadeusSession newSession(ApplicationContext context, Terminal terminal, Waiter waiter);

  /**
   * Terminates the requested session.
   */
  boolean terminateSession(ApplicationContext context, AmadeusSession session);

  /**
   * Get the session for a terminal.
   */
  AmadeusSession getSession(ApplicationContext context, Terminal terminal);

  /**
   * Get the session by its session id.
   */
  AmadeusSession getSession(ApplicationContext context, long id);

  /**
   * Get all sessions.
   */
  AmadeusSession[] getSessions(ApplicationContext context);

  /**
   * Save an updated session.
   */
  boolean saveSession(ApplicationContext context, AmadeusSession session);

  /**
   * Get all sessions for a given waiter.
   */
  AmadeusSession[] getSessionsForWaiter(ApplicationContext context, Waiter waiter);
}
