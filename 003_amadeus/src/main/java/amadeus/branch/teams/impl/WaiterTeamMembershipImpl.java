/*
 * Maps one waiter's membership in a team instance to a row of WaiterTeamMemberships, keyed by an
 * embedded id that pairs the organization id with the row id. Each association is mapped twice:
 * once as a plain integer column that gets written, and once as a lazy ManyToOne over that column
 * plus organization_id that is read-only. The setters keep the two in step. A membership is open
 * while closed is null, and opened is required. Dates are copied on the way in and out, so no
 * caller shares a Date object with the entity.
 */
package amadeus.branch.teams.impl;

import amadeus.branch.Waiter;
import amadeus.branch.impl.WaiterImpl;
import amadeus.branch.teams.WaiterTeamInstance;
import amadeus.branch.teams.WaiterTeamMembership;
import amadeus.branch.teams.WaiterTeamRole;
import amadeus.common.Organization;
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

@Entity(name="WaiterTeamMembership")
@Table(name="WaiterTeamMemberships")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@org.hibernate.annotations.Proxy(lazy=false)
public class WaiterTeamMembershipImpl implements WaiterTeamMembership {

    private static final long serialVersionUID = 1L;

    /**
     * Hibernate checks and increments this column on each update, rejecting a write made against a
     * stale version.
     */
    @Version
    @Column(name="version")
    private int version;

    /**
     * Combines the organization id and the row id; row ids are numbered per organization by the
     * save hook.
     */
    @EmbeddedId
    private final AmadeusPK pk = new AmadeusPK();

    /**
     * This is the written column for the waiter; the association below reads the same column but
     * cannot write it, so setWaiter sets both.
     */
    @Column(name="waiter_id", nullable=false)
    private Integer waiterId;

    @ManyToOne(fetch= FetchType.LAZY, targetEntity=WaiterImpl.class)
    @JoinColumns({
        @JoinColumn(name="waiter_id", referencedColumnName="id", insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
    })
    private Waiter waiter;

    @Column(name="person_id", nullable=false)
    private Integer personId;

    @ManyToOne(fetch= FetchType.LAZY, targetEntity=NaturalPersonImpl.class)
    @JoinColumns({
        @JoinColumn(name="person_id", referencedColumnName="id", insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
    })
    private NaturalPerson person;

    @Column(name="instance_id", nullable=false)
    private Integer instanceId;

    @ManyToOne(fetch= FetchType.LAZY, targetEntity= WaiterTeamInstanceImpl.class)
    @JoinColumns({
            @JoinColumn(name="instance_id", referencedColumnName="id", insertable=false, updatable=false),
            @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
    })
    private WaiterTeamInstance instance;

    /**
     * Nullable, because a membership may have no role.
     */
    @Column(name="teamrole_id", nullable=true)
    private Integer teamroleId;

    @ManyToOne(fetch= FetchType.LAZY, targetEntity=WaiterTeamRoleImpl.class)
    @JoinColumns({
        @JoinColumn(name="teamrole_id", referencedColumnName="id", insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
    })
    private WaiterTeamRole teamrole;

    /**
     * Required when the row is written; makeActiveMembership sets it to the creation time.
     */
    @Column(name="opened",  nullable=false)
    private Date opened;

    @Column(name="closed",  nullable=true)
    private Date closed;

    /**
     * Integer.MIN_VALUE marks an unsaved membership that still needs an id from
     * WaiterTeamMembershipOnSaveInterceptor.
     */
    public WaiterTeamMembershipImpl() {
        pk.setAmadeusId(Integer.MIN_VALUE);
    }

    /**
     * @see amadeus.common.DomainObject#getId()
     */
    public int getId() {
        return pk.getId();
    }
    public void setId(int id) {
        pk.setAmadeusId(id);
    }

    /**
     * @see amadeus.common.DomainObject#getOrganization()
     */
    public Organization getOrganization() {
        // Resolves the organization from the stored id through OrganizationProxy rather than
        // through a mapped association.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
    }
    public void setOrganization(Organization organization) {
        // organization must be non-null, since its id is read directly.
        pk.setAmadeusOrganizationId(organization.getId());
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#getWaiter()
     */
    public Waiter getWaiter() {
        return waiter;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#setWaiter(amadeus.branch.Waiter)
     */
    public void setWaiter(Waiter waiter) {
        // A null waiter stores a null id, which keeps the column and the association consistent
        // even though the column is declared non-nullable.
        waiterId = waiter != null ? waiter.getId() : null;
        this.waiter = waiter;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#getPerson()
     */
    public NaturalPerson getPerson() {
        return person;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#setPerson(amadeus.crm.profile.NaturalPerson)
     */
    public void setPerson(NaturalPerson person) {
        personId = person != null ? person.getId() : null;
        this.person = person;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#getInstance()
     */
    public WaiterTeamInstance getInstance() {
        return instance;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#setInstance(amadeus.branch.teams.WaiterTeamInstance)
     */
    public void setInstance(WaiterTeamInstance instance) {
        this.instanceId = instance != null ? instance.getId() : null;
        this.instance = instance;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#getRole()
     */
    public WaiterTeamRole getRole() {
        return teamrole;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#setRole(amadeus.branch.teams.WaiterTeamRole)
     */
    public void setRole(WaiterTeamRole role) {
        teamroleId = role != null ? role.getId() : null;
        teamrole = role;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#getOpeningTime()
     */
    public Date getOpeningTime() {
        // Returns a copy, so changing the returned Date leaves the stored time unchanged.
        return opened != null ? new Date(opened.getTime()) : null;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#setOpeningTime(java.util.Date)
     */
    public void setOpeningTime(Date opened) {
        this.opened = opened != null ? new Date(opened.getTime()) : null;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#getClosingTime()
     */
    public Date getClosingTime() {
        return closed != null ? new Date(closed.getTime()) : null;
    }

    /**
     * @see amadeus.branch.teams.WaiterTeamMembership#setClosingTime(java.util.Date)
     */
    public void setClosingTime(Date closed) {
        this.closed = closed != null ? new Date(closed.getTime()) : null;
    }

}
