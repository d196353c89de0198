/*
 * Brings a database up to the schema and reference data of routine version 00.00.02 through a long
 * series of steps, most of them guarded by a check on a column, a table, a row or a text marker,
 * so that a rerun skips work already done. doUpdateAmadeus runs the steps that take only a
 * connection and change tables or rows without an organization filter. doUpdate runs the remaining
 * steps for one organization in a fixed order, in which later steps rely on columns, tables and
 * rows that earlier ones add. Section rewrites are handed to the SectionDeltaRoutineUpdate
 * singleton, and getNextId and getNextNumber derive new keys as the current maximum plus one. The
 * only state is the static instance; all data travels through the Connection and Organization
 * arguments.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One shared routine object: the static instance is created when the class loads and getInstance
 * hands out that same object on every call. The two protected methods carry the connection-wide
 * steps and the per-organization steps.
 */
@Deprecated
public class DeltaRoutine000002Snapshot extends AbstractDeltaRoutine implements DeltaRoutine {

	/**
	 * Created eagerly and never replaced, so every caller of getInstance gets the same object.
	 * This class declares no instance fields, so that one object carries no per-call state and
	 * every step reads only its arguments.
	 */
	private static DeltaRoutine instance = new DeltaRoutine000002Snapshot();

	/**
	 * Returns the single instance held in the static field; it never returns null once the class
	 * has loaded.
	 */
	public static DeltaRoutine getInstance() {
		return instance;
	}

	/**
	 * Fixed version label of this routine; every call returns the same string, so it cannot change
	 * between runs.
	 */
	public String getVersion() {
		return "00.00.02";
	}

	/**
	 * Runs the steps that need no organization: they alter Organizations, TerminalTypes,
	 * GlobalAcfs, PeripheralEquipmentTypes and PrinterTypes as a whole, so doing them once per
	 * connection covers every organization. The order matters for TerminalTypes: the one-argument
	 * cd20111216 adds the device column that the insert in cd20120405 names.
	 */
	protected void doUpdateAmadeus(Connection connection) {
		// The one-argument overload; the two-argument cd20111216 called from doUpdate is a
		// different step that works on TableData columns.
		cd20111216(connection);
		cd20120112(connection);
		cd20120131(connection);
		cd20120305(connection);
		cd20120405(connection);
		sg20120418(connection);
		sg20120917(connection);
	}

	/**
	 * Adds the online_licence column only when it is missing, so a rerun does nothing. Because the
	 * column has a default of 'Y', every Organizations row that exists when the column is added
	 * receives 'Y', and new rows without an explicit value do too.
	 */
	private void sg20120917(Connection connection){
		if (!columnExists(connection, "Organizations", "online_licence")){
			executeSql(connection, "ALTER TABLE Organizations ADD COLUMN online_licence CHAR(1) DEFAULT 'Y';");
		}
	}
	
	/**
	 * Ensures the organization has a 'Main Language' master data row with value 'DE'. The check is
	 * by name and organization, not by id, so whenever the name is missing the row is inserted
	 * with the fixed id 8 and number 8. Any SQLException from creating the statement or reading
	 * the result ends the step without a message.
	 */
	private void sg20120503_1(Organization organization, Connection connection){
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				// The organization id is joined into the SQL text; first() moves to the first row
				// and returns false when the query found nothing, which is the case that triggers
				// the insert.
				rset = stmt.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='Main Language' AND organization_id=" + organization.getId() + ";");
				if (!rset.first()){
					String sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) " +
							"VALUES(8, 0," + organization.getId() + " , 'Y', 8, 'Main Language', NULL, NULL, 'DE');";
					executeSql(connection, sql);
				}
			} finally {
				// Closes the result set before the outer finally closes the statement; an
				// exception from this close propagates to the outer catch, where it is dropped.
				if (rset != null)
					rset.close();
			}
		} catch (SQLException e) {

		} finally {
			// Errors while closing the statement are ignored so they cannot hide or replace the
			// outcome of the step.
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}
	
	/**
	 * Same pattern as sg20120503_1 for the 'Main Currency' row: looked up by name and
	 * organization, inserted when missing with the fixed id 9, number 9 and value 'EUR'. A row
	 * that already has this name keeps its value, even if that value differs from 'EUR'.
	 */
	private void sg20120503_2(Organization organization, Connection connection){
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='Main Currency' AND organization_id=" + organization.getId() + ";");
				if (!rset.first()){
					String sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) " +
							"VALUES(9, 0," + organization.getId() + " , 'Y', 9, 'Main Currency', NULL, NULL, 'EUR');";
					executeSql(connection, sql);
				}
			} finally {
				if (rset != null)
					rset.close();
			}
		} catch (SQLException e) {

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Runs every per-organization step in one fixed sequence on the given connection. Several
	 * steps depend on earlier ones: cd20111108 and cd20111206 add the FinanceTypes columns that
	 * the inserts in cd20120328 name, cd20111115 creates the report sections 200 and 202 that
	 * cd20120329 extends, and gf20120709 creates the table that checkReplicationPermissions fills.
	 * Each step handles its own errors or none at all, so an exception that a step lets through
	 * stops the steps after it.
	 */
	protected void doUpdate(Organization organization, Connection connection) {
		// Adds FinanceTypes.default_vdoc_id with its foreign key to VirtualDocuments; the next
		// step then creates DocumentTemplates and its default rows.
		cd20110919(organization, connection);
		cd20110920(organization, connection);
		cd20111011(organization, connection);
		cd20111017(organization, connection);
		cd20111019(organization, connection);
		cd20111020(organization, connection);
		cd20111031(organization, connection);
		// Adds negative_balance_allowed to FinanceTypes, one of the columns the FinanceTypes
		// inserts of cd20120328 fill later in this sequence.
		cd20111108(organization, connection);
		cd20111109(organization, connection);
		cd20111110(organization, connection);
		cd20111111(organization, connection);
		// Creates, when missing, the report sections with ids 200 to 206 for this organization;
		// cd20120329 further down appends fields to sections 200 and 202, so it depends on this
		// step having run first.
		cd20111115(organization, connection);
		cd20111118(organization, connection);
		cd20111122(organization, connection);
		cd20111128(organization, connection);
		cd20111130(organization, connection);
		cd20111206(organization, connection);
		// Adds use_mixed_allowed and book_after_allowed to FinanceTypes; the inserts of cd20120328
		// name both columns and would fail on a table without them.
		cd20111214(organization, connection);
		cd20111216(organization, connection);
		cd20111222(organization, connection);
		cd20111223(organization, connection);
		cd20120109(organization, connection);
		cd20120111(organization, connection);
		// Inserts the PrinterTypes rows 5 to 9. The table has no organization filter, so the call
		// repeats for each organization, but the per-id checks turn every call after the first
		// into reads only.
		sg2011121(organization, connection);
		sg20120118(organization, connection);
		sg20120119(organization, connection);
		sg20120122(organization, connection);
		sg20120126(organization, connection);
		sg20120126_1(organization, connection);
		sg20120130(organization, connection);
		sg20120130_1(organization, connection);
		sg20120202(organization, connection);
		cd20120203(organization, connection);
		cd20120216(organization, connection);
		sd20120222(organization, connection);
		cd20120228(organization, connection);
		sg20120305(organization, connection);
		sg20120328(organization, connection);
		cd20120328(organization, connection);
		cd20120329(organization, connection);
		// Hands the organization and connection to the shared section routine; it runs after all
		// section steps above and before the master data, permission and constraint steps below.
		SectionDeltaRoutineUpdate.getInstance().doUpdate(organization, connection);
		sg20120503_1(organization, connection);
		sg20120503_2(organization, connection);
		cd20120507(organization, connection);
		cd20120529(organization, connection);
		sg20120630(organization, connection);
		// Creates GroupPermissions when it is missing; checkReplicationPermissions two calls later
		// reads and writes this table, so this call must stay before it.
		gf20120709(organization, connection);
		sg20120727(organization, connection);
		checkReplicationPermissions(organization, connection);
		// Adds a foreign key from PriceLevels to PriceFormulas; it has no existence check and runs
		// last in the sequence.
		cd20121011(organization, connection);
	}

	/**
	 * Adds the PriceLevels to PriceFormulas foreign key on every run, with no check for an
	 * existing constraint. With ON DELETE CASCADE, deleting a PriceFormulas row removes the
	 * PriceLevels rows of the same organization that point to it. Any exception that executeSql
	 * lets through is printed and the step ends.
	 */
	private void cd20121011(Organization organization, Connection connection){
		try {
			executeSql(connection, "ALTER TABLE PriceLevels " +
					"ADD CONSTRAINT FK_PriceLevels_PriceFormulas " +
					"FOREIGN KEY (formula_id, organization_id) REFERENCES PriceFormulas (id, organization_id) " +
					"ON DELETE CASCADE;");
		} catch (Exception exc){
			exc.printStackTrace();
		}
	}

	/**
	 * Makes sure group 1 of the organization holds the full set of 23 permission names. It counts
	 * the group's rows; with 23 or more nothing changes, otherwise all rows of the group are
	 * deleted and the 23 standard rows are inserted again. Example: a group with 22 rows loses
	 * them and gets the 23 rows numbered 1 to 23; a group with 25 rows keeps all 25. It is public,
	 * unlike the other steps.
	 */
	public void checkReplicationPermissions(Organization organization, Connection connection) {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				// COUNT returns exactly one row even when the group has no permissions, so first()
				// is true and getInt reads 0 in that case, which sends the group into the rebuild.
				rset = stmt.executeQuery("SELECT COUNT(name) FROM GroupPermissions WHERE organization_id = " + organization.getId() + "  AND group_id = 1;");
				// The threshold 23 equals the number of rows the INSERT below writes, so after one
				// successful rebuild the count reaches 23 and later runs skip this block.
				if (!(rset.first() && (rset.getInt(1) >= 23))) {
					// Deleting first is needed because GroupPermissions has a unique key on name,
					// group_id and organization_id; inserting the standard names over existing
					// ones of the same group would break that key.
					executeSql(
										connection,
										"DELETE FROM GroupPermissions WHERE organization_id = "
												+ organization.getId()
												+ " AND group_id = 1;\r\n");
					// One multi-row INSERT writes the 23 permissions with numbers 1 to 23, all for
					// group 1 and this organization; the id column is left to AUTO_INCREMENT.
					executeSql(
									connection,
									"INSERT INTO GroupPermissions (organization_id, group_id, number, name)"
											+ " VALUES (" + organization.getId()
											+ ", 1, 1, 'user'),("
											+ organization.getId()
											+ ", 1, 2, 'group'),("
											+ organization.getId()
											+ ", 1, 3, 'mecgroup'),("
											+ organization.getId()
											+ ", 1, 4, 'meccode'),("
											+ organization.getId()
											+ ", 1, 5, 'grosscategory'),("
											+ organization.getId()
											+ ", 1, 6, 'category'),("
											+ organization.getId()
											+ ", 1, 7, 'detailcategory'),("
											+ organization.getId()
											+ ", 1, 8, 'virtualdocument'),("
											+ organization.getId()
											+ ", 1, 9, 'document'),("
											+ organization.getId()
											+ ", 1, 10, 'sortorder'),("
											+ organization.getId()
											+ ", 1, 11, 'pricelevel'),("
											+ organization.getId()
											+ ", 1, 12, 'priceformula'),("
											+ organization.getId()
											+ ", 1, 13, 'stockarticle'),("
											+ organization.getId()
											+ ", 1, 14, 'financialserviceprovider'),("
											+ organization.getId()
											+ ", 1, 15, 'financecategory'),("
											+ organization.getId()
											+ ", 1, 16, 'financetype'),("
											+ organization.getId()
											+ ", 1, 17, 'vat'),("
											+ organization.getId()
											+ ", 1, 18, 'menucard'),("
											+ organization.getId()
											+ ", 1, 19, 'site'),("
											+ organization.getId()
											+ ", 1, 20, 'article'),("
											+ organization.getId()
											+ ", 1, 21, 'businessoverview'),("
											+ organization.getId()
											+ ", 1, 22, 'revenuedata'),("
											+ organization.getId()
											+ ", 1, 23, 'reporting');\r\n");
				}
			} finally {
				if (rset != null)
					rset.close();
			}
		} catch (SQLException e) {
			// Unlike most steps in this class, a failure here is printed before the step ends.
			e.printStackTrace();
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Creates GroupPermissions only when the table is missing. The primary key pairs id with
	 * organization_id, and the unique key UQ_Permissions_name allows a name once per group and
	 * organization, which is why checkReplicationPermissions clears a group before writing its
	 * names again.
	 */
	private void gf20120709(Organization organization, Connection connection){
		if (!tableExists(connection, "GroupPermissions"))
			executeSql(connection, "CREATE TABLE GroupPermissions("
							+ "id INTEGER NOT NULL AUTO_INCREMENT,"
							+ "version INTEGER DEFAULT 0,"
							+ "organization_id INTEGER NOT NULL,"
							+ "name VARCHAR(64) NOT NULL,"
							+ "number INTEGER NOT NULL,"
							+ "group_id INTEGER NOT NULL,"
							+ "PRIMARY KEY (id, organization_id),"
							+ "UNIQUE UQ_Permissions_name(name, group_id, organization_id),"
							+ "KEY (group_id, organization_id),"
							+ "KEY (organization_id)) Engine=InnoDB;");
	}

	/**
	 * Creates DeviceProperties and then its foreign key to Organizations, in that order because
	 * the constraint needs the table. Both statements sit under the same existence check, so the
	 * foreign key is added only in the run that creates the table. With ON DELETE CASCADE,
	 * removing an organization removes its device properties.
	 */
	private void sg20120727(Organization organization, Connection connection){
		if(!tableExists(connection, "DeviceProperties")){
			String createtablesql = "CREATE TABLE DeviceProperties("
					+ "id INTEGER NOT NULL AUTO_INCREMENT,"
					+ "\torganization_id INTEGER NOT NULL,"
					+ "device_id INTEGER NOT NULL,"
					+ "device_class VARCHAR(128) NOT NULL,"
					+ "\tname VARCHAR(64) NOT NULL,"
					+ " value TEXT NOT NULL,"
					+ "  PRIMARY KEY (id, organization_id)"
					+ ") Engine=InnoDB;";
			String foreignkeysql = "ALTER TABLE DeviceProperties "
					+ "ADD CONSTRAINT FK_DeviceProperties_Organizations "
					+ "\tFOREIGN KEY (organization_id) REFERENCES Organizations (id)"
					+ "\tON DELETE CASCADE;";
			executeSql(connection, createtablesql);
			executeSql(connection, foreignkeysql);
		}
	}

	/**
	 * Ensures the bon.header section is in the shape that bonheaderSectionUpdate produces. When
	 * the section exists and its fields match the boncopy pattern, the update runs and the method
	 * returns; when it exists without the match, nothing changes; when it is missing, getNextId is
	 * called and the update runs.
	 */
	private void sg20120630(Organization organization, Connection connection){
		Statement stmt = null;
		Integer id = null;
		//Section bon.header 
		String name = "bon.header";
		String generator = "amadeus.branch.documents.sectiongenerators.bon.BonHeaderGenerator";
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				// The name and organization id are joined into the SQL text; only whether a row
				// comes back matters for the branch taken.
				rset = stmt.executeQuery("SELECT id FROM Sections WHERE name='" + name+ "' AND organization_id="+ organization.getId() + ";");
				if (rset.first()) {
					id = rset.getInt(1);
					// The pattern has a leading % but no trailing one, so it matches only when
					// fields ends with the text header.boncopy,bon.copy,STRING; a value with
					// anything after that text, even a line break, does not match. Reusing the
					// statement closes the result set of the first query, as every JDBC execute
					// call does.
					rset = stmt.executeQuery("SELECT id FROM Sections WHERE name='" + name+ "' AND (fields LIKE '%header.boncopy,bon.copy,STRING') AND organization_id="+ organization.getId() + ";");
					if (rset.first()) {
						SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), connection);
					}
					// Returning here still runs both finally blocks, so the result set and the
					// statement are closed on this path too.
					return;
				}
				if (!rset.first()) {
					// section missing: reserve the next id and run the bon header update
					id = getNextId("Sections", organization, connection);
					SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), connection);
				}
			} finally {
				if (rset != null)
					rset.close();
			}
		} catch (SQLException e) {

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}
	
	/**
	 * Adds Sites.print_slips only when it is missing; existing sites receive the default 'Y'.
	 */
	private void cd20120529(Organization organization, Connection connection){
		if (!columnExists(connection, "Sites", "print_slips"))
			executeSql(
								connection,
								"ALTER TABLE Sites ADD COLUMN print_slips CHAR(1) DEFAULT 'Y';");
	}
	
	/**
	 * Sets type 'APOS' on the organization's financial service providers that have no type. It
	 * needs no existence check: after one run no row of the organization matches type IS NULL, so
	 * later runs change nothing, while rows that already have a type are never touched.
	 */
	private void cd20120507(Organization organization, Connection connection){
		executeSql(
				connection,
				"UPDATE FinancialServiceProviders SET type = 'APOS' WHERE type IS NULL AND organization_id = "
						+ organization.getId() + ";");
	}

	/**
	 * Inserts terminal type 23 when no row has number 23. TerminalTypes carries no organization
	 * column, so this runs once per connection from doUpdateAmadeus, and the insert names the
	 * device column that the one-argument cd20111216 adds earlier in that method.
	 */
	private void cd20120405(Connection connection) {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				// The check is on number while the insert writes both id and number as 23, so a
				// row with id 23 under another number would not stop the insert.
				rset = stmt.executeQuery("SELECT id FROM TerminalTypes WHERE number = 23;");
				if (!rset.first())
					executeSql(
										connection,
										"INSERT INTO TerminalTypes (id, version, is_active, number, name, config_data, device, category, is_public)"
												+ " VALUES(23, 0, 'Y', 23, '3rd Party Selbstbonierung', NULL, 'TERMINAL', 'CLIENT', 'Y');\r\n");
			} finally {
				if (rset != null)
					rset.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}
	
	/**
	 * Appends six statistics field entries to the fields of sections 200 and 202 of the
	 * organization. Each section is handled in its own block: a query tests whether the fields
	 * already contain report.finance.financecategory.statistics, and only when that text is absent
	 * does the UPDATE append the entries, so that text acts as the marker that stops a second
	 * append on reruns.
	 */
	private void cd20120329(Organization organization, Connection connection){
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT id, fields FROM Sections WHERE id = 200 AND organization_id = "
						+ organization.getId() + " AND fields LIKE '%report.finance.financecategory.statistics%';");
				// CONCAT keeps the existing fields and adds a space followed by the six entries,
				// which are separated from one another by single spaces rather than line breaks.
				if (!rset.first())
					executeSql(connection, "UPDATE Sections SET fields = CONCAT(fields, ' " 
													+ "report.finance.financecategory.statistics,financecategory.number,INTEGER "
													+ "report.finance.financecategory.statistics,financecategory.name,STRING "
													+ "report.finance.financecategory.statistics,financecategory.balance,FLOAT "
													+ "report.finance.financetype.statistics,financetype.number,INTEGER "
													+ "report.finance.financetype.statistics,financetype.name,STRING "
													+ "report.finance.financetype.statistics,financetype.balance,FLOAT ') "
											+ "WHERE id = 200 AND organization_id = " + organization.getId() + ";\r\n");
			} finally {
				if (rset != null)
					rset.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
		
		// The variable stmt is reused for the second section after the first block closed it; the
		// finally below closes this new statement.
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT id, fields FROM Sections WHERE id = 202 AND organization_id = "
						+ organization.getId() + " AND fields LIKE '%report.finance.financecategory.statistics%';");
				if (!rset.first())
					executeSql(										connection,
																	"UPDATE Sections SET fields = CONCAT(fields, ' "
																			+ "report.finance.financecategory.statistics,financecategory.number,INTEGER "
																			+ "report.finance.financecategory.statistics,financecategory.name,STRING "
																			+ "report.finance.financecategory.statistics,financecategory.balance,FLOAT "
																			+ "report.finance.financetype.statistics,financetype.number,INTEGER "
																			+ "report.finance.financetype.statistics,financetype.name,STRING "
																			+ "report.finance.financetype.statistics,financetype.balance,FLOAT ') "
																			+ "WHERE id = 202 AND organization_id = " + organization.getId() + ";\r\n");
			} finally {
				if (rset != null)
					rset.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Inserts peripheral equipment type 13 when no row with id 13 exists; the table has no
	 * organization column, so this runs once per connection. A failure is dropped without a
	 * message.
	 */
	private void cd20120305(Connection connection) {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=13;");
				if (!rset.first())
					executeSql(
									connection,
									"INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) "
											+ "VALUES (13, 13, 'Import/Export', 'SOFTWARE_INTERFACE', 'OTHER', 'IMPORTEXPORT');\r\n");
			} finally {
				if (rset != null)
					rset.close();
			}
		} catch (SQLException e) {

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}
	
	/**
	 * Renames printer type 4 when that row exists; when it is missing nothing is inserted, and a
	 * rerun writes the same name again without any other change.
	 */
	private void sg20120418(Connection connection){
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT id FROM PrinterTypes WHERE id=4;");
				if (rset.first())
					executeSql(
									connection,
									"UPDATE PrinterTypes SET name = 'Epson TM U295' WHERE id = 4 ;");
			} finally {
				if (rset != null)
					rset.close();
			}
		} catch (SQLException e) {

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Raises every GlobalAcfs.maxconn below 4 to 4 and leaves the others alone. Example: a row
	 * with 2 becomes 4, a row with 6 stays 6, and a NULL row stays NULL because NULL < 4 is not
	 * true. Rerunning it changes nothing.
	 */
	private void cd20120131(Connection connection) {
		executeSql(connection, "UPDATE GlobalAcfs SET maxconn = 4 WHERE maxconn < 4;");
	}

	/**
	 * Checks six document sections of the organization in turn: report header and footer through
	 * checkOrganizationDatasetReport, then bon header, bon footer, bill header and bill footer
	 * through their own check methods. The section name and generator class name are fixed here
	 * and passed on; only the report checks hand the generator to SectionDeltaRoutineUpdate.
	 */
	private void sg20120305(Organization organization, Connection connection){
		String nameheader = "report.header";
		String namefooter = "report.footer";
		String headergen = "amadeus.branch.documents.sectiongenerators.report.ReportHeaderGenerator";
		String footergen = "amadeus.branch.documents.sectiongenerators.report.ReportFooterGenerator";
		checkOrganizationDatasetReport(organization, connection, nameheader, headergen);
		checkOrganizationDatasetReport(organization, connection, namefooter, footergen);

		checkOrganizationDatasetBonHeader(organization, connection, "bon.header", "amadeus.branch.documents.sectiongenerators.bon.BonHeaderGenerator");
		checkOrganizationDatasetBonFooter(organization, connection, "bon.footer", "amadeus.branch.documents.sectiongenerators.bon.BonFooterGenerator");
		checkOrganizationDatasetBillHeader(organization, connection, "billdocument.header", "amadeus.branch.documents.sectiongenerators.bill.BillDocumentHeaderGenerator");
		checkOrganizationDatasetBillFooter(organization, connection, "billdocument.footer", "amadeus.branch.documents.sectiongenerators.bill.BillDocumentFooterGenerator");
	}



  /**
   * Checks the section named by name for this organization. When it exists and its fields contain
   * organization.name,STRING, documentFooterSectionUpdate runs; when it exists without that text,
   * nothing changes; when it is missing, getNextId is called and then documentFooterSectionUpdate
   * runs. The generator parameter is not used in the body. Any SQLException is dropped.
   */
  @Deprecated

  private void checkOrganizationDatasetBillFooter(Organization organization, Connection connection, String name, String generator)
  {
    Integer newSectionId = null;
    Statement stmt = null;
    //wenn das Standardbelegfuss Section noch nicht existiert, die Section und alle notwendigen Daten anlegen
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        // The name is placed between single quotes in the SQL text, so it must not contain a quote
        // itself; the callers here pass fixed names only.
        record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND organization_id=" + organization.getId() + ";");
        if(record.first()){
          newSectionId = record.getInt(1);
          // The LIKE condition repeats the same test twice, so in effect only
          // organization.name,STRING is required; running a second query on the same statement
          // closes the first result set.
          record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND (fields LIKE '%organization.name,STRING%' AND fields LIKE '%organization.name,STRING%') AND organization_id=" + organization.getId() + ";");
            if(record.first()){
              SectionDeltaRoutineUpdate.getInstance().documentFooterSectionUpdate(organization.getId(), connection);
            }
        } else {
          if (!record.first()) {
            newSectionId = getNextId("Sections", organization, connection);
            SectionDeltaRoutineUpdate.getInstance().documentFooterSectionUpdate(organization.getId(), connection);
          }
      }
      } finally {
        // Closes whichever result set the variable holds last; an earlier one was already closed
        // by the second executeQuery.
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
   * Same shape as the bill footer check, with documentHeaderSectionUpdate. The update runs only
   * when the existing section contains organization.name,STRING and
   * header.document,document.pagetotal,STRING; a section missing either text is left as it is, and
   * a missing section is followed by getNextId and the update.
   */
  private void checkOrganizationDatasetBillHeader(Organization organization, Connection connection, String name, String generator)
  {
    Integer newSectionId = null;
    Statement stmt = null;
    //wenn das Standardbelegkopf Section noch nicht existiert, die Section und alle notwendigen Daten anlegen
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND organization_id=" + organization.getId() + ";");
        if(record.first()){
          newSectionId = record.getInt(1);
          // All LIKE terms are joined with AND, so every listed text must appear somewhere in
          // fields for the row to count; their order inside fields does not matter.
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

  /**
   * Checks the bon footer section with the same three LIKE terms as the bill header check and
   * calls bonfooterSectionUpdate when all of them are present, or when the section is missing. An
   * existing section that lacks any of the texts stays unchanged.
   */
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

  /**
   * Checks the bon header section. It requires organization.name,STRING, organization.name1,STRING
   * and header.document,document.pagetotal,STRING before calling bonheaderSectionUpdate; a missing
   * section is handled the same way after getNextId.
   */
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
          // Because of the leading %, organization.name,STRING also matches inside a longer key
          // such as header.organization.name,STRING, so the test checks for text anywhere in
          // fields, not for a whole field entry.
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

  /**
   * Checks a report section and hands it to reportHeader with the section id and a flag. An
   * existing section whose fields contain all three marker texts is passed with its own id and
   * false; a missing section is passed with the id from getNextId and true. An existing section
   * without all the markers is left unchanged.
   */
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
          // The found id is kept so the update below targets the same section row.
          newSectionId = record.getInt(1);
          record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND (fields LIKE '%organization.name,STRING%' AND fields LIKE '%organization.name1,STRING%' AND fields LIKE '%header.document,document.pagetotal,STRING%')" +
              " AND organization_id=" + organization.getId() + ";");
            if(record.first()){
              SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), connection,  newSectionId, name, generator, false);
            }
        } else {
        if (!record.first()) {
          // getNextId gives one more than the organization's highest Sections id: with ids 1 to 14
          // present it returns 15. For an organization without any Sections row it yields 0, not
          // null, as described at getNextId.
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
   * Runs updatereportdocname for the report header and the report footer sections, each with its
   * own generator class name.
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

  /**
   * Makes sure a report section carries the document.name field. An existing section without that
   * text goes to reportHeader with its own id and false; a missing section goes with the id from
   * getNextId and true. The LIKE '%document.name%' test also matches longer keys that contain the
   * text, for example document.name1, and such a section counts as done.
   */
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
          // Reuses the statement, which closes the first result set; the found id was read before
          // this call, so it stays available.
          record = stmt.executeQuery("SELECT id FROM Sections WHERE name='"+ name +"' AND fields LIKE '%document.name%' AND organization_id=" + organization.getId() + ";");
          if(!record.first()){
            SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), connection,  newSectionId, name, generator, false);
          }
          // Falls das Feld document.name vorhanden ist, muessen die Sections nicht neu angelegt werden.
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
   * Adds the organization's 'Bewirtungstext' master data row when no row with that name exists. It
   * builds the multi-line text, takes the next id and the next number from getNextId and
   * getNextNumber, inserts the row with a NULL value, and then writes the text into it with a
   * separate UPDATE keyed on the new id and the organization.
   */
  private void sg20120130_1(Organization organization, Connection connection)
  {
    Statement stmt = null;
    // Pruefung, ob die Master Data Parameter "Bewirtungstext" bereits vorhanden ist.
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        record = stmt.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='Bewirtungstext'" +
            " AND organization_id=" + organization.getId() + ";");
        if (!record.first()) {
          StringBuilder bewirtungstext = new StringBuilder();
          // The Java literal holds a backslash followed by r, then a backslash followed by n, so
          // the SQL text carries these backslash escapes instead of raw line breaks and leaves
          // their reading to the SQL string literal.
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
          // Example: with ids 1 to 7 present for the organization, getNextId returns 8. With no
          // row at all it returns 0, so the fallback to 1 below applies only when the query itself
          // failed and null came back.
          Integer idBewirtungstext = getNextId("amadeus.MasterDataParameters", organization, connection);
          if (idBewirtungstext == null)
            idBewirtungstext = 1;
          // Computed the same way as the id, from MAX(number) + 1; number and id can therefore
          // differ when the two columns have different maxima.
          Integer nextNumberBewirtungstext =
              getNextNumber("amadeus.MasterDataParameters", organization, connection);
          if (nextNumberBewirtungstext == null)
            nextNumberBewirtungstext = 1;
          // The value is inserted as NULL first and filled by the UPDATE below; the insert only
          // needs id, number and name to succeed.
          String qryInsert =
              "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, " +
                  "number, name, description, image, value) VALUES( " + idBewirtungstext.toString() + ", " +
                  "0," + organization.getId() + " , 'Y', " +
                  nextNumberBewirtungstext.toString() + ", 'Bewirtungstext',NULL, NULL, NULL);";
          executeSql(connection, qryInsert);
          // The text is wrapped in single quotes, so none of the appended lines may contain a
          // quote; the current lines contain none.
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
   * Returns one more than the highest id of the organization in tableName, read as MAX(s1.id) + 1.
   * Gaps are not reused: with ids 3, 7 and 12 the result is 13. For an organization without rows
   * MAX is NULL, and getInt reads SQL NULL as 0, so the result is 0; null comes back only when the
   * statement or the query fails.
   */
  private Integer getNextId(String tableName, Organization organization, Connection connection)
  {
    Integer nextId = null;
    Statement stmt = null;
    try {
      stmt = connection.createStatement();
      ResultSet record = null;
      try {
        // The table name is joined into the SQL text; the table must have id and organization_id
        // columns for the query to run.
        record = stmt.executeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM " + tableName + " s1 WHERE organization_id=" +
          organization.getId() + ";");
          // An aggregate query always returns one row, so first() is true whenever the query ran.
          if(record.first())
            nextId = record.getInt(1);
      }
      catch (SQLException e) {
        // errors of the query itself yield null without being reported
      } finally {
        // closing the statement also closes its result set
        if (stmt != null) {
          try {
            stmt.close();
          }
          catch (SQLException e) {}
        }
      }
    }
    catch (SQLException e){
      // Only a failure to create the statement reaches here; query errors are dropped by the inner
      // catch, so both failure cases return null.
      e.printStackTrace();
    }
    finally {
      if (stmt != null)
        try {
          stmt.close();
        }
        catch (SQLException e) {}
    }
    // Callers must handle null as well as 0: sg20120130_1 replaces null with 1, while the section
    // check methods pass the value on without a check.
    return nextId;
  }


/**
 * Same computation as getNextId on the number column: MAX(s1.number) + 1 for the organization.
 * With numbers 1, 2 and 5 it returns 6; with no rows getInt reads the NULL as 0 and the method
 * returns 0, so null means only that a query or statement failed.
 */
@Deprecated


  // next free number of the organization in the given table, or null
  private Integer getNextNumber(String tableName, Organization organization, Connection inConnection) {
    Integer ret = null;
    Statement stmt = null;
    try {
      stmt = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = stmt.executeQuery("SELECT MAX(s1.number) + 1 as nextnumber FROM " + tableName + " s1 WHERE organization_id=" + organization.getId() + ";");
        if (rs.first()) {
          ret = rs.getInt(1);
        }
      }
      catch (SQLException ex) {
        //nicht gefunden dann null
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

    }
    catch (SQLException ex) {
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
   * Adds the 'Billnumber Amount' master data row with the value '150' when no row of that name
   * exists for the organization. The row always gets the fixed id 6 and number 6; an existing row
   * keeps its own value.
   */
  private void sg20120118(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='Billnumber Amount' AND organization_id=" + organization.getId() + ";");
        if (!rs.first()) {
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
   * Brings the bill.summary section up to date: updateSummurySection runs when the section exists
   * but its fields lack article.balance.saldo, and also when the section is missing. A section
   * that already contains that text is left as it is, so the text serves as the done marker.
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

          // The found id is read into lastId before this query replaces the result set.
          rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bill.summary' AND fields LIKE '%article.balance.saldo%' AND organization_id=" + organization.getId() + ";");
          if (!rs.first()) {
            SectionDeltaRoutineUpdate.getInstance().updateSummurySection(organization.getId(), inConnection);
          }
        }
        else {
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
   * Removes the organization's bill.metadaten section when one exists; other organizations'
   * sections with that name stay untouched. Failures of the query or the DELETE are dropped.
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
   * Checks the report.header section for the text header.organization,organization.zcount followed
   * by a space. An existing section without it is passed to reportHeader with its own id and
   * false; a missing section is passed with id 14 and true. The space in the pattern matters:
   * fields that hold that text followed by a comma or a line break do not match, and the section
   * is updated.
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

          rs = statement.executeQuery("SELECT id FROM Sections WHERE name='report.header' AND fields LIKE '%header.organization,organization.zcount %' AND organization_id=" + organization.getId() + ";");
          if (!rs.first()) {
            // In this branch lastId holds the found id, so the fallback 14 applies only on the
            // other branch, where lastId stays null.
            SectionDeltaRoutineUpdate.getInstance().reportHeader(organization.getId(), inConnection, (lastId == null ? 14 : lastId), "report.header", "amadeus.branch.documents.sectiongenerators.report.ReportHeaderGenerator", false);
          }
        }
        else {
          if (!rs.first()) {
            // Here lastId is still null, so the new section always gets id 14 with the true flag,
            // whatever ids the organization already uses.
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
   * The same check as sg20120126 for the report.footer section, searching its fields for the same
   * header.organization,organization.zcount text followed by a space. An existing section keeps
   * its id and gets false; a missing one is created through reportHeader with id 15 and true.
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
   * Updates the bon.header section through bonheaderSectionUpdate when it lacks
   * header.document,event.number, or when it is missing altogether. Unlike the section checks that
   * compute an id, this path calls no getNextId and passes only the organization id.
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

          // The leading and trailing % let the text appear anywhere in fields, so a longer key
          // such as header.document,event.number1 also counts as present.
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

  /**
   * Updates the bon.detail section through bonDetailSectionUpdate unless all three level.number
   * texts are already in its fields; a missing section is also updated. The first term requires a
   * space right after bon.detail.article,level.number,STRING, so the same entry followed by a line
   * break does not count.
   */
  private void sg20120130(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      Integer lastId = null;
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.detail' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {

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

  /**
   * Rebuilds the bill.article section through billDetailBlockSection unless all three marker texts
   * are present, and also when the section does not exist. The first marker requires a space after
   * article.balancenetto,FLOAT, so it matches only where that entry is followed by a space.
   */
  private void sg20120119(Organization organization, Connection inConnection) {
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      Integer lastId = null;
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM Sections WHERE name='bill.article' AND organization_id=" + organization.getId() + ";");
        if (rs.first()) {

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
   * Adds Organizations.closebusiness_active only when it is missing; existing organizations
   * receive 'N'. It runs once per connection from doUpdateAmadeus because the column belongs to
   * the shared Organizations table.
   */
  private void cd20120112(Connection inConnection) {
    if (!columnExists(inConnection, "Organizations", "closebusiness_active")) {
      String sql = "ALTER TABLE Organizations ADD COLUMN closebusiness_active CHAR(1) DEFAULT 'N';";
      executeSql(inConnection, sql);
    }
  }

  /**
   * Moves TerminalTypes from the is_dd flag to the device column and then inserts terminal types
   * 10, 22 and 24 if they are missing. The device column is added first because the flag
   * migration, the inserts here and the insert in cd20120405 all write it; each insert sits in its
   * own try block so one failing check does not skip the others.
   */
  private void cd20111216(Connection inConnection) {
    if (!columnExists(inConnection, "TerminalTypes", "device")) {
      String sql = "ALTER TABLE TerminalTypes ADD COLUMN device VARCHAR(64) DEFAULT 'TERMINAL';";
      executeSql(inConnection, sql);
    }
    // The presence of is_dd is the marker: once the column is dropped, reruns skip this block.
    if (columnExists(inConnection, "TerminalTypes", "is_dd")) {
      String sql = "UPDATE TerminalTypes SET device = 'DRINKDISPENSER' WHERE is_dd = 'Y';";
      executeSql(inConnection, sql);
      // The drop comes after the UPDATE, because rows flagged is_dd = 'Y' must be copied to device
      // = 'DRINKDISPENSER' before the flag column disappears.
      sql = "ALTER TABLE TerminalTypes DROP COLUMN is_dd;";
      executeSql(inConnection, sql);
    }

    // One variable serves the three insert blocks; each block creates a new statement and its
    // finally closes it again.
    Statement statement = null;

    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        // Checked by id; the insert writes the same value into id and number.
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
      // This first block catches every Exception, not only SQLException, and prints the trace
      // together with the connection's text form; the two blocks below catch only SQLException and
      // print nothing.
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

    // Terminal type 22 is inserted with device 'TERMINAL' and category 'ORDERMAN' when no row with
    // id 22 exists.
    try {
      statement = inConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = statement.executeQuery("SELECT id FROM TerminalTypes WHERE id=22;");

        if (!rs.first()) {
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

    // Terminal type 24 is inserted the same way when id 24 is missing.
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


/**
 * Renumbers the organization's 'Zwischensumme' finance type from 99 to 26 and adds finance types
 * 22, 23, 24, 25, 12 and 2 when their numbers are missing. Every part has its own try block, so a
 * failing check or insert does not stop the parts after it.
 */
@Deprecated


	/**
	 * Änderungen in der Datenbank ab 28.03.2012 durchführen.
	 *
	 * @param organization Organisation
	 * @param connection   Datenbankverbindung
	 */
	private void cd20120328(Organization organization, Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();

			// The first UPDATE moves both id and number; after it has matched, no row has id 99
			// and number 99 under that name any more.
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

		try {
			statement = connection.createStatement();

			ResultSet result = null;
			try {
				// The check is by number within the organization, while the insert sets id and
				// number to the same value; an organization that already has number 22 under any
				// name keeps that row and gets no insert.
				result = statement.executeQuery("SELECT id FROM FinanceTypes WHERE number=22 AND organization_id = " + organization.getId() + ";");
				if (!result.first())
					executeSql(connection,
							"INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
									"VALUES (22, " + organization.getId() + ", 22, 'Tischübergabe', 99, -1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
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
				result = statement.executeQuery("SELECT id FROM FinanceTypes WHERE number=23 AND organization_id = " + organization.getId() + ";");
				// Inserted with clearing_factor 1, where number 22 above uses -1; the other
				// columns are the same for numbers 22 to 25.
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
				// Number 12 is inserted with category_id 1, unlike the four rows above that use
				// category_id 99.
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
				// Number 2 also uses category_id 1, with clearing_factor 1.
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
		// Adds two unique keys on VirtualDocuments without checking for them first. Each ALTER has
		// its own try, so a failing first ALTER still lets the second run; any exception is
		// dropped. The keys allow a name or a number only once per organization, while different
		// organizations may share them.
		try {
			 executeSql(connection, "ALTER TABLE VirtualDocuments ADD UNIQUE UQ_VirtualDocuments_name(name, organization_id);");
		} catch (Exception ignored) { }

		try {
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
		// Adds drawer to Waiters and to Documents, each under its own check, so a table that
		// already has the column does not stop the other from getting it. Existing rows receive
		// -1.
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
		// The column and its foreign key are added together under one check; the constraint needs
		// the column, so it must follow the ADD COLUMN.
		if (!columnExists(connection, "AmadeusSessions", "tableheaderarchive_id")) {
			executeSql(connection, "ALTER TABLE AmadeusSessions ADD COLUMN tableheaderarchive_id BIGINT DEFAULT NULL;");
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
		// Creates CloseBusinessLog and its five foreign keys only when the table is missing. The
		// constraints follow the CREATE because each refers to columns of the new table.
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

			// With ON DELETE CASCADE on each key, deleting an organization, a waiter or a natural
			// person removes the log rows that refer to it.
			executeSql(connection, "ALTER TABLE CloseBusinessLog ADD CONSTRAINT FK_CloseBusinessLog_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;");
			executeSql(connection, "ALTER TABLE CloseBusinessLog ADD CONSTRAINT FK_CloseBusinessLog_NaturalPersons FOREIGN KEY (waiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) ON DELETE CASCADE;");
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
			// parent_id refers back to Terminals of the same organization; with ON DELETE CASCADE,
			// deleting a terminal also deletes the terminals that name it as parent.
			executeSql(connection, "ALTER TABLE Terminals ADD COLUMN parent_id INTEGER DEFAULT NULL;");
			executeSql(connection, "ALTER TABLE Terminals ADD CONSTRAINT FK_Terminals_Terminals_2 FOREIGN KEY (parent_id, organization_id) REFERENCES Terminals(id, organization_id) ON DELETE CASCADE;");
		}

		// Den Monitoring-Modus ans Terminal schreiben
		if (!columnExists(connection, "Terminals", "monitoring_mode")) {
			executeSql(connection, "ALTER TABLE Terminals ADD COLUMN monitoring_mode VARCHAR(32) DEFAULT NULL;");
		}

		// Alte Terminal-Referenz der Dokumente löschen
		if (columnExists(connection, "Documents", "monitor_id")) {
			// The foreign key is dropped before the column it uses, since a column that still
			// belongs to a foreign key constraint cannot be dropped on its own.
			executeSql(connection, "ALTER TABLE Documents DROP FOREIGN KEY FK_Documents_Terminals;");
			executeSql(connection, "ALTER TABLE Documents DROP COLUMN monitor_id;");
		}

		// Terminal-Referenzen für den Master hinzufügen
		if (!columnExists(connection, "Documents", "monitor_master_id")) {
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
			executeSql(connection, "ALTER TABLE TableData DROP FOREIGN KEY FK_TableData_Terminals;");
			executeSql(connection, "ALTER TABLE TableData DROP COLUMN monitor_id;");
		}

		// Terminal-Referenzen für Bon 1
		if (!columnExists(connection, "TableData", "monitor_bon1master_id")) {
			// Each of the ten bon monitor columns is added with its foreign key under its own
			// check, so a partly migrated table gets only the columns it still lacks.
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

		// MonitoringState uses id alone as primary key and adds a unique key on id with
		// organization_id; the TableData foreign key below therefore refers to TableData by id
		// only.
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

		// The archive table mirrors MonitoringState but points to TableDataArchive through a
		// three-column key of id, tableheaderarchive_id and organization_id.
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



  /**
   * Drops and re-adds the two MenuCards_Sites foreign keys to Organizations on every run, with no
   * existence check. The new constraints have no ON DELETE clause, so the default action applies
   * and an Organizations row that is still referenced cannot be deleted. If executeSql throws on a
   * drop, the steps after it in this method do not run.
   */
  @Deprecated


  private void cd20111223(Organization organization, Connection connection) {
      executeSql(connection, "ALTER TABLE MenuCards_Sites DROP FOREIGN KEY FK_MenuCards_Sites_Organizations_1;");
      executeSql(connection, "ALTER TABLE MenuCards_Sites ADD CONSTRAINT FK_MenuCards_Sites_Organizations_1 FOREIGN KEY (organization1_id) REFERENCES Organizations (id);");
      executeSql(connection, "ALTER TABLE MenuCards_Sites DROP FOREIGN KEY FK_MenuCards_Sites_Organizations_2;");
      executeSql(connection, "ALTER TABLE MenuCards_Sites ADD CONSTRAINT FK_MenuCards_Sites_Organizations_2 FOREIGN KEY (organization2_id) REFERENCES Organizations (id);");
    }

    /**
     * Sets terminal 0 of the organization to waiterlogin_mode 'FIX' with waiter_id 0 unless the
     * mode is already 'FIX'. A NULL mode also triggers the update, because "FIX".equals(null) is
     * false. When terminal 0 does not exist nothing happens.
     */
    private void cd20111222(Organization organization, Connection connection) {
      Statement statement = null;
      try {
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          result = statement.executeQuery("SELECT waiterlogin_mode FROM Terminals WHERE id=0 AND organization_id = " + organization.getId() + ";");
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
     * Adds monitordatetime to TableData and TableDataArchive and two monitoring state columns to
     * TableData, each guarded separately so a rerun adds only the missing ones; all default to
     * NULL.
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
     * Widens addinfo to TEXT only while columnHasType reports VARCHAR 255, so once the column is
     * TEXT later runs skip it. It then adds description1 to description5 to SalesArticles, each
     * under its own check; the mixed case in the keywords makes no difference because SQL keywords
     * are not case sensitive.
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
     * Inserts printer types 5 to 9 into the schema-qualified PrinterTypes table when each id is
     * missing. Every id has its own try block, so a failure for one id still lets the later ones
     * run. The config_data values carry backslash escapes in the SQL text, in the same way as the
     * text in sg20120130_1.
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
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          result = statement.executeQuery("SELECT id FROM amadeus.PrinterTypes WHERE id=6; ");
          // Compared with id 5, this row's config_data starts with a linelength entry.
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
     * Adds three FinanceTypes flags, each defaulting to 'N' for existing rows and each under its
     * own check.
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
     * Creates MecCodeGroups when missing, makes sure the organization has a group with id 0, then
     * links MecCodes to the groups. The order is required: the new MecCodes column defaults to 0
     * and its foreign key refers to the group with id 0, so that row must exist before the
     * constraint is added.
     */
    private void cd20111130(Organization organization, Connection connection) {
    //new Table MecCodeGroups
      if (!tableExists(connection, "MecCodeGroups")) {
        executeSql(connection, "CREATE TABLE MecCodeGroups ( id INTEGER NOT NULL AUTO_INCREMENT, version INTEGER DEFAULT 0, organization_id INTEGER NOT NULL, is_active CHAR(1) DEFAULT 'Y', number INTEGER NOT NULL, name VARCHAR(64) NOT NULL, description LONGTEXT, image LONGTEXT, visible CHAR(1) DEFAULT 'Y', PRIMARY KEY (id, organization_id), KEY (organization_id), UNIQUE UQ_MecCodeGroups_name(name, organization_id), UNIQUE UQ_MecCodeGroups_number(number, organization_id)) Engine=InnoDB;\r\n");
        executeSql(connection, "ALTER TABLE MecCodeGroups ADD CONSTRAINT FK_MecCodeGroups_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;\r\n");
      }
      Statement statement = null;
      try {
        statement = connection.createStatement();
        ResultSet result = null;
        try {
          result = statement.executeQuery("SELECT id FROM MecCodeGroups WHERE id=0 AND organization_id=" + organization.getId() + ";");
          if (!result.first()) {
            // The insert leaves id to AUTO_INCREMENT, because an explicit 0 in such a column is
            // normally taken as a request for a new value; the UPDATE keyed on number 0 then sets
            // the id to 0.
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
      // Existing MecCodes rows receive 0 from the column default, so they point at the group with
      // id 0 created above.
      if (!columnExists(connection, "MecCodes", "meccodegroup_id")) {
        executeSql(connection, "ALTER TABLE MecCodes ADD COLUMN meccodegroup_id INTEGER DEFAULT 0;\r\n");
        executeSql(connection, "ALTER TABLE MecCodes ADD CONSTRAINT FK_MecCodes_MecCodeGroups FOREIGN KEY (meccodegroup_id, organization_id) REFERENCES MecCodeGroups (id, organization_id) ON DELETE CASCADE;\r\n");
      }
      // Runs on every call and sets any NULL group of the organization to 0; rows that already
      // have a group are not touched.
      executeSql(connection, "UPDATE MecCodes SET meccodegroup_id = 0 WHERE meccodegroup_id IS NULL AND organization_id = " + organization.getId() + ";\r\n");
    }

    /**
     * Adds situation_id with a NOT NULL default of 0 to TableData and TableDataArchive, each
     * followed by its foreign key to Sites. Existing rows all receive 0, so the constraint can be
     * added only where a Sites row with id 0 exists for every organization that has rows in that
     * table.
     */
    private void cd20111128(Organization organization, Connection connection) {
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
    


@Deprecated


	/**
	 * Runs every step in a fixed order for the given organization. Schema changes (foreign keys,
	 * columns, table drops, column defaults) act on the whole table, while row updates, inserts
	 * and deletes are limited to organization.getId(), except the master waiter resets that go
	 * with their column defaults. Most SQLExceptions are caught and dropped, so a failing step does
	 * not stop the steps after it.
	 */
	private void cd20111115(Organization organization, Connection connection) {

		// Dropping the foreign key has no existence check; the exception is dropped, so the column
		// check below still runs when the key is already gone.
		try {
			executeSql(connection, "ALTER TABLE TableHeaders DROP FOREIGN KEY FK_TableHeaders_BillData;");
		} catch (Exception ex) {}

		// The column is dropped only after the foreign key that used it, since the constraint
		// would otherwise hold on to the column.
		if(columnExists(connection, "TableHeaders", "bill_id")) {
			executeSql(connection, "ALTER TABLE TableHeaders DROP COLUMN bill_id;");
		}

		try {
			executeSql(connection, "ALTER TABLE TableHeaderArchive DROP FOREIGN KEY FK_TableHeaderArchive_BillData;");
		} catch (Exception ex) {}

		if(columnExists(connection, "TableHeaderArchive", "bill_id")) {
			executeSql(connection, "ALTER TABLE TableHeaderArchive DROP COLUMN bill_id;");
		}

		// BillData is dropped last, after the keys and columns in TableHeaders and
		// TableHeaderArchive that referred to it.
		if(tableExists(connection, "BillData")) {
			executeSql(connection, "DROP TABlE BillData;");
		}

		// The default value acts as the marker that this block has already run. Once
		// masterwaiter_id defaults to "0", later runs skip both MODIFY statements and the UPDATE.
		// Any other default, including null when no default is set, runs the block. The default
		// belongs to the schema, so the organizations sharing it find the block done after the
		// first; the UPDATEs therefore reset the rows of all of them.
		if(!"0".equals(getColumnDefaultValue(connection, "TableData", "masterwaiter_id"))) {
			executeSql(connection, "ALTER TABLE TableData MODIFY COLUMN masterwaiter_id INTEGER DEFAULT 0;");
			executeSql(connection, "ALTER TABLE TableData MODIFY COLUMN masterwaiterperson_id INTEGER DEFAULT 0;");
			executeSql(connection, "UPDATE TableData SET masterwaiter_id=0, masterwaiterperson_id=0 WHERE masterwaiter_id IS NULL;");
		}

		if(!"0".equals(getColumnDefaultValue(connection, "TableDataArchive", "masterwaiter_id"))) {
			executeSql(connection, "ALTER TABLE TableDataArchive MODIFY COLUMN masterwaiter_id INTEGER DEFAULT 0;");
			executeSql(connection, "ALTER TABLE TableDataArchive MODIFY COLUMN masterwaiterperson_id INTEGER DEFAULT 0;");
			executeSql(connection, "UPDATE TableDataArchive SET masterwaiter_id=0, masterwaiterperson_id=0 WHERE masterwaiter_id IS NULL;");
		}

		Statement st = null;
		try {
			st = connection.createStatement();
			ResultSet rs = null;
			try {
				// When report.finance exists, the method looks for section number 200 still
				// holding the old key report.finance.financecategory followed by a comma. Newer
				// keys such as report.finance.financecategory.sales, do not match, because a dot
				// follows the text instead of a comma.
				rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.finance' AND organization_id=" + organization.getId() + ";");
				if(rs.first()) {
					rs = st.executeQuery("SELECT id FROM Sections WHERE number=200 AND fields LIKE '%report.finance.financecategory,%' AND organization_id=" + organization.getId() + ";");
					if(rs.first()) {
						// The DELETE removes every section of the organization whose fields hold
						// the old key, which can include report.finance itself and other sections
						// as well.
						executeSql(connection, "DELETE FROM Sections WHERE fields LIKE '%report.finance.financecategory,%' AND organization_id=" + organization.getId() + ";");
					}
					// The section is looked up again after the possible DELETE, so the check below
					// sees whether report.finance survived; if it was removed, it is rebuilt with
					// id 200.
					rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.finance' AND organization_id=" + organization.getId() + ";");
				}
				// Reached with the first result when no report.finance existed, or with the fresh
				// lookup; in both cases no row means the section is inserted.
				if(!rs.first()) {
					String sectionGeneratorName = "amadeus.branch.documents.sectiongenerators.report.finance.FinanceReportGenerator";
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
					// The field list is built with real CR LF line breaks in the Java string, and
					// the whole list goes into one quoted SQL value; section id and number are
					// both fixed at 200.
					String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES (200, 0, " + organization.getId() + ", 'Y', 200, 'report.finance', null, null, '" + sb.toString() + "', 'REPORT', '" + sectionGeneratorName + "', 'N');";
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
				// Creates report.opentable with the fixed id and number 201 when the organization
				// has no section of that name; an existing one is not changed.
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
				if(rs.first()) {
					// The same migration as for section 200, here for number 202: a waiter report
					// that still holds the old financecategory key is deleted with every other
					// section of the organization holding that key, and then rebuilt below.
					rs = st.executeQuery("SELECT id FROM Sections WHERE number=202 AND fields LIKE '%report.finance.financecategory,%' AND organization_id=" + organization.getId() + ";");
					if(rs.first()) {
						executeSql(connection, "DELETE FROM Sections WHERE fields LIKE '%report.finance.financecategory,%' AND organization_id=" + organization.getId() + ";");
					}
					rs = st.executeQuery("SELECT id FROM Sections WHERE name='report.waiter' AND organization_id=" + organization.getId() + ";");
				}
				if(!rs.first()) {
					String sectionGeneratorName = "amadeus.branch.documents.sectiongenerators.report.waiter.WaiterReportGenerator";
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
				// Creates report.category with id and number 203 when missing; it has no migration
				// of old fields.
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
				// Creates report.site with id and number 204 when missing.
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
				// Creates report.article with id and number 205 when missing.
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
				// Creates report.journal with id and number 206 when missing; its journal.data
				// fields list one booking line's columns, from date and time to the master waiter
				// person.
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

		try {
			// Renames the finance generator class only on rows that still use the old name, so a
			// rerun matches nothing.
			executeSql(connection, "UPDATE Sections SET section_generator_name='amadeus.branch.documents.sectiongenerators.report.finance.FinanceReportGenerator' WHERE organization_id=" + organization.getId() + " AND section_generator_name='amadeus.branch.documents.sectiongenerators.report.FinanceReportGenerator';");
		} catch(Exception ex) {
		}

		try {
			// Each obsolete section name is deleted in its own try block, so a failing DELETE does
			// not keep the following names from being removed; only this organization's rows are
			// affected.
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


  /**
 * Update steps, one per dated change, that bring the database schema up to date by adding
 * missing columns, constraints, indexes and tables.
 */
@Deprecated()


  private void cd20111111(Organization organization, Connection connection) {
    // Adds the Sites columns vat_level, pricelevel_id and print_onhold and the AmadeusSessions
    // site_override_id column, each under its own check. Columns that reference another table get
    // their foreign key in the same guarded block, right after the ADD COLUMN that creates them.
    if (!columnExists(connection, "Sites", "vat_level"))
      executeSql(connection, "ALTER TABLE Sites ADD COLUMN vat_level INTEGER DEFAULT 0;");
    if (!columnExists(connection, "Sites", "pricelevel_id")) {
      executeSql(connection, "ALTER TABLE Sites ADD COLUMN pricelevel_id INTEGER DEFAULT NULL;");
      executeSql(connection, "ALTER TABLE Sites ADD CONSTRAINT FK_Sites_PriceLevels FOREIGN KEY (pricelevel_id, organization_id) REFERENCES PriceLevels (id, organization_id) ON DELETE CASCADE;");
    }
    if (!columnExists(connection, "Sites", "print_onhold"))
      executeSql(connection, "ALTER TABLE Sites ADD COLUMN print_onhold CHAR(1) DEFAULT 'N';");
    if (!columnExists(connection, "AmadeusSessions", "site_override_id")) {
      executeSql(connection, "ALTER TABLE AmadeusSessions ADD COLUMN site_override_id INTEGER DEFAULT NULL;");
      executeSql(connection, "ALTER TABLE AmadeusSessions ADD CONSTRAINT FK_AmadeusSessions_Sites_override FOREIGN KEY (site_override_id, organization_id) REFERENCES Sites(id, organization_id) ON DELETE CASCADE;");
    }
  }

  private void cd20111110(Organization organization, Connection connection) {
    // When bookdate is missing, every row of TimeReportingEntries is deleted, for all
    // organizations and not only this one, so no existing row needs a value for the new NOT NULL
    // column that has no default. After the column exists, later runs keep the data.
    if (!columnExists(connection, "TimeReportingEntries", "bookdate")) {
      executeSql(connection, "DELETE FROM TimeReportingEntries;");
      executeSql(connection, "ALTER TABLE TimeReportingEntries ADD COLUMN bookdate DATE NOT NULL;");
    }
    // The archive table is emptied and extended the same way, under its own check.
    if (!columnExists(connection, "TimeReportingEntriesArchive", "bookdate")) {
      executeSql(connection, "DELETE FROM TimeReportingEntriesArchive;");
      executeSql(connection, "ALTER TABLE TimeReportingEntriesArchive ADD COLUMN bookdate DATE NOT NULL;");
    }
  }

  private void cd20111118(Organization organization, Connection connection) {
    // Also deletes all rows, of every organization, when zcount is missing, even though this
    // column has a default of 0; the check makes it happen only once per table.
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
   * Adds columns to FinanceCategories, FinanceExtendedInfo, RebateRules, TableData,
   * TableDataArchive, TableHeaders, TableHeaderArchive and Vats, each under its own check. fsp_id
   * and account_id are NOT NULL without a default, so they are added to rows already present with
   * whatever value the database fills in for that type.
   */
  private void cd20111109(Organization organization, Connection connection) {
    if (!columnExists(connection, "FinanceCategories", "cattype"))
      executeSql(connection, "ALTER TABLE FinanceCategories ADD COLUMN cattype VARCHAR(32) DEFAULT 'NONCASH';");
    if (!columnExists(connection, "FinanceCategories", "fixed_number"))
      executeSql(connection, "ALTER TABLE FinanceCategories ADD COLUMN fixed_number CHAR(1) DEFAULT 'N';");
    if (!columnExists(connection, "FinanceExtendedInfo", "fsp_id")) {
      executeSql(connection, "ALTER TABLE FinanceExtendedInfo ADD COLUMN fsp_id INTEGER NOT NULL;");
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
    // The rebate foreign keys are added outside the column checks and run on every call; once a
    // key exists, the repeated ALTER's exception is dropped here, and the next column check still
    // runs.
    try {
      executeSql(connection, "ALTER TABLE TableDataArchive ADD CONSTRAINT FK_TableDataArchive_RebateRules1 FOREIGN KEY (organization_id, rebate1_id) REFERENCES RebateRules (organization_id, id);");
    } catch (Exception ex) {
    }
    if (!columnExists(connection, "TableDataArchive", "rebate2_id"))
      executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN rebate2_id INTEGER DEFAULT NULL;");
    try {
      executeSql(connection, "ALTER TABLE TableDataArchive ADD CONSTRAINT FK_TableDataArchive_RebateRules2 FOREIGN KEY (organization_id, rebate2_id) REFERENCES RebateRules (organization_id, id);");
    } catch (Exception ex) {
    }
    if (!columnExists(connection, "TableDataArchive", "rebate3_id"))
      executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN rebate3_id INTEGER DEFAULT NULL;");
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

  /**
   * Adds two FinanceTypes flags defaulting to 'N'; the trailing CR LF after the semicolon is part
   * of the SQL text.
   */
  private void cd20111108(Organization organization, Connection connection) {
    if (!columnExists(connection, "FinanceTypes", "open_amount_allowed"))
      executeSql(connection, "ALTER TABLE FinanceTypes ADD COLUMN open_amount_allowed CHAR(1) DEFAULT 'N';\r\n");
    if (!columnExists(connection, "FinanceTypes", "negative_balance_allowed"))
      executeSql(connection, "ALTER TABLE FinanceTypes ADD COLUMN negative_balance_allowed CHAR(1) DEFAULT 'N';\r\n");
  }

  private void cd20111031(Organization organization, Connection connection) {
    // An archive table without archive_id is dropped, so the create below rebuilds it with
    // archive_id in the primary key; its rows are lost in that case.
    if (tableExists(connection, "TimereportingEntriesArchive") && !columnExists(connection, "TimeReportingEntriesArchive", "archive_id"))
      executeSql(connection, "DROP TABLE TimeReportingEntriesArchive;\r\n");

    // The CREATE and both foreign keys are joined into one string and sent in a single executeSql
    // call, so whether all three statements run depends on how executeSql handles a
    // multi-statement text.
    if (!tableExists(connection, "TimeReportingEntriesArchive")) {
      StringBuffer script = new StringBuffer();
      script.append("CREATE TABLE TimeReportingEntriesArchive ( archive_id BIGINT NOT NULL AUTO_INCREMENT, id BIGINT NOT NULL, organization_id INTEGER NOT NULL, version INTEGER DEFAULT 0, person_id INTEGER NOT NULL, start DATETIME NOT NULL, stop DATETIME DEFAULT NULL, service_end CHAR(1) DEFAULT 'N', PRIMARY KEY (archive_id, organization_id)) Engine=InnoDB;\r\n");
      script.append("ALTER TABLE TimeReportingEntriesArchive ADD CONSTRAINT FK_TimeReportingEntriesArchive_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;\r\n");
      script.append("ALTER TABLE TimeReportingEntriesArchive ADD CONSTRAINT FK_TimeReportingEntriesArchive_NaturalPersons FOREIGN KEY (person_id, organization_id) REFERENCES NaturalPersons (id, organization_id) ON DELETE CASCADE;\r\n");
      executeSql(connection, script.toString());
    }
  }

  /**
   * Adds the TableHeaders index on every run without a check; when it already exists the exception
   * is dropped.
   */
  private void cd20111020(Organization organization, Connection connection) {
    try {
      executeSql(connection, "ALTER TABLE TableHeaders ADD INDEX IDX_TableHeaders_tablenumber (organization_id, table_number, floatingguestchecknumber_id, document);");
    } catch (Exception ex) {
    }
  }

  /**
   * Adds Documents.financetype_id with its foreign key to FinanceTypes; both sit under the column
   * check, so the key is added only in the run that adds the column.
   */
  private void cd20111019(Organization organization, Connection connection) {
    if (!columnExists(connection, "Documents", "financetype_id")) {
      executeSql(connection, "ALTER TABLE Documents ADD COLUMN financetype_id INTEGER DEFAULT NULL;");
      executeSql(connection, "ALTER TABLE Documents ADD CONSTRAINT FK_Documents_FinanceTypes FOREIGN KEY (financetype_id, organization_id) REFERENCES FinanceTypes (id, organization_id) ON DELETE CASCADE;");
    }
  }

  /**
   * Drops SystemDocumentNumbers when present and creates DocumentRunningNumbers and its archive
   * when missing. In both tables the primary key includes businessdate and zcount, and the unique
   * key allows a running number only once per organization, document, business date and zcount.
   */
  private void cd20111017(Organization organization, Connection connection) {
    if (tableExists(connection, "SystemDocumentNumbers"))
      executeSql(connection, "DROP TABLE SystemDocumentNumbers;");
    if (!tableExists(connection, "DocumentRunningNumbers")) {
      StringBuffer script = new StringBuffer();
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
   * Adds an index on PushMessages on every run; an exception, such as an existing index name, is
   * dropped.
   */
  private void cd20111011(Organization organization, Connection connection) {
    try {
      executeSql(connection, "ALTER TABLE PushMessages ADD INDEX IDX_PushMssages_globalacf_datetime (global_acf, pushdatetime);");
    } catch (Exception ex) {
    }
  }

  /**
   * Adds FinanceTypes.default_vdoc_id; with ON DELETE CASCADE, deleting a virtual document deletes
   * the finance types that use it as default.
   */
  private void cd20110919(Organization organization, Connection connection) {
    if (!columnExists(connection, "FinanceTypes", "default_vdoc_id")) {
      executeSql(connection, "ALTER TABLE FinanceTypes ADD COLUMN default_vdoc_id INTEGER DEFAULT NULL;");
      executeSql(connection, "ALTER TABLE FinanceTypes ADD CONSTRAINT FK_FinanceTypes_VirtualDocuments FOREIGN KEY (default_vdoc_id, organization_id) REFERENCES VirtualDocuments (id, organization_id) ON DELETE CASCADE;");
    }
  }



  @Deprecated


	private void cd20110920(Organization organization, Connection connection) {

		//20110920
		//Create 'DocumentTemplates' table with its default rows, 'print_first_page_header' and 'print_last_page_footer' columns,
		//and the 'template_id' column at 'Documents' table.
		if (!this.tableExists(connection, "DocumentTemplates")) {
			
			// The table is created without the two print flags; they are added by the checks
			// further down, so new and older tables end up with the same columns.
			this.executeSql(connection, 
				"CREATE TABLE DocumentTemplates " +
				"( " +
				"id INTEGER NOT NULL AUTO_INCREMENT, " +
				"version INTEGER DEFAULT 0, " +
				"organization_id INTEGER NOT NULL, " +
				"is_active CHAR(1) DEFAULT 'Y', " +
				"number INTEGER NOT NULL, " +
				"name VARCHAR(64) NOT NULL, " +
				"description LONGTEXT, " +
				"image LONGTEXT, " +
				"page_width INTEGER NOT NULL DEFAULT 0, " +
				"page_height INTEGER NOT NULL DEFAULT 0, " +
				"margin_top INTEGER NOT NULL DEFAULT 0, " +
				"margin_right INTEGER NOT NULL DEFAULT 0, " +
				"margin_bottom INTEGER NOT NULL DEFAULT 0, " +
				"margin_left INTEGER NOT NULL DEFAULT 0, " +
				"parameters LONGTEXT, " +
				"PRIMARY KEY (id, organization_id), " +
				"UNIQUE UQ_DocumentTemplates_name(name, organization_id), " +
				"UNIQUE UQ_DocumentTemplates_number(number, organization_id) " +
				") Engine=InnoDB;"
			);
			// The foreign key follows the CREATE because it needs the table; with ON DELETE
			// CASCADE the templates go when their organization is deleted.
			this.executeSql(connection,
				"ALTER TABLE DocumentTemplates ADD CONSTRAINT FK_DocumentTemplates_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;"
			);
		}

		// One statement and one result variable serve both lookups; each inner finally closes the
		// result set before the next query reuses the variable.
		Statement statement = null;
		ResultSet result = null;
		
		try {
			statement = connection.createStatement();
			
			//Create "No assignment" document template.
			try {
				result = statement.executeQuery("SELECT id FROM DocumentTemplates WHERE id=0 AND organization_id="+organization.getId()+";");
				if (!result.first()) {
					// Inserted without an id and then moved to id 0 by the UPDATE keyed on number
					// 0, because AUTO_INCREMENT normally turns an explicit 0 into a new value; the
					// -1 page and margin values are written as given.
					this.executeSql(connection, 
							"INSERT INTO DocumentTemplates (organization_id, number, name, page_width, page_height, margin_top, margin_right, margin_bottom, margin_left) " +
							"VALUES ("+organization.getId()+", 0, 'Keine Zuordnung', -1, -1, -1, -1, -1, -1);\r\n"
						);
					this.executeSql(connection, "UPDATE DocumentTemplates SET id=0 WHERE organization_id="+organization.getId()+" AND number=0;");
				}
			} finally {
				if (result != null)
					result.close();
			}
			
			//Create default "Bill" document template.
			try {
				result = statement.executeQuery("SELECT id FROM DocumentTemplates WHERE id=1 AND organization_id="+organization.getId()+";");
				if (!result.first()) {
					// The template with id 1 is inserted with an explicit id, which AUTO_INCREMENT
					// accepts as given since it is not 0.
					this.executeSql(connection, 
							"INSERT INTO DocumentTemplates (id, organization_id, number, name, page_width, page_height, margin_top, margin_right, margin_bottom, margin_left) " +
							"VALUES (1, "+organization.getId()+", 1, 'Bonrolle', -1, -1, -1, -1, -1, -1);\r\n"
						);
				}
			} finally {
				if (result != null)
					result.close();
			}
		} catch (SQLException sqle) {
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException sqle) {
				}
			}
		}
		
		// Added only when missing, so both freshly created tables and older ones get the flag with
		// default 'Y'.
		if (!this.columnExists(connection, "DocumentTemplates", "print_first_page_header"))
			this.executeSql(connection, 
				"AlTER TABLE DocumentTemplates ADD COLUMN print_first_page_header CHAR(1) DEFAULT 'Y';"
			);
		
		if (!this.columnExists(connection, "DocumentTemplates", "print_last_page_footer"))
			this.executeSql(connection, 
				"AlTER TABLE DocumentTemplates ADD COLUMN print_last_page_footer CHAR(1) DEFAULT 'Y';"
			);
		
		//Add 'template_id' column with constraint to 'Documents' table.
		if (!this.columnExists(connection, "Documents", "template_id")) {
			// template_id is added only after DocumentTemplates exists, because the foreign key
			// below refers to that table; with ON DELETE CASCADE, deleting a template deletes the
			// documents that use it.
			this.executeSql(connection, 
					"AlTER TABLE Documents ADD COLUMN template_id INTEGER DEFAULT NULL;"
				);
			this.executeSql(connection, 
					"ALTER TABLE Documents ADD CONSTRAINT FK_Documents_DocumentTemplates FOREIGN KEY (template_id, organization_id) REFERENCES DocumentTemplates (id, organization_id) ON DELETE CASCADE;"
				);
		}
	}
}
