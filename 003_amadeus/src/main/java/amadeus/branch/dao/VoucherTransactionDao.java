/*
 * Loads, stores and deletes voucher transactions for the organization held in the application
 * context, through one shared instance. newInstance creates an implementation object and stamps it
 * with that organization's z-count and business date. save and delete join the caller's open
 * transaction, or else begin, commit and roll back their own. Each query filters on
 * organization_id. Every read except readAll turns a HibernateException into null.
 * getNextAvailableId asks the physical table for the next free id instead of going through the
 * entity.
 */
package amadeus.branch.dao;

import amadeus.branch.booking.TableData;
import amadeus.branch.voucher.VoucherTransaction;
import amadeus.branch.voucher.impl.VoucherTransactionImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.persistence.NoResultException;

import org.hibernate.HibernateException;

public class VoucherTransactionDao implements BusinessService {

  /**
   * Created eagerly when the class loads; the private constructor leaves getInstance as the only
   * way to reach it.
   */
  private static VoucherTransactionDao instance = new VoucherTransactionDao();

  private VoucherTransactionDao() {
    // empty
  }

  public static VoucherTransactionDao getInstance() {
    return instance;
  }


  protected String getEntityName() {
    return "VoucherTransaction";
  }


  protected Class<?> getImplementationClass() {
    return VoucherTransactionImpl.class;
  }


  protected String getTableName() {
    return "VoucherTransactions";
  }


  public VoucherTransaction newInstance(ApplicationContext appctx) {
    try {
      // Reflective creation: an InstantiationException or IllegalAccessException is rethrown as a
      // configuration exception. The casts below require the implementation class to extend
      // VoucherTransactionImpl.
      VoucherTransaction object = (VoucherTransaction) getImplementationClass().newInstance();
      ((VoucherTransactionImpl) object).setOrganization(appctx.getOrganization());
      ((VoucherTransactionImpl) object).setZcount(appctx.getOrganization().getZCount());
      ((VoucherTransactionImpl) object).setBusinessDate(appctx.getOrganization().getBusinessDate());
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
   * Returns false when saving fails; the failure is rolled back and printed.
   */
  public boolean save(ApplicationContext appctx, VoucherTransaction obj) {
    // An id of Integer.MIN_VALUE marks an object that has not been stored yet.
    boolean isNew = (obj.getId() == Integer.MIN_VALUE);
    long start = System.currentTimeMillis();
    // Inside the caller's transaction, commit and rollback are left to the caller, so this save
    // becomes part of that larger unit of work.
    boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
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
      // Any failure, errors included, is swallowed: only a transaction opened here is rolled back,
      // and false is returned without printing the timing line.
      if (ownTx) {
        appctx.getPersistencySession().rollbackTransaction();
      }
      t.printStackTrace();
      return false;
    }
    System.out.println(getEntityName() + "/save: " + (System.currentTimeMillis() - start) + "ms");
    return true;
  }


  public int getNextAvailableId(ApplicationContext appctx) {
    try {
      // Native SQL on the table name yields MAX(id) + 1 for this organization; for stored ids 1 to
      // 7 it yields 8.
      List<BigInteger> result = appctx.getPersistencySession()
        .createNativeQuery("SELECT MAX(id) + 1 as nextnumber FROM " + getTableName() +
                           " WHERE organization_id = :orgId")
        .setParameter("orgId", appctx.getOrganizationId())
        .setCacheable(false)
        .list();
      BigInteger nextnumber = (result.isEmpty()) ? null : result.get(0);
      // When the first value is 0 and a second row exists, the second value is used instead.
      if (nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) {
        nextnumber = result.get(1);
      }
      // A null or non-positive value falls back to 1, so an organization with no rows starts at 1;
      // a maximum id of -5 gives -4, which also becomes 1.
      return (nextnumber != null) ? ((nextnumber.intValue() > 0) ? nextnumber.intValue() : 1) : 1;
    }
    catch (NoResultException exc) {
      return 1;
    }
  }


  public boolean delete(ApplicationContext appctx, VoucherTransaction obj) {
    boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
    if (ownTx) {
      appctx.getPersistencySession().beginTransaction();
    }
    try {
      // The row is looked up by id through the implementation class before removal; a failure
      // while loading or removing yields false, like a failed commit.
      VoucherTransaction dob = (VoucherTransaction) appctx.getPersistencySession().load(getImplementationClass(), obj.getId());
      appctx.getPersistencySession().remove(dob);
      if (ownTx) {
        appctx.getPersistencySession().commitTransaction();
      }

      return true;
    }
    catch (Throwable t) {
      if (ownTx) {
        appctx.getPersistencySession().rollbackTransaction();
      }
      t.printStackTrace();
      return false;
    }
  }


  public VoucherTransaction readFromTableDataId(ApplicationContext appctx, long TableDataId, int zCount) {
    try {
      // uniqueResult fails with a Hibernate exception when more than one row matches, which this
      // method reports as null.
      VoucherTransaction obj = (VoucherTransaction) appctx.getPersistencySession()
        .createQuery("from " + getEntityName() + " where tabledata_id = :tdid and zcount = :" +
                     "zCount and organization_id = :organizationid")
        .setParameter("tdid", TableDataId)
        .setParameter("zCount", zCount)
        .setParameter("organizationid", appctx.getOrganization().getId())
        .uniqueResult();
      // refresh reloads the entity's state from the database, discarding any unsaved changes held
      // in the session.
      appctx.getPersistencySession().refresh(obj);
      return obj;
    }
    catch (HibernateException exc) {
      return null;
    }
  }


  public VoucherTransaction read(ApplicationContext appctx, long id) {
    try {
      VoucherTransaction obj = (VoucherTransaction) appctx.getPersistencySession()
        .createQuery("from " + getEntityName() + " where id = :id and organization_id = :organizationid")
        .setParameter("id", id)
        .setParameter("organizationid", appctx.getOrganization().getId())
        .uniqueResult();
      appctx.getPersistencySession().refresh(obj);
      return obj;
    }
    catch (HibernateException exc) {
      return null;
    }
  }


  public VoucherTransaction[] readAll4Voucher(ApplicationContext appctx, long voucherid) {
    try {
      List<VoucherTransaction> list = appctx.getPersistencySession()
        .createQuery("from " + getEntityName() + " where voucher_id = :id and organization_id = :organizationid")
        .setParameter("id", voucherid)
        .setParameter("organizationid", appctx.getOrganization().getId())
        .list();
      // The array's runtime type is VoucherTransactionImpl[], so every element must be an
      // implementation instance. A voucher with no transactions gives a zero-length array, not
      // null.
      return list.toArray((VoucherTransaction[]) Array.newInstance(getImplementationClass(), list.size()));
    }
    catch (HibernateException exc) {
      return null;
    }
  }


  public VoucherTransaction readFromTableDate(ApplicationContext appctx, Date businessDate, int zcount, long tabledataId) {
    // The business date is reduced to a yyyy-MM-dd string, so the time of day plays no part in
    // matching. Unlike read, the result is not refreshed.
    DateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
    String date = dft.format(businessDate);

    try {
      VoucherTransaction result = (VoucherTransaction) appctx.getPersistencySession()
        .createQuery("from " + getEntityName() + " where businessdate = :date and zcount = :" +
                     "zcount and tabledata_id = :tdid and organization_id = :organizationid")
        .setParameter("date", date)
        .setParameter("zcount", zcount)
        .setParameter("tdid", tabledataId)
        .setParameter("organizationid", appctx.getOrganization().getId())
        .uniqueResult();
      return result;
    }
    catch (HibernateException exc) {
      return null;
    }
  }


  public VoucherTransaction[] readAll(ApplicationContext appctx, TableData criteria) {
    // Returns every transaction of the organization; query exceptions propagate to the caller
    // instead of becoming null.
    List<VoucherTransaction> list = appctx.getPersistencySession()
      .createQuery("from " + getEntityName() + " where organization_id = :organizationId")
      .setParameter("organizationId", appctx.getOrganization().getId())
      .list();
    return list.toArray((VoucherTransaction[]) Array.newInstance(getImplementationClass(), list.size()));
  }

}
