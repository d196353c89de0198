package amadeus.biz.replication.impl;

import amadeus.biz.replication.FullReplicationManager;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.impl.PriceLevelSequenceManagerImpl;
import amadeus.common.ApplicationContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {



  /** reads all PriceLevels from the database, inserts the price levels into the data parameter and returns a list with the PriceLevels ordered by their price level number */
  @Override public List<List<Object>> getPriceLevels(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("pricelevels", items);
    final String rangeClause = buildRangeClause(range, "pricelevels");
    final String queryClause = buildQueryClause(query, "pricelevels");
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT pricelevels.number, pricelevels.name, pricelevels.is_active, pricelevels.description, pricelevels.image, pricelevels.pl_type, priceformulas.number, pricelevelsequence.number, pricelevels.code " +
      "FROM (PriceLevelSequence pricelevelsequence RIGHT OUTER JOIN PriceLevels pricelevels ON (pricelevelsequence.pricelevel_id = pricelevels.id) AND (pricelevelsequence.organization_id = pricelevels.organization_id)) " +
      "LEFT OUTER JOIN PriceFormulas priceformulas ON (priceformulas.id = pricelevels.formula_id) AND (priceformulas.organization_id = pricelevels.organization_id) " +
      "WHERE (pricelevels.id <> 0) AND (pricelevels.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
      "ORDER BY pricelevels.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));                  // 0: PriceLevel number
      item.add("");                                          // 1: new PriceLevel number (empty)
      item.add(StringUtils.trimToEmpty((String)row.get(1)));  // 2: PriceLevel name
      item.add(getBoolean(appctx, row, 2));                  // 3: PriceLevel active
      item.add(StringUtils.trimToEmpty((String)row.get(3)));  // 4: PriceLevel description
      item.add(StringUtils.trimToEmpty((String)row.get(4)));  // 5: PriceLevel image
      item.add(StringUtils.trimToEmpty((String)row.get(5)));  // 6: PriceLevel type
      item.add(row.get(6));                                  // 7: PriceFormula number
      item.add(row.get(7));                                  // 8: PriceLevelSequence number
      item.add(StringUtils.trimToEmpty((String)row.get(8))); // 9: PriceLevel code
    }
    return items;
  }

  /** insert the PriceLevels into the database */
  @Override public List<String> setPriceLevels(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {

    // 0. Response (contains potential error messages)
    final List<String> response = new ArrayList<>();

    // 1. Input data
    final List<List<Object>> items = objects.get("pricelevels");
    List<List<Object>> zero = null;

    // 2. Check, if id=0 exists. if not, insert it.
    zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if(zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO PriceLevels (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, '-keine Zuordnung');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE PriceLevels SET id=0 WHERE number=0;");
    }
    if(items == null) return(response);

    // 3. Get current SortOrder
    Integer[] soSeq = new Integer[20];                         // Sort order sequence
    final PriceLevelObject[] sequence = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx); // Get current sort order
    if(sequence != null) for(int i=0; i<sequence.length; i++) soSeq[i] = sequence[i].getId(); // Collect the ids of the current sort order
    int index[] = null;

    for(final List<Object> item : items) {

      // 4. Indices
      if(index == null) {
        index = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        continue;
      }

      // 5. Store or update database
      try {

        // 5.1 Get PriceLevel number (to be replaced by id)
        Integer number = getInt(item.get(index[0]));

        // 5.2 Check if PriceLevel exists in database
        List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
        boolean isInsert = idList.isEmpty();
        Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

        // 5.3 PriceLevel number (new)
        Integer newNumber = getInt(item.get(index[1]));

        // 5.4 Other simple attributes
        String name = getString(item.get(index[2]));
        boolean  isActive    = "Y".equalsIgnoreCase(String.valueOf(item.get(index[3])));
        String description = getString(item.get(index[4]));
        String image       = getString(item.get(index[5]));
        String  type        = getString(item.get(index[6]));

        // 5.5 Find formula id by number
        Integer priceFormulaNumber = getInt(item.get(index[7]));
        idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceFormulas WHERE number = " + priceFormulaNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
        Integer priceFormulaId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
        if(priceFormulaId == null && priceFormulaNumber != null) {
          response.add("PriceLevel \"" + name + "\" (" + number + ") failed: Invalid PriceFormula number.");
          continue;
        }

        // 5.6 Order Number
        Integer orderNumber = getInt(item.get(index[8]));
        if(orderNumber != null && (orderNumber < 1 || orderNumber > 10)) orderNumber = null;

        // 5.7 Refuse the reserved system object
        if(id != null && id == 0) {
          response.add("SortOrder \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
          continue;
        }

        // 5.10 Insert or update PriceLevel
        final String code = getString(item.get(index[9])); // code
        if(isInsert) {
          appctx.getPersistencySession().executeJdbcCommand("INSERT INTO PriceLevels (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", pl_type, formula_id, code) " +
                                                            "VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(index[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(index[5]))) : "") + ", '" + StringEscapeUtils.escapeSql(type) + "', " + priceFormulaId + ", " + makeSqlString(code) + ");");
          idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
          id = (Integer) idList.get(0).get(0); // Get new Id
        }
        else {
          appctx.getPersistencySession().executeJdbcCommand(
            "UPDATE PriceLevels " +
            "SET version = version + 1, number = " + (newNumber != null ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(index[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(index[5]))) : "") + ", pl_type = '" + StringEscapeUtils.escapeSql(type) + "', formula_id = " + priceFormulaId + ", code = " + makeSqlString(code) + " " +
            "WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";"
          );
        }

        // 5.11 Set order sequence
        if(orderNumber != null) soSeq[orderNumber - 1] = id;
        else for(int i=0; i<soSeq.length; i++) if(Objects.equals(id, soSeq[i])) soSeq[i] = null;
      }
      catch(Exception exc) {
        exc.printStackTrace();
        response.add("PriceLevel \"" + String.valueOf(item.get(index[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(index[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
      }
    }

    // 6. Save sort order
    final List<Integer> order = new ArrayList<>();
    for(final Integer id : soSeq) if(id != null) order.add(id);
    soSeq = order.toArray(new Integer[order.size()]);
    PriceLevelSequenceManagerImpl.getInstance().setPriceLevelSequence(appctx, soSeq);

    // 7. exit
    return(response);
  }




  /**
   * reads all PriceFormulas from the database and inserts the PriceFormulas ordered by their price formula number
   * into the data parameter for overview lists
   */
  @Override public List<List<Object>> getPriceFormulaOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return(getPriceFormulaOverview(appctx, objects, null, null));
  }

  /**
   * reads all PriceFormulas from the database and inserts the PriceFormulas ordered by their price formula number
   * into the data parameter for overview lists with support for range booking and a search query
   */
  @Override public List<List<Object>> getPriceFormulaOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("priceformulas.overview", items);
    final String rangeClause = buildRangeClause(range, "priceformulas");
    final String queryClause = buildQueryClause(query, "priceformulas");
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT priceformulas.number, priceformulas.name, priceformulas.is_active " +
      "FROM PriceFormulas priceformulas " +
      "WHERE (priceformulas.id <> 0) AND (priceformulas.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
      "ORDER BY priceformulas.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));                  // 0: PriceFormula number
      item.add(StringUtils.trimToEmpty((String)row.get(1))); // 1: PriceFormula name
      item.add(getBoolean(appctx, row, 2));                  // 2: PriceFormula active
    }
    return(items);
  }


  /** reads all PriceFormulas from the database and inserts the PriceFormulas ordered by their price formula number into the data parameter */
  @Override public List<List<Object>> getPriceFormulas(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return(getPriceFormulas(appctx, objects, null, null));
  }

  /** reads all PriceFormulas from the database and inserts the PriceFormulas ordered by their price formula number into the data parameter with range booking and a search query */
  @Override public List<List<Object>> getPriceFormulas(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("priceformulas", items);
    final String rangeClause = buildRangeClause(range, "priceformulas");
    final String queryClause = buildQueryClause(query, "priceformulas");
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT priceformulas.number, priceformulas.name, priceformulas.is_active, priceformulas.description, priceformulas.image, pricelevels.number, priceformulas.factor, priceformulas.addition " +
      "FROM PriceFormulas priceformulas LEFT OUTER JOIN PriceLevels pricelevels ON (priceformulas.base = pricelevels.id) AND (priceformulas.organization_id = pricelevels.organization_id) " +
      "WHERE (priceformulas.id <> 0) AND (priceformulas.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
      "ORDER BY priceformulas.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));                  // 0: PriceFormula number
      item.add("");                                          // 1: new PriceFormula number (empty)
      item.add(StringUtils.trimToEmpty((String)row.get(1))); // 2: PriceFormula name
      item.add(getBoolean(appctx, row, 2));                  // 3: PriceFormula active
      item.add(StringUtils.trimToEmpty((String)row.get(3))); // 4: PriceFormula description
      item.add(StringUtils.trimToEmpty((String)row.get(4))); // 5: PriceFormula image
      item.add(String.valueOf(row.get(5)));                  // 6: PriceLevel number
      item.add(getFormattedDoubleXml(appctx, row, 6));       // 7: PriceFormula factor
      item.add(getFormattedDoubleXml(appctx, row, 7));       // 8: PriceFormula addition
    }
    return(items);
  }


  /** insert the PriceFormulas into the database */
  @Override public List<String> setPriceFormulas(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {

    // 0. Response (contains potential error messages)
    final List<String> response = new ArrayList<>();

    // 1. Input data
    final List<List<Object>> items = objects.get("priceformulas");
    List<List<Object>> zero = null;

    // 2. Check, if id=0 exists. if not, insert it.
    zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceFormulas WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if(zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO PriceFormulas (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE PriceFormulas SET id=0 WHERE number=0;");
    }
    if(items == null) return(response);
    int index[] = null;

    for(final List<Object> item : items) {

      // 4. Indices
      if(index == null) {
        index = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
        continue;
      }

      try {

        // 5.1 Get PriceFormula number (to be replaced by id)
        Integer number = getInt(item.get(index[0]));

        // 5.2 Check if PriceFormula exists in database
        List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceFormulas WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
        boolean isInsert = idList.isEmpty();
        Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

        // 5.3  PriceFormula number (new)
        Integer newNumber = getInt(item.get(index[1]));

        // 5.4 Other simple attributes
        String name = getString(item.get(index[2]));
        boolean  isActive    = "Y".equalsIgnoreCase(String.valueOf(item.get(index[3])));
        String description = getString(item.get(index[4]));
        String image       = getString(item.get(index[5]));

        // 5.6 Find base id by number
        Integer baseNumber = getInt(item.get(index[6]));
        idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE number = " + baseNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
        Integer  baseId   = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
        if(baseId == null && baseNumber != null) {
          response.add("PriceFormula \"" + name + "\" (" + number + ") failed: Invalid PriceLevel number.");
          continue;
        }

        // 5.7 Remaining attributes
        String factor   = makeSqlLong(appctx, (String)item.get(index[7]));
        String addition = makeSqlLong(appctx, (String)item.get(index[8]));

        // 5.8 Refuse the reserved system object
        if(id != null && id == 0) {
          response.add("PriceFormula \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
          continue;
        }

        // 5.9 Insert or update PriceFormula
        if(isInsert) {
          appctx.getPersistencySession().executeJdbcCommand("INSERT INTO PriceFormulas (organization_id, number, name, is_active" + (description != null? ", description" : "") + (image != null? ", image" : "") + ", base, factor, addition) " + "VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive? "Y" : "N") + "'" + (description != null? ", " + makeSqlString(getString(item.get(index[4]))) : "") + (image != null? ", " + makeSqlString(getString(item.get(index[5]))) : "") + ", " + (baseId != null? baseId.intValue() : 0) + ", " + factor + ", " + addition + ");");
        }
        else {
          appctx.getPersistencySession().executeJdbcCommand("UPDATE PriceFormulas SET version = version + 1, number = " + (newNumber != null? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive? "Y" : "N") + "'" + (description != null? ", description=" + makeSqlString(getString(item.get(index[4]))) : "") + (image != null? ", image=" + makeSqlString(getString(item.get(index[5]))) : "") + ", base = " + (baseId != null? baseId.intValue() : 0) + ", factor = " + factor + ", addition = " + addition + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
        }
      }
      catch(Exception exc) {
        exc.printStackTrace();
        response.add("PriceFormula \"" + String.valueOf(item.get(index[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(index[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
      }
    }

    // 6. exit
    return(response);
  }




  /**
   * reads all StockArticleUnits from the database and inserts the StockArticleUnits ordered by their
   * stock article units number into the data parameter for overview lists
   */
  @Override public List<List<Object>> getStockArticleUnitOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return(getStockArticleUnitOverview(appctx, objects, null, null));
  }

  /**
   * reads all StockArticleUnits from the database and inserts the StockArticleUnits ordered by their
   * stock article units number into the data parameter for overview lists with support for range
   * booking and a search query
   */
  @Override public List<List<Object>> getStockArticleUnitOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("stockarticleunits.overview", items);
    final String rangeClause = buildRangeClause(range, "stockarticleunits");
    final String queryClause = buildQueryClause(query, "stockarticleunits");
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
  	  "SELECT stockarticleunits.number, stockarticleunits.name, stockarticleunits.is_active " +
  	  "FROM StockArticleUnits stockarticleunits " +
  	  "WHERE (stockarticleunits.id <> 0) AND (stockarticleunits.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
  	  "ORDER BY stockarticleunits.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));                  // 0: StockArticleUnit number
 	    item.add(StringUtils.trimToEmpty((String)row.get(1))); // 1: StockArticleUnit name
 	    item.add(getBoolean(appctx, row, 2));                  // 2: StockArticleUnit active
    }
    return(items);
  }


  /**
   * reads all StockArticleUnits from the database and inserts the StockArticleUnits ordered by their
   * stock article units number into the data parameter
   */
  @Override public List<List<Object>> getStockArticleUnits(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return(getStockArticleUnits(appctx, objects, null, null));
  }

  /**
   * reads all StockArticleUnits from the database and inserts the StockArticleUnits ordered by their
   * stock article units number into the data parameter with range booking and a search query
   */
  @Override public List<List<Object>> getStockArticleUnits(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("stockarticleunits", items);
    final String rangeClause = buildRangeClause(range, "stockarticleunits");
    final String queryClause = buildQueryClause(query, "stockarticleunits");
  	final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
  	  "SELECT stockarticleunits.number, stockarticleunits.name, stockarticleunits.is_active, stockarticleunits.description, stockarticleunits.image, stockarticleunits.measure, stockarticleunits.unit, stockarticleunits.package " +
  	  "FROM StockArticleUnits stockarticleunits " +
  	  "WHERE (stockarticleunits.id <> 0) AND (stockarticleunits.organization_id = "	+ appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
  	  "ORDER BY stockarticleunits.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0))); // 0: StockArticleUnit number
      item.add(""); // 1: (empty)
 	    item.add(StringUtils.trimToEmpty((String)row.get(1))); // 2: StockArticleUnit name
 	    item.add(getBoolean(appctx, row, 2)); // 3: StockArticleUnit active
 	    item.add(StringUtils.trimToEmpty((String)row.get(3))); // 4: StockArticleUnit description
 	    item.add(StringUtils.trimToEmpty((String)row.get(4))); // 5: StockArticleUnit image (String)
    }
    return(items);
  }



}
