/*
 * Builds pipe-separated booking lines for an export: getHeaderLineBFile gives the 36 column names,
 * and toCsv gives one record with the same columns in the same order, each field followed by "|".
 * One shared instance is reached through getInstance. toCsv reads the organization's code and
 * business date from the application context. The booking code then decides whether text, group,
 * tax and account come from the VAT entry (code 2) or from the finance type. Amounts go through
 * MathImpl.convert with their sign inverted and are written with two decimals and a comma.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.branch.FinanceType;
import amadeus.branch.article.Vat;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class ProAlphaBfile {

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static ProAlphaBfile instance = new ProAlphaBfile();
	
	/**
	 * Static and set once when the class loads; toCsv takes its own creation date and time for
	 * each record.
	 */
	private static Date anlagedate = new Date();
	private String archiv = "0";
	/**
	 * Used for every dd.MM.yyyy field, including the last day of the month in the Datum column.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Gives only day and month (ddMM); it forms the date part of Belegnummer.
	 */
	private static SimpleDateFormat dfbelegnumber = new SimpleDateFormat("ddMM");
	private SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
	
	public static ProAlphaBfile getInstance() {
		return instance;
	}
	
	private ProAlphaBfile () {
		super();
		
	}
	
	/**
	 * The column order here must match the order of the appends in toCsv, so a new column has to
	 * be added in both places.
	 */
	public String getHeaderLineBFile () {
		StringBuilder ret = new StringBuilder();

		ret.append("AnlageBenutzer|");
		ret.append("AnlageDatum|");
		ret.append("AnlageZeit|");
		ret.append("Archiv|");
		ret.append("Belegdatum|");
		ret.append("Belegnummer|");
		ret.append("Benutzer|");
		ret.append("Betrag|");
		ret.append("Buchungscode|");
		ret.append("BuchungsNummer|");
		ret.append("BuchungsText|");
		ret.append("Datum|");
		ret.append("Filialnummer|");
		ret.append("Firma|");
		ret.append("Folgenummer|");
		ret.append("FW_Betrag|");
		ret.append("FW_Faktor|");
		ret.append("FW_Kurs|");
		ret.append("FW_SteuerBetrag|");
		ret.append("Gegenkonto|");
		ret.append("Gruppe1|");
		ret.append("Gruppe2|");
		ret.append("Gruppe3|");
		ret.append("Herk_BelegArt|");
		ret.append("Herk_Positionsnr|");
		ret.append("Herk_Pos_Zahl|");
		ret.append("Herk_ReferenzNr|");
		ret.append("Kassennummer|");
		ret.append("Konto|");
		ret.append("Kostenstelle|");
		ret.append("Periode|");
		ret.append("Steuer|");
		ret.append("SteuerBetrag|");
		ret.append("Steuersatz|");		
		ret.append("Symbol|");
		ret.append("Waehrung|");
		
		return ret.toString();
	}
	
	/**
	 * With buchungscode 2, vat must be non-null because its description is read for the text. Any
	 * other code reads ftype instead. vat may be null only on that path; Konto and the tax columns
	 * then fall back to ftype or to zeros.
	 */
	public String toCsv(ApplicationContext appctx, int laufendeNummer, long betrag, int buchungscode, Vat vat, FinanceType ftype, int terminalNumber) {
		StringBuilder ret = new StringBuilder();
		Date anlagedate = new Date();
		String filialnumber = "";
		// A null code or the literal text "null" falls back to branch "100", which then feeds
		// Belegnummer, Filialnummer and both mapping tags.
		if (appctx.getOrganization().getCode() != null && !appctx.getOrganization().getCode().equals("null")) {
			filialnumber = appctx.getOrganization().getCode();
		} else {
			filialnumber = "100";
		}
		ret.append("|");											// AnlageBenutzer
		ret.append(df.format(anlagedate) + "|");					// AnlageDatum
		ret.append(tf.format(anlagedate) + "|");					// AnlageZeit
		ret.append("0|");											// Archiv
		// Each use of the business date falls back separately to the current date when it is null.
		ret.append(df.format(appctx.getOrganization().getBusinessDate() == null ? new Date() : appctx.getOrganization().getBusinessDate()) + "|");		// Belegdatum
		// A branch code shorter than two characters is used whole; for example
		// code "4711" on 24 March gives "472403".
		ret.append(					// Belegnummer: first two characters of the branch code followed by ddMM
				filialnumber.subSequence(0, Math.min(2, filialnumber.length())) + 
				dfbelegnumber.format(appctx.getOrganization().getBusinessDate() == null ? new Date() : appctx.getOrganization().getBusinessDate()) 
				+ "|");	
		ret.append("|");											// Benutzer
		// Betrag is the converted amount with its sign flipped.
		ret.append(getCalculateBalance(appctx, betrag) + "|");		// Betrag
		ret.append(buchungscode + "|");								// Buchungscode
		ret.append(laufendeNummer + "|");							// BuchungsNummer
		// BuchungsText
		if (buchungscode == 2) {
			if (StringUtils.trimToNull(vat.getDescription1()) == null) {
				// With no description1 the text is built from terminal and rate; terminal 3 and a
				// converted factor of 19 give "Erl.K3 19%".
				ret.append("Erl.K" + terminalNumber + " " + getVatFactor(appctx, vat) + "%|");
			} else {
				ret.append(vat.getDescription1() + "K" + terminalNumber + "|");
			}
		} else {
			// A cash finance type without description2 gets "Abs.K" plus terminal and the HH:mm:ss
			// time of the business date.
			if (ftype.getNumber() == FinanceType.FINANCE_TYPE_CASH && StringUtils.trimToNull(ftype.getDescription2()) == null) {
				ret.append("Abs.K" + terminalNumber + " " + tf.format(appctx.getOrganization().getBusinessDate() == null ? new Date() : appctx.getOrganization().getBusinessDate()));
				ret.append("|");
			} else {
				// Other finance types use description2 when it is not blank, otherwise their name.
				if (StringUtils.trimToNull(ftype.getDescription2()) == null) {
					ret.append(ftype.getName() + "|");
				} else {
					ret.append(ftype.getDescription2()+ "|");
				}
			}
		}
		// Datum is the last day of the business date's month, so any day in March gives "31.03."
		// followed by the year.
		ret.append(getLastDayOfMonth(appctx.getOrganization().getBusinessDate() == null ? new Date() : appctx.getOrganization().getBusinessDate()) + "|");		// Datum, lastdayofmonth
		ret.append(filialnumber + "|");								// Filialnummer
		ret.append("100|");											// Firma
		ret.append("0|");											// Folgenummer
		ret.append("|");											// FW_Betrag
		ret.append("|");											// FW_Faktor
		ret.append("|");											// FW_Kurs
		ret.append("|");											// FW_SteuerBetrag
		// Gegenkonto is the branch code wrapped in literal mapping tags, not an account number.
		ret.append("<gegenktomapping>" + filialnumber + "</gegenktomapping>|");			// Gegenkonto

		// Gruppe1
		if (buchungscode == 2 ) {
			// Gruppe1 is 10 for VAT bookings (code 2), 30 for cash and 40 for other finance types.
			ret.append("10|");
		} else if (ftype.getNumber() == FinanceType.FINANCE_TYPE_CASH) {
			ret.append("30|");
		} else {
			ret.append("40|");
		}
		ret.append("|");											// Gruppe2
		ret.append("|");											// Gruppe3
		ret.append("|");											// Herk_BelegArt
		ret.append("|");											// Herk_Positionsnr
		ret.append("|");											// Herk_Pos_Zahl
		ret.append("|");											// Herk_ReferenzNr
		ret.append(terminalNumber + "|");							// Kassennummer
		// Konto takes description3 from the VAT entry when one is given, else from the finance
		// type; a null description leaves the field empty.
		if (vat != null) {
			if (vat.getDescription3() == null) {
				ret.append("|");
			} else {
				ret.append(vat.getDescription3() + "|");		//Konto
			}
		} else {
			if (ftype.getDescription3() == null) {
				ret.append("|");
			} else {
				ret.append(ftype.getDescription3() + "|");		//Konto
			}
		}
		ret.append("<kostenstellemapping>" + filialnumber + "</kostenstellemapping>|");	//Kostenstelle
		// The period is taken from the creation date, not the business date.
		ret.append(getMonth(anlagedate) + "|");		//Periode, MM aus anlagedate
		
		// Steuer
		if (buchungscode == 2) {
			ret.append("3|");
		} else {
			ret.append("0|");
		}
		
		// Tax amount and rate are filled only with a VAT entry; without one both are written as 0.
		if (vat != null) {
			ret.append(getCalculatedVat(appctx, betrag, vat) + "|");	// Steuerbetrag, berechnet auf Betrag
			ret.append(getVatFactor(appctx, vat) + "|");				// Steuersatz -> vat.factor
		} else {
			ret.append("0|");
			ret.append("0|");
		}
		
		ret.append("KA|");			// Symbol
		ret.append("0|");			// Waehrung
		
		return ret.toString();
	}
	
	
	/**
	 * getActualMaximum accounts for month length and leap years, so a February in a leap year
	 * yields day 29.
	 */
	private String getLastDayOfMonth (Date date) {
		Calendar calCurr = Calendar.getInstance();
		calCurr.setTime(date);
		int day = calCurr.getActualMaximum(Calendar.DATE);
		calCurr.set(Calendar.DATE, day);
		Date endofmonth = calCurr.getTime();
		
		String ret = df.format(endofmonth);
		return ret;		

	}
	
	/**
	 * Returns the month as 1 to 12 with no leading zero, for example "3" for March.
	 */
	private String getMonth (Date date) {
		Calendar calCurr = Calendar.getInstance();
		calCurr.setTime(date);
		int month = calCurr.get(Calendar.MONTH);
		month++;		//because 0 -> January
		return "" + month;
	}
	
	/**
	 * Negates the amount before conversion; a converted value of 12.5 formats as "12,50". Any dot
	 * from the "0.00" pattern becomes a comma.
	 */
	private String getCalculateBalance (ApplicationContext appctx, long balance) {
		double balancetemder = MathImpl.getInstance().convert(appctx, balance * -1);
		DecimalFormat dziformat = new DecimalFormat("0.00");
		String ret = dziformat.format(balancetemder); 		
		return StringUtils.replace(ret, ".", ",");
	}

	/**
	 * The cast truncates toward zero, so a converted factor of 7.5 becomes 7.
	 */
	private int getVatFactor (ApplicationContext appctx, Vat vat) {
		double vatfactor = MathImpl.getInstance().convert(appctx, vat.getFactor());
		
		return (int) vatfactor;		
		
	}
	
	/**
	 * Tax contained in the gross amount at the integer rate; for example -119.00 at 19 gives
	 * "-19,00".
	 */
	private String getCalculatedVat (ApplicationContext appctx, long balance, Vat vat) {
		double balancetemder = MathImpl.getInstance().convert(appctx, balance * -1);		
		int vatfactor = getVatFactor(appctx, vat);
		// Uses the truncated integer rate, so any fractional part of the factor is lost in the tax
		// amount.
		double retint = balancetemder / (100 + vatfactor) * vatfactor;
		DecimalFormat dziformat = new DecimalFormat("0.00");
		String ret = dziformat.format(retint);
		return StringUtils.replace(ret, ".", ",");
	}
	
	
}
