// Stand-in for the at.prilara RKSV verification library (no Maven Central package serves it):
// reads a date written as yyyy-MM-dd'T'HH:mm:ss.SSSZ.
package at.prilara.regkassen.verification.common.rpc;

import at.prilara.regkassen.verification.common.BaseVerificationModule;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeWithTimeZoneDeserializer extends JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		try {
			return new SimpleDateFormat(BaseVerificationModule.PATTERN_DATE_WITH_TIMEZONE).parse(p.getValueAsString());
		} catch (ParseException e) {
			throw new IOException(e);
		}
	}
}
