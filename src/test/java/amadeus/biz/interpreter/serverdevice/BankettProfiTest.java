package amadeus.biz.interpreter.serverdevice;

import static org.junit.Assert.assertEquals;

import amadeus.biz.session.WebSession;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import standins.BankettServer;

/**
 * The BankettProfi interface of organization 23, saved in the cockpit against the banquet
 * system's stand-in. Its own organization: an import takes over the articles, prices, VATs and
 * virtual documents that the feed does not list. Needs MariaDB (scripts/mariadb.sh).
 */
public class BankettProfiTest {

  /**
   * Schema of organization 23, the id given to business() and login().
   */
  private static final String SCHEMA = "amadeus_23";

  private static long count(String sql) throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        ResultSet rs = connection.createStatement().executeQuery(sql)) {
      // COUNT(*) always yields one row, so next() is not checked.
      rs.next();
      return rs.getLong(1);
    }
  }

  /** The events of these numbers in the stand-in's folder, each at sale point 1. */
  private static void events(Path folder, int... numbers) throws Exception {
    // The file is written anew each time, so the feed lists only the numbers given, in their
    // order.
    StringBuilder xml = new StringBuilder();
    for (int number : numbers) {
      xml.append("<Veranstaltung><VA_Nr>").append(number).append("</VA_Nr><Verkaufsstelle>1</Verkaufsstelle></Veranstaltung>");
    }
    Files.write(folder.resolve("Amadeus_Veranstaltung.xml"), xml.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Saves the interface inactive and active again, as the cockpit does: it imports at once. */
  private static void restart(WebSession cockpit, Map<String, Object> device) {
    device.put("active", "false");
    cockpit.saveSoftwareInterface(device);
    device.put("active", "true");
    cockpit.saveSoftwareInterface(device);
  }

  private static void waitForDebitors(long debitors) throws Exception {
    // Up to 100 × 100 ms, ten seconds; a miss is not raised here but by the assertion after it.
    for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM Debitors WHERE source_system = 'BANKETT'") < debitors; i++) {
      Thread.sleep(100);
    }
  }

  @Test
  public void eventsKeepTheirOwnCardsAndDebitors() throws Exception {
    TestOrganization.master();
    TestOrganization.business(SCHEMA, 23, "Bankettbetrieb", null, null);
    Path folder = Files.createTempDirectory("bankett");
    // no sale points: a new site would copy site 0, which has no price level yet
    Files.write(folder.resolve("Amadeus_Verkaufsstellen.xml"), new byte[0]);
    events(folder, 1, 2);
    BankettServer bankett = new BankettServer("Administrator", "bankett", folder);
    Map<String, Object> device = new HashMap<String, Object>();
    device.put("number", "10");
    device.put("name", "Bankett");
    device.put("active", "true");
    device.put("typenumber", "23");
    device.put("parameters", "URL=http://127.0.0.1:" + bankett.start(0) + "/export,username=Administrator,password=bankett");
    WebSession cockpit = new WebSession();
    cockpit.login(23);
    // saved active, the interface imports at once: events 1 and 2 become menu cards 110 and 210
    cockpit.saveSoftwareInterface(device);
    waitForDebitors(2);
    // Card numbers are event number × 100 + 10: event 1 gives 110, event 2 gives 210.
    assertEquals(2, count("SELECT COUNT(DISTINCT number) FROM Debitors WHERE source_system = 'BANKETT' AND source_id IN (110, 210)"));
    // a new event listed before the others
    events(folder, 3, 1, 2);
    // Set only once the interface is saved under number 10.
    device.put("oldnbr", "10");
    restart(cockpit, device);
    waitForDebitors(3);
    assertEquals(3, count("SELECT COUNT(*) FROM MenuCards WHERE number IN (110, 210, 310) AND is_active = 'Y'"));
    // the feed is gone
    bankett.stop();
    restart(cockpit, device);
    // Waits up to three seconds for a card to go inactive; the assertion below fails if one does.
    for (int i = 0; i < 30 && count("SELECT COUNT(*) FROM MenuCards WHERE number IN (110, 210, 310) AND is_active = 'Y'") == 3; i++) {
      Thread.sleep(100);
    }
    // Saved inactive so the interface stops importing from the stopped feed.
    device.put("active", "false");
    cockpit.saveSoftwareInterface(device);
    // An import that cannot reach the feed keeps all three cards active.
    assertEquals(3, count("SELECT COUNT(*) FROM MenuCards WHERE number IN (110, 210, 310) AND is_active = 'Y'"));
  }
}
