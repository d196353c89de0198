package amadeus.licence.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the licence status of each organization and verifies it with the licence portal through
 * {@link GastroPortalConnection}.
 * <ul>
 * <li>CONFIRMED: the portal sent the licence of this organization and the devices in use stay
 * within it; that licence is kept as shadow licence.</li>
 * <li>WATCHLISTED: the licence was sent, but more devices are in use than it allows.</li>
 * <li>UNTRUSTED: the portal can't be reached, but a shadow licence of an earlier confirmation
 * exists.</li>
 * <li>REJECTED: the portal refused, sent no valid licence for this organization, or can't be
 * reached and no shadow licence exists.</li>
 * </ul>
 * The portal address is the setting {@code licence.url} (system property, else the file
 * licence.properties on the class path), else the address of the code.
 */
public final class ClientLicenceManager {

	/** The portal address the code has (the default of Organizations.licenceUrl). */
	private static final String DEFAULT_URL = "http://portal.vendor.example/interface/";

	/** Interface version sent to the portal. */
	private static final int IFACE = 1;

	/**
	 * Eager singleton. All state is held in per-organization maps keyed by organization id.
	 */
	private static final ClientLicenceManager INSTANCE = new ClientLicenceManager();

	private final Map<Integer, LicenceStatus> status = new ConcurrentHashMap<Integer, LicenceStatus>();

	private final Map<Integer, String> lastInfo = new ConcurrentHashMap<Integer, String>();

	private final Map<Integer, Long> watchlistedStart = new ConcurrentHashMap<Integer, Long>();

	private final Map<Integer, Long> untrustedStart = new ConcurrentHashMap<Integer, Long>();

	/** Milliseconds spent UNTRUSTED in earlier periods. */
	private final Map<Integer, Long> untrustedCumulation = new ConcurrentHashMap<Integer, Long>();

	private final Map<Integer, Long> rejectedStart = new ConcurrentHashMap<Integer, Long>();

	/**
	 * The last licence the portal sent for this number. Its presence alone decides UNTRUSTED over
	 * REJECTED when the portal can't be reached.
	 */
	private final Map<Integer, LicenceData> shadowLicence = new ConcurrentHashMap<Integer, LicenceData>();

	private final Map<Integer, LicenceData> licenceData = new ConcurrentHashMap<Integer, LicenceData>();

	private ClientLicenceManager() {
	}

	public static ClientLicenceManager getInstance() {
		return INSTANCE;
	}

	public LicenceStatus getLicenceStatus(int organizationId) {
		LicenceStatus s = status.get(organizationId);
		// An unknown organization reads as NOTSET, which makes its next verifyLicence an
		// activation.
		return s == null ? LicenceStatus.NOTSET : s;
	}

	public void setLicenceStatus(int organizationId, LicenceStatus licenceStatus) {
		status.put(organizationId, licenceStatus);
	}

	/** What the last verification of the organization found, null before the first. */
	public String getLastLicenceInfo(int organizationId) {
		return lastInfo.get(organizationId);
	}

	public void removeWatchlistedStart(int organizationId) {
		watchlistedStart.remove(organizationId);
	}

	public void removeUntrustedCumulation(int organizationId) {
		untrustedCumulation.remove(organizationId);
	}

	public void removeRejectedStart(int organizationId) {
		rejectedStart.remove(organizationId);
	}

	public void removeUntrustedStart(int organizationId) {
		untrustedStart.remove(organizationId);
	}

	public void removeShadowLicence(int organizationId) {
		shadowLicence.remove(organizationId);
	}

	public void removeLicenceData(int organizationId) {
		licenceData.remove(organizationId);
	}

	/**
	 * Asks the portal for the licence of the organization (activation while its status is NOTSET,
	 * else validation) and sets the status from the answer.
	 *
	 * @param number the organization number (Betriebsnummer)
	 * @param data the organization and the devices it uses; null leaves every status unchanged
	 * @param code the licence key of the organization
	 */
	public LicenceStatus verifyLicence(int number, LicenceData data, String code) {
		// Null data returns NOTSET without touching any map.
		if (data == null) {
			return LicenceStatus.NOTSET;
		}
		int id = data.getOrganizationId();
		// Stored before the portal is asked, so it is kept even when the verification fails.
		licenceData.put(id, data);
		String url = getServiceUrl();
		GastroPortalConnection portal = GastroPortalConnection.getInstance();
		LicenceData licence;
		try {
			String footprint = generateHardwareFootprint();
			// Only NOTSET activates; any other status, REJECTED included, validates. Setting
			// NOTSET through setLicenceStatus makes the next call activate again.
			licence = getLicenceStatus(id) == LicenceStatus.NOTSET
					? portal.activateLicence(url, number, IFACE, code, footprint)
					: portal.validateLicence(url, number, IFACE, code, footprint);
		} catch (AmadeusGastroException | RuntimeException e) {
			// UNTRUSTED needs both a shadow licence and an unreachable server. A reachable portal
			// that fails the call rejects.
			if (shadowLicence.containsKey(id) && !portal.isReachableServer(url)) {
				return setStatus(id, LicenceStatus.UNTRUSTED, "Lizenzportal nicht erreichbar: " + e.getMessage());
			}
			return setStatus(id, LicenceStatus.REJECTED, e.getMessage());
		}
		// A licence for another number rejects and leaves the shadow licence as it was.
		if (licence.getNumber() != number) {
			return setStatus(id, LicenceStatus.REJECTED, "Lizenz gilt für Betrieb " + licence.getNumber());
		}
		// Kept before the device counts are checked, so a WATCHLISTED answer still serves as
		// shadow licence later.
		shadowLicence.put(id, licence);
		// The first type in enum order that is over its count decides the info. For example, 3
		// AMA_TERMINAL in use with 2 licensed gives "AMA_TERMINAL: 3 in Gebrauch, 2 lizenziert".
		for (LicenceData.DeviceType type : LicenceData.DeviceType.values()) {
			if (data.getDeviceCount(type) > licence.getDeviceCount(type)) {
				return setStatus(id, LicenceStatus.WATCHLISTED,
						type + ": " + data.getDeviceCount(type) + " in Gebrauch, " + licence.getDeviceCount(type) + " lizenziert");
			}
		}
		return setStatus(id, LicenceStatus.CONFIRMED, "Lizenz bestätigt");
	}

	/** Sets the status with its info and keeps the start of a watchlisted, untrusted or rejected period. */
	private LicenceStatus setStatus(int id, LicenceStatus licenceStatus, String info) {
		long now = System.currentTimeMillis();
		Long untrusted = untrustedStart.get(id);
		// Leaving UNTRUSTED adds the finished period to the cumulation. A start of 1000 and now
		// 61000 adds 60000 ms.
		if (licenceStatus != LicenceStatus.UNTRUSTED && untrusted != null) {
			Long before = untrustedCumulation.get(id);
			untrustedCumulation.put(id, (before == null ? 0L : before) + now - untrusted);
			untrustedStart.remove(id);
		}
		if (licenceStatus == LicenceStatus.UNTRUSTED) {
			// putIfAbsent keeps the start of the first of several UNTRUSTED results in a row; the
			// watchlisted and rejected starts work the same way.
			untrustedStart.putIfAbsent(id, now);
		}
		if (licenceStatus == LicenceStatus.WATCHLISTED) {
			watchlistedStart.putIfAbsent(id, now);
		} else {
			watchlistedStart.remove(id);
		}
		if (licenceStatus == LicenceStatus.REJECTED) {
			rejectedStart.putIfAbsent(id, now);
		} else {
			rejectedStart.remove(id);
		}
		status.put(id, licenceStatus);
		// A null info stores the status name instead.
		lastInfo.put(id, info == null ? licenceStatus.name() : info);
		return licenceStatus;
	}

	private String getServiceUrl() {
		// The system property wins over licence.properties. The file is read on every call, and a
		// failed read falls back to DEFAULT_URL.
		String url = System.getProperty("licence.url");
		if (url == null) {
			try (InputStream in = ClientLicenceManager.class.getClassLoader().getResourceAsStream("licence.properties")) {
				if (in != null) {
					Properties properties = new Properties();
					properties.load(in);
					url = properties.getProperty("licence.url");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return url == null ? DEFAULT_URL : url;
	}

	/**
	 * A fingerprint of this machine: the MD5 (32 hex digits) of its host name and the hardware
	 * addresses of its network interfaces.
	 */
	public String generateHardwareFootprint() {
		List<String> parts = new ArrayList<String>();
		try {
			parts.add(InetAddress.getLocalHost().getHostName());
		} catch (IOException e) {
			// An unresolvable host name becomes "localhost", so a footprint is still produced.
			parts.add("localhost");
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				byte[] mac = interfaces.nextElement().getHardwareAddress();
				if (mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						sb.append(String.format("%02x", b));
					}
					parts.add(sb.toString());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only the hardware addresses are sorted and the host name stays first, so interface order
		// doesn't change the digest. With no addresses the sublist is empty.
		Collections.sort(parts.subList(1, parts.size()));
		try {
			// Parts are joined by "|". For example, host "kasse" with one address 001122334455
			// hashes "kasse|001122334455".
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
