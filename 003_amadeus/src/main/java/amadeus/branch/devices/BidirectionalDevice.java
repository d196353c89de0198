/*
 * Combines input and output capability in a single device type.
 */
package amadeus.branch.devices;

public interface BidirectionalDevice extends InputDevice, OutputDevice {

}
