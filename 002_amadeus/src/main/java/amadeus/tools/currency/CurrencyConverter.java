/*
 * Supplies exchange rates between two currencies, and callers obtain the implementation through
 * Instance.get, which delegates to CurrencyConverterImpl.
 */
package amadeus.tools.currency;

import amadeus.i18n.Currency;
import amadeus.tools.currency.impl.CurrencyConverterImpl;

public interface CurrencyConverter {

	double getRate(Currency source, Currency target);

	public final static class Instance {

		private Instance() {
		}

		public static CurrencyConverter get() {
			return CurrencyConverterImpl.getInstance();
		}
	}
}
