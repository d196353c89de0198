/*
 * Stores and queries voucher transactions for the current organization without the shared
 * data-access base, through one eagerly created instance. Every query filters on the context's
 * organization, and newInstance stamps new objects with that organization's z-count and business
 * date. save and delete begin, commit and roll back a transaction only when the caller has none
 * active, so they join any enclosing one. The single-object and per-voucher reads return null on a
 * HibernateException, and save and delete return false on any failure.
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

public class VoucherTransactionDao implements BusinessService
{
    /**
     * Sole instance, created eagerly, and the constructor is private.
     */
    private static VoucherTransactionDao instance = new VoucherTransactionDao();
    
    private VoucherTransactionDao()
    {
    }
    
    public static VoucherTransactionDao getInstance()
    {
        return instance;
    }

    protected String getEntityName()
    {
        return "VoucherTransaction";
    }

    /**
     * Instantiated reflectively in newInstance and used as the element type of the arrays returned
     * by readAll4Voucher and readAll.
     */
    protected Class<?> getImplementationClass()
    {
        return VoucherTransactionImpl.class;
    }

    protected String getTableName()
    {
        return "VoucherTransactions";
    }

    /**
     * Creates an unsaved transaction through the implementation class's no-argument constructor
     * and copies the organization, z-count and business date from the context's organization.
     * Reflection failures are rethrown as AmadeusConfigurationException, keeping the cause.
     */
    public VoucherTransaction newInstance(ApplicationContext appctx)
    {
        try
        {
            VoucherTransaction object = (VoucherTransaction)getImplementationClass().newInstance();
            ((VoucherTransactionImpl) object).setOrganization(appctx.getOrganization());
            ((VoucherTransactionImpl) object).setZcount(appctx.getOrganization().getZCount());
            ((VoucherTransactionImpl) object).setBusinessDate(appctx.getOrganization().getBusinessDate());
            return object;
        }
        catch (InstantiationException e)
        {
            throw new AmadeusConfigurationException(e.getMessage(), e);
        }
        catch (IllegalAccessException e)
        {
            throw new AmadeusConfigurationException(e.getMessage(), e);
        }
    }

    public boolean save(ApplicationContext appctx, VoucherTransaction obj)
    {
        // An id equal to Integer.MIN_VALUE marks an object that is not yet stored.
        boolean isNew = (obj.getId() == Integer.MIN_VALUE);
        long start = System.currentTimeMillis();
        // When a transaction is already active it belongs to the caller, so this method neither
        // begins nor ends it.
        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
        if (ownTx)
            appctx.getPersistencySession().beginTransaction();
        try
        {
            if (!isNew)
                appctx.getPersistencySession().save(obj);
            else
                appctx.getPersistencySession().save(obj);
            if (ownTx)
                appctx.getPersistencySession().commitTransaction();
        }
        catch (Throwable t)
        {
            // Catches any Throwable, including errors: only its own transaction is rolled back,
            // the trace is printed, and the caller must check the false result.
            if (ownTx)
                appctx.getPersistencySession().rollbackTransaction();
            t.printStackTrace();
            return false;
        }
        // The elapsed time is printed only on success and is measured from before the transaction
        // began.
        System.out.println(getEntityName() + "/save: " + (System.currentTimeMillis() - start) + "ms");
        return true;
    }

    /**
     * Returns one above the organization's highest stored id, using native SQL on the table name.
     * With ids up to 41 the query yields 42, and with no rows MAX is null, so the result is 1.
     */
    public int getNextAvailableId(ApplicationContext appctx)
    {
        try
        {
            List<BigInteger> result = (List<BigInteger>)appctx.getPersistencySession().createNativeQuery(
                    "SELECT MAX(id) + 1 as nextnumber FROM " + getTableName() + " WHERE organization_id = :orgId")
                    .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                    .setCacheable(false)
                    .list();
            // An empty result list is treated like a null maximum.
            BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
            if (nextnumber != null && nextnumber.intValue() == 0)
            {
                if (result.size() > 1)
                    nextnumber = result.get(1);
            }
            // Null, zero or negative values fall back to 1, so the returned id is always at least
            // 1.
            return (nextnumber != null) ? (nextnumber.intValue() > 0) ? nextnumber.intValue() : 1 : 1;
        }
        catch (NoResultException exc)
        {
            return 1;
        }
    }
    
    /**
     * Loads the stored row by the object's id, converted to Long, and removes that loaded
     * instance. Returns true after the commit, or right after remove when the caller owns the
     * transaction.
     */
    public boolean delete(ApplicationContext appctx, VoucherTransaction obj)
    {
        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
        if (ownTx)
            appctx.getPersistencySession().beginTransaction();
        try
        {
            VoucherTransaction dob = (VoucherTransaction)appctx.getPersistencySession().load(
                    getImplementationClass(),
                    Long.valueOf(obj.getId()));
            appctx.getPersistencySession().remove(dob);
            if (ownTx)
                appctx.getPersistencySession().commitTransaction();
            return true;
        }
        catch (Throwable t)
        {
            // Same failure handling as save: only its own transaction is rolled back, then the
            // trace is printed and false returned.
            if (ownTx)
                appctx.getPersistencySession().rollbackTransaction();
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the transaction linked to a table-data id within one z-count of the current
     * organization. The query expects at most one match, and the match is refreshed before it is
     * returned.
     */
    public VoucherTransaction readFromTableDataId(ApplicationContext appctx, long TableDataId, int zCount)
    {
        try
        {
            VoucherTransaction obj = (VoucherTransaction)appctx.getPersistencySession().createQuery(
                    "from "
                    + getEntityName()
                    + " where tabledata_id = :tdid and zcount = :zCount and organization_id = :organizationid")
                    .setParameter("tdid", Long.valueOf(TableDataId))
                    .setParameter("zCount", Integer.valueOf(zCount))
                    .setParameter("organizationid", Integer.valueOf(appctx.getOrganization().getId()))
                    .uniqueResult();
            appctx.getPersistencySession().refresh(obj);
            return obj;
        }
        catch (HibernateException exc)
        {
            return null;
        }
    }
    
    /**
     * Reads by id only within the current organization, so an id belonging to another organization
     * is not found. The match is refreshed through the session.
     */
    public VoucherTransaction read(ApplicationContext appctx, long id)
    {
        try
        {
            VoucherTransaction obj = (VoucherTransaction)appctx.getPersistencySession().createQuery(
                    "from "
                    + getEntityName()
                    + " where id = :id and organization_id = :organizationid")
                    .setParameter("id", Long.valueOf(id))
                    .setParameter("organizationid", Integer.valueOf(appctx.getOrganization().getId()))
                    .uniqueResult();
            appctx.getPersistencySession().refresh(obj);
            return obj;
        }
        catch (HibernateException exc)
        {
            return null;
        }
    }
    
    /**
     * Lists one voucher's transactions in this organization. No match gives an empty array, while
     * a HibernateException gives null.
     */
    public VoucherTransaction[] readAll4Voucher(ApplicationContext appctx, long voucherid)
    {
        try
        {
            List<VoucherTransaction> list = (List<VoucherTransaction>)appctx.getPersistencySession().createQuery(
                    "from "
                    + getEntityName()
                    + " where voucher_id = :id and organization_id = :organizationid")
                    .setParameter("id", Long.valueOf(voucherid))
                    .setParameter("organizationid", Integer.valueOf(appctx.getOrganization().getId()))
                    .list();
            return list.toArray((VoucherTransaction[])Array.newInstance(getImplementationClass(), list.size()));
        }
        catch (HibernateException exc)
        {
            return null;
        }
        
    }
    
    /**
     * Works like readFromTableDataId with an extra business-date filter, but returns the match
     * without a refresh.
     */
    public VoucherTransaction readFromTableDate(ApplicationContext appctx, Date businessDate, int zcount, long tabledataId )
    {
    	// The date is bound as text holding a four-digit year, month and day joined by hyphens, so
    	// any time of day in businessDate is dropped.
    	DateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
    	String date = dft.format(businessDate);    	    	    	
    	
        try
        {
            VoucherTransaction result = (VoucherTransaction)appctx.getPersistencySession().createQuery(
            "from "
            + getEntityName()
            + " where businessdate = :date and zcount = :zcount and tabledata_id = :tdid and organization_id = :organizationid")
            .setParameter("date",date)            
            .setParameter("zcount", Integer.valueOf(zcount))
            .setParameter("tdid",Long.valueOf(tabledataId))
            .setParameter("organizationid", Integer.valueOf(appctx.getOrganization().getId()))
            .uniqueResult();
            return result;
        }
        catch (HibernateException exc)
        {
            return null;
        }
    }

    /**
     * The criteria argument is not used: every transaction of the organization is returned, and
     * query exceptions are not caught.
     */
    public VoucherTransaction[] readAll(ApplicationContext appctx, TableData criteria)
    {
        List<VoucherTransaction> list = (List<VoucherTransaction>)appctx.getPersistencySession().createQuery(
                "from " + getEntityName() + " where organization_id = :organizationId")
                .setParameter("organizationId", Integer.valueOf(appctx.getOrganization().getId()))
                .list();
        return list.toArray((VoucherTransaction[])Array.newInstance(getImplementationClass(), list.size()));
    }

}
