package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@Deprecated
public class DeltaRoutine000002Snapshot extends AbstractDeltaRoutine implements DeltaRoutine
{
  private void checkOrganizationDatasetBillFooter(Organization organization, Connection connection, String name, String generator)
  {
    Integer newSectionId = null;
    Statement stmt = null;
    //wenn das Standardbelegfuss Section noch nicht existiert, die Section und alle notwendigen Daten anlegen
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        // Errors from any query here are swallowed by the empty catch below, so the routine
        // quietly does nothing and the caller cannot tell a failure from an up-to-date section.
        record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND organization_id=" + organization.getId() + ";");
        if(record.first()){
          newSectionId = record.getInt(1);
          // Running a second query on the same Statement closes the previous ResultSet under JDBC,
          // so reassigning record leaves only the latest one for the finally block to close. An
          // existing section is only regenerated if its fields contain organization.name,STRING.
          record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND (fields LIKE '%organization.name,STRING%' AND fields LIKE '%organization.name,STRING%') AND organization_id=" + organization.getId() + ";");
            if(record.first()){
              SectionDeltaRoutineUpdate.getInstance().documentFooterSectionUpdate(organization.getId(), connection);
            }
        } else {
          if (!record.first()) {
            // getNextId returns the organization's highest Sections id plus one. It returns null
            // only when its query fails.
            newSectionId = getNextId("Sections", organization, connection);
            SectionDeltaRoutineUpdate.getInstance().documentFooterSectionUpdate(organization.getId(), connection);
          }
      }
      } finally {
        if(record != null)
          record.close();
      }
    }
    catch (SQLException e) {
    }
    finally {
      if(stmt != null)
        try {
          stmt.close();
        } catch (SQLException e) {}
    }
  }

  private void checkOrganizationDatasetBillHeader(Organization organization, Connection connection, String name, String generator)
  {
    Integer newSectionId = null;
    Statement stmt = null;
    //wenn das Standardbelegkopf Section noch nicht existiert, die Section und alle notwendigen Daten anlegen
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        // Same pattern as the bill footer. An existing section is only regenerated if its fields
        // also contain header.document,document.pagetotal,STRING.
        record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND organization_id=" + organization.getId() + ";");
        if(record.first()){
          newSectionId = record.getInt(1);
          record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND (fields LIKE '%organization.name,STRING%' AND fields LIKE '%organization.name,STRING%' AND fields LIKE '%header.document,document.pagetotal,STRING%')" +
              " AND organization_id=" + organization.getId() + ";");
            if(record.first()){
              SectionDeltaRoutineUpdate.getInstance().documentHeaderSectionUpdate(organization.getId(), connection);
            }
        } else {
          if (!record.first()) {
            newSectionId = getNextId("Sections", organization, connection);
            SectionDeltaRoutineUpdate.getInstance().documentHeaderSectionUpdate(organization.getId(), connection);
          }
      }
      } finally {
        if(record != null)
          record.close();
      }
    }
    catch (SQLException e) {
    }
    finally {
      if(stmt != null)
        try {
          stmt.close();
        } catch (SQLException e) {}
    }

  }

  private void checkOrganizationDatasetBonFooter(Organization organization, Connection connection, String name, String generator)
  {
    Integer newSectionId = null;
    Statement stmt = null;
    //wenn das Bonfuss Section noch nicht existiert, die Section und alle notwendigen Daten anlegen
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND organization_id=" + organization.getId() + ";");
        if(record.first()){
          newSectionId = record.getInt(1);
          record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND (fields LIKE '%organization.name,STRING%' AND fields LIKE '%organization.name,STRING%' AND fields LIKE '%header.document,document.pagetotal,STRING%')" +
              " AND organization_id=" + organization.getId() + ";");
            if(record.first()){
              SectionDeltaRoutineUpdate.getInstance().bonfooterSectionUpdate(organization.getId(), connection);
            }
        } else {
          if (!record.first()) {
            newSectionId = getNextId("Sections", organization, connection);
            SectionDeltaRoutineUpdate.getInstance().bonfooterSectionUpdate(organization.getId(), connection);
          }
      }
      } finally {
        if(record != null)
          record.close();
      }
    }
    catch (SQLException e) {
    }
    finally {
      if(stmt != null)
        try {
          stmt.close();
        } catch (SQLException e) {}
    }
  }

  private void checkOrganizationDatasetBonHeader(Organization organization, Connection connection, String name, String generator)
  {
    Integer newSectionId = null;
    Statement stmt = null;
    //wenn das Bonkopf Section noch nicht existiert, die Section und alle notwendigen Daten anlegen
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND organization_id=" + organization.getId() + ";");
        if(record.first()){
          newSectionId = record.getInt(1);
          // Unlike the footer checks, this one also requires organization.name1,STRING to be
          // present before an existing bon header is regenerated.
          record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND (fields LIKE '%organization.name,STRING%' AND fields LIKE '%organization.name1,STRING%' AND fields LIKE '%header.document,document.pagetotal,STRING%')" +
              " AND organization_id=" + organization.getId() + ";");
            if(record.first()){
              SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), connection);
            }
        } else {
          if (!record.first()) {
            newSectionId = getNextId("Sections", organization, connection);
            SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), connection);
          }
      }
      } finally {
        if(record != null)
          record.close();
      }
    }
    catch (SQLException e) {
    }
    finally {
      if(stmt != null)
        try {
          stmt.close();
        } catch (SQLException e) {}
    }

  }

  private void checkOrganizationDatasetReport(Organization organization, Connection connection, String name, String generator)
  {
    Integer newSectionId = null;
    Statement stmt = null;
    //wenn das Report Section noch nicht existiert, die Section und alle notwendigen Daten anlegen
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND organization_id=" + organization.getId() + ";");
        if(record.first()){
          newSectionId = record.getInt(1);
          // Matches the bon header's field patterns. The last argument to reportHeader tells it
          // whether the section is new (true, with a freshly computed id) or existing (false,
          // reusing the found id).
          record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND (fields LIKE '%organization.name,STRING%' AND fields LIKE '%organization.name1,STRING%' AND fields LIKE '%header.document,document.pagetotal,STRING%')" +
              " AND organization_id=" + organization.getId() + ";");
            if(record.first()){
              SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), connection,  newSectionId, name, generator, false);
            }
        } else {
        if (!record.first()) {
          newSectionId = getNextId("Sections", organization, connection);
          SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), connection,  newSectionId, name, generator, true);
        }
      }
      } finally {
        if(record != null)
          record.close();
      }
    }
    catch (SQLException e) {
    }
    finally {
      if(stmt != null)
        try {
          stmt.close();
        } catch (SQLException e) {}
    }
  }

  /**
   * Header is processed before footer. Each is checked independently, so a failure on one does not
   * stop the other.
   */
  private void sd20120222(Organization organization, Connection connection)
  {
    String nameheader = "report.header";
    String namefooter = "report.footer";
    String headergen = "amadeus.branch.documents.sectiongenerators.report.ReportHeaderGenerator";
    String footergen = "amadeus.branch.documents.sectiongenerators.report.ReportFooterGenerator";
    updatereportdocname(organization, connection, nameheader, headergen);
    updatereportdocname(organization, connection, namefooter, footergen);
  }

  private void updatereportdocname(Organization organization, Connection connection, String name, String generator)
  {
    Integer newSectionId = null;
    Statement stmt = null;
    //wenn das Report Section noch nicht existiert, die Section und alle notwendigen Daten anlegen

    try {
      stmt = connection.createStatement();
      ResultSet record = null;

      try {
        record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND organization_id=" + organization.getId() + ";");
        if(record.first()){
          newSectionId = record.getInt(1);
          // Any section whose fields lack document.name is regenerated under its existing id. The
          // substring match also accepts longer names that start with document.name.
          record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND fields LIKE '%document.name%' AND organization_id=" + organization.getId() + ";");
          if(!record.first()){
            SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), connection,  newSectionId, name, generator, false);
          }
          // Falls das Feld document.name vorhanden ist, muessen die Sections nicht neu angelegt werden.
        } else {
          if (!record.first()) {
            // No section with this name exists for the organization, so one is created under the
            // next free id.
            newSectionId = getNextId("Sections", organization, connection);
            SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), connection,  newSectionId, name, generator, true);
          }
        }
      } finally {
        if(record != null)
          record.close();
      }
    }
    catch (SQLException e) {
    }
    finally {
      if(stmt != null)
        try {
          stmt.close();
        } catch (SQLException e) {}
    }
  }

  private void sg20120130_1(Organization organization, Connection connection)
  {
    Statement stmt = null;
    // Pruefung, ob die Master Data Parameter "Bewirtungstext" bereits vorhanden ist.
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        // The insert below runs only when no Bewirtungstext parameter exists yet, so repeated runs
        // do not add duplicates.
        record = stmt.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='Bewirtungstext'" +
            " AND organization_id=" + organization.getId() + ";");
        if (!record.first()) {
          StringBuilder bewirtungstext = new StringBuilder();
          // The doubled backslashes put the characters backslash-r-backslash-n into the SQL text
          // rather than a real line break. Each entry is one layout line: nl, line, or a
          // comma-separated text spec.
          bewirtungstext.append("nl\\r\\n");
          bewirtungstext.append("nl\\r\\n");
          bewirtungstext.append("text,Bewirtungsaufwand-Angaben,left,left,,*,n,n,n,n,0\\r\\n");
          bewirtungstext.append("nl\\r\\n");
          bewirtungstext.append("text,(Par. 4 Abs.5 Ziff.2 EstG),left,left,,*,n,n,n,n,0\\r\\n");
          bewirtungstext.append("nl\\r\\n");
          bewirtungstext.append("text,Bewirtete Personen:,left,left,,*,n,n,n,n,0\\r\\n");
          bewirtungstext.append("nl\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          // The unicode escapes keep the German umlauts and sharp s independent of the source file
          // encoding.
          bewirtungstext.append("text,Anla\u00df der Bewirtung:,left,left,,*,n,n,n,n,0\\r\\n");
          bewirtungstext.append("nl\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("text,H\u00f6he der Aufwendungen:,left,left,,*,n,n,n,n,0\\r\\n");
          bewirtungstext.append("nl\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("text,In anderen F\u00e4llen:,left,left,,*,n,n,n,n,0\\r\\n");
          bewirtungstext.append("nl\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("text,Ort/Datum/Unterschrift:,left,left,,*,n,n,n,n,0\\r\\n");
          bewirtungstext.append("nl\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("line,.\\r\\n");
          bewirtungstext.append("nl\\r\\n");
          // An empty table yields 0 here, not null, because MAX over no rows is SQL NULL and
          // getInt reads that as 0. The fallback to 1 applies only when the id query itself
          // failed.
          Integer idBewirtungstext = getNextId("amadeus.MasterDataParameters", organization, connection);
          if (idBewirtungstext == null)
            idBewirtungstext = 1;
          // The number column is filled separately from the id, through getNextNumber.
          Integer nextNumberBewirtungstext =
              getNextNumber("amadeus.MasterDataParameters", organization, connection);
          if (nextNumberBewirtungstext == null)
            nextNumberBewirtungstext = 1;
          // The row is inserted with version 0, active flag 'Y' and a NULL value. The layout text
          // is written by the following update, which matches on both id and organization.
          String qryInsert =
              "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, " +
                  "number, name, description, image, value) VALUES( " + idBewirtungstext.toString() + ", " +
                  "0," + organization.getId() + " , 'Y', " +
                  nextNumberBewirtungstext.toString() + ", 'Bewirtungstext',NULL, NULL, NULL);";
          executeSql(connection, qryInsert);
          String qryUpdate =
              "Update amadeus.MasterDataParameters set value = '" + bewirtungstext.toString() + "' " +
                  "where id = " + idBewirtungstext + " AND organization_id = " + organization.getId() + ";";
          executeSql(connection, qryUpdate);
        }
      } finally {
        if(record != null)
          record.close();
      }

    }
    catch (SQLException e) {
    }
    finally {
      if(stmt != null)
        try {
          stmt.close();
        } catch (SQLException e) {}
    }
  }

  /**
   * Computes the next id as MAX(id) + 1 within one organization, so ids are unique per
   * organization only. For example, existing ids 3 and 7 give 8. With no rows the result is 0, and
   * it is null only if the query fails. Nothing reserves the value, so two runs computing it at
   * the same time get the same id.
   */
  private Integer getNextId(String tableName, Organization organization, Connection connection)
  {
    Integer nextId = null;
    Statement stmt = null;
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        // The table name is concatenated into the SQL, so callers must pass a literal table name,
        // as every caller here does.
        record = stmt.executeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM " + tableName + " s1 WHERE organization_id=" +
          organization.getId() + ";");
          if(record.first())
            nextId = record.getInt(1);
      }
      catch (SQLException e) {
        // errors of the query itself yield null without being reported
      } finally {
        // closing the statement also closes its result set
        if (stmt != null) {
          // Closing the statement also closes its result set. Closing an already closed Statement
          // has no effect under JDBC, so the second close in the outer finally is harmless.
          try {
            stmt.close();
          }
          catch (SQLException e) {}
        }
      }
    }
    catch (SQLException e){
      // Only failures creating the statement are printed. Query failures inside are swallowed and
      // leave nextId null.
      e.printStackTrace();
    }
    finally {
      if (stmt != null)
        try {
          stmt.close();
        }
        catch (SQLException e) {}
    }
    return nextId;
  }
}
