package amadeus.asql.server;

import amadeus.biz.timer.impl.AmadeusTimerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * This listener gets called, whenever a context is initialized/destroyed (essentially at the startup/shutdown of the container).
 * 
 */
public class ContextListener implements ServletContextListener {
   /**
    * @param servletContextEvent
    * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
    */
   public void contextDestroyed(final ServletContextEvent servletContextEvent) {
      System.out.println("WAR CONTEXT DESTROYED!");
      AmadeusTimerImpl.getInstance().shutdown();
   }

   /**
    * @param servletContextEvent
    * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
    */
   public void contextInitialized(final ServletContextEvent servletContextEvent) {
      System.out.println("WAR CONTEXT INITIALIZED!");
      System.out.println("Amadeus Server Overview");
      System.out.println("-----------------------");
      System.out.println();
      System.out.print("Version:   " + getProperties("version.properties").getProperty("version"));
      final String revisions = getProperties("version.properties").getProperty("revision");
      try {
         final String build = StringUtils.substringAfterLast(revisions, ".build");
         if (build != null) {
            System.out.print(" Build " + build);
         }
         System.out.println();
      } catch (final Exception e) {
         // nothing
      }
      System.out.print("Revision:  " + getProperties("version.properties").getProperty("revision") + "\n");
      try {
         System.out.println("Timestamp: " + new Date(new Long(getProperties("version.properties").getProperty("timestamp")).longValue()));
      } catch (final Exception e) {
         // nothing
      }

      final String runningVersion = servletContextEvent.getServletContext().getServerInfo();
      System.out.println();
      System.out.println("Operating System: " + System.getProperty("os.name"));
      System.out.println();
      System.out.println(runningVersion);
      System.out.println();
   }

   private Properties getProperties(final String propertiesFile) {
      final Properties props = new Properties();

      InputStream is = null;
      try {
         is = getClass().getClassLoader().getResourceAsStream(propertiesFile);
         props.load(is);
      } catch (final IOException exc) {
         exc.printStackTrace();
      } finally {
         if (is != null) {
            try {
               is.close();
            } catch (final IOException e) {
               e.printStackTrace();
            }
         }
      }
      return props;
   }
}
