package amadeus.branch.rksv.common;

/**
 * RKSV algorithm suites: suite R1 signs with ES256 and chains with the first 8 bytes of the
 * SHA-256 hash of the previous receipt. The suffix names the certification service provider (ZDA).
 */
public enum RKSuite {
	/**
	 * All suites share suite ID 1 and the same algorithms; only the ZDA part of the prefix
	 * differs.
	 */
	R1_AT0("1", "AT0"),
	R1_AT1("1", "AT1"),
	R1_AT2("1", "AT2"),
	R1_AT3("1", "AT3"),
	R1_AT100("1", "AT100");

	private final String suiteID;
	private final String zdaID;

	RKSuite(String suiteID, String zdaID) {
		this.suiteID = suiteID;
		this.zdaID = zdaID;
	}

	/** Prefix of the machine-readable code, e.g. "R1-AT1". */
	public String getSuiteID() {
		return "R" + suiteID + "-" + zdaID;
	}

	public String getZdaID() {
		return zdaID;
	}

	public String getJWSSignatureAlgorithm() {
		return "ES256";
	}

	public String getHashAlgorithmForPreviousSignatureValue() {
		return "SHA-256";
	}

	public int getNumberOfBytesExtractedFromPrevSigHash() {
		return 8;
	}
}
