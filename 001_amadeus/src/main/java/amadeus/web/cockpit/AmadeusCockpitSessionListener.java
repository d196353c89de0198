/*
 * Prints a line to standard output whenever an HTTP session is created or destroyed.
 */
package amadeus.web.cockpit;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class AmadeusCockpitSessionListener implements HttpSessionListener {

  @Override
  public void sessionCreated(HttpSessionEvent event) {
    System.out.println("Session created."); 
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent event) {
    System.out.println("Session destroyed.");
    }
}
