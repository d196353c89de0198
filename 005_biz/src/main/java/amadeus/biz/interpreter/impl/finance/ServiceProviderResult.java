package amadeus.biz.interpreter.impl.finance;

import java.util.HashMap;
import java.util.Map;

/**
 * Answer of a financial service provider: the outcome of the transaction, a message for the
 * user and further values of the provider (balance, ip, qrcode, ...).
 */
public class ServiceProviderResult {

	public enum TransactionResult {
		SUCCESS, FAILURE, SERVER_NOT_REACHABLE, NOT_ENOUGH_DEPOSIT
	}

	private TransactionResult result;
	private String message;
	private final Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * Leaves the result null, so isSuccess() is false; ExecuteFinanceThread treats such an answer
	 * as invalid input.
	 */
	public ServiceProviderResult() {
	}

	public ServiceProviderResult(TransactionResult result, String message) {
		this.result = result;
		this.message = message;
	}

	public TransactionResult getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The live map, not a copy: providers add their values to it directly.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	public boolean isSuccess() {
		return result == TransactionResult.SUCCESS;
	}
}
