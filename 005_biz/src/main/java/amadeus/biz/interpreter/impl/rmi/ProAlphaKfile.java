/*
 * Builds pipe-separated item lines for a document export: getHeaderLineKFile lists 47 column
 * names, and toCsv writes one record per table-data row in that order. Position 0 stands for the
 * document itself and leaves the article fields empty or zero. Other positions fill them from the
 * row's article, count and VAT entry. Neither the header nor the record has a trailing separator,
 * and the shared date and time formats live in static fields.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.branch.booking.TableData;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class ProAlphaKfile {
	
	private String aenderungsDatum = "?";
	/**
	 * Written as-is into AenderungZeit; it stays empty because nothing assigns it.
	 */
	private String aenderungZeit = "";
	/**
	 * Written as-is into Aktionskennzeichen, so that column is always empty.
	 */
	private String aktionskennzeichen = "";
	/**
	 * Instance field on a singleton, holding the time the class was loaded; toCsv uses the current time instead.
	 */
	private Date anlagedate = new Date();
	/**
	 * Written into the Archiv column of every record.
	 */
	private String archiv = "0";
	private static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * The hh pattern gives the hour as 01 to 12.
	 */
	private static SimpleDateFormat tf = new SimpleDateFormat("hh:mm:ss");
	/**
	 * Customer number written into Kunde when the table header has no debitor.
	 */
	private static String barDebitorNumer = "5198942"; //Debitor für Barumsätze
	
	private static ProAlphaKfile instance = new ProAlphaKfile();
	
	public static ProAlphaKfile getInstance() {
		return instance;
	}
	
	private ProAlphaKfile () {
		super();
	}

	public String getHeaderLineKFile () {
		StringBuilder ret = new StringBuilder();
		
		ret.append("AenderungBenutzer|");
		ret.append("AenderungDatum|");
		ret.append("AenderungZeit|");
		ret.append("Aktionskennzeichen|");
		ret.append("AnlageBenutzer|");
		ret.append("AnlageDatum|");
		ret.append("AnlageZeit|");
		ret.append("Archiv|");
		ret.append("Artikel|");
		ret.append("ArtVar|");
		ret.append("AuftragsArt|");
		ret.append("BelegArt|");
		ret.append("BelegDatum|");	
		ret.append("BelegNummer|");
		ret.append("Bezeichnung@1|");
		ret.append("Bezeichnung@2|");
		ret.append("Bezeichnung@3|");
		ret.append("Bezeichnung@4|");
		ret.append("BonNr|");
		ret.append("EAN|");
		ret.append("Einzelpreis|");
		ret.append("Fehler|");
		ret.append("Fehlerursache|");
		ret.append("Firma|");
		ret.append("KassenReferenzNr|");
		ret.append("Kunde|");					//TableHeader-Debitor
		ret.append("KurzBez|");					//Article DisplayName
		ret.append("LagerOrt|");					
		ret.append("Lfdnr|");
		ret.append("Menge|");
		ret.append("MengenEinheit|");
		ret.append("PositionsNr|");				//Artikelposition
		ret.append("proz_RZ_1|");
		ret.append("proz_RZ_2|");
		ret.append("proz_RZ_3|");
		ret.append("proz_RZ_Art_1|");
		ret.append("proz_RZ_Art_2|");
		ret.append("proz_RZ_Art_3|");
		ret.append("reservierte_Menge|");		
		ret.append("Steuer|");
		ret.append("TextInhalt|");				
		ret.append("WertPosition|");			
		ret.append("Wert_RZ_1|");
		ret.append("Wert_RZ_2|");
		ret.append("Wert_RZ_Art_1|");
		ret.append("Wert_RZ_Art_2|");
		ret.append("Wunschtermin");
		 
		return ret.toString();
	}
	

	/**
	 * For any positionsNr other than 0, the row's article and VAT entry must be non-null because
	 * they are read directly. belegnummer fills BelegNummer and, prefixed with "1",
	 * KassenReferenzNr, so 4711 gives "14711".
	 */
	public String toCsv(ApplicationContext appctx, TableData data, int positionsNr, int belegnummer, int laufendeNummer) {

		// position 0 is the document header line
		boolean isHeader = (positionsNr == 0) ? true : false;
		Date anlagedate = new Date();
		
		StringBuilder ret = new StringBuilder();
		ret.append("|");								// AenderungBenutzer
		ret.append("?|");								// AenderungDatum
		ret.append(aenderungZeit + "|");				// AenderungZeit
		ret.append(aktionskennzeichen + "|");			// Aktionskennzeichen
		// AnlageBenutzer is the number of the waiter's person, written on both header and item
		// lines.
		ret.append(data.getWaiter().getPerson(appctx).getNumber() + "|");			// AnlageBenutzer
		ret.append(df.format(anlagedate) + "|");		// AnlageDatum
		ret.append(tf.format(anlagedate) + "|");		// AnlageZeit
		ret.append(archiv + "|");						// Archiv
		if (isHeader) {
			ret.append("|");					// Artikel
			ret.append("|");					// ArtVar
		} else {
			ret.append(data.getArticle().getNumber() + "|");	// Artikel (=ArtikelNummer)
			ret.append((data.getArticle().getName1() == null ? "" : data.getArticle().getName1())  + "|");					// ArtVar
		}
		// AuftragsArt and BelegArt
		switch (data.getTableHeader().getAccountingType()) {
			case BILL: {
				ret.append("RG|");				//Bill
				ret.append("R|");
				break;}
			case CREDITNOTE: {
				ret.append("GG|");				// Creditnote
				ret.append("G|");
				break;}
			default:
				break;
		}
		
		ret.append(df.format(data.getTableHeader().getDocumentDate()) + "|");				// Belegdatum
		ret.append(belegnummer + "|");						//BelegNummer
		//Bezeichnungen@..
		if (isHeader) {
			ret.append("|");
			ret.append("|");	
			ret.append("|");
			ret.append("|");
			
		} else {
			ret.append(data.getArticle().getName() + "|");						// Bezeichnung1
			ret.append((data.getArticle().getName2() == null ? "" : data.getArticle().getName2()) + "|");						// Bezeichnung2
			ret.append((data.getArticle().getName3() == null ? "" : data.getArticle().getName3()) + "|");						// Bezeichnung3
			ret.append((data.getArticle().getName4() == null ? "" : data.getArticle().getName4()) + "|"); 						// Bezeichnung4
		}
		// BonNr is the table header's document number, not the belegnummer parameter.
		ret.append(data.getTableHeader().getDocumentNumber() + "|");							// BonNr = Belegnummer
		ret.append("|");					// EAN
		//Einzelpreis
		if (isHeader) {
			ret.append("0|");
		} else {
			// Unlike the booking and payment lines, the balance keeps its sign here.
			ret.append(getCalculateBalance(appctx, data.getBalance()) + "|");
		}
		//Fehler
		ret.append("0|");
		
		//Fehlerursache
		ret.append("|");		
		
		//Firma
		ret.append("100|");
		//KassenReferenzNr -> BelegNummer
		ret.append("1" + belegnummer + "|");
		//Kunde
        if (data.getTableHeader().getDebitor() == null) {
        	// Falls back to the fixed cash customer number.
        	ret.append(barDebitorNumer + "|");
        } else {
        	ret.append(data.getTableHeader().getDebitor().getNumber() + "|");
        }
        
		//Kurzbez
		if (isHeader) {
			ret.append("|");
		} else {
			if (data.getArticle().getDisplayName() == null) {
				ret.append("|");
			} else {
				ret.append(data.getArticle().getDisplayName() + "|");			//DisplayName
			}
		}
		//LagerOrt
		if (appctx.getOrganization().getCode() != null && !appctx.getOrganization().getCode().equals("null")) {
			// The organization code goes into literal mapping tags; a null code or the text "null"
			// gives "100" instead.
			ret.append("<lagerortemapping>" + appctx.getOrganization().getCode() + "</lagerortemapping>|");			//Organizationcode
		} else {
			ret.append("100|");
		}
		ret.append(laufendeNummer + "|");			//Lfdnr
		
		//Menge
		if (isHeader) {
			// The header line writes 0 for Menge, MengenEinheit and PositionsNr, keeping the same
			// field count as an item line.
			ret.append("0|");
			ret.append("0|");
			ret.append("0|");
		} else {
			ret.append(data.getCount() + "|");
			//MengEinheit
			if (data.getArticle().getPriceLevel() == null) {
				ret.append("0|");
			} else {
			ret.append(data.getArticle().getPriceLevel().getNumber() + "|");
			}
			//PosNr
			ret.append(positionsNr + "|");
		}
		
		ret.append("0|");						//proz_RZ_1
		ret.append("0|");						//proz_RZ_2
		ret.append("0|");						//proz_RZ_3
		ret.append("|");						//proz_RZ_Art_1
		ret.append("|");						//proz_RZ_Art_2
		ret.append("|");						//proz_RZ_Art_3

		ret.append("0|");						//reservierte_Menge
		if (isHeader) {
			ret.append("|");					//Steuer
		} else {
			// Steuer holds the number of the row's VAT entry, not a rate or an amount.
			ret.append(data.getVat().getNumber() + "|");				//Steuer
		}
		ret.append("|");						//TextInhalt
		ret.append("0|");						//WertPosition
		ret.append("0|");						//Wert_RZ_1
		ret.append("0|");						//Wert_RZ_2
		ret.append("|");						//Wert_RZ_Art_1
		ret.append("|");						//Wert_RZ_Art_2
		// The last field, Wunschtermin, is the creation date with no trailing separator, matching
		// the header.
		ret.append(df.format(anlagedate));		//Wunschtermin
		
		return ret.toString();
	}
	
	/**
	 * Converts the balance without negation; a converted 3.5 formats as "3,50", with any dot
	 * turned into a comma.
	 */
	private String getCalculateBalance (ApplicationContext appctx, long balance) {
		double balancetemder = MathImpl.getInstance().convert(appctx, balance);
		DecimalFormat dziformat = new DecimalFormat("0.00");
		String ret = dziformat.format(balancetemder); 		
		return StringUtils.replace(ret, ".", ",");
	}
}
