/*
 * Checked exception for licence client failures. The two constructors that take a message also
 * print an ERROR line to standard output, with a millisecond timestamp, the current thread id and
 * the message. The no-argument and cause-only constructors print nothing.
 */
package amadeus.licence.client;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AmadeusGastroException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public AmadeusGastroException() {
        super();
    }

    public AmadeusGastroException(String message, Throwable cause) {
    		super(message, cause);    		
    		// A new SimpleDateFormat is built on each call because that class is not thread-safe
    		// and must not be shared.
    		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    		System.out.println("ERROR: "+ dateFormat.format(new Date())+", Thread "+ Thread.currentThread().getId()+", "+ message);
    }

    public AmadeusGastroException(String message) {
        super(message);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		System.out.println("ERROR: "+ dateFormat.format(new Date())+", Thread "+ Thread.currentThread().getId()+", "+ message);
    }

    public AmadeusGastroException(Throwable cause) {
        super(cause);
    }
	
}
