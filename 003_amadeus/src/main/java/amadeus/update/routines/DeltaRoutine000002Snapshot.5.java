package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@Deprecated
public class DeltaRoutine000002Snapshot extends AbstractDeltaRoutine implements DeltaRoutine{

  /**
   * Drops each organization foreign key and adds it back with the same name and columns. Each drop
   * must come before its add, since the name cannot be used twice. This is not guarded, so on a
   * schema where a key is missing the drop fails inside executeSql.
   */
  private void cd20111223(Organization organization, Connection connection) {
      executeSql(connection, "ALTER TABLE MenuCards_Sites DROP FOREIGN KEY FK_MenuCards_Sites_Organizations_1;");
      executeSql(connection, "ALTER TABLE MenuCards_Sites ADD CONSTRAINT FK_MenuCards_Sites_Organizations_1 FOREIGN KEY (organization1_id) REFERENCES Organizations (id);");
      executeSql(connection, "ALTER TABLE MenuCards_Sites DROP FOREIGN KEY FK_MenuCards_Sites_Organizations_2;");
      executeSql(connection, "ALTER TABLE MenuCards_Sites ADD CONSTRAINT FK_MenuCards_Sites_Organizations_2 FOREIGN KEY (organization2_id) REFERENCES Organizations (id);");
    }

    private void cd20111222(Organization organization, Connection connection) {
      Statement statement = null;
      try {
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          // The SQLException catch below swallows failures, so if the column or table is missing,
          // this step does nothing and the routine carries on.
          result = statement.executeQuery("SELECT waiterlogin_mode FROM Terminals WHERE id=0 AND organization_id = " + organization.getId() + ";");
          // first() moves to the first row and returns false when the query finds nothing, so an
          // organization without terminal 0 is left unchanged.
          if (result.first())
            if (!"FIX".equals(result.getString(1)))
              executeSql(connection, "UPDATE Terminals SET waiterlogin_mode = 'FIX', waiter_id = 0 WHERE id=0 AND organization_id = " + organization.getId() + ";\r\n");
        }
        finally {
          if (result != null)
            result.close();
        }
      }
      catch (SQLException ignore) {
      }
      finally {
        if (statement != null) {
          try {
            statement.close();
          }
          catch (SQLException ignore) {
          }
        }
      }
    }

    /**
     * Each column is added only when it is missing, so running this again on an updated schema
     * does nothing.
     */
    private void cd20111216(Organization organization, Connection connection) {
      //MonitorDateTime
      if (!columnExists(connection, "TableData", "monitordatetime"))
      executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitordatetime DATETIME DEFAULT NULL;");
      if (!columnExists(connection, "TableDataArchive", "monitordatetime"))
      executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN monitordatetime DATETIME DEFAULT NULL;");
      if (!columnExists(connection, "TableData", "monitoringstate"))
      executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitoringstate VARCHAR(32) DEFAULT NULL;");
      if (!columnExists(connection, "TableData", "monitoringstate_datetime"))
      executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitoringstate_datetime DATETIME DEFAULT NULL;");
    }

    /**
     * Widens addinfo only while it is still VARCHAR(255). Once it is TEXT the check fails, so the
     * routine can be run again without changing it.
     */
    private void cd20111214(Organization organization, Connection connection) {
      //Table Addinfo Text
      if (columnHasType(connection, "TableData", "addinfo", "VARCHAR", "255"))
        executeSql(connection, "ALTER TABLE TableData MODIFY COLUMN addinfo TEXT;");
      if (columnHasType(connection, "TableDataArchive", "addinfo", "VARCHAR", "255"))
        executeSql(connection, "ALTER TABLE TableDataArchive MODIFY COLUMN addinfo TEXT;");
      // SalesArticles Beschreibung 1-5
      if (!columnExists(connection, "SalesArticles", "description1"))
        executeSql(connection, "AlTER TABlE SalesArticles ADD COLUMN description1 LONGTEXT;");
      if (!columnExists(connection, "SalesArticles", "description2"))
        executeSql(connection, "AlTER TABlE SalesArticles ADD COLUMN description2 LONGTEXT;");
      if (!columnExists(connection, "SalesArticles", "description3"))
        executeSql(connection, "AlTER TABlE SalesArticles ADD COLUMN description3 LONGTEXT;");
      if (!columnExists(connection, "SalesArticles", "description4"))
        executeSql(connection, "AlTER TABlE SalesArticles ADD COLUMN description4 LONGTEXT;");
      if (!columnExists(connection, "SalesArticles", "description5"))
        executeSql(connection, "AlTER TABlE SalesArticles ADD COLUMN description5 LONGTEXT;");
    }

    /**
     * Each printer type from 5 to 9 is inserted only if its id is missing, so existing rows and
     * their config_data are kept. Every block has its own try, so a failure on one id does not
     * stop the others.
     */
    private void sg2011121(Organization organization, Connection connection) {
      Statement statement = null;
      //ID 5 = Epson TM6000 Bon
      try {
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          result = statement.executeQuery("SELECT id FROM amadeus.PrinterTypes WHERE id=5; ");
          if (!result.first()) {
            // The doubled backslashes in the Java literal send \r\n to the database as escape
            // sequences, so config_data is stored with real line breaks between its key=value
            // lines.
            executeSql(connection, "INSERT INTO  amadeus.PrinterTypes (id, number, name, config_data) VALUES (5, 5, 'Epson TM 6000 Bon',   'fontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
          }
        }
        finally {
          if (result != null)
            result.close();
        }
      }
      catch (SQLException ignore) {
      }
      finally {
        if (statement != null) {
          try {
            statement.close();
          }
          catch (SQLException ignore) {
          }
        }
      }
      //ID 6 = Epson TM6000 GuestCheck
      try {
        // This reuses the statement variable. The finally block above has already closed the
        // previous statement, so a new one is created for each id.
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          result = statement.executeQuery("SELECT id FROM amadeus.PrinterTypes WHERE id=6; ");
          if (!result.first())
            executeSql(connection, "INSERT INTO  amadeus.PrinterTypes (id, number, name, config_data) VALUES (6, 6, 'Epson TM 6000 GuestCheck',   'linelength=420\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
        }
        finally {
          if (result != null)
            result.close();
        }
      }
      catch (SQLException ignore) {
      }
      finally {
        if (statement != null) {
          try {
            statement.close();
          }
          catch (SQLException ignore) {
          }
        }
      }
      //ID 7 = Epson TM U220 40 char
      try {
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          result = statement.executeQuery("SELECT id FROM amadeus.PrinterTypes WHERE id=7; ");
          if (!result.first()) {
            executeSql(connection, "INSERT INTO  amadeus.PrinterTypes (id, number, name, config_data) VALUES (7, 7, 'Epson TM U220 40 char',   'linelength=480\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
          }
        }
        finally {
          if (result != null)
            result.close();
        }
      }
      catch (SQLException ignore) {
      }
      finally {
        if (statement != null) {
          try {
            statement.close();
          }
          catch (SQLException ignore) {
          }
        }
      }
      //ID 8 = Epson TM U220 42 char
      try {
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          result = statement.executeQuery("SELECT id FROM amadeus.PrinterTypes WHERE id=8; ");
        if (!result.first())
            executeSql(connection, "INSERT INTO  amadeus.PrinterTypes (id, number, name, config_data) VALUES (8, 8, 'Epson TM U220 42 char',   'linelength=504\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
        }
        finally {
          if (result != null)
            result.close();
        }
      }
      catch (SQLException ignore) {
      }
      finally {
        if (statement != null) {
          try {
            statement.close();
          }
          catch (SQLException ignore) {
          }
        }
      }
      //ID 9 = Epson TM 300B
      try {
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          result = statement.executeQuery("SELECT id FROM amadeus.PrinterTypes WHERE id=9; ");
          if (!result.first())
            executeSql(connection, "INSERT INTO  amadeus.PrinterTypes (id, number, name, config_data) VALUES (9, 9, 'Epson TM 300B',   'linelength=480\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
        }
        finally {
          if (result != null)
            result.close();
        }
      }
      catch (SQLException ignore) {
      }
      finally {
        if (statement != null) {
          try {
            statement.close();
          }
          catch (SQLException ignore) {
          }
        }
      }
    }

    /**
     * The new flags default to 'N', so existing finance types keep their behaviour until the flag
     * is set.
     */
    private void cd20111206(Organization organization, Connection connection) {
      //Add new fields for fintypes
      if (!columnExists(connection, "FinanceTypes", "use_mixed_allowed"))
      executeSql(connection, "ALTER TABLE FinanceTypes ADD COLUMN use_mixed_allowed CHAR(1) DEFAULT 'N';");
      if (!columnExists(connection, "FinanceTypes", "book_after_allowed"))
      executeSql(connection, "ALTER TABLE FinanceTypes ADD COLUMN book_after_allowed CHAR(1) DEFAULT 'N';");
      if (!columnExists(connection, "FinanceTypes", "addinfo_required"))
      executeSql(connection, "ALTER TABLE FinanceTypes ADD COLUMN addinfo_required CHAR(1) DEFAULT 'N';");
    }

    /**
     * Order matters: the table, then the default group row, then the MecCodes column, the key and
     * the backfill. The key and the backfill both expect group 0 to exist.
     */
    private void cd20111130(Organization organization, Connection connection) {
    //new Table MecCodeGroups
      if (!tableExists(connection, "MecCodeGroups")) {
        executeSql(connection, "CREATE TABLE MecCodeGroups ( id INTEGER NOT NULL AUTO_INCREMENT, version INTEGER DEFAULT 0, organization_id INTEGER NOT NULL, is_active CHAR(1) DEFAULT 'Y', number INTEGER NOT NULL, name VARCHAR(64) NOT NULL, description LONGTEXT, image LONGTEXT, visible CHAR(1) DEFAULT 'Y', PRIMARY KEY (id, organization_id), KEY (organization_id), UNIQUE UQ_MecCodeGroups_name(name, organization_id), UNIQUE UQ_MecCodeGroups_number(number, organization_id)) Engine=InnoDB;\r\n");
        // ON DELETE CASCADE removes an organization's groups together with the organization.
        executeSql(connection, "ALTER TABLE MecCodeGroups ADD CONSTRAINT FK_MecCodeGroups_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;\r\n");
      }
      Statement statement = null;
      try {
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          // The row with id 0 is the shared default group that MecCodes fall back to, so this
          // block makes sure it exists before the MecCodes column is added or defaulted.
          result = statement.executeQuery("SELECT id FROM MecCodeGroups WHERE id=0 AND organization_id=" + organization.getId() + ";");
          if (!result.first()) {
            // id is AUTO_INCREMENT, so the insert cannot set id 0 directly; the row is created
            // with number 0 and then renumbered. This relies on number being unique per
            // organization.
            executeSql(connection, "INSERT INTO MecCodeGroups (organization_id, number, name) VALUES (" + organization.getId() + ", 0, 'Keine Zuordnung');\r\n");
            executeSql(connection, "UPDATE MecCodeGroups SET id=0 WHERE organization_id=" + organization.getId() + " AND number=0;");
          }
        }
        finally {
          if (result != null)
            result.close();
        }
      }
      catch (SQLException ignore) {
      }
      finally {
        if (statement != null) {
          try {
            statement.close();
          }
          catch (SQLException ignore) {
          }
        }
      }
      if (!columnExists(connection, "MecCodes", "meccodegroup_id")) {
        // The default 0 points at the group created above, so new rows satisfy the foreign key
        // without naming a group.
        executeSql(connection, "ALTER TABLE MecCodes ADD COLUMN meccodegroup_id INTEGER DEFAULT 0;\r\n");
        // This key is composite, matching the primary key (id, organization_id), so a group id is
        // only valid within the same organization.
        executeSql(connection, "ALTER TABLE MecCodes ADD CONSTRAINT FK_MecCodes_MecCodeGroups FOREIGN KEY (meccodegroup_id, organization_id) REFERENCES MecCodeGroups (id, organization_id) ON DELETE CASCADE;\r\n");
      }
      // This runs on every pass and only touches rows of this organization, so MecCodes rows left
      // NULL from earlier runs are moved into group 0 as well.
      executeSql(connection, "UPDATE MecCodes SET meccodegroup_id = 0 WHERE meccodegroup_id IS NULL AND organization_id = " + organization.getId() + ";\r\n");
    }

    private void cd20111128(Organization organization, Connection connection) {
      // The column and its key are added together and only on the first run. The default 0 means
      // every existing row must find a Sites row with id 0 in its organization, or adding the
      // constraint fails.
      if (!columnExists(connection, "TableData", "situation_id")) {
        executeSql(connection, "ALTER TABLE TableData ADD COLUMN situation_id INTEGER NOT NULL DEFAULT 0;");
        executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Sites_situation FOREIGN KEY (organization_id, situation_id) REFERENCES Sites (organization_id, id) ON DELETE CASCADE;");
      }
      if (!columnExists(connection, "TableDataArchive", "situation_id")) {
        executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN situation_id INTEGER NOT NULL DEFAULT 0;");
        executeSql(connection, "ALTER TABLE TableDataArchive ADD CONSTRAINT FK_TableDataArchive_Sites_situation FOREIGN KEY (organization_id, situation_id) REFERENCES Sites (organization_id, id) ON DELETE CASCADE;");
      }
    }

    private void cd20111122(Organization organization, Connection connection) {
    }
    
}
