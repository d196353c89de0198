/*
 * Drives the software interface detail screen and its small AJAX actions. handleGetRequest keeps a
 * DetailView in the HTTP session under detailview and reuses it only when its id is
 * softwareinterface. It then loads or filters the item list and dispatches on the action value.
 * The testconnection, executenow, testbankett and startbankettmanuell actions return the web
 * session's reply directly. The show, new and delete actions render the detail view inside
 * servlet.wrap, and the check, index and image actions return short plain strings.
 * handlePostRequest saves an interface or checks a PEM key, sets the request attributes
 * action=show and view=form, and calls handleGetRequest so the result is shown as a form.
 */
package amadeus.web.cockpit.handler.pos.interfaces;

import amadeus.biz.push.impl.Base64;
import amadeus.common.DomainObjectOverview;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.dhtmlx.view.DetailView.ViewMode;
import amadeus.web.cockpit.handler.ActionHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * ActionHandler fuer SoftwareInterface (Schnittstellensteuerung)
 */
public final class SoftwareInterfaceActionHandler implements ActionHandler {

	/**
	 * Shared singleton with no instance fields; per-user state lives in the session's DetailView.
	 */
	private static ActionHandler instance = new SoftwareInterfaceActionHandler();

	public static ActionHandler getInstance () {
		return instance;
	}

	@Override
	public String handleGetRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, HttpServletRequest request) {
		// Request attributes override request parameters, which is how handlePostRequest forces
		// the show action after a save.
		String action = request.getParameter("action");
		if ( request.getAttribute("action") != null ) {
			action = (String)request.getAttribute("action");
		}
		String from = request.getParameter("from");
		// A session detailview whose id is not softwareinterface belongs to another screen, so it
		// is discarded and a fresh one is built below.
		DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
		if ( dv != null && !"softwareinterface".equals(dv.getId()) ) {
			dv = null;
		}
		// A missing or empty parent parameter gives 0.
		int parent = (request.getParameter("parent") != null && !request.getParameter("parent").isEmpty()) ? Integer.valueOf(request.getParameter("parent")).intValue() : 0;
		String query = request.getParameter("q");

		// Without q, an existing view is reloaded only for show. With q, even a blank one, the
		// list is refiltered and the view is stored back in the session.
		if ( query == null ) {
			if ( dv == null ) {
				dv = makeNewDetailView(servlet, request, parent);
			} else if ( "show".equalsIgnoreCase(action) ) {
				// Records the selected item's number before reloading so the same item stays
				// selected. For example, if the item at index 2 has number 17 and 17 sits at
				// position 4 after the reload, the index becomes 4. An index past the end yields
				// "0", which matches only an item numbered 0.
				String nbr = (dv.getItems().size() > dv.getIdx()) ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
				dv.addAllItems(servlet.getWebSession(request.getSession()).getSoftwareInterfaces());
				dv.setParent(0);
				// A number of -1 skips the search and leaves the index as it was.
				if ( (nbr != null) && !"-1".equals(nbr) ) {
					int idx = 0;
					for ( Map<String, Object> item : dv.getItems() ) {
						if ( nbr.equals(item.get("number")) ) {
							dv.setIdx(idx);
						}
						idx++;
					}
				}
			}
		} else {
			if ( dv == null ) {
				dv = makeNewDetailView(servlet, request, parent);
			}
			// A blank q lists every interface and stores an empty query. Otherwise the text is
			// wrapped in % wildcards, so q=abc searches for %abc%.
			if ( StringUtils.trimToNull(query) == null ) {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getSoftwareInterfaces());
				dv.setQuery("");
			} else {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getSoftwareInterfaces("%" + query + "%"));
				dv.setQuery(query);
			}
			request.getSession().setAttribute("detailview", dv);
		}

		dv.getViewMode();

		// This action and the three that follow bypass the view and return the web session's reply
		// as the whole response body.
		if ( "testconnection".equalsIgnoreCase(action) ) {
			String nr = request.getParameter("nr");
			String laden = request.getParameter("laden");
			String url = request.getParameter("url");
			String ret = servlet.getWebSession(request.getSession()).checkGastrobook(nr, url, laden);
			return ret;
		}

		if ( "executenow".equalsIgnoreCase(action) ) {
			String nr = request.getParameter("nr");
			String laden = request.getParameter("laden");
			String url = request.getParameter("url");
			String ret = servlet.getWebSession(request.getSession()).executeManuellGastrobook(nr, url, laden);
			return ret;
		}

		if ( "testbankett".equalsIgnoreCase(action) ) {
			String nr = request.getParameter("nr");
			String url = request.getParameter("url");
			String user = request.getParameter("user");
			String password = request.getParameter("password");
			String ret = servlet.getWebSession(request.getSession()).testBankett(nr, url, user, password);
			return ret;
		}

		if ( "startbankettmanuell".equalsIgnoreCase(action) ) {
			String nr = request.getParameter("nr");
			String url = request.getParameter("url");
			String user = request.getParameter("user");
			String password = request.getParameter("password");
			String ret = servlet.getWebSession(request.getSession()).startbankettmanuell(nr, url, user, password);
			return ret;
		}

		if ( "show".equalsIgnoreCase(action) ) {
			dv.setFrom(from);

			String viewParam = request.getParameter("view");
			if ( request.getAttribute("view") != null ) {
				viewParam = (String)request.getAttribute("view");
			}

			// Form mode is chosen only when there are items to show. Any other view value, or form
			// on an empty list, falls back to icon mode.
			if ( "form".equals(viewParam) && (dv.getItems() != null) && !dv.getItems().isEmpty()) {
				dv.setViewMode(ViewMode.form);
			} else if ( "grid".equals(viewParam) ) {
				dv.setViewMode(ViewMode.grid);
			} else {
				dv.setViewMode(ViewMode.icon);
			}

			// An explicit id selects the item with that number. Otherwise a navigation command
			// moves the index, except when handlePostRequest forwarded here through the action
			// attribute, so the index it set after saving is kept.
			String nbr = request.getParameter("id");
			String command = request.getParameter("command");
			if ( nbr != null ) {
				int i = 0;
				for ( Map<String, Object> item : dv.getItems() ) {
					if ( nbr.equals(item.get("number")) ) {
						dv.setIdx(i);
					}
					i++;
				}
			} else if ( (command != null) && (request.getAttribute("action") == null) ) {
				if ( "first".equalsIgnoreCase(command) ) {
					dv.first();
				} else if ( "prev".equalsIgnoreCase(command) ) {
					dv.prev();
				} else if ( "next".equalsIgnoreCase(command) ) {
					dv.next();
				} else if ( "last".equalsIgnoreCase(command) ) {
					dv.last();
				}
			}

			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";

			return servlet.wrap(request, app, "interfaces", language, translator, detailview, detailviewcontroller);
		}

		if ( "new".equalsIgnoreCase(action) ) {
			// New appends the fresh item to the end of the list, selects it as the last index and
			// opens it in form mode.
			dv.addItem(servlet.getWebSession(request.getSession()).makeNewSoftwareInterface());
			dv.setIdx(dv.getItems().size() - 1);
			dv.setViewMode(ViewMode.form);

			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";

			return servlet.wrap(request, app, "interfaces", language, translator, detailview, detailviewcontroller);
		}

		if ( "delete".equalsIgnoreCase(action) ) {
			// A missing or non-numeric id leaves -1. In that case the last list item is removed,
			// which is where new places its item, instead of deleting a stored interface.
			int nbr = -1;
			try {
				nbr = Integer.valueOf(request.getParameter("id"));
			} catch (NumberFormatException | NullPointerException ex) {
			}
			if ( nbr > -1 ) {
				// After a real delete, the outcome message is set and the list is reloaded from
				// the web session.
				if ( servlet.getWebSession(request.getSession()).deleteSoftwareInterface(nbr) ) {
					dv.setMessage("detail.delete.okay");
				} else {
					dv.setMessage("detail.delete.notokay");
				}
				dv.addAllItems(servlet.getWebSession(request.getSession()).getSoftwareInterfaces());
				dv.setParent(0);
			} else {
				dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
			}
			dv.setViewMode(ViewMode.icon);

			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "interfaces", language, translator, detailview, detailviewcontroller);
		}

		if ( "checknumber".equalsIgnoreCase(action) ) {
			// isSoftwareInterfaceNumberAvailable returns a number to use. If it differs from the
			// requested one, the translated message proposes it: for example, asking for 5 and
			// getting 6 back yields the message with 6.
			int id = Integer.valueOf(request.getParameter("id"));
			int proposedNumber = servlet.getWebSession(request.getSession()).isSoftwareInterfaceNumberAvailable(id);
			if ( proposedNumber != id ) {
				return translator.trl("softwareinterface.number.notavailable", new Object[] {Integer.valueOf(proposedNumber)});
			}

			return "okay";
		}

		if ( "checkname".equalsIgnoreCase(action) ) {
			String id = request.getParameter("id");
			// The name is checked together with the number of the currently selected item, which
			// is read as a string and parsed to an int.
			if ( !servlet.getWebSession(request.getSession()).isSoftwareInterfaceNameAvailable(id, Integer.valueOf((String)(dv.getItems().get(dv.getIdx())).get("number"))) ) {
				return translator.trl("softwareinterface.name.notavailable");
			}
			return "okay";
		}

		// Only moves the session view's index to the item whose number equals id. If no item
		// matches, the index stays unchanged.
		if ( "setidx".equalsIgnoreCase(action) ) {
			String id = request.getParameter("id");
			int i = 0;
			for ( Map<String, Object> item : dv.getItems() ) {
				if ( id.equals(item.get("number")) ) {
					dv.setIdx(i);
				}
				i++;
			}
			return "okay";
		}

		if ( "getidx".equalsIgnoreCase(action) ) {
			// Returns the selected item's number as a string, or "0" for an empty list.
			if ( dv.getItems().isEmpty() ) {
				return "0";
			}
			return ((String)(dv.getItems().get(dv.getIdx())).get("number"));
		}

		if ( "deleteimage".equalsIgnoreCase(action) ) {
			(dv.getItems().get(dv.getIdx())).put("image", "-1");
			(dv.getItems().get(dv.getIdx())).put("oldnbr", (dv.getItems().get(dv.getIdx())).get("number"));
			// Before this save, the selected item gets image -1 and oldnbr set to its current
			// number. The action returns "1" only when the save gives back a non-empty map with no
			// image entry, and "0" otherwise.
			Map<String, Object> result = servlet.getWebSession(request.getSession()).saveSoftwareInterface(dv.getItems().get(dv.getIdx()));
			if ( (result == null) || result.isEmpty() || (result.get("image") != null) ) {
				return "0";
			}
			return "1";
		}

		if ( "showimage".equalsIgnoreCase(action) ) {
			int id = Integer.valueOf(request.getParameter("id"));

			String image = (String)servlet.getWebSession(request.getSession()).getSoftwareInterface(id).get("image");

			// Only PNG data URLs are served. The data:image/png;base64, prefix is replaced by the
			// marker <png>, followed by the raw Base64 text. Any other image value yields an empty
			// string.
			if ( (image != null) && image.startsWith("data:image/png;base64,") ) {
				image = image.substring("data:image/png;base64,".length());
				return "<png>" + image;
			}

			return "";

		}

		// An unknown or missing action gives an empty response.
		return "";
	}

	/**
	 * baut ein neue detailview Objekt
	 *
	 * @param servlet
	 * @param request
	 * @param parent
	 * @return
	 */
	private DetailView makeNewDetailView (final AmadeusCockpit servlet, final HttpServletRequest request, final int parent) {
		// Builds the view with every software interface and the lookup lists the template reads as
		// named params. It then stores the view under detailview so later requests reuse it.
		DetailView dv = new DetailView("pos", "interfaces", "softwareinterface", "softwareinterfaces", parent, null);
		dv.addAllItems(servlet.getWebSession(request.getSession()).getSoftwareInterfaces());
		dv.addParam("acfs", servlet.getWebSession(request.getSession()).getAcfs());
		dv.addParam("financecategories", servlet.getWebSession(request.getSession()).getFinanceCategories());
		dv.addParam("financetypes", servlet.getWebSession(request.getSession()).getFinanceTypes(0));
		dv.addParam("grosscategories", servlet.getWebSession(request.getSession()).getGrossCategories());
		dv.addParam("categories", servlet.getWebSession(request.getSession()).getCategories(0));
		dv.addParam("detailcategories", servlet.getWebSession(request.getSession()).getDetailCategories(0));
		dv.addParam("meccodes", servlet.getWebSession(request.getSession()).getMecCodes(-1));
		dv.addParam("vats", servlet.getWebSession(request.getSession()).getVats());
		dv.addParam("sites", servlet.getWebSession(request.getSession()).getSites());
		dv.addParam("menucards", servlet.getWebSession(request.getSession()).getMenuCards());
		dv.addParam("tags", servlet.getWebSession(request.getSession()).getTags(0));
		dv.addParam("stockarticles", servlet.getWebSession(request.getSession()).getStockArticles(0));
		dv.addParam("meccodes", servlet.getWebSession(request.getSession()).getMecCodeOverview().sort(DomainObjectOverview.SortCategory.NAME, DomainObjectOverview.SortOrder.ASC));

		request.getSession().setAttribute("detailview", dv);
		return dv;
	}

	@Override
	public String handlePostRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, HttpServletRequest request, Map<String, String> postparameters) {
		// Only a POST carrying save changes anything. Any other POST just renders again through
		// handleGetRequest with the current parameters.
		if ( (postparameters.get("save") != null) ) {
			DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
			if ( dv == null ) {
				dv = makeNewDetailView(servlet, request, 0);
			}

			// With onlycheckpem=true, only the uploaded PEM key is tested. Otherwise the posted
			// fields are collected into a map and saved.
			if ( !"true".equalsIgnoreCase(postparameters.get("onlycheckpem")) ) {

				Map<String, Object> softwareinterface = new HashMap<String, Object>();
				softwareinterface.put("oldnbr", postparameters.get("oldnbr"));
				softwareinterface.put("number", postparameters.get("number"));
				softwareinterface.put("name", postparameters.get("name"));
				softwareinterface.put("description", postparameters.get("description"));
				// Any non-empty active value counts as true; an absent or empty value gives false.
				softwareinterface.put("active", ((postparameters.get("active") != null) && !postparameters.get("active").isEmpty()) ? "true" : "false");
				// Optional fields are added only when posted, so absent ones are left out of the
				// map entirely.
				if ( postparameters.get("image") != null ) {
					softwareinterface.put("image", postparameters.get("image"));
				}
				softwareinterface.put("acf", postparameters.get("acf"));
				softwareinterface.put("typenumber", postparameters.get("typenumber"));
				if ( postparameters.get("parameters") != null ) {
					softwareinterface.put("parameters", postparameters.get("parameters"));
				}
				if ( postparameters.get("mappings") != null ) {
					softwareinterface.put("mappings", postparameters.get("mappings"));
				}
				if ( postparameters.get("username") != null ) {
					softwareinterface.put("username", postparameters.get("username"));
				}
				if ( postparameters.get("pemfile") != null ) {
					softwareinterface.put("pemfile", postparameters.get("pemfile"));
				}
				if ( postparameters.get("password") != null ) {
					softwareinterface.put("password", postparameters.get("password"));
				}
				if ( postparameters.get("ladennummer") != null ) {
					softwareinterface.put("ladennummer", postparameters.get("ladennummer"));
				}
				if ( postparameters.get("bookurl") != null ) {
					softwareinterface.put("bookurl", postparameters.get("bookurl"));
				}

				if ( postparameters.get("importpem") != null ) {
					try {
						softwareinterface.put("importpem", postparameters.get("importpem"));
						softwareinterface.put("pemfilename", postparameters.get("pemfilename"));
					} catch (Exception ignore) {
					}
				}

				// The map returned by the save replaces the local one; a null or empty result
				// marks failure.
				softwareinterface = servlet.getWebSession(request.getSession()).saveSoftwareInterface(softwareinterface);

				dv.addAllItems(servlet.getWebSession(request.getSession()).getSoftwareInterfaces());
				// On success, the saved item is found again by its number in the reloaded list and
				// selected.
				if ( (softwareinterface == null) || softwareinterface.isEmpty() ) {
					dv.setMessage("detail.save.notokay");
				} else {
					dv.setMessage("detail.save.okay");
					int i = 0;
					for ( Map<String, Object> item : dv.getItems() ) {
						if ( (softwareinterface.get("number")).equals(item.get("number")) ) {
							dv.setIdx(i);
						}
						i++;
					}
				}
			} else {
				// The key is checked only when importpem is true. An IOException from decoding
				// counts as a failed import.
				if ( "true".equalsIgnoreCase(postparameters.get("importpem")) ) {
					try {
						if ( checkPemFile(servlet, request, postparameters) ) {
							dv.setMessage("importpem.ok");
						} else {
							dv.setMessage("importpem.notok");
						}
					} catch (IOException e) {
						dv.setMessage("importpem.notok");
					}
				} else {
					dv.setMessage("importpem.notok");
				}
			}

			// These attributes make handleGetRequest run the show action in form view and skip any
			// navigation command.
			request.setAttribute("action", "show");
			request.setAttribute("view", "form");
		}
		return handleGetRequest(servlet, language, translator, request);
	}

	/**
	 * Prueft, ob der Schluessel aus der PEM-Datei importiert werden kann
	 *
	 * @param servlet
	 * @param request
	 * @param postparameters
	 * @throws IOException
	 */
	private boolean checkPemFile (final AmadeusCockpit servlet, final HttpServletRequest request, final Map<String, String> postparameters) throws IOException {
		// Decodes the Base64 pemfile field. A null or empty result returns false without asking
		// the session. oldnbr identifies the interface and is parsed as an Integer.
		byte[] pemData = Base64.decode(postparameters.get("pemfile"));
		if ( (pemData != null) && (pemData.length > 0) ) {
			Integer nbr = Integer.valueOf(postparameters.get("oldnbr"));
			if ( servlet.getWebSession(request.getSession()).checkPemFile(nbr, pemData) ) {
				return true;
			}
			return false;
		}
		return false;
	}

}
