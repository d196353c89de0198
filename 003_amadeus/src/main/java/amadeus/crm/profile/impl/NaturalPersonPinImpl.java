/*
 * Hibernate entity for one PIN record of a natural person, keyed by a composite key that holds an
 * id and an organization id. The pin and tan setters store the result of MD5.md5 rather than the
 * given text, while type is stored as given. The owning person is mapped twice: a plain person_id
 * column that this class writes, and a lazy, read-only many-to-one over person_id and
 * organization_id.
 */
package amadeus.crm.profile.impl;

import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.NaturalPersonPin;
import amadeus.tools.MD5;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity( name = "NaturalPersonPin")
@Table( name = "NaturalPersonPins")
@Cache( usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class NaturalPersonPinImpl implements NaturalPersonPin
  {

    private static final long serialVersionUID = 1L;
    /**
     * Final and created with the object, so the key is filled in through its setters (setId and
     * the constructor), never replaced.
     */
    @Id
    private final AmadeusPK pk = new AmadeusPK();
    /**
     * The only writable mapping of person_id; setPerson keeps it in step with the person field.
     */
    @Column( name = "person_id", nullable = false)
    private int personId;

    /**
     * Both join columns are neither insertable nor updatable, so this association is read-only and
     * the foreign key is written only through personId.
     */
    @ManyToOne( fetch = FetchType.LAZY, targetEntity = NaturalPersonImpl.class)
    @JoinColumns(
      {
        @JoinColumn( name = "person_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn( name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
      })
    private NaturalPerson person;

    /** The pin. */
    @Column( name = "pin", updatable = true, nullable = true)
    private String pin;

    /** The tan. */
    @Column( name = "tan", updatable = true, nullable = true)
    private String tan;

    /** The type. */
    @Column( name = "type", updatable = true, nullable = true)
    private String type;

    /**
     * Optimistic-locking counter managed by the persistence provider; it is part of equals and
     * hashCode, so both change after each versioned update.
     */
    @Version
    @Column( name = "version")
    private int version;

    public NaturalPersonPinImpl()
      {
      }

    /**
     * Sets the owner and the organization part of the key; the id part is set separately with
     * setId.
     */
    public NaturalPersonPinImpl(NaturalPerson person, int orgId)
      {
        setPerson(person);
        // Only the organization id is set here; getId returns whatever the key holds until setId
        // is called.
        pk.setAmadeusOrganizationId(orgId);
      }

    @Override
    public String getPin()
      {
        return pin;
      }

    public void setId(int id)
      {
        pk.setAmadeusId(id);
      }

    @Override
    public void setPin(String pin)
      {
        // Stores MD5.md5 of the argument, so getPin returns that result, not the value passed in.
        this.pin = MD5.md5(pin);
      }

    /**
     * @return the tan
     */
    public String getTan()
      {
        return tan;
      }

    /**
     * @param tan
     *          the tan to set
     */
    public void setTan(String tan)
      {
        // Same as setPin: the field holds MD5.md5 of the argument, so getTan never returns the
        // original text.
        this.tan = MD5.md5(tan);
      }

    public int getId()
      {
        return pk.getId();
      }

    public Organization getOrganization()
      {
        // Looks up the organization from the stored id through OrganizationProxy on every call.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
      }

    public NaturalPerson getPerson()
      {
        return person;
      }

    public void setPerson(NaturalPerson person)
      {
        // Reads person.getId() first, so a null person throws before either field changes.
        this.personId = person.getId();
        this.person = person;
      }

    @Override
    public String getType()
      {
        return type;
      }

    @Override
    public void setType(String type)
      {
        this.type = type;
      }

    @Override
    public int hashCode()
      {
        // Combines the superclass hash with pin, personId, type, tan, version and the key, but not
        // person; the two seeds are the odd initial value and multiplier the builder requires.
        return new HashCodeBuilder(595572973, 993723111).appendSuper(super.hashCode()).append(pin).append(personId).append(type).append(tan).append(version).append(pk).toHashCode();
      }

    @Override
    public boolean equals(Object object)
      {
        // instanceof is false for null, so null and other types return false before any cast.
        if (!(object instanceof NaturalPersonPinImpl))
          {
            return false;
          }
        NaturalPersonPinImpl rhs = (NaturalPersonPinImpl)object;
        // Compares the superclass result, the person reference and every stored field, version and
        // key included.
        return new EqualsBuilder().appendSuper(super.equals(object)).append(this.person, rhs.person).append(this.pin, rhs.pin).append(this.personId, rhs.personId).append(this.type, rhs.type).append(this.tan, rhs.tan).append(this.version, rhs.version).append(this.pk, rhs.pk).isEquals();
      }

  }
