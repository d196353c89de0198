/*
 * Categories that a PeripheralEquipmentType reports through getCategory.
 */
package amadeus.types.peripheralequipment;

public enum PeripheralEquipmentTypeCategory {

	SOFTWARE_INTERFACE, ELECTRONIC_PAYMENT_TERMINAL, HARDWARE
}
