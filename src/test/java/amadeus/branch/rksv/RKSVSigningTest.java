/*
 * Signs five receipts once for the class, each chained to the JWS before it, and checks the chain
 * value, the payload fields, the print data and a DEP export run through the verification module.
 * The static list filled in signReceipts is the only state the tests share, and they read it by
 * index. The last test builds a second cash box whose card signs no valid receipt. It toggles the
 * null-receipt flag of the RKSVImpl singleton and resets it to false when it ends.
 */
package amadeus.branch.rksv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amadeus.branch.rksv.common.CashBoxUtils;
import amadeus.branch.rksv.common.CryptoUtils;
import amadeus.branch.rksv.common.RKSuite;
import amadeus.branch.rksv.common.TypeOfReceipt;
import amadeus.branch.rksv.core.CashBoxParameters;
import amadeus.branch.rksv.core.DataForRKSV;
import amadeus.branch.rksv.core.ManualJWSModule;
import amadeus.branch.rksv.core.SignAndStore;
import amadeus.branch.rksv.impl.RKSVImpl;
import amadeus.branch.rksv.smartcard.SmartCardOpenSignatureModule;
import amadeus.branch.rksv.smartcard.SoftCardTerminalProvider;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.dep.RKSVDEPExportVerificationModule;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signs a chain of receipts with the soft card stand-in, exports them as DEP and verifies the export.
 */
public class RKSVSigningTest {

	/**
	 * JWS strings in signing order: index i holds bill number i+1, and each entry after the first
	 * was signed with the entry before it as its predecessor.
	 */
	private static List<String> receipts = new ArrayList<String>();

	@BeforeClass
	public static void signReceipts() throws Exception {
		// Only a fresh, unused path is kept: the file is created for its unique name and deleted
		// at once, and the path goes into the system property before the provider is registered
		// and before the first signature.
		File keystore = File.createTempFile("rksv-softcard", ".p12");
		keystore.delete();
		System.setProperty("rksv.softcard.keystore", keystore.getPath());
		// Position 1 puts the provider first in the JCA order, so lookups that name no provider
		// find it first.
		Security.insertProviderAt(new SoftCardTerminalProvider(), 1);
		// The counter argument is the running turnover in cents: 10.00 gives 1000, adding 5.50
		// gives 1550, the storno of -5.50 brings it back to 1000, and the null receipt leaves it
		// there.
		sign(TypeOfReceipt.START_BELEG, 0.0, 0.0, 0);
		sign(TypeOfReceipt.STANDARD_BELEG, 10.0, 0.0, 1000);
		sign(TypeOfReceipt.STANDARD_BELEG, 0.0, 5.5, 1550);
		sign(TypeOfReceipt.STORNO_BELEG, 0.0, -5.5, 1000);
		sign(TypeOfReceipt.NULL_BELEG, 0.0, 0.0, 1000);
	}

	/**
	 * The bill number is the receipt's 1-based position. The predecessor is null only for the
	 * first receipt and otherwise the last JWS signed, which is what links the chain.
	 */
	private static void sign(TypeOfReceipt type, double normal, double reduced, long counter) {
		DataForRKSV data = new DataForRKSV();
		data.setBillNumber(String.valueOf(receipts.size() + 1));
		data.setBillDate(new Date());
		data.setTaxSetNormal(normal);
		data.setTaxSetErmaessigt1(reduced);
		data.setUmsatzZaehler(counter);
		data.setLastRKSVdata(receipts.isEmpty() ? null : receipts.get(receipts.size() - 1));
		data.setTypeOfReceipt(type);
		receipts.add(RKSVImpl.getInstance().signData(data, null));
	}

	/**
	 * Takes the middle part of header.payload.signature, decodes it and splits it on underscores.
	 * The payload starts with "_", so index 0 is empty; the tests read index 5 (normal amount), 6
	 * (reduced amount), 10 (counter field) and 12 (chain value).
	 */
	private static String[] elements(String jws) {
		return new String(CashBoxUtils.base64Decode(jws.split("\\.")[1], true), StandardCharsets.UTF_8).split("_");
	}

	@Test
	public void receiptsChainAndCarryTheirType() throws Exception {
		for (String jws : receipts) {
			assertFalse(CashBoxUtils.checkReceiptForDamagedSigatureCreationDevice(jws));
		}
		// The chain value of receipt 2 is the first 8 bytes of the SHA-256 of receipt 1's whole
		// JWS string, Base64-encoded.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(receipts.get(1).getBytes(StandardCharsets.UTF_8));
		assertEquals(CashBoxUtils.base64Encode(Arrays.copyOf(hash, 8), false), elements(receipts.get(2))[12]);
		// Amounts carry a comma and two decimals, so 5.5 becomes "5,50".
		assertEquals("5,50", elements(receipts.get(2))[6]);
		// The storno receipt carries the Base64 of "STO" in the counter field.
		assertEquals(CashBoxUtils.base64Encode("STO".getBytes(), false), elements(receipts.get(3))[10]);
		assertEquals("0,00", elements(receipts.get(4))[5]);
		// Receipt 1 has bill number "2", so its print data begins with the suite, the cash box id
		// and "2".
		assertTrue(RKSVImpl.getInstance().getPrintData(receipts.get(1), true).startsWith("_R1-AT1_AMADEUS-KASSE-1_2_"));
	}

	@Test
	public void verificationAcceptsTheExportAndRejectsAnAlteredReceipt() throws Exception {
		// The AESKey property is handed to the verifier along with the export.
		Properties props = new Properties();
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("rksv.properties")) {
			props.load(is);
		}
		File dep = File.createTempFile("dep-export", ".json");
		RKSVImpl.getInstance().exportDEP(dep.getPath(), receipts);
		String export = new String(Files.readAllBytes(dep.toPath()), StandardCharsets.UTF_8);
		for (String jws : receipts) {
			assertTrue(export.contains(jws));
		}
		assertEquals(VerificationState.PASS, verify(export, props.getProperty("AESKey")));

		// Changes only the reduced amount inside the payload, 5,50 to 4,50, and keeps the original
		// header and signature. The signature then no longer fits the payload, and only that one
		// receipt is replaced in the export text.
		String[] parts = receipts.get(2).split("\\.");
		String altered = parts[0] + "." + CashBoxUtils.base64Encode(new String(CashBoxUtils.base64Decode(parts[1], true),
				StandardCharsets.UTF_8).replace("_5,50_", "_4,50_").getBytes(StandardCharsets.UTF_8), true) + "." + parts[2];
		assertEquals(VerificationState.FAIL, verify(export.replace(receipts.get(2), altered), props.getProperty("AESKey")));
	}

	@Test
	public void missingCardGivesReplacementValueAndTheNextCardAsksForNullReceipt() {
		CashBoxParameters parameters = new CashBoxParameters();
		parameters.setCashBoxId("AMADEUS-KASSE-2");
		parameters.setTurnOverCounterAESKey(CryptoUtils.createAESKey());
		parameters.setSmartCardIDs(Arrays.asList("0badcafe"));
		ManualJWSModule jwsModule = new ManualJWSModule();
		jwsModule.setOpenSystemSignatureModule(new SmartCardOpenSignatureModule(RKSuite.R1_AT1, Arrays.asList("0badcafe")));
		parameters.setJwsSignatureModule(jwsModule);
		DataForRKSV data = new DataForRKSV();
		data.setBillNumber("7");
		data.setBillDate(new Date());
		data.setTypeOfReceipt(TypeOfReceipt.STANDARD_BELEG);
		data.setLastRKSVdata(receipts.get(0));
		// The flag lives in the singleton, so it is cleared first; the assertion below then sees
		// only this signature's effect.
		RKSVImpl.getInstance().setNullBelegErforderlich(false);
		// With the one card id listed, the package comes back flagged as from a damaged signature
		// device, yet no null receipt is required yet.
		String damaged = new SignAndStore(parameters).createStoreAndSignReceiptPackage(data);
		assertTrue(CashBoxUtils.checkReceiptForDamagedSigatureCreationDevice(damaged));
		assertFalse(RKSVImpl.getInstance().isNullBelegerforderlich());

		// Chained to the damaged receipt and with a second card id listed, the result is still
		// damaged, but the flag is now set.
		data.setLastRKSVdata(damaged);
		parameters.setSmartCardIDs(Arrays.asList("0badcafe", "5f3a1b2c"));
		assertTrue(CashBoxUtils.checkReceiptForDamagedSigatureCreationDevice(new SignAndStore(parameters).createStoreAndSignReceiptPackage(data)));
		assertTrue(RKSVImpl.getInstance().isNullBelegerforderlich());
		// Cleared again so the singleton's flag does not carry into other tests.
		RKSVImpl.getInstance().setNullBelegErforderlich(false);
	}

	/**
	 * Wraps the export text and the key as the module's two inputs and returns its overall state.
	 */
	private static VerificationState verify(String export, String aesKey) {
		return new RKSVDEPExportVerificationModule().verifySingle(BaseVerificationModule.prepareInput(
				new VerificationProperty(VerificationInputOutput.RECEIPT, export),
				new VerificationProperty(VerificationInputOutput.AESKEY, aesKey))).getVerificationState();
	}
}
