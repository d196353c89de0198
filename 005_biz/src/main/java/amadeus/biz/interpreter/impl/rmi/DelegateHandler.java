/*
 * Decodes a delegate export command and reads the action named in it. The command's XML field
 * holds Base64 text of a Java serialized object, optionally gzip-compressed. The object stream
 * refuses every class and proxy lookup, so only payloads that need none, such as a String or null,
 * decode. Any decoding failure becomes a single informational NOTPOSSIBLE result carrying the
 * command id and a fixed message.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;

public final class DelegateHandler {


	private static DelegateHandler instance = new DelegateHandler();

	private DelegateHandler() {

	}

	public static DelegateHandler getInstance() {
		return instance;
	}

	/**
	 * A rejected class lookup surfaces as InvalidClassException, an IOException, so callers treat
	 * it like malformed input.
	 */
	private static Object decodeToObject(String encoded) throws IOException, ClassNotFoundException {
		byte[] bytes;
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet;
			// the IllegalArgumentException it throws on malformed input is rewrapped so callers
			// handle one exception type.
			bytes = java.util.Base64.getMimeDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
		InputStream in = new ByteArrayInputStream(bytes);
		// The bytes 0x1f 0x8b open a gzip stream; any other start is read as a plain serialization
		// stream.
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
			in = new GZIPInputStream(in);
		}
		ObjectInputStream ois = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				throw new InvalidClassException(desc.getName(), "unexpected class");
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "unexpected class");
			}
		};
		try {
			return ois.readObject();
		} finally {
			// Closing the object stream also closes the gzip and byte streams beneath it.
			ois.close();
		}
	}

	/**
	 * On a decoding failure this returns a one-element array; otherwise the result is null.
	 */
	public Result[] handleExportRequest(ApplicationContext appctx, Command command, PeripheralEquipmentDevice equi) {

		String action = "";
		try {
			String xml = (String) decodeToObject(command.getXml());
			// substringBetween gives null when either tag is missing, and a null action matches no
			// branch below.
			action = xml != null ? StringUtils.substringBetween(xml, "<action>", "</action>") : null;
		} catch (EOFException e) {
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.OKAY.toString());
			sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {
					command.getId(),
					"no valid XML received!"
			});
			return new Result[] { sr };
		} catch (NullPointerException e) {
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.OKAY.toString());
			sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {
					command.getId(),
					"no valid XML received!"
			});
			return new Result[] { sr };
		} catch (IOException e) {
			e.printStackTrace();
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.OKAY.toString());
			sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {
					command.getId(),
					"no valid XML received!"
			});
			return new Result[] { sr };
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.OKAY.toString());
			sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {
					command.getId(),
					"no valid XML received!"
			});
			return new Result[] { sr };
		}

		// The comparison ignores case, so EXPORT and Export match as well.
		if ("export".equalsIgnoreCase(action)) {
			TableData[] data = TableDataDao.getInstance().readAll(appctx, null);
			Map<Integer, Long> articles = new HashMap<Integer, Long>();

			for (TableData td : data) {
				if (td.getArticle() == null) {
					continue;
				}
				if (!articles.containsKey(td.getArticle().getId())) {
					articles.put(td.getArticle().getId(), 0L);
				}

				long count = articles.get(td.getArticle().getId());
				articles.put(td.getArticle().getId(), count + td.getCount());
			}

		}
		return null;
	}

}
