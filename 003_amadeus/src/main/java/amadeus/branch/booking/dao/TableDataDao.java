/*
 * Creates, saves, deletes, loads and lists TableData rows through the ApplicationContext's
 * persistency session, always filtered by the context's organization. delete relies on read, so an
 * id from another organization is refused rather than removed, and readAllRefid narrows the
 * organization's rows to one reference_id. save and delete take part in a transaction the caller
 * has open and run their own only when none is active; failures are printed and reported as false.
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
    private static TableDataDao instance = new TableDataDao();

    private TableDataDao() {
    }

    public static TableDataDao getInstance() {
        return instance;
    }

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
            // Reflective construction through the no-argument constructor with the organization
            // set at once; both reflective failures become AmadeusConfigurationException.
            TableData object = (TableData) getImplementationClass().newInstance();
            ((TableDataImpl) object).setOrganization(appctx.getOrganization());
            return object;
        } catch (InstantiationException e1) {
            throw new AmadeusConfigurationException(e1.getMessage(), e1);
        } catch (IllegalAccessException e1) {
            throw new AmadeusConfigurationException(e1.getMessage(), e1);
        }
    }

    public boolean save(ApplicationContext appctx, TableData obj) {
        boolean isNew = (obj.getId() == 0);
        // Joining an active transaction leaves commit and rollback to the caller; only a
        // transaction begun here is committed or rolled back here.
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

            // Every Throwable rolls back an own transaction and yields false, so callers must
            // check the result instead of catching an exception.
            if (ownTx)
                appctx.getPersistencySession().rollbackTransaction();
            t.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Loads the row by id and organization inside the transaction before removing it; a row of
     * another organization, or any failure, rolls back and returns false.
     */
    public boolean delete(ApplicationContext appctx, TableData obj) {
        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

        if (ownTx)
            appctx.getPersistencySession().beginTransaction();

        try {
            TableData dob = read(appctx, obj.getId());
            // The early return skips the catch block, so an own transaction has to be rolled back
            // right here before reporting false.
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

    public TableData read(ApplicationContext appctx, long id) {
        try {
            // A failure of the lookup or of the refresh is swallowed and read answers null, so
            // callers cannot tell an absent row from an error.
            TableData obj = (TableData) appctx.getPersistencySession()
                    .createQuery(
                            "from " + getEntityName() + " where id = :id and organization_id = :organizationid")
                    .setParameter("id", id).setParameter("organizationid", appctx.getOrganization().getId()).uniqueResult();
            appctx.getPersistencySession().refresh(obj);
            return obj;
        } catch (HibernateException exc) {
        }
        return null;
    }

    public TableData[] readAllRefid(ApplicationContext appctx, long refid) {
        List<TableData> list;
        // Rows whose reference_id equals refid within the context's organization; no match gives
        // an empty array.
        list = appctx.getPersistencySession()
                .createQuery(
                        "from " + getEntityName() + " where reference_id = :id  and organization_id = :organizationId")
                .setParameter("id", refid).setParameter("organizationId", appctx.getOrganization().getId()).list();
        // The array's runtime type is TableDataImpl[], created by Array.newInstance with the exact
        // list size so toArray fills it in place.
        return list.toArray((TableData[]) Array.newInstance(getImplementationClass(), list.size()));
    }

    public TableData[] readAll(ApplicationContext appctx, TableData criteria) {
        // Every row of the context's organization, whatever criteria holds.
        List<TableData> list = appctx.getPersistencySession()
                .createQuery("from " + getEntityName() + " where organization_id = :organizationId")
                .setParameter("organizationId", appctx.getOrganization().getId()).list();
        return list.toArray((TableData[]) Array.newInstance(getImplementationClass(), list.size()));
    }

}
