/*
 * JPA entity whose identity is the composite AmadeusPK held in pk. Id and organization id are not
 * fields of their own but are read from and written to that key. Device id, device class, name and
 * value are plain columns declared non-null.
 */
package amadeus.branch.devices.impl;

import amadeus.common.impl.AmadeusPK;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A named property file (name and text) of one device, told apart by the device's class.
 */
@Entity(name = "DeviceProperties")
@Table(name = "DeviceProperties")
public class DeviceProperties implements Serializable
	{
	private static final long serialVersionUID = 1L;

	/**
	 * Created eagerly so that setOrganizationId can write into the key of a brand-new instance
	 * without a null check.
	 */
	@Id
	private AmadeusPK pk = new AmadeusPK();

	@Column(name = "device_id", nullable = false)
	private int deviceId;

	@Column(name = "device_class", nullable = false)
	private String className;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "value", nullable = false)
	private String value;

	/**
	 * This class offers no id setter, so the id changes only through the key object itself.
	 */
	@Transient
	public int getId()
		{
		return (pk.getId());
		}

	@Transient
	public int getOrganizationId()
		{
		return (pk.getAmadeusOrganizationId());
		}

	/**
	 * The organization goes into the primary key, so changing it changes the row's identity.
	 */
	public void setOrganizationId(int organizationId)
		{
		pk.setAmadeusOrganizationId(organizationId);
		}

	public int getDeviceId()
		{
		return (deviceId);
		}

	public void setDeviceId(int deviceId)
		{
		this.deviceId = deviceId;
		}

	public String getClassName()
		{
		return (className);
		}

	public void setClassName(String className)
		{
		this.className = className;
		}

	public String getName()
		{
		return (name);
		}

	public void setName(String name)
		{
		this.name = name;
		}

	public String getValue()
		{
		return (value);
		}

	public void setValue(String value)
		{
		this.value = value;
		}
	}
