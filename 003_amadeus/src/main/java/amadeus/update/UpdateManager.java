/*
 * Collects delta routines in one list and runs them against the database in version order. Each
 * run reads the stored DATABASE_VERSION setting, runs every routine whose version is not below it,
 * and writes a version back, so a later start skips routines already applied.
 * executeDatabaseUpdates also makes sure the datastore database and its external account exist.
 * executeOrganizationUpdates replays every routine for one organization. All three execute methods
 * sort and walk the list while holding its monitor.
 */
package amadeus.update;

import amadeus.common.ApplicationController;
import amadeus.common.BusinessService;
import amadeus.common.Organization;
import amadeus.common.ServerSetting;
import amadeus.common.impl.ServerSettingManagerImpl;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.SqlScriptRunner;
import amadeus.tools.AmaCrypt;
import amadeus.update.routines.RoutineRegistry;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class UpdateManager implements BusinessService {
   /**
    * Static initializers run in textual order, so this is already set when the static block runs,
    * and code reached from RoutineRegistry.initialize can call getInstance without seeing null.
    */
   private static UpdateManager instance = new UpdateManager();

   private UpdateManager() {
   }
   public static UpdateManager getInstance() {
      return instance;
   }

   private List<DeltaRoutine> list = new ArrayList<DeltaRoutine>();
   static {
      try {
         // Any failure is swallowed, so the list may stay empty or partly filled, and the execute
         // methods then run fewer routines without reporting an error.
         RoutineRegistry.initialize();
      } catch (Exception ignored) {
      }
   }
   /**
    * registers update routines
    * @param routine
    */
   public void register(DeltaRoutine routine) {
      // Null and routines already present by equals are ignored, so a singleton registered twice
      // still runs once per pass.
      if (routine != null && !list.contains(routine)) {
         list.add(routine);
      }
   }
   /**
    * executes the delta update routines
    */
   public void executeAmadeusUpdates() {
      ApplicationController.getInstance().getEasyLogger().info("UpdateManager", "Checking database for necessary updates.", null);
      ServerSetting databaseVersion = ServerSettingManagerImpl.getInstance().getServerSetting("DATABASE_VERSION");
      String version = null;
      if (databaseVersion != null) {
         version = databaseVersion.getValue();
      }
      // With no setting or no value the lowest version is assumed, so on a fresh database every
      // registered routine qualifies.
      if (version == null) {
         version = "00.00.01";
      }
      String appVersion = ApplicationController.getInstance().getProperties("version.properties").getProperty("version");
      // Only the first eight characters are kept: "01.02.02-SNAPSHOT" becomes "01.02.02". A value
      // without the suffix is stored unchanged.
      if (StringUtils.trimToEmpty(appVersion).endsWith("-SNAPSHOT")) {
         appVersion = StringUtils.trimToEmpty(appVersion).substring(0,8);
      }
      synchronized (list) {
         Collections.sort(list, new DeltaRoutine.VersionComparator());
         for (DeltaRoutine routine : list) {
            // This is a case-insensitive string comparison, which orders versions only because
            // they are zero-padded to the same width. Equal counts as due, so with "01.02.02"
            // stored, a routine at "01.02.02" runs again.
            if (routine.getVersion().compareToIgnoreCase(version) >= 0) {
               routine.executeAmadeusUpdate();
            }
         }
         // Every executeAmadeusUpdate call above has finished before the first executeUpdate call
         // here.
         for (DeltaRoutine routine : list) {
            if (routine.getVersion().compareToIgnoreCase(version) >= 0) {
               routine.executeUpdate();
            }
         }
         // This is written only after both passes complete, so if a routine throws, the old
         // version stays and the whole set runs again next time.
         ServerSettingManagerImpl.getInstance().setServerSetting("DATABASE_VERSION", appVersion);
      }
   }
   /**
    * executes all delta update routines for an organization created while the server runs, which
    * the stored DATABASE_VERSION would otherwise keep from them
    */
   public void executeOrganizationUpdates(Organization organization) {
      synchronized (list) {
         Collections.sort(list, new DeltaRoutine.VersionComparator());
         for (DeltaRoutine routine : list) {
            routine.executeUpdate(organization);
         }
      }
   }
   /**
    * executes the delta update routines
    */
   public void executeDatabaseUpdates() {
      ApplicationController.getInstance().getEasyLogger().info("UpdateManager", "Checking database for necessary updates.", null);
      ServerSetting databaseVersion = ServerSettingManagerImpl.getInstance().getServerSetting("DATABASE_VERSION");
      String version = null;
      if (databaseVersion != null) {
         version = databaseVersion.getValue();
      }
      if (version == null) {
         version = "00.00.01";
      }
      synchronized (list) {
         Collections.sort(list, new DeltaRoutine.VersionComparator());
         for (DeltaRoutine routine : list) {
            // Both sides drop a -SNAPSHOT suffix first, so "01.02.02-SNAPSHOT" and "01.02.02"
            // compare as equal and the routine runs.
            if (StringUtils.trimToEmpty(routine.getVersion()).toUpperCase().replace("-SNAPSHOT","").compareToIgnoreCase(StringUtils.trimToEmpty(version).toUpperCase().replace("-SNAPSHOT","")) >= 0) {
               routine.executeUpdate();
               // The version is stored after each routine, so if a later one throws, the next call
               // resumes at the last routine that finished, which runs once more.
               ServerSettingManagerImpl.getInstance().setServerSetting("DATABASE_VERSION", routine.getVersion());
            }
         }
      }
      // A null connection with the decrypted admin credentials is taken to mean datastore is
      // missing, and the database is then created through the administrative connection.
      Connection connection = PersistencyManagerV2.getInstance().getConnection("datastore", AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getAdUsername()), AmaCrypt.getInstance().decrypt(PersistencyManagerV2.getInstance().getAdPassword()));
      if (connection == null) {
         connection = PersistencyManagerV2.getInstance().getAdministrativeConnection("amadeus");
         executeSql(connection, "CREATE DATABASE datastore DEFAULT CHARACTER SET = utf8 DEFAULT COLLATE = utf8_unicode_ci;");
         try {connection.close();} catch (Exception ignored) {
         }
      }
      connection = PersistencyManagerV2.getInstance().getConnection("datastore", "external", "PASSWORD_PLACEHOLDER");
      if (connection == null) {
         connection = PersistencyManagerV2.getInstance().getAdministrativeConnection("amadeus");
         executeSql(connection, "GRANT ALL PRIVILEGES ON datastore.* TO 'external'@'localhost' IDENTIFIED BY 'PASSWORD_PLACEHOLDER';");
         try {connection.close();} catch (Exception ignored) {
         }
      }
      ApplicationController.getInstance().getEasyLogger().info("UpdateManager", "Database has been checked for necessary updates.", null);
   }
   /**
    * Wraps the text in one transaction and adds a CRLF after every semicolon, so "A;B;" runs as
    * the lines "start transaction;", "A;", "B;", an empty line and "commit;". Runner output goes
    * to an in-memory buffer that is dropped. Returns true only when the script ran without
    * SQLException or IOException, and false for a null connection.
    */
   protected boolean executeSql(Connection connection, String sql) {
      boolean result = false;
      if (connection != null) {
         try {
            SqlScriptRunner runner = new SqlScriptRunner(connection, false, false);
            OutputStream out = new ByteArrayOutputStream();
            PrintWriter logWriter = new PrintWriter(out);
            runner.setLogWriter(logWriter);
            runner.setErrorLogWriter(logWriter);
            runner.runScript(new StringReader("start transaction;\r\n"+StringUtils.trimToEmpty(sql).replace(";",";\r\n")+"\r\ncommit;"));
            result = true;
         } catch (SQLException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return result;
   }
   /**
    * Prints the configured version, then reads the remote document into a buffer with the line
    * breaks dropped, printing any failure. It returns null on every path.
    */
   public String isApplicationUpdateAvailable() {
      String applicationVersion = ApplicationController.getInstance().getProperties("version.properties").getProperty("version");
      System.out.println(applicationVersion);
      try {
         // Create a URL for the desired page
         URL url = new URL("http://jokes4all.net/rss/000210111/jokes.xml");

         // Read all the text returned by the server
         URLConnection conn = url.openConnection ();
         // open the stream and put it into BufferedReader
         BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
          StringBuffer sb = new StringBuffer();
          String line;
          while ((line = rd.readLine()) != null) {
           sb.append(line);
          }
          rd.close();
          sb.toString();
      } catch (MalformedURLException exc) {
         exc.printStackTrace();
      } catch (IOException exc) {
         exc.printStackTrace();
      }
      return null;
   }
}
