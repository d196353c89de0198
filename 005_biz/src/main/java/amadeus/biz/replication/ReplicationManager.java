/*
 * Declares one contract through which many kinds of records are read and written as untyped
 * tables. Every get method returns a List of rows, each row a List<Object>, and every set method
 * takes a Map from String keys to lists of such rows and returns a List<String>. Reads also
 * receive a Map of that same type, so one map shape travels into reads and into writes alike. The
 * interface itself fixes no call order and holds no state; anything kept between calls belongs to
 * the implementation.
 */
package amadeus.biz.replication;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.List;
import java.util.Map;

/**
 * Because it extends BusinessService, any implementation can be passed wherever a BusinessService
 * is expected, and it must supply whatever abstract methods that type declares as well as the ones
 * below. None of the methods here has a default or static body, so adding one obliges every
 * implementing class to add it, and removing one breaks every caller that uses it.
 */
public interface ReplicationManager extends BusinessService {

    /**
     * Organization is read-only here: there is no setter and no filtered overload, so any change to
     * organization data has to go through another path.
     */
    List<List<Object>> getOrganization(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    /**
     * Most entities offer an Overview read and a full read, each in an unfiltered form and in a
     * form taking range and query. Adding or removing one variant for a single entity breaks the
     * pattern that callers may rely on.
     */
    List<List<Object>> getMecGroupOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);
    /**
     * range keeps the rows whose number is in it (numbers and spans such as "1,3-5,8-"), query
     * the rows whose name contains it; a blank one keeps all rows.
     */
    List<List<Object>> getMecGroupOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    /**
     * The full read has the same return type as the Overview read, so the types give no hint of
     * which columns or how many rows each produces. A caller indexing into a row must know the
     * layout the implementation builds, and a cell cast to the wrong class fails only at run time
     * with a ClassCastException.
     */
    List<List<Object>> getMecGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);
    /**
     * Overload resolution picks this form by its four arguments, so a caller passing null for both
     * range and query still reaches this method rather than the two-argument one. What null filter
     * values then do is decided by the implementation, not by this signature.
     */
    List<List<Object>> getMecGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    /**
     * Writes take the same Map<String, List<List<Object>>> shape that reads put their rows into.
     * The interface does not say whether data missing for a key means skip or delete.
     */
    List<String> setMecGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * The MecCode methods repeat the MecGroup signatures name for name. A signature change made in
     * one block and not the other leaves two record kinds that callers must invoke differently.
     */
    List<List<Object>> getMecCodeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);
    List<List<Object>> getMecCodeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    /**
     * The caller's objects map is handed over as a reference, so an implementation can read or
     * change its entries, and the signature does not say which. A caller reusing one map across
     * several reads should not assume it comes back unchanged.
     */
    List<List<Object>> getMecCodes(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);
    List<List<Object>> getMecCodes(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    /**
     * No method here declares a checked exception, so an implementation cannot throw one from this
     * write. A failure can reach the caller only as an unchecked exception or through the returned
     * List<String>, and the signature does not fix which.
     */
    List<String> setMecCodes(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Overview reads use the singular entity name, here GrossCategory, while the full reads and
     * the write use the plural GrossCategories. The same split appears for Category,
     * DetailCategory and FinanceCategory, so a search for one entity's methods must match both
     * spellings.
     */
    List<List<Object>> getGrossCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getGrossCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getGrossCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    /**
     * The filtered full read takes range and query as plain Strings. Any syntax they follow is
     * checked, if at all, by the implementation at run time rather than by the compiler.
     */
    List<List<Object>> getGrossCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setGrossCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * GrossCategory, Category and DetailCategory are three separate record kinds, each with its
     * own reads and write. Nothing in these signatures ties them together, so any dependency
     * between them lives only in the implementation.
     */
    List<List<Object>> getCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    /**
     * Every write shares this parameter type, so passing the map meant for a different record kind
     * compiles without complaint. The type system cannot catch a mix-up between, for example,
     * setCategories and setDetailCategories.
     */
    List<String> setCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getDetailCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getDetailCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getDetailCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getDetailCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setDetailCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * VirtualDocument and Document below are distinct record kinds with parallel method sets. No
     * single call reads or writes both, so a caller that needs both makes separate calls.
     */
    List<List<Object>> getVirtualDocumentOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getVirtualDocumentOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getVirtualDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getVirtualDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setVirtualDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getDocumentOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getDocumentOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Reads return rows in whatever order the implementation gives. The List type keeps that order
     * for the caller, but the signature makes no promise about what it is.
     */
    List<List<Object>> getSortOrderOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getSortOrderOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getSortOrders(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getSortOrders(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setSortOrders(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * PriceLevel and PriceFormula are declared as two independent record kinds. Any value in one
     * that refers to the other travels as an untyped cell in a row, so the compiler cannot check
     * it.
     */
    List<List<Object>> getPriceLevelOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getPriceLevelOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getPriceLevels(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getPriceLevels(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setPriceLevels(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getPriceFormulaOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getPriceFormulaOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getPriceFormulas(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getPriceFormulas(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setPriceFormulas(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * StockArticleUnit has its own reads and write, apart from the Article methods further down.
     * The contract therefore gives it a call path separate from articles.
     */
    List<List<Object>> getStockArticleUnitOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getStockArticleUnitOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getStockArticleUnits(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getStockArticleUnits(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setStockArticleUnits(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * FinancialServiceProvider keeps the full word in every method name, including the plural
     * getFinancialServiceProviders. It is spelled differently from the shorter Finance prefix used
     * by the two kinds after it.
     */
    List<List<Object>> getFinancialServiceProviderOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getFinancialServiceProviderOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getFinancialServiceProviders(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getFinancialServiceProviders(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setFinancialServiceProviders(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * FinanceCategory and FinanceType sit next to FinancialServiceProvider as separate record
     * kinds. Each is reached only through its own methods.
     */
    List<List<Object>> getFinanceCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getFinanceCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getFinanceCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getFinanceCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setFinanceCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getFinanceTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getFinanceTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getFinanceTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getFinanceTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setFinanceTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * No method takes a typed key, so selecting a single Vat record, like any other, can only go
     * through the range and query Strings or the objects map, as far as the implementation honours
     * them.
     */
    List<List<Object>> getVatOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getVatOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getVats(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getVats(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setVats(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getMenuCardOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getMenuCardOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getMenuCards(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getMenuCards(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setMenuCards(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * The returned List may be a fresh one or one the implementation still holds; the signature
     * does not promise a copy. A caller that changes the returned rows should not assume the
     * change stays local.
     */
    List<List<Object>> getSiteOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getSiteOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getSites(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getSites(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setSites(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Article is the only record kind with two full reads, each paired with its own write.
     */
    List<List<Object>> getArticleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getArticleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    /**
     * getArticlesFlat and getArticles below return the same List<List<Object>> type. Nothing in
     * the types stops rows read through one from being passed to the other's set method, even if
     * their layouts differ.
     */
    List<List<Object>> getArticlesFlat(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getArticlesFlat(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    /**
     * setArticlesFlat sits between the two full article reads rather than at the end of the block.
     * The Article methods are therefore ordered differently from every other group.
     */
    List<String> setArticlesFlat(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Both full article reads share the Overview methods above; there is no separate overview for
     * the flat form.
     */
    List<List<Object>> getArticles(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getArticles(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setArticles(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Group is a record kind apart from MecGroup, and the two share no methods. Code that handles
     * groups must name which of the two it means.
     */
    List<List<Object>> getGroupOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getGroupOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * User, Waiter and NaturalPerson each get their own reads and write. Any link between a user,
     * a waiter and a natural person is carried inside the rows, not by the method signatures.
     */
    List<List<Object>> getUserOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getUserOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getUsers(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getUsers(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setUsers(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getWaiterOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getWaiterOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getWaiters(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getWaiters(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setWaiters(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getNaturalPersonOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getNaturalPersonOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getNaturalPersons(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getNaturalPersons(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setNaturalPersons(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getAcfOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getAcfOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getAcfs(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getAcfs(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setAcfs(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * PrinterType comes directly before Printer, and TerminalType directly before Terminal. Each
     * of the four has its own reads and write, and nothing in the interface orders writes between
     * them.
     */
    List<List<Object>> getPrinterTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getPrinterTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getPrinterTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getPrinterTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setPrinterTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getPrinterOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getPrinterOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getPrinters(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getPrinters(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setPrinters(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getTerminalTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getTerminalTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getTerminalTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getTerminalTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setTerminalTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getTerminalOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getTerminalOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getTerminals(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getTerminals(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setTerminals(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * The ApplicationContext is the first argument of every method, so no call here can be made
     * without one. What it supplies to the implementation is not visible from these signatures.
     */
    List<List<Object>> getOperationProfileOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getOperationProfileOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getOperationProfiles(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getOperationProfiles(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setOperationProfiles(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * WaiterRole is read and written apart from Waiter. A caller that needs a waiter together with
     * its roles makes one call per kind.
     */
    List<List<Object>> getWaiterRoleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getWaiterRoleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getWaiterRoles(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getWaiterRoles(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setWaiterRoles(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getTimeRuleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getTimeRuleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getTimeRules(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getTimeRules(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setTimeRules(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Debitor closes the run of record kinds that offer both an unfiltered and a filtered read.
     */
    List<List<Object>> getDebitorOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getDebitorOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<List<Object>> getDebitors(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects);

    List<List<Object>> getDebitors(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setDebitors(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Plulist, PluNumber and Vouchers have only the filtered read variant and no Overview method.
     * Callers that want no filter must still pass range and query.
     */
    List<List<Object>> getPlulist(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    /**
     * setPlulist takes the same data map as every other write, even though its read has only the
     * filtered form. Writes therefore keep one shape across every kind that has one.
     */
    List<String> setPlulist(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * getPluNumber is named in the singular yet returns a list of rows like every plural read. The
     * name does not mean that a single value comes back.
     */
    List<List<Object>> getPluNumber(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    List<String> setPluNumber(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Vouchers take the same objects map and filter arguments as the other reads, with no
     * unfiltered overload.
     */
    List<List<Object>> getVouchers(ApplicationContext applicationContext, Map<String, List<List<Object>>> objects, String range, String query);

    /**
     * Voucher writes use the same Map<String, List<List<Object>>> shape that getVouchers fills, so
     * rows read there can be handed back here without conversion. Whether the implementation
     * accepts them unchanged is not fixed by the signature.
     */
    List<String> setVouchers(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

}
