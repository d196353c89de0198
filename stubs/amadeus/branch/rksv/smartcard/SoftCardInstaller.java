// Stand-in for plugging a PC/SC card reader with an RKSV signature card into the server (device):
// registers SoftCardTerminalProvider when the web application starts (listener in web.xml).
package amadeus.branch.rksv.smartcard;

import java.security.Security;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class SoftCardInstaller implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		if (Security.getProvider("SoftCard") == null) {
			Security.insertProviderAt(new SoftCardTerminalProvider(), 1);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}
}
