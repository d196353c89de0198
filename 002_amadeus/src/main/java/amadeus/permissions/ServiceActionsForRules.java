/*
 * Ties one service action and one access mode to a service rule within an organization;
 * makeServiceRule builds such a link from these four values.
 */
package amadeus.permissions;

public interface ServiceActionsForRules {
	public ServiceActionsForRules makeServiceRule(int organizationId, ServiceAction serviceAction,
			ServiceAccessMode serviceAccessMode, ServicePermissionRule servicePermRule);
	public int getId();
	public int getOrganizationId();
	public ServicePermissionRule getServicePermissionRule();
	public ServiceAccessMode getServiceAccessMode();
	public ServiceAction getServiceAction();
}
