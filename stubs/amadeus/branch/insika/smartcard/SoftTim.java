// Stand-in for the INSIKA TIM (tax identification module), the smart card that signs each booking
// and each daily report of a German cash register (device). The card of the soft card reader
// (amadeus.branch.rksv.smartcard.SoftCardTerminalProvider) hands it the APDUs it gets. It answers
// the commands InsikaImpl sends: SELECT of the TIM application and of its certificate file, GET DATA
// (status, extended status), READ BINARY of the certificate, TRANSACTION, REPORT (signed, unsigned)
// and HASH. A booking is checked (date, time, operator, hash, currency EUR), numbered, added to the
// turnover of its VAT containers and signed; a signed report gives the turnover since the last one,
// signed, and starts a new period. Signatures are ECDSA P-192 (48 bytes r||s) over the request data
// followed by the response data, with a software key whose self-signed certificate the card hands
// out; key and certificate are kept in a PKCS12 file (system property insika.softtim.keystore,
// default <java.io.tmpdir>/insika-softtim.p12), the sequence numbers and the turnover of the period
// beside it (<keystore>.state), as the card keeps them. Taxpayer id: insika.softtim.tpid (default
// DE123456789), running number of the TIM 1.
package amadeus.branch.insika.smartcard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SoftTim {

	private static final byte[] TIM_AID = { (byte) 0xd2, 0x76, 0x00, 0x01, 0x48, 0x54, 0x49, 0x4d };
	private static final char[] STORE_PASSWORD = "softtim".toCharArray();
	private static final Provider BC = new BouncyCastleProvider();
	private static SoftTim instance;

	private final PrivateKey key;
	private final byte[] certificate;
	private final File state;
	private final String tpId = System.getProperty("insika.softtim.tpid", "DE123456789");
	private boolean selected;
	private int seqTransaction;
	private int seqReport;
	private int firstOfPeriod = 1;
	private final ByteArrayOutputStream hashInput = new ByteArrayOutputStream();
	/** Per VAT container tag: turnover, VAT (cents), number of bookings, and its rate bytes. */
	private final Map<Byte, long[]> turnover = new LinkedHashMap<Byte, long[]>();
	private final Map<Byte, byte[]> rates = new LinkedHashMap<Byte, byte[]>();

	public static synchronized SoftTim getInstance() {
		if (instance == null) {
			instance = new SoftTim();
		}
		return instance;
	}

	private SoftTim() {
		try {
			File file = new File(System.getProperty("insika.softtim.keystore", System.getProperty("java.io.tmpdir") + "/insika-softtim.p12"));
			KeyStore ks = KeyStore.getInstance("PKCS12", BC);
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					ks.load(in, STORE_PASSWORD);
				}
			} else {
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
				kpg.initialize(new ECGenParameterSpec("secp192r1"));
				KeyPair kp = kpg.generateKeyPair();
				X500Name name = new X500Name("CN=INSIKA SoftTIM " + tpId + "-1, OU=Technische Sicherheitseinrichtung, O=Steuerpflichtiger " + tpId + ", C=DE");
				Date from = new Date();
				Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(name,
						BigInteger.valueOf(from.getTime()), from, new Date(from.getTime() + 10L * 365 * 24 * 3600 * 1000), name, kp.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(kp.getPrivate())));
				ks.load(null, null);
				ks.setKeyEntry("tim", kp.getPrivate(), STORE_PASSWORD, new Certificate[] { cert });
				try (OutputStream out = new FileOutputStream(file)) {
					ks.store(out, STORE_PASSWORD);
				}
			}
			key = (PrivateKey) ks.getKey("tim", STORE_PASSWORD);
			certificate = ks.getCertificate("tim").getEncoded();
			state = new File(file.getPath() + ".state");
			if (state.exists()) {
				load();
			}
		} catch (Exception e) {
			throw new IllegalStateException("TIM key not readable", e);
		}
	}

	public synchronized ResponseAPDU transmit(CommandAPDU apdu) {
		int ins = apdu.getINS(), p1 = apdu.getP1(), p2 = apdu.getP2();
		byte[] data = apdu.getData();
		try {
			if (ins == 0xa4 && p1 == 0x04) {
				selected = Arrays.equals(TIM_AID, data);
				return sw(selected ? 0x9000 : 0x6a82);
			}
			if (!selected) {
				return sw(0x6985);
			}
			if (ins == 0xa4) {
				return sw(Arrays.equals(new byte[] { 0x11, 0x10 }, data) ? 0x9000 : 0x6a82);
			}
			if (ins == 0xca && p1 == 0x01 && p2 == 0xf0) {
				return ok(tlv(0xc0, new byte[] { 0x03 }));
			}
			if (ins == 0xca && p1 == 0x01 && p2 == 0xf1) {
				return ok(tlv(0xc0, new byte[] { 0x03 }), tlv(0xc2, ascii("SOFTTIM1.0")), tlv(0xc4, ascii(tpId)), tlv(0xc5, new byte[] { 0x01 }),
						tlv(0xc8, new byte[] { 0x03, (byte) 0xd2 }), tlv(0xcb, number(seqTransaction)), tlv(0xcc, number(seqReport)));
			}
			if (ins == 0xb0) {
				int offset = p1 * 256 + p2;
				// A read at or past the end of the certificate gives short or empty data with 9000
				// here. An ISO 7816-4 card instead reports end of file or a wrong offset.
				return ok(Arrays.copyOfRange(certificate, Math.min(offset, certificate.length), Math.min(offset + apdu.getNe(), certificate.length)));
			}
			if (ins == 0x2a) {
				hashInput.write(data);
				if (apdu.getCLA() == 0x10) {
					return sw(0x9000);
				}
				byte[] hash = MessageDigest.getInstance("SHA-1").digest(hashInput.toByteArray());
				hashInput.reset();
				return ok(hash);
			}
			if (ins == 0x40) {
				return transaction(data);
			}
			if (ins == 0x42 && (p1 == 0x01 || p1 == 0x02)) {
				return report(data, p1 == 0x01);
			}
			return sw(ins == 0x42 ? 0x98ff : 0x6d00);
		} catch (Exception e) {
			return sw(0x9801);
		}
	}

	private ResponseAPDU transaction(byte[] data) throws Exception {
		Map<Byte, byte[]> fields = parse(data, 0, data.length);
		for (int tag : new int[] { 0xcd, 0xce, 0xc6, 0xc7 }) {
			if (!fields.containsKey((byte) tag)) {
				return sw(0x9803);
			}
		}
		if (!Arrays.equals(new byte[] { 0x03, (byte) 0xd2 }, fields.get((byte) 0xc8))) {
			return sw(0x9813);
		}
		for (Map.Entry<Byte, byte[]> container : fields.entrySet()) {
			if ((container.getKey() & 0xf8) == 0xe0) {
				Map<Byte, byte[]> values = parse(container.getValue(), 0, container.getValue().length);
				long[] sum = turnover.computeIfAbsent(container.getKey(), k -> new long[3]);
				sum[0] += bcd(values.get((byte) 0xd8)) - bcd(values.get((byte) 0xd9));
				sum[1] += bcd(values.get((byte) 0xda));
				sum[2]++;
				if (values.containsKey((byte) 0xdb)) {
					rates.put(container.getKey(), values.get((byte) 0xdb));
				}
			}
		}
		seqTransaction++;
		save();
		return signed(data, tlv(0xc4, ascii(tpId)), tlv(0xc5, new byte[] { 0x01 }), tlv(0xcb, number(seqTransaction)));
	}

	private ResponseAPDU report(byte[] data, boolean sign) throws Exception {
		Map<Byte, byte[]> fields = parse(data, 0, data.length);
		if (!fields.containsKey((byte) 0xcd) || !fields.containsKey((byte) 0xce)) {
			return sw(0x9803);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(tlv(0xc4, ascii(tpId)));
		body.write(tlv(0xc5, new byte[] { 0x01 }));
		if (sign) {
			body.write(tlv(0xcc, number(seqReport + 1)));
		}
		body.write(tlv(0xd2, number(firstOfPeriod)));
		body.write(tlv(0xd3, number(seqTransaction)));
		for (Map.Entry<Byte, long[]> sum : turnover.entrySet()) {
			byte[] rate = rates.get(sum.getKey());
			body.write(tlv(sum.getKey() & 0xff, concat(tlv(0xd8, bcd(sum.getValue()[0])), tlv(0xda, bcd(sum.getValue()[1])),
					rate == null ? new byte[0] : tlv(0xdb, rate), tlv(0xdc, number((int) sum.getValue()[2])))));
		}
		if (!sign) {
			return ok(body.toByteArray());
		}
		seqReport++;
		firstOfPeriod = seqTransaction + 1;
		turnover.clear();
		save();
		return signed(data, body.toByteArray());
	}

	/** The response data followed by the signature over request data and response data. */
	private ResponseAPDU signed(byte[] request, byte[]... response) throws Exception {
		byte[] body = concat(response);
		Signature signature = Signature.getInstance("SHA256withPLAIN-ECDSA", BC);
		signature.initSign(key);
		signature.update(request);
		signature.update(body);
		return ok(body, tlv(0x9e, signature.sign()));
	}

	private void save() throws Exception {
		Properties values = new Properties();
		values.setProperty("seq", seqTransaction + "," + seqReport + "," + firstOfPeriod);
		for (Map.Entry<Byte, long[]> sum : turnover.entrySet()) {
			long[] v = sum.getValue();
			values.setProperty(hex(new byte[] { sum.getKey() }), v[0] + "," + v[1] + "," + v[2] + "," + hex(rates.get(sum.getKey())));
		}
		try (OutputStream out = new FileOutputStream(state)) {
			values.store(out, "INSIKA SoftTIM");
		}
	}

	private void load() throws Exception {
		Properties values = new Properties();
		try (InputStream in = new FileInputStream(state)) {
			values.load(in);
		}
		for (String name : values.stringPropertyNames()) {
			String[] v = values.getProperty(name).split(",", -1);
			if (name.equals("seq")) {
				seqTransaction = Integer.parseInt(v[0]);
				seqReport = Integer.parseInt(v[1]);
				firstOfPeriod = Integer.parseInt(v[2]);
			} else {
				byte tag = hexBytes(name)[0];
				turnover.put(tag, new long[] { Long.parseLong(v[0]), Long.parseLong(v[1]), Long.parseLong(v[2]) });
				if (!v[3].isEmpty()) {
					rates.put(tag, hexBytes(v[3]));
				}
			}
		}
	}

	private static Map<Byte, byte[]> parse(byte[] data, int from, int to) {
		Map<Byte, byte[]> fields = new LinkedHashMap<Byte, byte[]>();
		for (int i = from; i < to; i += 2 + (data[i + 1] & 0xff)) {
			fields.put(data[i], Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xff)));
		}
		return fields;
	}

	/** Signed BCD as InsikaImpl writes it: digits packed from the right, sign nibble C or D last. */
	private static long bcd(byte[] value) {
		if (value == null) {
			return 0;
		}
		String hex = hex(value);
		long number = Long.parseLong(hex.substring(0, hex.length() - 1));
		return hex.charAt(hex.length() - 1) == 'd' ? -number : number;
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; bytes != null && i < bytes.length; i++) {
			hex.append(String.format("%02x", bytes[i]));
		}
		return hex.toString();
	}

	private static byte[] bcd(long value) {
		String digits = Math.abs(value) + (value < 0 ? "d" : "c");
		return hexBytes(digits.length() % 2 == 0 ? digits : "0" + digits);
	}

	private static byte[] hexBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static byte[] number(int n) {
		byte[] bytes = BigInteger.valueOf(n).toByteArray();
		return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] tlv(int tag, byte[] value) {
		return concat(new byte[] { (byte) tag, (byte) value.length }, value);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static ResponseAPDU ok(byte[]... parts) {
		return new ResponseAPDU(concat(concat(parts), new byte[] { (byte) 0x90, 0x00 }));
	}

	private static ResponseAPDU sw(int status) {
		return new ResponseAPDU(new byte[] { (byte) (status >> 8), (byte) status });
	}
}
