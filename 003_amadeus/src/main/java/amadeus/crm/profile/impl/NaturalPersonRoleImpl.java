/*
 * Hibernate entity for a natural person's role, mapped to the NaturalPersonRoles table with
 * second-level caching and without a lazy proxy; it adds no fields to its domain-object base.
 */
package amadeus.crm.profile.impl;

import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity( name = "NaturalPersonRole")
@Table( name = "NaturalPersonRoles")
@Cache( usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy( lazy = false)
public class NaturalPersonRoleImpl extends AbstractDomainObject
  {

    private static final long serialVersionUID = 1L;
  }
