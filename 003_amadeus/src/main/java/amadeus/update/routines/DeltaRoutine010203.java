/*
 * Brings the central amadeus database and each organization database up to schema version 01.02.03
 * by running a fixed series of idempotent steps. doUpdateAmadeus touches the shared database once,
 * and doUpdate runs the per-organization steps in order on the organization's connection. Each
 * step first probes the schema or data through the inherited tableExists, columnExists,
 * columnIsNullable and indexExists helpers and only issues DDL or DML through executeSql when the
 * change is still missing. The order matters: SlipState and SlipStateArchive must exist before
 * later steps add or change their columns.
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
 * Singleton delta routine; all work goes through the connection each hook is given, and the class
 * holds no per-run state.
 */
public class DeltaRoutine010203 extends AbstractDeltaRoutine implements DeltaRoutine {
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static DeltaRoutine instance = new DeltaRoutine010203();
	
	private DeltaRoutine010203() {
		// Singleton
	}
	
	public static DeltaRoutine getInstance() {
		return instance;
	}
	
	@Override
	public String getVersion() {
		// Version label this routine reports; it matches the class name's digits and is a plain
		// constant compared by the caller, not parsed here.
		return "01.02.03";
	}
	
	@Override
	protected void doUpdateAmadeus(Connection amadeusConnection) {
		// Only the PrinterTypes seed row belongs to the shared database in this version.
		sg20140528(amadeusConnection);
	}
	
	@Override
	protected void doUpdate(Organization organization, Connection orgConnection) {
		sg20131007(organization, orgConnection);
		sg20131019(organization, orgConnection);
		sg20131105(organization, orgConnection);
		sg20131106(organization, orgConnection);
		sg20131108(organization, orgConnection);
		cd20131111(organization, orgConnection);
		sg20131129(organization, orgConnection);
		sg20131205(organization, orgConnection);
		// sg20140102 also runs at the next step but one; because it checks columnExists first, the
		// second run finds the signature column and changes nothing.
		sg20140102(organization, orgConnection);
		cd20131218(organization, orgConnection);
		sg20140102(organization, orgConnection);
		sg20140108(organization, orgConnection);
		sg20140117(organization, orgConnection);
		sg20140131(organization, orgConnection);
		sg20140210(organization, orgConnection);
		sg20140220(organization, orgConnection);
		sg20140312(organization, orgConnection);
		sg20140702(organization, orgConnection);
	}
	
	/**
	 * Replaces two indexes with versions led by organization_id and adds a third. Each drop runs
	 * before its replacement is created, and every statement has its own try block, so a failed
	 * drop is printed and the create is still attempted.
	 */
	private void sg20140702(Organization organization, Connection organizationConnection) {
		// 1. Remove old IDX_id_addinfo
		if(indexExists(organizationConnection, "TableDataArchive", "IDX_id_addinfo")) {
			// Runs only when indexExists reports the old index, so a rerun after a successful drop
			// issues no DROP that would fail.
			final String sql = "ALTER TABLE TableDataArchive DROP INDEX IDX_id_addinfo;";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// 2. Add new IDX_org_id_addinfo
		if(!indexExists(organizationConnection, "TableDataArchive", "IDX_org_id_addinfo")) {
			// addinfo(200) is a prefix index that covers only the first 200 characters of addinfo;
			// longer values still index but compare only on that prefix.
			final String sql = "ALTER TABLE TableDataArchive ADD INDEX IDX_org_id_addinfo (organization_id, id, addinfo(200));";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// 1. Remove old IDX_zcount_orgdate
		if(indexExists(organizationConnection, "CloseBusinessLog", "IDX_zcount_orgdate")) {
			final String sql = "ALTER TABLE CloseBusinessLog DROP INDEX IDX_zcount_orgdate;";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// 2. Add new IDX_org_zcount_orgdate
		if(!indexExists(organizationConnection, "CloseBusinessLog", "IDX_org_zcount_orgdate")) {
			// Column order (organization_id, new_zcount, original_date) lets lookups filtered by
			// organization alone, or by organization and new_zcount, use the index.
			final String sql = "ALTER TABLE CloseBusinessLog ADD INDEX IDX_org_zcount_orgdate (organization_id, new_zcount, original_date);";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Add IDX_org_id_signature
		if(!indexExists(organizationConnection, "TableDataArchive", "IDX_org_id_signature")) {
			// Added without removing anything; it sits next to the other TableDataArchive indexes
			// created in sg20140108 and above.
			final String sql = "ALTER TABLE TableDataArchive ADD INDEX IDX_org_id_signature (organization_id, tableheaderarchive_id, signature);";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Seeds PrinterTypes row 11 in the shared database if it is not already present. Any
	 * SQLException from the query, the insert or closing the result set is swallowed, so a failure
	 * leaves the row missing without any output.
	 */
	private void sg20140528(Connection amadeusConnection) {
		Statement statement = null;
		
		try {
			// The statement is closed in the outer finally, and the result set in the inner
			// finally, so both are released even when the query throws.
			statement = amadeusConnection.createStatement();
			
			ResultSet printerTypesResultSet = null;
			
			try {
				printerTypesResultSet = statement.executeQuery("SELECT id FROM amadeus.PrinterTypes WHERE id=11; ");
				// first() returns false on an empty result, meaning no row with id 11 exists and
				// the insert is needed; an existing row, whatever its contents, is left untouched.
				if(!printerTypesResultSet.first()) {
					// The doubled backslashes put a literal backslash-r and backslash-n pair into
					// the SQL text, which MySQL reads as escape sequences inside the quoted
					// config_data value.
					final String sql = "INSERT INTO  amadeus.PrinterTypes (id, number, name, config_data) "
							+ "VALUES (11, 11, 'Video Printer',   'fontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n";
					executeSql(amadeusConnection, sql);
				}
			} finally {
				if(printerTypesResultSet != null) {
					printerTypesResultSet.close();
				}
			}
		} catch(SQLException e) {
			// ignored
		} finally {
			if(statement != null) {
				try {
					statement.close();
				} catch(SQLException e) {
					// ignored
				}
			}
		}
	}
	
	/**
	 * Adds billnumber to both SlipState and SlipStateArchive; each table is checked separately, so
	 * a database where only one of them already has the column still gets the other.
	 */
	private void sg20140210(Organization organization, Connection organizationConnection) {
		// SlipState, SlipStateArchive
		if(!columnExists(organizationConnection, "SlipState", "billnumber")) {
			// NOT NULL with a default of 0 lets MySQL fill every existing row with 0 instead of
			// rejecting the ALTER.
			final String sql = "ALTER TABLE SlipState ADD COLUMN billnumber INTEGER NOT NULL DEFAULT  '0' ;";
			executeSql(organizationConnection, sql);
		}
		
		if(!columnExists(organizationConnection, "SlipStateArchive", "billnumber")) {
			final String sql = "ALTER TABLE SlipStateArchive ADD COLUMN billnumber INTEGER NOT NULL DEFAULT  '0' ;";
			executeSql(organizationConnection, sql);
		}
	}
	
	/**
	 * Adds two composite indexes on the archive tables. Unlike the other index steps, failures
	 * here are caught and discarded without printing anything.
	 */
	private void sg20140108(Organization organization, Connection organizationConnection) {
		// TableDataArchive
		if(!indexExists(organizationConnection, "TableDataArchive", "IDX_tharchiveid_orgid_bookdate")) {
			// Leads with tableheaderarchive_id, so it helps queries that join archive rows to
			// their header before filtering by organization and bookdatetime.
			final String sql = "ALTER TABLE TableDataArchive ADD INDEX IDX_tharchiveid_orgid_bookdate (tableheaderarchive_id, organization_id, bookdatetime);";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				// ignored
			}
		}
		
		// TableHeaderArchive
		if(!indexExists(organizationConnection, "TableHeaderArchive", "IDX_orgid_zcount")) {
			final String sql = "ALTER TABLE TableHeaderArchive ADD INDEX IDX_orgid_zcount (organization_id, zcount);";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				// ignored
			}
		}
	}
	
	/**
	 * Creates TableProfileAssociation with its foreign keys and gives AmadeusSessions a
	 * table_profile reference. The two foreign keys are added only in the same run that creates
	 * the table, so on a database where the table already exists none of the three statements is
	 * issued.
	 */
	private void cd20131218(Organization organization, Connection organizationConnection) {
		if(!tableExists(organizationConnection, "TableProfileAssociation")) {
			// The key is (id, organization_id); the two unique constraints make name and number
			// each unique within one organization, so the same name may appear once per
			// organization.
			String sql = "CREATE TABLE TableProfileAssociation(" +
						"id INTEGER NOT NULL AUTO_INCREMENT, " +
						"version INTEGER DEFAULT 0, " +
						"organization_id INTEGER NOT NULL, " +
						"is_active CHAR(1) DEFAULT 'Y', " +
						"number INTEGER NOT NULL, " +
						"name VARCHAR(64) NOT NULL, " +
						"description LONGTEXT, " +
						"image LONGTEXT, " +
						"profile_id INTEGER NOT NULL, " +
						"tablenumbers VARCHAR(255) DEFAULT NULL, " +
						"PRIMARY KEY (id, organization_id), " +
						"KEY (organization_id), " +
						"UNIQUE UQ_OperationsProfiles_name(name, organization_id), " +
						"UNIQUE UQ_OperationsProfiles_number(number, organization_id)) Engine=InnoDB;";
			executeSql(organizationConnection, sql);
			
			// ON DELETE CASCADE removes an organization's associations when its Organizations row
			// is deleted.
			sql = "ALTER TABLE TableProfileAssociation ADD CONSTRAINT FK_TableProfileAssociation_Organizations " +
					"FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;";
			executeSql(organizationConnection, sql);
			
			// The foreign key is on (profile_id, organization_id), so a profile can only be linked
			// from the same organization, and deleting that profile cascades to its associations.
			sql = "ALTER TABLE TableProfileAssociation ADD CONSTRAINT FK_TableProfileAssociation_OperationsProfiles " +
					"FOREIGN KEY (profile_id, organization_id) REFERENCES OperationsProfiles (id, organization_id) ON DELETE CASCADE;";
			executeSql(organizationConnection, sql);
		}
		
		// The column is nullable with default NULL, so existing sessions have no table profile,
		// and a NULL value is not checked against the foreign key added next.
		if(!columnExists(organizationConnection, "AmadeusSessions", "table_profile")) {
			String sql = "ALTER TABLE AmadeusSessions ADD COLUMN table_profile INTEGER DEFAULT NULL;";
			executeSql(organizationConnection, sql);
			
			// Added only when the column was just created; if the column already exists the
			// constraint is never checked or added here.
			sql = "ALTER TABLE AmadeusSessions ADD CONSTRAINT FK_AmadeusSessions_OperationsProfiles_2 FOREIGN KEY (table_profile, organization_id) REFERENCES OperationsProfiles(id, organization_id) ON DELETE CASCADE;";
			executeSql(organizationConnection, sql);
		}
	}
	
	/**
	 * Adds a nullable 32-character signature to CloseBusinessLog, and existing rows get NULL.
	 */
	private void sg20140102(Organization organization, Connection organizationConnection) {
		if(!columnExists(organizationConnection, "CloseBusinessLog", "signature")) {
			final String sql = "ALTER TABLE CloseBusinessLog ADD COLUMN signature VARCHAR(32) DEFAULT NULL;";
			executeSql(organizationConnection, sql);
		}
	}
	
	/**
	 * Adds a nullable code column, up to 16 characters, to four lookup tables. Each table is
	 * checked on its own, so a database where some already have the column only gets the missing
	 * ones.
	 */
	private void cd20131111(Organization organization, Connection organizationConnection) {
		if(!columnExists(organizationConnection, "Sites", "code")) {
			executeSql(organizationConnection, "ALTER TABLE Sites ADD COLUMN code VARCHAR(16) DEFAULT NULL;");
		}
		
		if(!columnExists(organizationConnection, "SortOrders", "code")) {
			executeSql(organizationConnection, "ALTER TABLE SortOrders ADD COLUMN code VARCHAR(16) DEFAULT NULL;");
		}
		
		if(!columnExists(organizationConnection, "PriceLevels", "code")) {
			executeSql(organizationConnection, "ALTER TABLE PriceLevels ADD COLUMN code VARCHAR(16) DEFAULT NULL;");
		}
		
		if(!columnExists(organizationConnection, "FinanceTypes", "code")) {
			executeSql(organizationConnection, "ALTER TABLE FinanceTypes ADD COLUMN code VARCHAR(16) DEFAULT NULL;");
		}
		
	}
	
	/**
	 * Rewrites the fields definition of sections 30, 31, 36 and 37 for the current organization,
	 * using the same template from metaDatenBill for all four. The four blocks are identical
	 * except for the id, and each has its own statement and catch, so an SQLException in one
	 * section is printed and the next is still processed.
	 */
	private void sg20131108(Organization organization, Connection orgConnection) {
		// Bon fields
		{
			Statement bonFieldsStatement = null;
			ResultSet bonFieldsResultSet = null;
			
			try {
				try {
					bonFieldsStatement = orgConnection.createStatement();
					// The LIKE test looks for the marker text inside fields; a row only comes back
					// when the section exists and already contains it.
					bonFieldsResultSet = bonFieldsStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 30 AND organization_id = "
							+ organization.getId() + " AND fields LIKE '%header.sliptransfer,slip.transfer,STRING%';");
					// No row means either the marker is missing or section 30 does not exist for
					// this organization; in the second case the UPDATE below simply matches zero
					// rows.
					if(!bonFieldsResultSet.first()) {
						// The template text is placed between single quotes as is, and the whole
						// existing fields value is replaced, not merged.
						String sql = "UPDATE Sections SET fields = '"
								+ SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = "
								+ organization.getId() + " AND id = 30;";
						executeSql(orgConnection, sql);
					}
				} finally {
					// The result set is closed here, before the statement in the outer finally; an
					// SQLException from this close is caught by the outer catch and printed.
					if(bonFieldsResultSet != null) {
						bonFieldsResultSet.close();
					}
				}
			} catch(SQLException e) {
				e.printStackTrace();
			} finally {
				if(bonFieldsStatement != null) {
					try {
						bonFieldsStatement.close();
					} catch(SQLException e) {
						// ignored
					}
				}
			}
		}
		
		// One time order fields
		{
			
			Statement oneTimeOrderFieldsStatement = null;
			ResultSet oneTimeOrderFieldsResultSet = null;
			
			try {
				try {
					oneTimeOrderFieldsStatement = orgConnection.createStatement();
					oneTimeOrderFieldsResultSet = oneTimeOrderFieldsStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 31 AND organization_id = "
							+ organization.getId() + " AND fields LIKE '%header.sliptransfer,slip.transfer,STRING%';");
					// Same check and overwrite as section 30, for section 31.
					if(!oneTimeOrderFieldsResultSet.first()) {
						String sql = "UPDATE Sections SET fields = '"
								+ SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = "
								+ organization.getId() + " AND id = 31;";
						executeSql(orgConnection, sql);
					}
				} finally {
					if(oneTimeOrderFieldsResultSet != null) {
						oneTimeOrderFieldsResultSet.close();
					}
				}
			} catch(SQLException e) {
				e.printStackTrace();
			} finally {
				if(oneTimeOrderFieldsStatement != null) {
					try {
						oneTimeOrderFieldsStatement.close();
					} catch(SQLException e) {
						// ignored
					}
				}
			}
		}
		
		// Self service bon fields
		{
			Statement selfServiceBonFieldsStatement = null;
			ResultSet selfServiceBonFieldsResultSet = null;
			
			try {
				try {
					selfServiceBonFieldsStatement = orgConnection.createStatement();
					selfServiceBonFieldsResultSet = selfServiceBonFieldsStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 36 AND organization_id = "
							+ organization.getId() + " AND fields LIKE '%header.sliptransfer,slip.transfer,STRING%';");
					// Same check and overwrite as section 30, for section 36.
					if(!selfServiceBonFieldsResultSet.first()) {
						String sql = "UPDATE Sections SET fields = '"
								+ SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = "
								+ organization.getId() + " AND id = 36;";
						executeSql(orgConnection, sql);
					}
				} finally {
					if(selfServiceBonFieldsResultSet != null) {
						selfServiceBonFieldsResultSet.close();
					}
				}
			} catch(SQLException e) {
				e.printStackTrace();
			} finally {
				if(selfServiceBonFieldsStatement != null) {
					try {
						selfServiceBonFieldsStatement.close();
					} catch(SQLException e) {
						// ignored
					}
				}
			}
			
		}
		
		// SelfServiceOneTimeOrder fields
		{
			Statement SelfServiceOneTimeOrderFieldsStatement = null;
			ResultSet SelfServiceOneTimeOrderFieldsResultSet = null;
			
			try {
				try {
					SelfServiceOneTimeOrderFieldsStatement = orgConnection.createStatement();
					SelfServiceOneTimeOrderFieldsResultSet = SelfServiceOneTimeOrderFieldsStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 37 AND organization_id = "
							+ organization.getId() + " AND fields LIKE '%header.sliptransfer,slip.transfer,STRING%';");
					// Same check and overwrite as section 30, for section 37.
					if(!SelfServiceOneTimeOrderFieldsResultSet.first()) {
						String sql = "UPDATE Sections SET fields = '"
								+ SectionDeltaRoutineUpdate.getInstance().metaDatenBill() + "' WHERE organization_id = "
								+ organization.getId() + " AND id = 37;";
						executeSql(orgConnection, sql);
					}
				} finally {
					if(SelfServiceOneTimeOrderFieldsResultSet != null) {
						SelfServiceOneTimeOrderFieldsResultSet.close();
					}
				}
			} catch(SQLException e) {
				e.printStackTrace();
			} finally {
				if(SelfServiceOneTimeOrderFieldsStatement != null) {
					try {
						SelfServiceOneTimeOrderFieldsStatement.close();
					} catch(SQLException e) {
						// ignored
					}
				}
			}
		}
		
	}
	
	/**
	 * Rewrites the fields definition of section 1 for this organization with the template from
	 * bonHeaderFooterMetaData, unless that section already contains the marker text. It follows
	 * the pattern used in sg20131108: query with LIKE, UPDATE when no row comes back, print any
	 * SQLException, and close both resources.
	 */
	private void sg20131106(Organization organization, Connection orgConnection) {
		// Order Header/Footer
		Statement orderHeaderFooterFieldsStatement = null;
		ResultSet orderHeaderFooterFieldsResultSet = null;
		
		try {
			try {
				orderHeaderFooterFieldsStatement = orgConnection.createStatement();
				orderHeaderFooterFieldsResultSet = orderHeaderFooterFieldsStatement.executeQuery("SELECT id, fields FROM Sections WHERE id = 1 AND organization_id = "
						+ organization.getId() + " AND fields LIKE '%header.sliptransfer,slip.transfer,STRING%';");
				// An empty result also happens when section 1 is missing, and then the UPDATE
				// changes no rows.
				if(!orderHeaderFooterFieldsResultSet.first()) {
					String sql = "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().bonHeaderFooterMetaData()
							+ "' WHERE organization_id = " + organization.getId() + " AND id = 1;";
					executeSql(orgConnection, sql);
				}
			} finally {
				if(orderHeaderFooterFieldsResultSet != null) {
					orderHeaderFooterFieldsResultSet.close();
				}
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			if(orderHeaderFooterFieldsStatement != null) {
				try {
					orderHeaderFooterFieldsStatement.close();
				} catch(SQLException e) {
					// ignored
				}
			}
		}
	}
	
	/**
	 * Creates SlipStateArchive with four foreign keys if it is missing. When the table already
	 * exists nothing is done, and the later column steps bring older versions of it up to date.
	 */
	private void sg20131019(Organization organization, Connection orgConnection) {
		if(!tableExists(orgConnection, "SlipStateArchive")) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE SlipStateArchive ");
			sb.append("( ");
			// A separate auto-increment key lets the same slip id be archived more than once; the
			// unique key on (id, organization_id, businessdate, zcount) allows one copy per
			// business date and zcount, and the primary key is (slipstatearchive_id,
			// organization_id).
			sb.append("slipstatearchive_id BIGINT NOT NULL AUTO_INCREMENT, ");
			sb.append("id BIGINT NOT NULL, ");
			sb.append("organization_id INTEGER NOT NULL, ");
			sb.append("parent_id BIGINT, ");
			sb.append("version INTEGER DEFAULT 0, ");
			sb.append("zcount INTEGER, ");
			sb.append("businessdate  DATETIME, ");
			sb.append("systemnumber BIGINT NOT NULL, ");
			sb.append("docnumber INTEGER, ");
			sb.append("document_id INTEGER, ");
			sb.append("terminal_id INTEGER NOT NULL, ");
			sb.append("senddatetime  DATETIME, ");
			sb.append("printdatetime  DATETIME, ");
			sb.append("createdatetime DATETIME NOT NULL, ");
			sb.append("lastchange DATETIME NOT NULL, ");
			sb.append("state VARCHAR(32) DEFAULT NULL, ");
			sb.append("waiter_id INTEGER NOT NULL, ");
			// Created nullable here; sg20140131 makes the column nullable only on older tables
			// where it was created NOT NULL.
			sb.append("tableheaderarchive_id BIGINT DEFAULT NULL, ");
			sb.append("masterwaiter_id BIGINT NOT NULL, ");
			sb.append("globalacf_id INTEGER NOT NULL, ");
			sb.append("printer_id BIGINT NOT NULL, ");
			sb.append("slipdata MEDIUMTEXT NOT NULL, ");
			sb.append("params TEXT DEFAULT NULL, ");
			sb.append("UNIQUE UQ_SlipStateArchive_orgId (id, organization_id, businessdate, zcount), ");
			sb.append("PRIMARY KEY (slipstatearchive_id, organization_id) ");
			sb.append(") Engine=InnoDB;");
			
			executeSql(orgConnection, sb.toString());
			
			executeSql(orgConnection, "ALTER TABLE SlipStateArchive ADD CONSTRAINT FK_SlipStateArchive_Waiters_waiter "
					+ "FOREIGN KEY (waiter_id, organization_id)" + " REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;");
			
			executeSql(orgConnection, "ALTER TABLE SlipStateArchive ADD CONSTRAINT FK_SlipStateArchive_Organizations "
					+ "FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;");
			
			executeSql(orgConnection, "ALTER TABLE SlipStateArchive ADD CONSTRAINT FK_SlipStateArchive_Terminal "
					+ "FOREIGN KEY (terminal_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
			
			// This reference needs TableHeaderArchive, with a (tableheaderarchive_id,
			// organization_id) key, to exist already; otherwise executeSql fails at this point.
			executeSql(orgConnection, "ALTER TABLE SlipStateArchive ADD CONSTRAINT FK_SlipStateArchive_TableHeaderArchive "
					+ "FOREIGN KEY (tableheaderarchive_id, organization_id) REFERENCES TableHeaderArchive (tableheaderarchive_id, organization_id) ON DELETE CASCADE;");
		}
	}
	
	/**
	 * Creates SlipState, the live counterpart of SlipStateArchive, with four foreign keys if it is
	 * missing; an existing table is left as it is.
	 */
	private void sg20131007(Organization organization, Connection orgConnection) {
		
		if(!tableExists(orgConnection, "SlipState")) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE SlipState ");
			sb.append("( ");
			// id alone is the primary key, and the unique key on (id, organization_id) gives a
			// composite index on the pair as well.
			sb.append("id BIGINT NOT NULL AUTO_INCREMENT, ");
			sb.append("organization_id INTEGER NOT NULL, ");
			sb.append("parent_id BIGINT, ");
			sb.append("version INTEGER DEFAULT 0, ");
			sb.append("zcount INTEGER, ");
			sb.append("businessdate  DATETIME, ");
			sb.append("systemnumber BIGINT NOT NULL, ");
			sb.append("docnumber INTEGER, ");
			sb.append("document_id INTEGER, ");
			sb.append("terminal_id INTEGER NOT NULL, ");
			sb.append("senddatetime  DATETIME, ");
			sb.append("printdatetime  DATETIME, ");
			sb.append("createdatetime DATETIME NOT NULL, ");
			sb.append("lastchange DATETIME NOT NULL, ");
			sb.append("state VARCHAR(32) DEFAULT NULL, ");
			sb.append("waiter_id INTEGER NOT NULL, ");
			// Nullable from the start, so a slip need not belong to a table header; when it does,
			// the foreign key below deletes the slip together with its header.
			sb.append("tableheader_id BIGINT DEFAULT NULL, ");
			sb.append("masterwaiter_id BIGINT NOT NULL, ");
			sb.append("globalacf_id INTEGER NOT NULL, ");
			sb.append("printer_id BIGINT NOT NULL, ");
			sb.append("slipdata MEDIUMTEXT NOT NULL, ");
			sb.append("params TEXT DEFAULT NULL, ");
			sb.append("UNIQUE UQ_SlipState_orgId (id, organization_id), ");
			sb.append("PRIMARY KEY (id) ");
			sb.append(") Engine=InnoDB;");
			
			executeSql(orgConnection, sb.toString());
			
			executeSql(orgConnection, "ALTER TABLE SlipState ADD CONSTRAINT FK_SlipState_Waiters_waiter "
					+ "FOREIGN KEY (waiter_id, organization_id)" + " REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;");
			
			executeSql(orgConnection, "ALTER TABLE SlipState ADD CONSTRAINT FK_SlipState_Organizations "
					+ "FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;");
			
			executeSql(orgConnection, "ALTER TABLE SlipState ADD CONSTRAINT FK_SlipState_Terminal "
					+ "FOREIGN KEY (terminal_id, organization_id) REFERENCES Terminals (id, organization_id) ON DELETE CASCADE;");
			
			executeSql(orgConnection, "ALTER TABLE SlipState ADD CONSTRAINT FK_SlipState_TableHeader "
					+ "FOREIGN KEY (tableheader_id, organization_id) REFERENCES TableHeaders (id, organization_id) ON DELETE CASCADE;");
		}
	}
	
	/**
	 * Adds printergroup to PrinterDevices, and existing devices get 0 as their group.
	 */
	private void sg20131105(Organization organization, Connection orgConnection) {
		if(!columnExists(orgConnection, "PrinterDevices", "printergroup")) {
			String sql = "ALTER TABLE PrinterDevices ADD COLUMN printergroup INTEGER DEFAULT 0;";
			executeSql(orgConnection, sql);
		}
	}
	
	/**
	 * Adds a nullable driver_version text column to PrinterDevices, and existing devices get NULL.
	 */
	private void sg20131129(Organization organization, Connection orgConnection) {
		if(!columnExists(orgConnection, "PrinterDevices", "driver_version")) {
			String sql = "ALTER TABLE PrinterDevices ADD COLUMN driver_version VARCHAR(64) NULL;";
			executeSql(orgConnection, sql);
		}
	}
	
	/**
	 * docnumber is already in the CREATE statements above, so these ALTERs only run on SlipState
	 * or SlipStateArchive tables that were created before that column existed.
	 */
	private void sg20131205(Organization organization, Connection orgConnection) {
		if(!columnExists(orgConnection, "SlipState", "docnumber"))
			executeSql(orgConnection, "ALTER TABLE SlipState ADD COLUMN docnumber INTEGER;");
		if(!columnExists(orgConnection, "SlipStateArchive", "docnumber"))
			executeSql(orgConnection, "ALTER TABLE SlipStateArchive ADD COLUMN docnumber INTEGER;");
	}
	
	/**
	 * Same reasoning as sg20131205: a table created by this routine already has params, so only
	 * older tables are altered.
	 */
	private void sg20140117(Organization organization, Connection organizationConnection) {
		if(!columnExists(organizationConnection, "SlipState", "params"))
			executeSql(organizationConnection, "ALTER TABLE SlipState ADD COLUMN params TEXT default NULL;");
		if(!columnExists(organizationConnection, "SlipStateArchive", "params"))
			executeSql(organizationConnection, "ALTER TABLE SlipStateArchive ADD COLUMN params TEXT default NULL;");
		
	}
	
	/**
	 * Makes the table-header reference nullable on both slip tables; columnIsNullable is checked
	 * first, so tables created by this routine, where the column is already nullable, are skipped.
	 */
	private void sg20140131(Organization organization, Connection organizationConnection) {
		if(!columnIsNullable(organizationConnection, "SlipState", "tableheader_id")) {
			// CHANGE keeps the column name and type BIGINT(20) and only drops the NOT NULL
			// requirement, so existing values are kept.
			String sql = "ALTER TABLE SlipState "
					+ "CHANGE tableheader_id tableheader_id BIGINT( 20 ) NULL;";
			executeSql(organizationConnection, sql);
		}
		if(!columnIsNullable(organizationConnection, "SlipStateArchive", "tableheaderarchive_id")) {
			String sql = "ALTER TABLE SlipStateArchive "
					+ "CHANGE tableheaderarchive_id tableheaderarchive_id BIGINT( 20 ) NULL;";
			executeSql(organizationConnection, sql);
		}
	}
	
	/**
	 * Adds a CloseBusinessLog index on (new_zcount, new_date); a failure is printed and does not
	 * stop the later steps.
	 */
	private void sg20140220(Organization organization, Connection organizationConnection) {
		if(!indexExists(organizationConnection, "CloseBusinessLog", "IDX_cblog_newzcount_newdate")) {
			String sql = "ALTER TABLE CloseBusinessLog ADD INDEX IDX_cblog_newzcount_newdate (new_zcount, new_date);";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Swaps the TableHeaderArchive index on (organization_id, zcount, bookdate) for one ordered
	 * (organization_id, bookdate, zcount), so range queries on bookdate within an organization can
	 * use the second column.
	 */
	private void sg20140312(Organization organization, Connection organizationConnection) {
		// Remove the old index IDX_org_zcount_bookdate
		if(indexExists(organizationConnection, "TableHeaderArchive", "IDX_org_zcount_bookdate")) {
			// The drop runs first and the add is checked separately, so a rerun after either half
			// has already succeeded only performs the missing half.
			String sql = "ALTER TABLE TableHeaderArchive DROP INDEX IDX_org_zcount_bookdate;";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Add new index IDX_org_bookdate_zcount
		if(!indexExists(organizationConnection, "TableHeaderArchive", "IDX_org_bookdate_zcount")) {
			String sql = "ALTER TABLE TableHeaderArchive ADD INDEX IDX_org_bookdate_zcount (organization_id, bookdate, zcount);";
			try {
				executeSql(organizationConnection, sql);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
