/*
 * Maps team roles to the WaiterTeamRoles table as a cached entity with proxying off. It declares
 * no fields of its own, so all its state comes from AbstractDomainObject.
 */
package amadeus.branch.teams.impl;

import amadeus.branch.teams.WaiterTeamRole;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name="WaiterTeamRole")
@Table(name="WaiterTeamRoles")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@org.hibernate.annotations.Proxy(lazy=false)
public class WaiterTeamRoleImpl extends AbstractDomainObject implements WaiterTeamRole  {

    private static final long serialVersionUID = 1L;

}
