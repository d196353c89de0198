// Stand-in for the smart card library's factory used by SmartCardCheck; only the software card of
// SoftCardTerminalProvider is supported.
package amadeus.branch.rksv.tools;

import amadeus.branch.rksv.smartcard.SmardCardException;
import amadeus.branch.rksv.smartcard.SoftCardTerminalProvider;
import amadeus.branch.rksv.smartcard.SoftSmartCard;

import javax.smartcardio.Card;

public class CashRegisterSmartCardFactory {

	public static ICashRegisterSmartCard createInstance(Card card) throws SmardCardException {
		if (card instanceof SoftCardTerminalProvider.SoftCard) {
			return SoftSmartCard.getInstance();
		}
		throw new SmardCardException("unsupported card " + card);
	}
}
