/*
 * Persists one peripheral equipment device as a Hibernate-mapped entity in the
 * PeripheralEquipmentDevices table, cached as nonstrict read-write and loaded without a lazy
 * proxy. Beside plain columns, it links a device type, an ACF instance and a list of device
 * property files. It also stores the infrastructure configuration as XML text that
 * InfrastructureConfiguration.fromXml can parse. The ACF link is written only through acfId, which
 * setAcf keeps in step with the association. The configuration setter and getter turn blank input
 * into an empty config document with an XML declaration.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.AcfInstance;
import amadeus.branch.devices.DeviceProfile;
import amadeus.branch.devices.PeripheralEquipmentCategory;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.impl.AcfInstanceImpl;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;
import amadeus.types.peripheralequipment.impl.PeripheralEquipmentTypeImpl;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Where;

/**
 * Implementation of PeripheralEquipmentDevice.
 */
@Entity(name = "PeripheralEquipmentDevice")
@Table(name = "PeripheralEquipmentDevices")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class PeripheralEquipmentDeviceImpl extends AbstractDomainObject implements PeripheralEquipmentDevice {
    
    private static final long serialVersionUID = 1L;

    /**
     * The column is nullable, so isOnline returns null for a device whose online state was never
     * stored; setOnline only ever writes TRUE or FALSE.
     */
    @Column(name = "online", nullable = true)
    private Boolean online;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = PeripheralEquipmentTypeImpl.class)
    @JoinColumn(name = "peripheralequipmentdevicetype_id", referencedColumnName = "id")
    private PeripheralEquipmentType peripheralEquipmentType;

    @Enumerated(EnumType.STRING)
    @Column(name = "peripheralequipmentcategory")
    private PeripheralEquipmentCategory  category;
    
    /**
     * Holds the writable acf_id column. The acf association below maps the same column read-only,
     * so inserts and updates take the foreign key from this field.
     */
    @Column(name = "acf_id")
    private Integer acfId;

    /**
     * Joins on acf_id and organization_id together. Both columns are marked insertable=false and
     * updatable=false, so assigning acf directly, without setAcf, does not change the stored link.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = AcfInstanceImpl.class)
    @JoinColumns(
            {
                @JoinColumn(name = "acf_id", referencedColumnName = "id", insertable = false, updatable = false),
                @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
            }
    )
    private AcfInstance acf;
    
    @Column(name = "serial_number", nullable = true)
    private String serialNumber;

    @Column(name = "parameters", nullable = true)
    private String parameters;

    @Column(name = "infrastructure_config", nullable = true)
    private String infrastructureConfig;

    /**
     * Loads only DeviceProperties rows whose device_class names this class, matched on device_id
     * and organization_id. With an empty cascade set, saving this device does not save entries
     * added to the list.
     */
    @OneToMany(cascade = {}, fetch = FetchType.LAZY, targetEntity = DeviceProperties.class)
    @Where(clause = "device_class = 'amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl'")
    @JoinColumns({
        @JoinColumn(name = "device_id", referencedColumnName = "id", insertable=true),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable=true)
    })
    private List<DeviceProperties> acfPropFiles = new ArrayList<DeviceProperties>();


    @Override
	public Boolean isOnline() {
		return this.online;
	}

	protected void setOnline(boolean isOnline) {
		if (isOnline) {
			this.online = Boolean.TRUE;
		} else {
			this.online = Boolean.FALSE;
		}
	}

    @Override
    public void setAcf(final AcfInstance acf) {
    	// A null acf clears acfId as well, so the stored foreign key and the loaded association
    	// stay in step.
    	this.acfId = acf != null ? Integer.valueOf(acf.getId()) : null;
    	this.acf  = acf;
    }

    @Override
    public AcfInstance getAcf() {
    	return this.acf;
    }

    @Override
    public void setCategory(PeripheralEquipmentCategory category) {
        this.category = category;
    }

    @Override
    public PeripheralEquipmentCategory getCategory() {
        return this.category;
    }

    @Override
    public void setPeripheralEquipmentType(PeripheralEquipmentType peripheralEquipmentType) {
        this.peripheralEquipmentType = peripheralEquipmentType;
    }

    @Override
    public PeripheralEquipmentType getPeripheralEquipmentType() {
        return this.peripheralEquipmentType;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }
    
    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
    
    @Override
    public String getInfrastructureConfig() {
        // trimToNull treats null, empty and whitespace-only text alike. In each of these cases the
        // field is replaced by an empty config document, so this getter never returns null.
        if (StringUtils.trimToNull(this.infrastructureConfig) == null) {
            this.infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        }
        return this.infrastructureConfig;
    }
    
    
    @Override
    public void setInfrastructureConfig(String xmlParameters) {
        if (StringUtils.trimToNull(xmlParameters) != null) {
            // Prepends a declaration only when the text does not already start with one. For
            // example, "<config/>" is stored as the UTF-8 declaration followed by <config/>, while
            // text that begins with <?xml version= is stored unchanged.
            if (!StringUtils.startsWith(xmlParameters, "<?xml version=")) {
                infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            } else {
                infrastructureConfig = "";
            }
            infrastructureConfig += xmlParameters;
        } else {
            //contents has been set to null persist that
            this.infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        }
    }
    
    @Override
    public String getParameters() {
        return this.parameters;
    }
    
    @Override
    public void setParameters(String parameters) {
        this.parameters = parameters;
    }
    
    @Override
    public List<DeviceProperties> getAcfPropertyFiles() {
        return acfPropFiles;
    }
    
    @Override
    public void setAcfPropertyFiles(List<DeviceProperties> ps) {
        acfPropFiles = ps;
    }
    
    @Override
    public DeviceProfile getActiveDeviceProfile() {
    	// Always returns null, so callers get no profile from this device.
    	return null;
    }
}
