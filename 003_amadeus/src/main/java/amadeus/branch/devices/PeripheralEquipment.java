package amadeus.branch.devices;

/**
 * Common supertype of peripheral devices and their switches.
 */
public interface PeripheralEquipment extends Device {

  // marker interface
  // implemented via subinterfaces
}
