/*
 * JPA entity that stores a trigger's type and time string in the Triggers table under a composite
 * key. The key object pairs a per-organization id with an organization id. The id and organization
 * accessors both read from and write into that key. getOrganization looks the organization up
 * through OrganizationProxy each time from the stored id instead of keeping a reference. The
 * version column lets the persistence layer detect concurrent updates.
 */
package amadeus.biz.timer.impl;

import amadeus.biz.timer.Trigger;
import amadeus.biz.timer.TriggerType;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name="Trigger")
@Table(name="Triggers")
@Cache(usage=CacheConcurrencyStrategy.NONE)
@Proxy(lazy=false)
public class TriggerImpl implements Trigger
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Managed by the persistence provider for optimistic locking, so application code should not
	 * set it.
	 */
	@Version
	@Column(name="version")
	private int version;
	
	/**
	 * Created with the object so that setId and setOrganization can write into it before the
	 * entity is ever saved.
	 */
	@Id
	private AmadeusPK pk=new AmadeusPK();
	
	@Enumerated(EnumType.STRING)
	@Column(name="trigger_type")
	private TriggerType type;
	
	@Column(name="trigger_time")
	private String time;
		
	@Override
	public int getId()
	{
		return pk.getId();
	}
	
	public void setId(int id)
	{
		// The id is written through setAmadeusId, while getId reads it back through getId on the
		// same key.
		pk.setAmadeusId(id);
	}
	
	@Override
	public int getOrganizationId()
	{
		return pk.getAmadeusOrganizationId();
	}
	
	@Override
	public Organization getOrganization()
	{
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}
	
	public void setOrganization(Organization org)
	{
		// A null organization stores a null organization id instead of failing.
		pk.setAmadeusOrganizationId(org!=null ? Integer.valueOf(org.getId()) : null);
	}
	
	@Override
	public String getTime()
	{
		return time;
	}
	
	@Override
	public void setTime(String time)
	{
		this.time=time;
	}
	
	@Override
	public TriggerType getType()
	{
		return type;
	}
	
	@Override
	public void setType(TriggerType type)
	{
		this.type=type;
	}
}
