package amadeus.branch.documents.impl;

import amadeus.branch.FinanceType;
import amadeus.branch.Terminal;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.PrinterSwitch;
import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.branch.devices.impl.PrinterSwitchImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.DocumentTemplate;
import amadeus.branch.documents.Field;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.types.BillType;
import amadeus.branch.documents.types.BonType;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.documents.types.ReportType;
import amadeus.branch.documents.types.ScreenType;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.branch.profiles.impl.ParameterImpl;
import amadeus.common.exceptions.AmadeusRuntimeException;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.impl.PrinterTypeImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.AttributeAccessor;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Proxy;

/**
 * Persistent print-document definition. Every association below is keyed by its own id column plus
 * the shared organization_id, so a referenced row is only resolved inside the same organization.
 * Those join columns are read-only; the separate Integer id fields are what get written.
 */
@Entity(name="Document")
@Table(name="Documents")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class DocumentImpl extends AbstractDomainObject implements Document 
{
	private static final long serialVersionUID = 1L;

	/**
	 * the document type 
	 */
	@Enumerated( EnumType.STRING)
	@Column(name="document_type")
	private DocumentType documentType = DocumentType.BON;
	
	/**
	 * the bon type, defines for some reporting purpose whats really happen with the order of the product
	 */
	@Enumerated(EnumType.STRING)
	@Column(name="bon_type")
	private BonType bonType = BonType.NO_BON;


	/**
	 * The type of this bill, if document contains one.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name="bill_type")
	private BillType billType = BillType.NO_BILL;
	

	/**
	 * The type of this report.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name="report_type")
	private ReportType reportType = ReportType.NO_REPORT;


	/**
	 * The type of this screen.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name="screen_type")
	private ScreenType screenType = ScreenType.NO_SCREEN;
	
	
	/**
	 * Criteria are stored as XML text and converted on every get and set, so no parsed Criteria
	 * object is kept on the entity.
	 */
	@Column(name="criteria")
	private String criteriaXml;    // criteria so this document will be checked before printing

	/**
	 * This column is the writable copy of the template reference. The template association below
	 * maps the same column with insertable/updatable false, so assigning only the association
	 * would not persist; setTemplate keeps both in step.
	 */
	@Column(name="template_id", nullable=true)
	private Integer templateId;
	
	/** 
	 * the template that will be printed on this document
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=DocumentTemplateImpl.class)
	@JoinColumns( {
		// Read-only join on the same columns as templateId and organization_id. Changing this
		// association alone is never written to the database.
		@JoinColumn(name="template_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private DocumentTemplate template = null;

	/**
	 * id of the printer this document has to be printed on
	 */
	@Column(name="printer_id" , nullable=true)
	private Integer printerId;

	/**
	 * the printer this document has to be printed on
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=PrinterDeviceImpl.class)
	@JoinColumns( {
		// Read-only join; printerId is the persisted value, and setPrinter sets both.
		@JoinColumn(name="printer_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private PrinterDevice printer = null;

	/**
	 * id of the printerswitch definition this document has to be printed on
	 */
	@Column(name="printerswitch_id" , nullable=true)
	private Integer printerSwitchId;

	/**
	 * detailed definition for multiple printer output on one document for this document
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=PrinterSwitchImpl.class)
	@JoinColumns( {
		// Read-only join; printerSwitchId is the persisted value, and setPrinterSwitch sets both.
		@JoinColumn(name="printerswitch_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private PrinterSwitch printerSwitch;
	
	/** 
	 * the type of printer this dcument has to be printed on 
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=PrinterTypeImpl.class)
	@JoinColumn(name="printertype_id", referencedColumnName="id", updatable=true)
	private PrinterType printerType;
	
	
	
	
	/** 
	 * the document that will be used as replacement for this one
	 */
	@Column(name="replacement_id", nullable=true)
	private Integer replacementDocumentId;
	
	/**
	 * Self-reference to another document row of the same organization. replacementDocumentId holds
	 * the written value.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=DocumentImpl.class)
	@JoinColumns( {
		@JoinColumn(name="replacement_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private Document replacementDocument = null;
	
	
	/**
	 * Not persisted; the mapped section data lives in documentSectionAssoc.
	 */
	@Transient
	private Set<Section> sections;
	
	/**
	 *  the sections in this document
	 */
	
	@OneToMany(cascade = {CascadeType.REMOVE, CascadeType.MERGE, CascadeType.PERSIST}, fetch = FetchType.LAZY, targetEntity=DocumentSection.class)
	@OrderBy(clause = "sectionsortnumber asc")		
	@JoinColumns( {
        // Owning side of the link rows: these join columns are writable, and removing the document
        // cascades the removal to its DocumentSection rows. Rows are loaded in ascending
        // sectionsortnumber order, which addSection(Section) relies on to pick the next number.
        @JoinColumn(name="document_id", referencedColumnName="id"),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id")
	})
	private List<DocumentSection> documentSectionAssoc;
	
	/** 
	 * the document used as first copy of this one
	 */
	@Column(name="copy1_id", nullable=true)
	private Integer copy1DocumentId;
	
	/**
	 * Read-only self-join; copy1DocumentId is the persisted value.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=DocumentImpl.class)
	@JoinColumns( {
		@JoinColumn(name="copy1_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private Document copy1Document = null;
	
	
	
	
	/** 
	 * the document used as second copy of this one
	 */
	@Column(name="copy2_id", nullable=true)
	private Integer copy2DocumentId;
	
	/**
	 * Read-only self-join; copy2DocumentId is the persisted value.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=DocumentImpl.class)
	@JoinColumns( {
		@JoinColumn(name="copy2_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private Document copy2Document = null;
	
	
	/** 
	 * the document used as third copy of this one
	 */
	@Column(name="copy3_id", nullable=true)
	private Integer copy3DocumentId;
	
	/**
	 * Read-only self-join; copy3DocumentId is the persisted value.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=DocumentImpl.class)
	@JoinColumns( {
		@JoinColumn(name="copy3_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private Document copy3Document = null;
	
	

	
	/**
	 * maximum number of this document to be printed together
	 */
	@Column(name="max", nullable=true)
	private Integer max;
	

	/* ############################### PARAMETER HANDLING START ###############################*/
	
	/**
	 * csv string containing the parameters for this document
	 */
	@AttributeAccessor(value="property")
	@Column(name="parameters")
	private String parameters; 	
	
	/**
	 * list of parameters for this document
	 */
	@Transient
	private List<Parameter> parameterList = new ArrayList<Parameter>();	
	
	/* ############################### PARAMETER HANDLING END ###############################*/
	
	
	/**
	 * the financetype this document belongs to
	 */
	@Column(name="financetype_id", nullable=true)
	private Integer financeTypeId;
	
	/**
	 * Read-only join; financeTypeId is the persisted value, and setFinanceType sets both.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=FinanceTypeImpl.class)
	@JoinColumns( {
		@JoinColumn(name="financetype_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private FinanceType financeType = null;
	
	/**
	 * id of the slave monitor this document is printed on
	 */
	@Column(name="monitor_slave_id", nullable=true)
	private Integer slaveMonitorId;
	
	/**
	 * print this document in the slave monitor(if exists).
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=TerminalImpl.class)
	@JoinColumns( {
		// Read-only join; slaveMonitorId is the persisted value.
		@JoinColumn(name="monitor_slave_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private Terminal slaveMonitor = null;
	
	/**
	 * id of the master monitor this document is printed on
	 */
	@Column(name="monitor_master_id", nullable=true)
	private Integer masterMonitorId;
	
	/**
	 * print this document on the master monitor.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=TerminalImpl.class)
	@JoinColumns( {
		// Read-only join; masterMonitorId is the persisted value.
		@JoinColumn(name="monitor_master_id", referencedColumnName="id",insertable=false, updatable=false),
        @JoinColumn(name="organization_id", referencedColumnName="organization_id",insertable=false, updatable=false)
	})
	private Terminal masterMonitor = null;


	/**
	 * The column is declared not null, so this defaults to -1 instead of null. With the primitive
	 * getter and setter, null could never be represented anyway.
	 */
	@Column(name = "drawer", nullable = false)
	private Integer drawer = -1;


	/**
	 * Stored as a single Y/N character through Hibernate's yes_no type.
	 */
	@org.hibernate.annotations.Type(type="yes_no")
	@Column(name="newbon_sortorder", length=1)
	protected boolean newBonBySortorder = false;

	
	@org.hibernate.annotations.Type(type="yes_no")
	@Column(name="diftenderadd" , length = 1)
    private boolean difTenderAdd = false;
 
	@org.hibernate.annotations.Type(type="yes_no")
	@Column(name="cumTenderInBill" , length = 1)
    private boolean cumTenderInBill = false;

	@org.hibernate.annotations.Type(type="yes_no")
	@Column(name="is0Price" , length = 1)
    private boolean is0Price = false;

	
	
    /* (non-Javadoc)
     * @see amadeus.branch.documents.Document#getDocumentType()
     */
    public DocumentType getDocumentType()
    {
        return documentType;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.Document#setDocumentType(amadeus.branch.documents.types.DocumentType)
     */
    public void setDocumentType( DocumentType documentType )
    {
        this.documentType = documentType;
    }

    public BonType getBonType()
    {
    	return bonType;
    }
    
    public void setBonType( BonType bonType )
    {
    	this.bonType = bonType;
    }
    
    
	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getBillType()
	 */
	public BillType getBillType()
	{
		return billType;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setBillType(amadeus.branch.documents.types.BillType)
	 */
	public void setBillType(BillType billType)
	{
		this.billType = billType;
		
	}
	
	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getReportType()
	 */
	public ReportType getReportType()
	{
		return reportType;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setReportType(amadeus.branch.documents.types.ReportType)
	 */
	public void setReportType( ReportType reportType )
	{
		this.reportType = reportType;		
	}
	
	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getScreenType()
	 */
	public ScreenType getScreenType()
	{
		return screenType;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setScreenType(amadeus.branch.documents.types.ScreenType)
	 */
	public void setScreenType( ScreenType screenType )
	{
		this.screenType = screenType;		
	}
	
	
	
	/* (non-Javadoc)
     * @see amadeus.branch.documents.Document#getTemplate()
     */
    public DocumentTemplate getTemplate()
    {
        return template;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.Document#setTemplate(amadeus.branch.documents.DocumentTemplate)
     */
    public void setTemplate( DocumentTemplate template )
    {
    	// Copy the id first so the writable column matches the read-only association; a null
    	// template clears the column.
    	this.templateId = template != null ? template.getId() : null; 
        this.template = template;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.Document#getSlaveMonitor()
     */
    public Terminal getSlaveMonitor()
    {
    	return this.slaveMonitor;
    }
    
    /* (non-Javadoc)
     * @see amadeus.branch.documents.Document#setSlaveMonitor(amadeus.branch.Terminal)
     */
    public void setSlaveMonitor(Terminal monitor)
    {
    	// Keeps the writable id column in step with the read-only association; a null monitor
    	// clears it.
    	this.slaveMonitorId = monitor != null ? monitor.getId() : null;
    	this.slaveMonitor =  monitor;
    }
    
    /* (non-Javadoc)
     * @see amadeus.branch.documents.Document#getMasterMonitor()
     */
    public Terminal getMasterMonitor()
    {
    	return this.masterMonitor;
    }
    
    /* (non-Javadoc)
     * @see amadeus.branch.documents.Document#setMasterMonitor(amadeus.branch.Terminal)
     */
    public void setMasterMonitor(Terminal monitor)
    {
    	// Keeps the writable id column in step with the read-only association; a null monitor
    	// clears it.
    	this.masterMonitorId = monitor != null ? monitor.getId() : null;
    	this.masterMonitor =  monitor;
    }
    
    

	/**
	 * This returns an empty array, never null.
	 */
	public Field[] getFields() 
	{
		return new Field[0];
	}

	
	
	
    /* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getCriteria()
	 */
	public Criteria getCriteria()
	{
		// Parsed anew on each call, so every caller receives its own Criteria instance from the
		// stored XML.
		return Criteria.fromXml(criteriaXml);
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setCriteria(amadeus.branch.documents.criteria.Criteria)
	 */
	public void setCriteria(Criteria criteria)
	{
		// Only the XML text is kept; later changes to the passed Criteria object are not stored
		// unless this setter is called again.
		this.criteriaXml = Criteria.toXml(criteria); 
	}



	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getPrinter()
	 */
	public PrinterDevice getPrinter()
	{
		return this.printer;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setPrinter(amadeus.branch.devices.PrinterDevice)
	 */
	public void setPrinter(PrinterDevice printerDevice)
	{
		// The id is written and the association is not, so the id must be set here. A null printer
		// clears both.
		this.printerId = printerDevice == null ? null : printerDevice.getId();
		this.printer = printerDevice;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getPrinterType()
	 */
	public PrinterType getPrinterType() {
		return printerType;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setPrinterType(amadeus.types.printer.PrinterType)
	 */
	public void setPrinterType(PrinterType printerType) {
		// printertype_id is mapped only by this association, so unlike the other references there
		// is no separate id field to update.
		this.printerType = printerType;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getPrinterSwitch()
	 */
	public PrinterSwitch getPrinterSwitch()
	{
		return this.printerSwitch;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setPrinterSwitch(amadeus.branch.devices.PrinterSwitch)
	 */
	public void setPrinterSwitch(PrinterSwitch printerSwitch)
	{
		// Keeps the writable id column in step with the read-only association; a null switch
		// clears it.
		this.printerSwitchId = printerSwitch == null ? null : printerSwitch.getId();
		this.printerSwitch = printerSwitch;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getReplacementDocument()
	 */
	public Document getReplacementDocument() 
	{
		return replacementDocument;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setReplacementDocument(amadeus.branch.documents.Document)
	 */
	public void setReplacementDocument(Document document) 
	{
		// Null is accepted and clears the replacement. Both fields change only after the check
		// passes, so a rejected document leaves the old values.
		if ( checkDocumentCompatibility(document) ) {
			this.replacementDocumentId = document == null ? null : document.getId();
			this.replacementDocument = document;
		}
		else
			throw new AmadeusRuntimeException("Incompatible document type!");
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getSections()
	 */
	public List<DocumentSection> getSections() {
		// This returns the live mapped list, or null if no section was ever added, so callers must
		// handle null.
		return documentSectionAssoc;
	}
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.Document#addSection(amadeus.branch.documents.Section, int)
	 */
	public DocumentSection addSection(Section section, int sectionSortNumber)
	{
		// Initialize the list if it is null.
		if ( documentSectionAssoc == null ) 
		{
			// Created lazily because the list stays null until Hibernate loads it or the first
			// section is added.
			documentSectionAssoc = new ArrayList<DocumentSection>();
		}
		// Check if the section is already in the list.
		for (DocumentSection ds : documentSectionAssoc)
		{
			// Duplicates are not added: the existing link row is returned and the given sort
			// number is ignored.
			if (ds.getSection().equals(section))
				return ds;
		}
		// It isn't in the list: Add it.
		DocumentSection ds = new DocumentSection(getOrganizationId(), this, section, sectionSortNumber);
		documentSectionAssoc.add(ds);
		return ds;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.Document#addSection(amadeus.branch.documents.Section)
	 */
	public DocumentSection addSection(Section section)
	{
		// Initialize the list if it is null.
		if ( documentSectionAssoc == null ) 
		{
			documentSectionAssoc = new ArrayList<DocumentSection>();
		}
		// Check if the section is already in the list.

		int nextNumber = 0;
		for (DocumentSection ds : documentSectionAssoc)
		{
			// Because the list is in ascending sort order, the last number seen is the largest.
			// Example: numbers 1, 2, 5 give a new section number 6. An empty list gives 1.
			nextNumber = ds.getSectionSortNumber();
			// A section already present returns its row and receives no new number.
			if (ds.getSection().equals(section))
				return ds;
		}
		// It isn't in the list: Add it.
		DocumentSection ds = new DocumentSection(getOrganizationId(), this, section, ++nextNumber);
		documentSectionAssoc.add(ds);
		return ds;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.Document#removeSection(amadeus.branch.documents.Section)
	 */
	public void removeSection(Section section)
	{
		// Find the section in the list and remove it.
		if ( documentSectionAssoc == null )
			return;
		for (DocumentSection ds : documentSectionAssoc)
		{
			// Returning right after the removal means the loop never continues over the modified
			// list. Only the first matching row is removed. A null list (no sections yet) leaves
			// nothing to remove.
			if (ds.getSection().equals(section))
			{
				documentSectionAssoc.remove(ds);
				return;
			}
		}
	}

	// every document is currently accepted
	private boolean checkDocumentCompatibility(Document other) 
	{
		// Null always passes, which lets the copy and replacement setters clear their reference.
		if ( other == null ) 
			return true;

		return true;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getCopy1Document()
	 */
	public Document getCopy1Document()
	{
		return copy1Document;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setCopy1Document(amadeus.branch.documents.Document)
	 */
	public void setCopy1Document(Document document)
	{
		if ( checkDocumentCompatibility(document) ) 
		{
			// Null clears both the id and the association.
			this.copy1DocumentId = document == null ? null : document.getId();
			this.copy1Document = document;
		}
		else
			throw new AmadeusRuntimeException("Incompatible document type!");
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getCopy2Document()
	 */
	public Document getCopy2Document() 
	{
		return copy2Document;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setCopy2Document(amadeus.branch.documents.Document)
	 */
	public void setCopy2Document(Document document) 
	{
		if ( checkDocumentCompatibility(document) ) {
			// Null clears both the id and the association.
			this.copy2DocumentId = document == null ? null : document.getId();
			this.copy2Document = document;
		}
		else
			throw new AmadeusRuntimeException("Incompatible document type!");
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#getCopy3Document()
	 */
	public Document getCopy3Document() 
	{
		return copy3Document;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Document#setCopy3Document(amadeus.branch.documents.Document)
	 */
	public void setCopy3Document(Document document) 
	{
		if ( checkDocumentCompatibility(document) ) {
			// Null clears both the id and the association.
			this.copy3DocumentId = document == null ? null : document.getId();
			this.copy3Document = document;
		}
		else
			throw new AmadeusRuntimeException("Incompatible document type!");
	}
	
	public FinanceType getFinanceType() {
		return financeType;
	}

	public void setFinanceType(FinanceType financeType) 
	{
		// Keeps the writable id column in step with the read-only association.
		this.financeTypeId = financeType != null ? financeType.getId() : null;
		this.financeType = financeType;
	}

	
    public Integer getMax()
	{
		return max;
	}

	public void setMax(Integer max)
	{
		this.max = max;
	}
	
	
	
	/* ############################### PARAMETER HANDLING START ###############################*/
	
	/**
	 * getter method for this references parameter csv string (for (hibernate) persistence only!!)
	 * @return a csv string containing the shared parameter
	 */
	@Column(name="parameters", nullable=true)
	protected String getParameters()
	{
		// Hibernate reads the column through this property accessor, so the CSV is rebuilt from
		// parameterList each time it is read. Changes made directly to parameterList are therefore
		// still persisted.
		this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
		return this.parameters;
	}
	
	/**
	 * setter method for this references parameter csv string (for (hibernate) persistence only!!)
	 * @param csv
	 */
	@Column(name="parameters", nullable=true)
	protected void setParameters(String csv)
	{
		// Called by Hibernate on load. It replaces the in-memory list with one parsed from the
		// stored CSV.
		this.parameters = csv;
		this.parameterList = OperationsProfileImpl.fromCsv(csv);
	}
	
	/**
	 * Adds a parameter to this document.
	 * @param parameter
	 */
	public void addParameter(Parameter parameter) 
	{
		parameterList.add(parameter);
		// Duplicate names are not checked, and getParameter returns the first entry that matches.
		this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
	}
	
	/**
	 * creates a new parameter instance
	 */
	public Parameter makeParameter() 
	{
		return new ParameterImpl();
	}
	

	/**
	 * Removes a parameter from this document.
	 * @param parameter
	 */
	public void removeParameter(Parameter parameter) 
	{
		// Removal relies on Parameter.equals. A parameter that is not in the list leaves the CSV
		// unchanged.
		if ( parameterList.contains(parameter)) 
		{
			parameterList.remove(parameter);
			this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
		}
	}
	
	/**
	 * removes all parameters
	 */
	public void removeAllParameters() 
	{
		parameterList.clear();
		// The CSV is rebuilt from an empty list, so the column value is whatever toCsv produces
		// for no parameters.
		this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
	}
	
	/**
	 * getter method for the parameterList
	 */
	public Parameter[] getAllParameters() 
	{
		// An empty list with a stored CSV is taken as not yet parsed and is rebuilt from the
		// string. Because of this, after removeAllParameters the list is parsed again from the CSV
		// that clear wrote.
		if ( parameterList.isEmpty() && this.parameters != null )
			parameterList = OperationsProfileImpl.fromCsv( this.parameters );
		return parameterList.toArray(new Parameter[parameterList.size()]);
	}
	
	/**
	 *  returns the parameter for a parameterkey or null if no parameter with this key
	 */
	public Parameter getParameter(String key)
	{
		// Same lazy re-parse as getAllParameters, so a lookup works even before the list has been
		// filled.
		if ( parameterList.isEmpty() && this.parameters != null )
			this.parameterList = OperationsProfileImpl.fromCsv( this.parameters );
		
		// search the parameterlist if there is a parameter for this key
		if ( key != null && parameterList != null )
		{
			for ( Parameter p : this.parameterList )
			{
				// Names match case-insensitively, so "monitoring" and "MONITORING" are the same
				// key.
				if ( key.equalsIgnoreCase(p.getName()) )
					return p;
			}
		}
		return null;
	}
	
	
	/**
	 * returns if for this document a Monitoring printing is set
	 */
	public boolean getMonitoringPrint()
	{
		Parameter p = this.getParameter("MONITORING");
		// Only a value of "Y" in any case counts as enabled. A missing parameter or any other
		// value reads as false.
		return p != null && "Y".equalsIgnoreCase( p.getValue() );
	}
	
	/**
	 * set if for this document a Monitoring printing is set
	 */
	public void setMonitoringPrint(boolean print)
	{
		// Both branches leave an explicit MONITORING parameter behind, so false is stored as "N"
		// and not as an absent entry.
		Parameter p = this.getParameter("MONITORING");
		if ( print )
		{
			if ( p == null )
			{
				Parameter printpar = makeParameter();
				printpar.setName( "MONITORING" );
				printpar.setValue( "Y" );
				this.addParameter( printpar );
			}
			else
				p.setValue("Y");
		}
		else
		{
			if ( p == null )
			{
				Parameter printpar = makeParameter();
				printpar.setName( "MONITORING" );
				printpar.setValue( "N" );
				this.addParameter( printpar );
			}
			else
				p.setValue("N");
		}
	}
	
	/* ############################### PARAMETER HANDLING ENDE ###############################*/
	
	public int getDrawerNumber() {
		return drawer;
	}

	public void setDrawerNumber(int drawerNumber) {
		this.drawer = drawerNumber;
	}
	
	public boolean isNewBonBySortorder()
	{
		return newBonBySortorder;
	}

	public void setNewBonBySortorder(boolean value)
	{
		this.newBonBySortorder = value;
	}
	
	public boolean isDifTenderAdd()
	{
		return difTenderAdd;
	}
	
	public void setDifTenderAdd(boolean isDifTenderAdd)
	{
		this.difTenderAdd = isDifTenderAdd;
	}
	
	public boolean iscumTenderInBill()
	{
		return cumTenderInBill;
	}
	
	public void setcumTenderInBill(boolean iscumTenderInBill)
	{
		this.cumTenderInBill = iscumTenderInBill;
	}

	public boolean is0Price()
	{
		return is0Price;
	}

	public void set0Price(boolean is0Price)
	{
		this.is0Price = is0Price;
	}
	

}
