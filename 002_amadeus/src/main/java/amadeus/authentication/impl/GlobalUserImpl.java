/*
 * Persistent user record of the GlobalUsers table in the amadeus catalog, keyed by an embedded
 * AmadeusPK that holds a numeric id and an organization id. The entity sits in the second-level
 * cache with nonstrict read-write concurrency and is never loaded as a lazy proxy. The
 * organization is not mapped as a relation. Only its id is in the key, and getOrganization
 * resolves it through OrganizationProxy on each call.
 */
package amadeus.authentication.impl;

import amadeus.authentication.GlobalUser;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "GlobalUser") @Table(name = "GlobalUsers", catalog = "amadeus")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class GlobalUserImpl implements GlobalUser {
	
	private static final long serialVersionUID = 1L;

	/**
	 * JPA optimistic-locking counter: the provider raises it on each update and rejects an update
	 * made from a stale copy.
	 */
	@Version @Column(name = "version")
	private int version;
	
	/**
	 * Created with the entity, so the id and organization setters can write into it before the
	 * first save.
	 */
	@EmbeddedId
	private AmadeusPK pk = new AmadeusPK();

	@Column(name = "name", nullable = false)
	private String name;
	
	@Column(name = "username", nullable = false)
	private String username;
	
	@Column(name = "password", nullable = false)
	private String password;

	public int getId() {
		return pk.getId();
	}

	public void setId(int id) {
		pk.setAmadeusId(id);
	}

	public Organization getOrganization() {
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId().intValue());
	}
	
	public int getOrganizationId() {
		return pk.getAmadeusOrganizationId().intValue();
	}

	public void setOrganization(Organization organization) {
		pk.setAmadeusOrganizationId(organization.getId());
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return MessageFormat.format("GlobalUser (id={0}, name={1})", getId(), getName());
	}

	/**
	 * Compares key, version and all three columns, but appendSuper first adds Object's identity
	 * check, so two distinct instances are never equal even with identical fields; hashCode
	 * likewise mixes in the identity hash.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof GlobalUserImpl)) {
			return false;
		}
		GlobalUserImpl rhs = (GlobalUserImpl) object;
		return new EqualsBuilder().appendSuper(super.equals(object)).append(this.username, rhs.username)
				.append(this.name, rhs.name).append(this.password, rhs.password).append(this.pk, rhs.pk).append(this.version, rhs.version)
				.isEquals();
	}

	public int hashCode() {
		return new HashCodeBuilder(-1698972989, -1255085763).appendSuper(super.hashCode()).append(this.username)
				.append(this.name).append(this.password).append(this.pk).append(this.version).toHashCode();
	}

}
