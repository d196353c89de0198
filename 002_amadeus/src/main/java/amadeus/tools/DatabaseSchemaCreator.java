/*
 * Builds and seeds the MySQL databases of a multi-organization installation. There is one master
 * database, named amadeus, that lists organizations, global users and shared lookup types, and
 * there is one database per organization. main rebuilds the master database by calling
 * setupMasterSchema, which drops and recreates it and loads its table scripts from classpath
 * resources, and then initializeMasterSchema, which fills its lookup tables. setupSchema records
 * an organization in the master Organizations table and, when that organization's database does
 * not answer yet, creates it and loads the application table scripts. initializeOrganization then
 * writes the organization's placeholder rows, master data parameters, finance defaults and the
 * section definitions used to lay out receipts, bills and reports. Each of the four setup methods
 * opens its own master connection through getConnection and closes it as its last step, so no
 * connection or script state is carried from one call to the next.
 */
package amadeus.tools;

import amadeus.common.OrganizationType;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.SqlScriptRunner;
import amadeus.testcase.mastertest.CreateDatabases;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps no per-call state: every method builds its SQL text, runner and statements in local
 * variables. The single shared instance can therefore be used for any number of organizations, one
 * call after another.
 */
public final class DatabaseSchemaCreator {

  /**
   * Created eagerly when the class is loaded. Because the constructor is private, getInstance is
   * the only way callers reach it.
   */
  private static DatabaseSchemaCreator  instance = new DatabaseSchemaCreator();
  
  /**
   * Serves two purposes: it is the name of the master database, and it is the pu_name that
   * organization row 1 carries. For that reason setupMasterSchema skips this value when it drops
   * organization databases, and initializeMasterSchema writes it into the first Organizations row.
   */
  private static final String           MASTER_SCHEMA_NAME = "amadeus";
  /**
   * Number of chars readFile asks for in each read call; the last block of a file is usually
   * shorter.
   */
  private static final int              BLOCKSIZE = 1024;
  
  private DatabaseSchemaCreator() {}
  
  public static DatabaseSchemaCreator getInstance() {
    return instance;
  }
  
  /**
   * Command-line entry that rebuilds the master database from scratch. setupMasterSchema must run
   * first, because initializeMasterSchema queries and fills tables that the scripts loaded there
   * create. The arguments are not read, and any IOException or SQLException ends the program with
   * that exception.
   */
  public static void main(String args[]) throws IOException, SQLException {
    
    getInstance().setupMasterSchema();
    getInstance().initializeMasterSchema();
    
  }
  
  
  /**
   * Drops every organization database registered in the master Organizations table, then drops and
   * recreates the master database itself. It grants the operational account full rights on the new
   * database and loads the table definitions from organizations.sql, authentication.sql and
   * licence.sql. All data in these databases is erased. initializeMasterSchema is needed
   * afterwards to put the lookup rows back.
   */
  public void setupMasterSchema() throws IOException, SQLException {

    Connection masterConnection = getConnection();
    // The runner writes its log through a PrintWriter into an in-memory ByteArrayOutputStream, so
    // script output does not appear on the console. Both the writer and the stream are closed at
    // the end of the method. The same runner setup is repeated in each of the other setup methods.
    SqlScriptRunner runner = new SqlScriptRunner(masterConnection, false, true);
    OutputStream out = new ByteArrayOutputStream();
    java.io.PrintWriter logWriter = new java.io.PrintWriter(out);
    runner.setLogWriter(logWriter);

    // Two statements are needed because running the DROP on stmt would close the result set that
    // is being iterated, as JDBC closes a statement's open result set when the statement is
    // executed again. stmt keeps the cursor over the pu_name values while stmt2 runs the drops.
    Statement stmt = masterConnection.createStatement();
    Statement stmt2 = masterConnection.createStatement();
    try {
      // Reads the names of the organization databases before the master database is dropped,
      // because the list is gone afterwards. On a first run there is no master database or table
      // yet, so the query throws and the catch below lets the method continue without any drops.
      // DISTINCT keeps a name that several organization rows share from being dropped twice.
      ResultSet rs = stmt.executeQuery("SELECT DISTINCT(pu_name) FROM amadeus.Organizations;");
      while (rs.next()) {
        String puName = rs.getString(1);
        // The master organization's pu_name equals the master database name, so it is skipped here
        // and dropped separately below. Every other name is placed into DROP DATABASE as it
        // stands, without quoting. Because the try wraps the whole loop, an SQLException from one
        // DROP also ends the drops still to come.
        if (!MASTER_SCHEMA_NAME.equals(puName))
          stmt2.execute("DROP DATABASE "+puName+";");
      }
      rs.close();
    } catch (SQLException exc) {
      // The message is fetched but neither printed nor rethrown, so a failed lookup or drop leaves
      // no output and the method goes on with the master rebuild.
      exc.getMessage();
    }
    
    // Both statements are closed here, after the loop, whether or not the loop ended early.
    stmt2.close();
    stmt.close();
    
    // IF EXISTS lets the very first setup, when there is no master database yet, run without an
    // error.
    String dropDatabase =
      "DROP DATABASE IF EXISTS " + MASTER_SCHEMA_NAME + ";";
    runner.runScript(new StringReader(dropDatabase));
    
    // utf8 with the utf8_unicode_ci collation becomes the default for every table that the scripts
    // below create without naming a charset of their own.
    String createDatabase = 
      "CREATE DATABASE " + MASTER_SCHEMA_NAME +
      " DEFAULT CHARACTER SET = utf8" +
      " DEFAULT COLLATE = utf8_unicode_ci" +
      ";";
    runner.runScript(new StringReader(createDatabase));
    
    String grantPrivileges =
      "GRANT ALL PRIVILEGES ON " + MASTER_SCHEMA_NAME + ".* TO" +
      " '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpUsername()) + "'" +
      "@'localhost' IDENTIFIED BY" +
      " '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpPassword()) + "'" +
      " WITH GRANT OPTION;";
    runner.runScript(new StringReader(grantPrivileges));
    
    grantPrivileges =
      "GRANT ALL PRIVILEGES ON " + MASTER_SCHEMA_NAME + ".* TO" +
      " '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpUsername()) + "'" +
      "@'127.0.0.1' IDENTIFIED BY" +
      " '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpPassword()) + "'" +
      " WITH GRANT OPTION;";
    runner.runScript(new StringReader(grantPrivileges));
    
    // Each resource is read from the classpath and prefixed with a USE statement, so that its
    // unqualified table names refer to the master database. The three files run one after another,
    // in this order, each through its own runScript call.
    runner.runScript(new StringReader("USE "+MASTER_SCHEMA_NAME+"; " + readFile("organizations.sql")));
    runner.runScript(new StringReader("USE "+MASTER_SCHEMA_NAME+"; " + readFile("authentication.sql")));
    runner.runScript(new StringReader("USE "+MASTER_SCHEMA_NAME+"; " + readFile("licence.sql")));
    
    // Closing the writer flushes any buffered log text into the in-memory stream, which is then
    // closed as well. The master connection is closed last.
    logWriter.close();
    out.close();
    masterConnection.close();

  }
  
  /**
   * Seeds the master database that setupMasterSchema built. Organization 1 and its administrator
   * are added only when they are missing. The shared lookup tables (server settings, printer
   * types, connection strategies, terminal types and peripheral equipment types) are emptied and
   * refilled on every call, so calling the method again restores exactly these rows. All existence
   * checks are made first, against the state before any change, and every resulting statement is
   * then sent to the runner in a single script.
   */
  public void initializeMasterSchema() throws IOException, SQLException {
    
    Connection masterConnection = getConnection();
    
    SqlScriptRunner runner = new SqlScriptRunner(masterConnection, false, true);
    OutputStream out = new ByteArrayOutputStream();
    java.io.PrintWriter logWriter = new java.io.PrintWriter(out);
    runner.setLogWriter(logWriter);
    
    // One Statement serves all the existence checks below. Each new executeQuery closes the result
    // set of the previous one, which does no harm here because every check only calls first() on
    // its own result.
    Statement stmt = masterConnection.createStatement();
    
    StringBuilder script = new StringBuilder();

    // Foreign key checks are switched off for the whole script. This lets rows go in before the
    // rows they refer to, and lets the id-0 rows be renumbered. The script turns the checks back
    // on as its last statement.
    script.append("USE "+MASTER_SCHEMA_NAME+"; \r\nSET FOREIGN_KEY_CHECKS=0;\r\n");

    // first() is true only when the query returned at least one row. Organization 1 is therefore
    // inserted only when it is absent, and an existing row 1 is left as it is. Its pu_name is the
    // master database name, which ties this organization to the amadeus database.
    if(!stmt.executeQuery("SELECT * FROM "+MASTER_SCHEMA_NAME+".Organizations WHERE id='1';").first()){
      script.append("INSERT INTO Organizations (id, number, name, organization_id, pu_name) VALUES(1, 1, 'Example Vendor Ltd', 1, 'amadeus');\r\n");}
    
    // The check is on organization_id, not on id. Any global user of organization 1 that already
    // exists, whatever its id, suppresses the default administrator row with id 1.
    if(!stmt.executeQuery("SELECT * FROM "+MASTER_SCHEMA_NAME+".GlobalUsers WHERE organization_id='1';").first()){
      script.append("INSERT INTO GlobalUsers (id, name, organization_id, username, password) VALUES(1, 'Amadeus Administrator', 1, 'administrator', 'CHANGE_ME');\r\n");}


    // The table is cleared only when it has rows, and then both settings are inserted again. A
    // second run therefore leaves exactly two rows, and any status or version stored there is
    // reset to NULL.
    if(stmt.executeQuery("SELECT * FROM "+MASTER_SCHEMA_NAME+".ServerSettings;").first()){
      script.append("DELETE FROM "+MASTER_SCHEMA_NAME+".ServerSettings;\r\n");}
    
    // Both settings start with a NULL value; nothing in this class fills them in.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".ServerSettings (id, value) VALUES ('SERVER_STATUS', NULL);\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".ServerSettings (id, value) VALUES ('DATABASE_VERSION', NULL);\r\n");
    
    
    // Clearing and reinserting fixes the printer type list at these rows: any type added later by
    // other means is removed on the next run.
    if(stmt.executeQuery("SELECT * FROM "+MASTER_SCHEMA_NAME+".PrinterTypes;").first()){
      script.append("DELETE FROM "+MASTER_SCHEMA_NAME+".PrinterTypes;\r\n");}
    
    // Printer type 0 is inserted without an id and then moved to id 0 by the next statement. If id
    // is an AUTO_INCREMENT column, MySQL gives an explicit 0 a fresh value under its default mode,
    // and this two-step form is what places the row at 0. The same insert-then-renumber pattern
    // recurs for most id-0 rows in this class.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PrinterTypes (number, name) VALUES (0, 'Nicht zugeordnet');\r\n");
    script.append("UPDATE "+MASTER_SCHEMA_NAME+".PrinterTypes SET id = 0 WHERE number = 0;\r\n");
    // The doubled backslashes put a literal backslash-r backslash-n into the SQL text. MySQL reads
    // that inside a quoted literal as a carriage return and line feed, so the stored config_data
    // has three lines: linelength, fontsize and styles.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PrinterTypes (id, number, name, config_data) VALUES (1, 1, 'Epson TM88', 'linelength=504\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PrinterTypes (id, number, name, config_data) VALUES (2, 2, 'Samsung SRP350', 'linelength=504\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PrinterTypes (id, number, name, config_data) VALUES (3, 3, 'Printer A4', 'linelength=504\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
    // Types 4 to 6 differ from types 1 to 3 only in the linelength line, 420 instead of 504. The
    // fontsize and styles lines are the same for every printer type.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PrinterTypes (id, number, name, config_data) VALUES (4, 4, 'Epson Matrix',   'linelength=420\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PrinterTypes (id, number, name, config_data) VALUES (5, 5, 'Epson TM 6000 Bon',   'linelength=420\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PrinterTypes (id, number, name, config_data) VALUES (6, 6, 'Epson TM 6000 GuestCheck',   'linelength=420\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");

    
    // Ids jump from 6 to 10. As with the other rows, id and number are both set to the same
    // explicit value.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PrinterTypes (id, number, name, config_data) VALUES (10, 10, 'Orderman BeltPrinter', 'linelength=504\\r\\nfontsize={x:12,y:24},{x:12,y:48},{x:24,y:24},{x:24,y:48},{x:9,y:17},{x:9,y:34},{x:18,y:17},{x:18,y:34}\\r\\nstyles=bold,underline,coloron\\r\\n');\r\n");
    
    // Same clear-and-refill step as for printer types. The strategy rows share connectivity
    // ALWAYS_ON and differ only in id, number, name and timeout.
    if(stmt.executeQuery("SELECT * FROM "+MASTER_SCHEMA_NAME+".ConnectionStrategies;").first()){
      script.append("DELETE FROM "+MASTER_SCHEMA_NAME+".ConnectionStrategies;\r\n");}
    // Connection strategy 0 gets the same insert-then-renumber step as printer type 0.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".ConnectionStrategies (number, name) VALUES (0, 'Nicht zugeordnet');\r\n");
    script.append("UPDATE "+MASTER_SCHEMA_NAME+".ConnectionStrategies SET id = 0 WHERE number = 0;\r\n");
    // The timeout column is given in seconds, e.g. 60 for id 1. Ids 2 and 3 store 180 and 300.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".ConnectionStrategies (id, number, name, connectivity, timeout) VALUES (1, 1, '1 Minute Timeout', 'ALWAYS_ON', 60);\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".ConnectionStrategies (id, number, name, connectivity, timeout) VALUES (2, 2, '3 Minuten Timeout', 'ALWAYS_ON', 180);\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".ConnectionStrategies (id, number, name, connectivity, timeout) VALUES (3, 3, '5 Minuten Timeout', 'ALWAYS_ON', 300);\r\n");
    
    // Terminal types are cleared and refilled the same way. Each row carries a device kind and a
    // category. Ids are given explicitly and are neither contiguous nor in order: for example, 24
    // is inserted before 23, and ids 1 and 8 are not created.
    if(stmt.executeQuery("SELECT * FROM "+MASTER_SCHEMA_NAME+".TerminalTypes;").first()){
      script.append("DELETE FROM "+MASTER_SCHEMA_NAME+".TerminalTypes;\r\n");}
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (number, name) VALUES(0, 'Nicht zugeordnet');\r\n");
    script.append("UPDATE "+MASTER_SCHEMA_NAME+".TerminalTypes SET id = 0 WHERE number = 0;\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(2, 2, 'APOS', 'TERMINAL', 'SERVER');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(3, 3, 'Webkasse', 'TERMINAL', 'SERVER');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(4, 4, 'Gruber VMPS', 'DRINKDISPENSER', 'CLIENT');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(5, 5, 'ABIS Data Import - Amadeus 1', 'TERMINAL', 'SERVER');\r\n");
    // Types 6 and 7 are the only terminal types with config_data: a small XML fragment whose bcc
    // element is true for one and false for the other.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category, config_data) VALUES(6, 6, 'E-Protokoll-mit-BCC', 'DRINKDISPENSER', 'CLIENT', '<bcc>true</bcc>');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category, config_data) VALUES(7, 7, 'E-Protokoll-ohne-BCC', 'DRINKDISPENSER', 'CLIENT', '<bcc>false</bcc>');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(9, 9, 'Virtuelle Schank', 'DRINKDISPENSER', 'OTHER');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(10, 10, 'Monitor', 'MONITOR', 'MONITOR');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(21, 21, 'OrdermanMax', 'TERMINAL', 'ORDERMAN');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(22, 22, 'OrdermanSol', 'TERMINAL', 'ORDERMAN');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(24, 24, 'OrdermanLeo', 'TERMINAL', 'ORDERMAN');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".TerminalTypes (id, number, name, device, category) VALUES(23, 23, '3rd Party Selbstbonierung', 'TERMINAL', 'CLIENT');\r\n");

    
    // Peripheral equipment types are cleared and refilled the same way. The rows after type 1 use
    // a longer column list that adds version, is_active, pet_category and swtype.
    if(stmt.executeQuery("SELECT * FROM "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes;").first()){
        script.append("DELETE FROM "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes;\r\n");}
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (number, name) VALUES(0, 'Nicht zugeordnet');\r\n");
    script.append("UPDATE "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes SET id = 0 WHERE number = 0;\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id, number, name, category) VALUES(1, 1, 'OrdermanNetwork', 'CLIENT');\r\n");
    // From here on, id and number no longer match everywhere. Id 4 gets number 3, id 5 number 4,
    // and so on up to id 12 with number 11, while ids 13 to 20 keep their own value as number.
    // Number 12 is never assigned.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('4', '0', 'Y', '3', 'HermesCoupon', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'HERMESCOUPON');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('5', '0', 'Y', '4', 'HermesTransfer', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'HERMESTRANSFER');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('6', '0', 'Y', '5', 'Ratskeller Reservierungen', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'RATSKELLERRESERVATION');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('7', '0', 'Y', '6', 'LiveBookings Reservierungen', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'LIVEBOOKINGRESERVATION');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('20', '0', 'Y', '20', 'KOST', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'KOST');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('8', '0', 'Y', '7', 'Datev', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'DATEV');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('9', '0', 'Y', '8', 'ElPay', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'ELPAY');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('10', '0', 'Y', '9', 'ProAlpha', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'PROALPHA');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('11', '0', 'Y', '10', 'Delegate', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'DELEGATE');\r\n");
    // Several rows share swtype HOTEL, so swtype alone does not tell these rows apart; id and
    // number differ for each of them.
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('12', '0', 'Y', '11', 'Velox', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'HOTEL');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('13', '0', 'Y', '13', 'Import/Export', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'IMPORTEXPORT');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('14', '0', 'Y', '14', 'Protel', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'HOTEL');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('15', '0', 'Y', '15', 'GastroDat', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'HOTEL');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('16', '0', 'Y', '16', 'Hope', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'HOTEL');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('17', '0', 'Y', '17', 'Hotline', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'HOTEL');\r\n");
    script.append("INSERT INTO "+MASTER_SCHEMA_NAME+".PeripheralEquipmentTypes (id,version,is_active,number,name, config_data, pet_category, category, swtype) VALUES ('18', '0', 'Y', '18', 'IDEA', NULL, 'SOFTWARE_INTERFACE', 'OTHER', 'IDEA');\r\n");
    


    
    // Turns foreign key checks back on for the session. MySQL does not re-examine the rows
    // inserted while checks were off; it only checks later changes.
    script.append("SET FOREIGN_KEY_CHECKS=1;");
    // Everything collected above goes to the runner in one call, after all the existence checks
    // were made against the tables as they were before this method changed them.
    runner.runScript(new StringReader(script.toString()));
    
    
    
    
    // The statement is closed before the log writer, the buffer and finally the master connection.
    if(stmt!= null)stmt.close();
    
    logWriter.close();
    out.close();
    masterConnection.close();
    
  }
   
  
  /**
   * Registers an organization in the master Organizations table and creates its own database,
   * named schemaName, when that database does not answer yet. If a master row with this id already
   * exists, it gets the new number, name and type but keeps its pu_name, so schemaName is stored
   * only when the row is first inserted. The database part runs once per schema; a later call for
   * an existing schema changes only the master row.
   */
  public void setupSchema(String schemaName, final int id, final int number, final String name, final OrganizationType type) throws IOException, SQLException {
    
    Connection masterConnection = getConnection();
    SqlScriptRunner runner = new SqlScriptRunner(masterConnection, false, true);
    OutputStream out = new ByteArrayOutputStream();
    java.io.PrintWriter logWriter = new java.io.PrintWriter(out);
    runner.setLogWriter(logWriter);
    // Prints progress to standard out, for example 'Creating org_7 7' for schemaName org_7 and
    // number 7.
    System.out.println("Creating "+ schemaName + " "+  number);
    Statement stmt = null;
    try { 
      stmt = masterConnection.createStatement();

	    // Chooses between update and insert by whether any master row with this id exists. The id
	    // is an int, so it is written into the query as plain digits.
	    if(stmt.executeQuery("SELECT * FROM "+MASTER_SCHEMA_NAME+".Organizations WHERE id="+ id+";").first()){
	    	// The update stores the type by its enum constant name, such as BUSINESS, which is the
	    	// same form the insert uses.
	    	PreparedStatement update = masterConnection.prepareStatement("UPDATE "+MASTER_SCHEMA_NAME+".Organizations SET number=?, name=?, type=? WHERE id=?");
	    	update.setInt(1, number);
	    	update.setString(2, name);
	    	update.setString(3, type.name());
	    	update.setInt(4, id);
	    	update.execute();
	    	update.close();
	    } else {
	    	// New rows get organization_id 1, which places every registered organization under
	    	// organization 1 seeded by initializeMasterSchema. pu_name is set to schemaName, and
	    	// setupMasterSchema later reads that column to find the databases to drop.
	    	PreparedStatement insert = masterConnection.prepareStatement("INSERT INTO "+MASTER_SCHEMA_NAME+".Organizations (id, organization_id, number, name, pu_name, type) VALUES (?, 1, ?, ?, ?, ?)");
	    	insert.setInt(1, id);
	    	insert.setInt(2, number);
	    	insert.setString(3, name);
	    	insert.setString(4, schemaName);
	    	insert.setString(5, type.name());
	    	insert.execute();
	    	insert.close();
	    }
    } catch (SQLException exc){

    } finally {
    	// The finally block closes the statement whether the lookup, update or insert threw or
    	// not. The PreparedStatements are closed inside their own branches.
    	if(stmt != null)stmt.close();
    }
    // The database counts as present only if a query on its Organizations table succeeds. Any
    // failure, including an existing database that has no such table, sends the method into the
    // create branch.
    boolean dbAlreadyExists = false;
    try {
      stmt = masterConnection.createStatement();
      // The query reads the whole table only to prove that it exists; its result is not looked at.
      stmt.execute("SELECT * FROM " + schemaName + ".Organizations;");
      dbAlreadyExists = true;
    } catch (SQLException exc) {
      exc.getMessage();
    } finally {
    	if(stmt != null)stmt.close();
    }
	    
    // Only a newly created database gets the grants and the table scripts. An existing one is left
    // untouched, so later changes to the script files do not reach it through this method.
    if ( !dbAlreadyExists ) {
	     
      // The new database gets the same default charset and collation as the master database.
      String createDatabase = 
	"CREATE DATABASE " + schemaName +
	" DEFAULT CHARACTER SET = utf8" +
	" DEFAULT COLLATE = utf8_unicode_ci" +
	";";
      runner.runScript(new StringReader(createDatabase));
	    
      String grantPrivileges =
	"GRANT ALL PRIVILEGES ON " + schemaName+".* TO" +
	" '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpUsername()) + "'" +
	"@'localhost' IDENTIFIED BY" +
	" '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpPassword()) + "'" +
	" WITH GRANT OPTION;";
      runner.runScript(new StringReader(grantPrivileges));

      grantPrivileges =
	"GRANT ALL PRIVILEGES ON " + schemaName + ".* TO" +
	" '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpUsername()) + "'" +
	"@'127.0.0.1' IDENTIFIED BY" +
	" '" + AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getOpPassword()) + "'" +
	" WITH GRANT OPTION;";
      runner.runScript(new StringReader(grantPrivileges));
	    
      // The eleven table scripts run in this fixed order, from permissions.sql to reservation.sql.
      // Each one gets its own USE prefix so that its unqualified names refer to the new database.
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("permissions.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("crm.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("pos.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("device.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("document.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("article.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("table.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("notifications.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("reporting.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("timing.sql").replaceAll("amadeus.","amadeus.")));
      runner.runScript(new StringReader("USE "+schemaName+"; " + readFile("reservation.sql").replaceAll("amadeus.","amadeus.")));
   

	    
    }
    
    // As in the other setup methods, the log writer and its buffer are closed before the master
    // connection.
    logWriter.close();
    out.close();
    masterConnection.close();
    
  }
  /**
   * Builds the field list for the bill header and footer sections in initializeOrganization. Each
   * line holds a section key, a field name and a value type, separated by commas, for example
   * 'header.persons,person.adults,INTEGER'. Lines end with CR LF except the last one, so the text
   * has no trailing empty line.
   */
  private String getMetaDatametaDatenBill() {
	  StringBuilder update = new StringBuilder();
	  update.append("header.document,document.date,STRING\r\n");
	  update.append("header.document,document.time,STRING\r\n");
	  update.append("header.document,document.systemnumber,STRING\r\n");
	  update.append("header.document,document.docnumber,STRING\r\n");
	  update.append("header.document,document.number,STRING\r\n");
	  update.append("header.document,document.type,STRING\r\n");
	  update.append("header.document,bill.signature,STRING\r\n");
	  update.append("header.document,bill.number,STRING\r\n");
	  update.append("header.document,bill.parentnumber,STRING\r\n");
	  update.append("header.document,bill.date,STRING\r\n");
	  update.append("header.document,bill.time,STRING\r\n");
	  update.append("header.document,business.date,STRING\r\n");
	  // header.address holds a single field named address, while the other header keys each group
	  // several dotted fields.
	  update.append("header.address,address,STRING\r\n");
	  update.append("header.table,table.number,STRING\r\n");
	  update.append("header.table,table.description,STRING\r\n");
	  update.append("header.persons,person.adults,INTEGER\r\n");
	  update.append("header.persons,person.kids,INTEGER\r\n");
	  update.append("header.persons,person.infants,INTEGER\r\n");
	  update.append("header.organization,organization.name,STRING\r\n");
	  update.append("header.organization,organization.name1,STRING\r\n");
	  update.append("header.organization,organization.name2,STRING\r\n");
	  update.append("header.organization,organization.number,STRING\r\n");
	  update.append("header.organization,organization.street1,STRING\r\n");
	  update.append("header.organization,organization.street2,STRING\r\n");
	  update.append("header.organization,organization.zip,STRING\r\n");
	  update.append("header.organization,organization.town,STRING\r\n");
	  update.append("header.organization,organization.country,STRING\r\n");
	  update.append("header.waiter,waiter.number,INTEGER\r\n");
	  update.append("header.waiter,waiter.name,STRING\r\n");
	  update.append("header.waiter,person.number,INTEGER\r\n");
	  update.append("header.waiter,person.firstname,STRING\r\n");
	  update.append("header.waiter,person.lastname,STRING\r\n");
	  update.append("header.team,waiterteam.number,INTEGER\r\n");
	  update.append("header.team,waiterteam.name,STRING\r\n");
	  update.append("header.terminal,terminal.name,STRING\r\n");
	  update.append("header.terminal,terminal.number,INTEGER\r\n");
	  update.append("header.terminal,site.name,STRING\r\n");
	  update.append("header.terminal,site.number,INTEGER\r\n");
	  update.append("header.terminal,profile.name,STRING\r\n");
	  update.append("header.terminal,profile.number,INTEGER\r\n");
	  update.append("header.interim,bill.interim,STRING\r\n");
	  update.append("header.copy,bill.copy,STRING\r\n");
	  update.append("header.bill,bill.bill,STRING");

	return update.toString();
  }






  
  /**
   * Writes the starting data of one organization into its database, schemaName, which setupSchema
   * must already have created with its tables. Every organization gets placeholder rows in Groups,
   * Users, Permissions and NaturalPersons, plus its main language and currency in the master
   * database. Only a BUSINESS organization also gets the point-of-sale placeholders, the default
   * finance categories and types, and the layout sections for receipts, bills and reports. The
   * statements are collected in three buffers that are run at the end.
   */
  public void initializeOrganization(String schemaName, int orgId, OrganizationType type) throws IOException, SQLException {
    
    Connection masterConnection = getConnection();
    SqlScriptRunner runner = new SqlScriptRunner(masterConnection, false, true);
    OutputStream out = new ByteArrayOutputStream();
    java.io.PrintWriter logWriter = new java.io.PrintWriter(out);
    runner.setLogWriter(logWriter);
    
    
    // Progress line on standard out, for example 'Initializing org_7 7' for schemaName org_7 and
    // orgId 7.
    System.out.println("Initializing "+ schemaName + " "+  orgId);
    Statement stmt = null;
    boolean orgAlreadyExists = false;
    try {
      stmt = masterConnection.createStatement();
      // Looks in the organization's own database, not in the master, for a row with this id. A
      // failing query, for example when the database has no such table, leaves orgAlreadyExists
      // false.
      ResultSet rs = stmt.executeQuery("SELECT * FROM " + schemaName + ".Organizations WHERE id=" + orgId + ";");
      orgAlreadyExists = rs.first();
    } catch (SQLException exc) {
      exc.getMessage();
    } finally {
    	if(stmt != null)stmt.close();
    }
    // script receives every statement except the bon and bill section rows. boninsert receives the
    // INSERTs for those section rows, and bonupdate receives the UPDATEs that then fill in their
    // fields column.
    StringBuilder script = new StringBuilder();
    StringBuilder boninsert = new StringBuilder();
    StringBuilder bonupdate = new StringBuilder();
    
    // USE makes the unqualified table names below refer to schemaName. Checks are off so that
    // placeholder rows can refer to id-0 rows that come later in the script.
    script.append("USE "+schemaName+"; \r\nSET FOREIGN_KEY_CHECKS=0;\r\n");

    // The organization row in its own database gets only its id; none of its other columns are set
    // here.
    if (!orgAlreadyExists)
      script.append("INSERT INTO Organizations (id) VALUES("+orgId+");\r\n");

    // Each table gets a placeholder row with id 0 that stands for "not assigned".
	script.append("INSERT INTO Groups (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	// The placeholder row is found by number 0 alone when it is renumbered. The same form is used
	// for every table in this method that follows the pattern.
	script.append("UPDATE Groups SET id=0 WHERE number=0;\r\n");

	// The placeholder user has an empty username and password and belongs to group 0, the
	// placeholder group inserted just above.
	script.append("INSERT INTO Users (organization_id, number, name, username, password, group_id) VALUES ("+orgId+", 0, 'Keine Zuordnung', '', '', 0);\r\n");
	script.append("UPDATE Users SET id=0 WHERE number=0;\r\n");

	// The placeholder permission also points at group 0.
	script.append("INSERT INTO Permissions (organization_id, number, name, group_id) VALUES ("+orgId+", 0, 'Keine Zuordnung', 0);\r\n");
	script.append("UPDATE Permissions SET id=0 WHERE number=0;\r\n");

	// NaturalPersons row 0 is the person that the placeholder waiter further down refers to
	// through person_id 0.
	script.append("INSERT INTO NaturalPersons (organization_id, number, name, last_name) VALUES ("+orgId+", 0, 'Keine Zuordnung', '');\r\n");
	script.append("UPDATE NaturalPersons SET id=0 WHERE number=0;\r\n");
	

	// A second master connection is opened for the MasterDataParameters work. That work runs at
	// once through JDBC rather than through the script, so these rows are written before anything
	// collected in script.
	Connection conn = getConnection();
	Statement stmt2 = conn.createStatement();
	// Existing parameters of this organization are deleted before the two defaults are inserted,
	// so repeated calls leave exactly one language row and one currency row for it.
	if(stmt2.executeQuery("SELECT * FROM "+MASTER_SCHEMA_NAME+".MasterDataParameters WHERE organization_id="+orgId).first()){
		stmt2.close();
		Statement stmt3 = conn.createStatement();
		stmt3.execute("DELETE FROM "+MASTER_SCHEMA_NAME+".MasterDataParameters WHERE organization_id="+orgId);
		stmt3.close();
	}
	// Main language and currency, with the ids and values the delta routine 00.00.02 gives to the
	// organizations it finds (I18nManagerImpl reads both by name).
	PreparedStatement main = conn.prepareStatement("INSERT INTO "+MASTER_SCHEMA_NAME+".MasterDataParameters (id, organization_id, number, name, value) VALUES (?, ?, ?, ?, ?)");
	// Each entry holds id, name and value, and its first string is parsed into both the id column
	// and the number column. For example, {"8", "Main Language", "DE"} gives id 8, number 8, name
	// Main Language and value DE.
	for (String[] p : new String[][] { { "8", "Main Language", "DE" }, { "9", "Main Currency", "EUR" } }) {
		main.setInt(1, Integer.parseInt(p[0]));
		main.setInt(2, orgId);
		main.setInt(3, Integer.parseInt(p[0]));
		main.setString(4, p[1]);
		main.setString(5, p[2]);
		main.execute();
	}
	main.close();




	// Everything from here to the end of this block is skipped for any other organization type,
	// including the application connection used for the finance and section checks.
	if (type == OrganizationType.BUSINESS) {


	// MenuCards, Sites and the tables after them each get their row 0, mostly named 'Keine
	// Zuordnung'. Wherever such a row needs a reference, it points to another id-0 row.
	script.append("INSERT INTO MenuCards (organization_id, number, name) VALUES ("+orgId+", 0, 'Standardangebot');\r\n");
	script.append("UPDATE MenuCards SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO Sites (organization_id, number, name) VALUES ("+orgId+", 0, 'Gesamtbetrieb');\r\n");
	script.append("UPDATE Sites SET id=0 WHERE number=0;\r\n");

	// Templates use -1 for the page width, the page height and every margin. Row 1, 'Bonrolle', is
	// inserted with its id given directly, so it needs no renumbering.
	script.append("INSERT INTO DocumentTemplates (organization_id, number, name, page_width, page_height, margin_top, margin_right, margin_bottom, margin_left)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', -1, -1, -1, -1, -1, -1);\r\n");
	script.append("UPDATE DocumentTemplates SET id=0 WHERE number=0;\r\n");
	script.append("INSERT INTO DocumentTemplates (id, organization_id, number, name, page_width, page_height, margin_top, margin_right, margin_bottom, margin_left)"
					+ " VALUES (1, "+orgId+", 1, 'Bonrolle', -1, -1, -1, -1, -1, -1);\r\n");

	script.append("INSERT INTO AcfInstances (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE AcfInstances SET id=0 WHERE number=0;\r\n");

	// The placeholder terminal has serial_number '0' and waiterlogin_mode FIX, and it uses acf 0,
	// terminal type 0 and waiter 0. The placeholder waiter comes later in the script, which the
	// disabled checks allow.
	script.append("INSERT INTO Terminals (organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, waiter_id)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0, 0, '0', 'FIX', 0);\r\n");
	script.append("UPDATE Terminals SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO WaiterRoles (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE WaiterRoles SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO WaiterTeams (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE WaiterTeams SET id=0 WHERE number=0;\r\n");

	// The placeholder waiter points at person 0 and waiter role 0, both inserted earlier in the
	// script.
	script.append("INSERT INTO Waiters (organization_id, number, name, person_id, waiterrole_id)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0, 0);\r\n");
	script.append("UPDATE Waiters SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO OperationsProfiles (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE OperationsProfiles SET id=0 WHERE number=0;\r\n");
	// Unlike row 0, the 'Standard' profile with number 1 gets no explicit id, so it keeps whatever
	// id the table assigns.
	script.append("INSERT INTO OperationsProfiles (organization_id, number, name) VALUES ("+orgId+", 1, 'Standard');\r\n");

	// This insert gives the row no number to select on, so it is created with the id 99999 and
	// then moved to 0 by id. DeviceProfiles row 0 then refers to it through device_id 0.
	script.append("INSERT INTO DeviceIds (id, organization_id) VALUES (99999, "+orgId+");\r\n");
	script.append("UPDATE DeviceIds SET id=0 WHERE id=99999;\r\n");

	script.append("INSERT INTO DeviceProfiles (organization_id, number, name, device_id) VALUES ("+orgId+", 0, 'Keine Zuordnung', 0);\r\n");
	script.append("UPDATE DeviceProfiles SET id=0 WHERE number=0;\r\n");

	// Here the id 0 is already in the insert, and the UPDATE by number still follows as for the
	// other tables. Whatever id the insert actually produced, the row ends up at 0.
	script.append("INSERT INTO PrinterDevices (id, organization_id, number, name, acf_id, printertype_id, activeprofile_id)"
					+ " VALUES (0, "+orgId+", 0, 'Keine Zuordnung', 0, 0, 0);\r\n");
	script.append("UPDATE PrinterDevices SET id=0 WHERE number=0;\r\n");

	// The placeholder peripheral device uses category DATAIMPORT and points to device type 0 and
	// acf 0.
	script.append("INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id, peripheralequipmentdevicetype_id, peripheralequipmentcategory)"
					+ " VALUES (0, "+orgId+", 0, 'Keine Zuordnung', 0, 0, 'DATAIMPORT');\r\n");
	script.append("UPDATE PeripheralEquipmentDevices SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO PrinterSwitches (id, organization_id, number, name, activeprofile_id)"
					+ " VALUES (0, "+orgId+", 0, 'Keine Zuordnung', 0);\r\n");
	script.append("UPDATE PrinterSwitches SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO PeripheralEquipmentSwitches (id, organization_id, number, name, activeprofile_id)"
					+ " VALUES (0, "+orgId+", 0, 'Keine Zuordnung', 0);\r\n");
	script.append("UPDATE PeripheralEquipmentSwitches SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO Vats (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE Vats SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO GrossCategories (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE GrossCategories SET id=0 WHERE number=0;\r\n");

	// Categories row 0 refers to VAT 0 and gross category 0, created just above. DetailCategories
	// row 0 then refers to category 0, and SalesArticles row 0 further down refers to detail
	// category 0 and MEC code 0.
	script.append("INSERT INTO Categories (organization_id, number, name, vat1_id, grosscategory_id)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0, 0);\r\n");
	script.append("UPDATE Categories SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO DetailCategories (organization_id, number, name, category_id)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0);\r\n");
	script.append("UPDATE DetailCategories SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO StockArticleUnits (organization_id, number, name, measure, unit, package)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 1000000, 'piece', 'piece');\r\n");
	script.append("UPDATE StockArticleUnits SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO StockArticleSuperGroups (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE StockArticleSuperGroups SET id=0 WHERE number=0;\r\n");

	// The stock placeholders chain the same way: group 0 points to super group 0, and stock
	// article 0 points to group 0 and unit 0.
	script.append("INSERT INTO StockArticleGroups (organization_id, number, name, stockarticlesupergroup_id)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0);\r\n");
	script.append("UPDATE StockArticleGroups SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO StockArticles (organization_id, number, name, stockarticlegroup_id, stockarticleunit_id)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0, 0);\r\n");
	script.append("UPDATE StockArticles SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO PluLists (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE PluLists SET id=0 WHERE number=0;\r\n");
	// The placeholder PLU entry uses list 0 and a NULL article_id, so no article is linked to it.
	script.append("INSERT INTO PluNumbers (organization_id, number, list, article_id)"
					+ " VALUES ("+orgId+", 0, 0, NULL);\r\n");
	script.append("UPDATE PluNumbers SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO MecCodeGroups (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE MecCodeGroups SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO MecCodes (organization_id, number, name, meccodegroup_id)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0);\r\n");
	script.append("UPDATE MecCodes SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO FiscalClasses (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE FiscalClasses SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO SalesArticles (organization_id, number, name, detailcategory_id, meccode_id)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0, 0);\r\n");
	script.append("UPDATE SalesArticles SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO FloatingGuestCheckNumbers (organization_id, number, name)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE FloatingGuestCheckNumbers SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO FinanceCategories (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE FinanceCategories SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO FinanceTypes (organization_id, number, name, category_id, sort_number)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0, 0);\r\n");
	script.append("UPDATE FinanceTypes SET id=0 WHERE number=0;\r\n");

	// Provider row 0 carries a real name and the type APOS, instead of the 'Keine Zuordnung' text
	// used by the other placeholders.
	script.append("INSERT INTO FinancialServiceProviders (organization_id, number, name, type)"
					+ " VALUES ("+orgId+", 0, 'Amadeus POS', 'APOS');\r\n");
	script.append("UPDATE FinancialServiceProviders SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO Debitors (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE Debitors SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO CancellationReasons (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE CancellationReasons SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO Macros (organization_id, number, name, macro) VALUES ("+orgId+", 0, 'Keine Zuordnung', '');\r\n");
	script.append("UPDATE Macros SET id=0 WHERE number=0;\r\n");

	// Price level 1, 'Standardpreis', is created with a fixed id. PriceLevelSequence entry 0
	// points to that level rather than to the placeholder level 0.
	script.append("INSERT INTO PriceLevels (organization_id, number, name) VALUES ("+orgId+", 0, 'Keine Zuordnung');\r\n");
	script.append("UPDATE PriceLevels SET id=0 WHERE number=0;\r\n");
	script.append("INSERT INTO PriceLevels (id, organization_id, number, name) VALUES (1, "+orgId+", 1, 'Standardpreis');\r\n");

	script.append("INSERT INTO PriceLevelSequence (number, organization_id, pricelevel_id)"+" VALUES (0, "+orgId+", 1);\r\n");

	script.append("INSERT INTO PriceFormulas (organization_id, number, name, base, factor, addition)"
					+ " VALUES ("+orgId+", 0, 'Keine Zuordnung', 0, 1, 0);\r\n");
	script.append("UPDATE PriceFormulas SET id=0 WHERE number=0;\r\n");

	script.append("INSERT INTO SortOrders (organization_id, number, name) VALUES ("+orgId+", 0, 'Ohne Sortierung');\r\n");
	script.append("UPDATE SortOrders SET id=0 WHERE number=0;\r\n");


    // This connection goes to the organization's own database. The queries below therefore see the
    // tables before the script runs, so the FinanceCategories row 0 that the script adds is not
    // there yet.
    Connection connection = getConnection(schemaName);
    stmt = connection.createStatement();
    // Default finance categories and types are added only when category 1 is missing for this
    // organization, so a second call keeps finance types that were edited since. Every default has
    // fixed_number 'Y' and a number equal to its id.
    if (!stmt.executeQuery("SELECT * FROM FinanceCategories WHERE id=1 AND organization_id="+orgId).first()) {
      script.append("INSERT INTO FinanceCategories (id, organization_id, number, name, cattype, fixed_number) VALUES (1, "+orgId+", 1, 'Umsatz', 'SALES', 'Y');\r\n");
      script.append("INSERT INTO FinanceCategories (id, organization_id, number, name, cattype, fixed_number) VALUES (20, "+orgId+", 20, 'Bargeld', 'CASH', 'Y');\r\n");
      script.append("INSERT INTO FinanceCategories (id, organization_id, number, name, cattype, fixed_number) VALUES (99, "+orgId+", 99, 'Statistik', 'STATISTICS', 'Y');\r\n");

      // clearing_factor is 1, -1 or 0 for each type. For example, type 20 'Bar gegeben' in
      // category 20 has -1, type 21 in the same category has 1, and type 26 in category 99 has 0.
      // clearing_relative is 100000000 and clearing_absolute is 0 for every default type.
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number) VALUES (1, "+orgId+", 1, 'Boniert', 1, 1, 100000000, 0, 'Y');\r\n");
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number) VALUES (10, "+orgId+", 10, 'Sofortstorno', 1, -1, 100000000, 0, 'Y');\r\n");
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number) VALUES (11, "+orgId+", 11, 'Storno', 1, -1, 100000000, 0, 'Y');\r\n");
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number) VALUES (20, "+orgId+", 20, 'Bar gegeben', 20, -1, 100000000, 0, 'Y');\r\n");
      // The escape in the Java string gives the name the letter ü before the SQL text is built.
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number) VALUES (21, "+orgId+", 21, 'R\u00fcckgeld', 20, 1, 100000000, 0, 'Y');\r\n");
      // This insert and the ones after it also set negative_balance_allowed, use_mixed_allowed and
      // book_after_allowed to 'Y'. The first five types do not set these columns.
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
        "VALUES (26, "+orgId+", 26, 'Zwischensumme', 99, 0, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");



      // Types 22 and 23 form a pair in category 99 with opposite factors, -1 and 1.
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
        "VALUES (22, "+orgId+", 22, 'Tisch\u00fcbergabe', 99, -1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
        "VALUES (23, "+orgId+", 23, 'Tisch\u00fcbernahme', 99, 1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
        "VALUES (27, "+orgId+", 27, 'Trinkgeld', 20, 1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
        "VALUES (12, "+orgId+", 12, 'Waren-Retoure', 1, -1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");

      
      // Type 2 comes last but takes id and number 2. Every id is given explicitly, so insert order
      // has no effect on the ids.
      script.append("INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) " +
        "VALUES (2, "+orgId+", 2, 'Rundungsdifferenz', 1, 1, 100000000, 0, 'Y', 'Y', 'Y', 'Y');\r\n");
    }
    stmt.close();
    

    
    // The organization's sections are deleted at once through JDBC, before the script runs, so the
    // definitions below replace whatever layout sections the organization had.
    Statement  stmt1 = connection.createStatement();
	stmt1.execute("DELETE FROM Sections WHERE organization_id= " + orgId);
	stmt1.close();
	stmt = connection.createStatement();
    
    // The DELETE above has just removed every Sections row of this organization, so this check
    // finds none and the section definitions are rebuilt on every call.
    if (!stmt.executeQuery("SELECT * FROM Sections WHERE organization_id=" + orgId).first()) {
    	// Text for the fields column of bon.header: one 'section key,field name,type' entry per
    	// line, joined with CR LF.
    	StringBuilder update = new StringBuilder();
    	int id = 1;
    	// The generator class name carries its own single quotes, because it is pasted into the
    	// VALUES list exactly as it stands.
    	String bongenerator =  "'amadeus.branch.documents.sectiongenerators.bon.BonHeaderGenerator'";
    	String bonname = "bon.header";
    	update.append("header.organization,organization.name,STRING\r\n");
    	update.append("header.organization,organization.name1,STRING\r\n");
    	update.append("header.organization,organization.name2,STRING\r\n");
    	update.append("header.organization,organization.number,STRING\r\n");
    	update.append("header.organization,organization.street1,STRING\r\n");
    	update.append("header.organization,organization.street2,STRING\r\n");
    	update.append("header.organization,organization.zip,STRING\r\n");
    	update.append("header.organization,organization.town,STRING\r\n");
    	update.append("header.organization,organization.country,STRING\r\n");
    	update.append("header.waiter,waiter.number,INTEGER\r\n");
    	update.append("header.waiter,waiter.name,STRING\r\n");
    	update.append("header.waiter,person.number,INTEGER\r\n");
    	update.append("header.waiter,person.firstname,STRING\r\n");
    	update.append("header.waiter,person.lastname,STRING\r\n");
    	update.append("header.masterwaiter,waiter.name,STRING\r\n");
    	update.append("header.masterwaiter,waiter.number,INTEGER\r\n");
    	update.append("header.masterwaiter,person.name,STRING\r\n");
    	update.append("header.masterwaiter.person.firstname,STRING\r\n");
    	update.append("header.masterwaiter.person.lastname,STRING\r\n");
    	update.append("header.masterwaiter.person.middlename,STRING\r\n");
    	update.append("header.team,waiterteam.number,INTEGER\r\n");
    	update.append("header.team,waiterteam.name,STRING\r\n");
    	update.append("header.terminal,terminal.name,STRING\r\n");
    	update.append("header.terminal,terminal.number,INTEGER\r\n");
    	update.append("header.terminal,site.name,STRING\r\n");
    	update.append("header.terminal,site.number,INTEGER\r\n");
    	update.append("header.terminal,profile.name,STRING\r\n");
    	update.append("header.terminal,profile.number,INTEGER\r\n");
    	update.append("header.table,table.number,STRING\r\n");
    	update.append("header.table,table.description,STRING\r\n");
    	update.append("header.document,document.date,STRING\r\n");
    	update.append("header.document,document.time,STRING\r\n");
    	update.append("header.document,document.systemnumber,STRING\r\n");
    	update.append("header.document,document.docnumber,STRING\r\n");
    	update.append("header.document,document.number,STRING\r\n");
    	update.append("header.document,document.type,STRING\r\n");
    	update.append("header.document,book.date,STRING\r\n");
    	update.append("header.document,book.time,STRING\r\n");
    	update.append("header.financeset,financetype.number,INTEGER\r\n");
    	update.append("header.financeset,financetype.name,STRING\r\n");
    	update.append("header.financeset,financecat.number,INTEGER\r\n");
    	update.append("header.financeset,financecat.name,STRING\r\n");
    	update.append("header.print,print.addtime,INTEGER\r\n");
    	update.append("header.persons,person.adults,INTEGER\r\n");
    	update.append("header.persons,person.kids,INTEGER\r\n");
    	update.append("header.persons,person.infants,INTEGER\r\n");

    	update.append("header.general,organization.name,STRING\r\n");
    	update.append("header.general,organization.name2,STRING\r\n");
    	update.append("header.general,organization.number,STRING\r\n");
    	update.append("header.general,organization.street1,STRING\r\n");
    	update.append("header.general,organization.street2,STRING\r\n");
    	update.append("header.general,organization.zip,STRING\r\n");
    	update.append("header.general,organization.town,STRING\r\n");
    	update.append("header.general,organization.country,STRING\r\n");
    	update.append("header.general,waiter.number,INTEGER\r\n");
    	update.append("header.general,waiter.name,STRING\r\n");
    	update.append("header.general,person.number,INTEGER\r\n");
    	update.append("header.general,person.firstname,STRING\r\n");
    	update.append("header.general,person.lastname,STRING\r\n");
    	update.append("header.general,waiterteam.number,INTEGER\r\n");
    	update.append("header.general,waiterteam.name,STRING\r\n");
    	update.append("header.general,terminal.name,STRING\r\n");
    	update.append("header.general,terminal.number,INTEGER\r\n");
    	update.append("header.general,site.name,STRING\r\n");
    	update.append("header.general,site.number,INTEGER\r\n");
    	update.append("header.general,profile.name,STRING\r\n");
    	update.append("header.general,profile.number,INTEGER\r\n");
    	update.append("header.general,document.date,STRING\r\n");
    	update.append("header.general,document.time,STRING\r\n");
    	update.append("header.general,document.systemnumber,STRING\r\n");
    	update.append("header.general,document.docnumber,STRING\r\n");
    	update.append("header.general,document.number,STRING\r\n");
    	update.append("header.general,document.type,STRING");


    	// The section row is inserted without fields; a separate UPDATE later finds it by name and
    	// organization and fills them in. For id 1 and orgId 5, the values read (1,5, 'Y',
    	// 1,'bon.header','bon.header','BON', followed by the generator).
    	String bonsql = "INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
    	bonsql = 	bonsql + "VALUES ("+id+","+orgId+", 'Y', "+id+",'"+bonname+"','"+bonname+"','BON',"+ bongenerator +");\r\n";
    	boninsert.append(bonsql);
    	// The fields text is wrapped in double quotes, which MySQL reads as a string literal in
    	// its default mode. The CR LF characters inside it are real line breaks, so the stored
    	// value keeps one entry per line.
    	bonsql = "Update Sections set fields = \""+update.toString()+"\" where name = \"" +bonname +"\" AND organization_id = " +orgId +";\r\n";
    	bonupdate.append(bonsql);


    	// The variables id, bongenerator, bonname and update are reused for each following bon
    	// section; only the fields builder is replaced with a new one.
    	id = 2;
    	bongenerator = "'amadeus.branch.documents.sectiongenerators.bon.BonDetailGenerator'";
    	bonname = "bon.detail";


    	update = new StringBuilder();
    	
    	// The bon.detail fields are grouped by line kind: waiter, article, tender, cancellation,
    	// cancellationtender and masterwaiter. The article, tender and cancellation groups repeat
    	// most of the same field names.
    	update.append("bon.detail.waiter,table.name,STRING\r\n");
    	update.append("bon.detail.waiter,waiter.name,STRING\r\n");
    	update.append("bon.detail.waiter,waiter.number,STRING\r\n");
    	
    	update.append("bon.detail.article,pricelevel.number,INTEGER\r\n");
    	update.append("bon.detail.article,pricelevel.name,STRING\r\n");
    	update.append("bon.detail.article,sortorder.number,INTEGER\r\n");
    	update.append("bon.detail.article,sortorder.name,STRING\r\n");
    	update.append("bon.detail.article,level.number,STRING\r\n");
    	update.append("bon.detail.article,article.count,INTEGER\r\n");
    	update.append("bon.detail.article,article.name,STRING\r\n");
    	update.append("bon.detail.article,article.name1,STRING\r\n");
    	update.append("bon.detail.article,article.name2,STRING\r\n");
    	update.append("bon.detail.article,article.name3,STRING\r\n");
    	update.append("bon.detail.article,article.name4,STRING\r\n");
    	update.append("bon.detail.article,article.name5,STRING\r\n");
    	update.append("bon.detail.article,article.number,INTEGER\r\n");
    	update.append("bon.detail.article,article.instructions,STRING\r\n");
    	update.append("bon.detail.article,article.priceperunit,FLOAT\r\n");
    	update.append("bon.detail.article,article.balance,FLOAT\r\n");
    	update.append("bon.detail.article,vat.name,STRING\r\n");
    	update.append("bon.detail.article,vat.factor,FLOAT\r\n");
    	update.append("bon.detail.article,vat.label,STRING\r\n");
    	update.append("bon.detail.article,delaytime.seconds,INTEGER\r\n");
    	update.append("bon.detail.article,preptime.seconds,INTEGER\r\n");
    	update.append("bon.detail.article,addinfo,STRING\r\n");
    	update.append("bon.detail.article,site.number,INTEGER\r\n");
    	update.append("bon.detail.article,site.name,STRING\r\n");
    	update.append("bon.detail.article,situation.number,INTEGER\r\n");
    	update.append("bon.detail.article,situation.name,STRING\r\n");

    	
    	update.append("bon.detail.tender,pricelevel.number,INTEGER\r\n");
    	update.append("bon.detail.tender,addinfo,STRING\r\n");
    	update.append("bon.detail.tender,pricelevel.name,STRING\r\n");
    	update.append("bon.detail.tender,sortorder.number,INTEGER\r\n");
    	update.append("bon.detail.tender,sortorder.name,STRING\r\n");
    	update.append("bon.detail.tender,level.number,STRING\r\n");
    	update.append("bon.detail.tender,article.count,INTEGER\r\n");
    	update.append("bon.detail.tender,article.name,STRING\r\n");
    	update.append("bon.detail.tender,article.name1,STRING\r\n");
    	update.append("bon.detail.tender,article.name2,STRING\r\n");
    	update.append("bon.detail.tender,article.name3,STRING\r\n");
    	update.append("bon.detail.tender,article.name4,STRING\r\n");
    	update.append("bon.detail.tender,article.name5,STRING\r\n");
    	update.append("bon.detail.tender,article.number,INTEGER\r\n");
    	update.append("bon.detail.tender,article.instructions,STRING\r\n");
    	update.append("bon.detail.tender,article.priceperunit,FLOAT\r\n");
    	update.append("bon.detail.tender,article.balance,FLOAT\r\n");
    	update.append("bon.detail.tender,vat.name,STRING\r\n");
    	update.append("bon.detail.tender,vat.factor,FLOAT\r\n");
    	update.append("bon.detail.tender,vat.label,STRING\r\n");
    	update.append("bon.detail.tender,site.number,INTEGER\r\n");
    	update.append("bon.detail.tender,site.name,STRING\r\n");
    	update.append("bon.detail.tender,situation.number,INTEGER\r\n");
    	update.append("bon.detail.tender,situation.name,STRING\r\n");

    	
    	update.append("bon.detail.cancellation,pricelevel.number,INTEGER\r\n");
    	update.append("bon.detail.cancellation,addinfo,STRING\r\n");
    	update.append("bon.detail.cancellation,pricelevel.name,STRING\r\n");
    	update.append("bon.detail.cancellation,sortorder.number,INTEGER\r\n");
    	update.append("bon.detail.cancellation,sortorder.name,STRING\r\n");
    	update.append("bon.detail.cancellation,level.number,STRING\r\n");
    	update.append("bon.detail.cancellation,article.count,INTEGER\r\n");
    	update.append("bon.detail.cancellation,article.name,STRING\r\n");
    	update.append("bon.detail.cancellation,article.name1,STRING\r\n");
    	update.append("bon.detail.cancellation,article.name2,STRING\r\n");
    	update.append("bon.detail.cancellation,article.name3,STRING\r\n");
    	update.append("bon.detail.cancellation,article.name4,STRING\r\n");
    	update.append("bon.detail.cancellation,article.name5,STRING\r\n");
    	update.append("bon.detail.cancellation,article.number,INTEGER\r\n");
    	update.append("bon.detail.cancellation,article.instructions,STRING\r\n");
    	update.append("bon.detail.cancellation,article.priceperunit,FLOAT\r\n");
    	update.append("bon.detail.cancellation,article.balance,FLOAT\r\n");
    	update.append("bon.detail.cancellation,vat.name,STRING\r\n");
    	update.append("bon.detail.cancellation,vat.factor,FLOAT\r\n");
    	update.append("bon.detail.cancellation,vat.label,STRING\r\n");
    	// cancellation.reason appears only in the cancellation group, not in cancellationtender.
    	update.append("bon.detail.cancellation,cancellation.reason,STRING\r\n");
    	update.append("bon.detail.cancellation,site.number,INTEGER\r\n");
    	update.append("bon.detail.cancellation,site.name,STRING\r\n");
    	update.append("bon.detail.cancellation,situation.number,INTEGER\r\n");
    	update.append("bon.detail.cancellation,situation.name,STRING\r\n");


    	update.append("bon.detail.cancellationtender,pricelevel.number,INTEGER\r\n");
    	update.append("bon.detail.cancellationtender,addinfo,STRING\r\n");
    	update.append("bon.detail.cancellationtender,pricelevel.name,STRING\r\n");
    	update.append("bon.detail.cancellationtender,sortorder.number,INTEGER\r\n");
    	update.append("bon.detail.cancellationtender,sortorder.name,STRING\r\n");
    	update.append("bon.detail.cancellationtender,level.number,STRING\r\n");
    	update.append("bon.detail.cancellationtender,article.count,INTEGER\r\n");
    	update.append("bon.detail.cancellationtender,article.name,STRING\r\n");
    	update.append("bon.detail.cancellationtender,article.name1,STRING\r\n");
    	update.append("bon.detail.cancellationtender,article.name2,STRING\r\n");
    	update.append("bon.detail.cancellationtender,article.name3,STRING\r\n");
    	update.append("bon.detail.cancellationtender,article.name4,STRING\r\n");
    	update.append("bon.detail.cancellationtender,article.name5,STRING\r\n");
    	update.append("bon.detail.cancellationtender,article.number,INTEGER\r\n");
    	update.append("bon.detail.cancellationtender,article.instructions,STRING\r\n");
    	update.append("bon.detail.cancellationtender,article.priceperunit,FLOAT\r\n");
    	update.append("bon.detail.cancellationtender,article.balance,FLOAT\r\n");
    	update.append("bon.detail.cancellationtender,vat.name,STRING\r\n");
    	update.append("bon.detail.cancellationtender,vat.factor,FLOAT\r\n");
    	update.append("bon.detail.cancellationtender,vat.label,STRING\r\n");
    	update.append("bon.detail.cancellationtender,site.number,INTEGER\r\n");
    	update.append("bon.detail.cancellationtender,site.name,STRING\r\n");
    	update.append("bon.detail.cancellationtender,situation.number,INTEGER\r\n");
    	update.append("bon.detail.cancellationtender,situation.name,STRING\r\n");

    	
    	update.append("bon.detail.masterwaiter,waiter.name,STRING\r\n");
    	update.append("bon.detail.masterwaiter,waiter.number,INTEGER\r\n");
    	update.append("bon.detail.masterwaiter,person.name,STRING\r\n");
    	update.append("bon.detail.masterwaiter.person.firstname,STRING\r\n");
    	update.append("bon.detail.masterwaiter.person.lastname,STRING\r\n");
    	update.append("bon.detail.masterwaiter.person.middlename,STRING\r\n");



    	bonsql = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
    	bonsql = 	bonsql + "VALUES ("+id+","+orgId+", 'Y', "+id+",'"+bonname+"','"+bonname+"','BON',"+ bongenerator +");\r\n";
    	boninsert.append(bonsql);
    	bonsql = "Update Sections set fields = \""+update.toString()+"\" where name = \"" +bonname +"\" AND organization_id = " +orgId +";\r\n";
    	bonupdate.append(bonsql);


    	// The footer section repeats the header keys and adds footer.general keys. Its document
    	// group also includes bill.number and bill.parentnumber.
    	id = 3;
    	bongenerator = "'amadeus.branch.documents.sectiongenerators.bon.BonFooterGenerator'";
    	bonname = "bon.footer";
    	update = new StringBuilder();
    	update.append("header.organization,organization.name,STRING\r\n");
    	update.append("header.organization,organization.name1,STRING\r\n");
    	update.append("header.organization,organization.name2,STRING\r\n");
    	update.append("header.organization,organization.number,STRING\r\n");
    	update.append("header.organization,organization.street1,STRING\r\n");
    	update.append("header.organization,organization.street2,STRING\r\n");
    	update.append("header.organization,organization.zip,STRING\r\n");
    	update.append("header.organization,organization.town,STRING\r\n");
    	update.append("header.organization,organization.country,STRING\r\n");
    	update.append("header.waiter,waiter.number,INTEGER\r\n");
    	update.append("header.waiter,waiter.name,STRING\r\n");
    	update.append("header.waiter,person.number,INTEGER\r\n");
    	update.append("header.waiter,person.firstname,STRING\r\n");
    	update.append("header.waiter,person.lastname,STRING\r\n");
    	update.append("header.masterwaiter,waiter.name,STRING\r\n");
    	update.append("header.masterwaiter,waiter.number,INTEGER\r\n");
    	update.append("header.masterwaiter,person.name,STRING\r\n");
    	update.append("header.masterwaiter.person.firstname,STRING\r\n");
    	update.append("header.masterwaiter.person.lastname,STRING\r\n");
    	update.append("header.masterwaiter.person.middlename,STRING\r\n");
    	update.append("header.team,waiterteam.number,INTEGER\r\n");
    	update.append("header.team,waiterteam.name,STRING\r\n");
    	update.append("header.terminal,terminal.name,STRING\r\n");
    	update.append("header.terminal,terminal.number,INTEGER\r\n");
    	update.append("header.terminal,site.name,STRING\r\n");
    	update.append("header.terminal,site.number,INTEGER\r\n");
    	update.append("header.terminal,profile.name,STRING\r\n");
    	update.append("header.terminal,profile.number,INTEGER\r\n");
    	update.append("header.table,table.number,STRING\r\n");
    	update.append("header.table,table.description,STRING\r\n");
    	update.append("header.document,document.date,STRING\r\n");
    	update.append("header.document,document.time,STRING\r\n");
    	update.append("header.document,document.systemnumber,STRING\r\n");
    	update.append("header.document,document.docnumber,STRING\r\n");
    	update.append("header.document,document.number,STRING\r\n");
    	update.append("header.document,document.type,STRING\r\n");
   	 	update.append("header.document,bill.number,STRING\r\n");
    	update.append("header.document,bill.parentnumber,STRING\r\n");
    	update.append("header.document,book.date,STRING\r\n");
    	update.append("header.document,book.time,STRING\r\n");
    	update.append("header.financeset,financetype.number,INTEGER\r\n");
    	update.append("header.financeset,financetype.name,STRING\r\n");
    	update.append("header.financeset,financecat.number,INTEGER\r\n");
    	update.append("header.financeset,financecat.name,STRING\r\n");
    	update.append("header.print,print.addtime,INTEGER\r\n");
    	update.append("header.persons,person.adults,INTEGER\r\n");
    	update.append("header.persons,person.kids,INTEGER\r\n");
    	update.append("header.persons,person.infants,INTEGER\r\n");
    	update.append("footer.general,organization.name,STRING\r\n");
    	update.append("footer.general,organization.name2,STRING\r\n");
    	update.append("footer.general,organization.number,STRING\r\n");
    	update.append("footer.general,organization.street1,STRING\r\n");
    	update.append("footer.general,organization.street2,STRING\r\n");
    	update.append("footer.general,organization.zip,STRING\r\n");
    	update.append("footer.general,organization.town,STRING\r\n");
    	update.append("footer.general,organization.country,STRING\r\n");
    	update.append("footer.general,waiter.number,INTEGER\r\n");
    	update.append("footer.general,waiter.name,STRING\r\n");
    	update.append("footer.general,person.number,INTEGER\r\n");
    	update.append("footer.general,person.firstname,STRING\r\n");
    	update.append("footer.general,person.lastname,STRING\r\n");
    	update.append("footer.general,waiterteam.number,INTEGER\r\n");
    	update.append("footer.general,waiterteam.name,STRING\r\n");
    	update.append("footer.general,terminal.name,STRING\r\n");
    	update.append("footer.general,terminal.number,INTEGER\r\n");
    	update.append("footer.general,site.name,STRING\r\n");
    	update.append("footer.general,site.number,INTEGER\r\n");
    	update.append("footer.general,profile.name,STRING\r\n");
    	update.append("footer.general,profile.number,INTEGER\r\n");
    	update.append("footer.general,document.date,STRING\r\n");
    	update.append("footer.general,document.time,STRING\r\n");
    	update.append("footer.general,document.systemnumber,STRING\r\n");
    	update.append("footer.general,document.docnumber,STRING\r\n");
    	update.append("footer.general,document.number,STRING\r\n");
    	update.append("footer.general,document.type,STRING");


    	bonsql = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
    	bonsql = 	bonsql + "VALUES ("+id+","+orgId+", 'Y', "+id+",'"+bonname+"','"+bonname+"','BON', "+ bongenerator +");\r\n";
    	boninsert.append(bonsql);
    	bonsql = "Update Sections set fields = \""+update.toString()+"\" where name = \"" +bonname +"\" AND organization_id = " +orgId +";\r\n";
    	bonupdate.append(bonsql);


    	// Bill sections start at id 30 and use document_type BILL. The billdocument.header fields
    	// come from getMetaDatametaDatenBill. The same update builder is reused for
    	// billpage.header, billpage.footer and billdocument.footer, so all four carry an identical
    	// field list.
    	id = 30;
    	// generator and name are new variables for the bill sections. sqlsg holds each insert,
    	// while bonsql is still used for each update.
    	String generator = "'amadeus.branch.documents.sectiongenerators.bill.BillDocumentHeaderGenerator'";
    	String name = "billdocument.header";
    	update = new StringBuilder(getMetaDatametaDatenBill());


    	String sqlsg = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
    	sqlsg = 	sqlsg + "VALUES ("+id+","+orgId+", 'Y', "+id+",'"+name+"','"+name+"','BILL',"+ generator +");\r\n";
    	boninsert.append(sqlsg);
    	bonsql = "Update Sections set fields = \""+update.toString()+"\" where name = \"" +name +"\" AND organization_id = " +orgId +";\r\n";
    	bonupdate.append(bonsql);

    	id = 31;
    	generator = "'amadeus.branch.documents.sectiongenerators.bill.BillPageHeaderGenerator'";
    	name = "billpage.header";

    	sqlsg = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
    	sqlsg = 	sqlsg + "VALUES ("+id+","+orgId+", 'Y', "+id+",'"+name+"','"+name+"','BILL',"+ generator +");\r\n";
    	boninsert.append(sqlsg);
    	bonsql = "Update Sections set fields = \""+update.toString()+"\" where name = \"" +name +"\" AND organization_id = " +orgId +";\r\n";
    	bonupdate.append(bonsql);
 
    	// bill.article, id 32, gets its own field list in billdetail rather than the shared header
    	// list.
    	generator = "'amadeus.branch.documents.sectiongenerators.bill.BillDetailBlockGenerator'";
    	name = "bill.article";
    	id = 32;
    	StringBuilder billdetail = new StringBuilder();
    	billdetail.append("bill.detail.articlenonsales,article.count,INTEGER\r\n");
    	billdetail.append("bill.detail.articlenonsales,addinfo,STRING\r\n");
		billdetail.append("bill.detail.articlenonsales,article.balance,FLOAT\r\n");
		billdetail.append("bill.detail.articlenonsales,article.name,STRING\r\n");
		billdetail.append("bill.detail.articlenonsales,article.balanceUnit,FLOAT\r\n");
		billdetail.append("bill.detail.articlenonsales,financetype.name,STRING\r\n");

		billdetail.append("bill.detail.cancellation,cancellation.reason,STRING\r\n");

    	

		billdetail.append("bill.detail.tender,pricelevel.number,INTEGER\r\n");
		billdetail.append("bill.detail.tender,pricelevel.name,STRING\r\n");
		billdetail.append("bill.detail.tender,sortorder.number,INTEGER\r\n");
		billdetail.append("bill.detail.tender,sortorder.name,STRING\r\n");
		billdetail.append("bill.detail.tender,level.number,INTEGER\r\n");
		billdetail.append("bill.detail.tender,article.number,INTEGER\r\n");
		billdetail.append("bill.detail.tender,article.count,INTEGER\r\n");
		billdetail.append("bill.detail.tender,article.balance,FLOAT\r\n");
		billdetail.append("bill.detail.tender,article.name,STRING\r\n");
		billdetail.append("bill.detail.tender,article.name1,STRING\r\n");
		billdetail.append("bill.detail.tender,article.name2,STRING\r\n");
		billdetail.append("bill.detail.tender,article.name3,STRING\r\n");
		billdetail.append("bill.detail.tender,article.name4,STRING\r\n");
		billdetail.append("bill.detail.tender,article.name5,STRING\r\n");
		billdetail.append("bill.detail.tender,article.instructions,STRING\r\n");
		billdetail.append("bill.detail.tender,addinfo,STRING\r\n");
		billdetail.append("bill.detail.tender,article.balanceUnit,FLOAT\r\n");
		billdetail.append("bill.detail.tender,vat.factor,FLOAT\r\n");
		billdetail.append("bill.detail.tender,vat.name,STRING\r\n");
		billdetail.append("bill.detail.tender,vat.label,STRING\r\n");
		

		billdetail.append("bill.detail.detail,pricelevel.number,INTEGER\r\n");
		billdetail.append("bill.detail.detail,pricelevel.name,STRING\r\n");
		billdetail.append("bill.detail.detail,sortorder.number,INTEGER\r\n");
		billdetail.append("bill.detail.detail,sortorder.name,STRING\r\n");
		billdetail.append("bill.detail.detail,level.number,INTEGER\r\n");
		billdetail.append("bill.detail.detail,article.number,INTEGER\r\n");
		billdetail.append("bill.detail.detail,article.count,INTEGER\r\n");
		billdetail.append("bill.detail.detail,article.balance,FLOAT\r\n");
		billdetail.append("bill.detail.detail,article.name,STRING\r\n");
		billdetail.append("bill.detail.detail,article.name1,STRING\r\n");
		billdetail.append("bill.detail.detail,article.name2,STRING\r\n");
		billdetail.append("bill.detail.detail,article.name3,STRING\r\n");
		billdetail.append("bill.detail.detail,article.name4,STRING\r\n");
		billdetail.append("bill.detail.detail,article.name5,STRING\r\n");
		billdetail.append("bill.detail.detail,article.instructions,STRING\r\n");
		billdetail.append("bill.detail.detail,addinfo,STRING\r\n");
		billdetail.append("bill.detail.detail,article.balanceUnit,FLOAT\r\n");
		billdetail.append("bill.detail.detail,vat.factor,FLOAT\r\n");
		billdetail.append("bill.detail.detail,vat.name,STRING\r\n");
		billdetail.append("bill.detail.detail,vat.label,STRING\r\n");
		
		// The page header and page footer keys each carry a single article.balance field. The last
		// entry has no trailing CR LF.
		billdetail.append("bill.detail.pageheader,article.balance,FLOAT\r\n");
		billdetail.append("bill.detail.pagefooter,article.balance,FLOAT");	

		 sqlsg = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
    	 sqlsg = 	sqlsg + "VALUES ("+id+","+orgId+", 'Y', "+id+",'"+name+"','"+name+"','BILL',"+ generator +");\r\n";
    	 boninsert.append(sqlsg);
    	 bonsql = "Update Sections set fields = \""+ billdetail.toString()+"\" where name = \"" +name +"\" AND organization_id = " +orgId +";\r\n";
    	 bonupdate.append(bonsql);


  		// bill.payment, id 33, lists payment fields and the extendedInfo balances, account and
  		// service provider.
  		StringBuilder insertpayment = new StringBuilder();
		insertpayment.append("bill.sum.payment,payment.name,STRING\r\n");
		insertpayment.append("bill.sum.payment,payment.balance,FLOAT\r\n");
		insertpayment.append("bill.sum.payment,addinfo,STRING\r\n");
		
		insertpayment.append("bill.extendedInfo,extendedInfo.balancepost,FLOAT\r\n");
		insertpayment.append("bill.extendedInfo,extendedInfo.balancepre,FLOAT\r\n");
		insertpayment.append("bill.extendedInfo,extendedInfo.account,STRING\r\n");
		insertpayment.append("bill.extendedInfo,extendedInfo.serviceprovidername,STRING\r\n");
		insertpayment.append("bill.extendedInfo,bill.extendedInfo.serviceprovidernumber,INTEGER");
		
		generator = "'amadeus.branch.documents.sectiongenerators.bill.BillPaymentSectionGenerator'";
		name = "bill.payment";
		id = 33;
		
		sqlsg = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
		sqlsg = 	sqlsg + "VALUES ("+id+","+orgId+", 'Y', "+id+",'"+name+"','"+name+"','BILL',"+ generator +");\r\n";
		boninsert.append(sqlsg);
		bonsql = "Update Sections set fields = \""+ insertpayment.toString()+"\" where name = \"" +name +"\" AND organization_id = " +orgId +";\r\n";
		bonupdate.append(bonsql);
		
		StringBuilder summarysection = new StringBuilder();
		summarysection.append("bill.summary,article.balance.sum,FLOAT\r\n");
		summarysection.append("bill.summary,currency,STRING");

		
		generator = "'amadeus.branch.documents.sectiongenerators.bill.BillSumBlockGenerator'";
		// From here on, name already includes its single quotes, as in 'bill.summary'. The insert
		// and the update therefore use it without adding quotes, unlike the earlier sections,
		// which write the quotes around it.
		name = "'bill.summary'";
		id = 34;
		
		sqlsg = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
		sqlsg = 	sqlsg + "VALUES ("+id+","+orgId+", 'Y', "+id+","+name+","+name+",'BILL',"+ generator +");\r\n";
		boninsert.append(sqlsg);
		bonsql = "Update Sections set fields = \""+ summarysection.toString()+"\" where name = " +name +" AND organization_id = " +orgId +";\r\n";
		bonupdate.append(bonsql);
		
		
		
		
		StringBuilder insertvat = new StringBuilder();
		insertvat.append("bill.sum.vat,vat.name,STRING\r\n");
		insertvat.append("bill.sum.vat,vat.netto,FLOAT\r\n");
		insertvat.append("bill.sum.vat,vat.balance,FLOAT\r\n");
		insertvat.append("bill.sum.vat,vat.brutto,FLOAT\r\n");
		insertvat.append("bill.sum.vat,vat.label,STRING\r\n");
		insertvat.append("bill.sum.vatheader,vat.header,STRING");
		

		
		// bill.vatblock, id 35, holds the VAT sum fields and one vat.header entry.
		generator = "'amadeus.branch.documents.sectiongenerators.bill.BillVatBlockGenerator'";
		id = 35;
		name = "'bill.vatblock'";
		sqlsg = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
		sqlsg = 	sqlsg + "VALUES ("+id+","+orgId+", 'Y', "+id+","+name+","+name+",'BILL',"+ generator +");\r\n";
		boninsert.append(sqlsg);
		bonsql = "Update Sections set fields = \""+ insertvat.toString()+"\" where name = " +name +" AND organization_id = " +orgId +";\r\n";
		bonupdate.append(bonsql);
		

    	id = 36;
    	generator = "'amadeus.branch.documents.sectiongenerators.bill.BillPageFooterGenerator'";
    	// billpage.footer, id 36, and billdocument.footer, id 37, both take their fields from the
    	// shared update builder.
    	name = "'billpage.footer'";

    	sqlsg = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
    	sqlsg = 	sqlsg + "VALUES ("+id+","+orgId+", 'Y', "+id+","+name+","+name+",'BILL',"+ generator +");\r\n";
    	boninsert.append(sqlsg);
    	bonsql = "Update Sections set fields = \""+ update.toString()+"\" where name = " +name +" AND organization_id = " +orgId +";\r\n";
    	bonupdate.append(bonsql);
    	
    	

    	id = 37;
    	generator = "'amadeus.branch.documents.sectiongenerators.bill.BillDocumentFooterGenerator'";
    	name = "'billdocument.footer'";

    	sqlsg = 	"INSERT INTO Sections(id,organization_id ,is_active,number,name,description,document_type,section_generator_name)";
    	sqlsg = 	sqlsg + "VALUES ("+id+","+orgId+", 'Y', "+id+","+name+","+name+",'BILL',"+ generator +");\r\n";
    	boninsert.append(sqlsg);
    	bonsql = "Update Sections set fields = \""+ update.toString()+"\" where name = " +name +" AND organization_id = " +orgId +";\r\n";
    	bonupdate.append(bonsql);
		
    	// The coupon section goes into script, not boninsert, and is inserted complete with its
    	// fields in one statement. The CR LF in the Java string splits those fields into two
    	// lines. Its id, 20, lies between the bon ids and the bill ids.
    	script.append("INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name) " +
        "VALUES ('20', '0'," + orgId + ", 'Y', '20', 'bill.coupon', NULL, NULL, 'bill.coupon,bill.coupon,INTEGER\r\n" + 
        "bill.coupon,balance.coupon,FLOAT', 'BILL', 'amadeus.branch.documents.sectiongenerators.bill.CouponGenerator');\r\n");
    	
    	
    	
    	

    	
    	// Report sections 200 to 206 each go into script as a single INSERT with their fields
    	// inline in single quotes, document_type REPORT and is_page_break_allowed 'N'.
    	StringBuilder sb = new StringBuilder();
    	sb.append("report.finance.datecriteria,date.from,STRING\r\n");
    	sb.append("report.finance.datecriteria,date.until,STRING\r\n");
    	sb.append("report.finance.waitercriteria,waiter.number,INTEGER\r\n");
    	sb.append("report.finance.waitercriteria,waiter.name,STRING\r\n");
    	sb.append("report.finance.waitercriteria,waiter.person.number,INTEGER\r\n");
    	sb.append("report.finance.waitercriteria,waiter.person.firstname,STRING\r\n");
    	sb.append("report.finance.waitercriteria,waiter.person.middlename,STRING\r\n");
    	sb.append("report.finance.waitercriteria,waiter.person.lastname,STRING\r\n");
    	
    	// The finance report groups its keys by kind (sales, sales net and gross, VAT, cash,
    	// non-cash, payment and captive supply), each with a category group and a type group.
    	sb.append("report.finance.financecategory.sales,financecategory.number,INTEGER\r\n");
    	sb.append("report.finance.financecategory.sales,financecategory.name,STRING\r\n");
    	sb.append("report.finance.financecategory.sales,financecategory.balance,FLOAT\r\n");
    	
    	sb.append("report.finance.financetype.sales,financetype.number,INTEGER\r\n");
    	sb.append("report.finance.financetype.sales,financetype.name,STRING\r\n");
    	sb.append("report.finance.financetype.sales,financetype.balance,FLOAT\r\n");
    	sb.append("report.finance.financetype.sales,financetype.count,INTEGER\r\n");
    	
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
    	sb.append("report.finance.financetype.cash,financetype.count,INTEGER\r\n");
    	
    	sb.append("report.finance.financecategory.noncash,financecategory.number,INTEGER\r\n");
    	sb.append("report.finance.financecategory.noncash,financecategory.name,STRING\r\n");
    	sb.append("report.finance.financecategory.noncash,financecategory.balance,FLOAT\r\n");
    	
    	sb.append("report.finance.financetype.noncash,financetype.number,INTEGER\r\n");
    	sb.append("report.finance.financetype.noncash,financetype.name,STRING\r\n");
    	sb.append("report.finance.financetype.noncash,financetype.balance,FLOAT\r\n");
    	sb.append("report.finance.financetype.noncash,financetype.count,INTEGER\r\n");
    	
    	sb.append("report.finance.financecategory.payment,financecategory.number,INTEGER\r\n");
    	sb.append("report.finance.financecategory.payment,financecategory.name,STRING\r\n");
    	sb.append("report.finance.financecategory.payment,financecategory.balance,FLOAT\r\n");
    	
    	sb.append("report.finance.financetype.payment,financetype.number,INTEGER\r\n");
    	sb.append("report.finance.financetype.payment,financetype.name,STRING\r\n");
    	sb.append("report.finance.financetype.payment,financetype.balance,FLOAT\r\n");
    	sb.append("report.finance.financetype.payment,financetype.count,INTEGER\r\n");
    	
    	sb.append("report.finance.financecategory.captive_supply,financecategory.number,INTEGER\r\n");
    	sb.append("report.finance.financecategory.captive_supply,financecategory.name,STRING\r\n");
    	sb.append("report.finance.financecategory.captive_supply,financecategory.balance,FLOAT\r\n");
    	
    	sb.append("report.finance.financetype.captive_supply,financetype.number,INTEGER\r\n");
    	sb.append("report.finance.financetype.captive_supply,financetype.name,STRING\r\n");
    	sb.append("report.finance.financetype.captive_supply,financetype.balance,FLOAT\r\n");
    	sb.append("report.finance.financetype.captive_supply,financetype.count,INTEGER\r\n");
    	
    	// For orgId 5, the row becomes id 200, version 0, organization 5, active, number 200,
    	// named report.finance, with this field text and the finance report generator class.
    	String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) " +
		        "VALUES (200, 0, " + orgId + ", 'Y', 200, 'report.finance', null, null, '" + sb.toString() + "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.finance.FinanceReportGenerator', 'N');\r\n";
    	
    	script.append(sql);

    	sb = new StringBuilder();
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

    	sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) " +
    	"VALUES (201, 0, " + orgId + ", 'Y', 201, 'report.opentable', null, null, '" + sb.toString() + "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.opentable.OpenTableReportGenerator', 'N');\r\n";
    	
    	script.append(sql);

    	// The waiter report lists its own criteria, waiter and time reporting keys first. It then
    	// repeats the finance report's keys and adds report.finance.total.
    	sb = new StringBuilder();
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
    	sb.append("report.finance.financetype.sales,financetype.count,INTEGER\r\n");
    	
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
    	sb.append("report.finance.financetype.cash,financetype.count,INTEGER\r\n");
    	
    	sb.append("report.finance.financecategory.noncash,financecategory.number,INTEGER\r\n");
    	sb.append("report.finance.financecategory.noncash,financecategory.name,STRING\r\n");
    	sb.append("report.finance.financecategory.noncash,financecategory.balance,FLOAT\r\n");
    	
    	sb.append("report.finance.financetype.noncash,financetype.number,INTEGER\r\n");
    	sb.append("report.finance.financetype.noncash,financetype.name,STRING\r\n");
    	sb.append("report.finance.financetype.noncash,financetype.balance,FLOAT\r\n");
    	sb.append("report.finance.financetype.noncash,financetype.count,INTEGER\r\n");
    	
    	sb.append("report.finance.financecategory.payment,financecategory.number,INTEGER\r\n");
    	sb.append("report.finance.financecategory.payment,financecategory.name,STRING\r\n");
    	sb.append("report.finance.financecategory.payment,financecategory.balance,FLOAT\r\n");
    	
    	sb.append("report.finance.financetype.payment,financetype.number,INTEGER\r\n");
    	sb.append("report.finance.financetype.payment,financetype.name,STRING\r\n");
    	sb.append("report.finance.financetype.payment,financetype.balance,FLOAT\r\n");
    	sb.append("report.finance.financetype.payment,financetype.count,INTEGER\r\n");
    	
    	sb.append("report.finance.financecategory.captive_supply,financecategory.number,INTEGER\r\n");
    	sb.append("report.finance.financecategory.captive_supply,financecategory.name,STRING\r\n");
    	sb.append("report.finance.financecategory.captive_supply,financecategory.balance,FLOAT\r\n");
    	
    	sb.append("report.finance.financetype.captive_supply,financetype.number,INTEGER\r\n");
    	sb.append("report.finance.financetype.captive_supply,financetype.name,STRING\r\n");
    	sb.append("report.finance.financetype.captive_supply,financetype.balance,FLOAT\r\n");
    	sb.append("report.finance.financetype.captive_supply,financetype.count,INTEGER\r\n");
   	
    	sb.append("report.finance.total,total.balance,FLOAT\r\n");


    	sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) " +
    	"VALUES (202, 0, " + orgId + ", 'Y', 202, 'report.waiter', null, null, '" + sb.toString() + "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.waiter.WaiterReportGenerator', 'N');\r\n";
    	
    	script.append(sql);
    	
    	
    	// The category report lists gross category and category balances and closes with a total.
    	sb = new StringBuilder();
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

    	sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) " +
    	"VALUES (203, 0, " + orgId + ", 'Y', 203, 'report.category', null, null, '" + sb.toString() + "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.category.CategoryReportGenerator', 'N');\r\n";

    	script.append(sql);

    	
    	// The site report covers site balances, top sellers by count and by balance, and their
    	// headers and total.
    	sb = new StringBuilder();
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

    	sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) " +
    	"VALUES (204, 0, " + orgId + ", 'Y', 204, 'report.site', null, null, '" + sb.toString() + "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.site.SiteReportGenerator', 'N');\r\n";

    	script.append(sql);

    	
    	
    	// The article report lists articles and tender lines with number, name, count and balance.
    	sb = new StringBuilder();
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

    	sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) " +
    	"VALUES (205, 0, " + orgId + ", 'Y', 205, 'report.article', null, null, '" + sb.toString() + "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.article.ArticleReportGenerator', 'N');\r\n";

    	script.append(sql);
    	
    	
    	// The journal report describes one journal line per booking through the journal.data keys,
    	// which cover time, table, article, amounts, finance, VAT, ordering, price level and both
    	// waiters.
    	sb = new StringBuilder();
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

    	sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) " +
    	"VALUES (206, 0, " + orgId + ", 'Y', 206, 'report.journal', null, null, '" + sb.toString() + "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.journal.JournalReportGenerator', 'N');\r\n";

    	script.append(sql);

    	
    	

    }


    // The application connection is closed here, still inside the BUSINESS block, because it is
    // opened only in that block.
    stmt.close();
    connection.close();
    }
   
    


    
    // The main script ends by switching foreign key checks back on; every statement above it ran
    // with them off.
    script.append("SET FOREIGN_KEY_CHECKS=1;");
    // The three buffers run in this order. bonupdate must follow boninsert, because its UPDATEs
    // find the section rows by name and organization and change nothing if those rows do not exist
    // yet.
    runner.runScript(new StringReader(script.toString()));
    
    
    // The main script has already turned checks back on, so the section inserts run with checks
    // on. For an organization that is not BUSINESS, boninsert holds only this SET statement and
    // bonupdate stays empty.
    boninsert.append("SET FOREIGN_KEY_CHECKS=1;");
    runner.runScript(new StringReader(boninsert.toString()));
    runner.runScript(new StringReader(bonupdate.toString()));
    
    
    // The log writer and its buffer are closed, and then the master connection.
    logWriter.close();
    out.close();
    masterConnection.close();
    
    
  }
  
  
  
  /**
   * Returns whatever PersistencyManagerV2 supplies as the master connection. The setup methods
   * call close on the connection they get here when they finish.
   */
  private static Connection getConnection() {
    return PersistencyManagerV2.getInstance().getMasterConnection();
  }
  
  /**
   * Connection to one organization's database, used only by initializeOrganization for its finance
   * and section checks and for the Sections delete.
   */
  private static Connection getConnection(String schemaName) {
    return PersistencyManagerV2.getInstance().getApplicationConnection(schemaName);
  }

  
  /**
   * Loads an SQL script from the classpath. Class.getResourceAsStream resolves a relative name
   * such as 'pos.sql' against the package of CreateDatabases, not of this class, so the files must
   * sit there. The bytes are decoded with the platform default charset, since the
   * InputStreamReader is given none. On any failure, including a missing resource, which makes the
   * reader constructor throw, the stack trace is printed and null is returned.
   */
  private static String readFile(String filename) {
    
    
    try {
      
      BufferedReader in = new BufferedReader(
	new InputStreamReader(
	  CreateDatabases.class.getResourceAsStream(filename))
      );
      
      char[] cbuf;
      int count;
      StringBuffer content = new StringBuffer();
      // Reads until read returns -1 and appends only the count chars actually filled, so a short
      // last block adds no stale characters. For example, a 1500-char file is read in blocks of
      // 1024 and 476.
      for (cbuf = new char[BLOCKSIZE]; (count = in.read(cbuf))!=-1; cbuf = new char[BLOCKSIZE])
	content.append(cbuf, 0, count);
      
      // The reader is closed once the whole text is in the buffer, before the content is returned.
      in.close();
      
      return content.toString();
      
    } catch (Exception exc) {
      exc.printStackTrace();
      return null;
    }
    
  }
  
  
}
