package amadeus.branch.rksv.common;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * Encoding helpers of the RKSV receipts.
 */
public class CashBoxUtils {

	/**
	 * Replacement signature value: a receipt whose signature part decodes to this text was signed
	 * while the signature device was out.
	 */
	public static final String SIGNATURE_DEVICE_DAMAGED = "Sicherheitseinrichtung ausgefallen";

	/**
	 * Base64 with padding, or Base64URL without padding when urlSafe is set (as JWS needs it).
	 */
	public static String base64Encode(byte[] data, boolean urlSafe) {
		if (urlSafe) {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
		}
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Accepts only the alphabet chosen by urlSafe; other input throws IllegalArgumentException,
	 * which the damaged-device check turns into false.
	 */
	public static byte[] base64Decode(String data, boolean urlSafe) {
		if (urlSafe) {
			return Base64.getUrlDecoder().decode(data);
		}
		return Base64.getDecoder().decode(data);
	}

	public static Date convertISO8601toDate(String isoDate) throws ParseException {
		// No zone and no fraction of a second: the date is read and written in the JVM's default
		// time zone, to the second. Each call makes its own SimpleDateFormat, as that class is not
		// thread-safe.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return df.parse(isoDate);
	}

	public static String convertDateToISO8601(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}

	/**
	 * True when the signature part of the JWS compact representation holds the replacement value
	 * for a failed signature creation device. Null or malformed input gives false.
	 */
	public static boolean checkReceiptForDamagedSigatureCreationDevice(String jwsCompactRepresentation) {
		if (jwsCompactRepresentation == null) {
			return false;
		}
		// A JWS compact form has exactly three dot-separated parts: header, payload and signature.
		String[] parts = jwsCompactRepresentation.split("\\.");
		if (parts.length != 3) {
			return false;
		}
		try {
			return SIGNATURE_DEVICE_DAMAGED.equals(new String(base64Decode(parts[2], true), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Machine-readable code of a receipt: the JWS payload followed by "_" and the Base64 signature.
	 */
	public static String getQRCodeRepresentationFromJWSCompactRepresentation(String jwsCompactRepresentation) {
		// Expects a three-part JWS. The signature goes from Base64URL without padding to padded
		// Base64, and the payload is decoded to text.
		String[] parts = jwsCompactRepresentation.split("\\.");
		String payload = new String(base64Decode(parts[1], true), StandardCharsets.UTF_8);
		return payload + "_" + base64Encode(base64Decode(parts[2], true), false);
	}
}
