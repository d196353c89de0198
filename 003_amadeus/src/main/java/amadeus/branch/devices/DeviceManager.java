/*
 * Manages device profiles: listing, creating and deleting them, and choosing the active one per
 * device. It also lists printers and peripheral equipment, and looks up a printer by id, within an
 * application context.
 */
package amadeus.branch.devices;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface DeviceManager extends BusinessService {

  DeviceProfile[] getProfilesForDevice(ApplicationContext appctx, Device device);


  /**
   * Returns a boolean reporting whether the profile could be made active.
   */
  boolean setActiveProfileForDevice(ApplicationContext appctx, Device device, DeviceProfile profile);


  DeviceProfile addProfile(ApplicationContext appctx, Device device, String name);


  PrinterDevice[] getAllPrinterDevices(ApplicationContext appctx);


  PeripheralEquipmentDevice[] getAllPeripheralEquipmentDevice(ApplicationContext appctx);


  boolean deleteProfile(ApplicationContext appctx, int id);


  PrinterDevice getPrinterDevice(ApplicationContext appctx, int id);

}
