/*
 * Imports master data from an HTTP feed into the local store on a repeating timer: virtual
 * documents, VATs, sites, MEC code groups, MEC codes, sales articles, menu cards for events, and a
 * debitor for each new event that has none yet. execute parses the device parameters and schedules
 * run. For each category, run posts a request through getXML and getContent, and transfromXML cuts
 * the answer into maps of strings. A handle method then compares each entry with the stored object
 * and builds positional rows for FullReplicationManagerImpl. The fields activeItems, activeItemsA,
 * activeItemsPrice, menucardNumbers and vatHelp carry state between these steps within one run, so
 * the category order matters: MEC codes fill vatHelp before articles read it, and numbers still
 * left in the active lists are switched inactive afterwards.
 */
package amadeus.biz.interpreter.serverdevice;

import amadeus.biz.replication.impl.FullReplicationManagerImpl;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.MecCodeGroupDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.article.tagging.Tag;
import amadeus.branch.dao.DebitorDao;
import amadeus.branch.dao.MenuCardDao;
import amadeus.branch.dao.SiteDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.dao.VirtualDocumentDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObject;
import amadeus.tools.AmadeusEasyLogger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BankettProfi extends TimerTask implements ServerProvider {

	private static final Charset utf8coding = Charset.forName("UTF-8");
	/**
	 * The one shared instance; the constructor is private, so every caller works on the same
	 * fields and the same start state.
	 */
	private static final ServerProvider INSTANCE = new BankettProfi();
	/**
	 * Set by execute and cleared by stop; isOnline reports it. While it is true, execute only
	 * hands over the device and returns without scheduling again.
	 */
	private boolean serverstart = false;
	/**
	 * Checked at the start of run, which then skips the whole import for that tick; setIsOnWork is
	 * the only writer.
	 */
	private boolean isOnWork = false;
	/**
	 * URL and credentials read by reloadDevice from the device parameters; getXML passes them to
	 * getContent, which falls back to built-in credentials when the username or password is null
	 * or empty.
	 */
	private String username = null;
	private String myUrl = null;
	private String password = null;
	/**
	 * Organization id taken from the context in execute; getApplicationContext opens each run's
	 * context for it, and every SQL statement in this class is limited to that organization.
	 */
	private int orgId;
	/**
	 * Timer period in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000, which is 12 hours.
	 * reloadDevice overwrites it from a timeout given in minutes, but the timer reads it only when
	 * execute schedules, so a changed timeout takes effect only after a stop and a new start.
	 */
	private long timerschedule = (long) (1000 * 60 * 60 * 12);
	/**
	 * Maps a MEC code number to its two VAT numbers [imHaus, ausserHaus] as given by the feed. It
	 * is filled while MEC codes are processed and read by repliArticle for the price rows, so it
	 * must be filled before articles are handled in the same run.
	 */
	private Map<Integer, Integer[]> vatHelp;
	/**
	 * Numbers of the current category's stored rows that the feed has not named yet. run reloads
	 * it per category, each handle method removes the numbers it sees, and run sets whatever is
	 * left inactive.
	 */
	private List<Integer> activeItems;
	/**
	 * Non-zero menu card numbers that the event feed does not name; handleVeranst hands them out
	 * in order to renumber a stored card for a new event.
	 */
	private List<Integer> menucardNumbers;
	/**
	 * Sales article number to the list of (site number, menu card number) pairs met in the article
	 * feeds; at the end of run exactly these prices are switched active again.
	 */
	private HashMap<Integer, List<Pair<Integer, Integer>>> activeItemsPrice;
	/**
	 * Like activeItems, but for sales articles and kept across both the menu card feed and the
	 * event article feed, so an article named in either one stays active.
	 */
	private List<Integer> activeItemsA;
	/**
	 * Device handed over by execute and not yet reloaded; run reloads it and clears it, so
	 * parameter changes are picked up at the next timer tick.
	 */
	private PeripheralEquipmentDevice somethingchanged = null;
	/**
	 * Device whose parameters are in use; run stops the timer once this device is no longer
	 * active.
	 */
	private PeripheralEquipmentDevice deviceinUse = null;
	/**
	 * Appended as text to every imported number in transfromXML, so feed number 5 is stored as 510
	 * and 12 as 1210.
	 */
	private static final int zusatz = 10;

	/**
	 * Each value is the XML element name that wraps one record of that kind in the feed, and
	 * transfromXML cuts the answer at these names. deb only selects the debitor row layout in
	 * createItemForReplication's default branch.
	 */
	public enum Art {
		druck("Drucker"), steuer("Steuer"), karte("Speisekarte"), obergrp("Gruppe"), kasse("Verkaufsstelle"),
		artikelgrp("Artikelgruppe"), veran("Veranstaltung"), vkarte("Artikel"), deb("Debitor");

		private final String value;

		Art(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	};

	/**
	 * Private so that INSTANCE stays the only object; callers use getInstance.
	 */
	private BankettProfi() {
	}

	/**
	 * direct access to Server Provider instance
	 */
	static public ServerProvider getInstance() {
		return INSTANCE;
	}

	private synchronized void setIsOnWork(boolean value) {
		isOnWork = value;
	}

	/**
	 * returns true once the server has been started
	 */
	@Override
	public boolean isOnline(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
		// Reports only whether execute has started the timer, not whether the remote service
		// answers; testConnection checks that.
		return serverstart;
	}

	/**
	 * Sends one form-encoded POST with params to url and returns the response body as text. It
	 * returns null when there is no body or when any exception occurs (timeout, refused
	 * connection, bad URL), so every caller treats null as no answer. A new client and cookie
	 * store are built for each call, so no session carries over between requests.
	 */
	private String getContent(String url, Map<String, String> params, String username, String password) {
		try {
			// Use the cookies from the CookieStore when executing requests
			RequestConfig globalConfig = RequestConfig.custom().setCookieSpec("best-match").setConnectTimeout(3000)
					.setSocketTimeout(2000).setConnectionRequestTimeout(3000).build();
			// Timeouts set above: 3 s to connect, 2 s of silence on the socket and 3 s to get a
			// pooled connection. A feed that pauses longer than 2 s mid-answer makes the request
			// fail and return null.
			BasicCookieStore cookieStore = new BasicCookieStore();
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(cookieStore);
			// A missing username or a missing password, even only one of them, replaces both with
			// fixed built-in credentials.
			if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
				username = "Administrator";
				password = "<password>";
			}

			// put there the authentication data
			CredentialsProvider provider = new BasicCredentialsProvider();
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
			// The credentials are offered for any host, port and realm.
			provider.setCredentials(AuthScope.ANY, credentials);
			CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(globalConfig)
					.setDefaultCredentialsProvider(provider).setDefaultCookieStore(cookieStore).build();

			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>();
			// A null params map sends an empty form.
			if (params != null) {
				for (String k : params.keySet()) {
					nameValuePairs.add(new BasicNameValuePair(k, params.get(k)));
				}
			}
			// Form values are encoded as UTF-8.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

			// Execute and get the response.
			CloseableHttpResponse answer = httpClient.execute(httppost);
			HttpEntity entity = answer.getEntity();
			// A response without an entity gives null, the same as a failure.
			if (entity == null) {
				return null;
			}
			// EntityUtils decodes with the charset named by the response and falls back to
			// ISO-8859-1 when none is given.
			String ret = EntityUtils.toString(entity);
			return ret;
		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
	}

	/**
	 * Starts the periodic import. It records the device and organization on every call, so a call
	 * after the start still makes the next run reload the device parameters. Only the first call
	 * after construction or after stop parses the parameters and schedules; that call returns
	 * false, and later calls return true.
	 */
	@Override
	public boolean execute(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {


	try {
		somethingchanged = obj;
		deviceinUse = obj;
		orgId = appctx.getOrganizationId();

		// Already started: only the device hand-over above takes effect.
		if (serverstart == true)
			return true;

		// Parses the URL, credentials and timeout before scheduling, so timerschedule below
		// already holds the device's period.
		reloadDevice(obj);
		AmadeusEasyLogger.getInstance().info(obj != null ? obj.getName() : "BankettProfi",
				"Server start BankettProfi started", null);

		// A fresh anonymous task is scheduled instead of this object, because Timer rejects a task
		// that has already been scheduled once; this lets a start after stop work. A delay of 0
		// starts the first import at once on the timer thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				BankettProfi.this.run();
			}
		}, 0, timerschedule);
	}finally {

		// Runs even when reloadDevice or the scheduling throws, so the server then counts as
		// started and later calls return true without scheduling.
		serverstart = true;

	}

		// Reached only by the call that schedules.
		return false;
	}


	/**
	 * Cancels all scheduled imports, clears serverstart and returns null rather than a result
	 * object. run also calls it, with a null context, once the device is inactive.
	 */
	@Override
	public ServerProviderResult stop(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
		// Timer.cancel() is final, so a fresh timer replaces it for a restart later.
		timer.cancel();
		timer = new Timer("BankettInfo", true);
		AmadeusEasyLogger.getInstance().info(obj != null ? obj.getName() : "BankettProfi",
				"Timer task (BankettProfi) cancelled", null);
		serverstart = false;
		return null;
	}

	/**
	 * Static and shared by the class; its thread is a daemon, so it does not keep the JVM alive.
	 * stop replaces it.
	 */
	private static Timer timer = new Timer("BankettInfo", true);
	static {
		// Logs once when the class is loaded, before anything is scheduled.
		AmadeusEasyLogger.getInstance().info("BankettProfi", "BankettProfi TimerTask started:", null);
	}


	/**
	 * Checks the settings given in params (url, username, password), not the saved device
	 * settings, by requesting the VAT list. Any body counts as success, even an error page,
	 * because only null from getContent means failure.
	 */
	@Override
	public synchronized ServerProviderResult testConnection(ApplicationContext appctx, PeripheralEquipmentDevice obj,
			Map<String, Object> params) {

		String url = (String) params.get("url");
		String user = (String) params.get("username");
		String password = (String) params.get("password");

		Map<String, String> paramsurl = new HashMap<>();
		paramsurl.put("Tabelle", "Steuern");
		paramsurl.put("Liste", "Amadeus_Steuer");

		String ret = getContent(url, paramsurl, user, password);

		if (ret != null) {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "OK");
		} else {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Keine Verbindung möglich");
		}

	}

	/**
	 * Sends the menu card request with the given settings and reports only whether an answer came
	 * back; the answer is neither parsed nor imported.
	 */
	@Override
	public ServerProviderResult executeManuell(ApplicationContext appctx, PeripheralEquipmentDevice obj,
			Map<String, Object> params) {
		String url = (String) params.get("url");
		String user = (String) params.get("username");
		String password = (String) params.get("password");

		Map<String, String> paramsurl = new HashMap<>();
		paramsurl.put("Tabelle", "Karten");
		paramsurl.put("Liste", "Amadeus_Karte");

		String ret = getContent(url, paramsurl, user, password);

		if (ret != null) {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "OK");
		} else {
			return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Keine Verbindung möglich");
		}
	}


	@Override
	public boolean isOnWork() {
		return isOnWork;
	}

	@Override
	public void savedfromWebSession(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
		// nothing to do

	}

	/**
	 * Timer body that performs one full import. Each category follows the same order: read the
	 * stored numbers into activeItems, fetch and parse the feed, let the handle method remove the
	 * numbers it meets, set every row of the table active, set the leftover numbers inactive, then
	 * save the collected rows through FullReplicationManagerImpl in a transaction of its own. A
	 * category whose request fails or yields no records is skipped whole and keeps its active
	 * flags. The context opened here is closed in finally, even when a step throws.
	 */
	@Override
	public void run() {

		if (isOnWork) {
			AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook",
					"Timer task (Gastrobook) not possible because update is running:", null);
			return;
		}

		// Picks up a device handed over by execute since the last tick; reloadDevice also sets
		// deviceinUse.
		if (somethingchanged != null) {
			reloadDevice(somethingchanged);
			somethingchanged = null;
		}

		// Once the device is inactive, the server is stopped as stop() does, so a later execute
		// starts it again. This run imports nothing more.
		if (deviceinUse.isActive() == false) {
			stop(null, deviceinUse);
			return;
		}



		ApplicationContext appctx = null;
		try {
			// Per-run state is reset here, so nothing from the previous import remains.
			activeItemsPrice = new HashMap<>();
			appctx = getApplicationContext();
			menucardNumbers = new ArrayList<>();
			// Must come before handleVeranst, which removes numbers from menucardNumbers.
			getMenuCardNumbers(appctx);

			vatHelp = new HashMap<>();

			// One map shared by all categories: each createItemForReplication call stores its row
			// list under the category key, and every set call below receives the whole map.
			Map<String, List<List<Object>>> objects = new HashMap<>();

			String s = null;
			ArrayList<Object> o = null;
/**Drucker*/
			activeItems = getItems("virtualdocuments", appctx);
			// transfromXML returns null when the answer is null or holds no record of this kind,
			// which skips the rest of this block.
			s = getXML(Art.druck);
			o = transfromXML(Art.druck, s);

			if(o != null) {
				handleDrucker(appctx, o, objects);
				// Sets every virtual document of the organization active first; the loop then sets
				// inactive only those the feed did not name and that were not picked as the
				// template.
				setAllInActive("virtualdocuments", appctx, true);

				for (Integer in : activeItems) {
					setInActive("virtualdocuments", (int) in, appctx, false);
				}


				// Saved after the flags are set, in a transaction of its own.
				appctx.getPersistencySession().beginTransaction();
				FullReplicationManagerImpl.getInstance().setVirtualDocuments(appctx, objects);
				appctx.getPersistencySession().commitTransaction();
			}
	/**Steuer*/
			activeItems = getItems("vats", appctx);
			s = getXML(Art.steuer);
			o = transfromXML(Art.steuer, s);

			if(o != null) {
				handleSteuer(appctx, o, objects);

				setAllInActive("vats", appctx, true);

				for (Integer in : activeItems) {
					setInActive("vats", (int) in, appctx, false);
				}


				appctx.getPersistencySession().beginTransaction();
				FullReplicationManagerImpl.getInstance().setVats(appctx, objects);
				appctx.getPersistencySession().commitTransaction();
			}
	/**Verkaufstelle*/
			activeItems = getItems("sites", appctx);
			s = getXML(Art.kasse);
			o = transfromXML(Art.kasse, s);

			if(o != null) {
				handleKasse(appctx, o, objects);
				setAllInActive("sites", appctx, true);

				for (Integer in : activeItems) {
					setInActive("sites", (int) in, appctx, false);
				}


				appctx.getPersistencySession().beginTransaction();
				FullReplicationManagerImpl.getInstance().setSites(appctx, objects);
				appctx.getPersistencySession().commitTransaction();
			}
	/**Obergruppe*/
			activeItems = getItems("meccodegroups", appctx);
			s = getXML(Art.obergrp);
			o = transfromXML(Art.obergrp, s);

			if(o != null) {
				handleOberGrp(appctx, o, objects);
				setAllInActive("meccodegroups", appctx, true);

				for (Integer in : activeItems) {
					setInActive("meccodegroups", (int) in, appctx, false);
				}


				appctx.getPersistencySession().beginTransaction();
				FullReplicationManagerImpl.getInstance().setMecGroups(appctx, objects);
				appctx.getPersistencySession().commitTransaction();
			}
/**Artikelgruppe*/
			activeItems = getItems("meccodes", appctx);
			s = getXML(Art.artikelgrp);
			o = transfromXML(Art.artikelgrp, s);

			if(o != null) {
				// Runs after the group block has been committed, because handleArtikleGrp skips
				// entries whose group or VAT number is not found; it also fills vatHelp for the
				// articles below.
				handleArtikleGrp(appctx, o, objects);
				setAllInActive("meccodes", appctx, true);

				for (Integer in : activeItems) {
					setInActive("meccodes", (int) in, appctx, false);
				}


				appctx.getPersistencySession().beginTransaction();
				FullReplicationManagerImpl.getInstance().setMecCodes(appctx, objects);
				appctx.getPersistencySession().commitTransaction();
			}
/**Speisekarte*/
			activeItemsA = getItems("salesarticles", appctx);
			// Article numbers are collected in activeItemsA, not activeItems, because the event
			// articles below remove numbers from the same list and the flags are set only after
			// both feeds.
			s = getXML(Art.karte);
			o = transfromXML(Art.karte, s);


			if(o != null) {
				// Unlike the blocks above, no flags are set here; articles and prices are flagged
				// after the event articles.
				handleSpeisekt(appctx, o, objects);

				appctx.getPersistencySession().beginTransaction();
				FullReplicationManagerImpl.getInstance().setArticles(appctx, objects);
				appctx.getPersistencySession().commitTransaction();
			}
	/**Veranstaltung*/
			activeItems = getItems("menucards", appctx);
			// s keeps this event answer after the block; it is used again below for the event
			// articles.
			s = getXML(Art.veran);
			o = transfromXML(Art.veran, s);


			if(o != null) {
				// handleVeranst also creates debitor rows, so both menu cards and debitors are
				// saved from the same map.
				handleVeranst(appctx, o, objects);

				appctx.getPersistencySession().beginTransaction();
				FullReplicationManagerImpl.getInstance().setMenuCards(appctx, objects);
				appctx.getPersistencySession().commitTransaction();

				// Debitor rows from generateDebitor are saved after the menu cards, in a second
				// transaction.
				appctx.getPersistencySession().beginTransaction();
				FullReplicationManagerImpl.getInstance().setDebitors(appctx, objects);
				appctx.getPersistencySession().commitTransaction();
			}



			// This runs only when the event feed request got an answer, so a failed request leaves
			// menu cards, debitors, articles and prices as they are.
			if (s != null) {
			// Every debitor of the organization is set active here, not only the Bankett ones.
			// Menu cards and Bankett debitors share the leftover numbers in activeItems: a card
			// number not named by the feed deactivates both the card and the debitor whose
			// source_id is that number.
			setAllInActive("menucards", appctx, true);
			setAllInActive("debitors", appctx, true);

			for (Integer in : activeItems) {
				setInActive("menucards", (int) in, appctx, false);
				setInActiveDebitors("debitors", (int) in, appctx, false);
			}

	/**Speisekarte Veranstaltung*/

			o = transfromXML(Art.vkarte, s);


			// The same event answer is cut at the article elements; entries that carry a VA_Nr get
			// their prices on that event's menu card.
			if(o != null) {
				handleSpeisekt(appctx, o, objects);

				appctx.getPersistencySession().beginTransaction();
				FullReplicationManagerImpl.getInstance().setArticles(appctx, objects);
				appctx.getPersistencySession().commitTransaction();
			}

			// Articles still in activeItemsA appeared in neither article feed and are set
			// inactive.
			setAllInActive("salesarticles", appctx, true);

 			for(Integer in : activeItemsA) {
				setInActive("salesarticles", (int) in, appctx, false);
			}

 			// Every price is first set inactive; then only the site and menu card pairs recorded
 			// in activeItemsPrice are set active again.
 			setAllInActive("salesarticleprices", appctx, false);

 			for(Map.Entry<Integer, List<Pair<Integer, Integer>>> entry : activeItemsPrice.entrySet()) {

				List<Pair<Integer, Integer>> x = entry.getValue();
				Integer nr = entry.getKey();
				for(Pair<Integer, Integer> pair: x) {

					// Left is the site number and right the menu card number, both with zusatz
					// already appended; a pair whose site, card or article is not found is
					// skipped.
					MenuCard men = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao"))
							.readByNumber(appctx, (int) pair.getR());
					Site sit =(Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
							.readByNumber(appctx, (int) pair.getL());

					if(sit !=null && men != null && SalesArticleDao.getInstance().readByNumber(appctx, nr) != null) {

						setPriceInActive(SalesArticleDao.getInstance().readByNumber(appctx, nr).getId(),
								sit.getId(), men.getId(), appctx, true);
					}
				}
 			}
			}

		} finally {

			// Runs even when a step above throws, so the context opened at the start of run is
			// always released.
			closeApplicationContext(appctx);

		}

	}

		/** Drucker */
		private void handleDrucker(ApplicationContext appctx, ArrayList<Object> druck,
			Map<String, List<List<Object>>> objects) {

		// Compares each virtual document record from the feed with the stored one and adds a
		// replication row when the record is new, changed or stored inactive. The row list starts
		// with a null at index 0, so real rows begin at index 1.
		List<List<Object>> itemsGroup = new ArrayList<>();
		itemsGroup.add(null);
		VirtualDocument test = null;
		VirtualDocument test2 = null;
		VirtualDocument lowest = null;

		for (Object object : druck) {
			HashMap<String, Object> hm = ((HashMap<String, Object>) object);

			// Removing an Integer removes by value, not by index, so a number named by the feed
			// stays active; for example feed number "3" arrives as "310", so 310 is removed.
			activeItems.remove(((Integer.valueOf((String) hm.get("number")))));

				test = (VirtualDocument) VirtualDocumentDao.getInstance().readByNumber(appctx,
						(Integer.valueOf((String) hm.get("number"))));
				test2 = (VirtualDocument) VirtualDocumentDao.getInstance().readByName(appctx, (String) hm.get("name"));

				// The template supplies defaults for new rows: the active virtual document with
				// the smallest id. It is read again for every entry.
				lowest = (VirtualDocument) getLowestItem(Art.druck, appctx, null);
				if (lowest == null) {

					// no printer defined
					AmadeusEasyLogger.getInstance().error("Bankettprofi", "Lowest nicht vorhanden " + Art.druck.value,
							null);
					// return ends the whole list, so later entries keep their numbers in
					// activeItems and run sets them inactive.
					return;
				}
				// The template's own number is removed too, so this import never deactivates it.
				activeItems.remove(((Integer) lowest.getNumber()));

				// Example: number 310 unknown and name unknown gives 1 and a new row from the
				// template; number found and name unknown or on the same row gives 2; name found
				// under another number gives 0, and only an error is logged.
				int i = check(test, test2);

				if (i == 1) {
					createItemForReplication(appctx, hm, lowest, null, Art.druck, itemsGroup, objects);
				} else if (i == 2) {
					boolean equalsB = equalsBankett(appctx, hm, test, Art.druck);
					boolean equalsL = equalsLowestArticle(appctx, test, lowest, Art.druck);

					// Nothing is sent when the name matches and the stored row is active; a stored
					// row that is inactive is resent even when nothing else differs.
					if (equalsB && equalsL) {
						continue;
					} else {
						createItemForReplication(appctx, hm, lowest, test, Art.druck, itemsGroup, objects);
					}
				} else {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							(String) hm.get("name") + " Name exists with other number " + Art.druck.value, null);

				}
			}

		}

	/** Steuer */
	private void handleSteuer(ApplicationContext appctx, ArrayList<Object> steuer,
			Map<String, List<List<Object>>> objects) {

		// Same flow as handleDrucker, but the stored VAT is also looked up by name using the rate
		// text, and equalsBankett compares the factor with that rate.
		List<List<Object>> itemsGroup = new ArrayList<>();
		itemsGroup.add(null);
		Vat test = null;
		Vat test2 = null;
		Vat lowest = null;
		int i = 0;

		for (Object object : steuer) {
			HashMap<String, Object> hm = ((HashMap<String, Object>) object);

			activeItems.remove(((Integer.valueOf((String) hm.get("number")))));

				test = (Vat) VatDao.getInstance().readByNumber(appctx, (Integer.valueOf((String) hm.get("number"))));
				// readByName receives the rate text, for example "19", so check reports 0 when a
				// VAT named "19" exists under another number.
				test2 = (Vat) VatDao.getInstance().readByName(appctx, (String) hm.get("satz"));

				lowest = (Vat) getLowestItem(Art.steuer, appctx, null);
				if (lowest == null) {
					AmadeusEasyLogger.getInstance().error("Bankettprofi", "Lowest nicht vorhanden " + Art.steuer.value,
							null);
					return;
				}

				activeItems.remove(((Integer) lowest.getNumber()));

				i = check(test, test2);

				if (i == 1) {
					createItemForReplication(appctx, hm, lowest, null, Art.steuer, itemsGroup, objects);
				} else if (i == 2) {
					boolean equalsB = equalsBankett(appctx, hm, test, Art.steuer);
					boolean equalsL = equalsLowestArticle(appctx, test, lowest, Art.steuer);

					if (equalsB && equalsL) {
						continue;
					} else {
						createItemForReplication(appctx, hm, lowest, test, Art.steuer, itemsGroup, objects);
					}
				} else {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							(String) hm.get("name") + " Name exists with other number " + Art.steuer.value, null);

				}
			}

		}


	/** Kasse */
	private void handleKasse(ApplicationContext appctx, ArrayList<Object> kasse,
			Map<String, List<List<Object>>> objects) {

		// Same flow for sites; getLowestItem returns the site numbered 0 as the template, which is
		// removed from activeItems and so is never deactivated here.
		List<List<Object>> itemsGroup = new ArrayList<>();
		itemsGroup.add(null);
		Site test = null;
		Site test2 = null;
		Site lowest = null;
		int i = 0;

		for (Object object : kasse) {
			HashMap<String, Object> hm = ((HashMap<String, Object>) object);

			activeItems.remove(((Integer.valueOf((String) hm.get("number")))));

				test = (Site) SiteDao.getInstance().readByNumber(appctx, (Integer.valueOf((String) hm.get("number"))));
				test2 = (Site) SiteDao.getInstance().readByName(appctx, (String) hm.get("name"));

				lowest = (Site) getLowestItem(Art.kasse, appctx, null);

				if (lowest == null) {
					AmadeusEasyLogger.getInstance().error("Bankettprofi", "Lowest nicht vorhanden " + Art.kasse.value,
							null);
					return;
				}
				activeItems.remove(((Integer) lowest.getNumber()));

				i = check(test, test2);

				if (i == 1) {
					createItemForReplication(appctx, hm, lowest, null, Art.kasse, itemsGroup, objects);
				} else if (i == 2) {
					boolean equalsB = equalsBankett(appctx, hm, test, Art.kasse);
					boolean equalsL = equalsLowestArticle(appctx, test, lowest, Art.kasse);

					if (equalsB && equalsL) {
						continue;
					} else {
						createItemForReplication(appctx, hm, lowest, test, Art.kasse, itemsGroup, objects);
					}
				} else {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							(String) hm.get("name") + " Name exists with other number " + Art.kasse.value, null);

				}
			}

		}


	/** Obergruppe */
	private void handleOberGrp(ApplicationContext appctx, ArrayList<Object> oberGrp,
			Map<String, List<List<Object>>> objects) {

		// Same flow for MEC code groups; the row list is stored under the key "mecgroups".
		List<List<Object>> itemsGroup = new ArrayList<>();
		itemsGroup.add(null);
		MecCodeGroup test = null;
		MecCodeGroup test2 = null;
		MecCodeGroup lowest = null;
		int i = 0;

		for (Object object : oberGrp) {
			HashMap<String, Object> hm = ((HashMap<String, Object>) object);

			activeItems.remove(((Integer.valueOf((String) hm.get("number")))));

				test = (MecCodeGroup) MecCodeGroupDao.getInstance().readByNumber(appctx,
						(Integer.valueOf((String) hm.get("number"))));
				test2 = (MecCodeGroup) MecCodeGroupDao.getInstance().readByName(appctx, (String) hm.get("name"));

				lowest = (MecCodeGroup) getLowestItem(Art.obergrp, appctx, null);
				if (lowest == null) {
					AmadeusEasyLogger.getInstance().error("Bankettprofi", "Lowest nicht vorhanden " + Art.obergrp.value,
							null);
					return;
				}
				activeItems.remove(((Integer) lowest.getNumber()));

				i = check(test, test2);

				if (i == 1) {
					createItemForReplication(appctx, hm, lowest, null, Art.obergrp, itemsGroup, objects);
				} else if (i == 2) {

					boolean equalsB = equalsBankett(appctx, hm, test, Art.obergrp);
					boolean equalsL = equalsLowestArticle(appctx, test, lowest, Art.obergrp);

					if (equalsB && equalsL) {
						continue;
					} else {
						createItemForReplication(appctx, hm, lowest, test, Art.obergrp, itemsGroup, objects);
					}
				} else {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							(String) hm.get("name") + " Name exists with other number " + Art.obergrp.value, null);

				}
			}


	}

	/** Artikelgruppe */
	private void handleArtikleGrp(ApplicationContext appctx, ArrayList<Object> artikelGrp,
			Map<String, List<List<Object>>> objects) {

		// For MEC codes each entry is also checked against its group and both VAT numbers. When
		// any of them is missing, the entry is skipped with an error; its number was already
		// removed, so the stored row keeps its active flag and is not updated.
		List<List<Object>> itemsGroup = new ArrayList<>();
		itemsGroup.add(null);
		MecCode test = null;
		MecCode test2 = null;
		MecCode lowest = null;
		int i = 0;

		for (Object object : artikelGrp) {
			HashMap<String, Object> hm = ((HashMap<String, Object>) object);

			activeItems.remove(((Integer.valueOf((String) hm.get("number")))));

			if(null==MecCodeGroupDao.getInstance().readByNumber(appctx, Integer.valueOf((String) hm.get("oberGruppe")))) {
				AmadeusEasyLogger.getInstance().error("Bankettprofi",
						(String) hm.get("oberGruppe") + " Obergruppe nicht vorhanden " + Art.artikelgrp.value, null);

				continue;
			}

			if(null==VatDao.getInstance().readByNumber(appctx, Integer.valueOf((String) hm.get("imHaus")))) {

				AmadeusEasyLogger.getInstance().error("Bankettprofi",
						(String) hm.get("imHaus") + " Steuer im-Haus nicht vorhanden " + Art.artikelgrp.value, null);

				continue;
			}

			if(null==VatDao.getInstance().readByNumber(appctx, Integer.valueOf((String) hm.get("ausserHaus")))) {
				AmadeusEasyLogger.getInstance().error("Bankettprofi",
						(String) hm.get("ausserHaus") + " Steuer im-Haus nicht vorhanden " + Art.artikelgrp.value, null);

				continue;
			}

				test = (MecCode) MecCodeDao.getInstance().readByNumber(appctx,
						(Integer.valueOf((String) hm.get("number"))));
				test2 = (MecCode) MecCodeDao.getInstance().readByName(appctx, (String) hm.get("name"));

				lowest = (MecCode) getLowestItem(Art.artikelgrp, appctx, null);
				if (lowest == null) {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							"Lowest nicht vorhanden " + Art.artikelgrp.value, null);
					// Unlike most other handlers, a missing template skips only this entry.
					continue;
				}

				activeItems.remove(((Integer) lowest.getNumber()));

				i = check(test, test2);

				if (i == 1) {
					createItemForReplication(appctx, hm, lowest, null, Art.artikelgrp, itemsGroup, objects);
				} else if (i == 2) {
					boolean equalsB = equalsBankett(appctx, hm, test, Art.artikelgrp);
					boolean equalsL = equalsLowestArticle(appctx, test, lowest, Art.artikelgrp);

					if (equalsB && equalsL) {
						continue;
					} else {
						createItemForReplication(appctx, hm, lowest, test, Art.artikelgrp, itemsGroup, objects);
					}
				} else {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							(String) hm.get("name") + " Name exists with other number " + Art.artikelgrp.value, null);

				}
			}

	}

	/** Veranstaltung */
	private void handleVeranst(ApplicationContext appctx, ArrayList<Object> veranst,
			Map<String, List<List<Object>>> objects) {

		// Handles events as menu cards. A new event reuses a stored card that the feed no longer
		// names by renumbering it, gets a debitor, and is sent as a new menu card row. itemsGroup2
		// collects the debitor rows apart from the menu card rows.
		List<List<Object>> itemsGroup = new ArrayList<>();
		List<List<Object>> itemsGroup2 = new ArrayList<>();
		itemsGroup.add(null);
		itemsGroup2.add(null);
		MenuCard test = null;
		MenuCard test2 = null;
		MenuCard lowest = null;
		int i = 0;

		// First pass: remove every feed number, so menucardNumbers keeps only stored cards absent
		// from the feed, and a card still in the feed is never renumbered.
		for (Object object : veranst) {
			menucardNumbers.remove(Integer.valueOf((String) ((HashMap<String, Object>) object).get("number")));
		}

		for (Object object : veranst) {
			HashMap<String, Object> hm = ((HashMap<String, Object>) object);
			activeItems.remove(((Integer.valueOf((String) hm.get("number")))));

				test = (MenuCard) MenuCardDao.getInstance().readByNumber(appctx,
						(Integer.valueOf((String) hm.get("number"))));
				test2 = (MenuCard) MenuCardDao.getInstance().readByName(appctx, (String) hm.get("name"));

				lowest = (MenuCard) getLowestItem(Art.veran, appctx, null);
				if (lowest == null) {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							"Lowest nicht vorhanden " + Art.veran.value, null);
					return;
				}
				activeItems.remove(((Integer) lowest.getNumber()));

				i = check(test, test2);

				if (i == 1) {
					// The new row is built from the template, even when an old card is renumbered
					// below.
					test = null;

					if (!menucardNumbers.isEmpty()) {

						// Example: with menucardNumbers [4, 7] and new event 510, card 4 is
						// renumbered to 510 and 7 waits for the next new event. remove(0) with an
						// int removes by index.
						int orgnumber = menucardNumbers.get(0);
						menucardNumbers.remove(0);
						updateMenuCardNumber(appctx, Integer.valueOf((String) hm.get("number")), orgnumber);
					}

					// The debitor row is built before the menu card row; generateDebitor does
					// nothing when a Bankett debitor for this number already exists.
					generateDebitor(appctx, Integer.valueOf((String) hm.get("number")), itemsGroup2, objects);
					createItemForReplication(appctx, hm, lowest, test, Art.veran, itemsGroup, objects);
				} else if (i == 2) {
					menucardNumbers.remove(Integer.valueOf((String) hm.get("number")));
					boolean equalsB = equalsBankett(appctx, hm, test, Art.veran);
					boolean equalsL = equalsLowestArticle(appctx, test, lowest, Art.veran);

					if (equalsB && equalsL) {
						continue;
					} else {
						createItemForReplication(appctx, hm, lowest, test, Art.veran, itemsGroup, objects);
					}
				} else {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							(String) hm.get("name") + " Name exists with other number " + Art.veran.value, null);

				}
			}

	}

	/** Speisekarte */
	private void handleSpeisekt(ApplicationContext appctx, ArrayList<Object> speiseKt,
			Map<String, List<List<Object>>> objects) {

		// Handles sales article records from both article feeds. Before comparing, it records each
		// (site, menu card) pair for the article in activeItemsPrice, with menu card 0 when the
		// record has no VA_Nr, so those prices survive the price reset at the end of run.
		List<List<Object>> itemsGroup = new ArrayList<>();
		itemsGroup.add(null);
		SalesArticle lowest = null;
		SalesArticle test = null;
		SalesArticle test2 = null;
		int i = 0;
		Integer in = null;

		for (Object object : speiseKt) {
			HashMap<String, Object> hm = ((HashMap<String, Object>) object);
			in = Integer.valueOf((String) hm.get("number"));
			/**hier muss die kombination von finden von artikel und verkaufsstelle rein*/
			if(hm.get("vaNr") != null) {
				activeItemsA.remove(in);

				// Example from the sample answer: article 210 at site 110 with card 110, plus a
				// record at site 110 without card, gives [(110, 110), (110, 0)].
				if(activeItemsPrice.get(in) == null) {

					List<Pair<Integer, Integer>> y = new ArrayList<>();
					Pair<Integer, Integer> x = new Pair<Integer, Integer>();
					y.add(x);
					x.setL(Integer.valueOf((String) hm.get("verkaufsstelle")));
					x.setR(Integer.valueOf((String)hm.get("vaNr")));
					activeItemsPrice.put(in, y);
				}else {

					List<Pair<Integer, Integer>> y = activeItemsPrice.get(in);
					Pair<Integer, Integer> x = new Pair<Integer, Integer>();
					x.setL(Integer.valueOf((String) hm.get("verkaufsstelle")));
					x.setR(Integer.valueOf((String)hm.get("vaNr")));
					y.add(x);
				}
			}else {
				activeItemsA.remove(((Integer.valueOf((String) hm.get("number")))));

				if(activeItemsPrice.get(in) == null) {
					List<Pair<Integer, Integer>> y = new ArrayList<>();
					Pair<Integer, Integer> x = new Pair<Integer, Integer>();
					y.add(x);
					x.setL(Integer.valueOf((String) hm.get("verkaufsstelle")));
					x.setR(0);
					activeItemsPrice.put(in, y);
				}else {
					List<Pair<Integer, Integer>> y = activeItemsPrice.get(in);
					Pair<Integer, Integer> x = new Pair<Integer, Integer>();
					x.setL(Integer.valueOf((String) hm.get("verkaufsstelle")));
					x.setR(0);
					y.add(x);
				}
			}




				test = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx,
						(Integer.valueOf((String) hm.get("number"))));
				test2 = (SalesArticle) SalesArticleDao.getInstance().readByName(appctx, (String) hm.get("name"));

				lowest = (SalesArticle) getLowestItem(Art.karte, appctx, null);


				i = check(test, test2);
				// A missing template skips only this record, after its price pair has been
				// recorded.
				if (lowest == null) {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							"Lowest nicht vorhanden " + Art.karte.value, null);
					continue;
				}
				activeItemsA.remove(((Integer) lowest.getNumber()));
				if (i == 1) {
					createItemForReplication(appctx, hm, lowest, null, Art.karte, itemsGroup, objects);
				} else if (i == 2) {
					boolean equalsB = equalsBankett(appctx, hm, test, Art.karte);
					boolean equalsL = equalsLowestArticle(appctx, test, lowest, Art.karte);

					if (equalsB && equalsL) {
						continue;
					} else {
						// A changed article is resent with the stored article as the source for
						// the fields the feed does not carry.
						createItemForReplication(appctx, hm, lowest, test, Art.karte, itemsGroup, objects);
					}
				} else {
					AmadeusEasyLogger.getInstance().error("Bankettprofi",
							(String) hm.get("name") + " Name exists with other number " + Art.karte.value, null);

				}
			}

		}



	/** Debitor erstellen */
	private void generateDebitor(ApplicationContext appctx, int number, List<List<Object>> itemsGroup,
			Map<String, List<List<Object>>> objects) {

		// Creates at most one debitor per event: the JDBC lookup by source_id and source system
		// comes first, and any match ends the call.
		String s = "" + number;

		appctx.getPersistencySession().beginTransaction();
		List<List<Object>> idList = appctx.getPersistencySession()
				.executeJdbcQueryArray("SELECT id FROM Debitors WHERE source_id = " + number
						+ " AND source_system = 'BANKETT' AND organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().commitTransaction();

		if (!idList.isEmpty()) {
			return;
		}

		Map<String, Object> infoD = new HashMap<String, Object>();

		// The debitor number is independent of the event number. The event number is stored
		// separately as eventNumber. The debitors of a run are saved together after it, so a
		// later one follows the number handed out last and skips numbers already in use.
		int debitorNumber = itemsGroup.size() > 1 ? (Integer) itemsGroup.get(itemsGroup.size() - 1).get(0) + 1
				: DebitorDao.getInstance().getNextAvailableNumber(appctx);
		// Example: if the last debitor row of this run has number 57, 58 is tried next; if 58 is
		// already stored, 59 is checked, and so on.
		while (DebitorDao.getInstance().readByNumber(appctx, debitorNumber) != null)
			debitorNumber++;
		infoD.put("number", debitorNumber);
		// The event number, as text, becomes the debitor name.
		infoD.put("name", s);
		infoD.put("eventNumber", number);
		createItemForReplication(appctx, infoD, null, null, Art.deb, itemsGroup, objects);

	}

	/** Bankett und Servers gleich */
	private boolean equalsBankett(ApplicationContext appctx, Map<String, Object> bankettInfo, DomainObject orgObj,
			Art item) {

		// Returns false at the first field that differs between the feed record and the stored
		// object; kinds without a case count as equal. For MEC codes it also records the VAT pair
		// in vatHelp.
		switch (item) {
		case druck:
			VirtualDocument printorg = (VirtualDocument) orgObj;

			if (!printorg.getName().equals((String) bankettInfo.get("name"))) {
				return false;
			}
			break;
		case steuer:
			Vat vatorg = (Vat) orgObj;

			// The rate text is parsed as a whole number, so "19" gives 19.
			if (vatorg.getFactor() != Long.valueOf((String) bankettInfo.get("satz"))) {
				return false;
			}
			break;
		case kasse:
			Site siteorg = (Site) orgObj;

			if (!siteorg.getName().equals((String) bankettInfo.get("name"))) {
				return false;
			}
			break;
		case obergrp:
			MecCodeGroup oberorg = (MecCodeGroup) orgObj;

			if (!oberorg.getName().equals((String) bankettInfo.get("name"))) {
				return false;
			}
			break;
		case artikelgrp:
			MecCode artkgrp = (MecCode) orgObj;

			if (!artkgrp.getName().equals((String) bankettInfo.get("name"))) {
				return false;
			}

			// A stored MEC code without a group passes this check.
			if (artkgrp.getGroup() != null) {
				if (artkgrp.getGroup().getNumber() != Integer.valueOf((String) bankettInfo.get("oberGruppe"))) {
					return false;

				}

			}

			Integer[] vatsArt = new Integer[2];
			vatsArt[0] = Integer.valueOf((String) bankettInfo.get("imHaus"));
			vatsArt[1] = Integer.valueOf((String) bankettInfo.get("ausserHaus"));
			// Stored here as well, so articles get the feed's VAT numbers even when the MEC code
			// is unchanged and not resent.
			vatHelp.put(Integer.valueOf((String) bankettInfo.get("number")), vatsArt);

			
			break;
		case karte:
			SalesArticle saorg = (SalesArticle) orgObj;

			if (!saorg.getName().equals((String) bankettInfo.get("name"))) {
				return false;
			}
			if (!saorg.getName1().equals((String) bankettInfo.get("langtext"))) {
				return false;
			}
			if (!saorg.getDisplayName().equals((String) bankettInfo.get("kasseName"))) {
				return false;
			}
			if (saorg.getMainMecCode().getNumber() != Integer.valueOf((String) bankettInfo.get("meccode"))) {
				return false;
			}

			Site s0 = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
					.readByNumber(appctx, (Integer.valueOf((String) bankettInfo.get("verkaufsstelle"))));
			MenuCard mc0;
			// Event articles are compared on the event's menu card, and a missing card makes the
			// article count as changed; other articles use menu card 0.
			if (bankettInfo.get("vaNr") != null) {
				mc0 = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao"))
						.readByNumber(appctx, Integer.valueOf((String) bankettInfo.get("vaNr")));
				if (mc0 == null) {
					return false;
				}
			} else {
				mc0 = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao"))
						.readByNumber(appctx, 0);
			}

			if (s0 == null) {
				return false;
			}

			SalesArticlePrice sp = saorg.getPrice(mc0, s0);

			if (sp == null) {
				return false;
			}

			if (sp.getSite().getNumber() != Integer.valueOf((String) bankettInfo.get("verkaufsstelle"))) {
				return false;
			}

			// A price without a first bon printer counts as changed.
			if (sp.getBon1() != null) {
				if (sp.getBon1().getNumber() != Integer.valueOf((String) bankettInfo.get("drucker"))) {
					return false;
				}
			} else {
				return false;
			}

			// The feed price is converted by change, so "4,50" gives 4.5, and the two doubles are
			// compared exactly.
			if (sp.getPrice1() != change(bankettInfo.get("price"))) {
				return false;
			}



			// A free price counts as set for "Wahr" in any letter case or for "true"; "Falsch"
			// gives false.
			if (sp.isOpenPrice() != ("Wahr".equalsIgnoreCase((String) bankettInfo.get("freePrice"))
					|| Boolean.valueOf((String) bankettInfo.get("freePrice")))) {
				return false;
			}

			break;
		case veran:
			MenuCard morg = (MenuCard) orgObj;

			if (!morg.getName().equals((String) bankettInfo.get("Anlass"))) {
				return false;
			}

			// The event counts as unchanged only while its site is among the card's assigned
			// sites.
			Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
					.readByNumber(appctx, ((Integer) bankettInfo.get("verkaufsstelle")));
			if (!morg.getAssignedSites().contains(s)) {
				return false;
			}

			break;

		default:
			break;

		}

		return true;
	}

	/** kleinste Artikel und Servers gleich */
	private boolean equalsLowestArticle(ApplicationContext appctx, DomainObject orgObj, DomainObject lowestObj,
			Art item) {

		// Ignores the template and the kind: an existing object counts as matching only while it
		// is active.
		return orgObj.isActive();
	}

	/** 1: nicht vorhanden, 2: Nummer vorhanden, 0: Name mit anderer Nummer vorhanden */
	private int check(DomainObject first, DomainObject second) {
		if (first == null && second == null) {
			return 1;
		}
		// Example: number lookup and name lookup both finding number 310 gives 2; a name lookup
		// finding 320 instead gives 0; an empty number lookup with a found name also gives 0.
		if (first != null && second == null || (first != null && first.getNumber() == second.getNumber())) {
			return 2;
		}
		return 0;
	}

	/**
	 * Picks the template for new rows. For sites and menu cards it is the entry numbered 0; for
	 * the other kinds it is the active entry with the smallest id, or null when none is active.
	 * meccodenumber is not read.
	 */
	private DomainObject getLowestItem(Art item, ApplicationContext appctx, Integer meccodenumber) {

		// Get ganze Table in dem wir nach den nr (Der Niedrigsten suchen)
		DomainObject[] drr = null;
		DomainObject dor = null;

		switch (item) {
		case druck:
			drr = VirtualDocumentDao.getInstance().readAll(appctx, null);
			break;

		case steuer:
			drr = VatDao.getInstance().readAll(appctx, null);
			break;

		case kasse:

			return ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
					.readByNumber(appctx, 0);

		case obergrp:
			drr = MecCodeGroupDao.getInstance().readAll(appctx, null);
			break;

		case artikelgrp:
			drr = MecCodeDao.getInstance().readAll(appctx, null);
			break;

		case karte:
			drr = SalesArticleDao.getInstance().readAll(appctx, null);
			break;

		case veran:
			return ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao"))
					.readByNumber(appctx, 0);

		default:
			break;
		}

		for (DomainObject d : drr) {
			// The lowest id decides, not the lowest number; for example, active ids 5 and 3 give
			// the object with id 3.
			if (d.isActive() && (dor == null || d.getId() < dor.getId())) {
				dor = d;
			}
		}
		return dor;

	}

	/** Artikel für die Hibernate repli erstellen */
	private void createItemForReplication(ApplicationContext appctx, Map<String, Object> bankettInfo, Object lowestObj,
			Object orgObj, Art whichItem, List<List<Object>> itemsGroup, Map<String, List<List<Object>>> objects) {

		// Builds one positional row per record, appends it to itemsGroup, and registers the group
		// in objects under the kind's key. The rows carry no field names, so the order of the add
		// calls is the layout. Values the feed lacks come from the stored object when one is
		// given, otherwise from the template.
		List<Object> item = new ArrayList<>();

		switch (whichItem) {
		case druck:
			VirtualDocument lowvi = (VirtualDocument) lowestObj;
			VirtualDocument orgvi = (VirtualDocument) orgObj;

			// Putting the same list on every call keeps the key pointing at this one group.
			objects.put("virtualdocuments", itemsGroup);

			item.add(bankettInfo.get("number"));
			item.add(null);
			item.add(bankettInfo.get("name"));
			item.add("Y");

			if (orgvi != null) {
				item.add(orgvi.getDescription());
			} else {
				item.add(null);
			}

			if (orgvi != null) {
				item.add(orgvi.getImage());
			} else {
				item.add(lowvi.getImage());
			}

			if (orgvi != null) {
				item.add(orgvi.getDocumentType());
			} else {
				item.add(lowvi.getDocumentType());
			}

			if (orgvi != null) {
				item.add(orgvi.getMappingLocation());
			} else {
				item.add(lowvi.getMappingLocation());
			}

			itemsGroup.add(item);

			break;

		case steuer:
			Vat lowv = (Vat) lowestObj;
			Vat orgv = (Vat) orgObj;

			objects.put("vats", itemsGroup);

			item.add(bankettInfo.get("number"));
			item.add(null);
			if (orgv != null) {
				item.add(orgv.getName());
			} else {
				// A new VAT is named after its rate, so "19" gives "19 %".
				item.add("" + (bankettInfo.get("satz")) + " %");
			}

			item.add("Y");

			if (orgv != null) {
				item.add(orgv.getDescription());
			} else {
				item.add(null);
			}

			if (orgv != null) {
				item.add(orgv.getImage());
			} else {
				item.add(lowv.getImage());
			}

			item.add(bankettInfo.get("satz"));

			if (orgv != null) {
				item.add(orgv.getLabel());
			} else {
				if (lowv.getLabel() == null) {
					// The label falls back to "a" when the template has none.
					item.add("a");
				} else {
					item.add(lowv.getLabel());
				}
			}

			if (orgv != null) {
				item.add(orgv.getDescription1());
			} else {
				item.add(lowv.getDescription1());
			}

			if (orgv != null) {
				item.add(orgv.getDescription2());
			} else {
				item.add(lowv.getDescription2());
			}

			if (orgv != null) {
				item.add(orgv.getDescription3());
			} else {
				item.add(lowv.getDescription3());
			}

			if (orgv != null) {
				item.add(orgv.getDescription4());
			} else {
				item.add(lowv.getDescription4());
			}

			if (orgv != null) {
				item.add(orgv.getDescription5());
			} else {
				item.add(lowv.getDescription5());
			}

			itemsGroup.add(item);

			break;

		case kasse:
			Site lowver = (Site) lowestObj;
			Site orgver = (Site) orgObj;

			objects.put("sites", itemsGroup);

			item.add(bankettInfo.get("number"));
			item.add(null);
			item.add(bankettInfo.get("name"));
			item.add("Y");
			if (orgver != null) {
				item.add(orgver.getDescription());
			} else {
				item.add(null);
			}

			if (orgver != null) {
				item.add(orgver.getImage());
			} else {
				item.add(lowver.getImage());
			}

			if (orgver != null) {
				item.add(orgver.getVatLevel());
			} else {
				item.add(lowver.getVatLevel());
			}

			if (orgver != null) {
				item.add(orgver.isManualPrinting());
			} else {
				item.add(lowver.isManualPrinting());
			}

			if (orgver != null) {
				item.add(orgver.getPriceLevel().getNumber());
			} else {
				item.add(lowver.getPriceLevel().getNumber());
			}

			item.add("");

			itemsGroup.add(item);

			break;

		case obergrp:
			MecCodeGroup lowm = (MecCodeGroup) lowestObj;
			MecCodeGroup orgm = (MecCodeGroup) orgObj;

			// Stored under "mecgroups", not under the table name meccodegroups that run uses for
			// the flags.
			objects.put("mecgroups", itemsGroup);

			item.add(bankettInfo.get("number"));
			item.add(null);
			item.add(bankettInfo.get("name"));
			item.add("Y");
			if (orgm != null) {
				item.add(orgm.getDescription());
			} else {
				item.add(null);
			}
			if (orgm != null) {
				item.add(orgm.getImage());
			} else {
				item.add(lowm.getImage());
			}
			if (orgm != null) {
				// A missing colour is sent as NOTSET.
				item.add((orgm.getColour() == null) ? "NOTSET" : orgm.getColour());
			} else {
				item.add((lowm.getColour() == null) ? "NOTSET" : lowm.getColour());
			}

			itemsGroup.add(item);

			break;

		case artikelgrp:
			MecCode lowmC = (MecCode) lowestObj;
			MecCode orgmC = (MecCode) orgObj;

			objects.put("meccodes", itemsGroup);

			item.add(bankettInfo.get("number"));
			item.add(null);
			item.add(bankettInfo.get("name"));
			item.add("Y");

			if (orgmC != null) {
				item.add(orgmC.getDescription());
			} else {
				item.add(null);
			}

			if (orgmC != null) {
				item.add(orgmC.getImage());
			} else {
				item.add(lowmC.getImage());
			}

			item.add("Y");

			item.add(bankettInfo.get("oberGruppe"));

			if (orgmC != null) {
				item.add((orgmC.getColour() == null) ? "NOTSET" : orgmC.getColour());
			} else {
				item.add((lowmC.getColour() == null) ? "NOTSET" : lowmC.getColour());
			}

			// The VAT pair is stored for new and changed MEC codes here; equalsBankett stores it
			// for unchanged ones.
			Integer[] vatsArt = new Integer[2];
			vatsArt[0] = Integer.valueOf((String) bankettInfo.get("imHaus"));
			vatsArt[1] = Integer.valueOf((String) bankettInfo.get("ausserHaus"));
			vatHelp.put(Integer.valueOf((String) bankettInfo.get("number")), vatsArt);

			itemsGroup.add(item);

			break;

		case karte:
			// Article rows are built in repliArticle, which also adds them to itemsGroup.
			repliArticle(appctx, bankettInfo, lowestObj, orgObj, item, itemsGroup, objects);
			break;

		case veran:
			MenuCard lowVa = (MenuCard) lowestObj;
			MenuCard orgVa = (MenuCard) orgObj;

			objects.put("menucards", itemsGroup);

			item.add(bankettInfo.get("number"));
			item.add(null);
			item.add(bankettInfo.get("name"));
			item.add("Y");

			if (orgVa != null) {
				item.add(orgVa.getDescription());
			} else {
				item.add(null);
			}

			if (orgVa != null) {
				item.add(orgVa.getImage());
			} else {
				item.add(lowVa.getImage());
			}

			// The site list holds only the event's single site, as text with zusatz appended.
			List<String> sites = new ArrayList<>();
			sites.add((String) bankettInfo.get("verkaufsstelle"));
			item.add(sites);
			item.add("Y");

			itemsGroup.add(item);

			break;

		default:

			// Reached only for Art.deb from generateDebitor; the row ends with the same source
			// system literal and event number that generateDebitor's lookup filters on.
			objects.put("debitors", itemsGroup);

			item.add(bankettInfo.get("number"));
			item.add(null);
			item.add(bankettInfo.get("name"));
			item.add("Y");
			item.add(null);
			item.add(null);
			item.add(bankettInfo.get("name"));
			item.add("Bankett");
			item.add("Bankett");
			item.add(null);
			item.add(null);
			item.add("Bankett");
			item.add("Bankett");
			item.add(null);
			item.add("Bankett");
			item.add(null);
			item.add(null);
			item.add(null);
			item.add(null);
			item.add(null);
			item.add(null);
			item.add("BANKETT");
			item.add(bankettInfo.get("eventNumber"));

			itemsGroup.add(item);

			break;
		}

	}

	/** Artikel generieren */
	private void repliArticle(ApplicationContext appctx, Map<String, Object> bankettInfo, Object lowestObj,
			Object orgObj, List<Object> item, List<List<Object>> itemsGroup,
			Map<String, List<List<Object>>> objects) {
		// Builds the article row and one price row. The menu card is the event's card for event
		// articles, otherwise card 0; a missing event card ends the call with an error and without
		// a row. Text fields come from the feed and other article fields from the stored article
		// or the template. Price details come from the stored article's price for that card and
		// site when one exists, otherwise from the template's.
		MenuCard mc0;
		if (bankettInfo.get("vaNr") != null) {
			mc0 = ((MenuCardDao) MenuCardDao.getInstance())
					.readNumberfromHibernate(appctx, Integer.valueOf((String) bankettInfo.get("vaNr")));
			if(mc0 == null) {
				AmadeusEasyLogger.getInstance().error("Bankettprofi",
						(String)bankettInfo.get("vaNr") + " Veranstaltung(Angebot) für diesen VA-Artikel "
								+ (String) bankettInfo.get("number") + " nicht vorhanden." + Art.vkarte.value,
						null);
				return;
			}
		} else {
			mc0 = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao"))
					.readByNumber(appctx, 0);
		}
		objects.put("articles", itemsGroup);

		SalesArticle lowestArticle = (SalesArticle) lowestObj;
		SalesArticle orgArticle = (SalesArticle) orgObj;

		// The number is sent as text here, unlike the other kinds.
		item.add(String.valueOf(bankettInfo.get("number")));
		item.add(null);
		item.add(bankettInfo.get("name"));
		item.add("Y");
		if (orgArticle != null) {
			item.add(orgArticle.getDescription());
		} else {
			item.add(lowestArticle.getDescription());
		}

		if (orgArticle != null) {
			item.add(orgArticle.getImage());
		} else {
			item.add(lowestArticle.getImage());
		}

		if (orgArticle != null) {
			item.add(orgArticle.getType().toString());
		} else {
			item.add(lowestArticle.getType().toString());
		}

		item.add(String.valueOf(bankettInfo.get("langtext")));

		if (orgArticle != null) {
			item.add(orgArticle.getName2());
		} else {
			item.add(null);
		}

		if (orgArticle != null) {
			item.add(orgArticle.getName3());
		} else {
			item.add(null);
		}

		if (orgArticle != null) {
			item.add(orgArticle.getName4());
		} else {
			item.add(null);
		}

		if (orgArticle != null) {
			item.add(orgArticle.getName5());
		} else {
			item.add(null);
		}

		if (orgArticle != null) {
			item.add(orgArticle.getDescription1());
		} else {
			item.add(null);
		}

		if (orgArticle != null) {
			item.add(orgArticle.getDescription2());
		} else {
			item.add(null);
		}

		if (orgArticle != null) {
			item.add(orgArticle.getDescription3());
		} else {
			item.add(null);
		}

		if (orgArticle != null) {
			item.add(orgArticle.getDescription4());
		} else {
			item.add(null);
		}

		if (orgArticle != null) {
			item.add(orgArticle.getDescription5());
		} else {
			item.add(null);
		}

		String ret= String.valueOf(bankettInfo.get("kasseName"));

		// A missing Kasse_Name arrives as null, and String.valueOf turns it into "null", so the
		// long text is used instead.
		if(ret.equals("null")) {
			ret= String.valueOf(bankettInfo.get("langtext"));
		}
		item.add(ret);

		if (orgArticle != null) {
			item.add(orgArticle.getInstructions());
		} else {
			item.add(null);
		}

		if (orgArticle != null) {
			item.add(orgArticle.isMinusPrice());
		} else {
			item.add(lowestArticle.isMinusPrice());
		}

		if (orgArticle != null) {
			item.add(orgArticle.isLocked());
		} else {
			item.add(lowestArticle.isLocked());
		}

		if (orgArticle != null) {
			item.add(orgArticle.isSplitAllowed());
		} else {
			item.add(lowestArticle.isSplitAllowed());
		}

		if (orgArticle != null) {
			item.add(orgArticle.isNegativeTender());
		} else {
			item.add(lowestArticle.isNegativeTender());
		}

		if (orgArticle != null) {
			item.add((orgArticle.getColour() == null) ? "NOTSET" : orgArticle.getColour());
		} else {
			item.add((lowestArticle.getColour() == null) ? "NOTSET" : lowestArticle.getColour());
		}

		item.add(orgArticle != null ? orgArticle.getNumber1() : null); // alternative numbers
		item.add(orgArticle != null ? orgArticle.getNumber2() : null);

		if (orgArticle != null) {
			item.add((orgArticle.isQuantityControlActive()) ? "Y" : "N");
		} else {
			item.add((lowestArticle.isQuantityControlActive()) ? "Y" : "N");
		}

		if (orgArticle != null) {
			item.add(orgArticle.getCurrentQuantity());
		} else {
			item.add(lowestArticle.getCurrentQuantity());
		}

		if (orgArticle != null) {
			item.add(orgArticle.getNotificationQuantity());
		} else {
			item.add(lowestArticle.getNotificationQuantity());
		}

		if (orgArticle != null) {
			item.add(orgArticle.isStandardQuantityActive() ? "Y" : "N");
		} else {
			item.add(lowestArticle.isStandardQuantityActive() ? "Y" : "N");
		}

		if (orgArticle != null) {
			item.add(orgArticle.getStandardQuantity());
		} else {
			item.add(lowestArticle.getStandardQuantity());
		}

		item.add((String) bankettInfo.get("meccode"));

		// These four references come from the template even when a stored article exists.
		item.add(
				(nullChecker(lowestArticle.getDetailCategory()) == true) ? null : lowestArticle.getDetailCategory().getNumber());

		item.add((nullChecker(lowestArticle.getFinanceType()) == true) ? null : lowestArticle.getFinanceType().getNumber());

		item.add((nullChecker(lowestArticle.getSortOrder()) == true) ? null : lowestArticle.getSortOrder().getNumber());

		item.add((nullChecker(lowestArticle.getPriceLevel()) == true) ? null : lowestArticle.getPriceLevel().getNumber());

		List<Integer> lookupmeccodes = new ArrayList<>();

		lookupmeccodes.add(Integer.valueOf((String) bankettInfo.get("meccode")));

		item.add(lookupmeccodes);

		List<List<Object>> priceObjs = new ArrayList<>();
		item.add(priceObjs);

		// A bad or missing site number is caught and printed, and the site numbered 0 is used
		// instead.
		Site s0 = null;
		try {
			s0 =  (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
				.readByNumber(appctx, (Integer.valueOf((String) bankettInfo.get("verkaufsstelle"))));
		}catch(Exception e) {
			e.printStackTrace();
		}



		if (s0 == null) {
			s0 = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
					.readByNumber(appctx, 0);
		}

		// Uses the template's price for this card and site, else its price for card 0 and site 0;
		// when neither exists, the row gets an empty price list.
		SalesArticlePrice p = lowestArticle.getPrice(mc0, s0);

		if(p == null) {
			p = lowestArticle.getPrice(0, 0);
		}

		if (p != null) {

			List<Object> obj = new ArrayList<>();
			priceObjs.add(obj);
			// The leading price fields are the site number, the card number, Y, null and the feed
			// price; for example "4,50" is sent as "4.5".
			obj.add(String.valueOf(s0.getNumber()));
			obj.add(String.valueOf(mc0.getNumber()));
			obj.add("Y");
			obj.add(null);
			obj.add(String.valueOf(change(bankettInfo.get("price"))));

			// The stored article's own price for this card and site takes precedence over the
			// template's price.
			if(orgArticle != null && orgArticle.getPrice(mc0, s0) != null) {
				SalesArticlePrice pOrg = orgArticle.getPrice(mc0, s0);

			obj.add(String.valueOf(pOrg.getPrice2()));
			obj.add(String.valueOf(pOrg.getPrice3()));
			obj.add(String.valueOf(pOrg.getPrice4()));
			obj.add(String.valueOf(pOrg.getPrice5()));
			obj.add(String.valueOf(pOrg.getPrice6()));
			obj.add(String.valueOf(pOrg.getPrice7()));
			obj.add(String.valueOf(pOrg.getPrice8()));
			obj.add(String.valueOf(pOrg.getPrice9()));
			obj.add(String.valueOf(pOrg.getPrice10()));
			obj.add(String.valueOf(pOrg.getPrice11()));
			obj.add(String.valueOf(pOrg.getPrice12()));
			obj.add(String.valueOf(pOrg.getPrice13()));
			obj.add(String.valueOf(pOrg.getPrice14()));
			obj.add(String.valueOf(pOrg.getPrice15()));
			obj.add(String.valueOf(pOrg.getPrice16()));
			obj.add(String.valueOf(pOrg.getPrice17()));
			obj.add(String.valueOf(pOrg.getPrice18()));
			obj.add(String.valueOf(pOrg.getPrice19()));
			obj.add(String.valueOf(pOrg.getPrice20()));
			obj.add(String.valueOf(change(pOrg.getPricePerUnit())));
			obj.add(String.valueOf(change(pOrg.getFixedPrice())));
			obj.add(pOrg.getPriceMapping1());
			obj.add(pOrg.getPriceMapping2());
			obj.add(pOrg.getPriceMapping3());
			obj.add(pOrg.getPriceMapping4());
			obj.add(pOrg.getPriceMapping5());
			obj.add(pOrg.getPriceMapping6());
			obj.add(pOrg.getPriceMapping7());

			obj.add(pOrg.getPriceMapping8());
			obj.add(pOrg.getPriceMapping9());
			obj.add(pOrg.getPriceMapping10());
			obj.add(pOrg.getPriceMapping11());
			obj.add(pOrg.getPriceMapping12());
			obj.add(pOrg.getPriceMapping13());
			obj.add(pOrg.getPriceMapping14());
			obj.add(pOrg.getPriceMapping15());
			obj.add(pOrg.getPriceMapping16());
			obj.add(pOrg.getPriceMapping17());
			obj.add(pOrg.getPriceMapping18());
			obj.add(pOrg.getPriceMapping19());
			obj.add(pOrg.getPriceMapping20());

			if(bankettInfo.get("freePrice") != null) {
				// When present, the feed's free price flag decides "Y"/"N". For example, "Falsch"
				// gives "N".
				obj.add(("Wahr".equalsIgnoreCase((String) bankettInfo.get("freePrice"))
						|| Boolean.valueOf((String) bankettInfo.get("freePrice"))) ? "Y" : "N");
			}else {
				obj.add((pOrg.isOpenPrice()) ? "Y" : "N");
			}
			obj.add((pOrg.isProvisionFree()) ? "Y" : "N");
			obj.add((pOrg.isWeightingArticle()) ? "Y" : "N");
			obj.add((pOrg.isWithFax()) ? "Y" : "N");
			obj.add((pOrg.showTenders()) ? "Y" : "N");
			obj.add((pOrg.isCancellationReasonMandatory()) ? "Y" : "N");
			obj.add((pOrg.isManualPrinting()) ? "Y" : "N");
			obj.add(String.valueOf(pOrg.getPreparationTime()));
			obj.add(String.valueOf(pOrg.getBonDelay()));
			obj.add(String.valueOf(pOrg.getControllingTime()));
			obj.add((pOrg.isRabattable()) ? "Y" : "N");


			// The DD mode comes from the stored article.
			SalesArticleDDMode pdd = orgArticle.getDDMode(mc0, s0);

			if (pdd != null) {
				obj.add(pdd.getDDMode().toString().toUpperCase());

				obj.add(String.valueOf(pdd.getDD().getNumber()));

				if (pdd.getTapster() != null) {
					obj.add(String.valueOf(pdd.getTapster().getNumber()));
				} else {
					obj.add(null);
				}
			} else {
				obj.add("NONE");
				obj.add(null);
				obj.add(null);
			}


			// VAT numbers from the MEC code feed take precedence over the price's own; for
			// example, vatHelp holding [710, 1910] for MEC code 310 sends 710 and 1910.
			Integer[] vs = vatHelp.get(Integer.valueOf((String) bankettInfo.get("meccode")));
			if (vs != null && vs.length > 0) {
				obj.add(vs[0]);
			} else {
				obj.add((nullChecker(p.getVat1())) ? null : p.getVat1().getNumber());
			}
			if (vs != null && vs.length > 1) {
				obj.add(vs[1]);
			} else {
				obj.add((nullChecker(p.getVat2())) ? null : p.getVat2().getNumber());
			}

			obj.add((nullChecker(pOrg.getStockArticle())) ? null : Integer.valueOf(pOrg.getStockArticle().getNumber()));

			// The printer number from the feed replaces the first bon printer.
			obj.add(Integer.valueOf((String) bankettInfo.get("drucker")));
			obj.add((nullChecker(pOrg.getVBon1())) ? null : Integer.valueOf(pOrg.getVBon1().getNumber()));
			obj.add((nullChecker(pOrg.getBon2())) ? null : Integer.valueOf(pOrg.getBon2().getNumber()));
			obj.add((nullChecker(pOrg.getVBon2())) ? null : Integer.valueOf(pOrg.getVBon2().getNumber()));
			obj.add((nullChecker(pOrg.getBon3())) ? null : Integer.valueOf(pOrg.getBon3().getNumber()));
			obj.add((nullChecker(pOrg.getVBon3())) ? null : Integer.valueOf(pOrg.getVBon3().getNumber()));
			obj.add((nullChecker(pOrg.getBon4())) ? null : Integer.valueOf(pOrg.getBon4().getNumber()));
			obj.add((nullChecker(pOrg.getVBon4())) ? null : Integer.valueOf(pOrg.getVBon4().getNumber()));
			obj.add((nullChecker(pOrg.getBon5())) ? null : Integer.valueOf(pOrg.getBon5().getNumber()));
			obj.add((nullChecker(pOrg.getVBon5())) ? null : Integer.valueOf(pOrg.getVBon5().getNumber()));
			obj.add((nullChecker(pOrg.getCourseBon())) ? null : Integer.valueOf(pOrg.getCourseBon().getNumber()));
			obj.add((nullChecker(pOrg.getVCourseBon())) ? null : Integer.valueOf(pOrg.getVCourseBon().getNumber()));

			// The list is added before it is filled; the row holds the same object, so it sees the
			// filled content.
			List<String> tags = new ArrayList<>();
			Collection<Tag> allTags = pOrg.getTags();

			obj.add(tags);

			if (allTags != null) {
				for (Tag tag : allTags) {

					tags.add(String.valueOf(tag.getNumber()));
				}
			}

			List<String> tenders = new ArrayList<>();
			Collection<SalesArticle> allTenders = pOrg.getTenderArticles();
			obj.add(tenders);

			if (allTenders != null) {
				for (SalesArticle tender : allTenders) {

					tenders.add(String.valueOf(tender.getNumber()));
				}
			}

			List<String> chains = new ArrayList<>();
			Collection<SalesArticle> allChains = pOrg.getChainArticles();
			obj.add(chains);

			if (allChains != null) {
				for (SalesArticle chain : allChains) {
					chains.add(String.valueOf(chain.getNumber()));
				}
			}

			List<String> tendermecs = new ArrayList<>();
			Collection<MecCode> allTenderMecs = pOrg.getTenderMecCodes();
			obj.add(tendermecs);

			if (allTenderMecs != null) {
				for (MecCode tendermec : allTenderMecs) {
					tendermecs.add(String.valueOf(tendermec.getNumber()));
				}
			}

			List<String> tenderexclusives = new ArrayList<>();
			Collection<SalesArticle> allTenderexclusives = pOrg.getTenderExclusiveArticles();
			obj.add(tenderexclusives);

			if (allTenderexclusives != null) {
				for (SalesArticle tenderExclusive : allTenderexclusives) {
					tenderexclusives.add(String.valueOf(tenderExclusive.getNumber()));
				}
			}
		}else {
			obj.add(String.valueOf(p.getPrice2()));
			obj.add(String.valueOf(p.getPrice3()));
			obj.add(String.valueOf(p.getPrice4()));
			obj.add(String.valueOf(p.getPrice5()));
			obj.add(String.valueOf(p.getPrice6()));
			obj.add(String.valueOf(p.getPrice7()));
			obj.add(String.valueOf(p.getPrice8()));
			obj.add(String.valueOf(p.getPrice9()));
			obj.add(String.valueOf(p.getPrice10()));
			obj.add(String.valueOf(p.getPrice11()));
			obj.add(String.valueOf(p.getPrice12()));
			obj.add(String.valueOf(p.getPrice13()));
			obj.add(String.valueOf(p.getPrice14()));
			obj.add(String.valueOf(p.getPrice15()));
			obj.add(String.valueOf(p.getPrice16()));
			obj.add(String.valueOf(p.getPrice17()));
			obj.add(String.valueOf(p.getPrice18()));
			obj.add(String.valueOf(p.getPrice19()));
			obj.add(String.valueOf(p.getPrice20()));
			obj.add(String.valueOf(change(p.getPricePerUnit())));
			obj.add(String.valueOf(change(p.getFixedPrice())));
			obj.add(p.getPriceMapping1());
			obj.add(p.getPriceMapping2());
			obj.add(p.getPriceMapping3());
			obj.add(p.getPriceMapping4());
			obj.add(p.getPriceMapping5());
			obj.add(p.getPriceMapping6());
			obj.add(p.getPriceMapping7());

			obj.add(p.getPriceMapping8());
			obj.add(p.getPriceMapping9());
			obj.add(p.getPriceMapping10());
			obj.add(p.getPriceMapping11());
			obj.add(p.getPriceMapping12());
			obj.add(p.getPriceMapping13());
			obj.add(p.getPriceMapping14());
			obj.add(p.getPriceMapping15());
			obj.add(p.getPriceMapping16());
			obj.add(p.getPriceMapping17());
			obj.add(p.getPriceMapping18());
			obj.add(p.getPriceMapping19());
			obj.add(p.getPriceMapping20());

			if(bankettInfo.get("freePrice") != null) {
				obj.add(("Wahr".equalsIgnoreCase((String) bankettInfo.get("freePrice"))
						|| Boolean.valueOf((String) bankettInfo.get("freePrice"))) ? "Y" : "N");
			}else {
				obj.add((p.isOpenPrice()) ? "Y" : "N");
			}
			obj.add((p.isProvisionFree()) ? "Y" : "N");
			obj.add((p.isWeightingArticle()) ? "Y" : "N");
			obj.add((p.isWithFax()) ? "Y" : "N");
			obj.add((p.showTenders()) ? "Y" : "N");
			obj.add((p.isCancellationReasonMandatory()) ? "Y" : "N");
			obj.add((p.isManualPrinting()) ? "Y" : "N");
			obj.add(String.valueOf(p.getPreparationTime()));
			obj.add(String.valueOf(p.getBonDelay()));
			obj.add(String.valueOf(p.getControllingTime()));
			obj.add((p.isRabattable()) ? "Y" : "N");


			// In this branch a DD mode without a DD is sent with DD number "0".
			SalesArticleDDMode dd = lowestArticle.getDDMode(mc0, s0);

			if (dd != null) {
				obj.add(dd.getDDMode().toString().toUpperCase());

				if(dd.getDD() != null) {
				obj.add(String.valueOf(dd.getDD().getNumber()));
				}else {
					obj.add(String.valueOf(0));
				}
				if (dd.getTapster() != null) {
					obj.add(String.valueOf(dd.getTapster().getNumber()));
				} else {
					obj.add(null);
				}
			} else {
				obj.add("NONE");
				obj.add(null);
				obj.add(null);
			}


			Integer[] vs = vatHelp.get(Integer.valueOf((String) bankettInfo.get("meccode")));
			if (vs != null && vs.length > 0) {
				obj.add(vs[0]);
			} else {
				obj.add((nullChecker(p.getVat1())) ? null : p.getVat1().getNumber());
			}
			if (vs != null && vs.length > 1) {
				obj.add(vs[1]);
			} else {
				obj.add((nullChecker(p.getVat2())) ? null : p.getVat2().getNumber());
			}

			obj.add((nullChecker(p.getStockArticle())) ? null : Integer.valueOf(p.getStockArticle().getNumber()));

			obj.add(Integer.valueOf((String) bankettInfo.get("drucker")));
			obj.add((nullChecker(p.getVBon1())) ? null : Integer.valueOf(p.getVBon1().getNumber()));
			obj.add((nullChecker(p.getBon2())) ? null : Integer.valueOf(p.getBon2().getNumber()));
			obj.add((nullChecker(p.getVBon2())) ? null : Integer.valueOf(p.getVBon2().getNumber()));
			obj.add((nullChecker(p.getBon3())) ? null : Integer.valueOf(p.getBon3().getNumber()));
			obj.add((nullChecker(p.getVBon3())) ? null : Integer.valueOf(p.getVBon3().getNumber()));
			obj.add((nullChecker(p.getBon4())) ? null : Integer.valueOf(p.getBon4().getNumber()));
			obj.add((nullChecker(p.getVBon4())) ? null : Integer.valueOf(p.getVBon4().getNumber()));
			obj.add((nullChecker(p.getBon5())) ? null : Integer.valueOf(p.getBon5().getNumber()));
			obj.add((nullChecker(p.getVBon5())) ? null : Integer.valueOf(p.getVBon5().getNumber()));
			obj.add((nullChecker(p.getCourseBon())) ? null : Integer.valueOf(p.getCourseBon().getNumber()));
			obj.add((nullChecker(p.getVCourseBon())) ? null : Integer.valueOf(p.getVCourseBon().getNumber()));

			List<String> tags = new ArrayList<>();
			Collection<Tag> allTags = p.getTags();

			obj.add(tags);

			if (allTags != null) {
				for (Tag tag : allTags) {

					tags.add(String.valueOf(tag.getNumber()));
				}
			}

			List<String> tenders = new ArrayList<>();
			Collection<SalesArticle> allTenders = p.getTenderArticles();
			obj.add(tenders);

			if (allTenders != null) {
				for (SalesArticle tender : allTenders) {

					tenders.add(String.valueOf(tender.getNumber()));
				}
			}

			List<String> chains = new ArrayList<>();
			Collection<SalesArticle> allChains = p.getChainArticles();
			obj.add(chains);

			if (allChains != null) {
				for (SalesArticle chain : allChains) {
					chains.add(String.valueOf(chain.getNumber()));
				}
			}

			List<String> tendermecs = new ArrayList<>();
			Collection<MecCode> allTenderMecs = p.getTenderMecCodes();
			obj.add(tendermecs);

			if (allTenderMecs != null) {
				for (MecCode tendermec : allTenderMecs) {
					tendermecs.add(String.valueOf(tendermec.getNumber()));
				}
			}

			List<String> tenderexclusives = new ArrayList<>();
			Collection<SalesArticle> allTenderexclusives = p.getTenderExclusiveArticles();
			obj.add(tenderexclusives);

			if (allTenderexclusives != null) {
				for (SalesArticle tenderExclusive : allTenderexclusives) {
					tenderexclusives.add(String.valueOf(tenderExclusive.getNumber()));
				}
			}
		}
		}
		// Added even when no price row was built.
		itemsGroup.add(item);

	}

	private boolean nullChecker(Object o) {
		if (o == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turns a price into a double after replacing a comma with a point: "4,50" gives 4.5, and a
	 * Double 4.5 stays 4.5. A null becomes "null", for which Double.valueOf throws
	 * NumberFormatException.
	 */
	private double change(Object object) {


		String s= String.valueOf(object);

		s= StringUtils.replaceChars(s, ",", ".");

		return Double.valueOf(s);
	}

	/**
	 * Selects the table and list parameters for the kind and posts them with the device settings;
	 * vkarte and deb send an empty form. Returns getContent's text or null.
	 */
	private String getXML(Art item) {

		Map<String, String> paramsurl = new HashMap<>();

		switch (item) {
		case druck:
			paramsurl.put("Tabelle", "Druckeinstellungen");
			paramsurl.put("Liste", "Amadeus_Drucker");

			break;

		case steuer:
			paramsurl.put("Tabelle", "Steuern");
			paramsurl.put("Liste", "Amadeus_Steuer");

			break;
		case kasse:
			paramsurl.put("Tabelle", "Kassen");
			paramsurl.put("Liste", "Amadeus_Verkaufsstellen");

			break;

		case obergrp:
			paramsurl.put("Tabelle", "Artikelgruppen");
			paramsurl.put("Liste", "Amadeus_Obergruppen");

			break;

		case artikelgrp:
			paramsurl.put("Tabelle", "Artikelgruppen");
			paramsurl.put("Liste", "Amadeus_Artikelgruppen");

			break;

		case karte:
			paramsurl.put("Tabelle", "Karten");
			paramsurl.put("Liste", "Amadeus_Karte");

			break;

		case veran:
			paramsurl.put("Tabelle", "Veranstaltung");
			paramsurl.put("Liste", "Amadeus_Veranstaltung");

			break;
		default:
			break;

		}
		return getContent(myUrl, paramsurl, username, password);
	}


	/**
	 * Cuts the answer into records between the kind's element tags and reads each record's fields
	 * into a map of strings, then appends zusatz to every numeric field. It searches text rather
	 * than parsing XML: the first match of each tag inside a record wins, attributes or whitespace
	 * inside a tag prevent a match, and entities are not decoded. Returns null when xml is null or
	 * holds no record.
	 */
	private ArrayList<Object> transfromXML(Art item, String xml) {
		ArrayList<Object> o = new ArrayList<Object>();

		Art ret = item;

		// MEC code records are cut at the same element name as the MEC code group records.
		if (item.equals(Art.artikelgrp)) {
			ret = Art.obergrp;
		}
//1. Ergebnis bekommen
//2. Intern Loop
//#Innen - Map  <Name, Art> und diese dann in ArrayList<Object> speichern
		String[] strings = StringUtils.substringsBetween(xml, "<" + (ret.getValue()) + ">", "</" + (ret.getValue()) + ">");

		// Event articles are cut at their own element, but from here on ret is karte, so the
		// event-only step below is skipped for them.
		if (item.equals(Art.vkarte)) {
			ret = Art.karte;
		}

		if(strings==null) {
			return null;
		}

		for (String string : strings) {

			// Event records contain article records with their own VA_Nr and Verkaufsstelle;
			// removing the text between the VG-Artikel tags leaves only the event's own fields for
			// the searches below.
			if(ret.equals(Art.veran)) {
				String[] r = StringUtils.substringsBetween(string, "<VG-Artikel>", "</VG-Artikel>");
				if (r != null) {
					for (String string2 : r) {
						string= StringUtils.remove(string, string2);
					}
				}

			}

			Map<String, Object> m = new HashMap<String, Object>();
			switch (item) {

			case druck:
				m.put("number", StringUtils.substringBetween(string, "<Nr>", "</Nr>"));
				m.put("name", StringUtils.substringBetween(string, "<Name>", "</Name>"));
				o.add(m);
				break;
			case steuer:
				m.put("number", StringUtils.substringBetween(string, "<Nr>", "</Nr>"));
				m.put("satz", StringUtils.substringBetween(string, "<Satz>", "</Satz>"));
				o.add(m);
				break;
			case kasse:
				m.put("number", StringUtils.substringBetween(string, "<Nr>", "</Nr>"));
				m.put("name", StringUtils.substringBetween(string, "<Name>", "</Name>"));
				o.add(m);
				break;
			case obergrp:
				m.put("number", StringUtils.substringBetween(string, "<Nr>", "</Nr>"));
				m.put("name", StringUtils.substringBetween(string, "<Name>", "</Name>"));
				m.put("isAuslage", StringUtils.substringBetween(string, "<Ist_Auslange>", "</Ist_Auslage>"));
				o.add(m);
				break;

			case artikelgrp:
				m.put("number", StringUtils.substringBetween(string, "<Nr>", "</Nr>"));
				m.put("name", StringUtils.substringBetween(string, "<Name>", "</Name>"));
				m.put("oberGruppe", StringUtils.substringBetween(string, "<Obergruppe_Nr>", "</Obergruppe_Nr>"));
				m.put("isAuslage", StringUtils.substringBetween(string, "<Ist_Auslange>", "</Ist_Auslage>"));
				m.put("imHaus", StringUtils.substringBetween(string, "<Im_Haus>", "</Im_Haus>"));
				m.put("ausserHaus", StringUtils.substringBetween(string, "<Ausser_Haus>", "</Ausser_Haus>"));
				o.add(m);
				break;
				
			case karte:
			case vkarte:
				// VA_Nr is read only when present, so menu card records without it keep vaNr null
				// and are priced on card 0.
				if(string.contains("VA_Nr")) {
					m.put("vaNr", StringUtils.substringBetween(string, "<VA_Nr>", "</VA_Nr>"));
				}
				m.put("verkaufsstelle", StringUtils.substringBetween(string, "<Verkaufsstelle>", "</Verkaufsstelle>"));
				// Menu card articles carry their number in Art-Nr, event articles in Art_Nr.
				if(item.equals(Art.karte)) {
					m.put("number", StringUtils.substringBetween(string, "<Art-Nr>", "</Art-Nr>"));
				}else {
					m.put("number", StringUtils.substringBetween(string, "<Art_Nr>", "</Art_Nr>"));
				}

				m.put("name", StringUtils.substringBetween(string, "<Name>", "</Name>"));
				m.put("langtext", StringUtils.substringBetween(string, "<Langtext>", "</Langtext>"));
				m.put("kasseName", StringUtils.substringBetween(string, "<Kasse_Name>", "</Kasse_Name>"));
				m.put("drucker", StringUtils.substringBetween(string, "<Bon_Drucker>", "</Bon_Drucker>"));
				m.put("meccode", StringUtils.substringBetween(string, "<Artikelgruppe>", "</Artikelgruppe>"));
				m.put("price", StringUtils.substringBetween(string, "<Preis>", "</Preis>"));
				m.put("freePrice", StringUtils.substringBetween(string, "<Freie_Preiseingabe>", "</Freie_Preiseingabe>"));
				o.add(m);
				break;
			case veran:
				m.put("number", StringUtils.substringBetween(string, "<VA_Nr>", "</VA_Nr>"));
				// The event's name is its VA_Nr as well.
				m.put("name", StringUtils.substringBetween(string, "<VA_Nr>", "</VA_Nr>"));
				m.put("verkaufsstelle", StringUtils.substringBetween(string, "<Verkaufsstelle>", "</Verkaufsstelle>"));
				o.add(m);
				break;
			default:
				break;

			}

			// appends zusatz as text to the number
			if (m.get("vaNr") != null) {
			// String concatenation, not addition: "5" parses to 5 and becomes "510", and leading
			// zeros drop, so "05" also gives "510". A non-numeric value throws
			// NumberFormatException out of run.
			m.put("vaNr", ""+Integer.valueOf((String) m.get("vaNr"))+zusatz);
			}

			if (m.get("drucker") != null) {
			m.put("drucker", ""+Integer.valueOf((String) m.get("drucker"))+zusatz);
			}

			if (m.get("verkaufsstelle") != null) {
			m.put("verkaufsstelle", ""+Integer.valueOf((String) m.get("verkaufsstelle"))+zusatz);
			}

			if (m.get("imHaus") != null) {
			m.put("imHaus", ""+Integer.valueOf((String) m.get("imHaus"))+zusatz);
			}

			if (m.get("ausserHaus") != null) {
			m.put("ausserHaus", ""+Integer.valueOf((String) m.get("ausserHaus"))+zusatz);
			}

			if (m.get("number") != null) {
			m.put("number", ""+Integer.valueOf((String) m.get("number"))+zusatz);
			}

			if (m.get("oberGruppe") != null) {
			m.put("oberGruppe",""+Integer.valueOf((String) m.get("oberGruppe"))+zusatz);
			}

			if (m.get("meccode") != null) {
			m.put("meccode", ""+Integer.valueOf((String) m.get("meccode"))+zusatz);
			}


		}

		return o;

	}

	private void reloadDevice(PeripheralEquipmentDevice device) {
		// Reads comma-separated key=value pairs, matching each key by prefix after trimming, so
		// both "URL=..." and "URLx=..." set myUrl. The value is the second '='-separated token, so
		// a value that contains '=' keeps only the part before it.
		String[] infos = StringUtils.split(device.getParameters(), ",");

		for (String p : infos) {

			if (StringUtils.startsWith(p.trim(), "URL")) {
				String[] v = StringUtils.split(p, "=");
				myUrl = v[1];
			} else if (StringUtils.startsWith(p.trim(), "username")) {
				String[] v = StringUtils.split(p, "=");
				username = v[1];
			} else if (StringUtils.startsWith(p.trim(), "password")) {
				String[] v = StringUtils.split(p, "=");
				password = v[1];
			} else if (StringUtils.startsWith(p.trim(), "timeout")) {
try {
				String[] v = StringUtils.split(p, "=");
				// Minutes to milliseconds: timeout=30 gives 30 * 1000 * 60 = 1,800,000. A missing
				// or non-numeric value falls back to 12 hours.
				timerschedule = (Long.valueOf(v[1])) * 1000 * 60;
}catch(NullPointerException | NumberFormatException | ArrayIndexOutOfBoundsException e ) {
	timerschedule = (long) (1000 * 60 * 60 * 12);
}

			}
		}
		// deviceinUse follows somethingchanged, not the argument; both hold the same device when
		// called from execute or run.
		deviceinUse = somethingchanged;
	}

	private ApplicationContext getApplicationContext() {
		// Opens a new context for orgId; the caller must close it, as run does in finally.
		Properties sessionData = new Properties();
		sessionData.put("org_id", Integer.toString(orgId));
		ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
		return appctx;
	}

	private void closeApplicationContext(ApplicationContext appctx) {
		if (appctx != null) {
			ApplicationController.getInstance().closeApplicationContext(appctx);
		}

	}
	/**
	 * Sets is_active on every row of table param in the organization: 'Y' when isActive is true,
	 * else 'N'. The table name is inserted into the SQL as given.
	 */
	private void setAllInActive(String param,ApplicationContext appctx, boolean isActive) {
		appctx.getPersistencySession().beginTransaction();
		appctx.getPersistencySession().executeJdbcCommand(
				"UPDATE " + param + " SET is_active = '"+(isActive?'Y':'N')+"' WHERE organization_id =" + appctx.getOrganizationId());
		appctx.getPersistencySession().commitTransaction();
	}


	/**
	 * Same as setAllInActive, but for the single row with this number.
	 */
	private void setInActive(String param,int number, ApplicationContext appctx, boolean isActive) {
			appctx.getPersistencySession().beginTransaction();
			appctx.getPersistencySession().executeJdbcCommand(
					"UPDATE " + param + " SET is_active = '"+(isActive?'Y':'N')+"' WHERE number = " + number + " AND organization_id =" + appctx.getOrganizationId());
			appctx.getPersistencySession().commitTransaction();
	}

	/**
	 * Matches source_id against the number as quoted text, with source system BANKETT, so only
	 * debitors created from events are touched.
	 */
	private void setInActiveDebitors(String param,int number, ApplicationContext appctx, boolean isActive) {
		appctx.getPersistencySession().beginTransaction();
		appctx.getPersistencySession().executeJdbcCommand(
				"UPDATE " + param + " SET is_active = '"+(isActive?'Y':'N')+"' WHERE source_id = '" + number + "' AND source_system = 'BANKETT' AND organization_id =" + appctx.getOrganizationId());
		appctx.getPersistencySession().commitTransaction();
	}

	/**
	 * Takes the ids, not the numbers, of the article, site and menu card; run resolves them before
	 * calling.
	 */
	private void setPriceInActive(int nr, int site, int menucard, ApplicationContext appctx, boolean isActive) {
		appctx.getPersistencySession().beginTransaction();
		appctx.getPersistencySession().executeJdbcCommand(
				"UPDATE salesarticleprices SET is_active = '"+(isActive?'Y':'N')+"' WHERE organization_id =" + appctx.getOrganizationId()
									+ " AND article_id = "+ nr + " AND menucard_id = "+ menucard + " AND site_id = " + site);
		appctx.getPersistencySession().commitTransaction();
}

	/**
	 * Returns the number column of table param for the organization; the handle methods then
	 * remove numbers from this list.
	 */
	private ArrayList<Integer> getItems(String param, ApplicationContext appctx) {

		appctx.getPersistencySession().beginTransaction();
		ArrayList<Integer> results = (ArrayList<Integer>) appctx.getPersistencySession()
				.createNativeQuery("Select number From " + param + " WHERE organization_id = " + appctx.getOrganizationId())
				.list();

		appctx.getPersistencySession().commitTransaction();

		return results;
	}

	/**
	 * Adds every non-zero menu card number to menucardNumbers; card 0 stays out because it serves
	 * as the template and the default card.
	 */
	private void getMenuCardNumbers(ApplicationContext appctx) {

		MenuCard[] mc = (MenuCard[]) MenuCardDao.getInstance().readAll(appctx, null);

		for(MenuCard menuCard: mc) {
			if(menuCard.getNumber() != 0) {
				menucardNumbers.add(menuCard.getNumber());
			}

		}



	}
	/**
	 * Renumbers the card orgnumber to newnumber directly in SQL, and flushes the session before
	 * the commit.
	 */
	private void updateMenuCardNumber(ApplicationContext appctx, int newnumber, int orgnumber) {

		appctx.getPersistencySession().beginTransaction();
		String sql = "UPDATE MenuCards SET number= " + newnumber + " WHERE organization_id = " + appctx.getOrganizationId() + " AND number = " + orgnumber;
		appctx.getPersistencySession().createNativeQuery(sql).executeUpdate();
		appctx.getPersistencySession().flush();
		appctx.getPersistencySession().commitTransaction();

	}

	/**
	 * Mutable pair holder; in activeItemsPrice, left holds the site number and right the menu card
	 * number.
	 */
	private class Pair<L, R> {
		private L left;
		private R right;

		private L getL() { return left; }
		private R getR() { return right; }
		private void setL(L left) { this.left = left; }
		private void setR(R right) { this.right = right; }
	}



	/**
	 * Builds a sample event answer with two events, each holding one article. Parsed as veran it
	 * gives event numbers 110 and 210; parsed as vkarte it gives two records of article 210.
	 */
	private String getTest() {
		StringBuilder sb = new StringBuilder();

		sb.append("<Veranstaltung>");
		sb.append("<VA_Nr>1</VA_Nr>");
		sb.append("<Verkaufsstelle>1</Verkaufsstelle>");
		sb.append("<VG-Artikel><Artikel><VA_Nr>1</VA_Nr><Verkaufsstelle>1</Verkaufsstelle><Art_Nr>2</Art_Nr><Name>Geflügelpastete</Name><Langtext>Hausgemachte Geflügelpastete</Langtext><Kasse_Name>Geflügel-#pastete</Kasse_Name><Bon_Drucker>8</Bon_Drucker><Artikelgruppe>3</Artikelgruppe><Preis>4</Preis><Freie_Preiseingabe>Falsch</Freie_Preiseingabe></Artikel></VG-Artikel>");
		sb.append("</Veranstaltung>");

		sb.append("<Veranstaltung>");
		sb.append("<VA_Nr>2</VA_Nr>");
		sb.append("<Verkaufsstelle>1</Verkaufsstelle>");

		sb.append("<VG-Artikel><Artikel><VA_Nr>2</VA_Nr><Verkaufsstelle>1</Verkaufsstelle><Art_Nr>2</Art_Nr><Name>Geflügelpastete</Name><Langtext>Hausgemachte Geflügelpastete</Langtext><Kasse_Name>Geflügel-#pastete</Kasse_Name><Bon_Drucker>8</Bon_Drucker><Artikelgruppe>3</Artikelgruppe><Preis>5</Preis><Freie_Preiseingabe>Falsch</Freie_Preiseingabe></Artikel></VG-Artikel>");
		sb.append("</Veranstaltung>");



		return sb.toString();

	}

	/**
	 * Shows that remove(Integer) removes by value: removing 1 from [2] changes nothing and throws
	 * nothing, which the handlers rely on when a feed number is not stored.
	 */
	public static void main(String[] args) {
		ArrayList<Integer> in = new ArrayList<>();
		in.add(2);
		in.remove(Integer.valueOf(1));

		System.out.println("test");
	}
}
