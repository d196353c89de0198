/*
 * A plain holder with no checks: a caller fills one per bill and passes it to RKSVImpl.signData,
 * which hands it on to the signing code.
 */
package amadeus.branch.rksv.core;

import amadeus.branch.rksv.common.TypeOfReceipt;

import java.util.Date;

/**
 * The data of one bill that its RKSV receipt is built from. The tax sets are gross sums per VAT
 * rate, umsatzZaehler is the turnover counter in cents including this bill, lastRKSVdata the JWS
 * of the previous receipt.
 */
public class DataForRKSV {

	/**
	 * The bill number is kept as text and used as given.
	 */
	private String billNumber;
	private Date billDate;
	/**
	 * The five tax sets start at 0.0, not null, so a bill that sets only its own rates still has a
	 * number for each of the others; a setter can still store null.
	 */
	private Double taxSetNormal = 0.0;
	private Double taxSetErmaessigt1 = 0.0;
	private Double taxSetErmaessigt2 = 0.0;
	private Double taxSetNull = 0.0;
	private Double taxSetBesonders = 0.0;
	/**
	 * A long of cents, unlike the Double tax sets, so the counter holds whole cents exactly.
	 */
	private long umsatzZaehler;
	private String lastRKSVdata;
	/**
	 * Has no default: it stays null until the caller sets one of the TypeOfReceipt values.
	 */
	private TypeOfReceipt typeOfReceipt;

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public Date getBillDate() {
		return billDate;
	}

	public void setBillDate(Date billDate) {
		this.billDate = billDate;
	}

	public Double getTaxSetNormal() {
		return taxSetNormal;
	}

	public void setTaxSetNormal(Double taxSetNormal) {
		this.taxSetNormal = taxSetNormal;
	}

	public Double getTaxSetErmaessigt1() {
		return taxSetErmaessigt1;
	}

	public void setTaxSetErmaessigt1(Double taxSetErmaessigt1) {
		this.taxSetErmaessigt1 = taxSetErmaessigt1;
	}

	public Double getTaxSetErmaessigt2() {
		return taxSetErmaessigt2;
	}

	public void setTaxSetErmaessigt2(Double taxSetErmaessigt2) {
		this.taxSetErmaessigt2 = taxSetErmaessigt2;
	}

	public Double getTaxSetNull() {
		return taxSetNull;
	}

	public void setTaxSetNull(Double taxSetNull) {
		this.taxSetNull = taxSetNull;
	}

	public Double getTaxSetBesonders() {
		return taxSetBesonders;
	}

	public void setTaxSetBesonders(Double taxSetBesonders) {
		this.taxSetBesonders = taxSetBesonders;
	}

	public long getUmsatzZaehler() {
		return umsatzZaehler;
	}

	public void setUmsatzZaehler(long umsatzZaehler) {
		this.umsatzZaehler = umsatzZaehler;
	}

	public String getLastRKSVdata() {
		return lastRKSVdata;
	}

	public void setLastRKSVdata(String lastRKSVdata) {
		this.lastRKSVdata = lastRKSVdata;
	}

	public TypeOfReceipt getTypeOfReceipt() {
		return typeOfReceipt;
	}

	public void setTypeOfReceipt(TypeOfReceipt typeOfReceipt) {
		this.typeOfReceipt = typeOfReceipt;
	}
}
