// Stand-in for the smart card library's interface of an RKSV signature card, as the check tool uses it.
package amadeus.branch.rksv.tools;

import amadeus.branch.rksv.smartcard.SmardCardException;

import org.bouncycastle.cert.X509CertificateHolder;

public interface ICashRegisterSmartCard {

	String getCIN() throws SmardCardException;

	X509CertificateHolder getCertificate() throws SmardCardException;

	String getCertificateSerialDecimal() throws SmardCardException;

	String getCertificateSerialHex() throws SmardCardException;

	byte[] doSignatur(byte[] sha256Hash, String pin) throws SmardCardException;

	byte[] doSignaturWithoutSelection(byte[] sha256Hash, String pin) throws SmardCardException;
}
