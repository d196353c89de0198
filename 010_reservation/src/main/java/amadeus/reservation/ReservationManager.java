/*
 * Service contract for creating, saving and looking up reservations, each call given an
 * ApplicationContext; lookups go by id, by code or table number within a source system and source
 * id, or by source id alone, and buildDebitorText formats an address text.
 */
package amadeus.reservation;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface ReservationManager extends BusinessService{
	Reservation makeNew(ApplicationContext ctx);

	boolean save(ApplicationContext ctx, Reservation reservation);

	Reservation load(ApplicationContext ctx, int id);

	Reservation load(ApplicationContext ctx, String code, String sourceSystem, int sourceId);
	Reservation loadByTable(ApplicationContext ctx, String tableNumber, String sourceSystem, int sourceId);
	Reservation[] loadAllByResID(ApplicationContext ctx, String sourceSystem, Integer resId);

	String buildDebitorText(String debitorCompany, String debitorTitlePrefix, String debitorTitle, String debitorFirstName, String debitorLastName, String debitorStreet, String debitorStreet2, String debitorZipCode, String debitorCity, String debitorRegion, String debitorCountry);
}
