/*
 * Enumerates the identifiers of the single verification steps and modules, each with a display
 * name and a description string. Comments group the constants into database calls, top-level
 * modules, constraint checks, format and crypto checks, receipt types, state evaluation,
 * authentication and DEP export checks. VerificationResult stores one of them as its
 * verificationId, and its getSubResult and removeSubResult compare constants with ==.
 */
package at.prilara.regkassen.verification.common.data;

public enum VerificationID {
	
	
	// Modules:
	RKSVDB("RKSV DB",""),
	/**
	 * The DBCALL_ constants and MATCH_COMPANY, TIMEOFRECEIPT_WITHIN_PERIOD name database-backed
	 * steps that belong under the RKSVDB module.
	 */
	DBCALL_CHECK_CACHED_RESULT ("Cached",""),
	DBCALL_VERIFICATION_REGISTERED ("Verification Process Registered",""),
	DBCALL_SID ("Aufruf Datenbank",""),
	MATCH_COMPANY ("Abfrage/Match Unternehmen",""),
	DBCALL_CASHBOX ("Datenbankabfrage State Kasse, AES Key",""),
	TIMEOFRECEIPT_WITHIN_PERIOD ("Überprüfung der G",""),
	DBCALL_SIGDEVICE ("Datenbankabfrage State Sicherheitseinrichtung, Zertifikat/PK",""),
	DBCALL_ACTIVATE_CASHBOX ("Aktivierung Kasse",""),
	DBCALL_LOG_VERIFICATION_RESULT ("Speicherung des Prüfergebnisses in der Datenbank",""),
	
	TRANSPARENT_TOPLEVEL("RKSV Toplevelmodul",""),
	VERIFICATION_FROM_APP("Belegprüfung App",""),
	VERIFICATION_NONTRANSFORMING("Belegprüfung Kassa",""),
	/**
	 * VERIFICATION_NONTRANSFORMING and VERIFICATION_FROM_CASHBOX carry the same name text, so
	 * getName cannot tell them apart; compare the constants themselves.
	 */
	VERIFICATION_FROM_CASHBOX("Belegprüfung Kassa",""),
	
	//CONSTRAINTS:
	CONSTRAINTS_PRE_DB("RKSV PRE-DB Checks",""),
	BASICCONSTRAINTS("Grundlegende, allgemeine Plausibilitätsprüfung",""),
	BASICCONSTRAINTS_NUMBER_OF_ELEMENTS("Format: Anzahl Elemente",""),
	BASICCONSTRAINTS_RECEIPT_LENGTH("Zeichenkette Längenpürfung",""),
	
	RKSUITE("Evaluaierung RK",""), // RK-STRING
	FORMAT_RK_STRING("Auswertung Zeichenkette RK",""),
	FORMAT_SERIAL_NUMBER("Plausibilitätspfüfung Seriennummer",""),
	FORMAT_HEX_CHARS("Plausibilitätsprüfung Hexadezimalzahl",""),
	FORMAT_CLOSED_SYSTEM_SERIAL("Seriennummer geschlossenes System",""),
	/**
	 * This constant, FORMAT_TAX_SET and FORMAT_BASE64_CHARS are given no name text, so getName
	 * returns an empty string for them.
	 */
	FORMAT_CHECK_TIMEANDDATE("",""),
	
	RECEIPT_FULL("Belegprüfung vollständig",""),
	FORMAT("Formatprüfung gesamt",""),
	FORMAT_TAX_SET("",""),
	FORMAT_ENCRYPTED_TURN_OVER_VALUE_BASE64("Plausibilitätspfüfung Umsatzzähler",""),
	FORMAT_BASE64_DECODE_ENCODE("Format: Base64 Dekodierung/Kodierung",""),	
	FORMAT_BASE64_CHARS("",""),
	FORMAT_CHAIN_VALUE_PREVIOUS_RECEIPT_BASE64("Plausibilitätsprüfung - Verkettung voriger Beleg",""),
	FORMAT_SIGNATURE_BASE64("Plausibilitätsprüfung - Signatur",""),
	CRYPTO("Kryptografische Prüfung",""),
	CRYPTO_SIGNATURE("Kryptografische Signaturprüfung",""),
	CRYPTO_TURNOVER_COUNTER("Auswertung Umsatzzähler",""),

	
	TYPE_OF_RECEIPT("Klassifizierung Belegstyp",""),
	TYPE_OF_RECEIPT_START("Startbelegprüfung",""),
	TYPE_OF_RECEIPT_STANDARD("Standardbelegprüfung",""),
	TYPE_OF_RECEIPT_STO("Stornobelegprüfung",""),
	TYPE_OF_RECEIPT_TRA("Trainingsbelegprüfung",""),
	TYPE_OF_RECEIPT_NULL("Nullbelegprüfung",""),

	STATE_CONSOLIDATED("Stateauswertung/High-Level-Prüfung",""),
	STATE_CASHBOX("Stateauswertung Kasse",""),
	STATE_SIGDEVICE("Stateauswertung Sicherheitseinrichtung",""),
	
	AUTH_CODE("Authentifizierung",""),
	AUTH_CODE_RETRIEVER("Auth-Code Überprüfung",""),
	
	// special:
	VERIFICATION_SERVICE("Ausführen und Überprüfen des Prüfservices",""),
	
	RKSV_DEP_EXPORT("RKSV_DEP_EXPORT Verifikationsmodul",""),
	DEP_TURNOVER_COMPARE("Überprüfung Umsatzzählerwert",""),
	DEP_CHAINING_VALUE("Überprüfung Verkettungswert",""),
	DEP_STATE("Abfolge RKSV_DEP_EXPORT",""),
	DEP_ONLY_ONE_CASHBOX_ID("Nur eine Kassen-ID pro DEP",""),
	DEP_ONLY_ONE_SYTEM_TYPE("Nur ein System-Typ pro DEP",""),
	DEP_UNIQUE_RECEIPT_ID("Eindeutige Belegnummer",""),
/**
 * The semicolon ends the constant list so that fields, methods and the constructor can follow.
 */
;
	

	
	
	/**
	 * Display text, taken from the first constructor argument.
	 */
	protected String name;
	/**
	 * Second constructor argument; every constant shown passes an empty string here.
	 */
	protected String description;

	public final String getName() {
		return name;
	}

	public final String getDescription() {
		return description;
	}
	
	
	/**
	 * Enum constructors are implicitly private and run once per constant when the enum class is
	 * initialised.
	 */
	VerificationID(String name, String description){
		this.name = name;
		this.description = description;
	}
	
	
}
