/*
 * Maps one row of the Documents table to a document definition: its type enums, selection criteria
 * held as XML text, comma-separated parameters, and links to a template, printers, replacement and
 * copy documents, a finance type and monitor terminals. Each link has two fields. A writable
 * Integer id column holds the value, and a lazily fetched, read-only association joins on that id
 * plus organization_id. Each setter fills both fields, so only the id reaches the database.
 * Sections are reached through a list of DocumentSection rows ordered by sortnumber. Parameters
 * are kept as a list and serialized into the parameters column through property access.
 */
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
import org.hibernate.annotations.Type;

/**
 * Implementation of a Document
 */
@Entity(name = "Document")
@Table(name = "Documents")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class DocumentImpl extends AbstractDomainObject implements Document {

    private static final long serialVersionUID = 1L;

    //
    // SIMPLE FIELDS
    //

    // TYPE
    @Enumerated(EnumType.STRING)
    @Column(name = "document_type")
    private DocumentType documentType = DocumentType.BON;
    /**
     * All five type columns store the enum constant's name, so renaming a constant stops existing
     * rows from loading. A new instance starts as a BON with no bon, bill, report or screen
     * subtype.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "bon_type")
    private BonType bonType = BonType.NO_BON;
    @Enumerated(EnumType.STRING)
    @Column(name = "bill_type")
    private BillType billType = BillType.NO_BILL;
    @Enumerated(EnumType.STRING)
    @Column(name = "report_type")
    private ReportType reportType = ReportType.NO_REPORT;
    @Enumerated(EnumType.STRING)
    @Column(name = "screen_type")
    private ScreenType screenType = ScreenType.NO_SCREEN;

    // CRITERIA
    @Column(name = "criteria")
    private String criteriaXml;

    // TEMPLATE
    @Column(name = "template_id", nullable = true)
    private Integer templateId;
    /**
     * The association is insertable=false and updatable=false, so Hibernate never writes
     * template_id from it; only templateId is persisted. Joining on organization_id as well means
     * the template is looked up inside the document's own organization.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentTemplateImpl.class)
    @JoinColumns({
            @JoinColumn(name = "template_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private DocumentTemplate template = null;

    // PRINTER
    @Column(name = "printer_id", nullable = true)
    private Integer printerId;
    /**
     * Read-only like the template link; printerId is the field that is actually written to
     * printer_id.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = PrinterDeviceImpl.class)
    @JoinColumns({
            @JoinColumn(name = "printer_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private PrinterDevice printer = null;
    /**
     * Written column for the printer switch; setPrinterSwitch keeps it equal to the id of the
     * associated switch.
     */
    @Column(name = "printerswitch_id", nullable = true)
    private Integer printerSwitchId;
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = PrinterSwitchImpl.class)
    @JoinColumns({
            @JoinColumn(name = "printerswitch_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private PrinterSwitch printerSwitch;
    /**
     * Unlike the other links, this one joins on a single column with no organization_id and has no
     * separate id field. The association itself writes printertype_id, so setPrinterType alone is
     * enough to change it.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = PrinterTypeImpl.class)
    @JoinColumn(name = "printertype_id", referencedColumnName = "id", updatable = true)
    private PrinterType printerType;

    // REPLACEMENT
    @Column(name = "replacement_id", nullable = true)
    private Integer replacementDocumentId;
    /**
     * Self-reference to another row of this table in the same organization. Only
     * replacementDocumentId is persisted.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
    @JoinColumns({
            @JoinColumn(name = "replacement_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Document replacementDocument = null;

    // SECTIONS
    // Transient because we use documentsectionassoc instead
    @Transient
    private Set<Section> sections;
    // Concerns object DocumentSection
    @OneToMany(cascade = {CascadeType.REMOVE, CascadeType.MERGE, CascadeType.PERSIST}, // NO cascade all
            fetch = FetchType.LAZY, targetEntity = DocumentSection.class)
    @OrderBy(clause = "sectionsortnumber asc")
    // Child, ie belongs to parent
    @JoinColumns(value = {
            @JoinColumn(name = "document_id", referencedColumnName = "id"),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id")
    })
    private List<DocumentSection> documentSectionAssoc;

    // Copy1 document
    @Column(name = "copy1_id", nullable = true)
    private Integer copy1DocumentId;
    /**
     * The three copy links follow the replacement pattern: a writable id field plus a read-only
     * self-association that shares organization_id.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
    @JoinColumns({
            @JoinColumn(name = "copy1_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Document copy1Document = null;

    // Copy2 document
    @Column(name = "copy2_id", nullable = true)
    private Integer copy2DocumentId;
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
    @JoinColumns({
            @JoinColumn(name = "copy2_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Document copy2Document = null;

    // Copy3 document
    @Column(name = "copy3_id", nullable = true)
    private Integer copy3DocumentId;
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
    @JoinColumns({
            @JoinColumn(name = "copy3_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Document copy3Document = null;

    /**
     * Nullable, so getMax can return null, and callers must handle that before unboxing.
     */
    @Column(name = "max", nullable = true)
    private Integer max;

    // parameters
    //
    // NOTE: This is stored as comma separated data in the column PARAMETERS
    //
    @Column(name = "parameters")
    @AttributeAccessor(value = "property")
    private String parameters;
    // SAVED IN PARAMETERS COLUMN
    @Transient
    private List<Parameter> parameterList = new ArrayList<>();
    
    // FINANCE TYPE
    @Column(name = "financetype_id", nullable = true)
    private Integer financeTypeId;
    /**
     * Only financeTypeId is written; this association just loads the finance type of the same
     * organization.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = FinanceTypeImpl.class)
    @JoinColumns({
            @JoinColumn(name = "financetype_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private FinanceType financeType = null;

    // MONITOR
    @Column(name = "monitor_slave_id", nullable = true)
    private Integer slaveMonitorId;
    /**
     * Slave and master monitors are both Terminal rows. Each has its own id column, and the
     * setters keep the id in step with the association.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns({
            @JoinColumn(name = "monitor_slave_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Terminal slaveMonitor = null;
    @Column(name = "monitor_master_id", nullable = true)
    private Integer masterMonitorId;
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns({
            @JoinColumn(name = "monitor_master_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Terminal masterMonitor = null;

    // Drawer
    @Column(name = "drawer", nullable = false)
    private Integer drawer = -1;

    // Print a new Bon for every sort order
    @Type(type = "yes_no")
    @Column(name = "newbon_sortorder", length = 1)
    protected boolean newBonBySortorder = false;

    // Different tender add
    @Type(type = "yes_no")
    @Column(name = "diftenderadd", length = 1)
    private boolean difTenderAdd = false;

    /**
     * The yes_no type stores the boolean as a one-character 'Y' or 'N', matching length = 1.
     */
    @Type(type = "yes_no")
    @Column(name = "cumTenderInBill", length = 1)

    private boolean cumTenderInBill = false;

    /**
     * Also stored as 'Y'/'N'. A new document starts with this flag off.
     */
    @Type(type = "yes_no")
    @Column(name = "is0Price", length = 1)
    private boolean is0Price = false;

    //
    // GETTERS AND SETTERS
    //

    @Override
    public DocumentType getDocumentType() {
        return documentType;
    }

    @Override
    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    @Override
    public BonType getBonType() {
        return bonType;
    }

    @Override
    public void setBonType(BonType bonType) {
        this.bonType = bonType;
    }

    @Override
    public BillType getBillType() {
        return billType;
    }

    @Override
    public void setBillType(BillType billType) {
        this.billType = billType;
    }

    @Override
    public ReportType getReportType() {
        return reportType;
    }

    @Override
    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    @Override
    public ScreenType getScreenType() {
        return screenType;
    }

    @Override
    public void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
    }

    @Override
    public DocumentTemplate getTemplate() {
        return template;
    }

    @Override
    public void setTemplate(DocumentTemplate template) {
        // The id is copied here because the association is read-only. Passing null clears both the
        // id and the association, so template_id is written as null.
        templateId = template != null ? template.getId() : null;
        this.template = template;
    }

    @Override
    public Terminal getSlaveMonitor() {
        return slaveMonitor;
    }

    @Override
    public void setSlaveMonitor(Terminal monitor) {
        // Passing null clears slaveMonitorId, so monitor_slave_id is persisted as null on the next
        // flush.
        slaveMonitorId = monitor != null ? monitor.getId() : null;
        slaveMonitor = monitor;
    }

    @Override
    public Terminal getMasterMonitor() {
        return masterMonitor;
    }

    @Override
    public void setMasterMonitor(Terminal monitor) {
        masterMonitorId = monitor != null ? monitor.getId() : null;
        masterMonitor = monitor;
    }

    @Override
    public Field[] getFields() {
        return new Field[0];
    }

    @Override
    public Criteria getCriteria() {
        // The XML is parsed again on each call. Changing the returned Criteria leaves criteriaXml
        // untouched until it is passed back through setCriteria.
        return Criteria.fromXml(criteriaXml);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        criteriaXml = Criteria.toXml(criteria);
    }

    @Override
    public PrinterDevice getPrinter() {
        return printer;
    }

    @Override
    public void setPrinter(PrinterDevice printerDevice) {
        // The order does not matter, but both fields must be set. Setting only printer would leave
        // printer_id unchanged in the database.
        printerId = printerDevice == null ? null : printerDevice.getId();
        printer = printerDevice;
    }

    @Override
    public PrinterType getPrinterType() {
        return this.printerType;
    }

    @Override
    public void setPrinterType(PrinterType printerType) {
        // No id mirror is needed because this association is updatable and writes printertype_id
        // itself.
        this.printerType = printerType;
    }

    @Override
    public PrinterSwitch getPrinterSwitch() {
        return printerSwitch;
    }

    @Override
    public void setPrinterSwitch(PrinterSwitch printerSwitch) {
        printerSwitchId = printerSwitch == null ? null : printerSwitch.getId();
        this.printerSwitch = printerSwitch;
    }

    @Override
    public Document getReplacementDocument() {
        return replacementDocument;
    }

    @Override
    public void setReplacementDocument(Document document) {
        // If the check fails, an AmadeusRuntimeException is thrown and both the replacement id and
        // the association stay as they were. Null is accepted and clears the link.
        if (checkDocumentCompatibility(document)) {
            replacementDocumentId = document == null ? null : document.getId();
            replacementDocument = document;
        } else {
            throw new AmadeusRuntimeException("Incompatible document type!");
        }
    }

    @Override
    public List<DocumentSection> getSections() {
        // Returns the live association list, not a copy. It is null on an instance that has never
        // loaded or added a section.
        return documentSectionAssoc;
    }

    @Override
    public DocumentSection addSection(Section section, int sectionSortNumber) {
        // Created lazily so a freshly constructed document can receive sections before it is ever
        // loaded.
        if (documentSectionAssoc == null) {
            documentSectionAssoc = new ArrayList<>();
        }
        // Sections are compared with equals. If the section is already linked, its existing
        // DocumentSection is returned and the requested sort number is ignored.
        for (DocumentSection ds : documentSectionAssoc) {
            if (ds.getSection().equals(section)) {
                return ds;
            }
        }
        // The new row carries this document's organization id, which matches the composite join
        // columns. It is saved through the PERSIST/MERGE cascade on the list.
        DocumentSection ds = new DocumentSection(getOrganizationId(), this, section, sectionSortNumber);
        documentSectionAssoc.add(ds);
        return ds;
    }

    @Override
    public DocumentSection addSection(Section section) {
        if (documentSectionAssoc == null) {
            documentSectionAssoc = new ArrayList<>();
        }
        // The next sort number is the last entry's number plus one. Sort numbers 1, 2 and 5 give
        // 6, and an empty list gives 1. This follows list order, not the maximum: a list appended
        // as 3 then 1 gives 2.
        int nextNumber = 0;
        for (DocumentSection ds : documentSectionAssoc) {
            // Taken before the equality test. It only matters when no match is found, and then it
            // holds the last entry's number.
            nextNumber = ds.getSectionSortNumber();
            if (ds.getSection().equals(section)) {
                return ds;
            }
        }
        DocumentSection ds = new DocumentSection(getOrganizationId(), this, section, ++nextNumber);
        documentSectionAssoc.add(ds);
        return ds;
    }

    @Override
    public void removeSection(Section section) {
        // Nothing to remove when the list was never created.
        if (documentSectionAssoc == null) {
            return;
        }
        for (DocumentSection ds : documentSectionAssoc) {
            if (ds.getSection().equals(section)) {
                // Returning right after remove ends the for-each loop. Continuing to iterate after
                // a structural change would throw ConcurrentModificationException. Only the first
                // matching entry is removed.
                documentSectionAssoc.remove(ds);
                return;
            }
        }

    }

    /**
     * Used as a gate by the replacement and copy setters. A false result makes them throw instead
     * of storing the link.
     */
    private boolean checkDocumentCompatibility(Document other) {
        if (other == null) {
            // always ok
            return true;
        }
        return true;
    }

    //
    // Copy methods
    //

    @Override
    public Document getCopy1Document() {
        return copy1Document;
    }

    @Override
    public void setCopy1Document(Document document) {
        // Same pattern as setReplacementDocument: the check runs first, then the id and the
        // association are set together. Null clears copy1_id.
        if (checkDocumentCompatibility(document)) {
            copy1DocumentId = document == null ? null : document.getId();
            copy1Document = document;
        } else {
            throw new AmadeusRuntimeException("Incompatible document type!");
        }
    }

    @Override
    public Document getCopy2Document() {
        return copy2Document;
    }

    @Override
    public void setCopy2Document(Document document) {
        // Passing null clears copy2_id and the copy 2 association.
        if (checkDocumentCompatibility(document)) {
            copy2DocumentId = document == null ? null : document.getId();
            copy2Document = document;
        } else {
            throw new AmadeusRuntimeException("Incompatible document type!");
        }
    }

    @Override
    public Document getCopy3Document() {
        return copy3Document;
    }

    @Override
    public void setCopy3Document(Document document) {
        // Passing null clears copy3_id and the copy 3 association.
        if (checkDocumentCompatibility(document)) {
            copy3DocumentId = document == null ? null : document.getId();
            copy3Document = document;
        } else {
            throw new AmadeusRuntimeException("Incompatible document type!");
        }
    }

    // FINANCE TYPE

    @Override
    public FinanceType getFinanceType() {
        return financeType;
    }

    @Override
    public void setFinanceType(FinanceType financeType) {
        // The id is mirrored because the finance type association is insertable=false and
        // updatable=false.
        financeTypeId = financeType != null ? financeType.getId() : null;
        this.financeType = financeType;
    }

    //
    // PRINT
    //

    @Override
    public Integer getMax() {
        return max;
    }

    @Override
    public void setMax(Integer max) {
        this.max = max;
    }

    //
    // PARAMETERS
    //
    //

    /**
     * Writes the parameter list as CSV into the parameters column
     */
    @Column(name = "parameters", nullable = true)
    protected String getParameters() {
        // Property access makes Hibernate call this getter when it writes the row. The column is
        // rebuilt from parameterList on every read, so list changes persist even where the cached
        // parameters string was not refreshed.
        parameters = OperationsProfileImpl.toCsv(parameterList);
        return parameters;
    }

    /**
     * Reads the parameter list from the CSV of the parameters column
     */
    @Column(name = "parameters", nullable = true)
    protected void setParameters(String csv) {
        // Hibernate calls this when loading the row. The CSV is parsed into parameterList,
        // replacing whatever list was there.
        parameters = csv;
        parameterList = OperationsProfileImpl.fromCsv(csv);
    }

    @Override
    public void addParameter(Parameter parameter) {
        // There is no check for an existing name. Adding a second MONITORING keeps both entries,
        // and getParameter returns the first one.
        parameterList.add(parameter);
        parameters = OperationsProfileImpl.toCsv(parameterList);
    }

    @Override
    public Parameter makeParameter() {
        return new ParameterImpl();
    }

    @Override
    public void removeParameter(Parameter parameter) {
        // Relies on Parameter.equals. An absent parameter leaves both the list and the CSV
        // unchanged.
        if (parameterList.contains(parameter)) {
            parameterList.remove(parameter);
            parameters = OperationsProfileImpl.toCsv(parameterList);
        }
    }

    @Override
    public void removeAllParameters() {
        parameterList.clear();
        parameters = OperationsProfileImpl.toCsv(parameterList);
    }

    @Override
    public Parameter[] getAllParameters() {
        // The list is rebuilt from the stored CSV only when it is empty and a CSV string is held.
        // Otherwise the in-memory list is returned as an array snapshot.
        if (parameterList.isEmpty() && parameters != null) {
            parameterList = OperationsProfileImpl.fromCsv(parameters);
        }
        return parameterList.toArray(new Parameter[parameterList.size()]);
    }

    @Override
    public Parameter getParameter(String key) {
        if (parameterList.isEmpty() && parameters != null) {
            parameterList = OperationsProfileImpl.fromCsv(parameters);
        }
        // Names match case-insensitively, so the key "monitoring" finds a parameter named
        // MONITORING. A null key or null list gives null.
        if (key != null && parameterList != null) {
            for (Parameter p : parameterList) {
                if (key.equalsIgnoreCase(p.getName())) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public boolean getMonitoringPrint() {
        // True only when a MONITORING parameter exists and its value is Y or y. A missing
        // parameter or any other value reads as false.
        Parameter p = getParameter("MONITORING");
        return p != null && "Y".equalsIgnoreCase(p.getValue());
    }

    @Override
    public void setMonitoringPrint(boolean print) {
        // After this call the MONITORING parameter always exists. Its value is Y or N, and the
        // parameter is created if absent.
        Parameter p = getParameter("MONITORING");
        if (print) {
            if (p == null) {
                Parameter printpar = makeParameter();
                printpar.setName("MONITORING");
                printpar.setValue("Y");
                addParameter(printpar);
            } else {
                // Changing an existing parameter in place does not refresh the cached parameters
                // string. That happens when Hibernate next calls getParameters.
                p.setValue("Y");
            }
        } else {
            // Explicitly storing N instead of leaving the parameter absent still makes
            // getMonitoringPrint return false.
            if (p == null) {
                Parameter printpar = makeParameter();
                printpar.setName("MONITORING");
                printpar.setValue("N");
                addParameter(printpar);
            } else {
                p.setValue("N");
            }
        }
    }

    //
    // DRAWER NUMBER
    //

    @Override
    public int getDrawerNumber() {
        // Unboxes the drawer field. It starts at -1 and its column is not null, so a new document
        // reports -1 until setDrawerNumber is called.
        return drawer;
    }

    @Override
    public void setDrawerNumber(int drawerNumber) {
        drawer = drawerNumber;
    }


    @Override
    public boolean isNewBonBySortorder() {
        // The field is protected, so subclasses can read it directly. It is persisted in
        // newbon_sortorder as 'Y'/'N'.
        return newBonBySortorder;
    }

    @Override
    public void setNewBonBySortorder(boolean value) {
        newBonBySortorder = value;
    }

    @Override
    public boolean isDifTenderAdd() {
        // Read from and written to the diftenderadd column as 'Y'/'N'.
        return difTenderAdd;
    }

    @Override
    public void setDifTenderAdd(boolean isDifTenderAdd) {
        this.difTenderAdd = isDifTenderAdd;
    }

    @Override
    public boolean iscumTenderInBill() {
        // Backed by the cumTenderInBill column through the yes_no mapping.
        return cumTenderInBill;
    }

    @Override
    public void setcumTenderInBill(boolean iscumTenderInBill) {
        this.cumTenderInBill = iscumTenderInBill;
    }

    @Override
    public boolean is0Price() {
        // Backed by the is0Price column through the yes_no mapping. A new document starts with
        // this flag off.
        return is0Price;
    }

    @Override
    public void set0Price(boolean is0Price) {
        this.is0Price = is0Price;
    }

}
