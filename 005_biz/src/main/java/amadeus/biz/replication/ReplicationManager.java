package amadeus.biz.replication;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.List;
import java.util.Map;

/**
 * Business service for reading and writing replicated master data. Each entity has a read method
 * that returns rows, each row a List<Object>, and a write method that takes a map of row lists and
 * returns a List<String>. The meaning of the map keys, the column order and the returned strings
 * is set by the implementation, so callers and implementations must agree on them per entity.
 */
public interface ReplicationManager extends BusinessService {

    /**
     * Organization is read-only here: there is no setter and no ordered overload, so any change to
     * organization data has to go through another path.
     */
    List<List<Object>> getOrganization(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    /**
     * Most entities offer an Overview read and a full read, each in an unordered form and in a
     * form taking orderBy and order. Adding or removing one variant for a single entity breaks the
     * pattern that callers may rely on.
     */
    List<List<Object>> getMecGroupOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);
    /**
     * The orderBy and order strings are passed through as plain strings. The interface sets no
     * allowed values and no rule for null or an unknown column.
     */
    List<List<Object>> getMecGroupOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getMecGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);
    List<List<Object>> getMecGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    /**
     * Writes take the same Map<String, List<List<Object>>> shape that reads use for their where
     * filter. The interface does not say whether data missing for a key means skip or delete.
     */
    List<String> setMecGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getMecCodeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);
    List<List<Object>> getMecCodeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getMecCodes(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);
    List<List<Object>> getMecCodes(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setMecCodes(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getGrossCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getGrossCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getGrossCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getGrossCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setGrossCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getDetailCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getDetailCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getDetailCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getDetailCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setDetailCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getVirtualDocumentOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getVirtualDocumentOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getVirtualDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getVirtualDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setVirtualDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getDocumentOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getDocumentOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setDocuments(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getSortOrderOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getSortOrderOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getSortOrders(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getSortOrders(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setSortOrders(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getPriceLevelOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getPriceLevelOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getPriceLevels(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getPriceLevels(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setPriceLevels(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getPriceFormulaOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getPriceFormulaOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getPriceFormulas(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getPriceFormulas(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setPriceFormulas(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getStockArticleUnitOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getStockArticleUnitOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getStockArticleUnits(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getStockArticleUnits(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setStockArticleUnits(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getFinancialServiceProviderOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getFinancialServiceProviderOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getFinancialServiceProviders(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getFinancialServiceProviders(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setFinancialServiceProviders(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getFinanceCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getFinanceCategoryOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getFinanceCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getFinanceCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setFinanceCategories(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getFinanceTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getFinanceTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getFinanceTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getFinanceTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setFinanceTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getVatOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getVatOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getVats(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getVats(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setVats(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getMenuCardOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getMenuCardOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getMenuCards(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getMenuCards(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setMenuCards(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getSiteOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getSiteOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getSites(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getSites(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setSites(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getArticleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getArticleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    /**
     * Articles have two read/write pairs, a flat one and a structured one. Both exist side by
     * side, so writes through one pair and reads through the other must agree on the same
     * underlying rows.
     */
    List<List<Object>> getArticlesFlat(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getArticlesFlat(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    /**
     * This setter is paired with getArticlesFlat, not getArticles. Feed it rows in the flat layout
     * only.
     */
    List<String> setArticlesFlat(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getArticles(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getArticles(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setArticles(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getGroupOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getGroupOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setGroups(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getUserOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getUserOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getUsers(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getUsers(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setUsers(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getWaiterOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getWaiterOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getWaiters(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getWaiters(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setWaiters(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getNaturalPersonOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getNaturalPersonOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getNaturalPersons(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getNaturalPersons(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setNaturalPersons(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getAcfOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getAcfOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getAcfs(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getAcfs(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setAcfs(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getPrinterTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getPrinterTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getPrinterTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getPrinterTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setPrinterTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getPrinterOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getPrinterOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getPrinters(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getPrinters(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setPrinters(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getTerminalTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getTerminalTypeOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getTerminalTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getTerminalTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setTerminalTypes(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getTerminalOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getTerminalOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getTerminals(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getTerminals(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setTerminals(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getOperationProfileOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getOperationProfileOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getOperationProfiles(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getOperationProfiles(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setOperationProfiles(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getWaiterRoleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getWaiterRoleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getWaiterRoles(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getWaiterRoles(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setWaiterRoles(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getTimeRuleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getTimeRuleOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getTimeRules(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getTimeRules(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setTimeRules(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getDebitorOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getDebitorOverview(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<List<Object>> getDebitors(ApplicationContext applicationContext, Map<String, List<List<Object>>> where);

    List<List<Object>> getDebitors(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setDebitors(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Plulist, PluNumber and Vouchers have only the ordered read variant and no Overview method.
     * Callers that want no ordering must still pass orderBy and order.
     */
    List<List<Object>> getPlulist(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    /**
     * Like the other setters, this returns a List<String>, and the interface leaves the content of
     * that list to the implementation.
     */
    List<String> setPlulist(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    List<List<Object>> getPluNumber(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setPluNumber(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

    /**
     * Vouchers take the same where map and ordering arguments as the other reads, with no
     * unordered overload.
     */
    List<List<Object>> getVouchers(ApplicationContext applicationContext, Map<String, List<List<Object>>> where, String orderBy, String order);

    List<String> setVouchers(ApplicationContext applicationContext, Map<String, List<List<Object>>> data);

}
