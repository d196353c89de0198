/*
 * Hibernate entity for guests in table Guests, mapped by field annotations with no second-level
 * cache and no lazy proxy. The organization and the device are stored as plain id columns, while
 * the device object is also joined eagerly through read-only join columns; the setters keep both
 * forms in step. Loading the class registers an on-save hook, which fills in ids for guests whose
 * id is Integer.MIN_VALUE.
 */
package amadeus.hotel.impl;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;
import amadeus.hotel.Guest;
import amadeus.hotel.Reservationstatus;
import amadeus.persistency.AmadeusHibernateInterceptor;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Reference implementation of {@link Guest}
 * 
 */
@Entity(name = "Guest")
@Table(name = "Guests")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Proxy(lazy = false)
public class GuestImpl implements Guest {
	private static final long serialVersionUID = 1L;

	
	static {
		// This runs once when the class is loaded, so the hook is active before any guest is saved
		// through Hibernate; the hook ignores entities of other classes.
		AmadeusHibernateInterceptor.getInstance().register(GuestOnSaveInterceptor.getInstance());
	}

	/**
	 * used for optimistic locking
	 */
	@Version
	@Column(name = "version")
	private int version = 0;

	/**
	 * Starts at 0, which GuestManagerImpl.saveGuest takes as the mark of a guest not yet inserted.
	 */
	@Id
    @Column(name = "id", nullable = false)
    private Integer id = new Integer(0);
	
	/**
	 * Only the id is kept; getOrganization resolves the object on each call, and the setter needs
	 * a non-null organization.
	 */
	@Column(name = "organization_id", nullable = false)
	private int organizationId;
	
	@Column(name = "reservationnumber", nullable = false)
	private String reservationnumber;
    
	@Column(name = "peripheralequipmentdevice_id", nullable = false)
    private Integer peripheralequipmentdeviceId;
	
	/**
	 * Both join columns are neither insertable nor updatable, so the stored values come from
	 * peripheralequipmentdeviceId and organizationId; this field only reflects them after loading.
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity = PeripheralEquipmentDeviceImpl.class)
	@JoinColumns( {@JoinColumn(name = "peripheralequipmentdevice_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private PeripheralEquipmentDevice peripheraledevice = null;
	
	@Column(name = "reservationfrom", nullable = false)
	private Date resdateTimeFrom;
	
	@Column(name = "reservationuntil", nullable = false)
	private Date resdateTimeUntil;

	@Column(name = "room", nullable = false)
	private String room;
	
	@Column(name = "guestname", nullable = false)
	private String guestname;

	/**
	 * Stored as the constant name; defaults to NOTDEFINED, the only value the enum declares.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "reservationstatus")
	private Reservationstatus status = Reservationstatus.NOTDEFINED;    
	
	@Override
	public PeripheralEquipmentDevice getPeripheraledevice() {
		return peripheraledevice;
	}

	@Override
	public void setPeripheraledevice(PeripheralEquipmentDevice peripheraledevice) {
		// Copies the device id into the writable column, because the joined field itself is never
		// written; passing null sets both the id and the object to null.
		this.peripheralequipmentdeviceId = peripheraledevice != null ? peripheraledevice.getId() : null;
		this.peripheraledevice = peripheraledevice;

	}

	@Override
	public Organization getOrganization() {
		return OrganizationProxy.getOrganization(organizationId);
	}

	@Override
	public void setOrganization(Organization organization) 	{		
		this.organizationId = organization.getId();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;

	}

	@Override
	public void setReservationnumber(String reservationnumber) {
		this.reservationnumber = reservationnumber;
		
	}

	@Override
	public String getReservationnumber() {
		return reservationnumber;
	}
	
	@Override
	public void setRoom(String room) {
		this.room = room;
		
	}

	@Override
	public String getRoom() {
		return room;
	}
	
	@Override
	public void setGuestname(String guestname) {
		this.guestname = guestname;
		
	}

	@Override
	public String getGuestname() {
		return this.guestname;
	}

	@Override
	public void setStatus(Reservationstatus status) {
		this.status  = status;
		
	}

	@Override
	public Reservationstatus getStatus() {
		return status;
	}

	@Override
	public void setResdateTimeFrom(Date formDate) {
		this.resdateTimeFrom = formDate;
		
	}

	@Override
	public Date getResdateTimeFrom() {
		return resdateTimeFrom;
	}

	@Override
	public void setResdateTimeUntil(Date untilDate) {
		this.resdateTimeUntil = untilDate;
		
	}

	@Override
	public Date getResdateTimeUntil() {
		return resdateTimeUntil;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the version
	 */
	@Override
	public int getVersion() {
		return version;
	}

	
}
