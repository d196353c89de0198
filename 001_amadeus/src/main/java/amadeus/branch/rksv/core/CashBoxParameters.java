package amadeus.branch.rksv.core;

import amadeus.branch.rksv.JWSModule;

import java.util.List;

import javax.crypto.SecretKey;

/**
 * Settings of one cash box: its ID, the AES key and length of the turnover counter, the smart
 * card IDs to sign with and the JWS module.
 */
public class CashBoxParameters {

	protected String cashBoxId;
	protected SecretKey turnOverCounterAESKey;
	/**
	 * Default 8 bytes. encryptCTR writes the counter into a 16-byte block, so the length has to
	 * stay between 1 and 16.
	 */
	protected int turnOverCounterLengthInBytes = 8;
	/**
	 * initRKSV fills this from the comma-separated SmartCardIDs property with blank entries
	 * dropped, so it can be empty.
	 */
	protected List<String> smartCardIDs;
	protected JWSModule jwsSignatureModule;

	public String getCashBoxId() {
		return cashBoxId;
	}

	public void setCashBoxId(String cashBoxId) {
		this.cashBoxId = cashBoxId;
	}

	public SecretKey getTurnOverCounterAESKey() {
		return turnOverCounterAESKey;
	}

	public void setTurnOverCounterAESKey(SecretKey turnOverCounterAESKey) {
		this.turnOverCounterAESKey = turnOverCounterAESKey;
	}

	public int getTurnOverCounterLengthInBytes() {
		return turnOverCounterLengthInBytes;
	}

	public void setTurnOverCounterLengthInBytes(int turnOverCounterLengthInBytes) {
		this.turnOverCounterLengthInBytes = turnOverCounterLengthInBytes;
	}

	public List<String> getSmartCardIDs() {
		return smartCardIDs;
	}

	public void setSmartCardIDs(List<String> smartCardIDs) {
		this.smartCardIDs = smartCardIDs;
	}

	public JWSModule getJwsSignatureModule() {
		return jwsSignatureModule;
	}

	public void setJwsSignatureModule(JWSModule jwsSignatureModule) {
		this.jwsSignatureModule = jwsSignatureModule;
	}
}
