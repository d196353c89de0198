/*
 * JAXB bean for one parameter. getName and getValue map to the Name and Value elements, while the
 * owning profile is left out of the XML. A parameter read back from XML therefore has no profile.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.devices.DeviceProfile;
import amadeus.branch.devices.DeviceProfileParameter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One name/value parameter of a device profile, kept in the profile's XML column.
 */
public class DeviceProfileParameterImpl implements DeviceProfileParameter, Serializable
	{
	private static final long serialVersionUID = 1L;

	private DeviceProfile profile;
	private String name;
	private String value;

	/**
	 * JAXB uses this constructor when it unmarshals. There is no profile setter, so instances made
	 * this way keep a null profile.
	 */
	public DeviceProfileParameterImpl()
		{
		}

	public DeviceProfileParameterImpl(DeviceProfile profile)
		{
		this.profile = profile;
		}

	@XmlTransient
	public DeviceProfile getProfile()
		{
		return (profile);
		}

	@XmlElement(name = "Name")
	public String getName()
		{
		return (name);
		}

	public void setName(String name)
		{
		this.name = name;
		}

	@XmlElement(name = "Value")
	public String getValue()
		{
		return (value);
		}

	public void setValue(String value)
		{
		this.value = value;
		}
	}
