/*
 * A single shared instance that reads rksv.properties once, builds the signing chain on first use
 * and then serves signing, printing and export. initRKSV turns the properties into
 * CashBoxParameters, a SmartCardOpenSignatureModule and a ManualJWSModule wrapping it, and hands
 * them to a SignAndStore. signData calls initRKSV itself, so callers need no setup call, and it
 * answers null until the chain exists. Only initRKSV and signData are synchronized.
 */
package amadeus.branch.rksv.impl;

import amadeus.branch.rksv.SignatureModule;
import amadeus.branch.rksv.common.CashBoxUtils;
import amadeus.branch.rksv.common.CryptoUtils;
import amadeus.branch.rksv.common.RKSuite;
import amadeus.branch.rksv.core.CashBoxParameters;
import amadeus.branch.rksv.core.DataForRKSV;
import amadeus.branch.rksv.core.ManualJWSModule;
import amadeus.branch.rksv.core.SignAndStore;
import amadeus.branch.rksv.smartcard.SmartCardOpenSignatureModule;
import amadeus.common.ApplicationContext;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base32;
import org.slf4j.LoggerFactory;

/**
 * RKSV (Austrian cash register security regulation): signs the receipts of one cash box with the
 * smart card, gives their printed form and exports the data collection protocol (DEP). The
 * settings come from rksv.properties on the class path.
 */
public class RKSVImpl {

	private static Logger logger = (Logger) LoggerFactory.getLogger("RKSV");
	/**
	 * Created when the class loads, so the properties are read then; a missing file only logs and
	 * leaves rksvProperties null, and readRksvProperties tries again on the next call.
	 */
	private static RKSVImpl instance = new RKSVImpl();

	private Properties rksvProperties = null;
	private String rksvExportDirectory = null;
	private String rksvTableName = "";
	private String rksvFinanceNumber = null;
	private String rksvBillPrinter = null;

	private Boolean nullBelegErforderlich = false;
	private SignatureModule signatureModule = null;
	private SignAndStore signAndStore = null;

	public static RKSVImpl getInstance() {
		return instance;
	}

	private RKSVImpl() {
		readRksvProperties();
	}

	/**
	 * Sets up the cash box and its signature device once; later calls keep them.
	 */
	public synchronized void initRKSV(ApplicationContext appctx) {
		// Returns at once when already set up, and also when the properties cannot be read; in
		// that case every later call retries the load.
		if (signAndStore != null || !readRksvProperties())
			return;
		List<String> smartCardIDs = new ArrayList<String>();
		// A comma-separated list: "A, B,,C" becomes [A, B, C], with each entry trimmed and empty
		// ones dropped; a missing key gives an empty list.
		for (String id : rksvProperties.getProperty("SmartCardIDs", "").split(",")) {
			if (!"".equals(id.trim()))
				smartCardIDs.add(id.trim());
		}
		CashBoxParameters cashBoxParameters = new CashBoxParameters();
		cashBoxParameters.setCashBoxId(rksvProperties.getProperty("CashBoxID"));
		cashBoxParameters.setTurnOverCounterAESKey(CryptoUtils.convertBase64KeyToSecretKey(rksvProperties.getProperty("AESKey")));
		// Defaults to 8, the same as CashBoxParameters; a value that is not a number throws
		// NumberFormatException out of initRKSV.
		cashBoxParameters.setTurnOverCounterLengthInBytes(Integer.parseInt(rksvProperties.getProperty("TurnOverCounterLengthInBytes", "8")));
		cashBoxParameters.setSmartCardIDs(smartCardIDs);
		// Takes the enum constant name, e.g. "R1_AT1", not the printed suite ID "R1-AT1"; an
		// unknown name makes valueOf throw.
		signatureModule = new SmartCardOpenSignatureModule(RKSuite.valueOf(rksvProperties.getProperty("RKSuite", "R1_AT1")), smartCardIDs);
		ManualJWSModule jwsModule = new ManualJWSModule();
		jwsModule.setOpenSystemSignatureModule(signatureModule);
		cashBoxParameters.setJwsSignatureModule(jwsModule);
		// Assigned last, so a non-null signAndStore marks a complete setup: an exception in any
		// earlier step leaves it null, and the next call starts over.
		signAndStore = new SignAndStore(cashBoxParameters);
		logger.info("initRKSV(): cash box " + cashBoxParameters.getCashBoxId() + ", smart cards " + smartCardIDs);
	}

	/**
	 * @return the JWS compact representation of the signed receipt, or null
	 */
	public synchronized String signData(DataForRKSV dataForRKSV, ApplicationContext appctx) {
		initRKSV(appctx);
		if (signAndStore == null)
			return null;
		return signAndStore.createStoreAndSignReceiptPackage(dataForRKSV);
	}

	/**
	 * The machine-readable code to print: for the QR code the payload and the Base64 signature,
	 * otherwise the OCR form with turnover value, chain value and signature in Base32.
	 */
	public String getPrintData(String rksvdata, Boolean qrCode) {
		if (rksvdata == null || rksvdata.split("\\.").length != 3)
			return "";
		String qr = CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(rksvdata);
		if (qrCode)
			return qr;
		// The QR text starts with "_", so elements[0] is empty and each field sits one index
		// higher than its position. Index 10 is the encrypted turnover value, 12 the chain value
		// and 13 the signature, all Base64 and re-encoded here as Base32. Index 11, the
		// certificate serial, stays as it is.
		String[] elements = qr.split("_");
		Base32 base32 = new Base32();
		for (int i : new int[] { 10, 12, 13 })
			elements[i] = new String(base32.encode(CashBoxUtils.base64Decode(elements[i], false)), StandardCharsets.US_ASCII);
		return String.join("_", elements);
	}

	/**
	 * Writes the receipts, in order, as DEP export (one receipt group) to the file.
	 */
	public void exportDEP(String pathName, List<String> receiptsInJWSCompactRepresentation) throws IOException {
		// Stays empty when initRKSV has not built a signature module or the certificate cannot be
		// read; the file is written anyway.
		String certificate = "";
		try {
			if (signatureModule != null && signatureModule.getSigningCertificate() != null)
				certificate = CashBoxUtils.base64Encode(signatureModule.getSigningCertificate().getEncoded(), false);
		} catch (Exception e) {
			logger.error("exportDEP(): certificate not readable", e);
		}
		// LinkedHashMap writes the keys to the JSON in insertion order.
		Map<String, Object> group = new LinkedHashMap<String, Object>();
		group.put("Signaturzertifikat", certificate);
		group.put("Zertifizierungsstellen", Collections.emptyList());
		group.put("Belege-kompakt", receiptsInJWSCompactRepresentation);
		Map<String, Object> dep = new LinkedHashMap<String, Object>();
		dep.put("Belege-Gruppe", Collections.singletonList(group));
		File file = new File(pathName);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, dep);
		logger.info("exportDEP(): " + receiptsInJWSCompactRepresentation.size() + " receipts to " + pathName);
	}

	public boolean isNullBelegerforderlich() {
		return nullBelegErforderlich;
	}

	public void setNullBelegErforderlich(boolean nullBelegErforderlich) {
		this.nullBelegErforderlich = nullBelegErforderlich;
	}

	public String getPropertyRksvExportDirectory() {
		return rksvExportDirectory;
	}

	public String getPropertyRksvTableName() {
		return rksvTableName;
	}

	public String getPropertyRksvFinanceNumer() {
		return rksvFinanceNumber;
	}

	public String getPropertyRksvBillPrinter() {
		return rksvBillPrinter;
	}

	public void logDebug(String message) {
		logger.debug(message);
	}

	public void logError(String message) {
		logger.error(message);
	}

	private Boolean readRksvProperties() {
		if (rksvProperties == null) {
			try (InputStream is = RKSVImpl.class.getClassLoader().getResourceAsStream("rksv.properties")) {
				if (is == null) {
					logger.error("readRksvProperties(): rksv.properties not found");
					return false;
				}
				Properties properties = new Properties();
				properties.load(is);
				// Assigned only after load succeeds, so a failed read leaves it null for the next
				// try; the four values below are cached in the same step.
				rksvProperties = properties;
			} catch (IOException e) {
				logger.error("readRksvProperties()", e);
				return false;
			}
			rksvExportDirectory = rksvProperties.getProperty("RksvExportDirectory");
			rksvTableName = rksvProperties.getProperty("RksvTableName", "");
			rksvFinanceNumber = rksvProperties.getProperty("RksvFinanceNumber");
			rksvBillPrinter = rksvProperties.getProperty("RksvBillPrinter");
		}
		return true;
	}
}
