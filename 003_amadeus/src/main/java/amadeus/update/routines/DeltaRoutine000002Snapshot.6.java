package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Deprecated delta routine that brings one organization's database to a fixed schema and
 * report-section layout. Each step checks the current state first or swallows its own failure, so
 * running it again on an already updated database changes nothing and does not abort.
 */
@Deprecated
public class DeltaRoutine000002Snapshot extends AbstractDeltaRoutine implements DeltaRoutine {

	/**
	 * Runs every step in a fixed order for the given organization. Schema changes (foreign keys,
	 * columns, table drops, column defaults) act on the whole table, while row updates, inserts
	 * and deletes are limited to organization.getId(). Most SQLExceptions are caught and dropped,
	 * so a failing step does not stop the steps after it.
	 */
	private void cd20111115(Organization organization, Connection connection) {

		try {
			// The foreign key must go before bill_id can be dropped, because a column used by a
			// constraint cannot be removed. The exception is ignored so that a database where the
			// key is already gone still reaches the column check.
			executeSql(connection, "ALTER TABLE TableHeaders DROP FOREIGN KEY FK_TableHeaders_BillData;");
		} catch (Exception ex) {}

		if(columnExists(connection, "TableHeaders", "bill_id")) {
			executeSql(connection, "ALTER TABLE TableHeaders DROP COLUMN bill_id;");
		}

		try {
			executeSql(connection, "ALTER TABLE TableHeaderArchive DROP FOREIGN KEY FK_TableHeaderArchive_BillData;");
		} catch (Exception ex) {}

		if(columnExists(connection, "TableHeaderArchive", "bill_id")) {
			executeSql(connection, "ALTER TABLE TableHeaderArchive DROP COLUMN bill_id;");
		}

		// BillData is dropped only after the bill_id columns in both header tables are gone, so no
		// remaining foreign key points at it.
		if(tableExists(connection, "BillData")) {
			executeSql(connection, "DROP TABlE BillData;");
		}

		// The default value acts as the marker that this block has already run. Once
		// masterwaiter_id defaults to "0", later runs skip both MODIFY statements and the UPDATE.
		// Any other default, including null when no default is set, runs the block.
		if(!"0".equals(getColumnDefaultValue(connection, "TableData", "masterwaiter_id"))) {
			executeSql(connection, "ALTER TABLE TableData MODIFY COLUMN masterwaiter_id INTEGER DEFAULT 0;");
			executeSql(connection, "ALTER TABLE TableData MODIFY COLUMN masterwaiterperson_id INTEGER DEFAULT 0;");
			// Only rows whose masterwaiter_id is NULL are reset. Both columns are set to 0
			// together, so the waiter and waiter-person references stay consistent.
			executeSql(connection, "UPDATE TableData SET masterwaiter_id=0, masterwaiterperson_id=0 WHERE masterwaiter_id IS NULL AND organization_id=" + organization.getId() + ";");
		}

		if(!"0".equals(getColumnDefaultValue(connection, "TableDataArchive", "masterwaiter_id"))) {
			executeSql(connection, "ALTER TABLE TableDataArchive MODIFY COLUMN masterwaiter_id INTEGER DEFAULT 0;");
			executeSql(connection, "ALTER TABLE TableDataArchive MODIFY COLUMN masterwaiterperson_id INTEGER DEFAULT 0;");
			executeSql(connection, "UPDATE TableDataArchive SET masterwaiter_id=0, masterwaiterperson_id=0 WHERE masterwaiter_id IS NULL AND organization_id=" + organization.getId() + ";");
		}

		Statement st = null;
		try {
			st = connection.createStatement();
			ResultSet rs = null;
			try {
				rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.finance' AND organization_id=" + organization.getId() + ";");
				// If report.finance already exists, check whether it is an older layout. The
				// pattern ends in "financecategory," with a comma, so it matches only a bare
				// financecategory key and not the ".sales", ".cash" and similar keys the new
				// layout uses.
				if(rs.first()) {
					rs = st.executeQuery("SELECT id FROM Sections WHERE number=200 AND fields LIKE '%report.finance.financecategory,%' AND organization_id=" + organization.getId() + ";");
					if(rs.first()) {
						// This delete matches on fields and organization only, not on number 200.
						// It removes every section of this organization whose fields contain the
						// bare financecategory key.
						executeSql(connection, "DELETE FROM Sections WHERE fields LIKE '%report.finance.financecategory,%' AND organization_id=" + organization.getId() + ";");
					}
					// The query runs again so that rs reflects whether report.finance survived the
					// delete. The check below then inserts the new layout only when it is now
					// missing.
					rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.finance' AND organization_id=" + organization.getId() + ";");
				}
				// first() returns false on an empty result, so the section is inserted only when
				// no row for this name and organization exists.
				if(!rs.first()) {
					String sectionGeneratorName = "amadeus.branch.documents.sectiongenerators.report.finance.FinanceReportGenerator";
					StringBuilder sb = new StringBuilder();
					// The fields value has one entry per line, written as
					// "sectionKey,fieldName,TYPE" and separated by CRLF. TYPE is STRING, INTEGER
					// or FLOAT. The whole text is placed inside a single-quoted SQL literal, so no
					// entry may contain a single quote.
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
					sb.append("report.finance.financetype.cash,financetype.balance,FLOAT\r\n");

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
					sb.append("report.finance.financetype.captive_supply,financetype.balance,FLOAT\r\n");

					sb.append("report.finance.total,total.balance,FLOAT\r\n");
					// The id and number are both fixed at 200, and version starts at 0. For
					// organization id 7 the values begin (200, 0, 7, 'Y', 200, 'report.finance',
					// null, null, '...'. The other report sections follow the same pattern with
					// ids 201 through 206.
					String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES (200, 0, " + organization.getId() + ", 'Y', 200, 'report.finance', null, null, '" + sb.toString() + "', 'REPORT', '" + sectionGeneratorName + "', 'N');";
					executeSql(connection, sql);
				}
			} finally {
				// The result set is closed before the outer finally closes its statement, even
				// when the insert throws.
				if(rs != null) {
					rs.close();
				}
			}
		} catch(SQLException ex) {
		} finally {
			// The statement is closed here, and any close failure is ignored so later blocks still
			// run. The next block assigns a new statement to the same variable.
			if(st != null) {
				try {
					st.close();
				} catch(SQLException ex) {
				}
			}
		}

		try {
			st = connection.createStatement();
			ResultSet rs = null;
			try {
				// Unlike report.finance and report.waiter, an existing report.opentable is left
				// untouched. The section is inserted only when it is absent.
				rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.opentable' AND organization_id=" + organization.getId() + ";");
				if(!rs.first()) {
					String sectionGeneratorName = "amadeus.branch.documents.sectiongenerators.report.opentable.OpenTableReportGenerator";
					StringBuilder sb = new StringBuilder();
					sb.append("report.finance.datecriteria,date.from,STRING\r\n");
					sb.append("report.opentable.datecriteria,date.from,STRING\r\n");
					sb.append("report.opentable.datecriteria,date.until,STRING\r\n");
					sb.append("report.opentable.waitercriteria,waiter.number,INTEGER\r\n");
					sb.append("report.opentable.waitercriteria,waiter.name,STRING\r\n");
					sb.append("report.opentable.waitercriteria,waiter.person.number,INTEGER\r\n");
					sb.append("report.opentable.waitercriteria,waiter.person.firstname,STRING\r\n");
					sb.append("report.opentable.waitercriteria,waiter.person.middlename,STRING\r\n");
					sb.append("report.opentable.waitercriteria,waiter.person.lastname,STRING\r\n");
					sb.append("report.opentable.table,table.number,STRING\r\n");
					sb.append("report.opentable.table,waiter.number,INTEGER\r\n");
					sb.append("report.opentable.table,waiter.name,STRING\r\n");
					sb.append("report.opentable.table,table.balance,FLOAT\r\n");
					sb.append("report.opentable.day,day.date,STRING\r\n");
					sb.append("report.opentable.day,day.balance,FLOAT\r\n");
					sb.append("report.opentable.total,total.balance,FLOAT\r\n");
					String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES "
							+ "(201, 0, " + organization.getId() + ", 'Y', 201, 'report.opentable', null, null, '" + sb.toString() + "', 'REPORT', '" + sectionGeneratorName + "', 'N');";
					executeSql(connection, sql);
				}
			} finally {
				if(rs != null) {
					rs.close();
				}
			}
		} catch(SQLException ex) {
		} finally {
			if(st != null) {
				try {
					st.close();
				} catch(SQLException ex) {
				}
			}
		}

		try {
			st = connection.createStatement();
			ResultSet rs = null;
			try {
				rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.waiter' AND organization_id=" + organization.getId() + ";");
				// This uses the same old-layout check as report.finance, identified here by number
				// 202. The delete again matches on fields rather than on the number.
				if(rs.first()) {
					rs = st.executeQuery("SELECT id FROM Sections WHERE number=202 AND fields LIKE '%report.finance.financecategory,%' AND organization_id=" + organization.getId() + ";");
					if(rs.first()) {
						executeSql(connection, "DELETE FROM Sections WHERE fields LIKE '%report.finance.financecategory,%' AND organization_id=" + organization.getId() + ";");
					}
					// The query runs again so that the missing check below sees the state after
					// the delete.
					rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.waiter' AND organization_id=" + organization.getId() + ";");
				}
				if(!rs.first()) {
					String sectionGeneratorName = "amadeus.branch.documents.sectiongenerators.report.waiter.WaiterReportGenerator";
					// The waiter report reuses the report.finance.* section keys after its own
					// waiter keys, so its fields text contains the finance entries as well.
					StringBuilder sb = new StringBuilder();
					sb.append("report.waiter.datecriteria,date.from,STRING\r\n");
					sb.append("report.waiter.datecriteria,date.until,STRING\r\n");
					sb.append("report.waiter.waitercriteria,waiter.number,INTEGER\r\n");
					sb.append("report.waiter.waitercriteria,waiter.name,STRING\r\n");
					sb.append("report.waiter.waitercriteria,waiter.person.number,INTEGER\r\n");
					sb.append("report.waiter.waitercriteria,waiter.person.firstname,STRING\r\n");
					sb.append("report.waiter.waitercriteria,waiter.person.middlename,STRING\r\n");
					sb.append("report.waiter.waitercriteria,waiter.person.lastname,STRING\r\n");
					sb.append("report.waiter.waiter,waiter.number,INTEGER\r\n");
					sb.append("report.waiter.waiter,waiter.name,STRING\r\n");
					sb.append("report.waiter.waiter,balance,FLOAT\r\n");
					sb.append("report.waiter.timereporting,timereporting.span,STRING\r\n");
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
					sb.append("report.finance.financetype.cash,financetype.balance,FLOAT\r\n");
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
					sb.append("report.finance.financetype.captive_supply,financetype.balance,FLOAT\r\n");
					sb.append("report.finance.total,total.balance,FLOAT\r\n");
					String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES "
							+ "(202, 0, " + organization.getId() + ", 'Y', 202, 'report.waiter', null, null, '" + sb.toString() + "', 'REPORT', '" + sectionGeneratorName + "', 'N');";
					executeSql(connection, sql);
				}
			} finally {
				if(rs != null) {
					rs.close();
				}
			}
		} catch(SQLException ex) {
		} finally {
			if(st != null) {
				try {
					st.close();
				} catch(SQLException ex) {
				}
			}
		}

		try {
			st = connection.createStatement();
			ResultSet rs = null;
			try {
				// The category, site, article and journal sections are only ever inserted when
				// absent, never replaced.
				rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.category' AND organization_id=" + organization.getId() + ";");
				if(!rs.first()) {
					String sectionGeneratorName = "amadeus.branch.documents.sectiongenerators.report.category.CategoryReportGenerator";
					StringBuilder sb = new StringBuilder();
					sb.append("report.category.datecriteria,date.from,STRING\r\n");
					sb.append("report.category.datecriteria,date.until,STRING\r\n");
					sb.append("report.category.waitercriteria,waiter.number,INTEGER\r\n");
					sb.append("report.category.waitercriteria,waiter.name,STRING\r\n");
					sb.append("report.category.waitercriteria,waiter.person.number,INTEGER\r\n");
					sb.append("report.category.waitercriteria,waiter.person.firstname,STRING\r\n");
					sb.append("report.category.waitercriteria,waiter.person.middlename,STRING\r\n");
					sb.append("report.category.waitercriteria,waiter.person.lastname,STRING\r\n");
					sb.append("report.category.grosscategory,grosscategory.number,INTEGER\r\n");
					sb.append("report.category.grosscategory,grosscategory.name,STRING\r\n");
					sb.append("report.category.grosscategory,grosscategory.balance,FLOAT\r\n");
					sb.append("report.category.category,category.number,INTEGER\r\n");
					sb.append("report.category.category,category.name,STRING\r\n");
					sb.append("report.category.category,category.balance,FLOAT\r\n");
					sb.append("report.category.total,total.balance,FLOAT\r\n");
					String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES "
							+ "(203, 0, " + organization.getId() + ", 'Y', 203, 'report.category', null, null, '" + sb.toString() + "', 'REPORT', '" + sectionGeneratorName + "', 'N');";
					executeSql(connection, sql);
				}
			} finally {
				if(rs != null) {
					rs.close();
				}
			}
		} catch(SQLException ex) {
		} finally {
			if(st != null) {
				try {
					st.close();
				} catch(SQLException ex) {
				}
			}
		}

		try {
			st = connection.createStatement();
			ResultSet rs = null;
			try {
				rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.site' AND organization_id=" + organization.getId() + ";");
				if(!rs.first()) {
					String sectionGeneratorName = "amadeus.branch.documents.sectiongenerators.report.site.SiteReportGenerator";
					StringBuilder sb = new StringBuilder();
					sb.append("report.site.datecriteria,date.from,STRING\r\n");
					sb.append("report.site.datecriteria,date.until,STRING\r\n");
					sb.append("report.site.waitercriteria,waiter.number,INTEGER\r\n");
					sb.append("report.site.waitercriteria,waiter.name,STRING\r\n");
					sb.append("report.site.waitercriteria,waiter.person.number,INTEGER\r\n");
					sb.append("report.site.waitercriteria,waiter.person.firstname,STRING\r\n");
					sb.append("report.site.waitercriteria,waiter.person.middlename,STRING\r\n");
					sb.append("report.site.waitercriteria,waiter.person.lastname,STRING\r\n");
					sb.append("report.site.site,site.number,INTEGER\r\n");
					sb.append("report.site.site,site.name,STRING\r\n");
					sb.append("report.site.site,site.balance,FLOAT\r\n");
					sb.append("report.site.seller.count,article.number,INTEGER\r\n");
					sb.append("report.site.seller.count,article.name,STRING\r\n");
					sb.append("report.site.seller.count,article.count,INTEGER\r\n");
					sb.append("report.site.seller.balance,article.number,INTEGER\r\n");
					sb.append("report.site.seller.balance,article.name,STRING\r\n");
					sb.append("report.site.seller.balance,article.balance,INTEGER\r\n");
					sb.append("report.site.seller.count.header,total.count,INTEGER\r\n");
					sb.append("report.site.seller.balance.header,total.balance.number,FLOAT\r\n");
					sb.append("report.site.total,total.balance,FLOAT\r\n");
					String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES "
							+ "(204, 0, " + organization.getId() + ", 'Y', 204, 'report.site', null, null, '" + sb.toString() + "', 'REPORT', '" + sectionGeneratorName + "', 'N');";
					executeSql(connection, sql);
				}
			} finally {
				if(rs != null) {
					rs.close();
				}
			}
		} catch(SQLException ex) {
		} finally {
			if(st != null) {
				try {
					st.close();
				} catch(SQLException ex) {
				}
			}
		}

		try {
			st = connection.createStatement();
			ResultSet rs = null;
			try {
				rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.article' AND organization_id=" + organization.getId() + ";");
				if(!rs.first()) {
					String sectionGeneratorName = "amadeus.branch.documents.sectiongenerators.report.article.ArticleReportGenerator";
					StringBuilder sb = new StringBuilder();
					sb.append("report.article.datecriteria,date.from,STRING\r\n");
					sb.append("report.article.datecriteria,date.until,STRING\r\n");
					sb.append("report.article.waitercriteria,waiter.number,INTEGER\r\n");
					sb.append("report.article.waitercriteria,waiter.name,STRING\r\n");
					sb.append("report.article.waitercriteria,waiter.person.number,INTEGER\r\n");
					sb.append("report.article.waitercriteria,waiter.person.firstname,STRING\r\n");
					sb.append("report.article.waitercriteria,waiter.person.middlename,STRING\r\n");
					sb.append("report.article.waitercriteria,waiter.person.lastname,STRING\r\n");
					sb.append("report.article.article,article.number,INTEGER\r\n");
					sb.append("report.article.article,article.name,STRING\r\n");
					sb.append("report.article.article,article.count,INTEGER\r\n");
					sb.append("report.article.article,article.balance,FLOAT\r\n");
					sb.append("report.article.tender,article.number,INTEGER\r\n");
					sb.append("report.article.tender,article.name,STRING\r\n");
					sb.append("report.article.tender,article.count,INTEGER\r\n");
					sb.append("report.article.tender,article.balance,FLOAT\r\n");
					String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES "
							+ "(205, 0, " + organization.getId() + ", 'Y', 205, 'report.article', null, null, '" + sb.toString() + "', 'REPORT', '" + sectionGeneratorName + "', 'N');";
					executeSql(connection, sql);
				}
			} finally {
				if(rs != null) {
					rs.close();
				}
			}
		} catch(SQLException ex) {
		} finally {
			if(st != null) {
				try {
					st.close();
				} catch(SQLException ex) {
				}
			}
		}

		try {
			st = connection.createStatement();
			ResultSet rs = null;
			try {
				rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.journal' AND organization_id=" + organization.getId() + ";");
				if(!rs.first()) {
					String sectionGeneratorName = "amadeus.branch.documents.sectiongenerators.report.journal.JournalReportGenerator";
					StringBuilder sb = new StringBuilder();
					sb.append("report.journal.datecriteria,date.from,STRING\r\n");
					sb.append("report.journal.datecriteria,date.until,STRING\r\n");
					sb.append("report.journal.waitercriteria,waiter.number,INTEGER\r\n");
					sb.append("report.journal.waitercriteria,waiter.name,STRING\r\n");
					sb.append("report.journal.waitercriteria,waiter.person.number,INTEGER\r\n");
					sb.append("report.journal.waitercriteria,waiter.person.firstname,STRING\r\n");
					sb.append("report.journal.waitercriteria,waiter.person.middlename,STRING\r\n");
					sb.append("report.journal.waitercriteria,waiter.person.lastname,STRING\r\n");
					// The journal data keys carry no "report." prefix, unlike the criteria keys
					// above them.
					sb.append("journal.data,book.date,STRING\r\n");
					sb.append("journal.data,book.time,STRING\r\n");
					sb.append("journal.data,table.number,STRING\r\n");
					sb.append("journal.data,article.number,INTEGER\r\n");
					sb.append("journal.data,article.name,STRING\r\n");
					sb.append("journal.data,count,INTEGER\r\n");
					sb.append("journal.data,amount,FLOAT\r\n");
					sb.append("journal.data,priceperunit,FLOAT\r\n");
					sb.append("journal.data,balance,FLOAT\r\n");
					sb.append("journal.data,financetype.number,INTEGER\r\n");
					sb.append("journal.data,financetype.name,STRING\r\n");
					sb.append("journal.data,financecategory.number,INTEGER\r\n");
					sb.append("journal.data,financecategory.name,STRING\r\n");
					sb.append("journal.data,vat.number,INTEGER\r\n");
					sb.append("journal.data,vat.name,STRING\r\n");
					sb.append("journal.data,sortorder.number,INTEGER\r\n");
					sb.append("journal.data,sortorder.name,STRING\r\n");
					sb.append("journal.data,pricelevel.number,INTEGER\r\n");
					sb.append("journal.data,pricelevel.name,STRING\r\n");
					sb.append("journal.data,waiter.number,INTEGER\r\n");
					sb.append("journal.data,waiter.name,STRING\r\n");
					sb.append("journal.data,waiter.person.number,INTEGER\r\n");
					sb.append("journal.data,waiter.person.firstname,STRING\r\n");
					sb.append("journal.data,waiter.person.middlename,STRING\r\n");
					sb.append("journal.data,waiter.person.lastname,STRING\r\n");
					sb.append("journal.data,masterwaiter.number,INTEGER\r\n");
					sb.append("journal.data,masterwaiter.name,STRING\r\n");
					sb.append("journal.data,masterwaiter.person.number,INTEGER\r\n");
					sb.append("journal.data,masterwaiter.person.firstname,STRING\r\n");
					sb.append("journal.data,masterwaiter.person.middlename,STRING\r\n");
					sb.append("journal.data,masterwaiter.person.lastname,STRING\r\n");
					String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES "
							+ "(206, 0, " + organization.getId() + ", 'Y', 206, 'report.journal', null, null, '" + sb.toString() + "', 'REPORT', '" + sectionGeneratorName + "', 'N');";
					executeSql(connection, sql);
				}
			} finally {
				if(rs != null) {
					rs.close();
				}
			}
		} catch(SQLException ex) {
		} finally {
			if(st != null) {
				try {
					st.close();
				} catch(SQLException ex) {
				}
			}
		}

		// Moves existing sections from the old generator class name to the name in the
		// report.finance subpackage, which is the one used by the insert above. If no section has
		// the old name, nothing changes.
		try {
			executeSql(connection, "UPDATE Sections SET section_generator_name='amadeus.branch.documents.sectiongenerators.report.finance.FinanceReportGenerator' WHERE organization_id=" + organization.getId() + " AND section_generator_name='amadeus.branch.documents.sectiongenerators.report.FinanceReportGenerator';");
		} catch(Exception ex) {
		}

		// Sections from the older report set are deleted by name, one statement each. Each delete
		// has its own try, so a failure on one name does not skip the rest. A name that is absent
		// deletes zero rows.
		try {
			// Only this organization's rows are removed. Sections with the same name in other
			// organizations stay.
			executeSql(connection, "DELETE FROM Sections WHERE organization_id=" + organization.getId() + " AND " + "name='OpenTable';");
		} catch(Exception ex) {
		}

		try {
			executeSql(connection, "DELETE FROM Sections WHERE organization_id=" + organization.getId() + " AND " + "name='OpenTable.header';");
		} catch(Exception ex) {
		}

		try {
			executeSql(connection, "DELETE FROM Sections WHERE organization_id=" + organization.getId() + " AND " + "name='WaiterArticle';");
		} catch(Exception ex) {
		}

		try {
			// report.controlblock is removed here, and nothing in this routine inserts it again.
			executeSql(connection, "DELETE FROM Sections WHERE organization_id=" + organization.getId() + " AND " + "name='report.controlblock';");
		} catch(Exception ex) {
		}

		try {
			executeSql(connection, "DELETE FROM Sections WHERE organization_id=" + organization.getId() + " AND " + "name='waiter.sales';");
		} catch(Exception ex) {
		}

		try {
			executeSql(connection, "DELETE FROM Sections WHERE organization_id=" + organization.getId() + " AND " + "name='waiter.payment';");
		} catch(Exception ex) {
		}

		try {
			executeSql(connection, "DELETE FROM Sections WHERE organization_id=" + organization.getId() + " AND " + "name='waiter.cash';");
		} catch(Exception ex) {
		}
	}
}
