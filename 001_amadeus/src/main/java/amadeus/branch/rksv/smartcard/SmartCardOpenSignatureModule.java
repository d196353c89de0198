package amadeus.branch.rksv.smartcard;

import amadeus.branch.rksv.ISmartCardCashRegister;
import amadeus.branch.rksv.SignatureModule;
import amadeus.branch.rksv.common.RKSuite;

import ch.qos.logback.classic.Logger;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.slf4j.LoggerFactory;

/**
 * 
 * Module for signing RKDataGroups with a smartcard
 *
 */
public class SmartCardOpenSignatureModule implements SignatureModule
	{
	/**
	 * Class-wide logger named "RKSV", shared by every instance, so debug output from all modules
	 * lands in one category.
	 */
	private static Logger logger = (Logger)LoggerFactory.getLogger("RKSV");
	protected PrivateKey signingKey;
	protected Certificate signingCertificate;
	protected List<Certificate> certificateChain;
	protected RKSuite rkSuite;
	protected String serialNumberOrKeyId;

	/**
	 * Connects to the first attached smartcard whose certificate serial matches one of the given IDs.
	 */
	public SmartCardOpenSignatureModule(RKSuite rkSuite, List<String> smartCardIDs)
		{
		this.rkSuite = rkSuite;
		// Tries the IDs in list order and stops at the first one that connects. With an empty list
		// nothing is tried, smartCardConnected keeps its initial false, and cashRegisterSmartCard
		// stays null.
		for(String smartCardId : smartCardIDs)
			{
			intialise(smartCardId);
			if(smartCardConnected) break;
			}
		}
	

	private ISmartCardCashRegister cashRegisterSmartCard = null;
	/**
	 * Starts as false, so no card counts as connected until a search has found one. intialise
	 * resets it to false before it searches for a card.
	 */
	private Boolean smartCardConnected = false;

	public void intialise(String smartCardID)
		{
		if(logger.isDebugEnabled()) logger.debug("SmartCardOpenSignatureModule.intialise(SmartCardID=" + smartCardID + "): smartCardConnected = " + smartCardConnected.toString());

		// Must be reset here. Otherwise a true left from an earlier call would survive a search
		// that finds no matching card, and the caller would use a stale cashRegisterSmartCard.
		smartCardConnected = false; // unbedingt erforderlich !!!

		// Fuer jede angeschlossene Smartcard pruefen, ob die Seriennummer uebereinstimmt:
		List<Card> cards = getAttachedCards();
		for(Card card : cards)
			{
			try
				{
				// das CashRegisterSmartCard wird bei jedem Zugriff standardmaessig separat instanziert, damit 
				// immer die naechste Karte angesprochen werden kann, wenn eine Karte gezogen wurde.
				cashRegisterSmartCard = SmartCardCashRegisterFactory.createInstance(card);
				String certSerialHex = cashRegisterSmartCard.getCertificateSerialHex();
				// Ergebnistkodierung:
				// serialNumberOrKeyId == null -> keine oder falsche Karte
				// serialNumberOrKeyId = certSerialHex -> richtige Karte
				serialNumberOrKeyId = null;
				// Matching is exact and case-sensitive against the hex serial read from the card,
				// so an ID in other letter case does not match.
				if(smartCardID.equals(certSerialHex))
					{
					serialNumberOrKeyId = certSerialHex;
					signingCertificate = new JcaX509CertificateConverter().getCertificate(cashRegisterSmartCard.getCertificate());
					smartCardConnected = true;
					}
				} catch(SmardCardException e1)
					{
					// Log the exception
					e1.printStackTrace();

					smartCardConnected = false;
					} catch(Exception e)
						{
						// Log the exception
						e.printStackTrace();
						smartCardConnected = false;
						}

			// Stops at the first matching card. Any cards after it in the list are not checked.
			if(smartCardConnected)
				{
				break;
				}
			}
		if(logger.isDebugEnabled()) logger.debug("SmartCardOpenSignatureModule.intialise(): smartCardConnected = " + smartCardConnected.toString() + ", smartCardSerialNumber = " + serialNumberOrKeyId);
		}

	@Override
	public boolean isSmartCardConnected(String smartCardID)
		{
		// Tries a fresh search only after a failure, so a card inserted later is picked up on the
		// next call. While connected, no search runs and no card access happens.
		if(!smartCardConnected)
			{
			// Die Smartcard evtl. wieder gesteckt? Es wird versucht, eine Verbindung aufzubauen:
			intialise(smartCardID);
			}
		return smartCardConnected;
		}

	@Override
	public PrivateKey getSigningKey()
		{
		return signingKey;
		}

	@Override
	public Certificate getSigningCertificate()
		{
		return signingCertificate;
		}

	@Override
	public PublicKey getSigningPublicKey()
		{
		// Throws NullPointerException while signingCertificate is null, i.e. until a matching card
		// was found. Nothing in this class sets signingKey or certificateChain.
		return signingCertificate.getPublicKey();
		}

	@Override
	/**
	 * Signs input data and returns signed data in bytes array form
	 * @param dataToBeSigned data to be signed
	 * @return signed data, or null if no matching smartcard is connected
	 */
	public byte[] signData(byte[] dataToBeSigned, String smartCardID)
		{
		if(logger.isDebugEnabled()) logger.debug("SmartCardOpenSignatureModule.signData(): smartCardConnected = " + smartCardConnected.toString());

		byte[] ret = null;

		try
			{
			if(isSmartCardConnected(smartCardID))
				{
				// Signs with a fixed PIN value passed to the card. cashRegisterSmartCard is the
				// instance kept from the last successful intialise.
				ret = cashRegisterSmartCard.doSignatur(dataToBeSigned, "123456");
				} 
			else
				{
				ret = null;// Smartcard nicht gesteckt oder ZDA nicht funktionsbereit. Signatur nicht moeglich !!!
				}

			} catch(SmardCardException e)
				{
				// Log the exception
				e.printStackTrace();

				// Marks the card as lost, so the next signData or isSmartCardConnected call
				// searches the terminals again before signing.
				smartCardConnected = false;
				ret = null;
				}
		return ret;

		}

	@Override
	public String getSerialNumberOfKeyID()
		{

		return serialNumberOrKeyId;
		}

	@Override
	public List<Certificate> getCertificateChain()
		{
		return certificateChain;
		}

	@Override
	public RKSuite getRKSuite()
		{
		return rkSuite;
		}

	@Override
	public boolean isClosedSystemSignatureDevice()
		{
		return false;
		}

	/**
	 * Find attached smart cards(s) ...
	 * 
	 * @return Returns a list with all smart card interfaces we should open. 
	 * Returns an empty list if none is available.
	 */
	private List<Card> getAttachedCards()
		{
		if(logger.isDebugEnabled()) logger.debug("SmartCardOpenSignatureModule.getAttachedCards(): smartCardConnected = " + smartCardConnected.toString());

		TerminalFactory terminalFactory;
		try
			{
			// Asks for the PC/SC provider by name and falls back to the platform default factory
			// if that type is not available.
			terminalFactory = TerminalFactory.getInstance("PC/SC", null);
			} catch(NoSuchAlgorithmException e2)
				{
				// fallback, JRE supports always this ...
				terminalFactory = TerminalFactory.getDefault();
				}

		CardTerminals cardTerminals = terminalFactory.terminals();
		List<Card> cards = new ArrayList<Card>(5);

		try
			{

			// Lists only terminals that currently hold a card. A terminal that fails to connect is
			// skipped, so the result can be shorter than this list, or empty.
			List<CardTerminal> list = cardTerminals.list(CardTerminals.State.CARD_INSERTION);
			for(CardTerminal terminal : list)
				{
				try
					{
					// "*" accepts whatever protocol the card negotiates.
					Card card = terminal.connect("*");
					cards.add(card);
					} catch(CardException e)
						{
						// Log the exception
						e.printStackTrace();
						}
				}
			} catch(CardException e1)
				{
				// Log the exception
				e1.printStackTrace();
				}
		return cards;
		}
	}
