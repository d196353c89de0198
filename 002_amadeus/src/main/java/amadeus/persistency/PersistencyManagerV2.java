/*
 * Builds and caches one Hibernate SessionFactory per database name, opens sessions from those
 * factories, and hands out raw MySQL JDBC connections under an administrative and an operational
 * credential set. The single instance is created at class load, and its constructor first brings
 * the MySQL accounts in line with the current credentials. Factory settings come from
 * hibernate_cfg.properties, overridden by the first non-empty server properties file found, where
 * a key prefixed with the database name wins over the plain key. Registered ClassProviders supply
 * the entity classes for every database except the one named amadeus, which uses
 * CoreServiceClassProvider instead.
 */
package amadeus.persistency;

import amadeus.common.ApplicationController;
import amadeus.testcase.SqlScriptRunner;
import amadeus.tools.AmaCrypt;
import amadeus.tools.AmadeusEasyLogger;
import amadeus.tools.CommandLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public final class PersistencyManagerV2 {
  /**
   * Created during class initialization, so the account check in the constructor runs once, the
   * first time this class is used.
   */
  private static PersistencyManagerV2 instance = new PersistencyManagerV2();

  /**
   * Instance field initializers, including the credential arrays declared further down, run before
   * this body, so checkDatabaseUsers can already read them.
   */
  private PersistencyManagerV2() {
    AmadeusEasyLogger.getInstance();
    checkDatabaseUsers();
  }

  public static PersistencyManagerV2 getInstance() {
    return instance;
  }

  /**
   * Keyed by persistence unit (database) name; a factory stays cached until
   * closePersistencyManager removes and closes it.
   */
  private final Map<String, SessionFactory> factories = new ConcurrentHashMap<String, SessionFactory>();

  /**
   * Does nothing when a factory for the name already exists, so only the first call pays for
   * createSessionFactory.
   */
  public void initPersistencyManager(String persistenceUnitName) {
    if (!factories.containsKey(persistenceUnitName))
      factories.put(persistenceUnitName, createSessionFactory(persistenceUnitName));
  }

  /**
   * The factory is removed from the map before it is closed, so later openPersistencySession calls
   * build a fresh factory instead of reusing the closed one; unknown names are ignored.
   */
  public void closePersistencyManager(String persistenceUnitName) {
    if (factories.containsKey(persistenceUnitName)) {
      SessionFactory factory = factories.get(persistenceUnitName);
      factories.remove(persistenceUnitName);
      factory.close();
    }
  }

  /**
   * Builds the factory lazily on first use of a name; the Hibernate session is wrapped in
   * PersistencySessionV2 together with the unit name.
   */
  public PersistencySessionV2 openPersistencySession(String persistenceUnitName) {
    if (!factories.containsKey(persistenceUnitName))
      initPersistencyManager(persistenceUnitName);

    Date start = new Date();
    PersistencySessionV2 session = new amadeus.persistency.PersistencySessionV2(persistenceUnitName, factories.get(persistenceUnitName).openSession());
    Date stop = new Date();
    // Only session openings slower than 25 ms are logged; a 40 ms open is written to the
    // CommandLogger, a 10 ms one is not.
    if ((stop.getTime() - start.getTime()) > 25)
      CommandLogger.getInstance().log(start, "Created PersistencySession for " + persistenceUnitName, stop, "");
    return session;
  }

  /**
   * Delegates to the session's own close; the factory stays cached.
   */
  public void closePersistencySession( PersistencySessionV2 session) {
    session.close();
  }

  /**
   * Synchronized so providers can be added and removed from other threads; it is read when a
   * factory for a non-amadeus database is built.
   */
  private final List<ClassProvider> annotatedClassLists = Collections.synchronizedList(new ArrayList<ClassProvider>());

  /**
   * Duplicate registrations, judged by the provider's equals, are ignored, so each provider adds
   * its classes once per factory.
   */
  public void registerClassProvider(ClassProvider provider) {
    if (!annotatedClassLists.contains(provider))
      annotatedClassLists.add(provider);
  }

  /**
   * Affects only factories built afterwards; existing factories keep the classes they were built
   * with.
   */
  public void unregisterClassProvider(ClassProvider provider) {
    if (annotatedClassLists.contains(provider))
      annotatedClassLists.remove(provider);
  }

  /**
   * Assembles a Configuration from layered properties, the current operational credentials and the
   * entity classes, then builds the factory. The timing entry is logged before buildSessionFactory
   * runs, so it excludes the build itself.
   */
  private SessionFactory createSessionFactory(String persistenceUnitName) {
    Date start = new Date();
    Configuration config = new Configuration();
    ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Initializing PersistencySession for DB " + persistenceUnitName, null);

    // Lookup order: per-database file under /AmadeusII, then the shared /AmadeusII file, then the
    // packaged one; a later file is tried only when the earlier one fails to load or is empty, and
    // load exceptions are swallowed so a missing file just falls through.
    Properties masterProps = null;
    try {
      masterProps = ApplicationController.getInstance().getProperties("/AmadeusII/" + persistenceUnitName + ".amadeusserver.properties");
      if (!masterProps.isEmpty())
        ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Using provided /AmadeusII/" + persistenceUnitName + ".amadeusserver.properties for DB " + persistenceUnitName, null);
    } catch (Exception e) {}

    if (masterProps == null || masterProps.isEmpty()) {
      try {
        masterProps = ApplicationController.getInstance().getProperties("/AmadeusII/amadeusserver.properties");
        if (!masterProps.isEmpty())
          ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Using provided /AmadeusII/amadeusserver.properties for DB " + persistenceUnitName, null);
      } catch (Exception e) {}
    }

    if (masterProps == null || masterProps.isEmpty()) {
      try {
        masterProps = ApplicationController.getInstance().getProperties("amadeusserver.properties");
        if (!masterProps.isEmpty())
          ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Using packaged amadeusserver.properties for DB " + persistenceUnitName, null);
      } catch (Exception e) {}
    }

    // Only keys present in hibernate_cfg.properties are set, so the master file can change their
    // values but not add keys. Per key the trimmed base value is overridden by the master key,
    // then by the master key prefixed with the unit name.
    Properties props = ApplicationController.getInstance().getProperties("hibernate_cfg.properties");
    for(Enumeration<Object> e = props.keys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      String value = StringUtils.trimToEmpty(props.getProperty(key));
      if (masterProps != null && masterProps.getProperty(key) != null)
        value = masterProps.getProperty(key);
      if (masterProps != null && masterProps.getProperty(persistenceUnitName + "." + key) != null)
        value = masterProps.getProperty(persistenceUnitName + "." + key);
      if ("hibernate.connection.url".equals(key)) {
        if (!value.endsWith("/"))
          config.setProperty(key, value + "/" + persistenceUnitName);
        else
          config.setProperty(key, value + persistenceUnitName);
      } else {
        config.setProperty(key, value);
      }
    }

    if ("true".equals("") && masterProps != null && ("true".equals(masterProps.getProperty("usecaching")) || "true".equals(masterProps.getProperty(persistenceUnitName + ".usecaching")))) {
      config.setProperty("hibernate.cache.use_second_level_cache", "true");
      config.setProperty("hibernate.cache.use_query_cache", "true");
      config.setProperty("hibernate.cache.region.factory_class", "net.sf.ehcache.hibernate.SingletonEhCacheRegionFactory");

      ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Using EhCache for DB " + persistenceUnitName, null);
      
      File f = null;
      try {
        try {
          f = new File("/AmadeusII/" + persistenceUnitName + ".ehcache.xml");
        } catch (Exception e) {}
        if (f == null || !f.exists())
          f = new File("/AmadeusII/ehcache.xml");
    
        if (f.exists()) {
          config.setProperty("net.sf.ehcache.configurationResourceName", "file:" + f.getPath());
          ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Using provided " + f.getPath() + " for DB " + persistenceUnitName, null);
        } else {
          config.setProperty("net.sf.ehcache.configurationResourceName", "/ehcache.xml");
          ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Using default ehcache.xml for DB " + persistenceUnitName, null);
        }
      } catch (Exception e) {
        config.setProperty("net.sf.ehcache.configurationResourceName", "ehcache.xml");
        ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Using fallback ehcache.xml for DB " + persistenceUnitName, null);
      }
    } else {
      config.setProperty("hibernate.cache.use_second_level_cache", "false");
      config.setProperty("hibernate.cache.use_query_cache", "false");
      config.setProperty("hibernate.cache.provider_class", "hibernate.cache.provider_class=org.hibernate.cache.NoCacheProvider");
    }

    // Set after the property loop, so these replace any username or password from the files; the
    // last, current entries are decrypted here. Isolation 2 is JDBC's TRANSACTION_READ_COMMITTED.
    config.setProperty("hibernate.connection.username", AmaCrypt.getInstance().decrypt(opUsernames[opUsernames.length - 1]));
    config.setProperty("hibernate.connection.password", AmaCrypt.getInstance().decrypt(opPasswords[opPasswords.length - 1]));
    config.setProperty("hibernate.connection.isolation", "2");

    // The context class loader is switched to this class's loader while classes are added and the
    // factory is built, and the finally block restores it even if building throws.
    Thread currentThread = Thread.currentThread();
    ClassLoader savedLoader = currentThread.getContextClassLoader();
    try {
      currentThread.setContextClassLoader(getClass().getClassLoader());

      // Matched case-insensitively; for this database registered providers are ignored and only
      // the core service classes are added.
      if ("amadeus".equalsIgnoreCase(persistenceUnitName)) {
        for (Class<?> theClass: amadeus.persistency.CoreServiceClassProvider.getInstance().getAnnotatedClasses())
          config.addAnnotatedClass(theClass);
      } else {
        for (ClassProvider provider: annotatedClassLists)
          for (Class<?> theClass: provider.getAnnotatedClasses())
              config.addAnnotatedClass(theClass);
      }

      // The same interceptor singleton is attached to every factory built here.
      config.setInterceptor(AmadeusHibernateInterceptor.getInstance());
      
      Date stop = new Date();
      CommandLogger.getInstance().log(start, "Created SessionFactory for " + persistenceUnitName, stop, "");

      return config.buildSessionFactory();
    } finally {
      currentThread.setContextClassLoader(savedLoader);
    }
  }

  // The last entry of each credential array is the current one; earlier entries are legacy credentials.
  private final String[] adUsernames = {"ZNXJegrZ7d1cWj3cwT31SA", "0gW3bXUYNEDiPsIrcXLRBg"};
  private final String[] adPasswords = {"pH7oZr4-IQVPK7ptmzOQ_A", "YXJtPkG-GRUIoqIfhPAIoA"};
  private final String[] opUsernames = {"SqxEuQu1kAAuAO5WBd9Chw", "vk8PsXCj7kOX1JiuRiZYhw"};
  private final String[] opPasswords = {"pH7oZr4-IQVPK7ptmzOQ_A", "homRqhwSWbdRdu3ydwcb1c"};

  /**
   * These getters return the current entries still encrypted; callers decrypt them with AmaCrypt
   * as this class does internally.
   */
  public String getOpUsername() {
    return opUsernames[opUsernames.length - 1];
  }

  public String getOpPassword() {
    return opPasswords[opPasswords.length - 1];
  }

  /**
   * Administrative counterparts of the operational getters above, also returned encrypted.
   */
  public String getAdUsername() {
    return adUsernames[adUsernames.length - 1];
  }

  public String getAdPassword() {
    return adPasswords[adPasswords.length - 1];
  }

  /**
   * Runs four steps against the mysql system database: rename the root account to a built-in admin
   * login, migrate one legacy admin login, grant full rights to the current admin when it cannot
   * yet log in, and migrate one legacy operational login. getConnection and executeSql absorb
   * their own failures, so the catch only sees errors raised while closing a connection.
   */
  private void checkDatabaseUsers() {
    try {
      // Succeeds only while the root login still works; once root has been renamed this returns
      // null and the step is skipped on later starts.
      Connection connection = getConnection("mysql", "root", "");
      if (connection != null) {
        // change root user to new root
        executeSql(connection, "update mysql.user set user='" + AmaCrypt.getInstance().decrypt("1OWMJIfJsZRMTedDUZaWGQ") + "', password=password('" + AmaCrypt.getInstance().decrypt("PEu8Lj2ek9puzv7KJnCjmH") + "') where user='root';");
        // FLUSH PRIVILEGES makes MySQL reload the grant tables so the direct edit of mysql.user
        // takes effect without a restart.
        executeSql(connection, "flush privileges;");
        connection.close();
      }

      // Tries legacy admin logins in order, skipping the last (current) entry; the first that
      // connects is renamed to the current credentials and the loop stops. With two entries only
      // index 0 is tried.
      for (int i = 0; i < adUsernames.length - 1; i++) {
        connection = getConnection("mysql", AmaCrypt.getInstance().decrypt(adUsernames[i]), AmaCrypt.getInstance().decrypt(adPasswords[i]));
        if (connection != null) {
          executeSql(connection, "update mysql.user set user='" + AmaCrypt.getInstance().decrypt(adUsernames[adUsernames.length - 1]) + "', password=password('" + AmaCrypt.getInstance().decrypt(adPasswords[adPasswords.length - 1]) + "') where user='" + AmaCrypt.getInstance().decrypt(adUsernames[i]) + "';");
          connection.close();
          break;
        }
      }

      connection = getMasterConnection();
      if (connection == null) {
        connection = getConnection("mysql", AmaCrypt.getInstance().decrypt("1OWMJIfJsZRMTedDUZaWGQ"), AmaCrypt.getInstance().decrypt("PEu8Lj2ek9puzv7KJnCjmH"));
        if (connection != null) {
          executeSql(connection, "GRANT ALL PRIVILEGES ON *.* TO '" + AmaCrypt.getInstance().decrypt(adUsernames[adUsernames.length - 1]) + "'@'localhost' IDENTIFIED BY '" + AmaCrypt.getInstance().decrypt(adPasswords[adPasswords.length - 1]) + "' WITH GRANT OPTION;");
          executeSql(connection, "GRANT ALL PRIVILEGES ON *.* TO '" + AmaCrypt.getInstance().decrypt(adUsernames[adUsernames.length - 1]) + "'@'127.0.0.1' IDENTIFIED BY '" + AmaCrypt.getInstance().decrypt(adPasswords[adPasswords.length - 1]) + "' WITH GRANT OPTION;");
        }
      } else {
        connection.close();
      }

      // Same one-shot migration as for admin logins, applied to the operational accounts.
      for (int i = 0; i < opUsernames.length - 1; i++) {
        connection = getConnection("mysql", AmaCrypt.getInstance().decrypt(opUsernames[i]), AmaCrypt.getInstance().decrypt(opPasswords[i]));
        if (connection != null) {
          executeSql(connection, "update mysql.user set user='" + AmaCrypt.getInstance().decrypt(opUsernames[opUsernames.length - 1]) + "', password=password('" + AmaCrypt.getInstance().decrypt(opPasswords[opPasswords.length - 1]) + "') where user='" + AmaCrypt.getInstance().decrypt(opUsernames[i]) + "';");
          connection.close();
          break;
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Wraps the SQL in start transaction/commit and puts a line break after every semicolon so each
   * statement stands alone; "a; b;" becomes "start transaction;\r\na;\r\n b;\r\n\r\ncommit;".
   * Runner output goes to an in-memory buffer that is discarded, so the boolean is the only
   * failure signal.
   */
  protected boolean executeSql(Connection connection, String sql) {
    try {
      SqlScriptRunner runner = new SqlScriptRunner(connection, false, false);
      OutputStream out = new ByteArrayOutputStream();
      PrintWriter logWriter = new PrintWriter(out);
      runner.setLogWriter(logWriter);
      runner.setErrorLogWriter(logWriter);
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
   * Logs in to the mysql database as the current admin; any failure yields null, which
   * checkDatabaseUsers uses as a login probe.
   */
  public Connection getMasterConnection() {
    try {
      String url = getConnectionUrl("mysql");
      // Loading the driver class registers it with DriverManager before the connection is
      // requested.
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      Connection conn = DriverManager.getConnection(url, AmaCrypt.getInstance().decrypt(adUsernames[adUsernames.length - 1]), AmaCrypt.getInstance().decrypt(adPasswords[adPasswords.length - 1]));
      return conn;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Operational login to the named database; on failure prints the user, database and URL to
   * stdout and returns null.
   */
  public Connection getApplicationConnection(String database) {
    try {
      String url = getConnectionUrl(database);
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      Connection conn = DriverManager.getConnection(url, AmaCrypt.getInstance().decrypt(opUsernames[opUsernames.length - 1]), AmaCrypt.getInstance().decrypt(opPasswords[opPasswords.length - 1]));
      return conn;
    } catch (Exception exc) {
      System.out.println("DATABASE: " + AmaCrypt.getInstance().decrypt(opUsernames[opUsernames.length - 1]) + "@" + database + " (" + getConnectionUrl(database) + ")");
      exc.printStackTrace();
    }
    return null;
  }

  /**
   * Administrative login to the named database; on failure also prints the exception message
   * before returning null.
   */
  public Connection getAdministrativeConnection(String database) {
    try {
      String url = getConnectionUrl(database);
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      Connection conn = DriverManager.getConnection(url, AmaCrypt.getInstance().decrypt(adUsernames[adUsernames.length - 1]), AmaCrypt.getInstance().decrypt(adPasswords[adPasswords.length - 1]));
      return conn;
    } catch (Exception exc) {
      System.out.println("DATABASE: " + AmaCrypt.getInstance().decrypt(adUsernames[adUsernames.length - 1]) + "@" + database + " (" + getConnectionUrl(database) + "): " + exc.getMessage());
      exc.printStackTrace();
    }
    return null;
  }

  /**
   * Silent variant: every exception becomes a null return with nothing logged.
   */
  public Connection getConnection(String database, String username, String password) {
    try {
      String url = getConnectionUrl(database);
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      Connection conn = DriverManager.getConnection(url, username, password);
      return conn;
    } catch (Exception e) {
    }
    return null;
  }

  private String getConnectionUrl(String persistenceUnitName) {
    Properties masterProps = null;
    try {
      masterProps = ApplicationController.getInstance().getProperties("/AmadeusII/" + persistenceUnitName + ".amadeusserver.properties");
      if (!masterProps.isEmpty())
        ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Using provided \\AmadeusII\\" + persistenceUnitName + ".amadeusserver.properties for DB " + persistenceUnitName, null);
    } catch (Exception e) {}

    if (masterProps == null || masterProps.isEmpty()) {
      try {
        masterProps = ApplicationController.getInstance().getProperties("/AmadeusII/amadeusserver.properties");
        if (!masterProps.isEmpty())
          ApplicationController.getInstance().getEasyLogger().info("PersistencyManager", "Using provided \\AmadeusII\\amadeusserver.properties for DB " + persistenceUnitName, null);
      } catch (Exception e) {}
    }

    // A blank master URL counts as absent and falls back to the base file.
    if (masterProps != null && StringUtils.trimToNull(masterProps.getProperty("hibernate.connection.url")) != null) {
      return masterProps.getProperty("hibernate.connection.url") + persistenceUnitName;
    } else {
      Properties props = ApplicationController.getInstance().getProperties("hibernate_cfg.properties");
      return props.get("hibernate.connection.url") + persistenceUnitName;
    }
  }
}
