package amadeus.branch.devices;

import amadeus.branch.AcfInstance;
import amadeus.branch.devices.impl.DeviceProperties;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;

import java.util.List;

/**
 * Any sequent action of a peripheral Equipment device is either connected with an ACF instance, or by an infrastructure
 * provided external peripheral Equipment application.
 */
public interface PeripheralEquipmentDevice extends PeripheralEquipment {

  /**
   * Boxed, so null can mean the online state is unknown.
   */
  Boolean isOnline();


  void setAcf(AcfInstance acf);


  AcfInstance getAcf();


  /**
   * Deprecated in favour of getPeripheralEquipmentType.
   */
  @Deprecated
  PeripheralEquipmentCategory getCategory();


  void setCategory(PeripheralEquipmentCategory category);


  PeripheralEquipmentType getPeripheralEquipmentType();


  void setPeripheralEquipmentType(PeripheralEquipmentType peripheralEquipmentType);


  String getSerialNumber();


  void setSerialNumber(String serialNumber);


  @Override
  String getInfrastructureConfig();


  @Override
  void setInfrastructureConfig(String infrastructureConfig);

  /**
   * Free-form parameter string, separate from profile parameters.
   */
  String getParameters();

  void setParameters(String parameters);


  @Override
  List<DeviceProperties> getAcfPropertyFiles();


  void setAcfPropertyFiles(List<DeviceProperties> acfPropertyFiles);
}
