package amadeus.branch.devices;

/**
 * Groups devices that receive data from the system.
 */
public interface OutputDevice extends Device {

  // implemented in sub-interfaces
}
