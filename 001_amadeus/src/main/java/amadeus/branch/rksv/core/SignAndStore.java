/*
 * Builds the signed form of a cash register receipt and returns it as a compact JWS from the
 * configured signature module. For each receipt type, createStoreAndSignReceiptPackage fills in
 * the tax-set sums, a turnover value and a chain value. It then passes the assembled
 * ReceiptRepresentationForSignature to the module, and if the module reports a damaged signature
 * device it retries with the other smart card IDs. The turnoverCounter field is the state shared
 * between these steps: each branch that encrypts it assigns it first, and encryptTurnOverCounter
 * reads it as the plaintext. The chain value links a receipt to its predecessor by hashing the
 * previous JWS, or the cash box ID when there is no predecessor.
 */
package amadeus.branch.rksv.core;

import amadeus.branch.rksv.JWSModule;
import amadeus.branch.rksv.common.CashBoxUtils;
import amadeus.branch.rksv.common.CryptoUtils;
import amadeus.branch.rksv.common.RKSuite;
import amadeus.branch.rksv.common.TypeOfReceipt;

import ch.qos.logback.classic.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.math3.util.Precision;
import org.slf4j.LoggerFactory;

public class SignAndStore {
	
	/**
	 * The cast requires Logback to be the SLF4J binding; with any other binding it throws
	 * ClassCastException when the class is initialised.
	 */
	private static Logger logger = (Logger) LoggerFactory.getLogger("RKSV");

	/**
	 * Supplies the signature module, cash box ID, smart card IDs, AES key and counter length that
	 * the signing steps read.
	 */
	protected CashBoxParameters cashBoxParameters;
	/**
	 * Counter in hundredths of the currency unit, as updateTurnOverCounter accumulates it;
	 * encryptTurnOverCounter reads this field rather than a parameter, so it must be assigned
	 * before that call.
	 */
	protected long turnoverCounter = 0;
	 
	
	
	public SignAndStore(CashBoxParameters cashBoxParameters) {
		super();
		this.cashBoxParameters = cashBoxParameters;
		
	}
	
	
		
	public CashBoxParameters getCashBoxParameters() {
		return cashBoxParameters;
	}




	/**
	 * Returns the compact JWS of the signed receipt, or null for an unhandled receipt type or when
	 * the turnover counter cannot be encrypted. Every
	 * handled branch assigns el5 to el12 before the shared signing steps.
	 */
	public String createStoreAndSignReceiptPackage(DataForRKSV dataForRKSV) {
		
		logger.debug("SignAndStore.createStoreAndSignReceiptPackage(DataForRKSV)");
		
		// Formatting to whole seconds and parsing the text back drops the milliseconds, so the
		// receipt time in the signed data has second precision; the pattern carries no zone, so
		// formatting uses the JVM's default time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String nowAsISO = df.format(dataForRKSV.getBillDate());
				
		JWSModule signatureDevice = cashBoxParameters.getJwsSignatureModule();
		RKSuite rkSuiteOfSignatureDevice = signatureDevice.getRKSuite();
		
		String el12_chainValue = "";
		
		// Parameter für die ReceiptRepresentationForSignature
		
		RKSuite el1_rkSuite = signatureDevice.getRKSuite();
		String el2_cashboxID = cashBoxParameters.getCashBoxId();
		
		String el3_receiptID = dataForRKSV.getBillNumber();		
		Date el4_timeAndData = null; 
		// A parse failure ends the whole JVM with status -1 instead of returning, so callers never
		// see an exception from this step.
		try {
			el4_timeAndData = CashBoxUtils.convertISO8601toDate(nowAsISO);
		} catch (ParseException e) {
			System.err.println("Fatal error, cannot parse date from cashbox instruction file: "+nowAsISO+" is not a valid date");
			System.exit(-1);
		}
		
		double el5_taxSet_NORMAL;
		double el6_taxSet_ERMAESSIGT1;
		double el7_taxSet_ERMAESSIGT2;
		double el8_taxSet_NULL;
		double el9_taxSet_BESONDERS;
		String el10_encryptedTurnOverValue;
		String el11_certificateSerialNumberOrCompanyAndKeyID;
				
		// A null or empty key ID from the module falls back to the first configured smart card ID,
		// and get(0) then requires the smart card list to be non-empty.
		if(signatureDevice.getSerialNumberOfKeyID() == null || "".equals(signatureDevice.getSerialNumberOfKeyID())) {		
			el11_certificateSerialNumberOrCompanyAndKeyID = cashBoxParameters.getSmartCardIDs().get(0);
		} else {		
			el11_certificateSerialNumberOrCompanyAndKeyID = signatureDevice.getSerialNumberOfKeyID();
		}
				
		// Fallunterscheidung nach Belegart
		if(dataForRKSV.getTypeOfReceipt() == TypeOfReceipt.START_BELEG) {
			
			logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): START_BELEG");
			
			el5_taxSet_NORMAL = 0.0;
			el6_taxSet_ERMAESSIGT1 = 0.0;
			el7_taxSet_ERMAESSIGT2 = 0.0;
			el8_taxSet_NULL = 0.0;
			el9_taxSet_BESONDERS = 0.0;
			
			// A start receipt resets the counter to zero before encrypting it, and passing null as
			// the previous receipt makes its chain value the hash of the cash box ID.
			turnoverCounter = 0;
			
			el10_encryptedTurnOverValue = encryptTurnOverCounter(cashBoxParameters.getCashBoxId(), 
					         el3_receiptID, 
					         rkSuiteOfSignatureDevice, 
					         cashBoxParameters.getTurnOverCounterLengthInBytes());
	
			el12_chainValue = calculateChainValue(null, rkSuiteOfSignatureDevice);
			
		} else if(dataForRKSV.getTypeOfReceipt() == TypeOfReceipt.STANDARD_BELEG) {
			
			logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): STANDARD_BELEG");
			
			// Each sum is rounded to two decimals with Precision.round, for example 12.3456
			// becomes 12.35, so the signed text never carries more than cents.
			el5_taxSet_NORMAL = Precision.round(dataForRKSV.getTaxSetNormal().doubleValue(), 2);
			el6_taxSet_ERMAESSIGT1 = Precision.round(dataForRKSV.getTaxSetErmaessigt1().doubleValue(), 2);
			el7_taxSet_ERMAESSIGT2 = Precision.round(dataForRKSV.getTaxSetErmaessigt2().doubleValue(), 2);
			el8_taxSet_NULL = Precision.round(dataForRKSV.getTaxSetNull().doubleValue(), 2);
			el9_taxSet_BESONDERS = Precision.round(dataForRKSV.getTaxSetBesonders().doubleValue(), 2);
			
			// The counter is taken as stored in the input; this method does not add the current
			// receipt's sums, which is the calculation updateTurnOverCounter performs.
			turnoverCounter = dataForRKSV.getUmsatzZaehler();
				
			el10_encryptedTurnOverValue = encryptTurnOverCounter(cashBoxParameters.getCashBoxId(), 
					         el3_receiptID, 
					         rkSuiteOfSignatureDevice, 
					         cashBoxParameters.getTurnOverCounterLengthInBytes());
			
			el12_chainValue = calculateChainValue(dataForRKSV.getLastRKSVdata(),
			         rkSuiteOfSignatureDevice
			         );
			
		} else if(dataForRKSV.getTypeOfReceipt() == TypeOfReceipt.STORNO_BELEG) {
			
			logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): STORNO_BELEG");
			
			el5_taxSet_NORMAL = Precision.round(dataForRKSV.getTaxSetNormal().doubleValue(), 2);
			el6_taxSet_ERMAESSIGT1 = Precision.round(dataForRKSV.getTaxSetErmaessigt1().doubleValue(), 2);
			el7_taxSet_ERMAESSIGT2 = Precision.round(dataForRKSV.getTaxSetErmaessigt2().doubleValue(), 2);
			el8_taxSet_NULL = Precision.round(dataForRKSV.getTaxSetNull().doubleValue(), 2);
			el9_taxSet_BESONDERS = Precision.round(dataForRKSV.getTaxSetBesonders().doubleValue(), 2);
			
			turnoverCounter = dataForRKSV.getUmsatzZaehler();
				
			// Cancellation receipts carry the Base64 of the bytes "STO" in place of an encrypted
			// counter, although the counter field is still assigned.
			el10_encryptedTurnOverValue = CashBoxUtils.base64Encode("STO".getBytes(), false);
			
			el12_chainValue = calculateChainValue(dataForRKSV.getLastRKSVdata(),
			         rkSuiteOfSignatureDevice
			         );
		} else if(dataForRKSV.getTypeOfReceipt() == TypeOfReceipt.TRAINING_BELEG) {
			
			logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): TRAINING_BELEG");
			
			el5_taxSet_NORMAL = Precision.round(dataForRKSV.getTaxSetNormal().doubleValue(), 2);
			el6_taxSet_ERMAESSIGT1 = Precision.round(dataForRKSV.getTaxSetErmaessigt1().doubleValue(), 2);
			el7_taxSet_ERMAESSIGT2 = Precision.round(dataForRKSV.getTaxSetErmaessigt2().doubleValue(), 2);
			el8_taxSet_NULL = Precision.round(dataForRKSV.getTaxSetNull().doubleValue(), 2);
			el9_taxSet_BESONDERS = Precision.round(dataForRKSV.getTaxSetBesonders().doubleValue(), 2);
			
			// Training receipts carry the Base64 of "TRA"; this branch does not assign
			// turnoverCounter, so the field keeps the value from an earlier call.
			el10_encryptedTurnOverValue = CashBoxUtils.base64Encode("TRA".getBytes(), false);
			
			el12_chainValue = calculateChainValue(dataForRKSV.getLastRKSVdata(),
			         rkSuiteOfSignatureDevice
			         );
		} else if (dataForRKSV.getTypeOfReceipt() == TypeOfReceipt.NULL_BELEG) {
			
			logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): NULL_BELEG");
			
			// A null receipt signs zero sums, but it still encrypts the stored counter and
			// continues the chain from the previous receipt.
			el5_taxSet_NORMAL = 0.0;
			el6_taxSet_ERMAESSIGT1 = 0.0;
			el7_taxSet_ERMAESSIGT2 = 0.0;
			el8_taxSet_NULL = 0.0;
			el9_taxSet_BESONDERS = 0.0;
						
			turnoverCounter = dataForRKSV.getUmsatzZaehler();

			el10_encryptedTurnOverValue = encryptTurnOverCounter(cashBoxParameters.getCashBoxId(), 
					         el3_receiptID, 
					         rkSuiteOfSignatureDevice, 
					         cashBoxParameters.getTurnOverCounterLengthInBytes());
	
			el12_chainValue = calculateChainValue(dataForRKSV.getLastRKSVdata(),
					         rkSuiteOfSignatureDevice
					         );
			
		} else {						
			logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): ????_BELEG");
			return null;						
		}
		
		
		// A null here comes from encryptTurnOverCounter after it has caught a crypto exception,
		// and in that case no signature is attempted.
		if(el10_encryptedTurnOverValue == null) {
			logger.error("SignAndStore.createStoreAndSignReceiptPackage(): Umsatzzähler konnte nicht verschlüsselt werden");
			return null;
		}
		
		ReceiptRepresentationForSignature receiptRepresentationForSignature = new ReceiptRepresentationForSignature();
		
		receiptRepresentationForSignature.setCashBoxID(el2_cashboxID);
		receiptRepresentationForSignature.setReceiptIdentifier(el3_receiptID);
		receiptRepresentationForSignature.setReceiptDateAndTime(el4_timeAndData);
		receiptRepresentationForSignature.setSumTaxSetNormal(el5_taxSet_NORMAL);
		receiptRepresentationForSignature.setSumTaxSetErmaessigt1(el6_taxSet_ERMAESSIGT1);
		receiptRepresentationForSignature.setSumTaxSetErmaessigt2(el7_taxSet_ERMAESSIGT2);
		receiptRepresentationForSignature.setSumTaxSetNull(el8_taxSet_NULL);
		receiptRepresentationForSignature.setSumTaxSetBesonders(el9_taxSet_BESONDERS);
		receiptRepresentationForSignature.setEncryptedTurnoverValue(el10_encryptedTurnOverValue);
		receiptRepresentationForSignature.setSignatureCertificateSerialNumber(el11_certificateSerialNumberOrCompanyAndKeyID);
		receiptRepresentationForSignature.setSignatureValuePreviousReceipt(el12_chainValue);

		// The signed text depends on the module's RK suite as well as on the fields set above, so
		// it has to be rebuilt whenever a field changes, as the fallback loop does.
		String plainData = receiptRepresentationForSignature.getDataToBeSigned(el1_rkSuite);
				
		logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): plainData = "+plainData);

		String signedJWSCompactRep = null;
		// Start and null receipts skip the check of the previous receipt, so the flag stays false
		// for them; every other type tells the module whether the previous receipt came from a
		// failed device.
		Boolean lastSignatureCallDamaged = false;
		if(dataForRKSV.getTypeOfReceipt() != TypeOfReceipt.NULL_BELEG 
				&& dataForRKSV.getTypeOfReceipt() != TypeOfReceipt.START_BELEG)
			lastSignatureCallDamaged= CashBoxUtils.checkReceiptForDamagedSigatureCreationDevice(dataForRKSV.getLastRKSVdata());
		
		signedJWSCompactRep = signatureDevice.signMachineCodeRepOfReceipt(
			      plainData, 
			      lastSignatureCallDamaged,
			      el11_certificateSerialNumberOrCompanyAndKeyID
				  );
			
		logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): signedJWSCompactRep = "+signedJWSCompactRep);

		// Fehler Sicherheitseinrichtung fällt aus
		if(CashBoxUtils.checkReceiptForDamagedSigatureCreationDevice(signedJWSCompactRep)) {
			
			logger.error("SignAndStore.createStoreAndSignReceiptPackage(): Sicherheitseinrichtung "+ el11_certificateSerialNumberOrCompanyAndKeyID +" ausgefallen");
			
			// die Sicherheitseinrichtung tauschen:
			// der Reihe nach die anderen Sicherheitseinrichtungen versuchen
			
			// prüfen ob es zumindest eine zweite Security Device gibt
			if(cashBoxParameters.getSmartCardIDs().size() > 1) {
			
				for (String smartCardId: cashBoxParameters.getSmartCardIDs()) {
				
					// das ist nicht mehr dasselbe Device wie bisher
					if(!el11_certificateSerialNumberOrCompanyAndKeyID.equals(smartCardId)) {
	
						el11_certificateSerialNumberOrCompanyAndKeyID = smartCardId;
						receiptRepresentationForSignature.setSignatureCertificateSerialNumber(el11_certificateSerialNumberOrCompanyAndKeyID);
						plainData = receiptRepresentationForSignature.getDataToBeSigned(el1_rkSuite);		
						logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): plainData = "+plainData);
		        		signedJWSCompactRep = signatureDevice.
		        				signMachineCodeRepOfReceipt(
						      plainData, 
						      lastSignatureCallDamaged,
						      el11_certificateSerialNumberOrCompanyAndKeyID
							  );
						
						
						logger.debug("SignAndStore.createStoreAndSignReceiptPackage(): signedJWSCompactRep = "+signedJWSCompactRep);
		
						// The first undamaged signature is returned at once; if every attempt
						// fails, the loop ends and the last damaged result is returned below.
						if(!CashBoxUtils.checkReceiptForDamagedSigatureCreationDevice(signedJWSCompactRep)) {
							logger.error("SignAndStore.createStoreAndSignReceiptPackage(): Sicherheitseinrichtung "+el11_certificateSerialNumberOrCompanyAndKeyID +" übernimmt.");
			        		return signedJWSCompactRep;
						}
						
						logger.error("SignAndStore.createStoreAndSignReceiptPackage(): Sicherheitseinrichtung "+ el11_certificateSerialNumberOrCompanyAndKeyID +" ausgefallen");
					}
				}	
			}		
		}
		
		return signedJWSCompactRep;
	}
	
	/**
	 * Sets the counter to the stored counter plus the five sums, each rounded to two decimals and
	 * then converted to whole hundredths. For example, a stored value of 1000 with normal 10.5,
	 * ermaessigt1 3.2 and the other sums 0 gives 1000 + 1050 + 320 = 2370; negative sums lower the
	 * counter.
	 */
	protected void updateTurnOverCounter(DataForRKSV dataForRKSV) {
		
		logger.debug("SignAndStore.updateTurnOverCounter(): Umsatzzähler (Alter) = "+dataForRKSV.getUmsatzZaehler());
		
		// zuerst runden und dann addieren
		
		double sumTaxTypeNormal = Precision.round(dataForRKSV.getTaxSetNormal().doubleValue(), 2);
		double sumTaxTypeErmaessigt1 = Precision.round(dataForRKSV.getTaxSetErmaessigt1().doubleValue(), 2);
		double sumTaxTypeErmaessigt2 = Precision.round(dataForRKSV.getTaxSetErmaessigt2().doubleValue(), 2);
		double sumTaxTypeNull = Precision.round(dataForRKSV.getTaxSetNull().doubleValue(), 2);
		double sumTaxTypeBesonders = Precision.round(dataForRKSV.getTaxSetBesonders().doubleValue(), 2);

		long tempSum = 0;
		
		// Rounding the value times 100 absorbs binary error, since 0.29 * 100 evaluates to
		// 28.999999999999996 and a plain cast would give 28; the compound += narrows the double
		// result to long.
		tempSum += Precision.round(sumTaxTypeNormal * 100, 0);
		tempSum += Precision.round(sumTaxTypeErmaessigt1 * 100, 0);
		tempSum += Precision.round(sumTaxTypeErmaessigt2 * 100, 0);
		tempSum += Precision.round(sumTaxTypeNull * 100, 0);
		tempSum += Precision.round(sumTaxTypeBesonders * 100, 0);

		turnoverCounter = dataForRKSV.getUmsatzZaehler() + tempSum;

		logger.debug("SignAndStore.updateTurnOverCounter(): Umsatzzähler (Neuer) = "+turnoverCounter);
	}
	
	
	// IV: die ersten 16 Bytes des Hash-Werts aus Kassenidentifikationsnummer und Belegidentifikation
	
	protected String encryptTurnOverCounter(String cashBoxIDUTF8String, String receiptIdentifierUTF8String, 
			RKSuite rkSuite,
			int turnOverCounterLengthInBytes) {
		
		try {
	
			// The two IDs are joined without a separator and encoded with the platform default
			// charset before hashing.
			String IVUTF8StringRepresentation = cashBoxIDUTF8String + receiptIdentifierUTF8String;
			
			MessageDigest messageDigest = java.security.MessageDigest.getInstance(
					rkSuite.getHashAlgorithmForPreviousSignatureValue());
			byte[] hashValue = messageDigest.digest(IVUTF8StringRepresentation.getBytes());
			
			// Only the first 16 bytes, one AES block, are used as the CTR IV, so the digest of the
			// suite's hash algorithm must be at least 16 bytes long or arraycopy throws.
			byte[] concatenatedHashValue = new byte[16];
			
			System.arraycopy(hashValue, 0, concatenatedHashValue, 0, 16);
			
			String base64EncryptedTurnOverValue = null;
			
			// Encrypts the current turnoverCounter field with the cash box's AES key; the
			// requested length in bytes is passed through to encryptCTR unchanged.
			base64EncryptedTurnOverValue = CryptoUtils.encryptCTR(concatenatedHashValue, 
					turnoverCounter, 
					cashBoxParameters.getTurnOverCounterAESKey(), turnOverCounterLengthInBytes);
			return base64EncryptedTurnOverValue;
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Hashes the previous receipt's compact JWS, or the cash box ID when it is null, with the
	 * suite's hash algorithm, keeps the leading bytes and Base64-encodes them; it returns null
	 * when the algorithm is unavailable.
	 */
	protected String calculateChainValue(String previousReceiptJWSRepresentation, RKSuite rkSuite) {
		
		try { 
			String inputForChainCalculation;
			
			if(previousReceiptJWSRepresentation == null)
				inputForChainCalculation = cashBoxParameters.getCashBoxId();
			else 
				inputForChainCalculation = previousReceiptJWSRepresentation;
			
			MessageDigest md = MessageDigest.getInstance(rkSuite.getHashAlgorithmForPreviousSignatureValue());
			md.update(inputForChainCalculation.getBytes());

			byte[] digest = md.digest();

			// The number of bytes to extract must not exceed the digest length, or arraycopy
			// throws; for instance, a suite that asks for 8 bytes keeps the first 8 of the digest.
			int bytesToExtract = rkSuite.getNumberOfBytesExtractedFromPrevSigHash();

			byte[] conDigest = new byte[bytesToExtract];

			System.arraycopy(digest, 0, conDigest, 0, bytesToExtract);

			return CashBoxUtils.base64Encode(conDigest, false);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
