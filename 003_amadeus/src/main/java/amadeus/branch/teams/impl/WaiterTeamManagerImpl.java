/*
 * Manages a team's open instance and the waiters' memberships in it. Both are stored through the
 * session from the ApplicationContext, and every query is scoped by the context's organization id.
 * A team counts as open while an instance row has a null closed column, and a membership stays
 * active the same way until closed is set. enterTeam creates the instance on demand in a
 * transaction of its own and then adds the membership. leaveTeam closes the membership and may
 * then close an AUTO instance. openTeam creates a MANUAL instance, and the read methods list
 * members of whichever instance getActiveInstance finds.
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

    /**
     * A single shared instance holds no per-call state, so callers reach it through getInstance
     * rather than the private constructor.
     */
    private static WaiterTeamManager instance = new WaiterTeamManagerImpl();
    private WaiterTeamManagerImpl() {}
    public static WaiterTeamManager getInstance() { return instance; }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#getActiveInstance(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeam)
     */
    public WaiterTeamInstance getActiveInstance(ApplicationContext appctx, WaiterTeam team) {
        // Returns the first open instance of the team in this organization, or null when there is
        // none. The query has no ORDER BY, so if several are open, which one comes first is left
        // to the database.
        List<WaiterTeamInstance> list = appctx.getPersistencySession().createQuery(
                "FROM WaiterTeamInstance WHERE organization_id = :orgId AND team_id = :teamId AND closed IS NULL")
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("teamId", team.getId())
                .list();
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#makeActiveInstance(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeam, amadeus.branch.Waiter)
     */
    public WaiterTeamInstance makeActiveInstance(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
        return makeActiveInstance(appctx, team, waiter, WaiterTeamInstanceType.AUTO);
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#makeActiveInstance(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeam, amadeus.branch.Waiter, amadeus.branch.teams.WaiterTeamInstanceType)
     */
    public WaiterTeamInstance makeActiveInstance(ApplicationContext appctx, WaiterTeam team, Waiter waiter, WaiterTeamInstanceType type) {
        // The cast assumes the stored instance is a WaiterTeamInstanceImpl. An existing open
        // instance is returned as is, whatever its type, so openTeam on a team with an open AUTO
        // instance returns that AUTO instance.
        WaiterTeamInstanceImpl instance = (WaiterTeamInstanceImpl) getActiveInstance(appctx, team);
        if (instance != null) {
            return instance;
        }

        instance = new WaiterTeamInstanceImpl();

        // Both the opening waiter and the person resolved from it are recorded, so waiter must be
        // non-null because getPerson is called on it.
        instance.setOrganization(appctx.getOrganization());
        instance.setTeam(team);
        instance.setType(type);
        instance.setOpeningTime(new Date());
        instance.setOpeningWaiter(waiter);
        instance.setOpeningPerson(waiter.getPerson(appctx));

        // Flushing at once writes the row, so later queries in the same session, such as
        // getActiveInstance, see the new open instance.
        appctx.getPersistencySession().save(instance);
        appctx.getPersistencySession().flush();

        return instance;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#enterTeam(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeam, amadeus.branch.Waiter)
     */
    public WaiterTeamMembership enterTeam(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
        WaiterTeamInstance instance = getActiveInstance(appctx, team);
        if (instance == null) {
            // When the caller already has a transaction open, it is committed first, which also
            // commits any work the caller has done in it so far. The instance is then created and
            // committed in a transaction of its own.
            boolean isInTx = appctx.getPersistencySession().isTransactionActive();
            if (isInTx) {
                // Commit once to end subtran
                appctx.getPersistencySession().commitTransaction();
            }
            appctx.getPersistencySession().beginTransaction();
            instance = makeActiveInstance(appctx, team, waiter);
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            // A new transaction is begun so the caller still finds one active, as it did on entry;
            // when none was open on entry, none is left open.
            if (isInTx) {
                // Begin subtran to adapt to current state of tx and initiate state
                appctx.getPersistencySession().beginTransaction();
            }
        }
        // Entering a team the waiter already belongs to returns the existing open membership, so
        // repeated calls create no duplicates.
        WaiterTeamMembership membership = getActiveMembership(appctx, instance, waiter);
        if (membership == null) {
            membership = makeActiveMembership(appctx, instance, waiter);
        }
        return membership;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#leaveTeam(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeam, amadeus.branch.Waiter)
     */
    public WaiterTeamMembership leaveTeam(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
        // Returns null when the team has no open instance or the waiter has no open membership in
        // it; otherwise the returned membership carries its closing time.
        WaiterTeamInstance instance = getActiveInstance(appctx, team);
        if (instance == null) {
            return null;
        }
        WaiterTeamMembership membership = getActiveMembership(appctx, instance, waiter);
        if (membership == null) {
            return null;
        }
        // A false result returns the membership without looking at the instance.
        if (!terminateMembership(appctx, membership)) {
            return membership;
        }
        // Only AUTO instances are closed here; a MANUAL instance from openTeam stays open after
        // its members leave.
        if (instance.getType() == WaiterTeamInstanceType.AUTO) {
            // If this is an AUTO-SPAWNED instance, check if just this member exists and close if true
            List<?> members = appctx.getPersistencySession().createNativeQuery(
                    "SELECT id FROM WaiterTeamMemberships WHERE organization_id = :orgId AND instance_id = :instanceId AND closed IS NULL")
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("instanceId", instance.getId())
                    .list();
            // The instance is closed only when the query returns exactly one open membership row;
            // with zero rows, or two or more, it stays open.
            if (members != null && members.size() == 1) {
                closeTeam(appctx, instance, waiter);
            }
        }
        return membership;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#openTeam(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeam, amadeus.branch.Waiter)
     */
    public WaiterTeamInstance openTeam(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
        return makeActiveInstance(appctx, team, waiter, WaiterTeamInstanceType.MANUAL);
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#closeTeam(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeam, amadeus.branch.Waiter)
     */
    public WaiterTeamInstance closeTeam(ApplicationContext appctx, WaiterTeam team, Waiter waiter) {
        // Returns null without changes when no instance is open, otherwise the instance that was
        // just marked closed.
        WaiterTeamInstance instance = getActiveInstance(appctx, team);
        if (instance != null) {
            closeTeam(appctx, instance, waiter);
        }
        return instance;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#closeTeam(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeamInstance, amadeus.branch.Waiter)
     */
    public boolean closeTeam(ApplicationContext appctx, WaiterTeamInstance instance, Waiter waiter) {
        // Sets the closing time, waiter and person, then saves without a flush, so the row is
        // written when the session next flushes or commits. The instance's memberships are left as
        // they are, and the result is always true.
        instance.setClosingTime(new Date());
        instance.setClosingWaiter(waiter);
        instance.setClosingPerson(waiter.getPerson(appctx));
        appctx.getPersistencySession().save(instance);
        return true;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#getActiveMembership(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeamInstance, amadeus.branch.Waiter)
     */
    public WaiterTeamMembership getActiveMembership(ApplicationContext appctx, WaiterTeamInstance instance, Waiter waiter) {
        // Looks up the waiter's open membership in the given instance and returns the first match,
        // or null when there is none.
        List<WaiterTeamMembership> list = appctx.getPersistencySession().createQuery(
                "FROM WaiterTeamMembership WHERE organization_id = :orgId AND instance_id = :instanceId AND waiter_id = :waiterId AND closed IS NULL")
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("instanceId", instance.getId())
                .setParameter("waiterId", waiter.getId())
                .list();
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#makeActiveMembership(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeamInstance, amadeus.branch.Waiter)
     */
    public WaiterTeamMembership makeActiveMembership(ApplicationContext appctx, WaiterTeamInstance instance, Waiter waiter) {
        // Check if already exists and return if yes
        WaiterTeamMembershipImpl membership = (WaiterTeamMembershipImpl) getActiveMembership(appctx, instance, waiter);
        if (membership != null) {
            return membership;
        }

        // The new membership keeps the Integer.MIN_VALUE id set by its constructor, the value
        // WaiterTeamMembershipOnSaveInterceptor looks for when it assigns a fresh id.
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

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#setTeamRole(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeamMembership, amadeus.branch.teams.WaiterTeamRole)
     */
    public boolean setTeamRole(ApplicationContext appctx, WaiterTeamMembership membership, WaiterTeamRole role) {
        // Saves the role change without a flush; a null role clears teamrole_id through setRole.
        // Always returns true.
        membership.setRole(role);
        appctx.getPersistencySession().save(membership);
        return true;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#terminateMembership(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeamMembership)
     */
    public boolean terminateMembership(ApplicationContext appctx, WaiterTeamMembership membership) {
        // Closing a membership only sets its closed time and keeps the row, so getMemberInfo still
        // lists it while getTeamMembers does not.
        membership.setClosingTime(new Date());
        appctx.getPersistencySession().save(membership);
        return true;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#getTeamMembers(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeam)
     */
    public Waiter[] getTeamMembers(ApplicationContext appctx, WaiterTeam team) {
        List<Waiter> waiters = new ArrayList<Waiter>();
        WaiterTeamInstance instance = getActiveInstance(appctx, team);
        if (instance != null) {
            // Only memberships with a null closed column count, so members who left are excluded.
            // Without an open instance the result is an empty array, and the query is marked
            // cacheable for Hibernate's query cache.
            List<WaiterTeamMembership> list = appctx.getPersistencySession().createQuery("FROM WaiterTeamMembership WHERE organization_id = :orgId AND instance_id = :instanceId AND closed IS NULL")
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("instanceId", instance.getId())
                    .setCacheable(true)
                    .list();
            for (WaiterTeamMembership m : list) {
                waiters.add(m.getWaiter());
            }
        }
        return waiters.toArray(new Waiter[waiters.size()]);
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamManager#getMemberInfo(amadeus.common.ApplicationContext, amadeus.branch.teams.WaiterTeam)
     */
    public WaiterTeamMembership[] getMemberInfo(ApplicationContext appctx, WaiterTeam team) {
        List<WaiterTeamMembership> info = new ArrayList<WaiterTeamMembership>();
        WaiterTeamInstance instance = getActiveInstance(appctx, team);
        if (instance != null) {
            // Unlike getTeamMembers, closed memberships are included and ordered by opening time,
            // which gives the open instance's full membership history.
            List<WaiterTeamMembership> list = appctx.getPersistencySession().createQuery("FROM WaiterTeamMembership WHERE organization_id = :orgId AND instance_id = :instanceId ORDER BY opened")
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("instanceId", instance.getId())
                    .setCacheable(true)
                    .list();
            for (WaiterTeamMembership m : list) {
                info.add(m);
            }
        }
        return info.toArray(new WaiterTeamMembership[info.size()]);
    }

}
