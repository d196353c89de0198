/*
 * Creates, saves, deletes, loads and lists TableHeader rows through the ApplicationContext's
 * persistency session, always within the context's organization, and finds the OPENTABLE header
 * for a card. delete loads the row through read first, so only rows of the caller's organization
 * can be removed. save and delete use a transaction already active on the session or open one of
 * their own, committing or rolling back only that one; errors are printed and turned into false.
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
    private static TableHeaderDao instance = new TableHeaderDao();

    private TableHeaderDao() {
        super();
    }

    public static TableHeaderDao getInstance() {
        return instance;
    }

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
            // Built by reflection and bound to the context's organization so organization-filtered
            // queries and delete find it later; reflective failures become
            // AmadeusConfigurationException.
            TableHeader object = (TableHeader) getImplementationClass().newInstance();
            ((TableHeaderImpl) object).setOrganization(appctx.getOrganization());
            return object;
        } catch (InstantiationException e1) {
            throw new AmadeusConfigurationException(e1.getMessage(), e1);
        } catch (IllegalAccessException e1) {
            throw new AmadeusConfigurationException(e1.getMessage(), e1);
        }
    }

    public boolean save(ApplicationContext appctx, TableHeader obj) {
        boolean isNew = (obj.getId() == 0);
        // With an active transaction the save joins it; otherwise it begins one here and commits
        // it, or rolls it back on any Throwable.
        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

        if (ownTx)
            appctx.getPersistencySession().beginTransaction();

        try {
            if (isNew) {
                appctx.getPersistencySession().save(obj);
            } else {
                appctx.getPersistencySession().save(obj);
            }

            if (ownTx)
                appctx.getPersistencySession().commitTransaction();
        } catch (Throwable t) {

            if (ownTx)
                appctx.getPersistencySession().rollbackTransaction();
            t.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns false after rolling back when the row is not found in the organization, or when
     * loading or removing it fails.
     */
    public boolean delete(ApplicationContext appctx, TableHeader obj) {
        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

        if (ownTx)
            appctx.getPersistencySession().beginTransaction();

        try {
            TableHeader dob = read(appctx, obj.getId());
            // The early return bypasses the catch, so the own transaction must be rolled back
            // here.
            if (dob == null) {
                if (ownTx)
                    appctx.getPersistencySession().rollbackTransaction();
                return false;
            }
            appctx.getPersistencySession().remove(dob);

            if (ownTx)
                appctx.getPersistencySession().commitTransaction();
        } catch (Throwable t) {
            if (ownTx)
                appctx.getPersistencySession().rollbackTransaction();
            t.printStackTrace();
            return false;
        }

        return true;
    }

    public TableHeader localVoucheriscardlimit(ApplicationContext appctx, long voucherid) {
        TableHeader obj = null;
        try {
            // Matches voucherid against card_id among headers with accounting_type OPENTABLE in
            // the organization; no match, or a HibernateException, leaves null.
            obj = (TableHeader) appctx.getPersistencySession().createQuery(
                            "from " + getEntityName()
                                    + " where accounting_type = 'OPENTABLE' "
                                    + " and card_id = :cardid and organization_id = :orgid")
                    .setParameter("cardid", voucherid).setParameter("orgid", appctx.getOrganization().getId())
                    .uniqueResult();
        } catch (HibernateException exc) {
        }
        return obj;
    }

    public TableHeader read(ApplicationContext appctx, long id) {
        TableHeader obj = null;
        try {
            // Any HibernateException from the query or the refresh returns null at once; the
            // refresh re-reads the row's state from the database.
            obj = (TableHeader) appctx
                    .getPersistencySession()
                    .createQuery("from " + getEntityName() + " where id = :id and organization_id = :orgid")
                    .setParameter("id", id).setParameter("orgid", appctx.getOrganization().getId()).uniqueResult();
            appctx.getPersistencySession().refresh(obj);
        } catch (HibernateException exc) {
            return null;
        }
        return obj;
    }

    public TableHeader[] readAll(ApplicationContext appctx, TableHeader criteria) {
        // Every header of the context's organization; Array.newInstance gives a TableHeaderImpl[]
        // of exactly the list's size, so toArray fills it in place and an empty result gives an
        // empty array.
        List<TableHeader> list = appctx.getPersistencySession()
                .createQuery("from " + getEntityName() + " where organization_id = :organizationId")
                .setParameter("organizationId", appctx.getOrganization().getId()).list();
        return list.toArray((TableHeader[]) Array.newInstance(getImplementationClass(), list.size()));
    }

}
