/*
 * Persists one link between a service permission rule, a service action and the access mode
 * granted for it, keyed by an embedded id that carries the organization. Instances are built
 * through makeServiceRule, which copies both the rule and its id so the writable column and the
 * read-only association agree. Equality and hashing look only at the access mode and the rule.
 */
package amadeus.permissions.impl;

import amadeus.common.impl.AmadeusPK;
import amadeus.permissions.ServiceAccessMode;
import amadeus.permissions.ServiceAction;
import amadeus.permissions.ServiceActionsForRules;
import amadeus.permissions.ServicePermissionRule;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity(name = "ServiceActionsForRule")
@Table(name = "ServiceActionsForRules")
public class ServiceActionsForRulesImpl implements ServiceActionsForRules
{
	/**
	 * Created with the object so the organization id can be set before the entity is saved.
	 */
	@EmbeddedId
	private AmadeusPK pk = new AmadeusPK();

	@OneToOne(fetch = FetchType.LAZY, targetEntity = ServiceActionImpl.class)
	@JoinColumn(name = "servicepermissionsubjectactions_id", referencedColumnName = "id")
	private ServiceAction serviceaction;

	@Column(name = "serviceaccessmode", nullable = false)
	private ServiceAccessMode accessmode;

	/**
	 * This is the column actually written; the rule association below maps it read-only.
	 */
	@Column(name = "servicepermissionrule_id", nullable = true)
	private int servicePermissionRuleId;

    /**
     * CascadeType.ALL means persisting or deleting this link also persists or deletes the rule it
     * points to.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity = ServicePermissionRuleImpl.class)
    @JoinColumns(
    { @JoinColumn(name = "servicepermissionrule_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private ServicePermissionRule servicePermissionRule;


	public int getId()
	{
		return pk.getId();
	}

	public ServiceAction getServiceAction()
	{
		return serviceaction;
	}

	public ServicePermissionRule getServicePermissionRule()
	{
		return servicePermissionRule;
	}

	public ServiceAccessMode getServiceAccessMode()
	{
		return accessmode;
	}

	/**
	 * Works as a factory: the receiver's own fields are neither read nor changed, and a fresh
	 * instance is returned.
	 */
	public ServiceActionsForRules makeServiceRule(int organizationId, ServiceAction serviceAction, ServiceAccessMode accessMode, ServicePermissionRule servicePermissionRule)
	{
		ServiceActionsForRulesImpl newObject = new ServiceActionsForRulesImpl();
		newObject.setOrganizationId(organizationId);
		newObject.servicePermissionRule = servicePermissionRule;
		newObject.servicePermissionRuleId = servicePermissionRule.getId();
		newObject.accessmode = accessMode;
		newObject.serviceaction = serviceAction;
		return newObject;
	}

	@Override
	public int getOrganizationId()
	{
		return this.pk.getAmadeusOrganizationId();
	}

	public void setOrganizationId(int organizationId)
	{
		this.pk.setAmadeusOrganizationId(organizationId);
	}

	/**
	 * The action and key are left out, so two links with the same rule and mode but different
	 * actions are equal and hash alike.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accessmode == null) ? 0 : accessmode.hashCode());
		result = prime * result + ((servicePermissionRule == null) ? 0 : servicePermissionRule.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceActionsForRulesImpl other = (ServiceActionsForRulesImpl) obj;
		if (accessmode == null)
		{
			if (other.accessmode != null)
				return false;
		}
		else if (!accessmode.equals(other.accessmode))
			return false;
		if (servicePermissionRule == null)
		{
			if (other.servicePermissionRule != null)
				return false;
		}
		else if (!servicePermissionRule.equals(other.servicePermissionRule))
			return false;
		return true;
	}

}
