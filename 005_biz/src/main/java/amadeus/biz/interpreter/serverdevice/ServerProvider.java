/*
 * Business service contract for providers that work against a peripheral device of the server
 * connection category. Most operations take the device and a parameter map. isOnline and execute
 * answer with a boolean, while stop, testConnection and executeManuell return a
 * ServerProviderResult.
 */
package amadeus.biz.interpreter.serverdevice;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Map;

public interface ServerProvider extends BusinessService {
	
	public boolean isOnline(ApplicationContext appctx,
	        PeripheralEquipmentDevice periequipmeng,
	        Map<String, Object> params);
	
	
	public boolean execute(ApplicationContext appctx,
	        PeripheralEquipmentDevice periequipmeng,
	        Map<String, Object> params);
	
	
	public ServerProviderResult stop(ApplicationContext appctx,
	        PeripheralEquipmentDevice periequipmeng);
	
	
	public ServerProviderResult testConnection(ApplicationContext appctx,
	        PeripheralEquipmentDevice periequipmeng,
	        Map<String, Object> params);
	
	
	public ServerProviderResult executeManuell(ApplicationContext appctx,
	        PeripheralEquipmentDevice periequipmeng,
	        Map<String, Object> params);
	
	
	/**
	 * Takes neither context nor device, so its answer belongs to the provider as a whole rather
	 * than to one device.
	 */
	public boolean isOnWork();
	
	
	public void savedfromWebSession(ApplicationContext appctx,
	        PeripheralEquipmentDevice periequipmeng);
	
}
