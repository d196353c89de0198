/*
 * Registers one observer with the Mediator for the "before" action of "DayEndClosing" when the
 * class is initialised. On each notification it reads all peripheral equipment devices. For every
 * device whose type carries the matching software interface type, it runs the handler's day-end
 * step.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.common.ApplicationContext;
import amadeus.mediator.Mediator;
import amadeus.mediator.Observer;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;

import java.util.Map;

public final class ProAlphaDayEnd implements Observer {
	
	/**
	 * Must be declared before the static block, because static initialisers run in text order and
	 * the attach call would otherwise register null.
	 */
	private static Observer instance = new ProAlphaDayEnd();
	
	static {
		Mediator.getInstance().attach("DayEndClosing", "before", getInstance());
	}
	
	private ProAlphaDayEnd() {
		super();
	}
	
	public static Observer getInstance() {
		return instance;
	}
	
	/**
	 * subject, action, id and params are ignored. A null device array ends the call, and devices
	 * without an equipment type are skipped.
	 */
	public void update(ApplicationContext appctx, String subject, String action, String id, Map<String, Object> params) {
		
		//if day end closing is executed proAlpha interface should be up to date
		final PeripheralEquipmentDevice[] pdevices = (PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null);
		if (pdevices == null) {
			return;
		}
		for (PeripheralEquipmentDevice dev : pdevices) {
			if (dev.getPeripheralEquipmentType() != null && dev.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.PROALPHA) {
				ProAlphaHandler.getInstance().exectuteDayEnd(appctx, dev);
			}
		}
		
	}		
}
