package at.prilara.regkassen.verification.common.data;

/**
 * Keys for a result's input and output maps. VerificationResult stores them under name(), and
 * getOutputData() turns them back into constants with valueOf. Renaming a constant therefore
 * changes the stored keys, and keys stored under the old name no longer resolve.
 */
public enum VerificationInputOutput {

	RECEIPT,
	TYPE_RECEIPT,
	HASH,
	RESULT_FULL, // parsed JSON
	RK_STRING, // formatted: RK_Version;VerifikationsID;Signaturerstellungseinheit-ID;Schlüsselgenerator-ID
	RK_SUITE_ID, // Signaturerstellungseinheit-ID (aus RK)
	SYSTEM_TYPE,
	ZDA_ID, // Schlüsselgenerator-ID (aus RK)
	CASHBOX_ID, // additional Kassen-ID
	RECEIPT_DATE_AND_TIME,
	SUM_TAX, // concatenated sum tax set elements
	ENCRYPTED_TURN_OVER_VALUE,
	DECRYPTED_TURNOVER_VALUE,
	CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID, //Apparent database entry
	CLOSED_SYSTEM_CID_KID, // the C_ID_KID string tag for this cashbox in the closed-system string from the predecessor receipt (given if we're not doing closed-system but SystemType is closed-system)
	SERIALNUMBER,
	CHAINING_VALUE_PREVIOUS_RECEIPT, 
	SIGNATURE_VALUE,
	
	RECEIPT_SIGNED,
	
	BASE64_CHARS,
	BASE64_STRING,
	
	HEX_CHARS,
	
	AUTH_LEVEL, // Auth-Code
	AUTH_CODE, // Auth-Code
	TOKEN, // Session Token (for Cache)
	
	SID, // only from Certificate
	SID_FROM_USER, // User entered SID or Company ID (Chip-TAN XOR STI)
	
	TIMEOFRECEIPT,
	TIMEOFVERIFICATION, // when we're verifying
	DATE_EARLIEST,
	DATE_LATEST,
	
	AESKEY,
	USING_CASHBOX_KEY_FROM_TIMEOFVERIFICATION,
	CAN_ACTIVATE,
	AESKEY_TIMEOFRECEIPT,
	STATE_CASHBOX_TIMEOFRECEIPT,
	
	AESKEY_STATE_TIMEOFVERIFICATION,
	STATE_CASHBOX_TIMEOFVERIFICATION,
	CASHBOX_STATE_OK,
	
	CERIFICATE_OR_PUBKEY,
	
	STATE_SIGDEVICE_TIMEOFRECEIPT,
	STATE_SIGDEVICE_TIMEOFVERIFICATION,
	
	VERFICATION_HIGH_LEVEL_STATE,
	LANGUAGE,
	
	SESSION_ID, // the generated session ID
	CLIENT_IP_ADDRESS,
	
	RECEIPT_PREV, // receipt of this cashbox's (apparent) previous receipt
	TURNOVER_SUM, //the sum of all turnovers of receipt
	
	SUM_TAX_SET_NORMAL,
	SUM_TAX_SET_ERMAESSIGT1,
	SUM_TAX_SET_ERMAESSIGT2,
	SUM_TAX_SET_NULL,
	SUM_TAX_SET_BESONDERS,
	
	SIGNED_PREV, // txt
	TYPE_RECEIPT_PREV, // von einem vorherigen receipt
	SIGNED_PENULT, // binary vom Vorgänger, Vorvorgänger.....
	
	CHAINING_INPUT,
	
	SOFTFAIL, // e.g. missing previous receipt
	
	
	// DEP Verification IO IDs:
	CASHBOX_ID_INITIAL,
	SYSTEM_TYPE_INITIAL,
	RECEIPT_IDENTIFIER, // the Combination from  RegistrierKasseID ";" BelegNummer
	KNOWN_RECEIPT_IDS, // Map< receipt id, result of first entry> 
	;
	
	
	
}
