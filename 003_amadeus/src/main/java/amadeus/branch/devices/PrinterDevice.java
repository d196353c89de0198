package amadeus.branch.devices;

import amadeus.branch.AcfInstance;
import amadeus.types.printer.PrinterType;

/**
 * All types of printing machines (printers, CRT, black plates, LCD screens, etc.) are covered by a "Printer Device".
 * Results and transactions and pay books caused by interaction with a physical printing equipment only gets registered
 * if the printing equipment is connected with a printer device.
 * <p>
 * Every guest check that was shown on a spare order screen gets registered by a printer device output. In case all
 * wearable devices of a certain type run out of order, printer substitutes can be deployed: Either a printer is
 * configured for another interface type (if supported either by APC or ACF) and transmits equipped information to the
 * POS and the APC. If this fail the Order Management Network (OMN) of the APC might transfer information to the
 * connected devices.
 */
public interface PrinterDevice extends Printer, BidirectionalDevice {

  /**
   * A printer might be unavailable (e.g. because it is set "offline" or because of a break down) even if the configuration entity
   * is "active" (i.e. selectable by the User Interface). Such a situation does NOT cause the printer to be deactivated, the UI will
   * still display it as a target, but the POS/APC instance will refuse to send printable data to it.
   */
  @Deprecated
  boolean isOnline();


  /**
   * A printer might be unavailable (e.g. because it is set "offline" or because of a break down) even if the configuration entity
   * is "active" (i.e. selectable by the User Interface). Such a situation does NOT cause the printer to be deactivated, the UI will
   * still display it as a target, but the POS/APC instance will refuse to send printable data to it.
   */
  @Deprecated
  void setOnline(boolean online);

  // -----------------------------------------------------------------------------------------------

  PrinterType getPrinterType();


  /**
   * The printer type determines how output is sent to the physical device.
   */
  void setPrinterType(PrinterType type);

  // -----------------------------------------------------------------------------------------------

  AcfInstance getAcf();


  /**
   * ACF instance through which the printer is driven; may be required for printers connected via
   * ACF.
   */
  void setAcf(AcfInstance acf);

  // -----------------------------------------------------------------------------------------------

  int getPrintergroup();


  /**
   * Printer group number used to route output to a set of printers.
   */
  void setPrintergroup(int pg);

  // -----------------------------------------------------------------------------------------------

  String getDriverVersion();

}
