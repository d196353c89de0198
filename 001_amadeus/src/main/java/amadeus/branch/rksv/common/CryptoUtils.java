/*
 * Keeps a cash box's turnover counter secret with AES-256 in counter mode. encryptCTR writes the
 * counter into a 16-byte block, runs it through aesCTR and keeps only the leading bytes as Base64.
 * decryptCTR puts those bytes back at the front of a zero block, runs aesCTR again and reads them
 * as a signed number. CTR encryption and decryption are the same XOR with a key stream, so both
 * sides need the same key and IV.
 */
package amadeus.branch.rksv.common;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 helpers for the turnover counter (AES-256-ICM, i.e. counter mode without padding).
 */
public class CryptoUtils {

	public static SecretKey createAESKey() {
		try {
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(256);
			return kg.generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static SecretKey convertBase64KeyToSecretKey(String base64AESKey) {
		// The key is as long as the decoded bytes, so 44 Base64 characters give a 32-byte AES-256
		// key; the length is not checked here.
		return new SecretKeySpec(CashBoxUtils.base64Decode(base64AESKey, false), "AES");
	}

	public static boolean isUnlimitedStrengthPolicyAvailable() {
		try {
			return Cipher.getMaxAllowedKeyLength("AES") >= 256;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	/**
	 * Encrypts the turnover counter, written big-endian in two's complement into
	 * turnOverCounterLengthInBytes bytes, and returns the first that many cipher bytes as Base64.
	 */
	public static String encryptCTR(byte[] iv, long turnoverCounter, SecretKey key, int turnOverCounterLengthInBytes)
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] block = new byte[16];
		byte[] value = BigInteger.valueOf(turnoverCounter).toByteArray();
		for (int i = 0; i < turnOverCounterLengthInBytes; i++) {
			// Right-aligns the counter's minimal two's-complement bytes. For 1000 with length 5,
			// toByteArray gives {03, E8}, src runs from -3 to 1, and the block starts 00 00 00 03
			// E8. A negative counter is padded with FF, and bytes beyond the length are dropped
			// from the top.
			int src = value.length - turnOverCounterLengthInBytes + i;
			block[i] = src >= 0 ? value[src] : (turnoverCounter < 0 ? (byte) 0xff : 0);
		}
		byte[] encrypted = aesCTR(Cipher.ENCRYPT_MODE, iv, key, block);
		byte[] result = new byte[turnOverCounterLengthInBytes];
		System.arraycopy(encrypted, 0, result, 0, turnOverCounterLengthInBytes);
		return CashBoxUtils.base64Encode(result, false);
	}

	/**
	 * Reverse of encryptCTR: the counter value in cents.
	 */
	public static long decryptCTR(byte[] iv, String base64EncryptedTurnOverValue, SecretKey key)
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] encrypted = CashBoxUtils.base64Decode(base64EncryptedTurnOverValue, false);
		byte[] block = new byte[16];
		System.arraycopy(encrypted, 0, block, 0, encrypted.length);
		byte[] decrypted = aesCTR(Cipher.DECRYPT_MODE, iv, key, block);
		byte[] value = new byte[encrypted.length];
		System.arraycopy(decrypted, 0, value, 0, encrypted.length);
		// BigInteger reads the bytes as signed, so a leading FF gives a negative counter back,
		// matching the sign padding in encryptCTR.
		return new BigInteger(value).longValue();
	}

	private static byte[] aesCTR(int mode, byte[] iv, SecretKey key, byte[] data)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// NoPadding keeps the output as long as the input, which lets both callers cut the counter
		// bytes straight out of it.
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
