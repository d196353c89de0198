/*
 * JAXB root type holding the list of profile parameters that DeviceProfileImpl parses from and
 * writes back to its params XML.
 */
package amadeus.branch.devices.impl;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(namespace = "amadeus.branch.devices.impl")
public class CollectionDeviceProfile implements Serializable
	{
	private static final long serialVersionUID = 1L;

	/**
	 * Marshalled as a Parameters element wrapping one Parameter element per entry; null until set
	 * or unmarshalled.
	 */
	@XmlElementWrapper(name="Parameters")	
	@XmlElement(name="Parameter")
	private ArrayList<DeviceProfileParameterImpl> parameter;
	
	/**
	 * Marked transient so JAXB binds only the field and does not also map this getter.
	 */
	@XmlTransient
	public ArrayList<DeviceProfileParameterImpl> getParameters()
		{
		return (parameter);
		}
	
	public void setParameters(ArrayList<DeviceProfileParameterImpl> parameters)
		{
		this.parameter = parameters;
		}
	}
