package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@Deprecated
public class DeltaRoutine000002Snapshot extends AbstractDeltaRoutine implements DeltaRoutine {

	/**
	 * A single shared instance is created eagerly when the class loads.
	 */
	private static DeltaRoutine instance = new DeltaRoutine000002Snapshot();

	public static DeltaRoutine getInstance() {
		return instance;
	}

	/**
	 * Version string this routine represents.
	 */
	public String getVersion() {
		return "00.00.02";
	}

	/**
	 * Schema and global data steps that run once for the whole database, not per organization. The
	 * guards in each step let them be repeated.
	 */
	protected void doUpdateAmadeus(Connection connection) {
		cd20111216(connection);
		cd20120112(connection);
		cd20120131(connection);
		cd20120305(connection);
		cd20120405(connection);
		sg20120418(connection);
		sg20120917(connection);
	}

	private void sg20120917(Connection connection){
		// The existence check makes the ALTER a no-op on reruns. Existing rows get the default
		// 'Y'.
		if (!columnExists(connection, "Organizations", "online_licence")){
			executeSql(connection, "ALTER TABLE Organizations ADD COLUMN online_licence CHAR(1) DEFAULT 'Y';");
		}
	}
	
	private void sg20120503_1(Organization organization, Connection connection){
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='Main Language' AND organization_id=" + organization.getId() + ";");
				// first() is false when the organization has no 'Main Language' row. The default
				// is then inserted with fixed id and number 8.
				if (!rset.first()){
					String sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) " +
							"VALUES(8, 0," + organization.getId() + " , 'Y', 8, 'Main Language', NULL, NULL, 'DE');";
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
	
	private void sg20120503_2(Organization organization, Connection connection){
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='Main Currency' AND organization_id=" + organization.getId() + ";");
				// Same pattern as sg20120503_1, with fixed id and number 9.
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
	 * Per-organization steps in a fixed order. Several later steps depend on tables or rows made
	 * by earlier ones, so append new steps at the end.
	 */
	protected void doUpdate(Organization organization, Connection connection) {
		cd20110919(organization, connection);
		cd20110920(organization, connection);
		cd20111011(organization, connection);
		cd20111017(organization, connection);
		cd20111019(organization, connection);
		cd20111020(organization, connection);
		cd20111031(organization, connection);
		cd20111108(organization, connection);
		cd20111109(organization, connection);
		cd20111110(organization, connection);
		cd20111111(organization, connection);
		cd20111115(organization, connection);
		cd20111118(organization, connection);
		cd20111122(organization, connection);
		cd20111128(organization, connection);
		cd20111130(organization, connection);
		cd20111206(organization, connection);
		cd20111214(organization, connection);
		cd20111216(organization, connection);
		cd20111222(organization, connection);
		cd20111223(organization, connection);
		cd20120109(organization, connection);
		cd20120111(organization, connection);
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
		// Runs the section update for this organization between the report changes and the
		// master-data defaults. Keep it ahead of sg20120630, which calls back into the same class.
		SectionDeltaRoutineUpdate.getInstance().doUpdate(organization, connection);
		sg20120503_1(organization, connection);
		sg20120503_2(organization, connection);
		cd20120507(organization, connection);
		cd20120529(organization, connection);
		sg20120630(organization, connection);
		gf20120709(organization, connection);
		sg20120727(organization, connection);
		// Must run after gf20120709, which creates GroupPermissions when it is missing.
		checkReplicationPermissions(organization, connection);
		cd20121011(organization, connection);
	}

	private void cd20121011(Organization organization, Connection connection){
		try {
			// Any exception is printed and swallowed, so a failure to add the constraint does not
			// abort the organization update.
			executeSql(connection, "ALTER TABLE PriceLevels " +
					"ADD CONSTRAINT FK_PriceLevels_PriceFormulas " +
					"FOREIGN KEY (formula_id, organization_id) REFERENCES PriceFormulas (id, organization_id) " +
					"ON DELETE CASCADE;");
		} catch (Exception exc){
			exc.printStackTrace();
		}
	}

	public void checkReplicationPermissions(Organization organization, Connection connection) {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT COUNT(name) FROM GroupPermissions WHERE organization_id = " + organization.getId() + "  AND group_id = 1;");
				// Rewrites the group 1 permission set unless at least 23 rows exist, which is the
				// number inserted below. No row or a lower count, say 20, leads to a full rebuild.
				// Any count of 23 or more, even with different names, is left untouched.
				if (!(rset.first() && (rset.getInt(1) >= 23))) {
					// The old rows are deleted before the insert so that the unique key (name,
					// group_id, organization_id) cannot reject the new rows when only part of the
					// set was present.
					executeSql(
										connection,
										"DELETE FROM GroupPermissions WHERE organization_id = "
												+ organization.getId()
												+ " AND group_id = 1;\r\n");
					// Inserts numbers 1 to 23 in one statement. If you add a permission here,
					// raise the threshold of 23 above to match, or every run will rebuild the set
					// again.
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
			e.printStackTrace();
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}

	private void gf20120709(Organization organization, Connection connection){
		// Created only when absent. The unique key on name, group_id and organization_id is what
		// makes the delete-then-insert in checkReplicationPermissions necessary.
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
			// The foreign key is added in a second statement after the table exists. Both run only
			// when the table was absent, so a rerun does nothing.
			String foreignkeysql = "ALTER TABLE DeviceProperties "
					+ "ADD CONSTRAINT FK_DeviceProperties_Organizations "
					+ "\tFOREIGN KEY (organization_id) REFERENCES Organizations (id)"
					+ "\tON DELETE CASCADE;";
			executeSql(connection, createtablesql);
			executeSql(connection, foreignkeysql);
		}
	}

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
				// The name and organization id are built into the SQL text. A failure of any query
				// here is caught and ignored, so later steps still run.
				rset = stmt.executeQuery("SELECT id FROM Sections WHERE name='" + name+ "' AND organization_id="+ organization.getId() + ";");
				if (rset.first()) {
					id = rset.getInt(1);
					// Asks whether the fields text ends with the boncopy entry. The bon header
					// update runs only in that case. Either way the method returns as soon as the
					// section exists.
					rset = stmt.executeQuery("SELECT id FROM Sections WHERE name='" + name+ "' AND (fields LIKE '%header.boncopy,bon.copy,STRING') AND organization_id="+ organization.getId() + ";");
					if (rset.first()) {
						SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), connection);
					}
					return;
				}
				// Reached only when the first query found no bon.header section for this
				// organization. The id read by getNextId is kept in a local and not used
				// afterwards.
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
	
	private void cd20120529(Organization organization, Connection connection){
		// Guarded so reruns do not try to add the column twice.
		if (!columnExists(connection, "Sites", "print_slips"))
			executeSql(
								connection,
								"ALTER TABLE Sites ADD COLUMN print_slips CHAR(1) DEFAULT 'Y';");
	}
	
	private void cd20120507(Organization organization, Connection connection){
		// Backfills only rows with a null type for this organization. Rows that already have a
		// type keep it.
		executeSql(
				connection,
				"UPDATE FinancialServiceProviders SET type = 'APOS' WHERE type IS NULL AND organization_id = "
						+ organization.getId() + ";");
	}

	private void cd20120405(Connection connection) {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				// Inserts terminal type 23 only when no row with that number exists.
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
	
	private void cd20120329(Organization organization, Connection connection){
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT id, fields FROM Sections WHERE id = 200 AND organization_id = "
						+ organization.getId() + " AND fields LIKE '%report.finance.financecategory.statistics%';");
				// The LIKE check keeps the append to one time. Without it, each run would add the
				// statistics entries again. The leading space inside CONCAT separates them from
				// the existing fields text.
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
		
		// Same check-then-append for section 202. The statement variable is reused after being
		// closed above.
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

	private void cd20120305(Connection connection) {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				// Inserts type 13 only when no row with that id exists. Errors are silently
				// ignored.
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
	
	private void sg20120418(Connection connection){
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery("SELECT id FROM PrinterTypes WHERE id=4;");
				// Renames only an existing row 4. A missing row is not created.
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

	private void cd20120131(Connection connection) {
		// Raises maxconn to a floor of 4. For example, 2 becomes 4, while 6 stays 6.
		executeSql(connection, "UPDATE GlobalAcfs SET maxconn = 4 WHERE maxconn < 4;");
	}

	private void sg20120305(Organization organization, Connection connection){
		String nameheader = "report.header";
		String namefooter = "report.footer";
		String headergen = "amadeus.branch.documents.sectiongenerators.report.ReportHeaderGenerator";
		String footergen = "amadeus.branch.documents.sectiongenerators.report.ReportFooterGenerator";
		// Header and footer datasets for reports are checked first, then bon and bill sections,
		// each with its generator class name.
		checkOrganizationDatasetReport(organization, connection, nameheader, headergen);
		checkOrganizationDatasetReport(organization, connection, namefooter, footergen);

		checkOrganizationDatasetBonHeader(organization, connection, "bon.header", "amadeus.branch.documents.sectiongenerators.bon.BonHeaderGenerator");
		checkOrganizationDatasetBonFooter(organization, connection, "bon.footer", "amadeus.branch.documents.sectiongenerators.bon.BonFooterGenerator");
		checkOrganizationDatasetBillHeader(organization, connection, "billdocument.header", "amadeus.branch.documents.sectiongenerators.bill.BillDocumentHeaderGenerator");
		checkOrganizationDatasetBillFooter(organization, connection, "billdocument.footer", "amadeus.branch.documents.sectiongenerators.bill.BillDocumentFooterGenerator");
	}

}
