/*
 * Reads peripheral equipment types, either all of them or one chosen by its number or by its id.
 */
package amadeus.types.peripheralequipment;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface PeripheralEquipmentManager extends BusinessService {

	PeripheralEquipmentType[] readAll(ApplicationContext appctx);

	PeripheralEquipmentType readByNumber(ApplicationContext appctx, int number);

	PeripheralEquipmentType read(int id);
}
