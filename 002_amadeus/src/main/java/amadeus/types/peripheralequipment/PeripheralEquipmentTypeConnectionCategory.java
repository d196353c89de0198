/*
 * Connection categories that PeripheralEquipmentType.getConnectionCategory reports.
 */
package amadeus.types.peripheralequipment;

public enum PeripheralEquipmentTypeConnectionCategory {

	SERVER, CLIENT, OTHER
}
