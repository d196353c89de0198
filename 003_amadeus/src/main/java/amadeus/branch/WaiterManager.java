/*
 * Declares PIN-based waiter services: find a waiter by PIN, check whether a PIN is free, and
 * request a TAN by PIN or by waiter that updatePin then takes with the new PIN.
 */
package amadeus.branch;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * A manager/service for {@link Waiter}s.
 *
 */
public interface WaiterManager extends BusinessService {

	boolean updatePin(ApplicationContext applicationContext, String tan, String newPin);
	String requestTan(ApplicationContext applicationContext, String pin);
	String requestTan(ApplicationContext applicationContext, Waiter waiter);

	Waiter getWaiter(ApplicationContext applicationContext, String pin);

	boolean isPinAvailable(ApplicationContext applicationContext, String pin);
}
