/*
 * Creates, saves, reads and deletes Format records for the current organization through the
 * context's persistence session, without the shared base class the sibling DAOs use. save fills a
 * missing id and number from two per-organization counters. Each counter queries the table's
 * maximum only when its cache is empty or the organization has changed, and otherwise just
 * increments. save, delete and the read methods time their session call and print to standard
 * output when it exceeds 25 ms. The counters live in the single shared instance and are guarded by
 * synchronized methods.
 */
package amadeus.branch.documents.dao;

import amadeus.branch.documents.Format;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.AmadeusPK;
import amadeus.persistency.AmadeusPersistencyException;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Objects;

import javax.persistence.NoResultException;

import org.hibernate.CacheMode;

public final class FormatDao implements BusinessService {
    /**
     * One eager instance, so every caller draws ids and numbers from the same cached counters.
     */
    private static FormatDao instance = new FormatDao();

    private FormatDao() {
    }

    public static FormatDao getInstance() {
        return instance;
    }

    protected String getEntityName() {
        return "Format";
    }

    protected Class< ? > getImplementationClass() {
        return FormatImpl.class;
    }

    protected String getTableName() {
        return "Formats";
    }

    /**
     * Builds a FormatImpl by reflection and stamps it with the context's organization. Both
     * reflection failures are rethrown as AmadeusConfigurationException.
     */
    public Format newInstance(final ApplicationContext appctx) {
        try {
            final Format object = (Format) getImplementationClass().newInstance();
            ((FormatImpl) object).setOrganization(appctx.getOrganization());
            return object;
        } catch (InstantiationException e) {
            throw new AmadeusConfigurationException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new AmadeusConfigurationException(e.getMessage(), e);
        }
    }

    public boolean save(
            final ApplicationContext appctx,
            final Format obj) {
        final boolean isNew = obj.getId() == Integer.MIN_VALUE;

        // Integer.MIN_VALUE marks an object that has never had an id; it receives the next value
        // from the id counter.
        if (obj.getId() == Integer.MIN_VALUE) {
            ((FormatImpl) obj).setId(getNextAvailableId(appctx));
        }

        // A number of 0 counts as unset and is filled from the number counter, which runs
        // independently of the id counter.
        if (obj.getNumber() == 0) {
            obj.setNumber(getNextAvailableNumber(appctx));
        }

        // This step must follow the number step, because the default name uses the number: number
        // 12 gives "Format #12".
        if (obj.getName() == null) {
            obj.setName(getEntityName() + " #" + obj.getNumber());
        }

        final long start = System.currentTimeMillis();
        appctx.getPersistencySession().save(obj);

        final long stop = System.currentTimeMillis();

        if ((stop - start) > 25) {
            System.out.println(getEntityName() + "/save: " + (stop - start) + "ms");
        }

        // True whenever the session save returns; exceptions from it propagate to the caller.
        return true;
    }

    public boolean delete(
            final ApplicationContext appctx,
            final Format obj) {
        try {
            final long start = System.currentTimeMillis();
            // The object is refreshed from the database, detached, then removed. An
            // AmadeusPersistencyException at any of these steps makes delete return false instead
            // of propagating.
            appctx.getPersistencySession().refresh(obj);
            appctx.getPersistencySession().evict(obj);
            appctx.getPersistencySession().remove(obj);
            final long stop = System.currentTimeMillis();

            if ((stop - start) > 25) {
                System.out.println(getEntityName() + "/delete: " + (stop - start) + "ms");
            }

            return true;
        } catch (AmadeusPersistencyException exc) {
            return false;
        }
    }

    public Format read(final ApplicationContext appctx, final int id) {
        try {
            Format obj = null;

            // The composite key pairs the given id with the context's organization id, so the same
            // id under another organization addresses a different record.
            final AmadeusPK pk = new AmadeusPK();
            pk.setAmadeusId(id);
            pk.setAmadeusOrganizationId(appctx.getOrganizationId());

            final long start = System.currentTimeMillis();
            obj = (Format) appctx.getPersistencySession().load(getImplementationClass(), pk);

            final long stop = System.currentTimeMillis();

            if ((stop - start) > 25) {
                System.out.println(getEntityName() + "/load/id: " + (stop - start) + "ms");
            }

            return obj;
        } catch (NoResultException exc) {
            return null;
        }
    }

    public Format[] readAll(final ApplicationContext appctx, final Format criteria) {
        final long start = System.currentTimeMillis();
        // Lists every format of the caller's organization with the query cache turned off, so each
        // call goes to the database.
        final List< Format > list = appctx.getPersistencySession().createQuery("from " + getEntityName() + " where organization_id = :organizationId").setParameter("organizationId", appctx.getOrganization().getId()).setCacheable(false).setCacheMode(CacheMode.NORMAL).list();

        for (int i = 0; i < list.size(); i++) {
            final Format obj = list.get(i);

            // Only the first entry with id 0 is removed, and the loop stops there, which also
            // avoids skipping an element after the list shifts.
            if (obj.getId() == 0) {
                list.remove(i);

                break;
            }
        }

        final long stop = System.currentTimeMillis();

        if ((stop - start) > 25) {
            System.out.println(getEntityName() + "/loadall: " + (stop - start) + "ms");
        }

        // The array is created with the implementation class as its component type, so three
        // remaining entries give a FormatImpl array of length 3.
        return list.toArray((Format[]) Array.newInstance(getImplementationClass(), list.size()));
    }

    public Format[] readByName(final ApplicationContext appctx, final String name) {
        try {
            final long start = System.currentTimeMillis();
            // Several formats may share a name, so a list is returned; unlike the other reads,
            // this query may be served from the query cache.
            final List< Format > obj = appctx.getPersistencySession()
                                              .createQuery("from " + getEntityName() +
                                                           " where name = :name and organization_id = :organizationId")
                                              .setParameter("name", name)
                                              .setParameter("organizationId", appctx.getOrganization().getId())
                                              .setCacheable(true).setCacheMode(CacheMode.NORMAL).list();
            final long stop = System.currentTimeMillis();

            if ((stop - start) > 25) {
                System.out.println(getEntityName() + "/load/name: " + (stop - start) + "ms");
            }

            // No match gives an empty array; null comes only from the NoResultException branch.
            return obj.toArray(new Format[obj.size()]);
        } catch (NoResultException exc) {
            return null;
        }
    }

    public Format readByNumber(final ApplicationContext appctx, final int number) {
        try {
            final long start = System.currentTimeMillis();
            // uniqueResult yields null when nothing matches and throws if more than one row shares
            // the number.
            final Format obj = (Format) appctx.getPersistencySession()
                                               .createQuery("from " + getEntityName() +
                                                            " where number = :number and organization_id = :organizationId")
                                               .setParameter("number", number)
                                               .setParameter("organizationId", appctx.getOrganization().getId())
                                               .setCacheable(false).setCacheMode(CacheMode.NORMAL).uniqueResult();
            final long stop = System.currentTimeMillis();

            if ((stop - start) > 25) {
                System.out.println(getEntityName() + "/load/number: " + (stop - start) + "ms");
            }

            return obj;
        } catch (NoResultException exc) {
            return null;
        }
    }

    /**
     * The last handed-out number is cached in this singleton for the organization in
     * numberOrganizationId. 0 means the database has not been queried yet.
     */
    private int number = 0;

    /**
     * Organization the cached number belongs to; a context with a different organization id forces
     * a fresh database query.
     */
    private Object numberOrganizationId = null;

    /**
     * Example: if organization 5's highest stored number is 41, the first call returns 42 and the
     * next returns 43 without a query. Switching to organization 6 queries again. The cache is not
     * rechecked against the table while the organization stays the same.
     */
    public synchronized int getNextAvailableNumber(final ApplicationContext appctx) {
        if (number == 0 || !Objects.equals(numberOrganizationId, appctx.getOrganizationId())) {
            try {
                final List< Integer > result = appctx.getPersistencySession()
                                                      .createNativeQuery("SELECT MAX(number) as nextnumber FROM " +
                                                                         getTableName() +
                                                                         " WHERE organization_id = :orgId").setParameter("orgId",
                                                                                                                         appctx.getOrganizationId())
                                                      .setCacheable(false).list();
                // MAX over no rows returns one null row, so an empty list and a null value both
                // start the counter at 1.
                final Integer nextnumber = result.isEmpty() ? null : result.get(0);
                number = (nextnumber != null) ? (nextnumber + 1) : 1;
            } catch (NoResultException exc) {
                number = 1;
            }
            // Recorded only after the counter is set, so later calls for this organization take
            // the increment branch.
            numberOrganizationId = appctx.getOrganizationId();
        } else {
            number++;
        }

        return number;
    }

    /**
     * Last id handed out, cached separately from number; 0 means the table has not been queried
     * yet.
     */
    private int id = 0;

    /**
     * Organization the cached id belongs to.
     */
    private Object idOrganizationId = null;

    /**
     * Same scheme as getNextAvailableNumber applied to MAX(id): a stored maximum of 9 yields 10,
     * then 11. synchronized on the shared instance, so concurrent saves through it never receive
     * the same id.
     */
    public synchronized int getNextAvailableId(final ApplicationContext appctx) {
        if (id == 0 || !Objects.equals(idOrganizationId, appctx.getOrganizationId())) {
            try {
                final List< Integer > result = appctx.getPersistencySession()
                                                      .createNativeQuery("SELECT MAX(id) as nextnumber FROM " +
                                                                         getTableName() +
                                                                         " WHERE organization_id = :orgId").setParameter("orgId",
                                                                                                                         appctx.getOrganizationId())
                                                      .setCacheable(false).list();
                final Integer nextnumber = result.isEmpty() ? null : result.get(0);
                id = (nextnumber != null) ? (nextnumber + 1) : 1;
            } catch (NoResultException exc) {
                id = 1;
            }
            idOrganizationId = appctx.getOrganizationId();
        } else {
            id++;
        }

        return id;
    }
}
