/*
 * Persistent record tying a software interface device to accounting values: site, finance
 * category, a selector, a number, an optional VAT value, an account, and an optional contra
 * account, cost center and cost category. Rows live in the AccountingMappings table under the
 * entity name AccountMapping, keyed by a composite id-and-organization key, and the second-level
 * cache may serve them. The interface is held both as the writable interface_id column and as a
 * lazy read-only association joined on interface_id and organization_id. setInterface restricts
 * that association to DATEV software interfaces.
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

/**
 * NONSTRICT_READ_WRITE caching takes no locks, so cached rows can briefly be stale after
 * concurrent updates; lazy=false makes Hibernate return real instances rather than proxies when it
 * loads this entity.
 */
@Entity(name = "AccountMapping")
@Table(name = "AccountingMappings")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class AccountMappingEntryImpl implements AccountMappingEntry
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Composite key of row id and organization id, created at construction; setId and
     * setOrganization recreate it if it is null, but the getters have no such guard.
     */
    @Id
    private AmadeusPK pk = new AmadeusPK();
    
    @Version
    @Column(name = "version")
    private int version;

    /**
     * Writable foreign key to the interface device; the interfaceObj association reuses this
     * column read-only, so only this value is persisted.
     */
    @Column(name = "interface_id", nullable = false)
    private Integer interfaceId;

    /**
     * The join includes organization_id because device keys are composite; after a load this is a
     * lazy association whose data is fetched on first use.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = PeripheralEquipmentDeviceImpl.class)
    @JoinColumns({ @JoinColumn(name = "interface_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private PeripheralEquipmentDevice interfaceObj;
    
    @Column(name = "site", nullable = false)
    private Integer site;
    
    @Column(name = "financecategory", nullable = false)
    private Integer financeCategory;
    
    /**
     * Stored by constant name, so renaming a Selector constant leaves existing rows unreadable;
     * new entries default to GROSSCATEGORY.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "selector", nullable = false)
    private AccountMappingEntry.Selector selector = AccountMappingEntry.Selector.GROSSCATEGORY;

    @Column(name = "number", nullable = false)
    private Integer number;

    /**
     * Unlike site, financecategory, selector, number and account, this column and the contra
     * account, cost center and cost category columns below are declared nullable.
     */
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
    
    /**
     * @return the version
     */
    public int getVersion()
    {
        return version;
    }

    @Override
    @Transient
    public int getId()
    {
        return pk.getId();
    }
    
    @Transient
    public void setId(int id)
    {
        if (pk == null)
            pk = new AmadeusPK();
        pk.setAmadeusId(id);
    }
    
    @Override
    @Transient
    public Organization getOrganization()
    {
        // Resolved through OrganizationProxy from the key's organization id on every call; only
        // the id is stored.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId().intValue());
    }

    @Transient
    public void setOrganization(Organization organization)
    {
        if (pk == null)
            pk = new AmadeusPK();
        pk.setAmadeusOrganizationId(organization.getId());
    }
    /**
     * @return the interfaceObj
     */
    @Override
    public PeripheralEquipmentDevice getInterface()
    {
        return interfaceObj;
    }

    /**
     * @param interfaceObj the interfaceObj to set; only DATEV software interfaces are accepted
     */
    @Override
    public void setInterface(PeripheralEquipmentDevice interfaceObj)
    {
        // The argument must be non-null. The device is accepted only if its type is a software
        // interface of type DATEV; any other type raises IllegalArgumentException naming its
        // software interface type, and the association is left unchanged.
        this.interfaceId = interfaceObj.getId();
        if (interfaceObj.getPeripheralEquipmentType().isSoftwareInterface()
                && interfaceObj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV)
            this.interfaceObj = interfaceObj;
        else
            throw new IllegalArgumentException(interfaceObj.getPeripheralEquipmentType().getSoftwareInterfaceType().name() + " not allowed.");
    }
    
    /**
     * @return the site
     */
    @Override
    public Integer getSite()
    {
        return site;
    }

    /**
     * @param site the site to set
     */
    @Override
    public void setSite(Integer site)
    {
        this.site = site;
    }

    /**
     * @return the financeCategory
     */
    @Override
    public Integer getFinanceCategory()
    {
        return financeCategory;
    }

    /**
     * @param financeCategory the financeCategory to set
     */
    @Override
    public void setFinanceCategory(Integer financeCategory)
    {
        this.financeCategory = financeCategory;
    }

    /**
     * @return the selector
     */
    @Override
    public AccountMappingEntry.Selector getSelector()
    {
        return selector;
    }

    /**
     * @param selector the selector to set
     */
    @Override
    public void setSelector(AccountMappingEntry.Selector selector)
    {
        this.selector = selector;
    }

    /**
     * @return the number
     */
    @Override
    public Integer getNumber()
    {
        return number;
    }

    /**
     * @param number the number to set
     */
    @Override
    public void setNumber(Integer number)
    {
        this.number = number;
    }

    /**
     * @return the vat
     */
    @Override
    public Integer getVat()
    {
        return vat;
    }

    /**
     * @param vat the vat to set
     */
    @Override
    public void setVat(Integer vat)
    {
        this.vat = vat;
    }

    /**
     * @return the account
     */
    @Override
    public String getAccount()
    {
        return account;
    }

    /**
     * @param account the account to set
     */
    @Override
    public void setAccount(String account)
    {
        this.account = account;
    }

    /**
     * @return the contraAccount
     */
    @Override
    public String getContraAccount()
    {
        return contraAccount;
    }

    /**
     * @param contraAccount the contraAccount to set
     */
    @Override
    public void setContraAccount(String contraAccount)
    {
        this.contraAccount = contraAccount;
    }

    /**
     * @return the costCenter
     */
    @Override
    public String getCostCenter()
    {
        return costCenter;
    }

    /**
     * @param costCenter the costCenter to set
     */
    @Override
    public void setCostCenter(String costCenter)
    {
        this.costCenter = costCenter;
    }

    /**
     * @return the costCategory
     */
    @Override
    public String getCostCategory()
    {
        return costCategory;
    }

    /**
     * @param costCategory the costCategory to set
     */
    @Override
    public void setCostCategory(String costCategory)
    {
        this.costCategory = costCategory;
    }
    
}
