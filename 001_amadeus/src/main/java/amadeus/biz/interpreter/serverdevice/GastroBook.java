/*
 * Keeps the local database in step with a remote table-booking server. A shared daemon timer polls
 * every five minutes; most runs import only reservations, and every tenth run does a full import
 * of reservations, tags as roles, companies and customers. Each function call is POSTed to a URL
 * built from the device's bookurl and an auth token. The token is hashed from the public IP the
 * server reports on a ping and from the shop number, and the call itself is encrypted with the
 * device's public key. reloadDevice parses the device settings again at the next check after
 * somethingchanged marks a device. The one shared instance holds the connection state, the
 * isOnWork flag and the number caches, and both the timer thread and callers such as
 * executeManuell and testConnection use them.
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
 * Implements ServerProvider for the device framework; its own run holds the polling work, and the
 * timer reaches it through a wrapper task.
 */
public final class GastroBook extends TimerTask implements ServerProvider {
    /**
     * The single instance whose run each scheduled task calls. A TimerTask can be scheduled only
     * once, so execute schedules a fresh task each time it starts the timer.
     */
    private static final ServerProvider INSTANCE = new GastroBook();
    /**
     * Public IP the server reported on the last ping that returned one. It is an input to myHash
     * and stays set when a later ping yields none.
     */
    private String myIp = null;
    /**
     * Auth token appended to request URLs. Null means getFunctions or testConnection must ping and
     * derive it before sending.
     */
    private String myHash = null;
    /**
     * Shop number from the ladennummer device parameter; it is the fifth value encoded into the
     * hash.
     */
    private Integer myLaden = null;
    /**
     * Base URL of the server from the bookurl parameter. Every URL builder reads its last
     * character, so it must be non-null and non-empty once requests start.
     */
    private String myurl = null;
    /**
     * Public key read from the key parameter. Request payloads are encrypted with it, and
     * getFunctions refuses to send while it is null.
     */
    private PublicKey key;
    /**
     * True while executeManuell runs. Meanwhile run skips its turn, a second executeManuell is
     * refused and savedfromWebSession defers its reload.
     */
    private boolean isOnWork = false;
    /**
     * Device whose settings still need loading. It is cleared once a reload in run, getFunctions,
     * testConnection, savedfromWebSession or executeManuell has consumed it.
     */
    private PeripheralEquipmentDevice somethingchanged = null;
    /**
     * Device the timer works on and whose name tags the log lines. execute sets it, and
     * reloadDevice switches to a reloaded device after a successful ping.
     */
    private PeripheralEquipmentDevice deviceinUse = null;
    /**
     * Organization id copied from the caller's context; getApplicationContext uses it to open a
     * context for timer runs.
     */
    private int orgid;

    /**
     * Next free numbers for new natural persons, postal addresses, debitors and juristic persons.
     * Null means the next getNext call reads MAX(number) + 1 from the database, and executeManuell
     * clears all four at its start.
     */
    private Integer nextNaturalPersonNumber;
    /**
     * Maps role number to NaturalPersonRoles id. getRolesMap loads it on first use, and it is kept
     * until executeManuell clears it.
     */
    private HashMap<Integer, Integer> rolesmap;
    private Integer nextPostalAddressNumber;
    private Integer nextDebitorNumber;
    private Integer nextJuristPersonNumber;
    /**
     * True from the first execute until stop. isOnline reports it, and a second execute returns
     * early instead of scheduling again.
     */
    private boolean serverstart = false;
    /**
     * Written to and matched against the source_system columns, so rows imported here are found
     * again on later runs.
     */
    private static String SOURCE_SYSTEM = "GASTROBOOK";


    /**
     * Timer period in milliseconds: 300000 ms is five minutes.
     */
    private static final long timerschedule = 300000;
    /**
     * Number of runs after which run does the full import instead of only reservations.
     */
    private static final int IMPORT_DEBITORS = 10;
    /**
     * Counts timer runs since the last full import; run resets it to 0 when it reaches
     * IMPORT_DEBITORS. Example: starting from 0, runs one to nine import only reservations, and
     * the tenth, 45 minutes after the first, does the full import.
     */
    private int reservationtimer = 0;

    /**
     * Private, so getInstance hands out the one shared instance.
     */
    private GastroBook() {
    }

    public static ServerProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Only executeManuell sets the flag: true before its import and false in its finally.
     */
    private synchronized void setIsOnWork(boolean onWork) {
        isOnWork = onWork;
    }

    /**
     * Reports whether the poller has been started, without contacting the server.
     */
    @Override
    public boolean isOnline(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
        return serverstart;
    }

    /**
     * Starts the poller. On the first call it schedules a wrapper task that calls run at once and
     * then every timerschedule milliseconds. It returns true when the poller was already running
     * and false when this call started it. The finally marks it started in both cases, even when
     * scheduling throws.
     */
    @Override
    public boolean execute(ApplicationContext appctx, PeripheralEquipmentDevice obj, Map<String, Object> params) {
        try {
            // These run before the started check, so a repeated execute still switches the device
            // and organization. Setting somethingchanged makes the next run load the device's
            // parameters first.
            somethingchanged = obj;
            deviceinUse = obj;
            orgid = appctx.getOrganizationId();
            if (serverstart) {

                return true;
            }
            AmadeusEasyLogger.getInstance().info(obj != null ? obj.getName() : "Gastrobook", "Server start Gastrobook started", null);
            // The wrapper only delegates, so all polling state stays on this instance. The initial
            // delay of 0 starts the first run right away.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    GastroBook.this.run();
                }
            }, 0, timerschedule);
            return false;
        } finally {
            serverstart = true;
        }
    }

    /**
     * Cancels the shared static timer. A fresh timer replaces it, so a later execute can schedule
     * again.
     */
    @Override
    public ServerProviderResult stop(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
        timer.cancel();
        timer = new Timer("GastroBook",true);
        AmadeusEasyLogger.getInstance().info(obj != null ? obj.getName() : "Gastrobook", "Timer task (" + "Gastrobook" + ") cancelled", null);
        // Clearing the flag makes isOnline report false, and testConnection then reloads the
        // device before its test.
        serverstart = false;
        return null;
    }

    /**
     * Does one polling step on the timer thread. It skips its turn while a manual import holds
     * isOnWork, applies a pending device change and stops the timer for an inactive device.
     * Otherwise it imports reservations, or every IMPORT_DEBITORS runs the full data set, inside a
     * context opened for this run only.
     */
    @Override
    public void run() {
        if (isOnWork) {
            AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Timer task (" + "Gastrobook" + ") not possible because update is running:", null);
            return;
        }
        // A device saved while an import ran is applied here, before any request uses the old
        // settings.
        if (somethingchanged != null) {
            reloadDevice(somethingchanged);
            somethingchanged = null;
        }
        // An inactive device stops all future runs and this one. deviceinUse must not be null
        // here, because it is dereferenced without a check.
        if (!deviceinUse.isActive()) {
            stop(null, deviceinUse);
            return;
        }

        AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Timer task (" + "Gastrobook" + ") start with " + (reservationtimer == IMPORT_DEBITORS ? " FULLIMPORT " : " RESERVATION ") + " import", null);
        ApplicationContext appctx = null;
        try {
            appctx = getApplicationContext();
            // Incremented before the check, so the tenth run after a reset triggers the full
            // import.
            reservationtimer++;
            if (reservationtimer == (IMPORT_DEBITORS)) {
                reservationtimer = 0;
                // The full import is wrapped in a transaction begun here; executeManuell commits
                // and reopens it between its steps.
                appctx.getPersistencySession().beginTransaction();
                executeManuell(appctx, deviceinUse, null);
                appctx.getPersistencySession().commitTransaction();
            } else {
                // Reservation-only runs begin no transaction here; getReservierungen begins and
                // commits its own around each table it saves.
                getReservierungen(appctx, deviceinUse, null);
            }
        } catch (Exception e) {
            // A failure rolls back the open transaction when a session exists and ends this run.
            // The exception does not reach the timer, so the schedule continues and the next run
            // tries again.
            if (appctx != null)
                if (appctx.getPersistencySession() != null)
                    appctx.getPersistencySession().rollbackTransaction();
                return;
        } finally {
            // The context belongs to this run only and is closed even after a failure.
            closeApplicationContext(appctx);
        }
    }

    /**
     * Shared daemon timer, so polling never keeps the JVM alive. stop installs a new one because a
     * cancelled Timer accepts no further tasks.
     */
    private static Timer timer = 	new Timer("GastroBook",true);

    static {
        // Logged once, when the class is initialized.
        AmadeusEasyLogger.getInstance().info("Gastrobook","GastroBook TimerTask started:", null);
    }


    /**
     * Asks the server's ping endpoint for its status and the caller's public IP. It succeeds only
     * when status is ok, ignoring case, and puts the reported IP under "ip" in the result; with
     * saveip it also stores a non-null IP in myIp. Any other status, a missing or non-JSON reply,
     * or an exception yields FAILURE, with the status text HTML-unescaped or a fixed message.
     */
    private ServerProviderResult pingToken(boolean saveip) {
        // Joins the path with exactly one slash: a base ending in "/" gets "ping", any other base
        // gets "/ping". The base must be non-empty, or substring throws before the try.
        String lastchar = myurl.substring(myurl.length() - 1);
        String pingurl1 = lastchar.equals("/") ? myurl + "ping" : myurl + "/ping";
        AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Senden: ping an: "+pingurl1, null);
        String ip = null;
        String status = null;
        try {
            Object resultObject = getContent(pingurl1, null);
            if (resultObject instanceof JSONObject) {
                JSONObject obj = (JSONObject) resultObject;
                try {
                    // The IP may arrive as a comma-separated list, and only the first entry is
                    // kept. A missing or non-string value drops into the catch and leaves ip null,
                    // which by itself does not fail the ping.
                    ip = (String) obj.get("myip");
                    if (ip.contains(",")) {
                        ip = StringUtils.splitByWholeSeparator(ip, ",")[0];
                    }
                } catch (Exception e) {
                    ip = null;
                }

                // A reply without a status key throws here, and the outer catch turns that into
                // FAILURE.
                status = (String) obj.get("status");
                if (saveip && ip != null)
                    myIp = ip;

                AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Erhalten auf ping {0}", obj.toString());
            }
            if ("ok".equalsIgnoreCase(status)) {

                ServerProviderResult res = new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "Okay");
                res.getParams().put("ip", ip);
                return res;
            }
            AmadeusEasyLogger.getInstance().error("Gastrobook","Fehler keine Verbindung {0}",(status==null?"":status));
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, StringEscapeUtils.unescapeHtml(status == null ? "Fehler keine Verbindung " : status));

        } catch (Exception e) {
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
        }
    }
    /**
     * POSTs params as a UTF-8 form body and parses the reply as a JSON object. It returns null
     * instead of throwing on connection errors, timeouts, an empty reply or a body that is not a
     * JSON object, so callers test the result with instanceof. A new client and cookie store are
     * built for every call, so no session carries over between requests.
     */
    private Object getContent(String url, Map<String, String> params) {
        try {
            // Waits at most 3000 ms to connect, 3000 ms for a connection from the pool and 2000 ms
            // between received packets.
            RequestConfig globalConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.BEST_MATCH).setConnectTimeout(3000).setSocketTimeout(2000).setConnectionRequestTimeout(3000).build();
            BasicCookieStore cookieStore = new BasicCookieStore();
            HttpClientContext context = HttpClientContext.create();
            context.setCookieStore(cookieStore);
            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(globalConfig).setDefaultCookieStore(cookieStore).build();
            HttpPost httppost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // A null map sends an empty form, as the ping does.
            if (params != null) {
                for (String k : params.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(k, params.get(k)));
                }
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
            HttpResponse result = httpClient.execute(httppost);
            String json = EntityUtils.toString(result.getEntity(), "UTF-8");
            try {
                JSONObject resultObject = new JSONObject(json);
                return resultObject;
            } catch (Exception e) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Called when the device is saved. During an import the device is only recorded in
     * somethingchanged, and the next getFunctions call or timer run reloads it. Otherwise it is
     * reloaded at once, ping included.
     */
    @Override
    public void savedfromWebSession(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
        if (isOnWork()) {
            somethingchanged = obj;
        } else {
            reloadDevice(obj);
            orgid = appctx.getOrganizationId();
            somethingchanged = null;
        }
    }

    /**
     * Reads the connection settings from the device's parameter string, a comma-separated list of
     * name=value entries. It then pings to learn the public IP and derives the auth hash from it.
     * Only after an IP is known does the device become deviceinUse.
     */
    private void reloadDevice(PeripheralEquipmentDevice device) {
        // Entries match by prefix after trimming, checked in the order ladennummer, bookurl, key,
        // and a later entry overrides an earlier one. The value is the second token of splitting
        // on '='; any text after a further '=' is dropped.
        String[] infos = StringUtils.split(device.getParameters(),",");
        for (String p : infos) {
            if (StringUtils.startsWith(p.trim(),"ladennummer")) {
                String[] v = StringUtils.split(p,"=");
                // Clearing myHash forces a new token for the new shop number. A non-numeric value
                // ends the reload here, before later entries and the ping, and deviceinUse is not
                // switched.
                try { myLaden = new Integer(v[1]); myHash = null; } catch (NumberFormatException | NullPointerException e) { return;}
            } else if (StringUtils.startsWith(p.trim(),"bookurl")) {
                String[] v = StringUtils.split(p,"=");
                myurl = v[1];
            } else if (StringUtils.startsWith(p.trim(),"key")) {
                String[] v = StringUtils.split(p,"=");
                try {
                    // A key that fails to parse is only printed, and key keeps its earlier value.
                    key = EncryptionUtil.readPublicKey(v[1]);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The ping's result is not checked here; what counts is whether an IP is known afterwards.
        pingToken(true);
        // myIp keeps an older value when this ping returns none, so this return is taken only
        // while no IP has ever been learned.
        if (StringUtils.trimToNull(myIp) == null)
            return;

        // myLaden is unboxed into the int parameter, so a ladennummer entry must have been read by
        // now.
        myHash = getorcreateHash(myIp, myLaden);
        // Switches the active device to the one just loaded.
        deviceinUse = device;
    }
    /**
     * Maps one customer object from the server onto setDebitors, which creates or updates the
     * debitor, person, address, role links and company links. Fields read with getString must be
     * present, or a JSONException ends this customer and propagates to the caller.
     */
    private void importKunde( ApplicationContext appctx, JSONObject jkunde) {


        // kundeid arrives as a string; a non-numeric value throws NumberFormatException.
        int clientnr = new Integer(jkunde.getString("kundeid"));
        String clientlastname = (jkunde.getString("kundename"));
        String clientvorname = (jkunde.getString("kundevorname"));
        // Example: for kundeid 42 the debitor name is the last name followed by " P42".
        String debitorname = clientlastname+" P"+clientnr;
        String clienttelefon = (jkunde.getString("kundetelefon"));
        String clienthandy = (jkunde.getString("kundehandy"));
        String strasse =(jkunde.getString("kundestrasse"));
        String plz =(jkunde.getString("kundeplz"));
        String ort =(jkunde.getString("kundeort"));
        String mail = (jkunde.getString("kundemail"));
        JSONArray tagsjason = null;
        List<Integer> tags =  new  ArrayList<Integer>();
        if ((StringUtils.trimToEmpty(clientlastname) == null) || (StringUtils.trimToEmpty(clientvorname) == null) )
            return;
        try {
            // Tag ids become role numbers. If the array is missing or an entry is not an int, the
            // exception is printed and the tags read so far are kept.
            tagsjason = jkunde.getJSONArray("tags_ids");
            for (int t =0;t<tagsjason.length();t++) {
                int tj = tagsjason.getInt(t);
                tags.add(new Integer(tj));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        List<Integer> firmen =  new  ArrayList<Integer>();
        Object test = null;
        try {
            // Company ids are the key names of the firmen object, and an array value yields no
            // companies. A missing key throws JSONException to the caller. An empty object makes
            // getNames return null; the NullPointerException from the loop is caught and leaves
            // the list empty.
            test = jkunde.get("firmen");
            if ( test instanceof JSONArray) {
            }else if (test instanceof JSONObject) {
                JSONObject cs = (JSONObject) test;
                String[] names = JSONObject.getNames(cs);
                for (String name : names) {
                    int tj = new Integer(name);
                    firmen.add(new Integer(tj));
                }
            }
        }catch (NullPointerException e1) {
            e1.printStackTrace();
        }
        // Country is always Germany for imported customers.
        setDebitors ( appctx,  clientnr, debitorname, clientlastname,clientvorname, firmen,  tags, strasse,  plz,  ort, Country.GERMANY.toString(), mail,  clienttelefon , clienthandy);

    }

    /**
     * Fetches all customers and imports them one by one. The reply's response field is itself a
     * JSON string holding an array, so it is parsed a second time here. The first exception stops
     * the loop and is returned as FAILURE; customers handled before it are not undone here.
     */
    private synchronized ServerProviderResult getKunden( ApplicationContext appctx, PeripheralEquipmentDevice device, Map<String, Object> params) {
        ServerProviderResult ret = getFunctions("getKunden",device,null);
        if (ret.isSuccess() == false)
            return ret;

        try {
            Object response = ret.getParams().get("result");
            if(!(response instanceof JSONObject)) {
                return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE,"Kein Json Object erhalten (getKunden)");
            }
            JSONObject jsonob = (JSONObject) response;
            String res =  jsonob.getString("response");
            JSONArray towork = new JSONArray(res);
            for (int i = 0 ; i < towork.length();i++) {
                JSONObject jkunde = towork.getJSONObject(i);
                importKunde(appctx,jkunde);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE,e.getMessage());
        }
        return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS,"Okay") ;
    }

    /**
     * Fetches all companies and writes each one through setCompany. The response string is parsed
     * as a JSON array, and each debitor name is firmaname plus " C" and the id; for example, id 7
     * gives the name followed by " C7". Only JSONException becomes FAILURE, and other exceptions,
     * such as one from a non-numeric firmaid, propagate to the caller.
     */
    private synchronized ServerProviderResult getFirmen( ApplicationContext appctx, PeripheralEquipmentDevice device, Map<String, Object> params) {
        ServerProviderResult ret = getFunctions("getFirmen",device,null);
        if (ret.isSuccess() == false)
            return ret;
        try {
            Object response = ret.getParams().get("result");
            if(!(response instanceof JSONObject)) {
                return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE,"Kein Json Object erhalten (getFirmen)");
            }

            JSONObject jsonob = (JSONObject) response;
            String res =  jsonob.getString("response");
            JSONArray towork = new JSONArray(res);

            for (int i = 0 ; i < towork.length();i++) {
                JSONObject jcompany = towork.getJSONObject(i);
                int firmanr =new Integer(jcompany.getString("firmaid"));
                String firmaname = (jcompany.getString("firmaname"));
                String debitorname = firmaname+" C"+firmanr;
                String strasse = (jcompany.getString("firmastrasse"));

                String plz = jcompany.getString("firmaplz");
                String ort =jcompany.getString("firmaort");
                setCompany (appctx, firmanr,  debitorname, firmaname,  strasse,  plz,  ort,Country.GERMANY.toString());
            }
        } catch (JSONException e) {
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
        }
        return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS,"Okay") ;

    }
    /**
     * Sends one named function call to the server's exec endpoint. It returns SUCCESS with the
     * whole reply object under "result" when the status is ok. It first applies a pending device
     * change and makes sure an auth hash exists, so it can be the first request after a start.
     */
    private ServerProviderResult getFunctions(String funcname, PeripheralEquipmentDevice device, Map<String, String> bookparams) {
        if (somethingchanged != null) {
            reloadDevice(device);
            somethingchanged = null;
        }
        // The hash is derived lazily from a fresh ping if no reload produced one. This ping
        // stores the IP it learns, and the hash uses it.
        if (myHash == null) {
            ServerProviderResult ret = pingToken(true);
            if (!ret.isSuccess())
                return ret;
            myHash = getorcreateHash(myIp,myLaden);
        }
        if (key == null)
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Bitte PEM Datei einlesen");

        // The URL is the base, exec/auth/ and the hash, with a slash added only when the base
        // lacks one.
        String lastchar = myurl.substring(myurl.length() - 1);
        String testurl1 = lastchar.equals("/") ? myurl + "exec/auth/" + myHash : myurl + "/exec/auth/" + myHash;
        JSONObject json = new JSONObject();
        // The call carries func and five parameters, all sent empty by every caller here.
        json.put("func", funcname);
        json.put("param1", "");
        json.put("param2", "");
        json.put("param3", "");
        json.put("param4","");
        json.put("param5","");

        // The JSON text is encrypted with the device's public key. The hex encode and decode that
        // follow give back the same bytes, which are then Base64-encoded with option 1 and sent as
        // the data form field.
        byte[] cipherText = EncryptionUtil.encrypt(json.toString(), key);
        String xmldata = String.valueOf(Hex.encodeHex(cipherText));
        byte[] byteArrayToDecrypt = null;
        String forbook;
        try {
            byteArrayToDecrypt = Hex.decodeHex(xmldata.toCharArray());
            forbook = Base64.encodeBytes(byteArrayToDecrypt, 1);
        } catch (DecoderException | IOException e) {
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Text crypte failure !" +e.getMessage());
        }

        Map<String, String> paramslognames = new HashMap<>();
        paramslognames.put("data", forbook);
        String status = null;
        String response = null;
        AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Senden: " + funcname, null);
        Object resultObject = getContent(testurl1, paramslognames);
        JSONObject obj = null;
        if (resultObject instanceof JSONObject) {
            obj = (JSONObject) resultObject;
            // A reply without a status or response key throws JSONException here, outside any
            // catch, so it propagates to the caller.
            status = (String) obj.get("status");
            response = (String) obj.get("response");
            AmadeusEasyLogger.getInstance().info(deviceinUse != null ? deviceinUse.getName() : "Gastrobook", "Erhalten " + funcname + " {0}", new Object[]{(resultObject != null ? resultObject.toString() : "Keine Daten")});
        }else
            AmadeusEasyLogger.getInstance().error("Gastrobook", "Keine Daten oder ungültiges Json Object erhalten bei " + funcname);

        // On failure the message is the function name directly followed by response, else status,
        // else " Fehler ". Example: status error with response x gives "getTagsx".
        if ("ok".equalsIgnoreCase(status)) {
            ServerProviderResult result = new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "ok");
            result.getParams().put("result", obj);
            return result;
        }
        return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, funcname+ (status == null ? " Fehler " : (response == null ? status : response)));
    }
    /**
     * Fetches the tag list and upserts each tag as a NaturalPersonRoles row keyed by tag number
     * and organization. A new number is inserted as active, and a known one gets its name and
     * description updated. The response string holds a JSON object whose values are the tags, and
     * tagid is read as a string and parsed.
     */
    private ServerProviderResult getTags(ApplicationContext appctx, PeripheralEquipmentDevice device, Map<String, Object> params) {
        ServerProviderResult ret = getFunctions("getTags",device,null);
        if (ret.isSuccess() == false)
            return ret;
        try {
            Object response = ret.getParams().get("result");
            if(response instanceof JSONObject) {
                JSONObject jsonob = (JSONObject) response;
                String res =  jsonob.getString("response");
                JSONObject towork = new JSONObject(res);
                String[] names = JSONObject.getNames(towork);
                for (String name : names) {
                    JSONObject s = towork.getJSONObject(name);
                    int nr = new Integer((String) s.get("tagid"));
                    String tname = (s.getString("tagname"));
                    String tdes = (s.getString("tagdesc"));
                    // nr and the organization id are ints, so only tname and tdes need quoting by
                    // makeSqlString.
                    List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM NaturalPersonRoles WHERE number = " + nr + " " +
                            " AND organization_id = " + appctx.getOrganizationId() + ";");
                    boolean isInsertRole = idList.isEmpty();
                    // If several rows share the number, the first id returned is the one updated.
                    Integer id = (isInsertRole ? null : (Integer) idList.get(0).get(0));
                    if (isInsertRole) {
                        appctx.getPersistencySession().executeJdbcInsert(
                                "INSERT INTO NaturalPersonRoles " +
                                        "(organization_id, number, name, description, is_active) VALUES (" +
                                        appctx.getOrganizationId() + ", " + nr + ", " +makeSqlString(tname) + ", " + makeSqlString(tdes) +
                                        ", 'Y')");
                    } else {
                        appctx.getPersistencySession().executeJdbcCommand(
                                "Update NaturalPersonRoles set name = " + makeSqlString(tname) + ", description =  "+ makeSqlString(tdes) +
                                        " WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + id  + ";");
                    }
                }
            }
        } catch (JSONException e) {
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
        } catch (Exception e) {
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
        }



        return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS,"Okay") ;
    }

    /**
     * Fetches the table list and hands back getFunctions' result unchanged; nothing is parsed or
     * stored.
     */
    private synchronized ServerProviderResult getTische( ApplicationContext appctx, PeripheralEquipmentDevice device, Map<String, Object> params) {
        ServerProviderResult ret = getFunctions("getTische",device,null);
        if (ret.isSuccess() == false)
            return ret;
        return ret;
    }
    /**
     * Calls the getRaeume function and only checks that its response string parses as a JSON
     * array. A parse error becomes FAILURE, and nothing is stored.
     */
    private synchronized ServerProviderResult getRaueme( ApplicationContext appctx, PeripheralEquipmentDevice device, Map<String, Object> params) {
        ServerProviderResult ret = getFunctions("getRaeume",device,null);
        if (ret.isSuccess() == false)
            return ret;

        try {
            Object response = ret.getParams().get("result");
            if(response instanceof JSONObject) {
                JSONObject jsonob = (JSONObject) response;
                String res =  jsonob.getString("response");
                JSONArray towork = new JSONArray(res);
            }
        } catch (Exception e) {
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE,e.getMessage());
        }
        return ret;
    }

    /**
     * Mirrors the server's reservations into local table reservations, one per table, keyed by the
     * server's resid. Tables dropped from an entry are cancelled locally, existing ones are
     * updated with their status moving only forward, and new ones are created. Each table is saved
     * and committed in its own transaction, so a later failure does not undo tables already saved.
     * The result is SUCCESS with the elapsed milliseconds, or FAILURE with the exception's
     * message.
     */
    private synchronized ServerProviderResult getReservierungen( ApplicationContext appctx, PeripheralEquipmentDevice device, Map<String, Object> params) {
        long start = System.currentTimeMillis();


        ServerProviderResult ret = getFunctions("getReservierungen",device,null);
        if (ret.isSuccess() == false)
            return ret;
        try {
            Object response = ret.getParams().get("result");
            if(response instanceof JSONObject) {
                JSONObject jsonob = (JSONObject) response;
                String res =  jsonob.getString("response");
                // An empty result arrives as null or as the literal text null, and it counts as
                // success with nothing to do.
                if ((res == null) || ("null".equals(res))) {
                    return ret;
                }
                JSONObject towork = new JSONObject(res);
                // Each value of the object is one reservation; the key names serve only to reach
                // them.
                String[] names = JSONObject.getNames(towork);
                for (String name : names) {
                    JSONObject s = towork.getJSONObject(name);
                    Date datum =null;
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
                        // resdatum is in seconds since the epoch, and times 1000 gives the
                        // milliseconds Date expects; for example, 1,000,000 s becomes
                        // 1,000,000,000 ms.
                        Long red = s.getLong("resdatum");
                        datum = new Date();
                        datum.setTime(red*1000);
                    }
                    if (s.has("resablauf")) {
                        Long red = s.getLong("resablauf");
                        // A resablauf of 0 is replaced by the start plus three hours: 3600 * 3 *
                        // 1000 = 10,800,000 ms. This case needs resdatum to be present.
                        if (red == 0) {
                            red = datum.getTime()+(3600*3)*1000;
                            end = new Date();
                            end.setTime(red);
                        } else {
                            end = new Date();
                            end.setTime(red*1000);
                        }
                    }
                    if (s.has("resid"))
                        resid = s.getInt("resid");
                    if (s.has("reserw"))
                        erw =  s.getInt("reserw");
                    if (s.has("reskinder"))
                        kinder =   s.getInt("reskinder");
                    if (s.has("reskundeid"))
                        clientId =   s.getInt("reskundeid");
                    if (s.has("resnichtraucher")) {
                        smoker =   s.getInt("resnichtraucher");
                    }

                    if ( s.has("status")) {
                        int nr = s.getInt("status");
                        // Codes 30 to 60 all become CHECKIN, and unknown codes fall back to OPEN.
                        // Without a status key resstatus stays null.
                        switch (nr) {
                            case 10:
                                resstatus = ReservationStatus.OPEN;
                                break;
                            case 20:
                                resstatus = ReservationStatus.CONFIRMED;
                                break;
                            case 30: case 40: case 50: case 60:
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

                    // tische_nr and tische are parallel arrays: index i pairs a table number with
                    // its table id, so tische must be at least as long as tische_nr.
                    JSONArray tablesnr = s.getJSONArray("tische_nr");
                    for (int  t = 0; t < tablesnr.length(); t++)
                        tables.add(tablesnr.getString(t));

                    JSONArray jtablesid = s.getJSONArray("tische");
                    for (int  t = 0; t < jtablesid.length(); t++)
                        tablesid.add(new Integer(jtablesid.getInt(t)));

                    Debitor deb = null;

                    StringBuilder comment = new StringBuilder();

                    // clientId is unboxed, so reskundeid must be present. Id 0 reads the debitor
                    // with id 0 instead of doing a lookup.
                    if (clientId == 0) {
                        deb = (Debitor) DebitorDao.getInstance().read(appctx,  0);


                    } else {
                        // A customer not known locally is imported from the embedded kunde_db
                        // object, and this reservation is skipped; a later run finds the new
                        // debitor and imports the reservation then.
                        deb = DebitorManagerImpl.getInstance().getDebitor(appctx,"GASTROBOOK",clientId,"CLIENT");
                        if (deb==null) {
                            JSONObject jkunde = s.getJSONObject("kunde_db");
                            importKunde(appctx,jkunde);
                            continue;
                        }
                        if  (deb!=null) {
                            // Each role name of the customer becomes one line of the reservation
                            // comment.
                            for (NaturalPersonRoleImpl r: deb.getNaturalPerson().getRoles() )
                                comment.append(r.getName()+System.lineSeparator());
                        }
                    }
                    // A value of 1 adds Nichtrauchertisch; any other non-zero value adds
                    // Rauchertisch and a line separator.
                    if (smoker !=0)
                        comment.append( (smoker == 1 ? "Nichtrauchertisch" : "Rauchertisch"+System.lineSeparator()));
                    JSONObject jkunde = s.getJSONObject("kunde_db");
                    String clientlastname = (jkunde.getString("kundename"));
                    String clientvorname = (jkunde.getString("kundevorname"));


                    AmadeusEasyLogger.getInstance().info(deviceinUse !=null ? deviceinUse.getName() : "Gastrobook","Reservierung {0} {1} um {2}",new Object[] {clientlastname, clientvorname, datum});
                    // Reservations stored earlier for this resid whose table is no longer listed
                    // are cancelled and committed one by one. Example: stored tables 5 and 6 with
                    // tische_nr now [6] cancels the reservation on table 5.
                    Reservation[] allreservation  = ReservationManagerImpl.getInstance().loadAllByResID(appctx, SOURCE_SYSTEM,resid);
                    if (allreservation!=null)
                        for (Reservation checkr : allreservation)
                            if (!tables.contains(checkr.getTableNumber())) {
                                checkr.setStatus(ReservationStatus.CANCELLED);
                                appctx.getPersistencySession().commitTransaction();
                                appctx.getPersistencySession().beginTransaction();
                            }

                    for (int i = 0; i < tables.size(); i++) {
                        String tablenumber = tables.get(i);
                        int tableId = tablesid.get(i);
                        // There is one local reservation per table number, source system and
                        // resid, and this lookup decides between creating and updating.
                        Reservation reservation = ReservationManagerImpl.getInstance().loadByTable(appctx,tablenumber,SOURCE_SYSTEM,resid);

                        if (reservation == null) {
                            reservation = ReservationManagerImpl.getInstance().makeNew(appctx);
                            // A new reservation takes the remote status as it is.
                            reservation.setStatus(resstatus);
                        } else if (reservation.getStatus() != ReservationStatus.CANCELLED || reservation.getStatus() != ReservationStatus.CLOSED) {
                            // Existing reservations only move forward. CHECKIN applies to OPEN or
                            // CONFIRMED ones, and CHECKOUT also applies to CHECKIN ones. Other
                            // remote states leave the local status alone, so a reservation already
                            // checked in is not set back to OPEN or CONFIRMED.
                            switch (resstatus) {
                                case CHECKIN:
                                    if (reservation.getStatus() == ReservationStatus.OPEN || reservation.getStatus() == ReservationStatus.CONFIRMED)
                                        reservation.setStatus(resstatus);
                                    break;
                                case CHECKOUT:
                                    if (reservation.getStatus() == ReservationStatus.OPEN || reservation.getStatus() == ReservationStatus.CONFIRMED || reservation.getStatus() == ReservationStatus.CHECKIN )
                                        reservation.setStatus(resstatus);
                                    break;
                            }
                        }
                        // Each table gets its own begin and commit around the save, and a new
                        // transaction is opened after it, so the caller always finds one open.
                        appctx.getPersistencySession().beginTransaction();
                        ((ReservationImpl)reservation).setDeviceId(device.getId());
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
                        // The debitor text is built from the person's name and postal address;
                        // trimToNull turns a blank result into null.
                        String debitorText = "";
                        if (deb!=null)
                            debitorText = ReservationManagerImpl.getInstance().buildDebitorText(deb.getNaturalPerson().getLastName(),
                                    deb.getNaturalPerson().getFirstName(), "", deb.getPostalAddress().getStreet(), deb.getPostalAddress().getStreetNumber(),
                                    deb.getPostalAddress().getStreet2(), deb.getPostalAddress().getStreet3(), deb.getPostalAddress().getZipCode(),
                                    deb.getPostalAddress().getCity(), deb.getPostalAddress().getState(), deb.getPostalAddress().getCountry().toString());
                        reservation.setDebitorText(StringUtils.trimToNull(debitorText.toString()));
                        ReservationManagerImpl.getInstance().save(appctx, reservation);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().beginTransaction();
                    }


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage() == null ? e.toString() : e.getMessage());
        }



        // The elapsed time covers the request and all database writes; for example, a start at
        // 1000 and an end at 1850 gives 850 ms.
        return new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "Import Reservierungen: in "+(System.currentTimeMillis()-start)+ " ms") ;
    }


    // The auth token is a Hashids encoding of the public IP octets and the shop number
    private String  getorcreateHash(String myIp,int laden) {
        // The cached token is returned only when the IP equals myIp, a token exists and the shop
        // number equals myLaden; otherwise a new one is computed.
        if ((myIp.equals(this.myIp) == true) && (myHash!=null) && (myLaden!=null) && (myLaden == laden))
            return myHash;

        if (myIp.contains(",")) {
            this.myIp  = StringUtils.splitByWholeSeparator( myIp,",")[0];
        }
        // The IP must be dotted IPv4 with four numeric parts, each becoming one long, and the shop
        // number is the fifth value. Example: a.b.c.d with shop 7 encodes the longs a, b, c, d and
        // 7.
        String[] ipsstrings = StringUtils.splitByWholeSeparator( myIp,".");
        // The token has at least 30 characters from the given alphabet. It is not stored here, and
        // callers assign it to myHash.
        Hashids hashids = new Hashids("HASHIDS_SALT_PLACEHOLDER", 30, "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789");
        String hash = hashids.encode(new Long(ipsstrings[0]), new Long(ipsstrings[1]), new Long(ipsstrings[2]), new Long(ipsstrings[3]), new Long(laden));
        return hash;
    }

    /**
     * Runs the full import in the order reservations, tags as roles, companies, customers. It
     * stops at the first step that fails and returns that step's result. Tags and companies come
     * before customers because setDebitors links only roles and companies that already exist. On
     * success the message is replaced by the total time in milliseconds.
     */
    @Override
    public ServerProviderResult executeManuell(ApplicationContext appctx, PeripheralEquipmentDevice device, Map<String, Object> params) {
        // A second import while one is running is refused with FAILURE, not queued.
        if (isOnWork) {
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "ein Update läuft gerade");
        }

        try {

            long start = System.currentTimeMillis();
            // The number and role caches are cleared so that this import starts from the current
            // database state.
            rolesmap = null;
            nextNaturalPersonNumber = null;
            nextPostalAddressNumber=null;
            nextDebitorNumber=null;
            nextJuristPersonNumber=null;

            setIsOnWork(true);
            // The given device is treated as changed so that its current parameters are loaded,
            // such as a key imported after the device was saved.
            somethingchanged = device;
            if (somethingchanged != null) {
                reloadDevice(device);
                somethingchanged = null;
            }
            AmadeusEasyLogger.getInstance().info(deviceinUse!=null ? deviceinUse.getName() : "Gastrobook","GetReservervierung", null);
            // Reservations go first, and the commit and begin after them keep what was imported
            // even if a later step fails.
            ServerProviderResult ret = getReservierungen(appctx,device,params);
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().beginTransaction();
            if (!ret.isSuccess())
                return ret;
            AmadeusEasyLogger.getInstance().info(deviceinUse !=null ? deviceinUse.getName() : "Gastrobook","sende Abfrage GetTags", null);
            ret =getTags(appctx,device,params);

            if (!ret.isSuccess())
                return ret;
            AmadeusEasyLogger.getInstance().info(deviceinUse !=null ? deviceinUse.getName() : "Gastrobook","sende Abfrage GetFirmen", null);
            ret =getFirmen( appctx, device,  params);
            if (!ret.isSuccess())
                return ret;
            AmadeusEasyLogger.getInstance().info(deviceinUse !=null ? deviceinUse.getName() : "Gastrobook","sende Abfrage GetKunden", null);
            ret =getKunden( appctx, device,  params);
            appctx.getPersistencySession().commitTransaction();
            if(ret.isSuccess())
                ret.setMessage("Import in "+(System.currentTimeMillis()-start) + " ms");
            return ret;
        }finally{
            // The flag is cleared on every exit, including early returns and exceptions, so later
            // runs are not blocked.
            setIsOnWork(false);
        }
    }

    /**
     * Reports whether executeManuell is in progress.
     */
    @Override
    public boolean isOnWork() {
        return isOnWork;
    }

    /**
     * Checks reachability and authentication against the server's test endpoint. It first reloads
     * the device when a change is pending or the poller is not running, then derives the auth hash
     * if needed. SUCCESS needs status ok, or a response that counts as the no-data reply.
     * Otherwise FAILURE carries the response, else the status, else Keine Antwort, HTML-unescaped.
     */
    @Override
    public ServerProviderResult testConnection(ApplicationContext appctx, PeripheralEquipmentDevice device, Map<String, Object> params) {
        if (somethingchanged != null || !serverstart) {
            reloadDevice(device);
            orgid = appctx.getOrganizationId();
            somethingchanged = null;
        }

        if (myHash == null) {
            ServerProviderResult ret = pingToken(true);
            if (!ret.isSuccess())
                return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, "Ping fehlgeschlagen");
            myHash = getorcreateHash(myIp,myLaden);
        }
         String  testurl1 = myurl.endsWith("/") ? myurl + "test" : myurl + "/test";
         // The URL is the base, test/auth/ and the hash.
         testurl1 = testurl1 + "/auth/"+myHash ;

        String todecrpyt = null;

        JSONObject jsontowrite = new JSONObject();
        jsontowrite.put("data", "test");

        byte[] cipherText;
        try {
            cipherText = EncryptionUtil.encrypt(jsontowrite.toString(), key);
            String xmldata = String.valueOf(Hex.encodeHex(cipherText));
            byte[] byteArrayToDecrypt = null;
            try {
                byteArrayToDecrypt = Hex.decodeHex(xmldata.toCharArray());
                todecrpyt = Base64.encodeBytes(byteArrayToDecrypt,1);
            } catch (DecoderException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Map<String, String> paramslognames = new HashMap<>();
        String status = null;
        String response = null;
        AmadeusEasyLogger.getInstance().info(deviceinUse!=null ? deviceinUse.getName() : "Gastrobook","TestConnection an {0} Send: {1}", new Object[] {testurl1, paramslognames});
        try {
            Object resultObject = getContent(testurl1, paramslognames);
            if (resultObject instanceof JSONObject) {
                JSONObject obj1 = (JSONObject) resultObject;
                status = (String) obj1.get("status");
                response = (String) obj1.get("response");
                // A response contained in this text is turned into ok, so a reply saying no data
                // was passed still passes the test. A missing response key throws, and the catch
                // turns that into FAILURE.
                if (("Es wurden keine Daten uebergeben ...").contains(response)) {
                    status= "ok";
                }

                AmadeusEasyLogger.getInstance().info(deviceinUse!=null ? deviceinUse.getName() : "Gastrobook","TestConnection Erhalten: {0}",resultObject.toString());
            }
            if ("ok".equalsIgnoreCase(status)) {
                ServerProviderResult res = new ServerProviderResult(ServerProviderResult.TransactionResult.SUCCESS, "Okay");
                return res;
            }
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, StringEscapeUtils.unescapeHtml(response==null?(status==null ? "Keine Antwort" : status): response));


        } catch (Exception e) {
            return new ServerProviderResult(ServerProviderResult.TransactionResult.FAILURE, e.getMessage());
        }

    }
    /**
     * Opens a context for the timer thread, which has none of its own, scoped to the organization
     * last recorded in orgid; run closes it in its finally.
     */
    private ApplicationContext getApplicationContext() {

        Properties sessionData = new Properties();
        sessionData.put("org_id", Integer.toString(orgid));



        ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);

        return appctx;
    }

    private void closeApplicationContext(ApplicationContext appctx) {
        // Ignores null, which run passes when getApplicationContext threw.
        if (appctx != null)
            ApplicationController.getInstance().closeApplicationContext(appctx);
    }

    /**
     * Creates or updates the debitor for one company, found by source_id, source_system and code
     * COMPANY. A new company gets a juristic person, a postal address and a debitor pointing at
     * both, inserted in that order because the debitor row needs the two generated ids. An
     * existing company has all three rows updated through the ids stored on the debitor and set
     * active again. The street number is always written as an empty string.
     */
    @SuppressWarnings("unused")
    private void setCompany(ApplicationContext appctx, int firmanr, String debitorname, String firmaname, String street, String zipcode, String city, String country) {
        List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, natperson_id, postaladdress_id FROM Debitors WHERE source_id = "+firmanr + " AND source_system = '"+SOURCE_SYSTEM+"' " +
                "AND CODE = 'COMPANY' AND organization_id = "+appctx.getOrganizationId()+";");
        boolean isInsertCompany = idList.isEmpty();
        Integer id = (isInsertCompany ? null :(Integer) idList.get( 0 ).get( 0 ));
        Integer jpId = null;
        if (isInsertCompany) {
            // The juristic person number is cached for the whole import, while the address and
            // debitor numbers are read fresh on every call.
            Integer jurpersNumber = getNextJuristicPersonNumber(appctx);

            jpId = appctx.getPersistencySession().executeJdbcInsert(
                    "INSERT INTO JuristicPersons " +
                            "(organization_id, number, sourcenumber, name, is_active, companyname) VALUES (" +
                            appctx.getOrganizationId() + ", " + (jurpersNumber)+ ", "+firmanr+ ", '" + StringEscapeUtils.escapeSql(debitorname) + "', 'Y', "+
                            makeSqlString(firmaname)+");").intValue();
            Integer postaddrNumber = getNextPostalAddressNumber(appctx);


            Integer paId = appctx.getPersistencySession().executeJdbcInsert(
                    "INSERT INTO PostalAddresses " +
                            "(organization_id, number, name, is_active, street, streetnumber, zipcode,city,  country) VALUES (" +
                            appctx.getOrganizationId() + ", " + (postaddrNumber)+ ", '" + StringEscapeUtils.escapeSql(debitorname) + "', 'Y', "+
                            ""+makeSqlString(street)+", "+makeSqlString("")+", "+ makeSqlString(zipcode)+
                            ", "+makeSqlString(city)+", "+makeSqlString(country)+"" +");").intValue();


            Integer debitorNumber = getNextDebitorNumber(appctx);


            Integer debId = appctx.getPersistencySession().executeJdbcInsert("INSERT INTO Debitors " +
                    "(organization_id, number, name, code, source_system, source_id, is_active, jurperson_id, postaladdress_id) VALUES (" +
                    appctx.getOrganizationId() + ", " + (debitorNumber) + ", '" + StringEscapeUtils.escapeSql(debitorname) + "', " +
                    makeSqlString("COMPANY") + ", " + makeSqlString(SOURCE_SYSTEM) + ", " + firmanr + ", 'Y', "+jpId+", "+paId+");").intValue();
        } else {

            jpId = (Integer) idList.get( 0 ).get( 1 );
            appctx.getPersistencySession().executeJdbcCommand(
                    "UPDATE JuristicPersons SET is_active = 'Y', " +
                            "companyname = " + makeSqlString(firmaname) + ", sourcenumber = "+firmanr+" WHERE organization_id = " + appctx.getOrganizationId() +
                            " AND id = " + jpId + ";");

            Integer paId = (Integer) idList.get( 0 ).get( 2 );
            appctx.getPersistencySession().executeJdbcCommand(
                    "UPDATE PostalAddresses SET is_active = 'Y', " +
                            "street = " + makeSqlString(street) + ", streetnumber = " + makeSqlString("") + ", zipcode = " + makeSqlString(zipcode) + ", city = " + makeSqlString(city) + ", " +
                            "country = " + makeSqlString(country) + " WHERE organization_id = " + appctx.getOrganizationId() +
                            " AND id = " + paId + ";");
            Integer debId = (Integer) idList.get( 0 ).get( 0 );
            appctx.getPersistencySession().executeJdbcCommand(
                    "UPDATE Debitors SET name = " + makeSqlString(debitorname) + ", is_active = 'Y' WHERE organization_id = " +
                            appctx.getOrganizationId() + " AND id = " + debId + ";");


        }
    }
    /**
     * Creates or updates a customer debitor, found by source_id, source_system and code CLIENT,
     * together with its natural person, postal address, role links and company links. It returns
     * the natural person's id. A new debitor gets a new person, and an existing one has its person
     * and address updated through the ids stored on the debitor.
     */
    @SuppressWarnings("unused")
    private Integer setDebitors ( ApplicationContext appctx, int clientnr, String debitorname, String lastname, String firstname, List<Integer> firmen, List<Integer> roles, String street, String zipcode, String city, String country, String email, String telephone, String mobile) {
        List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, natperson_id, postaladdress_id FROM Debitors WHERE source_id = "+clientnr + " AND source_system = '"+SOURCE_SYSTEM+"' " +
                "AND CODE = 'CLIENT' AND organization_id = "+appctx.getOrganizationId()+";");
        boolean isInsertDebitor = idList.isEmpty();
        Integer id = (isInsertDebitor ? null :(Integer) idList.get( 0 ).get( 0 ));
        Integer npId = null;
        Integer paId = null;
        appctx.getPersistencySession().executeJdbcQueryArray("SELECT id from NaturalPersons WHERE sourcenumber = "+clientnr+" AND organization_id = "+appctx.getOrganizationId()+";");
        // isInsertNP is computed from the Debitors result, so it always equals isInsertDebitor.
        boolean isInsertNP = idList.isEmpty();
        if (isInsertNP) {
            Integer natpersNumber = getNextNaturalPersonNumber(appctx);
            npId = appctx.getPersistencySession().executeJdbcInsert(
                    "INSERT INTO NaturalPersons " +
                            "(organization_id, number, sourcenumber, name, is_active, first_name, last_name) VALUES (" +
                            appctx.getOrganizationId() + ", " + (natpersNumber)+ ", "+clientnr+ ", '" + StringEscapeUtils.escapeSql(debitorname) + "', 'Y', "+
                            makeSqlString(firstname)+", '"+StringEscapeUtils.escapeSql(lastname)+"');").intValue();

            // Role links are added here only for a new person; checkRoles4UPdate synchronizes an
            // existing person.
            if ((roles!=null) && (roles.size()>0)) {
                for (Integer rolenr : roles) {
                    // A tag that is no role yet (getTags has not run since) is skipped, as are
                    // companies not yet imported.
                    Integer roleid = getRolesMap(appctx).get(rolenr);
                    if (roleid == null)
                        continue;
                    appctx.getPersistencySession().executeJdbcInsert(
                            "INSERT INTO NaturalPersonRoles_NaturalPersons " +
                                    "(organization1_id, organization2_id, role_id, natperson_id) VALUES (" +
                                    appctx.getOrganizationId() + ", " + appctx.getOrganizationId()+ ", "+ roleid+", "+ npId.intValue() + ");");
                }
            }

            for (int firma:firmen) {
                List<List<Object>> idListf = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM juristicpersons WHERE sourcenumber = "+firma+" AND " +
                        " organization_id = " + appctx.getOrganizationId() + ";");
                if ((idListf == null) || (idListf.size() ==0)) {
                    continue;
                }
                Integer jurid = (Integer)idListf.get( 0 ).get( 0 ) ;

                try {
                    String myinsert = "INSERT INTO JuristicPersons_NaturalPersons "+
                            "(organization1_id, organization2_id, juristicperson_id\t, natperson_id) VALUES ("+
                            appctx.getOrganizationId() + ", " + appctx.getOrganizationId()+ ", "+ jurid.intValue() + ", "+ npId.intValue() + ");";
                    appctx.getPersistencySession().executeJdbcInsert(myinsert);
                } catch (Exception e) {
                    e.printStackTrace();
                }



            }
            // The debitor insert below needs this address id.
            Integer postaddrNumber = getNextPostalAddressNumber(appctx);


            paId = appctx.getPersistencySession().executeJdbcInsert(
                    "INSERT INTO PostalAddresses " +
                            "(organization_id, number, name, is_active, street, streetnumber, zipcode,city,  country, email, telephone, mobile) VALUES (" +
                            appctx.getOrganizationId() + ", " + (postaddrNumber)+ ", '" + StringEscapeUtils.escapeSql(debitorname) + "', 'Y', "+
                            ""+makeSqlString(street)+", "+makeSqlString("")+", "+ makeSqlString(zipcode)+
                            ", "+makeSqlString(city)+", "+makeSqlString(country) + ", "+ makeSqlString(email)+", " +
                            ""+makeSqlString(telephone) +", "+makeSqlString(mobile)+");").intValue();




        } else {
            npId = ( (Integer) idList.get( 0 ).get( 1 ));
            appctx.getPersistencySession().executeJdbcCommand(
                    "UPDATE NaturalPersons SET is_active = 'Y', first_name = "+makeSqlString(firstname)+", " +
                            "sourcenumber = "+clientnr+", last_name = " + makeSqlString(lastname) + " WHERE organization_id = " + appctx.getOrganizationId() +
                            " AND id = " + npId + ";");
            // Role and company links of an existing person are brought in line with the server's
            // lists and are replaced only when they differ.
            checkRoles4UPdate( appctx,  npId,  roles);
            setJuristicPersons2Debitors( appctx, npId,  firmen);
            paId = ( (Integer) idList.get( 0 ).get( 2 ));
            appctx.getPersistencySession().executeJdbcCommand(
                    "UPDATE PostalAddresses SET is_active = 'Y', " +
                            "street = " + makeSqlString(street) + ", streetnumber = " + makeSqlString("") + ", zipcode = " + makeSqlString(zipcode) + ", city = " +
                            makeSqlString(city) + ", email = " +makeSqlString(email) + ", telephone = "+ makeSqlString(telephone) + ", mobile = " + makeSqlString(mobile) + ", " +
                            "country = " + makeSqlString(country) + " WHERE organization_id = " + appctx.getOrganizationId() +
                            " AND id = " + paId + ";");


        }

        // A new debitor points at the person and address ids from the branch above.
        if (isInsertDebitor) {

            Integer debitorNumber = getNextDebitorNumber(appctx);


            Integer debId = appctx.getPersistencySession().executeJdbcInsert("INSERT INTO Debitors " +
                    "(organization_id, number, name, code, source_system, source_id, is_active, natperson_id, postaladdress_id) VALUES (" +
                    appctx.getOrganizationId() + ", " + (debitorNumber) + ", '" + StringEscapeUtils.escapeSql(debitorname) + "', " +
                    makeSqlString("CLIENT") + ", " + makeSqlString(SOURCE_SYSTEM) + ", " + clientnr + ", 'Y', "+npId+", "+paId+");").intValue();


        } else {
            Integer debId = (Integer) idList.get( 0 ).get( 0 );
            appctx.getPersistencySession().executeJdbcCommand(
                    "UPDATE Debitors SET name = " + makeSqlString(debitorname) + ", is_active = 'Y' WHERE organization_id = " +
                            appctx.getOrganizationId() + " AND id = " + debId + ";");
        }
        // The person id comes from the insert or from the stored debitor row.
        return npId;
    }

    /**
     * Makes the person's role links match the server's role numbers. The query returns the role
     * number and id of each current link. With equal counts, every server number must appear among
     * them for the links to count as unchanged; otherwise all of the person's links in this
     * organization are deleted and the known roles inserted again. Role numbers without a
     * NaturalPersonRoles row are skipped.
     */
    private void checkRoles4UPdate(ApplicationContext appctx, int naturalperson_id,
                                   List<Integer> roles) {
        String sql = "SELECT naturalpersonroles.number, naturalpersonroles_naturalpersons.role_id FROM "+
                "NaturalPersonRoles_NaturalPersons naturalpersonroles_naturalpersons "+
                "INNER JOIN NaturalPersonRoles naturalpersonroles "+
                "ON (naturalpersonroles_naturalpersons.role_id = naturalpersonroles.id ) "+
                "AND (naturalpersonroles_naturalpersons.organization1_id = naturalpersonroles.organization_id)"+
                " WHERE (naturalpersonroles_naturalpersons.natperson_id = "+naturalperson_id+");";

        List<List<Object>> list =  appctx.getPersistencySession().executeJdbcQueryArray(sql);

        int sizeRolesinAma = list.size();
        if ((sizeRolesinAma == 0) && (roles.size() == 0))
            return;
        // An empty server list removes every link.
        if (roles.size() == 0) {
            String delsql = "Delete from NaturalPersonRoles_NaturalPersons where "+
                    "natperson_id = "+naturalperson_id+" and "+
                    "organization1_id = " +  appctx.getOrganizationId()+" and "+
                    "organization2_id = "+ appctx.getOrganizationId()+";";

            appctx.getPersistencySession().executeJdbcCommand(delsql);
            return;
        }
        if ((sizeRolesinAma == 0) && (roles.size() != 0) && (roles!=null) && (roles.size()>0)) {
            for (Integer rolenr : roles) {
                Integer roleid =getRolesMap(appctx).get(rolenr);
                if (roleid == null)
                    continue;
                appctx.getPersistencySession().executeJdbcInsert(
                        "INSERT INTO NaturalPersonRoles_NaturalPersons " +
                                "(organization1_id, organization2_id, role_id, natperson_id) VALUES (" +
                                appctx.getOrganizationId() + ", " + appctx.getOrganizationId()+ ", "+ roleid+", "+ naturalperson_id + ");");
            }
        }
        boolean changedsomething = true;
        // Example: links 3 and 5 with server list [5, 3] find both numbers and return without
        // writing. Server list [5, 7] misses 7, so the links are rewritten as 5 and 7, provided
        // role 7 exists.
        if (sizeRolesinAma == roles.size()) {
            for (int role : roles) {
                changedsomething = true;
                for (List<Object> item : list) {
                    if (role == (int) item.get(0)) {
                        changedsomething = false;
                        break;
                    }
                }
                if (changedsomething == true )
                    break;
                changedsomething = false;
            }
        }
        if (changedsomething == false)
            return;
        String delsql = "Delete from NaturalPersonRoles_NaturalPersons where "+
                "natperson_id = "+naturalperson_id+" and "+
                "organization1_id = " +  appctx.getOrganizationId()+" and "+
                "organization2_id = "+ appctx.getOrganizationId()+";";

        appctx.getPersistencySession().executeJdbcCommand(delsql);
        for (Integer rolenr : roles) {
            Integer roleid = getRolesMap(appctx).get(rolenr);
            if (roleid == null)
                continue;
            appctx.getPersistencySession().executeJdbcInsert(
                    "INSERT INTO NaturalPersonRoles_NaturalPersons " +
                            "(organization1_id, organization2_id, role_id, natperson_id) VALUES (" +
                            appctx.getOrganizationId() + ", " + appctx.getOrganizationId()+ ", "+ roleid+", "+ naturalperson_id + ");");
        }
    }
    /**
     * Runs the same synchronization for company links, compared by the companies' sourcenumber,
     * the server's company id. When the person has no links yet, the listed companies are linked
     * and the method returns. Companies not found locally are skipped in every branch.
     */
    private void setJuristicPersons2Debitors ( ApplicationContext appctx, int naturalperson_id, List<Integer> firmen) {
        String sql = "SELECT juristicpersons.sourcenumber, juristicpersons.id FROM "+
                "Juristicpersons_NaturalPersons juristicpersons_naturalpersons "+
                "INNER JOIN JuristicPersons juristicpersons "+
                "ON (juristicpersons_naturalpersons.organization2_id = juristicpersons.organization_id) "+
                "AND (juristicpersons_naturalpersons.juristicperson_id = juristicpersons.id) "+
                "WHERE (juristicpersons_naturalpersons.natperson_id = "+naturalperson_id+");";

        List<List<Object>> list =  appctx.getPersistencySession().executeJdbcQueryArray(sql);
        int sizeCompaniesinAma = list.size();
        if ((sizeCompaniesinAma == 0) && (firmen.size() == 0))
            return;
        if (firmen.size() == 0) {
            String delsql = "Delete from Juristicpersons_NaturalPersons where "+
                    "natperson_id = "+naturalperson_id+" and "+
                    "organization1_id = " +  appctx.getOrganizationId()+" and "+
                    "organization2_id = "+ appctx.getOrganizationId()+";";

            appctx.getPersistencySession().executeJdbcCommand(delsql);
            return;
        }
        if ((sizeCompaniesinAma == 0) && (firmen.size() != 0)) {

            for (int firma : firmen) {
                List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM juristicpersons WHERE sourcenumber = "+firma+" AND " +
                        " organization_id = " + appctx.getOrganizationId() + ";");
                if ((idList == null) || (idList.size() ==0)) {
                    continue;
                }
                Integer jurid = (Integer)idList.get( 0 ).get( 0 ) ;
                String myinsert = "INSERT INTO JuristicPersons_NaturalPersons "+
                        "(organization1_id, organization2_id, juristicperson_id\t, natperson_id) VALUES ("+
                        appctx.getOrganizationId() + ", " + appctx.getOrganizationId()+ ", "+ jurid.intValue() + ", "+ naturalperson_id + ");";
                appctx.getPersistencySession().executeJdbcCommand(myinsert);
            }
            return;
        }
        boolean changedsomething = true;
        // Example: linked companies with source numbers 7 and 9 and server list [9, 7] leave
        // everything as it is. Server list [7, 8] deletes both links and links 7 and 8, skipping 8
        // if it was never imported.
        if (sizeCompaniesinAma == firmen.size()) {
            for (int firma : firmen) {
                changedsomething = true;
                for (List<Object> item : list) {
                    if (firma == (int) item.get(0)) {
                        changedsomething = false;
                        break;
                    }
                }
                if (changedsomething == true )
                    break;
                changedsomething = false;
            }
        }
        if (changedsomething == false)
            return;
        String delsql = "Delete from Juristicpersons_NaturalPersons where "+
                "natperson_id = "+naturalperson_id+" and "+
                "organization1_id = " +  appctx.getOrganizationId()+" and "+
                "organization2_id = "+ appctx.getOrganizationId()+";";

        appctx.getPersistencySession().executeJdbcCommand(delsql);
        for (int firma : firmen) {
            List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM juristicpersons WHERE sourcenumber = "+firma+" AND " +
                    " organization_id = " + appctx.getOrganizationId() + ";");
            if ((idList == null) || (idList.size() ==0)) {
                continue;
            }
            Integer jurid = (Integer)idList.get( 0 ).get( 0 ) ;

            try {
                String myinsert = "INSERT INTO JuristicPersons_NaturalPersons "+
                        "(organization1_id, organization2_id, juristicperson_id\t, natperson_id) VALUES ("+
                        appctx.getOrganizationId() + ", " + appctx.getOrganizationId()+ ", "+ jurid + ", "+ naturalperson_id + ");";
                appctx.getPersistencySession().executeJdbcInsert(myinsert);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a value into text without quotes: null and blank give null, and anything else gives
     * the trimmed text with every double and single quote removed. A blank value reaches the catch
     * because trimToNull returns null before replace is called.
     */
    @SuppressWarnings("unused")
    private String getString(Object value) {
        if (value == null)
            return null;
        try {
            return( StringUtils.trimToNull(String.valueOf( value )).replace( "\"", "" ).replace( "'", "" ) );
        } catch (Exception exc) {
            return (null);
        }
    }

    /**
     * Produces an SQL literal: null becomes NULL, and anything else is wrapped in single quotes
     * with inner single quotes doubled by escapeSql, so it's becomes 'it''s'.
     */
    private String makeSqlString(String text) {
        if (text == null) {
            return("NULL");
        } else {
            return("'" + StringEscapeUtils.escapeSql(text) + "'");
        }
    }

    /**
     * Hands out juristic person numbers for the current import. The first call reads MAX(number) +
     * 1, and later calls add 1 in memory until executeManuell clears the cache. Example: a highest
     * number of 41 gives 42, then 43 without another query. An organization without rows makes MAX
     * null, the unboxing fails and 1 is returned without caching, so the next call queries again.
     */
    private Integer getNextJuristicPersonNumber(ApplicationContext appctx) {
        try {
            if (nextJuristPersonNumber == null) {
                List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT MAX(number) + 1 FROM JuristicPersons WHERE organization_id = " + appctx.getOrganizationId() + ";");
                if (nbrs.isEmpty())
                    nextJuristPersonNumber = 1;
                else
                    nextJuristPersonNumber = (int)(long)((Long)nbrs.get( 0 ).get( 0 ));
            } else {
                nextJuristPersonNumber++;
            }
            return(nextJuristPersonNumber);
        } catch (Exception exc) {
            return(1);
        }
    }
    /**
     * Uses the same caching and the same fallback to 1 for natural person numbers.
     */
    private Integer getNextNaturalPersonNumber(ApplicationContext appctx) {
        try {
            if (nextNaturalPersonNumber == null) {
                List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT MAX(number) + 1 FROM NaturalPersons WHERE organization_id = " + appctx.getOrganizationId() + ";");
                if (nbrs.isEmpty())
                    nextNaturalPersonNumber = 1;
                else
                    nextNaturalPersonNumber = (int)(long)((Long)nbrs.get( 0 ).get( 0 ));
            } else {
                nextNaturalPersonNumber++;
            }
            return(nextNaturalPersonNumber);
        } catch (Exception exc) {
            return(1);
        }
    }
    /**
     * Clears its cache on every call, so each number is read afresh as MAX(number) + 1, which
     * already counts addresses inserted earlier in the same import.
     */
    private Integer getNextPostalAddressNumber(ApplicationContext appctx) {
        try {
            nextPostalAddressNumber = null;
            if (nextPostalAddressNumber == null) {
                List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT MAX(number) + 1 FROM PostalAddresses WHERE organization_id = " + appctx.getOrganizationId() + ";");
                if (nbrs.isEmpty())
                    nextPostalAddressNumber = 1;
                else
                    nextPostalAddressNumber = (int)(long)((Long)nbrs.get( 0 ).get( 0 ));
            } else {
                nextPostalAddressNumber++;
            }
            return(nextPostalAddressNumber);
        } catch (Exception exc) {
            return(1);
        }
    }
    /**
     * Also reads MAX(number) + 1 afresh on every call, because the cache is cleared first.
     */
    private Integer getNextDebitorNumber(ApplicationContext appctx) {
        try {
            nextDebitorNumber = null;
            if (nextDebitorNumber == null) {
                List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT MAX(number) + 1 FROM Debitors WHERE organization_id = " + appctx.getOrganizationId() + ";");
                if (nbrs.isEmpty())
                    nextDebitorNumber = 1;
                else
                    nextDebitorNumber = (int)(long)((Long)nbrs.get( 0 ).get( 0 ));
            } else {
                nextDebitorNumber++;
            }

            return(nextDebitorNumber);
        } catch (Exception exc) {
            return(1);
        }
    }
    /**
     * Maps role number to NaturalPersonRoles id for the organization. It is loaded on first use
     * and then served from rolesmap until executeManuell clears it, so roles inserted after
     * loading are not seen. On a query error it returns null.
     */
    private Map<Integer, Integer> getRolesMap(ApplicationContext appctx) {
        try {
            if (rolesmap == null) {
                List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT id, number FROM NaturalPersonroles WHERE organization_id = " + appctx.getOrganizationId() + ";");
                rolesmap = new HashMap<> ();
                for( List<Object> tnr : nbrs) {
                    Integer id = (Integer) tnr.get(0);
                    Integer nbr = (Integer) tnr.get(1);
                    rolesmap.put(nbr,id);
                }
            }
            return (rolesmap);
        } catch (Exception exc) {
            return(null);
        }

    }
}
