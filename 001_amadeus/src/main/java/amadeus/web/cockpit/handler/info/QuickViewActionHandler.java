/*
 * Renders the info quick view page. It reads the report, table, time span and waiter filters from
 * the request, asks the web session for the matching quick view data, and passes that data with a
 * German money formatter to a Velocity template. When a report parameter is present, the
 * standalone template output is returned as it is. Otherwise the view is combined with a
 * back/refresh toolbar script and wrapped by the servlet into the cockpit layout. POST requests
 * are served exactly like GET.
 */
package amadeus.web.cockpit.handler.info;

import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarButton;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarItem;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarSeparator;
import amadeus.web.cockpit.handler.ActionHandler;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class QuickViewActionHandler implements ActionHandler {


    @Override
    public String handleGetRequest(final AmadeusCockpit servlet,
                                   final Language language,
                                   final Translator translator,
                                   final HttpServletRequest request) {
        request.getSession().removeAttribute("detailview");
        Map<String, Object> context = new HashMap<String, Object>();

        context.put("trl", translator);
        context.put("app", "info");
        context.put("id", "quickview");
        context.put("waiters", servlet.getWebSession(request.getSession()).getWaiters());

        // The report name is trimmed and lower-cased, so " Sales " and "sales" select the same
        // report. A blank parameter becomes null, which leads to the full cockpit page rather than
        // the standalone one.
        String reportParam = StringUtils.trimToNull(request.getParameter("report"));
        if (null != reportParam) {
            reportParam = reportParam.toLowerCase();
        }
        final String tableParam = StringUtils.trimToNull(request.getParameter("table"));
        final String dateFromParam = StringUtils.trimToNull(request.getParameter("dateFrom"));
        String tableNumber = null;

        // the table filter only applies to the current time span
        if (null != tableParam && (null == dateFromParam || "CURRENT".equals(dateFromParam))) {
            // For example, table=12 with dateFrom=CUSTOMSPAN leaves tableNumber null, so the
            // session gets no table filter.
            tableNumber = tableParam;
        }

        // Without a dateFrom parameter, the template sees the name of NamedTimeSpan.CURRENT, which
        // is the same span the table filter treats as the default.
        context.put("dateFrom", null != dateFromParam ? dateFromParam : NamedTimeSpan.CURRENT.name());

        Date dateFrom = null;
        Date dateUntil = null;
        // Only a custom span parses start and end. For every other span, both dates stay null when
        // handed to the session.
        if ("CUSTOMSPAN".equalsIgnoreCase(dateFromParam)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            try {
                // A missing start or end parameter makes parse throw NullPointerException, which
                // is caught like an unparsable value.
                dateFrom = sdf.parse(request.getParameter("start"));
                dateUntil = sdf.parse(request.getParameter("end"));
                context.put("start", request.getParameter("start"));
                context.put("end", request.getParameter("end"));
            } catch (ParseException | UnsupportedOperationException | ClassCastException | NullPointerException | IllegalArgumentException exc) {
                // The form fields fall back to today's date. If start parsed but end failed,
                // dateFrom keeps its parsed value while dateUntil stays null, and both are passed
                // on as they are.
                context.put("start", sdf.format(new Date()));
                context.put("end", sdf.format(new Date()));
            }
        }

        // Unlike the other filters, the waiter value is not trimmed. A missing one is null and is
        // left out of the context.
        final String waiterParam = request.getParameter("waiter");

        if (waiterParam != null) {
            context.put("waiter", waiterParam);
        }

        final Map<String, Object> data = servlet.getWebSession(request.getSession()).getQuickViewData(reportParam, tableNumber, dateFrom, dateUntil, waiterParam);
        // The sums are shown in the currency as the bill shows prices (unit: the stored value of 1,
        // e.g. 7600000 is 7,60).
        final NumberFormat money = NumberFormat.getInstance(Locale.GERMANY);
        // Fixed two decimals with German grouping: 7.6 is shown as "7,60" and 1234.5 as
        // "1.234,50".
        money.setMinimumFractionDigits(2);
        money.setMaximumFractionDigits(2);
        context.put("money", money);
        // Removing "unit" from the returned map keeps it out of the data entries, and the template
        // receives it separately.
        context.put("unit", data.remove("unit"));
        context.put("data", data);

        if (reportParam != null) {
            context.put("report", reportParam);
            // The standalone template output is returned directly, with no toolbar script and no
            // servlet wrapping.
            return VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/customview/info/customview.quickview.standalone.vm", context);
        }

        final String view = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/customview/info/customview.quickview.vm", context);
        // A fresh context is built for the toolbar template, so none of the quick view entries
        // reach it.
        context = new Hashtable<String, Object>();
        context.put("trl", translator);
        context.put("name", "detailToolbar");
        final List<ToolbarItem> list = new ArrayList<ToolbarItem>();
        // Toolbar ids start at 2 and increase per item, giving 2 to 5 for back, separator, refresh
        // and separator.
        int toolbarID = 2;
        list.add(new ToolbarButton(translator, "detailToolbar", "back", toolbarID++, "back", "", "", "history.go(-1)"));
        list.add(new ToolbarSeparator(translator, "detailToolbar", "sep1", toolbarID++));
        list.add(new ToolbarButton(translator, "detailToolbar", "refresh", toolbarID++, "refresh", "", "", "document.location.reload(true);"));
        list.add(new ToolbarSeparator(translator, "detailToolbar", "sep3", toolbarID++));

        context.put("buttons", list);
        context.put("parent", "amadeusLayout.cells(\"b\")");
        // The script renders the toolbar into layout cell "b", hides that cell's header, attaches
        // the element with id "quickview" (the id put into the first context) and stores the
        // cell's status bar in statusBar.
        final String controller = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", context)
                + System.lineSeparator()
                + "amadeusLayout.cells(\"b\").hideHeader();"
                + System.lineSeparator()
                + "amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"quickview\"));"
                + System.lineSeparator()
                + "statusBar = amadeusLayout.cells(\"b\").attachStatusBar();";
        // app defaults to "info" only when the parameter is absent. It is not trimmed, so an empty
        // value is kept.
        final String appParam = request.getParameter("app");
        String app = "info";
        if (null != appParam) {
            app = appParam;
        }
        return servlet.wrap(request, app, "quickview", language, translator, view, controller);
    }

    @Override
    public String handlePostRequest(final AmadeusCockpit servlet,
                                    final Language language,
                                    final Translator translator,
                                    final HttpServletRequest request,
                                    final Map<String, String> parameters) {
        // The parameters map is ignored, and the filters are read again from the request.
        return handleGetRequest(servlet, language, translator, request);
    }

}
