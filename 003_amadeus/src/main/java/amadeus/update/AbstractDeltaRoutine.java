/*
 * Base for database update routines. executeAmadeusUpdate runs the subclass's doUpdateAmadeus on
 * an administrative connection to the shared "amadeus" database. executeUpdate loads the
 * organizations through the master session and updates each one that has its own persistence unit:
 * the subclass's doUpdate runs on that organization's session connection, and then read grants for
 * the "external" account are ensured on the shared database and on the organization's own
 * database. Errors are logged per call rather than thrown, so one failing organization does not
 * stop the rest. The protected helpers read JDBC metadata, so doUpdate implementations can test
 * for tables, columns, indexes and keys before changing a schema, and they run SQL scripts inside
 * a transaction.
 */
package amadeus.update;

import amadeus.common.AmadeusApplicationContext;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.persistency.PersistencySessionV2;
import amadeus.testcase.SqlScriptRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDeltaRoutine implements DeltaRoutine {

    /**
     * Loads all Organization entities with an HQL query on the master session and closes that
     * session in every case; a failure of the query propagates to the caller.
     */
    private Organization[] getOrganizations() {
        PersistencySessionV2 session = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        List<Organization> organizations = new ArrayList<Organization>();

        try {
            session = ApplicationController.getInstance().getMasterPersistencySession();

            organizations = session.createQuery("FROM Organization").list();
        }
        finally {
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
            }
            if (session != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(session);
            }
        }

        // Copies the list into an array of its own size, so an empty Organization table yields an
        // empty array.
        return organizations.toArray(new Organization[organizations.size()]);
    }

    private String[] getDatasourceNames() {
        PersistencySessionV2 session = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        List<String> puNames = new ArrayList<String>();

        try {
            session = ApplicationController.getInstance().getMasterPersistencySession();
            connection = session.getApplicationConnection();

            statement = connection.prepareStatement("SELECT DISTINCT(pu_name) FROM Organizations WHERE id<>0");
            result = statement.executeQuery();

            while (result.next()) {
                puNames.add(result.getString("pu_name"));
            }
        } catch (SQLException exc) {
            exc.printStackTrace();
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
            }
            if (connection != null) {
                session.closeConnection(connection);
            }
            if (session != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(session);
            }
        }

        return puNames.toArray(new String[puNames.size()]);
    }

    /**
     * Opens an administrative connection to the "amadeus" database, hands it to doUpdateAmadeus
     * and closes it afterwards. Any exception, including one from opening the connection, is
     * logged as fatal with no organization and is not rethrown.
     */
    public void executeAmadeusUpdate() {
        Connection connection = null;
        PreparedStatement statement = null;

        try {
            connection = PersistencyManagerV2.getInstance().getAdministrativeConnection("amadeus");

            doUpdateAmadeus(connection);
        } catch (Exception exc) {
            ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
        }
        finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException exc) {
                    ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                }
            }
            if (connection != null) {
                try {
                    // Close failures are ignored; by this point the update has already run or
                    // failed.
                    connection.close();
                } catch (SQLException exc) {

                }
            }
        }
    }

    // Grants read access to the external user where it cannot connect yet.
    private void userreplication(final Organization organization, Connection connection) {
        // Probes with the external account's credentials; a null connection is taken to mean that
        // this account cannot reach the shared database yet.
        Connection connection2 = PersistencyManagerV2.getInstance().getConnection("amadeus", "external", "CHANGE_ME");
        if (connection2 == null) {
            // This reassigns the parameter to a fresh administrative connection, and that
            // connection is the one closed below; the caller's session connection is left for
            // executeUpdate's finally block to close.
            connection = PersistencyManagerV2.getInstance().getAdministrativeConnection("amadeus");
            // executeSql wraps the GRANT in start transaction/commit; this grant names only the
            // 'localhost' host.
            executeSql(connection, "GRANT SELECT ON amadeus.* TO 'external'@'localhost' IDENTIFIED BY 'CHANGE_ME';");
            try {
                connection.close();
            } catch (Exception exc) {

            }
        } else {
            try {
                connection2.close();
            } catch (Exception exc) {

            }
        }
        // Same probe against the organization's own database, named "amadeus_" plus its number;
        // for example, number 12 gives amadeus_12.
        connection2 = PersistencyManagerV2.getInstance().getConnection("amadeus_" + organization.getNumber(), "external", "CHANGE_ME");
        if (connection2 == null) {
            connection = PersistencyManagerV2.getInstance().getAdministrativeConnection("amadeus");
            try {
                Statement statement = connection.createStatement();
                statement.execute("GRANT SELECT ON amadeus_" + organization.getNumber() + ".* TO 'external'@'localhost' IDENTIFIED BY 'CHANGE_ME';");
                statement.execute("GRANT SELECT ON amadeus_" + organization.getNumber() + ".* TO 'external'@'127.0.0.1' IDENTIFIED BY 'CHANGE_ME';");
            } catch (SQLException exc) {
                exc.printStackTrace();
            }
            try {
                connection.close();
            } catch (Exception exc) {

            }
        } else {
            try {
                connection2.close();
            } catch (Exception exc) {

            }
        }
    }

    /**
     * Calls executeUpdate(Organization) for each organization in the order the query returned
     * them; that method catches its own exceptions, so a failure in one organization does not stop
     * the loop.
     */
    public void executeUpdate() {
        Organization[] organizations = getOrganizations();
        if (organizations == null) {
            return;
        }

        for (Organization organization : organizations) {
            executeUpdate(organization);
        }
    }

    /**
     * Updates one organization in its own persistence session; UpdateManager also runs it for an
     * organization created while the server runs. A failure is logged for that organization.
     */
    public void executeUpdate(final Organization organization) {
            Connection connection = null;
            PreparedStatement statement = null;
            // Skips an organization with a missing or blank pu name (trimToNull turns "  " into
            // null), with the pu name "amadeus" in any letter case, or with id 1.
            if (StringUtils.trimToNull(organization.getPuName()) == null || "amadeus".equalsIgnoreCase(organization.getPuName()) || organization.getId() == 1) {
                return;
            }

            PersistencySessionV2 session = null;

            try {
                // The session is opened by persistence unit name, so doUpdate receives a
                // connection bound to that organization's unit.
                session = ApplicationController.getInstance().getPersistencySession(organization.getPuName());

                connection = session.getApplicationConnection();
                // Order matters: doUpdate's schema changes run first, then the grants, then
                // optimizeTables. An exception in any step skips the later steps for this
                // organization and is logged together with that organization.
                doUpdate(organization, connection);
                userreplication(organization, connection);
                // The context carries the organization and the open session for optimizeTables,
                // which reads the session from it.
                AmadeusApplicationContext appctx = new AmadeusApplicationContext();
                appctx.setOrganization(organization);
                appctx.setPersistencySession(session);

                optimizeTables(appctx);
            } catch (Exception exc) {
                ApplicationController.getInstance().getEasyLogger().fatal(exc, organization);
            }
            finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException exc) {
                        ApplicationController
                                .getInstance().getEasyLogger().fatal(exc, organization);
                    }
                }
                // The connection goes back through the session that issued it, before the session
                // itself is closed.
                if (connection != null) {
                    session.closeConnection(connection);
                }
                if (session != null) {
                    ApplicationController.getInstance().closePersistencySession(session);
                }
            }
    }

    private void optimizeTables(final ApplicationContext appctx) throws IOException, SQLException {
        // Table conversion is currently switched off.
        if ("".isEmpty()) {
            return;
        }

        SqlScriptRunner runner = new SqlScriptRunner(appctx.getPersistencySession().getAdministrativeConnection(), false, true);
        runner.setErrorLogWriter(new PrintWriter(System.out));
        runner.setLogWriter(null);

        String sql = "";
        List<List<Object>> tables = appctx.getPersistencySession().executeJdbcQueryArray("SHOW TABLES;");
        for (List<Object> table : tables) {
            sql += ("ALTER TABLE " + table.get(0) + " ENGINE='InnoDB';\n");
        }

        runner.runScript(new StringReader(sql));
    }

    /**
     * Hook for changes to the shared database. executeAmadeusUpdate closes the connection once
     * this returns, so an implementation must not keep it.
     */
    protected abstract void doUpdateAmadeus(Connection connection);

    /**
     * Hook for per-organization changes, called with that organization's session connection before
     * the external-user grants are checked.
     */
    protected abstract void doUpdate(Organization organization, Connection connection);

    /**
     * Scans every table the metadata reports and compares names ignoring case, so "reports"
     * matches "Reports"; a null connection or a SQLException yields false.
     */
    protected boolean tableExists(final Connection connection, final String tableName) {
        if (connection == null) {
            return false;
        }
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet tables = dbm.getTables(null, connection.getCatalog(), "%", null);
            while (tables.next()) {
                if (tables.getString("TABLE_NAME").equalsIgnoreCase(tableName)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Passing unique=false to getIndexInfo lists all indexes, not only unique ones, and
     * approximate=false asks for exact data. Unlike tableExists, the connection must not be null:
     * there is no null check, and a NullPointerException is not caught.
     */
    protected boolean indexExists(final Connection connection, final String tableName, final String indexName) {
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet tables = dbm.getIndexInfo(connection.getCatalog(), null, tableName, false, false);

            while (tables.next()) {
                if (tables.getString("INDEX_NAME").equalsIgnoreCase(indexName)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * getImportedKeys lists the foreign keys declared on tableName that reference other tables,
     * and each key's FK_NAME is compared ignoring case. The connection must not be null.
     */
    protected boolean foreignkeyExists(final Connection connection, final String tableName, final String foreignkeyName) {
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet tables = dbm.getImportedKeys(connection.getCatalog(), null, tableName);

            while (tables.next()) {
                if (tables.getString("FK_NAME").equalsIgnoreCase(foreignkeyName)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true as soon as getPrimaryKeys yields one row, that is, whenever tableName has a
     * primary key of any name; a SQLException gives false.
     */
    protected boolean primarykeyExists(final Connection connection, final String tableName, final String foreignkeyName) {
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet pKeys = dbm.getPrimaryKeys(connection.getCatalog(), null, tableName);
            if (pKeys.next()) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists all columns of the table through the "%" pattern and compares each COLUMN_NAME
     * ignoring case; a null connection or a SQLException gives false.
     */
    protected boolean columnExists(final Connection connection, final String tableName, final String columnName) {
        if (connection == null) {
            return false;
        }
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet tables = dbm.getColumns(null, connection.getCatalog(), tableName, "%");

            while (tables.next()) {
                if (tables.getString("COLUMN_NAME").equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The name and TYPE_NAME must both match ignoring case, and COLUMN_SIZE is compared as text
     * only when columnSize is non-null. Example: ("Reports", "params", "VARCHAR", "255") is true
     * only for a params column reported as VARCHAR with size 255, while null for the size accepts
     * any length.
     */
    protected boolean columnHasType(final Connection connection, final String tableName, final String columnName, final String columnType, final String columnSize) {
        if (connection == null) {
            return false;
        }
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet tables = dbm.getColumns(null, connection.getCatalog(), tableName, "%");

            while (tables.next()) {
                if (columnSize == null) {
                    if (tables.getString("COLUMN_NAME").equalsIgnoreCase(columnName) && tables.getString("TYPE_NAME").equalsIgnoreCase(columnType)) {
                        return true;
                    }
                } else if (tables.getString("COLUMN_NAME").equalsIgnoreCase(columnName) && tables.getString("TYPE_NAME").equalsIgnoreCase(columnType) && tables.getString("COLUMN_SIZE").equalsIgnoreCase(columnSize)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * NULLABLE is read as text and must equal "1", the value of DatabaseMetaData.columnNullable.
     * "0" (no nulls) and "2" (unknown) both give false, as does a missing column or a null
     * connection.
     */
    protected boolean columnIsNullable(final Connection connection, final String tableName, final String columnName) {
        if (connection == null) {
            return false;
        }
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet tables = dbm.getColumns(null, connection.getCatalog(), tableName, "%");

            while (tables.next()) {
                if (tables.getString("COLUMN_NAME").equalsIgnoreCase(columnName) && tables.getString("NULLABLE").equalsIgnoreCase("1")) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns COLUMN_DEF of the first column whose name matches. Null comes back for a null
     * connection, a missing column or a SQLException, and also for a column with no default, so
     * callers cannot tell these cases apart.
     */
    protected String getColumnDefaultValue(final Connection connection, final String tableName, final String columnName) {
        if (connection == null) {
            return null;
        }
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet tables = dbm.getColumns(null, connection.getCatalog(), tableName, "%");

            while (tables.next()) {
                if (tables.getString("COLUMN_NAME").equalsIgnoreCase(columnName)) {
                    return tables.getString("COLUMN_DEF");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the SQL as one script between start transaction and commit, with the runner's logs
     * written to an in-memory buffer that is then discarded. Returns true unless the runner throws
     * SQLException or IOException; a null connection returns false without running anything.
     */
    protected boolean executeSql(final Connection connection, final String sql) {
        if (connection == null) {
            return false;
        }
        try {
            SqlScriptRunner runner = new SqlScriptRunner(connection, false, false);
            OutputStream out = new ByteArrayOutputStream();
            PrintWriter logWriter = new PrintWriter(out);
            runner.setLogWriter(logWriter);
            runner.setErrorLogWriter(logWriter);

            // Each ";" becomes ";\r\n", so every statement ends its own line: "A;B;" becomes
            // "start transaction;\r\nA;\r\nB;\r\n\r\ncommit;". A null or blank sql runs only the
            // transaction start and the commit.
            runner.runScript(new StringReader("start transaction;\r\n" + StringUtils.trimToEmpty(sql).replace(";", ";\r\n") + "\r\ncommit;"));
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns every row as a list of its column values in column order (JDBC indexes start at 1).
     * A SQLException is printed and the rows read so far are returned, so the result is never null
     * but may be partial. The connection stays open; only the statement and the result set are
     * closed here.
     */
    public List<List<Object>> executeJdbcQueryArray(final Connection connection, final String sql) {
        List<List<Object>> result = new ArrayList<List<Object>>();
        Statement stmt = null;
        ResultSet rset = null;
        try {
            stmt = connection.createStatement();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= rset.getMetaData().getColumnCount(); i++) {
                    row.add(rset.getObject(i));
                }
                result.add(row);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (rset != null) {
                try {
                    rset.close();
                } catch (SQLException e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
        return result;
    }

}
