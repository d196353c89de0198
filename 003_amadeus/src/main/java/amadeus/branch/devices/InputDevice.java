package amadeus.branch.devices;

/**
 * Groups devices that deliver data into the system.
 */
public interface InputDevice extends Device {

  // implemented by sub-interfaces

}
