/*
 * Brings one organization's tables to version "01.02.02". It creates the PrinterRuntimeInfo and
 * PrinterRuntimeInfoArchive tables, adds columns to Documents and the archive, narrows
 * printerdevice_id to INTEGER, and rewrites section field lists. Most steps first check the schema
 * through tableExists, columnExists or columnHasType and act only when the change is missing. As a
 * result, a repeated run, which the update manager's >= version check allows, leaves them alone.
 * The tables are shared, so usually only the first organization to reach a step changes anything.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@Deprecated
public class DeltaRoutine010200 extends AbstractDeltaRoutine implements DeltaRoutine {
   private static DeltaRoutine instance = new DeltaRoutine010200();

   private DeltaRoutine010200() {}

   public static DeltaRoutine getInstance() {
      return instance;
   }

   @Override
   public String getVersion() {
      // This is compared as a string with the stored DATABASE_VERSION, so it must keep the
      // zero-padded NN.NN.NN form.
      return "01.02.02";
   }

   /**
    * There are no global changes, and every step in this routine works per organization.
    */
   @Override
   protected void doUpdateAmadeus(Connection connection) {
   }

   @Override
   protected void doUpdate(Organization organization, Connection connection) {
      // sg20130917 and sg20130925 create the tables that sg20131001 and sg20131016 later alter, so
      // they must stay ahead of them.
      sg20130917(organization, connection);
      sg20130918(organization, connection);
      sg20130925(organization, connection);
      sg20131001(organization, connection);
      sg20131016(organization, connection);
      sg20131030(organization, connection);
   }

   // Resets the fields of the bill sections 30, 31, 36 and 37 when they lack the parent number field
   private void sg20131030(Organization organization, Connection connection) {
      {
         // Each of the four blocks is the same check for one section id (30, 31, 36, 37) with its
         // own statement. A SQLException in one block is printed, and the next block still runs.
         Statement statement = null;
         try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
               result = statement
                  .executeQuery("SELECT id, fields FROM Sections WHERE id = 30 AND organization_id = " + organization.getId() + " AND fields LIKE '%header.document,bill.parentnumber,STRING%';");
               // first() is false when no row matches, meaning either the section is absent for
               // this organization or its fields lack the parentnumber entry. In both cases the
               // UPDATE runs, and for an absent section it changes no rows.
               if (!result.first()) {
                  executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 30;");
               }
            } finally {
               // The inner finally releases the result set even if the check or the update throws,
               // before the outer finally closes the statement.
               if (result != null) {
                  result.close();
               }
            }
         } catch (SQLException e) {
            e.printStackTrace();
         } finally {
            if (statement != null) {
               try {statement.close();} catch (SQLException ignored) {}
            }
         }
      }
      {
         Statement statement = null;
         try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
               result = statement
                  .executeQuery("SELECT id, fields FROM Sections WHERE id = 31 AND organization_id = " + organization.getId() + " AND fields LIKE '%header.document,bill.parentnumber,STRING%';");
               if (!result.first()) {
                  executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 31;");
               }
            } finally {
               if (result != null) {
                  result.close();
               }
            }
         } catch (SQLException e) {
            e.printStackTrace();
         } finally {
            if (statement != null) {
               try {statement.close();} catch (SQLException ignored) {}
            }
         }
      }
      {
         Statement statement = null;
         try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
               result = statement
                  .executeQuery("SELECT id, fields FROM Sections WHERE id = 36 AND organization_id = " + organization.getId() + " AND fields LIKE '%header.document,bill.parentnumber,STRING%';");
               if (!result.first()) {
                  executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 36;");
               }
            } finally {
               if (result != null) {
                  result.close();
               }
            }
         } catch (SQLException e) {
            e.printStackTrace();
         } finally {
            if (statement != null) {
               try {statement.close();} catch (SQLException ignored) {}
            }
         }
      }
      {
         Statement statement = null;
         try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
               result = statement
                  .executeQuery("SELECT id, fields FROM Sections WHERE id = 37 AND organization_id = " + organization.getId() + " AND fields LIKE '%header.document,bill.parentnumber,STRING%';");
               if (!result.first()) {
                  executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 37;");
               }
            } finally {
               if (result != null) {
                  result.close();
               }
            }
         } catch (SQLException e) {
            e.printStackTrace();
         } finally {
            if (statement != null) {
               try {statement.close();} catch (SQLException ignored) {}
            }
         }
      }
   }

   private void sg20131016(Organization organization, Connection connection) {
      // This runs only while the column is still BIGINT; afterwards it is INTEGER and the ALTERs
      // are not repeated. The key is added after the type change because InnoDB rejects a foreign
      // key between integer columns of different size.
      if (columnExists(connection, "PrinterRuntimeInfo", "printerdevice_id") && columnHasType(connection, "PrinterRuntimeInfo", "printerdevice_id", "BIGINT", null)) {
         executeSql(connection, " ALTER TABLE  PrinterRuntimeInfo CHANGE  printerdevice_id  printerdevice_id INTEGER NOT NULL;");
         executeSql(connection, "ALTER TABLE PrinterRuntimeInfo ADD CONSTRAINT FK_PrinterRuntimeInfo_PrinterDevices FOREIGN KEY (printerdevice_id, organization_id) REFERENCES PrinterDevices (id, organization_id) ON DELETE CASCADE;");
      }
      // This is the same change for the archive table, under its own constraint name, since InnoDB
      // constraint names must be unique per database.
      if (columnExists(connection, "PrinterRuntimeInfoArchive", "printerdevice_id") && columnHasType(connection, "PrinterRuntimeInfoArchive", "printerdevice_id", "BIGINT", null)) {
         executeSql(connection, " ALTER TABLE  PrinterRuntimeInfoArchive CHANGE  printerdevice_id  printerdevice_id INTEGER NOT NULL;");
         executeSql(connection, "ALTER TABLE PrinterRuntimeInfoArchive ADD CONSTRAINT FK_PrinterRuntimeInfoArchive_PrinterDevices FOREIGN KEY (printerdevice_id, organization_id) REFERENCES PrinterDevices (id, organization_id) ON DELETE CASCADE;");
      }

   }

   /**
    * Adding NOT NULL columns without defaults to a table that already holds rows would need values
    * for those rows, so all archive rows are deleted first. The check is table-wide, so this runs
    * only for the first organization to reach it.
    */
   private void sg20131001(Organization organization, Connection connection) {
      // Only zcount is checked, and its presence stands for both new columns.
      if (!columnExists(connection, "PrinterRuntimeInfoArchive", "zcount")) {
         executeSql(connection, "DELETE FROM PrinterRuntimeInfoArchive;");
         executeSql(connection, "ALTER TABLE PrinterRuntimeInfoArchive ADD COLUMN zcount int(11)  NOT NULL;");
         executeSql(connection, "ALTER TABLE PrinterRuntimeInfoArchive ADD COLUMN businessdate DATE  NOT NULL;");
      }
   }

   private void sg20130917(Organization organization, Connection connection) {
      // The table is shared by all organizations, so only the first call creates it. Later calls,
      // and runs on an existing install, take the else branch.
      if (!tableExists(connection, "PrinterRuntimeInfo")) {
         // printerdevice_id is declared INTEGER here, matching what sg20131016 converts older
         // BIGINT columns to.
         executeSql(connection, "CREATE TABLE PrinterRuntimeInfo ( id BIGINT NOT NULL AUTO_INCREMENT, organization_id INTEGER NOT NULL, version INTEGER DEFAULT 0, online INTEGER(1) DEFAULT 0, startdatetime DATETIME NOT NULL, enddatetime DATETIME, state VARCHAR(32) DEFAULT NULL, printerdevice_id INTEGER NOT NULL, UNIQUE UQ_PrinterRuntimeInfo_orgId (id, organization_id), PRIMARY KEY (id, organization_id) ) Engine=InnoDB;");
         executeSql(connection, "ALTER TABLE PrinterRuntimeInfo ADD CONSTRAINT FK_PrinterRuntimeInfo_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;");
         executeSql(connection, "ALTER TABLE PrinterRuntimeInfo ADD CONSTRAINT FK_PrinterRuntimeInfo_PrinterDevices FOREIGN KEY (printerdevice_id, organization_id) REFERENCES PrinterDevices (id, organization_id) ON DELETE CASCADE;");

      } else {
         // This renames the older statedatetime column. Once renamed, the check fails and the
         // rename is not repeated.
         if (columnExists(connection, "PrinterRuntimeInfo", "statedatetime")) {
         executeSql(connection, "ALTER TABLE PrinterRuntimeInfo CHANGE  statedatetime  startdatetime DATETIME NOT NULL;");
         }
         // This runs without a check on every call, re-applying the same definition so that
         // enddatetime is nullable as in the CREATE above.
         executeSql(connection, "ALTER TABLE  PrinterRuntimeInfo CHANGE  enddatetime  enddatetime DATETIME NULL;");
      }
   }

   private void sg20130925(Organization organization, Connection connection) {
      // This has the same layout as PrinterRuntimeInfo. The index name UQ_PrinterRuntimeInfo_orgId
      // can repeat because MySQL index names only need to be unique within one table.
      if (!tableExists(connection, "PrinterRuntimeInfoArchive")) {
         executeSql(connection, "CREATE TABLE PrinterRuntimeInfoArchive ( id BIGINT NOT NULL AUTO_INCREMENT, organization_id INTEGER NOT NULL, version INTEGER DEFAULT 0, online INTEGER(1) DEFAULT 0, startdatetime DATETIME NOT NULL, enddatetime DATETIME, state VARCHAR(32) DEFAULT NULL, printerdevice_id INTEGER NOT NULL, UNIQUE UQ_PrinterRuntimeInfo_orgId (id, organization_id), PRIMARY KEY (id, organization_id) ) Engine=InnoDB;");
         executeSql(connection, "ALTER TABLE PrinterRuntimeInfoArchive ADD CONSTRAINT FK_PrinterRuntimeInfoArchive_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;");
         executeSql(connection, "ALTER TABLE PrinterRuntimeInfoArchive ADD CONSTRAINT FK_PrinterRuntimeInfoArchive_PrinterDevices FOREIGN KEY (printerdevice_id, organization_id) REFERENCES PrinterDevices (id, organization_id) ON DELETE CASCADE;");
      }
   }

   private void sg20130918(Organization organization, Connection connection) {
      // The default puts 'N' into every existing Documents row when the column is added, and the
      // column stays nullable.
      if (!columnExists(connection, "Documents", "newbon_sortorder")) {
         executeSql(connection, "ALTER TABLE Documents ADD COLUMN newbon_sortorder CHAR(1) DEFAULT 'N';");
      }
   }
}
