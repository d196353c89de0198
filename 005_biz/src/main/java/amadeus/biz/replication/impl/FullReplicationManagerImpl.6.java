package amadeus.biz.replication.impl;

import amadeus.biz.replication.FullReplicationManager;
import amadeus.common.ApplicationContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {
  
  @Override
  public List<List<Object>> getFinanceTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("financetypes", items);
    
    final String rangeClause = buildRangeClause(range, "financetypes");
    final String queryClause = buildQueryClause(query, "financetypes");
    
    Integer prevNumber = null;
    
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT financetypes.number, financetypes.name, financetypes.is_active, financetypes.description, financetypes.image, financetypes.fixed_number" +
        ", financecategories.number, financetypes.clearing_factor, financetypes.clearing_relative, financetypes.clearing_absolute" +
        ", financetypes.description1, financetypes.description2, financetypes.description3, financetypes.description4, financetypes.description5" +
        ", financetypes.sort_number, virtualdocuments.number, financetypes.minimum_sales, financetypes.can_drawback, financetypes.open_amount_allowed" +
        ", financetypes.negative_balance_allowed, financetypes.use_mixed_allowed, financetypes.book_after_allowed, financetypes.addinfo_required, financialserviceproviders.number, financetypes.code" +
        " FROM (((FinanceTypes financetypes" +
        " JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id))" +
        " LEFT OUTER JOIN VirtualDocuments virtualdocuments ON (financetypes.default_vdoc_id = virtualdocuments.id) AND (financetypes.organization_id = virtualdocuments.organization_id))" +
        " LEFT OUTER JOIN FinancialServiceProviderAssociation financialserviceproviderassociation ON (financialserviceproviderassociation.financetype_id = financetypes.id) AND (financialserviceproviderassociation.organization1_id = financetypes.organization_id))" +
        " LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financialserviceproviderassociation.financialserviceprovider_id = financialserviceproviders.id) AND (financialserviceproviderassociation.organization2_id = financialserviceproviders.organization_id)" +
        " WHERE (financetypes.id <> 0) AND (financetypes.organization_id = " + appctx.getOrganizationId() + ") " +
      StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY financetypes.number ASC;");
    for (List<Object> row : data) {
      if ((prevNumber != null) && (prevNumber.intValue() == ((Integer)row.get(0)).intValue())) {
        final List<String> providers = (List<String>)items.get(items.size() - 1).get(items.get(items.size() - 1).size() - 1);
        if (row.get(24) != null)
          providers.add(String.valueOf(row.get(24)));
      } else {
        final List<Object> item = new ArrayList<Object>(); // 0:Number, 1:RecordState, 2:Name, 3:Is_Active, 4:Description, 5:Image, 6:Fixed_Number, 7:FinanceCategoryNumber, 8:ClearingFactor, 9:ClearingRelative, 10:ClearingAbsolute, 11:Description1, 12:Description2, 13:Description3, 14:Description4, 15:Description5, 16:SortNumber, 17:StandardBillNumber, 18:MinimumAmount, 19:CanDrawback, 20:IsOpenAmountAllowed, 21:IsNegativeBalanceAllowed, 22:IsMixedUsageAllowed, 23:IsBookAfterAllowed, 24:IsAddInfoRequired, 25:FinancialServiceProviderNumbers, 26:Code
        items.add(item);
        item.add(String.valueOf(row.get(0)));
        prevNumber = (Integer)row.get(0);
        item.add("");
        item.add(StringUtils.trimToEmpty((String)row.get(1)));
        item.add(getBoolean(appctx, row, 2));
        item.add(StringUtils.trimToEmpty((String)row.get(3)));
        item.add(StringUtils.trimToEmpty((String)row.get(4)));
        item.add(getBoolean(appctx, row, 5));
        item.add(String.valueOf(row.get(6)));
        item.add(String.valueOf(row.get(7)));
        item.add(getFormattedDoubleXml(appctx, row, 8));
        item.add(getFormattedDoubleXml(appctx, row, 9));
        item.add(StringUtils.trimToEmpty((String)row.get(10)));
        item.add(StringUtils.trimToEmpty((String)row.get(11)));
        item.add(StringUtils.trimToEmpty((String)row.get(12)));
        item.add(StringUtils.trimToEmpty((String)row.get(13)));
        item.add(StringUtils.trimToEmpty((String)row.get(14)));
        item.add(String.valueOf(row.get(15)));
        if (row.get(16) != null)
          item.add(String.valueOf(row.get(16)));
        else
          item.add(null);
        item.add(getFormattedDoubleXml(appctx, row, 17));
        item.add(getBoolean(appctx, row, 18));
        item.add(getBoolean(appctx, row, 19));
        item.add(getBoolean(appctx, row, 20));
        item.add(getBoolean(appctx, row, 21));
        item.add(getBoolean(appctx, row, 22));
        item.add(getBoolean(appctx, row, 23));
        final List<String> providers = new ArrayList<String>();
        item.add(providers);
        if (row.get(24) != null)
          providers.add(String.valueOf(row.get(24)));
        item.add(StringUtils.trimToEmpty((String)row.get(25)));
      }
    }
    return items;
  }
  
  
  @Override
  public List<String> setFinanceTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    final List<String> response = new ArrayList<String>();
    final List<List<Object>> items = objects.get("financetypes");
    
    final List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceTypes WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if (zero.size() == 0) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinanceTypes (organization_id, number, name, category_id) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung', 0);");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE FinanceTypes SET id=0 WHERE number=0;");
    }
    if (items == null)
      return response;
    
    int[] idx = null;
    for (List<Object> item : items) {
      if (idx == null) {
        // the first item is the header row
        idx = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26 };
      } else {
        try {
          final Integer number = getInt(item.get(idx[0]));
          List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceTypes WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
          final boolean isInsert = (idList.size() == 0);
          Integer id = (isInsert) ? null : (Integer)idList.get(0).get(0);
          
          final Integer newNumber = getInt(item.get(idx[1]));
          final String name = getString(item.get(idx[2]));
          final boolean isActive = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[3]))));
          final String description = getString(item.get(idx[4]));
          final String image = getString(item.get(idx[5]));
          
          if ((id != null) && (id.intValue() == 0)) {
            response.add("FinanceType \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
            continue; // skip invalid document
          };
          
          if (!isInsert) {
            final List<List<Object>> fixedList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT fixed_number FROM FinanceTypes WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
            final boolean isReservedNumber = ((fixedList.size() > 0) && ("Y".equals(fixedList.get(0).get(0))));
            if (isReservedNumber && (newNumber != null)) {
              response.add("FinanceType \"" + name + "\" (" + number + ") failed: Object number is reserved for system use and cannot be changed.");
              continue; // skip invalid document
            };
          }
          
          final Integer categoryNumber = getInt(item.get(idx[7]));
          idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceCategories WHERE number = " + categoryNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
          final Integer categoryId = (idList.size() == 0) ? null : (Integer)idList.get(0).get(0);
          if (categoryId == null) {
            response.add("FinanceType \"" + name + "\" (" + number + ") failed: Invalid FinanceCategory number " + item.get(idx[7]) + ".");
            continue; // skip invalid document
          }
          final String clearingfactor = getString(item.get(idx[8]));
          if (!("-1".equals(clearingfactor)) && !("0".equals(clearingfactor)) && !("1".equals(clearingfactor))) {
            response.add("FinanceType \"" + name + "\" (" + number + ") failed: Invalid clearing factor.");
            continue; // skip invalid document
          }
          
          final long clearingrelative = getDoubleConverted(appctx, item.get(idx[9]));
          final long clearingabsolute = getDoubleConverted(appctx, item.get(idx[10]));
          
          final String description1 = getString(item.get(idx[11]));
          final String description2 = getString(item.get(idx[12]));
          final String description3 = getString(item.get(idx[13]));
          final String description4 = getString(item.get(idx[14]));
          final String description5 = getString(item.get(idx[15]));
          
          final Integer sortNumber = getInt(item.get(idx[16]));
          
          Integer standardVDocId = 0;
          if (item.get(idx[17]) != null) {
            final Integer standardVDocNumber = getInt(item.get(idx[17]));
            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + standardVDocNumber + " AND document_type = 'BILL' AND organization_id = " + appctx.getOrganizationId() + ";");
            standardVDocId = (idList.size() == 0) ? null : (Integer)idList.get(0).get(0);
            if ((standardVDocNumber != 0) && (standardVDocNumber != null) && (standardVDocId == null)) {
              response.add("FinanceType \"" + name + "\" (" + number + ") failed: Invalid StandardBill number " + item.get(idx[17]) + ".");
              continue; // skip invalid document
            }
          }		  
          
          final long minimumamount = getDoubleConverted(appctx, item.get(idx[18]));
          final boolean canDrawback = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[19]))));
          final boolean isOpenAmountAllowed = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[20]))));
          final boolean isNegativeBalanceAllowed = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[21]))));
          final boolean isMixedUsageAllowed = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[22]))));
          final boolean isBookAfterAllowed = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[23]))));
          final boolean isAddInfoRequired = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[24]))));
          final String code = getString(item.get(idx[26]));
		  
          if (isInsert) {
            appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinanceTypes (organization_id, number, name, is_active"
              + ((description != null) ? ", description" : "")
              + ((image != null) ? ", image" : "")
              + ", category_id, clearing_factor, clearing_relative, clearing_absolute, description1, description2, description3, description4, description5, sort_number, default_vdoc_id, minimum_sales, can_drawback, open_amount_allowed, negative_balance_allowed, use_mixed_allowed, book_after_allowed, addinfo_required, code) VALUES(" 
              + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'"
              + ((description != null) ? ", " + makeSqlString(getString(item.get(idx[4]))) : "")
              + ((image != null) ? ", " + makeSqlString(getString(item.get(idx[5]))) : "")
              + ", " + categoryId + ", " + clearingfactor
              + ", " + clearingrelative
              + ", " + clearingabsolute
              + ", " + makeSqlString(description1)
              + ", " + makeSqlString(description2)
              + ", " + makeSqlString(description3)
              + ", " + makeSqlString(description4)
              + ", " + makeSqlString(description5)
              + ", " + sortNumber
              + ", " + standardVDocId
              + ", " + minimumamount
              + ", " + (canDrawback ? "'Y'" : "'N'")
              + ", " + (isOpenAmountAllowed ? "'Y'" : "'N'")
              + ", " + (isNegativeBalanceAllowed ? "'Y'" : "'N'")
              + ", " + (isMixedUsageAllowed ? "'Y'" : "'N'")
              + ", " + (isBookAfterAllowed ? "'Y'" : "'N'") 
              + ", " + (isAddInfoRequired ? "'Y'" : "'N'")
              + ", " + makeSqlString(code)
              +  ");");
            
            id = (Integer)appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceTypes WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";").get(0).get(0);
          } else {
            appctx.getPersistencySession().executeJdbcCommand("UPDATE FinanceTypes SET version = version + 1, number = " + ((newNumber != null) ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'"
              + ((description != null) ? ", description=" + makeSqlString(getString(item.get(idx[4]))) : "")
              + ((image != null) ? ", image=" + makeSqlString(getString(item.get(idx[5]))) : "")
              + ", category_id = " + categoryId
              + ", clearing_factor = " + clearingfactor
              + ", clearing_relative = " + clearingrelative
              + ", clearing_absolute = " + clearingabsolute
              + ", description1 = " + makeSqlString(description1)
              + ", description2 = " + makeSqlString(description2)
              + ", description3 = " + makeSqlString(description3)
              + ", description4 = " + makeSqlString(description4)
              + ", description5 = " + makeSqlString(description5)
              + ", sort_number = " + sortNumber
              + ", default_vdoc_id = " + standardVDocId
              + ", can_drawback = " + (canDrawback ? "'Y'" : "'N'")
              + ", open_amount_allowed = " + (isOpenAmountAllowed ? "'Y'" : "'N'")
              + ", negative_balance_allowed = " + (isNegativeBalanceAllowed ? "'Y'" : "'N'")
              + ", use_mixed_allowed = " + (isMixedUsageAllowed ? "'Y'" : "'N'")
              + ", book_after_allowed = " + (isBookAfterAllowed ? "'Y'" : "'N'") 
              + ", addinfo_required = " + (isAddInfoRequired ? "'Y'" : "'N'")
              + ", code = " + makeSqlString(code)
              + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
          }
          
          appctx.getPersistencySession().executeJdbcCommand("DELETE FROM FinancialServiceProviderAssociation WHERE financetype_id = " + id + " AND organization1_id = " + appctx.getOrganizationId() + ";");
          
          final List<String> providers = (List<String>)item.get(idx[25]);
          for (final String provider : providers) {
            final Integer providerNumber = getInt(provider);
            final List<List<Object>> prov = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinancialServiceProviders WHERE number = " + providerNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
            if (prov.size() == 0) {
              response.add("FinanceType \"" + name + "\" (" + number + ") failed: Invalid Provider number " + provider + ".");
              continue; // skip invalid provider
            }
            
            appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinancialServiceProviderAssociation (organization1_id, organization2_id, financetype_id, financialserviceprovider_id) VALUES ("
              + appctx.getOrganizationId() + ", " + appctx.getOrganizationId() + ", " + id + ", " + ((Integer)prov.get(0).get(0)).intValue() + ");");
          }
          
        } catch (final Exception exc) {
          exc.printStackTrace();
          response.add("FinanceType \"" + String.valueOf(item.get(idx[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idx[0])).replace(',', '.'), ".") + ") failed: "
            + ((exc.getCause() == null) ? exc.getMessage() : exc.getCause().getMessage()));
        }
      }
    }
    return response;
  }
  
  
  @Override
  public List<List<Object>> getGroupOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getGroupOverview(appctx, objects, null, null);
  }
  
  
  @Override
  public List<List<Object>> getGroupOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("groups.overview", items);
    
    final String rangeClause = buildRangeClause(range, "groups");
    final String queryClause = buildQueryClause(query, "groups");
    
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT groups.number, groups.name, groups.is_active"
      + " FROM Groups groups"
      + " WHERE groups.organization_id = " + appctx.getOrganizationId() + " " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " AND groups.id <> 0"
      + " ORDER BY groups.number ASC;");
    for (final List<Object> row : data) {
      final List<Object> item = new ArrayList<Object>();
      items.add(item);
      
      item.add(String.valueOf(row.get(0)));
      item.add(StringUtils.trimToEmpty((String)row.get(1)));
      item.add(getBoolean(appctx, row, 2));
    }
    return items;
  }
  
  
  @Override
  public List<List<Object>> getGroups(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getGroups(appctx, objects, null, null);
  }
  
  
  @Override
  public List<List<Object>> getGroups(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    List<List<Object>> permissions;
    List<String> permission;
    
    final List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("groups", items);
    
    final String rangeClause = buildRangeClause(range, "groups");
    final String queryClause = buildQueryClause(query, "groups");
    
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT groups.number, groups.name, groups.is_active, groups.description, groups.image, groups.id"
      + " FROM Groups groups"
      + " WHERE groups.organization_id = " + appctx.getOrganizationId() + " " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " AND groups.id <> 0"
      + " ORDER BY groups.number ASC;");
    for (final List<Object> row : data) {
      final List<Object> item = new ArrayList<Object>();
      items.add(item);
      
      item.add(String.valueOf(row.get(0)));
      item.add("");
      item.add(StringUtils.trimToEmpty((String)row.get(1)));
      item.add(getBoolean(appctx, row, 2));
      item.add(StringUtils.trimToEmpty((String)row.get(3)));
      item.add(StringUtils.trimToEmpty((String)row.get(4)));
      
      permissions = appctx.getPersistencySession().executeJdbcQueryArray("SELECT name FROM GroupPermissions WHERE organization_id = " + appctx.getOrganizationId() + " AND group_id = " + String.valueOf(row.get(5)) + ";");
      
      permission = new ArrayList<String>();
      for (final List<Object> p : permissions) {
        permission.add((String)p.get(0));
      }
      item.add(permission);
    }
    return items;
  }
  
}
