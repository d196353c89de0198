/*
 * Observer that the Mediator calls for subject "DayEndClosing" with action "before", registered
 * once when the class is initialised. On each notification it reads all peripheral devices and
 * passes every device whose equipment type has software interface DATEV to DatevHandler's day-end
 * method.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.common.ApplicationContext;
import amadeus.mediator.Mediator;
import amadeus.mediator.Observer;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;

import java.util.Map;

public final class DatevDayEnd implements Observer
{
  private static DatevDayEnd instance = new DatevDayEnd();
  
  /**
   * Static initialisers run in textual order, so the instance field above is already set when it
   * is registered here.
   */
  static
  {
    Mediator.getInstance().attach("DayEndClosing", "before", DatevDayEnd.getInstance());
  }
  
  private DatevDayEnd()
  {
    
  }
  
  public static DatevDayEnd getInstance()
  {
    return instance;
  }
  
  @Override
  public void update(ApplicationContext appctx, String subject, String action, String id, Map<String, Object> params)
  {
    // A null array ends the call without work. Devices without an equipment type are skipped.
    PeripheralEquipmentDevice pdevices[] = (PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null);
    if(pdevices == null)
      return;
    
    for(PeripheralEquipmentDevice dev: pdevices)
    {
      if(dev.getPeripheralEquipmentType() == null)
        continue;
      
      if(dev.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV)
      {
        DatevHandler.getInstance().exectuteDayEnd(appctx, dev);
      }
    }
  }
}
