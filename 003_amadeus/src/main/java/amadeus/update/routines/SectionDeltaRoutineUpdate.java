/*
 * Brings an organization's document-section configuration up to a fixed layout: it makes sure the
 * bill and bon sections exist under known ids, rewrites their field lists, and moves bill
 * documents from the old named sections onto the new ones. doUpdate on the single shared instance
 * drives sectionUpdate, which adds a column if it is missing and upserts each section through a
 * SELECT, then INSERT if absent, then UPDATE sequence. If an old "bill.detail" section is present,
 * it deletes the formats and section links of every BILL document and writes six new links for
 * each. Every write goes through executeSql, which wraps one statement in its own transaction and
 * returns whether it ran, while lookups use plain JDBC statements. The linksFailed flag carries
 * link failures from insertnewDocSec back to sectionUpdate, which keeps the old sections when any
 * insert failed.
 */
package amadeus.update.routines;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.dao.DocumentDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.testcase.SqlScriptRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public final class SectionDeltaRoutineUpdate {

  /**
   * Created eagerly when the class loads, so getInstance needs no locking and every caller shares
   * the same linksFailed flag.
   */
  private static SectionDeltaRoutineUpdate instance = new SectionDeltaRoutineUpdate();

  /**
   * Set when any DocumentSection link insert of the current run fails.
   */
  private boolean linksFailed;

  /**
   * Private so that the instance field is the only way to obtain the updater.
   */
  private SectionDeltaRoutineUpdate() {

  }


  

  /**
   * Returns the eagerly created singleton; callers then run doUpdate on it with an organization
   * and an open connection.
   */
  public static SectionDeltaRoutineUpdate getInstance() {
    return instance;
  }

  /**
   * Entry point for one organization. All work happens in sectionUpdate, which is synchronized on
   * this single instance, so concurrent calls run one after another rather than interleaving their
   * writes or their use of linksFailed.
   */
  public void doUpdate(Organization organization, Connection connection) {
    sectionUpdate(organization, connection);
 
  }
  
 
  /**
   * Runs the whole migration for one organization on the given connection. The section upserts
   * come first, so the sections with ids 30, 32, 33, 34, 35 and 37 exist before insertnewDocSec
   * writes links that point at them. After that it relinks the BILL documents, optionally removes
   * the old named sections, and finally refreshes the bon header and footer.
   */
  private synchronized void sectionUpdate(Organization organization, Connection connection) {
    
    // columnExists returns false both when the column is absent and when the metadata lookup
    // throws, so in either case the ALTER below is attempted.
    if (!columnExists(connection, "Sections", "is_page_break_allowed")) {
      
      try {
        // Existing rows get 'N' through the column default. reportFinanceUpdate names this column
        // in its INSERT, and reportHeader and billDetailBlockSection set it in their UPDATEs, so
        // those statements rely on the column being present. executeSql already catches SQL and IO
        // failures itself, so the empty catch only absorbs runtime exceptions from the call.
        executeSql(connection, "ALTER TABLE Sections ADD COLUMN is_page_break_allowed char(1) DEFAULT 'N';");
      } catch (Exception e) {
      }
    }

    // The numeric organization id is what every query below filters on; the Organization object
    // itself is not used again.
    int orgid = organization.getId();
    // Upserts the bill sections in this order: page header 31, document header 30, VAT block 35,
    // summary 34, payment 33, article block 32, document footer 37 and page footer 36. Each call
    // is independent, and a failed statement inside one does not stop the next.
    pageHeaderSectionUpdate(orgid, connection);
    documentHeaderSectionUpdate(orgid, connection);
    insertVatSection(orgid, connection);    
    
    updateSummurySection(orgid,connection);
    updatePaymentSection(orgid,connection);
    billDetailBlockSection(orgid,connection);

    documentFooterSectionUpdate(orgid, connection);
    pageFooterSectionUpdate(orgid, connection);

    // Coupon section 20 and bon detail section 2 are upserted too, but insertnewDocSec never links
    // them to documents.
    billCouponSectionUpdate(orgid, connection);
    bonDetailSectionUpdate(orgid, connection);
    // Returns the BILL document ids whose old formats and links were just deleted. The list is
    // empty when no "bill.detail" section exists, which skips the relink loop below.
    List<Integer> docIds = deleteOldFormatsAndDocSection(orgid, connection);
    // Reset only after the deletions, because it tracks link inserts alone. It is an instance
    // field so that insertnewDocSec can OR its results into it across all documents of this run.
    linksFailed = false;
  
    // Writes the six new DocumentSection links for each document. A failure for one document sets
    // linksFailed but does not stop the loop for the others.
    for (Integer integer : docIds) {
      int id = integer;
      insertnewDocSec(id, orgid, connection);
    }

    // Must come after deleteOldFormatsAndDocSection. That method looks for "bill.detail" to decide
    // whether to migrate, and deleting the old sections first would make it skip the relinking.
    // If any link insert failed, the old sections are kept so that the next run relinks again.
    if (!linksFailed) {
      deleteOldSections(orgid, connection);
    }

    // The bon sections with ids 1 and 3 are handled last, after the bill relinking; they share one
    // field list from bonHeaderFooterMetaData.
    bonheaderSectionUpdate(orgid, connection);
    bonfooterSectionUpdate(orgid, connection);

  }

  /**
   * Upserts the finance report section with id 200 and document type REPORT for an organization.
   * The section gets a fixed generator class and a field list of report blocks such as sales,
   * cash, noncash, payment, captive supply, statistics, bills and provision.
   */
  void reportFinanceUpdate(int orgid, Connection connection) {

    // Each line has the form block key, field key, type, with type STRING, INTEGER or FLOAT, and
    // lines are separated by CRLF. For example, "report.finance.total,total.balance,FLOAT" says
    // the total block offers a float field named total.balance. The whole text is later placed
    // inside a single-quoted SQL literal, so it must contain no single quotes, and executeSql
    // rewrites every semicolon, so it must contain none of those either.
    StringBuilder sb = new StringBuilder();
    sb.append("report.finance.datecriteria,date.from,STRING\r\n");
    sb.append("report.finance.datecriteria,date.until,STRING\r\n");
    
    sb.append("report.finance.waitercriteria,waiter.number,INTEGER\r\n");
    sb.append("report.finance.waitercriteria,waiter.name,STRING\r\n");
    sb.append("report.finance.waitercriteria,waiter.person.number,INTEGER\r\n");
    sb.append("report.finance.waitercriteria,waiter.person.firstname,STRING\r\n");
    sb.append("report.finance.waitercriteria,waiter.person.middlename,STRING\r\n");
    sb.append("report.finance.waitercriteria,waiter.person.lastname,STRING\r\n");
    

    
    sb.append("report.finance.financecategory.sales,financecategory.number,INTEGER\r\n");
    sb.append("report.finance.financecategory.sales,financecategory.name,STRING\r\n");
    sb.append("report.finance.financecategory.sales,financecategory.balance,FLOAT\r\n");      
    
    sb.append("report.finance.financetype.sales,financetype.number,INTEGER\r\n");
    sb.append("report.finance.financetype.sales,financetype.name,STRING\r\n");
    sb.append("report.finance.financetype.sales,financetype.balance,FLOAT\r\n");    
    
    sb.append("report.finance.financecategory.sales.net,financecategory.number,INTEGER\r\n");
    sb.append("report.finance.financecategory.sales.net,financecategory.name,STRING\r\n");
    sb.append("report.finance.financecategory.sales.net,financecategory.balance,FLOAT\r\n");      
    
    sb.append("report.finance.financetype.sales.gross,entry.number,INTEGER\r\n");
    sb.append("report.finance.financetype.sales.gross,entry.name,STRING\r\n");
    sb.append("report.finance.financetype.sales.gross,entry.balance,FLOAT\r\n");
    
    sb.append("report.finance.financetype.sales.net,entry.number,INTEGER\r\n");
    sb.append("report.finance.financetype.sales.net,entry.name,STRING\r\n");
    sb.append("report.finance.financetype.sales.net,entry.balance,FLOAT\r\n");      
   
    sb.append("report.finance.financetype.sales.vat,entry.number,INTEGER\r\n");
    sb.append("report.finance.financetype.sales.vat,entry.name,STRING\r\n");
    sb.append("report.finance.financetype.sales.vat,entry.balance,FLOAT\r\n");      
    
    sb.append("report.finance.financecategory.cash,financecategory.number,INTEGER\r\n");
    sb.append("report.finance.financecategory.cash,financecategory.name,STRING\r\n");
    sb.append("report.finance.financecategory.cash,financecategory.balance,FLOAT\r\n");
    
    sb.append("report.finance.financetype.cash,financetype.number,INTEGER\r\n");
    sb.append("report.finance.financetype.cash,financetype.name,STRING\r\n");
    sb.append("report.finance.financetype.cash,financetype.balance,FLOAT\r\n") ;  
  
    sb.append("report.finance.financecategory.noncash,financecategory.number,INTEGER\r\n");
    sb.append("report.finance.financecategory.noncash,financecategory.name,STRING\r\n");
    sb.append("report.finance.financecategory.noncash,financecategory.balance,FLOAT\r\n");
    
    sb.append("report.finance.financetype.noncash,financetype.number,INTEGER\r\n");
    sb.append("report.finance.financetype.noncash,financetype.name,STRING\r\n");
    sb.append("report.finance.financetype.noncash,financetype.balance,FLOAT\r\n");  
    
    sb.append("report.finance.financecategory.payment,financecategory.number,INTEGER\r\n");
    sb.append("report.finance.financecategory.payment,financecategory.name,STRING\r\n");
    sb.append("report.finance.financecategory.payment,financecategory.balance,FLOAT\r\n");
    
    sb.append("report.finance.financetype.payment,financetype.number,INTEGER\r\n");
    sb.append("report.finance.financetype.payment,financetype.name,STRING\r\n");
    sb.append("report.finance.financetype.payment,financetype.balance,FLOAT\r\n");   
    
    sb.append("report.finance.financecategory.captive_supply,financecategory.number,INTEGER\r\n");
    sb.append("report.finance.financecategory.captive_supply,financecategory.name,STRING\r\n");
    sb.append("report.finance.financecategory.captive_supply,financecategory.balance,FLOAT\r\n");
    
    sb.append("report.finance.financetype.captive_supply,financetype.number,INTEGER\r\n");
    sb.append("report.finance.financetype.captive_supply,financetype.name,STRING\r\n");
    sb.append("report.finance.financetype.captive_supply,financetype.balance,FLOAT \r\n");    
    
    sb.append("report.finance.financecategory.statistics,financecategory.number,INTEGER\r\n");
    sb.append("report.finance.financecategory.statistics,financecategory.name,STRING\r\n");
    sb.append("report.finance.financecategory.statistics,financecategory.balance,FLOAT\r\n");
    
    sb.append("report.finance.financetype.statistics,financetype.number,INTEGER\r\n");
    sb.append("report.finance.financetype.statistics,financetype.name,STRING\r\n");
    sb.append("report.finance.financetype.statistics,financetype.balance,FLOAT\r\n");
    sb.append("report.finance.financetype.statistics,financetype.count,INTEGER\r\n");    
    
    sb.append("report.finance.financetype.captive_supply,financetype.count,INTEGER\r\n");
    sb.append("report.finance.financetype.payment,financetype.count,INTEGER \r\n");
    sb.append("report.finance.financetype.noncash,financetype.count,INTEGER\r\n");
    sb.append("report.finance.financetype.cash,financetype.count,INTEGER\r\n");
    sb.append("report.finance.financetype.sales,financetype.count,INTEGER\r\n"); 
    
    sb.append("report.finance.total,total.balance,FLOAT\r\n");   
    
    
    sb.append("report.finance.bills.financecategory,bill.number,FLOAT\r\n");   
    sb.append("report.finance.bills.financecategory,table.number,STRING\r\n");   
    sb.append("report.finance.bills.financecategory,bill.time,STRING\r\n");  
    
    sb.append("report.finance.bills.financecategory,financetype.balance,FLOAT\r\n");  
    sb.append("report.finance.bills.financecategory,financetype.count,INTEGER\r\n");  
    sb.append("report.finance.bills.financecategory,financetype.number,INTEGER\r\n");  
    sb.append("report.finance.bills.financecategory,financetype.name,STRING\r\n");  
    sb.append("report.finance.bills.financecategory,financetype.total,FLOAT\r\n");  
    
    sb.append("report.finance.bills.financecategory,financecategory.number,INTEGER\r\n");  
    sb.append("report.finance.bills.financecategory,financecategory.name,STRING\r\n");  
    sb.append("report.finance.bills.financecategory,financecategory.type,STRING\r\n");  
    sb.append("report.finance.bills.financecategory,financecategory.total,FLOAT\r\n");  
    
    
    sb.append("report.finance.bills.financecategory,waiter.number,FLOAT\r\n");   
    sb.append("report.finance.bills.financecategory,waiter.name,STRING\r\n");  
    sb.append("report.finance.provision,free.balance,FLOAT\r\n");  
    sb.append("report.finance.provision,free.count,INTEGER\r\n");   
    sb.append("report.finance.provision,balance,FLOAT\r\n");   
    sb.append("report.finance.provision,count,INTEGER\r\n");  
    sb.append("report.finance.provision,percent.balance,FLOAT\r\n");  
    sb.append("report.finance.provision,waiter.percent,FLOAT\r\n");  
    
    
    Statement statement = null;
    ResultSet result = null;
    
    boolean existinDB = false;
    
    // The report section is keyed by this fixed id together with the organization id; the same
    // number is also written as the section number in the INSERT.
    int id = 200;
    try {
      statement = connection.createStatement();
      // Any returned row means the section exists. If the query throws, existinDB stays false and
      // the INSERT path is taken.
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'REPORT';";
      result = statement.executeQuery(sql);    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      // Closes whatever was opened. A failure while closing is only printed, so the method still
      // goes on to write the section.
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    
    String sql;
    // Either creates the row with all columns including the fields, or only replaces the fields of
    // the existing row; the other columns of an existing row are left as they are.
    if (!existinDB) {
      // Unlike the bill and bon upserts, this INSERT also sets version 0 and is_page_break_allowed
      // 'N' and carries the fields directly, so no follow-up UPDATE is needed.
      sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, "
          + "fields, document_type, section_generator_name, is_page_break_allowed) " 
          + "VALUES (200, 0, "+orgid+", 'Y', 200, 'report.finance', null, null, "
          + "'" +sb.toString()+ "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.finance.FinanceReportGenerator', 'N');";
    } else {
      // The match here is on id and organization only, without document type, so it rewrites
      // whichever row of this organization holds id 200.
      sql = "Update Sections set fields = '" +sb.toString()+ "' where id = "+id+" AND organization_id = "+orgid+";";
    }

    executeSql(connection, sql);    

  }
  
  
  /**
   * Upserts the bon footer section with id 3 and document type BON. It uses the same field list as
   * the bon header, so both sections always offer identical fields after a run.
   */
  void bonfooterSectionUpdate(int orgid, Connection connection) {

    // Built before the lookup and reused in the UPDATE below; the content matches
    // bonheaderSectionUpdate exactly.
    final String update = bonHeaderFooterMetaData();

    Statement statement = null;
    ResultSet result = null;
    
    boolean existinDB = false;
    // Pre-quoted with single quotes so it can be concatenated straight into the VALUES list.
    final String generator = "'amadeus.branch.documents.sectiongenerators.bon.BonFooterGenerator'";
    final String name = "'bon.footer'";
    final int id = 3;
    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BON';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    // The INSERT leaves fields unset, and the UPDATE that follows fills them, so a new row and an
    // existing row end up with the same field list.
    if (!existinDB) {
    	String sqlheader = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sqlheader += "VALUES ("+id+","+orgid+", 'Y', "+id+",'bon.footer','Bon footer','BON',"+generator+");";
      executeSql(connection, sqlheader);
    }
    // Runs on every call, so the stored field list is always replaced by the current one. If the
    // INSERT failed and no row exists, this UPDATE matches nothing.
    String sql2header = "Update Sections set fields = '" + update + "' where id = "+id+" AND organization_id = "+orgid+";";
    executeSql(connection, sql2header);

  }


  /**
   * Upserts the bon header section with id 1 and document type BON, in the same way as the bon
   * footer, with its own generator class and name and the shared bon field list.
   */
  void bonheaderSectionUpdate(int orgid, Connection connection) {

    final String update = bonHeaderFooterMetaData();

    Statement statement = null;
    ResultSet result = null;
    
    boolean existinDB = false;
    final String generator = "'amadeus.branch.documents.sectiongenerators.bon.BonHeaderGenerator'";
    final String name = "'bon.header'";
    final int id = 1;
    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BON';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    if (!existinDB) {
    	String sqlheader = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
    	sqlheader += "VALUES ("+id+","+orgid+", 'Y', "+id+",'bon.header','Bon Header','BON',"+generator+");";
      executeSql(connection, sqlheader);
    }
    String sql2header = "Update Sections set fields = '" + update + "' where id = "+id+" AND organization_id = "+orgid+";";
    executeSql(connection, sql2header);

  }

  /**
   * Builds the context that DocumentDao and the section generators need, keyed by the organization
   * id passed as the string property "org_id". A context is requested on every call, which means
   * once per document during relinking.
   */
  private ApplicationContext getApplicationContext(int orgid) {
    final Properties sessionData = new Properties();
    sessionData.put("org_id", "" + orgid);
    final ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
    return appctx;
  }

  /**
   * Writes six DocumentSection rows that link one document to sections 30, 32, 33, 34, 35 and 37
   * with sort numbers 1 to 6, which gives document header, article block, payment, summary, VAT
   * block and document footer in that order. It then loads the document and resets the generator
   * of each linked section. Any failed link insert sets linksFailed.
   */
  private void insertnewDocSec(int docid, int orgid, Connection connection) {

    Statement statement = null;
    ResultSet result = null;
    // The fallback id of 1 is kept when the MAX query returns NULL because the organization has no
    // DocumentSection rows yet, and also when the query throws.
    int idDocSec = 1;
    try {
      // Ids are numbered per organization. For example, if the organization's highest
      // DocumentSection id is 41, this returns 42, and the six inserts below use 42 through 47.
      final String sqlIdSelect = "SELECT MAX(id) + 1 as nextnumber FROM DocumentSection WHERE organization_id = " + orgid + ";";
      statement = connection.createStatement();
      result = statement.executeQuery(sqlIdSelect);
      while (result.next()) {
        String docsec = result.getString("nextnumber");
        // A non-null string is parsed as an integer; MAX over no rows yields one row holding NULL,
        // which leaves the default in place.
        if (docsec != null)
          idDocSec = new Integer(docsec);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }

    // The column list is shared by all six inserts; only the id and the trailing section and sort
    // number change between them.
    String sql = "Insert into DocumentSection (id, organization_id, document_id, section_id, sectionsortnumber)";
    // The post-increment hands out the current id and then moves to the next one, so the six
    // statements get consecutive ids starting at the value read above.
    String sql4all = " VALUES (" + idDocSec++ + "," + orgid + "," + docid + ",";

    String sqlheader = "30,1) ;";
    // OR-assigning keeps the flag set once any insert fails, whether for this document or an
    // earlier one in the same run. executeSql reports false when the script runner throws an SQL
    // or IO error.
    linksFailed |= !executeSql(connection, sql + sql4all + sqlheader);
    sqlheader = "32,2) ;";
    sql4all = " VALUES (" + idDocSec++ + "," + orgid + "," + docid + ",";
    linksFailed |= !executeSql(connection, sql + sql4all + sqlheader);
    sqlheader = "33,3) ;";
    sql4all = " VALUES (" + idDocSec++ + "," + orgid + "," + docid + ",";
    linksFailed |= !executeSql(connection, sql + sql4all + sqlheader);
    sqlheader = "34,4) ;";
    sql4all = " VALUES (" + idDocSec++ + "," + orgid + "," + docid + ",";
    linksFailed |= !executeSql(connection, sql + sql4all + sqlheader);
    sqlheader = "35,5) ;";
    sql4all = " VALUES (" + idDocSec++ + "," + orgid + "," + docid + ",";
    linksFailed |= !executeSql(connection, sql + sql4all + sqlheader);
    sqlheader = "37,6) ;";
    sql4all = " VALUES (" + idDocSec++ + "," + orgid + "," + docid + ",";
    linksFailed |= !executeSql(connection, sql + sql4all + sqlheader);

    // The generator reset below needs the document and context of this organization, so the
    // context is built only after the links are written.
    final ApplicationContext appctx = getApplicationContext(orgid);
    Document doc = null;

    try {
      // The document is read after the inserts so that its sections include the links just
      // created. A null result ends the method without any reset.
      doc = (Document) DocumentDao.getInstance().read(appctx, docid);
      if (doc == null)
        return;

    } catch (NullPointerException e) {
      // A NullPointerException from the read is printed and ends the method; the links already
      // written stay in place.
      e.printStackTrace();
      return;
    }

    // Documents without a section list are skipped. For each linked section, the section's
    // generator is told to reset itself for this document, context and link.
    if (doc != null && doc.getSections() != null)
      for (DocumentSection docsec : doc.getSections()) {
        final Section sec = docsec.getSection();
        final SectionGenerator secgen = sec.getSectionGenerator();
        // reset receives the link object as well as the document, so each generator can act on its
        // own position within the document.
        secgen.reset(appctx, doc, docsec);        
      }    
  }

  /**
   * Clears out the old layout for every BILL document of the organization, but only if a section
   * named "bill.detail" still exists. For each such document it deletes the Formats rows attached
   * to its section links, then deletes all of its DocumentSection rows in one statement. It
   * returns the document ids so the caller can relink them, and returns an empty list when there
   * is nothing to migrate.
   */
  private ArrayList<Integer> deleteOldFormatsAndDocSection(int orgid, Connection connection) {
    

    ArrayList<Integer> docIds = new ArrayList<Integer>();

    Statement statement = null;
    ResultSet result = null;
    

    boolean existinDB = false;
    try {
      // The presence of any "bill.detail" section for this organization decides whether migration
      // runs. The double-quoted value relies on the database accepting double quotes as string
      // delimiters, as the other name-based statements in this class do.
      String sql = "Select id from Sections where name = \"bill.detail\" AND organization_id = " + orgid + ";";
      statement = connection.createStatement();
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }

    // Without a "bill.detail" section nothing is deleted and no documents are returned, so a
    // second run after a successful cleanup leaves documents as they are.
    if (!existinDB) {
      return docIds;
    }

    try {
    
      // Collects every BILL document of the organization; each id is read as a string and parsed
      // into an int.
      String sql = "Select id from Documents where document_type = 'BILL' AND organization_id = " + orgid + ";";
      statement = connection.createStatement();
      result = statement.executeQuery(sql);
    
      while (result.next()) {
        String test = result.getString("id");
        int docId = new Integer(test);
        docIds.add(docId);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    
    // Gathers DocumentSection ids so that the Formats rows hanging off them can be removed before
    // the links themselves are deleted.
    ArrayList<Integer> docsec = new ArrayList<Integer>();
    for (Integer integer : docIds) {
      int docId = integer;
      

      ResultSet result1 = null;
      Statement statement1 = null;

      try {
        // Finds the current links of one document; the first column is cast to Integer when it is
        // read.
        String sql1 = "Select id from DocumentSection where document_id = " + docId + " AND organization_id = " + orgid + ";";
        statement1 = connection.createStatement();
        result1 = statement1.executeQuery(sql1);
      
        while (result1.next()) {
          Object odocsec = result1.getObject(1);
          int docsecId = (Integer) odocsec;
          docsec.add(docsecId);
        }
      } catch (SQLException e) {
        e.printStackTrace();
      } finally {
        if (result1 != null || statement1 != null) {
          try {
            if (statement1 != null) {
              statement1.close();
            }
            if (result1 != null) {
              result1.close();
            }
          } catch (SQLException e) {
            e.printStackTrace();
          }
        }

      }

      for (Integer integer1 : docsec) {
        int docsecId = integer1;
        // Formats are removed link by link, scoped to the organization; each delete is its own
        // transaction through executeSql, and its result is not checked.
        String sqldelete = "Delete from Formats where document_section_id = " + docsecId + " AND organization_id = " + orgid + ";";
        executeSql(connection, sqldelete);
        System.out.println("Delete Formats for organization_id = " + orgid + "Docsec = " + docsecId);
      }
    }

    // Builds a comma-separated id list for a single IN clause. For example, the documents 5, 8 and
    // 12 give "5,8,12".
    StringBuffer idString = new StringBuffer();

    boolean first = true;
    for (Integer integer : docIds) {
      int id = integer;
      if (first) {
        first = false;
        idString.append(id);
      } else {
        idString.append("," + id);
      }
    }

    // Skipped when no BILL documents were found, since an empty IN list would not be valid SQL.
    if (idString.length() > 0) {
      String sql = "Delete from DocumentSection where document_id in (" + idString.toString() + ") AND organization_id = " + orgid + ";";
      executeSql(connection, sql);
      System.out.println("Delete DocumentSection for organization_id = " + orgid + "Docsec = " + idString.toString());
    }

    // The returned ids include every BILL document found, whether or not its deletes succeeded.
    return docIds;

  }

  /**
   * Reports whether the given table has an imported foreign key whose name matches, ignoring case.
   * It returns false when no key matches and also when the metadata lookup throws.
   */
  private boolean foreignkeyExists(Connection connection, String tableName, String foreignkeyName) {
    try {
      DatabaseMetaData dbm = connection.getMetaData();

      // getImportedKeys lists the foreign keys that this table declares toward other tables, one
      // row per key column, and FK_NAME holds the constraint name.
      ResultSet foreignKeys = dbm.getImportedKeys(connection.getCatalog(), null, tableName);
      while (foreignKeys.next()) {
        if (foreignKeys.getString("FK_NAME").equalsIgnoreCase(foreignkeyName)) {
          return true;
        }
      }
      return false;
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Reports whether the table has a column with the given name, ignoring case. A metadata failure
   * is printed and treated as absent, which makes the caller try to add the column.
   */
  private boolean columnExists(Connection connection, String tableName, String columnName) {
    try {
      DatabaseMetaData dbm = connection.getMetaData();
      // The "%" pattern returns every column of the table, and each returned name is compared with
      // the wanted one until a match is found.
      ResultSet columns = dbm.getColumns(null, connection.getCatalog(), tableName, "%");
      while (columns.next()) {
        if (columns.getString("COLUMN_NAME").equalsIgnoreCase(columnName)) {
          return true;
        }
      }
      return false;
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Removes the old named sections "page.header", "page.footer", "bill.header", "bill.detail" and
   * "bill.footer" of the organization, one delete per name, each in its own transaction. Once
   * "bill.detail" is gone, deleteOldFormatsAndDocSection returns an empty list on later runs.
   */
  private void deleteOldSections(int orgid, Connection connection) {
    String sql = "DELETE from Sections where name = \"page.header\" AND organization_id = " + orgid + ";";

    executeSql(connection, sql);

    sql = "DELETE from Sections where name = \"page.footer\" AND organization_id = " + orgid + ";";
    executeSql(connection, sql);

    sql = "DELETE from Sections where name = \"bill.header\" AND organization_id = " + orgid + ";";
    executeSql(connection, sql);

    sql = "DELETE from Sections where name = \"bill.detail\" AND organization_id = " + orgid + ";";
    executeSql(connection, sql);

    sql = "DELETE from Sections where name = \"bill.footer\" AND organization_id = " + orgid + ";";
    executeSql(connection, sql);

  }

  /**
   * Upserts a report header or footer section under the given id, name and generator class. When
   * insert is true, it first adds the row with the name used as both name and description and with
   * document type REPORT. It then always sets the field list and sets is_page_break_allowed to
   * 'N'. Unlike the bill methods, the name and generator are passed unquoted and quoted here.
   */
  void reportHeader(int orgid, Connection connection, int id, String name, String generator,boolean insert) {

    StringBuilder reportupdate = new StringBuilder();
    reportupdate.append("header.organization,organization.name,STRING\r\n");
    reportupdate.append("header.organization,organization.name1,STRING\r\n");
    reportupdate.append("header.organization,organization.name2,STRING\r\n");
    reportupdate.append("header.organization,organization.number,STRING\r\n");
    reportupdate.append("header.organization,organization.street1,STRING\r\n");
    reportupdate.append("header.organization,organization.street2,STRING\r\n");
    reportupdate.append("header.organization,organization.zip,STRING\r\n");
    reportupdate.append("header.organization,organization.town,STRING\r\n");
    reportupdate.append("header.organization,organization.country,STRING\r\n");
    reportupdate.append("header.organization,organization.zcount,STRING\r\n");

    reportupdate.append("header.waiter,waiter.number,INTEGER\r\n");
    reportupdate.append("header.waiter,waiter.name,STRING\r\n");
    reportupdate.append("header.waiter,person.number,INTEGER\r\n");
    reportupdate.append("header.waiter,person.firstname,STRING\r\n");
    reportupdate.append("header.waiter,person.lastname,STRING\r\n");

    reportupdate.append("header.team,waiterteam.number,INTEGER\r\n");
    reportupdate.append("header.team,waiterteam.name,STRING\r\n");

    reportupdate.append("header.terminal,terminal.name,STRING\r\n");
    reportupdate.append("header.terminal,terminal.number,INTEGER\r\n");
    reportupdate.append("header.terminal,site.name,STRING\r\n");
    reportupdate.append("header.terminal,site.number,INTEGER\r\n");
    reportupdate.append("header.terminal,profile.name,STRING\r\n");
    reportupdate.append("header.terminal,profile.number,INTEGER\r\n");

    reportupdate.append("header.document,document.date,STRING\r\n");
    reportupdate.append("header.document,document.time,STRING\r\n");
    reportupdate.append("header.document,document.systemnumber,STRING\r\n");
    reportupdate.append("header.document,document.docnumber,STRING\r\n");
    reportupdate.append("header.document,document.number,STRING\r\n");
    reportupdate.append("header.document,document.type,STRING\r\n");
    reportupdate.append("header.document,document.page,STRING\r\n");
    reportupdate.append("header.document,document.pagetotal,STRING\r\n");
    reportupdate.append("header.document,document.name,STRING\r\n");
    reportupdate.append("header.document,doucment.printername,STRING\r\n");
    reportupdate.append("header.document,document.printertyp,STRING\r\n");
   
    reportupdate.append("report.header,time.date,STRING\r\n");

    // Selects the general block by name. For example, a name of "report.footer" adds the
    // footer.general lines, while "report.header" or any other name without "report.footer" adds
    // header.general lines with the same field keys.
    if (name.contains("report.footer")) {
      reportupdate.append("footer.general,organization.name,STRING\r\n");
      reportupdate.append("footer.general,organization.name1,STRING\r\n");
      reportupdate.append("footer.general,organization.name2,STRING\r\n");
      reportupdate.append("footer.general,organization.number,STRING\r\n");
      reportupdate.append("footer.general,organization.street1,STRING\r\n");
      reportupdate.append("footer.general,organization.street2,STRING\r\n");
      reportupdate.append("footer.general,organization.zip,STRING\r\n");
      reportupdate.append("footer.general,organization.town,STRING\r\n");
      reportupdate.append("footer.general,organization.country,STRING\r\n");
      reportupdate.append("footer.general,organization.zcount,STRING\r\n");
  
      reportupdate.append("footer.general,waiter.number,INTEGER\r\n");
      reportupdate.append("footer.general,waiter.name,STRING\r\n");
      reportupdate.append("footer.general,person.number,INTEGER\r\n");
      reportupdate.append("footer.general,person.firstname,STRING\r\n");
      reportupdate.append("footer.general,person.lastname,STRING\r\n");
  
      reportupdate.append("footer.general,waiterteam.number,INTEGER\r\n");
      reportupdate.append("footer.general,waiterteam.name,STRING\r\n");
  
      reportupdate.append("footer.general,terminal.name,STRING\r\n");
      reportupdate.append("footer.general,terminal.number,INTEGER\r\n");
      reportupdate.append("footer.general,site.name,STRING\r\n");
      reportupdate.append("footer.general,site.number,INTEGER\r\n");
      reportupdate.append("footer.general,profile.name,STRING\r\n");
      reportupdate.append("footer.general,profile.number,INTEGER\r\n");
  
      reportupdate.append("footer.general,document.date,STRING\r\n");
      reportupdate.append("footer.general,document.time,STRING\r\n");
      reportupdate.append("footer.general,document.systemnumber,STRING\r\n");
      reportupdate.append("footer.general,document.docnumber,STRING\r\n");
      reportupdate.append("footer.general,document.number,STRING\r\n");
      reportupdate.append("footer.general,document.type,STRING\r\n");
      reportupdate.append("footer.general,document.page,STRING\r\n");
      reportupdate.append("footer.general,document.pagetotal,STRING\r\n");
      reportupdate.append("footer.general,document.name,STRING\r\n");
      reportupdate.append("footer.general,doucment.printername,STRING\r\n");
      reportupdate.append("footer.general,document.printertyp,STRING\r\n");
      
    } else {
      reportupdate.append("header.general,organization.name,STRING\r\n");
      reportupdate.append("header.general,organization.name1,STRING\r\n");
      reportupdate.append("header.general,organization.name2,STRING\r\n");
      reportupdate.append("header.general,organization.number,STRING\r\n");
      reportupdate.append("header.general,organization.street1,STRING\r\n");
      reportupdate.append("header.general,organization.street2,STRING\r\n");
      reportupdate.append("header.general,organization.zip,STRING\r\n");
      reportupdate.append("header.general,organization.town,STRING\r\n");
      reportupdate.append("header.general,organization.country,STRING\r\n");
      reportupdate.append("header.general,organization.zcount,STRING\r\n");
  
      reportupdate.append("header.general,waiter.number,INTEGER\r\n");
      reportupdate.append("header.general,waiter.name,STRING\r\n");
      reportupdate.append("header.general,person.number,INTEGER\r\n");
      reportupdate.append("header.general,person.firstname,STRING\r\n");
      reportupdate.append("header.general,person.lastname,STRING\r\n");
  
      reportupdate.append("header.general,waiterteam.number,INTEGER\r\n");
      reportupdate.append("header.general,waiterteam.name,STRING\r\n");
  
      reportupdate.append("header.general,terminal.name,STRING\r\n");
      reportupdate.append("header.general,terminal.number,INTEGER\r\n");
      reportupdate.append("header.general,site.name,STRING\r\n");
      reportupdate.append("header.general,site.number,INTEGER\r\n");
      reportupdate.append("header.general,profile.name,STRING\r\n");
      reportupdate.append("header.general,profile.number,INTEGER\r\n");
  
      reportupdate.append("header.general,document.date,STRING\r\n");
      reportupdate.append("header.general,document.time,STRING\r\n");
      reportupdate.append("header.general,document.systemnumber,STRING\r\n");
      reportupdate.append("header.general,document.docnumber,STRING\r\n");
      reportupdate.append("header.general,document.number,STRING\r\n");
      reportupdate.append("header.general,document.type,STRING\r\n");
      reportupdate.append("header.general,document.page,STRING\r\n");
      reportupdate.append("header.general,document.pagetotal,STRING\r\n");
      reportupdate.append("header.general,document.name,STRING\r\n");
      reportupdate.append("header.general,doucment.printername,STRING\r\n");
      reportupdate.append("header.general,document.printertyp,STRING\r\n");
      
    }

    // The caller decides whether to insert; unlike the other upserts, no existence lookup is made
    // here, so insert=true on an existing id leaves the duplicate handling to the database.
    if (insert) {
      String sql = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sql += "VALUES (" + id + "," + orgid + ", 'Y', " + id + ",'" + name + "','" + name + "','REPORT','" + generator + "');";
      executeSql(connection, sql);
    }

    // Fields and the page-break flag are written in one statement keyed by id and organization,
    // whether or not the INSERT above ran or succeeded.
    String sql2 = "Update Sections set fields = '" + reportupdate.toString() + "', is_page_break_allowed = 'N' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2);

  }

  /**
   * Upserts the bill article block with id 32, named "bill.article", with block keys for non-sales
   * articles, cancellation, tender, detail and the page header and footer of the block. It is the
   * only bill section here that is marked 'Y' for page breaks.
   */
  void billDetailBlockSection(int orgid,Connection connection){

    StringBuilder billupdate = new StringBuilder();
    billupdate.append("bill.detail.articlenonsales,article.count,INTEGER\r\n");    
    billupdate.append("bill.detail.articlenonsales,addinfo,STRING\r\n");
    billupdate.append("bill.detail.articlenonsales,article.balance,FLOAT\r\n");
    billupdate.append("bill.detail.articlenonsales,article.name,STRING\r\n");
    billupdate.append("bill.detail.articlenonsales,article.balanceUnit,FLOAT\r\n");
    billupdate.append("bill.detail.articlenonsales,article.balanceUnitNetto,FLOAT\r\n");
    billupdate.append("bill.detail.articlenonsales,financetype.name,STRING\r\n");

    billupdate.append("bill.detail.cancellation,cancellation.reason,STRING\r\n");
    
    billupdate.append("bill.detail.tender,pricelevel.number,INTEGER\r\n");
    billupdate.append("bill.detail.tender,pricelevel.name,STRING\r\n");

    billupdate.append("bill.detail.tender,sortorder.number,INTEGER\r\n");
    billupdate.append("bill.detail.tender,sortorder.name,STRING\r\n");

    billupdate.append("bill.detail.tender,level.number,INTEGER\r\n");

    billupdate.append("bill.detail.tender,article.number,INTEGER\r\n");
    billupdate.append("bill.detail.tender,article.count,INTEGER\r\n");
    billupdate.append("bill.detail.tender,article.balance,FLOAT\r\n");
    billupdate.append("bill.detail.tender,article.vatbalance,FLOAT\r\n"); 
    billupdate.append("bill.detail.tender,article.balancenetto,FLOAT\r\n"); 
    billupdate.append("bill.detail.tender,article.name,STRING\r\n");
    billupdate.append("bill.detail.tender,article.name1,STRING\r\n");
    billupdate.append("bill.detail.tender,article.name2,STRING\r\n");
    billupdate.append("bill.detail.tender,article.name3,STRING\r\n");
    billupdate.append("bill.detail.tender,article.name4,STRING\r\n");
    billupdate.append("bill.detail.tender,article.name5,STRING\r\n");
    billupdate.append("bill.detail.tender,article.instructions,STRING\r\n");

    billupdate.append("bill.detail.tender,addinfo,STRING\r\n");
    billupdate.append("bill.detail.tender,article.balanceUnit,FLOAT\r\n");
    billupdate.append("bill.detail.tender,article.balanceUnitNetto,FLOAT\r\n");

    billupdate.append("bill.detail.tender,vat.factor,FLOAT\r\n");
    billupdate.append("bill.detail.tender,vat.name,STRING\r\n");
    billupdate.append("bill.detail.tender,vat.label,STRING\r\n");

    billupdate.append("bill.detail.tender,site.number,INTEGER\r\n");
    billupdate.append("bill.detail.tender,site.name,STRING\r\n");

    billupdate.append("bill.detail.tender,situation.number,INTEGER\r\n");
    billupdate.append("bill.detail.tender,situation.name,STRING\r\n");

    billupdate.append("bill.detail.detail,pricelevel.number,INTEGER\r\n");
    billupdate.append("bill.detail.detail,pricelevel.name,STRING\r\n");

    billupdate.append("bill.detail.detail,sortorder.number,INTEGER\r\n");
    billupdate.append("bill.detail.detail,sortorder.name,STRING\r\n");

    billupdate.append("bill.detail.detail,level.number,INTEGER\r\n");

    billupdate.append("bill.detail.detail,article.number,INTEGER\r\n");
    billupdate.append("bill.detail.detail,article.count,INTEGER\r\n");
    billupdate.append("bill.detail.detail,article.balance,FLOAT\r\n");
    billupdate.append("bill.detail.detail,article.vatbalance,FLOAT\r\n"); 
    billupdate.append("bill.detail.detail,article.balancenetto,FLOAT\r\n"); 
    billupdate.append("bill.detail.detail,article.name,STRING\r\n");
    billupdate.append("bill.detail.detail,article.name1,STRING\r\n");
    billupdate.append("bill.detail.detail,article.name2,STRING\r\n");
    billupdate.append("bill.detail.detail,article.name3,STRING\r\n");
    billupdate.append("bill.detail.detail,article.name4,STRING\r\n");
    billupdate.append("bill.detail.detail,article.name5,STRING\r\n");
    billupdate.append("bill.detail.detail,article.instructions,STRING\r\n");

    billupdate.append("bill.detail.detail,addinfo,STRING\r\n");
    billupdate.append("bill.detail.detail,article.balanceUnit,FLOAT\r\n");
    billupdate.append("bill.detail.detail,article.balanceUnitNetto,FLOAT\r\n");

    billupdate.append("bill.detail.detail,vat.factor,FLOAT\r\n");
    billupdate.append("bill.detail.detail,vat.name,STRING\r\n");
    billupdate.append("bill.detail.detail,vat.label,STRING\r\n");

    billupdate.append("bill.detail.detail,site.number,INTEGER\r\n");
    billupdate.append("bill.detail.detail,site.name,STRING\r\n");

    billupdate.append("bill.detail.detail,situation.number,INTEGER\r\n");
    billupdate.append("bill.detail.detail,situation.name,STRING\r\n");
    // The page header and footer entries of the block offer only the article balance, which is
    // available at the top and bottom of each page of the block.
    billupdate.append("bill.detail.pageheader,article.balance,FLOAT\r\n");
    billupdate.append("bill.detail.pagefooter,article.balance,FLOAT\r\n");


    Statement statement = null;
    ResultSet result = null;
    boolean existinDB = false;
    String generator = "'amadeus.branch.documents.sectiongenerators.bill.BillDetailBlockGenerator'";
    String name = "'bill.article'";
    // Id 32 is also the section that insertnewDocSec links as sort number 2, right after the
    // document header.
    int id =32;

    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BILL';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    if (!existinDB) {
      String sql = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sql += "VALUES (" + id + "," + orgid + ", 'Y', " + id + "," + name + "," + name + ",'BILL'," + generator + ");";
      executeSql(connection, sql);
    }
    // Setting 'Y' here overrides the column default of 'N'; the flag is rewritten on every run,
    // along with the fields.
    String sql2 = "Update Sections set fields = '" + billupdate.toString() + "', is_page_break_allowed = 'Y' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2);
  }
  


  /**
   * Upserts the bon detail section with id 2, with blocks for waiter, article, course, tender,
   * rabatt, cancellation variants and master waiter. Unlike the other upserts, its field update
   * selects rows by name rather than id.
   */
  void bonDetailSectionUpdate(int orgid, Connection connection) {

    StringBuilder update = new StringBuilder();
    
    update.append("bon.detail.waiter,table.name,STRING\r\n");
    update.append("bon.detail.waiter,waiter.name,STRING\r\n");
    update.append("bon.detail.waiter,waiter.number,STRING\r\n");

    update.append("bon.detail.article,pricelevel.number,INTEGER\r\n");
    update.append("bon.detail.article,pricelevel.name,STRING\r\n");
    update.append("bon.detail.article,sortorder.number,INTEGER\r\n");
    update.append("bon.detail.article,sortorder.name,STRING\r\n");
    update.append("bon.detail.article,level.number,STRING\r\n");
    update.append("bon.detail.article,article.count,INTEGER\r\n");
    update.append("bon.detail.article,article.name,STRING\r\n");
    update.append("bon.detail.article,article.name1,STRING\r\n");
    update.append("bon.detail.article,article.name2,STRING\r\n");
    update.append("bon.detail.article,article.name3,STRING\r\n");
    update.append("bon.detail.article,article.name4,STRING\r\n");
    update.append("bon.detail.article,article.name5,STRING\r\n");
    update.append("bon.detail.article,article.number,INTEGER\r\n");
    update.append("bon.detail.article,article.instructions,STRING\r\n");
    update.append("bon.detail.article,article.priceperunit,FLOAT\r\n");
    update.append("bon.detail.article,article.balance,FLOAT\r\n");
    update.append("bon.detail.article,vat.name,STRING\r\n");
    update.append("bon.detail.article,vat.factor,FLOAT\r\n");
    update.append("bon.detail.article,vat.label,STRING\r\n");    
    update.append("bon.detail.article,delaytime.seconds,INTEGER\r\n");
    update.append("bon.detail.article,preptime.seconds,INTEGER\r\n");

    update.append("bon.detail.article,addinfo,STRING\r\n");
    update.append("bon.detail.article,site.number,INTEGER\r\n");
    update.append("bon.detail.article,site.name,STRING\r\n");
    update.append("bon.detail.article,situation.number,INTEGER\r\n");
    update.append("bon.detail.article,situation.name,STRING\r\n");

    update.append("bon.detail.course,sortorder.name,STRING\r\n");
    update.append("bon.detail.course,sortorder.number,INTEGER\r\n");

    update.append("bon.detail.tender,pricelevel.number,INTEGER\r\n");
    update.append("bon.detail.tender,addinfo,STRING\r\n");
    update.append("bon.detail.tender,pricelevel.name,STRING\r\n");
    update.append("bon.detail.tender,sortorder.number,INTEGER\r\n");
    update.append("bon.detail.tender,sortorder.name,STRING\r\n");
    update.append("bon.detail.tender,level.number,STRING\r\n");
    update.append("bon.detail.tender,article.count,INTEGER\r\n");
    update.append("bon.detail.tender,article.name,STRING\r\n");
    update.append("bon.detail.tender,article.name1,STRING\r\n");
    update.append("bon.detail.tender,article.name2,STRING\r\n");
    update.append("bon.detail.tender,article.name3,STRING\r\n");
    update.append("bon.detail.tender,article.name4,STRING\r\n");
    update.append("bon.detail.tender,article.name5,STRING\r\n");
    update.append("bon.detail.tender,article.number,INTEGER\r\n");
    update.append("bon.detail.tender,article.instructions,STRING\r\n");
    update.append("bon.detail.tender,article.priceperunit,FLOAT\r\n");
    update.append("bon.detail.tender,article.balance,FLOAT\r\n");
    update.append("bon.detail.tender,vat.name,STRING\r\n");
    update.append("bon.detail.tender,vat.factor,FLOAT\r\n");
    update.append("bon.detail.tender,vat.label,STRING\r\n");
    update.append("bon.detail.tender,site.number,INTEGER\r\n");
    update.append("bon.detail.tender,site.name,STRING\r\n");
    update.append("bon.detail.tender,situation.number,INTEGER\r\n");
    update.append("bon.detail.tender,situation.name,STRING\r\n");
    update.append("bon.detail.tender,course.number,INTEGER\r\n");
    update.append("bon.detail.tender,course.name,STRING\r\n");

    update.append("bon.detail.rabatt,pricelevel.number,INTEGER\r\n");
    update.append("bon.detail.rabatt,addinfo,STRING\r\n");
    update.append("bon.detail.rabatt,pricelevel.name,STRING\r\n");
    update.append("bon.detail.rabatt,sortorder.number,INTEGER\r\n");
    update.append("bon.detail.rabatt,sortorder.name,STRING\r\n");
    update.append("bon.detail.rabatt,level.number,STRING\r\n");
    update.append("bon.detail.rabatt,article.count,INTEGER\r\n");
    update.append("bon.detail.rabatt,article.name,STRING\r\n");
    update.append("bon.detail.rabatt,article.name1,STRING\r\n");
    update.append("bon.detail.rabatt,article.name2,STRING\r\n");
    update.append("bon.detail.rabatt,article.name3,STRING\r\n");
    update.append("bon.detail.rabatt,article.name4,STRING\r\n");
    update.append("bon.detail.rabatt,article.name5,STRING\r\n");
    update.append("bon.detail.rabatt,article.number,INTEGER\r\n");
    update.append("bon.detail.rabatt,article.instructions,STRING\r\n");
    update.append("bon.detail.rabatt,article.priceperunit,FLOAT\r\n");
    update.append("bon.detail.rabatt,article.balance,FLOAT\r\n");
    update.append("bon.detail.rabatt,vat.name,STRING\r\n");
    update.append("bon.detail.rabatt,vat.factor,FLOAT\r\n");
    update.append("bon.detail.rabatt,vat.label,STRING\r\n");
    update.append("bon.detail.rabatt,site.number,INTEGER\r\n");
    update.append("bon.detail.rabatt,site.name,STRING\r\n");
    update.append("bon.detail.rabatt,situation.number,INTEGER\r\n");
    update.append("bon.detail.rabatt,situation.name,STRING\r\n");

    update.append("bon.detail.cancellation,pricelevel.number,INTEGER\r\n");
    update.append("bon.detail.cancellation,addinfo,STRING\r\n");
    update.append("bon.detail.cancellation,pricelevel.name,STRING\r\n");
    update.append("bon.detail.cancellation,sortorder.number,INTEGER\r\n");
    update.append("bon.detail.cancellation,sortorder.name,STRING\r\n");
    update.append("bon.detail.cancellation,level.number,STRING\r\n");
    update.append("bon.detail.cancellation,article.count,INTEGER\r\n");
    update.append("bon.detail.cancellation,article.name,STRING\r\n");
    update.append("bon.detail.cancellation,article.name1,STRING\r\n");
    update.append("bon.detail.cancellation,article.name2,STRING\r\n");
    update.append("bon.detail.cancellation,article.name3,STRING\r\n");
    update.append("bon.detail.cancellation,article.name4,STRING\r\n");
    update.append("bon.detail.cancellation,article.name5,STRING\r\n");
    update.append("bon.detail.cancellation,article.number,INTEGER\r\n");
    update.append("bon.detail.cancellation,article.instructions,STRING\r\n");
    update.append("bon.detail.cancellation,article.priceperunit,FLOAT\r\n");
    update.append("bon.detail.cancellation,article.balance,FLOAT\r\n");
    update.append("bon.detail.cancellation,vat.name,STRING\r\n");
    update.append("bon.detail.cancellation,vat.factor,FLOAT\r\n");
    update.append("bon.detail.cancellation,vat.label,STRING\r\n");
    update.append("bon.detail.cancellation,cancellation.reason,STRING\r\n");

    update.append("bon.detail.cancellation,addinfo,STRING\r\n");
    update.append("bon.detail.cancellation,site.number,INTEGER\r\n");
    update.append("bon.detail.cancellation,site.name,STRING\r\n");
    update.append("bon.detail.cancellation,situation.number,INTEGER\r\n");
    update.append("bon.detail.cancellation,situation.name,STRING\r\n");

    update.append("bon.detail.cancellationrabatt,pricelevel.number,INTEGER\r\n");
    update.append("bon.detail.cancellationrabatt,addinfo,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,pricelevel.name,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,sortorder.number,INTEGER\r\n");
    update.append("bon.detail.cancellationrabatt,sortorder.name,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,level.number,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,article.count,INTEGER\r\n");
    update.append("bon.detail.cancellationrabatt,article.name,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,article.name1,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,article.name2,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,article.name3,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,article.name4,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,article.name5,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,article.number,INTEGER\r\n");
    update.append("bon.detail.cancellationrabatt,article.instructions,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,article.priceperunit,FLOAT\r\n");
    update.append("bon.detail.cancellationrabatt,article.balance,FLOAT\r\n");
    update.append("bon.detail.cancellationrabatt,vat.name,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,vat.factor,FLOAT\r\n");
    update.append("bon.detail.cancellationrabatt,vat.label,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,site.number,INTEGER\r\n");
    update.append("bon.detail.cancellationrabatt,site.name,STRING\r\n");
    update.append("bon.detail.cancellationrabatt,situation.number,INTEGER\r\n");
    update.append("bon.detail.cancellationrabatt,situation.name,STRING\r\n");

    update.append("bon.detail.cancellationtender,pricelevel.number,INTEGER\r\n");
    update.append("bon.detail.cancellationtender,addinfo,STRING\r\n");
    update.append("bon.detail.cancellationtender,pricelevel.name,STRING\r\n");
    update.append("bon.detail.cancellationtender,sortorder.number,INTEGER\r\n");
    update.append("bon.detail.cancellationtender,sortorder.name,STRING\r\n");
    update.append("bon.detail.cancellationtender,level.number,STRING\r\n");
    update.append("bon.detail.cancellationtender,article.count,INTEGER\r\n");
    update.append("bon.detail.cancellationtender,article.name,STRING\r\n");
    update.append("bon.detail.cancellationtender,article.name1,STRING\r\n");
    update.append("bon.detail.cancellationtender,article.name2,STRING\r\n");
    update.append("bon.detail.cancellationtender,article.name3,STRING\r\n");
    update.append("bon.detail.cancellationtender,article.name4,STRING\r\n");
    update.append("bon.detail.cancellationtender,article.name5,STRING\r\n");
    update.append("bon.detail.cancellationtender,article.number,INTEGER\r\n");
    update.append("bon.detail.cancellationtender,article.instructions,STRING\r\n");
    update.append("bon.detail.cancellationtender,article.priceperunit,FLOAT\r\n");
    update.append("bon.detail.cancellationtender,article.balance,FLOAT\r\n");
    update.append("bon.detail.cancellationtender,vat.name,STRING\r\n");
    update.append("bon.detail.cancellationtender,vat.factor,FLOAT\r\n");
    update.append("bon.detail.cancellationtender,vat.label,STRING\r\n");
    update.append("bon.detail.cancellationtender,site.number,INTEGER\r\n");
    update.append("bon.detail.cancellationtender,site.name,STRING\r\n");
    update.append("bon.detail.cancellationtender,situation.number,INTEGER\r\n");
    update.append("bon.detail.cancellationtender,situation.name,STRING\r\n");

    update.append("bon.detail.masterwaiter,waiter.name,STRING\r\n");
    update.append("bon.detail.masterwaiter,waiter.number,INTEGER\r\n");
    update.append("bon.detail.masterwaiter,person.name,STRING\r\n");
    update.append("bon.detail.masterwaiter,person.firstname,STRING\r\n");
    update.append("bon.detail.masterwaiter,person.lastname,STRING\r\n");
    update.append("bon.detail.masterwaiter,person.middlename,STRING\r\n");

   
   
    Statement statement = null;
    ResultSet result = null;
    boolean existinDB = false;
    String generator = "'amadeus.branch.documents.sectiongenerators.bon.BonDetailGenerator'";
    String name = "'bon.detail'";
    // The existence check and INSERT use this id, but the UPDATE below does not, so a row found by
    // id but named differently would not receive the fields.
    int id =2;

    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BON';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    if (!existinDB) {
      String sql = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sql += "VALUES (" + id + "," + orgid + ", 'Y', " + id + "," + name + "," + name + ",'BON'," + generator + ");";
      executeSql(connection, sql);
    }
    // The fields are wrapped in double quotes, so this text must contain no double quotes instead
    // of no single quotes. Matching on name updates every "bon.detail" row of the organization,
    // whatever its id.
    String sql = "Update Sections set fields = \"" + update.toString() + "\" where name = \"bon.detail\" AND organization_id = " + orgid + ";";
    executeSql(connection, sql);

  }
  
  /**
   * Upserts the bill payment section with id 33, named "bill.payment". Its fields cover payment
   * lines, extended account information and rabatt info; it is linked as sort number 3 by
   * insertnewDocSec.
   */
  void updatePaymentSection(int orgid,Connection connection){
    StringBuilder insertpayment = new StringBuilder();
    insertpayment.append("bill.sum.payment,payment.name,STRING\r\n");
    insertpayment.append("bill.sum.payment,payment.balance,FLOAT\r\n");
    insertpayment.append("bill.sum.payment,currency,STRING\r\n");
    
    insertpayment.append("bill.sum.payment,addinfo,STRING\r\n");
    
    insertpayment.append("bill.extendedInfo,extendedInfo.balancepost,FLOAT\r\n");
    insertpayment.append("bill.extendedInfo,extendedInfo.balancepre,FLOAT\r\n");
    insertpayment.append("bill.extendedInfo,extendedInfo.account,STRING\r\n");
    insertpayment.append("bill.extendedInfo,extendedInfo.serviceprovidername,STRING\r\n");
    insertpayment.append("bill.extendedInfo,bill.extendedInfo.serviceprovidernumber,INTEGER\r\n");
    insertpayment.append("bill.sum.rabattinfo,payment.name,STRING\r\n");
    insertpayment.append("bill.sum.rabattinfo,payment.balance,FLOAT\r\n");

    
    Statement statement = null;
    ResultSet result = null;
    boolean existinDB = false;
    String generator = "'amadeus.branch.documents.sectiongenerators.bill.BillPaymentSectionGenerator'";
    String name = "'bill.payment'";
    int id = 33;
    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BILL';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    if (!existinDB) {
      String sql = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sql += "VALUES (" + id + "," + orgid + ", 'Y', " + id + "," + name + "," + name + ",'BILL'," + generator + ");";
      executeSql(connection, sql);
    }
    String sql2 = "Update Sections set fields = '" + insertpayment.toString() + "' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2);   
    
  }
  
  /**
   * Upserts the bill summary section with id 34, named "bill.summary". Its fields cover sums in
   * the main currency and in a second currency with its factor; it is linked as sort number 4.
   */
  void updateSummurySection(int orgid,Connection connection){
    StringBuilder insertvat = new StringBuilder();
    insertvat.append("bill.summary,article.balance.sum,FLOAT\r\n");
    insertvat.append("bill.summary,article.balancenetto.sum,FLOAT\r\n");
    insertvat.append("bill.summary,currency,STRING\r\n");
    insertvat.append("bill.summary,article.balance.saldo,FLOAT\r\n");
    insertvat.append("bill.summary,article.currency2.balance.sum,FLOAT\r\n");
    insertvat.append("bill.summary,currency2,STRING\r\n");
    insertvat.append("bill.summary,currency2.factor,FLOAT\r\n");
    
    Statement statement = null;
    ResultSet result = null;
    boolean existinDB = false;
    String generator = "'amadeus.branch.documents.sectiongenerators.bill.BillSumBlockGenerator'";
    String name = "'bill.summary'";
    int id = 34;
    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BILL';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    if (!existinDB) {
      String sql = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sql += "VALUES (" + id + "," + orgid + ", 'Y', " + id + "," + name + "," + name + ",'BILL'," + generator + ");";
      executeSql(connection, sql);
    }
    String sql2 = "Update Sections set fields = '" + insertvat.toString() + "' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2);
    
  }



  /**
   * Upserts the bill VAT block with id 35, named "bill.vatblock". Its fields cover per-rate VAT
   * lines and a VAT header; it is linked as sort number 5.
   */
  private void insertVatSection(int orgid, Connection connection) {

    StringBuilder insertvat = new StringBuilder();

    insertvat.append("bill.sum.vat,vat.name,STRING\r\n");
    insertvat.append("bill.sum.vat,vat.netto,FLOAT\r\n");
    insertvat.append("bill.sum.vat,vat.balance,FLOAT\r\n");
    insertvat.append("bill.sum.vat,vat.brutto,FLOAT\r\n");
    insertvat.append("bill.sum.vat,vat.label,STRING\r\n");
    insertvat.append("bill.sum.vatheader,vat.header,STRING\r\n");
    String generator = "'amadeus.branch.documents.sectiongenerators.bill.BillVatBlockGenerator'";
    int id = 35;
    String name = "'bill.vatblock'";

    Statement statement = null;
    ResultSet result = null;
    boolean existinDB = false;
    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BILL';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    if (!existinDB) {
      String sql = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sql += "VALUES (" + id + "," + orgid + ", 'Y', " + id + "," + name + "," + name + ",'BILL'," + generator + ");";
      executeSql(connection, sql);
    }
    String sql2 = "Update Sections set fields = '" + insertvat.toString() + "' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2);

  }

  /**
   * Upserts the bill coupon section with id 20 and two coupon fields. It is not among the sections
   * that insertnewDocSec links, so documents only use it if linked elsewhere.
   */
  private void billCouponSectionUpdate(int orgid, Connection connection) {
    StringBuilder update = new StringBuilder();
    update.append("bill.coupon,bill.coupon,INTEGER\r\n");
    update.append("bill.coupon,balance.coupon,FLOAT\r\n");
    Statement statement = null;
    ResultSet result = null;
    int id = 20;
    String generator = "'amadeus.branch.documents.sectiongenerators.bill.CouponGenerator'";
    boolean existinDB = false;
    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BILL';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    if (!existinDB) {
      String sqlheader = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sqlheader += "VALUES (" + id + "," + orgid + ", 'Y', " + id + ",'bill.coupon','Bill Coupon Footer','BILL'," + generator + ");";
      executeSql(connection, sqlheader);
    }
    // Appending the StringBuilder calls its toString, so the same CRLF text is stored as in the
    // other methods.
    String sql2header = "Update Sections set fields = '" + update + "' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2header);
  }

  /**
   * Builds the field list shared by the bon header with id 1 and the bon footer with id 3, in the
   * same block, field and type line format as the other sections. Here organization.zcount is
   * typed INTEGER, while reportHeader types it STRING.
   */
  String bonHeaderFooterMetaData() {
    StringBuilder update = new StringBuilder();

    update.append("header.organization,organization.name,STRING\r\n");
    update.append("header.organization,organization.name1,STRING\r\n");
    update.append("header.organization,organization.name2,STRING\r\n");
    update.append("header.organization,organization.number,STRING\r\n");
    update.append("header.organization,organization.street1,STRING\r\n");
    update.append("header.organization,organization.street2,STRING\r\n");
    update.append("header.organization,organization.zip,STRING\r\n");
    update.append("header.organization,organization.town,STRING\r\n");
    update.append("header.organization,organization.country,STRING\r\n");
    update.append("header.organization,organization.zcount,INTEGER\r\n");

    update.append("header.waiter,waiter.number,INTEGER\r\n");
    update.append("header.waiter,waiter.name,STRING\r\n");
    update.append("header.waiter,person.number,INTEGER\r\n");
    update.append("header.waiter,person.firstname,STRING\r\n");
    update.append("header.waiter,person.lastname,STRING\r\n");

    update.append("header.masterwaiter,waiter.name,STRING\r\n");
    update.append("header.masterwaiter,waiter.number,INTEGER\r\n");
    update.append("header.masterwaiter,person.name,STRING\r\n");
    update.append("header.masterwaiter,person.firstname,STRING\r\n");
    update.append("header.masterwaiter,person.lastname,STRING\r\n");
    update.append("header.masterwaiter,person.middlename,STRING\r\n");

    update.append("header.team,waiterteam.number,INTEGER\r\n");
    update.append("header.team,waiterteam.name,STRING\r\n");

    update.append("header.terminal,terminal.name,STRING\r\n");
    update.append("header.terminal,terminal.number,INTEGER\r\n");
    update.append("header.terminal,site.name,STRING\r\n");
    update.append("header.terminal,site.number,INTEGER\r\n");
    update.append("header.terminal,situation.name,STRING\r\n");
    update.append("header.terminal,situation.number,INTEGER\r\n");
    update.append("header.terminal,profile.name,STRING\r\n");
    update.append("header.terminal,profile.number,INTEGER\r\n");

    update.append("header.table,table.number,STRING\r\n");
    update.append("header.table,table.description,STRING\r\n");

    update.append("header.document,document.date,STRING\r\n");
    update.append("header.document,document.time,STRING\r\n");
    update.append("header.document,document.systemnumber,STRING\r\n");
    update.append("header.document,document.docnumber,STRING\r\n");
    update.append("header.document,document.number,STRING\r\n");
    update.append("header.document,document.type,STRING\r\n");
    update.append("header.document,document.page,STRING\r\n");
    update.append("header.document,document.pagetotal,STRING\r\n");
    update.append("header.document,event.number,STRING\r\n");
    update.append("header.document,event.id,STRING\r\n");
    update.append("header.document,pager.number,STRING\r\n");
    update.append("header.document,count.mainarticle,STRING\r\n");
    update.append("header.document,tabletransaction.number,STRING\r\n");

    update.append("header.pager,pager.number,STRING\r\n");
    update.append("header.document,book.date,STRING\r\n");
    update.append("header.document,book.time,STRING\r\n");

    update.append("header.financeset,financetype.number,INTEGER\r\n");
    update.append("header.financeset,financetype.name,STRING\r\n");

    update.append("header.financeset,financecat.number,INTEGER\r\n");
    update.append("header.financeset,financecat.name,STRING\r\n");

    update.append("header.print,print.addtime,INTEGER\r\n");
    update.append("header.persons,person.adults,INTEGER\r\n");
    update.append("header.persons,person.kids,INTEGER\r\n");
    update.append("header.persons,person.infants,INTEGER\r\n");

    // The header.general block repeats the organization, waiter, team, terminal and document
    // fields under one key, without organization.zcount.
    update.append("header.general,organization.name,STRING\r\n");
    update.append("header.general,organization.name1,STRING\r\n");
    update.append("header.general,organization.name2,STRING\r\n");
    update.append("header.general,organization.number,STRING\r\n");
    update.append("header.general,organization.street1,STRING\r\n");
    update.append("header.general,organization.street2,STRING\r\n");
    update.append("header.general,organization.zip,STRING\r\n");
    update.append("header.general,organization.town,STRING\r\n");
    update.append("header.general,organization.country,STRING\r\n");

    update.append("header.general,waiter.number,INTEGER\r\n");
    update.append("header.general,waiter.name,STRING\r\n");
    update.append("header.general,person.number,INTEGER\r\n");
    update.append("header.general,person.firstname,STRING\r\n");
    update.append("header.general,person.lastname,STRING\r\n");

    update.append("header.general,waiterteam.number,INTEGER\r\n");
    update.append("header.general,waiterteam.name,STRING\r\n");

    update.append("header.general,terminal.name,STRING\r\n");
    update.append("header.general,terminal.number,INTEGER\r\n");
    update.append("header.general,site.name,STRING\r\n");
    update.append("header.general,site.number,INTEGER\r\n");
    update.append("header.general,situation.name,STRING\r\n");
    update.append("header.general,situation.number,INTEGER\r\n");
    update.append("header.general,profile.name,STRING\r\n");
    update.append("header.general,profile.number,INTEGER\r\n");
    update.append("header.general,document.date,STRING\r\n");
    update.append("header.general,document.time,STRING\r\n");
    update.append("header.general,document.systemnumber,STRING\r\n");
    update.append("header.general,document.docnumber,STRING\r\n");
    update.append("header.general,document.number,STRING\r\n");
    update.append("header.general,document.type,STRING\r\n");

    update.append("header.document,document.page,STRING\r\n");
    update.append("header.document,document.pagetotal,STRING\r\n");

    
    update.append("header.boncopy,bon.copy,STRING\r\n");
    
    update.append("header.sliptransfer,slip.transfer,STRING\r\n");
    update.append("header.sliptransfer,slip.oldprinter,STRING\r\n");
    update.append("header.sliptransfer,slip.newprinter,STRING\r\n");
    
    update.append("header.printers,printers.name,STRING\r\n");
    update.append("header.printers,printers.number,INTEGER\r\n");
    update.append("header.printers,printers.printcount,INTEGER\r\n");
 
    update.append("header.documents,docs.name,STRING\r\n");
    update.append("header.documents,docs.number,INTEGER\r\n");
    update.append("header.documents,docs.printcount,INTEGER\r\n");
       
    return update.toString();
  }

  /**
   * Builds the field list shared by the four bill sections with ids 30, 31, 36 and 37, covering
   * the document, bill signature data, table, persons, organization, waiter, terminal and copy or
   * cancel markers. It is public, and it returns new text on each call, so a change here alters
   * all four sections on the next run.
   */
  public String metaDatenBill() {
    StringBuilder update = new StringBuilder();
    update.append("header.document,document.date,STRING\r\n");
    update.append("header.document,document.time,STRING\r\n");
    update.append("header.document,document.systemnumber,STRING\r\n");
    update.append("header.document,document.docnumber,STRING\r\n");
    update.append("header.document,document.number,STRING\r\n");
    update.append("header.document,document.type,STRING\r\n");
    update.append("header.document,document.page,STRING\r\n");
    update.append("header.document,document.pagetotal,STRING\r\n");
    update.append("header.document,pager.number,STRING\r\n");
    update.append("header.document,tabletransaction.number,STRING\r\n");
    update.append("header.pager,pager.number,STRING\r\n");
    update.append("header.document,bill.signature,STRING\r\n");
    update.append("header.document,bill.insika,STRING\r\n");
    update.append("header.document,bill.rksvdata,STRING\r\n");
    update.append("header.document,bill.rksvbillnumber,STRING\r\n");
    update.append("header.document,bill.number,STRING\r\n");
    update.append("header.document,bill.parentnumber,STRING\r\n");
    update.append("header.document,bill.date,STRING\r\n");
    update.append("header.document,bill.time,STRING\r\n");
    update.append("header.document,business.date,STRING\r\n");
    update.append("header.document,business.zcount,INTEGER\r\n");
    update.append("header.address,address,STRING\r\n");
    update.append("header.table,table.number,STRING\r\n");
    update.append("header.table,table.description,STRING\r\n");
    update.append("header.persons,person.adults,INTEGER\r\n");
    update.append("header.persons,person.kids,INTEGER\r\n");
    update.append("header.persons,person.infants,INTEGER\r\n");
    update.append("header.organization,organization.name,STRING\r\n"); 
    update.append("header.organization,organization.name1,STRING\r\n"); 
    update.append("header.organization,organization.name2,STRING\r\n"); 
    update.append("header.organization,organization.number,STRING\r\n"); 
    update.append("header.organization,organization.street1,STRING\r\n"); 
    update.append("header.organization,organization.street2,STRING\r\n"); 
    update.append("header.organization,organization.zip,STRING\r\n"); 
    update.append("header.organization,organization.town,STRING\r\n"); 
    update.append("header.organization,organization.country,STRING\r\n"); 
    update.append("header.organization,organization.zcount,INTEGER\r\n");
    update.append("header.waiter,waiter.number,INTEGER\r\n");
    update.append("header.waiter,waiter.name,STRING\r\n");
    update.append("header.waiter,person.number,INTEGER\r\n");
    update.append("header.waiter,person.firstname,STRING\r\n"); 
    update.append("header.waiter,person.lastname,STRING\r\n"); 

    update.append("header.team,waiterteam.number,INTEGER\r\n");
    update.append("header.team,waiterteam.name,STRING\r\n"); 

    update.append("header.terminal,terminal.name,STRING\r\n");
    update.append("header.terminal,terminal.number,INTEGER\r\n"); 
    update.append("header.terminal,site.name,STRING\r\n"); 
    update.append("header.terminal,site.number,INTEGER\r\n"); 
    update.append("header.terminal,profile.name,STRING\r\n"); 
    update.append("header.terminal,profile.number,INTEGER\r\n"); 

    update.append("header.interim,bill.interim,STRING\r\n");
    update.append("header.copy,bill.copy,STRING\r\n"); 
    update.append("header.bill,bill.bill,STRING\r\n"); 
    update.append("header.cancel,bill.oldbillnumber,INTEGER\r\n"); 
    update.append("header.cancel,bill.oldbilldate,STRING\r\n"); 
    
    update.append("header.sliptransfer,slip.transfer,STRING\r\n");
    update.append("header.sliptransfer,slip.oldprinter,STRING\r\n");
    update.append("header.sliptransfer,slip.newprinter,STRING\r\n");
   
    return update.toString();
  }

  /**
   * Upserts the bill document header with id 30, which insertnewDocSec links as sort number 1. Its
   * lookup also requires the name 'billdocument.header', so a row with id 30 but another name
   * counts as missing, and the INSERT is attempted.
   */
  void documentHeaderSectionUpdate(int orgid, Connection connection) {
    Statement statement = null;
    ResultSet result = null;
    int id = 30;
    String generator = "'amadeus.branch.documents.sectiongenerators.bill.BillDocumentHeaderGenerator'";
    boolean existinDB = false;
    try {
      statement = connection.createStatement();
      // The extra name condition is only in this lookup; the UPDATE below matches on id and
      // organization alone.
      String sql = "SELECT id FROM Sections WHERE id = " + id + " and name = 'billdocument.header' AND organization_id=" + orgid + " AND document_type = 'BILL';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    // Computed after the lookup; the same text is used whether or not the row had to be created.
    final String update = metaDatenBill();
    if (!existinDB) {
    	String sqlheader = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sqlheader += "VALUES (" + id + "," + orgid + ", 'Y', " + id + ",'billdocument.header','Bill Document Header','BILL'," + generator + ");";
      executeSql(connection, sqlheader);
    }
    // Replaces the fields of whatever row holds id 30 for this organization, including one whose
    // name differs from the lookup.
    String sql2header = "Update Sections set fields = '" + update + "' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2header);
  }

  /**
   * Upserts the bill document footer with id 37, linked as sort number 6, the last position, with
   * the same fields as the document header.
   */
  void documentFooterSectionUpdate(int orgid, Connection connection) {

    Statement statement = null;
    ResultSet result = null;
    int id = 37;
    String generator = "'amadeus.branch.documents.sectiongenerators.bill.BillDocumentFooterGenerator'";
    boolean existinDB = false;
    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BILL';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    final String update = metaDatenBill();
    if (!existinDB) {
    	String sqlheader = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sqlheader += "VALUES (" + id + "," + orgid + ", 'Y', " + id + ",'billdocument.footer','Bill Document Footer','BILL'," + generator + ");";
      executeSql(connection, sqlheader);
    }
    String sql2header = "Update Sections set fields = '" + update + "' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2header);
  }

  /**
   * Upserts the bill page header with id 31 and the shared bill field list. This section is
   * created and refreshed but not linked to documents by insertnewDocSec.
   */
  private void pageHeaderSectionUpdate(int orgid, Connection connection) {

    Statement statement = null;
    ResultSet result = null;
    int id = 31;
    String generator = "'amadeus.branch.documents.sectiongenerators.bill.BillPageHeaderGenerator'";
    boolean existinDB = false;
    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BILL';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    final String update = metaDatenBill();
    if (!existinDB) {
    	String sqlheader = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sqlheader += "VALUES (" + id + "," + orgid + ", 'Y', " + id + ",'billpage.header','Bill Page Header','BILL'," + generator + ");";
      executeSql(connection, sqlheader);
    }
    String sql2header = "Update Sections set fields = '" + update + "' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2header);

  }

  /**
   * Upserts the bill page footer with id 36, with the same fields and the same handling as the
   * page header; it is also not linked by insertnewDocSec.
   */
  private void pageFooterSectionUpdate(int orgid, Connection connection) {
    Statement statement = null;
    ResultSet result = null;
    int id = 36;
    String generator = "'amadeus.branch.documents.sectiongenerators.bill.BillPageFooterGenerator'";
    boolean existinDB = false;
    try {
      statement = connection.createStatement();
      String sql = "SELECT id FROM Sections WHERE id = " + id + " AND organization_id=" + orgid + " AND document_type = 'BILL';";
      result = statement.executeQuery(sql);
    
      while (result.next()) {
          existinDB = true;
        }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (result != null || statement != null) {
        try {
          if (statement != null) {
            statement.close();
          }
          if (result != null) {
            result.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    final String update = metaDatenBill();
    if (!existinDB) {
    	String sqlheader = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
      sqlheader += "VALUES (" + id + "," + orgid + ", 'Y', " + id + ",'billpage.footer','Bill Page Footer','BILL'," + generator + ");";
      executeSql(connection, sqlheader);
    }
    String sql2header = "Update Sections set fields = '" + update + "' where id = " + id + " AND organization_id = " + orgid + ";";
    executeSql(connection, sql2header);
  }

 

  /**
   * Runs one SQL text as a small script in its own transaction and returns true if the runner
   * finished without an SQL or IO exception. Every write in this class goes through here, so each
   * statement commits on its own, and a failure leaves the earlier writes in place.
   */
  private boolean executeSql(Connection connection, String sql) {
    try {
      // A new runner is made for each statement on the caller's connection; the two flags are
      // passed as they stand.
      SqlScriptRunner runner = new SqlScriptRunner(connection, false, true);
      OutputStream out = new ByteArrayOutputStream();
      // Both normal and error logs go to an in-memory buffer that is dropped when the method
      // returns, so failures show only through the printed stack traces and the return value.
      PrintWriter logWriter = new PrintWriter(out);
      runner.setLogWriter(logWriter);
      runner.setErrorLogWriter(logWriter);
      // Every semicolon, including one inside a string literal, becomes a semicolon and line
      // break, and the text is framed by start transaction and commit. For example, "DELETE ...;"
      // becomes "start transaction;", "DELETE ...;", an empty line and "commit;". A null sql is
      // trimmed to empty, which leaves only the framing statements.
      runner.runScript(new StringReader("start transaction;\r\n" + StringUtils.trimToEmpty(sql).replace(";", ";\r\n") + "\r\ncommit;"));
      // True means only that the runner did not throw; an UPDATE that matched no rows still counts
      // as success.
      return true;
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached only after a caught SQL or IO exception; other runtime exceptions are not caught
    // here and go to the caller.
    return false;
  }

}
