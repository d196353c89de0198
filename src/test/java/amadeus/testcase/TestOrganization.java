package amadeus.testcase;

import amadeus.biz.command.Actions;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.result.Result;
import amadeus.biz.session.AsqlSession;
import amadeus.common.OrganizationType;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.tools.DatabaseSchemaCreator;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

/**
 * The organizations of the tests, made as DatabaseSchemaCreator makes them, and the commands of
 * their terminals. Needs MariaDB (scripts/mariadb.sh).
 */
public final class TestOrganization {

  private TestOrganization() {
  }

  /** The master schema anew; it drops the organizations it lists. */
  public static void master() throws Exception {
    // The master schema is set up first and then initialized. Both must precede any business
    // organization.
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
    // The number serves both as number and as id of the organization.
    dsc.setupSchema(schema, number, number, name, OrganizationType.BUSINESS);
    dsc.initializeOrganization(schema, number, OrganizationType.BUSINESS);
    try (Connection master = PersistencyManagerV2.getInstance().getMasterConnection();
        PreparedStatement date = master.prepareStatement("UPDATE amadeus.Organizations SET business_date = NOW() WHERE number = ?")) {
      date.setInt(1, number);
      date.executeUpdate();
    }
    if (fixture != null) {
      // The fixture is read as UTF-8 from a resource of the given test class.
      try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(schema)) {
        new SqlScriptRunner(connection, true, true).runScript(new InputStreamReader(test.getResourceAsStream(fixture), StandardCharsets.UTF_8));
      }
    }
  }

  /** One command of the terminal (params: key, value, ...) as the session processes it; its result. */
  public static Result run(AsqlSession asql, String terminal, Actions action, Subjects subject, String id, String... params) {
    Map<String, Object> map = new HashMap<String, Object>();
    // Params are read in key, value pairs, and an odd count throws on the last key. A repeated key
    // keeps its later value.
    for (int i = 0; i < params.length; i += 2) {
      map.put(params[i], params[i + 1]);
    }
    CommandSequence sequence = new CommandSequenceImpl();
    sequence.addCommand(new SimpleCommand(action, subject, id, map, terminal));
    // The sequence holds one command, so its result is the first entry.
    return asql.process(sequence).get(0);
  }
}
