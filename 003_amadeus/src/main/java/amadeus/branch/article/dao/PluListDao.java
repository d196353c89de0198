package amadeus.branch.article.dao;

import amadeus.branch.article.PluList;
import amadeus.branch.article.impl.PluListImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * Singleton DAO for PluListImpl in the PluLists table, with its own save that assigns ids.
 */
public final class PluListDao extends AbstractDataAccessObject {

  private static PluListDao instance = new PluListDao();


  /**
   * Creates a new instance of this class.
   */
  private PluListDao() {
    super();
  }


  public static DataAccessObject getInstance() {
    return instance;
  }


  protected String getEntityName() {
    return "PluList";
  }


  protected Class<?> getImplementationClass() {
    return PluListImpl.class;
  }


  protected String getTableName() {
    return "PluLists";
  }


  /**
   * Saves the list, assigning a new id first if it has none yet.
   */
  public boolean save(final ApplicationContext appctx, final PluList obj) {
    // Integer.MIN_VALUE marks a list that has never been given an id.
    boolean isNew = obj.getId() == Integer.MIN_VALUE;

    // An id of 0 is treated as provisional and is replaced by a fresh id too; the implementation
    // cast means only PluListImpl can be saved.
    if (isNew) {
      // Neues Objekt - Id holen
      ((PluListImpl) obj).setId(getNextAvailableId(appctx));
    }
    else if (obj.getId() == 0) {
      // Vorläufige Id wird noch nicht gespeichert;
      ((PluListImpl) obj).setId(getNextAvailableId(appctx));
    }
    long start = System.currentTimeMillis();
    // Opens a transaction only when none is active, so the save can join a caller's transaction.
    boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
    // Commit and rollback below happen only when this method opened the transaction.
    if (ownTx) {
      appctx.getPersistencySession().beginTransaction();
    }
    try {
      if (!isNew) {
        appctx.getPersistencySession().save(obj);
      }
      else {
        appctx.getPersistencySession().save(obj);
      }
      if (ownTx) {
        appctx.getPersistencySession().commitTransaction();
      }
    }
    catch (Throwable t) {
      // On any Throwable the transaction is rolled back only if it was opened here; otherwise the
      // caller's transaction is left as it is.
      if (ownTx) {
        appctx.getPersistencySession().rollbackTransaction();
      }
      t.printStackTrace();
      return false;
    }

    System.out.println(getEntityName() + "/" + "save" + ": " + (System.currentTimeMillis() - start) + "ms");
    // Returns true only when the save completed; a failed save returns false from the catch above.
    return true;
  }

}
