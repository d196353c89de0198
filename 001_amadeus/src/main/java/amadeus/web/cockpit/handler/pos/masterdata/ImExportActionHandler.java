/*
 * Serves the masterdata import/export page of the POS cockpit. A GET with an export parameter
 * writes a file or text straight to the servlet response, taken from the request attribute
 * "response", and returns null. Any other GET renders the import/export template with a
 * back-button toolbar inside the masterdata page. A POST decodes an uploaded base64 Excel file,
 * imports it through the web session, stores the result lines as the request attribute "result",
 * and then renders the page through the GET handler.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.biz.push.impl.Base64;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarButton;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarItem;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarSeparator;
import amadeus.web.cockpit.handler.ActionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ImExportActionHandler implements ActionHandler {
	private static ImExportActionHandler instance = new ImExportActionHandler();
	
	private ImExportActionHandler() { super(); }
	
	/**
	 * returns an instance of this class.
	 */
	public static ImExportActionHandler getInstance() {
		return instance;
	}
	
	/**
	 * handles GET-Requests.
	 */
	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		// Drops any detail view from the session so that master-data screens opened later build a
		// fresh one.
		request.getSession().removeAttribute("detailview");

		// export: the data is written directly to the response
		if (request.getParameter("export") != null) {
			// Export output bypasses the page wrapper; the caller has to put the servlet response
			// into this request attribute beforehand.
			HttpServletResponse response = (HttpServletResponse)request.getAttribute("response");
			
			try {
				// An unknown export value writes nothing; null is still returned.
				if ("masterdata".equals(request.getParameter("export"))) {
					response.addHeader("Content-Type", "application/vnd.ms-excel");
					// The download name is the organization name with spaces turned into
					// underscores, so "My Shop" becomes "My_Shop.xls".
					response.addHeader("Content-Disposition", "attachment; filename=\"" + 
							servlet.getWebSession(request.getSession()).getOrganizationName().replace(' ', '_') + ".xls\"");
					
					response.getOutputStream().write(servlet.getWebSession(request.getSession()).getMasterdataExcelExport());
					response.getOutputStream().flush();
					
				} else if ("ideaexport".equals(request.getParameter("export"))) {
					response.addHeader("Content-Type", "text/plain");
					
					// The date range parameters are passed through unchanged, and may be null, to
					// the idea, insika and rksv exports.
					String dateFrom = request.getParameter("datefrom");
					String dateUntil = request.getParameter("dateuntil");
					
					response.getWriter().print(servlet.getWebSession(request.getSession()).initiateIdeaExport(dateFrom, dateUntil));
					
				} else if ("insikaexport".equals(request.getParameter("export"))) {
					response.addHeader("Content-Type", "text/plain");
					
					String dateFrom = request.getParameter("datefrom");
					String dateUntil = request.getParameter("dateuntil");
					
					response.getWriter().print(servlet.getWebSession(request.getSession()).initiateInsikaExport(dateFrom, dateUntil));
					
				} else if ("rksvexport".equals(request.getParameter("export"))) {
					response.addHeader("Content-Type", "text/plain");
					
					String dateFrom = request.getParameter("datefrom");
					String dateUntil = request.getParameter("dateuntil");
					
					response.getWriter().print(servlet.getWebSession(request.getSession()).initiateRksvExport(dateFrom, dateUntil));
					
				} else if ("articlesales".equals(request.getParameter("export"))) {
					response.addHeader("Content-Type", "application/vnd.ms-excel");
					response.addHeader("Content-Disposition", "attachment; filename=\"" + 
							servlet.getWebSession(request.getSession()).getOrganizationName().replace(' ', '_') + ".xls\"");
					
					String dateFrom = request.getParameter("datefrom");
					String dateUntil = request.getParameter("dateuntil");
					
					response.getOutputStream().write(servlet.getWebSession(request.getSession()).getArticleSalesExcelExport(dateFrom, dateUntil));
					response.getOutputStream().flush();
				}
				
				
			} catch (IOException e) {
				// A write failure is only printed, and the handler still returns null.
				e.printStackTrace();
			}
			
			return null;
		}
		
		// Template parameters: the translator, the app, the element id "closebusiness" that the
		// controller script attaches, and any message or import result set by the POST handler.
		Map<String,Object> params = new HashMap<String,Object>();	
		params.put("trl", translator);
		params.put("app", "pos");
		params.put("id", "closebusiness");
		
		if (request.getAttribute("message") != null)
			params.put("message", request.getAttribute("message"));

		if (request.getAttribute("result") != null)
			params.put("result", request.getAttribute("result"));
		
		String view = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/detailview/pos/masterdata/detailview.imexport.vm", params);		
		
		// Hashtable does not accept null values, so everything put into it must be non-null.
		params = new Hashtable<String,Object>();
		params.put("trl", translator);
		params.put("name", "detailToolbar");
		
		List<ToolbarItem> list = new ArrayList<ToolbarItem>();
		
		// The back button steps back through the browser history.
		list.add(new ToolbarButton(translator, "detailToolbar","back",2,"back","","","history.go(-1)"));

		list.add(new ToolbarSeparator(translator, "detailToolbar","sep1",3));
				
		params.put("buttons", list);
		params.put("parent", "amadeusLayout.cells(\"b\")");
		
		// Along with the toolbar script, the controller hides the header of layout cell "b", shows
		// the rendered "closebusiness" element in it and attaches a status bar.
		String controller = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", params) +
			"\namadeusLayout.cells(\"b\").hideHeader();\n" + 
			"amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"closebusiness\"));\n" +
			"statusBar = amadeusLayout.cells(\"b\").attachStatusBar();";
		
		String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
		
		return servlet.wrap(request, app, "masterdata", language, translator, view, controller);
	}
	
	/**
	 * handles POST-Requests.
	 */
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		try {
			// The "xls" parameter holds the uploaded Excel file as base64.
			byte[] xls = Base64.decode(parameters.get("xls"));
			
			// A null or empty decoded file skips the import and is treated like an import that
			// returned no errors.
			List<String> result = xls != null && xls.length > 0 ? servlet.getWebSession(request.getSession()).setMasterdataExcelImport(xls) : new ArrayList<String>();
			
			// An empty list means success and gets a success line; otherwise a failure heading is
			// put in front of the error lines.
			if (result.isEmpty())
				result.add("<b>Stammdaten wurden erfolgreich importiert!</b>"); 
			else
				result.add(0, "<b>Stammdaten konnten nicht importiert werden!</b><br />"); 

			request.setAttribute("result", result);
				
		} catch (IOException e) {
			// On an IOException no result is set, so the page renders without one.
			e.printStackTrace();
		}
		
		return this.handleGetRequest(servlet, language, translator, request);
	}	
}
