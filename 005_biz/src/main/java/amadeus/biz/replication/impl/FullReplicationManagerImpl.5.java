package amadeus.biz.replication.impl;
import amadeus.biz.replication.FullReplicationManager;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.common.ApplicationContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {

  @Override
  public List<String> setStockArticleUnits(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    // response
    List<String> response = new ArrayList<String>();

    // get
    List<List<Object>> items = objects.get("stockarticleunits");

    // check if a StockArticleUnit with id=0 exists
    List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM StockArticleUnits WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if (zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO StockArticleUnits (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE StockArticleUnits SET id=0 WHERE number=0;");
    }

    // items == null?
    if (items == null) return response;

    // storage
    int[] idx = null;

    // traverse
    for (List<Object> item : items) {
      // first row holds the header
      if (idx == null) {
        idx = new int[]{0, 1, 2, 3, 4, 5};
      } else {
        try {
          // get
          Integer olddNumber = getInt(item.get(idx[0]));

          // get id
          List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM StockArticleUnits WHERE number = " + olddNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
          boolean isInsert = idList.isEmpty();
          Integer id = isInsert ? null : (Integer)idList.get(0).get(0);

          // get
          Integer number = getInt(item.get(idx[1]));
          String name = getString(item.get(idx[2]));
          boolean isactive = "Y".equalsIgnoreCase(String.valueOf(item.get(idx[3])));
          String description = getString(item.get(idx[4]));
          String image = getString(item.get(idx[5]));

          // check 
          if (id != null && id.intValue() == 0) {
            response.add("MecGroup \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) is reserved for system use.");
            continue;
          }

          // update ?
          if (isInsert) {
            // insert
            String sql = "INSERT INTO StockArticleUnits (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ") VALUES(" + appctx.getOrganizationId() + ", " + olddNumber + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idx[5]))) : "") + ");";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          } else {
            // update
            String sql = "UPDATE StockArticleUnits SET version = version + 1, number = " + (number != null ? number : olddNumber) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idx[5]))) : "") + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          }
        } catch (Exception exc) {
          exc.printStackTrace();

          // log error and continue
          response.add("MecGroup \"" + String.valueOf(item.get(idx[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idx[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
        }
      }
    }

    // return
    return response;
  }

  @Override
  public List<List<Object>> getFinancialServiceProviderOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinancialServiceProviderOverview(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinancialServiceProviderOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financialserviceproviders.overview", items);

    // create clause
    String cRange = buildRangeClause(range, "financialserviceproviders");
    String cQuery = buildQueryClause(query, "financialserviceproviders");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financialserviceproviders.number, financialserviceproviders.name, financialserviceproviders.is_active FROM FinancialServiceProviders financialserviceproviders WHERE (financialserviceproviders.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + StringUtils.trimToEmpty(cQuery) + "ORDER BY financialserviceproviders.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
    }

    // return
    return items;
  }

  @Override
  public List<List<Object>> getFinancialServiceProviders(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinancialServiceProviders(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinancialServiceProviders(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financialserviceproviders", items);

    // create clause
    String cRange = buildRangeClause(range, "financialserviceproviders");
    String cQuery = buildQueryClause(query, "financialserviceproviders");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financialserviceproviders.number, financialserviceproviders.name, financialserviceproviders.is_active, financialserviceproviders.description, financialserviceproviders.image, financialserviceproviders.type FROM FinancialServiceProviders financialserviceproviders WHERE (financialserviceproviders.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + " " + StringUtils.trimToEmpty(cQuery) + " ORDER BY financialserviceproviders.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add("");
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
      value.add(StringUtils.trimToEmpty((String)row.get(3)));
      value.add(StringUtils.trimToEmpty((String)row.get(4)));
      value.add(StringUtils.trimToEmpty((String)row.get(5)));
    }

    // return
    return items;
  }

  @Override
  public List<String> setFinancialServiceProviders(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    // response
    List<String> response = new ArrayList<String>();

    // get
    List<List<Object>> items = objects.get("financialserviceproviders");

    // check if a FinancialServiceProviders with id=0 exists
    List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinancialServiceProviders WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if (zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinancialServiceProviders (organization_id, number, name, type) VALUES (" + appctx.getOrganizationId() + ", 0, 'Amadeus POS', 'APOS');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE FinancialServiceProviders SET id=0 WHERE number=0;");
    }

    // items == null?
    if (items == null) return response;

    // storage
    int[] idx = null;

    // traverse
    for (List<Object> item : items) {
      // first row holds the header
      if (idx == null) {
        idx = new int[]{0, 1, 2, 3, 4, 5, 6};
      } else {
        try {
          // get
          Integer olddNumber = getInt(item.get(idx[0]));

          // get id
          List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinancialServiceProviders WHERE number = " + olddNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
          boolean isInsert = idList.isEmpty();
          Integer id = isInsert ? null : (Integer)idList.get(0).get(0);

          // get
          Integer number = getInt(item.get(idx[1]));
          String name = getString(item.get(idx[2]));
          boolean isactive = "Y".equalsIgnoreCase(String.valueOf(item.get(idx[3])));
          String description = getString(item.get(idx[4]));
          String image = getString(item.get(idx[5]));
          FinancialServiceProviderType type = FinancialServiceProviderType.APOS;

          // check
          try {
            type = FinancialServiceProviderType.valueOf(getString(item.get(idx[6])));
          } catch (Exception exc) {
            response.add("FinancialServiceProvider \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) invalid type.");
            continue;
          }

          // check 
          if (id != null && id.intValue() == 0 && number != null) {
            response.add("FinancialServiceProvider \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) number cannot be changed.");
            continue;
          }

          // insert or update ?
          if (isInsert) {
            // insert
            String sql = "INSERT INTO FinancialServiceProviders (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", type) VALUES(" + appctx.getOrganizationId() + ", " + olddNumber + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idx[5]))) : "") + ", '" + type.name() + "');";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          } else {
            // update
            String sql = "UPDATE FinancialServiceProviders SET version = version + 1, number = " + (number != null ? number : olddNumber) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idx[5]))) : "") + ", type = '" + type.name() + "' WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          }
        } catch (Exception exc) {
          exc.printStackTrace();

          // log error and continue
          response.add("FinancialServiceProvider \"" + String.valueOf(item.get(idx[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idx[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
        }
      }
    }

    // return
    return response;
  }

  @Override
  public List<List<Object>> getFinanceCategoryOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinanceCategoryOverview(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinanceCategoryOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financecategories.overview", items);

    // create clause
    String cRange = buildRangeClause(range, "financecategories");
    String cQuery = buildQueryClause(query, "financecategories");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financecategories.number, financecategories.name, financecategories.is_active FROM FinanceCategories financecategories WHERE (financecategories.id <> 0) AND (financecategories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + StringUtils.trimToEmpty(cQuery) + "ORDER BY financecategories.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
    }

    // return
    return items;
  }

  @Override
  public List<List<Object>> getFinanceCategories(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinanceCategories(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinanceCategories(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financecategories", items);

    // create clause
    String cRange = buildRangeClause(range, "financecategories");
    String cQuery = buildQueryClause(query, "financecategories");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financecategories.number, financecategories.name, financecategories.is_active, financecategories.description, financecategories.image, financecategories.cattype, financecategories.fixed_number FROM FinanceCategories financecategories WHERE (financecategories.id <> 0) AND (financecategories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + " " + StringUtils.trimToEmpty(cQuery) + " ORDER BY financecategories.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add("");
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
      value.add(StringUtils.trimToEmpty((String)row.get(3)));
      value.add(StringUtils.trimToEmpty((String)row.get(4)));
      value.add(StringUtils.trimToEmpty((String)row.get(5)));
      value.add(getBoolean(appctx, row, 6));
    }

    // return
    return items;
  }

  @Override
  public List<String> setFinanceCategories(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    // response
    List<String> response = new ArrayList<String>();

    // get
    List<List<Object>> items = objects.get("financecategories");

    // check if a FinanceCategories with id=0 exists
    List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceCategories WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if (zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinanceCategories (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE FinanceCategories SET id=0 WHERE number=0;");
    }

    // items == null?
    if (items == null) return response;

    // storage
    int[] idx = null;

    // traverse
    for (List<Object> item : items) {
      // first row holds the header
      if (idx == null) {
        idx = new int[]{0, 1, 2, 3, 4, 5, 6};
      } else {
        try {
          // get
          Integer olddNumber = getInt(item.get(idx[0]));

          // get id
          List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceCategories WHERE number = " + olddNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
          boolean isInsert = idList.isEmpty();
          Integer id = isInsert ? null : (Integer)idList.get(0).get(0);

          // get
          Integer number = getInt(item.get(idx[1]));
          String name = getString(item.get(idx[2]));
          boolean isactive = "Y".equalsIgnoreCase(String.valueOf(item.get(idx[3])));
          String description = getString(item.get(idx[4]));
          String image = getString(item.get(idx[5]));
          FinanceCategoryType type = FinanceCategoryType.CASH;

          // check                
          try {
            type = FinanceCategoryType.valueOf(getString(item.get(idx[6])));
          } catch (Exception exc) {
            response.add("FinanceCategory \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) invalid type.");
            continue;
          }

          // check 
          if (id != null && id.intValue() == 0 && number != null) {
            response.add("FinanceCategory \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) is reserved for system use.");
            continue;
          }

          // update ?
          if (isInsert) {
            // insert
            String sql = "INSERT INTO FinanceCategories (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", cattype) VALUES(" + appctx.getOrganizationId() + ", " + olddNumber + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idx[5]))) : "") + ", '" + type.name() + "');";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          } else {
            // update
            String sql = "UPDATE FinanceCategories SET version = version + 1, number = " + (number != null ? number : olddNumber) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idx[5]))) : "") + ", cattype = '" + type.name() + "' WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          }
        } catch (Exception exc) {
          exc.printStackTrace();

          // log error and continue
          response.add("FinanceCategories \"" + String.valueOf(item.get(idx[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idx[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
        }
      }
    }

    // return
    return response;
  }

  @Override
  public List<List<Object>> getFinanceTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinanceTypeOverview(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinanceTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financetypes.overview", items);

    // create clause
    String cRange = buildRangeClause(range, "financetypes");
    String cQuery = buildQueryClause(query, "financetypes");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financetypes.number, financetypes.name, financetypes.is_active FROM FinanceTypes financetypes WHERE (financetypes.id <> 0) AND (financetypes.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + StringUtils.trimToEmpty(cQuery) + "ORDER BY financetypes.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
    }

    // return
    return items;
  }

  @Override
  public List<List<Object>> getFinanceTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinanceTypes(appctx, objects, null, null);
  }

}
