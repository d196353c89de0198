/*
 * Builds a fresh master schema and the business schema "coretest" for organization 2 through
 * DatabaseSchemaCreator, then creates an Administrator group, a global user and the matching local
 * user "chef" in one transaction. The ApplicationContext opened for this is shared by the tests
 * and closed after the class. The tests check that each mapped entity table exists, that closing a
 * stateless session closes it, the connection strategies' timeouts, login, a system message import
 * and the bill sections' fields. Tests that open their own master JDBC connection close it in
 * finally.
 */
package amadeus.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amadeus.authentication.AuthenticationManager;
import amadeus.authentication.GlobalUser;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.OrganizationType;
import amadeus.permissions.Group;
import amadeus.permissions.User;
import amadeus.permissions.dao.GroupDao;
import amadeus.permissions.dao.UserDao;
import amadeus.permissions.impl.UserImpl;
import amadeus.persistency.ClassProvider;
import amadeus.persistency.CoreServiceClassProvider;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.persistency.PersistencySessionV2;
import amadeus.persistency.PosClassProvider;
import amadeus.shm.data.MessageSeverity;
import amadeus.shm.data.SystemMessage;
import amadeus.shm.data.impl.SystemMessageImpl;
import amadeus.shm.data.impl.SystemMessageManagerImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.persistence.Table;

import org.hibernate.StatelessSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Creates the master and one organization database on the local MariaDB (scripts/mariadb.sh),
 * then logs in and stores a system message there.
 */
public class DatabaseSchemaCreatorTest {

  /**
   * The schema and organization id are used both to create the organization and in the queries
   * that check it.
   */
  private static final String SCHEMA = "coretest";
  private static final int ORG_ID = 2;

  private static ApplicationContext appctx;

  @BeforeClass
  public static void createDatabases() throws Exception {
    // main runs with no arguments before the organization's schema is set up.
    DatabaseSchemaCreator.main(new String[0]);
    DatabaseSchemaCreator.getInstance().setupSchema(SCHEMA, ORG_ID, ORG_ID, "Core Test", OrganizationType.BUSINESS);
    DatabaseSchemaCreator.getInstance().initializeOrganization(SCHEMA, ORG_ID, OrganizationType.BUSINESS);

    Properties sessionData = new Properties();
    sessionData.setProperty("org_id", Integer.toString(ORG_ID));
    appctx = ApplicationController.getInstance().createApplicationContext(sessionData);

    // The first user as the setup creates it (Step2Handler).
    appctx.getPersistencySession().beginTransaction();
    // The group is saved first because the user below is assigned to it.
    Group group = (Group) GroupDao.getInstance().newInstance(appctx);
    group.setName("Administrator");
    GroupDao.getInstance().save(appctx, group);
    AuthenticationManager am = (AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager");
    // The global user is created for the organization and given its password before the local user
    // links to it.
    GlobalUser gu = am.insertGlobalUser(appctx.getOrganization(), "chef");
    gu.setPassword("secret");
    am.updateGlobalUser(gu);
    User user = (User) UserDao.getInstance().newInstance(appctx);
    user.setName("chef");
    user.setGroup(group);
    user.setUsername("chef");
    user.setPassword("secret");
    ((UserImpl) user).setGlobalUser(gu);
    UserDao.getInstance().save(appctx, user);
    // The group, the global user and the local user are committed together in one transaction.
    appctx.getPersistencySession().commitTransaction();
  }

  @AfterClass
  public static void close() {
    // The null check covers setup failing before the context was created.
    if (appctx != null) ApplicationController.getInstance().closeApplicationContext(appctx);
  }

  @Test
  public void everyMappedTableExists() throws Exception {
    Connection connection = PersistencyManagerV2.getInstance().getMasterConnection();
    try {
      PreparedStatement query = connection.prepareStatement(
          "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND LOWER(table_name) = LOWER(?)");
      // Both providers' annotated classes are checked; a class without @Table is skipped.
      for (ClassProvider provider : new ClassProvider[] {CoreServiceClassProvider.getInstance(), PosClassProvider.getInstance()}) {
        for (Class<?> entity : provider.getAnnotatedClasses()) {
          Table table = entity.getAnnotation(Table.class);
          if (table == null) continue;
          // An empty catalog means the table belongs in the test schema, otherwise it is looked up
          // in the catalog named; names are compared in lower case, and exactly one match is
          // expected.
          query.setString(1, table.catalog().isEmpty() ? SCHEMA : table.catalog());
          query.setString(2, table.name());
          ResultSet rs = query.executeQuery();
          // COUNT(*) always returns exactly one row, so next() is not checked.
          rs.next();
          assertEquals(entity.getName() + " -> " + table.name(), 1, rs.getInt(1));
        }
      }
    } finally {
      connection.close();
    }
  }

  @Test
  public void closingAStatelessSessionClosesIt() {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    // The stateless session comes from the master session's factory; the master session is closed
    // first, then a wrapper around the stateless one is closed and must leave it closed.
    StatelessSession stateless = ps.getSession().getSessionFactory().openStatelessSession();
    ApplicationController.getInstance().closeMasterPersistencySession(ps);
    PersistencyManagerV2.getInstance().closePersistencySession(new PersistencySessionV2("amadeus", stateless));
    assertFalse("the stateless session stayed open", stateless.isOpen());
  }

  @Test
  public void connectionStrategiesTimeOutAfterTheMinutesTheirNamesSay() throws Exception {
    Connection connection = PersistencyManagerV2.getInstance().getMasterConnection();
    try {
      // Only strategies with a positive number are checked, in number order.
      ResultSet rs = connection.createStatement().executeQuery("SELECT name, timeout FROM amadeus.ConnectionStrategies WHERE number > 0 ORDER BY number");
      while (rs.next()) {
        // The first word of each name is the minutes and the timeout column holds seconds, so a
        // name starting with 5 needs 300; a name without a leading number throws and fails the
        // test.
        assertEquals(rs.getString(1), Integer.parseInt(rs.getString(1).split(" ")[0]) * 60, rs.getInt(2));
      }
    } finally {
      connection.close();
    }
  }

  @Test
  public void loginChecksThePassword() {
    // A correct login sets the context's user; a wrong password, an empty password and an unknown
    // user each return false.
    assertTrue(ApplicationController.getInstance().login(appctx, "chef", "secret"));
    assertEquals("chef", appctx.getUser().getGlobalUser().getUsername());
    assertFalse(ApplicationController.getInstance().login(appctx, "chef", "wrong"));
    assertFalse(ApplicationController.getInstance().login(appctx, "chef", ""));
    assertFalse(ApplicationController.getInstance().login(appctx, "nobody", "secret"));
  }

  @Test
  public void storesASystemMessage() {
    // The fixed id 4711 lets the query below find exactly this message.
    SystemMessage msg = new SystemMessageImpl(4711L, ORG_ID, new Date(), new Date(), MessageSeverity.ERROR,
        "group", "type", "ident", "data", "E42", "disk full", "abis", "terminal 3");
    appctx.getPersistencySession().beginTransaction();
    // The import runs inside a transaction and must report success before the commit.
    assertTrue(SystemMessageManagerImpl.getInstance().importMessages(appctx, new SystemMessage[] {msg}));
    appctx.getPersistencySession().commitTransaction();

    List<List<Object>> rows = appctx.getPersistencySession().executeJdbcQueryArray(
        "SELECT organization_id, msgcode, msgtext, source FROM SystemMessages WHERE id = 4711;");
    assertEquals(1, rows.size());
    // The id is read through Number, so the assertion does not depend on the driver's integer
    // type.
    assertEquals(ORG_ID, ((Number) rows.get(0).get(0)).intValue());
    assertEquals("E42", rows.get(0).get(1));
    assertEquals("disk full", rows.get(0).get(2));
    assertEquals("abis", rows.get(0).get(3));
  }

  @Test
  public void billSectionsGetTheirOwnFields() throws Exception {
    Connection connection = PersistencyManagerV2.getInstance().getMasterConnection();
    try {
      PreparedStatement query = connection.prepareStatement(
          "SELECT fields FROM " + SCHEMA + ".Sections WHERE organization_id = ? AND name = ? AND document_type = 'BILL'");
      query.setInt(1, ORG_ID);
      // Each pair holds a section name and the text its comma-separated fields must start with.
      for (String[] expected : new String[][] {{"billpage.header", "header.document,"}, {"bill.payment", "bill.sum.payment,"},
          {"bill.summary", "bill.summary,"}, {"bill.vatblock", "bill.sum.vat,"}, {"billpage.footer", "header.document,"}}) {
        query.setString(2, expected[0]);
        ResultSet rs = query.executeQuery();
        assertTrue(expected[0], rs.next());
        // String.valueOf turns null fields into "null", so the assertion fails with its message
        // instead of throwing.
        assertTrue(expected[0] + ": " + rs.getString(1), String.valueOf(rs.getString(1)).startsWith(expected[1]));
      }
    } finally {
      connection.close();
    }
  }
}
