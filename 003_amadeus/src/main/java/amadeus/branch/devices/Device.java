/*
 * Describes a configurable device domain object with an active flag, its currently selected
 * profile, an infrastructure configuration string and a list of property files.
 */
package amadeus.branch.devices;

import amadeus.branch.devices.impl.DeviceProperties;
import amadeus.common.DomainObject;

import java.util.List;

public interface Device extends DomainObject {

  // -----------------------------------------------------------------------------------------------

  @Override
  boolean isActive();

  void setActive(boolean active);

  /**
   * The profile in use, one of those DeviceManager can list and select for a device.
   */
  DeviceProfile getActiveDeviceProfile();

  String getInfrastructureConfig();

  void setInfrastructureConfig(String infrastructureConfig);

  List<DeviceProperties> getAcfPropertyFiles();

  // -----------------------------------------------------------------------------------------------

}
