/*
 * Applies the 01.03.01 database update: one shared step that adds a terminal type, and a
 * per-organization sequence of steps that create voucher and VAT-journal tables, add contact
 * columns to postal addresses, refresh section metadata, and seed an internal interim bill
 * ("Zwischenrechnung") document with its sections and print formats. Each step first checks
 * whether its result is already present (table, column, row or marker text), so repeated runs
 * leave existing data alone. doUpdate fixes the order of the steps, because later steps rely on
 * rows or tables created by earlier ones. The static Zwischenrechnung value ties the seeded
 * Document, its DocumentSection rows and the first Formats rows together. SQL errors are printed
 * and swallowed, so a failing step does not stop the steps after it.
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
 * Singleton: the constructor is private, and callers reach the one instance through getInstance.
 */
public class DeltaRoutine010301 extends AbstractDeltaRoutine implements DeltaRoutine {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static DeltaRoutine instance = new DeltaRoutine010301();
	/**
	 * Id and number of the interim bill Document (-2). It is reused as document_id in
	 * DocumentSection and as document_section_id for the first three Formats rows, which matches
	 * the DocumentSection row whose id is also -2.
	 */
	private static int Zwischenrechnung	=	-2;
	private DeltaRoutine010301() {

	}

	public static DeltaRoutine getInstance() {
		
		return instance;
		
	}

	/**
	 * Matches the digits in the class name; the update framework in the base class uses this value
	 * to identify the routine.
	 */
	@Override
	public String getVersion() { return "01.03.01";	}

	/**
	 * Holds the only step that takes no Organization, so the TerminalTypes row it adds is shared
	 * rather than scoped to an organization_id.
	 */
	@Override
	protected void doUpdateAmadeus(Connection connection) {

		max20150630(connection);
		
	}

	/**
	 * The order is deliberate: VouchersLocal (sg20150410) must exist before VoucherTransactions
	 * (sg20150413) references it. sg20150826 runs after sg20150401, so it also sees any interim
	 * bill header already present. The schema steps are guarded by tableExists or columnExists, so
	 * if they are called again for another organization they do nothing.
	 */
	@Override
	protected void doUpdate(Organization organization, Connection connection) {

		// Tabellen anlegen
		sg20150324(organization, connection);

		// Preformat von des Meta-Daten
		sg20150329(organization, connection);

		// Zwischenrechnungen für Bon, Rechnung sowie Druckformate anlegen
		sg20150401(organization, connection);

		// Tabellen anlegen
		sg20150410(organization, connection);

		// Tabellen anlegen
		sg20150413(organization, connection);

		// Feld telefon,  fax, email, handy in den Postaladressen
		sg20150430(organization, connection);

		// Druckformat der Zwischenrechnung nacharbeiten
		sg20150826(organization, connection);

	}
	

	 /**
	 * Druckformat der Zwischenrechnung korrigieren (Kopfzeile: letztes Flag war y, ist nun n)
	 */
	 private void sg20150826(Organization organization, Connection connection) {

		 // Header block of the interim bill format with the old flag. In the line
		 // "text,Zwischenrechnung,...", the tenth comma-separated field is y. The doubled
		 // backslashes put a literal backslash-r-backslash-n into the Java string, in the same
		 // form the formats column stores.
		 String search	 = 	"nl\\r\\ntext,Zwischenrechnung,left,center,,*,y,n,n,y,4\\r\\n"
				 			+ "nl\\r\\nnl\\r\\n"
				 			+ "text,Datum:,left,left,,16,n,n,n,n,0\\r\\n"
				 			+ "field,document.date,left,left,,n,10,n,n,n,n,0\\r\\n"
				 			+ "text,,left,left,,1,y,n,n,n,0\\r\\n"
				 			+ "field,document.time,left,left,,n,*,n,n,n,n,0\\r\\n"
				 			+ "nl\\r\\nnl";
		 
		 // Identical to search except for that tenth field, which changes from y to n. This is the
		 // same text that sg20150401 now inserts, so freshly seeded organizations never match
		 // search.
		 String ersatz	=	"nl\\r\\ntext,Zwischenrechnung,left,center,,*,y,n,n,n,4\\r\\n"
				 			+ "nl\\r\\nnl\\r\\n"
				 			+ "text,Datum:,left,left,,16,n,n,n,n,0\\r\\n"
				 			+ "field,document.date,left,left,,n,10,n,n,n,n,0\\r\\n"
				 			+ "text,,left,left,,1,y,n,n,n,0\\r\\n"
				 			+ "field,document.time,left,left,,n,*,n,n,n,n,0\\r\\n"
				 			+ "nl\\r\\nnl"; 
		 
		 

	        Statement statement = null;

	        try {
				 statement = connection.createStatement();
					
	            ResultSet result = null;

				 // Format suchen
				 try {

					// The LIKE pattern wraps the whole block in %, so the block may sit anywhere
					// inside formats. The pattern is limited to the current organization.
					String searchstring	= "SELECT id FROM Formats WHERE formats LIKE  '%" + search + "%'" +
						 					"AND organization_id = "+ organization.getId() +";";

					result = statement.executeQuery(searchstring);
															
					// Only the first matching row is read and updated; any further rows with the
					// same block are left unchanged in this run.
					if (  result.next() ){

						int id	= result.getInt(1);					
										                						
						// Overwrites the whole formats value with ersatz, keyed by both
						// organization_id and the id just found.
						String update = "UPDATE Formats SET formats = '" + ersatz + "' WHERE "
								+ "organization_id = " +  organization.getId() + " AND id =" + id + ";";
						
							executeSql(connection, update);
							
					}
				 
				}
				finally { if ( result != null ) { result.close(); } }
			
			} catch (SQLException e) {
				// The exception is printed and not rethrown, so doUpdate carries on with the
				// remaining steps.
				e.printStackTrace();
			} 
			finally {
				if (statement != null) {
					try { statement.close(); } catch (SQLException sqle) {}
				}
			}
		
	}

	/**
	 * Terminaltyp E-Protokoll-WMF anlegen
	 */
	private void max20150630(Connection connection) {

	
        Statement statement = null;

        try {
			 statement = connection.createStatement();
				
            ResultSet result = null;

            try {			
            	// The existence check uses number = 8, while the insert below also fixes id to 8.
            	// A row that already has number 8 under a different id therefore prevents the
            	// insert.
            	result = statement.executeQuery("SELECT id FROM TerminalTypes WHERE number = 8;");
			   
	    		// first() on an empty result returns false, which is the only case where the
	    		// terminal type is added.
	    		if (!result.first()) {			   			   
	    		    // Inserts an active, public terminal type with device DRINKDISPENSER and
	    		    // category CLIENT, storing its config_data as a small XML fragment.
	    		    executeSql(connection, "INSERT INTO TerminalTypes (id, version, is_active, number, name, config_data, device, category, is_public) " +
	    		    		"VALUES(8, 0, 'Y', 8, 'E-Protokoll-WMF', '<type>WMF</type>', 'DRINKDISPENSER', 'CLIENT', 'Y');\r\n");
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
				try {
					statement.close();
				} catch (SQLException sqle) {
				}
			}
		}		
	}
	
	/**
	 * Adds telephone, mobile, fax and email as nullable VARCHAR(128) columns. Each column is
	 * checked separately, so a partly migrated table only receives the columns it lacks. The
	 * organization argument is not used; the change applies to the whole table.
	 */
	private void sg20150430(Organization organization, Connection connection) {

		// Telefon
		if (!columnExists(connection, "PostalAddresses", "telephone")) {
			executeSql(connection, "ALTER TABLE  PostalAddresses ADD COLUMN telephone VARCHAR( 128 ) DEFAULT NULL;");
		}
		
		// Mobil
		if (!columnExists(connection, "postaladdresses", "mobile")) {
			executeSql(connection, "ALTER TABLE  PostalAddresses ADD COLUMN mobile VARCHAR( 128 ) DEFAULT NULL;");
		}
		
		// Fax
		if (!columnExists(connection, "postaladdresses", "fax")) {
			executeSql(connection, "ALTER TABLE  PostalAddresses ADD COLUMN fax VARCHAR( 128 ) DEFAULT NULL;");
		}

		// EMail
		if (!columnExists(connection, "postaladdresses", "email")) {
			executeSql(connection, "ALTER TABLE  PostalAddresses ADD COLUMN email VARCHAR( 128 ) DEFAULT NULL;");
		}


	}

	/**
	 * Tabelle für die Gutschein-Transaktionen
	 */
	private void sg20150413(Organization organization, Connection connection) {

		// The table and all its constraints are created only when the table is missing. Once the
		// table exists, a later run skips this whole block, including the foreign keys.
		if (!tableExists(connection, "VoucherTransactions")) {

			// CREATE Table
			String createtablesql	=	"CREATE TABLE VoucherTransactions("
										+ "id INTEGER NOT NULL AUTO_INCREMENT, "
										+ "version INTEGER DEFAULT 0, "
										+ "organization_id INTEGER NOT NULL, "
										+ "bookdatetime DATETIME NOT NULL,  "
										+ "zcount INTEGER NOT NULL,  "
										+ "businessdate DATE NOT NULL,  "
										+ "voucher_id INTEGER NOT NULL,  "
										+ "tabledata_id  bigint(20),\t "
										+ "tableheader_id  bigint(20),\t "
										+ "financetype_id INTEGER NOT NULL,  "
										+ "balance bigint(20),  "
										+ "PRIMARY KEY (id, organization_id), KEY (organization_id) ) Engine=InnoDB;";
																											
			// Each foreign key cascades on delete. Deleting an organization, a local voucher or a
			// finance type therefore removes the matching transactions.
			String foreignkeysql	=	"ALTER TABLE VoucherTransactions ADD CONSTRAINT FK_VoucherTransactions_Organizations "
							 			+ "\tFOREIGN KEY (organization_id) REFERENCES Organizations (id)"
							 			+ "\tON DELETE CASCADE;";

			String foreignkeysql2	=	"ALTER TABLE VoucherTransactions ADD CONSTRAINT FK_VoucherTransactions_VouchersLocal "
							 			+ "\tFOREIGN KEY (voucher_id,organization_id) REFERENCES VouchersLocal (id, organization_id)"
							 			+ "\tON DELETE CASCADE;";			
		
			String foreignkeysql3	=	"ALTER TABLE VoucherTransactions ADD CONSTRAINT FK_VoucherTransactions_FinanceTypes "
							 			+ "\tFOREIGN KEY (financetype_id,organization_id) REFERENCES FinanceTypes (id, organization_id)"
							 			+ "\tON DELETE CASCADE;";			
		  
		    // Creates the table before adding the constraints, since ALTER TABLE needs the table
		    // to exist. The second key needs VouchersLocal, which sg20150410 creates earlier in
		    // doUpdate.
		    executeSql(connection, createtablesql);
		    executeSql(connection, foreignkeysql);
		    executeSql(connection, foreignkeysql2);
		    executeSql(connection, foreignkeysql3);

		}
		
		
	}
	

	/**
	 * Tabelle für die Gutscheine
	 */
	private void sg20150410(Organization organization, Connection connection) {
		
		
		// Same guard pattern as VoucherTransactions: the table, its keys and its constraints are
		// created together, and only when the table is absent.
		if (!tableExists(connection, "VouchersLocal")) {

			// CREATE Table
			String createtablesql	=	"CREATE TABLE VouchersLocal("
										+ "id INTEGER NOT NULL AUTO_INCREMENT, "
										+ "version INTEGER DEFAULT 0, "
										+ "organization_id INTEGER NOT NULL, "
										+ "is_active CHAR(1) DEFAULT 'Y', "
										+ "number INTEGER NOT NULL, "
										+ "name VARCHAR(64) NOT NULL, "
									 	+ "description LONGTEXT, "
										+ "image LONGTEXT, "
										+ "debitor_id INTEGER, "
										+ "qrcode TEXT NOT NULL,\t"
										+ " PRIMARY KEY (id, organization_id), KEY (organization_id) ) Engine=InnoDB;";
											
			String foreignkeysql	=	"ALTER TABLE VouchersLocal ADD CONSTRAINT FK_VouchersLocal_Organizations "
							 			+ "\tFOREIGN KEY (organization_id) REFERENCES Organizations (id)"
							 			+ "\tON DELETE CASCADE;";

			// debitor_id is nullable, so a voucher may have no debitor. Deleting a debitor
			// cascades to its vouchers.
			String foreignkeysql1	=	"ALTER TABLE VouchersLocal ADD CONSTRAINT FK_VouchersLocal_Debitors "
							 			+ "\tFOREIGN KEY (debitor_id,organization_id) REFERENCES Debitors (id, organization_id)"
							 			+ "\tON DELETE CASCADE;";			
		    
		    executeSql(connection, createtablesql);
		    executeSql(connection, foreignkeysql);
		    executeSql(connection, foreignkeysql1);

		}
		
		
	}
	
	/**
	 * Zwischenrechnungen anlegen
	 * 
	 * - Document: id, version, organiztion_id, is_active, number, name, description, Image, document_type, bon_type,
	 * bill_type, report_type, screen_type template_id, criteria, printer_id, printertype_id, printerswitch_id, replacement_id,
	 * copy?_id, max, parrameters, financetype_id, monitor_master_id, monitor_slave_id, drawer,newbon_sortorder
	 */
	private void sg20150401(Organization organization, Connection connection) {


        // Runs three independent blocks (Document, DocumentSection, Formats). Each block creates
        // and closes its own Statement and catches its own SQLException, so a failure in one block
        // does not skip the next.
        Statement statement = null;

        // Document anlegen

        try {
			 statement = connection.createStatement();
				
           ResultSet result = null;

			 try {			
			
	        	   // Suche ob Document schon angelegt wurde
	        		result = statement.executeQuery("SELECT id FROM Documents WHERE id = " + Zwischenrechnung 
	        										+ " AND organization_id = "
	        										+ organization.getId() + ";");
	        		
	        	   // The check is keyed by id = Zwischenrechnung, while the insert below writes
	        	   // the literal '-2' as id. The two values must stay equal, or the check would
	        	   // miss the inserted row and the insert would repeat on every run.
	        	   if (!result.first()) {

	        		   
	        		   StringBuilder insert	=	new	StringBuilder();
	        				 
			         insert.append("INSERT INTO Documents (`id`, `version`, `organization_id`, `is_active`, `number`, `name`, "
			         		+ "`description`, `image`, `document_type`, `bon_type`, `bill_type`, `report_type`, `screen_type`, "
			         		+ "`template_id`, `criteria`, `printer_id`, `printertype_id`, `printerswitch_id`, "
			         		+ "`replacement_id`, `copy1_id`, `copy2_id`, `copy3_id`, `max`, `parameters`, `financetype_id`, "
			         		+ "`monitor_master_id`, `monitor_slave_id`, `drawer`, `newbon_sortorder`) ");
	        		
	        		   // document_type is BILL and every output channel is disabled (NO_BON,
	        		   // NO_BILL, NO_REPORT, NO_SCREEN), with '-1' for newbon_sortorder and 'N'
	        		   // for drawer.
	        		   insert	.append(" VALUES ('-2', '0', ")
			         			.append("'"+ organization.getId()+ "', ")
			         			.append(" 'Y', " + Zwischenrechnung + ", 'Zwischenrechnung-intern', NULL, NULL, "
			         					+ "'BILL', 'NO_BON', 'NO_BILL', 'NO_REPORT', 'NO_SCREEN', NULL, NULL, NULL, '0', "
			         					+ "NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '-1', 'N');");
	        		   		        		             
	        		    executeSql(connection, insert.toString());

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
				try {
					statement.close();
				} catch (SQLException sqle) {
				}
			}
		}	

		//DocumentSection
        try {
			 // Reuses the statement variable, which the previous finally closed, by opening a
			 // fresh Statement.
			 statement = connection.createStatement();
				
        ResultSet result = null;

			 try {			
			
		        	// Suche ob DocumentSection schon angelegt wurde
	        		result = statement.executeQuery("SELECT id FROM DocumentSection WHERE document_id = "
	        										+ Zwischenrechnung 
	        										+ " AND organization_id = "
	        										+ organization.getId() + ";");
	        		
	        	   // Checks for any section row of document -2. If one exists, none of the five
	        	   // rows below are inserted, so a partial set is never filled in.
	        	   if (!result.first()) {
	        				 
			         StringBuilder insert	=	new	StringBuilder();
			         
			         insert.append("INSERT INTO DocumentSection ( id, organization_id, document_id, section_id, sectionsortnumber )");
			         
			         // Five rows with fixed negative ids -2 to -6, linking document -2 to sections
			         // 30, 32, 33, 34 and 37. The sortnumbers are 0, 1, 3, 2 and 5, so section 34
			         // sorts before section 33.
			         insert	.append(" VALUES ('-2', "+ organization.getId()+","+ Zwischenrechnung +",  '30',  '0') ");
			         insert	.append(" , ('-3', "+ organization.getId()+","+ Zwischenrechnung +",  '32',  '1') ");
			         insert	.append(" , ('-4', "+ organization.getId()+","+ Zwischenrechnung +",  '33',  '3') ");
			         insert	.append(" , ('-5', "+ organization.getId()+","+ Zwischenrechnung +",  '34',  '2') ");
			         insert	.append(" , ('-6', "+ organization.getId()+","+ Zwischenrechnung +",  '37',  '5'); ");
			             
			         executeSql(connection, insert.toString());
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
				try {
					statement.close();
				} catch (SQLException sqle) {
				}
			}
		}	

        // Format 
        try {
			 statement = connection.createStatement();
				
        ResultSet result = null;

			 try {			
			
		        	// Suche ob Format schon angelegt wurde
	        		result = statement.executeQuery("SELECT id FROM Formats WHERE document_section_id = " 
	        										+ Zwischenrechnung 
	        										+ " AND organization_id = "
	        										+ organization.getId() + ";");
	        		
	        	   // Only rows attached to document_section_id -2 are checked. If they exist, all
	        	   // eight formats below are skipped, including those attached to -3 to -6.
	        	   if (!result.first()) {
	        				 
			         StringBuilder insert	=	new	StringBuilder();
			         // Ids come from getNextId. The eight formats then take consecutive ids
			         // through id++; for example, if MAX(id) is 57, they get ids 58 to 65. Each id
			         // is also used as the format's number and in its name.
			         int id					=	getNextId("Formats", organization, connection);
			         String name			=	"Zw-Format #" + id; 
			         String criteria		=	"<eqCriteria><field>type</field>"
			         							+ "<value class=\"java.lang.String\">header.document</value></eqCriteria>"; 
			         String format			=	"nl\\r\\ntext,Zwischenrechnung,left,center,,*,y,n,n,n,4\\r\\n"
						 						+ "nl\\r\\nnl\\r\\n"
						 						+ "text,Datum:,left,left,,16,n,n,n,n,0\\r\\n"
						 						+ "field,document.date,left,left,,n,10,n,n,n,n,0\\r\\n"
						 						+ "text,,left,left,,1,y,n,n,n,0\\r\\n"
						 						+ "field,document.time,left,left,,n,*,n,n,n,n,0\\r\\n"
						 						+ "nl\\r\\nnl"; 
			         
			         // 1. Format
			         insert	.append("INSERT INTO  Formats (").append("\tid ,").append("version ,").append("\torganization_id ,")	
			         		.append("is_active ,").append("\tnumber ,").append("name ,").append("description ,")
			         		.append("image ,").append("document_section_id ,").append("\tcriteria ,").append("formats ,")
			         		.append("\tfontsize ,").append("ignoreformat ,").append("sortnumber)");
			     	// Format 1 goes to document section -2 with the header.document criteria. Its
			     	// text is identical to ersatz in sg20150826.
			     	insert	.append(" VALUES (").append(id+",  '0',  "+organization.getId()+",  'Y', " + id + ",  '"+ name 
									+"', NULL , NULL ,  '" + Zwischenrechnung +"',  ")
								.append("'"+ criteria + "', '"+ format + "',")
								.append("'1',  'N',  '1');");
			     	executeSql(connection, insert.toString());
			     	
			     	// 2. Format
			     	id++;
			     	// Formats 2 and 3 also attach to section -2, with the criteria header.waiter
			     	// and header.table.
			     	name			=	"Zw-Format #" + id;
			     	criteria		=	"<eqCriteria><field>type</field>"
			    						+ "<value class=\"java.lang.String\">header.waiter</value></eqCriteria>"; 

			    	format			=	"text,Bedienung:,left,left,,11,n,n,n,n,0\\r\\n"
											+ "field,waiter.name,left,left,,n,*,n,n,n,n,0\\r\\n"
											+ "text,#,left,left,,2,n,n,n,n,0\\r\\n"
											+ "field,waiter.number,right,left,,y,3,n,n,n,n,0\\r\\n"
											+ "nl\\r\\nnl\\r\\n";


			     	insert	=	new	StringBuilder();
			     	insert	.append("INSERT INTO  Formats (").append("\tid ,").append("version ,")
			     			.append("\torganization_id ,")	.append("is_active ,").append("\tnumber ,")
			     			.append("name ,").append("description ,").append("image ,").append("document_section_id ,")
	         				.append("\tcriteria ,").append("formats ,").append("\tfontsize ,")
	         				.append("ignoreformat ,").append("sortnumber)");
			        		
			        insert	.append(" VALUES (").append(id+",  '0',  "+organization.getId()+",  'Y', " + id 
			        							+ ",  '"+ name +"', NULL , NULL ,  '" + Zwischenrechnung +"',  ")
			        	.append("'"+ criteria + "', '"+ format + "',")
			        	.append("'1',  'N',  '1');");
			        executeSql(connection, insert.toString());
			        
				    // 3. Format
			     	id++;
			     	name			=	"Zw-Format #" + id;
			     	criteria		=	"<eqCriteria><field>type</field>"
										+ "<value class=\"java.lang.String\">header.table</value></eqCriteria>";

			    	format			=	"text,Tisch:,left,left,,7,n,n,n,n,0\\r\\n"
											+ "field,table.number,left,left,,n,*,n,n,n,n,0\\r\\n"
											+ "nl\\r\\nnl\\r\\n"
											+ "text,----------------------------------------------,left,left,,*,y,n,n,n,0\\r\\n"
											+ "nl\\r\\n";

			    	insert	=	new	StringBuilder();
			     	insert	.append("INSERT INTO  Formats (").append("\tid ,").append("version ,")
			     			.append("\torganization_id ,")	.append("is_active ,").append("\tnumber ,")
			     			.append("name ,").append("description ,").append("image ,").append("document_section_id ,")
	         										.append("\tcriteria ,").append("formats ,").append("\tfontsize ,")
	         										.append("ignoreformat ,").append("sortnumber)");
			        		
			        insert	.append(" VALUES (").append(id+",  '0',  "+organization.getId()+",  'Y', " 
			        							+ id + ",  '"+ name +"', NULL , NULL ,  '" + Zwischenrechnung +"',  ")
			        							.append("'"+ criteria + "', '"+ format + "',")
			        							.append("'1',  'N',  '1');");
			        executeSql(connection, insert.toString());
			        
			        
				    // 4. Format
			     	id++;
			     	name			=	"Zw-Format #" + id;
			     	criteria		=	"<eqCriteria><field>type</field>"
										+ "<value class=\"java.lang.String\">bill.detail.pageheader</value></eqCriteria>";

			    	format			=	"text,Übertrag,left,left,,*,y,n,n,n,0\\r\\n"
											+ "field,article.balance,right,right,,y,*,n,n,n,n,0\\r\\n"
											+ "nl\\r\\n";

			    	insert	=	new	StringBuilder();
			     	insert	.append("INSERT INTO  Formats (").append("\tid ,").append("version ,")
			     			.append("\torganization_id ,")	.append("is_active ,").append("\tnumber ,")
			     			.append("name ,").append("description ,").append("image ,").append("document_section_id ,")
	         										.append("\tcriteria ,").append("formats ,").append("\tfontsize ,")
	         										.append("ignoreformat ,").append("sortnumber)");
			        		
			        // '-3' is the DocumentSection row for section 32; formats 4 and 5 (page header
			        // and detail lines) attach to it.
			        insert	.append(" VALUES (").append(id+",  '0',  "+organization.getId()+",  'Y', " 
			        							+ id + ",  '"+ name +"', NULL , NULL ,  '-3',  ")
			        							.append("'"+ criteria + "', '"+ format + "',")
			        							.append("'1',  'N',  '1');");
			        executeSql(connection, insert.toString());


				    // 5. Format	   
			     	id++;
			     	name			=	"Zw-Format #" + id;
			     	criteria		=	"<eqCriteria><field>type</field>"
										+ "<value class=\"java.lang.String\">bill.detail.detail</value></eqCriteria>";

			    	format			=	"field,article.count,left,right,,y,3,n,n,n,n,0\\r\\n"
			    									+ "text, x,left,left,,3,y,n,n,n,0\\r\\n"
			    									+ "field,article.name,left,left,,n,*,n,n,n,n,0\\r\\n"
			    									+ "text,,left,left,,1,y,n,n,n,0\\r\\n"
			    									+ "text,,left,left,,1,y,n,n,n,0\\r\\n"
			    									+ "field,article.balanceUnit,right,right,,y,6,n,n,n,n,0\\r\\n"
			    									+ "field,article.balance,right,right,,y,8,n,n,n,n,0\\r\\n"
			    									+ "nl\\r\\n";

			    	insert	=	new	StringBuilder();
			     	insert	.append("INSERT INTO  Formats (").append("\tid ,").append("version ,")
			     			.append("\torganization_id ,")	.append("is_active ,").append("\tnumber ,")
			     			.append("name ,").append("description ,").append("image ,").append("document_section_id ,")
	         										.append("\tcriteria ,").append("formats ,").append("\tfontsize ,")
	         										.append("ignoreformat ,").append("sortnumber)");
			        		
			        insert	.append(" VALUES (").append(id+",  '0',  "+organization.getId()+",  'Y', " 
			        							+ id + ",  '"+ name +"', NULL , NULL ,  '-3',  ")
			        							.append("'"+ criteria + "', '"+ format + "',")
			        							.append("'1',  'N',  '1');");
			        executeSql(connection, insert.toString());
			        

				    // 6. Format	   
			     	id++;
			     	name			=	"Zw-Format #" + id;
			     	criteria		=	"<eqCriteria><field>type</field>"
										+ "<value class=\"java.lang.String\">bill.summary</value></eqCriteria>";
			     	
			    	format			=	"text,------------------------------------------,left,left,,*,y,n,n,n,0\\r\\n"
			    									+ "nl\\r\\n"
			    									+ "text,Betrag,left,left,,*,y,n,n,n,0\\r\\n"
			    									+ "field,currency,right,right,,n,8,n,n,n,n,0\\r\\n"
			    									+ "text,,right,right,,1,n,n,n,n,0\\r\\n"
			    									+ "field,article.balance.sum,right,right,,y,*,y,n,n,n,3\\r\\n"
			    									+ "nl\\r\\n";

			    	insert	=	new	StringBuilder();
			     	insert	.append("INSERT INTO  Formats (").append("\tid ,").append("version ,")
			     			.append("\torganization_id ,")	.append("is_active ,").append("\tnumber ,")
			     			.append("name ,").append("description ,").append("image ,").append("document_section_id ,")
	         										.append("\tcriteria ,").append("formats ,").append("\tfontsize ,")
	         										.append("ignoreformat ,").append("sortnumber)");
			        		
			        // '-5' is the DocumentSection row for section 34, which receives the
			        // bill.summary format.
			        insert	.append(" VALUES (").append(id+",  '0',  "+organization.getId()+",  'Y', " 
			        							+ id + ",  '"+ name +"', NULL , NULL ,  '-5',  ")
			        							.append("'"+ criteria + "', '"+ format + "',")
			        							.append("'1',  'N',  '1');");
			        executeSql(connection, insert.toString());

				    // 7. Format	   
			     	id++;
			     	name			=	"Zw-Format #" + id;
			     	criteria		=	"<eqCriteria><field>type</field>"
										+ "<value class=\"java.lang.String\">bill.sum.payment</value></eqCriteria>";
			     	
			    	format			=	"field,payment.name,left,left,,n,*,n,n,n,n,0\\r\\n"
			    									+ "field,payment.balance,right,right,,y,*,n,n,n,n,0\\r\\n"
			    									+ "nl";
			    	
			    	insert	=	new	StringBuilder();
			     	insert	.append("INSERT INTO  Formats (").append("\tid ,").append("version ,")
			     			.append("\torganization_id ,")	.append("is_active ,").append("\tnumber ,")
			     			.append("name ,").append("description ,").append("image ,").append("document_section_id ,")
	         										.append("\tcriteria ,").append("formats ,").append("\tfontsize ,")
	         										.append("ignoreformat ,").append("sortnumber)");
			        		
			        // '-4' is the DocumentSection row for section 33, which receives the
			        // bill.sum.payment format.
			        insert	.append(" VALUES (").append(id+",  '0',  "+organization.getId()+",  'Y', " 
			        							+ id + ",  '"+ name +"', NULL , NULL ,  '-4',  ")
			        							.append("'"+ criteria + "', '"+ format + "',")
			        							.append("'1',  'N',  '1');");
			        executeSql(connection, insert.toString());
			        
				    // 8. Format	   
			     	id++;
			     	name			=	"Zw-Format #" + id;
			     	criteria		=	"<eqCriteria><field>type</field>"
										+ "<value class=\"java.lang.String\">header.document</value></eqCriteria>";
			     	
			    	format			=	"nl\\r\\ntext,Wir danken für Ihren Besuch,left,center,,*,n,n,n,n,0\\r\\n"
			    									+ "nl\\r\\nnl";
			    	
			    	insert	=	new	StringBuilder();
			     	insert	.append("INSERT INTO  Formats (").append("\tid ,").append("version ,")
			     			.append("\torganization_id ,")	.append("is_active ,").append("\tnumber ,")
			     			.append("name ,").append("description ,").append("image ,").append("document_section_id ,")
	         										.append("\tcriteria ,").append("formats ,").append("\tfontsize ,")
	         										.append("ignoreformat ,").append("sortnumber)");
			        		
			        // '-6' is the DocumentSection row for section 37, which receives a second
			        // header.document format holding the closing thank-you line.
			        insert	.append(" VALUES (").append(id+",  '0',  "+organization.getId()+",  'Y', " 
			        							+ id + ",  '"+ name +"', NULL , NULL ,  '-6',  ")
			        							.append("'"+ criteria + "', '"+ format + "',")
			        							.append("'1',  'N',  '1');");
			        executeSql(connection, insert.toString());
			        
			        }				
			} finally {
				if (result != null) {
						result.close();
				}
			}

		} catch (SQLException e) {
			// Any failure while inserting formats is printed and swallowed. The rows inserted
			// before the failure stay in place, and the existence check above then skips the whole
			// block on the next run.
			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException sqle) {
				}
			}
		}	

	}

/**
 * Returns one more than the highest id in the given table for this organization. It returns null
 * if the query throws, because the inner catch ignores the SQLException without assigning id.
 */
private Integer getNextId(String tableName, Organization organization, Connection connection) {
		
	Integer id	=	null;
						
   Statement  statement		=	null;
        
     try {
   		 statement = connection.createStatement();
   			
       ResultSet result = null;

		 try {			
	       // The table name is concatenated into the SQL, so callers must pass a real table that
	       // has id and organization_id columns.
	       result = statement.executeQuery("SELECT MAX(s1.id) as nextnumber FROM " + tableName + " s1 WHERE organization_id=" + organization.getId() + ";");

           // MAX over zero rows still yields one row holding SQL NULL. getInt then returns 0, so
           // an organization with no rows gets id 1 through this branch, for example MAX NULL
           // gives 0 + 1 = 1.
           if (result.first()) {
       	        Integer ret = result.getInt(1);
       	        id = ret+1;
               } 
           else {
       	         // Reached only if the aggregate query returns no row at all.
       	         id = 1;
               }
                   			
		    } catch ( SQLException e) { }
           	finally { if ( statement != null ) { try { statement.close(); } catch (SQLException sqle) {} } }
             
		} catch (SQLException e) {
				e.printStackTrace();
		  } 
          finally { if ( statement != null ) { try { statement.close(); } catch (SQLException sqle) {} } }

		// The statement is closed in both finally blocks. Closing the statement also closes its
		// result set under JDBC.
		return id;
		
		}
	
	/**
	 * Preset-Werte anpassen - Text für die Rechnung 
	 */
	private void sg20150329(Organization organization, Connection connection) {


	       
	       Statement statement = null;
	 
	        try {
				 statement = connection.createStatement();
					
	            ResultSet result = null;

	            try {			
	            	// The LIKE marker acts as the "already updated" test. A section whose fields
	            	// already contain the header.document/tabletransaction.number entry is left
	            	// untouched.
	            	result = statement.executeQuery("SELECT id, fields FROM Sections WHERE id = 30 AND organization_id = " 
	            										+ organization.getId() 
	            										+ " AND fields LIKE '%header.document,tabletransaction.number,STRING%';");

	            					
	            	
	            	if (!result.first()) {

	            		// Replaces the entire fields text of section 30 with the bill metadata
	            		// from SectionDeltaRoutineUpdate. Sections 31, 36 and 37 below get the
	            		// same text under the same test.
	            		executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill()
	            				+ "' WHERE organization_id = " + organization.getId() + " AND id = 30;");


	            	}
	      	
	            	

	            } finally {
						if (result != null) {	result.close(); 	}
					}

				} catch (SQLException e) {
					e.printStackTrace();
				} 
	           finally { if ( statement != null ) { try { statement.close(); } catch (SQLException sqle) {} } }
	 
	       
	       
	       
	       
	        // Each section gets its own Statement and try block, so an error on one section does
	        // not prevent the others from being checked.
	        try {
				 statement = connection.createStatement();
					
	            ResultSet result = null;

	            try {			
	            	result = statement.executeQuery("SELECT id, fields FROM Sections WHERE id = 31 AND organization_id = " 
	            										+ organization.getId() 
	            										+ " AND fields LIKE '%header.document,tabletransaction.number,STRING%';");

	            					
	            	
	            	if (!result.first()) {

	            		executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill()
	            				+ "' WHERE organization_id = " + organization.getId() + " AND id = 31;");


	            	}
	      	
	            	

	            } finally {
						if (result != null) {	result.close(); 	}
					}

				} catch (SQLException e) {
					e.printStackTrace();
				} 
	           finally { if ( statement != null ) { try { statement.close(); } catch (SQLException sqle) {} } }
	 		       
	       
	        try {
				 statement = connection.createStatement();
					
	            ResultSet result = null;

	            try {			
	            	result = statement.executeQuery("SELECT id, fields FROM Sections WHERE id = 36 AND organization_id = " 
											+ organization.getId() + " AND fields LIKE '%header.document,tabletransaction.number,STRING%';");
	            	
	            	if (!result.first()) {

	            		executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill()
	            				+ "' WHERE organization_id = " + organization.getId() + " AND id = 36;");


	            	}
	      	            	           	

	            } finally {
						if (result != null) {	result.close(); 	}
					}

				} catch (SQLException e) {
					e.printStackTrace();
				} 
	           finally { if ( statement != null ) { try { statement.close(); } catch (SQLException sqle) {} } }
	       
	       
	        try {
				 statement = connection.createStatement();
					
	            ResultSet result = null;

	            try {			
	            	result = statement.executeQuery("SELECT id, fields FROM Sections WHERE id = 37 AND organization_id = " 
											+ organization.getId() + " AND fields LIKE '%header.document,tabletransaction.number,STRING%';");

	            	if (!result.first()) {

	            		executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().metaDatenBill()
	            				+ "' WHERE organization_id = " + organization.getId() + " AND id = 37;");


	            	}

	            } finally {
						if (result != null) {	result.close(); 	}
					}

				} catch (SQLException e) {
					e.printStackTrace();
				} 
	           finally { if ( statement != null ) { try { statement.close(); } catch (SQLException sqle) {} } }
	       
	        
	        statement = null;      
	       
	        try {
				 statement = connection.createStatement();
					
	            ResultSet result = null;

	            try {			
	            	result = statement.executeQuery("SELECT id, fields FROM Sections WHERE id = 1 AND organization_id = " 
		            								+ organization.getId()
		            								+ " AND fields LIKE '%header.document,tabletransaction.number,STRING%';");
	            	
	            	
	            	if (!result.first()) {

	            		// Section 1 uses the same marker test but receives the bon header/footer
	            		// metadata instead of the bill metadata.
	            		executeSql(connection, "UPDATE Sections SET fields = '" 
	            							+ SectionDeltaRoutineUpdate.getInstance().bonHeaderFooterMetaData() 
	            							+ "' WHERE organization_id = " 
	            							+ organization.getId() 
	            							+ " AND id = 1;");

	            	}
	      
            	           	

	            } finally {
						if (result != null) {	result.close(); 	}
					}

				} catch (SQLException e) {
					e.printStackTrace();
				} 
	           finally { if ( statement != null ) { try { statement.close(); } catch (SQLException sqle) {} } }
		

	}

	/**
	 * Änderungsjournal für Vat
	 */
	private void sg20150324(Organization organization, Connection connection) {
		
		// Tabelle erzeugen
		if (!tableExists(connection, "VatChangeJournal")) {

			// CREATE Table
			String sql	=	"CREATE TABLE VatChangeJournal("
							+ "id INTEGER NOT NULL AUTO_INCREMENT, "
							+ "organization_id INTEGER NOT NULL, "
							+ "businessdate DATE NOT NULL, "
							+ "zcount INTEGER NOT NULL, "
							+ "timestamp TIMESTAMP NOT NULL, "
							+ "source_vat INTEGER NOT NULL, "
							+ "target_vat INTEGER NOT NULL, "
							+ "tabledata_id INTEGER NOT NULL, "
							+ "waiter_id INTEGER NOT NULL, "
							+ "waiterteam_id INTEGER DEFAULT NULL, "
						    + "waiterperson_id INTEGER NOT NULL, "
							+ "masterwaiter_id INTEGER DEFAULT NULL, "
							+ "masterwaiterperson_id INTEGER DEFAULT NULL,  "
							+ "PRIMARY KEY (id, organization_id, businessdate, zcount)) "
							+ " Engine=InnoDB;";

			// The primary key combines id with organization_id, businessdate and zcount, so it
			// differs from the (id, organization_id) keys of the other tables created here. The
			// table is created before any constraint, because every ALTER below needs it.
			executeSql(connection, sql);
			
			// Foreign Key	
	       	sql =		 "ALTER TABLE VatChangeJournal ADD CONSTRAINT FK_VatChangeJournal_Organizations "
		     			+ "FOREIGN KEY (organization_id) REFERENCES Organizations (id) "
		     			+ "ON DELETE CASCADE;\r\n";  
      
	        // All seven constraints cascade on delete, so removing a referenced organization, VAT,
	        // waiter, team or person also deletes its journal rows.
	        executeSql(connection, sql);
	       	
	       	
	        // Foreign Key	
	       	sql =		 "ALTER TABLE VatChangeJournal ADD CONSTRAINT FK_VatChangeJournal_sourcevat_VATS "
		     			+ "FOREIGN KEY (source_vat, organization_id) REFERENCES Vats (id,organization_id) "
		     			+ "ON DELETE CASCADE;\r\n";  


	        // source_vat and target_vat both reference Vats, each paired with organization_id, and
	        // each needs a differently named constraint.
	        executeSql(connection, sql);
	        
	       	// Foreign Key	
	       	sql =		 "ALTER TABLE VatChangeJournal ADD CONSTRAINT FK_VatChangeJournal_targetvat_VATS "
		     			+ "FOREIGN KEY (target_vat, organization_id) REFERENCES Vats (id,organization_id) "
		     			+ "ON DELETE CASCADE;\r\n";  


	        executeSql(connection, sql);
	        
	        // Foreign Key	
	       	sql =		 "ALTER TABLE VatChangeJournal ADD CONSTRAINT FK_VatChangeJournal_Waiters_waiter "
		     			+ "FOREIGN KEY (waiter_id, organization_id) REFERENCES Waiters (id, organization_id) "
		     			+ "ON DELETE CASCADE;\r\n";  


	        executeSql(connection, sql);
	        
	        // Foreign Key	
	       	sql =		 "ALTER TABLE VatChangeJournal ADD CONSTRAINT FK_VatChangeJournal_WaiterTeams "
		     			+ "FOREIGN KEY (waiterteam_id, organization_id) REFERENCES WaiterTeams (id, organization_id) "
		     			+ "ON DELETE CASCADE;\r\n";  


	        executeSql(connection, sql);
	        
	        // Foreign Key	
	       	sql =		 "ALTER TABLE VatChangeJournal ADD CONSTRAINT FK_VatChangeJournal_Waiters_masterwaiter "
		     			+ "FOREIGN KEY (masterwaiter_id, organization_id) REFERENCES Waiters (id, organization_id) "
		     			+ "ON DELETE CASCADE;\r\n";  


	        executeSql(connection, sql);
	        
	        // Foreign Key	
	       	sql =		 "ALTER TABLE VatChangeJournal ADD CONSTRAINT FK_VatChangeJournal_NaturalPersons_waiter "
		     			+ "FOREIGN KEY (waiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) "
		     			+ "ON DELETE CASCADE;\r\n";  


	        executeSql(connection, sql);
	        
	        // Foreign Key	
	       	sql =		 "ALTER TABLE VatChangeJournal ADD CONSTRAINT FK_VatChangeJournal_NaturalPersons_masterwaiter "
		     			+ "FOREIGN KEY (masterwaiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) "
		     			+ "ON DELETE CASCADE;\r\n";  


	        executeSql(connection, sql);
	       
	        // Ends the method after the last constraint; when the table already exists, none of
	        // the constraint statements run.
	        return;  
	      }

	}
}
