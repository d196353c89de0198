package amadeus.biz.rsa;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA for the GastroBook server device: reads the public key that the device parameters hold as
 * PEM text and encrypts the requests with it.
 */
public final class EncryptionUtil {

	private EncryptionUtil() {
	}

	/**
	 * Reads a public RSA key from its PEM text ("-----BEGIN PUBLIC KEY----- ... -----END PUBLIC
	 * KEY-----"; header and footer may be missing).
	 */
	public static PublicKey readPublicKey(String pem) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		if (pem == null) {
			throw new IOException("no public key");
		}
		// Removes every "-----...-----" line and all whitespace, so line breaks and a missing
		// header or footer both work.
		String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		byte[] der;
		try {
			// A body that is not Base64 becomes an IOException, like a null key.
			der = Base64.getDecoder().decode(body);
		} catch (IllegalArgumentException e) {
			throw new IOException("public key is no Base64 text", e);
		}
		// The body must be an X.509 SubjectPublicKeyInfo; a PKCS#1 "RSA PUBLIC KEY" body fails
		// with InvalidKeySpecException.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}

	/**
	 * Encrypts the UTF-8 bytes of the text with the public key (RSA, PKCS#1 padding).
	 */
	public static byte[] encrypt(String text, PublicKey key) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS#1 padding caps the input at the key size in bytes minus 11, for example 245
			// bytes for a 2048-bit key. Longer text fails and is rethrown as
			// IllegalStateException.
			return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("RSA encryption failed", e);
		}
	}
}
