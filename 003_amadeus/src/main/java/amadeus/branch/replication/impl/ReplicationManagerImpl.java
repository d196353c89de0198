/*
 * Stores per-device key/value replication entries in the Replications table of the context's
 * persistence session, scoped by the context's organization id. Reads use query language queries
 * on Replication, while writes, deletes and the existence check use native SQL. A null device is
 * treated as device id 0 throughout, so entries without a device share one slot per organization
 * and key. saveReplication first asks existKey whether a row for the organization, device and key
 * exists, then inserts or updates the property value. newInstance only builds an unsaved object
 * for that call.
 */
package amadeus.branch.replication.impl;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.replication.Replication;
import amadeus.branch.replication.ReplicationManager;
import amadeus.common.ApplicationContext;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.NoResultException;

public final class ReplicationManagerImpl implements ReplicationManager {

    /**
     * Created eagerly. The private constructor leaves getInstance as the only way to obtain it, so
     * all callers share the lock that the synchronized methods take.
     */
    private static ReplicationManager instance = new ReplicationManagerImpl();
    
    private ReplicationManagerImpl() {}
    
    public static ReplicationManager getInstance() {
        return instance;
    }    
    
    @SuppressWarnings("unchecked")
    public Replication[] find(ApplicationContext appctx, PeripheralEquipmentDevice dev) {

    	// A null device binds 0, the same device id that the write methods store for entries
    	// without a device.
    	List<Replication> list = appctx.getPersistencySession().createQuery("FROM Replication WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId ")
    			.setParameter("orgId", appctx.getOrganizationId())
    			.setParameter("periId", (dev == null ? 0 : dev.getId()))
    			.list();

        // No matches yield null rather than an empty array, so callers must check for null before
        // iterating.
        if (list == null || list.size() == 0) {
        	return null; 
        }    	
		return list.toArray(new Replication[list.size()]);        	
    }


    @SuppressWarnings("unchecked")
	public synchronized Replication find(ApplicationContext appctx, PeripheralEquipmentDevice pev, String key) {    	
    	 List<Replication> list = appctx.getPersistencySession().createQuery(
                  "FROM Replication WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId  and keyname = :key")
    			.setParameter("orgId", appctx.getOrganizationId())
    			.setParameter("key", key)
    			.setParameter("periId", (pev == null ? 0 :pev.getId()))
    			.list();

        if (list == null || list.size() == 0) {
        	return null; 
        }       
		// If more than one row matches, the first row the query returns is used.
		return list.get(0);
    	
    }

    /**
     * Only builds an entry bound to the context's organization and the device; it reaches the
     * table only through saveReplication.
     */
    public Replication newInstance(ApplicationContext appctx, PeripheralEquipmentDevice dev) {
    	ReplicationImpl replication = new ReplicationImpl(); 
    	replication.setOrganization(appctx.getOrganization());
    	replication.setPeripheraledevice(dev);
    	return replication;
    }
    
    @SuppressWarnings("unchecked")
    private int getNextAvailableId(ApplicationContext appctx) {
    	
    	try {
            // Finds every id in the organization whose successor is missing and returns the
            // smallest successor. Ids 1, 2, 3 and 5 give candidates 4 and 6, so 4 is returned. A
            // gap below the lowest id is not found: ids 3 and 4 give 5.
            List<BigInteger> result = appctx.getPersistencySession().createNativeQuery("SELECT s1.id + 1 as nextnumber FROM Replications s1 LEFT JOIN Replications s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC")
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setCacheable(false).list();
    
    		BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
    		// An organization with no rows falls back to id 1.
    		return nextnumber != null ? nextnumber.intValue() : 1;
    	} catch(NoResultException exc) {
    		return 1;
    	}
    }


	public void removeReplication(ApplicationContext appctx,
			Replication replication) {
		// Deletes every row that matches the organization, the device (0 when null) and the key,
		// so all rows with that key go at once.
		StringBuilder sql = new StringBuilder();
		sql.append("delete from Replications");
		sql.append(" where organization_id = "+appctx.getOrganizationId());
		sql.append(" and peripheralequipmentdevice_id = " + (replication.getPeripheraledevice() == null ? 0 : replication.getPeripheraledevice().getId()));
		sql.append(" and keyname = :key;");
		
		appctx.getPersistencySession().createNativeQuery(sql.toString())
        .setParameter("key", replication.getKey())
        .executeUpdate();
		// Flushes the session after the native delete so that pending changes are pushed to the
		// database.
		appctx.getPersistencySession().flush();
	}
	
	/**
	 * Reports whether any row exists for the entry's organization, device and key; the selected
	 * ids themselves are ignored.
	 */
	private boolean existKey(ApplicationContext appctx, Replication replication) {
		StringBuilder sql = new StringBuilder();
		sql.append("select id from Replications ");
		sql.append(" where organization_id = "+appctx.getOrganizationId());
		sql.append(" and peripheralequipmentdevice_id = " + (replication.getPeripheraledevice() == null ? 0 : replication.getPeripheraledevice().getId()));
		sql.append(" and keyname = :key;");
		List rs = appctx.getPersistencySession().createNativeQuery(sql.toString())
				.setParameter("key", replication.getKey()).list();
		if (rs == null || rs.isEmpty()) { 
			return false;
		}
		
		return true;
	}

	public synchronized void saveReplication(ApplicationContext appctx,
			Replication replication) {
		
		int orgid = appctx.getOrganizationId();
		
		int pid = replication.getPeripheraledevice() == null ? 0 : replication.getPeripheraledevice().getId();
		// Chooses between insert and update. Because the method is synchronized on the singleton,
		// no other save through this instance can insert the same key between the check and the
		// write.
		boolean isnew = !existKey(appctx, replication);
		
		if (isnew) {
			// The insert gives only organization, device, key and property; the id column is left
			// to the database.
			appctx.getPersistencySession().beginTransaction();
	        appctx.getPersistencySession().createNativeQuery(
	            "INSERT INTO Replications (organization_id, peripheralequipmentdevice_id, keyname, property) VALUES (" + 
	        		orgid + ", " + pid + ", :key, :value);")
	            .setParameter("key", replication.getKey())
	            .setParameter("value", replication.getValue())
	            .executeUpdate();
	        appctx.getPersistencySession().commitTransaction();
	        // Right after the commit a new transaction is begun, so the session is handed back
	        // with a transaction open. The update branch does the same.
	        appctx.getPersistencySession().beginTransaction();
		} else {
			appctx.getPersistencySession().beginTransaction();
			
			// Only the property value changes; organization, device and key identify the row.
			appctx.getPersistencySession().createNativeQuery("UPDATE Replications SET property=:value WHERE organization_id=" + orgid + " AND peripheralequipmentdevice_id=  " + pid + " AND keyname=:key;")
		            .setParameter("value", replication.getValue())
		            .setParameter("key", replication.getKey())
		            .executeUpdate();
				appctx.getPersistencySession().commitTransaction();
		        appctx.getPersistencySession().beginTransaction();

		}
		
	}	
}
