/*
 * Hooks DATEV devices into day-end closing. When the class is initialized, its single instance
 * registers with the Mediator for the "DayEndClosing" subject at the "before" stage. Each
 * notification reads all peripheral devices and hands those whose equipment type uses the DATEV
 * software interface to DatevHandler's day-end method, skipping devices that have no type.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.common.ApplicationContext;
import amadeus.mediator.Mediator;
import amadeus.mediator.Observer;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;

import java.util.Map;

public final class DatevDayEnd implements Observer {

    /**
     * Declared before the static block so that getInstance() returns this object, not null, when
     * the block registers it.
     */
    private static DatevDayEnd instance = new DatevDayEnd();

    static {
        Mediator.getInstance().attach("DayEndClosing", "before", getInstance());
    }

    private DatevDayEnd() {
    }

    public static DatevDayEnd getInstance() {
        return instance;
    }

    @Override
    public void update(ApplicationContext appctx, final String subject, final String action, final String id, final Map<String, Object> params) {
        PeripheralEquipmentDevice[] pdevices = PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null);
        if (pdevices == null) {
            return;
        }
        for (PeripheralEquipmentDevice dev : pdevices) {
            if (dev.getPeripheralEquipmentType() != null && dev.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV) {
                DatevHandler.getInstance().exectuteDayEnd(appctx, dev);
            }
        }
    }
}
