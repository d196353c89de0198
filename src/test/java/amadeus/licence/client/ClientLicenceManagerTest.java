/*
 * Runs ClientLicenceManager's verification against a local HTTP portal that refuses, and against a
 * port with no listener. The licence.url system property selects the portal; tearDown clears it
 * and stops any started server after each test. The manager is a singleton that keeps a status per
 * organization, so each test uses its own organization id (31, 32).
 */
package amadeus.licence.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import amadeus.licence.portal.LicencePortalStandIn;

public class ClientLicenceManagerTest {

	private final ClientLicenceManager manager = ClientLicenceManager.getInstance();

	private HttpServer portal;

	private LicenceData data(int organizationId) {
		LicenceData data = new LicenceData();
		data.setOrganizationId(organizationId);
		data.setNumber(4711);
		data.getDevices().add(new LicenceData.DeviceData(LicenceData.DeviceType.AMA_TERMINAL, 2));
		return data;
	}

	@After
	public void tearDown() {
		System.clearProperty("licence.url");
		if (portal != null) {
			portal.stop(0);
		}
	}

	@Test
	public void refusedActivationAndValidationRejectTheOrganization() throws Exception {
		portal = LicencePortalStandIn.start(0);
		// Port 0 lets the system choose a free port, and the URL is built from the port actually
		// bound.
		System.setProperty("licence.url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/interface/");

		assertEquals(LicenceStatus.REJECTED, manager.verifyLicence(4711, data(31), "LICENCEKEY12"));
		assertEquals(LicenceStatus.REJECTED, manager.getLicenceStatus(31));
		assertTrue(manager.getLastLicenceInfo(31), manager.getLastLicenceInfo(31).contains(LicencePortalStandIn.REFUSAL));

		// the second verification validates (status is no longer NOTSET) and is refused as well
		assertEquals(LicenceStatus.REJECTED, manager.verifyLicence(4711, data(31), "LICENCEKEY12"));
		assertTrue(manager.getLastLicenceInfo(31).contains("Validate: "));
	}

	@Test
	public void unreachablePortalWithoutShadowLicenceRejects() throws Exception {
		int port;
		// Binds a free port and closes it at once, so the URL points at a port where nothing
		// listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("licence.url", "http://127.0.0.1:" + port + "/interface/");
		// A confirmed status set beforehand shows that an unreachable portal turns even a
		// confirmed organization to REJECTED.
		manager.setLicenceStatus(32, LicenceStatus.CONFIRMED);
		assertEquals(LicenceStatus.REJECTED, manager.verifyLicence(4711, data(32), "LICENCEKEY12"));
		assertEquals(LicenceStatus.REJECTED, manager.getLicenceStatus(32));
	}
}
