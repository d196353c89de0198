/*
 * JPA mapped base for rule entities: each rule has an embedded composite key holding its id and
 * organization id, a link to its owning permission, the id of its permission subject and a version
 * column for optimistic locking. The permission_id column is written only through the plain
 * permissionId field, while the permission association reads that same column, so setPermission
 * fills both.
 */
package amadeus.permissions.impl;

import amadeus.common.impl.AmadeusPK;
import amadeus.permissions.Permission;
import amadeus.permissions.PermissionRule;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

@MappedSuperclass
public abstract class AbstractPermissionRule implements PermissionRule {

    @EmbeddedId
    private AmadeusPK pk;

    @Column(name = "permission_id", nullable = false)
    private int permissionId;

    /**
     * The key is created up front so getId and the organization accessors work before the entity
     * is stored.
     */
    public AbstractPermissionRule()
    {
    	pk = new AmadeusPK();
    }
    
    /**
     * With insertable and updatable false, setting only this field writes nothing; the stored link
     * comes from permissionId.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH }, targetEntity = PermissionImpl.class)
    @JoinColumns( {
        @JoinColumn(name = "permission_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Permission permission = null;

    @Column(name = "permissionsubject_id", nullable = false)
    private int permissionsubjectId;

    @Version
    @Column(name = "version")
    private int version;

    /* (non-Javadoc)
	 * @see amadeus.permissions.PermissionRule#getId()
	 */
    @Override
	public int getId() {
		return pk.getId();
	}

	/**
	 * Sets the column value and the association together; a null permission throws
	 * NullPointerException on getId.
	 */
	public void setPermission(Permission permission) {
        this.permissionId = permission.getId();
        this.permission = permission;
    }

    public void setPermissionsubjectId(int permissionsubjectId) {
        this.permissionsubjectId = permissionsubjectId;
    }

    public int getVersion() {
        return version;
    }

    /**
	 * @return the permissionsubjectId
	 */
	final public int getPermissionsubjectId() {
		return permissionsubjectId;
	}

	/* (non-Javadoc)
	 * @see amadeus.permissions.PermissionRule#getPermission()
	 */
	@Override
	public Permission getPermission() {
		return permission;
	}

	public int getOrganizationId() {
        return pk.getAmadeusOrganizationId();
    }

    public void setOrganizationId(int organizationId) {
        this.pk.setAmadeusOrganizationId(organizationId);
    }
}
