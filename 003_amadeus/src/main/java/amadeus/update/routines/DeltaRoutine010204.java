/*
 * Brings a database up to the "01.02.04" level through a single shared DeltaRoutine.
 * doUpdateAmadeus takes only a connection: it adds a column to Organizations and inserts two
 * PrinterTypes rows into the amadeus schema. doUpdate takes an Organization and runs a fixed
 * sequence of steps keyed by its id. Those steps add or drop columns and indexes, insert missing
 * Sections, FinanceTypes and MasterDataParameters rows, rewrite section field lists, and grant
 * read access to an external database user. Almost every step first checks the current state (a
 * column, an index or a matching row) and acts only when that check calls for it, so steps already
 * applied are skipped.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DeltaRoutine010204 extends AbstractDeltaRoutine implements DeltaRoutine {
	
	/**
	 * The one shared instance. The constructor is private, so getInstance is the only way to
	 * obtain the routine.
	 */
	private static DeltaRoutine instance = new DeltaRoutine010204();

	private DeltaRoutine010204() {
		
	}
	
	public static DeltaRoutine getInstance() {
		return instance;
	}

	@Override
	public String getVersion() {
		// Version string this routine reports. It matches the digits in the class name.
		return "01.02.04";
	}
	
	@Override
	protected void doUpdateAmadeus(Connection connection) {
		// These steps take no Organization. The two PrinterTypes inserts name the amadeus schema
		// explicitly, so they act on that schema whatever the connection's default schema is.
		cd20140317(connection);
		me20140416(connection);
		sg20140528(connection);
	}

	private void cd20140317(Connection connection) {
		// Adds ustid as VARCHAR(16), defaulting to NULL, only when columnExists reports the column
		// absent.
		if (!columnExists(connection, "Organizations", "ustid")) {
			executeSql(connection, "ALTER TABLE Organizations ADD COLUMN ustid VARCHAR(16) DEFAULT NULL;");
		}
	}

	@Override
	protected void doUpdate(Organization organization, Connection connection) {
		// Steps run in this order on the same connection. Several of them rewrite the same
		// Sections rows, and a later step may overwrite a field list that an earlier one just
		// wrote.
		sg20140317(organization, connection);
		sg20140327(organization, connection);
		sg20140330(organization, connection);
		sg20140522(organization, connection);
		sg20140526(organization, connection);
		me20140610(organization, connection);
		sg20140702(organization, connection); //Indizies bauen
		// Unlike its neighbours, this step opens its own connections and does not use the passed
		// one for its grants.
		userreplication(organization, connection);
		sg20140724(organization, connection);
		// sg20140730 runs before sg20140813, so a priority column it creates is already NOT NULL.
		// sg20140813 then only changes a column that was there before and reports as nullable.
		sg20140730(organization, connection);
		max20140731(organization, connection);
		sg20140806(organization, connection);
		sg20140813(organization, connection);
		sg20140820(organization, connection);
	}

	/**
	 * For organization sections 30, 31, 36 and 37, replaces the whole fields value with
	 * metaDatenBill() unless the entry header.pager,pager.number,STRING already appears in it. It
	 * then refreshes the bon.header and bon.footer sections unless they contain
	 * header.pager,pager.number. Each check has its own try block, so a failure in one is printed
	 * and the next check still runs.
	 */
	private void sg20140820(Organization organization, Connection connection) {
    	Statement selectStatement = null;
    	// Outer try/finally owns the Statement and closes it, ignoring close errors. The inner
    	// finally closes the ResultSet before that happens.
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			// With % on both sides, the entry may sit anywhere in fields. For example,
    			// "a,b,STRING\r\nheader.pager,pager.number,STRING\r\n" counts as already updated.
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 30 AND organization_id = " + organization.getId() +
					" AND fields LIKE '%header.pager,pager.number,STRING%';");
    			// first() is false when no row matched, meaning either the section is missing or
    			// it lacks the entry. For organization id 7 this issues UPDATE ... WHERE
    			// organization_id = 7 AND id = 30. If section 30 does not exist, that UPDATE
    			// changes nothing.
    			if (!resultset.first()) {
    				executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + 
    					"' WHERE organization_id = " + organization.getId() + " AND id = 30;");
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
    	// The same check and rewrite for section 31. The variable is reused, and the earlier
    	// statement was already closed in the finally above.
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 31 AND organization_id = " + organization.getId() +
					" AND fields LIKE '%header.pager,pager.number,STRING%';");
    			if (!resultset.first()) {
    				executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + 
    					"' WHERE organization_id = " + organization.getId() + " AND id = 31;");
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 36 AND organization_id = " + organization.getId() +
					" AND fields LIKE '%header.pager,pager.number,STRING%';");
    			if (!resultset.first()) {
    				executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + 
    					"' WHERE organization_id = " + organization.getId() + " AND id = 36;");
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 37 AND organization_id = " + organization.getId() +
					" AND fields LIKE '%header.pager,pager.number,STRING%';");
    			if (!resultset.first()) {
    				executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + 
    					"' WHERE organization_id = " + organization.getId() + " AND id = 37;");
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
    	// Resetting to null means a failure in createStatement leaves nothing for the finally
    	// block to close.
    	selectStatement = null;
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			// This check selects by section name rather than by id. Its pattern lacks the
    			// trailing ",STRING", so any type after pager.number satisfies it.
    			resultset = selectStatement.executeQuery("SELECT id FROM Sections WHERE name='bon.header' AND " +
					"(fields LIKE '%header.pager,pager.number%') AND organization_id=" + organization.getId() + ";");
    			if (!resultset.first()) {
    				SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), connection);
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
    	selectStatement = null;
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			resultset = selectStatement.executeQuery("SELECT id FROM Sections WHERE name='bon.footer' AND " +
					"(fields LIKE '%header.pager,pager.number%') AND organization_id=" + organization.getId() + ";");
	    		if (!resultset.first()) {
	    			SectionDeltaRoutineUpdate.getInstance().bonfooterSectionUpdate(organization.getId(), connection);
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
	}

	private void sg20140813(Organization organization, Connection connection) {
		// Acts only when columnIsNullable reports priority as nullable. Once the column is NOT
		// NULL, later runs skip the step.
		if (columnIsNullable(connection, "SalesArticles", "priority")) {
			// The UPDATE comes first, so no NULL remains when the column is redefined as NOT NULL
			// with default 0.
			executeSql(connection, "Update SalesArticles set priority = 0 where priority IS NULL;");
			executeSql(connection, "ALTER TABLE SalesArticles CHANGE priority priority INT( 11 ) NOT NULL DEFAULT 0;");
		}
	}

	/**
	 * Deletes FinanceTypes rows 24 and 25 of this organization when they exist. Any SQLException
	 * is caught and discarded, so the remaining doUpdate steps still run.
	 */
	private void sg20140806(Organization organization, Connection connection) {
		Statement selectStatement = null;
		
		try {
			selectStatement = connection.createStatement();
			ResultSet resultset = null;
			try {
				resultset = selectStatement.executeQuery("SELECT id FROM  FinanceTypes WHERE id=24 AND organization_id= " + organization.getId() + ";\r\n");
				if(resultset.first()) {
					executeSql(connection, "Delete from FinanceTypes WHERE id = 24 AND organization_id= " + organization.getId() + ";\r\n");
				}
				// Executing a new query on the same Statement closes the previous ResultSet under
				// JDBC rules. Only this second result set is left for the finally block to close.
				resultset = selectStatement.executeQuery("SELECT id FROM  FinanceTypes WHERE id=25 AND organization_id= " + organization.getId() + ";\r\n");
				if(resultset.first()) {
					executeSql(connection, "Delete from FinanceTypes WHERE id = 25 AND organization_id= " + organization.getId() + ";\r\n");
				}
			} finally {
				if (resultset != null) {resultset.close();};
			}
		} catch (SQLException e) {
		} finally {
			if (selectStatement != null) {
				try {
					selectStatement.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	private void max20140731(Organization organization, Connection connection) {
		// Adds split_id as a nullable INT to TableHeaders when it is missing.
		if(!columnExists(connection, "TableHeaders", "split_id")) {
			executeSql(connection, "ALTER TABLE TableHeaders ADD COLUMN split_id INT DEFAULT NULL;");
		}
	}

	private void sg20140730(Organization organization, Connection connection) {
		// Creates priority directly as NOT NULL with default 0, so existing rows get 0.
		if(!columnExists(connection, "SalesArticles", "priority")) {
			executeSql(connection, "ALTER TABLE salesarticles ADD COLUMN priority INT(11) NOT NULL DEFAULT 0;");
		}
	}

	private void sg20140724(Organization organization, Connection connection) {
		// Moves pager_number from the data tables to the header tables. The dropped values are not
		// copied across, so the new header columns start as NULL.
		if (columnExists(connection, "TableData", "pager_number")) {
			executeSql(connection, "ALTER TABLE TableData DROP COLUMN pager_number;");
		}
		if (columnExists(connection, "TableDataArchive", "pager_number")) {
			executeSql(connection, "ALTER TABLE TableDataArchive DROP COLUMN pager_number;");
		}
		if (!columnExists(connection, "TableHeaders", "pager_number")) {
			executeSql(connection, "ALTER TABLE TableHeaders ADD COLUMN pager_number INT DEFAULT NULL;");
		}
		if (!columnExists(connection, "TableHeaderArchive", "pager_number")) {
			executeSql(connection, "ALTER TABLE TableHeaderArchive ADD COLUMN pager_number INT DEFAULT NULL;");
		}
		Statement selectStatement = null;
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			// Refreshes bon.header unless its fields already contain
    			// header.document,pager.number. sg20140820 later checks for
    			// header.pager,pager.number instead, so a section that passes here can still be
    			// refreshed there.
    			resultset = selectStatement.executeQuery("SELECT id FROM Sections WHERE name='bon.header' AND " +
					"(fields LIKE '%header.document,pager.number%') AND organization_id=" + organization.getId() + ";");
    			if (!resultset.first()) {
    				SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), connection);
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
    	selectStatement = null;
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			resultset = selectStatement.executeQuery("SELECT id FROM Sections WHERE name='bon.footer' AND " +
					"(fields LIKE '%header.document,pager.number%') AND organization_id=" + organization.getId() + ";");
	    		if (!resultset.first()) {
	    			SectionDeltaRoutineUpdate.getInstance().bonfooterSectionUpdate(organization.getId(), connection);
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
	}

	private void userreplication(Organization organization, Connection connection) {
		// A null result is treated as a sign that the external user cannot yet reach the amadeus
		// database, and it triggers the grant below.
		Connection amadeusConnection = PersistencyManagerV2.getInstance().getConnection("amadeus", "external", "CHANGE_ME");
		if (amadeusConnection == null) {
			// Only the local parameter is reassigned. The caller's connection stays open and
			// unaffected, while this administrative connection is closed right after the grant.
			connection = PersistencyManagerV2.getInstance().getAdministrativeConnection("amadeus");
			executeSql(connection, "GRANT SELECT ON amadeus.* TO 'external'@'localhost' IDENTIFIED BY 'CHANGE_ME';");
			try {connection.close();} catch (Exception e) {}
		}
		
		// The organization database name is built from the organization number. For example,
		// number 5 gives amadeus_5.
		Connection organizationConnection = PersistencyManagerV2.getInstance().getConnection("amadeus_" + organization.getNumber(), "external", "CHANGE_ME");
		if (organizationConnection == null) {
			connection = PersistencyManagerV2.getInstance().getAdministrativeConnection("amadeus");
			try {
				Statement s = connection.createStatement();
				// This Statement's SQLExceptions are printed. If the first grant fails, the second
				// is skipped.
				s.execute("GRANT SELECT ON amadeus_" + organization.getNumber() + ".* TO 'external'@'localhost' IDENTIFIED BY 'CHANGE_ME';");
				s.execute("GRANT SELECT ON amadeus_" + organization.getNumber() + ".* TO 'external'@'127.0.0.1' IDENTIFIED BY 'CHANGE_ME';");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {connection.close();} catch (Exception e) {}
		}
	}

	private void sg20140702(Organization organization, Connection connection) {
		// Drops the old index and adds the replacement, which puts organization_id first. Each
		// drop and add runs only when indexExists reports that it is needed.
		if (indexExists(connection, "TableDataArchive", "IDX_id_addinfo")) {
			String remove = "ALTER TABLE TableDataArchive DROP INDEX IDX_id_addinfo;";
			// Each statement is wrapped on its own, so a failed index change is printed and the
			// remaining index steps still run.
			try {executeSql(connection, remove);} catch (Exception exc) {exc.printStackTrace();}
		}
		if (!indexExists(connection, "TableDataArchive", "IDX_org_id_addinfo")) {
			// addinfo(200) indexes only the first 200 characters of addinfo, which keeps the index
			// key bounded.
			String idx = "ALTER TABLE TableDataArchive ADD INDEX IDX_org_id_addinfo (organization_id, id, addinfo(200));";
			try {executeSql(connection, idx);} catch (Exception exc) {exc.printStackTrace();}
		}
		
		if (indexExists(connection, "CloseBusinessLog", "IDX_zcount_orgdate")) {
			String remove = "ALTER TABLE CloseBusinessLog DROP INDEX IDX_zcount_orgdate;";
			try {executeSql(connection, remove);} catch (Exception exc) {exc.printStackTrace();}
		}
		if (!indexExists(connection, "CloseBusinessLog", "IDX_org_zcount_orgdate")) {
			String idx = "ALTER TABLE CloseBusinessLog ADD INDEX IDX_org_zcount_orgdate (organization_id, new_zcount, original_date);";
			try {executeSql(connection, idx);} catch (Exception exc) {exc.printStackTrace();}
		}
	}


	/**
	 * Add printer type for the video printer. Only amadeus database.
	 * @param connection
	 */
	private void sg20140528(Connection connection) {
		Statement selectStatement = null;
		try {
			selectStatement = connection.createStatement();
			ResultSet resultset = null;
			try {
				// Inserts printer type 11 only when no row with that id exists, so a second run
				// inserts nothing. SQLExceptions here are discarded silently.
				resultset = selectStatement.executeQuery("SELECT id FROM amadeus.PrinterTypes WHERE id=11; ");
				if (!resultset.first()) {
					// The doubled backslashes put the text \r\n into the SQL literal. The trailing
					// \r\n after the closing parenthesis is a real line break outside the literal.
					executeSql(connection, "INSERT INTO  amadeus.PrinterTypes (id, number, name, config_data) VALUES (11, 11, 'Video Printer',   'fontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
				}
			} finally {
				if (resultset != null) {resultset.close();};
			}
		} catch (SQLException e) {
		} finally {
			if (selectStatement != null) {
				try {
					selectStatement.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	private void sg20140526(Organization organization, Connection version) {
		// The parameter named version is the database connection. Both tables get
		// captive_supply_fintype_id as a nullable INT.
		if (!columnExists(version, "TableData", "captive_supply_fintype_id")) {
			executeSql(version, "ALTER TABLE TableData ADD COLUMN captive_supply_fintype_id INT DEFAULT NULL;");
		}
		if (!columnExists(version, "TableDataArchive", "captive_supply_fintype_id")) {
			executeSql(version, "ALTER TABLE TableDataArchive ADD COLUMN captive_supply_fintype_id INT DEFAULT NULL;");
		}
		Statement selectStatement = null;
    	try {
    		selectStatement = version.createStatement();
    		ResultSet resultset = null;
    		try {
    			// With no leading %, section 33 counts as updated only when its fields start with
    			// this entry. Otherwise updatePaymentSection rewrites it.
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 33 AND organization_id = " + organization.getId() +
					" AND fields LIKE 'bill.sum.rabattinfo,payment.name,STRING%';");
    			if (!resultset.first()) {
    				SectionDeltaRoutineUpdate.getInstance().updatePaymentSection(organization.getId(), version);
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
		
	}

	/**
	 * If sec id = 1 dont has the properties in the fields column 
	 * (header.printers,printers.printcount,INTEGER),
	 *  run the metadaten refresh for it. 
	 * @param organization 
	 * @param connection
	 */
	private void sg20140522(Organization organization, Connection connection) {
    	Statement selectStatement = null;
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			// With no leading %, this entry must be the very first one in fields. If it
    			// appears later in the text, the refresh still runs.
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 1 AND organization_id = " + organization.getId() +
					" AND fields LIKE 'header.printers,printers.printcount,INTEGER%';");
    			if (!resultset.first()) {
    				SectionDeltaRoutineUpdate.getInstance().bonheaderSectionUpdate(organization.getId(), connection);
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
	}

	private void sg20140317(Organization organization, Connection connection) {
		Statement selectStatement = null;
		try {
			selectStatement = connection.createStatement();
			ResultSet resultset = null;
			try {
				// Checks by name and organization. The insert below, though, uses the fixed id and
				// number 207.
				resultset = selectStatement.executeQuery("SELECT id FROM Sections WHERE name='report.statistic' AND organization_id=" + organization.getId() + ";");
				if (!resultset.first()) {
					// The field list has 41 entries, each "sectionKey,propertyPath,TYPE" with TYPE
					// being STRING, INTEGER or FLOAT. Each entry ends with a real CR LF, the same
					// separator the other field lists here use.
					StringBuilder fields = new StringBuilder();
					fields.append("report.finance.datecriteria,date.from,STRING\r\n");
					fields.append("report.statistic.datecriteria,date.from,STRING\r\n");
					fields.append("report.statistic.datecriteria,date.until,STRING\r\n");
					fields.append("report.statistic.waitercriteria,waiter.number,INTEGER\r\n");
					fields.append("report.statistic.waitercriteria,waiter.name,STRING\r\n");
					fields.append("report.statistic.waitercriteria,waiter.person.number,INTEGER\r\n");
					fields.append("report.statistic.waitercriteria,waiter.person.firstname,STRING\r\n");
					fields.append("report.statistic.waitercriteria,waiter.person.middlename,STRING\r\n");
					fields.append("report.statistic.waitercriteria,waiter.person.lastname,STRING\r\n");
					fields.append("report.statistic.tabletake,waiter.name,STRING\r\n");
					fields.append("report.statistic.tabletake,waiter.number,INTEGER\r\n");
					fields.append("report.statistic.tabletake,waitertransfer.name,STRING\r\n");
					fields.append("report.statistic.tabletake,waitertransfer.number,INTEGER\r\n");
					fields.append("report.statistic.tabletake,table.number,STRING\r\n");
					fields.append("report.statistic.tabletake,statistic.bookingdate,STRING\r\n");
					fields.append("report.statistic.tabletake,statistic.balance,FLOAT\r\n");
					fields.append("report.statistic.tabletake,statistic.name,STRING\r\n");
					fields.append("report.statistic.tabletake,statistic.number,INTEGER\r\n");
					fields.append("report.statistic.tabletaketotal,statistic.balance,FLOAT\r\n");
					fields.append("report.statistic.tabletakefinance,waitertransfer.name,STRING\r\n");
					fields.append("report.statistic.tabletakefinance,waitertransfer.number,INTEGER\r\n");
					fields.append("report.statistic.tabletakefinance,statistic.balance,FLOAT\r\n");
					fields.append("report.statistic.tabletakefinance,statistic.count,INTEGER\r\n");
					fields.append("report.statistic.tabletakefinance,financetypes.number,INTEGER\r\n");
					fields.append("report.statistic.tabletakefinance,financetypes.name,STRING\r\n");
					fields.append("report.statistic.tablegive,waiter.name,STRING\r\n");
					fields.append("report.statistic.tablegive,waiter.number,INTEGER\r\n");
					fields.append("report.statistic.tablegive,waitertransfer.name,STRING\r\n");
					fields.append("report.statistic.tablegive,waitertransfer.number,INTEGER\r\n");
					fields.append("report.statistic.tablegive,table.number,STRING\r\n");
					fields.append("report.statistic.tablegive,statistic.bookingdate,STRING\r\n");
					fields.append("report.statistic.tablegive,statistic.balance,FLOAT\r\n");
					fields.append("report.statistic.tablegive,statistic.name,STRING\r\n");
					fields.append("report.statistic.tablegive,statistic.number,INTEGER\r\n");
					fields.append("report.statistic.tablegivetotal,statistic.balance,FLOAT\r\n");
					fields.append("report.statistic.tablegivefinance,waitertransfer.name,STRING\r\n");
					fields.append("report.statistic.tablegivefinance,waitertransfer.number,INTEGER\r\n");
					fields.append("report.statistic.tablegivefinance,statistic.balance,FLOAT\r\n");
					fields.append("report.statistic.tablegivefinance,statistic.count,INTEGER\r\n");
					fields.append("report.statistic.tablegivefinance,financetypes.number,INTEGER\r\n");
					fields.append("report.statistic.tablegivefinance,financetypes.name,STRING\r\n");
					
					// The field list goes into the SQL as a quoted literal. is_active is 'Y',
					// is_page_break_allowed is 'N', document_type is 'REPORT', and
					// section_generator_name gives the fully qualified generator class.
					String sql =
							"INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) "
							+ "VALUES (207, 0, "
							+ organization.getId()
							+ ", 'Y', 207, 'report.statistic', 'report.statistic', null, '" 
							+ fields.toString() 
							+ "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.statistic.StatisticReportGenerator', 'N');";
					
					// If this insert throws an SQLException, it is discarded in the catch below
					// and the remaining doUpdate steps still run.
					executeSql(connection, sql);
				}
			} finally {
				if (resultset != null) {resultset.close();};
			}
		} catch (SQLException e) {
		} finally {
			if (selectStatement != null) {
				try {
					selectStatement.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	private void sg20140327(Organization organization, Connection connection) {
    	Statement selectStatement = null;
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			// Same check-and-rewrite pattern as sg20140820, but it looks for
    			// header.cancel,bill.oldbilldate,STRING. For example, with organization id 7,
    			// section 30 is rewritten unless that entry appears somewhere in its fields.
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 30 AND organization_id = " + organization.getId() +
					" AND fields LIKE '%header.cancel,bill.oldbilldate,STRING%';");
    			if (!resultset.first()) {
    				executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + 
    					"' WHERE organization_id = " + organization.getId() + " AND id = 30;");
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 31 AND organization_id = " + organization.getId() +
					" AND fields LIKE '%header.cancel,bill.oldbilldate,STRING%';");
    			if (!resultset.first()) {
    				executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + 
    					"' WHERE organization_id = " + organization.getId() + " AND id = 31;");
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			// Unlike the checks for 30, 31 and 37, this pattern has no leading %. Section 36
    			// is treated as current only when its fields begin with the entry, otherwise it is
    			// rewritten with metaDatenBill().
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 36 AND organization_id = " + organization.getId() +
					" AND fields LIKE 'header.cancel,bill.oldbilldate,STRING%';");
    			if (!resultset.first()) {
    				executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + 
    					"' WHERE organization_id = " + organization.getId() + " AND id = 36;");
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
    	try {
    		selectStatement = connection.createStatement();
    		ResultSet resultset = null;
    		try {
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 37 AND organization_id = " + organization.getId() +
					" AND fields LIKE '%header.cancel,bill.oldbilldate,STRING%';");
    			if (!resultset.first()) {
    				executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + 
    					"' WHERE organization_id = " + organization.getId() + " AND id = 37;");
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
	}

	/**
	 * Create parent_billnumber.
	 * @param organization 
	 * @param version
	 */
	private void sg20140330(Organization organization, Connection version) {
		// Adds parent_billnumber as a nullable INT to both the live table and its archive table,
		// checking each one separately.
		if (!columnExists(version, "SlipState", "parent_billnumber")) {
			executeSql(version, "ALTER TABLE SlipState ADD COLUMN parent_billnumber INT DEFAULT NULL;");
		}
		if (!columnExists(version, "SlipStateArchive", "parent_billnumber")) {
			executeSql(version, "ALTER TABLE SlipStateArchive ADD COLUMN parent_billnumber INT DEFAULT NULL;");
		}
		
	}

	private void me20140416(Connection version) {
		Statement selectStatement = null;
		try {
			selectStatement = version.createStatement();
			ResultSet resultset = null;
			try {
				// Inserts printer type 10 only when that id is missing, with id and number both
				// 10. SQLExceptions are discarded silently.
				resultset = selectStatement.executeQuery("SELECT id FROM amadeus.PrinterTypes WHERE id=10; ");
				if (!resultset.first()) {
					executeSql(version, "INSERT INTO  amadeus.PrinterTypes (id, number, name, config_data) VALUES (10, 10, 'Orderman BeltPrinter', 'linelength=504\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
				}
			} finally {
				if (resultset != null) {resultset.close();};
			}
		} catch (SQLException e) {
		} finally {
			if (selectStatement != null) {
				try {
					selectStatement.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	private void me20140610(Organization organization, Connection version) {
		// Adds insikadata as LONGTEXT to the two header tables and to CloseBusinessLog, checking
		// each table separately.
		if (!columnExists(version, "tableheaders", "insikadata")) {
			executeSql(version, "ALTER TABLE TableHeaders ADD COLUMN insikadata LONGTEXT;");
		}
		
		if (!columnExists(version, "TableHeaderArchive", "insikadata")) {
			executeSql(version, "ALTER TABLE TableHeaderArchive ADD COLUMN insikadata LONGTEXT;");
		}

		if (!columnExists(version, "CloseBusinessLog", "insikadata")) {
			executeSql(version, "ALTER TABLE CloseBusinessLog ADD COLUMN insikadata LONGTEXT;");
		}
		
		Statement selectStatement = null;
		try {
			selectStatement = version.createStatement();
			ResultSet resultset = null;
			try {
				// Looks for the parameter by name and organization in the amadeus schema. If none
				// is found, the insert below creates it.
				resultset = selectStatement.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='INSIKA active' AND organization_id=" + organization.getId() + ";");
				if(!resultset.first()) {
					// The row is created with id 50, number 110, is_active 'Y' and value 'false'
					// for every organization that lacks it.
					String sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) VALUES(50, 0,"+organization.getId()+" , 'Y', 110, 'INSIKA active', NULL, NULL, 'false');";
					executeSql(version, sql);
				}
			} finally {
				if (resultset != null) {resultset.close();};
			}
		} catch (SQLException e) {
		} finally {
			if (selectStatement != null) {
				try {
					selectStatement.close();
				} catch (SQLException e) {
				}
			}
		}
    		
    	try {
    		selectStatement = version.createStatement();
    		ResultSet resultset = null;
    		try {
    			// Section 37 is rewritten with metaDatenBill() unless
    			// header.document,bill.insika,STRING appears in its fields. sg20140820 later
    			// rewrites the same section again when the pager entry is missing.
    			resultset = selectStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 37 AND organization_id = " + organization.getId() +
					" AND fields LIKE '%header.document,bill.insika,STRING%';");
    			if (!resultset.first()) {
    				executeSql(version, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + 
    					"' WHERE organization_id = " + organization.getId() + " AND id = 37;");
    			}
    		} finally {
    			if (resultset != null) {resultset.close();};
    		}
    	} catch (SQLException e) {
	    	e.printStackTrace();
    	} finally {
    		if (selectStatement != null) {
    			try {
    				selectStatement.close();
    			} catch (SQLException e) {
    			}
    		}
    	}

	}

}
