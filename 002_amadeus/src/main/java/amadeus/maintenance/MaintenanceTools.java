/*
 * Creates and restores encrypted backups of all databases and offers helpers for connections,
 * environment settings and a restart script. makeDatabaseBackup checks the target name against the
 * backup directory and then runs DatabaseBackupRunner, either on the caller's thread or on a new
 * one. The runner lists the per-organization databases from the Organizations table, calls the
 * dump tool, prepends a header line, rewrites table names with renameTables, encrypts the text and
 * writes it. restoreDatabase reverses this: it decrypts, checks the header, drops the existing
 * databases, pipes the dump into the client tool and grants privileges again. Settings are read
 * anew from getEnvironmentSettings at each step, and both paths use the same intermediate file
 * dump.sql in the backup directory.
 */
package amadeus.maintenance;

import amadeus.common.BusinessService;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.tools.AmaCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Wartungsfunktionen, z.B. Datenbank-Backup, ...
 * 
 */
public final class MaintenanceTools implements BusinessService {
	
	/** Instance */
	private static final MaintenanceTools INSTANCE = new MaintenanceTools();
	
	
	
	/**
	 * Constructor
	 */
	private MaintenanceTools() {
	}
	
	
	
	/**
	 * Gets the instance.
	 * 
	 * @return The instance
	 */
	public static MaintenanceTools getInstance() {
		return INSTANCE;
	}
	
	
	
	/**
	 * Erstellt ein Backup von der MySQL Datenbank
	 * 
	 * @param filename
	 *        Dateiname des zu erstellenden Backups
	 * @return null bei Erfolg
	 * @throws IOException
	 * @throws SQLException
	 */
	public String makeDatabaseBackup(String filename) throws SQLException, IOException {
		// Runs synchronously; the result is null on success or a user-facing message text, while
		// setup errors still arrive as exceptions.
		return makeDatabaseBackup(filename, false);
	}
	
	/**
	 * Erstellt ein Backup von der MySQL Datenbank
	 * 
	 * @param filename
	 *        Dateiname des zu erstellenden Backups
	 * @param async
	 *        <code>true</code>, wenn die Funktion asynchron ausgeführt werden soll,<br/>
	 *        <code>false</code>, wenn die Funktion sofort ausgeführt werden soll
	 * @return null bei Erfolg oder bei asynchroner Ausführung
	 * @throws IOException
	 * @throws SQLException
	 */
	public String makeDatabaseBackup(String filename, boolean async) throws SQLException, IOException {
		// The returned path is not used here; the call only makes an invalid name fail with an
		// IOException before any database work starts.
		this.resolveBackupFile(filename);
		DatabaseBackupRunner runner = new DatabaseBackupRunner(filename);
		
		// In async mode the runner's result is never read, so a failed backup produces no message
		// for the caller and null is returned at once.
		if (async) {
			new Thread(runner, DatabaseBackupRunner.class.getSimpleName()).start();
			return null;
		}
		// Runs on the caller's thread, so getResult below sees the final state of the runner.
		runner.run();
		
		return runner.getResult();
	}
	
	
	
	/**
	 * Benennt die alten Tabellen zu den neuen Namen um
	 * 
	 * @param sql
	 *        Backup Datei mit alten Tabellennamen
	 * @return Backup mit neuen Tabellennamen
	 */
	public String renameTables(String sql) {
		//Allgemeine Tabellen
		sql = replace(sql, "connectionstrategies", "ConnectionStrategies");
		// Matching includes the surrounding backticks, so only whole quoted names change and the
		// order of calls does not matter; the match is case-sensitive, so a name already in its
		// new form is left as is.
		sql = replace(sql, "globalacfconnections", "GlobalAcfConnections");
		sql = replace(sql, "globalacfs", "GlobalAcfs");
		sql = replace(sql, "globalusers", "GlobalUsers");
		sql = replace(sql, "languages", "Languages");
		sql = replace(sql, "licencemodules", "LicenceModules");
		sql = replace(sql, "masterdataparameters", "MasterDataParameters");
		sql = replace(sql, "news", "News");
		sql = replace(sql, "organizationassociations", "OrganizationAssociations");
		sql = replace(sql, "organizations", "Organizations");
		sql = replace(sql, "peripheralequipmenttypes", "PeripheralEquipmentTypes");
		sql = replace(sql, "permissionsubjects", "PermissionSubjects");
		sql = replace(sql, "printertypes", "PrinterTypes");
		sql = replace(sql, "serversettings", "ServerSettings");
		sql = replace(sql, "servicepermissionsubjectactions", "ServicePermissionSubjectActions");
		sql = replace(sql, "terminaltypes", "TerminalTypes");
		
		//Operationstabellen
		sql = replace(sql, "accountingmappings", "AccountingMappings");
		// Same rule for this group: each call rewrites every quoted occurrence in the whole text,
		// not only in table definitions.
		sql = replace(sql, "acfinstances", "AcfInstances");
		sql = replace(sql, "addressroles", "AddressRoles");
		sql = replace(sql, "amadeussessions", "AmadeusSessions");
		sql = replace(sql, "billdata", "BillData");
		sql = replace(sql, "cancellationreasons", "CancellationReasons");
		sql = replace(sql, "categories", "Categories");
		sql = replace(sql, "chainassociation", "ChainAssociation");
		sql = replace(sql, "closebusinesslog", "CloseBusinessLog");
		sql = replace(sql, "coursedefinitionentries", "CourseDefinitionEntries");
		sql = replace(sql, "coursedefinitions", "CourseDefinitions");
		sql = replace(sql, "ddweakcredit", "DDWeakCredit");
		sql = replace(sql, "debitors", "Debitors");
		sql = replace(sql, "detailcategories", "DetailCategories");
		sql = replace(sql, "deviceids", "DeviceIds");
		sql = replace(sql, "deviceprofiles", "DeviceProfiles");
		sql = replace(sql, "documents", "Documents");
		sql = replace(sql, "documentsection", "DocumentSection");
		sql = replace(sql, "documentsectionformat", "DocumentSectionFormat");
		sql = replace(sql, "documenttemplates", "DocumentTemplates");
		sql = replace(sql, "drinkdispenserrecipeitems", "DrinkDispenserRecipeItems");
		sql = replace(sql, "drinkdispenserrecipes", "DrinkDispenserRecipes");
		sql = replace(sql, "emailaddresses", "EmailAddresses");
		sql = replace(sql, "financecategories", "FinanceCategories");
		sql = replace(sql, "financeextendedinfo", "FinanceExtendedInfo");
		sql = replace(sql, "financetypes", "FinanceTypes");
		sql = replace(sql, "financialserviceproviderassociation", "FinancialServiceProviderAssociation");
		sql = replace(sql, "financialserviceproviders", "FinancialServiceProviders");
		sql = replace(sql, "fiscalclasses", "FiscalClasses");
		sql = replace(sql, "floatingguestchecknumbers", "FloatingGuestCheckNumbers");
		sql = replace(sql, "formats", "Formats");
		sql = replace(sql, "grosscategories", "GrossCategories");
		sql = replace(sql, "groups", "Groups");
		sql = replace(sql, "guests", "Guests");
		sql = replace(sql, "journal", "Journal");
		sql = replace(sql, "journalfailed", "JournalFailed");
		sql = replace(sql, "journalstack", "JournalStack");
		sql = replace(sql, "journaltransmissions", "JournalTransmissions");
		sql = replace(sql, "juristicpersonroles", "JuristicPersonRoles");
		// Listed after juristicpersonroles, yet unaffected by it:
		// `juristicpersonroles_juristicpersons` does not contain `juristicpersonroles` followed by
		// a backtick, so it is matched only here.
		sql = replace(sql, "juristicpersonroles_juristicpersons", "JuristicPersonRoles_JuristicPersons");
		sql = replace(sql, "juristicpersons", "JuristicPersons");
		sql = replace(sql, "macros", "Macros");
		sql = replace(sql, "meccodegroups", "MecCodeGroups");
		sql = replace(sql, "meccodes", "MecCodes");
		sql = replace(sql, "meccodes_salesarticles", "MecCodes_SalesArticles");
		sql = replace(sql, "menucards", "MenuCards");
		sql = replace(sql, "menucards_sites", "MenuCards_Sites");
		sql = replace(sql, "monitoringstate", "MonitoringState");
		sql = replace(sql, "monitoringstatearchive", "MonitoringStateArchive");
		sql = replace(sql, "naturalpersonpins", "NaturalPersonPins");
		sql = replace(sql, "naturalpersonroles", "NaturalPersonRoles");
		sql = replace(sql, "naturalpersonroles_naturalpersons", "NaturalPersonRoles_NaturalPersons");
		sql = replace(sql, "naturalpersons", "NaturalPersons");
		sql = replace(sql, "nextjobs", "NextJobs");
		sql = replace(sql, "notificationevents", "NotificationEvents");
		sql = replace(sql, "objectpermissionrules", "ObjectPermissionRules");
		sql = replace(sql, "operationsprofiles", "OperationsProfiles");
		sql = replace(sql, "peripheralequipmentdevices", "PeripheralEquipmentDevices");
		sql = replace(sql, "peripheralequipmentswitches", "PeripheralEquipmentSwitches");
		sql = replace(sql, "permissions", "Permissions");
		sql = replace(sql, "persistentmaps", "PersistentMaps");
		sql = replace(sql, "plulists", "PluLists");
		sql = replace(sql, "plunumbers", "PluNumbers");
		sql = replace(sql, "postaladdresses", "PostalAddresses");
		sql = replace(sql, "priceformulas", "PriceFormulas");
		sql = replace(sql, "pricelevels", "PriceLevels");
		sql = replace(sql, "pricelevelsequence", "PriceLevelSequence");
		sql = replace(sql, "printerdevices", "PrinterDevices");
		sql = replace(sql, "printerswitches", "PrinterSwitches");
		sql = replace(sql, "profileaddressrelations", "ProfileAddressRelations");
		sql = replace(sql, "profileprofilerelations", "ProfileProfileRelations");
		sql = replace(sql, "pushmessages", "PushMessages");
		sql = replace(sql, "rebaterules", "RebateRules");
		sql = replace(sql, "recipes", "Recipes");
		sql = replace(sql, "recurrences", "Recurrences");
		sql = replace(sql, "relationroles", "RelationRoles");
		sql = replace(sql, "relationroles_profileaddressrelations", "RelationRoles_ProfileAddressRelations");
		sql = replace(sql, "relationroles_profileprofilerelations", "RelationRoles_ProfileProfileRelations");
		sql = replace(sql, "replications", "Replications");
		sql = replace(sql, "reports", "Reports");
		sql = replace(sql, "reservations", "Reservations");
		sql = replace(sql, "salesarticleddmodes", "SalesArticleDDModes");
		sql = replace(sql, "salesarticleprices", "SalesArticlePrices");
		sql = replace(sql, "salesarticlerecipeitems", "SalesArticleRecipeItems");
		sql = replace(sql, "salesarticles", "SalesArticles");
		sql = replace(sql, "salesarticletransfers", "SalesArticleTransfers");
		sql = replace(sql, "sections", "Sections");
		sql = replace(sql, "serviceactionsforrules", "ServiceActionsForRules");
		sql = replace(sql, "servicepermissionrules", "ServicePermissionRules");
		sql = replace(sql, "sites", "Sites");
		sql = replace(sql, "sortorders", "SortOrders");
		sql = replace(sql, "sortordersequence", "SortOrderSequence");
		sql = replace(sql, "specializedpriceformulas", "SpecializedPriceFormulas");
		sql = replace(sql, "stockarticlegroups", "StockArticleGroups");
		sql = replace(sql, "stockarticlerecipeitems", "StockArticleRecipeItems");
		sql = replace(sql, "stockarticles", "StockArticles");
		sql = replace(sql, "stockarticlesupergroups", "StockArticleSuperGroups");
		sql = replace(sql, "stockarticleunits", "StockArticleUnits");
		sql = replace(sql, "systemdocumentnumbers", "SystemDocumentNumbers");
		sql = replace(sql, "systemmessages", "SystemMessages");
		sql = replace(sql, "systemmessagesfailed", "SystemMessagesFailed");
		sql = replace(sql, "systemmessagesstack", "SystemMessagesStack");
		sql = replace(sql, "systemmessagetransmissions", "SystemMessageTransmissions");
		sql = replace(sql, "tabledata", "TableData");
		sql = replace(sql, "tabledataarchive", "TableDataArchive");
		sql = replace(sql, "tableheaderarchive", "TableHeaderArchive");
		sql = replace(sql, "tableheaders", "TableHeaders");
		sql = replace(sql, "tagcategories", "TagCategories");
		sql = replace(sql, "tags", "Tags");
		sql = replace(sql, "tags_salesarticleprices", "Tags_SalesArticlePrices");
		sql = replace(sql, "tenderassociation", "TenderAssociation");
		sql = replace(sql, "terminalpins", "TerminalPins");
		sql = replace(sql, "terminals", "Terminals");
		sql = replace(sql, "timereportingentries", "TimeReportingEntries");
		sql = replace(sql, "timeruleactions", "TimeRuleActions");
		sql = replace(sql, "timerules", "TimeRules");
		sql = replace(sql, "triggers", "Triggers");
		sql = replace(sql, "users", "Users");
		sql = replace(sql, "vats", "Vats");
		sql = replace(sql, "virtualdocuments", "VirtualDocuments");
		sql = replace(sql, "waiterroles", "WaiterRoles");
		sql = replace(sql, "waiters", "Waiters");
		sql = replace(sql, "waiterteaminstances", "WaiterTeamInstances");
		sql = replace(sql, "waiterteammemberships", "WaiterTeamMemberships");
		sql = replace(sql, "waiterteamroles", "WaiterTeamRoles");
		sql = replace(sql, "waiterteams", "WaiterTeams");
		// These last three entries could stand anywhere in the list, because whole-name matching
		// keeps them apart from their shorter prefixes.
		sql = replace(sql, "documentrunningnumbers", "DocumentRunningNumbers");
		sql = replace(sql, "documentrunningnumbersarchive", "DocumentRunningNumbersArchive");
		sql = replace(sql, "timereportingentriesarchive", "TimeReportingEntriesArchive");
		
		// A null input fails with a NullPointerException on the first call to replace.
		return sql;
	}
	
	
	
	/**
	 * Ersetzt SQL Tabellennamen
	 * 
	 * @param sql
	 *        Gesamter SQL Backup Text
	 * @param win
	 *        Alter Backup Tabellenname
	 * @param other
	 *        Neuer Backup Tabellenname
	 * @return SQL Backup Text mit aktualisiertem Tabellennamen
	 */
	private String replace(String sql, String win, String other) {
		// String.replace works on literal text and replaces all occurrences; for example `news`
		// becomes `News`, while `newsletter` stays unchanged.
		return sql.replace("`" + win + "`", "`" + other + "`");
	}
	
	
	
	/**
	 * Ermittelt den Pfad einer Datei im Backup-Verzeichnis
	 * 
	 * @param filename
	 *        Dateiname innerhalb des Backup-Verzeichnisses
	 * @return Vollständiger Dateiname
	 * @throws IOException
	 *         wenn die Datei nicht im Backup-Verzeichnis liegt
	 */
	private String resolveBackupFile(String filename) throws IOException {
		// getEnvironmentSettings ensures backup.dir ends with a separator, so plain concatenation
		// gives a path, e.g. "/AmadeusII/tmp/" plus "b1.sql".
		String dir = this.getEnvironmentSettings().getProperty("backup.dir");
		File base = new File(dir).getCanonicalFile();
		// Canonical form resolves ".." and links; "../x.sql" under "/AmadeusII/tmp/" becomes
		// "/AmadeusII/x.sql", whose ancestors never equal the base, so it is rejected.
		File file = new File(dir + filename).getCanonicalFile();
		// Walks every ancestor, so files in subdirectories such as "sub/b.sql" are accepted; an
		// empty name resolves to the base itself, whose ancestors do not include the base, so it
		// is rejected.
		for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
			if (parent.equals(base)) {
				// Returns the concatenated path, not the canonical one.
				return dir + filename;
			}
		}
		throw new IOException("Ungültiger Dateiname: " + filename);
	}
	
	
	
	/**
	 * Spielt das Backup wieder ein
	 * 
	 * @return null bei Erfolg
	 * @throws IOException
	 * @throws SQLException
	 */
	public String restoreDatabase(String filename) throws IOException, SQLException {
		// Applies the same backup-directory check as makeDatabaseBackup.
		String fileName = this.resolveBackupFile(filename);
		// Loads the whole file into memory as one string.
		String dump = this.readFile(fileName);
		// Inverts the encryption that DatabaseBackupRunner applies to the whole dump text.
		dump = AmaCrypt.getInstance().decrypt(dump);
		// The header is the line the backup runner prepends; when it is missing, the method
		// returns before any database is touched.
		if (dump == null || !dump.startsWith("-- Amadeus II")) {
			return "\n\n\nDas Datenbank-Backup ist kein gültiges Amadeus II Backup und kann nicht eingespielt werden!\n\n\n";
		}
		
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		// The same encoded credentials as in getConnection and the backup runner; they are passed
		// to the client tool below.
		String username = AmaCrypt.getInstance().decrypt("0gW3bXUYNEDiPsIrcXLRBg");
		String password = AmaCrypt.getInstance().decrypt("YXJtPkG-GRUIoqIfhPAIoA");
		
		//Datenbankbackup einspielen
		String databases = "";
		// First phase: collect the names of the organization databases into a space-separated
		// string; any exception ends the query silently with the names found so far.
		try {
			// getConnection returns null on failure, so createStatement then throws and the catch
			// block ends this phase.
			connection = this.getConnection("amadeus");
			statement = connection.createStatement();
			result = statement.executeQuery("SELECT DISTINCT(pu_name) FROM Organizations WHERE pu_name <> 'amadeus';");
			while (result.next()) {
				// Besides the SQL filter, this check also drops any case variant of the main
				// database name.
				if (!"amadeus".equalsIgnoreCase(result.getString(1))) {
					databases += " " + result.getString(1);
				}
			}
		} catch (Exception exc) {
		} finally {
			if (result != null) {
				result.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		// An empty list becomes null, so the drop phase, including the drop of the main database,
		// runs only if at least one organization database was found.
		databases = StringUtils.trimToNull(databases);
		if (databases != null) {
			// Splitting on single spaces works because every name was appended with exactly one
			// leading space and the string was trimmed.
			String[] dbNames = databases.split(" ");
			try {
				connection = this.getConnection("amadeus");
				statement = connection.createStatement();
				for (String dbName : dbNames) {
					// The first failing DROP ends the loop through the catch block, so the later
					// drops and the drop of the main database are skipped.
					statement.execute("DROP DATABASE " + dbName + ";");
				}
				statement.execute("DROP DATABASE IF EXISTS amadeus;");
			} catch (Exception exc) {
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		}
		// The decrypted dump goes to the same fixed intermediate file that the backup runner uses,
		// written as UTF-8.
		String dumpFileName = this.getEnvironmentSettings().getProperty("backup.dir") + "dump.sql";
		FileOutputStream fos = new FileOutputStream(dumpFileName);
		try {
			fos.write(dump.getBytes("UTF-8"));
			fos.flush();
		} finally {
			fos.close();
		}
		fos = null;
		System.gc();
		Process proc;
		// Windows is detected by "win" in os.name, as everywhere in this class; the dump was made
		// with --databases, so it brings its own CREATE DATABASE and USE statements and no
		// database is named here.
		if (System.getProperty("os.name").toLowerCase().contains("win")) {
			// On Windows cmd handles the pipe; the whole command is one string that Runtime.exec
			// splits on whitespace.
			proc = Runtime.getRuntime().exec(
					"cmd /c type " + this.getEnvironmentSettings().getProperty("backup.dir") + "dump.sql | " + this.getEnvironmentSettings().getProperty("mysql") + " --user=" + username + " --password="
							+ password + " --port=1302");
		} else {
			// Elsewhere the command is passed as an array to /bin/sh -c, so the shell parses the
			// pipe and the paths.
			proc = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c",
					"more " + this.getEnvironmentSettings().getProperty("backup.dir") + "dump.sql | " + this.getEnvironmentSettings().getProperty("mysql") + " --user=" + username + " --password="
							+ password + " --port=1302" });
		}
		try {
			// Waits with no time limit; if interrupted, exitValue below throws
			// IllegalThreadStateException while the process still runs.
			proc.waitFor();
		} catch (InterruptedException exc2) {
		}
		// The exit code is kept and evaluated only after the grants have run.
		int exitCode = proc.exitValue();
		
		//Berechtigungen neu setzen (Amadeus II Datenbankbenutzer auf 'localhost', damit er sich verbinden kann)
		try {
			// The grant phase runs even if the import failed; here a null connection is checked
			// instead of relying on an exception.
			connection = this.getConnection("amadeus");
			statement = null;
			if (connection != null) {
				statement = connection.createStatement();
				// Admin credentials come encoded from PersistencyManagerV2 and are decrypted; both
				// host forms get their own grant, since accounts are keyed by host string.
				statement.execute("GRANT ALL PRIVILEGES ON *.* TO '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getAdUsername()) + "'@'localhost' IDENTIFIED BY '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getAdPassword()) + "' WITH GRANT OPTION;");
				statement.execute("GRANT ALL PRIVILEGES ON *.* TO '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getAdUsername()) + "'@'127.0.0.1' IDENTIFIED BY '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getAdPassword()) + "' WITH GRANT OPTION;");
				// Reads the organization list again, now from the restored Organizations table, so
				// the grants follow the restored contents.
				result = statement.executeQuery("SELECT DISTINCT(pu_name) FROM Organizations WHERE pu_name <> 'amadeus';");
				List<String> dbs = new ArrayList<String>();
				while (result.next()) {
					if (!"amadeus".equalsIgnoreCase(result.getString(1))) {
						dbs.add(result.getString(1));
					}
				}
				result.close();
				result = null;
				// The second user gets privileges only on each organization database, not on all
				// databases.
				for (String db : dbs) {
					statement.execute("GRANT ALL PRIVILEGES ON " + db + ".* TO '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpUsername()) + "'@'localhost' IDENTIFIED BY '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpPassword()) + "' WITH GRANT OPTION;");
					statement.execute("GRANT ALL PRIVILEGES ON " + db + ".* TO '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpUsername()) + "'@'127.0.0.1' IDENTIFIED BY '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpPassword()) + "' WITH GRANT OPTION;");
				}
			}
		} catch (Exception exc) {
			// A grant failure is only printed and does not change the return value.
			exc.printStackTrace();
		} finally {
			if (result != null) {
				result.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		
		// The outcome depends only on the import's exit code.
		if (exitCode != 0) {
			return "\n\n\nDas Datenbank-Backup konnte nicht eingespielt werden!\n\n\n";
		} else {
			// The intermediate file is deleted only on success.
			new File(dumpFileName).delete();
			return null;
		}
	}
	
	
	
	/**
	 * Gets a database connection
	 * 
	 * @return A database connection, or null if it could not be opened
	 */
	public Connection getConnection(String database) {
		// Host and port are fixed, and the database name is appended to the URL.
		try {
			String url = "jdbc:mysql://127.0.0.1:1302/" + database;
			// Loading the driver class by name registers it with DriverManager before the
			// connection is requested.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			Connection conn = DriverManager.getConnection(url, AmaCrypt.getInstance().decrypt("0gW3bXUYNEDiPsIrcXLRBg"), AmaCrypt.getInstance().decrypt("YXJtPkG-GRUIoqIfhPAIoA"));
			return conn;
		} catch (Exception e) {
			// Any failure gives null, so callers must check for null or expect a
			// NullPointerException.
			return null;
		}
	}
	
	
	
	/**
	 * Lädt environment.properties Datei als Properties
	 * 
	 * @return environment.properties als Properties
	 */
	public Properties getEnvironmentSettings() {
		// Builds a new Properties object on every call, so edits to the file take effect on the
		// next call.
		Properties properties = new Properties();
		
		try {
			// A fixed absolute path; on Windows it resolves against the root of the current drive.
			properties.load(new FileReader(new File("/AmadeusII/environment.properties")));
		} catch (Exception e) {
			// If loading fails for any reason, the directory, its tmp subdirectory and an empty
			// file are created, and the defaults below fill in all values.
			File directory = new File("/AmadeusII");
			if (!directory.exists()) {
				directory.mkdirs();
				// tmp is created only together with a missing main directory, matching the default
				// backup.dir below.
				new File("/AmadeusII/tmp").mkdir();
			}
			File file = new File("/AmadeusII/environment.properties");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}
		
		// A missing or blank value gets a default; the Windows path is quoted because it contains
		// spaces and is spliced into command strings.
		if (!properties.containsKey("mysqldump") || (StringUtils.trimToNull(properties.getProperty("mysqldump")) == null)) {
			if (System.getProperty("os.name").toLowerCase().contains("win")) {
				properties.put("mysqldump", "\"\\Program Files (x86)\\Amadeus II\\mysql\\bin\\mysqldump.exe\"");
			} else {
				properties.put("mysqldump", "/usr/bin/mysqldump");
			}
		}
		
		if (!properties.containsKey("mysql") || (StringUtils.trimToNull(properties.getProperty("mysql")) == null)) {
			if (System.getProperty("os.name").toLowerCase().contains("win")) {
				properties.put("mysql", "\"\\Program Files (x86)\\Amadeus II\\mysql\\bin\\mysql.exe\"");
			} else {
				properties.put("mysql", "/usr/bin/mysql");
			}
		}
		
		// The defaults point to the tmp directory created above.
		if (!properties.containsKey("backup.dir") || (StringUtils.trimToNull(properties.getProperty("backup.dir")) == null)) {
			if (System.getProperty("os.name").toLowerCase().contains("win")) {
				properties.put("backup.dir", "\\AmadeusII\\tmp\\");
			} else {
				properties.put("backup.dir", "/AmadeusII/tmp/");
			}
		} else {
			// A configured directory gets a trailing separator, so callers can append file names,
			// e.g. "D:\bak" becomes "D:\bak\".
			if (System.getProperty("os.name").toLowerCase().contains("win")) {
				if (!properties.getProperty("backup.dir").endsWith("\\")) {
					properties.put("backup.dir", properties.getProperty("backup.dir") + "\\");
				}
			} else {
				if (!properties.getProperty("backup.dir").endsWith("/")) {
					properties.put("backup.dir", properties.getProperty("backup.dir") + "/");
				}
			}
		}
		
		return properties;
	}
	
	
	
	/**
	 * Initializes batch file for restarting the application server and database
	 */
	public boolean initializeRestartServer() {
		// Outside Windows nothing is set up and the call counts as success.
		if (!System.getProperty("os.name").toLowerCase().contains("win")) {
			return true;
		}
		try {
			// Appends the key to the properties file in append mode only when it is missing or
			// blank, so existing content is kept.
			if (StringUtils.trimToNull(this.getEnvironmentSettings().getProperty("restartserver")) == null) {
				String cmd = "/AmadeusII/restartserver.bat";
				FileWriter prop = new FileWriter("/AmadeusII/environment.properties", true);
				prop.write("\r\nrestartserver=/AmadeusII/restartserver.bat\r\n");
				prop.flush();
				prop.close();
			}
			// The script is written only if it does not exist yet, so an existing script is never
			// overwritten.
			File file = new File("/AmadeusII/restartserver.bat");
			if (!file.exists()) {
				try {
					// createNewFile returns false if the file appeared in the meantime, and then
					// nothing is written.
					if (file.createNewFile()) {
						FileWriter bat = new FileWriter(file, false);
						bat.write("@echo off\r\n");
						bat.write("rem V01.00.00\r\n");
						bat.write("\r\n");
						// Each step ends the script on failure; the application service stops
						// before the database and starts after it.
						bat.write("net stop Tomcat7 || goto ende\r\n");
						bat.write("net stop mysql || goto ende\r\n");
						bat.write("net start mysql || goto ende\r\n");
						bat.write("net start Tomcat7 || goto ende\r\n");
						bat.write(":ende\r\n");
						bat.flush();
						bat.close();
					}
				} catch (Exception exc) {
				}
			}
			// Returns true even when the script could not be written, since that inner catch is
			// empty; false only comes from failing to write the properties file.
			return true;
		} catch (Exception exc) {
			return false;
		}
	}
	
	
	
	/**
	 * Liest eine Datei ein
	 * 
	 * @param filename
	 * @return Inhalt der Datei
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String readFile(String filename) throws FileNotFoundException, IOException {
		// A missing file raises FileNotFoundException before any reading.
		FileInputStream fis = new FileInputStream(filename);
		// Decodes as UTF-8, matching the encoding the backup and restore code use when writing.
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		// Reserves room for 8 Mi characters up front; larger inputs still grow the builder as
		// needed.
		StringBuilder sb = new StringBuilder(1024 * 1024 * 8);
		try {
			int ch;
			// Reads one character at a time until the reader returns -1 at end of input.
			while ((ch = isr.read()) != -1) {
				sb.append((char) ch);
			}
		} finally {
			isr.close();
		}
		fis = null;
		System.gc();
		return sb.toString();
	}
	
	
	
	/**
	 * Runner Klasse zum Erstellen eines Datenbank-Backups
	 */
	private static class DatabaseBackupRunner implements Runnable {
		
		/**
		 * The caller's file name relative to the backup directory; it is checked again before
		 * writing.
		 */
		private final String name;
		/**
		 * Stays null on success; set to a message on failure.
		 */
		private String result = null;
		
		
		
		public DatabaseBackupRunner(String name) {
			this.name = name;
		}
		
		
		
		/**
		 * Meaningful only after run has finished; makeDatabaseBackup reads it only in synchronous
		 * mode.
		 */
		public String getResult() {
			return this.result;
		}
		
		
		
		/**
		 * Inside run, this.result must be used for the message, because the local ResultSet
		 * variable shares its name.
		 */
		@Override
		public void run() {
			Connection connection = null;
			Statement statement = null;
			ResultSet result = null;
			String username = AmaCrypt.getInstance().decrypt("0gW3bXUYNEDiPsIrcXLRBg");
			String password = AmaCrypt.getInstance().decrypt("YXJtPkG-GRUIoqIfhPAIoA");
			
			//Datenbankbackup erstellen
			String databases = "amadeus";
			// The outer try turns any exception, including one from writing the file, into a
			// general failure message.
			try {
				try {
					connection = MaintenanceTools.getInstance().getConnection("amadeus");
					statement = connection.createStatement();
					// No SQL filter here; the loop drops the main name, which is already in the
					// list.
					result = statement.executeQuery("SELECT DISTINCT(pu_name) FROM Organizations;");
					while (result.next()) {
						if (!"amadeus".equalsIgnoreCase(result.getString(1))) {
							databases += " " + result.getString(1);
						}
					}
				} catch (Exception exc) {
				} finally {
					if (result != null) {
						result.close();
					}
					if (statement != null) {
						statement.close();
					}
					if (connection != null) {
						connection.close();
					}
				}
				Process proc;
				if (System.getProperty("os.name").toLowerCase().contains("win")) {
					// --databases takes the space-separated list, and the shell redirects the
					// output into dump.sql in the backup directory.
					proc = Runtime.getRuntime().exec("cmd /c " + MaintenanceTools.getInstance().getEnvironmentSettings().getProperty("mysqldump") + " --user=" + username + " --password=" + password + " --port=1302 --databases " + databases + " > " + MaintenanceTools.getInstance().getEnvironmentSettings().getProperty("backup.dir") + "dump.sql");
				} else {
					proc = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", MaintenanceTools.getInstance().getEnvironmentSettings().getProperty("mysqldump") + " --user=" + username + " --password=" + password + " --port=1302 --databases " + databases + " > " + MaintenanceTools.getInstance().getEnvironmentSettings().getProperty("backup.dir") + "dump.sql" });
				}
				// Polls every 500 ms for at most 60 s; Integer.MIN_VALUE marks a process that is
				// still running.
				long start = System.currentTimeMillis();
				int exitCode = Integer.MIN_VALUE;
				while ((exitCode == Integer.MIN_VALUE) && (System.currentTimeMillis() - start < 60000)) {
					try {
						exitCode = proc.exitValue();
					} catch (IllegalThreadStateException exc) {
						try {
							Thread.sleep(500L);
						} catch (InterruptedException exc2) {
						}
					}
				}
				// After a timeout exitCode is still Integer.MIN_VALUE, which is not 0, so a slow
				// dump is reported as a failure just like a nonzero exit.
				if (exitCode != 0) {
					this.result = "\n\n\nDas Datenbank-Backup konnte nicht erstellt werden!\nBitte überprüfen Sie, ob die Datenbank läuft und genügend Festplattenspeicher vorhanden ist.\n\n\n";
					// Ends a dump process that is still running after a timeout.
					proc.destroy();
					return;
				}
				String fileName = MaintenanceTools.getInstance().getEnvironmentSettings().getProperty("backup.dir") + "dump.sql";
				// Prepends the header that restoreDatabase checks; the line separator depends on
				// the platform, which the prefix check does not care about.
				String dump = "-- Amadeus II" + System.getProperty("line.separator") + MaintenanceTools.getInstance().readFile(fileName);
				// The plain dump file is deleted before the encrypted file is written, so if a
				// later step fails, no file is left.
				new File(fileName).delete();
				// Table names are rewritten before encryption, because renameTables works on plain
				// text.
				dump = MaintenanceTools.getInstance().renameTables(dump);
				dump = AmaCrypt.getInstance().encrypt(dump);
				// The same directory check as in makeDatabaseBackup; an existing file with this
				// name is overwritten.
				String backupFileName = MaintenanceTools.getInstance().resolveBackupFile(name);
				FileOutputStream fos = new FileOutputStream(backupFileName);
				try {
					fos.write(dump.getBytes("UTF-8"));
					fos.flush();
				} finally {
					fos.close();
				}
			} catch (Exception exc) {
				this.result = "\n\n\nDas Datenbank-Backup konnte nicht erstellt werden!\n\n\n";
			}
		}
	}
	
}
