/*
 * Brings a database's schema and seed rows to the state labelled "01.01.00", as one step in a
 * chain of update routines built on AbstractDeltaRoutine. Two hooks do the work. doUpdateAmadeus
 * runs catalog inserts and renames that involve no organization. doUpdate runs a long, fixed
 * sequence of per-organization steps, some of which alter shared tables and are guarded so that
 * later organizations skip them. Most steps first check whether their change is already present (a
 * row, table, column or field text) and only then write, so a second run mostly leaves the data as
 * it is. Several steps hand section rewrites to SectionDeltaRoutineUpdate.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton with no fields besides its own instance: all state lives in the database reached
 * through the passed Connection. The private step methods run in the order the two hooks call
 * them, not in their order in the file.
 */
@Deprecated
public final class DeltaRoutine010100 extends AbstractDeltaRoutine implements DeltaRoutine {

	/**
	 * Created eagerly when the class loads; getInstance hands out this one object, and the private
	 * constructor stops any other from being made.
	 */
	private static DeltaRoutine instance = new DeltaRoutine010100();

	private DeltaRoutine010100() {
	}

	public static DeltaRoutine getInstance() {

		return instance;

	}

	@Override
	public String getVersion() {

		return "01.01.00";

	}

	/**
	 * Runs the catalog steps, whose tables carry no organization column, in the order written.
	 * Each of these steps catches the SQLException from its own query, so one failing query does
	 * not stop the steps after it.
	 */
	@Override
	protected void doUpdateAmadeus(Connection connection) {
		sg20130118(connection);
		sg20120121(connection);
		sg20130129(connection);
		sg20130405(connection);
		sg20130406(connection);
		sg20130507(connection);
		cd20130611(connection);
		cd20130620(connection);
	}

	/**
	 * Adds terminal type 24 unless a row with that id already exists; the select-then-insert guard
	 * keeps a second run from hitting a duplicate key. The same shape recurs in the other catalog
	 * steps: open a Statement, query one id, act on result.first(), then close the result and the
	 * statement in finally blocks.
	 */
	private void cd20130620(Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM TerminalTypes WHERE id=24;");

				// result.first() is false when the query returned no rows, and that is the only
				// case that leads to the insert.
				if (!result.first()) {
					executeSql(
							connection,
							"INSERT INTO TerminalTypes (id, number, name, device, category) VALUES(24, 24, 'OrdermanLeo', 'TERMINAL', 'ORDERMAN');\r\n");
				}
			} finally {
				// The ResultSet is closed in its own finally before the outer finally closes the
				// Statement, so both are released even when the query or executeSql throws.
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			// A failure while closing is swallowed here, so it never escapes the method and cannot
			// hide an earlier exception.
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Same guarded insert as above, for peripheral equipment type 18 in PeripheralEquipmentTypes.
	 */
	private void cd20130611(Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=18;");

				if (!result.first()) {
					executeSql(
							connection,
							"INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (18, 18, 'IDEA', 'SOFTWARE_INTERFACE', 'OTHER', 'IDEA');\r\n");
				}

			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Renames printer type 3 only while it still carries the old name the query matches. After the
	 * update the select finds nothing, so repeated runs do not write again.
	 */
	private void sg20130507(Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM PrinterTypes WHERE id=3 and name ='A4 HP-Laserjet' ;");

				if (result.first()) {
					executeSql(connection, "UPDATE printertypes SET name = 'Printer A4' WHERE id =3;\r\n");
				}

			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Guarded insert of peripheral equipment type 16 with swtype HOTEL; id and number are both
	 * given explicitly as 16.
	 */
	private void sg20130405(Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=16;");

				if (!result.first()) {
					executeSql(
							connection,
							"INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (16, 16, 'Hope', 'SOFTWARE_INTERFACE', 'OTHER', 'HOTEL');\r\n");
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Guarded insert of peripheral equipment type 17, following the same pattern.
	 */
	private void sg20130406(Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=17;");

				if (!result.first()) {
					executeSql(
							connection,
							"INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (17, 17, 'Hotline', 'SOFTWARE_INTERFACE', 'OTHER', 'HOTEL');\r\n");
				}

			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Guarded insert of peripheral equipment type 15, following the same pattern.
	 */
	private void sg20130129(Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=15;");

				if (!result.first()) {
					executeSql(
							connection,
							"INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (15, 15, 'GastroDat', 'SOFTWARE_INTERFACE', 'OTHER', 'HOTEL');\r\n");
				}

			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Per-organization steps run in exactly this order; for example, cd20130410 replaces a foreign
	 * key on the TenderMecAssociation table that sg20121121 creates. The single catch wraps the
	 * whole sequence, so the first exception that escapes any step silently skips every step after
	 * it for this organization.
	 */
	@Override
	protected void doUpdate(Organization organization, Connection connection) {
		try {
			sg20121121(organization, connection);
			sg20121122(organization, connection);
			sg20130104(organization, connection);
			sg20130118_2(organization, connection);
			sg20130122(organization, connection);
			sg20130315(organization, connection);
			sg20130403(organization, connection);
			((DeltaRoutine000002Snapshot) DeltaRoutine000002Snapshot.getInstance()).checkReplicationPermissions(organization, connection);
			cd20130326(organization, connection);
			cd20130410(organization, connection);
			cd20130417(organization, connection);
			sg20130418(organization, connection);
			sg20130424(organization, connection);
			cd20130513(organization, connection);
			// Takes no organization because the change applies to the whole table. The
			// columnExists guard makes it act once, for the first organization processed, and do
			// nothing for the rest.
			gf20130522(connection);	
			cd20130626(organization, connection);
			cd20130715(organization, connection);
			sg20130717(organization, connection);
			// Like gf20130522, this is a table-wide schema change guarded by a column check, so
			// only the first organization's pass performs it.
			gf20130729(connection);
			cd20130802(organization, connection);
		} catch (Exception createAssociationsException) {
			// ignore failure
		}
	}

	/**
	 * Adds finance type 27 for the organization unless a row with id 27 or with the same name
	 * already exists. A match on either key blocks the insert, which avoids both a duplicate id
	 * and a second row of that name.
	 */
	private void cd20130802(Organization organization, Connection connection) {
		List<List<Object>> musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM FinanceTypes WHERE organization_id = " + organization.getId() + " AND (id = 27 OR name = 'Trinkgeld');");
		if (musttestvalue.isEmpty()) {
			executeSql(connection, "INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) VALUES (27, " + organization.getId() + ", 27, 'Trinkgeld', 20, 1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
		}
	}
	
	/**
	 * Rebuilds the foreign key from MonitoringStateArchive to TableDataArchive so that it also
	 * covers tableheaderarchive_id. It runs only while the table exists without that column.
	 */
	private void gf20130729(Connection connection) {
		if (tableExists(connection, "MonitoringStateArchive")) {
			if (!columnExists(connection, "MonitoringStateArchive", "tableheaderarchive_id")) {
				// The foreign key must go before its backing index can be dropped, and both must
				// go before the key is re-created under the same name with three columns.
				executeSql(connection, "ALTER TABLE MonitoringStateArchive DROP FOREIGN KEY FK_MonitoringStateArchive_TableDataArchive;");
				executeSql(connection, "ALTER TABLE monitoringstatearchive DROP INDEX FK_MonitoringStateArchive_TableDataArchive;");
				executeSql(connection, "ALTER TABLE MonitoringStateArchive ADD COLUMN tableheaderarchive_id BIGINT NOT NULL;");		
				// The new key references the three columns (id, tableheaderarchive_id,
				// organization_id) of TableDataArchive, and ON DELETE CASCADE removes monitoring
				// rows when their archived line is deleted.
				executeSql(connection, "ALTER TABLE MonitoringStateArchive ADD CONSTRAINT FK_MonitoringStateArchive_TableDataArchive FOREIGN KEY (tabledata_id, tableheaderarchive_id, organization_id) REFERENCES TableDataArchive (id, tableheaderarchive_id, organization_id) ON DELETE CASCADE;");
			}
		}
	}
	
	/**
	 * Adds three columns when they are absent. Each check is independent, so a partly updated
	 * schema gets only the columns it lacks.
	 */
	private void cd20130715(Organization organization, Connection connection) {
		if (!columnExists(connection, "PriceFormulas", "mainarticle_only")) {
			executeSql(connection, "ALTER TABLE PriceFormulas ADD COLUMN mainarticle_only CHAR(1) DEFAULT 'N';");
		}
		if (!columnExists(connection, "TimeRules", "description")) {
			executeSql(connection, "ALTER TABLE TimeRules ADD COLUMN description LONGTEXT;");
		}
		if (!columnExists(connection, "TimeRules", "image")) {
			executeSql(connection, "ALTER TABLE TimeRules ADD COLUMN image LONGTEXT;");
		}
	}

	/**
	 * Adds and back-fills stored columns on the live and archive bill tables: an article name per
	 * line, and per header the billing text, its MD5 signature and vat1sum. The order must stay as
	 * written: the back-fills read columns the ALTERs add, and the signature is computed from
	 * billingdata.
	 */
	private void cd20130626(Organization organization, Connection connection) {
		if (!columnExists(connection, "TableData", "articlename")) {
			executeSql(connection, "ALTER TABLE TableData ADD COLUMN articlename VARCHAR(255) DEFAULT NULL;");
		}
		// Each back-fill is preceded by an existence query, so the UPDATE is issued only when at
		// least one row still needs it. Filled rows drop out through articlename IS NULL, so a
		// rerun writes nothing.
		List<List<Object>> musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableData WHERE organization_id = " + organization.getId() + " AND articlename IS NULL AND article_id <> 0;");
		if (!musttestvalue.isEmpty()) {
			// Lines with a real article take the name from SalesArticles of the same organization
			// through a correlated subquery. A line whose article row is missing gets NULL and
			// stays eligible on the next run.
			executeSql(connection, "UPDATE TableData SET TableData.articlename = (SELECT salesarticles.name FROM SalesArticles salesarticles WHERE salesarticles.organization_id = " + organization.getId()
					+ " AND salesarticles.id = TableData.article_id) WHERE TableData.organization_id = " + organization.getId() + " AND TableData.articlename IS NULL AND TableData.article_id <> 0;");
		}
		// Lines with article_id 0 carry no article, so their name comes from the finance type
		// referenced by financetype_id instead.
		musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableData WHERE organization_id = " + organization.getId() + " AND articlename IS NULL AND article_id = 0;");
		if (!musttestvalue.isEmpty()) {
			executeSql(connection, "UPDATE TableData SET TableData.articlename = (SELECT financetypes.name FROM FinanceTypes financetypes WHERE financetypes.organization_id = " + organization.getId()
					+ " AND financetypes.id = TableData.financetype_id) WHERE TableData.organization_id = " + organization.getId() + " AND TableData.articlename IS NULL AND TableData.article_id = 0;");	
		}	

		// Same two-way back-fill for TableDataArchive, which keeps its own copy of the lines.
		if (!columnExists(connection, "TableDataArchive", "articlename")) {
			executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN articlename VARCHAR(255) DEFAULT NULL;");
		}
		musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableDataArchive WHERE organization_id = " + organization.getId() + " AND articlename IS NULL AND article_id <> 0;");
		if (!musttestvalue.isEmpty()) {
			executeSql(connection, "UPDATE TableDataArchive SET TableDataArchive.articlename = (SELECT salesarticles.name FROM SalesArticles salesarticles WHERE salesarticles.organization_id = " + organization.getId()
					+ " AND salesarticles.id = TableDataArchive.article_id) WHERE TableDataArchive.organization_id = " + organization.getId() + " AND TableDataArchive.articlename IS NULL AND TableDataArchive.article_id <> 0;");
		}
		musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableDataArchive WHERE organization_id = " + organization.getId() + " AND articlename IS NULL AND article_id = 0;");
		if (!musttestvalue.isEmpty()) {
			executeSql(connection, "UPDATE TableDataArchive SET TableDataArchive.articlename = (SELECT financetypes.name FROM FinanceTypes financetypes WHERE financetypes.organization_id = " + organization.getId()
					+ " AND financetypes.id = TableDataArchive.financetype_id) WHERE TableDataArchive.organization_id = " + organization.getId() + " AND TableDataArchive.articlename IS NULL AND TableDataArchive.article_id = 0;");	
		}
		
		// Ten independent column checks, five per header table, so each table ends up with
		// signature, billingdata and vat1sum to vat3sum, whichever of them existed before.
		if (!columnExists(connection, "TableHeaders", "signature")) {
			executeSql(connection, "ALTER TABLE TableHeaders ADD COLUMN signature VARCHAR(32) DEFAULT NULL;");
		}
		if (!columnExists(connection, "TableHeaders", "billingdata")) {
			executeSql(connection, "ALTER TABLE TableHeaders ADD COLUMN billingdata LONGTEXT;");
		}
		if (!columnExists(connection, "TableHeaders", "vat1sum")) {
			executeSql(connection, "ALTER TABLE TableHeaders ADD COLUMN vat1sum BIGINT DEFAULT 0;");
		}	
		if (!columnExists(connection, "TableHeaders", "vat2sum")) {
			executeSql(connection, "ALTER TABLE TableHeaders ADD COLUMN vat2sum BIGINT DEFAULT 0;");
		}
		if (!columnExists(connection, "TableHeaders", "vat3sum")) {
			executeSql(connection, "ALTER TABLE TableHeaders ADD COLUMN vat3sum BIGINT DEFAULT 0;");
		}
		if (!columnExists(connection, "TableHeaderArchive", "signature")) {
			executeSql(connection, "ALTER TABLE TableHeaderArchive ADD COLUMN signature VARCHAR(32) DEFAULT NULL;");
		}
		if (!columnExists(connection, "TableHeaderArchive", "billingdata")) {
			executeSql(connection, "ALTER TABLE TableHeaderArchive ADD COLUMN billingdata LONGTEXT;");
		}
		if (!columnExists(connection, "TableHeaderArchive", "vat1sum")) {
			executeSql(connection, "ALTER TABLE TableHeaderArchive ADD COLUMN vat1sum BIGINT DEFAULT 0;");
		}	
		if (!columnExists(connection, "TableHeaderArchive", "vat2sum")) {
			executeSql(connection, "ALTER TABLE TableHeaderArchive ADD COLUMN vat2sum BIGINT DEFAULT 0;");
		}
		if (!columnExists(connection, "TableHeaderArchive", "vat3sum")) {
			executeSql(connection, "ALTER TABLE TableHeaderArchive ADD COLUMN vat3sum BIGINT DEFAULT 0;");
		}
		// billingdata is built only for headers where it is still NULL. In the statement below,
		// the alias tabledataarchive stands for the live TableData table, correlated through
		// tableheader_id = TableHeaders.id.
		musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableHeaders WHERE organization_id = " + organization.getId() + " AND billingdata IS NULL;");		
		if (!musttestvalue.isEmpty()) {
			// For each header, the subquery joins its lines with Vats, both waiter roles,
			// FinanceTypes and SalesArticles, formats each line, and joins the results with '|' in
			// booking order. A line with id 5, waiter 3, master 1, count 2, amount 2000000, price
			// 1500000, article 10, balance 3000000, finance type 1 and factor 19000000 reads
			// roughly 5:3(1)@<bookdatetime>->2*2*1.5(10)=3@1/19%, with the division adding decimal
			// places. The inner joins drop lines that lack a matching row in Vats, Waiters,
			// FinanceTypes or SalesArticles.
			executeSql(connection, "UPDATE TableHeaders SET billingdata = (" +
				"SELECT " +
				"GROUP_CONCAT( " +
				"CONCAT( " +
					"tabledataarchive.id, ':' , waiters.number, '(', waiters_1.number, ')@', tabledataarchive.bookdatetime, '->', tabledataarchive.count, '*', tabledataarchive.amount / 1000000, '*', tabledataarchive.price_per_unit / 1000000, '(', salesarticles.number, ')=', tabledataarchive.balance / 1000000, '@', financetypes.number, '/', vats.factor / 1000000, '%'" + 
				") ORDER BY tabledataarchive.bookdatetime SEPARATOR '|' " +
				") " +
				"FROM " +
				"((((TableData tabledataarchive INNER JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id)) LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id)) INNER JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id)) INNER JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id)) INNER JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id) " +
				"WHERE " +
				"tabledataarchive.organization_id = " + organization.getId() + " AND tabledataarchive.tableheader_id = TableHeaders.id " +
				"GROUP BY " +
				"tabledataarchive.tableheader_id" +
				") " +
				"WHERE " +
				"TableHeaders.organization_id = " + organization.getId() + " AND TableHeaders.billingdata IS NULL;");
		}
		// The archive variant reads TableDataArchive and correlates on tableheaderarchive_id
		// rather than on the header id, matching the archive table's own key.
		musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableHeaderArchive WHERE organization_id = " + organization.getId() + " AND billingdata IS NULL;");		
		if (!musttestvalue.isEmpty()) {
			executeSql(connection, "UPDATE TableHeaderArchive SET billingdata = (" +
				"SELECT " +
				"GROUP_CONCAT( " +
				"CONCAT( " +
					"tabledataarchive.id, ':' , waiters.number, '(', waiters_1.number, ')@', tabledataarchive.bookdatetime, '->', tabledataarchive.count, '*', tabledataarchive.amount / 1000000, '*', tabledataarchive.price_per_unit / 1000000, '(', salesarticles.number, ')=', tabledataarchive.balance / 1000000, '@', financetypes.number, '/', vats.factor / 1000000, '%'" + 
				") ORDER BY tabledataarchive.bookdatetime SEPARATOR '|' " +
				") " +
				"FROM " +
				"((((TableDataArchive tabledataarchive INNER JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id)) LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id)) INNER JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id)) INNER JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id)) INNER JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id) " +
				"WHERE " +
				"tabledataarchive.organization_id = " + organization.getId() + " AND tabledataarchive.tableheaderarchive_id = TableHeaderArchive.tableheaderarchive_id " +
				"GROUP BY " +
				"tabledataarchive.tableheaderarchive_id" +
				") " +
				"WHERE " +
				"TableHeaderArchive.organization_id = " + organization.getId() + " AND TableHeaderArchive.billingdata IS NULL;");
		}
		// Must run after billingdata is filled, since the signature is MD5 over it. MD5 yields 32
		// hex characters, exactly the VARCHAR(32) width added above. A header whose billingdata is
		// still NULL gets a NULL signature and is picked up again on the next run.
		musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableHeaders WHERE organization_id = " + organization.getId() + " AND signature IS NULL;");
		if (!musttestvalue.isEmpty()) {
			executeSql(connection, "UPDATE TableHeaders SET signature = MD5(billingdata) WHERE organization_id = " + organization.getId() + " AND signature IS NULL;");
		}
		musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableHeaderArchive WHERE organization_id = " + organization.getId() + " AND signature IS NULL;");
		if (!musttestvalue.isEmpty()) {
			executeSql(connection, "UPDATE TableHeaderArchive SET signature = MD5(billingdata) WHERE organization_id = " + organization.getId() + " AND signature IS NULL;");		
		}
		// vat1sum is filled only for headers still at 0, and only lines whose finance category has
		// cattype SALES are counted.
		musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableHeaders WHERE organization_id = " + organization.getId() + " AND vat1sum=0;");
		if (!musttestvalue.isEmpty()) {
			// The subquery takes the amount above the net out of a gross sum: sum - sum / (100 +
			// rate) * 100, where rate = factor / 1000000. For a gross sum of 119 and factor
			// 19000000, 119 / 119 * 100 = 100, leaving 19.
			executeSql(connection, "UPDATE TableHeaders SET vat1sum = (" +
				"SELECT SUM(tabledataarchive.balance)  - SUM(tabledataarchive.balance) / (100 + vats.factor / 1000000) * 100 " +
				"FROM " +
				"((TableData tabledataarchive INNER JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id)) INNER JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id)) INNER JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id) " +
				"WHERE " +
				"(tabledataarchive.organization_id = " + organization.getId() + ") AND (financecategories.cattype = 'SALES') AND (tabledataarchive.tableheader_id = TableHeaders.id) " +
				"GROUP BY " +
				"tabledataarchive.tableheader_id" +
				") " +
				"WHERE organization_id = " + organization.getId() + " AND vat1sum = 0;");		
		}
		// Same computation for archived headers, correlated on tableheaderarchive_id.
		musttestvalue = executeJdbcQueryArray(connection, "SELECT id FROM TableHeaderArchive WHERE organization_id = " + organization.getId() + " AND vat1sum=0;");
		if (!musttestvalue.isEmpty()) {
			executeSql(connection, "UPDATE TableHeaderArchive SET vat1sum = (" +
				"SELECT SUM(tabledataarchive.balance)  - SUM(tabledataarchive.balance) / (100 + vats.factor / 1000000) * 100 " +
				"FROM " +
				"((TableDataArchive tabledataarchive INNER JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id)) INNER JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id)) INNER JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id) " +
				"WHERE " +
				"(tabledataarchive.organization_id = " + organization.getId() + ") AND (financecategories.cattype = 'SALES') AND (tabledataarchive.tableheaderarchive_id = TableHeaderArchive.tableheaderarchive_id) " +
				"GROUP BY " +
				"tabledataarchive.tableheaderarchive_id" +
				") " +
				"WHERE organization_id = " + organization.getId() + " AND vat1sum = 0;");		
		}

		//Felder der Rechnungssektionen aktualisieren
		executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 30;");
		// Sections 31, 36 and 37 receive the same metaDatenBill string as section 30, spliced into
		// the SQL between single quotes. These four rows are rewritten on every run, with no
		// existence or content check.
		executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 31;");
		executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 36;");
		executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = " + organization.getId() + " AND id = 37;");

	}

	/**
	 * Replaces the archive's foreign key to TableHeaders with a self-reference: archiveparent_id
	 * plus organization_id point at another archive header, and ON DELETE CASCADE deletes children
	 * along with their parent. It runs only while the column is absent.
	 */
	private void gf20130522(Connection connection) {
		if (!columnExists(connection, "TableHeaderArchive", "archiveparent_id")) {			
			executeSql(connection, "ALTER TABLE TableHeaderArchive DROP FOREIGN KEY FK_TableHeaderArchive_TableHeaders;");
			executeSql(connection, "ALTER TABLE TableHeaderArchive ADD COLUMN archiveparent_id BIGINT DEFAULT NULL;");		
			executeSql(connection, "ALTER TABLE TableHeaderArchive ADD CONSTRAINT FK_TableHeaderArchive_ArchiveParent FOREIGN KEY (archiveparent_id, organization_id) REFERENCES TableHeaderArchive (tableheaderarchive_id, organization_id) ON DELETE CASCADE;");
		} 
	}
	
	/**
	 * Drops TimeRuleLog when it exists without errmsg; the second check then sees the table gone
	 * and creates it with the full column set. Rows of the dropped table are lost. A table that
	 * already has errmsg is left untouched and the create is skipped.
	 */
	private void cd20130513(Organization organization, Connection connection) {
		if (tableExists(connection, "TimeRuleLog")) {
			if (!columnExists(connection, "TimeRuleLog", "errmsg")) {
				executeSql(connection, "DROP TABLE TimeRuleLog;");
			}
		}
		if (!tableExists(connection, "TimeRuleLog")) {
			executeSql(connection, "CREATE TABLE TimeRuleLog (datetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP,organization_id INTEGER DEFAULT 0,timerule_id INTEGER DEFAULT 0,terminal_id INTEGER DEFAULT 0,waiter_id INTEGER DEFAULT 0,profile_id INTEGER DEFAULT 0,xml TEXT DEFAULT NULL,success CHAR(1) DEFAULT 'Y',errmsg VARCHAR(255) DEFAULT NULL) Engine=InnoDB;");
		}
	}

	/**
	 * Appends up to six finance-type count field entries to the fields text of sections 202 and
	 * 200, adding only those not already contained. Stored "a,b,STRING" with none present becomes
	 * "a,b,STRING " followed by all six entries, each ending in a space.
	 */
	private void cd20130417(Organization organization, Connection connection) {
		List<List<Object>> musttestvalue = executeJdbcQueryArray(connection, "SELECT fields FROM Sections WHERE id = 202 AND organization_id = " + organization.getId() + ";");
		if (!musttestvalue.isEmpty()) {
			try {
				// trimToEmpty turns a NULL fields value into "", so a section without fields gets
				// the new entries after a single leading space.
				String fields = StringUtils.trimToEmpty((String) musttestvalue.get(0).get(0));
				StringBuilder newfields = new StringBuilder();		
				// The search includes the entry's trailing space, so only the complete entry
				// followed by a space counts as present.
				if (!StringUtils.contains(fields, "report.finance.financetype.statistics,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.statistics,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.captive_supply,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.captive_supply,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.payment,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.payment,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.noncash,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.noncash,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.cash,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.cash,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.sales,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.sales,financetype.count,INTEGER ");
				}
				// The update is issued only if at least one entry was missing, which keeps reruns
				// from writing.
				if (StringUtils.trimToNull(newfields.toString()) != null) {
					executeSql(connection,"UPDATE Sections SET fields = '" + fields + " " + newfields.toString() + "' WHERE id = 202 AND organization_id = " + organization.getId() + ";");
				}
			} catch (Exception exc) {
				// A failure here, for example a fields value that is not a String, is printed, and
				// the next section is still handled.
				exc.printStackTrace();
			}
		}
		// Same merge for section 200.
		musttestvalue = executeJdbcQueryArray(connection, "SELECT fields FROM Sections WHERE id = 200 AND organization_id = " + organization.getId() + ";");
		if (!musttestvalue.isEmpty()) {
			try {
				String fields = StringUtils.trimToEmpty((String) musttestvalue.get(0).get(0));
				StringBuilder newfields = new StringBuilder();	
				if (!StringUtils.contains(fields, "report.finance.financetype.statistics,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.statistics,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.captive_supply,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.captive_supply,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.payment,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.payment,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.noncash,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.noncash,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.cash,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.cash,financetype.count,INTEGER ");
				}
				if (!StringUtils.contains(fields, "report.finance.financetype.sales,financetype.count,INTEGER ")) {
					newfields.append("report.finance.financetype.sales,financetype.count,INTEGER ");
				}
				if (StringUtils.trimToNull(newfields.toString()) != null) {
					executeSql(connection,"UPDATE Sections SET fields = '" + fields + " " + newfields.toString() + "' WHERE id = 200 AND organization_id = " + organization.getId() + ";");	
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Unconditionally replaces the MecCodes foreign key of TenderMecAssociation. sg20121121
	 * creates that key on (organization2_id, meccode_id); this one uses (organization1_id,
	 * meccode_id).
	 */
	private void cd20130410(Organization organization, Connection connection) {
		executeSql(connection, "ALTER TABLE TenderMecAssociation DROP FOREIGN KEY FK_TenderMecAssociation_MecCodes;");
		executeSql(connection,"ALTER TABLE TenderMecAssociation ADD CONSTRAINT FK_TenderMecAssociation_MecCodes FOREIGN KEY (organization1_id, meccode_id) REFERENCES MecCodes (organization_id, id)  ON DELETE CASCADE;");
	}

	/**
	 * Checks whether the organization's bon.header section already contains the masterwaiter
	 * field; when it does not, SectionDeltaRoutineUpdate rewrites that section.
	 */
	private void sg20130424(Organization organization, Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			Integer id = null;
			ResultSet result = null;
			try {
				String sqlStatement = "SELECT * FROM Sections WHERE name='bon.header' AND fields LIKE '%header.masterwaiter,waiter.name,STRING%' AND organization_id=" + organization.getId()
						+ ";";
				result = statement.executeQuery(sqlStatement);
				if (result.first()) {
					return;
				} else {
					SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), connection);
					return;
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
		try {
			statement = connection.createStatement();
			Integer id = null;
			ResultSet result = null;
			try {
				String sqlStatement = "SELECT * FROM Sections WHERE name='bon.footer' AND fields LIKE '%header.masterwaiter,waiter.name,STRING%' AND organization_id=" + organization.getId()
						+ ";";
				result = statement.executeQuery(sqlStatement);
				if (result.first()) {
					return;
				} else {
					SectionDeltaRoutineUpdate.getInstance().bonfooterSectionUpdate(organization.getId(), connection);
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Same kind of check on bon.detail for its masterwaiter field, handing over to
	 * bonDetailSectionUpdate when the field is missing.
	 */
	private void sg20130418(Organization organization, Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			Integer id = null;
			ResultSet result = null;
			try {
				String sqlStatement = "SELECT * FROM Sections WHERE name='bon.detail' AND fields LIKE '%bon.detail.masterwaiter,waiter.name,STRING%' AND organization_id=" + organization.getId()
						+ ";";
				result = statement.executeQuery(sqlStatement);
				if (result.first()) {
					return;
				} else {
					SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	private void sg20130403(Organization organization, Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			Integer id = null;
			ResultSet result = null;
			try {
				result = statement.executeQuery("SELECT * FROM Sections WHERE name=bon.detail' AND organization_id=" + organization.getId() + ";");
				if (result.first()) {
					result = statement
							.executeQuery("SELECT * FROM Sections WHERE name='bon.detail' AND (fields LIKE '%bon.detail.article,level.number,STRING %' AND fields LIKE '%'bill.detail.tender,level.number,INTEGER%' AND fields LIKE '%'bon.detail.tender,level.number,STRING%') AND organization_id="
									+ organization.getId() + ";");
					if (!result.first()) {
						SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
					}
				} else {
					SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
					return;
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}

	}

	/**
	 * Renumbers z counters so that archived closings count 1, 2, 3 and so on in booking order,
	 * then moves the open business day to the next number. The query yields one row per distinct
	 * (zcount, bookdate), sorted by date and then zcount.
	 */
	private void cd20130326(Organization organization, Connection connection) {
		long start = System.currentTimeMillis();
		List<List<Object>> elements = executeJdbcQueryArray(connection, "SELECT tableheaderarchive.zcount, tableheaderarchive.bookdate FROM TableHeaderArchive tableheaderarchive WHERE tableheaderarchive.organization_id = "
				+ organization.getId() + " GROUP BY " + "tableheaderarchive.zcount, tableheaderarchive.bookdate ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC;");	
		long stop = System.currentTimeMillis();
		// The duration of the grouping query goes only to standard output.
		System.out.println("Time: " + (stop - start) + "ms");
		// Dates are formatted as yyyy-MM-dd for the bookdate comparisons in the WHERE clauses
		// below.
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd"); 
		Integer serial = 1; 
                
		// Z-Zähler im Archiv fortlaufend neu nummerieren
		for (List<Object> element  : elements) {	
			// Groups already holding their target number are skipped. For example, groups (5, day
			// A), (5, day B) and (6, day B) get serials 1, 2 and 3. Each update is limited to its
			// own date and old number, so only that group's rows change.
			if (!serial.equals(element.get(0))) {		
				// The same date and old number select rows in three archive tables, keeping
				// headers, document running numbers and time entries on matching values.
				executeSql(connection, "UPDATE TableHeaderArchive SET zcount=" + serial + " WHERE organization_id=" + organization.getId() + " AND bookdate='" + dbformat.format(new Date(((java.sql.Date) element.get(1)).getTime())) + "' AND zcount=" + element.get(0) + ";");
				executeSql(connection, "UPDATE DocumentRunningNumbersArchive SET zcount=" + serial + " WHERE organization_id=" + organization.getId() + " AND bookdate='" + dbformat.format(new Date(((java.sql.Date) element.get(1)).getTime())) + "' AND zcount=" + element.get(0) + ";");
				executeSql(connection, "UPDATE TimeReportingEntriesArchive SET zcount=" + serial + " WHERE organization_id=" + organization.getId() + " AND bookdate='" + dbformat.format(new Date(((java.sql.Date) element.get(1)).getTime())) + "' AND zcount=" + element.get(0) + ";");
			}			
			// serial grows once per group, so after the loop it is one past the number of archived
			// groups. With three groups it ends at 4, the number given to the open day.
			serial++;
		}

		// The live day is moved only when the organization's current z count differs. The four
		// updates keep its headers, running numbers, time entries and the Organizations row on the
		// same value.
		if (organization.getZCount() != serial) {
			executeSql(connection, "UPDATE TableHeaders SET zcount=" + serial + " WHERE organization_id=" + organization.getId()  + " AND bookdate='" + dbformat.format(organization.getBusinessDate()) + "' AND zcount=" + organization.getZCount() + ";");
			executeSql(connection, "UPDATE DocumentRunningNumbers SET zcount=" + serial + " WHERE organization_id=" + organization.getId() + " AND bookdate='" + dbformat.format(organization.getBusinessDate()) + "' AND zcount=" + organization.getZCount() + ";");
			executeSql(connection, "UPDATE TimeReportingEntries SET zcount=" + serial + " WHERE organization_id=" + organization.getId() + " AND bookdate='" + dbformat.format(organization.getBusinessDate()) + "' AND zcount=" + organization.getZCount() + ";");
			executeSql(connection, "UPDATE amadeus.Organizations SET zcount = " + serial + " WHERE id = " + organization.getId() + ";"); 
		}
	

	}

	private int getMaxZCount(Organization organization, Connection connection) {
		List<List<Object>> elements = executeJdbcQueryArray(connection, "SELECT MAX(zcount) FROM TableHeaderArchive WHERE organization_id = " + organization.getId() + ";");
		if (!elements.isEmpty()) {
			return (Integer) elements.get(0).get(0);
		} else {
			return 1;
		}
	}

	/**
	 * Guarded insert of peripheral equipment type 14 with swtype HOTEL, called second in
	 * doUpdateAmadeus.
	 */
	private void sg20120121(Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=14;");

				if (!result.first()) {
					executeSql(
							connection,
							"INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (14, 14, 'Protel', 'SOFTWARE_INTERFACE', 'OTHER', 'HOTEL');\r\n");
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Sets swtype of peripheral equipment type 12 only if that row exists. The update itself gives
	 * the same result when repeated, so the current value is not checked.
	 */
	private void sg20130118(Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=12;");

				if (result.first()) {
					executeSql(connection, "UPDATE PeripheralEquipmentTypes SET swtype =  'HOTEL' WHERE id =12;\r\n");
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Changes the type of the first provider the query returns to HOTEL. Only that row's id is
	 * read, so any further matches stay as they are until a later run finds them.
	 */
	private void sg20130118_2(Organization organization, Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM FinancialServiceProviders WHERE type = 'VELOX' AND organization_id= " + organization.getId() + ";");

				if (result.first()) {
					int id = result.getInt(1);
					executeSql(connection, "UPDATE FinancialServiceProviders SET  type =  'HOTEL' WHERE id= " + id + " AND  organization_id= " + organization.getId() + ";\r\n");
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Deletes the first matching device property row of the organization, by its id, so exactly
	 * that one row goes.
	 */
	private void sg20130315(Organization organization, Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM  DeviceProperties WHERE name= 'velox.properties' AND organization_id= " + organization.getId() + ";\r\n");

				if (result.first()) {
					int id = result.getInt(1);
					executeSql(connection, "Delete from DeviceProperties WHERE id = " + id + " AND organization_id= " + organization.getId() + ";\r\n");
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * The select only decides whether any device of the organization has category HOTEL. The
	 * update then changes every such device in one statement.
	 */
	private void sg20130122(Organization organization, Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {

				result = statement.executeQuery("SELECT id FROM  PeripheralEquipmentDevices WHERE peripheralequipmentcategory= 'HOTEL' AND organization_id= " + organization.getId() + ";");
				if (result.first()) {
					executeSql(connection, "UPDATE PeripheralEquipmentDevices SET  peripheralequipmentcategory ='VELOX' WHERE peripheralequipmentcategory = 'HOTEL'   AND organization_id= "
							+ organization.getId() + ";\r\n");
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}

	/**
	 * Creates TenderMecAssociation with a four-column primary key and four cascading foreign keys,
	 * only when the table does not exist. The keys are added after the create because they need
	 * the table.
	 */
	private void sg20121121(Organization organization, Connection connection) {
		if (!tableExists(connection, "TenderMecAssociation")) {

			String createtablesql = "CREATE TABLE TenderMecAssociation( meccode_id INTEGER NOT NULL, organization1_id INTEGER NOT NULL, salesarticleprices_id INTEGER NOT NULL,organization2_id INTEGER NOT NULL,PRIMARY KEY (meccode_id, salesarticleprices_id, organization1_id, organization2_id)) Engine=InnoDB;";
			String foreignkeysql1 = "ALTER TABLE TenderMecAssociation ADD CONSTRAINT FK_TenderMecAssociation_Organizations_1 FOREIGN KEY (organization1_id) REFERENCES Organizations (id) ON DELETE CASCADE;";
			String foreignkeysql2 = "ALTER TABLE TenderMecAssociation ADD CONSTRAINT FK_TenderMecAssociation_Organizations_2 FOREIGN KEY (organization2_id) REFERENCES Organizations (id) ON DELETE CASCADE;";
			String foreignkeysql3 = "ALTER TABLE TenderMecAssociation ADD CONSTRAINT FK_TenderMecAssociation_SalesArticlePrices FOREIGN KEY (salesarticleprices_id, organization1_id) REFERENCES SalesArticlePrices (id, organization_id) ON DELETE CASCADE;";
			String foreignkeysql4 = "ALTER TABLE TenderMecAssociation ADD CONSTRAINT FK_TenderMecAssociation_MecCodes FOREIGN KEY (organization2_id, meccode_id) REFERENCES MecCodes (organization_id, id) ON DELETE CASCADE;";

			executeSql(connection, createtablesql);
			executeSql(connection, foreignkeysql1);
			executeSql(connection, foreignkeysql2);
			executeSql(connection, foreignkeysql3);
			executeSql(connection, foreignkeysql4);
		}
	}

	/**
	 * Same construction for TenderExclusiveAssociation, whose keys tie article_price_id to
	 * organization1_id and tender_article_id to organization2_id.
	 */
	private void sg20121122(Organization organization, Connection connection) {
		if (!tableExists(connection, "TenderExclusiveAssociation")) {

			String createtablesql = "CREATE TABLE TenderExclusiveAssociation ( version INTEGER DEFAULT 0, organization1_id INTEGER NOT NULL, organization2_id INTEGER NOT NULL, article_price_id INTEGER NOT NULL, tender_article_id INTEGER NOT NULL, PRIMARY KEY (organization1_id, organization2_id, article_price_id, tender_article_id) ) Engine=InnoDB;";
			String foreignkeysql1 = "ALTER TABLE TenderExclusiveAssociation ADD CONSTRAINT FK_TenderExclusiveAssociation_Organizations_1 FOREIGN KEY (organization1_id) REFERENCES Organizations (id) ON DELETE CASCADE;";
			String foreignkeysql2 = "ALTER TABLE TenderExclusiveAssociation ADD CONSTRAINT FK_TenderExclusiveAssociation_Organizations_2 FOREIGN KEY (organization2_id) REFERENCES Organizations (id) ON DELETE CASCADE;";
			String foreignkeysql3 = "ALTER TABLE TenderExclusiveAssociation ADD CONSTRAINT FK_TenderExclusiveAssociation_SalesArticlePrices FOREIGN KEY (article_price_id, organization1_id) REFERENCES SalesArticlePrices (id, organization_id) ON DELETE CASCADE;";
			String foreignkeysql4 = "ALTER TABLE TenderExclusiveAssociation ADD CONSTRAINT FK_TenderExclusiveAssociation_SalesArticles FOREIGN KEY (tender_article_id, organization2_id) REFERENCES SalesArticles (id, organization_id) ON DELETE CASCADE;";

			executeSql(connection, createtablesql);
			executeSql(connection, foreignkeysql1);
			executeSql(connection, foreignkeysql2);
			executeSql(connection, foreignkeysql3);
			executeSql(connection, foreignkeysql4);
		}
	}

	/**
	 * Hands the organization's bon.detail section to bonDetailSectionUpdate without first checking
	 * its current fields.
	 */
	private void sg20130104(Organization organization, Connection connection) {
		SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
		SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
	}

	/**
	 * Inserts the bill.qacode section with fixed id 38 and number 39 when the organization has no
	 * section of that name. The existence check is by name, not by id.
	 */
	private void sg20130717(Organization organization, Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet result = null;
			try {
				result = statement.executeQuery("SELECT id FROM Sections WHERE name='bill.qacode' AND organization_id=" + organization.getId() + ";");
				if (result.first()) {
					return;
				} else {
					StringBuilder fields = new StringBuilder();
					// The single field entry ends in CRLF, and the inserted row names
					// QaCodeGenerator as its section_generator_name.
					fields.append("bill.qacode,bill.qacode,STRING\r\n");
					String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES (38, 0, "
							+ organization.getId()
							+ ", 'Y', 39, 'bill.qacode', 'bill.qacode', null, '"
							+ fields.toString()
							+ "', 'BILL', 'amadeus.branch.documents.sectiongenerators.bill.QaCodeGenerator', 'N');";
					executeSql(connection, sql);
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException e) {
			// ignore failure
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// ignore failure
				}
			}
		}
	}
}
