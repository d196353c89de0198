package amadeus.branch.booking.impl;

import amadeus.branch.Waiter;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.common.ApplicationContext;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton holding the SQL for the SplitJournal table: lookups of earlier splits per table data
 * and one insert per moved table data, all scoped to the context's organization and a zcount.
 */
public final class SplitJournalManager {

  private static SplitJournalManager instance         = new SplitJournalManager();
  /**
   * SimpleDateFormat is not thread-safe; this single static instance is shared by every caller
   * of insert, which synchronizes on it.
   */
  private static SimpleDateFormat    dbfDateFormat    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private SplitJournalManager() {

  }

  public static SplitJournalManager getInstance() {
    return instance;
  }

  /**
   *
   * @param appctx
   * @param source
   * @param tableData
   * @param splitall true to check all non-split-allowed articles of the source table
   * @return a map of TabledataId to the source table of its first split, or null if none was found
   */
  public Map<Integer, Integer> isFromOriginTable(ApplicationContext appctx, TableHeader source, TableData tableData, boolean splitall) {
    String ids = "";
    if (splitall) {
      //for all articles
      ids = getIdsForSplit(appctx, source);
      // An empty id list would make "IN ( )" invalid SQL, so the query is skipped and null
      // returned.
      if (StringUtils.trimToNull(ids) == null) {
        return null;
      }
    }
    else {
      //for one datas
      ids += tableData.getId();
    }
    // Also catches the single-data path, where ids is always the text of one id and is never
    // empty.
    if(StringUtils.trimToNull(ids) == null){
      return null;
    }
    Map<Integer, Integer> ret = new HashMap<Integer, Integer>();
    StringBuilder mysql = new StringBuilder();
    mysql.append("SELECT source, tabledata_id FROM SplitJournal splitjournal ");
    mysql.append("where splitjournal.organization_id = "+appctx.getOrganizationId()+" AND splitjournal.zcount = "+source.getZCount());
    // The subquery picks the lowest journal id per table data, so the source returned is that of
    // its earliest split in this zcount. Example: rows (id 7, source 3) and (id 9, source 5) for
    // one table data give source 3.
    mysql.append(" AND (id,tabledata_id) IN (SELECT MIN(id), tabledata_id FROM splitjournal WHERE zcount = " + source.getZCount() + " AND organization_id = " + appctx.getOrganizationId() + " AND tabledata_id IN ( "+ids+") GROUP BY tabledata_id)");
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(mysql.toString());
    Integer id = 0;
    // Null rather than an empty map means no earlier split was found; callers must check for null.
    if (result == null || result.size() == 0) {
      return null;
    }
    for (int i = 0; i < result.size(); i++) {
      id = (Integer) result.get(i).get(0);
      Integer tdId = (Integer) result.get(i).get(1);
      ret.put(tdId, id);
    }
    return ret;
  }

  /**
   * Checks whether the non-split-allowed articles of the source table were split
   * from the target table to the source table before.
   *
   * @param appctx
   * @param source
   * @param target
   * @return true, if such a split exists or there are no such articles
   */
  public boolean justFromEqualsTables(ApplicationContext appctx, TableHeader source, TableHeader target, TableData tableData, boolean splitall) {
    // The splitall and tableData parameters are ignored; all non-split-allowed articles of the
    // source are always checked.
    String ids =  getIdsForSplit(appctx, source);
    // No such articles counts as allowed, so true is returned without a query.
    if (StringUtils.trimToNull(ids) == null) {
      return true;
    }
    StringBuilder mysql = new StringBuilder();
    mysql.append("SELECT splitjournal.id FROM SplitJournal splitjournal ");
    mysql.append("where splitjournal.organization_id = "+appctx.getOrganizationId()+" AND splitjournal.zcount = "+source.getZCount()+
      " AND splitjournal.source = "+target.getId()+" AND splitjournal.target = "+source.getId());
    mysql.append(" AND tabledata_id IN ( "+ids+" )");
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(mysql.toString());
    // One matching row from target to source is enough for true; it does not need to cover every
    // id.
    if (result == null || result.size() == 0) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * This Method returns true, if it is not allowed, to Split from the MasterWaiter for
   * the non-split-allowed Articles of the table. This is the case when one of these
   * Articles has an odd number of master waiter entries in the split journal of the
   * table, or when the table has no such Articles.
   *
   * @param appctx
   * @param table
   * @param zcount
   * @return true, if not allowed, to split from the MasterWaiter
   */
  public boolean SplitFromMasterWaiter(ApplicationContext appctx, TableHeader table, int zcount) {
    String ids = getIdsForSplit(appctx, table);
    if (StringUtils.trimToNull(ids) == null) {
      return true;
    }
    // Each split from or to the table adds one row per table data, so an odd count means that data
    // has moved an odd number of times. COUNT(masterwaiter_id) skips rows whose masterwaiter_id is
    // null.
    String msql = "SELECT tabledata_id, COUNT(masterwaiter_id) From splitjournal where organization_id = "+appctx.getOrganizationId()+" AND zcount = "+zcount+" AND (target = "+table.getId()+" OR source = "+table.getId()+") AND tabledata_id IN ("+ids+") GROUP BY  tabledata_id";
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(msql);
    boolean ret = false;
    if (result != null) {
      for (int i = 0; i < result.size(); i++) {
        // COUNT comes back as a Long from the JDBC query, hence the cast before taking the
        // remainder.
        Long l = (Long) result.get(i).get(1);
        int count = l.intValue();
        // Example: counts 2 and 3 give true at the second data; counts 2 and 4 give false.
        if (count % 2 != 0) {
          ret = true;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * This method searches in the actual Organization (if the ZCount is the actual
   * ZCount) if there is a article in the PaidList(that has allowed_split_always = N)
   * and only at this moment checks, if the target or the source is allowed or not.
   * @param appctx
   * @param table
   * @param zcount
   * @param fromsource
   * @return true, if all articles are allowed
   */
  public boolean splitonlyallowedArticles(ApplicationContext appctx, TableHeader table, int zcount, boolean fromsource) {
    StringBuilder mysql = new StringBuilder();
    // Splits in an earlier zcount are always allowed without a query.
    if (appctx.getOrganization().getZCount().intValue() != zcount) {
      //hist raussplitten
      return true;
    }
    mysql.append("SELECT salesarticles.allowed_split_always ");
    mysql.append("  FROM ((SplitJournal splitjournal ");
    mysql.append(" INNER JOIN Tableheaders tableHeaders  ON (splitjournal.target = tableheaders.id)) ");
    mysql.append("INNER JOIN TableData ON (splitjournal.tabledata_id = tabledata.id)) ");
    mysql.append(" INNER JOIN salesarticles salesarticles  ON  (tabledata.article_id = salesarticles.id)  AND (tabledata.organization_id = salesarticles.organization_id) ");
    mysql.append(" WHERE     (salesarticles.allowed_split_always = 'N') ");
    // fromsource picks which end of the journal row must be this table; the other end is not
    // checked.
    if (fromsource) {
      mysql.append(" AND     (source = " + table.getId() + ") ");
    }
    else {
      mysql.append(" AND     (target = " + table.getId() + ") ");
    }
    mysql.append(" AND (splitjournal.zcount = " + zcount + ")");
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(mysql.toString());
    if (result == null || result.size() == 0) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Writes one split journal entry per table data.
   *
   * @param appctx
   * @param source
   * @param target
   * @param tableData
   * @param targetname
   * @param allarticles
   * @param waiter
   * @param master
   * @return true, if there was nothing to write
   */
  public boolean insert(ApplicationContext appctx, TableHeader source, TableHeader target, TableData[] tableData, String targetname, boolean allarticles, Waiter waiter, Waiter master) {
    // With allarticles set, an empty or null array still passes this check; a null array then
    // fails in the loop.
    if ( ( tableData == null || tableData.length == 0) && !allarticles) {
      return true;
    }
    StringBuilder insert;
    // One timestamp, business date and zcount are taken before the loop, so all rows of one call
    // share them.
    Date now = new Date();
    java.util.Date bdate = appctx.getOrganization().getBusinessDate();
    Timestamp timestamp = new Timestamp(now.getTime());
    int zcount = appctx.getOrganization().getZCount();
    for (TableData data : tableData) {
      insert = new StringBuilder();
      insert.append("INSERT INTO SplitJournal (");
      insert.append("organization_id, ");
      insert.append("businessdate, ");
      insert.append("zcount, ");
      insert.append("timestamp, ");
      insert.append("source, ");
      insert.append("target, ");
      insert.append("targetname, ");
      insert.append("tabledata_id, ");
      insert.append("allarticles, ");
      insert.append("waiter_id, ");
      insert.append("waiterteam_id, ");
      insert.append("waiterperson_id, "); //maybe null
      insert.append("masterwaiter_id , ");
      insert.append("masterwaiterperson_id )"); //maybe null

      insert.append(" VALUES (");
      insert.append(appctx.getOrganizationId() + ", ");
      String bdateText;
      synchronized (dbfDateFormat) {
        bdateText = dbfDateFormat.format(bdate);
      }
      insert.append("'"+bdateText + "', ");
      insert.append(zcount+ ", ");
      insert.append("'"+timestamp + "', ");
      insert.append(source.getId() + ", ");
      insert.append( target.getId() + ", ");
      // Single quotes in the target name are doubled so it stays one SQL string literal.
      insert.append("'"+StringUtils.replace(targetname, "'", "''") + "', ");
      insert.append(data.getId() + ", ");
      insert.append((allarticles ? "'Y'" : "'N'") + ", ");
      insert.append(waiter.getId() + ", ");
      // A missing team or master is written as the SQL keyword null through string concatenation.
      insert.append( ((waiter.getTeam() == null) ? null : Integer.valueOf(waiter.getTeam().getId())) + ", ");
      insert.append(waiter.getPersonId() + ", ");
      insert.append(((master == null) ? null : Integer.valueOf(master.getId())) + ", ");
      insert.append(((master == null) ? null : master.getPersonId()) + ")");

      appctx.getPersistencySession().executeJdbcCommand(insert.toString());
      // Flushing after each insert pushes every row out before the next one is built.
      appctx.getPersistencySession().flush();
    }
    return false;
  }

  //********************** privat *************************************************************************************//

  private String getIdsForSplit(ApplicationContext appctx, TableHeader table) {
    boolean first = true;
    // Walks both the main and the referenced table data of each compressed entry, so linked
    // entries of an article are included too.
    List<TableDataRefImpl> datas = CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, table.getData(appctx));
    String ids = "";
    for (TableDataRefImpl t1 : datas) {
      List<TableData> list = new ArrayList<TableData>();
      list.add(t1.getMainTableData());
      list.addAll(t1.getRefTableData());
      for (TableData t : list) {
        // Data without an article is skipped; only articles that are not split-allowed give ids.
        if (t.getArticle() != null && !t.getArticle().isSplitAllowed()) {
          if (first) {
            ids += t.getId();
            first = false;
          }
          else {
            ids += ", " + t.getId();
          }
        }
      }
    }
    // Comma-separated ids for an SQL IN list, e.g. "4, 9, 12", or the empty string when there are
    // none.
    return ids;
  }
}
