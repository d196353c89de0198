// Stand-in for a PC/SC card reader holding one RKSV signature card (device): a security provider
// of the TerminalFactory type "PC/SC" with one terminal and one SoftCard in it. Register it with
// Security.addProvider or a java.security.properties file (see stubs/softcard.security); it is
// used where the system PC/SC library is missing. It answers no APDU command (INSIKA finds no TIM).
package amadeus.branch.rksv.smartcard;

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

		/** The soft card knows no APDU command: each one is answered with 6D00 (not supported). */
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
					return new ResponseAPDU(new byte[] { 0x6d, 0x00 });
				}

				@Override
				public int transmit(ByteBuffer command, ByteBuffer response) {
					response.put(new byte[] { 0x6d, 0x00 });
					return 2;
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
