/*
 * Wraps one WebSessionRemote and forwards each of its methods to that target with the same
 * arguments in the same order, handing back the target's result, if any, or letting its exception
 * pass. Apart from the wrapped reference the proxy holds no state, so every map, list, array,
 * overview or status a caller sees comes from the target. Every method declared before
 * deleteDocument is synchronized on the proxy instance, except closeBusiness,
 * getActualOrganization and isTerminalSerialNumberAvailable. No method from deleteDocument to the
 * end takes a lock. Calls from different threads are therefore serialized only among the locked
 * methods of one proxy object.
 */
package amadeus.web.cockpit;

import amadeus.biz.session.WebSessionRemote;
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
 * Package-private, so only code in amadeus.web.cockpit can name the type or call its constructor;
 * code elsewhere can hold an instance only as a WebSessionRemote.
 */
class WebSessionRemoteProxy implements WebSessionRemote {

    /**
     * The only delegate. Because it is final, every call on one proxy reaches the same target for
     * the proxy's whole life, and switching targets means building a new proxy. The synchronized
     * methods lock the proxy object, not this field, so two proxies wrapping the same target do
     * not wait for each other.
     */
    private final WebSessionRemote ejb;

    /**
     * No null check happens here. A null argument produces a proxy whose first forwarded call
     * throws NullPointerException, because each method dereferences the field.
     */
    WebSessionRemoteProxy(WebSessionRemote ejb) {
        this.ejb = ejb;
    }

    /**
     * Takes no lock, unlike close just below it. A thread inside closeBusiness can therefore
     * overlap a thread in any synchronized method of the same proxy. For example, getBusinessDate
     * can run while closeBusiness is still waiting on the target. The date and the flag go through
     * exactly as given.
     */
    public boolean closeBusiness( Date nextDay, boolean closetables ) {
        return ejb.closeBusiness(nextDay, closetables);
    }

    /**
     * Holds the proxy lock for the whole target call. A close cannot start while another thread is
     * inside a locked method such as saveArticle on the same proxy, and a locked call arriving
     * during close waits until close returns or throws.
     */
    public synchronized boolean close() {
        return ejb.close();
    }

    /**
     * The delete methods from here through deleteWaiterRole share one pattern: take the lock, pass
     * the int key through unchanged and return the target's boolean. The proxy never checks the
     * key, so zero, negative or unknown numbers reach the target as they are, and the target alone
     * decides when false comes back.
     */
    public synchronized boolean deleteAcf( int nbr ) {
        return ejb.deleteAcf(nbr);
    }

    /**
     * Lock example: thread A calls deleteArticle(12) and, while A is still inside the target,
     * thread B calls getArticle(12) on this proxy. B blocks on the proxy monitor until A's call
     * returns or throws, then B runs. If A's target call throws, Java releases the monitor as the
     * exception leaves the method, so B is not left waiting.
     */
    public synchronized boolean deleteArticle( int nbr ) {
        return ejb.deleteArticle(nbr);
    }

    public synchronized boolean deleteCancellationReason( int nbr ) {
        return ejb.deleteCancellationReason(nbr);
    }

    public synchronized boolean deleteCategory( int nbr ) {
        return ejb.deleteCategory(nbr);
    }

    public synchronized boolean deleteDetailCategory( int nbr ) {
        return ejb.deleteDetailCategory(nbr);
    }

    public synchronized boolean deleteDrinkDispenser( int nbr ) {
        return ejb.deleteDrinkDispenser(nbr);
    }

    public synchronized boolean deleteFinanceCategory( int nbr ) {
        return ejb.deleteFinanceCategory(nbr);
    }

    public synchronized boolean deleteFinanceType( int nbr ) {
        return ejb.deleteFinanceType(nbr);
    }

    public synchronized boolean deleteFiscalClass( int nbr ) {
        return ejb.deleteFiscalClass(nbr);
    }

    public synchronized boolean deleteFloatingGuestCheckNumber( int nbr ) {
        return ejb.deleteFloatingGuestCheckNumber(nbr);
    }

    public synchronized boolean deleteGrossCategory( int nbr ) {
        return ejb.deleteGrossCategory(nbr);
    }

    public synchronized boolean deleteMecCode( int nbr ) {
        return ejb.deleteMecCode(nbr);
    }

    public synchronized boolean deleteMenuCard( int nbr ) {
        return ejb.deleteMenuCard(nbr);
    }

    public synchronized boolean deleteNaturalPerson( int nbr ) {
        return ejb.deleteNaturalPerson(nbr);
    }

    public synchronized boolean deleteOperationsProfile( int nbr ) {
        return ejb.deleteOperationsProfile(nbr);
    }

    /**
     * Deleting an organization is forwarded like any other record. The proxy keeps no
     * current-organization value that it would need to clear afterwards, so later calls such as
     * getOrganization() go to the target unaffected by anything held here.
     */
    public synchronized boolean deleteOrganization( int nbr ) {
        return ejb.deleteOrganization(nbr);
    }

    public synchronized boolean deletePluList( int nbr ) {
        return ejb.deletePluList(nbr);
    }

    public synchronized boolean deletePrinter( int nbr ) {
        return ejb.deletePrinter(nbr);
    }

    public synchronized boolean deleteReport( int nbr ) {
        return ejb.deleteReport(nbr);
    }

    public synchronized boolean deleteSite( int nbr ) {
        return ejb.deleteSite(nbr);
    }

    public synchronized boolean deleteTerminal( int nbr ) {
        return ejb.deleteTerminal(nbr);
    }

    public synchronized boolean deleteVat( int nbr ) {
        return ejb.deleteVat(nbr);
    }

    public synchronized boolean deleteVirtualDocument( int nbr ) {
        return ejb.deleteVirtualDocument(nbr);
    }

    public synchronized boolean deleteWaiter( int nbr ) {
        return ejb.deleteWaiter(nbr);
    }

    public synchronized boolean deleteWaiterRole( int nbr ) {
        return ejb.deleteWaiterRole(nbr);
    }

    /**
     * The single-record getters, beginning here, return the target's map reference without reading
     * or altering it. A null or empty map from the target reaches the caller as it is, with no
     * default filled in.
     */
    public synchronized Map<String, Object> getAcf( int nbr ) {
        return ejb.getAcf(nbr);
    }

    /**
     * The no-argument form and the String form map one to one onto the target overloads of the
     * same shape. A query of null therefore reaches the target as a null String; it is not turned
     * into a call to the no-argument form.
     */
    public synchronized List<Map<String, Object>> getAcfs() {
        return ejb.getAcfs();
    }

    public synchronized List<Map<String, Object>> getAcfs( String query ) {
        return ejb.getAcfs(query);
    }

    public synchronized Map<String, Object> getArticle( int nbr ) {
        return ejb.getArticle(nbr);
    }

    /**
     * Three overloads that differ by arity. Each forwards to the target overload with the
     * identical parameter list, so the caller's argument count alone picks which target method
     * runs.
     */
    public synchronized DomainObjectOverview getArticleOverview( SalesArticleType type ) {
        return ejb.getArticleOverview(type);
    }

    public synchronized DomainObjectOverview getArticleOverview( String query, SalesArticleType type ) {
        return ejb.getArticleOverview(query, type);
    }

    /**
     * Arguments keep their order. For example, getArticleOverview("x", t, 3, 7) arrives at the
     * target with query "x", type t, parentMenuCard 3 and parentSite 7. Menu card before site is
     * the same order that makeNewArticle and getArticles use.
     */
    public synchronized DomainObjectOverview getArticleOverview( String query, SalesArticleType type, int parentMenuCard, int parentSite ) {
        return ejb.getArticleOverview(query, type, parentMenuCard, parentSite);
    }

    /**
     * The five filters pass in declaration order: type, parentMecCode, parentDetailCategory,
     * parentMenuCard, parentSite. Four of them are plain ints, so a call site that swaps two still
     * compiles. The argument order in the forwarding call has to stay aligned with the interface
     * signature.
     */
    public synchronized List<Map<String, Object>> getArticles( SalesArticleType type, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite ) {
        return ejb.getArticles(type, parentMecCode, parentDetailCategory, parentMenuCard, parentSite);
    }

    /**
     * Same as the overload above with a leading query string; all six values reach the target
     * untouched.
     */
    public synchronized List<Map<String, Object>> getArticles( String query, SalesArticleType type, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite ) {
        return ejb.getArticles(query, type, parentMecCode, parentDetailCategory, parentMenuCard, parentSite);
    }

    /**
     * The OrganizationType filter goes to the target as given, null included; the proxy does not
     * replace a null type with getOrganizationType().
     */
    public synchronized List<Map<String, Object>> getAssociatedOrganizations( OrganizationType type ) {
        return ejb.getAssociatedOrganizations(type);
    }

    public synchronized Map<String, Object> getCancellationReason( int nbr ) {
        return ejb.getCancellationReason(nbr);
    }

    public synchronized List<Map<String, Object>> getCancellationReasons() {
        return ejb.getCancellationReasons();
    }

    public synchronized List<Map<String, Object>> getCancellationReasons( String query ) {
        return ejb.getCancellationReasons(query);
    }

    /**
     * Categories, detail categories, finance types, mec codes, stock articles, stock groups and
     * tags are listed by a parent int. In each of these the query overload takes the string first
     * and the parent second, so getCategories("a", 5) sends query "a" and parent 5.
     */
    public synchronized List<Map<String, Object>> getCategories( int parent ) {
        return ejb.getCategories(parent);
    }

    public synchronized List<Map<String, Object>> getCategories( String query, int parent ) {
        return ejb.getCategories(query, parent);
    }

    public synchronized Map<String, Object> getCategory( int nbr ) {
        return ejb.getCategory(nbr);
    }

    /**
     * Unlike getAssociatedOrganizations, the child list takes no OrganizationType filter. Its
     * query overload adds only a search string.
     */
    public synchronized List<Map<String, Object>> getChildOrganizations() {
        return ejb.getChildOrganizations();
    }

    public synchronized List<Map<String, Object>> getChildOrganizations( String query ) {
        return ejb.getChildOrganizations(query);
    }

    /**
     * Connection strategies and the drink dispenser, monitor, printer and terminal type lists take
     * no arguments and have no query overload. The proxy adds only the lock to each.
     */
    public synchronized List<Map<String, Object>> getConnectionStrategies() {
        return ejb.getConnectionStrategies();
    }

    public synchronized List<Map<String, Object>> getDetailCategories( int parent ) {
        return ejb.getDetailCategories(parent);
    }

    public synchronized List<Map<String, Object>> getDetailCategories( String query, int parent ) {
        return ejb.getDetailCategories(query, parent);
    }

    public synchronized Map<String, Object> getDetailCategory( int nbr ) {
        return ejb.getDetailCategory(nbr);
    }

    /**
     * getDocument and getDocuments(DocumentType) are locked. The other document methods further
     * down, namely deleteDocument, getDocuments with no argument, with a query or with type and
     * query, and the document availability, factory and save methods, are not locked. Of the
     * document calls, only these two wait for other synchronized calls.
     */
    public synchronized Map<String, Object> getDocument( int nbr ) {
        return ejb.getDocument(nbr);
    }

    /**
     * Because getDocuments(String) also exists, a call written as getDocuments(null) does not
     * compile. The caller has to cast, for example (DocumentType) null, and that cast decides
     * which target overload receives the null.
     */
    public synchronized List<Map<String, Object>> getDocuments( DocumentType type ) {
        return ejb.getDocuments(type);
    }

    /**
     * Drink dispensers follow the usual get, list and query shape. The query string is not trimmed
     * or checked here.
     */
    public synchronized Map<String, Object> getDrinkDispenser( int nbr ) {
        return ejb.getDrinkDispenser(nbr);
    }

    public synchronized List<Map<String, Object>> getDrinkDispensers() {
        return ejb.getDrinkDispensers();
    }

    public synchronized List<Map<String, Object>> getDrinkDispensers( String query ) {
        return ejb.getDrinkDispensers(query);
    }

    public synchronized List<Map<String, Object>> getDrinkDispenserTypes() {
        return ejb.getDrinkDispenserTypes();
    }

    public synchronized List<Map<String, Object>> getMonitorTypes() {
        return ejb.getMonitorTypes();
    }

    /**
     * Finance categories are a flat list, while finance types further down are listed per parent.
     * The two are separate target calls, and the proxy does not link them.
     */
    public synchronized List<Map<String, Object>> getFinanceCategories() {
        return ejb.getFinanceCategories();
    }

    public synchronized List<Map<String, Object>> getFinanceCategories( String query ) {
        return ejb.getFinanceCategories(query);
    }

    public synchronized Map<String, Object> getFinanceCategory( int nbr ) {
        return ejb.getFinanceCategory(nbr);
    }

    public synchronized Map<String, Object> getFinanceType( int nbr ) {
        return ejb.getFinanceType(nbr);
    }

    public synchronized List<Map<String, Object>> getFinanceTypes( int parent ) {
        return ejb.getFinanceTypes(parent);
    }

    public synchronized List<Map<String, Object>> getFinanceTypes( String query, int parent ) {
        return ejb.getFinanceTypes(query, parent);
    }

    public synchronized Map<String, Object> getFiscalClass( int nbr ) {
        return ejb.getFiscalClass(nbr);
    }

    public synchronized List<Map<String, Object>> getFiscalClasses() {
        return ejb.getFiscalClasses();
    }

    public synchronized List<Map<String, Object>> getFiscalClasses( String query ) {
        return ejb.getFiscalClasses(query);
    }

    /**
     * Floating guest check numbers are handled as records with their own int key, like any other
     * record type here. The get, list and query calls add nothing beyond the lock.
     */
    public synchronized Map<String, Object> getFloatingGuestCheckNumber( int nbr ) {
        return ejb.getFloatingGuestCheckNumber(nbr);
    }

    public synchronized List<Map<String, Object>> getFloatingGuestCheckNumbers() {
        return ejb.getFloatingGuestCheckNumbers();
    }

    public synchronized List<Map<String, Object>> getFloatingGuestCheckNumbers( String query ) {
        return ejb.getFloatingGuestCheckNumbers(query);
    }

    public synchronized List<Map<String, Object>> getGrossCategories() {
        return ejb.getGrossCategories();
    }

    public synchronized List<Map<String, Object>> getGrossCategories( String query ) {
        return ejb.getGrossCategories(query);
    }

    public synchronized Map<String, Object> getGrossCategory( int nbr ) {
        return ejb.getGrossCategory(nbr);
    }

    /**
     * The ticket comes back as the target's String. The proxy neither stores it nor reuses it for
     * transfer, so a caller has to pass it on itself.
     */
    public synchronized String getHomeTicket() {
        return ejb.getHomeTicket();
    }

    public synchronized Map<String, Object> getMecCode( int nbr ) {
        return ejb.getMecCode(nbr);
    }

    /**
     * Locked, while the query overload getMecCodeOverview(String) near the end is not, so the two
     * forms differ in whether they wait for other synchronized calls on this proxy.
     */
    public synchronized DomainObjectOverview getMecCodeOverview() {
        return ejb.getMecCodeOverview();
    }

    public synchronized List<Map<String, Object>> getMecCodes( int parent ) {
        return ejb.getMecCodes(parent);
    }

    public synchronized List<Map<String, Object>> getMecCodes( String query, int parent ) {
        return ejb.getMecCodes(query, parent);
    }

    public synchronized Map<String, Object> getMenuCard( int nbr ) {
        return ejb.getMenuCard(nbr);
    }

    public synchronized List<Map<String, Object>> getMenuCards() {
        return ejb.getMenuCards();
    }

    public synchronized List<Map<String, Object>> getMenuCards( String query ) {
        return ejb.getMenuCards(query);
    }

    public synchronized Map<String, Object> getNaturalPerson( int nbr ) {
        return ejb.getNaturalPerson(nbr);
    }

    public synchronized List<Map<String, Object>> getNaturalPersons() {
        return ejb.getNaturalPersons();
    }

    public synchronized List<Map<String, Object>> getNaturalPersons( String query ) {
        return ejb.getNaturalPersons(query);
    }

    public synchronized Map<String, Object> getOperationsProfile( int nbr ) {
        return ejb.getOperationsProfile(nbr);
    }

    public synchronized List<Map<String, Object>> getOperationsProfiles() {
        return ejb.getOperationsProfiles();
    }

    public synchronized List<Map<String, Object>> getOperationsProfiles( String query ) {
        return ejb.getOperationsProfiles(query);
    }

    /**
     * The no-argument form and the int form are distinct target calls. The proxy supplies no
     * default key for the no-argument one, so what it returns is decided by the target's own
     * session state.
     */
    public synchronized Map<String, Object> getOrganization() {
        return ejb.getOrganization();
    }

    public synchronized Map<String, Object> getOrganization( int nbr ) {
        return ejb.getOrganization(nbr);
    }

    public synchronized String getOrganizationName() {
        return ejb.getOrganizationName();
    }

    /**
     * Returns a typed Organization instead of a map. Unlike the getOrganization overloads and
     * getOrganizationType around it, it takes no lock.
     */
    public Organization getActualOrganization() {
        return ejb.getActualOrganization();
    }

    public synchronized OrganizationType getOrganizationType() {
        return ejb.getOrganizationType();
    }

    public synchronized Map<String, Object> getPluList( int nbr ) {
        return ejb.getPluList(nbr);
    }

    /**
     * Returns a DomainObjectOverview like the article and mec code overviews, but has no query
     * overload to narrow it.
     */
    public synchronized DomainObjectOverview getPluListOverview() {
        return ejb.getPluListOverview();
    }

    public synchronized List<Map<String, Object>> getPluLists() {
        return ejb.getPluLists();
    }

    public synchronized List<Map<String, Object>> getPluLists( String query ) {
        return ejb.getPluLists(query);
    }

    /**
     * getPriceLevelNames is locked, while getPriceLevels and getPriceLevelSequence further down
     * are not. A thread reading names waits for other locked calls, but one reading levels does
     * not.
     */
    public synchronized List<Map<String, Object>> getPriceLevelNames() {
        return ejb.getPriceLevelNames();
    }

    public synchronized Map<String, Object> getPrinter( int nbr ) {
        return ejb.getPrinter(nbr);
    }

    public synchronized List<Map<String, Object>> getPrinters() {
        return ejb.getPrinters();
    }

    /**
     * The business date arrives as a String and is neither parsed nor formatted here, whereas
     * getBusinessDate just below returns a java.util.Date reference from the target.
     */
    public synchronized List<Map<String, Object>> getPrintersWithStati( String businessdate ) {
        return ejb.getPrintersWithStati(businessdate);
    }

    public synchronized Date getBusinessDate() {
        return ejb.getBusinessDate();
    }

    public synchronized List<Map<String, Object>> getPrinters( String query ) {
        return ejb.getPrinters(query);
    }

    public synchronized List<Map<String, Object>> getPrinterTypes() {
        return ejb.getPrinterTypes();
    }

    public synchronized Map<String, Object> getReport( int nbr ) {
        return ejb.getReport(nbr);
    }

    public synchronized List<Map<String, Object>> getReports() {
        return ejb.getReports();
    }

    public synchronized List<Map<String, Object>> getReports( String query ) {
        return ejb.getReports(query);
    }

    public synchronized Map<String, Object> getSite( int nbr ) {
        return ejb.getSite(nbr);
    }

    public synchronized List<Map<String, Object>> getSites() {
        return ejb.getSites();
    }

    public synchronized List<Map<String, Object>> getSites( String query ) {
        return ejb.getSites(query);
    }

    /**
     * Locked like getPriceLevelNames above. The matching getSortOrders and getSortOrderSequence
     * further down take no lock.
     */
    public synchronized List<Map<String, Object>> getSortOrderNames() {
        return ejb.getSortOrderNames();
    }

    public synchronized Map<String, Object> getTerminal( int nbr ) {
        return ejb.getTerminal(nbr);
    }

    public synchronized List<Map<String, Object>> getTerminals() {
        return ejb.getTerminals();
    }

    public synchronized List<Map<String, Object>> getTerminals( String query ) {
        return ejb.getTerminals(query);
    }

    public synchronized List<Map<String, Object>> getTerminalTypes() {
        return ejb.getTerminalTypes();
    }

    /**
     * Returns the target's String as it is. The proxy caches no user name, so each call asks the
     * target again.
     */
    public synchronized String getUserName() {
        return ejb.getUserName();
    }

    public synchronized Map<String, Object> getVat( int nbr ) {
        return ejb.getVat(nbr);
    }

    public synchronized List<Map<String, Object>> getVats() {
        return ejb.getVats();
    }

    public synchronized List<Map<String, Object>> getVats( String query ) {
        return ejb.getVats(query);
    }

    public synchronized Map<String, Object> getVirtualDocument( int nbr ) {
        return ejb.getVirtualDocument(nbr);
    }

    public synchronized List<Map<String, Object>> getVirtualDocuments() {
        return ejb.getVirtualDocuments();
    }

    /**
     * Because both getVirtualDocuments(DocumentType) and getVirtualDocuments(String) exist,
     * getVirtualDocuments(null) does not compile. The caller has to write, for example, (String)
     * null, and that cast picks the target overload.
     */
    public synchronized List<Map<String, Object>> getVirtualDocuments( DocumentType type, String query ) {
        return ejb.getVirtualDocuments(type, query);
    }

    public synchronized List<Map<String, Object>> getVirtualDocuments( DocumentType type ) {
        return ejb.getVirtualDocuments(type);
    }

    public synchronized List<Map<String, Object>> getVirtualDocuments( String query ) {
        return ejb.getVirtualDocuments(query);
    }

    public synchronized Map<String, Object> getWaiter( int nbr ) {
        return ejb.getWaiter(nbr);
    }

    public synchronized Map<String, Object> getWaiterRole( int nbr ) {
        return ejb.getWaiterRole(nbr);
    }

    public synchronized List<Map<String, Object>> getWaiterRoles() {
        return ejb.getWaiterRoles();
    }

    public synchronized List<Map<String, Object>> getWaiterRoles( String query ) {
        return ejb.getWaiterRoles(query);
    }

    public synchronized List<Map<String, Object>> getWaiters() {
        return ejb.getWaiters();
    }

    public synchronized List<Map<String, Object>> getWaiters( String query ) {
        return ejb.getWaiters(query);
    }

    /**
     * Name checks take a candidate name and the caller's own record number and return the target's
     * boolean. Number checks take one int and return an int. The proxy interprets neither result,
     * so whatever the int encodes is exactly what the target returned.
     */
    public synchronized boolean isAcfNameAvailable( String name, int myNbr ) {
        return ejb.isAcfNameAvailable(name, myNbr);
    }

    public synchronized int isAcfNumberAvailable( int number ) {
        return ejb.isAcfNumberAvailable(number);
    }

    /**
     * Locked like the rest, so a liveness probe from a second thread returns only after any locked
     * call already running on this proxy, such as a long getArticles, has finished.
     */
    public synchronized boolean isAlive() {
        return ejb.isAlive();
    }

    public synchronized boolean isArticleNameAvailable( String name, int nbr ) {
        return ejb.isArticleNameAvailable(name, nbr);
    }

    /**
     * The flag goes through with the number unchanged. Among the number checks here, this is the
     * only one with a second argument.
     */
    public synchronized int isArticleNumberAvailable( int number, boolean getNextProposeNumber ) {
        return ejb.isArticleNumberAvailable(number, getNextProposeNumber);
    }

    public synchronized boolean isCancellationReasonNameAvailable( String name, int nbr ) {
        return ejb.isCancellationReasonNameAvailable(name, nbr);
    }

    public synchronized int isCancellationReasonNumberAvailable( int nbr ) {
        return ejb.isCancellationReasonNumberAvailable(nbr);
    }

    public synchronized boolean isCategoryNameAvailable( String categoryName, int nbr ) {
        return ejb.isCategoryNameAvailable(categoryName, nbr);
    }

    public synchronized int isCategoryNumberAvailable( int categoryNumber ) {
        return ejb.isCategoryNumberAvailable(categoryNumber);
    }

    public synchronized boolean isDetailCategoryNameAvailable( String detailcategoryName, int nbr ) {
        return ejb.isDetailCategoryNameAvailable(detailcategoryName, nbr);
    }

    public synchronized int isDetailCategoryNumberAvailable( int detailcategoryNumber ) {
        return ejb.isDetailCategoryNumberAvailable(detailcategoryNumber);
    }

    public synchronized boolean isDrinkDispenserNameAvailable( String name, int myNbr ) {
        return ejb.isDrinkDispenserNameAvailable(name, myNbr);
    }

    public synchronized int isDrinkDispenserNumberAvailable( int number ) {
        return ejb.isDrinkDispenserNumberAvailable(number);
    }

    public synchronized boolean isFinanceCategoryNameAvailable( String financecategoryName, int nbr ) {
        return ejb.isFinanceCategoryNameAvailable(financecategoryName, nbr);
    }

    public synchronized int isFinanceCategoryNumberAvailable( int financecategoryNumber ) {
        return ejb.isFinanceCategoryNumberAvailable(financecategoryNumber);
    }

    public synchronized boolean isFinanceTypeNameAvailable( String financetypeName, int nbr ) {
        return ejb.isFinanceTypeNameAvailable(financetypeName, nbr);
    }

    public synchronized int isFinanceTypeNumberAvailable( int financetypeNumber ) {
        return ejb.isFinanceTypeNumberAvailable(financetypeNumber);
    }

    public synchronized boolean isFiscalClassNameAvailable( String fiscalclassName, int nbr ) {
        return ejb.isFiscalClassNameAvailable(fiscalclassName, nbr);
    }

    public synchronized int isFiscalClassNumberAvailable( int fiscalclassNumber ) {
        return ejb.isFiscalClassNumberAvailable(fiscalclassNumber);
    }

    /**
     * Here the number check comes before the name check, the reverse of most pairs. Each is an
     * independent target call, so the order in this class has no effect on behaviour.
     */
    public synchronized int isFloatingGuestCheckNumberAvailable( int nbr ) {
        return ejb.isFloatingGuestCheckNumberAvailable(nbr);
    }

    public synchronized boolean isFloatingGuestCheckNumberNameAvailable( String name, int nbr ) {
        return ejb.isFloatingGuestCheckNumberNameAvailable(name, nbr);
    }

    /**
     * Takes only the user name, with no record number to exclude, unlike the per-record name
     * checks around it.
     */
    public synchronized boolean isGlobalUserNameAvailable( String username ) {
        return ejb.isGlobalUserNameAvailable(username);
    }

    public synchronized boolean isGrossCategoryNameAvailable( String grosscategoryName, int nbr ) {
        return ejb.isGrossCategoryNameAvailable(grosscategoryName, nbr);
    }

    public synchronized int isGrossCategoryNumberAvailable( int grosscategoryNumber ) {
        return ejb.isGrossCategoryNumberAvailable(grosscategoryNumber);
    }

    /**
     * The login state is whatever the target reports; the proxy keeps no flag of its own that
     * could disagree with it.
     */
    public synchronized boolean isLoggedIn() {
        return ejb.isLoggedIn();
    }

    public synchronized boolean isMecCodeNameAvailable( String meccodeName, int nbr ) {
        return ejb.isMecCodeNameAvailable(meccodeName, nbr);
    }

    public synchronized int isMecCodeNumberAvailable( int meccodeNumber ) {
        return ejb.isMecCodeNumberAvailable(meccodeNumber);
    }

    public synchronized boolean isMenuCardNameAvailable( String menucodeName, int nbr ) {
        return ejb.isMenuCardNameAvailable(menucodeName, nbr);
    }

    public synchronized int isMenuCardNumberAvailable( int menucardNumber ) {
        return ejb.isMenuCardNumberAvailable(menucardNumber);
    }

    public synchronized boolean isNaturalPersonNameAvailable( String name, int myNbr ) {
        return ejb.isNaturalPersonNameAvailable(name, myNbr);
    }

    public synchronized int isNaturalPersonNumberAvailable( int number ) {
        return ejb.isNaturalPersonNumberAvailable(number);
    }

    /**
     * PIN checks, this one and the unlocked isTerminalPinAvailable further down, take just the
     * string. The proxy does not trim, store or log it.
     */
    public synchronized boolean isNaturalPersonPinAvailable( String pin ) {
        return ejb.isNaturalPersonPinAvailable(pin);
    }

    public synchronized boolean isOperationsProfileNameAvailable( String name, int myNbr ) {
        return ejb.isOperationsProfileNameAvailable(name, myNbr);
    }

    public synchronized int isOperationsProfileNumberAvailable( int number ) {
        return ejb.isOperationsProfileNumberAvailable(number);
    }

    /**
     * Organizations have two int checks, by id here and by number below. Each goes to its own
     * target method, and the proxy never substitutes one for the other.
     */
    public synchronized int isOrganizationIdAvailable( int number ) {
        return ejb.isOrganizationIdAvailable(number);
    }

    public synchronized boolean isOrganizationNameAvailable( String name, int myNbr ) {
        return ejb.isOrganizationNameAvailable(name, myNbr);
    }

    public synchronized int isOrganizationNumberAvailable( int number ) {
        return ejb.isOrganizationNumberAvailable(number);
    }

    public synchronized int isPluListAvailable( int pluList ) {
        return ejb.isPluListAvailable(pluList);
    }

    public synchronized boolean isPluListNameAvailable( String pluListName, int nbr ) {
        return ejb.isPluListNameAvailable(pluListName, nbr);
    }

    public synchronized boolean isPrinterNameAvailable( String name, int myNbr ) {
        return ejb.isPrinterNameAvailable(name, myNbr);
    }

    public synchronized int isPrinterNumberAvailable( int number ) {
        return ejb.isPrinterNumberAvailable(number);
    }

    public synchronized boolean isReportNameAvailable( String name, int nbr ) {
        return ejb.isReportNameAvailable(name, nbr);
    }

    public synchronized int isReportNumberAvailable( int nbr ) {
        return ejb.isReportNumberAvailable(nbr);
    }

    public synchronized boolean isSiteNameAvailable( String menucodeName, int nbr ) {
        return ejb.isSiteNameAvailable(menucodeName, nbr);
    }

    public synchronized int isSiteNumberAvailable( int siteNumber ) {
        return ejb.isSiteNumberAvailable(siteNumber);
    }

    public synchronized boolean isTerminalNameAvailable( String name, int myNbr ) {
        return ejb.isTerminalNameAvailable(name, myNbr);
    }

    public synchronized int isTerminalNumberAvailable( int number ) {
        return ejb.isTerminalNumberAvailable(number);
    }

    /**
     * Unlike the name and number checks next to it, this serial number check is not synchronized,
     * so it can run while another thread holds the proxy lock.
     */
    public boolean isTerminalSerialNumberAvailable( String sno, int myNbr ) {
        return ejb.isTerminalSerialNumberAvailable(sno, myNbr);
    }

    public synchronized boolean isVatNameAvailable( String vatName, int nbr ) {
        return ejb.isVatNameAvailable(vatName, nbr);
    }

    public synchronized int isVatNumberAvailable( int vatNumber ) {
        return ejb.isVatNumberAvailable(vatNumber);
    }

    public synchronized boolean isVirtualDocumentNameAvailable( String name, int nbr ) {
        return ejb.isVirtualDocumentNameAvailable(name, nbr);
    }

    public synchronized int isVirtualDocumentNumberAvailable( int nbr ) {
        return ejb.isVirtualDocumentNumberAvailable(nbr);
    }

    public synchronized boolean isWaiterNameAvailable( String name, int myNbr ) {
        return ejb.isWaiterNameAvailable(name, myNbr);
    }

    public synchronized int isWaiterNumberAvailable( int number ) {
        return ejb.isWaiterNumberAvailable(number);
    }

    public synchronized boolean isWaiterRoleNameAvailable( String name, int myNbr ) {
        return ejb.isWaiterRoleNameAvailable(name, myNbr);
    }

    public synchronized int isWaiterRoleNumberAvailable( int number ) {
        return ejb.isWaiterRoleNumberAvailable(number);
    }

    /**
     * Two login overloads, one by organization id and one by user name and password. Both are
     * locked, so two threads cannot have logins in flight on the same proxy at once, and both
     * return the target's OrganizationType unchanged.
     */
    public synchronized OrganizationType login( int orgId ) {
        return ejb.login(orgId);
    }

    /**
     * The password string passes straight to the target. The proxy keeps no copy and writes
     * nothing about it.
     */
    public synchronized OrganizationType login( String username, String password ) {
        return ejb.login(username, password);
    }

    /**
     * Logout is locked like login and close. The proxy clears nothing of its own, since it holds
     * nothing but the target reference.
     */
    public synchronized boolean logout() {
        return ejb.logout();
    }

    /**
     * The makeNew methods return whatever map the target builds for a fresh record. Nothing is
     * kept on the proxy, so a later save has to be handed that map explicitly.
     */
    public synchronized Map<String, Object> makeNewAcf() {
        return ejb.makeNewAcf();
    }

    /**
     * The only factory in the class that takes arguments: parent menu card first, then parent
     * site, both forwarded unchanged.
     */
    public synchronized Map<String, Object> makeNewArticle( int parentMenuCard, int parentSite ) {
        return ejb.makeNewArticle(parentMenuCard, parentSite);
    }

    public synchronized Map<String, Object> makeNewCancellationReason() {
        return ejb.makeNewCancellationReason();
    }

    public synchronized Map<String, Object> makeNewCategory() {
        return ejb.makeNewCategory();
    }

    public synchronized Map<String, Object> makeNewDetailCategory() {
        return ejb.makeNewDetailCategory();
    }

    public synchronized Map<String, Object> makeNewDrinkDispenser() {
        return ejb.makeNewDrinkDispenser();
    }

    public synchronized Map<String, Object> makeNewFinanceCategory() {
        return ejb.makeNewFinanceCategory();
    }

    public synchronized Map<String, Object> makeNewFinanceType() {
        return ejb.makeNewFinanceType();
    }

    public synchronized Map<String, Object> makeNewFiscalClass() {
        return ejb.makeNewFiscalClass();
    }

    public synchronized Map<String, Object> makeNewFloatingGuestCheckNumber() {
        return ejb.makeNewFloatingGuestCheckNumber();
    }

    public synchronized Map<String, Object> makeNewGrossCategory() {
        return ejb.makeNewGrossCategory();
    }

    public synchronized Map<String, Object> makeNewMecCode() {
        return ejb.makeNewMecCode();
    }

    public synchronized Map<String, Object> makeNewMenuCard() {
        return ejb.makeNewMenuCard();
    }

    public synchronized Map<String, Object> makeNewNaturalPerson() {
        return ejb.makeNewNaturalPerson();
    }

    public synchronized Map<String, Object> makeNewOperationsProfile() {
        return ejb.makeNewOperationsProfile();
    }

    public synchronized Map<String, Object> makeNewOrganization() {
        return ejb.makeNewOrganization();
    }

    public synchronized Map<String, Object> makeNewPluList() {
        return ejb.makeNewPluList();
    }

    public synchronized Map<String, Object> makeNewPrinter() {
        return ejb.makeNewPrinter();
    }

    public synchronized Map<String, Object> makeNewReport() {
        return ejb.makeNewReport();
    }

    public synchronized Map<String, Object> makeNewSite() {
        return ejb.makeNewSite();
    }

    public synchronized Map<String, Object> makeNewTerminal() {
        return ejb.makeNewTerminal();
    }

    public synchronized Map<String, Object> makeNewVat() {
        return ejb.makeNewVat();
    }

    public synchronized Map<String, Object> makeNewVirtualDocument() {
        return ejb.makeNewVirtualDocument();
    }

    public synchronized Map<String, Object> makeNewWaiter() {
        return ejb.makeNewWaiter();
    }

    public synchronized Map<String, Object> makeNewWaiterRole() {
        return ejb.makeNewWaiterRole();
    }

    /**
     * Each save passes the caller's map reference to the target and returns the target's map. The
     * proxy neither merges nor compares the two, so a caller that needs what the target produced
     * reads it from the return value.
     */
    public synchronized Map<String, Object> saveAcf( Map<String, Object> terminal ) {
        return ejb.saveAcf(terminal);
    }

    public synchronized Map<String, Object> saveArticle( Map<String, Object> article ) {
        return ejb.saveArticle(article);
    }

    public synchronized Map<String, Object> saveCancellationReason( Map<String, Object> cancellationreason ) {
        return ejb.saveCancellationReason(cancellationreason);
    }

    public synchronized Map<String, Object> saveCategory( Map<String, Object> category ) {
        return ejb.saveCategory(category);
    }

    public synchronized Map<String, Object> saveDetailCategory( Map<String, Object> detailcategory ) {
        return ejb.saveDetailCategory(detailcategory);
    }

    public synchronized Map<String, Object> saveDrinkDispenser( Map<String, Object> terminal ) {
        return ejb.saveDrinkDispenser(terminal);
    }

    public synchronized Map<String, Object> saveFinanceCategory( Map<String, Object> financecategory ) {
        return ejb.saveFinanceCategory(financecategory);
    }

    public synchronized Map<String, Object> saveFinanceType( Map<String, Object> financetype ) {
        return ejb.saveFinanceType(financetype);
    }

    public synchronized Map<String, Object> saveFiscalClass( Map<String, Object> fiscalclass ) {
        return ejb.saveFiscalClass(fiscalclass);
    }

    public synchronized Map<String, Object> saveFloatingGuestCheckNumber( Map<String, Object> floatingguestcheck ) {
        return ejb.saveFloatingGuestCheckNumber(floatingguestcheck);
    }

    public synchronized Map<String, Object> saveGrossCategory( Map<String, Object> grosscategory ) {
        return ejb.saveGrossCategory(grosscategory);
    }

    public synchronized Map<String, Object> saveMecCode( Map<String, Object> meccode ) {
        return ejb.saveMecCode(meccode);
    }

    public synchronized Map<String, Object> saveMenuCard( Map<String, Object> menucard ) {
        return ejb.saveMenuCard(menucard);
    }

    public synchronized Map<String, Object> saveNaturalPerson( Map<String, Object> person ) {
        return ejb.saveNaturalPerson(person);
    }

    public synchronized Map<String, Object> saveOperationsProfile( Map<String, Object> profile ) {
        return ejb.saveOperationsProfile(profile);
    }

    public synchronized Map<String, Object> saveOrganization( Map<String, Object> organization ) {
        return ejb.saveOrganization(organization);
    }

    public synchronized Map<String, Object> savePluList( Map<String, Object> pluList ) {
        return ejb.savePluList(pluList);
    }

    public synchronized Map<String, Object> savePrinter( Map<String, Object> terminal ) {
        return ejb.savePrinter(terminal);
    }

    public synchronized Map<String, Object> saveReport( Map<String, Object> report ) {
        return ejb.saveReport(report);
    }

    public synchronized Map<String, Object> saveSite( Map<String, Object> site ) {
        return ejb.saveSite(site);
    }

    public synchronized Map<String, Object> saveTerminal( Map<String, Object> terminal ) {
        return ejb.saveTerminal(terminal);
    }

    public synchronized Map<String, Object> saveVat( Map<String, Object> vat ) {
        return ejb.saveVat(vat);
    }

    public synchronized Map<String, Object> saveVirtualDocument( Map<String, Object> vdoc ) {
        return ejb.saveVirtualDocument(vdoc);
    }

    public synchronized Map<String, Object> saveWaiter( Map<String, Object> waiter ) {
        return ejb.saveWaiter(waiter);
    }

    public synchronized Map<String, Object> saveWaiterRole( Map<String, Object> waiterrole ) {
        return ejb.saveWaiterRole(waiterrole);
    }

    /**
     * Among the locked methods this is the only void one. A failure can reach the caller only as
     * an exception thrown by the target, which propagates through the proxy unchanged.
     */
    public synchronized void stopAcf( int nbr ) {
        ejb.stopAcf(nbr);
    }

    /**
     * Like both login overloads, returns the target's OrganizationType as it is. The ticket string
     * is not inspected, so null reaches the target unchanged.
     */
    public synchronized OrganizationType transfer( String ticket ) {
        return ejb.transfer(ticket);
    }

    /**
     * No method from here to the end of the class is synchronized. These calls neither take nor
     * wait for the proxy lock, so a thread in saveDocument can overlap another in saveArticle on
     * the same proxy.
     */
    public boolean deleteDocument( int nbr ) {
        return ejb.deleteDocument(nbr);
    }

    /**
     * Sections are looked up by DocumentType alone. A null type is forwarded, with no fallback to
     * a default type.
     */
    public List<Map<String, Object>> getSections( DocumentType docType ) {
        return ejb.getSections(docType);
    }

    public List<Map<String, Object>> getDocuments() {
        return ejb.getDocuments();
    }

    public List<Map<String, Object>> getDocuments(DocumentType type, String query) {
        return ejb.getDocuments(type, query);

    }

    /**
     * With both getDocuments(String) and getDocuments(DocumentType) declared, a null query needs a
     * cast at the call site, as noted for the locked overload above.
     */
    public List<Map<String, Object>> getDocuments(String query) {
        return ejb.getDocuments(query);
    }

    public boolean isDocumentNameAvailable( String name, int nbr ) {
        return ejb.isDocumentNameAvailable(name, nbr);
    }

    public int isDocumentNumberAvailable( int nbr ) {
        return ejb.isDocumentNumberAvailable(nbr);
    }

    public Map<String, Object> makeNewDocument() {
        return ejb.makeNewDocument();
    }

    public Map<String, Object> saveDocument( Map<String, Object> vdoc ) {
        return ejb.saveDocument(vdoc);
    }

    /**
     * Waiter teams follow the full record cycle used throughout: delete, get, list, query list,
     * name and number checks, factory and save, each a single forwarded call.
     */
    public boolean deleteWaiterTeam( int nbr ) {
        return ejb.deleteWaiterTeam(nbr);
    }

    public Map<String, Object> getWaiterTeam( int nbr ) {
        return ejb.getWaiterTeam(nbr);
    }

    public List<Map<String, Object>> getWaiterTeams() {
        return ejb.getWaiterTeams();
    }

    public List<Map<String, Object>> getWaiterTeams( String query ) {
        return ejb.getWaiterTeams(query);
    }

    public boolean isWaiterTeamNameAvailable( String name, int nbr ) {
        return ejb.isWaiterTeamNameAvailable(name, nbr);
    }

    public int isWaiterTeamNumberAvailable( int nbr ) {
        return ejb.isWaiterTeamNumberAvailable(nbr);
    }

    public Map<String, Object> makeNewWaiterTeam() {
        return ejb.makeNewWaiterTeam();
    }

    public Map<String, Object> saveWaiterTeam( Map<String, Object> team ) {
        return ejb.saveWaiterTeam(team);
    }

    public boolean isTerminalPinAvailable( String pin ) {
        return ejb.isTerminalPinAvailable(pin);
    }

    /**
     * The four price methods take one key and a list of article numbers and return nothing. An
     * empty or null list is forwarded as it is; the proxy neither iterates over it nor validates
     * it.
     */
    public void addPricesForMenuCard(int menuCard, List<Integer> articleList) {
        ejb.addPricesForMenuCard(menuCard, articleList);
    }

    public void removePricesForMenuCard(int menuCard, List<Integer> articleList) {
        ejb.removePricesForMenuCard(menuCard, articleList);
    }

    /**
     * The site variants mirror the menu card ones, with a site key in place of the menu card key.
     */
    public void addPricesForSite(int site, List<Integer> articleList) {
        ejb.addPricesForSite(site, articleList);
    }

    public void removePricesForSite(int site, List<Integer> articleList) {
        ejb.removePricesForSite(site, articleList);
    }

    /**
     * Financial service providers use the same eight-call shape as waiter teams, with the provider
     * map passed by reference into saveFinancialServiceProvider.
     */
    public boolean deleteFinancialServiceProvider( int nbr ) {
        return ejb.deleteFinancialServiceProvider(nbr);
    }

    public Map<String, Object> getFinancialServiceProvider( int nbr ) {
        return ejb.getFinancialServiceProvider(nbr);
    }

    public List<Map<String, Object>> getFinancialServiceProviders() {
        return ejb.getFinancialServiceProviders();
    }

    public List<Map<String, Object>> getFinancialServiceProviders( String query ) {
        return ejb.getFinancialServiceProviders(query);
    }

    public boolean isFinancialServiceProviderNameAvailable( String name, int nbr ) {
        return ejb.isFinancialServiceProviderNameAvailable(name, nbr);
    }

    public int isFinancialServiceProviderNumberAvailable( int nbr ) {
        return ejb.isFinancialServiceProviderNumberAvailable(nbr);
    }

    public Map<String, Object> makeNewFinancialServiceProvider() {
        return ejb.makeNewFinancialServiceProvider();
    }

    public Map<String, Object> saveFinancialServiceProvider( Map<String, Object> provider ) {
        return ejb.saveFinancialServiceProvider(provider);
    }

    /**
     * Price formulas follow the same shape. The formula content travels inside the map and is not
     * examined here.
     */
    public boolean deletePriceFormula( int nbr ) {
        return ejb.deletePriceFormula(nbr);
    }

    public Map<String, Object> getPriceFormula( int nbr ) {
        return ejb.getPriceFormula(nbr);
    }

    public List<Map<String, Object>> getPriceFormulas() {
        return ejb.getPriceFormulas();
    }


    public List<Map<String, Object>> getPriceFormulas( String query ) {
        return ejb.getPriceFormulas(query);
    }

    public boolean isPriceFormulaNameAvailable( String name, int nbr ) {
        return ejb.isPriceFormulaNameAvailable(name, nbr);
    }

    public int isPriceFormulaNumberAvailable( int number ) {
        return ejb.isPriceFormulaNumberAvailable(number);
    }

    public Map<String, Object> makeNewPriceFormula() {
        return ejb.makeNewPriceFormula();
    }

    public Map<String, Object> savePriceFormula( Map<String, Object> priceFormula ) {
        return ejb.savePriceFormula(priceFormula);
    }

    /**
     * Price levels and sort orders are handled in parallel pairs through setSortOrderSequence.
     * Each call goes to its own target method, and none of them takes the lock.
     */
    public boolean deletePriceLevel( int nbr ) {
        return ejb.deletePriceLevel(nbr);
    }

    public boolean deleteSortOrder( int nbr ) {
        return ejb.deleteSortOrder(nbr);
    }

    public Map<String, Object> getPriceLevel( int nbr ) {
        return ejb.getPriceLevel(nbr);
    }

    public List<Map<String, Object>> getPriceLevels() {
        return ejb.getPriceLevels();
    }

    public List<Map<String, Object>> getPriceLevels( String query ) {
        return ejb.getPriceLevels(query);
    }

    public Map<String, Object> getSortOrder( int nbr ) {
        return ejb.getSortOrder(nbr);
    }

    public List<Map<String, Object>> getSortOrders() {
        return ejb.getSortOrders();
    }

    public List<Map<String, Object>> getSortOrders( String query ) {
        return ejb.getSortOrders(query);
    }

    public boolean isPriceLevelNameAvailable( String name, int nbr ) {
        return ejb.isPriceLevelNameAvailable(name, nbr);
    }

    public int isPriceLevelNumberAvailable( int number ) {
        return ejb.isPriceLevelNumberAvailable(number);
    }

    public boolean isSortOrderNameAvailable( String name, int nbr ) {
        return ejb.isSortOrderNameAvailable(name, nbr);
    }

    public int isSortOrderNumberAvailable( int number ) {
        return ejb.isSortOrderNumberAvailable(number);
    }

    public Map<String, Object> makeNewPriceLevel() {
        return ejb.makeNewPriceLevel();
    }

    public Map<String, Object> makeNewSortOrder() {
        return ejb.makeNewSortOrder();
    }

    public Map<String, Object> savePriceLevel( Map<String, Object> map ) {
        return ejb.savePriceLevel(map);
    }

    public Map<String, Object> saveSortOrder( Map<String, Object> map ) {
        return ejb.saveSortOrder(map);

    }

    /**
     * Sequence getters return ordered lists, and the setters pass such a list back and return the
     * target's boolean. A get followed by a set is two separate unlocked calls, so another thread
     * can call the same setter between them. For example, A reads the sequence, B sets a new one,
     * and then A's set replaces B's.
     */
    public List<Map<String, Object>> getPriceLevelSequence() {
        return ejb.getPriceLevelSequence();
    }

    public List<Map<String, Object>> getSortOrderSequence() {
        return ejb.getSortOrderSequence();

    }

    public boolean setPriceLevelSequence( List<Map<String, Object>> sequence ) {
        return ejb.setPriceLevelSequence(sequence);
    }

    public boolean setSortOrderSequence( List<Map<String, Object>> sequence ) {
        return ejb.setSortOrderSequence(sequence);
    }

    /**
     * Waiter team roles use the same eight-call shape as waiter teams, as a separate record type
     * with its own keys.
     */
    public boolean deleteWaiterTeamRole( int nbr ) {
        return ejb.deleteWaiterTeamRole(nbr);
    }

    public Map<String, Object> getWaiterTeamRole( int nbr ) {
        return ejb.getWaiterTeamRole(nbr);
    }

    public List<Map<String, Object>> getWaiterTeamRoles() {
        return ejb.getWaiterTeamRoles();
    }

    public List<Map<String, Object>> getWaiterTeamRoles( String query ) {
        return ejb.getWaiterTeamRoles(query);
    }

    public boolean isWaiterTeamRoleNameAvailable( String name, int nbr ) {
        return ejb.isWaiterTeamRoleNameAvailable(name, nbr);
    }

    public int isWaiterTeamRoleNumberAvailable( int number ) {
        return ejb.isWaiterTeamRoleNumberAvailable(number);
    }

    public Map<String, Object> makeNewWaiterTeamRole() {
        return ejb.makeNewWaiterTeamRole();
    }

    public Map<String, Object> saveWaiterTeamRole( Map<String, Object> map ) {
        return ejb.saveWaiterTeamRole(map);
    }

    /**
     * Electronic payment terminals follow the same eight-call cycle. Their maps are passed through
     * without inspection.
     */
    public boolean deleteElectronicPaymentTerminal( int nbr ) {
        return ejb.deleteElectronicPaymentTerminal(nbr);
    }

    public Map<String, Object> getElectronicPaymentTerminal( int nbr ) {
        return ejb.getElectronicPaymentTerminal(nbr);
    }

    public List<Map<String, Object>> getElectronicPaymentTerminals() {
        return ejb.getElectronicPaymentTerminals();
    }

    public List<Map<String, Object>> getElectronicPaymentTerminals( String query ) {
        return ejb.getElectronicPaymentTerminals(query);
    }

    public boolean isElectronicPaymentTerminalNameAvailable( String name, int nbr ) {
        return ejb.isElectronicPaymentTerminalNameAvailable(name, nbr);
    }

    public int isElectronicPaymentTerminalNumberAvailable( int number ) {
        return ejb.isElectronicPaymentTerminalNumberAvailable(number);
    }

    public Map<String, Object> makeNewElectronicPaymentTerminal() {
        return ejb.makeNewElectronicPaymentTerminal();
    }

    public Map<String, Object> saveElectronicPaymentTerminal( Map<String, Object> map ) {
        return ejb.saveElectronicPaymentTerminal(map);
    }

    /**
     * getCourseCompilations takes a key and returns a list. saveCourseCompilations below takes one
     * map yet also returns a list, and the proxy keeps both shapes exactly as the interface
     * declares them.
     */
    public List<Map<String, Object>> getCourseCompilations( int nbr ) {
        return ejb.getCourseCompilations(nbr);
    }

    public List<Map<String, Object>> saveCourseCompilations( Map<String, Object> map ) {
        return ejb.saveCourseCompilations(map);
    }

    /**
     * Software interfaces follow the usual eight-call cycle.
     */
    public boolean deleteSoftwareInterface( int nbr ) {
        return ejb.deleteSoftwareInterface(nbr);
    }

    public Map<String, Object> getSoftwareInterface( int nbr ) {
        return ejb.getSoftwareInterface(nbr);
    }

    public List<Map<String, Object>> getSoftwareInterfaces() {
        return ejb.getSoftwareInterfaces();
    }

    public List<Map<String, Object>> getSoftwareInterfaces( String query ) {
        return ejb.getSoftwareInterfaces(query);
    }

    public boolean isSoftwareInterfaceNameAvailable( String name, int nbr ) {
        return ejb.isSoftwareInterfaceNameAvailable(name, nbr);
    }

    public int isSoftwareInterfaceNumberAvailable( int number ) {
        return ejb.isSoftwareInterfaceNumberAvailable(number);
    }

    public Map<String, Object> makeNewSoftwareInterface() {
        return ejb.makeNewSoftwareInterface();
    }

    public Map<String, Object> saveSoftwareInterface( Map<String, Object> map ) {
        return ejb.saveSoftwareInterface(map);
    }

    public List<Map<String, Object>> getTimeRules() {
        return ejb.getTimeRules();
    }

    /**
     * Takes a map, not a list, and returns a boolean rather than a saved map, unlike most save
     * methods here.
     */
    public boolean saveTimeRules( Map<String, Object> list ) {
        return ejb.saveTimeRules(list);
    }

    /**
     * Stock data comes in four record kinds. Super stock groups and stock article units are flat
     * lists, while stock groups and stock articles are listed per parent int.
     */
    public boolean deleteStockArticle( int nbr ) {
        return ejb.deleteStockArticle(nbr);
    }

    public boolean deleteStockArticleUnit( int nbr ) {
        return ejb.deleteStockArticleUnit(nbr);
    }

    public boolean deleteStockGroup( int nbr ) {
        return ejb.deleteStockGroup(nbr);
    }

    public boolean deleteSuperStockGroup( int nbr ) {
        return ejb.deleteSuperStockGroup(nbr);
    }

    public Map<String, Object> getStockArticle( int nbr ) {
        return ejb.getStockArticle(nbr);
    }

    public List<Map<String, Object>> getStockArticles( int parent ) {
        return ejb.getStockArticles(parent);
    }

    public List<Map<String, Object>> getStockArticles( String query, int parent ) {
        return ejb.getStockArticles(query, parent);
    }

    public Map<String, Object> getStockArticleUnit( int nbr ) {
        return ejb.getStockArticleUnit(nbr);
    }

    public List<Map<String, Object>> getStockArticleUnits() {
        return ejb.getStockArticleUnits();
    }

    public List<Map<String, Object>> getStockArticleUnits( String query ) {
        return ejb.getStockArticleUnits(query);
    }

    public Map<String, Object> getStockGroup( int nbr ) {
        return ejb.getStockGroup(nbr);
    }

    public List<Map<String, Object>> getStockGroups( int parent ) {
        return ejb.getStockGroups(parent);
    }

    public List<Map<String, Object>> getStockGroups( String query, int parent ) {
        return ejb.getStockGroups(query, parent);
    }

    public Map<String, Object> getSuperStockGroup( int nbr ) {
        return ejb.getSuperStockGroup(nbr);
    }

    public List<Map<String, Object>> getSuperStockGroups() {
        return ejb.getSuperStockGroups();
    }

    public List<Map<String, Object>> getSuperStockGroups( String query ) {
        return ejb.getSuperStockGroups(query);
    }

    public boolean isStockArticleNameAvailable( String name, int nbr ) {
        return ejb.isStockArticleNameAvailable(name, nbr);
    }

    public int isStockArticleNumberAvailable( int number ) {
        return ejb.isStockArticleNumberAvailable(number);
    }

    public boolean isStockArticleUnitNameAvailable( String name, int nbr ) {
        return ejb.isStockArticleUnitNameAvailable(name, nbr);
    }

    public int isStockArticleUnitNumberAvailable( int number ) {
        return ejb.isStockArticleUnitNumberAvailable(number);
    }

    public boolean isStockGroupNameAvailable( String name, int nbr ) {
        return ejb.isStockGroupNameAvailable(name, nbr);
    }

    public int isStockGroupNumberAvailable( int number ) {
        return ejb.isStockGroupNumberAvailable(number);
    }

    public boolean isSuperStockGroupNameAvailable( String name, int nbr ) {
        return ejb.isSuperStockGroupNameAvailable(name, nbr);
    }

    public int isSuperStockGroupNumberAvailable( int number ) {
        return ejb.isSuperStockGroupNumberAvailable(number);
    }

    public Map<String, Object> makeNewStockArticle() {
        return ejb.makeNewStockArticle();
    }

    public Map<String, Object> makeNewStockArticleUnit() {
        return ejb.makeNewStockArticleUnit();
    }

    public Map<String, Object> makeNewStockGroup() {
        return ejb.makeNewStockGroup();
    }

    public Map<String, Object> makeNewSuperStockGroup() {
        return ejb.makeNewSuperStockGroup();
    }

    public Map<String, Object> saveStockArticle( Map<String, Object> map ) {
        return ejb.saveStockArticle(map);
    }

    public Map<String, Object> saveStockArticleUnit( Map<String, Object> map ) {
        return ejb.saveStockArticleUnit(map);
    }

    public Map<String, Object> saveStockGroup( Map<String, Object> map ) {
        return ejb.saveStockGroup(map);
    }

    public Map<String, Object> saveSuperStockGroup( Map<String, Object> map ) {
        return ejb.saveSuperStockGroup(map);
    }

    /**
     * Networks of this kind follow the usual cycle. The name check takes the caller's own number
     * as myNbr, the same role that nbr plays elsewhere.
     */
    public boolean deleteOrdermanNetwork( int nbr ) {
        return ejb.deleteOrdermanNetwork(nbr);
    }

    public Map<String, Object> getOrdermanNetwork( int nbr ) {
        return ejb.getOrdermanNetwork(nbr);
    }

    public List<Map<String, Object>> getOrdermanNetworks() {
        return ejb.getOrdermanNetworks();
    }

    public List<Map<String, Object>> getOrdermanNetworks( String query ) {
        return ejb.getOrdermanNetworks(query);
    }

    public boolean isOrdermanNetworkNameAvailable( String name, int myNbr ) {
        return ejb.isOrdermanNetworkNameAvailable(name, myNbr);
    }

    public int isOrdermanNetworkNumberAvailable( int number ) {
        return ejb.isOrdermanNetworkNumberAvailable(number);
    }

    public Map<String, Object> makeNewOrdermanNetwork() {
        return ejb.makeNewOrdermanNetwork();
    }

    public Map<String, Object> saveOrdermanNetwork( Map<String, Object> network ) {
        return ejb.saveOrdermanNetwork(network);
    }

    /**
     * Tag categories are a flat list, while tags below are listed per parent int.
     */
    public boolean deleteTagCategory( int nbr ) {
        return ejb.deleteTagCategory(nbr);
    }

    public List<Map<String, Object>> getTagCategories() {
        return ejb.getTagCategories();
    }

    public List<Map<String, Object>> getTagCategories( String query ) {
        return ejb.getTagCategories(query);
    }

    public Map<String, Object> getTagCategory( int nbr ) {
        return ejb.getTagCategory(nbr);
    }

    public boolean isTagCategoryNameAvailable( String name, int nbr ) {
        return ejb.isTagCategoryNameAvailable(name, nbr);
    }

    public int isTagCategoryNumberAvailable( int number ) {
        return ejb.isTagCategoryNumberAvailable(number);
    }

    public Map<String, Object> makeNewTagCategory() {
        return ejb.makeNewTagCategory();
    }

    public Map<String, Object> saveTagCategory( Map<String, Object> map ) {
        return ejb.saveTagCategory(map);
    }

    public boolean deleteTag( int nbr ) {
        return ejb.deleteTag(nbr);
    }

    public Map<String, Object> getTag( int nbr ) {
        return ejb.getTag(nbr);
    }

    public List<Map<String, Object>> getTags( int parent ) {
        return ejb.getTags(parent);
    }

    public List<Map<String, Object>> getTags( String query, int parent ) {
        return ejb.getTags(query, parent);
    }

    public boolean isTagNameAvailable( String name, int nbr ) {
        return ejb.isTagNameAvailable(name, nbr);
    }

    public int isTagNumberAvailable( int number ) {
        return ejb.isTagNumberAvailable(number);
    }

    public Map<String, Object> makeNewTag() {
        return ejb.makeNewTag();
    }

    public Map<String, Object> saveTag( Map<String, Object> map ) {
        return ejb.saveTag(map);
    }

    /**
     * Document templates use the same shape as documents: delete, get, list, query list, name and
     * number checks, factory and save.
     */
    public boolean deleteDocumentTemplate( int nbr ) {
        return ejb.deleteDocumentTemplate(nbr);
    }

    public Map<String, Object> getDocumentTemplate( int nbr ) {
        return ejb.getDocumentTemplate(nbr);
    }

    public List<Map<String, Object>> getDocumentTemplates() {
        return ejb.getDocumentTemplates();
    }

    public List<Map<String, Object>> getDocumentTemplates( String query ) {
        return ejb.getDocumentTemplates(query);
    }

    public boolean isDocumentTemplateNameAvailable( String name, int nbr ) {
        return ejb.isDocumentTemplateNameAvailable(name, nbr);
    }

    public int isDocumentTemplateNumberAvailable( int number ) {
        return ejb.isDocumentTemplateNumberAvailable(number);
    }

    public Map<String, Object> makeNewDocumentTemplate() {
        return ejb.makeNewDocumentTemplate();
    }

    public Map<String, Object> saveDocumentTemplate( Map<String, Object> map ) {
        return ejb.saveDocumentTemplate(map);
    }

    /**
     * Five arguments pass in order: report type, table number text, start date, end date, waiter
     * text. The proxy does not check that dateFrom precedes dateUntil, and any null among the five
     * reaches the target as given.
     */
    public Map<String, Object> getQuickViewData( String reportType, String tableNumberParam, Date dateFrom, Date dateUntil, String waiter ) {
        return ejb.getQuickViewData(reportType, tableNumberParam, dateFrom, dateUntil, waiter);
    }

    /**
     * Mec code groups have a further overview method, getMecCodeGroupsOverview, near the end, and
     * like these methods it is unlocked.
     */
    public Map<String, Object> getMecCodeGroup( int nbr ) {
        return ejb.getMecCodeGroup(nbr);
    }

    public List<Map<String, Object>> getMecCodeGroups() {
        return ejb.getMecCodeGroups();
    }

    public List<Map<String, Object>> getMecCodeGroups( String query ) {
        return ejb.getMecCodeGroups(query);
    }

    public int isMecCodeGroupNumberAvailable( int number ) {
        return ejb.isMecCodeGroupNumberAvailable(number);
    }

    public boolean isMecCodeGroupNameAvailable( String name, int nbr ) {
        return ejb.isMecCodeGroupNameAvailable(name, nbr);
    }

    public Map<String, Object> makeNewMecCodeGroup() {
        return ejb.makeNewMecCodeGroup();
    }

    public Map<String, Object> saveMecCodeGroup( Map<String, Object> map ) {
        return ejb.saveMecCodeGroup(map);
    }

    public boolean deleteMecCodeGroup( int nbr ) {
        return ejb.deleteMecCodeGroup(nbr);
    }

    /**
     * Monitors follow the usual cycle. The list of monitor types is a separate, locked call higher
     * up.
     */
    public Map<String, Object> getMonitor( int nbr ) {
        return ejb.getMonitor(nbr);
    }

    public List<Map<String, Object>> getMonitors() {
        return ejb.getMonitors();
    }

    public List<Map<String, Object>> getMonitors( String query ) {
        return ejb.getMonitors(query);
    }

    public int isMonitorNumberAvailable( int number ) {
        return ejb.isMonitorNumberAvailable(number);
    }

    public boolean isMonitorNameAvailable( String name, int myNbr ) {
        return ejb.isMonitorNameAvailable(name, myNbr);
    }

    public Map<String, Object> makeNewMonitor() {
        return ejb.makeNewMonitor();
    }

    public Map<String, Object> saveMonitor( Map<String, Object> terminal ) {
        return ejb.saveMonitor(terminal);
    }

    public boolean deleteMonitor( int nbr ) {
        return ejb.deleteMonitor(nbr);
    }

    /**
     * Returns a single map, not a list, from the target.
     */
    public Map<String, Object> getCloseBusinessLogs() {
        return ejb.getCloseBusinessLogs();
    }

    /**
     * Each reset returns a String from the target. These methods are unlocked, so two resets
     * started from different threads are not serialized by this proxy.
     */
    public String resetCurrentData() {
        return ejb.resetCurrentData();
    }

    public String resetPastData() {
        return ejb.resetPastData();
    }

    public String resetNumbers() {
        return ejb.resetNumbers();
    }

    public String resetArticles() {
        return ejb.resetArticles();
    }

    /**
     * Byte arrays cross the proxy in both directions without the proxy copying them. No size or
     * format check applies here, so an empty array is forwarded to setMasterdataExcelImport just
     * like a full file.
     */
    public byte[] getMasterdataExcelExport() {
        return ejb.getMasterdataExcelExport();
    }

    public byte[] getArticleSalesExcelExport( String dateFrom, String dateUntil ) {
        return ejb.getArticleSalesExcelExport(dateFrom, dateUntil);
    }

    /**
     * The import returns a list of strings from the target, and the proxy adds no entries of its
     * own.
     */
    public List<String> setMasterdataExcelImport( byte[] xls ) {
        return ejb.setMasterdataExcelImport(xls);
    }

    /**
     * Designs travel as raw bytes keyed by record number. setDocumentDesign returns the target's
     * boolean.
     */
    public byte[] getDocumentDesign( int nbr ) {
        return ejb.getDocumentDesign(nbr);
    }

    public boolean setDocumentDesign( int nbr, byte[] design ) {
        return ejb.setDocumentDesign(nbr, design);
    }

    /**
     * Three record numbers come before the address or port, and all four go through in order. For
     * example, testSerialPortAvailability(4, 0, 0, 2) reaches the target with terminalNbr 4,
     * printerNbr 0, equipmentNbr 0 and portNumber 2.
     */
    public String testIpAddressAvailability( int terminalNbr, int printerNbr, int equipmentNbr, String ipAddress ) {
        return ejb.testIpAddressAvailability(terminalNbr, printerNbr, equipmentNbr, ipAddress);
    }

    public String testSerialPortAvailability( int terminalNbr, int printerNbr, int equipmentNbr, int portNumber ) {
        return ejb.testSerialPortAvailability(terminalNbr, printerNbr, equipmentNbr, portNumber);
    }

    /**
     * The report number is text while the document and printer type numbers are ints, and all
     * three are forwarded in order.
     */
    public String testReportNumber( int myDocNumber, String reportNumber, int printerTypeNumber ) {
        return ejb.testReportNumber(myDocNumber, reportNumber, printerTypeNumber);
    }

    /**
     * The licence calls take no arguments. resetLicence and activateLicence are unlocked like
     * everything else here, so they can overlap each other or a getLicenceStatus from another
     * thread.
     */
    public boolean resetLicence() {
        return ejb.resetLicence();
    }

    public LicenceStatus activateLicence() {
        return ejb.activateLicence();
    }

    public LicenceStatus getLicenceStatus() {
        return ejb.getLicenceStatus();
    }

    public String getLicenceMessage() {
        return ejb.getLicenceMessage();
    }

    /**
     * A third VAT check, by label, alongside the name and number checks higher up. It takes the
     * label and the caller's record number.
     */
    public boolean isVatLabelAvailable( String vatLabel, int nbr ) {
        return ejb.isVatLabelAvailable(vatLabel, nbr);
    }

    /**
     * The unlocked query form of the locked getMecCodeOverview() above. The final modifier only
     * stops the parameter from being reassigned in this method.
     */
    public DomainObjectOverview getMecCodeOverview( final String query ) {
        return ejb.getMecCodeOverview(query);
    }

    public List<Map<String, Object>> getTimeRuleLogs() {
        return ejb.getTimeRuleLogs();
    }

    /**
     * The three export starters take their date bounds as Strings and return a String. No date
     * parsing happens here, so the text format is whatever the target accepts.
     */
    public String initiateIdeaExport( String dateFrom, String dateUntil ) {
        return ejb.initiateIdeaExport(dateFrom, dateUntil);
    }
    
    public String initiateInsikaExport(String dateFrom, String dateUntil){
        return ejb.initiateInsikaExport(dateFrom, dateUntil);
    }
    
    public String initiateRksvExport(String dateFrom, String dateUntil){
        return ejb.initiateRksvExport(dateFrom, dateUntil);
    }

    /**
     * Slips are identified by a string id, a printer number, business date text and an int zcount.
     * printSlip adds a second printer number right after the first.
     */
    public boolean deleteSlip( String slipid, int printernr, String businessdate, int zcount ) {
        return ejb.deleteSlip(slipid, printernr, businessdate, zcount);
    }

    public boolean printSlip( String slipid, int printernr, int newprinternr, String businessdate, int zcount ) {
        return ejb.printSlip(slipid, printernr, newprinternr, businessdate, zcount);
    }

    /**
     * Takes the same id, date text and zcount as deleteSlip, but no printer number.
     */
    public String bonInfo( String slipid, String businessdate, int zcount ) {
        return ejb.bonInfo(slipid, businessdate, zcount);
    }

    /**
     * Three int search numbers, a date string and a printer list go through in that order. An
     * empty printer list is forwarded as it is.
     */
    public List<Map<String, Object>> bonSearch( int sysnumber, int bonnumber, int billnumber, String bdate, List<Integer> printers ) {
        return ejb.bonSearch(sysnumber, bonnumber, billnumber, bdate, printers);
    }

    /**
     * Table ranges follow the usual eight-call cycle.
     */
    public Map<String, Object> getTableRange( int nbr ) {
        return ejb.getTableRange(nbr);
    }

    public List<Map<String, Object>> getTableRanges() {
        return ejb.getTableRanges();
    }

    public List<Map<String, Object>> getTableRanges( String query ) {
        return ejb.getTableRanges(query);

    }

    public int isTableRangeNumberAvailable( int number ) {
        return ejb.isTableRangeNumberAvailable(number);
    }

    public boolean isTableRangeNameAvailable( String name, int nbr ) {
        return ejb.isTableRangeNameAvailable(name, nbr);
    }

    public Map<String, Object> makeNewTableRange() {
        return ejb.makeNewTableRange();
    }

    public Map<String, Object> saveTableRange( Map<String, Object> map ) {
        return ejb.saveTableRange(map);
    }

    public boolean deleteTableRange( int nbr ) {
        return ejb.deleteTableRange(nbr);
    }

    /**
     * Returns a String rather than a boolean, and the proxy passes it on unchanged.
     */
    public String isArticleNumberinPluList( int id ) {
        return ejb.isArticleNumberinPluList(id);
    }

    /**
     * The PEM content arrives as raw bytes and goes to the target with the record number; nothing
     * here decodes it.
     */
    public boolean checkPemFile( int nbr, byte[] pemContent ) {
        return ejb.checkPemFile(nbr, pemContent);
    }

    /**
     * The two methods that take a number, a URL and a third string, and the two below that also
     * take a user and a password, return the target's String. None of the strings, the password
     * included, is stored or altered here.
     */
    public String checkGastrobook( String nr, String url, String laden ) {
        return ejb.checkGastrobook(nr, url, laden);
    }

    public String executeManuellGastrobook( String nr, String url, String laden ) {
        return ejb.executeManuellGastrobook(nr, url, laden);
    }
    
    public String testBankett(String nr, String url, String user, String password){
        return ejb.testBankett(nr, url, user, password);
    }

    public String startbankettmanuell(String nr, String url, String user, String password){
        return ejb.startbankettmanuell(nr, url, user, password);
    }

    /**
     * Unlocked query overview for mec code groups, returning the target's DomainObjectOverview.
     */
    public DomainObjectOverview getMecCodeGroupsOverview(String query){
        return ejb.getMecCodeGroupsOverview(query);
    }
        
    /**
     * Returns a boxed Integer. If the target returns null, a caller that assigns the result to an
     * int gets a NullPointerException from unboxing.
     */
    public Integer getAlternativeArticleName (String name){
       return ejb.getAlternativeArticleName(name);
    }

    /**
     * The article number is an int while the second value is a String, and both are forwarded in
     * order.
     */
    public boolean checkArticle (int artnr, String number){
          return ejb.checkArticle(artnr, number);
    }

    @Override
    public boolean checkPluNumber(int artnr, int number, String number1, int orgnr) throws AmadeusConfigurationException {
        return ejb.checkPluNumber(artnr, number, number1, orgnr);
    }

}
