/*
 * Base persistent state shared by device entities: a composite key of device id and organization
 * id, name, number, description, image, an active flag, an XML infrastructure config and the
 * active device profile, all mapped into each subclass's table. The profile is kept twice, as the
 * writable activeprofile_id column and as a lazy read-only association joined on that column plus
 * organization_id, and setActiveDeviceProfile keeps the two in step. The organization itself is
 * not stored: getOrganization resolves it through OrganizationProxy from the id in the key on each
 * call. The config accessors normalize the XML: the setter adds a declaration when it is missing,
 * and both fall back to an empty config document when the value is blank.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.devices.Device;
import amadeus.branch.devices.DeviceProfile;
import amadeus.common.Organization;
import amadeus.common.impl.AlterableDomainObject;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Type;

/**
* Provides an implementation of a device as a base device for all Amadeus device types.
*/
@MappedSuperclass
public abstract class AbstractDeviceImpl implements Device, AlterableDomainObject 
{
	private static final long			serialVersionUID = 1L;
    
	/**
	 * Composite key holding the device id and the organization id; getId, getOrganizationId and
	 * getOrganization all read from it, and the constructor creates it so the setters can write
	 * into it before any load.
	 */
	@Id
	private AmadeusPK						pk;
	
	@Column(name = "name", nullable = false)
	private String name;
	
	@Column(name = "number", nullable = false)
	private int number;
	
	/**
	 * Optimistic-lock counter that the persistence provider raises on each update of the row; no
	 * setter is exposed here.
	 */
	@Version
	@Column(name = "version")
	private int version;
	
	/**
	 * Raw XML text; read it through getInfrastructureConfig, which replaces a blank value with an
	 * empty config document.
	 */
	@Column(name = "infrastructure_config", nullable = true)
	private String infrastructureConfig;
	
	@Column(name = "description", nullable = true)
	private String description;
	
    public AbstractDeviceImpl()
    {
        super();
        pk = new AmadeusPK();
    }

    @Column(name = "image", nullable = true)
    private String image = null;

	/**
	 * Writable foreign key for the active profile; the deviceProfile association maps the same
	 * column read-only, so only this int reaches the database.
	 */
	@Column(name = "activeprofile_id")
	private int deviceProfileId;

	/**
	 * This member is preferring the lazy choice in configured default setting.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DeviceProfileImpl.class)
	@JoinColumns( {
			// The join also needs organization_id because profile keys are composite like this
			// device's key; both columns are non-insertable and non-updatable since
			// deviceProfileId and pk already own them.
			@JoinColumn(name = "activeprofile_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private DeviceProfileImpl deviceProfile;
	
    @Override
    @Transient
    public DeviceProfile getActiveDeviceProfile()
    {
        // May be null when no profile is set, or an uninitialized lazy proxy after a load, whose
        // data is fetched on first access.
        return deviceProfile;
    }

    /* (non-Javadoc)
     * @see amadeus.common.AmadeusObject#getId()
     */
    @Override
    public int getId()
    {
        return pk.getId();
    }

    /* (non-Javadoc)
     * @see amadeus.common.OrganizationObject#getOrganizationId()
     */
    @Override
    public int getOrganizationId()
    {
        return pk.getAmadeusOrganizationId();
    }
    

    /* (non-Javadoc)
     * @see amadeus.common.impl.AlterableDomainObject#getName()
     */
    @Override
    public String getName()
    {
        return name;
    }

    /* (non-Javadoc)
     * @see amadeus.common.impl.AlterableDomainObject#getNumber()
     */
    @Override
    public int getNumber()
    {
        return number;
    }

    /* (non-Javadoc)
     * @see amadeus.common.impl.AlterableDomainObject#getOrganization()
     */
    @Override
    public Organization getOrganization()
    {
        // Only the organization id is persisted, so the Organization object is looked up again on
        // every call.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId().intValue());
    }

    public int getVersion()
    {
        return version;
    }

	public void setActiveDeviceProfile(DeviceProfile deviceProfile)
	{
		// Both fields are written: the id is what gets persisted, and the object is what
		// getActiveDeviceProfile returns before a reload. The argument must be non-null and a
		// DeviceProfileImpl, otherwise this throws NullPointerException or ClassCastException.
		this.deviceProfileId = deviceProfile.getId();
		this.deviceProfile = (DeviceProfileImpl) deviceProfile;
	}
    
    /* (non-Javadoc)
     * @see amadeus.common.AmadeusObject#setId(int)
     */
    @Override
    public void setId(int id)
    {
        this.pk.setAmadeusId(id);
    }
    

    /* (non-Javadoc)
     * @see amadeus.common.OrganizationObject#setOrganizationId(int)
     */
    @Override
    public void setOrganizationId(int amadeusOrganizationId)
    {
        this.pk.setAmadeusOrganizationId(amadeusOrganizationId);
    }

    /* (non-Javadoc)
     * @see amadeus.common.impl.AlterableDomainObject#setName(java.lang.String)
     */
    @Override
    public void setName(String name)
    {
        this.name = name;
    }
    

    /* (non-Javadoc)
     * @see amadeus.common.impl.AlterableDomainObject#setNumber(int)
     */
    @Override
    public void setNumber(int deviceNumber)
    {
        number = deviceNumber;
    }
    

    /* (non-Javadoc)
     * @see amadeus.common.impl.AlterableDomainObject#setOrganization(amadeus.common.Organization)
     */
    @Override
    public void setOrganization(Organization organization)
    {
        // Only the organization's id is kept in the key; the argument must be non-null.
        this.pk.setAmadeusOrganizationId(organization.getId());
    }
    
    public void setDeviceId(int id)
    {
        setId(id);
    }
    
    /**
     * @return the infrastructure config, an empty config document if none is set
     */
    @Override
    public String getInfrastructureConfig()
    {
        // Blank means null, empty or whitespace only. The default document is assigned to the
        // field rather than just returned, so later reads and equals see the stored default.
        if (StringUtils.trimToNull(infrastructureConfig) == null)
            infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        
    	return infrastructureConfig;
    }

    /**
     * @param xmlParameters the config to set; an XML declaration is prepended if missing
     */
    @Override
    public void setInfrastructureConfig(String xmlParameters)
    {
        if (StringUtils.trimToNull(xmlParameters) != null)
        {
            // The prefix test runs on the untrimmed input and is case-sensitive, so leading
            // whitespace counts as a missing declaration. For example, "<config a='1'/>" becomes
            // the standard declaration followed by that text, while input that already starts with
            // "<?xml version=" is stored unchanged.
            if (!StringUtils.startsWith(xmlParameters, "<?xml version="))
               infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            else
               infrastructureConfig = "";
            infrastructureConfig+=xmlParameters;
        }
        else
        {
            // Null or blank input stores the same empty config document that
            // getInfrastructureConfig supplies.
            infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        }
    	
    }
    
    /**
     * Persisted through Hibernate's yes_no type as a one-character Y or N column; new devices
     * start active.
     */
    @Type(type = "yes_no")
    @Column(name = "is_active", length = 1)
    private boolean active = true;
    
	/* (non-Javadoc)
	 * @see amadeus.common.impl.AlterableDomainObject#isActive()
	 */
	@Override
    public boolean isActive()
    {
        return active;
    }

	/* (non-Javadoc)
	 * @see amadeus.common.impl.AlterableDomainObject#setActive(boolean)
	 */
    @Override
    public void setActive(boolean active)
    {
        this.active = active;
    }
	
	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@Override
	public String getImage()
	{
		return image;
	}

	@Override
	public void setImage(String encodedImageData)
	{
		image = encodedImageData;
	}
	
    @Override
    public int hashCode()
    {
        // equals requires the same instance through super.equals, so the identity hash alone keeps
        // equal objects hashing the same; it stays stable across saves and edits and never touches
        // the lazy profile.
        return new HashCodeBuilder(-513200835, -2026526947).appendSuper(super.hashCode()).toHashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object)
    {
        // Null and objects outside this class hierarchy are never equal.
        if (!(object instanceof AbstractDeviceImpl))
        {
            return false;
        }
        AbstractDeviceImpl rhs = (AbstractDeviceImpl) object;
        // EqualsBuilder skips every later append once the result is false, and for the same
        // instance each pair is the same reference, which it accepts by ==, so this comparison
        // never forces the lazy profile to load.
        return new EqualsBuilder().appendSuper(super.equals(object)).append(deviceProfile, rhs.deviceProfile).append(description, rhs.description).append(infrastructureConfig, rhs.infrastructureConfig).append(name, rhs.name).append(deviceProfileId, rhs.deviceProfileId).append(active, rhs.active).append(image, rhs.image).append(number, rhs.number).append(version, rhs.version).append(pk, rhs.pk).isEquals();
    }
    
}
