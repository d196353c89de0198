package amadeus.branch.documents.sectiongenerators.common;

import amadeus.branch.AmadeusSession;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.teams.WaiterTeam;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.profile.NaturalPerson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class provides several functional blocks to be used with document generators.
 * It allows to add DataSets to DataSet instances for the header of a receipt
 * like waiter data to a DataSet, Organization data to a DataSet,..
 *
 *
 */
public final class GenericElements {


    /**
     * Instance of this singleton.
     */
    private static GenericElements instance = new GenericElements();

    /**
     * Singleton - private Constructor.
     */
    private GenericElements() {
    }

    /**
     * Returns the instance of this singleton.
     *
     * @return the singleton.
     */
    public static GenericElements getInstance() {
        // Eagerly created instance; the class keeps no per-call state.
        return instance;
    }

    /**
     * Creates a DataSet with type "header.organization"
     * filled with predefined sample values.
     *
     * @return a newly created DataSet containing a set of predefined values.
     */
    public DataSet getSampleDataOrganization() {
        // Sample keys match those put by generateDSOrganisation, so formats can be previewed
        // against the same field names.
        DataSet dataSet = new DataSetImpl("header.organization");
        dataSet.put("organization.name", "Organization Name1");
        dataSet.put("organization.name2", "Organization Name2");
        dataSet.put("organization.number", "12345");
        dataSet.put("organization.street1", "Teststrasse 1");
        // This key ends with a comma, exactly as in generateDSOrganisation. Both keys must stay
        // identical for a format to find the field.
        dataSet.put("organization.street2,", "Teststrasse 2");
        dataSet.put("organization.zip", "11111");
        dataSet.put("organization.town", "Teststadt");
        dataSet.put("organization.country", "AUSTRIA");
        return dataSet;
    }

    /**
     * Creates a DataSet with type "header.waiter"
     * filled with predefined sample values.
     *
     * @return a newly created DataSet containing predefined waiter and person values.
     */
    public DataSet getSampleDataWaiter() {
        DataSet dsWaiter = new DataSetImpl("header.waiter");
        dsWaiter.put("waiter.number", "99");
        dsWaiter.put("waiter.name", "Hugo Waiter");
        dsWaiter.put("person.number", "55");
        dsWaiter.put("person.firstname", "Hugo Friedrich");
        dsWaiter.put("person.lastname", "Waiter-Kellner");
        return dsWaiter;
    }

    /**
     * Creates a DataSet with type "header.team"
     * filled with predefined sample values.
     *
     * @return a newly created DataSet containing predefined team values.
     */
    public DataSet getSampleDataTeam() {
        DataSet dsTeam = new DataSetImpl("header.team");
        dsTeam.put("waiterteam.number", "123");
        dsTeam.put("waiterteam.name", "Team 123");
        return dsTeam;
    }


    /**
     * Creates a DataSet with type "header.terminal"
     * filled with predefined sample values.
     *
     * @return a newly created DataSet containing the terminal, site and
     * profile information.
     */
    public DataSet getSampleDataTerminal() {
        DataSet teminalds = new DataSetImpl("header.terminal");
        teminalds.put("terminal.name", "Standard Terminal");
        teminalds.put("terminal.number", "444");
        teminalds.put("site.name", "Testsite");
        teminalds.put("site.number", "3333");
        teminalds.put("profile.name", "Testprofile");
        teminalds.put("profile.number", "888");
        return teminalds;
    }

    /**
     * Creates a DataSet with type "header.document"
     * filled with predefined sample values.
     *
     * @return a newly created DataSet containing the document data like
     * date, time, document number, system number.
     */
    public DataSet getSampleDataDocument() {
        // The date and time patterns come from master data on each call.
        DateFormat dateFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());
        DateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat());

        DataSet dsheader = new DataSetImpl("header.document");
        dsheader.put("document.date", dateFormat.format(new Date()));
        dsheader.put("document.time", timeFormat.format(new Date()));
        dsheader.put("document.systemnumber", "333");
        dsheader.put("document.docnumber", "12");
        dsheader.put("document.type", "TestType");
        return dsheader;
    }

    /**
     * Creates an array including the 4 sections what a datasete implementation for a specific receipt
     * can use.
     *
     * @return an array of samle datasetes filled with predefined sample data.
     */
    public DataSet[] getSampleData() {
        // The order is organization, waiter, terminal, document. The team sample is not part of
        // this array.
        List<DataSet> listSet = new ArrayList<DataSet>();
        listSet.add(getSampleDataOrganization());
        listSet.add(getSampleDataWaiter());
        listSet.add(getSampleDataTerminal());
        listSet.add(getSampleDataDocument());
        return listSet.toArray(new DataSet[listSet.size()]);
    }

    /**
     * Adds standard Formats for all Document-Indepnedant
     * Preheader, Header, ...
     *
     * @return a array of Format items for the generic elements
     */
    public Format[] createFormatItems() {
        // Uses the same order as getSampleData. Each Format picks its data through the "type"
        // criterion, which must equal the DataSet type string.
        Format[] items = new Format[4];

        items[0] = this.addOrganisationItems();
        items[1] = this.addWaiterItems();
        items[2] = this.addTerminalItems();
        items[3] = this.addDocumentItems();
        return items;
    }

    /**
     * Adds standard Formats for Organization
     * Preheader items
     *
     * @return Format
     */
    public Format addOrganisationItems() {
        FormatImpl newFormat = new FormatImpl();
        newFormat.setName("Organisation Header");
        newFormat.setFontSize(1);
        newFormat.setDescription("Format for Organization Header");
        // The criterion value must equal "header.organization", the type used when
        // generateDSOrganisation creates its own dataset.
        newFormat.setCriteria(Criteria.eq("type", "header.organization"));
        newFormat.addFormatItem(new Format.NewLine());
        // FieldFormat arguments are positional. Across these fields only the key, the alignment
        // strings, the width "*" and the first boolean after it differ.
        newFormat.addFormatItem(new Format.FieldFormat("organization.name", "left", "center", "", false, "*", true, false, false, false));
        newFormat.addFormatItem(new Format.NewLine());
        newFormat.addFormatItem(new Format.FieldFormat("organization.town", "left", "center", "", false, "*", false, false, false, false));
        newFormat.addFormatItem(new Format.NewLine());
        newFormat.addFormatItem(new Format.FieldFormat("organization.number", "left", "center", "", false, "*", false, false, false, false));
        return newFormat;
    }

    /**
     * Adds standard Formats for the Waiter
     * Header items
     *
     * @return Format
     */
    public Format addWaiterItems() {
        FormatImpl newFormat = new FormatImpl();
        newFormat.setName("Waiter Header");
        newFormat.setFontSize(1);
        newFormat.setDescription("Format for Waiter Header");
        newFormat.setCriteria(Criteria.eq("type", "header.waiter"));
        newFormat.addFormatItem(new Format.NewLine());
        newFormat.addFormatItem(new Format.FieldFormat("waiter.number", "left", "center", "", false, "*", true, false, false, false));
        newFormat.addFormatItem(new Format.FieldFormat("waiter.name", "right", "center", "", false, "*", true, false, false, false));
        return newFormat;

    }

    /**
     * Adds standard Formats for the Terminal
     * Header items
     */
    public Format addTerminalItems() {
        FormatImpl newFormat = new FormatImpl();
        newFormat.setName("Terminal Header");
        newFormat.setFontSize(1);
        newFormat.setDescription("Format for Header Terminal");
        newFormat.setCriteria(Criteria.eq("type", "header.terminal"));
        newFormat.addFormatItem(new Format.NewLine());
        newFormat.addFormatItem(new Format.FieldFormat("terminal.name", "left", "center", "", false, "*", true, false, false, false));
        newFormat.addFormatItem(new Format.FieldFormat("terminal.number", "right", "center", "", false, "*", true, false, false, false));

        return newFormat;

    }

    /**
     * Adds standard Formats for the Document
     * Header items
     */
    public Format addDocumentItems() {
        FormatImpl newFormat = new FormatImpl();
        newFormat.setName("Document Header");
        newFormat.setFontSize(1);
        newFormat.setDescription("Format for Document Header");
        newFormat.setCriteria(Criteria.eq("type", "header.document"));
        newFormat.addFormatItem(new Format.NewLine());
        // Date and time use a fixed width of "15", and the system number uses "8".
        newFormat.addFormatItem(new Format.FieldFormat("document.date", "left", "left", "", false, "15", false, false, false, false));
        newFormat.addFormatItem(new Format.FieldFormat("document.time", "left", "left", "", false, "15", false, false, false, false));
        newFormat.addFormatItem(new Format.NewLine());
        newFormat.addFormatItem(new Format.FieldFormat("document.systemnumber", "left", "left", "", false, "8", false, false, false, false));
        newFormat.addFormatItem(new Format.FieldFormat("document.docnumber", "left", "left", "", false, "8", false, false, false, false));
        return newFormat;

    }

    /**
     * Adds organization, team, waiter, terminal and document data to the given dataset.
     *
     * @return the given DataSet
     */
    public DataSet generateGeneralDataSet(ApplicationContext appctx, AmadeusSession session, int sysnumber, int docnumber, String docType, int addPrinttime, Site site, Site situation, Waiter waiter, DataSet dataSet, Document document, PrinterDevice printer, Integer pagerNumber, Long transactionnumber) {
        // All five generators write into the one given dataSet, so a later step overwrites keys of
        // the same name. If dataSet is null, each step creates its own set, and the returned value
        // is still the null parameter.
        this.generateDSOrganisation(appctx, dataSet);
        // Team data is written before waiter data, and generateDSWaiter puts the waiterteam keys
        // again when a team exists.
        this.generateDSTeam(appctx, waiter, dataSet);
        this.generateDSWaiter(appctx, waiter, dataSet);
        // session must not be null here.
        this.generateDSTerminal(appctx, session.getTerminal(), site, situation, dataSet);
        this.generateDSDocument(appctx, sysnumber, docnumber, docType, addPrinttime, dataSet, document, printer, pagerNumber, transactionnumber);
        return dataSet;
    }

    /**
     * Generates an DataSet for master waiter
     *
     * @param appctx       the application context.
     * @param masterwaiter
     * @return a filled generic DataSet with master waiter item, or <code>null</code>
     *         if masterwaiter is <code>null</code>
     */
    public DataSet generateDSMasterWaiter(ApplicationContext appctx, Waiter masterwaiter) {
        DataSetImpl dataSet = null;
        if (masterwaiter == null) {
            return null;
        }
        dataSet = new DataSetImpl("header.masterwaiter");
        dataSet.put("waiter.name", masterwaiter.getName());
        // The empty-string concatenation turns the number into text.
        dataSet.put("waiter.number", "" + masterwaiter.getNumber());
        if (masterwaiter.getPerson(appctx) != null) {
            if (masterwaiter.getPerson(appctx).getName() != null) {
                dataSet.put("person.name", masterwaiter.getPerson(appctx).getName());
            }
            if (masterwaiter.getPerson(appctx).getLastName() != null) {
                dataSet.put("person.lastname", masterwaiter.getPerson(appctx).getLastName());
            }
            if (masterwaiter.getPerson(appctx).getFirstName() != null) {
                dataSet.put("person.firstname", masterwaiter.getPerson(appctx).getFirstName());
            }
            // This check repeats the outer one, so person.middlename is put whenever a person
            // exists, even when the middle name is null.
            if (masterwaiter.getPerson(appctx) != null) {
                dataSet.put("person.middlename", masterwaiter.getPerson(appctx).getMiddleName());
            }
        }
        return dataSet;
    }


    /**
     * Adds organization data to a newly created dataset.
     *
     * @param appctx the application context, may <b>not</b> be <code>null</code>.
     * @return a newly created DataSet wth DataSetType "header.organization"
     */
    public DataSet generateDSOrganisation(ApplicationContext appctx) {
        return this.generateDSOrganisation(appctx, null);
    }

    /**
     * Adds organization data to the suplied dataset.
     *
     * @param appctx             the application context, may <b>not</b> be <code>null</code>.
     * @param dataSet the data set to which the organization data will be added
     *                (to the existing dataset or a newly created one).
     * @return a reference to the given DataSet with added Orgnization data fields.
     */
    public DataSet generateDSOrganisation(ApplicationContext appctx, DataSet dataSet) {
        // appctx and its organization must not be null. Name, street1, zip and country are put as
        // returned, possibly null, while name2, street2 and town fall back to "".
        Organization org = appctx.getOrganization();

        if (dataSet == null) {
            dataSet = new DataSetImpl("header.organization");
        }
        dataSet.put("organization.name", appctx.getOrganization().getName());
        if (appctx.getOrganization().getName1() != null) {
            dataSet.put("organization.name1", appctx.getOrganization().getName1());
        }
        dataSet.put("organization.name2", (org.getName2() == null) ? "" : org.getName2());
        dataSet.put("organization.number", "" + appctx.getOrganization().getNumber());
        dataSet.put("organization.street1", org.getStreet1());
        dataSet.put("organization.street2,", (org.getStreet2() == null) ? "" : org.getStreet2());
        dataSet.put("organization.zip", org.getZipCode());
        dataSet.put("organization.town", (appctx.getOrganization().getTown() == null) ? "" : appctx.getOrganization().getTown());
        dataSet.put("organization.country", org.getCountry());
        // A missing Z count is shown as "0".
        dataSet.put("organization.zcount", (org.getZCount() == null) ? "0" : "" + org.getZCount());
        return dataSet;
    }

    /**
     * Generates a team dataset
     *
     * @param appctx the application context, may <b>not</b> be <code>null</code>.
     * @param waiter the waiter to get the team.
     * @return a newly created DataSet with fields for the Waiter teams name and number
     */
    public DataSet generateDSTeam(ApplicationContext appctx, Waiter waiter) {
        return this.generateDSTeam(appctx, waiter, null);
    }

    /**
     * Adds a team dataset to the given dataset.
     *
     * @param appctx             the application context, may <b>not</b> be <code>null</code>.
     * @param waiter             the waiter to get the team.
     * @param dataSet the data set to which the team data will be added
     *                (to the existing dataset or a newly created one).
     * @return a reference to the given DataSet with fields for the Waiter teams name, number.
     */
    public DataSet generateDSTeam(ApplicationContext appctx, Waiter waiter, DataSet dataSet) {
        // A null waiter returns null even when a dataSet was supplied, and that dataSet is left
        // unchanged.
        if (waiter == null) {
            return null;
        }

        if (dataSet == null) {
            dataSet = new DataSetImpl("header.team");
        }
        // A NullPointerException during the team lookup makes the method return null, although the
        // supplied dataSet may already hold the team number.
        try {
            if (waiter.getTeam() != null) {
                WaiterTeam team = waiter.getTeam();
                dataSet.put("waiterteam.number", "" + team.getNumber());
                dataSet.put("waiterteam.name", team.getName());
            }
        } catch (NullPointerException ex) {
            return null;
        }
        return dataSet;
    }

    /**
     * Generates a Waiter dataset
     *
     * @param appctx the application context, may <b>not</b> be <code>null</code>.
     * @param waiter the waiter.
     * @return a newly created DataSet with fields for the waiter and person data.
     */
    public DataSet generateDSWaiter(ApplicationContext appctx, Waiter waiter) {
        return this.generateDSWaiter(appctx, waiter, null);
    }

    /**
     * Adds a Waiter dataset to the given dataset.
     *
     * @param appctx             the application context, may <b>not</b> be <code>null</code>.
     * @param waiter             the waiter.
     * @param dataSet the data set to which waiter and person data will be added
     *                (to the existing dataset or a newly created one).
     * @return a reference to the given DataSet with fields for the waiter and person data.
     */
    public DataSet generateDSWaiter(ApplicationContext appctx, Waiter waiter, DataSet dataSet) {
        if (waiter == null) {
            return null;
        }

        if (dataSet == null) {
            dataSet = new DataSetImpl("header.waiter");
        }
        // The person must not be null here. Unlike generateDSMasterWaiter, this method does not
        // check it.
        NaturalPerson person = waiter.getPerson(appctx);

        dataSet.put("waiter.number", "" + waiter.getNumber());
        dataSet.put("waiter.name", waiter.getName());
        dataSet.put("person.number", "" + person.getNumber());
        dataSet.put("person.firstname", person.getFirstName());
        dataSet.put("person.lastname", person.getLastName());

        // Team keys are written here as well. In generateGeneralDataSet these overwrite what
        // generateDSTeam put.
        if (waiter.getTeam() != null) {
            dataSet.put("waiterteam.name", waiter.getTeam().getName());
            dataSet.put("waiterteam.number", "" + waiter.getTeam().getNumber());
        }

        return dataSet;
    }

    /**
     * Generates a Terminal dataset
     *
     * @param appctx the application context.
     * @param site   the site the terminal belongs to.
     * @return a newly created DataSet with fields for terminal, site, profile and situation data.
     */
    public DataSet generateDSTerminal(ApplicationContext appctx, Terminal terminal, Site site, Site situation) {
        return this.generateDSTerminal(appctx, terminal, site, situation, null);
    }

    /**
     * Generates a Terminal dataset
     *
     * @param appctx             the application context.
     * @param site               the site the terminal belongs to.
     * @param dataSet the data set to which terminal data will be added
     *                (to the existing dataset or a newly created one).
     * @return a DataSet with fields for terminal, site, profile and situation data.
     */
    public DataSet generateDSTerminal(ApplicationContext appctx, Terminal terminal, Site site, Site situation, DataSet dataSet) {
        // Every part is optional. A missing terminal, site, profile or situation leaves its keys
        // unset rather than empty.
        if (dataSet == null) {
            dataSet = new DataSetImpl("header.terminal");
        }

        if (terminal != null) {
            dataSet.put("terminal.name", terminal.getName());
            dataSet.put("terminal.number", "" + terminal.getNumber());
        }

        if (site != null) {
            dataSet.put("site.name", site.getName());
            dataSet.put("site.number", "" + site.getNumber());
        }

        if (terminal != null && terminal.getProfile() != null) {
            dataSet.put("profile.name", terminal.getProfile().getName());
            dataSet.put("profile.number", "" + terminal.getProfile().getNumber());
        }

        if (situation != null) {
            dataSet.put("situation.name", situation.getName());
            dataSet.put("situation.number", "" + situation.getNumber());
        }
        return dataSet;
    }

    /**
     * Adds document dataset to the given dataset.
     *
     * @param appctx        the application context.
     * @param sysnumber     the system number.
     * @param docnumber     the document number.
     * @param docType       the document type
     * @param addPrinttime  increment printtime
     * @param document
     * @param printer
     * @param pagernumber   number of the service pager
     * @param transactionnumber
     * @return a newly created DataSet with fields for document numbers and
     *         printing data.
     */
    public DataSet generateDSDocument(ApplicationContext appctx, int sysnumber, int docnumber, String docType, int addPrinttime, Document document, PrinterDevice printer, Integer pagernumber, Long transactionnumber) {
        return this.generateDSDocument(appctx, sysnumber, docnumber, docType, addPrinttime, null, document, printer, pagernumber, transactionnumber);
    }

    /**
     * Adds document dataset to the given dataset.
     *
     * @param appctx             the application context.
     * @param sysnumber          the system number.
     * @param docnumber          the document number.
     * @param docType            the document type
     * @param addPrinttime       increment printtime
     * @param dataSet the data set to which document data will be added
     *                           (to the existing dataset or a newly created one).
     * @param document
     * @param printer
     * @param pagernumber        number of the service pager
     * @param transactionNumber
     * @return a DataSet with fields for document numbers and
     *         printing data.
     */
    public DataSet generateDSDocument(ApplicationContext appctx, int sysnumber, int docnumber, String docType, int addPrinttime, DataSet dataSet, Document document, PrinterDevice printer, Integer pagernumber, Long transactionNumber) {
        // New formatters are built on each call because SimpleDateFormat instances must not be
        // shared across threads.
        DateFormat dateFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(null));
        DateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(null));

        if (dataSet == null) {
            dataSet = new DataSetImpl("header.document");
        }

        // addPrinttime is in seconds and shifts the printed moment. For example, 90 adds 90000 ms
        // to the current time.
        dataSet.put("document.date", dateFormat.format(new Date(System.currentTimeMillis() + (addPrinttime * 1000))));
        dataSet.put("document.time", timeFormat.format(new Date(System.currentTimeMillis() + (addPrinttime * 1000))));
        dataSet.put("document.systemnumber", "" + sysnumber);
        dataSet.put("document.docnumber", "" + docnumber);
        // document must not be null here.
        dataSet.put("document.number", "" + document.getNumber());
        dataSet.put("document.type", docType);
        if (transactionNumber != null) {
            dataSet.put("tabletransaction.number", ""+transactionNumber);
        }
        if (pagernumber != null) {
            dataSet.put("pager.number", "" + pagernumber);
        }

        // These are literal tokens put in as text. The page numbers are not computed in this
        // method.
        dataSet.put("document.page", "&PAGE&");
        dataSet.put("document.pagetotal", "&PAGETOTAL&");
        dataSet.put("document.name", document.getName());
        // printer is optional, and its name is written as "" when it is absent.
        dataSet.put("doucment.printername", printer == null ? "" : printer.getName());
        if (printer != null && printer.getPrinterType() != null) {
            dataSet.put("document.printertyp", printer.getPrinterType().getName());
        }

        return dataSet;
    }
}
