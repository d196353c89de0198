/*
 * Connects the point-of-sale voucher interface to a remote voucher web service. Every call is a
 * form-encoded HTTP POST that returns JSON. Logging in first pings the service to learn the
 * caller's public IP, then sends a salted double-MD5 password and keeps the returned session hash
 * in a timestamped Token. A shared daemon Timer runs run() every ten minutes and logs in again
 * once the token is older than ninety minutes. Bookings pick a call by the amount's sign: a load,
 * a new-voucher purchase or a redemption, and balances come from a code check. Credentials, IP and
 * token live in instance fields that startTimer, execute, testConnection and generateHashCode
 * overwrite, and that the timer thread and booking calls read.
 */
package amadeus.biz.interpreter.impl.finance.voucher.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.dao.FinancialServiceProviderDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.tools.MD5;
import amadeus.tools.VoucherEasyLogger;

import java.net.ConnectException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class is used as a singleton. startTimer and execute cast the single instance to TimerTask
 * and hand it to the shared timer.
 */
public class GastroToken extends AbstractVoucherWithTimer implements VoucherOnline {

	/**
	 * This is the only instance; the constructor is private. The timer thread and every caller
	 * therefore share its fields.
	 */
	private static final VoucherOnline INSTANCE = new GastroToken();

	public static VoucherOnline getInstance() {
		return INSTANCE;
	}

	/**
	 * Static flag that is set once the timer has been scheduled. run only refreshes the login
	 * while it is true, and execute returns null at once after it has been set.
	 */
	private static boolean serverstart = false;
	/**
	 * Volatile because closeTimer writes it on a caller thread while run reads it on the timer
	 * thread.
	 */
	private volatile boolean timerClosed = false;

	/**
	 * 3,600,000 + 1,800,000 ms = 90 minutes. A token stamped at 10:00 counts as valid until 11:30.
	 */
	private final static long TIME2ADD = 3600000L + 1800000L;
	/**
	 * 600,000 ms = 10 minutes between timer runs.
	 */
	private final static long TIMER_SCHEDULE = 600000L;

	/**
	 * Symbols with a comma as decimal separator. Amounts sent to the service and balances read
	 * from it use this form.
	 */
	private final DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols();
	/**
	 * With the pattern "#####0.00", 12.5 formats as "12,50", and parsing "3,75" gives 3.75.
	 */
	private final DecimalFormat dezif;

	private String user;
	private String passswort;
	private String url = null;
	/**
	 * Current session hash. Null means not logged in; the request methods log in first whenever it
	 * or its token is null.
	 */
	private Token hashcode = null;
	private String ip;
	/**
	 * Holds the provider's "storenumber" parameter. It is salted into the login password and
	 * compared against the shared key.
	 */
	private String presharedkey = null;
	private String store = null;
	private String storeid = null;

	private final static String TYPE = "GASTROTOKEN";

	/**
	 * Daemon timer, so it does not keep the JVM alive. A single thread runs the refresh task for
	 * the whole class.
	 */
	private static Timer timer = new Timer("Gastrotoken", true);
	static {
		System.out.println("GastroToken TimerTask started");
	}

	private GastroToken() {
		// The logger comes from the superclass; it is only assigned here if no instance has set it
		// yet.
		if(logger == null) {
			logger = VoucherEasyLogger.getInstance();
			logger.info("Starte Gastrotoken Log");
		}
		unusualSymbols.setDecimalSeparator(',');
		dezif = new DecimalFormat("#####0.00", unusualSymbols); //NOSONAR
	}

	@Override
	public void run() {
		// Runs on the timer thread. It does nothing until a start path has set serverstart, and
		// nothing after closeTimer.
		if(serverstart && !timerClosed) {
			logger.info("Timer task (GastroToken) started at:" + new Date());
			if(isValidToken()) {
				logger.info("Token is valid");
			} else {
				// Token missing or stale: log in again with the stored credentials and IP, and
				// store the new hash on success.
				ServiceProviderResult ret = generateHashCode(url, user, passswort, presharedkey, ip, true);
				if(!ret.isSuccess()) {
					// The stored IP may be out of date. With ip null, generateHashCode pings first
					// and, because save is true, records the freshly reported IP before retrying
					// the login.
					ip = null;
					generateHashCode(url, user, passswort, presharedkey, ip, true);
				}
			}
		}
	}

	private boolean isValidToken() {
		if(hashcode == null || hashcode.getToken() == null) {
			return false;
		}
		// Example: a token stamped at t = 0 is still valid at 5,400,000 ms and stale one
		// millisecond later.
		return hashcode.getValid() + TIME2ADD >= System.currentTimeMillis();
	}

	@Override
	public void closeTimer() {
		logger.info("Gastrotoken Cancel Timer");
		// The timer keeps firing; run just returns early while this flag is true.
		timerClosed = true;
		// Dropping the token makes the next request log in again.
		hashcode = null;
	}

	/**
	 * Session hash plus the time it was last known to work. The timestamp starts at creation.
	 */
	private class Token {

		private final String token;
		private long valid;

		Token(final String token) {
			this.token = token;
			valid = System.currentTimeMillis();
		}

		public String getToken() {
			return token;
		}

		public long getValid() {
			return valid;
		}

		/**
		 * Called after a successful checkcode or purchase, so active use pushes the 90-minute
		 * window forward.
		 */
		public void setValid() {
			valid = System.currentTimeMillis();

		}

	}

	@Override
	public boolean startTimer(ApplicationContext appctx, FinancialServiceProvider fsp, String user, String passwort, String sharedKey, String url) {
		// The fields are reset from the provider's stored parameters. The method arguments are
		// only used for the login below.
		hashcode = null;
		ip = fsp.getParams().get("ip");
		presharedkey = fsp.getParams().get("storenumber");
		passswort = fsp.getParams().get("passwort");
		this.user = fsp.getParams().get("user");
		this.url = fsp.getParams().get("urlvoucher");

		ServiceProviderResult result = null;
		// Local IP, shadowing the field. It starts null, so the loop always begins in state 1.
		String ip = null;
		if(this.ip != null && user.equals(this.user) && passwort.equals(passswort) && sharedKey.equals(presharedkey) && hashcode != null) {
			return true;
		}
		boolean ende = false;
		// Two-state loop. State 1 pings to learn the public IP and moves to state 2; state 2 logs
		// in and ends the loop. A failed ping returns false at once.
		int zustand = 2;
		while(!ende) {
			if(ip == null) {
				zustand = 1;
			}
			switch(zustand) {
				case 1:
					// Pings the argument URL, not the stored one, and does not store the reported
					// IP.
					result = pingToken(url, false);
					if(result.isSuccess()) {
						ip = (String) result.getParams().get("ip");
						zustand = 2;
						logger.info("GastroToken: Start timer " + result.getMessage());
					} else {
						return false;
					}
					break;
				case 2:
					// save is true, so a successful login stores the arguments, the hash, the
					// store name and store id in the fields.
					result = generateHashCode(url, user, passwort, sharedKey, ip, true);
					ende = true;
					break;
			}
		}
		if(result != null) {
			logger.info("Gastrotoken: " + result.getMessage());
		} else {
			logger.info("GastroToken: Starte ... keine oder ungültige Anwort vom Server");
		}
		// The fields are written back with "" + value, so a null field is saved as the text
		// "null".
		if(result != null && result.isSuccess()) {
			fsp.getParams().put("user", "" + this.user);
			fsp.getParams().put("passwort", "" + passswort);
			fsp.getParams().put("storenumber", "" + presharedkey);
			fsp.getParams().put("urlvoucher", "" + this.url);
			fsp.getParams().put("ip", "" + ip);
			fsp.getParams().put("laden", "" + store);
			fsp.getParams().put("ladenid", "" + storeid);
			logger.info("Starte mit Timer-Thread um Tokens zu erhalten");
			logger.info("Server wurde gestartet... ");
			try {
				logger.info("Gastrotoken: Starte mit Timer-Thread um Tokens zu erhalten");
				// The first run starts immediately. Timer throws IllegalStateException if this
				// task instance is already scheduled; the empty catch lets startup continue to the
				// flag updates and the save.
				timer.scheduleAtFixedRate((TimerTask) getInstance(), 0, TIMER_SCHEDULE);
				logger.info("Gastrotoken: Server wurde gestartet... ");
			} catch(Exception e) {
			}
			// Setting both flags lets run refresh the token from now on.
			serverstart = true;
			timerClosed = false;

			// Persists the updated parameters and flushes the persistence session so the new IP
			// and store data are written at once.
			FinancialServiceProviderDao.getInstance().save(appctx, fsp);
			appctx.getPersistencySession().flush();
			logger.info("Starte GastroToke... OK");
			return true;
		}
		return false;
	}

	@Override
	public ServiceProviderResult setInfoafterBooking(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");

	}

	@Override
	public boolean canProcessInRealTime() {
		return false;
	}

	@Override
	public ServiceProviderResult initialize(ApplicationContext appctx, String accountId, PeripheralEquipmentDevice device) {
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
	}

	@Override
	public boolean isAmountAvailable(ApplicationContext appctx, String accountId, final double balance, Map<String, Object> params) {
		final double value = getAvailableAmount(appctx, accountId, params);
		// Any non-positive remaining value is rejected, even for a zero request. Example: 20.00
		// available and 15.00 requested gives true; 10.00 available gives false.
		if(value <= 0) {
			return false;
		}
		if(value >= balance) {
			return true;
		}
		return false;
	}

	@Override
	public ServiceProviderResult bookAmount(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {

		// Log in first if there is no session hash. A failed login result is returned unchanged.
		if(hashcode == null || hashcode.getToken() == null) {
			ServiceProviderResult result1 = generateHashCode(url, user, passswort, presharedkey, ip, true);
			if(!result1.isSuccess()) {
				return result1;
			}
		}
		boolean isCoverCharge = false;
		if(params.containsKey("covercharge")) {
			isCoverCharge = true;
		}
		// A zero amount is only accepted as a cover charge.
		if(balance == 0 && !isCoverCharge) {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Kein Betrag ");
		}
		// Cover charge with no amount: redeem the whole remaining value. Example: 12.50 left gives
		// balance -12.50, which is also written back into params under "balance".
		if(isCoverCharge && balance == 0) {
			balance = getAvailableAmount(appctx, accountId, params) * -1;
			params.put("balance", balance);
		}
		ServiceProviderResult ret;
		// A positive amount loads or creates a voucher. Zero or negative amounts go to redeem,
		// which sends the absolute value.
		if(balance > 0) {
			ret = addvalue(accountId, balance, params);
		} else {
			ret = redeem(accountId, balance);
		}
		if(ret.isSuccess()) {
			return ret;
		}
		return ret;
	}

	@Override
	public boolean canUndo(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		return false;
	}

	@Override
	public Double getAvailableAmount(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		// Fetches the voucher state through checkCode, which logs in if needed.
		final ServiceProviderResult result = GastroToken.this.checkCode(accountId);
		if(result.isSuccess()) {
			final String restwert = (String) result.getParams().get("restwert");
			// A successful check without "restwert" counts as zero.
			if(restwert == null) {
				return new Double(0);
			}
			try {
				// restwert arrives as a comma-decimal string, such as "7,20", which becomes 7.2.
				// If parsing fails, the trace is printed and the method falls through to zero.
				return dezif.parse(restwert).doubleValue();
			} catch(ParseException e) {
				e.printStackTrace();
			}
		}
		return new Double(0);
	}

	@Override
	public ServiceProviderResult execute(ApplicationContext appctx, Command command, AmadeusSession session, FinanceExtendedInfo info, Map<String, Object> params) {

		// Once started, this start path is skipped and the method returns null.
		if(serverstart) {
			return null;
		}
		// Acts only when the caller supplies the provider entity. A provider without "vtype", or
		// with a different type, also yields null.
		if(params != null && params.containsKey("FinancialServiceProvider")) {
			FinancialServiceProvider fsp = (FinancialServiceProvider) params.get("FinancialServiceProvider");
			if(fsp != null && fsp.getParams().containsKey("vtype")) {
				final String vtype = fsp.getParams().get("vtype");
				if(!TYPE.equalsIgnoreCase(vtype)) {
					return null;
				}
				// Takes credentials and URL from the provider, as startTimer does, without pinging
				// or logging in here.
				passswort = fsp.getParams().get("passwort");
				user = fsp.getParams().get("user");
				url = fsp.getParams().get("urlvoucher");
				ip = fsp.getParams().get("ip");
				presharedkey = fsp.getParams().get("storenumber");
				// Marks the service as started before scheduling, so later calls return null at
				// once.
				serverstart = true;
				logger.info("Gastrotoken: Starte mit Timer-Thread um Tokens zu erhalten");
				// Unlike startTimer, the exception is not caught here. Timer throws
				// IllegalStateException if this same task is already scheduled.
				timer.scheduleAtFixedRate((TimerTask) getInstance(), 0, TIMER_SCHEDULE);
				logger.info("Gastrotoken: Server wurde gestartet... ");
				// The first timer run is asynchronous, so this only reports whether a token
				// already existed when the method got here.
				if(hashcode != null) {
					logger.info("Gastrotoken: Serverstart: ... OK");
					return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Server Start - Gastrotoken OK");
				} else {
					logger.info("Serverstart: Starte ... fehlgeschlagen");
					return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Gastrotoken: Server Start -  fehlgeschlagen");
				}
			}
			return null;
		}
		logger.info("Gastrotoken: Serverstart: Starte GastroToke... fehlgeschlagen (keine Parameter)");
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Server Start - Gastrotoken fehlgeschlagen");
	}

	@Override
	public boolean checkParams(Map<String, Object> params, boolean isFunction) {
		return true;
	}

	@Override
	public ServiceProviderResult testConnection(Map<String, Object> params) {
		// The test parameters use the keys "pwd" and "storenummer", not the keys stored on the
		// provider.
		String user = (String) params.get("user");
		String pwd = (String) params.get("pwd");
		String sharedKey = (String) params.get("storenummer");
		String url = (String) params.get("urlvoucher");
		ServiceProviderResult result = null;
		// When the tested credentials match the stored ones and a token exists, the ping uses the
		// stored URL; otherwise it uses the tested URL. Both branches log in with the tested URL.
		if(user.equals(this.user) && pwd.equals(passswort) && sharedKey.equals(presharedkey) && hashcode != null) {
			result = pingToken(this.url, false);
			if(result.isSuccess()) {
				ip = (String) result.getParams().get("ip");
				// save is false, so a successful test does not replace the stored token or
				// credentials. Only the ip field is updated from the ping.
				result = generateHashCode(url, user, pwd, sharedKey, ip, false);
			}
		} else {
			result = pingToken(url, false);
			if(result.isSuccess()) {
				ip = (String) result.getParams().get("ip");
				result = generateHashCode(url, user, pwd, sharedKey, ip, false);
			}
		}
		logger.info("Gastrotoken: Teste Verbindung : " + result.getMessage());
		return result;
	}

	/**
	 * Logs in and returns SUCCESS or FAILURE. With save and status "ok", every argument, the hash
	 * and the store data become the current state. A null ip first triggers a ping, passing save
	 * through.
	 */
	private ServiceProviderResult generateHashCode(String url, String user, String password, String sharedkey, String ip, boolean save) {
		if(ip == null) {
			ServiceProviderResult r = pingToken(url, save);
			if(!r.isSuccess()) {
				return r;
			}
			ip = (String) r.getParams().get("ip");
		}
		String url1 = (url.endsWith("/")) ? url + "login" : url + "/login";
		Map<String, String> paramslognames = new HashMap<String, String>();
		// login password is md5(md5(password) + own ip + store number)
		final String pwd = MD5.md5(password).concat(ip).concat(sharedkey);
		final String md5pwd = MD5.md5(pwd);
		paramslognames.put("username", user);
		paramslognames.put("password", md5pwd);

		logger.info("Gastrotoken: Senden: login " + user);
		String status = null;
		String hash = null;
		String laden = null;
		String ladenid = null;
		String response = null;
		Object resultObject = null;
		// A ConnectException is retried once before the method reports a connection error.
		try {
			resultObject = getContent(url1, paramslognames);
		} catch(ConnectException e1) {
			try {
				resultObject = getContent(url1, paramslognames);
			} catch(ConnectException e) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Connection Fehler");
			}
		}
		try {
			if(resultObject instanceof JSONArray) {
				JSONArray array = (JSONArray) resultObject;
				// In an array response each element overwrites the previous values, so the last
				// element wins. getString throws if a key is missing, which the outer catch turns
				// into FAILURE with the exception message.
				for(int i = 0; i < array.length(); i++) {
					final JSONObject obj = (JSONObject) array.get(i);
					if(obj.has(("response"))) {
						response = obj.getString("response");
					}
					status = obj.getString("status");
					hash = obj.getString("hash");
					laden = obj.getString("laden");
					ladenid = obj.getString("ladenid");
					logger.info("Gastrotoken: Erhalten: " + obj.toString());
				}
			} else if(resultObject instanceof JSONObject) {
				JSONObject obj = (JSONObject) resultObject;
				status = (String) obj.get("status");
				if(obj.has("response")) {
					response = (String) obj.get("response");
				}
				if(obj.has("hash")) {
					hash = (String) obj.get("hash");
				}
				if(obj.has("laden")) {
					laden = (String) obj.get("laden");
				}
				if(obj.has("ladenid")) {
					ladenid = (String) obj.get("ladenid");
				}
				logger.info("Gastrotoken: Erhalten: " + obj.toString());
			} else {
				logger.info("Gastrotoken: Keine Antwort auf login erhalten ");
			}

			// A null response from getContent leaves status null, so the result is FAILURE with a
			// null message.
			if(save && "ok".equalsIgnoreCase(status)) {
				this.user = user;
				passswort = password;
				this.url = url;
				hashcode = new Token(hash);
				presharedkey = sharedkey;
				store = laden;
				storeid = ladenid;
				this.ip = ip;
			}
			// The comparison ignores case, so "OK" and "ok" both count as success.
			if("ok".equalsIgnoreCase(status)) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "HashCode erstellt");
			} else {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, response);
			}
		} catch(Exception e) {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, e.getMessage());
		}
	}

	@Override
	public Map<String, List<String>> getVoucherInfo() {
		final Map<String, List<String>> vouchers = new HashMap<>();
		if(hashcode == null || hashcode.getToken() == null) {
			ServiceProviderResult result1 = generateHashCode(url, user, passswort, presharedkey, ip, true);
			if(!result1.isSuccess()) {
				return null;
			}
		}
		Object resultObject = null;
		// Throws StringIndexOutOfBoundsException on an empty URL.
		String lastchar = url.substring(url.length() - 1);
		String url1 = (lastchar.equals("/")) ? url + "getladendata" : url + "/getladendata";
		Map<String, String> paramslognames = new HashMap<String, String>();
		paramslognames.put("hash", hashcode.getToken());
		logger.info("GastroToken: Senden: getladendata " + paramslognames);
		try {
			resultObject = getContent(url1, paramslognames);
		} catch(ConnectException e1) {
			try {
				resultObject = getContent(url1, paramslognames);
			} catch(ConnectException e) {
				logger.info("Gastrotoken: " + e.getMessage());
				return vouchers;
			}
		}
		try {
			if(resultObject instanceof JSONArray) {
				JSONArray array = (JSONArray) resultObject;
				for(int i = 0; i < array.length(); i++) {
					final JSONObject obj = array.getJSONObject(i);
					logger.info("Gastrotoken: Erhalten: " + obj.toString());
				}
			} else if(resultObject instanceof JSONObject) {
				final JSONObject obj = (JSONObject) resultObject;
				JSONObject ladendatas = (JSONObject) obj.get("laden");
				final JSONArray tokens = (JSONArray) obj.get("tokens");
				logger.info("Gastrotoken: " + obj.toString());
				// "tokens" must be an array of objects, each with "tokenname", "tokenhash" and
				// "layouts". A missing key throws into the catch below, which keeps the entries
				// already added.
				for(int i = 0; i < tokens.length(); i++) {
					JSONObject t = tokens.getJSONObject(i);
					String name = (String) t.get("tokenname");
					String tokenhash = (String) t.get("tokenhash");
					JSONArray layoutsallowed = (JSONArray) t.get("layouts");
					if(StringUtils.trimToNull(name) != null) {
						List<String> l = new ArrayList<>(layoutsallowed.length());
						for(int j = 0; j < layoutsallowed.length(); j++) {
							l.add((String) layoutsallowed.get(j));
						}
						// Entries with blank names are skipped. Example: hash "a1" with name
						// "Lunch" gives the key "a1|Lunch".
						vouchers.put(tokenhash + "|" + name, l);
					}
				}
			} else {
				logger.info("Gastrotoken: Keine Antwort auf getladendata erhalten ");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return vouchers;
	}

	/**
	 * code is the voucher account id. The special id checked below creates a new voucher; any
	 * other id is loaded with the positive amount.
	 */
	private ServiceProviderResult addvalue(String code, double balance, Map<String, Object> params) {

		if("GastrotokenCreate".equalsIgnoreCase(code)) {
			logger.info("Gastrotoken: Voucher erstellen");
			ServiceProviderResult ret;
			final String tmp = (String) params.get("code");
			// The token type id is the part of params "code" before the first underscore. Example:
			// "17_Menu" gives "17"; with no underscore the whole string is used.
			final String tokenid = StringUtils.substringBefore(tmp, "_");
			try {
				ret = createNewVoucher(balance, tokenid);
			} catch(ConnectException e1) {
				try {
					ret = createNewVoucher(balance, tokenid);
				} catch(ConnectException e) {
					return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Connection Fehler");
				}
			}
			if(ret.isSuccess()) {
				if(ret.getParams().get("qrcode") != null) { //NOSONAR
					// The returned base64 PNG is turned into a data URI under "voucher", and the
					// new voucher's code is stored under "accountid".
					params.put("voucher", "data:image/png;base64," + (String) ret.getParams().get("qrcode"));
				}
				if(ret.getParams().get("accountid") != null) { //NOSONAR
					params.put("accountid", ret.getParams().get("accountid"));
				}
			}
			return ret;
		}
		Object resultObject = null;
		String url1 = (url.endsWith("/")) ? url + "addvalue" : url + "/addvalue";
		String status = null;
		Double amountOld = null;
		Double amountNow = null;
		String qrcode = null;
		String response = null;
		// The amount is sent unsigned, in comma form. 5.0 becomes "5,00".
		final String b = dezif.format((balance < 0) ? balance * -1 : balance);
		Map<String, String> paramslognames = new HashMap<String, String>();
		paramslognames.put("hash", hashcode.getToken());
		paramslognames.put("tokencode", code);
		paramslognames.put("amount", b);

		logger.info("GastroToken: Senden: " + paramslognames);
		try {
			resultObject = getContent(url1, paramslognames);
		} catch(ConnectException e1) {
			try {
				resultObject = getContent(url1, paramslognames);
			} catch(ConnectException e) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Connection Fehler");
			}
		}
		// no answer, e.g. a read timeout after the request was sent: the service may have loaded it
		if(resultObject == null) {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE, " Keine Antwort von GastroToken erhalten ");
		}
		try {
			if(resultObject instanceof JSONObject) {
				JSONObject obj = (JSONObject) resultObject;
				logger.info("Gastrotoken: Erhalten: " + obj.toString());
				status = (String) obj.get("status");
				if(obj.has("response")) {
					response = (String) obj.get("response");
				}
				if(obj.has("qrcode")) {
					qrcode = (String) obj.get("qrcode");
				}
				if(obj.has("amount_old")) {
					amountOld = getBalance(obj.get("amount_old"));
				}
				if(obj.has("amount_now")) {
					amountNow = getBalance(obj.get("amount_now"));
				}
			}
			if("ok".equalsIgnoreCase(status)) {
				// The load only counts if old balance plus amount equals the new balance at two
				// decimals. Example: amount_old 10, amount 5 and amount_now 15 both give "15,00".
				if(dezif.format(amountOld + balance).equals(dezif.format(amountNow))) {
					final ServiceProviderResult res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
					if(qrcode != null) {
						params.put("voucher", "data:image/png;base64," + qrcode);
					}
					return res;
				} else {
					return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Aufladen bei GastroToken fehlgeschlagen! Guthaben: " + dezif.format(amountNow));
				}
			} else {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, (response == null ? "Aufladen fehlgeschlagen" : StringEscapeUtils.unescapeHtml(response)));
			}
		} catch(Exception e) {
			// If parsing failed after status "ok" was read, the load is still reported as a
			// success. This includes a missing amount_old or amount_now, whose null unboxing
			// throws.
			if("ok".equalsIgnoreCase(status)) {
				final ServiceProviderResult res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
				if(qrcode != null) {
					params.put("voucher", "data:image/png;base64," + qrcode);
				}
				return res;
			}
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, e.getMessage());
		}
	}

	/**
	 * The JSON library may return Integer, Long or Double for a number. Any other type, such as a
	 * string, gives null.
	 */
	private Double getBalance(Object o) {
		if(o == null) {
			return null;
		}
		if(o instanceof Double) {
			return ((Double) o).doubleValue();
		}
		if(o instanceof Integer) {
			return ((Integer) o).doubleValue();
		}
		if(o instanceof Long) {
			return ((Long) o).doubleValue();
		}
		return null;
	}

	/**
	 * Redeems an unsigned amount from a voucher code. This endpoint answers with "resp" and "msg"
	 * instead of "status" and "response".
	 */
	private ServiceProviderResult redeem(final String code, final double balance) {
		final String url1 = (url.endsWith("/")) ? url + "redeem" : url + "/redeem";
		Object resultObject = null;
		String resp = null;
		String msg = null;
		if(hashcode == null || hashcode.getToken() == null) {
			ServiceProviderResult result1 = generateHashCode(url, user, passswort, presharedkey, ip, true);
			if(!result1.isSuccess()) {
				return result1;
			}
		}
		// Example: -12.5 is sent as "12,50".
		final String b = dezif.format((balance < 0) ? balance * -1 : balance);
		Map<String, String> paramslognames = new HashMap<String, String>();
		paramslognames.put("hash", hashcode.getToken());
		paramslognames.put("code", code);
		paramslognames.put("amount", b);

		logger.info("GastroToken: Senden: " + paramslognames);
		try {
			resultObject = getContent(url1, paramslognames);
		} catch(ConnectException e1) {
			try {
				resultObject = getContent(url1, paramslognames);
			} catch(ConnectException e) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Connection Fehler");
			}
		}
		// no answer, e.g. a read timeout after the request was sent: the service may have redeemed it
		if(resultObject == null) {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE, " Keine Antwort von GastroToken erhalten ");
		}
		try {
			if(resultObject instanceof JSONObject) {
				JSONObject obj = (JSONObject) resultObject;
				if(obj.has("resp")) {
					resp = (String) obj.get("resp");
				}
				if(obj.has("msg")) {
					msg = (String) obj.get("msg");
				}
				logger.info("Gastrotoken: Erhalten: " + obj.toString());
			}
			// Only "ok" in "resp" counts as success. Otherwise the HTML-unescaped "msg" becomes
			// the failure message.
			if("ok".equalsIgnoreCase(resp)) {
				ServiceProviderResult res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");

				return res;
			}
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, StringEscapeUtils.unescapeHtml(msg));
		} catch(Exception e) {
			if("ok".equalsIgnoreCase(resp)) {
				ServiceProviderResult res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");

				return res;
			}
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, e.getMessage());
		}

	}

	/**
	 * Queries a voucher code. On success the remaining value is returned, still as a string, under
	 * the "restwert" key of the result params.
	 */
	private ServiceProviderResult checkCode(final String code) {
		Object resultObject = null;
		final String url1 = (url.endsWith("/")) ? url + "checkcode" : url + "/checkcode";
		String response = null;
		String status = null;
		String restwert = null;
		if(hashcode == null || hashcode.getToken() == null) {
			ServiceProviderResult result1 = generateHashCode(url, user, passswort, presharedkey, ip, true);
			if(!result1.isSuccess()) {
				return result1;
			}
		}
		Map<String, String> paramslognames = new HashMap<String, String>();
		paramslognames.put("hash", hashcode.getToken());
		paramslognames.put("code", code);
		logger.info("GastroToken: Senden an : " + url1 + " parameter: " + paramslognames);
		try {
			resultObject = getContent(url1, paramslognames);
		} catch(ConnectException e1) {
			try {
				resultObject = getContent(url1, paramslognames);
			} catch(ConnectException e) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Connection Fehler");
			}
		}
		try {
			if(resultObject instanceof JSONObject) {
				JSONObject obj = (JSONObject) resultObject;
				if(obj.has("status")) {
					status = (String) obj.get("status");
				}
				if(obj.has("response")) {
					response = (String) obj.get("response");
				}
				if(obj.has("restwert")) {
					restwert = (String) obj.get("restwert");
				}
				logger.info("Gastrotoken: Erhalten: " + obj.toString());
			}
			// A successful check proves the hash still works, so the token timestamp is refreshed.
			if("ok".equalsIgnoreCase(status)) {

				hashcode.setValid();
				ServiceProviderResult res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
				res.getParams().put("restwert", restwert);
				return res;
			}
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, StringEscapeUtils.unescapeHtml(response));
		} catch(Exception e) {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, e.getMessage());
		}

	}

	/**
	 * Calls the ping endpoint, which reports the caller's public address as "myip". On success the
	 * result carries it under "ip"; with save, the field is overwritten even when the ping fails,
	 * possibly with null.
	 */
	private ServiceProviderResult pingToken(final String url, boolean save) {
		Object resultObject = null;
		final String lastchar = url.substring(url.length() - 1);
		final String pingurl1 = (lastchar.equals("/")) ? url + "ping" : url + "/ping";
		logger.info("GastroToken: Senden: ping " + pingurl1);
		String ip = null;
		String status = null;

		try {
			resultObject = getContent(pingurl1, null);
		} catch(ConnectException e1) {
			try {
				resultObject = getContent(pingurl1, null);
			} catch(ConnectException e) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Connection Fehler");
			}
		}
		try {
			if(resultObject instanceof JSONArray) {
				JSONArray array = (JSONArray) resultObject;
				for(int i = 0; i < array.length(); i++) {
					final JSONObject obj = (JSONObject) array.get(i);
					ip = obj.getString("myip");
					status = obj.getString("status");
					logger.info("Gastrotoken: Erhalten: " + obj.toString());
				}
			} else if(resultObject instanceof JSONObject) {
				final JSONObject obj = (JSONObject) resultObject;
				ip = (String) obj.get("myip");
				status = (String) obj.get("status");
				logger.info("Gastrotoken: " + obj.toString());
			} else {
				logger.info("Gastrotoken: Keine Antwort auf ping erhalten ");
			}
			if(save) {
				this.ip = ip;
			}
			// A missing status means there was no usable answer, which gives the fixed no-answer
			// message.
			if("ok".equalsIgnoreCase(status)) {
				final ServiceProviderResult res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
				res.getParams().put("ip", ip);
				return res;
			}
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, (status != null ? StringEscapeUtils.unescapeHtml(status) : " Keine Antwort von GastroToken erhalten "));
		} catch(Exception e) {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, e.getMessage());
		}

	}

	/**
	 * Entry point for requests. A count of 0 allows one re-login retry.
	 */
	private Object getContent(final String url, final Map<String, String> params) throws ConnectException, AmadeusConfigurationException {
		return getContent(url, params, 0);
	}

	/**
	 * Posts params as a UTF-8 form and returns the parsed JSON object. It returns null on parse
	 * errors, failed re-login or other errors, and rethrows connect-type failures as
	 * ConnectException.
	 */
	private Object getContent(final String url, final Map<String, String> params, int count) throws ConnectException, AmadeusConfigurationException {
		try {
			String json = null;
			// URLs that start with this prefix use an explicit SSL context with default key and
			// trust managers and no request timeouts.
			if(url.startsWith("httpsaaa")) {
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, null, new SecureRandom());

				CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(new SSLSocketFactory(sslContext)).build();

				HttpPost httpPost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				if(params != null) {
					for(String k : params.keySet()) {
						nameValuePairs.add(new BasicNameValuePair(k, params.get(k)));
					}
				}
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				CloseableHttpResponse response = httpclient.execute(httpPost);
				json = EntityUtils.toString(response.getEntity(), "UTF-8");
			} else {
				// Connect, socket and pool-lease timeouts are all 10 seconds. A fresh client with
				// its own cookie store is built for each request and closed in finally.
				RequestConfig globalConfig = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(10000).setConnectionRequestTimeout(10000).build();
				final BasicCookieStore cookieStore = new BasicCookieStore();
				final HttpClientContext context = HttpClientContext.create();
				context.setCookieStore(cookieStore);
				final CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(globalConfig).setDefaultCookieStore(cookieStore).build();

				HttpPost httppost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				if(params != null) {
					for(String k : params.keySet()) {
						nameValuePairs.add(new BasicNameValuePair(k, params.get(k)));
					}
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

				try {
					final HttpResponse result = httpClient.execute(httppost);
					json = EntityUtils.toString(result.getEntity(), "UTF-8");
				} finally {
					httpClient.close();
				}
			}

			// Only a JSON object body is accepted. Any other body makes the constructor throw, and
			// the method returns null.
			try {
				JSONObject resultObject = null;
				resultObject = new JSONObject(json);
				// the session hash has expired: log in again and retry the request once
				if(resultObject != null && resultObject.toString().contains("Hash nicht gefunden")) {
					logger.info("Gastrotoken: Erhalten: " + resultObject.toString());
					ServiceProviderResult ret = generateHashCode(this.url, user, passswort, presharedkey, ip, true);
					if(!ret.isSuccess()) {
						hashcode = null;
						return null;
					} else {
						// The retry replaces "hash" in the caller's map with the new token and
						// passes count 1, so a second expiry returns null instead of looping.
						if(count <= 0) {
							params.put("hash", hashcode.getToken());
							return getContent(url, params, 1);
						} else {
							return null;
						}
					}
				}
				return resultObject;
			} catch(Exception e) {
				e.printStackTrace();
			}

			return null;
		} catch(ConnectException | ConnectTimeoutException | AmadeusConfigurationException e) {
			logger.info("GastroToken: " + e.getMessage());
			throw new ConnectException(e.getMessage());
		} catch(Exception e1) {
			e1.printStackTrace();
			logger.info("Gastrotoken: " + e1.getMessage());
		}

		return null;
	}

	@Override
	public boolean canCreateNewVoucher() {
		return true;
	}

	public ServiceProviderResult createNewVoucher(Double balance, String tokenid) throws ConnectException {
		// Returns null if login fails. Otherwise it buys a voucher of the given amount for a token
		// type and returns its code under "accountid" and the QR image under "qrcode".
		if(hashcode == null || hashcode.getToken() == null) {
			ServiceProviderResult result1 = generateHashCode(url, user, passswort, presharedkey, ip, true);
			if(!result1.isSuccess()) {
				return null;
			}
		}
		Object resultObject = null;
		final String b = dezif.format(balance);
		String lastchar = url.substring(url.length() - 1);
		String url1 = (lastchar.equals("/")) ? url + "purchase" : url + "/purchase";
		Map<String, String> paramslognames = new HashMap<String, String>();
		paramslognames.put("hash", hashcode.getToken());
		paramslognames.put("amount", b);
		paramslognames.put("tokens", tokenid);
		// The current time in milliseconds serves as the UID, letting an unconfirmed purchase be
		// found again below.
		final String uid = "" + System.currentTimeMillis();
		paramslognames.put("UID", uid);
		logger.info("GastroToken: Senden: " + paramslognames);
		String status = null;
		String response = null;
		String code = null;
		String qrcode = null;

		// Unlike the other calls, a ConnectException here propagates to the caller, which retries
		// the whole purchase once.
		resultObject = getContent(url1, paramslognames);
		try {
			if(resultObject instanceof JSONArray) {
				JSONArray array = (JSONArray) resultObject;
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					logger.info("Gastrotoken: Erhalten: " + obj.toString());
				}
			} else if(resultObject instanceof JSONObject) {
				JSONObject obj = (JSONObject) resultObject;
				logger.info("Gastrotoken: Erhalten: " + obj.toString());
				status = obj.getString("status");
				if(obj.has("response")) {
					response = obj.getString("response");
				}
				if("ok".equalsIgnoreCase(status)) {
					code = (String) obj.get("code");
					qrcode = obj.getString("qrcode");
				}
			} else {
				logger.info("Gastrotoken: Keine Antwort auf purchase erhalten ");
			}
		} catch(Exception e) {
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, response == null ? e.getMessage() : StringEscapeUtils.escapeHtml(response));
		}
		// A confirmed purchase refreshes the token timestamp, like a successful code check.
		if("ok".equalsIgnoreCase(status)) {
			hashcode.setValid();
			ServiceProviderResult res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
			res.getParams().put("qrcode", qrcode);
			res.getParams().put("accountid", code);
			return res;
		}
		// purchase not confirmed: look it up in the history by its UID
		lastchar = url.substring(url.length() - 1);
		String urlforcheck = (lastchar.equals("/")) ? url + "exthistory" : url + "/exthistory";
		urlforcheck = urlforcheck + "/uid/" + uid;
		logger.info("Gastrotoken: Send " + urlforcheck);
		resultObject = getContent(urlforcheck, null);
		logger.info("Gastrotoken: Erhalten:" + resultObject);
		if(resultObject instanceof JSONObject) {
			JSONObject obj = (JSONObject) resultObject;
			status = obj.getString("status");
			if(obj.has("response")) {
				response = obj.getString("response");
			}
			if("ok".equalsIgnoreCase(status)) {
				code = (String) obj.get("code");
				qrcode = obj.getString("qrcode");
			}
		}
		if("ok".equalsIgnoreCase(status)) {
			hashcode.setValid();
			ServiceProviderResult res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
			res.getParams().put("qrcode", qrcode);
			res.getParams().put("accountid", code);
			return res;
		}
		ServiceProviderResult res = null;
		if(resultObject == null) {
			res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, ((response != null) ? response : " Keine Antwort auf purchase erhalten "));
		} else {
			res = new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, ((response != null) ? response : " Keine Antwort auf purchase erhalten "));
		}

		return res;

	}

}
