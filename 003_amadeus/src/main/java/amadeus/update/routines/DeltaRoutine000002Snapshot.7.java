package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;

/**
 * Update steps, one per dated change, that bring the database schema up to date by adding
 * missing columns, constraints, indexes and tables.
 */
@Deprecated()
public class DeltaRoutine000002Snapshot extends AbstractDeltaRoutine implements DeltaRoutine {

  /**
   * Each step checks for the column before adding it, so running the step again on an already
   * updated schema adds nothing. The foreign key is added only inside the same check as its
   * column, so it is created once, together with the column.
   */
  private void cd20111111(Organization organization, Connection connection) {
    if (!columnExists(connection, "Sites", "vat_level"))
      executeSql(connection, "ALTER TABLE Sites ADD COLUMN vat_level INTEGER DEFAULT 0;");
    if (!columnExists(connection, "Sites", "pricelevel_id")) {
      executeSql(connection, "ALTER TABLE Sites ADD COLUMN pricelevel_id INTEGER DEFAULT NULL;");
      // The key pairs pricelevel_id with organization_id, so a site can only point at a price
      // level of its own organization. A NULL pricelevel_id is not checked against PriceLevels.
      // Deleting the price level deletes the site through ON DELETE CASCADE.
      executeSql(connection, "ALTER TABLE Sites ADD CONSTRAINT FK_Sites_PriceLevels FOREIGN KEY (pricelevel_id, organization_id) REFERENCES PriceLevels (id, organization_id) ON DELETE CASCADE;");
    }
    if (!columnExists(connection, "Sites", "print_onhold"))
      executeSql(connection, "ALTER TABLE Sites ADD COLUMN print_onhold CHAR(1) DEFAULT 'N';");
    if (!columnExists(connection, "AmadeusSessions", "site_override_id")) {
      executeSql(connection, "ALTER TABLE AmadeusSessions ADD COLUMN site_override_id INTEGER DEFAULT NULL;");
      // Deleting the referenced site deletes the session row through ON DELETE CASCADE, not just
      // the override.
      executeSql(connection, "ALTER TABLE AmadeusSessions ADD CONSTRAINT FK_AmadeusSessions_Sites_override FOREIGN KEY (site_override_id, organization_id) REFERENCES Sites(id, organization_id) ON DELETE CASCADE;");
    }
  }

  /**
   * The table is emptied before the column is added because bookdate is NOT NULL with no default,
   * and existing rows would have no value for it. All rows are lost, but only on the run that adds
   * the column.
   */
  private void cd20111110(Organization organization, Connection connection) {
    if (!columnExists(connection, "TimeReportingEntries", "bookdate")) {
      executeSql(connection, "DELETE FROM TimeReportingEntries;");
      executeSql(connection, "ALTER TABLE TimeReportingEntries ADD COLUMN bookdate DATE NOT NULL;");
    }
    if (!columnExists(connection, "TimeReportingEntriesArchive", "bookdate")) {
      executeSql(connection, "DELETE FROM TimeReportingEntriesArchive;");
      executeSql(connection, "ALTER TABLE TimeReportingEntriesArchive ADD COLUMN bookdate DATE NOT NULL;");
    }
  }

  /**
   * Both tables are emptied here too, even though zcount has a default of 0. Keeping the DELETE
   * means every row already in the tables is removed when the column is first added.
   */
  private void cd20111118(Organization organization, Connection connection) {
    if (!columnExists(connection, "TimeReportingEntries", "zcount")) {
      executeSql(connection, "DELETE FROM TimeReportingEntries;");
      executeSql(connection, "ALTER TABLE TimeReportingEntries ADD COLUMN zcount INTEGER DEFAULT 0;");
    }
    if (!columnExists(connection, "TimeReportingEntriesArchive", "zcount")) {
      executeSql(connection, "DELETE FROM TimeReportingEntriesArchive;");
      executeSql(connection, "ALTER TABLE TimeReportingEntriesArchive ADD COLUMN zcount INTEGER DEFAULT 0;");
    }
  }

  /**
   * Unlike the other optional columns, fsp_id and account_id are NOT NULL with no default, and
   * this step does not empty FinanceExtendedInfo first.
   */
  private void cd20111109(Organization organization, Connection connection) {
    if (!columnExists(connection, "FinanceCategories", "cattype"))
      executeSql(connection, "ALTER TABLE FinanceCategories ADD COLUMN cattype VARCHAR(32) DEFAULT 'NONCASH';");
    if (!columnExists(connection, "FinanceCategories", "fixed_number"))
      executeSql(connection, "ALTER TABLE FinanceCategories ADD COLUMN fixed_number CHAR(1) DEFAULT 'N';");
    if (!columnExists(connection, "FinanceExtendedInfo", "fsp_id")) {
      executeSql(connection, "ALTER TABLE FinanceExtendedInfo ADD COLUMN fsp_id INTEGER NOT NULL;");
      // The referenced table name is written FinancialserviceProviders. Whether it matches the
      // FinancialServiceProviders table depends on how the database treats the case of table
      // names.
      executeSql(connection, "ALTER TABLE FinanceExtendedInfo ADD CONSTRAINT FK_FinanceExtendedInfo_FinancialServiceProviders FOREIGN KEY (fsp_id, organization_id) REFERENCES FinancialserviceProviders (id, organization_id) ON DELETE CASCADE;");
    }
    if (!columnExists(connection, "FinanceExtendedInfo", "account_id"))
      executeSql(connection, "ALTER TABLE FinanceExtendedInfo ADD COLUMN account_id VARCHAR(255) NOT NULL;");
    if (!columnExists(connection, "FinanceExtendedInfo", "balance_pre"))
      executeSql(connection, "ALTER TABLE FinanceExtendedInfo ADD COLUMN balance_pre BIGINT DEFAULT 0;");
    if (!columnExists(connection, "FinanceExtendedInfo", "balance_post"))
      executeSql(connection, "ALTER TABLE FinanceExtendedInfo ADD COLUMN balance_post BIGINT DEFAULT 0;");
    if (!columnExists(connection, "RebateRules", "label"))
      executeSql(connection, "ALTER TABLE RebateRules ADD COLUMN label VARCHAR(16) DEFAULT NULL;");
    if (!columnExists(connection, "RebateRules", "financetype_id")) {
      executeSql(connection, "ALTER TABLE RebateRules ADD COLUMN financetype_id INTEGER DEFAULT NULL;");
      // This key lists organization_id first, so the column order of the key must match that of
      // the referenced (organization_id, id) pair.
      executeSql(connection, "ALTER TABLE RebateRules ADD CONSTRAINT FK_RebateRules_FinanceTypes FOREIGN KEY (organization_id, financetype_id) REFERENCES FinanceTypes (organization_id, id) ON DELETE CASCADE;");
    }
    if (!columnExists(connection, "TableData", "financeextendedinfo_id")) {
      executeSql(connection, "ALTER TABLE TableData ADD COLUMN financeextendedinfo_id INTEGER DEFAULT NULL;");
      executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_FinanceExtendedInfo FOREIGN KEY (financeextendedinfo_id, organization_id) REFERENCES FinanceExtendedInfo(id, organization_id) ON DELETE CASCADE;");
    }
    if (!columnExists(connection, "TableDataArchive", "financeextendedinfo_id")) {
      executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN financeextendedinfo_id INTEGER DEFAULT NULL;");
      executeSql(connection, "ALTER TABLE TableDataArchive ADD CONSTRAINT FK_TableDataArchive_FinanceExtendedInfo FOREIGN KEY (financeextendedinfo_id, organization_id) REFERENCES FinanceExtendedInfo(id, organization_id) ON DELETE CASCADE;");
    }
    if (!columnExists(connection, "TableDataArchive", "rebate1_id"))
      executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN rebate1_id INTEGER DEFAULT NULL;");
    // The constraint has no existence check, so it is attempted on every run. The empty catch
    // swallows any failure, including the error raised when the constraint already exists. Rebate
    // rows referenced here have no ON DELETE action, so deleting a referenced rebate rule is
    // refused while an archive row still uses it.
    try {
      executeSql(connection, "ALTER TABLE TableDataArchive ADD CONSTRAINT FK_TableDataArchive_RebateRules1 FOREIGN KEY (organization_id, rebate1_id) REFERENCES RebateRules (organization_id, id);");
    } catch (Exception ex) {
    }
    if (!columnExists(connection, "TableDataArchive", "rebate2_id"))
      executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN rebate2_id INTEGER DEFAULT NULL;");
    // Same pattern as rebate1: every run tries the key and ignores any failure.
    try {
      executeSql(connection, "ALTER TABLE TableDataArchive ADD CONSTRAINT FK_TableDataArchive_RebateRules2 FOREIGN KEY (organization_id, rebate2_id) REFERENCES RebateRules (organization_id, id);");
    } catch (Exception ex) {
    }
    if (!columnExists(connection, "TableDataArchive", "rebate3_id"))
      executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN rebate3_id INTEGER DEFAULT NULL;");
    // Same pattern as rebate1: every run tries the key and ignores any failure.
    try {
      executeSql(connection, "ALTER TABLE TableDataArchive ADD CONSTRAINT FK_TableDataArchive_RebateRules3 FOREIGN KEY (organization_id, rebate3_id) REFERENCES RebateRules (organization_id, id);");
    } catch (Exception ex) {
    }
    if (!columnExists(connection, "TableHeaders", "billnumber"))
      executeSql(connection, "ALTER TABLE TableHeaders ADD COLUMN billnumber INTEGER DEFAULT NULL;");
    if (!columnExists(connection, "TableHeaderArchive", "billnumber"))
      executeSql(connection, "ALTER TABLE TableHeaderArchive ADD COLUMN billnumber INTEGER DEFAULT NULL;");
    if (!columnExists(connection, "Vats", "description1"))
      executeSql(connection, "ALTER TABLE Vats ADD COLUMN description1 VARCHAR(255) DEFAULT NULL;");
    if (!columnExists(connection, "Vats", "description2"))
      executeSql(connection, "ALTER TABLE Vats ADD COLUMN description2 VARCHAR(255) DEFAULT NULL;");
    if (!columnExists(connection, "Vats", "description3"))
      executeSql(connection, "ALTER TABLE Vats ADD COLUMN description3 VARCHAR(255) DEFAULT NULL;");
    if (!columnExists(connection, "Vats", "description4"))
      executeSql(connection, "ALTER TABLE Vats ADD COLUMN description4 VARCHAR(255) DEFAULT NULL;");
    if (!columnExists(connection, "Vats", "description5"))
      executeSql(connection, "ALTER TABLE Vats ADD COLUMN description5 VARCHAR(255) DEFAULT NULL;");
  }

  private void cd20111108(Organization organization, Connection connection) {
    if (!columnExists(connection, "FinanceTypes", "open_amount_allowed"))
      executeSql(connection, "ALTER TABLE FinanceTypes ADD COLUMN open_amount_allowed CHAR(1) DEFAULT 'N';\r\n");
    if (!columnExists(connection, "FinanceTypes", "negative_balance_allowed"))
      executeSql(connection, "ALTER TABLE FinanceTypes ADD COLUMN negative_balance_allowed CHAR(1) DEFAULT 'N';\r\n");
  }

  /**
   * An archive table without archive_id is dropped and rebuilt with archive_id as part of its key.
   * Its rows are discarded when this happens. The existence check spells the name
   * TimereportingEntriesArchive, so the drop only happens when that lookup matches the table
   * despite the difference in case.
   */
  private void cd20111031(Organization organization, Connection connection) {
    if (tableExists(connection, "TimereportingEntriesArchive") && !columnExists(connection, "TimeReportingEntriesArchive", "archive_id"))
      executeSql(connection, "DROP TABLE TimeReportingEntriesArchive;\r\n");

    // archive_id is the leading key column, so one original id can be archived many times. The
    // newly created table does not have the bookdate and zcount columns; later steps add them.
    if (!tableExists(connection, "TimeReportingEntriesArchive")) {
      StringBuffer script = new StringBuffer();
      // The script holds several statements separated by line breaks and is sent in one executeSql
      // call. If one statement fails, those before it may already have been applied.
      script.append("CREATE TABLE TimeReportingEntriesArchive ( archive_id BIGINT NOT NULL AUTO_INCREMENT, id BIGINT NOT NULL, organization_id INTEGER NOT NULL, version INTEGER DEFAULT 0, person_id INTEGER NOT NULL, start DATETIME NOT NULL, stop DATETIME DEFAULT NULL, service_end CHAR(1) DEFAULT 'N', PRIMARY KEY (archive_id, organization_id)) Engine=InnoDB;\r\n");
      script.append("ALTER TABLE TimeReportingEntriesArchive ADD CONSTRAINT FK_TimeReportingEntriesArchive_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE TimeReportingEntriesArchive ADD CONSTRAINT FK_TimeReportingEntriesArchive_NaturalPersons FOREIGN KEY (person_id, organization_id) REFERENCES NaturalPersons (id, organization_id) ON DELETE CASCADE;\r\n");
      executeSql(connection, script.toString());
    }
  }

  /**
   * The index has no existence check. Every run tries to create it, and the empty catch hides both
   * the duplicate-index error and any other failure.
   */
  private void cd20111020(Organization organization, Connection connection) {
    try {
      executeSql(connection, "ALTER TABLE TableHeaders ADD INDEX IDX_TableHeaders_tablenumber (organization_id, table_number, floatingguestchecknumber_id, document);");
    } catch (Exception ex) {
    }
  }

  private void cd20111019(Organization organization, Connection connection) {
    if (!columnExists(connection, "Documents", "financetype_id")) {
      executeSql(connection, "ALTER TABLE Documents ADD COLUMN financetype_id INTEGER DEFAULT NULL;");
      executeSql(connection, "ALTER TABLE Documents ADD CONSTRAINT FK_Documents_FinanceTypes FOREIGN KEY (financetype_id, organization_id) REFERENCES FinanceTypes (id, organization_id) ON DELETE CASCADE;");
    }
  }

  /**
   * The old numbering table is dropped without copying its rows into the new one.
   */
  private void cd20111017(Organization organization, Connection connection) {
    if (tableExists(connection, "SystemDocumentNumbers"))
      executeSql(connection, "DROP TABLE SystemDocumentNumbers;");
    if (!tableExists(connection, "DocumentRunningNumbers")) {
      StringBuffer script = new StringBuffer();
      // The primary key includes businessdate and zcount, so running numbers are kept apart per
      // business day and per zcount. The unique key blocks the same running_number being used
      // twice for one document in the same day and zcount.
      script.append("CREATE TABLE DocumentRunningNumbers ( system_number BIGINT NOT NULL AUTO_INCREMENT, organization_id INTEGER NOT NULL, businessdate DATE NOT NULL, zcount INTEGER DEFAULT 0, document_id INTEGER DEFAULT NULL, running_number BIGINT NOT NULL, slipdate DATETIME DEFAULT NULL, waiter_id INTEGER NOT NULL, waiterteam_id INTEGER DEFAULT NULL, waiterperson_id INTEGER NOT NULL, masterwaiter_id INTEGER DEFAULT NULL, masterwaiterperson_id INTEGER DEFAULT NULL, UNIQUE DocumentRunningNumbers (organization_id, document_id, running_number, businessdate, zcount), PRIMARY KEY (system_number, organization_id, businessdate, zcount)) Engine=InnoDB;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbers ADD CONSTRAINT FK_DocumentRunningNumbers_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbers ADD CONSTRAINT FK_DocumentRunningNumbers_Documents FOREIGN KEY (document_id, organization_id) REFERENCES Documents (id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbers ADD CONSTRAINT FK_DocumentRunningNumbers_Waiters_waiter FOREIGN KEY (waiter_id, organization_id) REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbers ADD CONSTRAINT FK_DocumentRunningNumbers_WaiterTeams FOREIGN KEY (waiterteam_id, organization_id) REFERENCES WaiterTeams (id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbers ADD CONSTRAINT FK_DocumentRunningNumbers_Waiters_masterwaiter FOREIGN KEY (masterwaiter_id, organization_id) REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbers ADD CONSTRAINT FK_DocumentRunningNumbers_NaturalPersons_waiter FOREIGN KEY (waiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbers ADD CONSTRAINT FK_DocumentRunningNumbers_NaturalPersons_masterwaiter FOREIGN KEY (masterwaiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) ON DELETE CASCADE;\r\n");
      executeSql(connection, script.toString());
    }
    if (!tableExists(connection, "DocumentRunningNumbersArchive")) {
      StringBuffer script = new StringBuffer();
      // This archive copy names its unique key DocumentRunningNumbers, the same name used in the
      // live table. All its foreign keys carry the Archive prefix, so they do not clash with the
      // constraint names of the live table.
      script.append("CREATE TABLE DocumentRunningNumbersArchive ( system_number BIGINT NOT NULL AUTO_INCREMENT, organization_id INTEGER NOT NULL, businessdate DATE NOT NULL, zcount INTEGER DEFAULT 0, document_id INTEGER DEFAULT NULL, running_number BIGINT NOT NULL, slipdate DATETIME DEFAULT NULL, waiter_id INTEGER NOT NULL, waiterteam_id INTEGER DEFAULT NULL, waiterperson_id INTEGER NOT NULL, masterwaiter_id INTEGER DEFAULT NULL, masterwaiterperson_id INTEGER DEFAULT NULL, UNIQUE DocumentRunningNumbers (organization_id, document_id, running_number, businessdate, zcount), PRIMARY KEY (system_number, organization_id, businessdate, zcount)) Engine=InnoDB;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbersArchive ADD CONSTRAINT FK_DocumentRunningNumbersArchive_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbersArchive ADD CONSTRAINT FK_DocumentRunningNumbersArchive_Documents FOREIGN KEY (document_id, organization_id) REFERENCES Documents (id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbersArchive ADD CONSTRAINT FK_DocumentRunningNumbersArchive_Waiters_waiter FOREIGN KEY (waiter_id, organization_id) REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbersArchive ADD CONSTRAINT FK_DocumentRunningNumbersArchive_WaiterTeams FOREIGN KEY (waiterteam_id, organization_id) REFERENCES WaiterTeams (id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbersArchive ADD CONSTRAINT FK_DocumentRunningNumbersArchive_Waiters_masterwaiter FOREIGN KEY (masterwaiter_id, organization_id) REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbersArchive ADD CONSTRAINT FK_DocumentRunningNumbersArchive_NaturalPersons_waiter FOREIGN KEY (waiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE DocumentRunningNumbersArchive ADD CONSTRAINT FK_DocumentRunningNumbersArchive_NaturalPersons_masterwaiter FOREIGN KEY (masterwaiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) ON DELETE CASCADE;\r\n");
      executeSql(connection, script.toString());
    }
  }

  /**
   * Failures are ignored, so a run where the index already exists goes on to the next step. The
   * index name is written IDX_PushMssages and must be used with that spelling to find or drop it.
   */
  private void cd20111011(Organization organization, Connection connection) {
    try {
      executeSql(connection, "ALTER TABLE PushMessages ADD INDEX IDX_PushMssages_globalacf_datetime (global_acf, pushdatetime);");
    } catch (Exception ex) {
    }
  }

  private void cd20110919(Organization organization, Connection connection) {
    if (!columnExists(connection, "FinanceTypes", "default_vdoc_id")) {
      executeSql(connection, "ALTER TABLE FinanceTypes ADD COLUMN default_vdoc_id INTEGER DEFAULT NULL;");
      // Deleting the virtual document referenced as a default also deletes the finance type, not
      // just its default_vdoc_id.
      executeSql(connection, "ALTER TABLE FinanceTypes ADD CONSTRAINT FK_FinanceTypes_VirtualDocuments FOREIGN KEY (default_vdoc_id, organization_id) REFERENCES VirtualDocuments (id, organization_id) ON DELETE CASCADE;");
    }
  }

}
