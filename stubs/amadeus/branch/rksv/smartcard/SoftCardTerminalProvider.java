// Stand-in for a PC/SC card reader holding one signature card (device): a security provider of the
// TerminalFactory type "PC/SC" with one terminal and one SoftCard in it. Register it with
// Security.addProvider or a java.security.properties file (see stubs/softcard.security); it is
// used where the system PC/SC library is missing. The card carries two applications: the RKSV
// signature card (SoftSmartCard, reached through the card library's factories) and the INSIKA TIM
// (amadeus.branch.insika.smartcard.SoftTim), which answers the APDUs sent on the card's channel.
// One card for both, because InsikaImpl uses only the first reader and SmartCardCheck stops at a
// card that is no RKSV card.
package amadeus.branch.rksv.smartcard;

import amadeus.branch.insika.smartcard.SoftTim;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class SoftCardTerminalProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public SoftCardTerminalProvider() {
		super("SoftCard", "1.0", "RKSV soft card reader");
		put("TerminalFactory.PC/SC", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					return Collections.singletonList(TERMINAL);
				}

				// Returns false at once, where a PC/SC reader list waits up to the timeout for a
				// change.
				@Override
				public boolean waitForChange(long timeout) {
					return false;
				}
			};
		}
	}

	private static final CardTerminal TERMINAL = new CardTerminal() {
		@Override
		public String getName() {
			return "SoftCard reader";
		}

		@Override
		public Card connect(String protocol) {
			return new SoftCard();
		}

		@Override
		public boolean isCardPresent() {
			return true;
		}

		@Override
		public boolean waitForCardPresent(long timeout) {
			return true;
		}

		@Override
		public boolean waitForCardAbsent(long timeout) {
			return false;
		}
	};

	public static class SoftCard extends Card {
		@Override
		public ATR getATR() {
			return new ATR(new byte[] { 0x3b, 0x00 });
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		/** The APDUs go to the TIM application of the card. */
		@Override
		public CardChannel getBasicChannel() {
			final Card card = this;
			return new CardChannel() {
				@Override
				public Card getCard() {
					return card;
				}

				@Override
				public int getChannelNumber() {
					return 0;
				}

				@Override
				public ResponseAPDU transmit(CommandAPDU command) {
					return SoftTim.getInstance().transmit(command);
				}

				@Override
				public int transmit(ByteBuffer command, ByteBuffer response) {
					byte[] apdu = new byte[command.remaining()];
					command.get(apdu);
					byte[] answer = transmit(new CommandAPDU(apdu)).getBytes();
					response.put(answer);
					return answer.length;
				}

				@Override
				public void close() {
				}
			};
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("no logical channels on the soft card");
		}

		/**
		 * Takes no lock, unlike a PC/SC card, which holds the card for this thread until
		 * endExclusive.
		 */
		@Override
		public void beginExclusive() {
		}

		@Override
		public void endExclusive() {
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			throw new CardException("no control commands on the soft card");
		}

		@Override
		public void disconnect(boolean reset) {
		}
	}
}
