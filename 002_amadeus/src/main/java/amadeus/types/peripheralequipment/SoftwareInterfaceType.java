/*
 * Names the software interfaces a PeripheralEquipmentType reports through
 * getSoftwareInterfaceType.
 */
package amadeus.types.peripheralequipment;

public enum SoftwareInterfaceType {

	ACVS, HERMESCOUPON, HERMESTRANSFER, RATSKELLERRESERVATION, LIVEBOOKINGRESERVATION, DATEV, ELPAY, PROALPHA, DELEGATE, HOTEL,
	IMPORTEXPORT, IDEA, KOST, BOOK, BANKETT, VOUCHER
}
