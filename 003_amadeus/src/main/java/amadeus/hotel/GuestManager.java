package amadeus.hotel;

import amadeus.branch.FinanceType;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Guests are scoped by the caller's organization and one peripheral equipment device.
 */
public interface GuestManager extends BusinessService {

	/**
	 * Create new {@link Guest}
	 * 
	 * @param appctx application context
	 * @param periDevice the device the guest belongs to
	 * @return the new guest
	 */
	Guest newInstance(ApplicationContext appctx, PeripheralEquipmentDevice periDevice);

	/**
	 * Persist a given {@link Guest} state
	 * 
	 * @param appctx application context
	 * @param guest to be persisted
	 */
	public void saveGuest(ApplicationContext appctx, Guest guest);

	/**
	 * Read all {@link Guest}s of a given device
	 * 
	 * @param appctx application context
	 * @param periDevice the device
	 */

	public Guest[] readAllGuests(ApplicationContext appctx, PeripheralEquipmentDevice periDevice);

	/**
	 * Physically remove the given {@link Guest} state
	 * 
	 * @param appctx application context
	 * @param guest 
	 */
	public void removeGuest(ApplicationContext appctx, Guest guest);

	/**
	 * Removes every guest of the device within the current organization in one statement,
	 * bypassing the session cache.
	 */
	public void deleteAll(ApplicationContext appctx, PeripheralEquipmentDevice periDevice);

	/**
	 * Saves each guest in turn; only guests with id 0 are inserted.
	 */
	public void insertAll(ApplicationContext appctx, PeripheralEquipmentDevice periDevice, Guest[] guest);

	public PeripheralEquipmentDevice[] getAllHotelInterfaces(ApplicationContext appctx);
	
	public String[] getAllRooms(ApplicationContext appctx, PeripheralEquipmentDevice periDevice);

	public Guest[] getAllGuestInRooms(ApplicationContext appctx, String room, PeripheralEquipmentDevice periDevice);

	/**
	 * Returns the first guest with the reservation number on that device, or null when none match.
	 */
	public Guest find(ApplicationContext appctx, String reservationId, int periequipdevid);
	
	/**
	 * Returns null for non-hotel devices or when no usable finance type number is configured.
	 */
	public FinanceType getFinanceType(ApplicationContext appctx, PeripheralEquipmentDevice periDevice);
}
