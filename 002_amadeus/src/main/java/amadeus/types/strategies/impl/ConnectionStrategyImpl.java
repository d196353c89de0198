/*
 * Hibernate entity holding one row of the ConnectionStrategies table. Its entity name
 * ConnectionStrategy is what the manager's HQL queries address, and the fields map one to one onto
 * columns through plain getters and setters.
 */
package amadeus.types.strategies.impl;

import amadeus.types.strategies.ConnectionStrategy;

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

/**
 * Hibernate bean to access the connection strategies via Hibernate persistence
 * framework.
 *
 */
@Entity(name = "ConnectionStrategy")
@Table(name = "ConnectionStrategies", catalog = "amadeus")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class ConnectionStrategyImpl implements ConnectionStrategy {

	private static final long serialVersionUID = 1L;
	@Id
	@Column(name = "id")
	private int id;
	/**
	 * Optimistic-locking counter that Hibernate maintains and compares on update; the class
	 * exposes no accessor for it.
	 */
	@Version
	@SuppressWarnings("unused")
	private int version;
	/**
	 * Business number that getConnectionStrategy looks up by, separate from the primary key id.
	 */
	@Column(name = "number")
	private int number;
	@Column(name = "name")
	private String name;
	/**
	 * Stored as the constant's name, so renaming ALWAYS_ON or ON_DEMAND would stop existing rows
	 * from being read.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "connectivity")
	private Connectivity connectivity;
	/**
	 * Read from the column named timeout, despite the field name.
	 */
	@Column(name = "timeout")
	private int failureTimeout;

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Connectivity getConnectivity() {
		return connectivity;
	}

	public void setConnectivity(Connectivity connectivity) {
		this.connectivity = connectivity;
	}

	@Override
	public int getFailureTimeout() {
		return failureTimeout;
	}

	public void setFailureTimeout(int failureTimeout) {
		this.failureTimeout = failureTimeout;
	}
}
