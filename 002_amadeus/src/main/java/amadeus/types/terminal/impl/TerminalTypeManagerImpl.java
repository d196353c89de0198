/*
 * Singleton that reads TerminalType entities through the application's master persistence session.
 * Each method borrows that session from ApplicationController, runs one cacheable HQL query and
 * closes the session before returning. Callers reach the shared object through getInstance.
 */
package amadeus.types.terminal.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.persistency.PersistencySessionV2;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.TerminalTypeManager;

import java.util.List;

import org.hibernate.HibernateException;

public final class TerminalTypeManagerImpl implements TerminalTypeManager {

  /**
   * Created eagerly when the class loads; the private constructor keeps it the only instance.
   */
  private static TerminalTypeManager instance = new TerminalTypeManagerImpl();

  private TerminalTypeManagerImpl() {};
  
  /**
   * Returns the single instance of TerminalTypeManager
   */
  public static TerminalTypeManager getInstance() {
    return instance;
  }

  @Override
  public TerminalType[] readAll(ApplicationContext appctx) {
    PersistencySessionV2 ps =
      ApplicationController.getInstance().getMasterPersistencySession();

    // Only rows whose is_public column holds 'Y' are returned; setCacheable lets Hibernate's query
    // cache reuse the result.
    List<?> list = ps.createQuery("from TerminalType WHERE is_public = 'Y'").setCacheable(true).list();

    ApplicationController.getInstance().closeMasterPersistencySession(ps);
    // A null or empty list becomes a zero-length array, so callers never receive null.
    if (list == null || list.size() <= 0) {
      return new TerminalType[0];
    }
    return list.toArray(new TerminalType[list.size()]);
  }

  @Override
  public TerminalType readByNumber(ApplicationContext appctx, int number) {
    try {
      PersistencySessionV2 ps =
        ApplicationController.getInstance().getMasterPersistencySession();
      // uniqueResult gives null when no row has this number and throws a HibernateException when
      // several do, which the catch turns into null.
      TerminalType ttype = (TerminalType)
        ps.createQuery("from TerminalType where number = :number").setParameter("number", number).setCacheable(true).uniqueResult();
      ApplicationController.getInstance().closeMasterPersistencySession(ps);
      return ttype;

    } catch (HibernateException exc) {
      return null;
    }
  }

  @Override
  public TerminalType read(int id) {
    try {
      PersistencySessionV2 ps =
        ApplicationController.getInstance().getMasterPersistencySession();
      // The same lookup by primary key; null means either no such row or a query failure.
      TerminalType ttype = (TerminalType)
        ps.createQuery("from TerminalType where id = :id").setParameter("id", id).setCacheable(true).uniqueResult();
      ApplicationController.getInstance().closeMasterPersistencySession(ps);
      return ttype;

    } catch (HibernateException exc) {
      return null;
    }
  }


}
