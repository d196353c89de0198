// Stand-in for the DEP export verification module of the at.prilara RKSV verification library (no
// Maven Central package serves it). Checks every receipt of a DEP export in order: its ES256
// signature against the group's certificate (or the one given as input), its chain value against
// the previous receipt (the cash box ID for the first one) and its decrypted turnover counter
// against the running sum of the receipts (training receipts left out, cancellations counted).
package at.prilara.regkassen.verification.dep;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@VerificationModule(verificationID = VerificationID.RKSV_DEP_EXPORT,
		inputProperties = { VerificationInputOutput.RECEIPT, VerificationInputOutput.AESKEY })
public class RKSVDEPExportVerificationModule extends BaseVerificationModule {

	private static final String DAMAGED = "Sicherheitseinrichtung ausgefallen";

	@Override
	protected VerificationResult doVerify(VerificationResult result) {
		try {
			JsonNode dep = RKObjectMapper.getMapper().readTree(result.getInputData(VerificationInputOutput.RECEIPT).getValue());
			SecretKeySpec aesKey = new SecretKeySpec(Base64.getDecoder().decode(result.getInputData(VerificationInputOutput.AESKEY).getValue()), "AES");
			String givenCertificate = result.getInputData(VerificationInputOutput.CERIFICATE_OR_PUBKEY).getValue();
			String previous = null;
			long turnover = 0;
			for (JsonNode group : dep.get("Belege-Gruppe")) {
				String certificate = givenCertificate != null ? givenCertificate : group.path("Signaturzertifikat").asText();
				PublicKey publicKey = CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate))).getPublicKey();
				for (JsonNode receipt : group.get("Belege-kompakt")) {
					String jws = receipt.asText();
					String[] parts = jws.split("\\.");
					String[] elements = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).split("_");
					String receiptId = elements[3];
					byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
					if (!DAMAGED.equals(new String(signature, StandardCharsets.UTF_8))) {
						Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
						verifier.initVerify(publicKey);
						verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
						if (!verifier.verify(signature)) {
							return fail(result, I18nDetailedMessageID.SIGNATURE_INVALID, receiptId);
						}
					}
					byte[] chainHash = MessageDigest.getInstance("SHA-256")
							.digest((previous == null ? elements[2] : previous).getBytes(StandardCharsets.UTF_8));
					if (!Base64.getEncoder().encodeToString(Arrays.copyOf(chainHash, 8)).equals(elements[12])) {
						return fail(result, I18nDetailedMessageID.CHAINING_VALUE_INVALID, receiptId);
					}
					byte[] encrypted = Base64.getDecoder().decode(elements[10]);
					String marker = new String(encrypted, StandardCharsets.UTF_8);
					if (!"TRA".equals(marker)) {
						for (int i = 5; i <= 9; i++) {
							turnover += new BigDecimal(elements[i].replace(',', '.')).movePointRight(2).longValueExact();
						}
						if (!"STO".equals(marker) && decrypt(aesKey, elements[2] + elements[3], encrypted) != turnover) {
							return fail(result, I18nDetailedMessageID.TURNOVER_COUNTER_INVALID, receiptId);
						}
					}
					previous = jws;
				}
			}
			result.setVerificationState(VerificationState.PASS);
			return result;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static long decrypt(SecretKeySpec key, String ivInput, byte[] encrypted) throws Exception {
		byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(ivInput.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return new BigInteger(cipher.doFinal(encrypted)).longValue();
	}

	private static VerificationResult fail(VerificationResult result, I18nDetailedMessageID id, String receiptId) {
		result.setVerificationState(VerificationState.FAIL);
		result.setDetailedMessage(id, receiptId);
		return result;
	}
}
