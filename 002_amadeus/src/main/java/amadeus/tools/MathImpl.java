/*
 * Implements the scaled-long arithmetic as a stateless singleton. Every format passes through
 * checkFormat, which turns a string like ".2" into a count of decimal places. The context variants
 * read that string from the "Decimal Places" master data and then delegate to the format variants.
 */
package amadeus.tools;

import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.MasterDataManagerImpl;

public final class MathImpl implements Math {

	private static final int FIVE = 5;
	private static final int TEN = 10;
	private static Math instance = new MathImpl();

	public static Math getInstance() {
		return instance;
	}

	private MathImpl() {
	}

	@Override
	public long add(final Long firstOperand, final Long secondOperand, final String format) {

		// The place count is not used here, since two values with the same scale add directly. The
		// call only rejects bad formats.
		checkFormat(format);

		long ret = firstOperand + secondOperand;
		return ret;
	}

	/**
	 * Null means six places. Otherwise the text must start with a dot, and the rest, with every
	 * dot removed and trimmed, must be an integer; e.g. ".2" gives 2. An empty string fails at
	 * charAt(0), and "." alone fails parsing and becomes a configuration exception.
	 */
	private int checkFormat(final String format) {

		if (format == null) {
			// give back a default value
			return 6;
		}

		if (format.charAt(0) != '.') {
			throw new AmadeusConfigurationException("Invald Floating-Point-Format: " + format);
		}
		String tmp = format.replace(".", "").trim();
		try {
            return Integer.valueOf(tmp);
		} catch (NumberFormatException exc) {
			throw new AmadeusConfigurationException("Invalid Floating-Point-Format: " + format, exc);
		}
	}

	@Override
	public long substract(final Long firstOperand, final Long secondOperand, final String format) {
		checkFormat(format);

		long ret = firstOperand - secondOperand;
		return ret;
	}

	@Override
	public long multiply(final Long firstOperand, final Long secondOperand, final String format) {
		int comma = checkFormat(format);

		// Both operands carry the scale, so the product carries it twice and is divided back once.
		// With ".2", 1.23 × 4.56 is 123 × 456 = 56088; the remainder 88 is at least 50, so the
		// result is 561, i.e. 5.61.
		long ret = firstOperand * secondOperand;

		if (comma == 0) {
			return ret;
		}

		int shift = (int) java.lang.Math.pow(TEN, comma);

		int rest = (int) (ret % shift);
		long div = ret / shift;

		// This rounds half up: the remainder is compared with half of shift. A negative product
		// has a negative remainder, so it is only truncated toward zero.
		if (rest >= (FIVE * (shift / TEN))) {
			div++;
		}

		return div;
	}

	@Override
	public long divid(final Long firstOperand, final Long secondOperand, final String format) {

		int comma = checkFormat(format);

		// The operands are not read as scaled; only the quotient is scaled. With ".2", 2 / 3 =
		// 0.666…: ret is 66, and the leftover 0.00666… becomes 6.66, which is at least 5, so the
		// result is 67.
		double div = (double) firstOperand / (double) secondOperand.longValue();

		int shift = (int) java.lang.Math.pow(TEN, comma);
		long ret = (long) (div * shift);

		double test = div - (double) ret / shift;
		if (test * shift * (double) TEN >= (double) FIVE) {
			ret++;
		}

		return ret;
	}

	@Override
	public double convert(final ApplicationContext appctx, final Long value) {
		// A null value converts to zero without reading master data.
		if (value == null) {
			return 0;
		}

	    String commaStr;
	    try {
            commaStr = MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Decimal Places");
            if (commaStr == null) {
                // Missing master data falls back to six places.
                commaStr = ".6";
            }
        } catch (NullPointerException ex) {
            throw new AmadeusConfigurationException("FormatString cannot be null");
        }
        
        return convert(value, commaStr);
	}
	    	
	@Override
	public double convertTwice(final ApplicationContext appctx, final Long value) {
		if (value == null) {
			return 0;
		}

	    String commaStr;
        try {
            commaStr = MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Decimal Places");
            if (commaStr == null) {
                commaStr = ".6";
            }
        } catch (NullPointerException ex) {
            throw new AmadeusConfigurationException("FormatString cannot be null");
        }
        
        return convertTwice(value, commaStr);
	}
	    
	@Override
	public double convert(final Long balance, final String format) {

		if (balance == null) {
			return 0;
		}
		
		int comma = checkFormat(format);

		// For example, 12345 with ".2" gives 123.45.
		return (double)balance.longValue() / java.lang.Math.pow(TEN, comma);
	}

	@Override
	public double convertTwice(final Long balance, final String format) {

		if (balance == null) {
			return 0;
		}
		
		int comma = checkFormat(format);

		// For values scaled twice, such as unreduced products: 1234567 with ".2" is divided by
		// 10^4, giving 123.4567.
		return (double)balance.longValue() / java.lang.Math.pow(TEN, (comma*2));
	}


	@Override
	public long convert(final ApplicationContext appctx, final Double value) {
		if (value == null) {
			return 0;
		}

	    String commaStr;
	    try {
	        // There is no ".6" fallback here; a null value reaches checkFormat, which also uses
	        // six places.
	        commaStr = MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Decimal Places");
	    } catch (NullPointerException ex) {
	        throw new AmadeusConfigurationException("FormatString cannot be null");
	    }
	    
	    return convert(value, commaStr);
	}
	
	@Override
	public long convert(final Double value, final String format) {
		if (value == null) {
			return 0;
		}
		int comma = checkFormat(format);

		// Adding .5 before floor rounds half up: 0.125 with ".2" gives floor(13.0) = 13, and
		// -0.125 gives floor(-12.0) = -12.
		return (long)java.lang.Math.floor(value * java.lang.Math.pow(TEN, comma) + .5);
	}

}
