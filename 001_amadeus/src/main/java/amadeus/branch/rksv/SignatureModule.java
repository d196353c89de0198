package amadeus.branch.rksv;

import amadeus.branch.rksv.common.RKSuite;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * A signature creation device: signs the hash handed over with the key of the given smart card.
 */
public interface SignatureModule {

	boolean isSmartCardConnected(String smartCardID);

	PrivateKey getSigningKey();

	Certificate getSigningCertificate();

	PublicKey getSigningPublicKey();

	/**
	 * Signs with the key of the smart card named by smartCardID, so the signature comes from that
	 * card's key.
	 */
	byte[] signData(byte[] dataToBeSigned, String smartCardID);

	String getSerialNumberOfKeyID();

	List<Certificate> getCertificateChain();

	/**
	 * The suite sets ES256 as JWS algorithm and the prefix of every receipt code, so it has to fit
	 * the signing key.
	 */
	RKSuite getRKSuite();

	boolean isClosedSystemSignatureDevice();
}
