/*
 * Persistent relation role: a Hibernate entity named RelationRole in table RelationRoles, cached
 * with nonstrict read-write and loaded without lazy proxies. Its only own state is the relation
 * type, stored as the name of the enum constant.
 */
package amadeus.crm.role.relation;

import amadeus.common.impl.AbstractDomainObject;
import amadeus.crm.relation.Relation;
import amadeus.crm.role.RelationRole;
import amadeus.crm.role.Role;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * 关联和所属角色
 *
 */
@Entity(name = "RelationRole")
@Table(name = "RelationRoles")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class RelationRoleImpl extends AbstractDomainObject implements RelationRole {

	private static final long serialVersionUID = 1L;
	
	/**
	 * One of the enum defined in class {@link Relation.RelationType}.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "relation_type")
	private Relation.RelationType relationType;
	
	@Override
	public Relation.RelationType getRelationType() {
		return this.relationType;
	}
	
	public void setRelationType(Relation.RelationType type) {
		this.relationType = type;
	}

	/**
	 * The role type is fixed by the class rather than stored, so every RelationRoleImpl reports
	 * RELATION_ROLE whatever its relation type is.
	 */
	@Override
	public Role.RoleType getType() {
		return Role.RoleType.RELATION_ROLE;
	}

}
