/*
 * Gathers licence information for the context's organization. The status is delegated to the
 * client licence manager. getLicenceData builds a LicenceData object from the version resource,
 * the organization's name and address fields, and device counts read with four SQL queries. Any
 * exception while building that data is printed and makes the result null.
 */
package amadeus.branch.impl;

import amadeus.branch.LicenceManager;
import amadeus.common.ApplicationContext;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licence.client.LicenceData;
import amadeus.licence.client.LicenceData.DeviceData;
import amadeus.licence.client.LicenceData.DeviceType;
import amadeus.licence.client.LicenceStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public final class LicenceManagerImpl implements LicenceManager
{
	private static final LicenceManager INSTANCE = new LicenceManagerImpl();

	/**
	 * Only Constructor
	 */
	private LicenceManagerImpl()
	{
		super();
	}

	public static LicenceManager getInstance()
	{
		return INSTANCE;
	}

	@Override
	public LicenceStatus getLicenceStatus(ApplicationContext appctx)
	{
		return ClientLicenceManager.getInstance().getLicenceStatus(appctx.getOrganizationId());
	}

	public String getLicenceFromPortal(ApplicationContext appctx)
	{
		return null;
	}

	/**
	 * Reads a class-path resource through this class's loader; on an IOException the trace is
	 * printed and the properties loaded so far, possibly none, are returned. A missing resource
	 * gives a null stream, and the exception thrown by load then reaches getLicenceData's catch,
	 * which returns null.
	 */
	private Properties getProperties(String propertiesFile)
	{
		InputStream is = null;
		Properties props = new Properties();
		try
		{
			is = this.getClass().getClassLoader().getResourceAsStream(propertiesFile);
			props.load(is);
		}
		catch (FileNotFoundException exc)
		{
			exc.printStackTrace();
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			// Closes the stream in every case, skipping the null stream of a missing resource.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
				}
			}
		}
		return props;
	}

	@Override
	public LicenceData getLicenceData(ApplicationContext appctx)
	{
		try
		{
			LicenceData data = new LicenceData();
			// A fresh Properties is read on each call, so the version is not cached between calls.
			data.setVersion(this.getProperties("version.properties").getProperty("version"));
			data.setNumber(appctx.getOrganization().getNumber());
			data.setOrganizationId(appctx.getOrganizationId());
			// Offline is the inverse of the organization's online-licence flag.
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

			// 	Retrieve number of terminals in use
			List<List<Object>> result = 
							appctx.getPersistencySession()
							      .executeJdbcQueryArray("SELECT COUNT(id) FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND id <> 0 AND terminaltype_id NOT IN (SELECT id FROM  amadeus.TerminalTypes WHERE device = 'DRINKDISPENSER' AND organization_id = " + appctx.getOrganizationId() + ")");
			// COUNT yields one row whose first cell is read as a Long. Active terminals are
			// counted except id 0 and drink dispenser types; for example, five such rows give an
			// AMA_TERMINAL entry of 5.
			if (result != null)
			{
				int terminal = ((Long) result.get(0).get(0)).intValue();
				DeviceData dterminal = new DeviceData(DeviceType.AMA_TERMINAL, terminal);
				data.getDevices().add(dterminal);
			}

			// Retreive number of Drink dispenser in use
			String sql = "SELECT DISTINCT Terminals.terminaltype_id from Terminals WHERE organization_id = "
					+ appctx.getOrganizationId()
					+ " AND is_active = 'Y' AND id <> 0 AND terminaltype_id IN (SELECT id FROM  amadeus.TerminalTypes WHERE device = 'DRINKDISPENSER'"
					+ "AND organization_id = " + appctx.getOrganizationId() + ")";

			// Counts distinct drink dispenser terminal types rather than terminals, because the
			// row count of a DISTINCT query is used: three dispensers of one type give an AMA_DD
			// count of 1.
			result = appctx.getPersistencySession().executeJdbcQueryArray(sql);

			if (result != null)
			{
				DeviceData ddd = new DeviceData(DeviceType.AMA_DD, result.size());
				data.getDevices().add(ddd);
			}

			// Retrieve number of AMA-Device in use
			sql = "SELECT DISTINCT PeripheralEquipmentDevices.peripheralequipmentcategory FROM PeripheralEquipmentDevices WHERE organization_id = "
					+ appctx.getOrganizationId()
					+ " AND peripheralequipmentcategory != 'IMPORTEXPORT' AND peripheralequipmentcategory != 'IDEA' AND peripheralequipmentcategory != 'ORDERMANNETWORK' AND is_active = 'Y' AND id <> 0;";
			// Counts distinct peripheral categories in use other than IMPORTEXPORT, IDEA and
			// ORDERMANNETWORK, so two devices of the same category count once.
			result = appctx.getPersistencySession().executeJdbcQueryArray(sql);

			if (result != null)
			{
				DeviceData dev = new DeviceData(DeviceType.AMA_DEVICE, result.size());
				data.getDevices().add(dev);
			}

			// Retrieve number of IMPORT-EXPORT in use
			sql = "SELECT DISTINCT PeripheralEquipmentDevices.peripheralequipmentcategory FROM PeripheralEquipmentDevices WHERE organization_id = "
					+ appctx.getOrganizationId()
					+ " AND peripheralequipmentcategory = 'IMPORTEXPORT' AND is_active = 'Y' AND id <> 0;";
			// This DISTINCT query returns at most one row, so the IMPORTEXPORT count is 0 or 1.
			result = appctx.getPersistencySession().executeJdbcQueryArray(sql);

			if (result != null)
			{
				DeviceData importexport = new DeviceData(DeviceType.IMPORTEXPORT, result.size());
				data.getDevices().add(importexport);
			}

			// Devices are added in a fixed order: terminals, drink dispensers, devices,
			// import-export. An entry is left out only when its query returned null.
			return data;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		return null;
	}
}
