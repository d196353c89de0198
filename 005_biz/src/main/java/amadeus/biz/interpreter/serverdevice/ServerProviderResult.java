package amadeus.biz.interpreter.serverdevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Answer of a server device provider: the outcome, a message for the user and further values
 * of the device (ip, result, ...).
 */
public class ServerProviderResult {

	public enum TransactionResult {
		SUCCESS, FAILURE
	}

	/**
	 * The outcome is fixed at construction; only the message can change afterwards. A null result
	 * makes isSuccess() false.
	 */
	private final TransactionResult result;
	private String message;
	private final Map<String, Object> params = new HashMap<String, Object>();

	public ServerProviderResult(TransactionResult result, String message) {
		this.result = result;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The live map, not a copy: devices add their values to it directly.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	public boolean isSuccess() {
		return result == TransactionResult.SUCCESS;
	}
}
