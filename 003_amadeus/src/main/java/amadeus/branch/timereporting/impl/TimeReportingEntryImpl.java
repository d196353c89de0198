/*
 * Stores one work period as a Hibernate entity in the TimeReportingEntries table, keyed by an
 * organization plus a per-organization id held in an embedded key. The id is drawn lazily: the
 * constructor leaves it unassigned and setOrganization fills it, so setOrganization must run
 * before the entry is saved. The person is written through the plain personId column and read back
 * through a lazy join over both person and organization columns. Every date getter and setter
 * copies its Date, so callers never share the stored instance.
 */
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
 * The entity name is what the manager's HQL queries refer to. READ_WRITE lets Hibernate's
 * second-level cache hold entries and keep them consistent when they are updated.
 */
@Entity(name="TimeReportingEntry")
@Table(name="TimeReportingEntries")
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class TimeReportingEntryImpl implements TimeReportingEntry {

    /**
     * Optimistic lock counter: Hibernate raises it on each update and rejects an update made from
     * a stale copy.
     */
    @Version
    @Column(name="version")
    private int version;

    @EmbeddedId
    private final AmadeusPK pk;

    /**
     * The only writable mapping of person_id; the association below maps the same column
     * read-only, so setPerson has to set both.
     */
    @Column(name="person_id", nullable=false)
    private int personId;
    /**
     * Joined on person id and organization id together, so the person is matched only within the
     * entry's own organization.
     */
    @ManyToOne(fetch=FetchType.LAZY, targetEntity=NaturalPersonImpl.class)
    @JoinColumns({
        @JoinColumn(name="person_id", referencedColumnName="id", insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
    })
    private NaturalPerson person;

    @Column(name="bookdate")
    private Date bookDate;
    @Column(name="zcount", nullable=false)
    private int zCount;

    /**
     * The id stays unassigned (Integer.MIN_VALUE) until setOrganization draws it.
     */
    public TimeReportingEntryImpl() {
        pk = new AmadeusPK();
    }

    @Column(name="start")
    private Date start = null;
    @Column(name="stop")
    private Date end = null;

    /**
     * Stored as 'Y' or 'N', which is why the manager's queries compare service_end with those
     * letters.
     */
    @Type(type="yes_no")
    @Column(name="service_end")
    private boolean serviceEnd = false;

    public long getId() {
        // Before setOrganization runs, this yields the unassigned value set by the constructor.
        return pk.getId().intValue();
    }
    public void setId(int id) {
        pk.setAmadeusId(id);
    }
    public Organization getOrganization() {
        // The organization is not held as a field; it is looked up each time from the id kept in
        // the key.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
    }
    public void setOrganization(Organization organization) {
        // The organization part of the key is set first because the id drawn below is counted per
        // organization.
        pk.setAmadeusOrganizationId(organization.getId());
        // A new entry's id follows the organization's highest entry id, or the last id handed out
        // when that is not lower, so no two entries of the organization receive the same id.
        if (pk.getId() == Integer.MIN_VALUE) {
            pk.setAmadeusId(AbstractDataAccessObject.nextId("TimeReportingEntries", organization.getId()));
        }
    }

    public NaturalPerson getPerson() {
        return person;
    }
    public void setPerson(NaturalPerson person) {
        // person.getId() is read before either field changes, so personId and person stay in step.
        this.personId = person.getId();
        this.person = person;
    }

    public Date getBookDate() {
        if (bookDate == null) {
            return null;
        }
        // A copy is returned so a caller changing it cannot alter the stored book date.
        return new Date(bookDate.getTime());
    }
    public void setBookDate(Date bookDate) {
        if (bookDate != null) {
            this.bookDate = new Date(bookDate.getTime());
        } else {
            this.bookDate = null;
        }
    }

    public int getZCount() {
        return zCount;
    }
    public void setZCount(int zCount) {
        this.zCount = zCount;
    }

    public Date getStart() {
        if (start == null) {
            return null;
        }
        return new Date(start.getTime());
    }
    public void setStart(Date start) {
        if (start == null) {
            this.start = null;
        } else {
            this.start = new Date(start.getTime());
        }
    }

    public Date getEnd() {
        if (end == null) {
            return null;
        }
        return new Date(end.getTime());
    }
    public void setEnd(Date end) {
        if (end == null) {
            this.end = null;
        } else {
            this.end = new Date(end.getTime());
        }
    }

    public boolean isServiceEnd() {
        return this.serviceEnd;
    }
    public void setServiceEnd(boolean isServiceEnd) {
        this.serviceEnd = isServiceEnd;
    }
}
