/*
 * Time-constraint association that also exposes the peripheral equipment it is bound to.
 */
package amadeus.branch.constraints;

import amadeus.branch.devices.PeripheralEquipment;

public interface PeripheralEquipmentTimeConstraintAssociation extends TimeConstraintAssociation {
	
	public PeripheralEquipment getPeripheralEquipment();

}
