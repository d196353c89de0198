package amadeus.branch.timereporting.impl;

import amadeus.branch.timereporting.TimeReportingEntry;
import amadeus.common.Organization;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.impl.NaturalPersonImpl;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Implementation of the TimeReportingEntry-Interface.
 */
@Entity(name = "TimeReportingEntry")
@Table(name = "TimeReportingEntries")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TimeReportingEntryImpl implements TimeReportingEntry {

   @Version
   @Column(name = "version")
   private int version;
   /**
    * The key combines the entry id and the organization id; setId and setOrganization each fill
    * one half.
    */
   @EmbeddedId
   private final AmadeusPK pk;
   @Column(name = "person_id", nullable = false)
   private int personId;
   /**
    * Read-only mirror of person_id and organization_id; the columns are written through personId
    * and the key, so setPerson must keep personId in step.
    */
   @ManyToOne(fetch = FetchType.LAZY, targetEntity = NaturalPersonImpl.class)
   @JoinColumns({
      @JoinColumn(name = "person_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
                  updatable = false)
   })
   private NaturalPerson person;
   @Column(name = "bookdate")
   private Date bookDate;
   @Column(name = "zcount", nullable = false)
   private int zCount;

   //~ Constructor ------------------------------------------------------------

   public TimeReportingEntryImpl() {
      super();
      pk = new AmadeusPK();
      // The id stays unassigned (Integer.MIN_VALUE) until setOrganization draws it.
   }

   //~ Instance fields --------------------------------------------------------

   @Column(name = "start")
   private Date start = null;
   @Column(name = "stop")
   private Date end = null;
   /**
    * Stored as 'Y' or 'N', which the manager's queries compare against literally.
    */
   @Type(type = "yes_no")
   @Column(name = "service_end")
   private boolean serviceEnd = false;

   //~ Methods ----------------------------------------------------------------

   /**
    * Returns the id of this time reporting entry.
    *
    * @return long
    */
   @Override
   public long getId() {
      // Narrowed to int before widening to long, so ids beyond the int range would wrap.
      return pk.getId().intValue();
   }

   /**
    * Sets the id of this time reporting entry
    *
    * @param id The new id
    */
   public void setId(int id) {
      pk.setAmadeusId(id);
   }

   /**
    * Returns the organization, which owns this time reporting
    * entry.
    *
    * @return Organization
    */
   @Override
   public Organization getOrganization() {
      // Throws if the organization half of the key was never set.
      return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId().intValue());
   }

   /**
    * Sets the organization
    *
    * @param organization
    */
   public void setOrganization(Organization organization) {
      pk.setAmadeusOrganizationId(organization.getId());
      // A new entry's id follows the organization's highest entry id, or the last id handed out
      // when that is not lower, so no two entries of the organization receive the same id.
      if (pk.getId() == Integer.MIN_VALUE) {
         pk.setAmadeusId(AbstractDataAccessObject.nextId("TimeReportingEntries", organization.getId()));
      }
   }

   /**
    * Returns the natural person, who registered this
    * time reporting entry.
    *
    * @return NaturalPerson
    */
   @Override
   public NaturalPerson getPerson() {
      return person;
   }

   /**
    * Sets the natural person
    *
    * @param person
    */
   public void setPerson(NaturalPerson person) {
      // Fails with a NullPointerException on a null person.
      this.personId = person.getId();
      this.person = person;
   }

   /**
    * Returns the book date entry
    *
    * @return Date
    */
   @Override
   public Date getBookDate() {
      if (bookDate == null) {
         return null;
      }

      // Dates are copied in and out so callers cannot change the stored value through a shared
      // Date.
      return new Date(bookDate.getTime());
   }

   /**
    * Sets the booking date
    *
    * @param bookDate
    */
   @Override
   public void setBookDate(Date bookDate) {
      if (bookDate != null) {
         this.bookDate = new Date(bookDate.getTime());
      } else {
         this.bookDate = null;
      }
   }

   /**
    * Returns the zcount
    *
    * @return int
    */
   @Override
   public int getZCount() {
      return zCount;
   }

   /**
    * Sets the zcount
    *
    * @param zCount
    */
   @Override
   public void setZCount(int zCount) {
      this.zCount = zCount;
   }

   /**
    * Returns the date and time, when the natural
    * person logged in.
    *
    * @return Date
    */
   @Override
   public Date getStart() {
      if (start == null) {
         return null;
      }

      return new Date(start.getTime());
   }

   /**
    * Sets the start date
    *
    * @param start
    */
   @Override
   public void setStart(Date start) {
      if (start == null) {
         this.start = null;
      } else {
         this.start = new Date(start.getTime());
      }
   }

   /**
    * Returns the date and time, when the natural
    * person logged out.
    *
    * @return Date
    */
   @Override
   public Date getEnd() {
      if (end == null) {
         return null;
      }

      return new Date(end.getTime());
   }

   /**
    * Sets the end date
    *
    * @param end
    */
   @Override
   public void setEnd(Date end) {
      if (end == null) {
         this.end = null;
      } else {
         this.end = new Date(end.getTime());
      }
   }

   /**
    * Returns true if the natural persion register ended
    * his service day. Otherwise false.
    *
    * @return boolean
    */
   @Override
   public boolean isServiceEnd() {
      return serviceEnd;
   }

   /**
    * Sets the service end flag
    *
    * @param isServiceEnd
    */
   @Override
   public void setServiceEnd(boolean isServiceEnd) {
      this.serviceEnd = isServiceEnd;
   }
}
