/*
 * Serves the cockpit's master-data pages for financial service providers: listing, showing,
 * creating, deleting and saving them, plus connection tests for voucher services and ElPay. GET
 * requests branch on the "action" value. Most branches work on a DetailView kept in the session
 * under "detailview", which holds the loaded items and the index of the selected one. POST saves
 * build a provider map, store it through the web session and reload the view. They then set the
 * request attributes "action" and "view" and hand over to handleGetRequest, which renders the form
 * for the saved item.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.biz.interpreter.impl.finance.ElPay;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.interpreter.impl.finance.voucher.impl.GastroToken;
import amadeus.biz.interpreter.impl.finance.voucher.impl.PcCaddie;
import amadeus.biz.interpreter.impl.finance.voucher.impl.VoucherOnlineImpl;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless handler: all per-user state lives in the HTTP session's DetailView, so one shared
 * instance can serve every request.
 */
public final class FinancialServiceProviderActionHandler implements ActionHandler {


	/**
	 * Created once when the class loads; with the private constructor, getInstance always returns
	 * this same object.
	 */
	private static ActionHandler instance = new FinancialServiceProviderActionHandler();

	private FinancialServiceProviderActionHandler(){}

	public static ActionHandler getInstance() {
		return FinancialServiceProviderActionHandler.instance;
	}

	/**
	 * Reads the connection data from the request and tests one voucher service with it. Returns
	 * the fixed success text on success, the provider's message on failure, or "error" on the
	 * exceptions caught below.
	 */
	private String testVoucher(AmadeusCockpit servlet, HttpServletRequest request) {
		try {
			String strnumber = request.getParameter("number");			
			String user = request.getParameter("user");
			String pwed = request.getParameter("pwd");
			String strstore = request.getParameter("store");
			String urlvoucher = request.getParameter("urlvoucher");
			
			// A null or blank URL falls back to the built-in default endpoint.
			if(StringUtils.trimToNull(urlvoucher) == null) {
				urlvoucher = "https://webservice01.giftcard.example/GIFTCARD/GIFTCARD.asmx?";
			}
						
			// only validates that the number is numeric
			Integer.valueOf(strnumber);
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("user", user);
			params.put("pwd", pwed);
			params.put("storenummer", strstore);
			params.put("urlvoucher", urlvoucher);
			
			ServiceProviderResult ret;
			String vtype = request.getParameter("vtype");
			// "GASTROTOKEN" and "PCCADDIE" are matched without regard to case; any other value,
			// including a missing one, tests VoucherOnlineImpl.
			if(vtype != null && "GASTROTOKEN".equalsIgnoreCase(vtype)) {
				ret = GastroToken.getInstance().testConnection(params);				
			} else if(vtype != null && "PCCADDIE".equalsIgnoreCase(vtype) ) {
				ret = PcCaddie.getInstance().testConnection(params);
			} else {
				ret = VoucherOnlineImpl.getInstance().testConnection(params);				
			}
			if(ret.getResult() == ServiceProviderResult.TransactionResult.SUCCESS) {
				return "Verbindung hergestellt";
			} else {
				return ret.getMessage();
			}
		} catch(NullPointerException | NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Reached when a caught exception occurs, e.g. a missing number or "12345678901", which
		// exceeds the int range and makes Integer.valueOf throw NumberFormatException.
		return "error";
	}
	
	/* (non-Javadoc)
	 * @see amadeus.web.cockpit.handler.ActionHandler#handleGetRequest(amadeus.web.cockpit.AmadeusCockpit, amadeus.i18n.Language, amadeus.tools.velocity.Translator, javax.servlet.http.HttpServletRequest)
	 */
	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		// A request attribute overrides the parameter; handlePostRequest sets it to "show" so a
		// save falls through to the form display.
		String action = request.getParameter("action");
		if(request.getAttribute("action") != null) {
			action = (String)request.getAttribute("action");
		}
		if("vouchertest".equalsIgnoreCase(action)) {
			
			String ret = testVoucher(servlet, request);
			return ret;
		}  else if("testElPay".equalsIgnoreCase(action)) {
			
			String ip = request.getParameter("ip");
			String portstr = request.getParameter("port");
			String name = request.getParameter("name");
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ip", ip);
			params.put("name", name);
			int port;
			try {
				// A missing or non-numeric port, e.g. "abc", throws NumberFormatException and
				// returns the port error text instead of testing.
				port = new Integer(portstr);
			}catch(NumberFormatException e) {
				e.printStackTrace();
				return "Port muss eine Zahl sein";
			}
			params.put("port", port);
			
			ServiceProviderResult ret = ElPay.getInstance().testConnection(params);
			if( ret.isSuccess()) {
				return "Verbindung hergestellt";
			} else {
				return ret.getMessage();
			}
		} 
		String from = request.getParameter("from");
		// The session slot may hold a view whose id is not "financialserviceprovider"; such a view
		// is dropped so a fresh one is built below.
		DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
		if (dv != null && !"financialserviceprovider".equals(dv.getId())) {
			dv = null;
		}
		// A missing parent counts as 0; a non-numeric value throws NumberFormatException out of
		// this method.
		int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
		
		String query = request.getParameter("q");
		//make new view
		if (query == null) {
			//first call this handler
			if (dv == null) {
				dv = makeNewDetailView(servlet, request, parent);
			} else if ("show".equalsIgnoreCase(action)) {
				// Remembers the number of the selected item before the items are reloaded, or "0"
				// if the index lies past the end, so the same provider can be reselected
				// afterwards.
				String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
				dv.addAllItems(servlet.getWebSession(request.getSession()).getFinancialServiceProviders());
				dv.addParam("vats", servlet.getWebSession(request.getSession()).getVats());
				dv.setParent(0);
				// The loop keeps the last matching position, so with duplicate numbers the later
				// item wins.
				if(nbr != null && !"-1".equals(nbr)) {
					int idx = 0;
					for(Map<String, Object> item : dv.getItems()) {
						if(nbr.equals(item.get("number"))) {
							dv.setIdx(idx);
						}
						idx++;
					}
				}
			}
		} else {
			//first call this handler
			if (dv == null) {
				dv = makeNewDetailView(servlet, request, parent);
			}
			// A blank search shows all providers and stores an empty query; otherwise the query is
			// wrapped in % signs, e.g. "gift" becomes "%gift%".
			if (StringUtils.trimToNull(query) == null) {				
				dv.addAllItems(servlet.getWebSession(request.getSession()).getFinancialServiceProviders());
				dv.setQuery("");
			} else {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getFinancialServiceProviders("%" + query + "%"));			
				dv.setQuery(query);
			}
			// Stored again so the next request finds this view, even if it was reused from the
			// session.
			request.getSession().setAttribute("detailview", dv);
		}
		dv.getViewMode();
		if ("show".equalsIgnoreCase(action)) {
			dv.setFrom(from);
			String view = request.getParameter("view");
			if(request.getAttribute("view") != null) {
				view = (String)request.getAttribute("view");
			}
			// Form mode needs at least one item to show; any other view value, or an empty form,
			// falls back to icon mode.
			if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty()) {
				dv.setViewMode(DetailView.ViewMode.form);
			} else if ("grid".equals(view)) {
				dv.setViewMode(DetailView.ViewMode.grid);
			} else {
				dv.setViewMode(DetailView.ViewMode.icon);
			}
			String nbr = request.getParameter("id");			
			String command = request.getParameter("command");
			// An explicit id wins over navigation commands. Commands are ignored when the action
			// came from a request attribute, so after a save the item selected by
			// handlePostRequest is not moved by a leftover command.
			if (nbr != null) {
				int i = 0;
				for (Map<String, Object> item : dv.getItems()) {
					if (nbr.equals(item.get("number"))) {
						dv.setIdx(i);
					}
					i++;
				}
			} else if (command != null && request.getAttribute("action") == null) {
				if ("first".equalsIgnoreCase(command)) {
					dv.first();
				} else if ("prev".equalsIgnoreCase(command)) {
					dv.prev();
				} else if ("next".equalsIgnoreCase(command)) {
					dv.next();
				} else if ("last".equalsIgnoreCase(command)) {
					dv.last();
				}
				 
			}
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller =  dv.toJavascript(servlet, request, language, translator) +
					"\ndetailToolbar.disableItem(\"delete\");\n";
			String app = request.getParameter("app") != null?request.getParameter("app"):"pos";
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
			
		} else if ("new".equalsIgnoreCase(action)) {
			// The new provider is appended to the end of the list and selected, which is what the
			// delete branch relies on for an unsaved item.
			dv.addItem(servlet.getWebSession(request.getSession()).makeNewFinancialServiceProvider());
			dv.setIdx(dv.getItems().size() - 1);
			dv.setViewMode(DetailView.ViewMode.form);
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null?request.getParameter("app"):"pos";
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
		} else if ("delete".equalsIgnoreCase(action)) {
			// -1 marks a missing or non-numeric id, which means the item was never stored.
			int nbr = -1;
			try {
				nbr = Integer.valueOf(request.getParameter("id"));
			} catch (NumberFormatException | NullPointerException e) { }
			// delete from database if a valid id is given
			if(nbr > -1) {
				if (servlet.getWebSession(request.getSession()).deleteFinancialServiceProvider(nbr)) {
					dv.setMessage("detail.delete.okay");
				} else {
					dv.setMessage("detail.delete.notokay");
				}
				dv.addAllItems(servlet.getWebSession(request.getSession()).getFinancialServiceProviders());
				dv.setParent(0);
			}
			// otherwise the last item is only removed from dv, not deleted in database
			else {
				// Without a valid id, the last item is taken to be the unsaved one that "new"
				// appended and is removed only from the view.
				dv.removeItem(dv.getItems().get(dv.getItems().size()-1));
			}
			// The switch back to icon mode is skipped when the message is the failure key, so the
			// user stays on the item that could not be deleted.
			if(!"detail.delete.notokay".contains(dv.getMessage())) {
				dv.setViewMode(DetailView.ViewMode.icon);
			}
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null?request.getParameter("app"):"pos";
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
		} else if ("checknumber".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			// Returns a proposed number; if it differs from the requested id, that id is taken and
			// the proposal is shown to the user.
			int proposedNumber = servlet.getWebSession(request.getSession()).isFinancialServiceProviderNumberAvailable(id);
			if (proposedNumber != id) {
				return translator.trl("financialserviceprovider.number.notavailable", new Object[]{proposedNumber});
			} else {
				return "okay";
			}
		} else if ("checkname".equalsIgnoreCase(action)) {
			String id = request.getParameter("id");
			// Checks the name against the number of the item selected in the session view.
			if (!servlet.getWebSession(request.getSession()).isFinancialServiceProviderNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
				return translator.trl("financialserviceprovider.name.notavailable");
			} else {
				return "okay";
			}			
		} else if ("setidx".equalsIgnoreCase(action)) {
			String id = request.getParameter("id");
			int i = 0;
			for (Map<String, Object> item : dv.getItems()) {
				// Item numbers are stored as strings, so the request's id string is compared
				// directly; with duplicates the last match is selected.
				if (id.equals(item.get("number"))) {
					dv.setIdx(i);
				}
				i++;
			}
			return "okay";
		} else if ("getidx".equalsIgnoreCase(action)) {
			// An empty view answers "0" instead of indexing into an empty list.
			if (dv.getItems().isEmpty())
				return "0";
			return (String) dv.getItems().get(dv.getIdx()).get("number");
		} else if ("deleteimage".equalsIgnoreCase(action)) {
			// Marks the image with "-1" and passes the current number as oldnbr, as the save form
			// does, then saves the selected item. "1" is returned only if the save result is
			// non-empty and has no image.
			dv.getItems().get(dv.getIdx()).put("image", "-1");
			dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
			Map<String, Object> result = servlet.getWebSession(request.getSession()).saveFinancialServiceProvider(dv.getItems().get(dv.getIdx()));
			if (result != null && !result.isEmpty() && result.get("image") == null) {		
				return "1";
			} else {
				return "0";
			}
		} else if ("showimage".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			String image = (String)servlet.getWebSession(request.getSession()).getFinancialServiceProvider(id).get("image");
			// Only PNG data URLs are returned: the prefix is stripped and "<png>" is put before
			// the base64 payload; any other image gives an empty string.
			if (image != null && image.startsWith("data:image/png;base64,")) {
				image = image.substring("data:image/png;base64,".length());
				return "<png>" + image;
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
		// Builds a view for the pos/masterdata page, loads all providers and the VAT list, and
		// stores the view in the session before returning it.
		DetailView dv = new DetailView("pos", "masterdata", "financialserviceprovider", "financialserviceproviders", null, parent, null);
		dv.addAllItems(servlet.getWebSession(request.getSession()).getFinancialServiceProviders());
		dv.addParam("vats", servlet.getWebSession(request.getSession()).getVats());
		request.getSession().setAttribute("detailview", dv);
		return dv;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.web.cockpit.handler.ActionHandler#handlePostRequest(amadeus.web.cockpit.AmadeusCockpit, amadeus.i18n.Language, amadeus.tools.velocity.Translator, javax.servlet.http.HttpServletRequest, java.util.Map)
	 */
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		// Only a POST with "save" stores anything; every POST then renders through
		// handleGetRequest.
		if (parameters.get("save") != null) {			
			Map<String, Object> fcat = new HashMap<String, Object>();
			fcat.put("oldnbr", parameters.get("oldnbr"));
			fcat.put("number", parameters.get("number"));
			fcat.put("name", parameters.get("name"));
			fcat.put("description", parameters.get("description"));
			// A checkbox becomes "true" for any non-empty value and "false" when absent or empty.
			fcat.put("active", (parameters.get("active") != null && !parameters.get("active").isEmpty())?"true":"false");
			
			// Optional fields are put into the map only when sent, so a missing field is not
			// written as null.
			if(parameters.get("image") != null ) {
				fcat.put("image", parameters.get("image"));
			}
			
			String ftype = parameters.get("providertype");			
			fcat.put("type", ftype);				
			String passwort = parameters.get("passwort");
			String username = parameters.get("username");
			String nr = parameters.get("storenumber");
			String urlvoucher = parameters.get("urlvoucher");
			String vtype = parameters.get("vtype");	
			String sourceId = parameters.get("sourceId");	
			String nameSys = parameters.get("nameSys");
			String serverPort = parameters.get("serverPort");
			String tipNumber = parameters.get("tipNumber");
			String vatnumber = parameters.get("vatnumber");
			if(vatnumber != null) {
				fcat.put("vatnumber", vatnumber);
			}
			if(passwort != null) {
				fcat.put("passwort", passwort);
			}
			if(username != null) {
				fcat.put("user", username);
			}
			if(nr != null) {
				fcat.put("storenumber", nr);				
			}
			if(urlvoucher != null) {
				fcat.put("urlvoucher", urlvoucher);			
			}
			if(vtype != null) {
				fcat.put("vtype", vtype);
			}
			if(sourceId != null) {
				fcat.put("sourceId", sourceId);
			}
			if(nameSys != null) {
				fcat.put("nameSys", nameSys);
			}
			if(serverPort != null) {
				fcat.put("serverPort", serverPort);
			}
			if(tipNumber != null) {
				fcat.put("tipNumber", tipNumber);
			}
			// Voucher timeout
			String timeout = parameters.get("timeout");
			// Negative amount, digits-only, digit count and prefix are only sent for VOUCHERLOCAL
			// providers.
			if (FinancialServiceProviderType.VOUCHERLOCAL.toString().equals(ftype)) {
				fcat.put("negative_amount", parameters.get("negative_amount"));
				fcat.put("only_numbers", (parameters.get("only_numbers") != null && !parameters.get("only_numbers").isEmpty())?"true":"false");
				fcat.put("countdigit", parameters.get("countdigit"));
				fcat.put("precode", parameters.get("precode"));
			}				
							
			if (parameters.get("mappings") != null) {
				fcat.put("mappings", parameters.get("mappings"));
			}
		
			// The returned map replaces the one built here; null or empty signals a failed save.
			fcat = servlet.getWebSession(request.getSession()).saveFinancialServiceProvider(fcat);
			DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
			//first call this handler
			if (dv == null) {
				dv = makeNewDetailView(servlet, request, 0);
			}
			// Reloads all providers so the saved one appears, then selects it by matching its
			// number.
			dv.addAllItems(servlet.getWebSession(request.getSession()).getFinancialServiceProviders());
			if (fcat != null && !fcat.isEmpty()) {
				dv.setMessage("detail.save.okay");
				int i = 0;
				for (Map<String, Object> item : dv.getItems()) {
					if (fcat.get("number").equals(item.get("number"))) {
						dv.setIdx(i);
					}
					i++;
				}
			} else {
				dv.setMessage("detail.save.notokay");
			}
			// These attributes make handleGetRequest show the form for the selected item, whatever
			// the original request parameters were.
			request.setAttribute("action", "show");
			request.setAttribute("view", "form");
		}
		return handleGetRequest(servlet, language, translator, request);
	}
}
