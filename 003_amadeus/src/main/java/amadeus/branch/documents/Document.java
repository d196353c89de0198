/*
 * Describes a printable or displayable document as a domain object. It holds its kind through
 * several type values, a page template, selection criteria, a list of sections, printer and
 * terminal settings, and numeric and boolean output options. A document can point to other
 * documents as its replacement and as up to three copies, so documents reference each other.
 * Parameters are created, added, removed and looked up by code through the document itself.
 */
package amadeus.branch.documents;

import amadeus.branch.FinanceType;
import amadeus.branch.Terminal;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.PrinterSwitch;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.types.BillType;
import amadeus.branch.documents.types.BonType;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.documents.types.ReportType;
import amadeus.branch.documents.types.ScreenType;
import amadeus.branch.profiles.Parameter;
import amadeus.common.DomainObject;
import amadeus.types.printer.PrinterType;

import java.util.List;

public interface Document extends DomainObject {

	/**
	 * Declared on the base interface, so every document subtype, BillParams included, inherits it.
	 */
	public static final int INTERIMSBILLNUMBER = -2;
	
  public DocumentType getDocumentType();

  public BonType getBonType();

  public BillType getBillType();

  public ReportType getReportType();

  public ScreenType getScreenType();

  public DocumentTemplate getTemplate();

  public void setTemplate(DocumentTemplate template);

  public Field[] getFields();

  public Criteria getCriteria();

  public void setCriteria(Criteria criteria);

  /**
   * Sections come back as a List in the order the implementation keeps. The second addSection
   * overload takes an explicit sortOrder. Both overloads return a DocumentSection for the added
   * Section.
   */
  public List<DocumentSection> getSections();

  public DocumentSection addSection(Section section);
  
  public DocumentSection addSection(Section section, int sortOrder);
  
  public void removeSection(Section section);

  /**
   * The output device is described by three separate settings, a concrete printer, a printer type
   * and a printer switch; this interface does not fix which of them takes precedence.
   */
  public PrinterDevice getPrinter();

  public void setPrinter(PrinterDevice printer);
  
  public PrinterType getPrinterType();

  public void setPrinterType(PrinterType printerType);
  
  public PrinterSwitch getPrinterSwitch();

  public void setPrinterSwitch(PrinterSwitch printerSwitch);

  /**
	 * The slave monitor of this document. Another monitor used in conjunction for
	 * generating documents is the master monitor.
	 * 
	 * @return The slave monitor.
	 */
	public Terminal getSlaveMonitor();


	/**
	 * Set the slave monitor for this document. 
	 * 
	 * @param slaveMonitor The slave monitor.
	 * 
	 * @see #getSlaveMonitor()
	 */
	public void setSlaveMonitor(Terminal slaveMonitor);


	/**
	 * The master monitor of this document.
	 * 
	 * @return The master monitor.
	 */
	public Terminal getMasterMonitor();


	/**
	 * Set the master monitor for this document. 
	 * 
	 * @param masterMonitor The master monitor.
	 * 
	 * @see #getMasterMonitor()
	 */
	public void setMasterMonitor(Terminal masterMonitor);

  /**
   * Replacement and copy links each hold a full Document, so every linked document carries its own
   * printer, sections and parameters.
   */
  public Document getReplacementDocument();

  public void setReplacementDocument(Document replacementDocument);

  public Document getCopy1Document();

  public void setCopy1Document(Document copy1Document);

  public Document getCopy2Document();

  public void setCopy2Document(Document copy2Document);

  public Document getCopy3Document();

  public void setCopy3Document(Document copy3Document);
	 
	public void setDocumentType(DocumentType documentType);
  public void setBonType(BonType bonType);

  public void setBillType(BillType billType);

  public void setReportType(ReportType reportType);

  public void setScreenType(ScreenType screenType);
  
  /**
   * Boxed Integer, so a null maximum is possible as distinct from any number.
   */
  public Integer getMax();

  public void setMax(Integer max);
  
  public Parameter[] getAllParameters();
  
  public Parameter makeParameter();
  
  public void addParameter(Parameter parameter);
  
  public void removeParameter(Parameter parameter);
  
  public void removeAllParameters();
  
  public Parameter getParameter(String paramCode);
  
  public boolean getMonitoringPrint();
 
  public void setMonitoringPrint(boolean monitoringPrint);
  
  public FinanceType getFinanceType();
  
  public void setFinanceType(FinanceType financeType);
  
  public int getDrawerNumber();
  
  public void setDrawerNumber(int drawerNumber);
  
  public boolean isNewBonBySortorder();
  
  public void setNewBonBySortorder(boolean newBonBySortorder);
  
  public boolean isDifTenderAdd();
  
  public void setDifTenderAdd(boolean difTenderAdd);
  
  public boolean iscumTenderInBill();
  
  public void setcumTenderInBill(boolean cumTenderinBill);
  
  public boolean is0Price();
  
  public void set0Price(boolean Set0Price);
}
