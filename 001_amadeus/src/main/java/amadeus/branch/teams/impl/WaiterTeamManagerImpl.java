/*
 * Manages the lifecycle of waiter teams: at most one open instance per team, and the open
 * memberships of waiters in it, where open means the closed column is null. Entering a team opens
 * an AUTO instance if none is open and then adds a membership. Leaving closes the membership and,
 * for AUTO instances, closes the instance when the open-membership query finds exactly one row.
 * MANUAL instances come from openTeam and close only through closeTeam. Every query filters by the
 * context's organization id, and the single shared manager holds no state of its own.
 */
package amadeus.branch.teams.impl;

import amadeus.branch.Waiter;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.WaiterTeamInstance;
import amadeus.branch.teams.WaiterTeamInstanceType;
import amadeus.branch.teams.WaiterTeamManager;
import amadeus.branch.teams.WaiterTeamMembership;
import amadeus.branch.teams.WaiterTeamRole;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class WaiterTeamManagerImpl implements WaiterTeamManager {
	
	private static WaiterTeamManager instance = new WaiterTeamManagerImpl();
	private WaiterTeamManagerImpl() {
		
	}
	
	public static WaiterTeamManager getInstance() {
		return instance;
	}

	/**
	 * If several open instances exist for the team, the first row the query returns wins; null
	 * means the team is not open.
	 */
	@Override
	public WaiterTeamInstance getActiveInstance(ApplicationContext appctx, WaiterTeam team) {
		@SuppressWarnings("unchecked")
		final List<WaiterTeamInstance> list = appctx.getPersistencySession()
			.createQuery("FROM WaiterTeamInstance WHERE organization_id = :orgId AND team_id = :teamId AND closed IS NULL")
			.setParameter("orgId", appctx.getOrganizationId())
			.setParameter("teamId", team.getId()).list();
		if(list.size() > 0)
			return list.get(0);
		return null;
	}

	@Override
	public WaiterTeamInstance makeActiveInstance(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
		return makeActiveInstance(appctx, team, waiter, WaiterTeamInstanceType.AUTO);
	}
	
	@Override
	public WaiterTeamInstance makeActiveInstance(ApplicationContext appctx, WaiterTeam team, Waiter waiter, WaiterTeamInstanceType type) {
		// Returns an already open instance as it is, so the type argument applies only to newly
		// created ones.
		WaiterTeamInstanceImpl instance = (WaiterTeamInstanceImpl) getActiveInstance(appctx, team);
		if(instance != null)
			return instance;
		instance = new WaiterTeamInstanceImpl();
		instance.setOrganization(appctx.getOrganization());
		instance.setTeam(team);
		instance.setType(type);
		instance.setOpeningTime(new Date());
		instance.setOpeningWaiter(waiter);
		// The opening person comes from the waiter in this context, so waiter must not be null.
		instance.setOpeningPerson(waiter.getPerson(appctx));
		appctx.getPersistencySession().save(instance);
		// Flush sends the insert now rather than at commit.
		appctx.getPersistencySession().flush();
		return instance;
	}
	
	@Override
	public WaiterTeamMembership enterTeam(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
		WaiterTeamInstance instance = getActiveInstance(appctx, team);
		if(instance == null) {
			// The new instance is created in its own transaction. A running transaction is
			// committed first, which also commits the caller's pending work. A fresh one is begun
			// afterwards, so the caller still has an open transaction.
			boolean isInTx = appctx.getPersistencySession().isTransactionActive();
			if(isInTx)
				appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().beginTransaction();
			instance = makeActiveInstance(appctx, team, waiter);
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			if(isInTx)
				appctx.getPersistencySession().beginTransaction();
		}
		
		// An existing open membership is returned unchanged, so entering twice adds no second row.
		WaiterTeamMembership membership = getActiveMembership(appctx, instance, waiter);
		if(membership == null) {
			membership = makeActiveMembership(appctx, instance, waiter);
		}
		return membership;
	}

	@Override
	public WaiterTeamMembership leaveTeam(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
		WaiterTeamInstance instance = getActiveInstance(appctx, team);
		if(instance == null)
			return null;
		
		// Returns null without changes when the team is not open or the waiter has no open
		// membership in it.
		WaiterTeamMembership membership = getActiveMembership(appctx, instance, waiter);
		if(membership == null)
			return null;
		
		if(!terminateMembership(appctx, membership))
			return membership;
		
		// Only AUTO instances close on their own. The native query lists the ids of the instance's
		// open memberships.
		if(instance.getType() == WaiterTeamInstanceType.AUTO) {
			final List<?> members = appctx.getPersistencySession()
				.createNativeQuery("SELECT id FROM WaiterTeamMemberships WHERE organization_id = :orgId AND instance_id = :instanceId AND closed IS NULL")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("instanceId", instance.getId()).list();
			// Exactly one row closes the instance; zero rows, or two or more, leave it open.
			if(members != null && members.size() == 1) {
				closeTeam(appctx, instance, waiter);
			}
		}
		
		return membership;
	}

	@Override
	public WaiterTeamInstance openTeam(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
		// Creates a MANUAL instance, or returns the already open one, whatever its type.
		return makeActiveInstance(appctx, team, waiter, WaiterTeamInstanceType.MANUAL);
	}
	
	@Override
	public WaiterTeamInstance closeTeam(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
		// Returns the instance it closed, or null when the team had none open.
		WaiterTeamInstance instance = getActiveInstance(appctx, team);
		if(instance != null)
			closeTeam(appctx, instance, waiter);
		return instance;
	}
	
	@Override
	public boolean closeTeam(ApplicationContext appctx, WaiterTeamInstance instance, Waiter waiter) {
		// Sets the closing time, waiter and person, then saves without flushing; the result is
		// always true.
		instance.setClosingTime(new Date());
		instance.setClosingWaiter(waiter);
		instance.setClosingPerson(waiter.getPerson(appctx));
		appctx.getPersistencySession().save(instance);
		return true;
	}

	@Override
	public WaiterTeamMembership getActiveMembership(ApplicationContext appctx, WaiterTeamInstance instance, Waiter waiter) {
		@SuppressWarnings("unchecked")
		final List<WaiterTeamMembership> list = appctx.getPersistencySession()
			.createQuery("FROM WaiterTeamMembership WHERE organization_id = :orgId AND instance_id = :instanceId AND waiter_id = :waiterId AND closed IS NULL")
			.setParameter("orgId", appctx.getOrganizationId())
			.setParameter("instanceId", instance.getId())
			.setParameter("waiterId", waiter.getId())
			.list();
		if(list.size() > 0)
			return list.get(0);
		return null;
	}
	
	@Override
	public WaiterTeamMembership makeActiveMembership(ApplicationContext appctx, WaiterTeamInstance instance, Waiter waiter) {
		// Idempotent like makeActiveInstance; a new membership starts with no role.
		WaiterTeamMembershipImpl membership = (WaiterTeamMembershipImpl) getActiveMembership(appctx, instance, waiter);
		if(membership != null)
			return membership;
		membership = new WaiterTeamMembershipImpl();
		membership.setOrganization(appctx.getOrganization());
		membership.setWaiter(waiter);
		membership.setPerson(waiter.getPerson(appctx));
		membership.setInstance(instance);
		membership.setOpeningTime(new Date());
		appctx.getPersistencySession().save(membership);
		appctx.getPersistencySession().flush();
		return membership;
	}
	
	@Override
	public boolean setTeamRole(ApplicationContext appctx, WaiterTeamMembership membership, WaiterTeamRole role) {
		membership.setRole(role);
		appctx.getPersistencySession().save(membership);
		return true;
	}
	
	@Override
	public boolean terminateMembership(ApplicationContext appctx, WaiterTeamMembership membership) {
		// Only the closing time is set; the result is always true.
		membership.setClosingTime(new Date());
		appctx.getPersistencySession().save(membership);
		return true;
	}
	
	@Override
	public Waiter[] getTeamMembers(ApplicationContext appctx, WaiterTeam team) {
		final List<Waiter> waiters = new ArrayList<>();
		// With no open instance the result is an empty array, never null.
		final WaiterTeamInstance instance = getActiveInstance(appctx, team);
		if(instance != null) {
			@SuppressWarnings("unchecked")
			final List<WaiterTeamMembership> list = appctx.getPersistencySession()
				.createQuery("FROM WaiterTeamMembership WHERE organization_id = :orgId AND instance_id = :instanceId AND closed IS NULL")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("instanceId", instance.getId())
				.setCacheable(true)
				.list();
			for(WaiterTeamMembership m : list) {
				waiters.add(m.getWaiter());
			}
		}
		return waiters.toArray(new Waiter[waiters.size()]);
	}
	
	@Override
	public WaiterTeamMembership[] getMemberInfo(ApplicationContext appctx, WaiterTeam team) {
		final List<WaiterTeamMembership> info = new ArrayList<>();
		final WaiterTeamInstance instance = getActiveInstance(appctx, team);
		if(instance != null) {
			@SuppressWarnings("unchecked")
			final List<WaiterTeamMembership> list = appctx.getPersistencySession()
				.createQuery("FROM WaiterTeamMembership WHERE organization_id = :orgId AND instance_id = :instanceId ORDER BY opened")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("instanceId", instance.getId())
				.setCacheable(true)
				.list();
			for(WaiterTeamMembership m : list) {
				info.add(m);
			}
		}
		return info.toArray(new WaiterTeamMembership[info.size()]);
	}

}
