/*
 * Persists a permission that belongs to a group and owns two lazily loaded, fully cascaded rule
 * lists, one for service rules and one for object rules. Rules are added and removed by routing on
 * their concrete class to the matching list, and any other rule type is rejected with
 * AmadeusConfigurationException. New rules are built by the PermissionRuleManager business service
 * and must then be added explicitly. Equality and hashing extend the inherited domain-object
 * comparison with the group id and group.
 */
package amadeus.permissions.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.permissions.Group;
import amadeus.permissions.Permission;
import amadeus.permissions.PermissionRule;
import amadeus.permissions.PermissionSubject;
import amadeus.permissions.mgr.PermissionRuleManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Permissions {@link PermissionImpl}
 *
 * Map object to table
 *
 */
@Entity(name = "Permission")
@Table(name = "Permissions")
@Proxy(lazy = false)
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class PermissionImpl extends AbstractDomainObject implements Permission
{

	private static final long serialVersionUID = 1L;

	/**
	 * The writable foreign key; the group association below maps the same column read-only, so
	 * this value is what gets saved.
	 */
	@Column(name = "group_id", nullable = false)
	private int groupId;

	/**
	 * Joined on both group id and organization id, so the group is matched within the same
	 * organization as this permission.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = GroupImpl.class)
	@JoinColumns(
	{ @JoinColumn(name = "group_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Group group = null;

	/**
	 * The join columns are not writable from this side, so a rule's own permission and
	 * organization ids decide which permission it belongs to when saved.
	 */
	@OneToMany(cascade =
	{ CascadeType.ALL }, fetch = FetchType.LAZY, targetEntity = ObjectPermissionRuleImpl.class)
	@JoinColumns(
	{ @JoinColumn(name = "permission_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private List<PermissionRule> objectrules = null;

	@OneToMany(cascade =
	{ CascadeType.ALL }, fetch = FetchType.LAZY, targetEntity = ServicePermissionRuleImpl.class)
	@JoinColumns(
	{ @JoinColumn(name = "permission_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private List<PermissionRule> servicerules = null;

	public PermissionImpl()
	{
	}

	@Override
	public Group getGroup()
	{
		return this.group;
	}

	@Override
	public void setGroup(Group group)
	{
		// Sets the id first because only groupId is written; passing null throws
		// NullPointerException.
		this.groupId = group.getId();
		this.group = group;
	}

	/**
	 * Service rules come first, then object rules; a list not yet created is skipped.
	 */
	@Override
	public PermissionRule[] getPermissionRules(ApplicationContext appctx)
	{
		List<PermissionRule> tmp = new ArrayList<PermissionRule>();
		if (servicerules != null)
		{
			tmp.addAll(servicerules);
		}
		if (this.objectrules != null)
		{
			tmp.addAll(this.objectrules);
		}
		return tmp.toArray(new PermissionRule[tmp.size()]);
	}

	@Override
	public void addPermissionRule(ApplicationContext appctx, PermissionRule rule)
	{
		// Lists are created on first add, since they stay null until something is added or loaded.
		if (rule instanceof ServicePermissionRuleImpl)
		{
			if (servicerules == null)
			{
				servicerules = new ArrayList<PermissionRule>();
			}
			servicerules.add(rule);
		}
		else if (rule instanceof ObjectPermissionRuleImpl)
		{
			if (objectrules == null)
			{
				objectrules = new ArrayList<PermissionRule>();
			}
			this.objectrules.add(rule);
		}
		else
		{
			throw new AmadeusConfigurationException("Cannot add rule " + rule.toString());
		}
	}

	@Override
	public void removePermissionRule(ApplicationContext appctx, PermissionRule rule)
	{
		if (rule instanceof ServicePermissionRuleImpl)
		{
			this.servicerules.remove(rule);
		}
		else if (rule instanceof ObjectPermissionRuleImpl)
		{
			this.objectrules.remove(rule);
		}
		else
		{
			throw new AmadeusConfigurationException("Cannot add rule " + rule.toString());
		}
	}

	public PermissionRule makePermissionRule(ApplicationContext appctx, PermissionSubject subject)
	{
		// Builds a rule for the subject and this permission via the business service looked up by
		// name; the result is not added to either list.
		PermissionRuleManager mgr = (PermissionRuleManager) ApplicationController.getInstance().getBusinessService(appctx, "PermissionRuleManager");

		return mgr.newInstance(appctx, subject, this);

	}

	public String toString()
	{
		// Calls getGroup, so the text embeds the group's own toString, or null when no group is
		// set.
		return MessageFormat.format("Permission (id={0}, number={1}, name={2}, group={3})", this.getId(), this.getNumber(), this.getName(), this.getGroup());
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so equal permissions hash alike; HashCodeBuilder
		// requires both constructor numbers to be odd, as its seed and multiplier.
		return new HashCodeBuilder(-2053241087, -880483345).appendSuper(super.hashCode()).append(this.groupId).append(this.group).toHashCode();
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof PermissionImpl))
		{
			return false;
		}
		PermissionImpl rhs = (PermissionImpl) object;
		return new EqualsBuilder().appendSuper(super.equals(object)).append(this.groupId, rhs.groupId).append(this.group, rhs.group).isEquals();
	}
}
