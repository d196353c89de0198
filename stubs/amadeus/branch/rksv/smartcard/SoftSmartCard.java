// Stand-in for an RKSV signature smart card (device): a software EC P-256 key with a self-signed
// certificate, kept in a PKCS12 file (system property rksv.softcard.keystore, default
// <java.io.tmpdir>/rksv-softcard.p12). The certificate serial is the system property
// rksv.softcard.serial (hex, default 5f3a1b2c), the PIN rksv.softcard.pin (default 123456).
package amadeus.branch.rksv.smartcard;

import amadeus.branch.rksv.ISmartCardCashRegister;
import amadeus.branch.rksv.tools.ICashRegisterSmartCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SoftSmartCard implements ISmartCardCashRegister, ICashRegisterSmartCard {

	private static final char[] STORE_PASSWORD = "softcard".toCharArray();
	private static SoftSmartCard instance;

	private final PrivateKey key;
	private final X509Certificate certificate;

	public static synchronized SoftSmartCard getInstance() throws SmardCardException {
		if (instance == null) {
			instance = new SoftSmartCard();
		}
		return instance;
	}

	private SoftSmartCard() throws SmardCardException {
		try {
			File file = new File(System.getProperty("rksv.softcard.keystore", System.getProperty("java.io.tmpdir") + "/rksv-softcard.p12"));
			KeyStore ks = KeyStore.getInstance("PKCS12");
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					ks.load(in, STORE_PASSWORD);
				}
			} else {
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
				kpg.initialize(new ECGenParameterSpec("secp256r1"));
				KeyPair kp = kpg.generateKeyPair();
				X500Name name = new X500Name("CN=RKSV SoftCard");
				BigInteger serial = new BigInteger(System.getProperty("rksv.softcard.serial", "5f3a1b2c"), 16);
				Date from = new Date();
				Date until = new Date(from.getTime() + 10L * 365 * 24 * 3600 * 1000);
				X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, serial, from, until, name, kp.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate()));
				X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
				ks.load(null, null);
				ks.setKeyEntry("card", kp.getPrivate(), STORE_PASSWORD, new Certificate[] { cert });
				try (OutputStream out = new FileOutputStream(file)) {
					ks.store(out, STORE_PASSWORD);
				}
			}
			key = (PrivateKey) ks.getKey("card", STORE_PASSWORD);
			certificate = (X509Certificate) ks.getCertificate("card");
		} catch (Exception e) {
			throw new SmardCardException("soft card not readable", e);
		}
	}

	public X509Certificate getX509Certificate() {
		return certificate;
	}

	@Override
	public String getCIN() {
		return "SOFTCARD-" + getCertificateSerialHex();
	}

	@Override
	public X509CertificateHolder getCertificate() throws SmardCardException {
		try {
			return new X509CertificateHolder(certificate.getEncoded());
		} catch (Exception e) {
			throw new SmardCardException("certificate not readable", e);
		}
	}

	@Override
	public String getCertificateSerialDecimal() {
		return certificate.getSerialNumber().toString();
	}

	@Override
	public String getCertificateSerialHex() {
		return certificate.getSerialNumber().toString(16);
	}

	@Override
	public byte[] doSignatur(byte[] sha256Hash, String pin) throws SmardCardException {
		return doSignaturWithoutSelection(sha256Hash, pin);
	}

	@Override
	public byte[] doSignaturWithoutSelection(byte[] sha256Hash, String pin) throws SmardCardException {
		if (!System.getProperty("rksv.softcard.pin", "123456").equals(pin)) {
			throw new SmardCardException("wrong PIN");
		}
		try {
			Signature signature = Signature.getInstance("NONEwithECDSAinP1363Format");
			signature.initSign(key);
			signature.update(sha256Hash);
			return signature.sign();
		} catch (Exception e) {
			throw new SmardCardException("signature failed", e);
		}
	}
}
