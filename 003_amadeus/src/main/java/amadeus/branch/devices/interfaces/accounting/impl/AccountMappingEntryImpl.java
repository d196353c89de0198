/*
 * Maps one accounting mapping to the AccountingMappings table, keyed by a composite AmadeusPK that
 * holds the record id and the organization id. The interface is stored in the writable
 * interface_id column, while the interfaceObj association reads that column read-only, joined
 * together with organization_id. setInterface fills both and only accepts DATEV software
 * interfaces. Lazy proxying is turned off for the entity, and a version column guards against
 * concurrent updates.
 */
package amadeus.branch.devices.interfaces.accounting.impl;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.branch.devices.interfaces.accounting.AccountMappingEntry;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;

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
import javax.persistence.Transient;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "AccountMapping")
@Table(name = "AccountingMappings")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class AccountMappingEntryImpl implements AccountMappingEntry {
    private static final long serialVersionUID = 1L;

    /**
     * Composite key through which the id and organization are read and written. It is created
     * eagerly, and setId and setOrganization recreate it if it is null.
     */
    @Id
    private AmadeusPK pk = new AmadeusPK();

    /**
     * JPA optimistic-lock counter: the provider increments it on each update and rejects an update
     * whose stored version has already moved on.
     */
    @Version
    @Column(name = "version")
    private int version;

    /**
     * The only field that writes the interface foreign key, because interfaceObj maps the same
     * column with insertable and updatable set to false.
     */
    @Column(name = "interface_id", nullable = false)
    private Integer interfaceId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = PeripheralEquipmentDeviceImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "interface_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private PeripheralEquipmentDevice interfaceObj;

    @Column(name = "site", nullable = false)
    private Integer site;

    @Column(name = "financecategory", nullable = false)
    private Integer financeCategory;

    /**
     * Defaults to GROSSCATEGORY so that a new entry satisfies the non-null column. It is stored as
     * the constant's name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "selector", nullable = false)
    private Selector selector = Selector.GROSSCATEGORY;

    @Column(name = "number", nullable = false)
    private Integer number;

    @Column(name = "vat", nullable = true)
    private Integer vat;

    @Column(name = "account", nullable = false)
    private String account;

    @Column(name = "contra_account", nullable = true)
    private String contraAccount;

    @Column(name = "cost_center", nullable = true)
    private String costCenter;

    @Column(name = "cost_category", nullable = true)
    private String costCategory;

    public int getVersion() {
        return this.version;
    }

    @Override
    @Transient
    public int getId() {
        return pk.getId();
    }

    /**
     * Sets only the id part of the key and leaves the organization part untouched.
     */
    @Transient
    public void setId(int id) {
        if (pk == null) pk = new AmadeusPK();
        pk.setAmadeusId(id);
    }

    @Override
    @Transient
    public Organization getOrganization() {
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
    }

    @Transient
    public void setOrganization(Organization organization) {
        if (pk == null) pk = new AmadeusPK();
        pk.setAmadeusOrganizationId(organization.getId());
    }

    @Override
    public PeripheralEquipmentDevice getInterface() {
        return interfaceObj;
    }

    /**
     * interfaceObj must not be null. Its equipment type must be a software interface of type
     * DATEV: a DATEV interface is stored, while any other software interface type throws
     * IllegalArgumentException naming that type.
     */
    @Override
    public void setInterface(PeripheralEquipmentDevice interfaceObj) {
        this.interfaceId = interfaceObj.getId();
        if (interfaceObj.getPeripheralEquipmentType().isSoftwareInterface() && interfaceObj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV) {
            this.interfaceObj = interfaceObj;
        } else {
            throw new IllegalArgumentException(interfaceObj.getPeripheralEquipmentType().getSoftwareInterfaceType().name() + " not allowed.");
        }
    }

    @Override
    public Integer getSite() {
        return site;
    }

    @Override
    public void setSite(Integer site) {
        this.site = site;
    }

    @Override
    public Integer getFinanceCategory() {
        return this.financeCategory;
    }

    @Override
    public void setFinanceCategory(Integer financeCategory) {
        this.financeCategory = financeCategory;
    }

    @Override
    public Selector getSelector() {
        return selector;
    }

    @Override
    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    @Override
    public Integer getNumber() {
        return number;
    }

    @Override
    public void setNumber(Integer number) {
        this.number = number;
    }

    @Override
    public Integer getVat() {
        return vat;
    }

    @Override
    public void setVat(Integer vat) {
        this.vat = vat;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String getContraAccount() {
        return contraAccount;
    }

    @Override
    public void setContraAccount(String constraAccount) {
        this.contraAccount = constraAccount;
    }

    @Override
    public String getCostCenter() {
        return costCenter;
    }

    @Override
    public void setCostCenter(String costCenter) {
        this.costCenter = costCenter;
    }

    @Override
    public String getCostCategory() {
        return costCategory;
    }

    @Override
    public void setCostCategory(String costCategory) {
        this.costCategory = costCategory;
    }
}
