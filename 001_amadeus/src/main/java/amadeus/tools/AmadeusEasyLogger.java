/*
 * Writes debug, info, warning and error lines to standard output with a timestamp and thread id.
 * Fatal throwables are printed and, optionally, their message and stack trace are e-mailed. The
 * constructor configures Logback once from logger.xml on the classpath and silences several
 * library loggers, but the console lines of the log methods bypass Logback. Whether mail is sent
 * comes from the organization's "Send Mail" master data and is kept in a static flag shared by
 * later calls. The source argument never appears in the output.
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

/**
 * Singleton Implementierung von einfachem Logging
 */
public final class AmadeusEasyLogger implements EasyLogger
{
	private static EasyLogger instance = new AmadeusEasyLogger();

	private Logger logger;


	private AmadeusEasyLogger()
	{
		// Any failure here, including an invalid configuration, is only printed, so creating the
		// singleton never fails and console logging still works.
		try {
			LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
			// The reset clears any previous Logback configuration, so only logger.xml applies.
			context.reset();
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);

			InputStream	 istream = AmadeusEasyLogger.class.getClassLoader().getResourceAsStream("logger.xml");

			try {
				configurator.doConfigure(istream);
			} catch (JoranException je) {
				throw new AmadeusConfigurationException("Logging Configuration logger.xml is invalid!");
			}
			// The field is reused for each library logger and ends up holding the last one. These
			// four are turned off after configuration, so they stay silent whatever logger.xml
			// sets.
			logger = (Logger) LoggerFactory.getLogger("o.h");
			logger.setLevel(Level.OFF);
			logger = (Logger) LoggerFactory.getLogger("org.hibernate");
			logger.setLevel(Level.OFF);
			logger = (Logger) LoggerFactory.getLogger("com.mchange");
			logger.setLevel(Level.OFF);
			logger = (Logger) LoggerFactory.getLogger("net.sf.ehcache");
			logger.setLevel(Level.OFF);

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public static EasyLogger getInstance()
	{
		return instance;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so this single instance is used only under its lock.
	 */
	private final DateFormat dfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private String formatNow()
	{
		synchronized (dfLog) {
			return dfLog.format(new Date());
		}
	}

	@Override
	public void debug(String source, String message, Object[] values)
	{
		String msg = formatMessage(message, values);
		System.out.println("DEBUG: " + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + msg);
	}

	/**
	 * Placeholders such as {0} are expanded only when values is non-null, so a message with
	 * placeholders and a null array prints unchanged; a null result becomes an empty string.
	 */
	private String formatMessage(String message, Object[] values)
	{
		String msg;
		if (values != null)
		{
			msg = MessageFormat.format(message, values);
		}
		else
		{
			msg = message;
		}
		return (msg != null) ? msg : "";
	}

	@Override
	public void error(String source, String message, Object[] values)
	{
		String msg = formatMessage(message, values);

		System.out.println("ERROR: "  + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + msg);

	}

	/**
	 * Holds the most recent mail decision and starts as true. It is reused unchanged whenever the
	 * throwable is a HibernateException or no organization is given.
	 */
	private static boolean sendmail = true;
	@Override
	public void fatal(Throwable throwable, Organization org)
	{
		if (throwable == null)
		{
			return;
		}
		// The trace goes to standard output first, so it is visible even if building or sending
		// the mail fails.
		throwable.printStackTrace(System.out);
		System.out.println("FATAL: "  + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + throwable.getMessage());
		String toSend = "";
		try
		{
			String msg;
			try
			{
				msg = throwable.getMessage();
			}
			catch (Exception e1)
			{
				return;
			}
			StringWriter sw = new StringWriter();
			throwable.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();

			// The mail body is the message, a blank line, the stack trace and another blank line;
			// a null message leaves only the trace.
			toSend = (msg == null) ? "" : msg + System.lineSeparator() + System.lineSeparator();
			toSend = toSend + (stacktrace == null ? "" : (stacktrace + System.lineSeparator() + System.lineSeparator()));

			// Send an e-mail, if an exception occurred
			try
			{
				boolean sendmaill = true;
				// Hibernate exceptions skip the master-data lookup, which would open a new
				// application context and read through it.
				if (!(throwable instanceof HibernateException))
				{
					if (org != null)
					{
						// Locking on the organization serializes lookups for the same organization
						// object. The temporary context is closed as soon as the value has been
						// read.
						synchronized (org)
						{
							ApplicationContext  appctx = getApplicationContext(org);
							sendmaill = "true".equals(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Send Mail"));
							closeApplicationContext(appctx);
							AmadeusEasyLogger.sendmail = sendmaill;
						}
					}
				}

				// Reads the static flag, so a value stored by another thread's lookup can decide
				// the outcome here.
				if (sendmail)
				{
					SendMail.getInstance().sendMail(org, toSend);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e) {
		}


	}

	private ApplicationContext getApplicationContext(Organization org) {
		ApplicationContext appctx;
		Properties sessionData = new Properties();
		// The temporary context carries only the organization id, under the key org_id.
		sessionData.put("org_id", Integer.toString(org.getId()));
		appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
		return appctx;
	}

	private void closeApplicationContext(ApplicationContext appctx) {
		if (appctx != null) {
			ApplicationController.getInstance().closeApplicationContext(appctx);
		}

	}

	@Override
	public void info(String source, String message, Object[] values)
	{
		String msg = formatMessage(message, values);
		System.out.println("INFO: "  + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + msg);
	}

	@Override
	public void warn(String source, String message, Object[] values)
	{
		String msg = formatMessage(message, values);
		System.out.println("WARNING: "  + formatNow() + ", Thread " + Thread.currentThread().getId() + ", " + msg);
	}


}
