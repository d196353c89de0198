/*
 * Base class for web session handlers, giving them lenient number parsing and fixed-precision
 * number formatting that defaults to the German locale.
 */
package amadeus.biz.session.web;

import amadeus.common.impl.MasterDataManagerImpl;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public abstract class AbstractWebSessionHandler {

	/**
	 * Tries three parsers in turn: plain Double syntax, then the same text with commas turned into
	 * dots (so "12,5" gives 12.5), then the master data's DecimalFormat. Null or unparsable text
	 * yields 0.0 instead of an exception.
	 */
	protected double parseDouble(String dbl){
		if (dbl != null){
			try{
				return Double.valueOf(dbl);
			}catch(NumberFormatException exc){
				try{
					return Double.valueOf(dbl.replace(',', '.'));
				}catch (NumberFormatException exc2){
					// Reached for text such as "1.234,5", which the first two attempts reject
					// because it becomes "1.234.5" after the swap.
					DecimalFormat df = MasterDataManagerImpl.getInstance().getFloatingPoint(null);
					try {
						Number d = df.parse(dbl);
						return d.doubleValue();
					} catch (NumberFormatException|ParseException exc3) {
						return 0.0d;
					}
				}
			}
		}
		return 0.0d;
	}
	
	/**
	 * German formatting uses a comma as the decimal mark and a dot for grouping, so 1234.5 becomes
	 * "1.234,50".
	 */
	protected String formatDouble(double dbl){
		return formatDouble(dbl, Locale.GERMANY);
	}
	
	protected String formatDouble(double dbl, Locale locale){
		NumberFormat f = DecimalFormat.getInstance(locale);
		f.setMaximumFractionDigits(2);
		f.setMinimumFractionDigits(2);
		return f.format(dbl);
	}

	protected String formatDouble4(double dbl){
		return formatDouble4(dbl, Locale.GERMANY);
	}

	protected String formatDouble6(double dbl){
		return formatDouble6(dbl, Locale.GERMANY);
	}

	/**
	 * Drops a fraction that is all zeros: "3,000000" loses its last seven characters (the comma
	 * and six zeros) to become "3", while "3,250000" is kept whole.
	 */
	protected String formatDouble6Cut(double dbl){
		String formatted = formatDouble6(dbl, Locale.GERMANY);
		if(formatted.endsWith("000000")){
			formatted = formatted.substring(0, formatted.length()-7);
		}
		return formatted;
	}

	
	protected String formatDouble4(double dbl, Locale locale){
		NumberFormat f = DecimalFormat.getInstance(locale);
		f.setMaximumFractionDigits(4);
		f.setMinimumFractionDigits(4);
		return f.format(dbl);
	}

	protected String formatDouble6(double dbl, Locale locale){
		NumberFormat f = DecimalFormat.getInstance(locale);
		f.setMaximumFractionDigits(6);
		f.setMinimumFractionDigits(6);
		return f.format(dbl);
	}

}
