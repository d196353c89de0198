// Stand-in for the at.prilara RKSV verification library (no Maven Central package serves it):
// the JSON mapper of verification results.
package at.prilara.regkassen.verification.common.rpc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class RKObjectMapper {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static ObjectMapper getMapper() {
		return MAPPER;
	}

	public static String stringify(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
