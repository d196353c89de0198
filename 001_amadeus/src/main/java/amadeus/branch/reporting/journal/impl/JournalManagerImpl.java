/*
 * Imports point-of-sale journal bookings into the Journal table for the current organization. Each
 * entry carries external numbers for site, terminal, person, master person, debitor, finance type,
 * VAT factor and article, and these are resolved to database ids; any referenced record that is
 * missing is created first. The array variant loads per-organization lookup maps once through
 * native selects, adds newly created ids to them, and writes each row with a native INSERT. The
 * single-entry variant looks up or creates each reference through DAOs on every call and saves the
 * entity through the session. Both open and commit their own transaction only when none is already
 * active.
 */
package amadeus.branch.reporting.journal.impl;

import amadeus.branch.AcfInstance;
import amadeus.branch.article.PluNumberManager;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.PluNumberImpl;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.article.impl.VatImpl;
import amadeus.branch.dao.AcfInstanceDao;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.reporting.journal.JournalManager;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObject;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.crm.profile.impl.NaturalPersonImpl;
import amadeus.tools.MathImpl;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.impl.TerminalTypeManagerImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.hibernate.Query;
import org.hibernate.exception.ConstraintViolationException;

public final class JournalManagerImpl implements JournalManager {

    /**
     * Eager singleton; the private constructor leaves getInstance as the only way to reach it.
     */
    private static JournalManager instance = new JournalManagerImpl();

    /**
     * Static caches shared by all callers and keyed by organization id. The batch importData fills
     * each one once per organization, and it adds every id it creates so that later entries reuse
     * them. This map sends a terminal serial number to its Terminals.id.
     */
    private static Map<Integer, Map<Integer, Integer>> listTerminals = new HashMap<Integer, Map<Integer, Integer>>();

    /**
     * Site number to Sites.id, per organization.
     */
    private static Map<Integer, Map<Integer, Integer>> listSites = new HashMap<Integer, Map<Integer, Integer>>();

    /**
     * Person number to NaturalPersons.id, per organization. Both the person and the master person
     * of an entry are looked up in this map.
     */
    private static Map<Integer, Map<Integer, Integer>> listPersones = new HashMap<Integer, Map<Integer, Integer>>();

    /**
     * Debitor number to Debitors.id, per organization.
     */
    private static Map<Integer, Map<Integer, Integer>> listDebitores = new HashMap<Integer, Map<Integer, Integer>>();

    /**
     * Finance type number to FinanceTypes.id, per organization.
     */
    private static Map<Integer, Map<Integer, Integer>> listFinances = new HashMap<Integer, Map<Integer, Integer>>();

    /**
     * VAT factor to Vats.id, per organization.
     */
    private static Map<Integer, Map<Long, Integer>> listVats = new HashMap<Integer, Map<Long, Integer>>();

    /**
     * Sales article name, lowercased and trimmed, to SalesArticles.id, per organization.
     * loadArticle also replaces this map when a PLU save fails.
     */
    private static Map<Integer, Map<String, Integer>> listSalesNames = new HashMap<Integer, Map<String, Integer>>();

    /**
     * PLU number to PluNumbers.id, per organization. Only membership is checked; the ids are never
     * written to a journal row.
     */
    private static Map<Integer, Map<Integer, Integer>> listPluNumbers = new HashMap<Integer, Map<Integer, Integer>>();


    /**
     * Only getInstance reaches the instance, so every caller shares the static caches below.
     */
    private JournalManagerImpl() {

    }

    public static JournalManager getInstance() {
        return instance;
    }

    /**
     * Processes the entries in array order. It returns false at the first booking date or time
     * that fails to parse. Rows inserted before that point stay in place, and so do records
     * created for the failing entry; they are committed if this method opened the transaction.
     * AmadeusConfigurationException from the creation helpers is not caught here and propagates to
     * the caller.
     */
    @Override
    public boolean importData(ApplicationContext appctx, JournalEntry[] entries) {
        int orgid = appctx.getOrganizationId();
        // Each cache is loaded only when the organization has no entry yet. Rows added to the
        // database later by other code are not seen until the static map is cleared, and that only
        // happens for sales names in loadArticle.
        if (!listTerminals.containsKey(orgid)) {
            String terminalselect = "SELECT `serial_number`,id FROM `Terminals` WHERE organization_id = "
                    + orgid;
            Query query = appctx.getPersistencySession().createNativeQuery(terminalselect);
            @SuppressWarnings("unchecked")
            List<Object> results = query.list();
            Map<Integer, Integer> list = new HashMap<Integer, Integer>();
            // createlist fills the passed map in place and returns it, so the reassignment keeps
            // the same object.
            list = createlist(list, results);
            listTerminals.put(appctx.getOrganizationId(), list);
            list = null;
            System.out.println("Execute select for Terminal " + listTerminals.get(orgid).size());
        }
        if (!listSites.containsKey(orgid)) {
            String siteselect = "SELECT `number`,id FROM `Sites` WHERE organization_id = "
                    + appctx.getOrganizationId();
            Query querysite = appctx.getPersistencySession().createNativeQuery(siteselect);
            @SuppressWarnings("unchecked")
            List<Object> resultsSite = querysite.list();
            Map<Integer, Integer> list = new HashMap<Integer, Integer>();
            list = createlist(list, resultsSite);
            listSites.put(appctx.getOrganizationId(), list);
            list = null;
            System.out.println("Execute select for Sites " + listSites.get(orgid).size());
        }
        if (!listPersones.containsKey(orgid)) {
            String personselect = "SELECT `number`,id FROM `NaturalPersons` WHERE organization_id = "
                    + appctx.getOrganizationId();
            Query queryperson = appctx.getPersistencySession().createNativeQuery(personselect);
            @SuppressWarnings("unchecked")
            List<Object> resultsperson = queryperson.list();
            Map<Integer, Integer> list = new HashMap<Integer, Integer>();
            list = createlist(list, resultsperson);
            listPersones.put(appctx.getOrganizationId(), list);
            list = null;
            System.out.println("Execute select for NaturalPersons " + listPersones.get(orgid).size());
        }
        if (!listDebitores.containsKey(orgid)) {
            String debitorselect = "SELECT `number`,id FROM `Debitors` WHERE organization_id = "
                    + appctx.getOrganizationId();
            Query querydebitor = appctx.getPersistencySession().createNativeQuery(debitorselect);
            @SuppressWarnings("unchecked")
            List<Object> resultsdebitor = querydebitor.list();
            Map<Integer, Integer> list = new HashMap<Integer, Integer>();
            list = createlist(list, resultsdebitor);
            listDebitores.put(appctx.getOrganizationId(), list);
            list = null;
            System.out.println("Execute select for Debitores " + listDebitores.get(orgid).size());
        }
        if (!listFinances.containsKey(orgid)) {
            String financetypselect = "SELECT `number`,id FROM `FinanceTypes` WHERE organization_id = "
                    + appctx.getOrganizationId();
            Query queryfinancetyp = appctx.getPersistencySession().createNativeQuery(
                    financetypselect);
            @SuppressWarnings("unchecked")
            List<Object> resultsfinancetyp = queryfinancetyp.list();
            Map<Integer, Integer> list = new HashMap<Integer, Integer>();
            list = createlist(list, resultsfinancetyp);
            listFinances.put(appctx.getOrganizationId(), list);
            list = null;
            System.out.println("Execute select Financen " + listFinances.get(orgid).size());
        }
        // VAT rows are keyed by their factor as a long, which matches the long returned by
        // getVatFactor in the lookup further down.
        if (!listVats.containsKey(orgid)) {
            String vatsselect = "SELECT `factor`,id FROM `Vats` WHERE organization_id = "
                    + appctx.getOrganizationId();
            Query queryvats = appctx.getPersistencySession().createNativeQuery(vatsselect);
            @SuppressWarnings("unchecked")
            List<Object> resultsvats = queryvats.list();
            Map<Long, Integer> list = new HashMap<Long, Integer>();
            list = createlistVats(list, resultsvats);
            listVats.put(appctx.getOrganizationId(), list);
            list = null;
            System.out.println("Execute select Vats " + listVats.get(orgid).size());
        }
        // Names are normalized to lowercase and trimmed, so the lookup in the loop matches
        // descriptions without regard to case or surrounding blanks.
        if (!listSalesNames.containsKey(orgid)) {
            String salesarticleselect = "SELECT `name`, id FROM `SalesArticles` WHERE organization_id = "
                    + appctx.getOrganizationId();
            Query querysalesarticle = appctx.getPersistencySession().createNativeQuery(
                    salesarticleselect);
            @SuppressWarnings("unchecked")
            List<Object> resultssalesarticle = querysalesarticle.list();
            Map<String, Integer> list = new HashMap<String, Integer>();
            list = createlistNames(list, resultssalesarticle);
            listSalesNames.put(appctx.getOrganizationId(), list);
            list = null;
            System.out.println("Execute select SalesArticles " + listSalesNames.get(orgid).size());
        }

        if (!listPluNumbers.containsKey(orgid)) {
            String plunumberselect = "SELECT `number`,id FROM `PluNumbers` WHERE organization_id = "
                    + appctx.getOrganizationId();
            Query queryplunumber = appctx.getPersistencySession().createNativeQuery(plunumberselect);
            @SuppressWarnings("unchecked")
            List<Object> resultsplunumber = queryplunumber.list();
            Map<Integer, Integer> list = new HashMap<Integer, Integer>();
            list = createlist(list, resultsplunumber);
            listPluNumbers.put(appctx.getOrganizationId(), list);
            list = null;
            System.out.println("Execute select PluNumbers " + listPluNumbers.get(orgid).size());
        }

        // Resolves every reference of the entry to an id, creating and caching any that are
        // missing, then inserts one Journal row.
        for (JournalEntry singleentry : entries) {
            JournalDataImpl journal = new JournalDataImpl();
            journal.setId(singleentry.getId());
            journal.setOrganizationId(appctx.getOrganizationId());
            // On a miss a Site named "Site" plus the number is created, and its id is cached. For
            // example, two entries with site 7 create only one "Site7".
            if (listSites.get(orgid).containsKey(singleentry.getSiteNr())) {
                journal.setSiteId(listSites.get(orgid).get(singleentry.getSiteNr()));
            } else {
                System.out.println("Erstelle neue Site");
                int id = createDomainObject(appctx, singleentry.getSiteNr(), "SiteDao", "Site"
                        + singleentry.getSiteNr());
                journal.setSiteId(id);
                listSites.get(orgid).put(singleentry.getSiteNr(), id);
            }
            // Terminals are matched on serial number. createTerminal stores the same integer as
            // both serial number and number, so a created terminal is found again by the next
            // entry.
            if (listTerminals.get(orgid).containsKey(singleentry.getTerminalSerialNumber())) {
                journal.setTerminalId(listTerminals.get(orgid).get(
                        singleentry.getTerminalSerialNumber()));
            } else {
                System.out.println("Erstelle neues Terminal");
                int id = createTerminal(appctx, singleentry.getTerminalSerialNumber(), "Terminal"
                        + singleentry.getTerminalSerialNumber());
                journal.setTerminalId(id);
                listTerminals.get(orgid).put(singleentry.getTerminalSerialNumber(), id);
            }
            // The person and the master person share one cache. A master person created for number
            // 5 therefore satisfies a later person lookup for 5, and both are named "Person5".
            if (listPersones.get(orgid).containsKey(singleentry.getPersonNr())) {
                journal.setPersonId(listPersones.get(orgid).get(singleentry.getPersonNr()));
            } else {
                System.out.println("Erstelle neue Person");
                int id = createDomainObject(appctx, singleentry.getPersonNr(), "NaturalPersonDao",
                        "Person" + singleentry.getPersonNr());
                journal.setPersonId(id);
                listPersones.get(orgid).put(singleentry.getPersonNr(), id);
            }
            if (listPersones.get(orgid).containsKey(singleentry.getMasterPersonNr())) {
                journal.setMasterPersonId(listPersones.get(orgid)
                        .get(singleentry.getMasterPersonNr()));
            } else {
                System.out.println("Erstelle neue MasterPerson");
                int id = createDomainObject(appctx, singleentry.getMasterPersonNr(),
                        "NaturalPersonDao", "Person" + singleentry.getMasterPersonNr());
                journal.setMasterPersonId(id);
                listPersones.get(orgid).put(singleentry.getMasterPersonNr(), id);
            }
            // A missing debitor is created the same way as a site, named "Debitor" plus its
            // number.
            if (listDebitores.get(orgid).containsKey(singleentry.getDebitorNr())) {
                journal.setDebitorId(listDebitores.get(orgid).get(singleentry.getDebitorNr()));
            } else {
                System.out.println("Erstelle neuen Debitor");
                int id = createDomainObject(appctx, singleentry.getDebitorNr(), "DebitorDao",
                        "Debitor" + singleentry.getDebitorNr());
                journal.setDebitorId(id);
                listDebitores.get(orgid).put(singleentry.getDebitorNr(), id);
            }
            // A missing finance type is created the same way, named "Financetyp" plus its number,
            // through FinanceTypeDao.
            if (listFinances.get(orgid).containsKey(singleentry.getFinanceNr())) {
                journal.setFinanceId(listFinances.get(orgid).get(singleentry.getFinanceNr()));
            } else {
                System.out.println("Erstelle neuen FinaceType");
                int id = createDomainObject(appctx, singleentry.getFinanceNr(), "FinanceTypeDao",
                        "Financetyp" + singleentry.getFinanceNr());
                journal.setFinanceId(id);
                listFinances.get(orgid).put(singleentry.getFinanceNr(), id);
            }
            // The name of a new VAT record is "Vat ", then the factor as converted by MathImpl,
            // then "%". createVats may add a numeric suffix if that name is taken.
            if (listVats.get(orgid).containsKey(singleentry.getVatFactor())) {
                journal.setVatId(listVats.get(orgid).get(singleentry.getVatFactor()));
            } else {
                System.out.println("Erstelle neue Vats");
                String name = "Vat "
                        + MathImpl.getInstance().convert(appctx, singleentry.getVatFactor()) + "%";
                int id = createVats(appctx, singleentry.getVatFactor(), name);
                journal.setVatId(id);
                listVats.get(orgid).put(singleentry.getVatFactor(), id);
            }
            // An article number of 0 means the entry has no article: article id 0 is stored, and
            // no article or PLU lookup happens.
            if (singleentry.getArticleNr() != 0) {
                // The article is matched by its normalized description, not by its number. A
                // created article keeps the trimmed description with its original case, while the
                // cache key is lowercased.
                if (listSalesNames.get(orgid).containsKey(
                        singleentry.getArticleDescription().toLowerCase().trim())) {
                    journal.setArticleId(listSalesNames.get(orgid).get(
                            singleentry.getArticleDescription().toLowerCase().trim()));
                } else {
                    System.out.println("Erstelle neue Sales Articel "
                            + singleentry.getArticleDescription());
                    int id = createArticle(appctx, singleentry.getArticleDescription().trim());
                    journal.setArticleId(id);
                    listSalesNames.get(orgid).put(
                            singleentry.getArticleDescription().toLowerCase().trim(), id);
                }
                // A missing PLU is created only to register the number for the article. Its id goes
                // to the PLU cache, not to the journal.
                if (!listPluNumbers.get(orgid).containsKey(singleentry.getArticleNr())) {
                    System.out.println("ERstelle neuen PLU object");
                    // The PLU is linked to the article read by journal.getArticleId(), so the
                    // article branch above must run first. For an unknown number the PLU would
                    // otherwise have no article to refer to.
                    PluNumberManager pludao = (PluNumberManager) ApplicationController.getInstance()
                            .getBusinessService(appctx, "PluNumberManager");
                    PluNumberImpl plu = (PluNumberImpl) pludao.newInstance(appctx);
                    // The id is set explicitly from getNextAvailableId before saving, and that
                    // same id is the one cached.
                    plu.setId(pludao.getNextAvailableId(appctx));
                    plu.setNumber(singleentry.getArticleNr());
                    plu.setArticle((SalesArticle) SalesArticleDao.getInstance().read(appctx, journal.getArticleId()));
                    pludao.save(appctx, plu);
                    int id = plu.getId();
                    listPluNumbers.get(orgid).put(singleentry.getArticleNr(), id);
                }
            } else {
                journal.setArticleId(0);
            }
            // Description, count, price, table and document number are copied unchanged, whatever
            // happened in the article branch.
            journal.setArticleDescription(singleentry.getArticleDescription());
            journal.setCount(singleentry.getCount());
            journal.setPricePerUnit(singleentry.getPricePerUnit());
            journal.setTableNumber(singleentry.getTableNumber());
            journal.setDocumentNumber(singleentry.getDocumentNumber());

            try {
                // The booking date is eight digits as year, month and day. The booking time needs
                // all fourteen digits, with the date repeated, followed by hours, minutes and
                // seconds. The formatters are lenient by default, so out-of-range fields roll over
                // instead of failing.
                DateFormat df = new SimpleDateFormat("yyyyMMdd");
                DateFormat dftime = new SimpleDateFormat("yyyyMMddHHmmss");
                journal.setBookingdate(new Date(df.parse(singleentry.getBookingdate()).getTime()));
                journal.setBookingtime(new Date(dftime.parse(singleentry.getBookingtime())
                        .getTime()));
            } catch (ParseException e) {
                // Returning here skips the rest of the batch, but the references created for this
                // entry and the rows inserted before it remain.
                e.printStackTrace();
                return false;
            }

            // With an outer transaction active, the insert joins it and the caller decides on
            // commit. Without one, each row is committed on its own.
            boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
            if (ownTx) {
                appctx.getPersistencySession().beginTransaction();
            }
            // The native INSERT writes the ids resolved above directly and takes the journal id
            // from the entry itself.
            appctx
                    .getPersistencySession()
                    .createNativeQuery(
                            "INSERT INTO Journal (id, organization_id, bookingdate, "
                                    + "bookingtime, terminal_id, site_id, person_id, masterperson_id, "
                                    + "debitor_id, financetype_id, article_id, article_description, "
                                    + "count, price_per_unit, table_number, document_number, vat_id) "
                                    + "VALUES (:id, :orgid, :bookingdate, :bookingtime, :terminalid, :siteid, :personid, "
                                    + ":masterpersonid, :debitorid, :financetypeid, "
                                    + ":articleid, :articledescr, :count, :priceperunit, :tablenumber, :docnumber, :vatid)")
                    .setParameter("id", journal.getId())
                    .setParameter("orgid", journal.getOrganizationId())
                    .setParameter("bookingdate", journal.getBookingdate())
                    .setParameter("bookingtime", journal.getBookingtime())
                    .setParameter("terminalid", journal.getTerminalId())
                    .setParameter("siteid", journal.getSiteId())
                    .setParameter("personid", journal.getPersonId())
                    .setParameter("masterpersonid", journal.getMasterPersonId())
                    .setParameter("debitorid", journal.getDebitorId())
                    .setParameter("financetypeid", journal.getFinanceId())
                    .setParameter("articleid", journal.getArticleId())
                    .setParameter("articledescr", journal.getArticleDescription())
                    .setParameter("count", journal.getCount())
                    .setParameter("priceperunit", journal.getPricePerUnit())
                    .setParameter("tablenumber", journal.getTableNumber())
                    .setParameter("docnumber", journal.getDocumentNumber())
                    .setParameter("vatid", journal.getVatId()).executeUpdate();
            if (ownTx) {
                appctx.getPersistencySession().commitTransaction();
            }
        }
        return true;
    }

    /**
     * Makes up to five save attempts. The first uses the name as given; the retries use name_2 to
     * name_5, because i is incremented before the name is chosen. Only IllegalStateException and
     * ConstraintViolationException lead to a retry. A missing terminal type 0 or AcfInstance 0
     * throws out of the loop at once. After five failures AmadeusConfigurationException is thrown.
     */
    private int createTerminal(ApplicationContext appctx, int nr, String name) {
        TerminalDao dao = (TerminalDao) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "TerminalDao"));
        // Try to save new Object with original name. If exist change name.
        // If five times fail => we throw an execption
        int i = 0;
        while (i < 5) {
            try {
                i++;
                TerminalImpl term = (TerminalImpl) dao.newInstance(appctx);
                if (i == 1) {
                    term.setName(name);
                } else {
                    term.setName(name + "_" + i);
                }
                // The serial number is the decimal text of nr, so for nr 42 the serial is "42" and
                // the number is 42.
                term.setSerialNumber(nr + "");
                term.setNumber(nr);
                // TODO: Muss richtig zugewiesen werden? => Welche ist hier am
                // besten? Statt 0 umbedingt Konstante bereitstellen!
                TerminalType ttmi = TerminalTypeManagerImpl.getInstance()
                        .readByNumber(appctx, 0);
                if (ttmi != null) {
                    term.setTerminalType(ttmi);
                } else {
                    throw new AmadeusConfigurationException(
                            "Could not save Terminal because Terminaltype 0 doesn't exist!");
                }
                // Each attempt reads terminal type 0 and AcfInstance 0 again and builds a new
                // terminal from scratch.
                AcfInstance acf = (AcfInstance) AcfInstanceDao.getInstance().readByNumber(appctx,
                        0);
                if (acf != null) {
                    term.setAcf(acf);
                } else {
                    throw new AmadeusConfigurationException(
                            "Could not save Terminal because AcfInstance 0 doesn't exist!");
                }
                dao.save(appctx, term);
                return term.getId();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                System.out.println("name already exist for Terminal try new name  " + name + "_"
                        + i);
            } catch (ConstraintViolationException ex) {
                ex.printStackTrace();
                System.out.println("ConstraintViolationException name already exist for Terminal try new name  "
                        + name + "_" + i);
            }
        }
        throw new AmadeusConfigurationException("Could not save new Terminal!");
    }

    /**
     * Tries the plain name first. After each IllegalStateException it builds a fresh Vat named
     * name_i, where i is the attempt just failed, so the retries use name_1 to name_4. The fifth
     * failure also builds name_5, but the loop then ends and throws AmadeusConfigurationException.
     * The label is always empty.
     */
    private int createVats(ApplicationContext appctx, long vatfactor, String name) {
        System.out.println("Vats has to be created new as " + name);
        VatImpl vat = (VatImpl) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "VatDao")).newInstance(appctx);
        vat.setFactor(vatfactor);
        vat.setName(name);
        vat.setLabel("");
        int i = 0;
        while (i < 5) {
            i++;
            try {
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
                        "VatDao")).save(appctx, vat);
                return vat.getId();
            } catch (IllegalStateException ex) {
                System.out.println("name already exist try new name for vat " + name + "_" + i);
                // A fresh instance is built rather than reusing the one whose save failed.
                vat = (VatImpl) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "VatDao")).newInstance(appctx);
                vat.setFactor(vatfactor);
                vat.setName(name + "_" + i);
                vat.setLabel("");
            }
        }
        throw new AmadeusConfigurationException("Could not save new Vats " + name);
    }

    /**
     * Retries only on IllegalStateException, using the plain name first and then name_2 to name_5.
     * The article number is drawn from 0 to 99999999 by a Random seeded with the current
     * milliseconds, so attempts made within the same millisecond get the same number.
     */
    private int createArticle(ApplicationContext appctx, String bezeichnung) {
        SalesArticleDao dao = (SalesArticleDao) ((DataAccessObject) ApplicationController
                .getInstance().getBusinessService(appctx, "SalesArticleDao"));
        int i = 0;
        while (i < 5) {
            try {
                i++;
                System.out.println("new SalesArticle " + bezeichnung);
                SalesArticleImpl saimpl = (SalesArticleImpl) dao.newInstance(appctx);
                if (i == 1) {
                    saimpl.setName(bezeichnung);
                } else {
                    saimpl.setName(bezeichnung + "_" + i);
                }
                saimpl.setNumber(new Random(System.currentTimeMillis()).nextInt(100000000));
                dao.save(appctx, saimpl);
                return saimpl.getId();
            } catch (IllegalStateException ex) {
                System.out.println("name already exist try new name  " + bezeichnung + "_" + i);
            }
        }
        throw new AmadeusConfigurationException("Could not save new SalesArticle " + bezeichnung);
    }

    /**
     * Generic creation through the DAO bean named daoName. When the instance is a
     * NaturalPersonImpl it also gets the last name "LastName" plus name. Retry names follow
     * createVats: the plain name, then name_1 to name_4. The last name keeps the unsuffixed name.
     */
    private int createDomainObject(ApplicationContext appctx, int nr, String daoName, String name) {
        DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, daoName);
        DomainObject domainob = dao.newInstance(appctx);
        if (domainob instanceof NaturalPersonImpl) {
            NaturalPersonImpl np = (NaturalPersonImpl) domainob;
            np.setLastName("LastName" + name);
        }
        domainob.setName(name);
        domainob.setNumber(nr);
        int i = 0;
        while (i < 5) {
            try {
                i++;
                dao.save(appctx, domainob);
                return domainob.getId();
            } catch (IllegalStateException ex) {
                System.out.println("name already exist try new name  " + domainob.getName());
                domainob = dao.newInstance(appctx);
                if (domainob instanceof NaturalPersonImpl) {
                    NaturalPersonImpl np = (NaturalPersonImpl) domainob;
                    np.setLastName("LastName" + name);
                }
                domainob.setNumber(nr);
                domainob.setName(name + "_" + i);
            }
        }
        throw new AmadeusConfigurationException("Could not save new DaoObject " + name);
    }

    // Maps the first result column (number) to the second (id).
    private Map<Integer, Integer> createlist(Map<Integer, Integer> map, List<Object> resultlist) {
        // Each row is an Object[] of two columns. Both are turned into text and parsed as int, so
        // any numeric column type works, while a null cell becomes "null" and throws
        // NumberFormatException. When a number repeats, the later row's id wins.
        for (int i = 0; i < resultlist.size(); i++) {
            Object[] line = (Object[]) resultlist.get(i);
            String tmpnr = line[0] + "";
            int nr = new Integer(tmpnr);
            String stringid = line[1] + "";
            int id = new Integer(stringid);
            map.put(nr, id);
        }

        return map;
    }

    /**
     * The factor is parsed as an int and widened to long. The id is parsed as a long and then
     * narrowed with intValue.
     */
    private Map<Long, Integer> createlistVats(Map<Long, Integer> map, List<Object> resultlist) {
        for (int i = 0; i < resultlist.size(); i++) {
            Object[] line = (Object[]) resultlist.get(i);
            String stringid = line[0] + "";
            long factor = new Integer(stringid);
            String tmp = line[1] + "";
            int id = new Long(tmp).intValue();
            map.put(factor, id);
        }
        return map;
    }

    /**
     * Keys are lowercased and trimmed. Two article names that differ only in case or blanks
     * collapse to one key holding the later row's id.
     */
    private Map<String, Integer> createlistNames(Map<String, Integer> map, List<Object> resultlist) {
        for (int i = 0; i < resultlist.size(); i++) {
            Object[] line = (Object[]) resultlist.get(i);
            String name = line[0] + "";
            String idstr = line[1] + "";
            int id = new Integer(idstr);
            map.put(name.toLowerCase().trim(), id);
        }
        return map;
    }

    /**
     * Resolves each reference through a DAO on every call instead of the static caches, creating
     * it if absent. A master person created here is named "MasterPerson" plus its number. Any
     * exception while resolving or parsing makes it return false, as does a VAT that cannot be
     * created. References already created before that point stay.
     */
    @Override
    public boolean importData(ApplicationContext appctx, int id, String date, String time,
            int terminalnr, int sitenr, int pernonnr, int masterpersonnr, int debitornr,
            int financetypnr, int articlenr, String artdescription, long count,
            long priceperunit, String tableNumber, int docNr, long vatfactor) {
        JournalDataImpl journal = new JournalDataImpl();
        journal.setId(id);
        journal.setOrganizationId(appctx.getOrganizationId());
        try {
            System.out.println("sitenr = " + sitenr);
            journal.setSiteId(loadNumber(appctx, sitenr, "SiteDao", "Site" + sitenr));
            journal.setTerminalId(loadTerminal(appctx, terminalnr, "Terminal" + terminalnr));
            journal.setPersonId(loadNumber(appctx, pernonnr, "NaturalPersonDao", "Person"
                    + pernonnr));
            journal.setMasterPersonId(loadNumber(appctx, masterpersonnr, "NaturalPersonDao",
                    "MasterPerson" + masterpersonnr));
            journal.setDebitorId(loadNumber(appctx, debitornr, "DebitorDao", "Debitor" + debitornr));
            journal.setFinanceId(loadNumber(appctx, financetypnr, "FinanceTypeDao", "Financetyp"
                    + financetypnr));
            // The same name scheme as the batch path: "Vat ", then the factor converted by
            // MathImpl, then "%".
            String name = "Vat " + MathImpl.getInstance().convert(appctx, vatfactor) + "%";
            Vat vat = loadVats(appctx, vatfactor, name);
            // loadVats returns null after five failed saves instead of throwing, so that case is
            // handled here.
            if (vat != null) {
                journal.setVatId(vat.getId());
            } else {
                System.out.println("Vat konnte nicht angelegt werden (Faktor=" + vatfactor
                        + "name=" + name + ")");
                return false;
            }
            // loadArticle always tries to save a new PLU for articlenr, even when the number is 0
            // or already exists, before it resolves the article by description.
            journal.setArticleId(loadArticle(appctx, articlenr, "SalesArticleDao", artdescription));
            journal.setArticleDescription(artdescription);
            journal.setCount(count);
            journal.setPricePerUnit(priceperunit);
            journal.setTableNumber(tableNumber);
            journal.setDocumentNumber(docNr);

            try {
                DateFormat df = new SimpleDateFormat("yyyyMMdd");
                DateFormat dftime = new SimpleDateFormat("yyyyMMddHHmmss");
                journal.setBookingdate(new Date(df.parse(date).getTime()));
                journal.setBookingtime(new Date(dftime.parse(time).getTime()));

            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        } catch (AmadeusConfigurationException ex) {
            ex.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The entity is saved through the session rather than by native SQL. Transaction ownership
        // follows the same rule as the batch import.
        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
        if (ownTx) {
            appctx.getPersistencySession().beginTransaction();
        }
        appctx.getPersistencySession().save(journal);
        if (ownTx) {
            appctx.getPersistencySession().commitTransaction();
        }

        return true;
    }

    /**
     * Finds VAT records by organization id, taken from getOrganization(), and by exact factor.
     * When several match, the first one returned is used. On a miss it creates a record the way
     * createVats does, with the plain name and then name_1 to name_4, but it sets no label and
     * returns null after five failures.
     */
    private Vat loadVats(ApplicationContext appctx, long vatfactor, String name) {

        @SuppressWarnings("unchecked")
        List<Vat> listvat = appctx
                .getPersistencySession()
                .createQuery(
                        "from Vat where organization_id = :organizationId and factor = :vatfactor")
                .setParameter("organizationId", appctx.getOrganization().getId()).setParameter(
                        "vatfactor", vatfactor).list();
        System.out.println("loadVats for factor " + vatfactor);
        // The list from the query is checked for emptiness; a non-empty result is never created
        // anew.
        if (listvat.size() == 0) {
            System.out.println("Vats has to be created new as " + name);
            VatImpl vat = (VatImpl) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "VatDao")).newInstance(appctx);
            vat.setFactor(vatfactor);
            vat.setName(name);
            int i = 0;
            while (i < 5) {
                i++;
                try {
                    ((DataAccessObject) ApplicationController.getInstance().getBusinessService(
                            appctx, "VatDao")).save(appctx, vat);
                    return vat;
                } catch (IllegalStateException ex) {
                    System.out.println("name already exist try new name for vat " + name + "_" + i);
                    vat = (VatImpl) ((DataAccessObject) ApplicationController.getInstance()
                            .getBusinessService(appctx, "VatDao")).newInstance(appctx);
                    vat.setFactor(vatfactor);
                    vat.setName(name + "_" + i);
                }
            }
            return null;
        } else {
            System.out.println("use vat with name " + listvat.get(0).getName());
            return listvat.get(0);
        }
    }

    private int loadArticle(ApplicationContext appctx, int plunumber, String daoname,
            String bezeichnung) {

        // Save a new PLU number, then look up the sales article by name or create it.
        PluNumberManager pludao = (PluNumberManager) ApplicationController.getInstance()
                .getBusinessService(appctx, "PluNumberManager");
        PluNumberImpl pluobject = null;
        if (pluobject == null) {
            pluobject = (PluNumberImpl) pludao.newInstance(appctx);
            pluobject.setNumber(plunumber);
            int i = 0;
            boolean saved = false;
            // Any Exception from the PLU save counts as a failed attempt, and each retry uses a
            // new instance with the same number. The saved flag ends the loop on the first
            // success. After five failures an AmadeusConfigurationException is thrown, and
            // importData turns it into false.
            while (!saved && i < 5) {
                try {
                    i++;
                    pludao.save(appctx, pluobject);
                    saved = true;
                } catch (Exception ex) {
                    System.out.println("name already exist try new name for plu " + plunumber
                            + "_" + i);
                    pluobject = (PluNumberImpl) pludao.newInstance(appctx);
                    pluobject.setNumber(plunumber);
                    // On every failed save the organization's cached sales-name map is rebuilt
                    // from the database. This changes the cache used by the batch importData.
                    String salesarticleselect = "SELECT `name`, id FROM `SalesArticles` WHERE "
                            + "organization_id = " + appctx.getOrganizationId();
                    Query querysalesarticle = appctx.getPersistencySession().createNativeQuery(
                            salesarticleselect);
                    @SuppressWarnings("unchecked")
                    List<Object> resultssalesarticle = querysalesarticle.list();
                    Map<String, Integer> list = new HashMap<String, Integer>();
                    list = createlistNames(list, resultssalesarticle);
                    listSalesNames.remove(appctx.getOrganizationId());
                    listSalesNames.put(appctx.getOrganizationId(), list);
                    list = null;
                    System.out.println("Execute select SalesArticles "
                            + listSalesNames.get(appctx.getOrganizationId()).size());

                }
            }
            if (!saved) {
                System.out.println("New SalesArticle could not be saved in the DB");
                throw new AmadeusConfigurationException("Could not save Plu " + bezeichnung);
            }
        }
        SalesArticleDao dao = (SalesArticleDao) ((DataAccessObject) ApplicationController
                .getInstance().getBusinessService(appctx, daoname));
        // Looks the article up by the description exactly as passed, without trimming or
        // lowercasing. A new article gets the same random number scheme as createArticle, and a
        // false result from save is turned into an exception.
        SalesArticleImpl saimpl = (SalesArticleImpl) dao.readByName(appctx, bezeichnung);
        if (saimpl == null) {
            saimpl = (SalesArticleImpl) dao.newInstance(appctx);
            saimpl.setName(bezeichnung);
            saimpl.setNumber(new Random(System.currentTimeMillis()).nextInt(100000000));
            if (!dao.save(appctx, saimpl)) {
                throw new AmadeusConfigurationException("Could not save SalesArticle "
                        + bezeichnung);
            }
            return saimpl.getId();
        }
        // An existing article is saved again unchanged before its id is returned.
        dao.save(appctx, saimpl);
        return saimpl.getId();

    }

    /**
     * Looks the terminal up by number, whereas the batch path keys terminals by serial number;
     * created terminals hold the same value in both fields. Creation follows createTerminal: up to
     * five attempts, with name_2 to name_5 on retries, and configuration errors for type 0 or
     * AcfInstance 0 thrown at once.
     */
    private int loadTerminal(ApplicationContext appctx, int nr, String name) {
        TerminalDao dao = (TerminalDao) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "TerminalDao"));
        TerminalImpl term = (TerminalImpl) dao.readByNumber(appctx, nr);
        if (term != null) {
            return term.getId();
        } else {
            int i = 0;
            while (i < 5) {
                try {
                    i++;
                    term = (TerminalImpl) dao.newInstance(appctx);
                    if (i == 1) {
                        term.setName(name);
                    } else {
                        term.setName(name + "_" + i);
                    }
                    term.setSerialNumber(nr + "");
                    term.setNumber(nr);
                    // TODO: Muss richtig zugewiesen werden? => Welche ist hier
                    // am besten? Statt 0 umbedingt Konstante bereitstellen!
                    TerminalType ttmi = TerminalTypeManagerImpl.getInstance()
                            .readByNumber(appctx, 0);
                    if (ttmi != null) {
                        term.setTerminalType(ttmi);
                    } else {
                        throw new AmadeusConfigurationException(
                                "Could not save Terminal because Terminaltype 0 doesn't exist!");
                    }
                    AcfInstance acf = (AcfInstance) AcfInstanceDao.getInstance().readByNumber(
                            appctx, 0);
                    if (acf != null) {
                        term.setAcf(acf);
                    } else {
                        throw new AmadeusConfigurationException(
                                "Could not save Terminal because AcfInstance 0 doesn't exist!");
                    }
                    dao.save(appctx, term);
                    return term.getId();
                } catch (IllegalStateException ex) {
                    System.out.println("name already exist for Terminal try new name  " + name
                            + "_" + i);
                } catch (ConstraintViolationException ex) {
                    System.out
                            .println("ConstraintViolationException name already exist for Terminal try new name  "
                                    + name + "_" + i);
                }
            }
            throw new AmadeusConfigurationException("Could not save new Terminal!");
        }
    }

    /**
     * Returns the id of the record the DAO finds for nr. Otherwise it creates one as
     * createDomainObject does, including the "LastName" rule for persons and the retry names
     * name_1 to name_4, and throws after five failed saves.
     */
    private int loadNumber(ApplicationContext appctx, int nr, String daoName, String name) {
        DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, daoName);
        DomainObject domainob = dao.readByNumber(appctx, nr);
        if (domainob != null) {
            return domainob.getId();
        } else {
            domainob = dao.newInstance(appctx);
            if (domainob instanceof NaturalPersonImpl) {
                NaturalPersonImpl np = (NaturalPersonImpl) domainob;
                np.setLastName("LastName" + name);
            }
            domainob.setName(name);
            domainob.setNumber(nr);
            int i = 0;
            while (i < 5) {
                try {
                    i++;
                    System.out.println("new Domainobject " + name);
                    dao.save(appctx, domainob);
                    return domainob.getId();
                } catch (IllegalStateException ex) {
                    System.out.println("name already exist try new name  " + name + "_" + i);
                    domainob = dao.newInstance(appctx);
                    if (domainob instanceof NaturalPersonImpl) {
                        NaturalPersonImpl np = (NaturalPersonImpl) domainob;
                        np.setLastName("LastName" + name);
                    }
                    domainob.setNumber(nr);
                    domainob.setName(name + "_" + i);
                }
            }
            throw new AmadeusConfigurationException("Could not save new DaoObject " + name);
        }
    }
}
