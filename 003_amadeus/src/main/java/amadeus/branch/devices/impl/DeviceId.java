/*
 * Maps one database row to an id and the organization it belongs to. The database fills the id on
 * insert, so a fresh instance reads 0 until it has been persisted.
 */
package amadeus.branch.devices.impl;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Row of the DeviceIds table: hands out the id a new device and its default profile share.
 */
@Entity(name = "DeviceId")
@Table(name = "DeviceIds")
public class DeviceId implements Serializable
	{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private int id;

	/**
	 * The column is declared non-null, but an int field can never be null; a row saved without
	 * calling setOrganizationId stores 0.
	 */
	@Column(name = "organization_id", nullable = false)
	private int organizationId;

	public int getId()
		{
		return (id);
		}

	public void setId(int id)
		{
		this.id = id;
		}

	public int getOrganizationId()
		{
		return (organizationId);
		}

	public void setOrganizationId(int organizationId)
		{
		this.organizationId = organizationId;
		}
	}
