package amadeus.testcase;

import amadeus.common.OrganizationType;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.tools.DatabaseSchemaCreator;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * The organizations of the tests, made as DatabaseSchemaCreator makes them. Needs MariaDB
 * (scripts/mariadb.sh).
 */
public final class TestOrganization {

  private TestOrganization() {
  }

  /** The master schema anew; it drops the organizations it lists. */
  public static void master() throws Exception {
    DatabaseSchemaCreator.getInstance().setupMasterSchema();
    DatabaseSchemaCreator.getInstance().initializeMasterSchema();
  }

  /**
   * The business organization of the number (its id too) in the schema, with the business date that
   * the cockpit sets for a new organization, and the master data of the fixture, a resource of the
   * test class (none where null).
   */
  public static void business(String schema, int number, String name, Class<?> test, String fixture) throws Exception {
    DatabaseSchemaCreator dsc = DatabaseSchemaCreator.getInstance();
    dsc.setupSchema(schema, number, number, name, OrganizationType.BUSINESS);
    dsc.initializeOrganization(schema, number, OrganizationType.BUSINESS);
    try (Connection master = PersistencyManagerV2.getInstance().getMasterConnection();
        PreparedStatement date = master.prepareStatement("UPDATE amadeus.Organizations SET business_date = NOW() WHERE number = ?")) {
      date.setInt(1, number);
      date.executeUpdate();
    }
    if (fixture != null) {
      try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(schema)) {
        new SqlScriptRunner(connection, true, true).runScript(new InputStreamReader(test.getResourceAsStream(fixture), StandardCharsets.UTF_8));
      }
    }
  }
}
