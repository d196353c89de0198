/*
 * Stores, removes, reads and lists TableData rows for the organization of the given
 * ApplicationContext, and can also fetch all rows that share a reference id. save persists the
 * object as given, with no id assignment. delete finds the row through read, so rows of other
 * organizations are not removed. save and delete join a transaction already open on the context's
 * persistency session, or else begin and end their own, and report failure as false.
 */
package amadeus.branch.booking.dao;

import amadeus.branch.booking.TableData;
import amadeus.branch.booking.impl.TableDataImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.lang.reflect.Array;
import java.util.List;

import org.hibernate.HibernateException;

public final class TableDataDao implements BusinessService {

  /**
   * Eager singleton with no other state.
   */
  private static TableDataDao instance = new TableDataDao();
  private TableDataDao() { }
  public static TableDataDao getInstance() { return instance; }

  protected String getEntityName() {
    return "TableData";
  }
  
  protected Class<?> getImplementationClass() {
    return TableDataImpl.class;
  }
  
  protected String getTableName() {
    return "TableData";
  }
  
  public TableData newInstance(ApplicationContext appctx) {
    try {
      // Reflection failures become AmadeusConfigurationException, and the new object is given the
      // caller's organization.
      TableData object = (TableData) getImplementationClass().newInstance();
      ((TableDataImpl)object).setOrganization(appctx.getOrganization());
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
   * @param obj See {@link TableData}
   * @return true if saved
   */
  public boolean save(ApplicationContext appctx, TableData obj) {
    boolean isNew = obj.getId() == 0;

    // Begins a transaction only when none is active, and only then commits or rolls back, so a
    // surrounding transaction stays under the caller's control.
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
      // On any Throwable an own transaction is rolled back before the trace is printed, and false
      // is returned.
      if (ownTx) appctx.getPersistencySession().rollbackTransaction();
      t.printStackTrace();
      return false;
    }

    return true;
  }
  
  /**
   * 
   * @param appctx application context
   * @param obj See {@link TableData}
   * @return has been deleted 
   */
  public boolean delete(ApplicationContext appctx, TableData obj) {

    boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
    if (ownTx) appctx.getPersistencySession().beginTransaction();
    try {
      // Loads through read, so the organization must match as well.
      TableData dob = read(appctx, obj.getId());
      // With no matching row in this organization, an own transaction is rolled back and false is
      // returned without an exception.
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

 /**
   *
   * @param appctx application context
   * @param id supplied Id   
   * @return {@link TableData} object
   */  
  public TableData read(ApplicationContext appctx, long id) {
    try {
      // Filters on the organization's id column; uniqueResult gives the single match, and any
      // HibernateException makes read return null.
      TableData obj = (TableData) appctx.getPersistencySession()
                        .createQuery("from "+getEntityName()+" where id = :id and organization_id = :organizationid")
                        .setParameter("id",id)
                        .setParameter("organizationid", appctx.getOrganization().getId())
                        .uniqueResult();
      // refresh reloads the entity from the database, so changes stored since it entered the
      // session are seen.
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
   * @param refid reference id
   * @return {@link TableData} Array
   */
  public TableData[] readAllRefid(ApplicationContext appctx,long refid) {
      // Returns all rows with the given reference_id in the caller's organization; no match gives
      // an empty array.
      @SuppressWarnings("unchecked")
      List<TableData> list = appctx.getPersistencySession()
      .createQuery("from "+getEntityName() + " where reference_id = :id  and organization_id = :organizationId")
      .setParameter("id", refid)
      .setParameter("organizationId", appctx.getOrganization().getId())
      .list();
      return list.toArray((TableData[])Array.newInstance(getImplementationClass(), list.size()));
    }
  
  /**
   * 
   * @param appctx application context
   * @param criteria object TableData
   * @return {@link  TableData} Array
   */
  public TableData[] readAll(ApplicationContext appctx, TableData criteria) {
    @SuppressWarnings("unchecked")
    List<TableData> list = appctx.getPersistencySession().createQuery("from "+getEntityName() + " where organization_id = :organizationId")
        .setParameter("organizationId", appctx.getOrganization().getId())
        .list();
    // The array's component type is TableDataImpl, taken from getImplementationClass.
    return list.toArray((TableData[])Array.newInstance(getImplementationClass(), list.size()));
  }

}
