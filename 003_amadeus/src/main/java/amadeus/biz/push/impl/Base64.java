package amadeus.biz.push.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 codec used by the push messages and the ASQL payloads. The coding itself is done by
 * {@link java.util.Base64}; the options may ask for gzip compression before encoding. Output is
 * one line, since the ASQL protocol is line based.
 */
public final class Base64 {

	/** Encode (no effect of its own; kept as bit of the options). */
	public static final int ENCODE = 1;

	/** Compress with gzip before encoding. */
	public static final int GZIP = 2;

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static String encodeBytes(byte[] source, int options) throws IOException {
		byte[] data = source;
		if ((options & GZIP) != 0) {
			data = gzip(source);
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes the text; line breaks and other non-alphabet characters are skipped. Data that was
	 * compressed with {@link #GZIP} is unpacked.
	 */
	public static byte[] decode(String source) throws IOException {
		return gunzipIfNeeded(java.util.Base64.getMimeDecoder().decode(source));
	}

	public static byte[] decode(byte[] source) throws IOException {
		return gunzipIfNeeded(java.util.Base64.getMimeDecoder().decode(source));
	}

	/** Serializes the object (gzipped when the options hold {@link #GZIP}) and encodes it. */
	public static String encodeObject(Serializable object, int options) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return encodeBytes(bytes.toByteArray(), options);
	}

	/** Reverses {@link #encodeObject(Serializable, int)}. */
	public static Object decodeToObject(String source) throws IOException, ClassNotFoundException {
		return decodeToObject(source, 0, null);
	}

	/**
	 * Reverses {@link #encodeObject(Serializable, int)} for the serialized String that every payload
	 * is; any class in the stream is refused, so the loader has no class to resolve. Compressed data
	 * is recognized whatever the options say.
	 */
	public static Object decodeToObject(String source, int options, final ClassLoader loader)
			throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decode(source)))) {
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
			return in.readObject();
		}
	}

	private static byte[] gzip(byte[] source) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(source);
		}
		return bytes.toByteArray();
	}

	private static byte[] gunzipIfNeeded(byte[] data) {
		if (data.length < 4 || (data[0] & 0xff) != (GZIPInputStream.GZIP_MAGIC & 0xff)
				|| (data[1] & 0xff) != (GZIPInputStream.GZIP_MAGIC >> 8)) {
			return data;
		}
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return data; // not gzip after all
		}
	}
}
