package amadeus.biz.interpreter.impl;

import java.util.Comparator;
import java.util.List;

/**
 * Sorts the rows of the open table list by their table number (first column): numeric table
 * numbers by value, others as text.
 */
public class OpenTablesComparator implements Comparator<List<Object>> {

	@Override
	public int compare(List<Object> o1, List<Object> o2) {
		String number1 = (String) o1.get(0);
		String number2 = (String) o2.get(0);
		try {
			// Numeric only when both numbers parse after trimming, so "9" sorts before "10". A
			// mixed pair such as "A1" and "10" is compared as untrimmed text.
			return Integer.valueOf(number1.trim()).compareTo(Integer.valueOf(number2.trim()));
		} catch (Exception exc) {
			// no numbers: compare as text, a missing number sorts first
			if (number1 == null || number2 == null) {
				return number1 == null ? (number2 == null ? 0 : -1) : 1;
			}
			return number1.compareTo(number2);
		}
	}
}
