/*
 * Persists a terminal as a cached entity holding its login modes, serial number, flags and links
 * to an operations profile, waiter, alias terminal, parent terminal, ACF instance and terminal
 * type. Most links are stored as a plain id column plus a read-only object joined on that id and
 * organization_id, so the setters write both. The ACF instance and terminal type keep only an id
 * and are looked up on every get call. Pins are owned children that cascade with the terminal.
 * Parameters live in one CSV column that is parsed lazily into a transient list, and addParameter
 * and removeParameter write the list back into the CSV after each change.
 */
package amadeus.branch.impl;

import amadeus.branch.AcfInstance;
import amadeus.branch.Terminal;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.TerminalMonitoringMode;
import amadeus.branch.TerminalPin;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.dao.AcfInstanceDao;
import amadeus.branch.devices.DeviceProfile;
import amadeus.branch.devices.impl.DeviceProperties;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.branch.profiles.impl.ParameterImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.impl.TerminalTypeManagerImpl;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.CascadeType;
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
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;

/**
 * A terminal with its pins, login modes, profile, waiter, alias, parent and parameters.
 */
@Entity(name = "Terminal")
@Table(name = "Terminals")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class TerminalImpl extends AbstractDomainObject implements Terminal {

    /** The serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Cascade ALL makes saving or deleting the terminal do the same to its pins. The join columns
     * are neither insertable nor updatable, and addPin passes this terminal and its organization
     * to each new pin's constructor.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, targetEntity = TerminalPinImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private List<TerminalPinImpl> pins = new ArrayList<TerminalPinImpl>();

    /**
     * Stored by enum constant name, so renaming a constant stops existing rows from being read. A
     * new terminal starts with PIN.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "waiterlogin_mode")
    private WaiterLoginMode waiterLoginMode = WaiterLoginMode.PIN;

    /**
     * Also stored by constant name. A new terminal starts in OPEN mode.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "terminallogin_mode")
    private TerminalLoginMode terminalLoginMode = TerminalLoginMode.OPEN;

    /**
     * The writable copy of profile_id. The profile association below only reads it.
     */
    @Column(name = "profile_id", nullable = true)
    private Integer profileId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = OperationsProfileImpl.class, optional = true)
    @JoinColumns(value = {
            @JoinColumn(name = "profile_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private OperationsProfile profile;

    /**
     * Only the id is kept. getTerminalType resolves it on every call, and the field stays null
     * until setTerminalType runs.
     */
    @Column(name = "terminaltype_id", nullable = true)
    private Integer terminalTypeId;

    /**
     * Primitive and non-nullable, so it holds 0 until setAcf is called.
     */
    @Column(name = "acf_id", nullable = false)
    private int acfId;

    /**
     * The writable copy of waiter_id behind the read-only waiter association.
     */
    @Column(name = "waiter_id", nullable = true)
    private Integer waiterId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class, optional = true)
    @JoinColumns(value = {
            @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Waiter waiter;

    @Column(name = "alias_id", nullable = true)
    private Integer aliasId;

    /**
     * The alias is another terminal. Unlike the other links it is fetched eagerly, so loading a
     * terminal also loads its alias.
     */
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = TerminalImpl.class, optional = true)
    @JoinColumns(value = {
            @JoinColumn(name = "alias_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Terminal alias;

    @Column(name = "serial_number", nullable = true)
    private String serialNumber;

    @Type(type = "yes_no")
    @Column(name = "extendedinfo", length = 1)
    private boolean extendedinfo = false;

    /**
     * A Boolean wrapper so that a NULL column value can be read. isTapsterModeActive treats null
     * as false.
     */
    @Type(type = "yes_no")
    @Column(name = "tapster_mode_active", length = 1)
    private Boolean tapsterModeActive = false;

    @Column(name = "parent_id", nullable = true)
    private Integer parentId;

    /**
     * Lazily loaded and written only through parentId.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class, optional = true)
    @JoinColumns(
        value = {
            @JoinColumn(name = "parent_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
        }
    )
    private Terminal parent;

    /**
     * Nullable and null by default, meaning no monitoring mode is set.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "monitoring_mode", nullable = true)
    private TerminalMonitoringMode monitoringMode = null;

    /**
     * Includes only device property rows whose device_class names the peripheral equipment device
     * class, joined on device_id and organization_id. With no cascade, these rows are not saved
     * along with the terminal.
     */
    @OneToMany(cascade = {}, fetch = FetchType.LAZY, targetEntity = DeviceProperties.class)
    @Where(clause="device_class = 'amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl'")
    @JoinColumns(value = {
            @JoinColumn(name = "device_id", referencedColumnName = "id", insertable = true),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = true)
    })
    private List<DeviceProperties> acfPropFiles = new ArrayList<DeviceProperties>();

    /**
     * Instantiates a new terminal impl.
     */
    public TerminalImpl() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTapsterModeActive() {
        // A null column value reads as false.
        return (tapsterModeActive != null ? tapsterModeActive.booleanValue() : false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTapsterModeActive(boolean isTapsterModeActive) {
        this.tapsterModeActive = isTapsterModeActive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPin(String type, String pin) {
        TerminalPinImpl p = new TerminalPinImpl(this, getOrganization());
        // The pin id follows the organization's highest pin id, or the last id handed out when
        // that is not lower, so no two pins of the organization receive the same id.
        p.setId(AbstractDataAccessObject.nextId("TerminalPins", getOrganization().getId()));
        p.setType(type);
        p.setPin(pin);
        // The pin is only added in memory. It is stored when the terminal is saved, through the
        // cascade on pins.
        pins.add(p);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AcfInstance getAcf(ApplicationContext appctx) {
        // Reads the instance by the stored id through the given application context on every call.
        // Nothing is kept on the terminal.
        return (AcfInstance) AcfInstanceDao.getInstance().read(appctx, acfId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAcf(AcfInstance acf) {
       // Only the id is kept, so acf must not be null.
       acfId = acf.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Terminal getAlias() {
        return alias;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalPin[] getPins() {
        // A null list gives an empty array instead of null.
        if (pins == null) {
            return new TerminalPin[0];
        }
		// Sorts the stored list in place, so the terminal's own pin order changes.
		// Collections.sort is stable, so pins of equal type keep their relative order. Every pin
		// needs a non-null type.
		Collections.sort(pins, new PinComparator());
        return pins.toArray(new TerminalPin[pins.size()]);
    }

    /**
     * Compares types with String.compareTo, so ordering is case-sensitive: type Z sorts before
     * type a.
     */
    private static class PinComparator implements Comparator<TerminalPin>,
		Serializable {

        /** The serial version UID. */
		private static final long serialVersionUID = 1L;

		public PinComparator() {
		}

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(TerminalPin arg0, TerminalPin arg1) {
            return arg0.getType().compareTo(arg1.getType());
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationsProfile getProfile() {
        return profile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalLoginMode getTerminalLoginMode() {
        return terminalLoginMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalType getTerminalType() {
        // Looks the type up by id through the manager each time. The id is null until
        // setTerminalType is called.
        return TerminalTypeManagerImpl.getInstance().read(terminalTypeId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Waiter getWaiter() {
        return waiter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WaiterLoginMode getWaiterLoginMode() {
        return waiterLoginMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePin(TerminalPin pin) {
        if (pins.contains(pin)) {
            pins.remove(pin);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlias(Terminal alias) {
        // Clearing the alias writes 0 into alias_id, not null. The alias association itself is
        // read-only.
        aliasId = (alias != null ? alias.getId() : 0);
        this.alias = alias;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProfile(OperationsProfile profile) {
        // Writes profile_id alongside the object because the profile association never writes that
        // column.
        profileId = (profile != null ? Integer.valueOf(profile.getId()) : null);
        this.profile = profile;
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public void setSerialNumber(String snumber) {
        serialNumber = snumber;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void setTerminalLoginMode(TerminalLoginMode terminalLoginMode) {
        this.terminalLoginMode = terminalLoginMode;
    }

    /**
    * {@inheritDoc}
    */
   	@Override
    public void setTerminalType(TerminalType terminalType) {
        // Only the id is stored, so terminalType must not be null.
        terminalTypeId = terminalType.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWaiter(Waiter waiter) {
    	System.out.println("TERMINAL setWaiter");
        // Clearing the waiter writes 0 into waiter_id. The waiter association itself is read-only.
        waiterId = (waiter != null ? waiter.getId() : 0);
        this.waiter = waiter;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setWaiterLoginMode(WaiterLoginMode waiterLoginMode) {
        this.waiterLoginMode = waiterLoginMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MessageFormat.format("Terminal (id={0}, number={1}, name={2})", //$NON-NLS-1$
                new Object[] { getId(), getNumber(), getName() });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getExtendedInfo() {
        return extendedinfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExtendedInfo(boolean extendedinfo) {
        this.extendedinfo = extendedinfo;
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public TerminalMonitoringMode getMonitoringMode() {
		return monitoringMode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void setMonitoringMode(TerminalMonitoringMode monitoringMode) {
		this.monitoringMode = monitoringMode;
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public Terminal getParent() {
		return parent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void setParent(Terminal parent) {
        // Clearing the parent writes null into parent_id, unlike alias and waiter.
        parentId = (parent != null ? Integer.valueOf(parent.getId()) : null);
		this.parent = parent;
	}

    /**
     * The unpersisted working copy of the parameters. It is filled from the CSV on first use and
     * whenever it is empty.
     */
    @Transient
    private List<Parameter> parameterList = new ArrayList<Parameter>();

    /**
     * The persisted CSV form of the parameters. After every change through the methods below it
     * describes the same parameters as the list.
     */
    @Column(name = "parameters", nullable = true)
    private String parameters;

    /**
     * Rebuilds the CSV from the list on each call, so the returned string reflects the current
     * list.
     */
    protected String getParameters() {
        parameters = OperationsProfileImpl.toCsv(parameterList);
        return parameters;
    }

    /**
     * Stores the CSV without parsing it. The list is parsed on the next parameter call that finds
     * it empty.
     */
    protected void setParameters(String csv) {
        parameters = csv;
    }

    /**
     * Add a parameter, replacing any parameter with the same name.
     */
    @Override
    public void addParameter(Parameter parameter) {
        // Loading the list from the CSV first keeps parameters that were only read from the
        // database before the new one is added.
        if (parameterList.isEmpty()) {
            if (parameters != null) {
                parameterList = OperationsProfileImpl.fromCsv(parameters);
            }
        }
        // Matches are collected first and removed after the loop, because removing inside the
        // for-each would throw ConcurrentModificationException. The name match is case-sensitive.
        // For example, existing entries speed=1 and speed=2 are both replaced by a new speed
        // parameter, but Speed is left alone.
        List<Parameter> toRemove = new ArrayList<Parameter>();
        for (Parameter p: parameterList) {
            if (p.getName().equals(parameter.getName())) {
                toRemove.add(p);
            }
        }
        for (Parameter p: toRemove) {
            parameterList.remove(p);
        }
        parameterList.add(parameter);
        // Rewrites the CSV so the persisted column matches the list.
        parameters = OperationsProfileImpl.toCsv(parameterList);
    }

    /**
     * Factory method for getting a new instance
     */
    @Override
    public Parameter makeParameter() {
        return new ParameterImpl();
    }

    /**
     * Remove a parameter.
     */
    @Override
    public void removeParameter(Parameter parameter) {
        // Finds the parameter by equals, not by name as addParameter does. The CSV is only
        // rewritten when something was actually removed.
        if (parameterList.isEmpty()) {
            if (parameters != null) {
                parameterList = OperationsProfileImpl.fromCsv(parameters);
            }
        }
        if (parameterList.contains(parameter)) {
            parameterList.remove(parameter);
            parameters = OperationsProfileImpl.toCsv(parameterList);
        }
    }

    /**
     * Remove all parameters.
     */
    @Override
    public void removeAllParameters() {
        // Clears both the list and the CSV, so a later call does not reload the old parameters.
        parameterList.clear();
        parameters = null;
    }

    /**
     * Obtain all parameters. If there are none, return an empty array.
     *
     * @return the parameters
     */
    @Override
    public Parameter[] getAllParameters() {
        // Returns a new array each time, so changing the array does not change the terminal's
        // list. An empty list with no CSV gives an empty array.
        if (parameterList.isEmpty()) {
            if (parameters != null) {
                parameterList = OperationsProfileImpl.fromCsv(parameters);
            }
        }
        return parameterList.toArray(new Parameter[parameterList.size()]);
    }

    /**
     * Obtain a parameter for key. If not found, return null.
     *
     * @param key the key
     * @return the parameter
     */
    @Override
    public Parameter getParameter(String key) {
        if (parameterList.isEmpty()) {
            if (parameters != null) {
                parameterList = OperationsProfileImpl.fromCsv(parameters);
            }
        }
        // Matching ignores case, so key SPEED finds a parameter named speed. The first match in
        // list order wins, and a null key gives null.
        if (key != null && parameterList != null) {

            for (Parameter p: parameterList) {
                if (key.equalsIgnoreCase(p.getName())) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines the superclass hash with the mapped fields, the pins, both forms of the
        // parameters and the linked objects. The hash changes whenever any of these change.
        return new HashCodeBuilder(583388209, 318331507)
            .appendSuper(super.hashCode())
            .append(waiterLoginMode)
            .append(alias)
            .append(aliasId)
            .append(serialNumber)
            .append(acfId)
            .append(parameters)
            .append(pins)
            .append(profileId)
            .append(infrastructureConfig)
            .append(parameterList)
            .append(waiter)
            .append(terminalLoginMode)
            .append(profile)
            .append(waiterId)
            .toHashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        // Uses instanceof, so null and non-terminal objects give false. It compares the same
        // fields that hashCode includes, keeping the two consistent.
        if (!(object instanceof TerminalImpl)) {
            return false;
        }
        TerminalImpl rhs = (TerminalImpl) object;
        return new EqualsBuilder()
            .appendSuper(super.equals(object))
            .append(waiterLoginMode, rhs.waiterLoginMode)
            .append(alias, rhs.alias)
            .append(aliasId, rhs.aliasId)
            .append(serialNumber, rhs.serialNumber)
            .append(acfId, rhs.acfId)
            .append(parameters, rhs.parameters)
            .append(pins, rhs.pins)
            .append(profileId, rhs.profileId)
            .append(infrastructureConfig, rhs.infrastructureConfig)
            .append(parameterList, rhs.parameterList)
            .append(waiter, rhs.waiter)
            .append(terminalLoginMode, rhs.terminalLoginMode)
            .append(profile, rhs.profile)
            .append(waiterId, rhs.waiterId)
            .isEquals();
    }

    /*
     * Infrastructure configuration
     */

    @Column(name = "infrastructure_config", updatable = true, nullable = true)
    private String infrastructureConfig;

    /**
     * A null or blank config is replaced by an XML declaration followed by an empty config
     * element. That default is stored in the field, so later calls return the same string.
     */
    @Override
    @Transient
    public String getInfrastructureConfig() {
        if (StringUtils.trimToNull(infrastructureConfig) == null) {
            infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>"; //$NON-NLS-1$
        }
        return infrastructureConfig;
    }

    @Override
    public void setInfrastructureConfig(String xmlParameters) {
        // Adds an XML declaration when the text lacks one. For example, <config/> is stored as the
        // declaration followed by <config/>, while text beginning with <?xml version= is stored as
        // given. Blank or null input stores the default empty config.
        if (StringUtils.trimToNull(xmlParameters) != null) {
            if (!StringUtils.startsWith(xmlParameters, "<?xml version=")) { //$NON-NLS-1$
                infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"; //$NON-NLS-1$
            } else {
                infrastructureConfig = "";
            }
            infrastructureConfig += xmlParameters;
        } else {
            infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>"; //$NON-NLS-1$
        }
    }

    /**
     * Always returns null, so no device profile is resolved for a terminal.
     */
    @Override
    public DeviceProfile getActiveDeviceProfile() {
        // not supported
        return null;
    }

    /**
     * Returns the live mapped list, not a copy.
     */
    @Override
    public List<DeviceProperties> getAcfPropertyFiles() {
        return acfPropFiles;
    }
}
