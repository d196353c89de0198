/*
 * Imports customers, companies, role tags and table reservations from a remote booking server over
 * HTTP into the local database, and repeats this on a background timer. Device parameters supply
 * the server URL, a shop number and a public key; reloadDevice reads them, pingToken asks the
 * server for this host's IP, and getorcreateHash turns the IP and shop number into the token
 * placed in every request URL. getFunctions encrypts a JSON call with that key, posts it through
 * getContent and hands the JSON answer to the import methods, which write rows through JDBC
 * strings or the reservation manager. The one shared instance keeps device, token, counters and
 * number caches in fields used by both the timer thread and direct callers, and isOnWork and
 * somethingchanged coordinate a running full import with device edits. Every tenth timer run does
 * the full import of executeManuell; the other runs only fetch reservations.
 */
package amadeus.biz.interpreter.serverdevice;

import amadeus.biz.push.impl.Base64;
import amadeus.biz.rsa.EncryptionUtil;
import amadeus.branch.Debitor;
import amadeus.branch.dao.DebitorDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.impl.DebitorManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.crm.definitions.Country;
import amadeus.crm.profile.impl.NaturalPersonRoleImpl;
import amadeus.reservation.Reservation;
import amadeus.reservation.ReservationStatus;
import amadeus.reservation.ReservationType;
import amadeus.reservation.impl.ReservationImpl;
import amadeus.reservation.impl.ReservationManagerImpl;
import amadeus.tools.AmadeusEasyLogger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.hashids.Hashids;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one shared instance serves as the ServerProvider for the booking device. Its run() is the
 * timer body, but the timer never schedules this object itself, only fresh wrappers that call it.
 */
public final class GastroBook extends TimerTask implements ServerProvider {

	/**
	 * Built eagerly at class load. With the private constructor it is the only instance, so every
	 * field below is state shared between the timer thread and callers of the interface methods.
	 */
	private final static ServerProvider INSTANCE = new GastroBook();

	/**
	 * Instanz der aktuellen ServerProvider-Implementierung.
	 */
	public static ServerProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * Own IP as reported by the ping endpoint, cut to its first comma-separated entry; it is an
	 * input to the token hash.
	 */
	private String myIp = null;

	/**
	 * Token appended to request URLs. When it is null, the next getFunctions or testConnection
	 * pings first and rebuilds it.
	 */
	private String myHash = null;

	/**
	 * Shop number from the ladennummer device parameter; it is the fifth number encoded into the
	 * token.
	 */
	private Integer myLaden = null;

	/**
	 * Base URL from the bookurl parameter. The URL builders add a slash only when this does not
	 * already end with one, so both forms work, but it must be non-empty.
	 */
	private String myurl = null;

	/**
	 * Public key from the key parameter, read by EncryptionUtil.readPublicKey. While it is null,
	 * getFunctions fails with a request to load the PEM file.
	 */
	private PublicKey key;

	/**
	 * True only for the span of executeManuell. While it is true, run skips its turn and
	 * savedfromWebSession defers the reload.
	 */
	private boolean isOnWork = false;

	/**
	 * Device whose parameters must be re-read before the next request. It is set by execute,
	 * savedfromWebSession and executeManuell, and it is consumed and cleared by run, getFunctions
	 * and testConnection.
	 */
	private PeripheralEquipmentDevice somethingchanged = null;

	/**
	 * Device the timer works for. run checks its active flag and passes it to the import, and log
	 * entries use its name.
	 */
	private PeripheralEquipmentDevice deviceinUse = null;

	/**
	 * Organization id from the last caller's context; getApplicationContext uses it to open the
	 * timer thread's own context.
	 */
	private int orgid;

	// numbers
	private Integer nextNaturalPersonNumber;
	/**
	 * Maps a role number from the remote tag list to the NaturalPersonRoles row id. getRolesMap
	 * fills it lazily, and each full import drops it.
	 */
	private HashMap<Integer,Integer> rolesmap;
	/**
	 * Next PostalAddresses number. getNextPostalAddressNumber resets it on every call, so it
	 * always reflects the database.
	 */
	private Integer nextPostalAddressNumber;
	/**
	 * Next Debitors number; like the address number, it is re-read from the database on every
	 * call.
	 */
	private Integer nextDebitorNumber;
	/**
	 * Next JuristicPersons number. It is read once per full import and then counted up in memory,
	 * the same way as the natural person counter above.
	 */
	private Integer nextJuristPersonNumber;

	/**
	 * True once execute has scheduled the timer and false after stop. isOnline reports it, and
	 * execute uses it to avoid scheduling twice.
	 */
	private boolean serverstart = false;

	/**
	 * Value stored in source_system of debitors and reservations; together with the remote ids it
	 * lets later imports find the rows they created.
	 */
	private static String SOURCE_SYSTEM = "GASTROBOOK";

	/**
	 * Ausführungsinterval in ms.
	 */
	private final static long timerschedule = 5 * 60 * 1000;

	/**
	 * Die Organisation wird komplett eingelesen alle X mal Reservierungen
	 */
	private final static int IMPORT_DEBITORS = 10;

	/**
	 * Counts timer runs from 0. run raises it first and resets it at IMPORT_DEBITORS, so runs 1 to
	 * 9 import reservations, run 10 does the full import, and the count starts over. With the
	 * five-minute interval that gives a full import every fifty minutes.
	 */
	private int reservationtimer = 0;

	/**
	 * Private so that only INSTANCE exists.
	 */
	private GastroBook() {
	}

	/**
	 * Synchronized on the instance, the same monitor as the synchronized import methods use;
	 * readers of isOnWork do not lock.
	 */
	private synchronized void setIsOnWork(boolean isOnWork) {
		this.isOnWork = isOnWork;
	}

	@Override
	public boolean isOnline(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Reports only whether the timer was started; no request goes to the server.
		return serverstart;
	}

	@Override
	public boolean execute(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Records device and organization on every call, even when already running, so the next
		// timer run reloads the device and works for the current organization.
		try {
			somethingchanged = obj;
			deviceinUse = obj;
			orgid = appctx.getOrganizationId();
			// Returns true when the timer was already running; a first start returns false.
			if (serverstart)
				return true;
			// The anonymous TimerTask wraps run() because a java.util.TimerTask object can be
			// scheduled only once; a fresh wrapper per start lets stop and execute restart the
			// schedule. A delay of 0 makes the first run start at once, then one follows every
			// timerschedule ms, and the finally marks the server as started even if scheduling
			// throws.
			AmadeusEasyLogger.getInstance().info(obj != null ? obj.getName() : "Gastrobook", "Server start Gastrobook started", null);
			//Server timer für Request an Gastrobook
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					GastroBook.this.run();
				}
			}, 0, timerschedule);
		} finally {
			// anmerken das Server (Timer) gestartet wurde
			serverstart = true;
		}
		return false;
	}

	@Override
	public ServerProviderResult stop(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
		// A cancelled java.util.Timer accepts no new tasks, so a new daemon Timer replaces it for
		// the next execute, and tasks already queued are discarded. The method returns null rather
		// than a result object.
		timer.cancel();
		timer = new Timer("GastroBook", true);
		AmadeusEasyLogger.getInstance().info(obj != null ? obj.getName() : "Gastrobook", "Timer task (Gastrobook) cancelled", null);
		serverstart = false;
		return null;
	}

	@Override
	public void run() {
		// Skips a turn entirely while a full import runs, so two imports never overlap on the
		// shared caches.
		if (isOnWork) {
			AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Timer task (Gastrobook) not possible because update is running:",
					null);
			return;
		}
		// Applies device edits saved since the last run before any request can use the old URL,
		// key or token.
		if (somethingchanged != null) {
			reloadDevice(somethingchanged);
			somethingchanged = null;
		}
		// An inactive device stops the timer from within its own run; cancelling a Timer from its
		// task thread lets the current run finish.
		if (!deviceinUse.isActive()) {
			stop(null, deviceinUse);
			return;
		}

		AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook",
				"Timer task (Gastrobook) start with " + ((reservationtimer == IMPORT_DEBITORS) ? " FULLIMPORT " : " RESERVATION ") + " import", null);
		// Anwendungskontext öffnen
		ApplicationContext appctx = null;
		try {
			// Opens a separate context for this run, which the finally closes, because the
			// caller's context from execute is not kept.
			appctx = getApplicationContext();
			reservationtimer++;
			// The counter is raised before the comparison. After nine reservation-only runs, the
			// tenth run sees 10, resets the counter and does the full import inside its own
			// transaction.
			if (reservationtimer == IMPORT_DEBITORS) {
				reservationtimer = 0;
				appctx.getPersistencySession().beginTransaction();
				executeManuell(appctx, deviceinUse, null);
				appctx.getPersistencySession().commitTransaction();
			} else {
				// Reservation-only runs rely on getReservierungen, which commits and begins
				// transactions per saved table.
				getReservierungen(appctx, deviceinUse, null);
			}
		} catch (Exception e) {
			// Any exception rolls back the open transaction and ends the run without a result; the
			// next scheduled run tries again.
			if (appctx != null && appctx.getPersistencySession() != null) {
				appctx.getPersistencySession().rollbackTransaction();
			}
			return;
		} finally {
			// Datenverbindung schließen
			closeApplicationContext(appctx);
		}
	}

	private static Timer timer = new Timer("GastroBook", true);

	static {
		AmadeusEasyLogger.getInstance().info("Gastrobook", "GastroBook TimerTask started:", null);
	}

	private ServerProviderResult pingToken(boolean saveip) {
		// Needs myurl set and non-empty, because this substring call runs outside the try. A base
		// ending in "/" gets "ping" appended, and any other base gets "/ping".
		String lastchar = myurl.substring(myurl.length() - 1);
		final String pingurl1 = lastchar.equals("/") ? myurl + "ping" : myurl + "/ping";
		AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Senden: ping an: " + pingurl1, null);
		String ip = null;
		String status = null;
		try {
			// The ping posts an empty form. getContent yields null on any network or parse
			// failure, which leaves status null and leads to the failure branch.
			final Object resultObject = getContent(pingurl1, null);
			if (resultObject instanceof org.json.JSONObject) {
				final org.json.JSONObject obj = (org.json.JSONObject) resultObject;
				try {
					ip = (String) obj.get("myip");
					// When the server reports several addresses separated by commas, only the
					// first is kept, so "a, b" becomes "a". A missing or non-string myip leaves ip
					// null without failing the ping.
					if (ip.contains(",")) {
						ip = StringUtils.splitByWholeSeparator(ip, ",")[0];
					}
				} catch (Exception e) {
					ip = null;
				}
				// A missing status key makes get throw, and the outer catch turns that into a
				// failure with the exception message.
				status = (String) obj.get("status");
				// The shared myIp changes only when saveip is set and an address was found; the
				// returned result carries the IP under "ip" either way.
				if (saveip && ip != null)
					this.myIp = ip;
				AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Erhalten auf ping {0}", new Object[] { obj.toString() });
			}
			if (("ok").equalsIgnoreCase(status)) {
				final ServerProviderResult res = new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "Okay");
				res.getParams().put("ip", ip);
				return res;
			}
			AmadeusEasyLogger.getInstance().error("Gastrobook", "Fehler keine Verbindung {0}", new Object[] { (status == null ? "" : status) });
			// The server's own status text is HTML-unescaped into the failure message; when there
			// is no status, a fixed no-connection text is used.
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, StringEscapeUtils.unescapeHtml(status == null ? "Fehler keine Verbindung " : status));
		} catch (final Exception e) {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
		}
	}

	@SuppressWarnings("unused")
	private Object getContent(final String url, final Map<String,String> params) {
		try {
			// Connect and pool waits are capped at 3 s and reads at 2 s, so a stalled server costs
			// a timer run only a few seconds. Each call builds its own client and cookie store, so
			// no session carries over between calls.
			final RequestConfig globalConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.BEST_MATCH).setConnectTimeout(3 * 1000).setSocketTimeout(2 * 1000).setConnectionRequestTimeout(3 * 1000).build();
			final BasicCookieStore cookieStore = new BasicCookieStore();
			final HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(cookieStore);
			final CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(globalConfig).setDefaultCookieStore(cookieStore).build();
			final HttpPost httppost = new HttpPost(url);
			final List<NameValuePair> nameValuePairs = new ArrayList<>();
			if (params != null)
				for (final String k : params.keySet())
					nameValuePairs.add(new BasicNameValuePair(k, params.get(k)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			final HttpResponse result = httpClient.execute(httppost);
			final String json = EntityUtils.toString(result.getEntity(), "UTF-8");
			org.json.JSONObject resultObject;
			try {
				// A JSON array or plain-text body fails here and gives null, the same as a network
				// error.
				resultObject = new org.json.JSONObject(json);
			} catch (Exception e) {
				return null;
			}
			return resultObject;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	@SuppressWarnings("DesignForExtension")
	public void savedfromWebSession(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
		// When a full import is running, the reload is deferred by leaving the device in
		// somethingchanged, so the import does not see its URL, key or token change midway.
		// Otherwise the device is reloaded now.
		if (isOnWork())
			somethingchanged = obj;
		else {
			reloadDevice(obj);
			orgid = appctx.getOrganizationId();
			somethingchanged = null;
		}
	}

	/**
	 * DeviceParams werden eingelesen
	 *
	 * @param obj
	 *            Device
	 */
	private void reloadDevice(PeripheralEquipmentDevice obj) {
		// Parameters are comma-separated key=value pairs matched by prefix after trimming, and
		// unknown entries are skipped. Each value is the text after the first "=" up to the next
		// one, and a pair without a value makes v[1] throw. A ladennummer that is not a number
		// ends the reload at once, before the ping and the token.
		final String[] infos = StringUtils.split(obj.getParameters(), ",");
		for (final String p : infos)
			if (StringUtils.startsWith(p.trim(), "ladennummer")) {
				final String[] v = StringUtils.split(p, "=");
				try {
					myLaden = new Integer(v[1]);
					// A new shop number invalidates the token, so it is rebuilt below or on the
					// next request.
					myHash = null;
				} catch (NumberFormatException | NullPointerException e) {
					return;
				}
			} else if (StringUtils.startsWith(p.trim(), "bookurl")) {
				final String[] v = StringUtils.split(p, "=");
				myurl = v[1];
			} else if (StringUtils.startsWith(p.trim(), "key")) {
				final String[] v = StringUtils.split(p, "=");
				try {
					// A key that cannot be read is only printed, and the previous key stays in
					// place.
					key = EncryptionUtil.readPublicKey(v[1]);
				} catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
					e.printStackTrace();
				}
			} else
				continue;
		// ping 4 ip
		pingToken(true);
		// The ping stores this host's IP. Without an IP no token is built, and deviceinUse keeps
		// its earlier value.
		if (StringUtils.trimToNull(myIp) == null)
			return;
		// Needs myLaden set, since it is unboxed into the int parameter.
		myHash = getorcreateHash(myIp, myLaden);
		deviceinUse = obj;
	}

	/**
	 * Debitor aus Gastrobook anlegen oder updaten
	 *
	 * @param appctx
	 *            Context
	 * @param jkunde
	 *            Kunde
	 */
	private void importKunde(ApplicationContext appctx, JSONObject jkunde) {
		// Reads the customer fields with getString, so any missing key throws JSONException to the
		// caller; kundeid must be a numeric string.
		final int clientnr = new Integer(jkunde.getString("kundeid"));
		final String clientlastname = jkunde.getString("kundename");
		final String clientvorname = jkunde.getString("kundevorname");
		// The debitor name joins the last name and the remote id, so a kundename X with kundeid 42
		// gives "X P42", which keeps same-named customers apart.
		final String debitorname = clientlastname + " P" + clientnr;
		final String clienttelefon = jkunde.getString("kundetelefon");
		final String clienthandy = jkunde.getString("kundehandy");
		final String strasse = jkunde.getString("kundestrasse");
		final String plz = jkunde.getString("kundeplz");
		final String ort = jkunde.getString("kundeort");
		final String mail = jkunde.getString("kundemail");
		JSONArray tagsjason = null;
		List<Integer> tags = new ArrayList<Integer>();
		if (StringUtils.trimToEmpty(clientlastname) != null && StringUtils.trimToEmpty(clientvorname) != null) {
			try {
				// Tag ids become role numbers. A missing or malformed tags_ids is printed, and the
				// customer is imported with the tags read so far.
				tagsjason = jkunde.getJSONArray("tags_ids");
				for (int t = 0; t < tagsjason.length(); t++) {
					final int tj = tagsjason.getInt(t);
					tags.add(tj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			final List<Integer> firmen = new ArrayList<Integer>();
			try {
				// Company links come only from a firmen object whose keys are company ids, so a
				// key "7" gives company 7. An array, including an empty one, gives no links, and a
				// non-numeric key throws NumberFormatException, which this catch does not handle.
				final Object test = jkunde.get("firmen");
				if (!(test instanceof JSONArray))
					if (test instanceof JSONObject) {
						final JSONObject cs = (JSONObject) test;
						final String[] names = JSONObject.getNames(cs);
						for (final String name : names) {
							final int tj = new Integer(name);
							firmen.add(tj);
						}
					}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// Country is always Germany for imported customers. setDebitors inserts or updates the
			// debitor, person, address, role links and company links.
			setDebitors(appctx, clientnr, debitorname, clientlastname, clientvorname, firmen, tags, strasse, plz, ort, Country.GERMANY.toString(), mail, clienttelefon, clienthandy);
		}
	}

	@SuppressWarnings({ "unused", "CollectionWithoutInitialCapacity" })
	synchronized private ServerProviderResult getKunden(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Synchronized like the other fetch methods, so calls from the timer and from a manual
		// import run one at a time on this instance.
		final ServerProviderResult ret = getFunctions("getKunden", obj, null);
		if (!ret.isSuccess())
			return ret;
		try {
			final Object response = ret.getParams().get("result");
			if (!(response instanceof JSONObject))
				return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Kein Json Object erhalten (getKunden)");
			else {
				final JSONObject jsonob = (JSONObject) response;
				final String res = jsonob.getString("response");
				// The response field holds a string that is itself a JSON array of customer
				// objects, so it is parsed a second time. One bad customer aborts the rest and
				// returns a failure with its message.
				JSONArray towork = new JSONArray(res);
				for (int i = 0; i < towork.length(); i++) {
					final JSONObject jkunde = (JSONObject) towork.getJSONObject(i);
					importKunde(appctx, jkunde);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
		}
		return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "Okay");
	}

	@SuppressWarnings("unused")
	synchronized private ServerProviderResult getFirmen(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Imports companies the same way customers are imported, each keyed by its remote firmaid.
		final ServerProviderResult ret = getFunctions("getFirmen", obj, null);
		if (!ret.isSuccess())
			return ret;
		try {
			final Object response = ret.getParams().get("result");
			if (!(response instanceof JSONObject))
				return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Kein Json Object erhalten (getFirmen)");
			else {
				final JSONObject jsonob = (JSONObject) response;
				final String res = jsonob.getString("response");
				JSONArray towork = new JSONArray(res);
				for (int i = 0; i < towork.length(); i++) {
					final JSONObject jcompany = (JSONObject) towork.getJSONObject(i);
					final int firmanr = new Integer(jcompany.getString("firmaid"));
					final String firmaname = jcompany.getString("firmaname");
					// The C suffix with the remote id parallels the P suffix for persons; a
					// firmaname Y with firmaid 7 gives "Y C7".
					final String debitorname = firmaname + " C" + firmanr;
					final String strasse = jcompany.getString("firmastrasse");
					final String plz = jcompany.getString("firmaplz");
					final String ort = jcompany.getString("firmaort");
					setCompany(appctx, firmanr, debitorname, firmaname, strasse, plz, ort, Country.GERMANY.toString());
				}
			}
		} catch (JSONException e) {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
		}
		return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "Okay");
	}

	// subrutine
	private ServerProviderResult getFunctions(String funcname, PeripheralEquipmentDevice obj, Map<String, String> bookparams) {
		// Shared request path of all fetch methods. It reloads the device if needed, makes sure a
		// token exists, encrypts a call naming funcname and posts it, then returns SUCCESS with
		// the whole answer object under "result" when the server's status is ok.
		if (somethingchanged != null) {
			reloadDevice(obj);
			somethingchanged = null;
		}
		// The token is built on first use or after a reload cleared it; a failed ping ends the
		// call with the ping's failure.
		if (myHash == null) {
			final ServerProviderResult ret = pingToken(true);
			if (!ret.isSuccess())
				return ret;
			myHash = getorcreateHash(myIp, myLaden);
		}
		// Nothing is sent without a key, since the payload must be encrypted.
		if (key == null)
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Bitte PEM Datei einlesen");
		String lastchar = myurl.substring(myurl.length() - 1);
		// The endpoint is the base URL plus exec/auth/ and the token, with a slash inserted only
		// when the base lacks one.
		final String testurl1 = lastchar.equals("/") ? myurl + "exec/auth/" + myHash : myurl + "/exec/auth/" + myHash;
		JSONObject json = new JSONObject();
		// The payload always carries five empty parameters next to the function name; bookparams
		// is not read.
		json.put("func", funcname);
		json.put("param1", "");
		json.put("param2", "");
		json.put("param3", "");
		json.put("param4", "");
		json.put("param5", "");
		final byte[] cipherText = EncryptionUtil.encrypt(json.toString(), key);
		// Hex encoding followed by hex decoding returns the same cipher bytes, so forbook is the
		// Base64 form of the cipher text, which is sent as the form field data.
		String xmldata = String.valueOf((Hex.encodeHex(cipherText)));
		String forbook;
		byte[] byteArrayToDecrypt = null;
		try {
			byteArrayToDecrypt = Hex.decodeHex(xmldata.toCharArray());
			forbook = Base64.encodeBytes(byteArrayToDecrypt, 1);
		} catch (DecoderException | IOException e) {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Text crypte failure !" + e.getMessage());
		}
		final Map<String,String> paramslognames = new HashMap<String, String>();
		paramslognames.put("data", forbook);
		String status = null;
		String response = null;
		AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Senden: " + funcname, null);
		Object resultObject = getContent(testurl1, paramslognames);
		org.json.JSONObject obj1 = null;
		// A null or non-object answer is logged and leaves status null, so the method falls
		// through to the failure result.
		if (!(resultObject instanceof org.json.JSONObject))
			AmadeusEasyLogger.getInstance().error("Gastrobook", "Keine Daten oder ungültiges Json Object erhalten bei " + funcname, new Object[] {});
		else {
			obj1 = (org.json.JSONObject) resultObject;
			// Both keys must be present as strings; a missing key throws JSONException out of this
			// method.
			status = (String) obj1.get("status");
			response = (String) obj1.get("response");
			AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Erhalten " + funcname + " {0}",
					new Object[] { (resultObject != null ? resultObject.toString() : "Keine Daten") });
		}
		if (("ok").equalsIgnoreCase(status)) {
			final ServerProviderResult result = new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "ok");
			result.getParams().put("result", obj1);
			return result;
		}
		// The failure text is funcname followed by the response, or by the status when no response
		// came, or by " Fehler " when no status came, as in "getTags Fehler ".
		return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, (funcname + (status == null ? " Fehler " : (response == null ? status : response))));
	}

	@SuppressWarnings("unused")
	private ServerProviderResult getTags(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Upserts role definitions: each remote tag becomes the NaturalPersonRoles row with the
		// same number in the current organization.
		final ServerProviderResult ret = getFunctions("getTags", obj, null);
		if (!ret.isSuccess())
			return ret;
		try {
			final Object response = ret.getParams().get("result");
			if (response instanceof JSONObject) {
				final JSONObject jsonob = (JSONObject) response;
				final String res = jsonob.getString("response");
				// Here the response string is a JSON object whose values are tag objects; the keys
				// themselves are not used.
				final JSONObject towork = new JSONObject(res);
				final String[] names = JSONObject.getNames(towork);
				for (final String name : names) {
					final JSONObject s = towork.getJSONObject(name);
					// tagid must be a JSON string holding a number; a numeric JSON value fails the
					// String cast and ends the import with a failure.
					final int nr = new Integer((String) s.get("tagid"));
					final String tname = s.getString("tagname");
					final String tdes = s.getString("tagdesc");
					final List<List<Object>> idList = appctx.getPersistencySession()
							.executeJdbcQueryArray("SELECT id FROM NaturalPersonRoles WHERE number = " + nr + "  AND organization_id = " + appctx.getOrganizationId() + ";");
					// When no row with this number exists yet, the tag is inserted; otherwise the
					// first found row's name and description are overwritten.
					final boolean isInsertRole = idList.isEmpty();
					final Integer id = isInsertRole ? null : (Integer) idList.get(0).get(0);
					if (isInsertRole) {
						appctx.getPersistencySession()
								.executeJdbcInsert("INSERT INTO NaturalPersonRoles (organization_id, number, name, description, is_active) VALUES (" + appctx.getOrganizationId() + ", " + nr
										+ ", " + makeSqlString(tname) + ", " + makeSqlString(tdes) + ", 'Y')")
								.intValue();
					} else {
						appctx.getPersistencySession()
								.executeJdbcCommand("Update NaturalPersonRoles set " + "name = " + makeSqlString(tname) + ", description =  " + makeSqlString(tdes) + " WHERE organization_id = "
										+ appctx.getOrganizationId() + " AND id = " + id + ";");
					}
				}
			}
		} catch (JSONException e) {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
		} catch (Exception e) {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
		}
		return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "Okay");
	}

	@SuppressWarnings("unused")
	synchronized private ServerProviderResult getTische(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Returns the raw answer under "result" without importing anything.
		final ServerProviderResult ret = getFunctions("getTische", obj, null);
		if (!ret.isSuccess())
			return ret;
		return ret;
	}

	@SuppressWarnings("unused")
	synchronized private ServerProviderResult getRaueme(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Calls the remote function getRaeume and only checks that its response string parses as a
		// JSON array; the answer is returned unchanged.
		final ServerProviderResult ret = getFunctions("getRaeume", obj, null);
		if (!ret.isSuccess())
			return ret;
		try {
			final Object response = ret.getParams().get("result");
			if (response instanceof JSONObject) {
				final JSONObject jsonob = (JSONObject) response;
				final String res = jsonob.getString("response");
				// Antwort nur auf gültiges JSON-Array prüfen
				new JSONArray(res);
			}
			return ret;
		} catch (Exception e) {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
		}
	}

	/**
	 * Liest die Reservierungen von Gastrobook ein
	 *
	 * @param appctx
	 *            Context
	 * @param obj
	 *            Device
	 * @param params
	 *            Parameter
	 * @return Ergebnis
	 */
	@SuppressWarnings("null")
	synchronized private ServerProviderResult getReservierungen(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Expects an open transaction in appctx, as it commits and begins again after each saved
		// table. It cancels local table reservations that dropped out of a remote reservation,
		// creates or updates one reservation row per remaining table, and imports unknown
		// customers instead of their reservation.
		final long start = System.currentTimeMillis();
		final ServerProviderResult ret = getFunctions("getReservierungen", obj, null);
		if (!ret.isSuccess())
			return ret;
		try {
			final Object response = ret.getParams().get("result");
			if (response instanceof JSONObject) {
				final JSONObject jsonob = (JSONObject) response;
				final String res = jsonob.getString("response");
				// A response of null, or the text "null", means there are no reservations, and the
				// request's success result is returned unchanged.
				if (res == null || "null".equals(res))
					return ret;
				final JSONObject towork = new JSONObject(res);
				final String[] names = JSONObject.getNames(towork);
				// Each value of the response object is one reservation; the keys are only used to
				// iterate.
				for (final String name : names) {
					final JSONObject s = towork.getJSONObject(name);
					Date datum = null;
					Date end = null;
					Integer resid = null;
					Integer erw = null;
					Integer kinder = null;
					Integer clientId = null;
					ReservationStatus resstatus = null;
					int smoker = 0;
					List<String> tables = new ArrayList<String>();
					List<Integer> tablesid = new ArrayList<Integer>();
					if (s.has("resdatum")) {
						// Times arrive as Unix seconds and are turned into milliseconds, so 1000
						// becomes 1,000,000 ms after the epoch.
						Long red = s.getLong("resdatum");
						datum = new Date();
						datum.setTime(red * (long) 1000);
					}
					if (s.has("resablauf")) {
						Long red = s.getLong("resablauf");
						// An end time of 0 means three hours after the start, so a start of
						// 1,000,000 ms gives an end of 11,800,000 ms. Any other value is in
						// seconds like the start.
						if (red == (long) 0) {
							red = (datum.getTime() + (long) 3 * 60 * 60 * 1000);
							end = new Date();
							end.setTime(red);
						} else {
							end = new Date();
							end.setTime(red * (long) 1000);
						}
					}
					if (s.has("resid"))
						resid = s.getInt("resid");
					if (s.has("reserw"))
						erw = s.getInt("reserw");
					if (s.has("reskinder"))
						kinder = s.getInt("reskinder");
					if (s.has("reskundeid"))
						clientId = s.getInt("reskundeid");
					if (s.has("resnichtraucher"))
						smoker = s.getInt("resnichtraucher");
					if (s.has("status")) {
						final int nr = s.getInt("status");
						// Remote codes map as written: 10 is open, 20 is confirmed, 30 to 60 are
						// checked in, 100 is checked out, and any other code is open. A missing
						// status leaves resstatus null.
						switch (nr) {
							case 10:
								resstatus = ReservationStatus.OPEN;
								break;
							case 20:
								resstatus = ReservationStatus.CONFIRMED;
								break;
							case 30:
								resstatus = ReservationStatus.CHECKIN;
								break;
							case 40:
								resstatus = ReservationStatus.CHECKIN;
								break;
							case 50:
								resstatus = ReservationStatus.CHECKIN;
								break;
							case 60:
								resstatus = ReservationStatus.CHECKIN;
								break;
							case 100:
								resstatus = ReservationStatus.CHECKOUT;
								break;
							default:
								resstatus = ReservationStatus.OPEN;
								break;
						}
					}
					// tische_nr holds table numbers and tische holds the matching table ids in the
					// same order. The loop below pairs them by index, so tische must have at least
					// as many entries.
					JSONArray tablesnr = s.getJSONArray("tische_nr");
					for (int t = 0; t < tablesnr.length(); t++) {
						tables.add(tablesnr.getString(t));
					}
					JSONArray jtablesid = s.getJSONArray("tische");
					for (int t = 0; t < jtablesid.length(); t++) {
						tablesid.add(jtablesid.getInt(t));
					}
					Debitor deb = null;
					StringBuilder comment = new StringBuilder();
					// A remote customer id of 0 uses the debitor read under id 0 through
					// DebitorDao.
					if (clientId == 0)
						deb = (Debitor) DebitorDao.getInstance().read(appctx, 0);
					else {
						deb = DebitorManagerImpl.getInstance().getDebitor(appctx, SOURCE_SYSTEM, clientId, "CLIENT");
						// A customer not yet known locally is imported from kunde_db, and this
						// reservation is skipped; the next run finds the debitor and imports the
						// reservation.
						if (deb == null) {
							JSONObject jkunde = s.getJSONObject("kunde_db");
							importKunde(appctx, jkunde);
							continue;
						} else if (deb != null)
							// Tags in Kommentar schreiben
							for (NaturalPersonRoleImpl r : deb.getNaturalPerson().getRoles())
								comment.append(r.getName() + System.lineSeparator());
					}
					if (smoker != 0)
						comment.append((smoker == 1) ? "Nichtrauchertisch" : "Rauchertisch" + System.lineSeparator());
					JSONObject jkunde = s.getJSONObject("kunde_db");
					final String clientlastname = jkunde.getString("kundename");
					final String clientvorname = jkunde.getString("kundevorname");
					AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Reservierung {0} {1} um {2}",
							new Object[] { clientlastname, clientvorname, datum });

					// Rows of this remote reservation whose table number is no longer listed are
					// set to CANCELLED and committed right away.
					final Reservation[] allreservation = ReservationManagerImpl.getInstance().loadAllByResID(appctx, SOURCE_SYSTEM, resid);
					if (allreservation != null) {
						for (Reservation checkr : allreservation) {
							if (!tables.contains(checkr.getTableNumber())) {
								checkr.setStatus(ReservationStatus.CANCELLED);
								appctx.getPersistencySession().commitTransaction();
								appctx.getPersistencySession().beginTransaction();
							}
						}
					}
					// One local reservation exists per table of the remote reservation, found by
					// table number, source system and remote id.
					for (int i = 0; i < tables.size(); i++) {
						String tablenumber = tables.get(i);
						int tableId = tablesid.get(i);
						Reservation reservation = ReservationManagerImpl.getInstance().loadByTable(appctx, tablenumber, SOURCE_SYSTEM, resid);
						// A new row takes the remote status.
						if (reservation == null) {
							reservation = ReservationManagerImpl.getInstance().makeNew(appctx);
							reservation.setStatus(resstatus);
						} else {
							if (reservation.getStatus() != ReservationStatus.CANCELLED || reservation.getStatus() != ReservationStatus.CLOSED) {
								// On an existing row the remote status only moves it forward. It
								// becomes checked in only from open or confirmed, and checked out
								// only from open, confirmed or checked in; other remote statuses
								// leave the local status as it is.
								switch (resstatus) {
									case CANCELLED:
										break;
									case CHECKIN:
										if (reservation.getStatus() == ReservationStatus.OPEN || reservation.getStatus() == ReservationStatus.CONFIRMED)
											reservation.setStatus(resstatus);
										break;
									case CHECKOUT:
										if (reservation.getStatus() == ReservationStatus.OPEN || reservation.getStatus() == ReservationStatus.CONFIRMED || reservation.getStatus() == ReservationStatus.CHECKIN)
											reservation.setStatus(resstatus);
										break;
									case CLOSED:
										break;
									case CONFIRMED:
										break;
									case OPEN:
										break;
								}
							}
						}
						// Every field below is rewritten on each import, so local edits to dates,
						// guests, table or comment are replaced by the remote values.
						appctx.getPersistencySession().beginTransaction();
						((ReservationImpl) reservation).setDeviceId(obj.getId());
						reservation.setCustomerId(deb.getId());
						reservation.setStartDate(datum);
						reservation.setNbrAdults(erw);
						reservation.setNbrKids(kinder);
						reservation.setCode("");
						reservation.setSourceId(resid);
						reservation.setTableNumber(tablenumber);
						reservation.setTableId(tableId);
						reservation.setType(ReservationType.TABLE);
						reservation.setComment(comment.toString());
						reservation.setEndDate(end);
						reservation.setSourceSystem(SOURCE_SYSTEM);
						String debitorText = "";
						if (deb != null)
							debitorText = ReservationManagerImpl.getInstance().buildDebitorText(deb.getNaturalPerson().getLastName(), deb.getNaturalPerson().getFirstName(), "",
									deb.getPostalAddress().getStreet(), deb.getPostalAddress().getStreetNumber(), deb.getPostalAddress().getStreet2(), deb.getPostalAddress().getStreet3(),
									deb.getPostalAddress().getZipCode(), deb.getPostalAddress().getCity(), deb.getPostalAddress().getState(),
									deb.getPostalAddress().getCountry().toString());
						// The debitor text is built from the debitor's person and postal address,
						// and an empty result is stored as null.
						reservation.setDebitorText(StringUtils.trimToNull(debitorText.toString()));
						// Saving and committing per table means that reservations saved earlier
						// stay stored if a later one fails.
						ReservationManagerImpl.getInstance().save(appctx, reservation);
						appctx.getPersistencySession().commitTransaction();
						appctx.getPersistencySession().beginTransaction();

					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole import with a failure carrying the message, or the
			// exception's text when it has no message.
			e.printStackTrace();
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "Import Reservierungen: in " + (System.currentTimeMillis() - start) + " ms");
	}

	private String getorcreateHash(final String myIp, final int laden) {
		// Reuses the cached token when the IP equals the stored one and the shop number is
		// unchanged.
		if ((myIp.equals(this.myIp)) && (myHash != null) && (myLaden != null) && (myLaden == laden))
			return myHash;
		if (myIp.contains(","))
			this.myIp = StringUtils.splitByWholeSeparator(myIp, ",")[0];
		// The IP must be dotted IPv4 with four numeric parts; anything else throws from the array
		// access or the Long parsing.
		final String[] ipsstrings = StringUtils.splitByWholeSeparator(myIp, ".");
		// Hashids encodes the four IP parts and the shop number into one string of at least 30
		// characters from the given alphabet, and the same five numbers always give the same
		// token.
		final Hashids hashids = new Hashids("HASHIDS_SALT_PLACEHOLDER", 30, "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789");
		final String hash = hashids.encode(new Long(ipsstrings[0]), new Long(ipsstrings[1]), new Long(ipsstrings[2]), new Long(ipsstrings[3]), new Long(laden));
		return hash;
	}

	/**
	 * Kompletter Import von Reservierungen, Tags, Firmen und Kunden
	 */
	@Override
	public ServerProviderResult executeManuell(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Refuses to start while another full import runs and reports that in the result.
		if (isOnWork)
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "ein Update läuft gerade");
		else
			try {
				final long start = System.currentTimeMillis();
				// Nummernkreise
				rolesmap = null;
				nextNaturalPersonNumber = null;
				nextPostalAddressNumber = null;
				nextDebitorNumber = null;
				nextJuristPersonNumber = null;

				// From here until the finally, the timer skips its runs and device edits are
				// deferred.
				setIsOnWork(true);
				somethingchanged = obj;
				if (somethingchanged != null) {
					reloadDevice(obj);
					somethingchanged = null;
				}

				// Reservierungen
				AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "GetReservervierung", null);
				// Reservations come first. Their per-table commits need the caller's open
				// transaction, and a new transaction is begun afterwards for the following steps.
				ServerProviderResult ret = getReservierungen(appctx, obj, params);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().beginTransaction();
				if (!ret.isSuccess())
					return ret;

				// Tags/Rollen
				AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "sende Abfrage GetTags", null);
				// Role rows are stored before companies and customers are imported.
				ret = getTags(appctx, obj, params);
				if (!ret.isSuccess())
					return ret;

				// Firmen
				AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "sende Abfrage GetFirmen", null);
				// Companies come before customers, since setDebitors links a person to a company
				// only when a JuristicPersons row with that source number is found.
				ret = getFirmen(appctx, obj, params);
				if (!ret.isSuccess())
					return ret;

				// Kunden
				AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "sende Abfrage GetKunden", null);
				// The final commit covers tags, companies and customers. An earlier failure
				// returns without it and leaves the commit or rollback to the caller.
				ret = getKunden(appctx, obj, params);
				appctx.getPersistencySession().commitTransaction();
				// On success the message is replaced by the total time of all four steps.
				if (ret.isSuccess())
					ret.setMessage("Import in " + (System.currentTimeMillis() - start) + " ms");
				return ret;
			} finally {
				// Cleared on every exit path, including exceptions and early returns.
				setIsOnWork(false);
			}
	}

	@Override
	public boolean isOnWork() {
		return isOnWork;
	}

	@Override
	public ServerProviderResult testConnection(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Reloads the device when it changed or when the timer has not been started, so a test
		// before execute uses fresh parameters.
		if (somethingchanged != null || !serverstart) {
			reloadDevice(obj);
			orgid = appctx.getOrganizationId();
			somethingchanged = null;
		}
		// Builds the token as getFunctions does; a failed ping gives a fixed failure text.
		if (myHash == null) {
			final ServerProviderResult ret = pingToken(true);
			if (!ret.isSuccess())
				return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Ping fehlgeschlagen");
			myHash = getorcreateHash(myIp, myLaden);
		}
		// The test endpoint is the base URL plus test/auth/ and the token.
		String testurl1 = myurl.endsWith("/") ? myurl + "test" : myurl + "/test";
		testurl1 = testurl1 + "/auth/" + myHash;
		String todecrpyt = null;
		JSONObject jsontowrite = new JSONObject();
		jsontowrite.put("data", "test");
		try {
			final byte[] cipherText = EncryptionUtil.encrypt(jsontowrite.toString(), key);
			String xmldata = String.valueOf((Hex.encodeHex(cipherText)));
			byte[] byteArrayToDecrypt = null;
			try {
				byteArrayToDecrypt = Hex.decodeHex(xmldata.toCharArray());
				todecrpyt = Base64.encodeBytes(byteArrayToDecrypt, 1);
			} catch (DecoderException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Map<String,String> paramslognames = new HashMap<String, String>();
		String status = null;
		String response = null;
		AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "TestConnection an {0} Send: {1}", new Object[] { testurl1, paramslognames });

		try {
			// Posts the form and reads status and response from the JSON answer; a non-object
			// answer leaves both null.
			final Object resultObject = getContent(testurl1, paramslognames);
			if (resultObject instanceof org.json.JSONObject) {
				final org.json.JSONObject obj1 = (org.json.JSONObject) resultObject;
				status = (String) obj1.get("status");
				response = (String) obj1.get("response");
				// contains is called on the fixed message, so any response that is part of it,
				// including an empty string, counts as ok. A null response makes it throw, which
				// yields a failure.
				if ("Es wurden keine Daten uebergeben ...".contains(response))
					status = "ok";
				AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "TestConnection Erhalten: {0}", new Object[] { resultObject.toString() });
			}
			if (("ok").equalsIgnoreCase(status)) {
				final ServerProviderResult res = new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "Okay");
				return res;
			}
			// The failure text prefers the server's response, then its status, then a fixed
			// no-answer text, HTML-unescaped.
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, StringEscapeUtils.unescapeHtml((response == null ? (status == null ? "Keine Antwort" : status) : response)));
		} catch (final Exception e) {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
		}
	}

	/**
	 * Liefert einen neuen Anwendungskontext.
	 *
	 * @return Der Anwendungskontext.
	 */
	private ApplicationContext getApplicationContext() {
		// Each call creates a new context for the stored organization id; the caller must close it
		// with closeApplicationContext.
		final Properties sessionData = new Properties();
		sessionData.put("org_id", Integer.toString(orgid));
		final ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
		return appctx;
	}

	private void closeApplicationContext(final ApplicationContext appCtx) {
		if (appCtx != null)
			ApplicationController.getInstance().closeApplicationContext(appCtx);
	}

	// database
	private void setCompany(final ApplicationContext appctx, final int firmanr, final String debitorname, final String firmaname, final String street, final String zipcode, final String city,
			final String country) {
		// Looks up the company's debitor by remote id, source system, COMPANY code and
		// organization. When none is found it does three inserts; otherwise it does three updates
		// on the row's ids.
		List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, natperson_id, postaladdress_id " + "FROM Debitors " + "WHERE source_id = " + firmanr
				+ " AND source_system = '" + SOURCE_SYSTEM + "' " + "AND CODE = 'COMPANY'" + " AND organization_id = " + appctx.getOrganizationId() + ";");
		final boolean isInsertCompany = idList.isEmpty();
		final Integer id = isInsertCompany ? null : (Integer) idList.get(0).get(0);
		Integer jpId = null;
		if (isInsertCompany) {
			// Insert order matters, because the JuristicPersons and PostalAddresses ids returned
			// by the inserts go into the Debitors row.
			final Integer jurpersNumber = getNextJuristicPersonNumber(appctx);
			jpId = appctx.getPersistencySession().executeJdbcInsert(
					"INSERT INTO JuristicPersons " + "(organization_id, number, sourcenumber, name, is_active, companyname) " + "VALUES (" + appctx.getOrganizationId() + ", "
							+ jurpersNumber + ", " + firmanr + ", " + "'" + StringEscapeUtils.escapeSql(debitorname) + "', " + "'Y', " + makeSqlString(firmaname)
							+ ");")
					.intValue();
			final Integer postaddrNumber = getNextPostalAddressNumber(appctx);
			final Integer paId = appctx.getPersistencySession()
					.executeJdbcInsert("INSERT INTO PostalAddresses " + "(organization_id, number, name, is_active, street, streetnumber, zipcode," + "city,  country) " + "VALUES ("
							+ appctx.getOrganizationId() + ", " + postaddrNumber + ", " + "'" + StringEscapeUtils.escapeSql(debitorname) + "', " + "'Y', "
							+ makeSqlString(street) + ", " + makeSqlString("") + ", " + makeSqlString(zipcode) + ", " + makeSqlString(city) + ", " + makeSqlString(country) + ");")
					.intValue();
			final Integer debitorNumber = getNextDebitorNumber(appctx);
			appctx.getPersistencySession().executeJdbcInsert(
					"INSERT INTO Debitors " + "(organization_id, number, name, code, source_system, source_id, is_active, " + "jurperson_id, postaladdress_id) " + "VALUES ("
							+ appctx.getOrganizationId() + ", " + debitorNumber + ", " + "'" + StringEscapeUtils.escapeSql(debitorname) + "', " + makeSqlString("COMPANY") + ", "
							+ makeSqlString(SOURCE_SYSTEM) + ", " + firmanr + ", " + "'Y', " + jpId + ", " + paId + ");")
					.intValue();
		} else {
			// The second and third columns of the found debitor row give the ids of the rows
			// updated below.
			jpId = (Integer) idList.get(0).get(1);
			appctx.getPersistencySession().executeJdbcCommand(
					"UPDATE JuristicPersons " + "SET is_active = " + "'Y', " + "companyname = " + makeSqlString(firmaname) + ", " + "sourcenumber = " + firmanr + " "
							+ "WHERE organization_id = " + appctx.getOrganizationId() + " " + "AND id = " + jpId + ";");
			final Integer paId = (Integer) idList.get(0).get(2);
			appctx.getPersistencySession().executeJdbcCommand(
					"UPDATE PostalAddresses " + "SET is_active = " + "'Y', " + "street = " + makeSqlString(street) + ", " + "streetnumber = " + makeSqlString("")
							+ ", " + "zipcode = " + makeSqlString(zipcode) + ", " + "city = " + makeSqlString(city) + ", " + "country = " + makeSqlString(country) + " " + "WHERE organization_id = "
							+ appctx.getOrganizationId() + " " + "AND id = " + paId + ";");
			final Integer debId = (Integer) idList.get(0).get(0);
			appctx.getPersistencySession().executeJdbcCommand(
					"UPDATE Debitors " + "SET name = " + makeSqlString(debitorname) + ", " + "is_active = " + "'Y' " + "WHERE organization_id = "
							+ appctx.getOrganizationId() + " " + "AND id = " + debId + ";");
		}
	}

	@SuppressWarnings("unused")
	private Integer setDebitors(final ApplicationContext appctx, final int clientnr, final String debitorname, final String lastname, final String firstname, final List<Integer> firmen,
			final List<Integer> roles, final String street, final String zipcode, final String city, final String country, final String email, final String telephone, final String mobile) {
		// Upserts a customer: a natural person, a postal address with contact data, role links,
		// company links, and a CLIENT debitor tying them together. It returns the natural person
		// id.
		List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, natperson_id, postaladdress_id " + "FROM Debitors " + "WHERE source_id = " + clientnr
				+ " AND source_system = '" + SOURCE_SYSTEM + "' " + "AND CODE = 'CLIENT'" + " AND organization_id = " + appctx.getOrganizationId() + ";");
		boolean isInsertDebitor = idList.isEmpty();
		final Integer id = isInsertDebitor ? null : (Integer) idList.get(0).get(0);
		Integer npId = null;
		Integer paId = null;
		appctx.getPersistencySession().executeJdbcQueryArray("SELECT id from NaturalPersons" + " WHERE sourcenumber = " + clientnr + " AND organization_id = "
				+ appctx.getOrganizationId() + ";");
		boolean isInsertNP = idList.isEmpty();
		if (isInsertNP) {
			final Integer natpersNumber = getNextNaturalPersonNumber(appctx);
			npId = appctx.getPersistencySession().executeJdbcInsert("INSERT INTO NaturalPersons (organization_id, number, sourcenumber, name, is_active, first_name, last_name) " + "VALUES ("
					+ appctx.getOrganizationId() + ", " + natpersNumber + ", " + clientnr + ", " + "'" + StringEscapeUtils.escapeSql(debitorname) + "', " + "'Y', "
					+ makeSqlString(firstname) + ", " + "'" + StringEscapeUtils.escapeSql(lastname) + "'" + ");")
					.intValue();

			// Role numbers without a role row in the organization are skipped.
			if (roles != null && roles.size() > 0)
				for (final Integer rolenr : roles) {
					final Integer roleid = getRolesMap(appctx).get(rolenr);
					if (roleid == null)
						continue;
					appctx.getPersistencySession()
							.executeJdbcInsert(
									"INSERT INTO NaturalPersonRoles_NaturalPersons " + "(organization1_id, organization2_id, role_id, natperson_id) " + "VALUES (" + appctx.getOrganizationId()
											+ ", " + appctx.getOrganizationId() + ", " + roleid + ", " + npId.intValue() + ");");
				}
			// Only companies already imported, found by sourcenumber, are linked; a failing link
			// insert is printed and the remaining links continue.
			for (final int firma : firmen) {
				final List<List<Object>> idListf = appctx.getPersistencySession()
						.executeJdbcQueryArray("SELECT id FROM juristicpersons WHERE sourcenumber = " + firma + " AND  organization_id = " + appctx.getOrganizationId() + ";");
				if (idListf != null && idListf.size() != 0) {
					final Integer jurid = (Integer) idListf.get(0).get(0);
					try {
						String myinsert = "INSERT INTO JuristicPersons_NaturalPersons (organization1_id, organization2_id, juristicperson_id\t, natperson_id) VALUES (" + appctx
								.getOrganizationId() + ", " + appctx.getOrganizationId() + ", " + jurid + ", " + npId.intValue() + ");";
						appctx.getPersistencySession().executeJdbcInsert(myinsert);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Postadresse
			final Integer postaddrNumber = getNextPostalAddressNumber(appctx);
			// The address is inserted after the person, so both ids are known when the debitor is
			// inserted below.
			paId = appctx.getPersistencySession()
					.executeJdbcInsert("INSERT INTO PostalAddresses " + "(organization_id, number, name, is_active, street, streetnumber, zipcode," + "city,  country, email, telephone, mobile) "
							+ "VALUES (" + appctx.getOrganizationId() + ", " + postaddrNumber + ", " + "'" + StringEscapeUtils.escapeSql(debitorname) + "', " + "'Y', "
							+ makeSqlString(street) + ", " + makeSqlString("") + ", " + makeSqlString(zipcode) + ", " + makeSqlString(city) + ", " + makeSqlString(country) + ", "
							+ makeSqlString(email) + ", " + makeSqlString(telephone) + ", " + makeSqlString(mobile) + ");")
					.intValue();
		} else {
			// On update, the person, roles, companies and address found through the debitor row
			// are brought in line with the remote data.
			npId = (Integer) idList.get(0).get(1);
			appctx.getPersistencySession()
					.executeJdbcCommand("UPDATE NaturalPersons " + "SET is_active = " + "'Y', " + "first_name = " + makeSqlString(firstname) + ", " + "sourcenumber = "
							+ clientnr + ", " + "last_name = " + makeSqlString(lastname) + " " + "WHERE organization_id = " + appctx.getOrganizationId() + " " + "AND id = " + npId + ";");
			checkRoles4UPdate(appctx, npId, roles);
			setJuristicPersons2Debitors(appctx, npId, firmen);
			paId = (Integer) idList.get(0).get(2);
			appctx.getPersistencySession().executeJdbcCommand(
					"UPDATE PostalAddresses " + "SET is_active = " + "'Y', " + "street = " + makeSqlString(street) + ", " + "streetnumber = " + makeSqlString("")
							+ ", " + "zipcode = " + makeSqlString(zipcode) + ", " + "city = " + makeSqlString(city) + ", " + "email = " + makeSqlString(email) + ", " + "telephone = "
							+ makeSqlString(telephone) + ", " + "mobile = " + makeSqlString(mobile) + ", " + "country = " + makeSqlString(country) + " " + "WHERE organization_id = " + appctx
									.getOrganizationId()
							+ " " + "AND id = " + paId + ";");
		}
		// New debitors get the next free number; existing ones only get their name and active flag
		// refreshed.
		if (isInsertDebitor) {
			final Integer debitorNumber = getNextDebitorNumber(appctx);
			appctx.getPersistencySession()
					.executeJdbcInsert(
							"INSERT INTO Debitors " + "(organization_id, number, name, code, source_system, source_id, is_active, " + "natperson_id, postaladdress_id) " + "VALUES ("
									+ appctx.getOrganizationId() + ", " + debitorNumber + ", " + "'" + StringEscapeUtils.escapeSql(debitorname) + "', " + makeSqlString("CLIENT") + ", "
									+ makeSqlString(SOURCE_SYSTEM) + ", " + clientnr + ", " + "'Y', " + npId + ", " + paId + ");")
					.intValue();
		} else {
			final Integer debId = (Integer) idList.get(0).get(0);
			appctx.getPersistencySession().executeJdbcCommand(
					"UPDATE Debitors " + "SET name = " + makeSqlString(debitorname) + ", " + "is_active = " + "'Y' " + "WHERE organization_id = "
							+ appctx.getOrganizationId() + " " + "AND id = " + debId + ";");
		}

		return npId;
	}

	/**
	 * Brings the person's role links in line with the remote role numbers. Nothing happens when
	 * both sides are empty, all links are removed for an empty remote list, and when the sets of
	 * numbers differ all links are deleted and rebuilt.
	 */
	private void checkRoles4UPdate(ApplicationContext appctx, int naturalperson_id, List<Integer> roles) {
		final String sql = "SELECT naturalpersonroles.number, naturalpersonroles_naturalpersons.role_id "
				+ "FROM NaturalPersonRoles_NaturalPersons naturalpersonroles_naturalpersons "
				+ "INNER JOIN NaturalPersonRoles naturalpersonroles " + "ON (naturalpersonroles_naturalpersons.role_id = naturalpersonroles.id " + ") "
				+ "AND (naturalpersonroles_naturalpersons.organization1_id = naturalpersonroles.organization_id) " + "WHERE (naturalpersonroles_naturalpersons.natperson_id = " + naturalperson_id + ");";
		// Zwischenspeicherung der Daten
		List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		final int sizeRolesinAma = list.size();
		// Both sides empty means there is nothing to store or remove.
		if (sizeRolesinAma == 0 && roles.size() == 0)
			return;
		if (roles.size() == 0) {
			String delsql = "Delete from NaturalPersonRoles_NaturalPersons " + "where natperson_id = " + naturalperson_id + " " + "and organization1_id = " + appctx.getOrganizationId() + " "
					+ "and organization2_id = " + appctx.getOrganizationId() + ";";
			appctx.getPersistencySession().executeJdbcCommand(delsql);
			return;
		} else if (sizeRolesinAma == 0 && roles.size() != 0)
			if (roles != null && roles.size() > 0)
				for (final Integer rolenr : roles) {
					final Integer roleid = getRolesMap(appctx).get(rolenr);
					if (roleid == null)
						continue;
					appctx.getPersistencySession()
							.executeJdbcInsert(
									"INSERT INTO NaturalPersonRoles_NaturalPersons " + "(organization1_id, organization2_id, role_id, natperson_id) " + "VALUES (" + appctx.getOrganizationId()
											+ ", " + appctx.getOrganizationId() + ", " + roleid + ", " + naturalperson_id + ");");
				}
		boolean changedsomething = true;
		// Sets are compared only when their sizes match, and each remote number must appear among
		// the stored ones. Stored {3, 5} and remote {5, 3} count as unchanged, while remote {3, 7}
		// differs at 7 and triggers the rebuild; different sizes keep changedsomething true.
		if (sizeRolesinAma == roles.size())
			for (final int role : roles) {
				changedsomething = true;
				for (final List<Object> item : list)
					if (role == ((Integer) item.get(0)).intValue()) {
						changedsomething = false;
						break;
					}
				if (changedsomething)
					break;
				changedsomething = false;
			}
		if (!changedsomething)
			return;
		// Rebuilding deletes every link of the person in this organization and inserts one link
		// per remote number that has a role row.
		String delsql = "Delete from NaturalPersonRoles_NaturalPersons " + "where natperson_id = " + naturalperson_id + " " + "and organization1_id = " + appctx.getOrganizationId() + " "
				+ "and organization2_id = " + appctx.getOrganizationId() + ";";
		appctx.getPersistencySession().executeJdbcCommand(delsql);
		for (final Integer rolenr : roles) {
			final Integer roleid = getRolesMap(appctx).get(rolenr);
			if (roleid == null)
				continue;
			appctx.getPersistencySession()
					.executeJdbcInsert(
							"INSERT INTO NaturalPersonRoles_NaturalPersons " + "(organization1_id, organization2_id, role_id, natperson_id) " + "VALUES (" + appctx.getOrganizationId() + ", "
									+ appctx.getOrganizationId() + ", " + roleid + ", " + naturalperson_id + ");");
		}

	}

	/**
	 * Uses the same scheme as checkRoles4UPdate for company links, compared by the companies'
	 * remote source numbers. An empty remote list deletes, no stored links means insert and
	 * return, and a differing set means delete and rebuild.
	 */
	private void setJuristicPersons2Debitors(ApplicationContext appctx, int naturalperson_id, List<Integer> firmen) {
		final String sql = "SELECT juristicpersons.sourcenumber, juristicpersons.id "
				+ "FROM Juristicpersons_NaturalPersons juristicpersons_naturalpersons "
				+ "INNER JOIN JuristicPersons juristicpersons ON (juristicpersons_naturalpersons.organization2_id = juristicpersons.organization_id) "
				+ "AND (juristicpersons_naturalpersons.juristicperson_id = juristicpersons.id) " + "WHERE (juristicpersons_naturalpersons.natperson_id = " + naturalperson_id + ");";
		// Zwischenspeicherung der Daten
		List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		final int sizeCompaniesinAma = list.size();
		if (sizeCompaniesinAma == 0 && firmen.size() == 0)
			return;
		if (firmen.size() == 0) {
			String delsql = "Delete from Juristicpersons_NaturalPersons " + "where natperson_id = " + naturalperson_id + " " + "and organization1_id = " + appctx.getOrganizationId() + " "
					+ "and organization2_id = " + appctx.getOrganizationId() + ";";
			appctx.getPersistencySession().executeJdbcCommand(delsql);
			return;
		} else if (sizeCompaniesinAma == 0 && firmen.size() != 0) {
			// Links are made only to companies already stored with that source number.
			for (final int firma : firmen) {
				final List<List<Object>> idList = appctx.getPersistencySession()
						.executeJdbcQueryArray("SELECT id FROM juristicpersons WHERE sourcenumber = " + firma + " AND  organization_id = " + appctx.getOrganizationId() + ";");
				if (idList != null && idList.size() != 0) {
					final Integer jurid = (Integer) idList.get(0).get(0);
					String myinsert = "INSERT INTO JuristicPersons_NaturalPersons (organization1_id, organization2_id, juristicperson_id\t, natperson_id) VALUES (" + appctx.getOrganizationId() + ", "
							+ appctx.getOrganizationId() + ", " + jurid.intValue() + ", " + naturalperson_id + ");";
					appctx.getPersistencySession().executeJdbcCommand(myinsert);
				}
			}
			return;
		}
		boolean changedsomething = true;

		// With stored source numbers {7, 9}, a remote list {9, 7} leaves the links alone, while
		// {7, 8} differs at 8 and replaces them.
		if (sizeCompaniesinAma == firmen.size())
			for (final int firma : firmen) {
				changedsomething = true;
				for (final List<Object> item : list)
					if (firma == ((Integer) item.get(0)).intValue()) {
						changedsomething = false;
						break;
					}
				if (changedsomething)
					break;
				changedsomething = false;
			}
		if (!changedsomething)
			return;
		String delsql = "Delete from Juristicpersons_NaturalPersons " + "where natperson_id = " + naturalperson_id + " " + "and organization1_id = " + appctx.getOrganizationId() + " "
				+ "and organization2_id = " + appctx.getOrganizationId() + ";";
		appctx.getPersistencySession().executeJdbcCommand(delsql);

		for (final int firma : firmen) {
			List<List<Object>> idList = appctx.getPersistencySession()
					.executeJdbcQueryArray("SELECT id FROM juristicpersons WHERE sourcenumber = " + firma + " AND  organization_id = " + appctx.getOrganizationId() + ";");
			if (idList != null && idList.size() != 0) {
				final Integer jurid = (Integer) idList.get(0).get(0);
				try {
					String myinsert = "INSERT INTO JuristicPersons_NaturalPersons (organization1_id, organization2_id, juristicperson_id\t, natperson_id) VALUES (" + appctx.getOrganizationId() + ", "
							+ appctx.getOrganizationId() + ", " + jurid + ", " + naturalperson_id + ");";
					appctx.getPersistencySession().executeJdbcInsert(myinsert);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String getString(final Object value) {
		if (value == null)
			return null;
		try {
			return (StringUtils.trimToNull(String.valueOf(value)).replace("\"", "").replace("'", ""));
		} catch (Exception exc) {
			return null;
		}
	}

	/**
	 * Quotes a value for the SQL strings built here. Null becomes the bare keyword NULL, and other
	 * text is wrapped in single quotes with embedded quotes doubled, so it's becomes 'it''s'.
	 */
	private String makeSqlString(final String text) {
		if (text == null)
			return "NULL";
		return "'" + StringEscapeUtils.escapeSql(text) + "'";
	}

	// Zahlenkreise
	private Integer getNextJuristicPersonNumber(final ApplicationContext appctx) {
		// The first call after a reset reads MAX(number) + 1 for the organization, expected as a
		// Long; later calls count up in memory, so numbers handed out within one import do not
		// collide. An empty result gives 1, and any failure returns 1 without caching it.
		try {
			if (nextJuristPersonNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM JuristicPersons WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if (nbrs.isEmpty())
					nextJuristPersonNumber = 1;
				else
					nextJuristPersonNumber = ((Long) nbrs.get(0).get(0)).intValue();
			} else
				GastroBook.this.nextJuristPersonNumber++;
			return nextJuristPersonNumber;
		} catch (Exception exc) {
			return 1;
		}
	}

	/**
	 * Uses the same scheme for NaturalPersons numbers: read once after a reset, then counted up in
	 * memory.
	 */
	private Integer getNextNaturalPersonNumber(final ApplicationContext appctx) {
		try {
			if (nextNaturalPersonNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM NaturalPersons WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if (nbrs.isEmpty())
					nextNaturalPersonNumber = 1;
				else
					nextNaturalPersonNumber = ((Long) nbrs.get(0).get(0)).intValue();
			} else
				GastroBook.this.nextNaturalPersonNumber++;
			return nextNaturalPersonNumber;
		} catch (Exception exc) {
			return 1;
		}
	}

	private Integer getNextPostalAddressNumber(final ApplicationContext appctx) {
		try {
			// Clearing the cache first makes every call read the current maximum, so the address
			// inserted by the previous call is already counted.
			nextPostalAddressNumber = null;
			if (nextPostalAddressNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM PostalAddresses WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if (nbrs.isEmpty())
					nextPostalAddressNumber = 1;
				else
					nextPostalAddressNumber = ((Long) nbrs.get(0).get(0)).intValue();
			} else
				GastroBook.this.nextPostalAddressNumber++;
			return nextPostalAddressNumber;
		} catch (Exception exc) {
			return 1;
		}
	}

	private Integer getNextDebitorNumber(final ApplicationContext appctx) {
		try {
			// Also re-read on every call, as with postal addresses.
			nextDebitorNumber = null;
			if (nextDebitorNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM Debitors WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if (nbrs.isEmpty())
					nextDebitorNumber = 1;
				else
					nextDebitorNumber = ((Long) nbrs.get(0).get(0)).intValue();
			} else
				GastroBook.this.nextDebitorNumber++;
			return nextDebitorNumber;
		} catch (Exception exc) {
			return 1;
		}
	}

	/**
	 * Loads all role ids of the organization once, keyed by number, and keeps them until
	 * executeManuell resets the map.
	 */
	private Map<Integer,Integer> getRolesMap(final ApplicationContext appctx) {
		try {
			if (rolesmap == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number FROM NaturalPersonroles WHERE organization_id = " + appctx.getOrganizationId() + ";");
				rolesmap = new HashMap<>();
				for (List<Object> tnr : nbrs) {
					Integer id = (Integer) tnr.get(0);
					Integer nbr = (Integer) tnr.get(1);
					rolesmap.put(nbr, id);
				}
			}
			return rolesmap;
		} catch (Exception exc) {
			// A failed query returns null and leaves the map unset, so the next call queries
			// again.
			return null;
		}
	}

}
