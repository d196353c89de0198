/*
 * Base mapped state for printer-side domain objects: a composite id-and-organization key, number,
 * name, description, image, an active flag and an optimistic-lock version, all exposed through
 * AlterableDomainObject accessors. Organization lookups go through OrganizationProxy using the
 * key's organization id, and equals and hashCode combine Object identity with the key and the core
 * fields.
 */
package amadeus.branch.devices.impl;

import amadeus.common.Organization;
import amadeus.common.impl.AlterableDomainObject;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Type;

@MappedSuperclass
public class AbstractDomainObjectPrinter implements AlterableDomainObject
{
    private static final long serialVersionUID = 1L;
    
    @Version
    @Column(name = "version")
    private int version;
    
    /**
     * Created at construction; it holds the id and organization id that getId, getOrganizationId,
     * setId and setOrganization read and write.
     */
    @Id
    private AmadeusPK pk = new AmadeusPK();
    
    @Column(name = "number", nullable = false)
    private int number;
    
    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description", nullable = true)
    private String description;
    
    /**
     * Stored as a single Y or N character through Hibernate's yes_no type; new objects default to
     * active.
     */
    @Type(type = "yes_no")
    @Column(name = "is_active", length = 1)
    private boolean active = true;
    
    @Column(name = "image")
    private String image = null;

    /**
     * @return the version
     */
    public int getVersion()
    {
        return version;
    }

    @Override
    public int getId()
    {
        return pk.getId();
    }

    @Override
    public int getOrganizationId()
    {
        return pk.getAmadeusOrganizationId();
    }

    @Override
    public void setId(int id)
    {
        this.pk.setAmadeusId(id);
    }

    @Override
    public void setOrganizationId(int organizationId)
    {
        this.pk.setAmadeusOrganizationId(organizationId);
    }

    @Override
    public int getNumber()
    {
        return number;
    }

    @Override
    public void setNumber(int number)
    {
        this.number = number;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public Organization getOrganization()
    {
        // The organization is looked up on every call from the id in the key; only that id is
        // persisted.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId().intValue());
    }
    
    @Override
    public void setOrganization(Organization organization)
    {
        pk.setAmadeusOrganizationId(organization.getId());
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
    public boolean isActive()
    {
        return active;
    }

    @Override
    public void setActive(boolean active)
    {
        this.active = active;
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
        // Mixes the identity hash with pk, name, active, number and version, so the value changes
        // whenever one of these changes, for example after an update raises version. An instance
        // held in a hash-based collection must be removed before such a change and added again
        // afterwards.
        return new HashCodeBuilder(-1282025151, -889514279).appendSuper(super.hashCode())
                .append(pk)
                .append(name)
                .append(active)
                .append(number)
                .append(version)
                .toHashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object)
    {
        if ((object instanceof AbstractDomainObjectPrinter) == false)
        {
            return false;
        }
        AbstractDomainObjectPrinter rhs = (AbstractDomainObjectPrinter) object;
        // Requires the same instance through super.equals before the field comparisons;
        // description and image take no part in the result.
        return new EqualsBuilder().appendSuper(super.equals(object))
                .append(pk, rhs.pk)
                .append(name, rhs.name)
                .append(active, rhs.active)
                .append(number, rhs.number)
                .append(version, rhs.version)
                .isEquals();
    }
}
