/*
 * Maps one row of the amadeus.GlobalAcfs table through JPA/Hibernate, with non-strict caching and
 * no lazy proxy. The organization is stored only as its id and looked up again through
 * OrganizationProxy on each getOrganization call. The online flag is an int that is read as a
 * boolean. A version column gives optimistic locking.
 */
package amadeus.authentication.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Server-side registry entry of an ACF (a terminal's client), kept in the master schema. The id
 * is given by the database; code and TAN authenticate the ACF.
 */
@Entity(name = "GlobalAcf") @Table(name = "GlobalAcfs", catalog = "amadeus")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class GlobalAcfImpl implements GlobalAcf {

	private static final long serialVersionUID = 1L;

	/**
	 * Hibernate increments this on each update. An update that carries a stale version fails
	 * instead of overwriting a newer row.
	 */
	@Version @Column(name = "version")
	private int version;

	@Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "id")
	private int id;

	@Column(name = "organization_id", nullable = false)
	private int organizationId;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "code", nullable = false)
	private String code;

	/**
	 * Stored as an integer. isOnline treats any positive value as online, so online = 2 gives
	 * true, while 0 and -1 both give false.
	 */
	@Column(name = "online", nullable = false)
	private int online;

	@Column(name = "ip_addr")
	private String ipAddress;

	@Column(name = "tan")
	private String tan;

	@Column(name = "pendtan")
	private String pendingTan;

	@Column(name = "maxconn", nullable = false)
	private int maxNbrOfConnections;

	public int getId() {
		return id;
	}

	/**
	 * No reference to the organization is kept. Each call asks OrganizationProxy again for the
	 * stored id.
	 */
	public Organization getOrganization() {
		return OrganizationProxy.getOrganization(organizationId);
	}

	public int getOrganizationId() {
		return organizationId;
	}

	/**
	 * Only the id is copied, so the organization must not be null. The object passed in is not
	 * kept, and getOrganization fetches it anew.
	 */
	public void setOrganization(Organization organization) {
		this.organizationId = organization.getId();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isOnline() {
		return online > 0;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getTan() {
		return tan;
	}

	public void setTan(String tan) {
		this.tan = tan;
	}

	public String getPendingTan() {
		return pendingTan;
	}

	public void setPendingTan(String pendingTan) {
		this.pendingTan = pendingTan;
	}

	public int getMaxNbrOfConnections() {
		return maxNbrOfConnections;
	}

	public void setMaxNbrOfConnections(int maxNbrOfConnections) {
		this.maxNbrOfConnections = maxNbrOfConnections;
	}

	/**
	 * MessageFormat formats the int id with the locale's digit grouping, so id 1234 prints as
	 * 1,234 in an English locale.
	 */
	public String toString() {
		return MessageFormat.format("GlobalAcf (id={0}, code={1})", getId(), getCode());
	}
}
