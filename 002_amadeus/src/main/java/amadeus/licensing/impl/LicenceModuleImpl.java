/*
 * Persistent licence module entity in the amadeus catalog's LicenceModules table, cached by
 * Hibernate as nonstrict read-write and loaded without a lazy proxy. Its key is an AmadeusPK
 * holding both the module id and the owning organization id. The device type is stored as a
 * category plus a type number, and it is rebuilt on read through TerminalTypeManagerImpl for the
 * two terminal-like categories.
 */
package amadeus.licensing.impl;

import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;
import amadeus.licensing.LicenceModule;
import amadeus.types.DeviceCategory;
import amadeus.types.DeviceType;
import amadeus.types.terminal.impl.TerminalTypeManagerImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity( name = "LicenceModule" )
@Table( catalog = "amadeus", name = "LicenceModules" )
@Proxy( lazy = false )
@Cache( usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE )
public class LicenceModuleImpl implements LicenceModule {

    private static final long   serialVersionUID = 1L;

    /**
     * Optimistic-locking version that JPA maintains on each update.
     */
    @Version
    @Column( name = "version" )
    private int version;

    // technical identifier
    // ---------------------------------------------------------------------------------------------
    @Id
    private AmadeusPK pk = new AmadeusPK();

    /**
     * Stored as the enum name, and must be filled through setType with a non-null type before the
     * module is saved, since the column is not nullable.
     */
    @Enumerated( EnumType.STRING )
    @Column( name = "category", nullable = false )
    private DeviceCategory      category;

    /**
     * Holds the device type's number within its category, which readByNumber turns back into a
     * DeviceType.
     */
    @Column( name = "type", nullable = false )
    private Integer             type;

    @Column( name = "serial_number" )
    private String              serialNumber;

    @Override
    public int getId() {
        return pk.getId();
    }

    /**
     * Writes the id into the composite key through setAmadeusId; the manager calls this to give a
     * new module the next free id.
     */
    public void setId( int id ) {
        pk.setAmadeusId( id );
    }

    @Override
    public Organization getOrganization() {
        // Without an organization id no lookup is attempted and null is returned.
        if ( pk.getAmadeusOrganizationId() == null ) return null;
        return OrganizationProxy.getOrganization( pk.getAmadeusOrganizationId() );
    }

    public void setOrganization( Organization organization ) {
        // A null organization clears the organization part of the key.
        pk.setAmadeusOrganizationId( organization != null ? organization.getId() : null );
    }

    @Override
    public DeviceType getType() {
        // Switching on a null category, as left by setType(null), throws NullPointerException.
        switch ( category ) {

            case TERMINAL:
            case DRINK_DISPENSER:
                // TERMINAL and DRINK_DISPENSER are both resolved as terminal types by number, with
                // a null context; every other category yields null.
                return TerminalTypeManagerImpl.getInstance().readByNumber( null, type );

            default:
                return null;
        }
    }

    @Override
    public void setType( DeviceType type ) {
        if ( type == null ) {
            category = null;
            this.type = null;
        } else {
            category = type.getDeviceCategory();
            this.type = type.getNumber();
        }
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void setSerialNumber( String serialNumber ) {
        this.serialNumber = serialNumber;
    }

}
