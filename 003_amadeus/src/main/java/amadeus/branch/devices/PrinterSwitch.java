package amadeus.branch.devices;

/**
 * Stands in for a printer and redirects output to another printer; null redirect means the target
 * is unavailable.
 */
public interface PrinterSwitch extends Printer {

  /**
   * A "null" value indicates, that the real time data access, represented by this instance, is not available.
   */
  Printer getRedirectPrinter();
}
