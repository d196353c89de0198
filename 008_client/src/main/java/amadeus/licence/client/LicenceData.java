/*
 * Carries one organization's licence terms: number, version, offline flag, name and address, and
 * device counts. An instance is either built empty and filled through setters, or parsed from the
 * portal's XML by the String constructor. That constructor walks direct children by exact node
 * name through child and text and turns any parse or format failure into AmadeusGastroException.
 * getDeviceCount then sums the device entries per kind.
 */
package amadeus.licence.client;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The licence of one organization: its number, version, address and the devices in use. The
 * server fills it from its own data (LicenceManagerImpl); the portal answers with a licence in the
 * same terms, read by {@link #LicenceData(String)}:
 * {@code <ns2:licence><number/><version/><offline/><organization><name/>...</organization>
 * <devices><device><type/><count/></device></devices></ns2:licence>}.
 */
public class LicenceData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Kinds of device a licence counts. */
	public static enum DeviceType {
		AMA_TERMINAL,
		AMA_DD,
		AMA_DEVICE,
		IMPORTEXPORT
	}

	/** The number of devices of one kind. */
	public static class DeviceData implements Serializable {

		private static final long serialVersionUID = 1L;

		private final DeviceType type;

		private final int count;

		public DeviceData(DeviceType type, int count) {
			this.type = type;
			this.count = count;
		}

		public DeviceType getType() {
			return type;
		}

		public int getCount() {
			return count;
		}
	}

	/** Name and address of the organization. */
	public static class OrganizationData implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name, name1, name2, street1, street2, zipCode, town, country;

		public void setName(String name) {
			this.name = name;
		}

		public void setName1(String name1) {
			this.name1 = name1;
		}

		public void setName2(String name2) {
			this.name2 = name2;
		}

		public void setStreet1(String street1) {
			this.street1 = street1;
		}

		public void setStreet2(String street2) {
			this.street2 = street2;
		}

		public void setZipCode(String zipCode) {
			this.zipCode = zipCode;
		}

		public void setTown(String town) {
			this.town = town;
		}

		public void setCountry(String country) {
			this.country = country;
		}
	}

	private String version;

	private int number;

	private int organizationId;

	private boolean offline;

	private final OrganizationData organization = new OrganizationData();

	private final List<DeviceData> devices = new ArrayList<DeviceData>();

	public LicenceData() {
	}

	/**
	 * Reads the licence the portal sent (namespace prefixes other than the one of the licence
	 * element removed).
	 *
	 * @throws AmadeusGastroException where the text is no licence
	 */
	public LicenceData(String xml) throws AmadeusGastroException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature, any document that contains a DOCTYPE declaration fails to parse,
			// and that exception is wrapped by the generic catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// The factory is not namespace-aware by default, so node names keep their prefix.
			// endsWith therefore accepts both licence and ns2:licence as root, while the child
			// names below must match exactly without a prefix.
			if (!root.getNodeName().endsWith("licence")) {
				throw new AmadeusGastroException("Keine Lizenz: " + root.getNodeName());
			}
			version = text(root, "version");
			// A missing number element gives an empty string, which parseInt rejects, and the
			// NumberFormatException is wrapped as AmadeusGastroException.
			number = Integer.parseInt(text(root, "number").trim());
			// Only the text true, in any letter case and without surrounding blanks, gives true; a
			// missing element gives false.
			offline = Boolean.parseBoolean(text(root, "offline"));
			// Without an organization element the address fields stay null; with one, each missing
			// child becomes an empty string.
			Element org = child(root, "organization");
			if (org != null) {
				organization.name = text(org, "name");
				organization.name1 = text(org, "name1");
				organization.name2 = text(org, "name2");
				organization.street1 = text(org, "street1");
				organization.street2 = text(org, "street2");
				organization.zipCode = text(org, "zipCode");
				organization.town = text(org, "town");
				organization.country = text(org, "country");
			}
			Element list = child(root, "devices");
			if (list != null) {
				NodeList nodes = list.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					// Whitespace text between entries is skipped, and every element child counts
					// as a device whatever its name, so each must carry type and count.
					if (nodes.item(i) instanceof Element) {
						Element device = (Element) nodes.item(i);
						// The type must equal a DeviceType constant after trimming, otherwise
						// valueOf throws and the whole licence is refused.
						devices.add(new DeviceData(DeviceType.valueOf(text(device, "type").trim()),
								Integer.parseInt(text(device, "count").trim())));
					}
				}
			}
		} catch (AmadeusGastroException e) {
			// This is rethrown as is, so the root-name message is not wrapped again by the generic
			// catch.
			throw e;
		} catch (Exception e) {
			throw new AmadeusGastroException(e);
		}
	}

	/**
	 * Returns the first direct child element with exactly this node name, or null; deeper
	 * descendants are not searched.
	 */
	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? "" : e.getTextContent();
	}

	/** The count of devices of this kind, 0 where the licence names none. */
	public int getDeviceCount(DeviceType type) {
		// Entries of the same kind are summed. For example, a licence listing AMA_TERMINAL with 2
		// and again with 3 gives 5, and a kind it omits gives 0.
		int count = 0;
		for (DeviceData device : devices) {
			if (device.getType() == type) {
				count += device.getCount();
			}
		}
		return count;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(int organizationId) {
		this.organizationId = organizationId;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public OrganizationData getOrganization() {
		return organization;
	}

	/**
	 * Returns the list itself, so entries a caller adds change later getDeviceCount results.
	 */
	public List<DeviceData> getDevices() {
		return devices;
	}
}
