/*
 * Prints one standard-output line per command exchange, prefixed "ASQL: ". The line gives when the
 * command arrived, the command text, how long the reply took, and the execution code and message
 * taken from the reply. The reply is scanned as plain text between var and section tags rather
 * than parsed. A singleton created in the static initializer is handed out by getInstance. Helper
 * methods cache java.util.logging loggers and console handlers per day key and work out the
 * directory of the code source.
 */
package amadeus.tools;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public final class CommandLogger {

    // ### Static Members
    private static final CommandLogger INSTANCE;
    public static CommandLogger getInstance() {
        return INSTANCE;
    }
    static {
        INSTANCE = new CommandLogger();
    }
    
    // ### Members
    private final Map<String, Long> registry = new HashMap<>();
    
    private final DateFormat dfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final DateFormat dfFile = new SimpleDateFormat("yyyyMMdd");
        
    // ### Methods
    
    public void log(final Date receivedAt, final String asql, final Date sentAt, final String response) {
        // With neither time there is nothing to report, so nothing is printed.
        if (receivedAt == null && sentAt == null) {
            return;
        }
        // Each value is the text between an opening and a closing tag. commons-lang returns null
        // when a tag is missing, while a blank response yields empty strings.
        final String businessDate = (StringUtils.trimToNull(response) != null)
                ? StringUtils.substringBetween(response, "<var key=\"organization.businessdate\">", "</var") : "";
        final String status = (StringUtils.trimToNull(response) != null)
                ? StringUtils.substringBetween(response, "<section name=\"status\">", "</section>") : "";
        // Code and message are searched only inside the status section, so without that section
        // both come out null.
        final String code = (StringUtils.trimToNull(response) != null)
                ? StringUtils.substringBetween(status, "<var key=\"execution.code\">", "</var>") : "";
        final String message = (StringUtils.trimToNull(response) != null)
                ? StringUtils.substringBetween(status, "<var key=\"execution.message\">", "</var>") : "";
        
        final StringBuilder msg = new StringBuilder(1024);        
        // A known receive time starts the line with that time and the quoted command. Otherwise
        // the line starts with the current time and a marker for a server-initiated request.
        if (receivedAt != null) {
            msg.append(dfLog.format(receivedAt));
            msg.append(' ');
            msg.append("\"" + asql + "\"");
        } else {
            msg.append(dfLog.format(new Date()));
            msg.append(' ');
            msg.append("Server initiated request:");
        }
        if (sentAt != null) {
            msg.append(' ');
            // With both times the elapsed milliseconds are printed, e.g. received at 10:00:00.000
            // and sent at 10:00:00.250 prints 250ms. With only the send time, that timestamp is
            // printed, followed by "ms".
            if (receivedAt != null) {
                msg.append(sentAt.getTime() - receivedAt.getTime());
            } else {
                msg.append(dfLog.format(sentAt));
            }
            msg.append("ms");
            // Code and message are added only when the message tag was found or the response was
            // blank. For example, code 0 with message OK prints 0 "OK", and a blank message prints
            // the code alone.
            if (message != null) {
                msg.append(' ');
                msg.append(code);
                if (StringUtils.trimToNull(message) != null) {
                    msg.append(' ');
                    msg.append("\"" + message + "\"");
                }
            }
        } else {
            // A missing send time means the request got no reply.
            msg.append(" No answer received!");
        }
        
        System.out.println("ASQL: " + msg.toString());
    }
 
        
    private Map<String, Logger> loggerRegistry = new HashMap<>();    
    /**
     * Loggers are cached under dfFile's yyyyMMdd text. On the first use of a key, any handlers on
     * the logger are removed and only the console handler from getHandler is attached.
     */
    private Logger getLogger(final Date date) {
        String key = dfFile.format(date);
        
        if (!loggerRegistry.containsKey(key)) {
            Logger logger = Logger.getLogger("key");
            logger.setLevel(Level.INFO);
            
            Handler[] handlers = logger.getHandlers();
            if (handlers != null) {
                for (Handler handler : handlers) {
                    logger.removeHandler(handler);
                }
            }            
            logger.addHandler(getHandler(key));
                       
            loggerRegistry.put(key, logger);
        }
        
        return loggerRegistry.get(key);
    }
    
    
    private Map<String, Handler> handlerRegistry = new HashMap<>();
    /**
     * Handlers are cached per key and write each record's formatted message plus a newline. Any
     * exception while creating one makes the result null.
     */
    private Handler getHandler(final String key) {
        try {
            if (!handlerRegistry.containsKey(key)) {
                ConsoleHandler handler;
                
                handler = new ConsoleHandler();
                
                handler.setFormatter(new Formatter(){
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
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns the directory of the code source with its trailing slash, e.g. /opt/app/lib/app.jar
     * gives /opt/app/lib/. If the location cannot be resolved, user.dir cut after its last slash
     * is used instead.
     */
    private String getWorkingDir() {
        try {
            String tmp = CommandLogger.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            return tmp.substring(0, tmp.lastIndexOf('/') + 1);            
        } catch (URISyntaxException | NullPointerException e) {
            String tmp = System.getProperty("user.dir");
            return tmp.substring(0, tmp.lastIndexOf('/') + 1);                        
        }
    }
}
