/*
 * Describes a terminal device, with its type, ACF, login modes, operations profile, assigned
 * waiter, PINs, parameters, alias, serial number, parent and monitoring mode. It extends Device
 * and redeclares the infrastructure config accessors. The session reaches its terminal and alias
 * through this type, and TerminalManager finds terminals by PIN, id, or type plus serial number.
 */
package amadeus.branch;

import amadeus.branch.devices.Device;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.types.terminal.TerminalType;

/**
 * A terminal device.
 */

public interface Terminal
  extends Device {

  TerminalType getTerminalType();

  void setTerminalType(TerminalType terminalType);

  /**
   * Unlike setAcf, the getter takes an application context.
   */
  AcfInstance getAcf(ApplicationContext appContext);

  void setAcf(AcfInstance acf);

  @Override
  String getInfrastructureConfig();

  @Override
  void setInfrastructureConfig(String infrastructure);

  WaiterLoginMode getWaiterLoginMode();

  void setWaiterLoginMode(WaiterLoginMode waiterLoginMode);

  TerminalLoginMode getTerminalLoginMode();

  void setTerminalLoginMode(TerminalLoginMode terminalLoginMode);

  OperationsProfile getProfile();

  void setProfile(OperationsProfile profile);

  Waiter getWaiter();

  void setWaiter(Waiter waiter);

  TerminalPin[] getPins();

  void removePin(TerminalPin pin);

  /**
   * PINs are added as a type and PIN string pair but read and removed as TerminalPin objects.
   */
  void addPin(String type, String pin);

  boolean isTapsterModeActive();

  void setTapsterModeActive(boolean tapsterModeActive);

  Parameter[] getAllParameters();

  Parameter makeParameter();

  void addParameter(Parameter parameter);

  void removeParameter(Parameter parameter);

  void removeAllParameters();

  Parameter getParameter(String name);

  /**
   * The session exposes this alias through getTerminalAlias.
   */
  Terminal getAlias();

  void setAlias(Terminal alias);

  String getSerialNumber();

  void setSerialNumber(String serial);

  /**
   * Whether extended station info is used.
   */
  boolean getExtendedInfo();

  void setExtendedInfo(boolean extendedInfo);


  Terminal getParent();
  void setParent(Terminal parent);

  TerminalMonitoringMode getMonitoringMode();
  void setMonitoringMode(TerminalMonitoringMode monitoringMode);

}
