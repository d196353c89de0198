/*
 * Read-only name/value pair that belongs to a device profile.
 */
package amadeus.branch.devices;

public interface DeviceProfileParameter {

  DeviceProfile getProfile();

  String getName();

  String getValue();

}
