/*
 * Describes one accounting mapping record tied to a peripheral interface and an organization.
 * Besides those links it carries a site, finance category, selector and number, plus account,
 * contra account, cost center, cost category and VAT fields. Only id and organization have no
 * setters here.
 */
package amadeus.branch.devices.interfaces.accounting;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.Organization;

import java.io.Serializable;

public interface AccountMappingEntry extends Serializable {
    /**
     * The entity implementation persists these constants by name, so renaming a constant breaks
     * the reading of existing rows.
     */
    public enum Selector {
        GROSSCATEGORY, CATEGORY, DETAILCATEGORY, MEC_CODE, FINANCETYPE
    }

    int getId();
    Organization getOrganization();

    PeripheralEquipmentDevice getInterface();
    void setInterface(PeripheralEquipmentDevice interfaceObj);

    Integer getSite();
    void setSite(Integer site);

    Integer getFinanceCategory();
    void setFinanceCategory(Integer financeCategory);

    AccountMappingEntry.Selector getSelector();
    void setSelector(AccountMappingEntry.Selector selector);

    Integer getNumber();
    void setNumber(Integer number);

    Integer getVat();
    void setVat(Integer vat);

    String getAccount();
    void setAccount(String account);

    String getContraAccount();
    void setContraAccount(String contraAccount);

    String getCostCenter();
    void setCostCenter(String costCenter);
    
    String getCostCategory();
    void setCostCategory(String costCategory);
}
