/*
 * Logging contract with four message levels that take varargs parameters, plus fatal, which logs a
 * throwable for an organization.
 */
package amadeus.common;

public interface EasyLogger {

    public void debug(String message, String mailSubject, Object... params);
    
    public void info(String module, String message, Object... params);
    
    public void warn(String module, String message, Object... params);
    
    public void error(String module, String message, Object... params);
    
    public void fatal(final Throwable exc, final Organization org);
}
