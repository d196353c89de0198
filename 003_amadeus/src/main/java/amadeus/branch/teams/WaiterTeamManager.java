/*
 * Declares the business operations on waiter teams. They cover finding or making a team's active
 * instance, opening and closing teams, and entering, leaving or ending memberships and setting
 * their roles. Every operation takes an ApplicationContext first. closeTeam is overloaded: given a
 * team it returns an instance, and given an instance it returns a boolean. makeActiveInstance also
 * has a variant that takes an explicit WaiterTeamInstanceType.
 */
package amadeus.branch.teams;

import amadeus.branch.Waiter;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface WaiterTeamManager extends BusinessService {

    public WaiterTeamInstance getActiveInstance(ApplicationContext context, WaiterTeam team);

    public WaiterTeamInstance makeActiveInstance(ApplicationContext context, WaiterTeam team, Waiter waiter);

    public WaiterTeamInstance makeActiveInstance(ApplicationContext context, WaiterTeam team, Waiter waiter, WaiterTeamInstanceType type);

    public WaiterTeamMembership enterTeam(ApplicationContext context, WaiterTeam team, Waiter waiter);

    public WaiterTeamMembership leaveTeam(ApplicationContext context, WaiterTeam team, Waiter waiter);

    public WaiterTeamInstance openTeam(ApplicationContext context, WaiterTeam team, Waiter waiter);

    public WaiterTeamInstance closeTeam(ApplicationContext context, WaiterTeam team, Waiter waiter);

    public boolean closeTeam(ApplicationContext context, WaiterTeamInstance instance, Waiter waiter);

    public WaiterTeamMembership getActiveMembership(ApplicationContext context, WaiterTeamInstance instance, Waiter waiter);

    public WaiterTeamMembership makeActiveMembership(ApplicationContext context, WaiterTeamInstance instance, Waiter waiter);

    public boolean setTeamRole(ApplicationContext context, WaiterTeamMembership membership, WaiterTeamRole role);

    public boolean terminateMembership(ApplicationContext context, WaiterTeamMembership membership);

    /**
     * getTeamMembers returns bare waiters, while getMemberInfo returns the membership records for
     * the same team.
     */
    public Waiter[] getTeamMembers(ApplicationContext context, WaiterTeam team);

    public WaiterTeamMembership[] getMemberInfo(ApplicationContext context, WaiterTeam team);

}
