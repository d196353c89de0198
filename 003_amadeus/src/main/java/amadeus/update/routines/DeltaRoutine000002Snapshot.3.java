package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Every step below first checks the current schema or rows, so running this routine again on the
 * same database changes nothing further.
 */
@Deprecated
public class DeltaRoutine000002Snapshot extends AbstractDeltaRoutine implements DeltaRoutine {

  // next free number of the organization in the given table, or null
  private Integer getNextNumber(String tableName, Organization organization, Connection inConnection) {
    Integer ret = null;
    Statement stmt = null;
    try {
      stmt = inConnection.createStatement();
      ResultSet rs = null;
      try {
        // tableName is concatenated into the query unquoted, so it must be a plain table name.
        rs = stmt.executeQuery("SELECT MAX(s1.number) + 1 as nextnumber FROM " + tableName + " s1 WHERE organization_id=" + organization.getId() + ";");
        if (rs.first()) {
          ret = rs.getInt(1);
        }
      }
      catch (SQLException ex) {
        //nicht gefunden dann null
      }
      finally {
        // The statement is closed here and again in the outer finally. JDBC treats closing an
        // already closed Statement as a no-op.
        if (stmt != null) {
          try {
            stmt.close();
          }
          catch (final SQLException e) {
          }
        }
      }

    }
    catch (SQLException ex) {
      // The inner catch has already turned a failed query into a null result, so only
      // createStatement failures reach this point.
      ex.printStackTrace();
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (final SQLException e) {
        }
      }
    }
    return ret;
  }

  /**
   * Adds the 'Billnumber Amount' parameter with value '150' only if the organization has no row of
   * that name yet.
   */
  private void sg20120118(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='Billnumber Amount' AND organization_id=" + organization.getId() + ";");
        if (!rs.first()) {
          // The id is fixed at 6, so this insert depends on id 6 being unused for this table.
          String sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) VALUES(6, 0," + organization.getId() + " , 'Y', 6, 'Billnumber Amount', NULL, NULL, '150');";
          executeSql(inConnection, sql);
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {

    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }
  }

  /**
   * Rebuilds the summary section when 'bill.summary' is missing or its fields lack
   * article.balance.saldo.
   */
  private void sg20120202(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      Integer lastId = null;
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bill.summary' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {
          lastId = rs.getInt(1);

          // Calling executeQuery again on the same Statement closes the previous ResultSet. Only
          // this newer rs is closed in the finally.
          rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bill.summary' AND fields LIKE '%article.balance.saldo%' AND organization_id=" + organization.getId() + ";");
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().updateSummurySection(organization.getId(), inConnection);
          }
        }
        else {
          // This branch is reached only when the first query found no row, so this check repeats
          // that result and the update always runs here.
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().updateSummurySection(organization.getId(), inConnection);
          }
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {

    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }
  }

  /**
   * Removes the 'bill.metadaten' section that sg20120120 inserts only when it is absent. The end
   * state depends on which of the two runs last.
   */
  private void sg20120122(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bill.metadaten' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {
          String sql = "DELETE FROM Sections WHERE name='bill.metadaten' AND organization_id=" + organization.getId() + ";";
          executeSql(inConnection, sql);
        }
      }
      catch (SQLException e) {

      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {

    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }
  }

  private void sg20120120(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bill.metadaten' AND organization_id=" + organization.getId() + ";");
        if (!rs.first()) {
          StringBuilder metadat = new StringBuilder();
          metadat.append(SectionDeltaRoutineUpdate.getInstance().metaDatenBill());
          metadat.append("bewirtungstext,bewirtungstext,STRING\r\n");
          // The field list is put between single quotes unescaped, so the text from metaDatenBill
          // must not contain a quote. Entries end with CRLF, e.g.
          // "bewirtungstext,bewirtungstext,STRING\r\n".
          String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES (38, 0, " + organization.getId() + ", 'Y', 38, 'bill.metadaten', 'bill.metadaten', null, '" + metadat.toString() + "', 'BILL', 'amadeus.branch.documents.sectiongenerators.bill.BillMetaDatenGenerator', 'N');";
          executeSql(inConnection, sql);
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {

    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }
  }

  /**
   * lastId stays null only in the else branch, so the fallback id 14 is used only when
   * 'report.header' does not exist yet. The last argument is true in exactly that case and false
   * when an existing section only lacks the field.
   */
  private void sg20120126(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      Integer lastId = null;
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='report.header' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {
          lastId = rs.getInt(1);

          // LIKE matches literally, so the pattern needs a space right after organization.zcount.
          // Fields without that space count as outdated and are rewritten.
          rs = statement.executeQuery("SELECT id FROM Sections WHERE name='report.header' AND fields LIKE '%header.organization,organization.zcount %' AND organization_id=" + organization.getId() + ";");
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), inConnection, (lastId == null ? 14 : lastId), "report.header", "amadeus.branch.documents.sectiongenerators.report.ReportHeaderGenerator", false);
          }
        }
        else {
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), inConnection, (lastId == null ? 14 : lastId), "report.header", "amadeus.branch.documents.sectiongenerators.report.ReportHeaderGenerator", true);
          }
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {

    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }
  }

  /**
   * Same rule as sg20120126 for 'report.footer', with fallback id 15 and the footer generator. It
   * checks the same header.organization field pattern.
   */
  private void sg20120126_1(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      Integer lastId = null;
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='report.footer' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {
          lastId = rs.getInt(1);

          rs = statement.executeQuery("SELECT id FROM Sections WHERE name='report.footer' AND fields LIKE '%header.organization,organization.zcount %' AND organization_id=" + organization.getId() + ";");
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), inConnection, (lastId == null ? 15 : lastId), "report.footer", "amadeus.branch.documents.sectiongenerators.report.ReportFooterGenerator", false);
          }
        }
        else {
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), inConnection, (lastId == null ? 15 : lastId), "report.footer", "amadeus.branch.documents.sectiongenerators.report.ReportFooterGenerator", true);
          }
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {

    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }
  }

  /**
   * Unlike the bill sections, a missing 'bon.header' always leads straight to the update, and an
   * existing one is updated only if it lacks header.document,event.number.
   */
  private void sg20120328(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      Integer lastId = null;
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.header' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {

          rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.header' AND (fields LIKE '%header.document,event.number%') AND organization_id=" + organization.getId() + ";");
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), inConnection);
          }
        }
        else {
          SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), inConnection);
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }
  }

  private void sg20120130(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      Integer lastId = null;
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.detail' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {

          // All three fragments must be present for the section to count as current. If any one is
          // missing, the whole section is rebuilt.
          rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.detail' AND (fields LIKE '%bon.detail.article,level.number,STRING %' AND fields LIKE '%bill.detail.tender,level.number,INTEGER%' AND fields LIKE '%bon.detail.tender,level.number,STRING%') AND organization_id=" + organization.getId() + ";");
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), inConnection);
          }
        }
        else {
          SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), inConnection);
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }
  }

  private void sg20120119(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      Integer lastId = null;
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bill.article' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {

          // The first fragment requires a space after FLOAT. The other two must match their text
          // exactly.
          rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bill.article' AND (fields LIKE '%bill.detail.tender,article.balancenetto,FLOAT %' AND fields LIKE '%bill.detail.tender,level.number,INTEGER%' AND fields LIKE '%bill.detail.detail,level.number,INTEGER%') AND organization_id=" + organization.getId() + ";");
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().billDetailBlockSection(organization.getId(), inConnection);
          }
        }
        else {
          // bill.article Section neu erzeugen
          SectionDeltaRoutineUpdate.getInstance().billDetailBlockSection(organization.getId(), inConnection);
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }

    }
  }

  /**
   * The payment section is found by its generator class name, not by a section name, so a renamed
   * section is still matched.
   */
  private void sg20120117(Organization organization, Connection inConnection) {
    Integer lastId = null;
    StringBuilder metadat = new StringBuilder();
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE section_generator_name='amadeus.branch.documents.sectiongenerators.bill.BillPaymentSectionGenerator' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {
          lastId = rs.getInt(1);

          rs = statement.executeQuery("SELECT id FROM Sections WHERE section_generator_name='amadeus.branch.documents.sectiongenerators.bill.BillPaymentSectionGenerator' AND fields LIKE '%bill.sum.payment,addinfo,STRING%' AND organization_id=" + organization.getId() + ";");
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().updatePaymentSection(organization.getId(), inConnection);
          }
        }
        else {
          // As in sg20120202, this branch always calls the update, because rs still holds the
          // empty result of the first query.
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().updatePaymentSection(organization.getId(), inConnection);
          }
        }

      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {

    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }

  }

  /**
   * Existing organizations get 'N' from the column default when the column is added.
   */
  private void cd20120112(Connection inConnection) {
    if (!columnExists(inConnection, "Organizations", "closebusiness_active")) {
      String sql = "ALTER TABLE Organizations ADD COLUMN closebusiness_active CHAR(1) DEFAULT 'N';";
      executeSql(inConnection, sql);
    }
  }

  /**
   * The steps must run in this order. The device column has to exist before is_dd is copied into
   * it, and dropping is_dd afterwards makes the copy run only once.
   */
  private void cd20111216(Connection inConnection) {
    if (!columnExists(inConnection, "TerminalTypes", "device")) {
      String sql = "ALTER TABLE TerminalTypes ADD COLUMN device VARCHAR(64) DEFAULT 'TERMINAL';";
      executeSql(inConnection, sql);
    }
    if (columnExists(inConnection, "TerminalTypes", "is_dd")) {
      // Rows with is_dd other than 'Y' keep the default 'TERMINAL' set when the column was added.
      String sql = "UPDATE TerminalTypes SET device = 'DRINKDISPENSER' WHERE is_dd = 'Y';";
      executeSql(inConnection, sql);
      sql = "ALTER TABLE TerminalTypes DROP COLUMN is_dd;";
      executeSql(inConnection, sql);
    }

    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM TerminalTypes WHERE id=10;");

        if (!rs.first()) {
          String sql = "INSERT INTO TerminalTypes (id, number, name, device, category) VALUES (10, 10, 'Monitor', 'MONITOR', 'MONITOR');\r\n";
          executeSql(inConnection, sql);
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (Exception e) {
      // Only this block catches every Exception and logs it. The later blocks silently swallow
      // SQLException, so a failed insert of type 22 or 24 leaves no trace.
      e.printStackTrace();
      System.out.println("Connection: " + inConnection);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }

    // statement was closed in the previous finally and is reassigned here. Each block opens and
    // closes its own Statement.
    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM TerminalTypes WHERE id=22;");

        if (!rs.first()) {
          // Ids 10, 22 and 24 are inserted with number equal to id. Each is checked separately, so
          // a failure on one does not stop the others.
          String sql = "INSERT INTO TerminalTypes (id, number, name, device, category) VALUES (22, 22, 'OrdermanSol', 'TERMINAL', 'ORDERMAN');\r\n";
          executeSql(inConnection, sql);
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException ex) {

    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }

    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM TerminalTypes WHERE id=24;");

        if (!rs.first()) {
          String sql = "INSERT INTO TerminalTypes (id, number, name, device, category) VALUES (24, 24, 'OrdermanLeo', 'TERMINAL', 'ORDERMAN');\r\n";
          executeSql(inConnection, sql);
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException ex) {

    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (final SQLException e) {
        }
      }
    }
  }
}
