/*
 * Stores, removes, reads and lists TableHeader rows, with each query restricted to the
 * organization of the given ApplicationContext. save persists the object as given. delete finds
 * the row through read first, so another organization's row is not removed. save and delete use
 * the context's open transaction or else their own. localVoucheriscardlimit finds the OPENTABLE
 * row for a card id.
 */
package amadeus.branch.booking.dao;

import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.TableHeaderImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.lang.reflect.Array;
import java.util.List;

import org.hibernate.HibernateException;

public final class TableHeaderDao implements BusinessService {

  /**
   * Eager singleton; the class keeps no other state.
   */
  private static TableHeaderDao instance = new TableHeaderDao();
  private TableHeaderDao() { }
  public static TableHeaderDao getInstance() { return instance; }

  protected String getEntityName() {
    return "TableHeader";
  }
  
  protected Class<?> getImplementationClass() {
    return TableHeaderImpl.class;
  }
  
  protected String getTableName() {
    return "TableHeaders";
  }
  
  public TableHeader newInstance(ApplicationContext appctx) {
    try {
      // Built by reflection and bound to the caller's organization; reflective failures become
      // AmadeusConfigurationException.
      TableHeader object = (TableHeader) getImplementationClass().newInstance();
      ((TableHeaderImpl)object).setOrganization(appctx.getOrganization());
      return object;
    }
    catch (InstantiationException e) {
      throw new AmadeusConfigurationException(e.getMessage(), e);
    }
    catch (IllegalAccessException e) {
      throw new AmadeusConfigurationException(e.getMessage(), e);
    }
  }
  
  /**
   * 
   * @param appctx application context
   * @param obj See {@link TableHeader}
   * @return has been saved
   */
  public boolean save(ApplicationContext appctx, TableHeader obj) {
    boolean isNew = obj.getId() == 0;

    // ownTx marks whether this method owns the transaction; only then does it commit or roll back,
    // leaving an outer transaction to its owner.
    boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
    if (ownTx) appctx.getPersistencySession().beginTransaction();
    try {
      if (!isNew)
        appctx.getPersistencySession().save(obj);
      else
        appctx.getPersistencySession().save(obj);
      if (ownTx) appctx.getPersistencySession().commitTransaction();
    }
    catch (Throwable t) {
      // Failures roll back an own transaction, print the trace and return false rather than throw.
      if (ownTx) appctx.getPersistencySession().rollbackTransaction();
      t.printStackTrace();
      return false;
    }

    return true;
  }
  
  /**
   * 
   * @param appctx application context
   * @param obj See {@link TableHeader}
   * @return has been deleted 
   */
  public boolean delete(ApplicationContext appctx, TableHeader obj) {

    boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
    if (ownTx) appctx.getPersistencySession().beginTransaction();
    try {
      // Loads through read, so the organization must match as well.
      TableHeader dob = read(appctx, obj.getId());
      // If the row is absent or belongs to another organization, an own transaction is rolled back
      // and false is returned.
      if (dob == null) {
        if (ownTx) appctx.getPersistencySession().rollbackTransaction();
        return false;
      }
      appctx.getPersistencySession().remove(dob);
      if (ownTx) appctx.getPersistencySession().commitTransaction();
      return true;
    }
    catch (Throwable t) {
      if (ownTx) appctx.getPersistencySession().rollbackTransaction();
      t.printStackTrace();
    }
    return false;
  }

  public TableHeader localVoucheriscardlimit(ApplicationContext appctx, long voucherid) {
    try {
      // Matches accounting_type OPENTABLE, the given id as card_id and the organization; unlike
      // read it does not refresh the result, and any HibernateException gives null.
      TableHeader obj = (TableHeader) appctx.getPersistencySession()
          .createQuery("from "+getEntityName()+" where accounting_type = 'OPENTABLE'  and card_id = :cardid and organization_id = :orgid")
          .setParameter("cardid",voucherid)
          .setParameter("orgid", appctx.getOrganization().getId())
          .uniqueResult();
                        return obj;
    }
    catch (HibernateException exc) {
      return null;
    }
  }
 /**
   *
   * @param appctx application context
   * @param id supplied Id   
   * @return {@link TableHeader} object
   */  
  public TableHeader read(ApplicationContext appctx, long id) {
    try {
      // Filters by id and organization id; the result is refreshed from the database before
      // return, and any HibernateException yields null.
      TableHeader obj = (TableHeader) appctx.getPersistencySession()
                        .createQuery("from "+getEntityName()+" where id = :id and organization_id = :orgid")
                        .setParameter("id",id)
                        .setParameter("orgid", appctx.getOrganization().getId())
                        .uniqueResult();
      appctx.getPersistencySession().refresh(obj);
      return obj;
    }
    catch (HibernateException exc) {
      return null;
    }
  }
  
  /**
   * 
   * @param appctx application context
   * @param criteria object TableHeader 
   * @return {@link  TableHeader} Array
   */
  public TableHeader[] readAll(ApplicationContext appctx, TableHeader criteria) {
    // Lists all rows of the organization as an array whose component type is TableHeaderImpl,
    // empty when there are none.
    @SuppressWarnings("unchecked")
    List<TableHeader> list = appctx.getPersistencySession().createQuery("from "+getEntityName() + " where organization_id = :organizationId")
        .setParameter("organizationId", appctx.getOrganization().getId())
        .list();
    return list.toArray((TableHeader[])Array.newInstance(getImplementationClass(), list.size()));
  }

}
