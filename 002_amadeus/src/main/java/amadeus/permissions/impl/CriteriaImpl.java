/*
 * Parses one criteria string into the integers it allows and tests numbers against them. There are
 * four forms: a comma list or a single number with no flag set, an open start such as -10
 * (frombegin), an open end such as 20- (untilend), and a closed range such as 15-35 (range); at
 * most one flag is ever set. Commas are checked before dashes, so 1-3,5 is read as a list and
 * fails on 1-3.
 */
package amadeus.permissions.impl;

import amadeus.common.exceptions.AmadeusConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

class CriteriaImpl {

	private final String criteria;

	private boolean untilend = false;

	public boolean isUntilend() {

		return this.untilend;

	}

	private boolean frombegin = false;

	public boolean isFrombegin() {

		return this.frombegin;

	}

	private boolean range = false;

	public boolean isRange() {

		return this.range;

	}
	private final List<Integer> numbers = new ArrayList<>();

	public CriteriaImpl(String criteria) {

		// A null or blank argument leaves the field null, so the contains call below throws
		// NullPointerException.
		this.criteria = StringUtils.trimToNull(criteria);

		 

		// Zahlenliste vorhanden?

		if (this.criteria.contains(",")) {

			// split drops trailing empty parts, so 1,2, yields [1, 2], while 1,,2 fails on its
			// empty part.
			String[] substrings = this.criteria.split(",");

			for (String tmp : substrings) {
				try {
					this.numbers.add(new Integer(StringUtils.trimToEmpty(tmp)));
				} catch (NumberFormatException ex) {
					throw new AmadeusConfigurationException(
							"Invalid PermissionCriteria " + criteria, ex);
				}
			}
		} else if (this.criteria.contains("-")) {

			// Dashes act only as separators, so negative numbers cannot be given. For -30 the
			// parts are the empty string and 30; for 15- the trailing empty part is dropped,
			// leaving just 15.
			String[] substrings = this.criteria.split("-");

			// von Beginn an alle erlaubt

			if ('-' == criteria.charAt(0)) {

				this.frombegin = true;

				// Unlike the list and range paths, a non-numeric bound in either open form throws
				// NumberFormatException directly.
				Integer tmp = new Integer(StringUtils.trimToEmpty(substrings[1]));

				this.numbers.add(tmp);

				// erlaubt bis zum Ende

			} else if (this.criteria.endsWith("-")) {

				this.untilend = true;

				Integer tmp = new Integer(StringUtils.trimToEmpty(substrings[0]));

				this.numbers.add(tmp);

				// genau ein Bereich

			} else {

				this.range = true;

				for (String tmp : substrings) {
					try {
						this.numbers
								.add(new Integer(StringUtils.trimToEmpty(tmp)));
					} catch (NumberFormatException ex) {
						throw new AmadeusConfigurationException(
								"Invalid PermissionCriteria " + criteria, ex);
					}
				}

				// Exactly two parts are required, so 1-2-3 is rejected.
				if (this.numbers.size() != 2)
					throw new AmadeusConfigurationException(
							"Invalid PermissionCriteria " + criteria);

			}

		} else {
			try {
				this.numbers.add((new Integer(this.criteria)));
			} catch (NumberFormatException ex) {
				throw new AmadeusConfigurationException(
						"Invalid PermissionCriteria " + criteria, ex);
			}
		}
	}

	/**
	 * Testet ob diese Nummer diesem Kriterium entspricht
	 * 
	 * @param number
	 *            int Int-Zahl fï¿½r die die Erlaubnis geprï¿½ft werden soll
	 * @return boolean True wenn des criteria entspricht sonst false 
	 */
	public boolean isSetNumber(int number)
	{
		// Bounds are inclusive: 15-35 accepts 15 and 35 but not 36, 20- accepts 20 and up, and -10
		// accepts 10 and below.
		if (!this.untilend && !this.frombegin && !this.range) {
			for (int nbr : this.numbers) {
				if (nbr == number)
					return true;
			}
			return false;
		}
		else if (this.untilend) {
			if (number >= this.numbers.get(0).intValue()) return true;
			return false;
		}

		else if (this.frombegin) {
			if (number <= this.numbers.get(0).intValue()) return true;
			return false;
		}

		else if (this.range) {
			if (number >= this.numbers.get(0).intValue()
					&& number <= this.numbers.get(1).intValue()) return true;
			return false;
		}
		else return false;
	}
	
	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		
		// [1, 2] prints as 1,2, with a trailing comma, an open end as 20 - and an open start as -
		// 10; the constructor parses each of these back to the same criteria.
		if (!this.untilend && !this.frombegin && !this.range) {
			for (int nbr : this.numbers)
				ret.append(nbr + ",");
			return ret.toString();
		}
		else if (this.untilend) {
			ret.append(this.numbers.get(0) + " - ");
			return ret.toString();
		}

		else if (this.frombegin) {
			ret.append("- " + this.numbers.get(0));
			return ret.toString();
		}

		else if (this.range) {
			ret.append(" - " + this.numbers.get(0) + " - ");
			return ret.toString();
		}
		else return "";
		
	}
}
