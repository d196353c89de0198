/*
 * Collects one receipt's fields through setters and renders them as the text to be signed.
 * getDataToBeSigned only reads the fields, so every setter should run first: an unset String field
 * shows up as "null" and an unset sum as "0,00".
 */
package amadeus.branch.rksv.core;

import amadeus.branch.rksv.common.CashBoxUtils;
import amadeus.branch.rksv.common.RKSuite;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * The elements of a receipt's machine-readable code, joined by "_" in the order of the
 * regulation: suite, cash box ID, receipt ID, date and time, the five tax-set sums (two decimals,
 * comma), encrypted turnover counter, certificate serial number, chain value.
 */
public class ReceiptRepresentationForSignature {

	protected String cashBoxID;
	protected String receiptIdentifier;
	protected Date receiptDateAndTime;
	protected double sumTaxSetNormal;
	protected double sumTaxSetErmaessigt1;
	protected double sumTaxSetErmaessigt2;
	protected double sumTaxSetNull;
	protected double sumTaxSetBesonders;
	protected String encryptedTurnoverValue;
	protected String signatureCertificateSerialNumber;
	protected String signatureValuePreviousReceipt;

	/**
	 * The text starts with "_" before the suite ID, e.g. "_R1-AT1_" followed by the cash box ID.
	 * The suite is passed in rather than stored, so the same fields render for any RKSuite. The
	 * date is written without a time zone, in the JVM's default zone.
	 */
	public String getDataToBeSigned(RKSuite rkSuite) {
		return "_" + rkSuite.getSuiteID()
				+ "_" + cashBoxID
				+ "_" + receiptIdentifier
				+ "_" + CashBoxUtils.convertDateToISO8601(receiptDateAndTime)
				+ "_" + formatAmount(sumTaxSetNormal)
				+ "_" + formatAmount(sumTaxSetErmaessigt1)
				+ "_" + formatAmount(sumTaxSetErmaessigt2)
				+ "_" + formatAmount(sumTaxSetNull)
				+ "_" + formatAmount(sumTaxSetBesonders)
				+ "_" + encryptedTurnoverValue
				+ "_" + signatureCertificateSerialNumber
				+ "_" + signatureValuePreviousReceipt;
	}

	/**
	 * Two decimals, half up, with a comma as separator: 12.345 becomes "12,35", 5.0 becomes "5,00"
	 * and -3.1 becomes "-3,10". BigDecimal.valueOf works from the double's shortest decimal text,
	 * so 12.345 rounds as written and not from its binary value. toPlainString keeps large sums
	 * out of exponent form.
	 */
	private static String formatAmount(double amount) {
		return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
	}

	public void setCashBoxID(String cashBoxID) {
		this.cashBoxID = cashBoxID;
	}

	public void setReceiptIdentifier(String receiptIdentifier) {
		this.receiptIdentifier = receiptIdentifier;
	}

	public void setReceiptDateAndTime(Date receiptDateAndTime) {
		this.receiptDateAndTime = receiptDateAndTime;
	}

	public void setSumTaxSetNormal(double sumTaxSetNormal) {
		this.sumTaxSetNormal = sumTaxSetNormal;
	}

	public void setSumTaxSetErmaessigt1(double sumTaxSetErmaessigt1) {
		this.sumTaxSetErmaessigt1 = sumTaxSetErmaessigt1;
	}

	public void setSumTaxSetErmaessigt2(double sumTaxSetErmaessigt2) {
		this.sumTaxSetErmaessigt2 = sumTaxSetErmaessigt2;
	}

	public void setSumTaxSetNull(double sumTaxSetNull) {
		this.sumTaxSetNull = sumTaxSetNull;
	}

	public void setSumTaxSetBesonders(double sumTaxSetBesonders) {
		this.sumTaxSetBesonders = sumTaxSetBesonders;
	}

	public void setEncryptedTurnoverValue(String encryptedTurnoverValue) {
		this.encryptedTurnoverValue = encryptedTurnoverValue;
	}

	public void setSignatureCertificateSerialNumber(String signatureCertificateSerialNumber) {
		this.signatureCertificateSerialNumber = signatureCertificateSerialNumber;
	}

	public void setSignatureValuePreviousReceipt(String signatureValuePreviousReceipt) {
		this.signatureValuePreviousReceipt = signatureValuePreviousReceipt;
	}
}
