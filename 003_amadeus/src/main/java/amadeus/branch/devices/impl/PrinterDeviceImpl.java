/*
 * Persists a printer device row in the PrinterDevices table and exposes it through the
 * PrinterDevice interface. Foreign keys to the ACF instance and the active device profile are kept
 * as plain writable columns. The matching associations are read-only views joined on those ids
 * plus the organization_id column, so setAcf and setActiveDeviceProfile fill both the id and the
 * object. The online flag and the infrastructure XML are normalised on read and write, and
 * toString avoids loading lazy associations.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.AcfInstance;
import amadeus.branch.devices.DeviceProfile;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.impl.AcfInstanceImpl;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.impl.PrinterTypeImpl;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Where;

@Entity(name = "PrinterDevice")
@Table(name = "PrinterDevices")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class PrinterDeviceImpl extends AbstractDomainObject implements PrinterDevice {
    private static final long serialVersionUID = 1L;

    /**
     * Nullable in the database. A null is read as offline by isOnline, while setOnline and
     * setActive only ever store TRUE or FALSE.
     */
    @Column(name = "online", nullable = true)
    private Boolean online;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = PrinterTypeImpl.class)
    @JoinColumn(name = "printertype_id", referencedColumnName = "id", updatable = true)
    private PrinterType printerType;

    /**
     * Writable foreign key for the ACF. The acf association below maps the same column read-only,
     * so only this value reaches the database on insert or update.
     */
    @Column(name = "acf_id")
    private int acfId;

    /**
     * Joined on acf_id together with organization_id, so the ACF is looked up within this row's
     * organization. Because of the lazy fetch, it may be an uninitialised proxy.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = AcfInstanceImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "acf_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private AcfInstance acf;

    @Column(name = "infrastructure_config", nullable = true)
    private String infrastructureConfig;

    /**
     * Like acfId, this column carries the stored profile id, while deviceProfile below only reads
     * it.
     */
    @Column(name = "activeprofile_id")
    private int deviceProfileId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = DeviceProfileImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "activeprofile_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private DeviceProfileImpl deviceProfile;

    @Transient
    @OneToMany(cascade = {}, fetch = FetchType.LAZY, targetEntity = DeviceProperties.class)
    @Where(clause = "device_class = 'amadeus.branch.devices.impl.PrinterDeviceImpl'")
    @JoinColumns(value = {
            @JoinColumn(name = "device_id", referencedColumnName = "id"),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id")})
    private List<DeviceProperties> acfpropfiles = new ArrayList<>();

    @Column(name = "printergroup")
    private int printergroup;
    
    @Column(name = "driver_version")
    private String driverVersion;
    
    @Override
    public boolean isOnline() {
        return online != null && online;
    }

    /**
     * Deactivating also forces the device offline. Activating leaves the online flag as it was, so
     * a device that was deactivated stays offline until setOnline(true) is called.
     */
    @Override
    public void setActive(boolean active) {
        this.active = active;
        if (!active)
            this.online = Boolean.FALSE;
    }

    @Override
    public void setOnline(boolean isOnline) {
        if (isOnline)
            this.online = Boolean.TRUE;
        else
            this.online = Boolean.FALSE;
    }

    @Override
    public void setPrinterType(PrinterType printerType) {
        this.printerType = printerType;
    }

    @Override
    public PrinterType getPrinterType() {
        return this.printerType;
    }

    @Override
    public AcfInstance getAcf() {
        return this.acf;
    }

    /**
     * acf must not be null, because its id is read first to fill acfId. This keeps the writable
     * column in step with the read-only association.
     */
    @Override
    public void setAcf(AcfInstance acf) {
        this.acfId = acf.getId();
        this.acf = acf;
    }

    /**
     * @return the active device profile
     */
    @Override
    public DeviceProfile getActiveDeviceProfile() {
        return deviceProfile;
    }

    /**
     * The argument must be a DeviceProfileImpl, since it is cast for the mapped field. A null
     * argument fails on getId() before the cast is reached.
     */
    public void setActiveDeviceProfile(DeviceProfile deviceProfile) {
        this.deviceProfileId = deviceProfile.getId();
        this.deviceProfile = (DeviceProfileImpl)deviceProfile;
    }

    /**
     * A null or whitespace-only value is replaced by an XML declaration followed by an empty
     * config element. That default is stored in the field, so the first read can change the
     * entity's state.
     */
    @Override
    public String getInfrastructureConfig() {
        if (StringUtils.trimToNull(infrastructureConfig) == null) {
            infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        }
        return infrastructureConfig;
    }

    /**
     * Ensures the stored text starts with an XML declaration. For example, "<config/>" becomes the
     * declaration followed by "<config/>", and text already beginning with "<?xml version=" is
     * kept unchanged. Null or blank input yields the same default document as the getter.
     */
    @Override
    public void setInfrastructureConfig(String xmlParameters) {
        if (StringUtils.trimToNull(xmlParameters) != null) {
            if (!StringUtils.startsWith(xmlParameters, "<?xml version="))
                infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            else
                infrastructureConfig = "";
            infrastructureConfig += xmlParameters;
        } else {
            infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        }
    }

    @Override
    public List<DeviceProperties> getAcfPropertyFiles() {
        return acfpropfiles;
    }

    @Override
    public String toString() {
        // The infrastructure config appears twice, under "infrastructureConfig" and "config".
        // Lazy associations that are not loaded are printed as a placeholder.
        return "PrinterDeviceImpl [printerType=" + lazy(printerType) + ", acfId=" + acfId + ", acf=" + lazy(acf) + ", infrastructureConfig=" + infrastructureConfig + ", deviceProfileId=" + deviceProfileId + ", deviceProfile=" + lazy(deviceProfile) + ", config=" + infrastructureConfig + ", acfpropfiles=" + acfpropfiles + ", printergroup=" + printergroup + "]";
    }

    /**
     * Hibernate.isInitialized is false for an unloaded proxy, so toString prints a placeholder
     * instead of triggering a database load, which could fail outside an open session.
     */
    private static Object lazy(Object association) {
        return Hibernate.isInitialized(association) ? association : "<not loaded>";
    }

    @Override
    public int getPrintergroup() {
        return printergroup;
    }

    @Override
    public void setPrintergroup(int printergroup) {
        this.printergroup = printergroup;
    }

    /**
     * @return the driverVersion
     */
    @Override
    public String getDriverVersion() {
        return driverVersion;
    }

    /**
     * @param driverVersion the driverVersion to set
     */
    public void setDriverVersion(String driverVersion) {
        this.driverVersion = driverVersion;
    }

    
}
