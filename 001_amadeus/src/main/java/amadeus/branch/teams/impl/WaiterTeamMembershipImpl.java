/*
 * Persistent record of one waiter's membership in a team instance, with the waiter's person, an
 * optional role, and its own opening and closing times. As in the team instance entity, each
 * reference is stored as a writable Integer id column plus a read-only lazy relation joined on
 * that id and organization_id. Each setter sets both. A membership counts as open while closed is
 * null. New objects carry Integer.MIN_VALUE as id until a real one is set.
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
import org.hibernate.annotations.Proxy;

@Entity(name="WaiterTeamMembership")
@Table(name="WaiterTeamMemberships")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
public class WaiterTeamMembershipImpl implements WaiterTeamMembership {

	private static final long serialVersionUID = 1L;
	
	//optimistic locking
	@Version
	@Column(name="version")
	private int version;
	
	/**
	 * Key of id and organization id. The organization part also feeds every join below, so all
	 * references resolve within the same organization.
	 */
	@EmbeddedId
	private final AmadeusPK pk = new AmadeusPK();
	
	/**
	 * Writable waiter key. The relation below maps waiter_id read-only, so only this field is
	 * persisted.
	 */
	@Column(name="waiter_id", nullable=false)
	private Integer waiterId;	
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=WaiterImpl.class)
	@JoinColumns(value={
		@JoinColumn(name="waiter_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private Waiter waiter;
	
	/**
	 * person_id is required, so a person must be set before saving.
	 */
	@Column(name="person_id", nullable=false)
	private Integer personId;	
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=NaturalPersonImpl.class)
	@JoinColumns(value={
		@JoinColumn(name="person_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private NaturalPerson person;
	
	/**
	 * setInstance copies instance.getId() at call time, so an instance still holding the MIN_VALUE
	 * marker would store that value. The manager saves and flushes new instances before adding
	 * members.
	 */
	@Column(name="instance_id", nullable=false)
	private Integer instanceId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=WaiterTeamInstanceImpl.class)
	@JoinColumns(value={
		@JoinColumn(name="instance_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private WaiterTeamInstance instance;
	
	/**
	 * The role is optional, and setRole(null) clears teamrole_id.
	 */
	@Column(name="teamrole_id", nullable=true)
	private Integer teamroleId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=WaiterTeamRoleImpl.class)
	@JoinColumns(value={
		@JoinColumn(name="teamrole_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private WaiterTeamRole teamrole;
	
	@Column(name="opened", nullable=false)
	private Date opened;
	
	/**
	 * Null while the membership is open; terminateMembership sets it.
	 */
	@Column(name="closed", nullable=true)
	private Date closed;
	
	/**
	 * MIN_VALUE marks a membership that has no assigned id yet.
	 */
	public WaiterTeamMembershipImpl() {
		pk.setAmadeusId(Integer.MIN_VALUE); 	
	}
	
	@Override
	public int getId() {
		return pk.getId();
	}

	public void setId(int id) {
		pk.setAmadeusId(id);
	}
	
	@Override
	public Organization getOrganization() {
		// Looks up the organization by the key's organization id on each call.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}

	public void setOrganization(Organization organization) {
		// Requires a non-null organization; only its id is stored, in the key.
		pk.setAmadeusOrganizationId(organization.getId());
	}

	@Override
	public Waiter getWaiter() {
		return waiter;
	}

	@Override
	public void setWaiter(Waiter waiter) {
		// Keeps waiter_id and the relation in step; null clears both.
		this.waiterId = waiter != null ? waiter.getId() : null;
		this.waiter = waiter;
	}

	@Override
	public NaturalPerson getPerson() {
		return person;
	}

	@Override
	public void setPerson(NaturalPerson person) {
		this.personId = person != null ? person.getId() : null;
		this.person = person;
	}

	@Override
	public WaiterTeamInstance getInstance() {
		return instance;
	}

	@Override
	public void setInstance(WaiterTeamInstance instance) {
		// The instance id is read once here; a later change to the instance's id does not reach
		// instance_id.
		this.instanceId = instance != null ? instance.getId() : null;
		this.instance = instance;
	}

	@Override
	public WaiterTeamRole getRole() {
		return teamrole;
	}

	@Override
	public void setRole(WaiterTeamRole role) {
		this.teamroleId = role != null ? role.getId() : null;
		this.teamrole = role;
	}
	
	@Override
	public Date getOpeningTime() {
		// Returns a copy, so callers cannot alter the stored time.
		return opened != null ? new Date(opened.getTime()) : null;
	}

	@Override
	public void setOpeningTime(Date opened) {
		this.opened = opened != null ? new Date(opened.getTime()) : null;
	}

	@Override
	public Date getClosingTime() {
		return closed != null ? new Date(closed.getTime()) : null;
	}

	@Override
	public void setClosingTime(Date closed) {
		// Stores a copy of the given date; null reopens the membership, as far as closed IS NULL
		// queries are concerned.
		this.closed = closed != null ? new Date(closed.getTime()) : null;
	}

}
