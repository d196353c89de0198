/*
 * Maps MEC code groups to the MecCodeGroups table, cached and loaded without proxies. Every field
 * comes from AbstractColour, and MecCodeImpl refers to a group through meccodegroup_id.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.MecCodeGroup;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "MecCodeGroup")
@Table(name = "MecCodeGroups")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
public class MecCodeGroupImpl extends AbstractColour implements MecCodeGroup
{
	/** Serialization version for java serialization */
	private static final long serialVersionUID = 1L;
}
