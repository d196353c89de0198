/*
 * Service contract that takes an application context and an address kind, and returns groups of
 * addresses that duplicate each other.
 */
package amadeus.crm.address;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Collection;
import java.util.List;

public interface DuplicateFinder extends BusinessService {
	
	public List<Collection<Address>> findDuplicates(ApplicationContext appctx, Address.AddressType type);

}
