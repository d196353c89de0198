/*
 * Holds the persistent state shared by device entities: a composite key of id and organization id,
 * name, number, optimistic-lock version, descriptive text, image data, an active flag and the
 * active device profile. Classes extending it inherit these column mappings through the mapped
 * superclass. The profile is mapped twice on activeprofile_id, once as an int column that is
 * written and once as a lazy, read-only many-to-one that is loaded, so setActiveDeviceProfile sets
 * both. Infrastructure configuration is kept as XML text that always carries an XML declaration,
 * with a default empty config document used for blank values.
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

@MappedSuperclass
public abstract class AbstractDeviceImpl implements Device, AlterableDomainObject
	{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Composite key whose id and organization id back every id and organization accessor here; the
	 * organization id also joins the profile relation.
	 */
	@Id
	private AmadeusPK pk;

	@Column(name = "name", nullable = false)
	private String name;
	
	@Column(name = "number", nullable = false)
	private int number;

	/**
	 * Managed by the persistence provider for optimistic locking; nothing here sets it.
	 */
	@Column(name ="version")
	@Version
	private int version;

	@Column(name = "infrastructure_config", nullable = true)
	private String infrastructureConfig;
	
	@Column(name = "description", nullable = true)
	private String description;
	
	@Column(name = "image", nullable = true)
	private String image = null; 

    public AbstractDeviceImpl()
	    {
		super();
		// Built eagerly so setId and setOrganizationId can write into the key before the entity is
		// ever persisted.
		pk = new AmadeusPK();
    	}
	
	@Transient
	public DeviceProfile getActiveDeviceProfile()
		{
		return (deviceProfile);
		}
	
	@Column(name="activeprofile_id")
	private int deviceProfileId;
	
	/**
	 * Read-only view of the profile row keyed by activeprofile_id plus this device's
	 * organization_id; changes are written through deviceProfileId, which shares the same column.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DeviceProfileImpl.class)
	@JoinColumns(
		{
		@JoinColumn(name = "activeprofile_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
		})	
	private DeviceProfileImpl deviceProfile;
	

	public int getId()
		{
		return (pk.getId());
		}

	public int getOrganizationId()
		{
		return (pk.getAmadeusOrganizationId());
		}

	public String getName()
		{
		return (name);
		}
	
	public int getNumber()
		{
		return (number);
		}
	
	public Organization getOrganization()
		{
		return (OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId()));
		}
	
	public int getVersion()
	    {
	    return (version);
	    }
	
	public void setActiveDeviceProfile(DeviceProfile deviceProfile)
		{
		// A null profile throws NullPointerException here; a DeviceProfile of another type fails
		// the cast on the next line after deviceProfileId has already changed.
		this.deviceProfileId = deviceProfile.getId();
		this.deviceProfile = (DeviceProfileImpl)deviceProfile;
		}

	public void setId(int id)
		{
		pk.setAmadeusId(id);
		}

	public void setOrganizationId(int organizationId)
		{
		pk.setAmadeusOrganizationId(organizationId);
		}

	public void setName(String name)
		{
		this.name = name;
		}

	public void setNumber(int number)
		{
		this.number = number;
		}

	public void setOrganization(Organization organization)
		{
		// Only the organization id is kept; getOrganization looks the organization up again
		// through OrganizationProxy on each call.
		pk.setAmadeusOrganizationId(organization.getId());
		}

	public void setDeviceId(int id)
		{
		this.setId(id);
		}
	
	public String getInfrastructureConfig()
		{
		// A null or whitespace-only value is replaced in the field itself, so this getter also
		// writes state.
		if (StringUtils.trimToNull(infrastructureConfig) == null)
			{
			infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
			}

		return infrastructureConfig;
		}

	public void setInfrastructureConfig(String xmlParameters)
		{
		// Example: "<config/>" is stored as the declaration followed by "<config/>", text already
		// starting with "<?xml version=" (an exact, case-sensitive prefix test) is stored
		// unchanged, and null or blank text stores the default empty config document.
		if (StringUtils.trimToNull(xmlParameters) != null)
			{
			// insert header (if required)
			if (!StringUtils.startsWith(xmlParameters, "<?xml version="))
				{
				infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
				}
			else
				{
				infrastructureConfig = "";
				}
			
			infrastructureConfig += xmlParameters;
			}
		else
			{
			infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
			}
		}
	
	@Type(type="yes_no")
	@Column(name="is_active", length=1)
	private boolean active = true;

	public boolean isActive()
		{
		return active;
		}
	
	public void setActive(boolean active)
		{
		this.active = active;
		}

	public String getDescription()
		{
		return description;
		}
	
	public void setDescription(String description)
		{
		this.description = description;
		}

	public String getImage()
		{
		return (image);
		}
	
	public void setImage(String encodedImageData)
		{
		this.image = encodedImageData;
		}
	
	/**
	 * equals requires the same instance through super.equals, so the identity hash alone keeps
	 * equal objects hashing the same; it stays stable across saves and edits and never touches
	 * the lazy profile.
	 */
	@Override
	public int hashCode()
		{
		return (new HashCodeBuilder(-513200835, -2026526947)
			.appendSuper(super.hashCode())
			.toHashCode());
		}

	public boolean equals(Object object)
		{
		// TYPE AND NULL CHECK
		if (!(object instanceof AbstractDeviceImpl))
			{
			// instanceof is false for null, so null and objects of other types are unequal.
			return (false);
			}
	    
		// CAST
		AbstractDeviceImpl rhs = (AbstractDeviceImpl)object;
	    
		// PROPERTIES THAT DETERMINE THE IDENTITY
		return (new EqualsBuilder()
	    .appendSuper(super.equals(object))
			.append(this.deviceProfile, rhs.deviceProfile)
			.append(this.description, rhs.description)
			.append(this.infrastructureConfig, rhs.infrastructureConfig)
			.append(this.name, rhs.name)
			.append(this.deviceProfileId, rhs.deviceProfileId)
			.append(this.active, rhs.active)
			.append(this.image, rhs.image)
			.append(this.number, rhs.number)
			.append(this.version, rhs.version)
			.append(this.pk, rhs.pk)
			.isEquals());
		}
	}
