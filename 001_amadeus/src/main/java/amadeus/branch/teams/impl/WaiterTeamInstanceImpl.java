/*
 * Persistent record of one opening of a waiter team, from its opening time to an optional closing
 * time, with the waiter and person who opened and closed it. Each reference to a team, waiter or
 * person is stored twice: a writable Integer id column and a read-only lazy relation over that
 * same column plus organization_id. Every setter writes both, so they stay in step. New objects
 * carry Integer.MIN_VALUE as id until a save hook assigns a real one. The organization half of the
 * key must be set before saving. Dates are copied on the way in and out, so callers cannot change
 * the stored times.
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

@Entity(name="WaiterTeamInstance")
@Table(name="WaiterTeamInstances")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
public class WaiterTeamInstanceImpl implements WaiterTeamInstance {

	private static final long serialVersionUID = 1L;
	
	//optimistic locking
	@Version
	@Column(name="version")
	private int version;
	
	/**
	 * Composite key of id and organization id. Every relation below joins on its organization
	 * part, so an instance only resolves rows of its own organization.
	 */
	@EmbeddedId
	private final AmadeusPK pk;
	
	/**
	 * Writable copy of the team key. The relation below maps the same column read-only, so only
	 * this field is written to team_id.
	 */
	@Column(name="team_id", nullable=false)
	private Integer teamId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=WaiterTeamImpl.class)
	@JoinColumns(value={
		@JoinColumn(name="team_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private WaiterTeam team;
	
	/**
	 * Integer.MIN_VALUE marks an unsaved instance. WaiterTeamInstanceOnSaveInterceptor replaces it
	 * with the next free id when it sees that value on save.
	 */
	public WaiterTeamInstanceImpl() {
		pk = new AmadeusPK();
		pk.setAmadeusId(Integer.MIN_VALUE); 	
	}
	
	/**
	 * Defaults to AUTO unless a caller sets another type before saving.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name="instancetype", nullable=false)
	private WaiterTeamInstanceType type = WaiterTeamInstanceType.AUTO;
	
	@Column(name="opened", nullable=false)
	private Date opened;
	
	/**
	 * Null while the team is open; the manager finds the active instance by selecting rows where
	 * closed IS NULL.
	 */
	@Column(name="closed", nullable=true)
	private Date closed;
	
	@Column(name="opened_waiter_id", nullable=false)
	private Integer openingWaiterId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=WaiterImpl.class)
	@JoinColumns(value={
		@JoinColumn(name="opened_waiter_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private Waiter openingWaiter;
	
	/**
	 * The closing columns may stay null until the instance is closed, unlike the opening ones,
	 * which are required.
	 */
	@Column(name="closed_waiter_id", nullable=true)
	private Integer closingWaiterId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=WaiterImpl.class)
	@JoinColumns(value={
		@JoinColumn(name="closed_waiter_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private Waiter closingWaiter;
	
	@Column(name="opened_person_id", nullable=false)
	private Integer openingPersonId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=NaturalPersonImpl.class)
	@JoinColumns(value={
		@JoinColumn(name="opened_person_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private NaturalPerson openingPerson;
	
	@Column(name="closed_person_id", nullable=true)
	private Integer closingPersonId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=NaturalPersonImpl.class)
	@JoinColumns(value={
		@JoinColumn(name="closed_person_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private NaturalPerson closingPerson;

	@Override
	public int getId() {
		// The id part of the embedded key; it is Integer.MIN_VALUE until an id has been assigned.
		return pk.getId();
	}

	public void setId(int id) {
		pk.setAmadeusId(id);
	}
	
	@Override
	public Organization getOrganization() {
		// Resolves the organization on each call from the key's organization id through
		// OrganizationProxy; no organization object is held.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}

	public void setOrganization(Organization organization) {
		// organization must not be null; only its id is kept, in the key.
		pk.setAmadeusOrganizationId(organization.getId());
	}

	@Override
	public WaiterTeam getTeam() {
		return team;
	}

	@Override
	public void setTeam(WaiterTeam team) {
		// Keeps team_id in step with the relation, and passing null clears both. The column is not
		// nullable, so a team must be set before the row is written.
		this.teamId = team != null ? team.getId() : null;
		this.team = team;
	}
	
	@Override
	public WaiterTeamInstanceType getType() {
		return type;
	}

	@Override
	public void setType(WaiterTeamInstanceType type) {
		this.type = type;
	}

	@Override
	public Date getOpeningTime() {
		// Returns a copy, so changing the returned Date leaves the stored time as it was; null
		// stays null.
		return opened != null ? new Date(opened.getTime()) : null;
	}

	@Override
	public void setOpeningTime(Date opened) {
		// Stores a copy, so later changes to the caller's Date do not reach this entity.
		this.opened = opened != null ? new Date(opened.getTime()) : null;
	}

	@Override
	public Date getClosingTime() {
		return closed != null ? new Date(closed.getTime()) : null;
	}

	@Override
	public void setClosingTime(Date closed) {
		this.closed = closed != null ? new Date(closed.getTime()) : null;
	}

	@Override
	public Waiter getOpeningWaiter() {
		return openingWaiter;
	}

	@Override
	public void setOpeningWaiter(Waiter openingWaiter) {
		// Same id-plus-relation pairing as setTeam. opened_waiter_id is required, so an opening
		// waiter must be set before saving.
		this.openingWaiterId = openingWaiter != null ? openingWaiter.getId() : null;
		this.openingWaiter = openingWaiter;
	}

	@Override
	public Waiter getClosingWaiter() {
		return closingWaiter;
	}

	@Override
	public void setClosingWaiter(Waiter closingWaiter) {
		// The closing waiter may be null; null clears closed_waiter_id as well.
		this.closingWaiterId = closingWaiter != null ? closingWaiter.getId() : null;
		this.closingWaiter = closingWaiter;
	}

	@Override
	public NaturalPerson getOpeningPerson() {
		return openingPerson;
	}

	@Override
	public void setOpeningPerson(NaturalPerson openingPerson) {
		// opened_person_id is required, so an opening person must be set before saving.
		this.openingPersonId = openingPerson != null ? openingPerson.getId() : null;
		this.openingPerson = openingPerson;
	}

	@Override
	public NaturalPerson getClosingPerson() {
		return closingPerson;
	}

	@Override
	public void setClosingPerson(NaturalPerson closingPerson) {
		this.closingPersonId = closingPerson != null ? closingPerson.getId() : null;
		this.closingPerson = closingPerson;
	}

	@Override
	public List<String> getTeamTables() {
		// Always returns a new empty list; nothing is read from the instance or the database.
		return new ArrayList<>();
	}

}
