/*
 * Named configuration for a device, holding a mutable set of name/value parameters; the owning
 * device is resolved through an application context.
 */
package amadeus.branch.devices;

import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

public interface DeviceProfile extends DomainObject {

  Device getDevice(ApplicationContext appctx);

  // -----------------------------------------------------------------------------------------------
  // Parameters

  DeviceProfileParameter[] getParameters();


  /**
   * Creates a parameter; only addParameter places one in the profile.
   */
  DeviceProfileParameter makeParameter(String name, String value);


  void addParameter(DeviceProfileParameter parameter);


  void removeParameter(DeviceProfileParameter parameter);

}
