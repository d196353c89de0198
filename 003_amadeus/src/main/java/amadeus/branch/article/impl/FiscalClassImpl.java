/*
 * Maps fiscal classes to the FiscalClasses table with second-level caching. Every field and
 * behaviour comes from AbstractDomainObject, and unlike its neighbours it keeps Hibernate's
 * default lazy proxies.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.FiscalClass;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "FiscalClass")
@Table(name = "FiscalClasses")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class FiscalClassImpl extends AbstractDomainObject implements FiscalClass
{
	/** Serialization version for java serialization */
	private static final long serialVersionUID = 1L;
}
