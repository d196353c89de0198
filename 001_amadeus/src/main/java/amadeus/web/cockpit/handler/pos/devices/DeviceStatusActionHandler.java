/*
 * Renders the device and printer status page and runs slip actions for it. handleGetRequest drops
 * any session "detailview" and converts the "bdatum" parameter from dd.MM.yyyy to yyyyMMdd. It
 * then either answers deleteslip, printslip or boninfo with a plain string from the private
 * helpers, or fills Velocity parameters for the status template. Those parameters hold either a
 * slip search result or all printers with their status, plus date, translator and a printer
 * visibility map. A second template produces the toolbar script, and the servlet wraps both.
 * handlePostRequest copies "businessdate" into a request attribute and re-enters handleGetRequest.
 */
package amadeus.web.cockpit.handler.pos.devices;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarButton;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarInput;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarItem;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarSeparator;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Shares one instance across requests; it keeps no fields besides that instance.
 */
public class DeviceStatusActionHandler implements ActionHandler {

    private static ActionHandler instance = new DeviceStatusActionHandler();

    private DeviceStatusActionHandler() {
    }

    public static ActionHandler getInstance() {
        return instance;
    }
        
    /**
     * printernr, zcount and newprinternr are all required. A missing or non-numeric value makes
     * Integer.valueOf throw NumberFormatException, which gives "error". slipid is passed through
     * unchecked.
     */
    private String printSlip(AmadeusCockpit servlet, HttpServletRequest request, String bdate) {
        try {

            int printernr = Integer.valueOf(request.getParameter("printernr"));
            String id = request.getParameter("slipid");
            int zcount = Integer.valueOf(request.getParameter("zcount"));
            String newpr = request.getParameter("newprinternr");
            int newprinternr = Integer.valueOf(newpr);
            servlet.getWebSession(request.getSession()).printSlip(id, printernr, newprinternr, bdate, zcount);
            return "okay";
        }
        catch (NullPointerException | NumberFormatException e) {
            return "error";
        }
    }
    /**
     * printernr is required, while zcount is optional and defaults to 0. Failures are printed and
     * answered with "error".
     */
    private String deleteSlip(AmadeusCockpit servlet, HttpServletRequest request, String bdate) {
        try {

            int printernr = Integer.valueOf(request.getParameter("printernr"));
            String id = request.getParameter("slipid");
            int zcount = 0;
            if (request.getParameter("zcount")!=null){
                zcount=Integer.valueOf(request.getParameter("zcount"));
            }
            servlet.getWebSession(request.getSession()).deleteSlip(id, printernr, bdate, zcount);
            return "okay";
        }
        catch (NullPointerException | NumberFormatException e) {
            e.printStackTrace();
            return "error";
        }
    }
    /**
     * Returns the web session's info text for the slip; zcount defaults to 0 and a bad zcount
     * gives "error".
     */
    private String bonInfo(AmadeusCockpit servlet, HttpServletRequest request, String bdate) {
        try {
            String id = request.getParameter("slipid");
            int zcount = 0;
            if (request.getParameter("zcount")!=null){
                zcount=Integer.valueOf(request.getParameter("zcount"));
            }
            String info = servlet.getWebSession(request.getSession()).bonInfo(id, bdate, zcount);
            return info;
        }
        catch (NullPointerException | NumberFormatException e) {
            return "error";
        }
    }
    /**
     * Passes the search straight to the web session; callers use -1 for a number criterion that
     * was not given.
     */
    private List<Map<String, Object>> bonsearch(AmadeusCockpit servlet, HttpServletRequest request, String bdate, 
            int sysnumber, int bonnumber, int billnumber, List<Integer> printers){
        List<Map<String, Object>> slips = servlet.getWebSession(request.getSession()).bonSearch(sysnumber,bonnumber,billnumber, bdate, printers);
        return slips;
    }
    
    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        // Clears the session view so detail handlers opened later build their own instead of
        // reusing a stale one.
        request.getSession().removeAttribute("detailview");
        // SimpleDateFormat is not thread-safe, so both formats are created per call rather than
        // shared.
        SimpleDateFormat uiformat=new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat amaformat=new SimpleDateFormat("yyyyMMdd");
        String action = request.getParameter("action");
        if (request.getAttribute("action") != null) action = (String)request.getAttribute("action");
        
        String busistring="";
        // An unparseable date prints its stack trace and leaves busistring empty; a parsed one
        // becomes eight digits, year first.
        if (request.getParameter("bdatum")!=null){
            try {
                Date bdate= uiformat.parse(request.getParameter("bdatum"));
                busistring=amaformat.format(bdate);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Map<String, Object> params = new HashMap<>();
        boolean isSearch=false;
        // These three actions answer with a short string and return before any page parameters are
        // built.
        if ("deleteslip".equalsIgnoreCase(action)) {
            return this.deleteSlip(servlet, request, busistring);            
        }
        if ("printslip".equalsIgnoreCase(action)) {
            return this.printSlip(servlet,request, busistring);
        } 
        if ("boninfo".equalsIgnoreCase(action)) {
            String ret  = this.bonInfo(servlet, request, busistring);
            return ret;
        }
        if ("searchbon".equalsIgnoreCase(action)){
            // -1 marks a criterion as not given. Blank fields are skipped, and a non-numeric one
            // makes the handler return null.
            int sysnumber=-1;
            int bonnumber=-1;
            int billnumber=-1;
            try {
                String strsys = request.getParameter("systemnumber");
                if (StringUtils.trimToNull(strsys) != null) sysnumber = new Integer(strsys.trim());
                String strbon = request.getParameter("bonnumber");
                if (StringUtils.trimToNull(strbon) != null) bonnumber =  new Integer(strbon.trim());
                String strbill = request.getParameter("rechnummer");
                if (StringUtils.trimToNull(strbill) != null) billnumber =  new Integer(strbill.trim());
            }
            catch (NullPointerException | NumberFormatException e) {
                return null;
            }
            Map<String, String>showinweb = new HashMap<>();
            String printer2show = request.getParameter("printers");
            // "printers" holds "|"-separated entries whose text before "_" is a printer number.
            // Each listed printer is searched and gets visibility "3".
            String[] keys = StringUtils.split(printer2show, "|");
            List<Integer> printers = new ArrayList<>();
            for (String k : keys) {
                String key = StringUtils.substringBefore(k, "_");
                String value="3";
                printers.add(new Integer(key));
                showinweb.put(key, value);
            }
            params.put("show", showinweb);
            isSearch=true;
            params.put("printers", this.bonsearch(servlet, request, busistring, sysnumber, bonnumber, billnumber, printers));
            // Criteria left at -1 are shown as empty form fields.
            params.put("sysnumber", (sysnumber==-1?"":sysnumber));
            params.put("bonnumber", (bonnumber==-1?"":bonnumber));
            params.put("rechnummer", (billnumber==-1?"":billnumber));
        }
        String businessdate="";
        // The shown date is the raw "bdatum" text when present, otherwise the session's business
        // date formatted as dd.MM.yyyy.
        if (request.getParameter("bdatum")!=null){
            
            businessdate=request.getParameter("bdatum");
            params.put("datum", businessdate);
        }
        else {
            params.put("datum", uiformat.format(servlet.getWebSession(request.getSession()).getBusinessDate()));
        }
        // Without a search, the raw "bdatum" text, or "" when absent, is passed to
        // getPrintersWithStati rather than the converted busistring.
        if (!isSearch){
            params.put("printers", servlet.getWebSession(request.getSession()).getPrintersWithStati(businessdate));
            params.put("sysnumber","");
            params.put("bonnumber","");
            params.put("rechnummer","");
        }
        params.put("trl", translator);

        params.put("app", "pos");
        params.put("id", "devicestatus");

        if (request.getParameter("from") != null) params.put("from",request.getParameter("from"));
        // Rebuilds the visibility map from "key_value" entries, for example "3_1|5_0" gives {3=1,
        // 5=0}, replacing any map set by a search.
        if ("refresh".equalsIgnoreCase(action)) {
            Map<String, String>showinweb = new HashMap<>();
            String printer2show = request.getParameter("printers");
            String[] keys = StringUtils.split(printer2show, "|");
            for (String k : keys) {
                String key = StringUtils.substringBefore(k, "_");
                String value = StringUtils.substringAfter(k, "_");
                showinweb.put(key, value);                
            }
            params.put("show", showinweb);
        }
        if (request.getAttribute("message") != null)  params.put("message", request.getAttribute("message"));
        // Renders the status page body from the collected parameters.
        String view = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/detailview/pos/devices/detailview.devicestatus.vm", params);

        // The toolbar parameters use a Hashtable, which rejects null values; every value put here
        // is a non-null literal or object.
        params = new Hashtable<String, Object>();
        params.put("trl", translator);

        params.put("name", "detailToolbar");

        List<ToolbarItem> list = new ArrayList<>();

        // The integers are the items' positions in the toolbar; items are listed out of position
        // order.
        list.add(new ToolbarButton(translator, "detailToolbar", "back", 2, "back", "", "", "history.go(-1)"));
        list.add(new ToolbarSeparator(translator, "detailToolbar", "sep1", 3));

        list.add(new ToolbarButton(translator, "detailToolbar", "refresh", 4, "refresh", "", "", "document.location.reload(true);"));

        // The input and the find button run the same navigation, reloading this page with the
        // escaped query in "q".
        list.add(new ToolbarInput(translator, "detailToolbar", "q", 17, "", 80, "location.href='/amadeus/cockpit?app=pos&type=devicestatus&action=show&q=' + escape(detailToolbar.getValue('q'));"));
        list.add(new ToolbarButton(translator, "detailToolbar", "find", 18, "find", "", "", "location.href='/amadeus/cockpit?app=pos&type=devicestatus&action=show&q=' + escape(detailToolbar.getValue('q'));"));

        list.add(new ToolbarSeparator(translator, "detailToolbar", "sep3", 16));

        params.put("buttons", list);

        params.put("parent", "amadeusLayout.cells(\"b\")");
        params.put("background", "background: url('/amadeus/bg.jpg') repeat;");

        // Appends script that hides the header of layout cell "b", attaches the "devicestatus"
        // element to it and adds a status bar.
        String controller = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", params) + "\n" + 
                        "amadeusLayout.cells(\"b\").hideHeader();\n" +
                        "amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"devicestatus\"));\n" +
                        "statusBar = amadeusLayout.cells(\"b\").attachStatusBar();";

        String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";

        return servlet.wrap(request, app, "devices", language, translator, view, controller);
    }

    /**
     * Builds a "devicestatus" view that carries the printer types and ACF list as parameters, and
     * stores it in the session.
     */
    private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
        DetailView dv = new DetailView("pos", "devices", "devicestatus", "devicestatus", null, parent, null);
        
        dv.addParam("printertypes", servlet.getWebSession(request.getSession()).getPrinterTypes());
        dv.addParam("acfs", servlet.getWebSession(request.getSession()).getAcfs());

        request.getSession().setAttribute("detailview", dv);

        return dv;
    }


    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {

        // Exposes the posted business date as a request attribute, then renders like a GET.
        if (parameters.get("businessdate")!=null) {
            request.setAttribute("businessdate", parameters.get("businessdate"));
        }
       
        return handleGetRequest(servlet, language, translator, request);
    }
}
