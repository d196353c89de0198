/*
 * Persists a device profile whose parameters live in one params column as XML and, in memory, in a
 * map keyed by parameter name. With property access on params, setParams parses incoming text into
 * the map through JAXB, and getParams marshals the map back to XML, so edits made through
 * addParameter and removeParameter reach the column on the next getParams call. The device link is
 * an int device_id column that is written, plus a lazy, read-only DeviceId relation on the same
 * column and organization_id. The CollectionDeviceProfile in tmp is the JAXB wrapper used in both
 * directions.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.devices.Device;
import amadeus.branch.devices.DeviceProfile;
import amadeus.branch.devices.DeviceProfileParameter;
import amadeus.branch.devices.dao.DeviceIdDao;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.AttributeAccessor;

@Entity(name = "DeviceProfile")
@Table(name="DeviceProfiles")
@AttributeOverride(name="organization_id", column=@Column(name="organization_id", insertable = false, updatable = false))
public class DeviceProfileImpl extends AbstractDomainObjectPrinter implements DeviceProfile
	{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The written form of the device link; setDeviceId and setDevice keep it in step with
	 * deviceId.
	 */
	@Column(name="device_id")
	private int deviceIdId;
	
	@ManyToOne(optional = true, fetch = FetchType.LAZY, targetEntity = DeviceId.class)
	@JoinColumns(
		{
		@JoinColumn(name = "device_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
		})	
	private DeviceId deviceId;
	
	public void setDeviceId(DeviceId deviceId)
		{
		this.deviceId = deviceId;
		// A null DeviceId stores 0 as the link.
		this.deviceIdId = (deviceId == null) ? 0 : deviceId.getId();
		}
	
	public DeviceId getDeviceId()
		{
		return (deviceId);
		}
	
	/**
	 * Stays null until a parameter is added or parsed; getParams and getParameters both treat null
	 * as no map at all.
	 */
	@Transient
	private Map<String, DeviceProfileParameter> list;
	
	@Transient
	private CollectionDeviceProfile tmp = new CollectionDeviceProfile();
	
	/**
	 * Property access makes Hibernate go through getParams and setParams, so loading parses the
	 * XML and saving rebuilds it from the map.
	 */
	@AttributeAccessor("property")
	private String params;
	
	/**
	 * The XML is rebuilt from the map if it has entries or text was stored before; a null map
	 * returns the last stored text.
	 */
	@Column(name = "params", nullable = false)
	protected String getParams()
		{
		// bei get wieder xml draus machen
		if (list != null)
			{
			// Example: after every parameter is removed from a map loaded from stored text, the
			// map is empty but params is set, so the emptied list is written instead of the old
			// text.
			if (list.size() > 0 || params != null)
			    {
			    params = this.createXML();
			    }
			}
		return (params);
		}

	@Column(name = "params", nullable = false)
	public void setParams(String xmlParameters)
		{
		// Null or blank input is ignored and keeps the earlier text and map. Parsing adds to the
		// existing map without clearing it, so names absent from the new text stay and repeated
		// names keep the last value.
		if (StringUtils.trimToNull(xmlParameters) != null)
		    {
			params = xmlParameters;
			
			// beim set die ListMap erstellen
			this.readXml(xmlParameters);
		    }
		}
	
	private boolean readXml(String xml)
		{
		try
			{
			JAXBContext context = JAXBContext.newInstance(CollectionDeviceProfile.class);  
			Unmarshaller u = context.createUnmarshaller();
			InputStream istream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			
			// no DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				 
			// The parsed wrapper replaces tmp, which createXML later refills with the map's
			// contents.
			this.tmp = (CollectionDeviceProfile)u.unmarshal(xif.createXMLStreamReader(istream));  
			 
			// Liste in der Map ablegen
			for (DeviceProfileParameter tmppara : tmp.getParameters())
		    	{
				if (list == null)
					{
					list = new HashMap<String, DeviceProfileParameter>();
					}
				// Each entry is rebuilt with makeParameter so it belongs to this profile; a
				// duplicate name overwrites the earlier entry.
				list.put(tmppara.getName(), makeParameter(tmppara.getName(),tmppara.getValue()));
				}			 
			}
		
		catch (JAXBException e)
			{
			// Each checked failure is printed and rethrown unchecked, so callers of setParams see
			// an AmadeusRuntimeException.
			e.printStackTrace();
			
			throw (new AmadeusRuntimeException("XML-Read Error", e));
			}
		
		catch (XMLStreamException e)
			{
			e.printStackTrace();
			
			throw (new AmadeusRuntimeException("XML-Read Error", e));
			}
		
		catch (UnsupportedEncodingException ex)
			{
			ex.printStackTrace();
			
			throw (new AmadeusRuntimeException("XML-Read Error", ex));
			} 		    
		
		return (false);
		}

	public Device getDevice(ApplicationContext appctx)
		{
		// Looks the device up through the printer DAO by the linked id; with no linked DeviceId
		// this throws NullPointerException.
		return ((Device)PrinterDeviceDao.getInstance().read(appctx, this.deviceId.getId()));
		}
	
	public void setDevice(ApplicationContext appctx, Device device)
		{
		// Loads the DeviceId row for the device's id so the relation is in place before the
		// profile is saved.
		this.deviceId = DeviceIdDao.getInstance().loadDeviceId(appctx, device.getId());
		this.deviceIdId = device.getId();
		}

	public void addParameter(DeviceProfileParameter parameter)
		{
		if (list == null)
			{
			list = new HashMap<String, DeviceProfileParameter>();
			}
		
		// A parameter with a name already present replaces the stored one.
		list.put(parameter.getName(), parameter);
		}

	public DeviceProfileParameter[] getParameters()
		{
		// Returns null rather than an empty array when no map exists; element order follows the
		// HashMap and is not fixed.
		if (list == null)
			{
			return(null);
			}
		return (list.values().toArray(new DeviceProfileParameter[list.size()]));
		}
	
	public DeviceProfileParameter makeParameter(String name, String value)
		{
		// The parameter is bound to this profile but not added to the map.
		DeviceProfileParameterImpl param = new DeviceProfileParameterImpl(this);
		param.setName(name);
		param.setValue(value);
	    
	    return (param);
	    }

	public void removeParameter(DeviceProfileParameter parameter)
		{
		if (list == null)
			{
			return;
			}
		
		// Removal matches by name only and ignores unknown names; this local tmp hides the tmp
		// field.
		DeviceProfileParameter tmp = list.get(parameter.getName());
		
		if (tmp != null)
			{
			list.remove(parameter.getName());
			}
		}
	
	private String createXML()
		{
		// Zuerst die Map in einen ArrayList(Impl) schreiben
		ArrayList<DeviceProfileParameterImpl> tmparrayList = new ArrayList<DeviceProfileParameterImpl>();
		
		Collection<DeviceProfileParameter> values = list.values();
		
		for(DeviceProfileParameter tmppara : values)
		    {
			// Each value is cast to DeviceProfileParameterImpl for JAXB, so a parameter of another
			// implementation throws ClassCastException here.
			tmparrayList.add((DeviceProfileParameterImpl)tmppara);
		    }
		tmp.setParameters(tmparrayList);
		
		// XML File erzeugen
		try
		    {	 
			JAXBContext context = JAXBContext.newInstance(CollectionDeviceProfile.class);
			Marshaller m = context.createMarshaller();
			// Output is indented, so stored text is reformatted regardless of how the input was
			// laid out.
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			
			StringWriter output = new StringWriter();
			
			m.marshal(tmp, output);
			
			return (output.toString());
		    }
		catch (JAXBException e)
		    {		 
			e.printStackTrace();
			
			throw (new AmadeusRuntimeException("XML-Write Error", e));
		    }
		}
	}
