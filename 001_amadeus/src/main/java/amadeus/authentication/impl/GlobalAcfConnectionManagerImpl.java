/*
 * Manages the rows of the GlobalAcfConnections table for global ACFs. It inserts a row under a
 * random id, reads and saves a row's status, deletes one row, marks groups of rows CLOSE, and
 * resets an ACF's online flag while deleting its connection rows. Each operation except
 * getInstance takes the master persistency session from ApplicationController, does its work, and
 * in a finally block hands the session back and clears it. Single rows are found by a key of
 * connection id plus organization id, so callers must pass the organization the row was created
 * under. Most failures are caught and turned into a default result instead of being thrown.
 */
package amadeus.authentication.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalAcfConnectionManager;
import amadeus.authentication.GlobalAcfConnectionStatus;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.persistency.PersistencySessionV2;

import org.hibernate.HibernateException;

/**
 * A singleton with a private constructor: callers reach the one shared object only through
 * getInstance.
 */
public final class GlobalAcfConnectionManagerImpl implements GlobalAcfConnectionManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking or null check.
     */
    private static GlobalAcfConnectionManager instance = new GlobalAcfConnectionManagerImpl();

    private GlobalAcfConnectionManagerImpl() {
    }

    public static GlobalAcfConnectionManager getInstance() {
        return instance;
    }

    @Override
    public GlobalAcfConnectionStatus getStatusOfConnection(ApplicationContext appctx, int connectionId) {
        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
        try {
            try {
                GlobalAcfConnectionImpl conn = null;
                try {
                    AmadeusPK pk = new AmadeusPK();
                    pk.setAmadeusId(connectionId);
                    pk.setAmadeusOrganizationId(appctx.getOrganizationId());
                    conn = (GlobalAcfConnectionImpl) ps.load(GlobalAcfConnectionImpl.class, pk);

                } catch (Exception exc) {
                    // A failed load is only printed; conn stays null and the method falls through
                    // to return null.
                    exc.printStackTrace();
                }

                GlobalAcfConnectionStatus status = null;
                if (conn != null) {
                    try {
                        status = conn.getStatus();
                    } catch (org.hibernate.HibernateException e) {
                        //the connection gets removed while we were looking at it
                    }
                }
                return status;
            } catch (Exception exc) {
                return GlobalAcfConnectionStatus.OKAY;
            }
        } finally {

            if (ps != null) {
                // This finally block runs on every exit path, including the early returns above,
                // so the session is always handed back before the method ends.
                ApplicationController.getInstance().closeMasterPersistencySession(ps);
                ps.clear();
            }
            ;
        }
    }

    /**
     * Shared by all calls; only initializeConnection draws from it.
     */
    private static java.util.Random rnd = new java.security.SecureRandom();

    @Override
    public int initializeConnection(GlobalAcf globalAcf) {
        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
        try {
            try {
                // The ACF is looked up again by its code, so the row's globalacf_id and
                // organization_id come from the stored ACF, not from the object passed in. A
                // failure here skips the transaction and ends at the outer catch with 0.
                GlobalAcf acf = AuthenticationManagerImpl.getInstance().getAcf(globalAcf.getCode());
                // A single timestamp in epoch milliseconds fills both opened and last_activity, so
                // a new row starts with the two equal.
                long time = System.currentTimeMillis();
                // The id is drawn from 0 to 999999. When the insert below or its commit fails, 0
                // is returned instead.
                int id = rnd.nextInt(1000000);
                try {
                    ps.beginTransaction();
                    ps.createNativeQuery("insert into GlobalAcfConnections (id, globalacf_id, organization_id, status, opened, last_activity) values (:id, :acf, :org, 'OKAY', :opened, :last)")
                    .setParameter("id", id)
                    .setParameter("acf", acf.getId())
                    .setParameter("org", acf.getOrganizationId())
                    .setParameter("opened", time)
                    .setParameter("last", time)
                    .setCacheMode(org.hibernate.CacheMode.REFRESH)
                    .executeUpdate();
                    // A commit that reports false gives 0 without calling rollback, unlike the
                    // exception path below.
                    if (!ps.commitTransaction())
                        return 0;
                } catch (Exception exc) {
                    exc.printStackTrace();
                    ps.rollbackTransaction();
                    return 0;
                }
                // The caller must keep this id together with the ACF's organization, because the
                // other methods find the row by that pair.
                return id;
            } catch (Exception exc) {
                return 0;
            }
        } finally {

            if (ps != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(ps);
                ps.clear();
            }
            ;
        }
    }

    @Override
    public void setStatusOfConnection(ApplicationContext appctx, int connectionId, GlobalAcfConnectionStatus status) {
        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
        try {
            try {
                GlobalAcfConnectionImpl conn = null;
                try {
                    AmadeusPK pk = new AmadeusPK();
                    pk.setAmadeusId(connectionId);
                    pk.setAmadeusOrganizationId(appctx.getOrganizationId());
                    // Only HibernateException is caught here; other failures, such as a null
                    // context, skip to the outer catch.
                    conn = (GlobalAcfConnectionImpl) ps.load(GlobalAcfConnectionImpl.class, pk);
                } catch (org.hibernate.HibernateException exc) {
                    exc.printStackTrace();
                }

                // The status is saved only when the load returned an object. A failure after
                // this point is printed and rolled back, not passed on.
                if (conn != null) {
                    // The new status is set on the loaded object and then saved in a transaction
                    // of its own, so nothing is written if conn is null.
                    conn.setStatus(status);
                    ps.beginTransaction();
                    ps.save(conn);
                    ps.commitTransaction();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ps.rollbackTransaction();
            }
        } finally {

            if (ps != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(ps);
                ps.clear();
            }
            ;
        }
    }

    @Override
    public void terminateConnection(int connectionId, GlobalAcf acf) {
        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
        try {
            try {
                GlobalAcfConnectionImpl conn = null;
                try {
                    AmadeusPK pk = new AmadeusPK();
                    pk.setAmadeusId(connectionId);
                    // The organization comes from the ACF's organization object rather than from
                    // an application context as in the status methods.
                    pk.setAmadeusOrganizationId(acf.getOrganization().getId());
                    conn = (GlobalAcfConnectionImpl) ps.load(GlobalAcfConnectionImpl.class, pk);
                } catch (org.hibernate.HibernateException exc) {
                    exc.printStackTrace();
                }

                if (conn != null) {
                    try {
                        ps.beginTransaction();
                        try {
                            // A failed remove is logged at info level and does not stop the
                            // commit. The transaction is still ended, and the row simply stays.
                            ps.remove(conn);
                        } catch (HibernateException exc) {
                            ApplicationController.getInstance().getEasyLogger().info("GlobalAcfConnectionManager", exc.getMessage(), null);
                        }
                        // Commit runs whether or not the remove succeeded; a failure here is
                        // printed and not rolled back.
                        ps.commitTransaction();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            } catch (Exception exc) {
            }
        } finally {

            if (ps != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(ps);
                ps.clear();
            }
            ;
        }
    }

    @Override
    public void invalidateOtherConnections(int connectionId, GlobalAcf acf) {
        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
        try {
            try {
                ps.beginTransaction();
                // Marks as CLOSE every connection of this ACF in its organization except the given
                // one. For example, with rows 5, 7 and 9 and connectionId 7, rows 5 and 9 become
                // CLOSE and 7 keeps its status. The rows stay in the table, so
                // getStatusOfConnection returns CLOSE for them afterwards.
                ps.createNativeQuery("update GlobalAcfConnections set status = 'CLOSE' where globalacf_id = :globalAcf and id <> :id and organization_id = :orgId")
                .setParameter("globalAcf", acf.getId())
                .setParameter("id", connectionId)
                .setParameter("orgId", acf.getOrganizationId())
                .setCacheMode(org.hibernate.CacheMode.REFRESH)
                .executeUpdate();

                ps.commitTransaction();

            } catch (Exception exc) {
                ps.rollbackTransaction();
            }
        } finally {

            if (ps != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(ps);
                ps.clear();
            }
            ;
        }
    }

    @Override
    public void closeConnections(GlobalAcf acf) {
        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
        try {
            try {
                ps.beginTransaction();
                // The same update with no exclusion: every connection row of this ACF in its
                // organization becomes CLOSE, and none is deleted.
                ps.createNativeQuery("update GlobalAcfConnections set status = 'CLOSE' where globalacf_id = :globalAcf and organization_id = :orgId")
                .setParameter("globalAcf", acf.getId())
                .setParameter("orgId", acf.getOrganizationId())
                .setCacheMode(org.hibernate.CacheMode.REFRESH)
                .executeUpdate();
                ps.commitTransaction();
            } catch (Exception exc) {
                ps.rollbackTransaction();
            }
        } finally {

            if (ps != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(ps);
                ps.clear();
            }
            ;
        }
    }

    @Override
    public void cleanUpAllConnections() {
        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
        try {
            try {
                ps.beginTransaction();
                // Both statements use entity queries with no filter, so they act on every ACF and
                // connection across all organizations. They share one transaction, and any
                // exception rolls it back.
                ps.createQuery("update GlobalAcf set online = 0, ip_addr = null").setCacheMode(org.hibernate.CacheMode.REFRESH).executeUpdate();
                ps.createQuery("delete GlobalAcfConnection").executeUpdate();
                ps.commitTransaction();
            } catch (Exception exc) {
                ps.rollbackTransaction();
            }
        } finally {

            if (ps != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(ps);
                ps.clear();
            }
            ;
        }
    }

    @Override
    public void cleanUpAllConnectionsForAcf(GlobalAcf acf) {
        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
        try {
            try {
                ps.beginTransaction();
                // Only this ACF's own row, matched by id and organization, is set offline with its
                // address cleared.
                ps.createNativeQuery("update GlobalAcfs set online = 0, ip_addr = null where id = :id and organization_id = :organizationId")
                .setParameter("id", acf.getId())
                .setParameter("organizationId", acf.getOrganization().getId())
                .setCacheMode(org.hibernate.CacheMode.REFRESH).executeUpdate();
                // The delete filters on the ACF id alone, with no organization condition, and
                // commits together with the update above.
                ps.createQuery("delete GlobalAcfConnection where globalacf_id = :globalAcfId").setParameter("globalAcfId", acf.getId())
                .setCacheMode(org.hibernate.CacheMode.REFRESH).executeUpdate();
                ps.commitTransaction();
            } catch (Exception exc) {
                ps.rollbackTransaction();
            }
        } finally {

            if (ps != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(ps);
                ps.clear();
            }
            ;
        }
    }

    @Override
    public boolean hasOpenConnections(Organization organization) {
        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
        try {
            // Any row for the organization counts, whatever its status, so rows marked CLOSE still
            // make this return true until they are deleted.
            java.util.List<?> ids = ps.createNativeQuery("SELECT id FROM GlobalAcfConnections WHERE organization_id = :organizationId")
            .setParameter("organizationId", organization.getId())
            .list();
            return !ids.isEmpty();
        } catch (org.hibernate.HibernateException exc) {
            // A HibernateException is reported as open connections present. Other exception types
            // are not caught and reach the caller after the finally block runs.
            return true;
        } finally {

            if (ps != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(ps);
                ps.clear();
            }
            ;
        }
    }

}
