package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Schema and data changes applied per organization. Each step checks the current state first
 * (column, table or row exists) or tolerates failure, so running the routine again on a partly
 * updated database adds nothing twice.
 */
@Deprecated
public class DeltaRoutine000002Snapshot extends AbstractDeltaRoutine implements DeltaRoutine {

	/**
	 * Änderungen in der Datenbank ab 28.03.2012 durchführen.
	 *
	 * @param organization Organisation
	 * @param connection   Datenbankverbindung
	 */
	private void cd20120328(Organization organization, Connection connection) {
		// The catch below covers the whole block. A failure is swallowed and the lookups that
		// follow still run.
		Statement statement = null;
		try {
			statement = connection.createStatement();

			// Moves the 'Zwischensumme' finance type from 99 to 26 in both id and number. The row
			// must match on id, number, name and organization, so a row already at 26 or renamed
			// by hand is left alone.
			executeSql(connection,
					"UPDATE FinanceTypes SET id = 26, number = 26 WHERE id = 99 AND number = 99 AND name = 'Zwischensumme' AND organization_id = " + organization.getId() + ";\r\n");

			// explizite Nummer bekommen
			executeSql(connection,
					"UPDATE FinanceTypes SET number = 26 WHERE id = 99 AND number = 99 AND name = 'Zwischensumme' AND organization_id = " + organization.getId() + ";\r\n");
		} catch (SQLException ignored) {
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignored2) {
				}
			}
		}

		// Each lookup has its own try block. An SQLException in one leaves the other finance types
		// to be checked and inserted.
		try {
			statement = connection.createStatement();

			ResultSet result = null;
			try {
				// Each lookup goes by number within the organization, not by id. A type the
				// organization already has under number 22 counts as present, whatever its id or
				// name.
				result = statement.executeQuery("SELECT id FROM FinanceTypes WHERE number=22 AND organization_id = " + organization.getId() + ";");
				// first() is false only on an empty result, so the row is inserted only when no
				// row with this number exists. That makes the step repeatable. id and number are
				// both set to the same value, 22.
				if (!result.first())
					executeSql(connection,
							"INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
									"VALUES (22, " + organization.getId() + ", 22, 'Tischübergabe', 99, -1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
			} finally {
				// The result set is closed before the outer finally closes its statement. result
				// stays null if executeQuery throws.
				if (result != null)
					result.close();
			}
		} catch (SQLException ignored) {
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignored2) {
				}
			}
		}

		try {
			statement = connection.createStatement();

			ResultSet result = null;
			try {
				result = statement.executeQuery("SELECT id FROM FinanceTypes WHERE number=23 AND organization_id = " + organization.getId() + ";");
				if (!result.first())
					executeSql(connection,
							"INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
							"VALUES (23, " + organization.getId() + ", 23, 'Tischübernahme', 99, 1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
			} finally {
				if (result != null)
					result.close();
			}
		} catch (SQLException ignored) {
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignored2) {
				}
			}
		}

		try {
			statement = connection.createStatement();

			ResultSet result = null;
			try {
				result = statement.executeQuery("SELECT id FROM FinanceTypes WHERE number=24 AND organization_id = " + organization.getId() + ";");
				if (!result.first())
					executeSql(connection,
							"INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
									"VALUES (24, " + organization.getId() + ", 24, 'Übergabe', 99, -1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
			} finally {
				if (result != null)
					result.close();
			}
		} catch (SQLException ignored) {
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignored2) {
				}
			}
		}

		try {
			statement = connection.createStatement();

			ResultSet result = null;
			try {
				result = statement.executeQuery("SELECT id FROM FinanceTypes WHERE number=25 AND organization_id = " + organization.getId() + ";");
				if (!result.first())
					executeSql(connection,
							"INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
									"VALUES (25, " + organization.getId() + ", 25, 'Übernahme', 99, 1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
			} finally {
				if (result != null)
					result.close();
			}
		} catch (SQLException ignored) {
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignored2) {
				}
			}
		}

		try {
			statement = connection.createStatement();

			ResultSet result = null;
			try {
				// Unlike 22 to 25, which use category 99, 'Waren-Retoure' (12) and
				// 'Rundungsdifferenz' (2) are inserted with category 1.
				result = statement.executeQuery("SELECT id FROM FinanceTypes WHERE number=12 AND organization_id = " + organization.getId() + ";");
				if (!result.first())
					executeSql(connection,
							"INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
									"VALUES (12, " + organization.getId() + ", 12, 'Waren-Retoure', 1, -1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
			} finally {
				if (result != null)
					result.close();
			}
		} catch (SQLException ignored) {
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignored2) {
				}
			}
		}

		try {
			statement = connection.createStatement();

			ResultSet result = null;
			try {
				// 'Rundungsdifferenz' gets clearing_factor +1 and 'Waren-Retoure' gets -1.
				// clearing_relative and clearing_absolute are the same for all six inserts.
				result = statement.executeQuery("SELECT id FROM FinanceTypes WHERE number=2 AND organization_id = " + organization.getId() + ";");
				if (!result.first())
					executeSql(connection,
							"INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
									"VALUES (2, " + organization.getId() + ", 2, 'Rundungsdifferenz', 1, 1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
			} finally {
				if (result != null)
					result.close();
			}
		} catch (SQLException ignored) {
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignored2) {
				}
			}
		}
	}

	/**
	 * Änderungen in der Datenbank ab 28.02.2012 durchführen.
	 *
	 * @param organization Organisation
	 * @param connection   Datenbankverbindung
	 */
	private void cd20120228(Organization organization, Connection connection) {
		// Adding a unique key fails if a key of that name already exists, or if duplicate (name,
		// organization_id) pairs are present. Either failure is ignored and the routine goes on.
		try {
			 executeSql(connection, "ALTER TABLE VirtualDocuments ADD UNIQUE UQ_VirtualDocuments_name(name, organization_id);");
		} catch (Exception ignored) { }

		try {
			// Independent of the name key above. Failure of one does not stop the other from being
			// tried.
			executeSql(connection, "ALTER TABLE VirtualDocuments ADD UNIQUE UQ_VirtualDocuments_number(number, organization_id);");
		} catch (Exception ignored) { }
	}

	/**
	 * Änderungen in der Datenbank ab 16.02.2012 durchführen.
	 *
	 * @param organization Organisation
	 * @param connection   Datenbankverbindung
	 */
	private void cd20120216(Organization organization, Connection connection) {
		// Existing rows get -1 through the column default.
		if (!columnExists(connection, "Waiters", "drawer")) {
			executeSql(connection, "ALTER TABLE Waiters ADD COLUMN drawer INTEGER DEFAULT -1;");
		}

		if (!columnExists(connection, "Documents", "drawer")) {
			executeSql(connection, "ALTER TABLE Documents ADD COLUMN drawer INTEGER DEFAULT -1;");
		}
	}

	/**
	 * Änderungen in der Datenbank ab 03.02.2012 durchführen.
	 *
	 * @param organization Organisation
	 * @param connection   Datenbankverbindung
	 */
	private void cd20120203(Organization organization, Connection connection) {
		// The column and its foreign key are added together only when the column is missing. If
		// the constraint fails after the column exists, a later run will not retry it.
		if (!columnExists(connection, "AmadeusSessions", "tableheaderarchive_id")) {
			executeSql(connection, "ALTER TABLE AmadeusSessions ADD COLUMN tableheaderarchive_id BIGINT DEFAULT NULL;");
			// Composite key with organization_id, so an archive reference can only point into the
			// same organization. TableHeaderArchives must already have (tableheaderarchive_id,
			// organization_id) indexed.
			executeSql(connection, "ALTER TABLE AmadeusSessions ADD CONSTRAINT FK_AmadeusSessions_TableHeaderArchive FOREIGN KEY (tableheaderarchive_id, organization_id) REFERENCES TableHeaderArchives(tableheaderarchive_id, organization_id);");

		}
	}

	/**
	 * Änderungen in der Datenbank ab 11.01.2012 durchführen.
	 *
	 * @param organization Organisation
	 * @param connection   Datenbankverbindung
	 */
	private void cd20120111(Organization organization, Connection connection) {
		// The table is created before its constraints are added. The whole block is skipped once
		// the table exists, so later changes to its columns need their own step.
		if (!tableExists(connection, "CloseBusinessLog")) {
			executeSql(connection,
					"CREATE TABLE CloseBusinessLog (" +
							"id INTEGER NOT NULL AUTO_INCREMENT, " +
							"version INTEGER DEFAULT 0, " +
							"organization_id INTEGER NOT NULL, " +
							"waiter_id INTEGER NOT NULL, " +
							"waiterperson_id INTEGER NOT NULL, " +
							"masterwaiter_id INTEGER DEFAULT NULL, " +
							"masterwaiterperson_id INTEGER DEFAULT NULL, " +
							"executiondate DATETIME NOT NULL, " +
							"original_date DATE NOT NULL, " +
							"new_date DATE NOT NULL, " +
							"new_zcount INTEGER NOT NULL, " +
							"closetables CHAR(1) DEFAULT 'Y', " +
							"KEY (organization_id), " +
							"PRIMARY KEY (id, organization_id)) Engine=InnoDB;");

			// Deleting an organization cascades to its log entries.
			executeSql(connection, "ALTER TABLE CloseBusinessLog ADD CONSTRAINT FK_CloseBusinessLog_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;");
			executeSql(connection, "ALTER TABLE CloseBusinessLog ADD CONSTRAINT FK_CloseBusinessLog_NaturalPersons FOREIGN KEY (waiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) ON DELETE CASCADE;");
			// masterwaiter columns may be NULL, and a NULL in either key column exempts the row
			// from this check.
			executeSql(connection, "ALTER TABLE CloseBusinessLog ADD CONSTRAINT FK_CloseBusinessLog_NaturalPersons_2 FOREIGN KEY (masterwaiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) ON DELETE CASCADE;");
			executeSql(connection, "ALTER TABLE CloseBusinessLog ADD CONSTRAINT FK_CloseBusinessLog_Waiters FOREIGN KEY (waiter_id, organization_id) REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;");
			executeSql(connection, "ALTER TABLE CloseBusinessLog ADD CONSTRAINT FK_CloseBusinessLog_Waiters_2 FOREIGN KEY (masterwaiter_id, organization_id) REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;");
		}
	}

	/**
	 * Änderungen in der Datenbank ab 09.01.2012 durchführen.
	 *
	 * @param organization Organisation
	 * @param connection   Datenbankverbindung
	 */
	private void cd20120109(Organization organization, Connection connection) {
		// Terminal mit übergeordnetem Terminal verknüpfen
		if (!columnExists(connection, "Terminals", "parent_id")) {
			// The column must exist before the self-referencing key can be added. The cascade
			// deletes child terminals along with their parent.
			executeSql(connection, "ALTER TABLE Terminals ADD COLUMN parent_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE Terminals ADD CONSTRAINT FK_Terminals_Terminals_2 FOREIGN KEY (parent_id, organization_id) REFERENCES Terminals(id, organization_id) ON DELETE CASCADE;");
		}

		// Den Monitoring-Modus ans Terminal schreiben
		if (!columnExists(connection, "Terminals", "monitoring_mode")) {
			executeSql(connection, "ALTER TABLE Terminals ADD COLUMN monitoring_mode VARCHAR(32) DEFAULT NULL;");
		}

		// Alte Terminal-Referenz der Dokumente löschen
		if (columnExists(connection, "Documents", "monitor_id")) {
			// The foreign key has to be dropped before the column it uses. MySQL refuses to drop a
			// column that is still part of a constraint.
			executeSql(connection, "ALTER TABLE Documents DROP FOREIGN KEY FK_Documents_Terminals;");
			executeSql(connection, "ALTER TABLE Documents DROP COLUMN monitor_id;");
		}

		// Terminal-Referenzen für den Master hinzufügen
		if (!columnExists(connection, "Documents", "monitor_master_id")) {
			// Replaces the single monitor_id removed above with separate master and slave
			// references.
			executeSql(connection, "ALTER TABLE Documents ADD COLUMN monitor_master_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE Documents ADD CONSTRAINT FK_Documents_Terminals_1 FOREIGN KEY (monitor_master_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		// Terminal-Referenzen für den Slave hinzufügen
		if (!columnExists(connection, "Documents", "monitor_slave_id")) {
			executeSql(connection, "ALTER TABLE Documents ADD COLUMN monitor_slave_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE Documents ADD CONSTRAINT FK_Documents_Terminals_2 FOREIGN KEY (monitor_slave_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		// Zeitangabe für Verkaufsartikelpreise
		if (!columnExists(connection, "SalesArticlePrices", "controlling_time")) {
			executeSql(connection, "ALTER TABLE SalesArticlePrices ADD COLUMN controlling_time INTEGER DEFAULT 0;");
		}

		// Alte Terminal-Referenz der Tischdaten löschen
		if (columnExists(connection, "TableData", "monitor_id")) {
			// Same order as for Documents: drop the constraint first, then the column.
			executeSql(connection, "ALTER TABLE TableData DROP FOREIGN KEY FK_TableData_Terminals;");
			executeSql(connection, "ALTER TABLE TableData DROP COLUMN monitor_id;");
		}

		// Terminal-Referenzen für Bon 1
		if (!columnExists(connection, "TableData", "monitor_bon1master_id")) {
			// Bons 1 to 5 each get a master and a slave column. Each pair follows the same
			// pattern, and the constraint name ends in the bon number plus m or s so the names
			// stay distinct.
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon1master_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_1m FOREIGN KEY (monitor_bon1master_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		if (!columnExists(connection, "TableData", "monitor_bon1slave_id")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon1slave_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_1s FOREIGN KEY (monitor_bon1slave_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		// Terminal-Referenzen für Bon 2
		if (!columnExists(connection, "TableData", "monitor_bon2master_id")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon2master_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_2m FOREIGN KEY (monitor_bon2master_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		if (!columnExists(connection, "TableData", "monitor_bon2slave_id")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon2slave_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_2s FOREIGN KEY (monitor_bon2slave_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		// Terminal-Referenzen für Bon 3
		if (!columnExists(connection, "TableData", "monitor_bon3master_id")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon3master_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_3m FOREIGN KEY (monitor_bon3master_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		if (!columnExists(connection, "TableData", "monitor_bon3slave_id")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon3slave_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_3s FOREIGN KEY (monitor_bon3slave_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		// Terminal-Referenzen für Bon 4
		if (!columnExists(connection, "TableData", "monitor_bon4master_id")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon4master_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_4m FOREIGN KEY (monitor_bon4master_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		if (!columnExists(connection, "TableData", "monitor_bon4slave_id")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon4slave_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_4s FOREIGN KEY (monitor_bon4slave_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		// Terminal-Referenzen für Bon 5
		if (!columnExists(connection, "TableData", "monitor_bon5master_id")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon5master_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_5m FOREIGN KEY (monitor_bon5master_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		if (!columnExists(connection, "TableData", "monitor_bon5slave_id")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitor_bon5slave_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_5s FOREIGN KEY (monitor_bon5slave_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		// TableData um Ursprungsterminal für den Status erweitern
		if (!columnExists(connection, "TableData", "monitoringstate_source")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN monitoringstate_source INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE TableData ADD CONSTRAINT FK_TableData_Terminals_monitor_src FOREIGN KEY (monitoringstate_source, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
		}

		// Created after TableData already exists. tabledata_id references TableData by id alone,
		// while source_id is checked together with organization_id.
		if (!tableExists(connection, "MonitoringState")) {
			executeSql(connection,
					"CREATE TABLE MonitoringState ( " +
							"id BIGINT NOT NULL AUTO_INCREMENT, " +
							"organization_id INTEGER NOT NULL, " +
							"version INTEGER DEFAULT 0, " +
							"source_id INTEGER NOT NULL, " +
							"statedatetime DATETIME NOT NULL, " +
							"state VARCHAR(32) DEFAULT NULL, " +
							"tabledata_id BIGINT NOT NULL, " +
							"UNIQUE UQ_MonitoringState_orgId (id, organization_id), " +
							"PRIMARY KEY (id) ) Engine=InnoDB;");

			executeSql(connection, "ALTER TABLE MonitoringState ADD CONSTRAINT FK_MonitoringState_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;");
			executeSql(connection, "ALTER TABLE MonitoringState ADD CONSTRAINT FK_MonitoringState_Terminal FOREIGN KEY (source_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
			executeSql(connection, "ALTER TABLE MonitoringState ADD CONSTRAINT FK_MonitoringState_TableData FOREIGN KEY (tabledata_id) REFERENCES TableData (id) ON DELETE CASCADE;");
		}

		// The archive row references the archived table data through the three-column key (id,
		// tableheaderarchive_id, organization_id). TableDataArchive must have that key indexed
		// before this constraint can be added.
		if (!tableExists(connection, "MonitoringStateArchive")) {
			executeSql(connection,
					"CREATE TABLE MonitoringStateArchive (" +
							"id BIGINT NOT NULL AUTO_INCREMENT, " +
							"organization_id INTEGER NOT NULL, " +
							"version INTEGER DEFAULT 0, " +
							"source_id INTEGER NOT NULL, " +
							"statedatetime DATETIME NOT NULL, " +
							"state VARCHAR(32) DEFAULT NULL, " +
							"tabledataarchive_id BIGINT NOT NULL, " +
							"tableheaderarchive_id BIGINT NOT NULL, " +
							"UNIQUE UQ_MonitoringState_orgId (id, organization_id), " +
							"PRIMARY KEY (id)) Engine=InnoDB;");

			executeSql(connection, "ALTER TABLE MonitoringStateArchive ADD CONSTRAINT FK_MonitoringStateArchive_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;");
			executeSql(connection, "ALTER TABLE MonitoringStateArchive ADD CONSTRAINT FK_MonitoringStateArchive_Terminal FOREIGN KEY (source_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
			executeSql(connection, "ALTER TABLE MonitoringStateArchive ADD CONSTRAINT FK_MonitoringStateArchive_TableDataArchive FOREIGN KEY (tabledataarchive_id, tableheaderarchive_id, organization_id) REFERENCES TableDataArchive (id, tableheaderarchive_id, organization_id) ON DELETE CASCADE;");
		}
	}

}
