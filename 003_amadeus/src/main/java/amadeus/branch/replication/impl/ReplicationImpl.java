/*
 * Entity for one key/value row tied to a peripheral equipment device within an organization. The
 * composite key pk holds the id and the organization id, and the organization is handed out as an
 * object via OrganizationProxy. A version column gives optimistic locking, and the device is kept
 * as a writable id column beside a read-only lazy association.
 */
package amadeus.branch.replication.impl;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.branch.replication.Replication;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * One key/value pair replicated for a peripheral equipment device (device id 0 when none).
 */
@Entity(name = "Replication")
@Table(name = "Replications")
public class ReplicationImpl implements Replication, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Created eagerly so that setOrganization can write into the key of a new instance.
	 */
	@Id
	private AmadeusPK pk = new AmadeusPK();

	/**
	 * JPA raises this number on each update and refuses a write that carries a stale version.
	 * There is no setter, so only the persistence layer changes it.
	 */
	@Version
	@Column(name = "version")
	private int version;

	/**
	 * Filled by setPeripheraledevice. The column is non-null, so "no device" is stored as 0 rather
	 * than NULL.
	 */
	@Column(name = "peripheralequipmentdevice_id", nullable = false)
	private int peripheralEquipmentDeviceId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = PeripheralEquipmentDeviceImpl.class)
	@JoinColumns({@JoinColumn(name = "peripheralequipmentdevice_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private PeripheralEquipmentDevice peripheraledevice;

	@Column(name = "keyname", nullable = false)
	private String key;

	@Column(name = "property")
	private String value;

	@Transient
	public int getId() {
		return pk.getId();
	}

	@Transient
	public Organization getOrganization() {
		// Looked up again on every call from the organization id held in the key.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}

	public void setOrganization(Organization organization) {
		// Only the organization's id is kept. The organization must not be null, or this throws
		// NullPointerException.
		pk.setAmadeusOrganizationId(organization.getId());
	}

	public int getVersion() {
		return version;
	}

	public PeripheralEquipmentDevice getPeripheraledevice() {
		return peripheraledevice;
	}

	public void setPeripheraledevice(PeripheralEquipmentDevice peripheralEquipmentDevice) {
		// For example, a device with id 7 stores 7, while null stores 0 and clears the
		// association.
		this.peripheralEquipmentDeviceId = (peripheralEquipmentDevice != null) ? peripheralEquipmentDevice.getId() : 0;
		this.peripheraledevice = peripheralEquipmentDevice;
	}

	/**
	 * Key and value can only be set together. The value may be null, since its column has no
	 * non-null constraint.
	 */
	public void setKeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
