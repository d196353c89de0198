/*
 * Persists a MEC code with a visibility flag and a reference to its group, inheriting its other
 * fields from AbstractColour. The group is kept as the written meccodegroup_id column beside a
 * lazy read-only association joined with organization_id, and setGroup keeps both in step.
 * Equality and hash code add visibility to the inherited comparison and leave the group out.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * Hibernate's yes_no type stores the visible flag as the single character Y or N, hence the column
 * length of 1.
 */
@Entity(name = "MecCode")
@Table(name = "MecCodes")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
public class MecCodeImpl extends AbstractColour implements MecCode
{
	/** Serialization version for java serialization */
	private static final long serialVersionUID = 1L;

	/** if true, the MEC code is visible */
	@Type(type = "yes_no")
	@Column(name = "visible", length = 1)
	private boolean           visible          = true;

	/** The group id. Must be a valid MecCodeGroup id. */
	@Column(name = "meccodegroup_id", nullable = false)
	private int               groupId;

	/** The group object associated to this code */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = amadeus.branch.article.impl.MecCodeGroupImpl.class)
	@JoinColumns(
	{
		// Read-only join, so the stored group reference comes from groupId.
		@JoinColumn(name = "meccodegroup_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private MecCodeGroup      group            = null;

	/**
	 * @see amadeus.branch.article.MecCode#isVisible()
	 */
	@Override
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * @see amadeus.branch.article.MecCode#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * @see amadeus.branch.article.MecCode#getGroup()
	 */
	@Override
	public MecCodeGroup getGroup()
	{
		return group;
	}

	/**
	 * @see amadeus.branch.article.MecCode#setGroup(amadeus.branch.article.MecCodeGroup)
	 */
	@Override
	public void setGroup(MecCodeGroup group)
	{
		// Clearing the group stores 0, because groupId is a primitive int and its column is not
		// nullable.
		this.groupId = group != null ? group.getId() : 0;
		this.group = group;
	}

	/**
	 * @see amadeus.common.impl.AbstractDomainObject#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// HashCodeBuilder requires both seeds to be odd. The hash combines the inherited hash with
		// visible, the same fields that equals compares.
		return new HashCodeBuilder(-123995365, -930511343).appendSuper(super.hashCode()).append(visible).toHashCode();
	}

	/**
	 * @see amadeus.common.impl.AbstractDomainObject#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object)
	{
		// The instanceof test also returns false for null.
		if (!(object instanceof MecCodeImpl))
		{
			return false;
		}
		MecCodeImpl rhs = (MecCodeImpl)object;
		// Two codes that are equal under the inherited equals still differ if only one of them is
		// visible.
		return new EqualsBuilder().appendSuper(super.equals(object)).append(this.visible, rhs.visible).isEquals();
	}
}
