/*
 * Singleton that maps a device to a ServerProvider by its type. BOOK maps to GastroBook and
 * BANKETT to BankettProfi; any other interface type, or a connection category other than SERVER,
 * gives null.
 */
package amadeus.biz.interpreter.serverdevice;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;

/**
 * 
 * 
 * picks the server provider for a peripheral equipment device of the server connection category
 * 
 */
public class ServerProviderCoordinator {
	
	private static ServerProviderCoordinator instance = new ServerProviderCoordinator();
	
	
	private ServerProviderCoordinator() {
	
	}
	
	
	public static ServerProviderCoordinator getInstance() {
		return instance;
	}
	
	
	public ServerProvider getServerProvider(ApplicationContext appctx,
	        PeripheralEquipmentDevice periequipmeng) {
		
		// The device must have a non-null type, and a null software interface type makes the enum
		// switch throw NullPointerException; callers must handle a null result.
		if (periequipmeng.getPeripheralEquipmentType().getConnectionCategory() != PeripheralEquipmentTypeConnectionCategory.SERVER)
			return null;
		
		switch (periequipmeng.getPeripheralEquipmentType().getSoftwareInterfaceType()) {
			case BOOK: return GastroBook.getInstance();
			case BANKETT: return BankettProfi.getInstance();
		}
		
		return null;
	}
	
}
