package amadeus.branch.rksv;

import amadeus.branch.rksv.common.RKSuite;

/**
 * Creates the JWS compact representation of a receipt's machine-readable code.
 */
public interface JWSModule {

	/**
	 * The suite sets the JWS algorithm and the prefix of the machine-readable code.
	 */
	RKSuite getRKSuite();

	String getSerialNumberOfKeyID();

	/**
	 * @return the JWS compact representation, or null on error
	 */
	String signMachineCodeRepOfReceipt(String machineCodeRepOfReceipt, boolean lastSignatureCallDamaged, String smartCardID);
}
