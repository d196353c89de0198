/*
 * Builds pipe-separated payment lines: getHeaderLineZFile lists 21 column names, and toCsv writes
 * one record per table-data row in that order. Only the document type, both document numbers, the
 * amount, the finance type code, the register reference and the running number come from data. The
 * other columns are empty or fixed values. The amount is negated and written with a comma decimal
 * separator.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.branch.booking.TableData;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;

import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;

public final class ProAlphaZfile {
	
	private static ProAlphaZfile instance = new ProAlphaZfile();
		
	public static ProAlphaZfile getInstance() {
		return instance;
	}
	
	private ProAlphaZfile () {
		super();
	}

	public String getHeaderLineZFile () {
		StringBuilder ret = new StringBuilder();
		
		ret.append("AbwModus|");
		ret.append("BelegAr|");
		ret.append("BelegNr|");
		ret.append("BelegNummer|");
		ret.append("Betrag|");
		ret.append("Bez|");
		ret.append("Datum|");
		ret.append("FilNr|");
		ret.append("Firma|"); 
		ret.append("FW_Betrag|");
		ret.append("gebucht|");
		ret.append("GenehmNr|");
		ret.append("Institut|");
		ret.append("KassenReferenzNr|");
		ret.append("KtoNr|");
		ret.append("Layout|");
		ret.append("Lfdnr|");				//Laufnummer 
		ret.append("Memo|"); 				
		ret.append("Nummer|");
		ret.append("PartnerNr|");
		ret.append("TextF");
		
		return ret.toString();
	}	
	
	/**
	 * lfdnr fills Lfdnr, and belegnumber fills BelegNummer and, prefixed with "1",
	 * KassenReferenzNr.
	 */
	public String toCsv(ApplicationContext appctx, TableData data, int lfdnr, int belegnumber) {
		
		StringBuilder ret = new StringBuilder();
		ret.append("|");													// AbwModus
		//BelegArt
		switch (data.getTableHeader().getAccountingType()) {
			case BILL: {
				ret.append("R|");				//Rechnung
				break;}
			case CREDITNOTE: {
				ret.append("G|");				// Gutschrift
				break;}
			default:
				break;
		}
		
		ret.append(data.getTableHeader().getDocumentNumber() + "|");						// BelegNr	
		ret.append(belegnumber + "|");									// BelegNummer
		ret.append(getCalculateBalance(appctx, data.getBalance()) + "|");			// Betrag
		//Bez: numeric description1 of the finance type, otherwise its number
		if (StringUtils.trimToNull(data.getFinanceType().getDescription1()) != null && StringUtils.isNumeric(data.getFinanceType().getDescription1())) {
			// A description1 of "12" is written unchanged, while " 12 " fails isNumeric because of
			// its spaces, so the number is used instead.
			ret.append(data.getFinanceType().getDescription1() + "|");	
		} else {
			ret.append(data.getFinanceType().getNumber() + "|");			
		}
		
		ret.append("|");													// Datum
		ret.append("|");													// FilNr
		ret.append("100|");												// Firma
		ret.append("0|");													// FW_Betrag
		ret.append("0|");													// gebucht
		ret.append("|");													// GenehmNr
		ret.append("|");													// Institut
		// Uses the same "1" prefix as the item lines, so belegnumber 4711 gives "14711" in both
		// exports.
		ret.append("1" + belegnumber + "|");									// KassenReferenzNr
		ret.append("|");													// KtoNr
		ret.append("|");													// Layout
		ret.append(lfdnr + "|");													// Lfdnr
		ret.append("|");													// Memo
		ret.append("|");													// Nummer
		ret.append("|");													// PartnerNr
		// Like the header, the record ends without a trailing separator, so both have the same
		// number of fields.
		ret.append("");													// TextF
	

		return ret.toString();
	}

	/**
	 * Negates the balance before conversion; a converted value of -25.5 gives "-25,50".
	 */
	private String getCalculateBalance (ApplicationContext appctx, long balance) {
		double balancetemder = MathImpl.getInstance().convert(appctx, balance * -1);
		DecimalFormat dziformat = new DecimalFormat("0.00");
		String ret = dziformat.format(balancetemder); 		
		return StringUtils.replace(ret, ".", ",");
	}
}
