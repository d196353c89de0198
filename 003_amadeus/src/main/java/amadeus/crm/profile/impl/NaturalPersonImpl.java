/*
 * Stores a natural person profile as a cached JPA/Hibernate entity with first, middle and last
 * names, an optional source number, and three lazily loaded associations: pins, roles and
 * companies. Pins are joined on both the person id and the organization id, and each operation on
 * the person cascades to them. addPin creates each pin with this person's organization id and an
 * id from AbstractDataAccessObject.nextId. Roles and companies go through join tables whose
 * organization columns appear on both sides. getPins sorts the stored pin list in place before
 * copying it out, which also changes what equals compares.
 */
package amadeus.crm.profile.impl;

import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.NaturalPersonPin;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity( name = "NaturalPerson")
@Table( name = "NaturalPersons")
@Cache( usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy( lazy = false)
public class NaturalPersonImpl extends AbstractDomainObject implements NaturalPerson
  {

    private static final long serialVersionUID = 1L;

    @Column( name = "first_name")
    private String firstName = null;

    @Column( name = "middle_name")
    private String middleName = null;

    @Column( name = "last_name")
    private String lastName = null;

    /**
     * Pins match this person through two columns, person_id to id and organization_id to
     * organization_id. A pin row with the right person id but another organization id is therefore
     * not loaded here.
     */
    @OneToMany( cascade =
      { CascadeType.ALL }, fetch = FetchType.LAZY, targetEntity = NaturalPersonPinImpl.class)
    @JoinColumns(
      {
        @JoinColumn( name = "person_id", referencedColumnName = "id"), @JoinColumn( name = "organization_id", referencedColumnName = "organization_id")
      })

    private final List<NaturalPersonPinImpl> pins = new ArrayList<NaturalPersonPinImpl>();

    @Override
    @Transient
    public ProfileType getType()
      {
        return ProfileType.NATURAL_PERSON;
      }

    /**
     * The join table holds two key pairs: this person's (natperson_id, organization1_id) and the
     * role's (role_id, organization2_id). Because of CascadeType.REMOVE, deleting the person also
     * deletes the linked role entities, not only the link rows.
     */
    @ManyToMany( targetEntity = NaturalPersonRoleImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinTable( name = "naturalpersonroles_naturalpersons", joinColumns =
      {
        @JoinColumn( name = "natperson_id"), @JoinColumn( name = "organization1_id")
      }, inverseJoinColumns =
      {
        @JoinColumn( name = "role_id"), @JoinColumn( name = "organization2_id")
      })
    private Collection<NaturalPersonRoleImpl> roles = new ArrayList<NaturalPersonRoleImpl>();

    /**
     * Same two-pair layout as roles. With CascadeType.REMOVE, deleting the person deletes the
     * linked juristic person entities as well.
     */
    @ManyToMany( targetEntity = JuristicPersonImpl.class, cascade =
      { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinTable( name = "JuristicPersons_NaturalPersons", joinColumns =
      {
        @JoinColumn( name = "natperson_id"), @JoinColumn( name = "organization1_id")
      }, inverseJoinColumns =
      {
        @JoinColumn( name = "juristicperson_id"), @JoinColumn( name = "organization2_id")
      })
    private Collection<JuristicPersonImpl> companies = new ArrayList<JuristicPersonImpl>();

    /**
     * Stays null until setSourceNumber is called; the column allows null.
     */
    @Column( name = "sourcenumber", nullable = true)
    private Integer sourcenumber = null;

    @Override
    public Collection<NaturalPersonRoleImpl> getRoles()
      {
        return roles;
      }

    @Override
    public void addRole(NaturalPersonRoleImpl code)
      {
        // Creates an empty list if the collection is null, so the add below cannot fail on a null
        // field.
        if (roles == null)
          {
            roles = new ArrayList<NaturalPersonRoleImpl>();
          }
        roles.add(code);
      }

    @Override
    public void removeRole(NaturalPersonRoleImpl role)
      {
        // Only the first role equal to the argument is removed. If addRole added the same role
        // twice, the second copy stays.
        for (final NaturalPersonRoleImpl p : roles)
          {
            if (p.equals(role))
              {
                roles.remove(p);
                // the iterator is invalid after removal
                break;
              }
          }
      }

    @Override
    public Collection<JuristicPersonImpl> getCompanies()
      {
        return companies;
      }

    @Override
    public void addCompany(JuristicPersonImpl company)
      {
        if (companies == null)
          {
            companies = new ArrayList<JuristicPersonImpl>();
          }
        companies.add(company);
      }

    @Override
    public void removeCompany(JuristicPersonImpl company)
      {
        // Removes the first element equal to company, which is p itself. A company that is not in
        // the list leaves it unchanged.
        for (final JuristicPersonImpl p : companies)
          {
            if (p.equals(company))
              {
                companies.remove(company);
                // the iterator is invalid after removal
                break;
              }
          }
      }

    @Override
    public String getFirstName()
      {
        return firstName;
      }

    @Override
    public void setFirstName(String firstName)
      {
        this.firstName = firstName;
      }

    @Override
    public String getMiddleName()
      {
        return middleName;
      }

    @Override
    public void setMiddleName(String middleName)
      {
        this.middleName = middleName;
      }

    @Override
    public String getLastName()
      {
        return lastName;
      }

    @Override
    public void setLastName(String lastName)
      {
        this.lastName = lastName;
      }

    @Override
    public String toString()
      {
        // MessageFormat formats numeric arguments with locale grouping, so an id of 12345 prints
        // as "12,345" in an English locale.
        return MessageFormat.format("NaturalPerson (id={0}, number={1}, name={2})", getId(), getNumber(), getName());
      }

    @Override
    public NaturalPersonPin[] getPins()
      {
        if (pins == null)
          {
            return new NaturalPersonPin[0];
          }
        // Sorting reorders the entity's own list, not a copy. Collections.sort is stable, so pins
        // of equal type keep their insertion order.
        Collections.sort(pins, new PinComparator());
        return pins.toArray(new NaturalPersonPin[pins.size()]);
      }

    /**
     * Compares pins by type alone, so arg0 must have a non-null type for compareTo to be called.
     */
    private static class PinComparator implements Comparator<NaturalPersonPin>, Serializable
      {

        private static final long serialVersionUID = 1L;

        public PinComparator()
          {

          }

        @Override
        public int compare(NaturalPersonPin arg0, NaturalPersonPin arg1)
          {
            return arg0.getType().compareTo(arg1.getType());
          }

      }

    @Override
    public NaturalPersonPin addPin(String type, String pin)
      {
        // Passing this person and its organization id gives the pin the values that fill both join
        // columns.
        final NaturalPersonPinImpl p = new NaturalPersonPinImpl(this, getOrganizationId());
        // the pin id follows the organization's highest pin id, or the last id handed out when
        // that is not lower, so no two pins of the organization receive the same id
        p.setId(AbstractDataAccessObject.nextId("NaturalPersonPins", getOrganizationId()));
        p.setPin(pin);
        p.setType(type);
        // Appending to pins is enough for the new pin to be stored when the person is saved,
        // through CascadeType.ALL.
        pins.add(p);

        return p;
      }

    @Override
    public void removePin(NaturalPersonPin pin)
      {
        // Removes only the first pin that NaturalPersonPinImpl.equals matches against the given
        // pin.
        for (final NaturalPersonPinImpl p : pins)
          {
            if (p.equals(pin))
              {
                pins.remove(p);
                // the iterator is invalid after removal
                break;
              }
          }
      }

    @Override
    public boolean equals(Object object)
      {
        // The instanceof test also returns false for null. Roles, companies and the source number
        // play no part in equality.
        if (!(object instanceof NaturalPersonImpl))
          {
            return false;
          }
        NaturalPersonImpl rhs = (NaturalPersonImpl)object;
        // List equality depends on order, so two persons holding the same pins in a different
        // order compare unequal until getPins has sorted both lists.
        return new EqualsBuilder().appendSuper(super.equals(object)).append(this.middleName, rhs.middleName).append(this.lastName, rhs.lastName).append(this.pins, rhs.pins).append(this.firstName, rhs.firstName).isEquals();
      }

    @Override
    public int hashCode()
      {
        // Uses the same fields as equals so that equal objects hash alike. HashCodeBuilder needs
        // both seed numbers to be odd, and both are.
        return new HashCodeBuilder(1103212243, 1370396745).appendSuper(super.hashCode()).append(middleName).append(lastName).append(pins).append(firstName).toHashCode();
      }

    @Override
    public Integer getSourceNumber()
      {
        return sourcenumber;
      }

    @Override
    public void setSourceNumber(Integer sourcenumber)
      {
        this.sourcenumber = sourcenumber;
      }

  }
