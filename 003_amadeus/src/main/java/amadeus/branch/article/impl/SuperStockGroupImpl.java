/*
 * Maps a row of StockArticleSuperGroups as a super stock group with only the inherited domain
 * fields; the second-level cache uses nonstrict read-write mode, and loads return real instances
 * rather than proxies.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.SuperStockGroup;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "SuperStockGroup")
@Table(name = "StockArticleSuperGroups")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class SuperStockGroupImpl extends AbstractDomainObject implements SuperStockGroup {

	private static final long serialVersionUID = 1L;

}
