// Stand-in for the at.prilara RKSV verification library (no Maven Central package serves it):
// writes a date as yyyy-MM-dd'T'HH:mm:ss.SSSZ.
package at.prilara.regkassen.verification.common.rpc;

import at.prilara.regkassen.verification.common.BaseVerificationModule;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeWithTimeZoneSerializer extends JsonSerializer<Date> {

	@Override
	public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		gen.writeString(new SimpleDateFormat(BaseVerificationModule.PATTERN_DATE_WITH_TIMEZONE).format(value));
	}
}
