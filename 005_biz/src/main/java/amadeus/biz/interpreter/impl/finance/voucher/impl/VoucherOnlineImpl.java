/*
 * Queries and books gift-card balances against a SOAP 1.2 web service, authenticating each request
 * with a session token obtained from a Connect call. Tokens live in a static map from token to
 * expiry time. Once execute or startTimer starts the shared daemon timer, it refreshes the map
 * every five minutes and tries to keep two valid tokens. The credentials, endpoint and store
 * number come either from the active voucher provider configuration or from startTimer, and
 * changing them discards all tokens. Every request is built by createMessage, logged by
 * logSendMessage, posted by sendMessage and decoded by transformSoap, which turns the reply into a
 * numeric result code where 0 means success.
 */
package amadeus.biz.interpreter.impl.finance.voucher.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.dao.FinancialServiceProviderDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.tools.VoucherEasyLogger;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;

/**
 * Callers are expected to use the shared instance from getInstance, because the timer task always
 * delegates to that instance and not to the object that scheduled it.
 */
public class VoucherOnlineImpl extends AbstractVoucherWithTimer implements VoucherOnline {

	/**
	 * The single instance that newTokenTask calls back into on every timer tick.
	 */
	private static final VoucherOnline instance = new VoucherOnlineImpl();

	/**
	 * Compared case-insensitively with the provider's "vtype" parameter to choose which voucher
	 * provider configuration this class reads.
	 */
	private static String TYPE = "ENGELHORN";
	/**
	 * Maps each token to its expiry in epoch milliseconds. It is static and concurrent because the
	 * timer thread and request threads add and remove entries at the same time.
	 */
	private static Map<String, Long> tokenList = new ConcurrentHashMap<String, Long>();
	/**
	 * Parses the server's expiry text once its trailing ":fraction" part is removed. It uses the
	 * JVM's default time zone.
	 */
	private static final SimpleDateFormat Df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	/**
	 * Uses a dot as the decimal separator regardless of locale, so 12.5 is written as "12.50" and
	 * the server's "25.00" parses back as 25.0.
	 */
	private static final DecimalFormat Dezif = new DecimalFormat("#####0.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * A token counts as usable only while its expiry is more than this many milliseconds (30
	 * minutes) ahead.
	 */
	private static final long addTokenTime = 1800000L;
	/**
	 * The refresh period of the token timer, 300000 ms, which is five minutes.
	 */
	private static final long timerschedule = 300000L;
	/**
	 * Set once the refresh task is scheduled, so that execute and startTimer do not schedule it a
	 * second time.
	 */
	private static boolean serverstart = false;

	private String user;
	private String passswort;
	private String url = "https://giftcard.example/GIFTCARD/GIFTCARD.asmx?";
	private int storenumber = 0;

	private static enum EngelhornAction {
		ConnectResult, PostGiftcardResult, GetValueResult
	}

	private static enum EngelHornResult {
		SUCCESSFUL, SERVICE_NOT_AVAILABLE, AUTHENTIFICATION_FAILED, INVALID_TOKEN, OPERATION_FAILED, INVALID_CHANNEL;
	}

	/**
	 * Set for the duration of soapConnect; checkToken, initialize and getAvailableAmount skip
	 * their own connect while it is true.
	 */
	private static boolean InConnect = false;
	// ist äquivielent Anzahl der paralelle Verbindungen zum Server
	private static final int anzahltoken = 2;

	private static Timer timer;
	static {
		// A daemon timer, so it does not keep the JVM alive on its own.
		timer = new Timer("VoucherOnline", true);
		System.out.println("TimerTask started");
	}

	/**
	 * Looks for an active VOUCHER provider whose vtype matches TYPE and loads its settings. It
	 * returns true as soon as such a provider is found, whether or not anything changed. A change
	 * in password, user or store number copies all four values, including the URL, and clears
	 * every token. The URL alone is not compared, so a new URL with the same credentials is not
	 * picked up here.
	 */
	private boolean isgetUserPdwStore(ApplicationContext appctx) {
		FinancialServiceProvider[] fsps = (FinancialServiceProvider[]) FinancialServiceProviderDao.getInstance().readAll(appctx, null);
		for (FinancialServiceProvider fsp : fsps) {
			if (fsp.getType() == FinancialServiceProviderType.VOUCHER && fsp.isActive()) {
				String vtype = fsp.getParams().get("vtype");
				if (TYPE.equalsIgnoreCase(vtype)) {
					String passwort = fsp.getParams().get("passwort");
					String username = fsp.getParams().get("user");
					String url = fsp.getParams().get("urlvoucher");
					String strnr = fsp.getParams().get("storenumber");
					int nr = 0;
					try {
						// A non-numeric store number is treated as 0.
						nr = new Integer(strnr);
					} catch (NumberFormatException e) {
						e.getStackTrace();
						nr = 0;
					}
					if (passwort.equals(this.passswort) && username.equals(this.user) && nr == this.storenumber) {
						return true;
					} else {
						this.user = username;
						this.passswort = passwort;
						this.storenumber = nr;
						this.url = url;
						logger.info("User, URL oder Passwort wurde geändert.. Lösche alle Tokens");
						tokenList.clear();
						return true;
					}
				}
			}
		}
		logger.info("Kein FinanceProvider gefunden oder ist aktive");
		return false;
	}

	@Override
	public void run() {
		logger.info("Timer task started at:" + new Date());
		logger.info("Anzahl gültiger Tokens (TimerStart) " + tokenList.size());
		checkToken();
		logger.info("Anzahl gültiger Tokens (TimerEnde) " + tokenList.size());
	}

	/**
	 * Called on each timer tick. With an empty map it performs anzahltoken connects in a row and
	 * gives up at the first failure. Otherwise it drops expired tokens, counts the valid ones, and
	 * tops the count back up to anzahltoken. For example, with one valid and one expired token it
	 * removes the expired one and connects once.
	 */
	private void checkToken() {
		// check ob User, Passwort und URL gesetzt sind
		if (StringUtils.trimToNull(user) == null || StringUtils.trimToNull(passswort) == null || StringUtils.trimToNull(url) == null) {
			logger.info("Passwort, URL oder Username nicht gesetzt");
			return;
		}
		if (InConnect) {
			logger.info("Connect bereits gestartet");
			return;
		}
		if (StringUtils.trimToNull(url) == null) {
			logger.info("Keine gültige URL ");
			return;
		}
		if (tokenList.size() == 0) {
			for (int i = 0; i < anzahltoken; i++) {
				try {
					if (!soapConnect(user, passswort, null)) {
						logger.info("keine Verbindung zu Voucher konnte hergestellt werden (" + url + ")");
						return;
					}
				} catch (Exception e) {
					logger.info("keine Verbindung zu Voucher konnte hergestellt werden(" + url + ")");
					e.printStackTrace();
					return;
				}
			}
		} else {
			int sum = 0;
			for (Map.Entry<String, Long> entry : tokenList.entrySet()) {
				// Same validity rule as getValidToken: the expiry minus 30 minutes must still lie
				// in the future.
				if (entry.getValue() - addTokenTime > System.currentTimeMillis()) {
					// Token ist ok
					sum++;
				} else {
					logger.info("Lösche ungültige Tokens " + entry.getKey());
					// Removing while iterating is allowed here because ConcurrentHashMap's
					// iterators are weakly consistent and do not throw
					// ConcurrentModificationException.
					tokenList.remove(entry.getKey());
				}
			}
			// The result of soapConnect is ignored here, so a failed top-up simply waits for the
			// next tick.
			for (int i = sum; i < anzahltoken; i++) {
				try {
					soapConnect(user, passswort, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public VoucherOnlineImpl() {
		// The logger is set up only when it is still null, so creating further instances reuses
		// the existing one.
		if (logger == null) {
			logger = VoucherEasyLogger.getInstance();
			logger.info("Starte VoucherLog");
		}
	}

	/**
	 * Parses a sample expiry string in the server's format exactly as soapConnect does, then
	 * prints the parsed time and the time shifted back by the 30-minute margin.
	 */
	public static void main(String[] args) {
		// formatieren Testzeit string 05.11.2014 12:29:59:400000
		String expire = "05.11.2014 12:29:59:400000";
		expire = StringUtils.substringBeforeLast(expire, ":");
		if (expire != null) {
			Date date;
			try {
				date = Df.parse(expire);
				System.out.println("Token Zeit " + Df.format(date));
				System.out.println("ausgerechner " + Df.format(date.getTime() - addTokenTime));
				long test = date.getTime() - addTokenTime;
				System.out.println("ausgerechner " + Df.format(test));
				if (test > System.currentTimeMillis()) {
					System.out.println("where is the mistake ?");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public static VoucherOnline getInstance() {
		return instance;
	}

	@Override
	public boolean canProcessInRealTime() {
		return false;
	}

	/**
	 * Produces an empty SOAP 1.2 message with the soap12 prefix on the envelope, header and body,
	 * declarations for xsd and xsi, and the default env declaration removed. Any failure is
	 * printed and null is returned.
	 */
	private SOAPMessage createMessage() throws SOAPException {
		SOAPMessage message;
		try {
			String protocol = "SOAP 1.2 Protocol";
			MessageFactory messageFactory = MessageFactory.newInstance(protocol);
			message = messageFactory.createMessage();
			message.getSOAPPart().getEnvelope().setPrefix("soap12");
			message.getSOAPPart().getEnvelope().addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
			message.getSOAPPart().getEnvelope().addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			message.getSOAPPart().getEnvelope().removeNamespaceDeclaration("env");
			message.getSOAPHeader().setPrefix("soap12");
			message.getSOAPBody().setPrefix("soap12");
			return message;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Sends a PostGiftcard request carrying the token, card code and PIN. Each numeric field is
	 * sent as a Value/IsNull pair; the mode comes from "what", the store field from storenumber,
	 * and customer, document type and document number are fixed at 0. It returns true only when
	 * the reply's result code is 0. A missing reply returns false.
	 */
	private boolean soapBuchen(String cardnumber, String token, String code, int what, double balance) throws Exception {
		SOAPMessage message = createMessage();
		SOAPHeader header = message.getSOAPHeader();
		// The header is removed so the envelope contains only the body.
		header.detachNode();
		SOAPBody body = message.getSOAPBody();
		QName name = new QName("GIFTCARD", "PostGiftcard");
		SOAPBodyElement bodyElement = body.addBodyElement(name);
		SOAPElement euser = bodyElement.addChildElement("sTOKEN");
		euser.setValue(token);
		SOAPElement epasswort = bodyElement.addChildElement("sGC_CODE");
		epasswort.setValue(cardnumber);

		SOAPElement pin = bodyElement.addChildElement("sGC_PIN");
		pin.setValue(code);
		SOAPElement mode = bodyElement.addChildElement("nMODE");
		SOAPElement v = mode.addChildElement("Value");
		SOAPElement isnull = mode.addChildElement("IsNull");
		v.setValue("" + what);
		isnull.setValue("false");

		SOAPElement value = bodyElement.addChildElement("nVALUE");
		SOAPElement vv = value.addChildElement("Value");
		SOAPElement isnullv = value.addChildElement("IsNull");
		// The server always receives a positive amount; the booking direction is carried by nMODE
		// instead. A balance of -12.5 is sent as "12.50", with a dot as decimal separator.
		String b = Dezif.format(balance < 0 ? balance * -1 : balance);
		vv.setValue(b);
		isnullv.setValue("false");

		SOAPElement kunde = bodyElement.addChildElement("nKUNDE");
		SOAPElement vkunde = kunde.addChildElement("Value");
		SOAPElement isnullk = kunde.addChildElement("IsNull");
		vkunde.setValue("0");
		isnullk.setValue("false");

		SOAPElement beleg = bodyElement.addChildElement("nBELEG_TYP");
		SOAPElement bkunde = beleg.addChildElement("Value");
		SOAPElement isnullb = beleg.addChildElement("IsNull");
		bkunde.setValue("0");
		isnullb.setValue("false");

		SOAPElement belegfil = bodyElement.addChildElement("nBELEG_FILIALE");
		SOAPElement bfkunde = belegfil.addChildElement("Value");
		SOAPElement isnullbf = belegfil.addChildElement("IsNull");
		bfkunde.setValue("" + storenumber);
		isnullbf.setValue("false");

		SOAPElement belegnr = bodyElement.addChildElement("nBELEG_NUMMER");
		SOAPElement bnrkunde = belegnr.addChildElement("Value");
		SOAPElement isnullbnr = belegnr.addChildElement("IsNull");
		bnrkunde.setValue("0");
		isnullbnr.setValue("false");

		// saveChanges must run before the message is serialized for logging and sent.
		message.saveChanges();
		logSendMessage(message);

		SOAPMessage rp = sendMessage(message, this.url);
		if (rp == null) {
			logger.info("Buchung Nicht erstellt keine Verbindung " + cardnumber + " " + balance);
			return false;
		} else {
			VoucherResult re = transformSoap(rp, EngelhornAction.PostGiftcardResult, token);
			if (re.resultcode == 0) {
				logger.info("Buchung wurde erstellt auf " + cardnumber + " " + balance);
				return true;
			} else {
				logger.info("Buchung fehlgeschlagen " + re.resultcode + " " + cardnumber + " " + balance);
				return false;
			}
		}
	}

	// Execute GetValue on cardnumber and return the availabel amount otherwise null
	private Double soapGetValue(String cardnumber, String token) throws Exception {
		SOAPMessage message = createMessage();
		SOAPHeader header = message.getSOAPHeader();
		header.detachNode();
		SOAPBody body = message.getSOAPBody();
		QName name = new QName("GIFTCARD", "GetValue");
		SOAPBodyElement bodyElement = body.addBodyElement(name);

		SOAPElement euser = bodyElement.addChildElement("sTOKEN");
		euser.setValue(token);
		SOAPElement epasswort = bodyElement.addChildElement("sGC_CODE");
		epasswort.setValue(cardnumber);
		message.saveChanges();

		logSendMessage(message);

		SOAPMessage rp = sendMessage(message, this.url);
		if (rp == null) {
			logger.info("Abfrage Wert von " + cardnumber + " fehlgeschlagen ");
			return null;
		} else {
			VoucherResult ret = transformSoap(rp, EngelhornAction.GetValueResult, token);
			if (ret.resultcode == 0) {
				String nvalue = StringUtils.substringBetween(ret.xml, "<nVALUE>", "</nVALUE>");
				String value = StringUtils.substringBetween(nvalue, "<Value>", "</Value>");
				logger.info("Abfrage Wert von " + cardnumber + " " + value);
				double v = Dezif.parse(value).doubleValue();
				return v;
			} else {
				logger.info("Abfrage Wert von " + cardnumber + " fehlgeschlagen ");
				return null;
			}
		}
	}

	/**
	 * Requests a new token with the trimmed user and password and posts to the given URL, or to
	 * the configured URL when none is passed. It returns false when no reply arrives or the result
	 * code is not 0. Otherwise it returns true, even if the reply lacked a token or expiry and
	 * nothing was stored. It is synchronized on the instance, which serializes it with the block
	 * in testConnection.
	 */
	private synchronized boolean soapConnect(String user, String passwort, final String url) throws Exception {
		try {
			InConnect = true;
			SOAPMessage message = createMessage();
			SOAPHeader header = message.getSOAPHeader();
			header.detachNode();
			SOAPBody body = message.getSOAPBody();
			QName name = new QName("GIFTCARD", "Connect");
			SOAPBodyElement bodyElement = body.addBodyElement(name);
			SOAPElement euser = bodyElement.addChildElement("sUSER");
			euser.setValue(user.trim());
			SOAPElement epasswort = bodyElement.addChildElement("sPWD");
			epasswort.setValue(passwort.trim());
			message.saveChanges();
			logSendMessage(message);
			SOAPMessage rp;
			if (url == null) {
				rp = sendMessage(message, this.url);
			} else {
				rp = sendMessage(message, url);
			}
			if (rp == null) {
				logger.info("Message konnte nicht gesendet werden");
				return false;
			} else {
				VoucherResult ret = transformSoap(rp, EngelhornAction.ConnectResult, null);
				if (ret.resultcode != 0) {
					logger.info("Fehler bei Connect " + ret.resultcode);
					return false;
				} else {
					String expire = StringUtils.substringBetween(ret.xml, "<sExpires>", "</sExpires>");
					String tonken = StringUtils.substringBetween(ret.xml, "<sTOKEN>", "</sTOKEN>");
					if (expire != null) {
						// formatieren Testzeit string 05.11.2014 12:29:59:400000
						expire = StringUtils.substringBeforeLast(expire, ":");
						Date date = Df.parse(expire);
						if (tonken != null) {
							logger.info("Token wurde erstellt" + tonken);
							// The stored value is the server's absolute expiry time; getValidToken
							// and checkToken subtract the 30-minute margin from it.
							tokenList.put(tonken, date.getTime());
						}
					}
				}
			}
		} finally {
			// The flag is reset in finally so an exception cannot leave other callers skipping
			// connects permanently.
			InConnect = false;
		}
		return true;
	}

	/**
	 * Serializes the outgoing envelope with an identity transform and logs it. A transform failure
	 * is rethrown unchecked.
	 */
	private void logSendMessage(SOAPMessage sendmessage) {
		StringWriter sw = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(sendmessage.getSOAPPart()), new StreamResult(sw));
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
		String xml = sw.toString();
		// Passwort nicht im Log ausgeben
		xml = xml.replaceAll("(<sPWD[^>]*>)[^<]*(</sPWD>)", "$1***$2");
		logger.info("Send Message to Northwind Server: " + xml);
	}

	/**
	 * Serializes and logs the reply, takes the text inside soap:Body, or env:Body if that is
	 * absent, and then the Value inside the element named after the action. That value becomes the
	 * result code, for example 0 from "<ConnectResult><Value>0</Value>". Text that does not parse
	 * as an integer leaves the code at -1. The returned xml holds only the body text, and callers
	 * search it for their own fields.
	 */
	private VoucherResult transformSoap(SOAPMessage message, EngelhornAction resultcode, String token) {
		StringWriter sw = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(message.getSOAPPart()), new StreamResult(sw));
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
		String xml = sw.toString();
		logger.info("Received Message: " + xml);
		String soapBody = StringUtils.substringBetween(xml, "<soap:Body>", "</soap:Body>");
		if (soapBody == null) {
			soapBody = StringUtils.substringBetween(xml, "<env:Body>", "</env:Body>");
		}
		String result = StringUtils.substringBetween(soapBody, "<" + resultcode.toString() + ">", "</" + resultcode.toString() + ">");
		String value = StringUtils.substringBetween(result, "<Value>", "</Value>");
		int ret = -1;
		try {
			ret = new Integer(value.trim());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Code -3 discards every token and immediately fetches a fresh one. The current request
		// still returns -3 to its caller.
		if (ret == -3) {// Token Abgelaufen neu Connect
			if (token != null) {
				long d = tokenList.get(token);
				logger.info("Token abgelaufen ?? valid: " + Df.format(d));
			}
			tokenList.clear();
			try {
				soapConnect(user, passswort, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		VoucherResult res = new VoucherResult(ret, soapBody);
		return res;
	}

	/**
	 * Returns the first token whose expiry is more than 30 minutes away, removing any expired
	 * tokens it passes on the way. For example, a token expiring in 40 minutes is returned, while
	 * one expiring in 20 minutes is deleted. It returns null when no token qualifies.
	 */
	private String getValidToken() {
		if (tokenList.size() == 0) {
			return null;
		} else {
			for (Map.Entry<String, Long> entry : tokenList.entrySet()) {
				if (entry.getValue() - addTokenTime > System.currentTimeMillis()) {
					return entry.getKey();
				} else {
					// Token ist nicht mehr aktuell lösche dieses
					logger.info("Token Abgelaufen " + entry.getKey());
					tokenList.remove(entry.getKey());
				}
			}
			// kein Token gefunden
			return null;
		}
	}

	/**
	 * Posts the message synchronously and returns the reply. It returns null for a null endpoint
	 * or message, a malformed URL, or any failure during the call. The connection is closed in
	 * every case.
	 */
	public static SOAPMessage sendMessage(SOAPMessage message, String endPoint) throws MalformedURLException, SOAPException {
		SOAPConnection connection = null;
		SOAPMessage result = null;
		if (endPoint == null || message == null) {
			return result;
		}
		URL url;
		try {
			url = new URL(endPoint);
		} catch (MalformedURLException e) {
			return null;
		}
		SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
		connection = null;
		try {
			connection = scf.createConnection();
			result = connection.call(message, url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SOAPException soape) {
					System.out.print("Can't close SOAPConnection:" + soape);
				}
			}
		}
		return result;
	}

	@Override
	public ServiceProviderResult initialize(ApplicationContext appctx, String accountId, PeripheralEquipmentDevice device) {
		if (getValidToken() == null) {
			try {
				if (!InConnect){
				soapConnect(user, passswort, url);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.info(e.getMessage());
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "No connect");
			}
			if (getValidToken() == null) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "No connect");
			} else {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
			}
		} else {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");

		}
	}

	@Override
	public boolean isAmountAvailable(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {
		Double value = getAvailableAmount(appctx, accountId, params);
		if (value != null) {
			if (value >= balance) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public ServiceProviderResult bookAmount(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {
		String id = calculateAccountid(accountId);
		String gcCode = (String) params.get("code");
		if (StringUtils.trimToNull(gcCode) == null) {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Falscher Code");
		}
		// The token may be null here if none is currently valid; no connect is attempted before
		// booking.
		String token = getValidToken();
		if (balance > 0) {
			try {
				boolean ret = soapBuchen(id, token, gcCode, 1, balance);
				if (ret) {
					return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
				} else {
					return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Northwind Server Buchung nicht erlaubt");
				}
			} catch (Exception e) {
				e.printStackTrace();
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Northwind Server Fehler");
			}
		} else {
			try {
				boolean ret = soapBuchen(id, token, gcCode, 2, balance);
				if (ret) {
					return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
				} else {
					return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Buchung nicht erlaubt");
				}
			} catch (Exception e) {
				e.printStackTrace();
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Buchung nicht erlaubt");
			}
		}
	}

	@Override
	public boolean canCreateNewVoucher() {
		return false;
	}

	@Override
	public boolean canUndo(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		return false;
	}

	@Override
	public Double getAvailableAmount(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		String token = getValidToken();
		String id = calculateAccountid(accountId);
		if (token == null) {
			try {
				if (!InConnect) {
					soapConnect(user, passswort, null);
					token = getValidToken();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			if (token == null) {
				return null;
			} else {
				return null;
			}
		} else {
			try {
				Double ret = soapGetValue(id, token);
				if (ret != null) {
					return ret;
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Only the trimmed length decides. For example, "12345678901234" becomes "1234567890123",
	 * while a 13-character id passes through unchanged.
	 */
	private String calculateAccountid(String accountId) {
		// accountid umrechnen: wenn 14 Zeichen lang, wird die letzte Ziffer abgeschnitten
		if (accountId.trim().length() == 14) {
			String n = StringUtils.substring(accountId, 0, 13);
			return n;
		}

		return accountId;
	}

	@Override
	public ServiceProviderResult setInfoafterBooking(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
	}

	@Override
	public ServiceProviderResult execute(ApplicationContext appctx, Command command, AmadeusSession session, FinanceExtendedInfo info, Map<String, Object> params) {
		if (!serverstart) {
			try {
				if (isgetUserPdwStore(appctx)) {// haben nun user und Passwort gesetzt
					logger.info("Starte mit Timer-Thread um Tokens zu erhalten");
					logger.info("Server wurde gestartet... ");
					timer.scheduleAtFixedRate(newTokenTask(), 0, timerschedule);
					serverstart = true;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean checkParams(Map<String, Object> params, boolean isfunction) {
		if (params.get("accountId") == null) {
			return false;
		} else if (params.get("financetype") == null) {
			return false;
		} else {
			return true;
		}

	}

	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		timer.cancel();
		logger.info("Finalize Cancel Timer");
		timer = null;
		serverstart = false;
	}

	// if resultcode == 0 then successful
	protected static class VoucherResult {
		int resultcode;
		String xml;

		public VoucherResult(int resultcode, String xml) {
			this.resultcode = resultcode;
			this.xml = xml;
		}
	}

	@Override
	public ServiceProviderResult testConnection(Map<String, Object> params) {
		String user = (String) params.get("user");
		String pwd = (String) params.get("pwd");
		// store number must be numeric
		new Integer((String) params.get("storenummer"));
		String url = (String) params.get("urlvoucher");
		if (tokenList.size() != 0) {
			// tokens exist already
			if (user.equals(this.user) && pwd.equals(this.passswort) && url.equals(this.url)) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
			}
		}

		try {
			boolean connected;
			// Holding the instance lock, the same monitor soapConnect uses, keeps other connects
			// from adding tokens between the snapshot and the cleanup. Otherwise their tokens
			// could be mistaken for the test token and removed.
			synchronized (this) {
				Set<String> before = new HashSet<String>(tokenList.keySet());
				connected = soapConnect(user, pwd, url);
				// Tokens of an account other than the active one are not kept for bookings.
				if (!(StringUtils.equals(user, this.user) && StringUtils.equals(pwd, this.passswort) && StringUtils.equals(url, this.url))) {
					// Keeps only the keys that existed before, which drops the token just obtained
					// for the tested account.
					tokenList.keySet().retainAll(before);
				}
			}
			if (connected) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
			} else {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Verbindung fehlgeschlagen");
			}
		} catch (Exception e) {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, e.getMessage());
		}
	}

	@Override
	public void closeTimer() {
		if (serverstart) {
			timer.cancel();
			timer = new Timer("VoucherOnline", true);
			logger.info("Cancel Timer");
			tokenList.clear();
			serverstart = false;
		}

	}

	/**
	 * A TimerTask instance can be scheduled only once, so each scheduling gets a new wrapper that
	 * delegates to the singleton's run, and through it to checkToken.
	 */
	private static TimerTask newTokenTask() {
		return new TimerTask() {
			@Override
			public void run() {
				((TimerTask) VoucherOnlineImpl.getInstance()).run();
			}
		};
	}

	@Override
	public boolean startTimer(ApplicationContext appctx, FinancialServiceProvider fsp, String user, String passwort, String storenumber, String url) {
		int nr = 0;
		try {
			// When the timer is running, a non-numeric store number is stored as 0.
			nr = new Integer(storenumber);
		} catch (NumberFormatException e) {
			nr = 0;
		}
		if (serverstart) {
			if (passwort.equals(this.passswort) && user.equals(this.user) && this.storenumber == nr && url.equals(this.url)) {
				return true;
			} else {
				this.user = user;
				this.passswort = passwort;
				this.storenumber = nr;
				this.url = url;
				logger.info("User, URL oder Passwort wurde geändert.. Lösche alle Tokens");
				tokenList.clear();
				try {
					soapConnect(user, passwort, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			this.user = user;
			this.passswort = passwort;
			try {
				this.storenumber = new Integer(storenumber);
			} catch (NumberFormatException e) {
				// On first start a non-numeric store number becomes 1 instead.
				this.storenumber = 1;
			}
			this.url = url;
			logger.info("Starte mit Timer-Thread um Tokens zu erhalten");
			logger.info("Server wurde gestartet... ");
			tokenList.clear();
			timer.scheduleAtFixedRate(newTokenTask(), 0, timerschedule);
			serverstart = true;
		}
		return true;
	}

	@Override
	public Map<String, List<String>> getVoucherInfo() {
		return null;
	}

}
