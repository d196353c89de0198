/*
 * Hibernate entity for one team instance, keyed by an embedded AmadeusPK that holds an
 * organization id and an id. Each reference to a team, waiter or person is mapped twice. An
 * Integer field writes the column, and a lazy read-only association joins on that column plus
 * organization_id. The setters therefore set both halves together. Dates are copied on the way in
 * and out. The id starts at Integer.MIN_VALUE, and WaiterTeamInstanceOnSaveInterceptor replaces it
 * when the entity is saved.
 */
package amadeus.branch.teams.impl;

import amadeus.branch.Waiter;
import amadeus.branch.impl.WaiterImpl;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.WaiterTeamInstance;
import amadeus.branch.teams.WaiterTeamInstanceType;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.impl.NaturalPersonImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "WaiterTeamInstance")
@Table(name = "WaiterTeamInstances")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class WaiterTeamInstanceImpl implements WaiterTeamInstance {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor sets no organization; the on-save interceptor reads it, so call
     * setOrganization before saving.
     */
    public WaiterTeamInstanceImpl() {
        // Integer.MIN_VALUE marks an unsaved instance; the on-save interceptor assigns the real id
        pk = new AmadeusPK();
        pk.setAmadeusId(Integer.MIN_VALUE);
    }
    
    /**
     * Optimistic-lock version kept by the persistence provider; no accessor exposes it.
     */
    @Version
    @Column(name = "version")
    private int version;

    /**
     * Final, so the key object itself never changes; setId and setOrganization write into it.
     */
    @EmbeddedId
    private final AmadeusPK pk;

    @Override
    public int getId() {
        return pk.getId();
    }

    /**
     * Not part of the interface; the on-save interceptor uses it to replace the MIN_VALUE
     * placeholder.
     */
    public void setId(int id) {
        pk.setAmadeusId(id);
    }

    @Override
    public Organization getOrganization() {
        // Looks the organization up through OrganizationProxy from the stored id on each call,
        // rather than holding a reference.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
    }

    public void setOrganization(Organization organization) {
        // Only the organization's id goes into the key; a null organization fails here on getId().
        pk.setAmadeusOrganizationId(organization.getId());
    }

    /**
     * This field writes team_id; the association below maps the same column read-only.
     */
    @Column(name = "team_id", nullable = false)
    private Integer teamId;

    /**
     * Joined on team_id and organization_id, so the team is looked up within this instance's own
     * organization. Insert and update are off because teamId and the key own both columns.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterTeamImpl.class)
    @JoinColumns({
            @JoinColumn(name = "team_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private WaiterTeam team;

    @Override
    public WaiterTeam getTeam() {
        return team;
    }

    @Override
    public void setTeam(WaiterTeam team) {
        // Sets teamId and team together; null clears both, but the column is non-null, so a team
        // must be set before saving.
        this.teamId = (team != null ? team.getId() : null);
        this.team = team;
    }

    /**
     * Stored by enum name, so renaming AUTO or MANUAL changes the stored text; a new instance
     * defaults to AUTO.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "instancetype", nullable = false)
    private WaiterTeamInstanceType type = WaiterTeamInstanceType.AUTO;

    @Override
    public WaiterTeamInstanceType getType() {
        return type;
    }

    @Override
    public void setType(WaiterTeamInstanceType type) {
        this.type = type;
    }

    @Column(name = "opened", nullable = false)
    private Date opened;

    @Override
    public Date getOpeningTime() {
        // Returns a copy, so callers cannot change the stored time through the returned Date; null
        // stays null.
        return (opened != null ? new Date(opened.getTime()) : null);
    }

    @Override
    public void setOpeningTime(Date opened) {
        // Copies the argument, so later changes to the caller's Date do not reach this entity.
        this.opened = (opened != null ? new Date(opened.getTime()) : null);
    }

    /**
     * Nullable, unlike opened; an instance may have no closing time.
     */
    @Column(name = "closed", nullable = true)
    private Date closed;

    @Override
    public Date getClosingTime() {
        return (closed != null ? new Date(closed.getTime()) : null);
    }

    @Override
    public void setClosingTime(Date closed) {
        this.closed = (closed != null ? new Date(closed.getTime()) : null);
    }

    /**
     * The opening waiter and opening person columns are required; their closing counterparts are
     * nullable.
     */
    @Column(name = "opened_waiter_id", nullable = false)
    private Integer openingWaiterId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class)
    @JoinColumns({
            @JoinColumn(name = "opened_waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Waiter openingWaiter;

    @Override
    public Waiter getOpeningWaiter() {
        return openingWaiter;
    }

    @Override
    public void setOpeningWaiter(Waiter openingWaiter) {
        // Sets id and association together, the same pattern as setTeam.
        this.openingWaiterId = (openingWaiter != null ? openingWaiter.getId() : null);
        this.openingWaiter = openingWaiter;
    }

    @Column(name = "closed_waiter_id", nullable = true)
    private Integer closingWaiterId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class)
    @JoinColumns({
            @JoinColumn(name = "closed_waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Waiter closingWaiter;

    @Override
    public Waiter getClosingWaiter() {
        return closingWaiter;
    }

    @Override
    public void setClosingWaiter(Waiter closingWaiter) {
        // A null closing waiter is valid here and clears both the id and the association.
        this.closingWaiterId = (closingWaiter != null ? closingWaiter.getId() : null);
        this.closingWaiter = closingWaiter;
    }

    @Column(name = "opened_person_id", nullable = false)
    private Integer openingPersonId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = NaturalPersonImpl.class)
    @JoinColumns({
            @JoinColumn(name = "opened_person_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private NaturalPerson openingPerson;

    @Override
    public NaturalPerson getOpeningPerson() {
        return openingPerson;
    }

    @Override
    public void setOpeningPerson(NaturalPerson openingPerson) {
        this.openingPersonId = (openingPerson != null ? openingPerson.getId() : null);
        this.openingPerson = openingPerson;
    }

    @Column(name = "closed_person_id", nullable = true)
    private Integer closingPersonId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = NaturalPersonImpl.class)
    @JoinColumns({
            @JoinColumn(name = "closed_person_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private NaturalPerson closingPerson;

    @Override
    public NaturalPerson getClosingPerson() {
        return closingPerson;
    }

    @Override
    public void setClosingPerson(NaturalPerson closingPerson) {
        // Sets id and association together; null is allowed because closed_person_id is nullable.
        this.closingPersonId = (closingPerson != null ? closingPerson.getId() : null);
        this.closingPerson = closingPerson;
    }

    @Override
    public List<String> getTeamTables() {
        // Returns a new empty list on each call; nothing is stored, so changes to it do not affect
        // the instance.
        return new ArrayList<String>();
    }
}
