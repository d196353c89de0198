/*
 * Hibernate entity for a company profile, mapped to the JuristicPersons table with second-level
 * caching and with lazy proxies turned off for the entity itself. It stores the company name, the
 * source number and a many-to-many list of member persons kept in a join table. The profile type
 * is computed, not stored.
 */
package amadeus.crm.profile.impl;

import amadeus.common.impl.AbstractDomainObject;
import amadeus.crm.profile.JuristicPerson;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity( name = "JuristicPerson")
@Table( name = "JuristicPersons")
@Cache( usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy( lazy = false)
public class JuristicPersonImpl extends AbstractDomainObject implements JuristicPerson
  {

    private static final long serialVersionUID = 1L;

    @Override
    @Transient
    public ProfileType getType()
      {
        // Fixed value and marked transient, so no column holds it.
        return ProfileType.JURISTIC_PERSON;
      }

    /**
     * Each side of the join table uses two columns, an id and an organization id, so both entities
     * are referenced by a two-part key; persist and merge cascade to members, and the list loads
     * lazily.
     */
    @ManyToMany( targetEntity = NaturalPersonImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
    @JoinTable( name = "JuristicPersons_NaturalPersons", joinColumns =
      {
        @JoinColumn( name = "juristicperson_id"), @JoinColumn( name = "organization2_id")
      }, inverseJoinColumns =
      {
        @JoinColumn( name = "natperson_id"), @JoinColumn( name = "organization1_id")
      })
    private Collection<NaturalPersonImpl> members = new ArrayList<NaturalPersonImpl>();

    /**
     * The column is not nullable but the field starts null, so it must be set before the entity is
     * saved.
     */
    @Column( name = "sourcenumber", nullable = false)
    private Integer sourcenumber = null;

    @Column( name = "companyname", nullable = false)
    private String companyname;

    @Override
    public Collection<NaturalPersonImpl> getMembers()
      {
        return members;
      }

    @Override
    public void addMember(NaturalPersonImpl member)
      {
        // Creates an empty list if the field is null, so the first add cannot fail on it.
        if (members == null)
          {
            members = new ArrayList<NaturalPersonImpl>();
          }
        members.add(member);

      }

    @Override
    public void removeMember(NaturalPersonImpl member)
      {
        // Removes just the first element equal to member; breaking at once leaves the for-each
        // loop before its iterator is used again on the changed list, which would throw
        // ConcurrentModificationException.
        for (final NaturalPersonImpl p : members)
          {

            if (p.equals(member))
              {
                members.remove(member);
                // the iterator is invalid after removal
                break;
              }

          }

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

    @Override
    public String getCompanyname()
      {
        return companyname;
      }

    @Override
    public void setCompanyname(String companyname)
      {
        this.companyname = companyname;
      }

  }
