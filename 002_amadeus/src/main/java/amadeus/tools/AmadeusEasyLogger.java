/*
 * Provides one process-wide logger that prints every level as a line on standard output. For fatal
 * errors it can also mail the message and stack trace for an organization. The single instance is
 * built when the class loads. Its constructor resets Logback from the classpath resource
 * logger.xml and turns off several library loggers. fatal reads the "Send Mail" master-data value
 * through a short-lived application context and keeps the answer in a static flag that all callers
 * share.
 */
package amadeus.tools;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.EasyLogger;
import amadeus.common.Organization;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.MasterDataManagerImpl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.slf4j.LoggerFactory;

public final class AmadeusEasyLogger implements EasyLogger {

    // ### Static Members
    private static EasyLogger instance = new AmadeusEasyLogger();

    // ### Members
    private Logger logger;

    /**
     * Shared by all organizations, this holds the last "Send Mail" answer read in fatal. It starts
     * as true, so mail is sent until a lookup says otherwise, and calls that skip the lookup reuse
     * it.
     */
    private static boolean sendmail = true;

    // ### Constructors
    private AmadeusEasyLogger() {
        try {
            // Logging configuration
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Clearing the current configuration first means only what logger.xml sets up is
            // active after doConfigure.
            loggerContext.reset();
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(loggerContext);

            // The resource is looked up on the class path, so logger.xml must be reachable from
            // this class's class loader.
            InputStream config = AmadeusEasyLogger.class.getClassLoader().getResourceAsStream("logger.xml");
            try {
                // Logback's configuration is applied to the context LoggerFactory hands out
                // below, replacing its default configuration.
                configurator.doConfigure(config);
            } catch (JoranException exc) {
                throw new AmadeusConfigurationException("Logging Configuration logger.xml is invalid!");
            }

            // Disable logging from libraries
            logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("o.h");
            logger.setLevel(Level.OFF);
            logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.hibernate");
            logger.setLevel(Level.OFF);
            logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.mchange");
            logger.setLevel(Level.OFF);
            logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("net.sf.ehcache");
            logger.setLevel(Level.OFF);
        } catch (Exception exc) {
            // Setup exceptions are printed rather than thrown, so the singleton is still created
            // and the print methods, which use only standard output, keep working.
            exc.printStackTrace();
        }
    }

    // ### Static Methods
    public static EasyLogger getInstance() {
        return instance;
    }

    // ### Methods

    private final DateFormat dfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private String formatNow() {
        // SimpleDateFormat keeps mutable state, so callers are serialized on this one instance,
        // which all level methods share.
        synchronized (dfLog) {
            return dfLog.format(new Date());
        }
    }

    @Override
    public void debug(final String source, final String message, final Object[] parameters) {
        String msg = formatMessage(message, parameters);
        // The source argument is not part of the output; only the formatted message follows the
        // level, time and thread id.
        System.out.println("DEBUG: " + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + msg);
    }

    private String formatMessage(final String message, final Object[] parameters) {
        String msg;
        // With parameters, placeholders are filled by position, e.g. "Saved {0} rows" with [3]
        // gives "Saved 3 rows". Without parameters the text is kept verbatim, so braces are not
        // interpreted.
        if (parameters != null) {
            msg = MessageFormat.format(message, parameters);
        } else {
            msg = message;
        }
        // A null result prints as an empty string instead of "null".
        return (msg != null) ? msg : "";
    }

    @Override
    public void error(final String source, final String message, final Object[] parameters) {
        String msg = formatMessage(message, parameters);
        System.out.println("ERROR: " + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + msg);
    }

    @Override
    public void fatal(Throwable exc, final Organization organization) {
        if (exc == null) {
            return;
        }
        // The trace goes to standard output first, so it is kept even if building or sending the
        // mail fails later.
        exc.printStackTrace(System.out);
        System.out.println("FATAL: " + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + exc.getMessage());
        String stacktrace = "";
        String toSend;
        try {
            String message;
            try {
                message = exc.getMessage();
            } catch (Exception e1) {
                // If reading the message throws, the method ends here and no mail is sent.
                return;
            }
            StringWriter sw = new StringWriter();
            exc.printStackTrace(new PrintWriter(sw));
            stacktrace = sw.toString();

            // Mail body: the message (left out if null) and then the full stack trace, each
            // followed by two line separators.
            toSend = (message == null) ? "" : message + System.lineSeparator() + System.lineSeparator();
            toSend += (stacktrace == null) ? "" : stacktrace + System.lineSeparator() + System.lineSeparator();

            try {
                boolean sendmaill = true;
                // For a HibernateException or a null organization the master-data lookup is
                // skipped, and the flag left by the last lookup decides whether to mail.
                if (!(exc instanceof HibernateException) && organization != null) {
                    // Locking on the organization keeps two fatal calls for the same organization
                    // from opening contexts and writing the flag concurrently.
                    synchronized (organization) {
                        ApplicationContext appctx = getApplicationContext(organization);
                        // Check "Send Mail" in Master Data
                        sendmaill = ("true".equals(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Send Mail"))) ? true : false;
                        closeApplicationContext(appctx);
                        sendmail = sendmaill;
                    }                    
                }
                if (sendmail)
                    SendMail.getInstance().sendMail(organization, toSend);
            } catch (Exception e) {
                // Failures in the lookup or in sending are printed and not passed on to the
                // caller.
                e.printStackTrace();
            }
        } catch (Exception e) {
            return;
        }
    }

    private ApplicationContext getApplicationContext(final Organization org) {
        Properties sessionData = new Properties();
        // The context is keyed only by the organization id, passed as a string under org_id.
        sessionData.put("org_id", Integer.toString(org.getId()));

        ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
        return appctx;
    }

    private void closeApplicationContext(ApplicationContext appctx) {
        // A null context is ignored, so callers can pass whatever getApplicationContext returned.
        if (appctx != null) {
            ApplicationController.getInstance().closeApplicationContext(appctx);
        }
    }

    @Override
    public void info(final String source, final String message, final Object[] parameters) {
        String msg = formatMessage(message, parameters);
        System.out.println("INFO: " + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + msg);
    }

    @Override
    public void warn(final String source, final String message, final Object[] parameters) {
        String msg = formatMessage(message, parameters);
        System.out.println("WARNING: " + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + msg);
    }
}
