/*
 * Upgrades a MySQL schema and its data in small steps, each guarded by its own check so a repeated
 * run skips work that is already done. doUpdateAmadeus runs the steps on shared lookup tables,
 * terminal types and peripheral equipment types, and takes no organization. doUpdate runs the
 * remaining steps in a fixed order for one organization, and most of its data changes are limited
 * to that organization's id. Each step that queries the database opens its own Statement, closes
 * it and the last ResultSet in finally blocks, and catches SQLException, so a failure ends only
 * that step and the next one still runs. The class keeps no state besides its single instance.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reached only through getInstance, because the constructor is private; the two protected hooks
 * are the work this routine contributes to the base class.
 */
public class DeltaRoutine010302 extends AbstractDeltaRoutine implements DeltaRoutine {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one object.
     */
    private static DeltaRoutine instance = new DeltaRoutine010302();

    private DeltaRoutine010302() {}

    public static DeltaRoutine getInstance() {
        return instance;
    }

    @Override
    public String getVersion() {
        // Fixed dotted version label for this routine; it is the only value the class exposes
        // besides the update hooks.
        return "01.03.02";
    }

    @Override
    protected void doUpdateAmadeus(Connection connection) {
        // sg20150806 has to run before sg20150806_2. After it renames 'OrdermanSol' to
        // 'OrdermanSol/Leo', sg20150806_2 can find the target type. With the order swapped, a
        // first run would find no target, move no terminals, and still delete the 'OrdermanLeo'
        // row.
        sg20150806(connection);
        sg20150806_2(connection);
        max20150818(connection);
        sg20150827(connection);
    }

    @Override
    protected void doUpdate(Organization organization, Connection connection) {
        // Order matters here. sg20150720 adds VouchersLocal columns before sg20150723 creates a
        // table whose key references VouchersLocal. max20150812 creates and fills the created
        // column before sg20150901 looks at whether it is nullable. sg20150806_3 can move
        // terminals only while the 'OrdermanLeo' row still exists; sg20150806_2, which runs
        // first and deletes it, moves them in every organization database before.
        max20150720(organization, connection);
        max20150721(organization, connection);
        max20150723(organization, connection);
        max20150728(organization, connection);
        sg20150720(organization, connection);
        sg20150721(organization, connection);
        sg20150723(organization, connection);
        sg20150806_3(organization, connection);
        max20150804(organization, connection);
        max20150812(organization, connection);
        max20150812_2(organization, connection);
        sg20150826(organization, connection);
        sg20150901(organization, connection);
        sg20150903(organization, connection);
        sg20150916(organization, connection);
        sg20151015(organization, connection);
    }

    /**
     * Calls bonDetailSectionUpdate when this organization has no 'bon.detail' section, or when the
     * section's fields do not contain 'bon.detail.tender,course.number'. Otherwise it does
     * nothing, so a second run makes no call.
     */
    private void sg20151015(Organization organization, Connection connection) {

        Statement statement = null;
        try {
            statement = connection.createStatement();
            Integer id = null;
            ResultSet result = null;
            //check if section bon.detail exists
            try {
                // First query only tests whether the section exists for this organization; the id
                // it returns is not read.
                String xy ="SELECT id FROM Sections WHERE name='bon.detail' AND organization_id=" + organization.getId()+";";
                result = statement.executeQuery(xy);
                if(result.first()) {
                    // Running a new query on the same Statement closes the previous ResultSet, so
                    // the finally block only has to close this last one.
                    result = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.detail' AND (fields LIKE '%bon.detail.tender,course.number%') AND organization_id=" + organization.getId() + ";");
                    // No row here means the section exists but lacks the marker text. Both this
                    // branch and the else branch make the same call; only the condition differs.
                    if(!result.first()) {
                        //update section
                        SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
                    }
                } else {
                    //insert section ...
                    SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
                }

            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
            // Any SQLException, including one thrown while closing the result, ends the step
            // quietly.
            return;
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }

    }

    /**
     * Creates the JuristicPersons_NaturalPersons link table with its keys on the first run. It
     * then makes sure sourcenumber exists in both person tables and companyname exists in
     * JuristicPersons, and sets the sourcenumber default to 0.
     */
    private void sg20150916(Organization organization, Connection connection) {
        //create JuristicPersons_NaturalPersons table
        if(!tableExists(connection, "JuristicPersons_NaturalPersons")) {
            // The primary key spans both person ids and both organization ids, so the same pair of
            // persons can be linked only once per pair of organizations.
            String create = "CREATE TABLE JuristicPersons_NaturalPersons( " +
                    "juristicperson_id INTEGER NOT NULL," +
                    "\torganization1_id INTEGER NOT NULL," +
                    "\tnatperson_id INTEGER NOT NULL," +
                    "\torganization2_id INTEGER NOT NULL," +
                    "\tPRIMARY KEY (juristicperson_id, natperson_id, organization1_id, organization2_id))" +
                    "Engine=InnoDB;";

            // The four constraints below are added only in the run that creates the table; when
            // the table already exists, this whole block is skipped.
            executeSql(connection, create);

            String stringkey = "ALTER TABLE JuristicPersons_NaturalPersons ADD CONSTRAINT FK_JuristicPersons_NaturalPersons_Organizations_1" +
                    "\tFOREIGN KEY (organization1_id) REFERENCES Organizations (id)" +
                    "\tON DELETE CASCADE;";
            executeSql(connection, stringkey);
            stringkey = "ALTER TABLE JuristicPersons_NaturalPersons ADD CONSTRAINT FK_JuristicPersons_NaturalPersons_Organizations_2" +
                    "\tFOREIGN KEY (organization2_id) REFERENCES Organizations (id)" +
                    "\tON DELETE CASCADE;";
            executeSql(connection, stringkey);
            // organization2_id pairs with the juristic person and organization1_id with the
            // natural person, matching the composite (organization_id, id) keys of the two person
            // tables. With ON DELETE CASCADE, deleting either person removes the link rows.
            stringkey = "ALTER TABLE JuristicPersons_NaturalPersons ADD CONSTRAINT FK_JuristicPersons_NaturalPersons_JuristicPerson " +
                    "FOREIGN KEY (organization2_id, juristicperson_id) REFERENCES JuristicPersons (organization_id, id) ON DELETE CASCADE;";
            executeSql(connection, stringkey);
            stringkey = "ALTER TABLE JuristicPersons_NaturalPersons ADD CONSTRAINT FK_JuristicPersons_NaturalPersons_NaturalPersons " +
                    "FOREIGN KEY (organization1_id, natperson_id) REFERENCES NaturalPersons (organization_id, id) ON DELETE CASCADE;";
            executeSql(connection, stringkey);
        }

        //check for sourcenumber in JuristicPersons and NaturalPersons table
        if (!columnExists(connection, "JuristicPersons", "sourcenumber")) {
            // Existing rows get 0, the column default, so sourcenumber starts at 0 rather than
            // NULL for rows that were there before.
            executeSql(connection,
                    "ALTER TABLE JuristicPersons ADD COLUMN sourcenumber INT NULL DEFAULT 0;");
        }
        if (!columnExists(connection, "NaturalPersons", "sourcenumber")) {
            executeSql(connection,
                    "ALTER TABLE NaturalPersons ADD COLUMN sourcenumber INT NULL DEFAULT 0;");
        }

        //check column companyname
        if(!columnExists(connection, "JuristicPersons", "companyname")) {
            //if not create it
            executeSql(connection, "ALTER TABLE JuristicPersons ADD COLUMN companyname VARCHAR(128) NOT NULL;");
        }

        //check if neded to changed the default of the sourcenumber
        if(!"0".equals(getColumnDefaultValue(connection, "NaturalPersons", "sourcenumber"))) {
            // Only the NaturalPersons default is checked, but both tables are altered together. If
            // NaturalPersons already reports '0', JuristicPersons is left as it is.
            executeSql(connection, "ALTER TABLE NaturalPersons MODIFY COLUMN sourcenumber INTEGER DEFAULT 0;" );
            executeSql(connection, "ALTER TABLE JuristicPersons MODIFY COLUMN sourcenumber INTEGER DEFAULT 0;");
        }
    }

    /**
     * Inserts the master data parameter 'Send Mail' with value 'true' for this organization when
     * it is missing. The table name is qualified with the amadeus schema, so the lookup and the
     * insert both target that schema, whatever the connection's default is.
     */
    private void sg20150903(Organization organization, Connection connection) {
        String sql;
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;

            try {
                //check if master data parameter 'Send Mail' exists
                result = statement.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='Send Mail' AND organization_id=" + organization.getId() + ";");
                if (!result.first()) {
                    //create the parameter ...
                    sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, " +
                            "name, description, image, value) VALUES(51, 0," + organization.getId() + " , 'Y', 111, 'Send Mail', NULL, NULL, 'true');";
                    executeSql(connection, sql);
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            //do nothing!!!
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
        }

    }

    /**
     * Acts only while created is still nullable. Each voucher whose created is NULL gets the time
     * of its earliest transaction. Vouchers with no transaction get the current time. Only once
     * no NULL row remains in any organization is the column made NOT NULL, because the ALTER
     * cannot apply NOT NULL while NULL rows remain.
     */
    private void sg20150901(Organization organization, Connection connection) {
        // Returns without doing anything once the column is NOT NULL. That is the case after
        // max20150812 has added it, or after an earlier run of this method has finished.
        if(columnIsNullable(connection, "Voucherslocal", "created")) {
            //change created to created = 'datetime' and NOT NULL
            String sql = "SELECT voucherslocal.id, MIN(vouchertransactions.bookdatetime) " +
                    "FROM vouchertransactions vouchertransactions INNER JOIN voucherslocal voucherslocal  " +
                    "ON  " +
                    "(vouchertransactions.voucher_id = voucherslocal.id) AND (vouchertransactions.organization_id = voucherslocal.organization_id) " +
                    "WHERE (voucherslocal.created is NULL AND voucherslocal.organization_id = " + organization.getId() + ") " +
                    "GROUP BY voucherslocal.id;";
            boolean noNullLeft = false;
            Statement statement = null;
            try {
                statement = connection.createStatement();
                ResultSet result = null;
                // Parsing and re-formatting normalizes the string that getString returns: parse
                // stops at the end of the pattern and format writes only the pattern, so trailing
                // text such as '.0' after the seconds is dropped.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    result = statement.executeQuery(sql);
                    while (result.next()) {
                        int id = result.getInt(1);
                        String date = result.getString(2);
                        //to date format

                        date = sdf.format(sdf.parse(date));
                        String updateSql = "UPDATE voucherslocal SET voucherslocal.created = '" + date + "' " +
                                "WHERE voucherslocal.id = " + id + " AND voucherslocal.organization_id = " + organization.getId() + ";";
                        executeSql(connection, updateSql);
                    }
                    //set all not updated null created to new Date();
                    String sqlnull = "Update VouchersLocal set created = '" + sdf.format(new Date()) + "' where created is NULL and organization_id = " + organization.getId() + ";";
                    executeSql(connection, sqlnull);
                    // This check has no organization filter, so any NULL row in another
                    // organization leaves noNullLeft false.
                    result = statement.executeQuery("SELECT id FROM VouchersLocal WHERE created is NULL LIMIT 1;");
                    noNullLeft = !result.first();

                } catch (ParseException e) {
                    e.printStackTrace();
                } finally {
                    if (result != null) {
                        result.close();
                    }
                }
            } catch (SQLException e) {
                //do nothing !!!!
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                    }
                }
            }
            //make created not null
            if (noNullLeft) {
                // CHANGE with the same old and new name redefines the column in place. From now on
                // inserts without a value get the current timestamp.
                executeSql(connection, "Alter Table Voucherslocal  CHANGE  created  created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP;");
            }
        }
    }

    /**
     * Adds peripheral equipment type 21 ('BOOK', a server-side software interface) to the shared
     * table when no row with that id exists. It is not tied to any organization.
     */
    private void sg20150827(Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            //check if ecxists in PeripheralEquipmentTYpes
            try {
                result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=21;");
                if (!result.first()) {
                    //insert into PeripheralEquipmentTYpes
                    executeSql(connection, "INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (21, 21, 'BOOK', 'SOFTWARE_INTERFACE', 'SERVER', 'BOOK');\r\n");
                }
            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
            //do nothing
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {}
            }
        }


    }

    private void sg20150826(Organization organization, Connection connection) {

        //replace the interim bill header format with the variant whose Zwischenrechnung flag is off
        String search = "nl\\r\\ntext,Zwischenrechnung,left,center,,*,y,n,n,y,4\\r\\nnl\\r\\nnl\\r\\ntext,Datum:,left,left,,16,n,n,n,n,0\\r\\nfield,document.date,left,left,,n,10,n,n,n,n,0\\r\\ntext,,left,left,,1,y,n,n,n,0\\r\\nfield,document.time,left,left,,n,*,n,n,n,n,0\\r\\nnl\\r\\nnl";
        // Identical to search except the last flag before the final number on the Zwischenrechnung
        // line, which changes from y to n. A replaced value therefore no longer matches search,
        // and a second run finds nothing to change.
        String replace="nl\\r\\ntext,Zwischenrechnung,left,center,,*,y,n,n,n,4\\r\\nnl\\r\\nnl\\r\\ntext,Datum:,left,left,,16,n,n,n,n,0\\r\\nfield,document.date,left,left,,n,10,n,n,n,n,0\\r\\ntext,,left,left,,1,y,n,n,n,0\\r\\nfield,document.time,left,left,,n,*,n,n,n,n,0\\r\\nnl\\r\\nnl";

        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
                String searchstring = "SELECT id FROM Formats WHERE formats LIKE  '%" + search + "%'" +
                        "AND organization_id = " + organization.getId() + ";";
                result = statement.executeQuery(searchstring);
                // Only the first matching row is changed. Only the matched block inside its
                // formats value is replaced, the rest is kept.
                if(result.next()) {
                    //found entry in Formats
                    int id = result.getInt(1);
                    //update formats
                    String update = "UPDATE Formats SET formats = REPLACE(formats, '" + search + "', '" + replace + "') WHERE organization_id = " + organization.getId() + " AND id =" + id + ";";
                    executeSql(connection, update);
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
                } catch (SQLException e) {}
            }
        }


    }

    /**
     * Adds peripheral equipment type 20 ('KOST', a software interface in the OTHER category) to
     * the shared table when no row with that id exists. It follows the same check-then-insert
     * pattern as sg20150827.
     */
    private void max20150818(Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            //check if ecxists in PeripheralEquipmentTYpes
            try {
                result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=20;");
                if (!result.first()) {
                    //insert into PeripheralEquipmentTYpes
                    executeSql(connection, "INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (20, 20, 'KOST', 'SOFTWARE_INTERFACE', 'OTHER', 'KOST');\r\n");
                }
            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
            //do nothing
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }

    }

    /**
     * Adds the is0Price flag to Documents. Existing documents read 'N' through the default.
     */
    private void max20150804(Organization organization, Connection connection) {
        if(!columnExists(connection, "Documents", "is0Price")) {
            executeSql(connection, "ALTER TABLE Documents ADD COLUMN is0Price CHAR(1) DEFAULT 'N';");
        }
    }

    /**
     * Adds created as NOT NULL with CURRENT_TIMESTAMP as default, so existing rows get the column
     * default. It then backfills each voucher that has transactions with its earliest booking
     * time.
     */
    private void max20150812(Organization organization, Connection connection) {

        if(!columnExists(connection, "Voucherslocal", "created")) {
            executeSql(connection, "ALTER TABLE Voucherslocal ADD COLUMN created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP;");
            //set created to min vouchertransaction date;
            String sql  = "SELECT voucherslocal.id, MIN(vouchertransactions.bookdatetime), voucherslocal.organization_id " +
                    "FROM vouchertransactions vouchertransactions INNER JOIN voucherslocal voucherslocal " +
                    " ON " +
                    " (vouchertransactions.voucher_id = voucherslocal.id) AND (vouchertransactions.organization_id = voucherslocal.organization_id) " +
                    "GROUP BY voucherslocal.organization_id, voucherslocal.id;";
            Statement statement = null;
           try {
                statement = connection.createStatement();
                ResultSet result = null;
               SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
               try {
                   result = statement.executeQuery(sql);
                   while(result.next()) {
                       int id = result.getInt(1);
                       String date = result.getString(2);
                       //to date format

                       date = sdf.format(sdf.parse(date));
                       String updateSql = "UPDATE voucherslocal SET voucherslocal.created = '" + date + "' " +
                                "WHERE voucherslocal.id = " + id +" AND voucherslocal.organization_id = " + result.getInt(3) + ";";
                       executeSql(connection, updateSql);
                   }
               } catch (ParseException e) {
                   e.printStackTrace();
               } finally {
                   if (result != null) { result.close(); }
               }
           } catch (SQLException e) {
               //do nothing !!!!
           } finally {
               if (statement != null) {
                   try { statement.close(); } catch (SQLException e) {}
               }
           }
        }
    }

    /**
     * Adds an optional validUntil to vouchers. Existing rows get NULL, since the column has no
     * default.
     */
    private void max20150812_2(Organization organization, Connection connection) {
        if(!columnExists(connection, "Voucherslocal", "validUntil")) {
            executeSql(connection, "ALTER TABLE Voucherslocal ADD COLUMN validUntil DATETIME NULL;");
        }
    }

    /**
     * Deletes the 'OrdermanLeo' terminal type, but only the first row with that name. The
     * terminals of every organization database are moved to 'OrdermanSol/Leo' first, as this runs
     * before sg20150806_3, which then finds no source type and moves nothing.
     */
    private void sg20150806_2(Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            //remove the obsolete OrdermanLeo terminal type
            try {
                // When several rows carry this name, first() takes only the first one's id; the
                // other rows are neither moved nor deleted.
                result = statement.executeQuery("SELECT id from TerminalTypes  WHERE name = 'OrdermanLeo';;\r\n");
                if (result.first()) {
                    int id = result.getInt(1);
                    result = statement.executeQuery("SELECT id from TerminalTypes  WHERE name = 'OrdermanSol/Leo';");
                    if (result.first()) {
                        int idsol = result.getInt(1);
                        // the terminals live in the organization databases, so they are moved there
                        result = statement.executeQuery("SELECT DISTINCT pu_name FROM Organizations WHERE id <> 1 AND pu_name IS NOT NULL AND TRIM(pu_name) <> '' AND pu_name <> 'amadeus';");
                        // The names are all read into a list before any update runs, and the loop
                        // below works only from the list.
                        List<String> puNames = new ArrayList<String>();
                        while (result.next()) {
                            puNames.add(result.getString(1));
                        }
                        for (String puName : puNames) {
                            // A schema name cannot be a bound parameter, so it is put into the SQL
                            // text inside backticks; only the two type ids are bound. If one
                            // update throws, the outer catch ends the step, so later schemas are
                            // not moved and the delete below is skipped.
                            try (PreparedStatement move = connection.prepareStatement("Update `" + puName + "`.Terminals set terminaltype_id = ? WHERE terminaltype_id = ?")) {
                                move.setInt(1, idsol);
                                move.setInt(2, id);
                                move.executeUpdate();
                            }
                        }
                    }
                    // Runs whenever 'OrdermanLeo' was found, whether or not a target type existed
                    // and the terminals were moved.
                    executeSql(connection, "Delete from TerminalTypes WHERE id = " + id+ ";");
                }
            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
            //do nothing
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }

    }

    /**
     * Renames the first 'OrdermanSol' terminal type to 'OrdermanSol/Leo'. On a later run that name
     * no longer exists, so the step does nothing.
     */
    private void sg20150806(Connection connection) {

        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            //rename terminal type OrdermanSol
            try {
                result = statement.executeQuery("SELECT id FROM TerminalTypes WHERE name = 'OrdermanSol';");
                if (result.first()) {
                    int id = result.getInt(1);
                    //update the name
                    executeSql(connection, "Update TerminalTypes set name= 'OrdermanSol/Leo' WHERE id=" + id + ";");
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
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Moves this organization's terminals from the 'OrdermanLeo' type to 'OrdermanSol/Leo' in the
     * Terminals table of the connection's default schema. Both type ids are read from the amadeus
     * schema.
     */
    private void sg20150806_3(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            //move terminals from OrdermanLeo to OrdermanSol/Leo
            Integer idleo = null;
            Integer idleoSOl = null;
            try {
                result = statement.executeQuery("SELECT id from amadeus.TerminalTypes  WHERE name = 'OrdermanLeo';;\r\n");
                if(result.first()) {
                    idleo = result.getInt(1);
                }
                // Reusing the Statement closes the first ResultSet; idleo has already been copied
                // out of it.
                result = statement.executeQuery("SELECT id from amadeus.TerminalTypes  WHERE name = 'OrdermanSol/Leo';;\r\n");
                if (result.first()) {
                    idleoSOl = result.getInt(1);
                }
                // Both ids must be found. If either type is missing, no terminal is changed.
                if(idleo!=null && idleoSOl!=null) {
                    executeSql(connection, "Update Terminals set terminaltype_id = " + idleoSOl + " WHERE terminaltype_id = " + idleo + " AND organization_id = " + organization.getId() + " ;");
                }

            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
            //do nothing
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }
    }

    /**
     * Creates the Vouchers_SalesArticles link table on the first run, with a composite key and
     * cascading foreign keys to Organizations, SalesArticles and VouchersLocal. The constraints
     * are added only in the run that creates the table.
     */
    private void sg20150723(Organization organization, Connection connection) {
        if(!tableExists(connection, "Vouchers_SalesArticles")) {
            String create = "CREATE TABLE Vouchers_SalesArticles( " +
                    "vouchers_id INTEGER NOT NULL," +
                    "\torganization1_id INTEGER NOT NULL," +
                    "\tsalesarticles_id INTEGER NOT NULL," +
                    "\torganization2_id INTEGER NOT NULL," +
                    "\tPRIMARY KEY (vouchers_id, salesarticles_id, organization1_id, organization2_id))" +
                    "Engine=InnoDB;";

            executeSql(connection, create);

            String stringkey = "ALTER TABLE Vouchers_SalesArticles ADD CONSTRAINT FK_Vouchers_SalesArticles_Organizations_1" +
                    "\tFOREIGN KEY (organization1_id) REFERENCES Organizations (id)" +
                    "\tON DELETE CASCADE;";
            executeSql(connection, stringkey);
            stringkey = "ALTER TABLE Vouchers_SalesArticles ADD CONSTRAINT FK_Vouchers_SalesArticles_Organizations_2" +
                    "\tFOREIGN KEY (organization2_id) REFERENCES Organizations (id)" +
                    "\tON DELETE CASCADE;";
            executeSql(connection, stringkey);
            stringkey = "ALTER TABLE Vouchers_SalesArticles ADD CONSTRAINT FK_Vouchers_SalesArticles_SalesArticles " +
                    "FOREIGN KEY (organization2_id, salesarticles_id) REFERENCES SalesArticles (organization_id, id) ON DELETE CASCADE;";
            executeSql(connection, stringkey);
            stringkey = "ALTER TABLE Vouchers_SalesArticles ADD CONSTRAINT FK_Vouchers_SalesArticles_Vouchers " +
                    "FOREIGN KEY (organization1_id, vouchers_id) REFERENCES VouchersLocal (organization_id, id) ON DELETE CASCADE;";
            executeSql(connection, stringkey);
        }
    }

    /**
     * Gives each VOUCHERLOCAL provider of this organization default params when its params are
     * NULL or empty. Providers that already have params are left alone, so a rerun changes
     * nothing.
     */
    private void sg20150721(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            String mysql="";
            try {
                //check if params is null if so set the params starting with precode LOC
                mysql = "SELECT params, id FROM  FinancialServiceProviders WHERE type = 'VOUCHERLOCAL' AND organization_id = " + organization.getId() + " ;";
                result = statement.executeQuery(mysql);
                while (result.next()) {
                    int id = result.getInt(2);
                    String tmp = result.getString(1);

                    String demo1 = "countdigit";
                    String demo2 = "negative_allowed";
                    String demo3 = "precode";
                    String demo4 = "only_numbers";

                    // The Java \\n puts a backslash-n into the SQL, which MySQL stores as a line
                    // break. A provider therefore ends up with four key=value lines:
                    // countdigit=16, negative_allowed=false, precode=LOC, only_numbers=false.
                    String defvalue  = demo1+"=16\\n"+demo2+"=false\\n"+demo3+"=LOC\\n"+demo4+"=false";

                    if(tmp==null || "".equals(tmp)) {

                        mysql = "Update FinancialServiceProviders set params = '"+defvalue+"' where id = " + id + " AND organization_id = " + organization.getId() + ";";
                        executeSql(connection, mysql);

                    }

                }
            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }



    }

    private void sg20150720(Organization organization, Connection connection) {
        // Each of the three columns is NOT NULL with a default, so existing vouchers get 0,
        // 'VALUE' and 0 without a separate UPDATE.
        if (!columnExists(connection, "VouchersLocal", "negative_amount")) {
            //set 0 for all vouchers
            executeSql(connection,
                    "ALTER TABLE  VouchersLocal ADD COLUMN negative_amount BIGINT(20) NOT NULL DEFAULT 0;");
        }
        if (!columnExists(connection, "VouchersLocal", "type")) {
            executeSql(connection,
                    "ALTER TABLE  VouchersLocal ADD COLUMN type VARCHAR(32) NOT NULL DEFAULT 'VALUE';");
        }
        if (!columnExists(connection, "VouchersLocal", "start_amount")) {
            executeSql(connection,
                    "ALTER TABLE  VouchersLocal ADD COLUMN start_amount BIGINT(20) NOT NULL DEFAULT 0;");
        }

        // The new provider column is NOT NULL. When this organization has a VOUCHERLOCAL provider,
        // its id becomes the column default, so this organization's existing vouchers point to it.
        // When there is no provider, the column is added without a default. Vouchers of other
        // organizations are then set to their own organization's provider.
        if (!columnExists(connection, "VouchersLocal", "financialserviceprovider_id")) {
            //the provider id found becomes the column default
            Integer fspid = getFserviceProviderId(organization, connection);
            if(fspid==null) {
                //check if vouchers table is empty;
                if(isVouchersEmpty(organization, connection)) {
                    executeSql(connection,
                            "ALTER TABLE  VouchersLocal ADD COLUMN financialserviceprovider_id INT(11) NOT NULL;");
                } else {
                    //must not be null value but we have no value to add so i delete all vouchers
                    executeSql(connection, "DELETE FROM  VouchersLocal WHERE organization_id = " + organization.getId() + ";");

                    executeSql(connection,
                            "ALTER TABLE  VouchersLocal ADD COLUMN financialserviceprovider_id INT(11) NOT NULL;");
                }

            } else {
                executeSql(connection,
                        "ALTER TABLE  VouchersLocal ADD COLUMN financialserviceprovider_id INT(11) NOT NULL DEFAULT "+ fspid + ";");
            }
            //vouchers of other organizations get their own organization's provider
            executeSql(connection, "UPDATE VouchersLocal v SET v.financialserviceprovider_id = " +
                    "(SELECT MAX(f.id) FROM FinancialServiceProviders f WHERE f.type = 'VOUCHERLOCAL' AND f.organization_id = v.organization_id) " +
                    "WHERE v.organization_id <> " + organization.getId() + " AND EXISTS " +
                    "(SELECT f.id FROM FinancialServiceProviders f WHERE f.type = 'VOUCHERLOCAL' AND f.organization_id = v.organization_id);");
            //add the foreign key constraint
            String foreignkeysql1 = "ALTER TABLE VouchersLocal ADD CONSTRAINT FK_VouchersLocal_Financialserviceproviders " +
                    "\tFOREIGN KEY (financialserviceprovider_id,organization_id) REFERENCES Financialserviceproviders (id, organization_id)" +
                    "\tON DELETE CASCADE;";
            // The key requires every voucher's (provider, organization) pair to exist in
            // Financialserviceproviders. It is added after the UPDATE above, so by then other
            // organizations' vouchers point at their own provider.
            executeSql(connection, foreignkeysql1);


        }
    }

    /**
     * Reports whether this organization has no rows in Voucherslocal. For example, a count of 3
     * returns false and a count of 0 returns true. An SQLException, or a missing result row, also
     * ends at true.
     */
    private boolean isVouchersEmpty(Organization organization, Connection connection) {
        Statement statement = null;
        Integer id = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
                String mysql = "SELECT  COUNT(id) FROM  Voucherslocal WHERE  organization_id = " + organization.getId() + " ;";
                result = statement.executeQuery(mysql);
                if (result.next()) {
                    id = result.getInt(1);
                    if(id > 0) {
                        return false;
                    }
                    return true;
                }

            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }
        return true;
    }

    /**
     * Returns the id of a VOUCHERLOCAL provider of this organization. The loop keeps overwriting
     * id, so the last row read wins. Null means no such provider was found or the query failed.
     */
    private Integer getFserviceProviderId(Organization organization, Connection connection) {
        Statement statement = null;
        Integer id = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
                String mysql = "SELECT  id FROM  FinancialServiceProviders WHERE type = 'VOUCHERLOCAL' AND organization_id = " + organization.getId() + " ;";
                result = statement.executeQuery(mysql);
                while (result.next()) {
                    id = result.getInt(1);
                }
            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }
        return id;
    }

   /**
    * Adds the diftenderadd flag to Documents. Existing documents read 'N' through the default.
    */
   private void max20150723(Organization organization, Connection connection) {
        if(!columnExists(connection, "Documents", "diftenderadd")) {
            executeSql(connection, "ALTER TABLE Documents ADD COLUMN diftenderadd CHAR(1) DEFAULT 'N';");
        }
    }

    /**
     * Adds the cumTenderInBill flag to Documents. Existing documents read 'N' through the default.
     */
    private void max20150728(Organization organization, Connection connection) {
        if(!columnExists(connection, "Documents", "cumTenderInBill")) {
            executeSql(connection, "ALTER TABLE Documents ADD COLUMN cumTenderInBill CHAR(1) DEFAULT 'N';");
        }
    }

    /**
     * Calls bonDetailSectionUpdate when this organization's 'bon.detail' section is missing, or
     * when its fields do not contain 'bon.detail.rabatt'. It uses the same check as sg20151015
     * with a different marker.
     */
    private void max20150720(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            Integer id = null;
            ResultSet result = null;
            //check if rabatt field exists in bon.detail section
            try {
                String xy ="SELECT id FROM Sections WHERE name='bon.detail' AND organization_id=" + organization.getId()+";";
                result = statement.executeQuery(xy);
                if(result.first()) {
                    // The percent signs make this a substring test on the whole fields value, so
                    // the marker counts anywhere in the list.
                    result = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.detail' AND (fields LIKE '%bon.detail.rabatt%') AND organization_id=" + organization.getId() + ";");
                    if(!result.first()) {
                        //update section
                        SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
                    }
                } else {
                    //insert section ...
                    SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
                }

            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }

    }

    /**
     * Calls bonDetailSectionUpdate when this organization's 'bon.detail' section is missing, or
     * when its fields lack 'bon.detail.cancellationrabatt'. Once the marker is present, later runs
     * make no call.
     */
    private void max20150721(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            Integer id = null;
            ResultSet result = null;
            //check if section bon.detail exists
            try {
                String xy ="SELECT id FROM Sections WHERE name='bon.detail' AND organization_id=" + organization.getId()+";";
                result = statement.executeQuery(xy);
                if(result.first()) {
                    // The second query runs on the same Statement, which closes the first
                    // ResultSet; only this one is left for the finally block to close.
                    result = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.detail' AND (fields LIKE '%bon.detail.cancellationrabatt%') AND organization_id=" + organization.getId() + ";");
                    if(!result.first()) {
                        //update section
                        SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
                    }
                } else {
                    //insert section ...
                    SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
                }

            } finally {
                if (result != null) { result.close(); }
            }
        } catch (SQLException e) {
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }
    }


}
