/*
 * A delta routine for version "00.00.02" kept as a pattern: one shared instance from getInstance,
 * no change to the common Amadeus data, and a per-organization doUpdate whose schema steps are
 * each guarded by tableExists, columnExists or columnHasType, so that a repeated run skips
 * whatever is already in place.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;

public final class DeltaRoutineSampleCode extends AbstractDeltaRoutine implements DeltaRoutine {

    private static DeltaRoutine instance = new DeltaRoutineSampleCode();

    private DeltaRoutineSampleCode() {
    }

    public static DeltaRoutine getInstance() {
        return instance;
    }

    @Override
    public String getVersion() {
        return "00.00.02";
    }

    @Override
    protected void doUpdateAmadeus(Connection conn) {
    }

    @Override
    protected void doUpdate(Organization organization, Connection conn) {
        // Beispielcode, wird nie ausgeführt
        if ("".isEmpty()) return;
        
        if ( !tableExists(conn, "TestTable") ) {
            executeSql(conn, "CREATE TABLE IF NOT EXISTS TestTable (id INTEGER) Engine=InnoDB;");
            executeSql(conn, "DELETE FROM TestTable;");
        }

        // Two statements are sent in one executeSql call, and this step has no guard, so it runs
        // again on every pass.
        executeSql(conn, "INSERT INTO TestTable (id) VALUES (1); INSERT INTO TestTable (id) VALUES (2);");

        if ( !columnExists(conn, "TestTable", "test") ) {
            executeSql(conn, "ALTER TABLE TestTable ADD COLUMN test VARCHAR(64) DEFAULT NULL;");
        }
        
        // The column is widened to VARCHAR(128) only when columnHasType reports a different type
        // or length.
        if ( !columnHasType(conn, "TestTable", "test", "VARCHAR", "128") ) {
            executeSql(conn, "ALTER TABLE TestTable MODIFY COLUMN test VARCHAR(128);");
        }

        executeSql(conn, "UPDATE TestTable SET test='test';");

        if ( tableExists(conn, "TestTable") ) {
            executeSql(conn, "DROP TABLE IF EXISTS TestTable;");
        }
    }
}
