package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Singleton delta routine for schema version 01.04.01; every step is guarded by an existence check
 * or a lookup, so running it again on an already updated database adds nothing twice.
 */
public class DeltaRoutine010401 extends AbstractDeltaRoutine implements DeltaRoutine {

    private static DeltaRoutine instance = new DeltaRoutine010401();

    private DeltaRoutine010401() {
    }

    public static DeltaRoutine getInstance() {
        return instance;
    }

    @Override
    public String getVersion() {
        return "01.04.01";
    }

    @Override
    protected void doUpdateAmadeus(Connection conn) {
        // Keine Änderungen
    }

    /**
     * Steps run in this order for each organization; each one checks for itself whether its work
     * is already done, so a rerun after a partial failure picks up the remaining steps.
     */
    @Override
    protected void doUpdate(Organization organization, Connection conn) {
        // Spalte für Message-ID für neue Push-Messages einführen
		sg20161010(organization, conn);

		// Einführung Artikelnummern 1 und 2
		sg20161310(organization, conn);

	    // vat4sum in TableHeaders
	    max20161711(organization, conn);

	    // vat5sum in TableHeaders
	    max20161711_2(organization, conn);

	    // vat4sum in TableHeaderArchive
		max20161711_3(organization, conn);

	    // vat5sum in TableHeaderArchive
		max20161711_4(organization, conn);

	    // cover_charge in TableHeaders und TableHeaderArchive
        sg20161117(organization, conn);

	    // Mindestverzehr Finanztyp
	    sg20161121(organization, conn);

	    // Änderung Rechnungslayout
	    sg20161125(organization, conn);

	    // RKSV Modul
	    // neues Feld rksvdata um MetaArray für RKSV zu speichern
	    me20161128(organization, conn);

	    // Terminal 0 ("Keine Zuordnung") hat wie die Terminals des Cockpits den Alias 0
	    terminalAlias(organization, conn);
    }

	/**
	 * Terminals.alias_id defaults to 0, as DatabaseSchemaCreator's terminal 0 relies on; the
	 * terminals and sessions stored without an alias get the alias 0, those of every organization
	 * of the schema, as the others sharing it find the default set after the first.
	 */
	private void terminalAlias(Organization organization, Connection conn) {
		if (!"0".equals(getColumnDefaultValue(conn, "Terminals", "alias_id"))) {
			executeSql(conn, "ALTER TABLE Terminals MODIFY COLUMN alias_id INTEGER DEFAULT 0;");
			try (PreparedStatement terminals = conn.prepareStatement("UPDATE Terminals SET alias_id = ? WHERE alias_id IS NULL");
					PreparedStatement sessions = conn.prepareStatement("UPDATE AmadeusSessions SET terminalalias_id = ? WHERE terminalalias_id IS NULL")) {
				for (PreparedStatement update : new PreparedStatement[] { terminals, sessions }) {
					update.setInt(1, 0);
					update.executeUpdate();
				}
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Untersummenblöcke und Detailblock in Rechnungen aktualisieren
	 */
	private void sg20161125(Organization organization, Connection conn) {

		// Both calls replace the summary and bill detail sections of this organization through
		// SectionDeltaRoutineUpdate.
		SectionDeltaRoutineUpdate.getInstance().updateSummurySection(organization.getId(), conn);
        SectionDeltaRoutineUpdate.getInstance().billDetailBlockSection(organization.getId(), conn);
	}

	/**
	 * Spalte für Message-ID für neue Push-Messages einführen
	 */
	private void sg20161010(Organization organization, Connection conn) {
		if ( !columnExists(conn, "PushMessages", "message_id") ) {
			executeSql(conn, "ALTER TABLE  PushMessages ADD COLUMN message_id VARCHAR(32) DEFAULT 0;");
		}
	}

	/**
	 * Artikelnummern 1 und 2 in SalesArticles einführen, jeweils eindeutig je Organisation
	 */
	private void sg20161310(Organization organization, Connection conn) {
		// The unique index is created only together with its column; if the column exists but the
		// index does not, a rerun will not add the index.
		if ( !columnExists(conn, "SalesArticles", "number1") ) {
			executeSql(conn, "ALTER TABLE  SalesArticles ADD COLUMN number1 VARCHAR(64) DEFAULT NULL AFTER number;");
			// Uniqueness is per organization; rows where number1 is NULL do not collide, so
			// existing articles stay valid after the column is added.
			executeSql(conn, "ALTER TABLE SalesArticles ADD UNIQUE UQ_SalesArticles_number1(organization_id, number1);");
		}
		if ( !columnExists(conn, "SalesArticles", "number2") ) {
			executeSql(conn, "ALTER TABLE  SalesArticles ADD COLUMN number2 VARCHAR(64) DEFAULT NULL AFTER number1;");
			executeSql(conn, "ALTER TABLE SalesArticles ADD UNIQUE UQ_SalesArticles_number2(organization_id, number2);");
		}
	}

	/**
	 * Spalte vat4sum in TableHeaders einführen
	 */
	private void max20161711(Organization organization, Connection conn) {
		if ( !columnExists(conn, "TableHeaders", "vat4sum") ) {
			executeSql(conn, "ALTER TABLE  TableHeaders ADD COLUMN vat4sum BIGINT(20) DEFAULT 0;");
		}
	}

	/**
	 * Spalte vat5sum in TableHeaders einführen
	 */
	private void max20161711_2(Organization organization, Connection conn) {
		if ( !columnExists(conn, "TableHeaders", "vat5sum") ) {
			executeSql(conn, "ALTER TABLE  TableHeaders ADD COLUMN vat5sum BIGINT(20) DEFAULT 0;");
		}
	}

	/**
	 * Spalte vat4sum in TableHeaderArchive einführen
	 */
	private void max20161711_3(Organization organization, Connection conn) {
		if ( !columnExists(conn, "TableHeaderArchive", "vat4sum") ) {
			executeSql(conn, "ALTER TABLE  TableHeaderArchive ADD COLUMN vat4sum BIGINT(20) DEFAULT 0;");
		}
	}

	/**
	 * Spalte cover_charge in TableHeaders und TableHeaderArchive einführen
	 */
	private void sg20161117(Organization organization, Connection conn) {
		if ( !columnExists(conn, "TableHeaders", "cover_charge") ) {
			executeSql(conn, "ALTER TABLE  TableHeaders ADD COLUMN cover_charge BIGINT(20) DEFAULT 0;");
		}
		if ( !columnExists(conn, "TableHeaderArchive", "cover_charge") ) {
			executeSql(conn, "ALTER TABLE  TableHeaderArchive ADD COLUMN cover_charge BIGINT(20) DEFAULT 0;");
		}
	}

	/**
	 * Spalte vat5sum in TableHeaderArchive einführen
	 */
	private void max20161711_4(Organization organization, Connection conn) {
		if ( !columnExists(conn, "TableHeaderArchive", "vat5sum") ) {
			executeSql(conn, "ALTER TABLE  TableHeaderArchive ADD COLUMN vat5sum BIGINT(20) DEFAULT 0;");
		}
	}

	/**
	 * Finanztyp 14 "Mindestverzehr" anlegen, falls nicht vorhanden
	 */
	private void sg20161121(Organization organization, Connection conn) {
		// The insert runs only when this organization has no finance type with number 14; the
		// fixed id 14 in the insert can still clash with a row of another organization if id is
		// unique across the table.
		if ( executeJdbcQueryArray(conn, "SELECT id FROM FinanceTypes WHERE number=14 AND organization_id=" + organization.getId() + ";").isEmpty() ) {
			executeSql(conn,
					"INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed)" +
							" VALUES (14, " + organization.getId() + ", 14, 'Mindestverzehr', 1, -1, 100000000, 0, 'Y', 'N', 'N', 'N');\r\n");
		}

	}

	/**
	 * RKSV Modul
	 * neues Feld rksvdata um MetaArray für RKSV zu speichern
	 */
	private void me20161128(Organization organization, Connection conn) {
		// neue Spalte in TableHeaders
		if ( !columnExists(conn, "tableheaders", "rksvdata") ) {
			executeSql(conn, "ALTER TABLE TableHeaders ADD COLUMN rksvdata LONGTEXT;");
		}
		if ( !columnExists(conn, "TableHeaderArchive", "rksvdata") ) {
			executeSql(conn, "ALTER TABLE TableHeaderArchive ADD COLUMN rksvdata LONGTEXT;");
		}

		// neue Spalte in TableHeaders
		if ( !columnExists(conn, "tableheaders", "rksvsum") ) {
			executeSql(conn, "ALTER TABLE TableHeaders ADD COLUMN rksvsum BIGINT DEFAULT 0;");
		}
		if ( !columnExists(conn, "TableHeaderArchive", "rksvsum") ) {
			executeSql(conn, "ALTER TABLE TableHeaderArchive ADD COLUMN rksvsum BIGINT DEFAULT 0;");
		}

		// neue Spalte in TableHeaders
		if ( !columnExists(conn, "tableheaders", "rksvbillnumber") ) {
			executeSql(conn, "ALTER TABLE TableHeaders ADD COLUMN rksvbillnumber BIGINT DEFAULT 0;");
		}
		if ( !columnExists(conn, "TableHeaderArchive", "rksvbillnumber") ) {
			executeSql(conn, "ALTER TABLE TableHeaderArchive ADD COLUMN rksvbillnumber BIGINT DEFAULT 0;");
		}

		// Masterdaten Parameter für RKSV
		String sql = "";
		// One Statement serves all five lookups; each ResultSet is closed in its own finally
		// before the next query reuses the statement.
		Statement stmt = null;
		ResultSet resultSet = null;
		try {
			// Parameter für Aktiv/Inaktiv
			stmt = conn.createStatement();
			try {
				sql = "SELECT id FROM amadeus.MasterDataParameters WHERE name='RKSV active' AND organization_id=" + organization.getId() + ";";
				resultSet = stmt.executeQuery(sql);
				// first() is false on an empty result, so the parameter row is inserted only when
				// no row with this name exists for the organization.
				if ( !resultSet.first() ) {
					// Fixed ids 60, 61 and 62 with numbers 120, 122 and 124 are written exactly as
					// they stand; the feature starts with the value 'false'.
					sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) VALUES(60, 0," + organization.getId() + " , 'Y', 120, 'RKSV active', NULL, NULL, 'false');";
					executeSql(conn, sql);
				}
			} finally {
				if ( resultSet != null ) resultSet.close();
			}

			// Parameter für AES-Key Passwort
			try {
				sql = "SELECT id FROM amadeus.MasterDataParameters WHERE name='RKSV aes' AND organization_id=" + organization.getId() + ";";
				resultSet = stmt.executeQuery(sql);
				if ( !resultSet.first() ) {
					sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) VALUES(61, 0," + organization.getId() + " , 'Y', 122, 'RKSV aes', NULL, NULL, '<RKSV_AES_KEY>');";
					executeSql(conn, sql);
				}
			} finally {
				if ( resultSet != null ) resultSet.close();
			}

			// Parameter für Smartcard-Kennung
			try {
				sql = "SELECT id FROM amadeus.MasterDataParameters WHERE name='RKSV smartcards' AND organization_id=" + organization.getId() + ";";
				resultSet = stmt.executeQuery(sql);
				if ( !resultSet.first() ) {
					sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) VALUES(62, 0," + organization.getId() + " , 'Y', 124, 'RKSV smartcards', NULL, NULL, '14d66fe3');";
					executeSql(conn, sql);
				}
			} finally {
				if ( resultSet != null ) resultSet.close();
			}

			// neues Template für die bill print
			try {
				// The LIKE marker shows that the template already contains the rksvdata field;
				// without it the whole fields value of section 30 is overwritten.
				sql = "SELECT id, fields FROM Sections WHERE id = 30 AND organization_id = " + organization.getId() + " AND fields LIKE '%header.document,bill.rksvdata,STRING%';";
				resultSet = stmt.executeQuery(sql);
				if ( !resultSet.first() ) {
					// The template text is placed between single quotes without escaping, so it
					// must contain no single quote.
					executeSql(conn, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 30;");
				}
			} finally {
				if ( resultSet != null ) resultSet.close();
			}

			// neues Template für die bill print
			try {
				sql = "SELECT id, fields FROM Sections WHERE id = 37 AND organization_id = " + organization.getId() + " AND fields LIKE '%header.document,bill.rksvdata,STRING%';";
				resultSet = stmt.executeQuery(sql);
				if ( !resultSet.first() ) {
					executeSql(conn, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 37;");
				}
			} finally {
				if ( resultSet != null ) resultSet.close();
			}

		} catch (SQLException e) {
			// DO NOTHING
		} finally {
			if ( stmt != null ) {
				try {
					stmt.close();
				} catch (SQLException e) {
					// DO NOTHING
				}
			}
		}
	}
}
