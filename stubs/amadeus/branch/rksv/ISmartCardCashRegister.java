// Stand-in for the smart card library's interface of an RKSV signature card (device driver).
package amadeus.branch.rksv;

import amadeus.branch.rksv.smartcard.SmardCardException;

import org.bouncycastle.cert.X509CertificateHolder;

public interface ISmartCardCashRegister {

	X509CertificateHolder getCertificate() throws SmardCardException;

	String getCertificateSerialHex() throws SmardCardException;

	/** Signs a SHA-256 hash with the card key; returns R||S (64 bytes). */
	byte[] doSignatur(byte[] sha256Hash, String pin) throws SmardCardException;
}
