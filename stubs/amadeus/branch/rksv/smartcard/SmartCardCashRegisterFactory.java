// Stand-in for the smart card library's factory: wraps a connected card; only the software card
// of SoftCardTerminalProvider is supported.
package amadeus.branch.rksv.smartcard;

import amadeus.branch.rksv.ISmartCardCashRegister;

import javax.smartcardio.Card;

public class SmartCardCashRegisterFactory {

	public static ISmartCardCashRegister createInstance(Card card) throws SmardCardException {
		if (card instanceof SoftCardTerminalProvider.SoftCard) {
			return SoftSmartCard.getInstance();
		}
		throw new SmardCardException("unsupported card " + card);
	}
}
