/*
 * Holds one print job. Beyond the state OutputJobImpl keeps, it records the target printer, an
 * added time, a job system number, an ids string, a sort number and a slip state object, all set
 * by a constructor and read back through getters. Only the printer can be replaced afterwards,
 * through setPrinter.
 */
package amadeus.branch.documents.jobs.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.jobs.PrintJob;
import amadeus.branch.slips.SlipStateObject;

public class PrintJobImpl extends OutputJobImpl implements PrintJob
{
  private int addtime = 0;
  private long printsysnr;
  /**
   * The short constructor leaves this and sortnumber as empty strings; only the long constructor
   * can set them, possibly to null.
   */
  private String usedIds = "";
  private String sortnumber = "";
  private SlipStateObject slipstateobject;
  private PrinterDevice printer;

  public PrintJobImpl()
  {
  }

  public PrintJobImpl(GlobalAcf acf, String data, Document document, PrinterDevice printer, int addtime, long jobsysnr, String ids, SlipStateObject slipstateobject, String sortnr)
  {
    super(acf, data, document);
    this.printer = printer;
    this.addtime = addtime;
    this.printsysnr = jobsysnr;
    this.usedIds = ids;
    this.slipstateobject = slipstateobject;
    this.sortnumber = sortnr;
  }

  public PrintJobImpl(GlobalAcf acf, String data, Document document, PrinterDevice printer, int addtime, SlipStateObject slipstateobject)
  {
    super(acf, data, document);
    this.printer = printer;
    this.addtime = addtime;
    this.printsysnr = 0;
    this.slipstateobject = slipstateobject;
  }


  public SlipStateObject getSlipStateObject()
  {
    return slipstateobject;
  }

  public PrinterDevice getPrinter()
  {
    return printer;
  }

  public void setPrinter(PrinterDevice printer)
  {
    this.printer = printer;
  }

  public int getAdditionalTime()
  {
    return addtime;
  }

  /**
   * Exposes printsysnr, which holds the jobsysnr argument of the long constructor and 0 after the
   * short one.
   */
  public long getBonSysNr()
  {
    return this.printsysnr;
  }

  public String getUsedIds()
  {
    return this.usedIds;
  }

  public String getSortnr()
  {
    return this.sortnumber;
  }
}
