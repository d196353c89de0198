/*
 * Declares the remote operations the web front end calls on one session. These cover session
 * lifecycle (liveness, three ways to obtain an OrganizationType, logout, close), closing the
 * business day, data resets, exports and imports, and organization and licence handling. The bulk
 * is record maintenance for many master-data families, plus ordering sequences, slip handling and
 * checks against outside services. Every method is abstract, so the interface holds no state
 * itself; whatever login or business-date state the queries report belongs to the implementing
 * session.
 */
package amadeus.biz.session;

import amadeus.biz.session.web.TerminalHandler;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.documents.types.DocumentType;
import amadeus.common.DomainObjectOverview;
import amadeus.common.Organization;
import amadeus.common.OrganizationType;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.licence.client.LicenceStatus;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Remote session contract for the web front end. It extends TerminalHandler, so any implementation
 * must also provide those terminal methods. Most entity families share one pattern: get by number,
 * list all or by a String query, number and name availability checks, makeNew, save and delete.
 * Entities travel as Map<String,Object> rather than typed objects, so the keys a save expects must
 * match the keys the matching get and makeNew produce.
 */
public interface WebSessionRemote extends TerminalHandler {

    /**
     * A separate boolean query from isLoggedIn below; nothing in the contract ties the two results
     * together, so a caller should check each one it relies on instead of inferring one from the
     * other.
     */
    public boolean isAlive();

    public boolean isLoggedIn();

    /**
     * Two login overloads, one taking a name and password pair and the other a single int
     * organization id; both yield an OrganizationType rather than a boolean, so the caller judges
     * the outcome from the returned value.
     */
    public OrganizationType login(String name, String password);

    public OrganizationType login(int orgId);

    /**
     * A third route to the same OrganizationType result as the two login overloads, taking a
     * single String token instead of credentials or an id.
     */
    public OrganizationType transfer(String token);

    public String getHomeTicket();

    public boolean logout();

    public String getUserName();

    /**
     * The next day arrives as a java.util.Date together with a flag named closetables, and the
     * boolean is the only direct result; getCloseBusinessLogs, which returns one map, is the
     * separate read named after this operation.
     */
    public boolean closeBusiness(Date nextDay, boolean closetables);

    public Map<String,Object> getCloseBusinessLogs();

    /**
     * The four reset methods take no arguments and each returns a String rather than a success
     * flag, so a caller that branches on the result depends on the text the implementation
     * produces.
     */
    public String resetCurrentData();

    public String resetPastData();

    public String resetNumbers();

    public String resetArticles();

    /**
     * Both spreadsheet export methods return the whole file as one byte array, so the complete
     * export is held in memory on both sides of the remote call.
     */
    public byte[] getMasterdataExcelExport();

    /**
     * The range arrives as two Strings, not Date objects as in closeBusiness and getQuickViewData;
     * the text format the strings must follow is set by the implementation.
     */
    public byte[] getArticleSalesExcelExport(String from, String to);

    /**
     * The three initiate...Export methods share the from/to String pair of the sales export but
     * return a String instead of bytes, so they hand back text rather than file content.
     */
    public String initiateIdeaExport(String from, String to);

    public String initiateInsikaExport(String from, String to);

    public String initiateRksvExport(String from, String to);

    /**
     * Mirrors the master-data export in type: it accepts a whole byte array and returns a list of
     * Strings, so one import can report several messages.
     */
    public List<String> setMasterdataExcelImport(byte[] data);

    /**
     * The IP and serial port tests take the same terminal, printer and equipment numbers first and
     * differ only in the last argument, an address String versus an int port; each returns a
     * String rather than a boolean.
     */
    public String testIpAddressAvailability(int terminalNbr, int printerNbr, int equipmentNbr, String ipAddress);

    public String testSerialPortAvailability(int terminalNbr, int printerNbr, int equipmentNbr, int portNumber);

    /**
     * Pairs an int document number with a report number given as a String and an int printer type
     * number, and returns text.
     */
    public String testReportNumber(int myDocNumber, String reportNumber, int printerTypeNumber);

    /**
     * One of three argument-free reads about the current organization; getActualOrganization is
     * one of the few methods here that returns a typed entity instead of a map.
     */
    public OrganizationType getOrganizationType();

    public String getOrganizationName();

    public Organization getActualOrganization();

    /**
     * The no-argument overload and the numbered one share the map return type, so the same key
     * handling serves both.
     */
    public Map<String,Object> getOrganization();

    public Map<String,Object> getOrganization(int number);

    /**
     * Child organizations come as the usual list-all and String query pair, while
     * getAssociatedOrganizations filters by OrganizationType instead of by text.
     */
    public List<Map<String,Object>> getChildOrganizations();

    public List<Map<String,Object>> getChildOrganizations(String query);

    public List<Map<String,Object>> getAssociatedOrganizations(OrganizationType type);

    /**
     * Takes a map and returns a map rather than a flag; this map-in, map-out save shape repeats
     * for every family below with a save method except course compilations and time rules.
     */
    public Map<String,Object> saveOrganization(Map<String,Object> args);

    /**
     * The two number checks return int while the name check returns boolean; an int can carry more
     * than yes or no, and what its values mean is not fixed by this interface.
     */
    public int isOrganizationNumberAvailable(int number);

    public int isOrganizationIdAvailable(int number);

    /**
     * Every is...NameAvailable method in this interface except isGlobalUserNameAvailable takes the
     * record number along with the candidate name, in this same (String, int) order.
     */
    public boolean isOrganizationNameAvailable(String name, int number);

    /**
     * The one name check with no number argument, so it cannot be tied to a particular record.
     */
    public boolean isGlobalUserNameAvailable(String name);

    public Map<String,Object> makeNewOrganization();

    /**
     * Deletes in every family take only the int number and return a boolean.
     */
    public boolean deleteOrganization(int number);

    /**
     * resetLicence reports a boolean, while activateLicence and getLicenceStatus both return a
     * LicenceStatus and getLicenceMessage supplies accompanying text separately.
     */
    public boolean resetLicence();

    public LicenceStatus activateLicence();

    public LicenceStatus getLicenceStatus();

    public String getLicenceMessage();

    /**
     * Argument-free reads where each row is a map, for filling choices rather than editing single
     * records.
     */
    public List<Map<String,Object>> getPrinterTypes();

    public List<Map<String,Object>> getConnectionStrategies();

    public Map<String,Object> getAcf(int number);

    public List<Map<String,Object>> getAcfs();

    public List<Map<String,Object>> getAcfs(String query);

    public int isAcfNumberAvailable(int number);

    public boolean isAcfNameAvailable(String name, int number);

    public Map<String,Object> makeNewAcf();

    public Map<String,Object> saveAcf(Map<String,Object> args);

    public boolean deleteAcf(int number);

    /**
     * The only member of its family that returns void, so the caller gets no result back and
     * learns of a failure only if the implementation throws.
     */
    public void stopAcf(int number);

    public Map<String,Object> getPrinter(int number);

    public List<Map<String,Object>> getPrinters();

    /**
     * Takes the business date as a String, matching the slip methods further down, whereas
     * closeBusiness uses a Date.
     */
    public List<Map<String,Object>> getPrintersWithStati(String businessdate);

    public List<Map<String,Object>> getPrinters(String query);

    public int isPrinterNumberAvailable(int number);

    public boolean isPrinterNameAvailable(String name, int number);

    /**
     * makeNew methods take no arguments here and in every other family except articles, whose form
     * takes menu card and site numbers.
     */
    public Map<String,Object> makeNewPrinter();

    public Map<String,Object> savePrinter(Map<String,Object> args);

    public boolean deletePrinter(int number);

    public Map<String,Object> getOrdermanNetwork(int number);

    public List<Map<String,Object>> getOrdermanNetworks();

    public List<Map<String,Object>> getOrdermanNetworks(String query);

    public int isOrdermanNetworkNumberAvailable(int number);

    public boolean isOrdermanNetworkNameAvailable(String name, int number);

    public Map<String,Object> makeNewOrdermanNetwork();

    public Map<String,Object> saveOrdermanNetwork(Map<String,Object> args);

    public boolean deleteOrdermanNetwork(int number);

    public Map<String,Object> getWaiterRole(int number);

    public List<Map<String,Object>> getWaiterRoles();

    public List<Map<String,Object>> getWaiterRoles(String query);

    public int isWaiterRoleNumberAvailable(int number);

    public boolean isWaiterRoleNameAvailable(String name, int number);

    public Map<String,Object> makeNewWaiterRole();

    public Map<String,Object> saveWaiterRole(Map<String,Object> args);

    public boolean deleteWaiterRole(int number);

    public Map<String,Object> getWaiter(int number);

    public List<Map<String,Object>> getWaiters();

    public List<Map<String,Object>> getWaiters(String query);

    public int isWaiterNumberAvailable(int number);

    public boolean isWaiterNameAvailable(String name, int number);

    public Map<String,Object> makeNewWaiter();

    public Map<String,Object> saveWaiter(Map<String,Object> args);

    public boolean deleteWaiter(int number);

    public Map<String,Object> getWaiterTeam(int number);

    public List<Map<String,Object>> getWaiterTeams();

    public List<Map<String,Object>> getWaiterTeams(String query);

    public int isWaiterTeamNumberAvailable(int number);

    public boolean isWaiterTeamNameAvailable(String name, int number);

    public Map<String,Object> makeNewWaiterTeam();

    public Map<String,Object> saveWaiterTeam(Map<String,Object> args);

    public boolean deleteWaiterTeam(int number);

    public Map<String,Object> getNaturalPerson(int number);

    public List<Map<String,Object>> getNaturalPersons();

    public List<Map<String,Object>> getNaturalPersons(String query);

    /**
     * Natural persons are the only family with a PIN check, and it takes just the String with no
     * record number.
     */
    public boolean isNaturalPersonPinAvailable(String pin);

    public int isNaturalPersonNumberAvailable(int number);

    public boolean isNaturalPersonNameAvailable(String name, int number);

    public Map<String,Object> makeNewNaturalPerson();

    public Map<String,Object> saveNaturalPerson(Map<String,Object> args);

    public boolean deleteNaturalPerson(int number);

    public Map<String,Object> getOperationsProfile(int number);

    public List<Map<String,Object>> getOperationsProfiles();

    public List<Map<String,Object>> getOperationsProfiles(String query);

    public int isOperationsProfileNumberAvailable(int number);

    public boolean isOperationsProfileNameAvailable(String name, int number);

    public Map<String,Object> makeNewOperationsProfile();

    public Map<String,Object> saveOperationsProfile(Map<String,Object> args);

    public boolean deleteOperationsProfile(int number);

    public Map<String,Object> getMecCode(int number);

    /**
     * Here and for categories, detail categories, finance types, stock groups, stock articles and
     * tags, listing takes an int parent number, and the query overload puts the String first and
     * the parent second.
     */
    public List<Map<String,Object>> getMecCodes(int parent);

    public List<Map<String,Object>> getMecCodes(String query, int parent);

    /**
     * The overview overloads return one DomainObjectOverview rather than a list of maps; the
     * second adds a String query but, unlike the listings, no parent.
     */
    public DomainObjectOverview getMecCodeOverview();

    public DomainObjectOverview getMecCodeOverview(String query);

    public int isMecCodeNumberAvailable(int number);

    public boolean isMecCodeNameAvailable(String name, int number);

    public Map<String,Object> makeNewMecCode();

    public Map<String,Object> saveMecCode(Map<String,Object> args);

    public boolean deleteMecCode(int number);

    /**
     * Gross categories list without a parent argument, while the categories and detail categories
     * below take one.
     */
    public Map<String,Object> getGrossCategory(int number);

    public List<Map<String,Object>> getGrossCategories();

    public List<Map<String,Object>> getGrossCategories(String query);

    public int isGrossCategoryNumberAvailable(int number);

    public boolean isGrossCategoryNameAvailable(String name, int number);

    public Map<String,Object> makeNewGrossCategory();

    public Map<String,Object> saveGrossCategory(Map<String,Object> args);

    public boolean deleteGrossCategory(int number);

    public Map<String,Object> getCategory(int number);

    public List<Map<String,Object>> getCategories(int parent);

    public List<Map<String,Object>> getCategories(String query, int parent);

    public int isCategoryNumberAvailable(int number);

    public boolean isCategoryNameAvailable(String name, int number);

    public Map<String,Object> makeNewCategory();

    public Map<String,Object> saveCategory(Map<String,Object> args);

    public boolean deleteCategory(int number);

    public Map<String,Object> getDetailCategory(int number);

    public List<Map<String,Object>> getDetailCategories(int parent);

    public List<Map<String,Object>> getDetailCategories(String query, int parent);

    public int isDetailCategoryNumberAvailable(int number);

    public boolean isDetailCategoryNameAvailable(String name, int number);

    public Map<String,Object> makeNewDetailCategory();

    public Map<String,Object> saveDetailCategory(Map<String,Object> args);

    public boolean deleteDetailCategory(int number);

    /**
     * Menu card and site numbers are the values passed as parentMenuCard and parentSite to the
     * article listings and to makeNewArticle, and as owner numbers to the price add and remove
     * methods.
     */
    public Map<String,Object> getMenuCard(int number);

    public List<Map<String,Object>> getMenuCards();

    public List<Map<String,Object>> getMenuCards(String query);

    public int isMenuCardNumberAvailable(int number);

    public boolean isMenuCardNameAvailable(String name, int number);

    public Map<String,Object> makeNewMenuCard();

    public Map<String,Object> saveMenuCard(Map<String,Object> args);

    public boolean deleteMenuCard(int number);

    public Map<String,Object> getSite(int number);

    public List<Map<String,Object>> getSites();

    public List<Map<String,Object>> getSites(String query);

    public int isSiteNumberAvailable(int number);

    public boolean isSiteNameAvailable(String name, int number);

    public Map<String,Object> makeNewSite();

    public Map<String,Object> saveSite(Map<String,Object> args);

    public boolean deleteSite(int number);

    public Map<String,Object> getVat(int number);

    public List<Map<String,Object>> getVats();

    public List<Map<String,Object>> getVats(String query);

    public int isVatNumberAvailable(int number);

    public boolean isVatNameAvailable(String name, int number);

    /**
     * Vat is the only family with a label check beside the name check; both use the same (String,
     * int) shape.
     */
    public boolean isVatLabelAvailable(String name, int number);

    public Map<String,Object> makeNewVat();

    public Map<String,Object> saveVat(Map<String,Object> args);

    public boolean deleteVat(int number);

    public Map<String,Object> getFiscalClass(int number);

    public List<Map<String,Object>> getFiscalClasses();

    public List<Map<String,Object>> getFiscalClasses(String query);

    public int isFiscalClassNumberAvailable(int number);

    public boolean isFiscalClassNameAvailable(String name, int number);

    public Map<String,Object> makeNewFiscalClass();

    public Map<String,Object> saveFiscalClass(Map<String,Object> args);

    public boolean deleteFiscalClass(int number);

    public Map<String,Object> getFinancialServiceProvider(int number);

    public List<Map<String,Object>> getFinancialServiceProviders();

    public List<Map<String,Object>> getFinancialServiceProviders(String query);

    public int isFinancialServiceProviderNumberAvailable(int number);

    public boolean isFinancialServiceProviderNameAvailable(String name, int number);

    public Map<String,Object> makeNewFinancialServiceProvider();

    public Map<String,Object> saveFinancialServiceProvider(Map<String,Object> args);

    public boolean deleteFinancialServiceProvider(int number);

    public Map<String,Object> getFinanceCategory(int number);

    public List<Map<String,Object>> getFinanceCategories();

    public List<Map<String,Object>> getFinanceCategories(String query);

    public int isFinanceCategoryNumberAvailable(int number);

    public boolean isFinanceCategoryNameAvailable(String name, int number);

    public Map<String,Object> makeNewFinanceCategory();

    public Map<String,Object> saveFinanceCategory(Map<String,Object> args);

    public boolean deleteFinanceCategory(int number);

    public Map<String,Object> getFinanceType(int number);

    public List<Map<String,Object>> getFinanceTypes(int parent);

    public List<Map<String,Object>> getFinanceTypes(String query, int parent);

    public int isFinanceTypeNumberAvailable(int number);

    public boolean isFinanceTypeNameAvailable(String name, int number);

    public Map<String,Object> makeNewFinanceType();

    public Map<String,Object> saveFinanceType(Map<String,Object> args);

    public boolean deleteFinanceType(int number);

    public Map<String,Object> getPluList(int number);

    public List<Map<String,Object>> getPluLists();

    public DomainObjectOverview getPluListOverview();

    public List<Map<String,Object>> getPluLists(String query);

    /**
     * This number check is named without "Number" but has the same int-to-int shape as the number
     * checks of the other families.
     */
    public int isPluListAvailable(int number);

    public boolean isPluListNameAvailable(String name, int number);

    public Map<String,Object> makeNewPluList();

    public Map<String,Object> savePluList(Map<String,Object> args);

    public boolean deletePluList(int number);

    /**
     * Reads one article by number alone, while listing needs the article type plus four int
     * filters.
     */
    public Map<String,Object> getArticle(int number);

    /**
     * Filtered listing. The MEC code, detail category, menu card and site filters are all required
     * ints, so a caller cannot omit a filter; -1 leaves one out.
     */
    public List<Map<String,Object>> getArticles(SalesArticleType articleType, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite);

    public DomainObjectOverview getArticleOverview(SalesArticleType articleType);

    /**
     * Same as the form above but narrowed by a String query. The articleType argument is still
     * required.
     */
    public List<Map<String,Object>> getArticles(String query, SalesArticleType articleType, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite);

    public DomainObjectOverview getArticleOverview(String query, SalesArticleType articleType);

    /**
     * Overview variant that also takes menu card and site filters. The two shorter overloads above
     * take none.
     */
    public DomainObjectOverview getArticleOverview(String query, SalesArticleType articleType, int parentMenuCard, int parentSite);

    /**
     * The only number check with a second argument, a boolean named getnextnumber; the result
     * stays an int as in the other number checks.
     */
    public int isArticleNumberAvailable(int number, boolean getnextnumber);

    public boolean isArticleNameAvailable(String name, int number);

    /**
     * Takes the menu card and site numbers up front, the same two values the article listings and
     * the four-argument overview filter on.
     */
    public Map<String,Object> makeNewArticle(int parentMenuCard, int parentSite);

    public Map<String,Object> saveArticle(Map<String,Object> args);

    public boolean deleteArticle(int number);

    /**
     * The four price methods take one menu card or site number and a List of Integer article
     * numbers and return void, so they give no per-article result.
     */
    public void addPricesForMenuCard(int menuCardNumber, List<Integer> articleNumbers);

    public void removePricesForMenuCard(int menuCardNumber, List<Integer> articleNumbers);

    public void addPricesForSite(int siteNumber, List<Integer> articleNumbers);

    public void removePricesForSite(int siteNumber, List<Integer> articleNumbers);

    /**
     * Argument-free lists of maps kept apart from the full getPriceLevels and getSortOrders reads.
     */
    public List<Map<String,Object>> getPriceLevelNames();

    public List<Map<String,Object>> getSortOrderNames();

    public Map<String,Object> getCancellationReason(int number);

    public List<Map<String,Object>> getCancellationReasons();

    /**
     * The query parameter is named name here, as in the document listings, but is the same String
     * type as query in the other families.
     */
    public List<Map<String,Object>> getCancellationReasons(String name);

    public int isCancellationReasonNumberAvailable(int number);

    public boolean isCancellationReasonNameAvailable(String name, int number);

    public Map<String,Object> makeNewCancellationReason();

    public Map<String,Object> saveCancellationReason(Map<String,Object> args);

    public boolean deleteCancellationReason(int number);

    public Map<String,Object> getDocument(int number);

    public List<Map<String,Object>> getDocuments();

    /**
     * Documents can be listed four ways: all, by DocumentType, by String, or by both with the type
     * first; virtual documents repeat the same four overloads.
     */
    public List<Map<String,Object>> getDocuments(DocumentType type);

    public List<Map<String,Object>> getDocuments(String name);

    public List<Map<String,Object>> getDocuments(DocumentType type, String name);

    public int isDocumentNumberAvailable(int number);

    public boolean isDocumentNameAvailable(String name, int number);

    public Map<String,Object> makeNewDocument();

    public Map<String,Object> saveDocument(Map<String,Object> args);

    public boolean deleteDocument(int number);

    /**
     * Takes only a DocumentType, not a document number, so the result is chosen per type.
     */
    public List<Map<String,Object>> getSections(DocumentType type);

    public Map<String,Object> getVirtualDocument(int number);

    public List<Map<String,Object>> getVirtualDocuments();

    public List<Map<String,Object>> getVirtualDocuments(DocumentType type);

    public List<Map<String,Object>> getVirtualDocuments(String name);

    public List<Map<String,Object>> getVirtualDocuments(DocumentType type, String name);

    public int isVirtualDocumentNumberAvailable(int number);

    public boolean isVirtualDocumentNameAvailable(String name, int number);

    public Map<String,Object> makeNewVirtualDocument();

    public Map<String,Object> saveVirtualDocument(Map<String,Object> args);

    public boolean deleteVirtualDocument(int number);

    public Map<String,Object> getFloatingGuestCheckNumber(int number);

    public List<Map<String,Object>> getFloatingGuestCheckNumbers();

    public List<Map<String,Object>> getFloatingGuestCheckNumbers(String query);

    /**
     * The family name already ends in Number, so this is the int number check and
     * isFloatingGuestCheckNumberNameAvailable below is the name check.
     */
    public int isFloatingGuestCheckNumberAvailable(int number);

    public boolean isFloatingGuestCheckNumberNameAvailable(String name, int number);

    public Map<String,Object> makeNewFloatingGuestCheckNumber();

    public Map<String,Object> saveFloatingGuestCheckNumber(Map<String,Object> args);

    public boolean deleteFloatingGuestCheckNumber(int number);

    public Map<String,Object> getReport(int number);

    public List<Map<String,Object>> getReports();

    public List<Map<String,Object>> getReports(String query);

    public int isReportNumberAvailable(int number);

    public boolean isReportNameAvailable(String name, int number);

    public Map<String,Object> makeNewReport();

    public Map<String,Object> saveReport(Map<String,Object> args);

    public boolean deleteReport(int number);

    public Map<String,Object> getPriceFormula(int number);

    public List<Map<String,Object>> getPriceFormulas();

    public List<Map<String,Object>> getPriceFormulas(String query);

    public int isPriceFormulaNumberAvailable(int number);

    public boolean isPriceFormulaNameAvailable(String name, int number);

    public Map<String,Object> makeNewPriceFormula();

    public Map<String,Object> savePriceFormula(Map<String,Object> args);

    public boolean deletePriceFormula(int number);

    public Map<String,Object> getPriceLevel(int number);

    public List<Map<String,Object>> getPriceLevels();

    public List<Map<String,Object>> getPriceLevels(String query);

    public int isPriceLevelNumberAvailable(int number);

    public boolean isPriceLevelNameAvailable(String name, int number);

    public Map<String,Object> makeNewPriceLevel();

    public Map<String,Object> savePriceLevel(Map<String,Object> args);

    public boolean deletePriceLevel(int number);

    /**
     * Price levels and sort orders each add a sequence pair: the getter returns a list of maps and
     * the setter takes a list of maps and returns boolean, so the whole ordering travels as one
     * list rather than one record at a time.
     */
    public List<Map<String,Object>> getPriceLevelSequence();

    public boolean setPriceLevelSequence(List<Map<String,Object>> args);

    public Map<String,Object> getSortOrder(int number);

    public List<Map<String,Object>> getSortOrders();

    public List<Map<String,Object>> getSortOrders(String query);

    public int isSortOrderNumberAvailable(int number);

    public boolean isSortOrderNameAvailable(String name, int number);

    public Map<String,Object> makeNewSortOrder();

    public Map<String,Object> saveSortOrder(Map<String,Object> args);

    public boolean deleteSortOrder(int number);

    public List<Map<String,Object>> getSortOrderSequence();

    public boolean setSortOrderSequence(List<Map<String,Object>> args);

    public Map<String,Object> getWaiterTeamRole(int number);

    public List<Map<String,Object>> getWaiterTeamRoles();

    public List<Map<String,Object>> getWaiterTeamRoles(String query);

    public int isWaiterTeamRoleNumberAvailable(int number);

    public boolean isWaiterTeamRoleNameAvailable(String name, int number);

    public Map<String,Object> makeNewWaiterTeamRole();

    public Map<String,Object> saveWaiterTeamRole(Map<String,Object> args);

    public boolean deleteWaiterTeamRole(int number);

    public Map<String,Object> getElectronicPaymentTerminal(int number);

    public List<Map<String,Object>> getElectronicPaymentTerminals();

    public List<Map<String,Object>> getElectronicPaymentTerminals(String query);

    public int isElectronicPaymentTerminalNumberAvailable(int number);

    public boolean isElectronicPaymentTerminalNameAvailable(String name, int number);

    public Map<String,Object> makeNewElectronicPaymentTerminal();

    public Map<String,Object> saveElectronicPaymentTerminal(Map<String,Object> args);

    public boolean deleteElectronicPaymentTerminal(int number);

    /**
     * Reading takes an int named nbr, but saving takes a single map and returns a list of maps, so
     * the save's input and output differ in shape.
     */
    public List<Map<String,Object>> getCourseCompilations(int nbr);

    public List<Map<String,Object>> saveCourseCompilations(Map<String,Object> args);

    public Map<String,Object> getSoftwareInterface(int number);

    public List<Map<String,Object>> getSoftwareInterfaces();

    public List<Map<String,Object>> getSoftwareInterfaces(String query);

    public int isSoftwareInterfaceNumberAvailable(int number);

    public boolean isSoftwareInterfaceNameAvailable(String name, int number);

    public Map<String,Object> makeNewSoftwareInterface();

    public Map<String,Object> saveSoftwareInterface(Map<String,Object> args);

    public boolean deleteSoftwareInterface(int number);

    /**
     * Time rules have no number-based read: the whole list is read at once, saveTimeRules takes
     * one map and returns a boolean, and the logs are a separate read.
     */
    public List<Map<String,Object>> getTimeRules();

    public List<Map<String,Object>> getTimeRuleLogs();

    public boolean saveTimeRules(Map<String,Object> args);

    public Map<String,Object> getSuperStockGroup(int number);

    public List<Map<String,Object>> getSuperStockGroups();

    public List<Map<String,Object>> getSuperStockGroups(String query);

    public int isSuperStockGroupNumberAvailable(int number);

    public boolean isSuperStockGroupNameAvailable(String name, int number);

    public Map<String,Object> makeNewSuperStockGroup();

    public Map<String,Object> saveSuperStockGroup(Map<String,Object> args);

    public boolean deleteSuperStockGroup(int number);

    public Map<String,Object> getStockGroup(int number);

    public List<Map<String,Object>> getStockGroups(int parent);

    public List<Map<String,Object>> getStockGroups(String query, int parent);

    public int isStockGroupNumberAvailable(int number);

    public boolean isStockGroupNameAvailable(String name, int number);

    public Map<String,Object> makeNewStockGroup();

    public Map<String,Object> saveStockGroup(Map<String,Object> args);

    public boolean deleteStockGroup(int number);

    public Map<String,Object> getStockArticleUnit(int number);

    public List<Map<String,Object>> getStockArticleUnits();

    public List<Map<String,Object>> getStockArticleUnits(String query);

    public int isStockArticleUnitNumberAvailable(int number);

    public boolean isStockArticleUnitNameAvailable(String name, int number);

    public Map<String,Object> makeNewStockArticleUnit();

    public Map<String,Object> saveStockArticleUnit(Map<String,Object> args);

    public boolean deleteStockArticleUnit(int number);

    public Map<String,Object> getStockArticle(int number);

    public List<Map<String,Object>> getStockArticles(int parent);

    public List<Map<String,Object>> getStockArticles(String query, int parent);

    public int isStockArticleNumberAvailable(int number);

    public boolean isStockArticleNameAvailable(String name, int number);

    public Map<String,Object> makeNewStockArticle();

    public Map<String,Object> saveStockArticle(Map<String,Object> args);

    public boolean deleteStockArticle(int number);

    public Map<String,Object> getTagCategory(int number);

    public List<Map<String,Object>> getTagCategories();

    public List<Map<String,Object>> getTagCategories(String query);

    public int isTagCategoryNumberAvailable(int number);

    public boolean isTagCategoryNameAvailable(String name, int number);

    public Map<String,Object> makeNewTagCategory();

    public Map<String,Object> saveTagCategory(Map<String,Object> args);

    public boolean deleteTagCategory(int number);

    public Map<String,Object> getTag(int number);

    public List<Map<String,Object>> getTags(int parent);

    public List<Map<String,Object>> getTags(String query, int parent);

    public int isTagNumberAvailable(int number);

    public boolean isTagNameAvailable(String name, int number);

    public Map<String,Object> makeNewTag();

    public Map<String,Object> saveTag(Map<String,Object> args);

    public boolean deleteTag(int number);

    public Map<String,Object> getDocumentTemplate(int number);

    public List<Map<String,Object>> getDocumentTemplates();

    public List<Map<String,Object>> getDocumentTemplates(String query);

    public int isDocumentTemplateNumberAvailable(int number);

    public boolean isDocumentTemplateNameAvailable(String name, int number);

    public Map<String,Object> makeNewDocumentTemplate();

    public Map<String,Object> saveDocumentTemplate(Map<String,Object> args);

    public boolean deleteDocumentTemplate(int number);

    /**
     * The design moves as raw bytes keyed by an int number, apart from the map-based
     * saveDocumentTemplate; the setter returns a boolean.
     */
    public byte[] getDocumentDesign(int number);

    public boolean setDocumentDesign(int number, byte[] design);

    public Map<String,Object> getMecCodeGroup(int number);

    public List<Map<String,Object>> getMecCodeGroups();

    public List<Map<String,Object>> getMecCodeGroups(String query);

    public int isMecCodeGroupNumberAvailable(int number);

    public boolean isMecCodeGroupNameAvailable(String name, int number);

    public Map<String,Object> makeNewMecCodeGroup();

    public Map<String,Object> saveMecCodeGroup(Map<String,Object> args);

    public boolean deleteMecCodeGroup(int number);

    public Map<String,Object> getTableRange(int number);

    public List<Map<String,Object>> getTableRanges();

    public List<Map<String,Object>> getTableRanges(String query);

    public int isTableRangeNumberAvailable(int number);

    public boolean isTableRangeNameAvailable(String name, int number);

    public Map<String,Object> makeNewTableRange();

    public Map<String,Object> saveTableRange(Map<String,Object> args);

    public boolean deleteTableRange(int number);

    /**
     * Report type, table number and waiter selection arrive as Strings while the period is two
     * java.util.Date values; the result is a single map.
     */
    public Map<String,Object> getQuickViewData(String reportType, String tableNumberParam, Date from, Date to, String waiterString);

    public boolean close();

    /**
     * Returns a Date, yet the slip and printer-status methods take the business date as a String,
     * so a caller passing it on must convert it to the text form the implementation expects.
     */
    public Date getBusinessDate();

    /**
     * printSlip below takes the number of the printer to print on after the slip's printer
     * number; the other arguments are in the same order.
     */
    public boolean deleteSlip(String slipid, int printernr, String businessdate, int zcount);

    /**
     * Identifies the slip by its String id, business date String and int zcount, the same values
     * deleteSlip takes, and returns a boolean.
     */
    public boolean printSlip(String slipid, int printernr, int newprinternr, String businessdate, int zcount);

    /**
     * Uses the same slip id, business date and zcount as deleteSlip and printSlip but no printer
     * number, and returns text.
     */
    public String bonInfo(String slipid, String businessdate, int zcount);

    /**
     * The business date arrives as one String, while the printers arrive as a list of Integer.
     * Callers must keep both formats distinct.
     */
    public List<Map<String,Object>> bonSearch(int sysnumber, int bonnumber, int billnumber, String businessdate, List<Integer> printers);

    /**
     * Returns a String rather than a boolean, so the result is text about the article number and
     * not a plain yes or no.
     */
    public String isArticleNumberinPluList(int articleNumber);

    /**
     * PEM is a well-known text format for certificates and keys, but here the content travels as a
     * byte array together with an int number, and the check yields a boolean.
     */
    public boolean checkPemFile(int nbr, byte[] pemContent);

    /**
     * This check and the manual execution below take the same three Strings, nr, url and laden,
     * and return text; the two methods after them likewise share nr, url, user and password.
     */
    public String checkGastrobook(String nr, String url, String laden);

    public String executeManuellGastrobook(String nr, String url, String laden);

    public String testBankett(String nr, String url, String user, String password);

    public String startbankettmanuell(String nr, String url, String user, String password);

    /**
     * Takes only a query, with no argument-free overload, unlike the MEC code overview that has
     * both forms.
     */
    public DomainObjectOverview getMecCodeGroupsOverview(String query);

    /**
     * Returns a boxed Integer, so a caller that unboxes it gets a NullPointerException if the
     * implementation returns null.
     */
    public Integer getAlternativeArticleName(String number);

    public boolean checkArticle(int artnr, String number);

    /**
     * The only method in this interface with a throws clause; it takes the article number, an int
     * PLU number, an alphacode String and the PLU list number.
     */
    public boolean checkPluNumber(int artnr, int number, String alphacode, int plulistnr) throws AmadeusConfigurationException;

}
