/*
 * Serves device and profile operations through one shared instance that delegates storage to the
 * profile, printer and peripheral equipment DAOs. Profile lookup loads every profile and filters
 * by device id in memory; adding a profile builds it from the device, links it through a loaded
 * DeviceId and saves it; deletion reads the profile by id, deletes it and reports any failure as
 * false.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.devices.Device;
import amadeus.branch.devices.DeviceManager;
import amadeus.branch.devices.DeviceProfile;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.dao.DeviceProfileDao;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.common.ApplicationContext;
import amadeus.common.DataAccessObject;

import java.util.ArrayList;

public class DeviceManagerImpl implements DeviceManager
	{
	/**
	 * Created when the class loads; getInstance hands out this same object on every call.
	 */
	private static DeviceManager instance = new DeviceManagerImpl();

	public static DeviceManager getInstance()
		{
		return (instance);
		}

	/**
	 * Only the profiles whose device id is the device's are returned.
	 */
	public DeviceProfile[] getProfilesForDevice(ApplicationContext appctx, Device device)
		{
		DataAccessObject dao = DeviceProfileDao.getInstance();

		ArrayList<DeviceProfile> ret = new ArrayList<DeviceProfile>();

		// Every profile is read and filtered here, so the work grows with the total number of
		// profiles; profiles with no linked DeviceId are skipped.
		for (DeviceProfile profile : (DeviceProfile[])dao.readAll(appctx, null))
			{
			DeviceId id = ((DeviceProfileImpl)profile).getDeviceId();
			if (id != null && id.getId() == device.getId())
				ret.add(profile);
			}

		return (ret.toArray(new DeviceProfile[ret.size()]));
		}

	public boolean setActiveProfileForDevice(ApplicationContext appctx, Device device, DeviceProfile profile)
		{
		// TODO: Implement!
		return (false);
		}
	
	public DeviceProfile addProfile(ApplicationContext appctx, Device device, String profileName)
		{
		DeviceProfileImpl newProfile = (DeviceProfileImpl)DeviceProfileDao.getInstance().newInstance(appctx);
		
		// The profile number is derived from the device number, e.g. device number 5 gives profile
		// number 38.
		newProfile.setNumber(device.getNumber() + 33);
		newProfile.setName(profileName);
		// Links the device before saving so the device_id column is filled in the saved row.
		newProfile.setDevice(appctx, device);
		
		DeviceProfileDao.getInstance().save(appctx, newProfile);
		
		return (newProfile);
		}
	
	public PeripheralEquipmentDevice[] getAllPeripheralEquipmentDevice(ApplicationContext appctx)
		{
		return ((PeripheralEquipmentDevice[])PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null));
		}
	
	public PrinterDevice[] getAllPrinterDevices(ApplicationContext appctx)
		{
		return ((PrinterDevice[])PrinterDeviceDao.getInstance().readAll(appctx, null));
		}
	
	public boolean deleteProfile(ApplicationContext appctx, int id)
	    {
		// Any exception from reading or deleting is printed and turned into a false result instead
		// of propagating.
		try
			{
			DeviceProfile profile = (DeviceProfile)DeviceProfileDao.getInstance().read(appctx, id);
			
			DeviceProfileDao.getInstance().delete(appctx, profile);
			
			return (true);
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		
		return (false);
	    }
	
	public PrinterDevice getPrinterDevice(ApplicationContext appctx, int id)
		{
		return ((PrinterDevice)PrinterDeviceDao.getInstance().read(appctx, id));
		}
	}
