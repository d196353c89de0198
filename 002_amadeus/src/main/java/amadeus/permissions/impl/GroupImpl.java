/*
 * Hibernate entity for a group, owning a lazily loaded list of permissions linked through group_id
 * and organization_id columns in the permission rows. makePermission asks the PermissionDao
 * business service for a new permission and points it at this group, but it does not add the
 * permission to the list, so callers must also call addPermission. No cascade is set on the list,
 * so permissions are saved on their own.
 */
package amadeus.permissions.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.permissions.Group;
import amadeus.permissions.Permission;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Proxy lazy false makes Hibernate load real GroupImpl instances instead of proxies, and the
 * second-level cache uses nonstrict read-write.
 */
@Entity(name = "Group")
@Table(name = "Groups")
@Proxy(lazy = false)
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class GroupImpl extends AbstractDomainObject implements Group {

	private static final long serialVersionUID = 1L;

    @OneToMany(cascade = {}, fetch = FetchType.LAZY, targetEntity = PermissionImpl.class)
    @JoinColumns( {
        @JoinColumn(name = "group_id", referencedColumnName = "id"),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id")
    })
    private List<Permission> permissions = new ArrayList<>();

	@Override
	public Permission makePermission(ApplicationContext appctx) {
		Permission permission = (Permission) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "PermissionDao")).newInstance(appctx);
		permission.setGroup(this);
		return permission;
	}

	/* (non-Javadoc)
	 * @see amadeus.permissions.Group#addPermission(amadeus.permissions.Permission)
	 */
	@Override
	public void addPermission(Permission permission) {
		this.permissions.add(permission);
	}

	/* (non-Javadoc)
	 * @see amadeus.permissions.Group#getPermissions()
	 */
	@Override
	public Permission[] getPermissions() {
		// Returns a new array on each call, so changing the array leaves the group's list as it
		// is; the permissions themselves are shared.
		return permissions.toArray(new Permission[permissions.size()]);
	}

	/* (non-Javadoc)
	 * @see amadeus.permissions.Group#removePermission(amadeus.permissions.Permission)
	 */
	@Override
	public void removePermission(Permission permission) {
		// Removal matches by equals and drops only the first equal entry; a permission that is not
		// in the list is ignored.
		this.permissions.remove(permission);
	}

	@Override
	public String toString() {
		return MessageFormat.format("Group (id={0}, number={1}, name={2})", getId(), getNumber(), getName());
	}

	@Override
	public int hashCode() {
		// The hash uses only the inherited fields, as equals does.
		return new HashCodeBuilder(280462397, -659087503).appendSuper(super.hashCode()).toHashCode();
	}

	@Override
	public boolean equals(Object object) {
		// Any object that is not a GroupImpl, including null, is unequal; otherwise the inherited
		// equals decides.
		if (!(object instanceof GroupImpl))
			return false;
		GroupImpl rhs = (GroupImpl) object;
		return new EqualsBuilder().appendSuper(super.equals(object)).isEquals();
	}
}
