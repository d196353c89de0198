/*
 * Records connections of global ACF entries as rows of the GlobalAcfConnections table and reads,
 * updates, closes or deletes them. One shared instance serves all callers. Each method takes the
 * master persistency session and runs its work in a transaction of its own. In a finally block it
 * hands the session back to the application controller and clears it, so nothing is kept between
 * calls. A connection is addressed by its numeric id together with an organization id, and the id
 * returned by initializeConnection is the one the other methods take. Failures are mostly printed
 * or swallowed rather than thrown, and callers see them as null, 0 or no change.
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

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.hibernate.CacheMode;
import org.hibernate.HibernateException;

public final class GlobalAcfConnectionManagerImpl implements GlobalAcfConnectionManager {
	
	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance returns this
	 * one object without any locking.
	 */
	private static GlobalAcfConnectionManager instance = new GlobalAcfConnectionManagerImpl();
	
	private GlobalAcfConnectionManagerImpl() {
	}
	
	public static GlobalAcfConnectionManager getInstance() {
		return instance;
	}

	/**
	 * Returns null when the row cannot be loaded or reading its status throws HibernateException;
	 * the OKAY at the end is reached only if some other exception escapes the block.
	 */
	public GlobalAcfConnectionStatus getStatusOfConnection(ApplicationContext appctx, int connectionId) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		try {
			GlobalAcfConnectionImpl conn = null;

			try {
				AmadeusPK pk = new AmadeusPK();
				pk.setAmadeusId(connectionId);
				// The key pairs the connection id with the caller's organization, so the same id
				// stored under another organization does not match.
				pk.setAmadeusOrganizationId(appctx.getOrganizationId());
				conn = ps.load(GlobalAcfConnectionImpl.class, pk);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			GlobalAcfConnectionStatus status = null;
			if (conn != null) {
				try {
					status = conn.getStatus();
				} catch (HibernateException exc) {
				}
			}
			return status;
		} catch (Exception exc) {
		} finally {
			// Runs on every exit path, including the early return of the status above.
			if (ps != null) {
				ApplicationController.getInstance().closeMasterPersistencySession(ps);
				ps.clear();
			}
		}
		return GlobalAcfConnectionStatus.OKAY;
	}

	/**
	 * Shared source of new connection ids for all calls.
	 */
	private static Random rnd = new SecureRandom();
	
	/**
	 * Returns the new connection id; 0 is returned if the insert or its commit fails or the lookup
	 * of the stored ACF throws.
	 */
	public int initializeConnection(GlobalAcf globalAcf) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		try {
			// The row refers to the ACF as looked up by its code, so the stored id and
			// organization are used rather than those on the argument; if this lookup throws, the
			// outer catch leads to the final return of 0.
			GlobalAcf acf = AuthenticationManagerImpl.getInstance().getAcf(globalAcf.getCode());

			// insert a new connection row under a random id
			long time = System.currentTimeMillis();
			// Draws an id from 0 to 999999; for example 4217 becomes both the row id and the
			// return value, and opened and last_activity share one millisecond timestamp.
			int id = rnd.nextInt(1000000);
			try {
				ps.beginTransaction();
				ps.createNativeQuery("insert into GlobalAcfConnections (id, globalacf_id, organization_id, status, opened, last_activity) values (:id, :acf, :org, 'OKAY', :opened, :last)")
					.setParameter("id", id)
					.setParameter("acf", acf.getId())
					.setParameter("org", acf.getOrganizationId())
					.setParameter("opened", time)
					.setParameter("last", time)
					.setCacheMode(CacheMode.REFRESH)
					.executeUpdate();
				// A commit that reports false makes the method return 0 at once.
				if (!ps.commitTransaction())
					return 0;
			} catch (Exception exc) {
				exc.printStackTrace();
				// Rolls back the insert before the session is closed in the finally block.
				ps.rollbackTransaction();
				return 0;
			}
			return id;
		} catch (Exception exc) {
		} finally {
			if (ps != null) {
				ApplicationController.getInstance().closeMasterPersistencySession(ps);
				ps.clear();
			}
		}
		return 0;
	}

	/**
	 * A connection that cannot be loaded is skipped; a failure while saving is printed and rolled
	 * back, not passed on.
	 */
	public void setStatusOfConnection(ApplicationContext appctx, int connectionId, GlobalAcfConnectionStatus status) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		try {
			GlobalAcfConnectionImpl conn = null;
			try {
				AmadeusPK pk = new AmadeusPK();
				pk.setAmadeusId(connectionId);
				pk.setAmadeusOrganizationId(appctx.getOrganizationId());
				conn = ps.load(GlobalAcfConnectionImpl.class, pk);
			} catch (HibernateException exc) {
				exc.printStackTrace();
			}
			// The status change and the save share one transaction; an exception from either
			// reaches the outer catch, which prints it and rolls back.
			if (conn != null) {
				conn.setStatus(status);
				ps.beginTransaction();
				ps.save(conn);
				ps.commitTransaction();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			ps.rollbackTransaction();
		} finally {
			if (ps != null) {
				ApplicationController.getInstance().closeMasterPersistencySession(ps);
				ps.clear();
			}
		}
	}
	
	public void terminateConnection(int connectionId, GlobalAcf acf) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		try {
			GlobalAcfConnectionImpl conn = null;
			try {
				AmadeusPK pk = new AmadeusPK();
				pk.setAmadeusId(connectionId);
				// Unlike the other lookups, the organization comes from the ACF's organization
				// object; a NullPointerException here is not a HibernateException and falls
				// through to the silent outer catch.
				pk.setAmadeusOrganizationId(acf.getOrganization().getId());
				conn = ps.load(GlobalAcfConnectionImpl.class, pk);
			} catch (HibernateException exc) {
				exc.printStackTrace();
			}
			if (conn != null) {
				try {
					ps.beginTransaction();
					try {
						ps.remove(conn);
					} catch (HibernateException exc) {
						// A failed remove is only logged at info level, and the transaction is
						// still committed.
						ApplicationController.getInstance().getEasyLogger().info("GlobalAcfConnectionManager", exc.getMessage(), null);
					}
					ps.commitTransaction();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		} catch (Exception exc) {
		} finally {
			if (ps != null) {
				ApplicationController.getInstance().closeMasterPersistencySession(ps);
				ps.clear();
			}
		}
	}
	
	public void invalidateOtherConnections(int connectionId, GlobalAcf acf) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		try {
			try {
				ps.beginTransaction();
				// Every other connection of the ACF in that organization gets status CLOSE while
				// the given one keeps its status, and the rows stay in the table; with connections
				// 5, 8 and 12 and id 8, only 5 and 12 change.
				ps.createNativeQuery("update GlobalAcfConnections set status = 'CLOSE' where globalacf_id = :globalAcf and id <> :id and organization_id = :orgId")
					.setParameter("globalAcf", acf.getId())
					.setParameter("id", connectionId)
					.setParameter("orgId", acf.getOrganizationId())
					.setCacheMode(CacheMode.REFRESH)
					.executeUpdate();
				ps.commitTransaction();
			} catch (Exception exc) {
				// On failure the update is rolled back and nothing is reported to the caller.
				ps.rollbackTransaction();
			}
		} catch (Exception exc) {
		} finally {
			if (ps != null) {
				ApplicationController.getInstance().closeMasterPersistencySession(ps);
				ps.clear();
			}
		}
	}
	
	public void closeConnections(GlobalAcf acf) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		try {
			try {
				ps.beginTransaction();
				// Same as invalidateOtherConnections without the id exclusion: every connection of
				// the ACF in that organization becomes CLOSE.
				ps.createNativeQuery("update GlobalAcfConnections set status = 'CLOSE' where globalacf_id = :globalAcf and organization_id = :orgId")
					.setParameter("globalAcf", acf.getId())
					.setParameter("orgId", acf.getOrganizationId())
					.setCacheMode(CacheMode.REFRESH)
					.executeUpdate();
				ps.commitTransaction();
			} catch (Exception exc) {
				ps.rollbackTransaction();
			}
		} catch (Exception exc) {
		} finally {
			if (ps != null) {
				ApplicationController.getInstance().closeMasterPersistencySession(ps);
				ps.clear();
			}
		}
	}
	
	public void cleanUpAllConnections() {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

		try {
			// clean up all connections
			try {
				ps.beginTransaction();
				// Both statements use entity names through createQuery and have no where clause,
				// so every ACF in every organization is marked offline and every connection row is
				// deleted; they share one transaction, so a failure in either rolls both back.
				ps.createQuery("update GlobalAcf set online = 0, ip_addr = null")
					.setCacheMode(CacheMode.REFRESH)
					.executeUpdate();
				ps.createQuery("delete GlobalAcfConnection")
					.executeUpdate();
				ps.commitTransaction();
			} catch (Exception exc) {
				ps.rollbackTransaction();
			}
		} catch (Exception exc) {
		} finally {
			if (ps != null) {
				ApplicationController.getInstance().closeMasterPersistencySession(ps);
				ps.clear();
			}
		}

	}

	public void cleanUpAllConnectionsForAcf(GlobalAcf acf) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

		try {
			// clean up all connections of this acf
			try {
				ps.beginTransaction();
				// Native SQL against the GlobalAcfs table for this one ACF in its organization,
				// followed by an entity-level delete; one transaction covers both.
				ps.createNativeQuery("update GlobalAcfs set online = 0, ip_addr = null where id = :id and organization_id = :organizationId")
					.setParameter("id", acf.getId())
					.setParameter("organizationId", acf.getOrganization().getId())
					.setCacheMode(CacheMode.REFRESH)
					.executeUpdate();
				// The delete matches on the ACF id alone, so connection rows with that ACF id are
				// removed whatever their organization.
				ps.createQuery("delete GlobalAcfConnection where globalacf_id = :globalAcfId")
					.setParameter("globalAcfId", acf.getId())
					.setCacheMode(CacheMode.REFRESH)
					.executeUpdate();
				ps.commitTransaction();
			} catch (Exception exc) {
				ps.rollbackTransaction();
			}
		} catch (Exception exc) {
		} finally {
			if (ps != null) {
				ApplicationController.getInstance().closeMasterPersistencySession(ps);
				ps.clear();
			}
		}
	}

	public boolean hasOpenConnections(Organization organization) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		try {
			// check for open connections of that organization
			List<?> ids = ps.createNativeQuery("SELECT id FROM GlobalAcfConnections WHERE organization_id = :organizationId")
				.setParameter("organizationId", organization.getId()).list();
			return !ids.isEmpty();
		} catch (HibernateException exc) {
			// A query failure answers true; exceptions other than HibernateException are not
			// caught and reach the caller after the finally block runs.
			return true;
		} finally {
			if (ps != null) {
				ApplicationController.getInstance().closeMasterPersistencySession(ps);
				ps.clear();
			}
		}
	}

}
