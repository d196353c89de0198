/*
 * Looks up, stores and deletes key/value replication entries scoped to the calling organization
 * and a peripheral equipment device, using the persistence session from the ApplicationContext.
 * Lookups use query-language queries on the Replication entity, while writes use native SQL on the
 * Replications table keyed by organization, device and key name. saveReplication checks for an
 * existing key with existKey and then either inserts or updates, committing and reopening a
 * transaction itself. A missing device is stored and searched as device id 0 in every query.
 */
package amadeus.branch.replication.impl;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.replication.Replication;
import amadeus.branch.replication.ReplicationManager;
import amadeus.common.ApplicationContext;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.NoResultException;

public final  class ReplicationManagerImpl implements ReplicationManager {

	private static ReplicationManager instance = new ReplicationManagerImpl();

    private ReplicationManagerImpl () {}
 
    public static ReplicationManager getInstance () {
        return instance;
    }
	
	/**
	 * Returns every entry for the context's organization and the device, or null rather than an
	 * empty array when none match; a null device searches device id 0.
	 */
	@Override
	public Replication[] find(final ApplicationContext appctx, PeripheralEquipmentDevice dev) {
		
		@SuppressWarnings("unchecked")
		final List<Replication> list = appctx.getPersistencySession ().createQuery(
				"FROM Replication " +
				"WHERE organization_id = :orgId " +
				"AND peripheralequipmentdevice_id = :periId " 
				)
				.setParameter("orgId", appctx.getOrganizationId ())
				.setParameter("periId", (dev == null ? 0 : dev.getId()))
                .list ();
		
		 return (list == null || list.size () == 0 ? null : list.toArray (new Replication[list.size ()]));
	}

	/**
	 * Synchronized on the shared instance; returns the first entry matching organization, device
	 * and key, or null when there is none.
	 */
	@Override
	public synchronized Replication find(final ApplicationContext appctx, PeripheralEquipmentDevice pev, String key) {

		@SuppressWarnings("unchecked")
		final List<Replication> list = appctx.getPersistencySession ().createQuery(
				"FROM Replication " +
				"WHERE organization_id = :orgId " +
                "AND peripheralequipmentdevice_id = :periId  and keyname = :key"
				)
				.setParameter("orgId", appctx.getOrganizationId ())
				.setParameter("key", key)
				.setParameter("periId", (pev == null ? 0 : pev.getId ()))
                .list ();
		
		 return (list == null || list.size () == 0 ? null : list.get(0));
	}

	/**
	 * Builds an unsaved entry preset with the context's organization and the device; key and value
	 * are left to the caller, and nothing is written until saveReplication.
	 */
	@Override
	public Replication newInstance(ApplicationContext appctx, PeripheralEquipmentDevice dev) {
		
		ReplicationImpl replication   = new ReplicationImpl();
		replication.setOrganization (appctx.getOrganization());
		replication.setPeripheraledevice (dev);

        return replication;
	}
		
	/**
	 * Finds the lowest free id above an existing one: the self-join keeps ids whose successor is
	 * absent in the same organization, and the smallest of those plus one comes first. With ids 1,
	 * 2, 3 and 5 the unmatched rows are 3 and 5, giving 4 and 6, so 4 is returned; with no rows it
	 * returns 1.
	 */
	private int getNextAvailableId(final ApplicationContext appctx) {
		
        BigInteger nextnumber = null;

        try {

        	@SuppressWarnings("unchecked")
            final List<BigInteger> result = appctx.getPersistencySession()
                .createNativeQuery("SELECT s1.id + 1 as nextnumber " +
                		"FROM Replications s1 LEFT JOIN Replications s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id " +
                		"WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC")
                .setParameter("orgId", appctx.getOrganizationId ())
            	.setCacheable(false)
                .list();

            nextnumber = result.isEmpty() ? null :  result.get(0);

        } catch (final NoResultException exc) {
        	return 1;
        }
        
        return (nextnumber != null ? nextnumber.intValue() : 1);        
	}

	/**
	 * Deletes by organization, device and key through native SQL and flushes at once; it opens no
	 * transaction of its own, so the caller's transaction governs the delete.
	 */
	@Override
	public void removeReplication(ApplicationContext appctx, Replication replication) {
		
        final StringBuilder sql = new StringBuilder ();
        sql.append("delete from Replications");
        sql.append(" where organization_id = :orgId");
        sql.append(" and peripheralequipmentdevice_id = :periId");
        sql.append(" and keyname = :key");
        appctx.getPersistencySession().createNativeQuery(sql.toString())
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("periId", (replication.getPeripheraledevice() == null ? 0 : replication.getPeripheraledevice().getId()))
                .setParameter("key", replication.getKey())
                .executeUpdate();    
        appctx.getPersistencySession().flush();
		
	}

	/**
	 * Reports whether any row already holds this organization, device and key; only the presence
	 * of a row matters, not its id.
	 */
	private boolean  existKey(final ApplicationContext appctx, final Replication replication) {
		
        final StringBuilder sql = new StringBuilder ();
        sql.append("select id from Replications ");
        sql.append(" where organization_id = :orgId");
        sql.append(" and peripheralequipmentdevice_id = :periId");
        sql.append(" and keyname = :key");
        
        @SuppressWarnings("rawtypes")
		final List rs = appctx.getPersistencySession().createNativeQuery(sql.toString())
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("periId", (replication.getPeripheraledevice() == null ? 0 : replication.getPeripheraledevice().getId ()))
				.setParameter("key", replication.getKey())
				.list();
        
         if (rs != null && !rs.isEmpty()) {
             return true;
         }
		
		return false;
	}
	
	/**
	 * Synchronized so the existence check and the insert or update that follows are not
	 * interleaved with another call on this instance. The organization is taken from the context,
	 * not from the replication object.
	 */
	@Override
	public synchronized void saveReplication(ApplicationContext appctx, Replication replication) {
		final int orgid = appctx.getOrganizationId();
		
	    final int pid = (replication.getPeripheraledevice() == null ? 0 : replication.getPeripheraledevice().getId ());

		final boolean isnew =  !existKey(appctx, replication);


		if (isnew) {
		    appctx.getPersistencySession().beginTransaction();
	        appctx.getPersistencySession().createNativeQuery("INSERT INTO " +
				"Replications (organization_id, peripheralequipmentdevice_id, keyname, property) " +
				"VALUES (:orgId, :periId, :key, :value);")
				.setParameter("orgId", orgid)
				.setParameter("periId", pid)
				.setParameter("key", replication.getKey ())
				.setParameter("value", replication.getValue ())
				.executeUpdate ();
	        // After committing, a new transaction is begun, so the session is left with an open
	        // transaction for whatever the caller does next.
	        appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().beginTransaction();
		} else {

            appctx.getPersistencySession().beginTransaction();
			appctx.getPersistencySession().createNativeQuery("UPDATE Replications " + 
					"SET property = :value " +
					"WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId " +
					"AND keyname = :key")
					.setParameter("value", replication.getValue())
					.setParameter("orgId", orgid)
					.setParameter("periId", pid)
					.setParameter("key", replication.getKey())
					.executeUpdate ();
            // Same commit-then-reopen step as the insert branch, leaving an open transaction
            // behind.
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().beginTransaction();
		}
		
    }
}
