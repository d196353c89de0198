package amadeus.tools.currency.impl;

import amadeus.common.impl.ServerSettingManagerImpl;
import amadeus.i18n.Currency;
import amadeus.tools.currency.CurrencyConverter;

import org.apache.commons.lang.StringUtils;

/**
 * Exchange rates between two currencies. A currency converts to itself at 1; other rates are the
 * server settings "XR.source.target" (for example XR.EUR.CHF). A missing or unreadable rate
 * throws NumberFormatException.
 */
public final class CurrencyConverterImpl implements CurrencyConverter {

	private static final CurrencyConverter instance = new CurrencyConverterImpl();

	private CurrencyConverterImpl() {
	}

	public static CurrencyConverter getInstance() {
		return instance;
	}

	@Override
	public double getRate(Currency source, Currency target) {
		// Identical currencies give 1 without reading a setting.
		if (source == target) {
			return 1D;
		}
		// The key uses each currency's toString: EUR to CHF reads XR.EUR.CHF, and CHF to EUR is a
		// separate setting. An empty value throws NumberFormatException.
		String value = ServerSettingManagerImpl.getInstance().getServerSetting("XR." + source + "." + target).getValue();
		return Double.parseDouble(StringUtils.trimToEmpty(value));
	}
}
