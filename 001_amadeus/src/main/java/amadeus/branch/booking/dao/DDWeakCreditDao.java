/*
 * Stores, removes, reads and lists DDWeakCredit records, with each query limited to the
 * organization of the given ApplicationContext. newInstance stamps that organization on a new
 * object, and save gives the object an id from getNextAvailableId when it has none. delete looks
 * the row up through read, so only rows of the caller's organization are removed. save and delete
 * join a transaction already open on the context's persistency session, or else begin and end
 * their own, and report failure as false.
 */
package amadeus.branch.booking.dao;

import amadeus.branch.booking.DDWeakCredit;
import amadeus.branch.booking.impl.DDWeakCreditImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.List;

import javax.persistence.NoResultException;

import org.hibernate.HibernateException;

public final class DDWeakCreditDao implements BusinessService {
  /**
   * Eagerly created singleton; it holds no other state.
   */
  private static DDWeakCreditDao instance = new DDWeakCreditDao();

  private DDWeakCreditDao() {
  }

  public static DDWeakCreditDao getInstance() {
    return instance;
  }

  protected String getEntityName() {
    return "DDWeakCredit";
  }

  protected Class<?> getImplementationClass() {
    return DDWeakCreditImpl.class;
  }

  protected String getTableName() {
    return "DDWeakCredit";
  }

  public DDWeakCredit newInstance(ApplicationContext appctx) {
    try {
      // Instantiated by reflection from the implementation class, and both reflective failures are
      // rethrown as AmadeusConfigurationException.
      DDWeakCredit object = (DDWeakCredit) getImplementationClass().newInstance();
      ((DDWeakCreditImpl)object).setOrganization(appctx.getOrganization());
      return object;
    }
    catch (InstantiationException e) {
      throw new AmadeusConfigurationException(e. getMessage(), e);
    }
    catch (IllegalAccessException e) {
      throw new AmadeusConfigurationException(e. getMessage(), e);
    }
  }

  public boolean save(ApplicationContext appctx, DDWeakCredit obj) {
    boolean isNew = obj.getId() == Integer.MIN_VALUE;
    // objects without an id get the next free one of their organization
    if (obj.getId() == Integer.MIN_VALUE || obj.getId() == 0) {
      ((DDWeakCreditImpl)obj).setId(getNextAvailableId(appctx));
    }

    long start = System.currentTimeMillis();
    // ownTx is true only when no transaction is open yet, and only then does this method commit or
    // roll back, so a caller's transaction stays with the caller.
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
      // Any failure prints the stack trace and returns false; a transaction owned by the caller is
      // not rolled back here.
      t.printStackTrace();
      if (ownTx) appctx.getPersistencySession().rollbackTransaction();
      return false;
    }

    // The time elapsed since start is printed only on success.
    System.out.println(getEntityName()+"/save: "+(System.currentTimeMillis()-start)+"ms");
    return true;
  }

  public boolean delete(ApplicationContext appctx, DDWeakCredit obj) {
    boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
    if (ownTx) appctx.getPersistencySession().beginTransaction();
    try {
      // Loads through read, so the organization must match as well.
      DDWeakCredit dob = read(appctx, obj.getId());
      // A missing row is thrown as HibernateException so the catch below rolls back an own
      // transaction and delete returns false.
      if (dob == null) throw new HibernateException(getEntityName()+" "+obj.getId()+" not found in organization");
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

  public DDWeakCredit read(ApplicationContext appctx, long id) {
    try {
      DDWeakCredit obj = (DDWeakCredit)
          appctx.getPersistencySession().createQuery("from "+getEntityName()+" o where o.id = :id and organization = :organization")
          .setParameter("id", id)
          .setParameter("organization", appctx.getOrganization())
          .uniqueResult();
      // refresh reloads the row from the database before it is returned; any HibernateException
      // makes read return null.
      appctx.getPersistencySession().refresh(obj);
      return obj;
    }
    catch (HibernateException exc) {
      return null;
    }
  }

  /**
   * Returns MAX(id) + 1 for the current organization, as AbstractDataAccessObject.nextId hands it
   * out, or 1 when it has no rows. Example: ids 3 and 7 give 8.
   */
  public int getNextAvailableId(ApplicationContext appctx) {
    try {
      @SuppressWarnings("unchecked")
      List<BigInteger> result = 
        appctx.getPersistencySession().createNativeQuery("SELECT MAX(id) + 1 as nextnumber FROM "+getTableName()+" WHERE organization_id = :orgId")
        .setParameter("orgId", appctx.getOrganizationId())
        .setCacheable(false)
        .list();
      // MAX over no rows yields a single NULL, so nextnumber is null here and 1 is used; a first
      // value of 0 with more values after it is replaced by the second.
      BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
      if (nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) {
        nextnumber = result.get(1);
      }
      // Values that are not positive are raised to 1, for example a MAX of -5 gives -4 and then 1,
      // before nextId receives the table name, organization id and candidate.
      return AbstractDataAccessObject.nextId(getTableName(), appctx.getOrganizationId(), nextnumber != null ? nextnumber.intValue()>0?nextnumber.intValue():1 : 1);
    }
    catch (NoResultException exc) {
      return AbstractDataAccessObject.nextId(getTableName(), appctx.getOrganizationId(), 1);
    }
  }

  public DDWeakCredit[] readAll(ApplicationContext appctx, DDWeakCredit criteria) {
    @SuppressWarnings("unchecked")
    List<DDWeakCredit> list = appctx.getPersistencySession().createQuery("from "+getEntityName() + " where organization_id = :organizationId")
        .setParameter("organizationId", appctx.getOrganization().getId())
        .list();
    // The array is created with DDWeakCreditImpl as its component type, so an empty list gives an
    // empty array of that type.
    return list.toArray((DDWeakCredit[])Array.newInstance(getImplementationClass(), list.size()));
  }
}
