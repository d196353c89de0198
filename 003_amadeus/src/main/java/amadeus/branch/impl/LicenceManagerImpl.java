/*
 * A stateless singleton that answers licence questions for the organization in an
 * ApplicationContext. Licence status is delegated to ClientLicenceManager by organization id.
 * getLicenceData builds a LicenceData snapshot from the classpath version.properties, the
 * organization's name and address fields, and four SQL counts of active terminals and devices. Any
 * exception while building the snapshot is printed and makes the result null.
 */
package amadeus.branch.impl;

import amadeus.branch.LicenceManager;
import amadeus.common.ApplicationContext;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licence.client.LicenceData;
import amadeus.licence.client.LicenceStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public final class LicenceManagerImpl implements LicenceManager {

  private static final LicenceManager INSTANCE = new LicenceManagerImpl();

  private LicenceManagerImpl() {
    // private constructor
  }

  public static LicenceManager getInstance() {
    return INSTANCE;
  }

  @Override
  public LicenceStatus getLicenceStatus(ApplicationContext appctx) {
    return ClientLicenceManager.getInstance().getLicenceStatus(appctx.getOrganizationId());
  }

  public String getLicenceFromPortal(ApplicationContext appctx) {
	return null;
  }
  
  /**
   * Loads a classpath resource through this class's class loader; read errors are printed and
   * leave the Properties empty. If the resource is absent, the stream is null and load throws
   * NullPointerException. These handlers don't catch it, so getLicenceData returns null through
   * its own catch.
   */
  private Properties getProperties(String propertiesFile) { 
	    Properties props = new Properties();
		InputStream is = null;  
	    try {
	    	is = this.getClass().getClassLoader().getResourceAsStream(propertiesFile);  
            props.load(is);
        } catch (FileNotFoundException exc) {
        	  exc.printStackTrace();  
        } catch (IOException exc) {
        	  exc.printStackTrace();
		} finally {  
			if (is != null) {
				try {
					is.close();
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}  
		}  
	   return props;
  }

  @Override
  public LicenceData getLicenceData(ApplicationContext appctx) {
    try {
      LicenceData data = new LicenceData();
      // A missing version key gives a null version rather than an error.
      data.setVersion(getProperties("version.properties").getProperty("version"));
      data.setNumber(appctx.getOrganization().getNumber());
      data.setOrganizationId(appctx.getOrganizationId());
      data.setOffline(!appctx.getOrganization().isOnlineLicence());
      data.getOrganization().setName(appctx.getOrganization().getName());
      data.getOrganization().setName1(appctx.getOrganization().getName1());
      data.getOrganization().setName2(appctx.getOrganization().getName2());
      data.getOrganization().setStreet1(appctx.getOrganization().getStreet1());
      data.getOrganization().setStreet2(appctx.getOrganization().getStreet2());
      data.getOrganization().setZipCode(appctx.getOrganization().getZipCode());
      data.getOrganization().setTown(appctx.getOrganization().getTown());
      data.getOrganization().setCountry(appctx.getOrganization().getCountry());
      data.setOffline(!appctx.getOrganization().isOnlineLicence());
      // active terminals that are not drink dispensers
      List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
              "SELECT COUNT(id) FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND id <> 0 AND terminaltype_id NOT IN (SELECT id FROM  amadeus.TerminalTypes WHERE device = 'DRINKDISPENSER' AND organization_id = " + appctx.getOrganizationId() + ")"
              );
      // The COUNT query yields one row whose single column is cast to Long. Rows with id 0 are
      // excluded from the count.
      if (result != null) {
    	int terminal = ((Long)result.get(0).get(0)).intValue();
      	LicenceData.DeviceData dterminal  = new LicenceData.DeviceData(LicenceData.DeviceType.AMA_TERMINAL, terminal);
      	data.getDevices().add(dterminal);
      }
      // This counts distinct drink-dispenser terminal types, not terminals: three active
      // dispensers that share two types give 2.
      String sql = "SELECT DISTINCT Terminals.terminaltype_id from Terminals WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND id <> 0 AND terminaltype_id IN (SELECT id FROM  amadeus.TerminalTypes WHERE device = 'DRINKDISPENSER'AND organization_id = " + appctx.getOrganizationId() + ")";
      result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
      if (result != null) {
        LicenceData.DeviceData ddd = new LicenceData.DeviceData(LicenceData.DeviceType.AMA_DD, result.size());
        data.getDevices().add(ddd);
      }

      // Counts distinct active peripheral categories other than the three excluded ones, so two
      // devices of one category count once.
      sql = "SELECT DISTINCT PeripheralEquipmentDevices.peripheralequipmentcategory FROM PeripheralEquipmentDevices"
          + " WHERE organization_id = " + appctx.getOrganizationId() 
          + " AND peripheralequipmentcategory != 'IMPORTEXPORT'"
    	  + " AND peripheralequipmentcategory != 'IDEA'"
    	  + " AND peripheralequipmentcategory != 'ORDERMANNETWORK'"
    	  + " AND is_active = 'Y' AND id <> 0;";
     
      result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
      if (result != null) {
        LicenceData.DeviceData dev = new LicenceData.DeviceData(LicenceData.DeviceType.AMA_DEVICE, result.size());
        data.getDevices().add(dev);
      }
      
      // The query is filtered to the single IMPORTEXPORT category, so this count is 0 or 1.
      sql = "SELECT DISTINCT PeripheralEquipmentDevices.peripheralequipmentcategory FROM PeripheralEquipmentDevices"
              + " WHERE organization_id = " + appctx.getOrganizationId() 
              + " AND peripheralequipmentcategory = 'IMPORTEXPORT'"
              + " AND is_active = 'Y' AND id <> 0;";
         
          result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
          if (result != null) {
              LicenceData.DeviceData importexport = new LicenceData.DeviceData(LicenceData.DeviceType.IMPORTEXPORT, result.size());
              data.getDevices().add(importexport);
          }
      return data;
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    return null;
  }

}
