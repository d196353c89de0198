/*
 * Registers a singleton observer for the "DayEndClosing" / "before" mediator event in a static
 * initializer. When notified, it passes each peripheral device whose software interface type is
 * PROALPHA to ProAlphaHandler's exectuteDayEnd, one device at a time. Devices without a type are
 * skipped, and nothing happens when the DAO returns null.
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
	
	private static Observer instance = new ProAlphaDayEnd();
	
	static{
		// instance is initialized above this block, so the mediator receives the created observer
		// rather than null.
		Mediator.getInstance().attach("DayEndClosing", "before", getInstance());
	}
	

	private ProAlphaDayEnd() {
		super();
	}
	
	public static Observer getInstance(){
		return instance;
	}

	/* (non-Javadoc)
	 * @see amadeus.mediator.Observer#update(amadeus.common.ApplicationContext, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	public void update(ApplicationContext appctx, String subject, String action,
			String id, Map<String, Object> params) {
			PeripheralEquipmentDevice[] pdevices = (PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null);
			if(pdevices == null)return;
			for(PeripheralEquipmentDevice dev : pdevices){
				if(dev.getPeripheralEquipmentType()==null)continue;
				if(dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.PROALPHA)continue;
				ProAlphaHandler.getInstance().exectuteDayEnd(appctx, dev);
			}
	}


}
