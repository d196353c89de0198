package amadeus.branch.devices;

/**
 * Stands in for a peripheral and redirects access to another one.
 */
public interface PeripheralEquipmentSwitch extends PeripheralEquipment {

  /**
   * A "null" value indicates, that the real time data access, represented by this instance, is not available.
   */
  PeripheralEquipment getRedirectPeripheralEquipment();

}
