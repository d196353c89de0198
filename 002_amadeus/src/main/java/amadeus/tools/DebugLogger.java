/*
 * Appends text messages to log files named by day and by a caller-given name, using
 * java.util.logging. log fetches the logger for the key built from the timestamp's day and the
 * name. On the first use of a key, the logger's handlers are stripped and a file handler opened in
 * append mode is attached. Loggers and file handlers stay cached in maps for the life of the
 * singleton, so each day and name pair opens its file once.
 */
package amadeus.tools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class DebugLogger {

    // ### Static Members
    private static final DebugLogger INSTANCE;

    // ### Constructors
    private DebugLogger() {
    }

    // ### Static Methods
    public static DebugLogger getInstance() {
        return INSTANCE;
    }

    /** Static initializer */
    static {
        INSTANCE = new DebugLogger();
    }

    // ### Members
    private final DateFormat dfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final DateFormat dfFile = new SimpleDateFormat("yyyyMMdd");


    // ### Methods
    public void log(final String name, final Date timestamp, final String message) {
        // Timestamp and message must not be null. Each line is the timestamp's toString, a dash
        // and the message.
        getLogger(name, timestamp).info(timestamp.toString() + " - " + message.toString());
    }

    private Map<String, Logger> loggerRegistry = new HashMap<>();

    private Logger getLogger(final String name, final Date date) {
        // Example: name orders gives <yyyyMMdd>_orders, which is both the logger name and the log
        // file's base name.
        String key = dfFile.format(date) + "_"  + name;

        if (!loggerRegistry.containsKey(key)) {
            Logger logger = Logger.getLogger(key);
            logger.setLevel(Level.INFO);

            // Handlers already on the named logger are removed, so output goes only to the file
            // handler chosen here.
            Handler[] handlers = logger.getHandlers();
            if (null != handlers) {
                for (Handler handler : handlers) {
                    logger.removeHandler(handler);
                }
            }
            Handler fileHandler = getHandler(key);
            // A null handler leaves the logger without a file of its own.
            if (null != fileHandler) {
                logger.addHandler(fileHandler);
            }
            loggerRegistry.put(key, logger);
        }

        return loggerRegistry.get(key);
    }

    private Map<String, FileHandler> handlerRegistry = new HashMap<>();

    private FileHandler getHandler(final String key) {
        try {
            if (false == handlerRegistry.containsKey(key)) {
                FileHandler handler;
                try {
                    // The first choice is a logs folder beside the code source. If that file
                    // cannot be opened, for example because the folder does not exist, the file
                    // goes directly into that directory.
                    handler = new FileHandler(getWorkingDir() + "logs/" + key + ".log", true);
                } catch (java.io.IOException e) {
                    handler = new FileHandler(getWorkingDir() + key + ".log", true);
                }

                // The formatter drops level, time and source fields, writing just the message and
                // a newline.
                handler.setFormatter(new Formatter() {

                    @Override
                    public String format(LogRecord record) {
                        StringBuilder buf = new StringBuilder(1024);
                        buf.append(formatMessage(record));
                        buf.append('\n');
                        return buf.toString();
                    }

                });

                handlerRegistry.put(key, handler);
            }

            return handlerRegistry.get(key);
        } catch (SecurityException | java.io.IOException e) {
            // On failure null is returned, and the logger then keeps only its parent handlers.
            Logger.getLogger(DebugLogger.class.getName()).log(Level.WARNING, "Cannot open log file for " + key, e);
            return null;
        }
    }

    /**
     * Gives the code source's folder with a trailing slash, or user.dir cut after its last slash
     * when the location cannot be resolved.
     */
    private String getWorkingDir() {
        try {
            String tmp = DebugLogger.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            return tmp.substring(0, tmp.lastIndexOf('/') + 1);
        } catch (URISyntaxException | NullPointerException e) {
            String tmp = System.getProperty("user.dir");
            return tmp.substring(0, tmp.lastIndexOf('/') + 1);
        }
    }
}
