/*
 * Shows and performs the pos close of business. A GET renders the close business form with the
 * organization data, the close business logs and any result message, plus a toolbar with a back
 * button. A POST works out the date to close, rejects a date before today, asks the web session to
 * close business and stores a message key as a request attribute. It then renders the page through
 * the GET path, so the message appears on it.
 */
package amadeus.web.cockpit.handler.pos.config;

import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarButton;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarItem;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarSeparator;
import amadeus.web.cockpit.handler.ActionHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class CloseBusinessActionHandler implements ActionHandler {

    private static ActionHandler instance = new CloseBusinessActionHandler();

    private CloseBusinessActionHandler(){
        super();
    }

    public static ActionHandler getInstance(){
        return CloseBusinessActionHandler.instance;
    }

    @Override
    public String handleGetRequest(final AmadeusCockpit servlet,
                                   final Language language,
                                   final Translator translator,
                                   final HttpServletRequest request){
        request.getSession().removeAttribute("detailview");
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("trl", translator);
        params.put("app", "pos");
        params.put("id", "closebusiness");

        // The message is only present when handlePostRequest set it on this same request before
        // calling here.
        if (request.getAttribute("message") != null){
            params.put("message", request.getAttribute("message"));
        }

        Map<String, Object> p = new HashMap<String, Object>();
        p.put("org", servlet.getWebSession(request.getSession()).getOrganization());
        // Only the "logs" entry of the session's close business map is handed to the template.
        p.put("logs", servlet.getWebSession(request.getSession()).getCloseBusinessLogs().get("logs"));

        params.put("params", p);

        final String view = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/customview/pos/config/customview.closebusiness.vm", params);

        params = new Hashtable<String, Object>();
        params.put("trl", translator);
        params.put("name", "detailToolbar");
        final List<ToolbarItem> list = new ArrayList<ToolbarItem>();

        // Fixed ids 2 and 3 for the back button and its separator.
        list.add(new ToolbarButton(translator, "detailToolbar", "back", 2, "back", "", "", "history.go(-1)"));
        list.add(new ToolbarSeparator(translator, "detailToolbar", "sep1", 3));

        params.put("buttons", list);
        params.put("parent", "amadeusLayout.cells(\"b\")");

        final String controller = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", params)
                                  + "\n"
                                  + "amadeusLayout.cells(\"b\").hideHeader();\n"
                                  + "amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"closebusiness\"));\n"
                                  + "statusBar = amadeusLayout.cells(\"b\").attachStatusBar();";

        String app = "pos";
        if (request.getParameter("app") != null){
            app = request.getParameter("app");
        }

        return servlet.wrap(request, app, "closebusiness", language, translator, view, controller);
    }

    @Override
    public String handlePostRequest(final AmadeusCockpit servlet,
                                    final Language language,
                                    final Translator translator,
                                    final HttpServletRequest request,
                                    final Map<String, String> parameters){
        try{
            // Any non-blank value enables closing tables, so "on" and "0" both count as true.
            final boolean closeTables = StringUtils.trimToNull(parameters.get("closetables")) != null;
            final String businessDate = StringUtils.trimToNull(parameters.get("businessdate"));
            Date date;
            final Map<String, Object> organization = servlet.getWebSession(request.getSession()).getOrganization();
            // The master data date pattern is used for the organization's stored business date,
            // the custom date and today's date alike.
            final SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());

            final Calendar bDate = Calendar.getInstance();

            // Without a stored business date, bDate starts at the current moment.
            if (StringUtils.trimToNull((String)organization.get("businessdate")) != null){
                bDate.setTime(sdf.parse((String)organization.get("businessdate")));
            }

            // "next" means the stored business date plus one day. With no stored date, it means
            // this moment tomorrow.
            bDate.add(Calendar.DATE, 1);

            if ("this".equals(businessDate)){
                // A null date is handed to closeBusiness as it is, and it also skips the past-date
                // check below.
                date = null;
            }else if ("next".equals(businessDate)){
                date = bDate.getTime();
            }else{
                try{
                    // A missing or unparsable custom date is refused and nothing is closed.
                    date = sdf.parse(StringUtils.trimToNull(parameters.get("date")));
                }catch (Exception exc){
                    // Returns at once with the failure message, without attempting to close.
                    request.setAttribute("message", "detail.save.notokay");
                    return handleGetRequest(servlet, language, translator, request);
                }
            }

            // today truncated to the precision of the date format
            Date now = null;
            try{
                // Formatting and parsing again drops whatever the pattern lacks. With a day-only
                // pattern, now becomes today at midnight, so a date of today passes the check
                // below.
                now = sdf.parse(sdf.format(new Date()));
            }catch (final ParseException e){
                now = null;
            }

            // Only dates strictly before today are refused; a date equal to today goes on to
            // closeBusiness.
            if (date != null && now.getTime() > date.getTime()){
                request.setAttribute("message", "detail.date.small");
            }else if (servlet.getWebSession(request.getSession()).closeBusiness(date, closeTables)){
                request.setAttribute("message", "detail.save.okay");
            }else{
                request.setAttribute("message", "detail.save.notokay");
            }
        }catch (final ParseException e){
            e.printStackTrace();
        }

        return handleGetRequest(servlet, language, translator, request);
    }
}
