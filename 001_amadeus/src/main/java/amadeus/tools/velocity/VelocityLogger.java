/*
 * Sends Velocity's log output to standard output. Every level counts as enabled, each message is
 * printed with its numeric level, and a given throwable's stack trace follows the message.
 */
package amadeus.tools.velocity;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

public class VelocityLogger implements LogChute {

	@Override
	public void init(RuntimeServices rs) {

	}

	@Override
	public boolean isLevelEnabled(int level) {

		return true;
	}

	@Override
	public void log(int level, String message) {

		System.out.println("Level " + level + ": " + message);
	}

	@Override
	public void log(int level, String message, Throwable t) {

		log(level, message);
		t.printStackTrace();
	}
}
