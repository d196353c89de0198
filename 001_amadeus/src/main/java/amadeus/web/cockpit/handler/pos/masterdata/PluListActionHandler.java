/*
 * Serves the PLU-list master-data screen, answering with a full wrapped page or a short text
 * reply. handleGetRequest resolves the action, where a request attribute wins over the parameter.
 * It reuses the session DetailView only when that view belongs to PLU lists, reloads or searches
 * its items, then dispatches; testit checks a single PLU row against the session.
 * handlePostRequest turns a submitted list and its numbered PLU rows into maps, saves them,
 * reloads the view and selects the saved list. It then sets action and view attributes before
 * handing over to handleGetRequest to render a form. Per-user state sits in the session view, not
 * in this shared handler.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class PluListActionHandler implements ActionHandler {

   /**
    * The private constructor means this is the only instance, and one object serves every request.
    */
   private static ActionHandler instance = new PluListActionHandler();

   public static ActionHandler getInstance() {
      return PluListActionHandler.instance;
   }

   private PluListActionHandler() {
   }

   @Override
   public String handleGetRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request) {
      String action = request.getParameter("action");
      // An action attribute overrides the query parameter; handlePostRequest sets one before
      // forwarding here.
      if (request.getAttribute("action") != null)
         action = (String)request.getAttribute("action");

      String currenttab = request.getParameter("from");

      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      // A session view whose id is not "plulist" is dropped so that a PLU-list view is built
      // below.
      if (dv != null && !"plulist".equals(dv.getId()))
         dv = null;

      final int parent = request.getParameter("parent") != null && !request.getParameter("parent").isEmpty() ? Integer.valueOf(request.getParameter("parent")) : 0;

      final String query = request.getParameter("q");

      if (query == null) {
         if (dv == null)
            dv = makeNewDetailView(servlet, request);
         else if ("testit".equalsIgnoreCase(action)) {
            // testit runs only when a PLU-list view is already in the session. On a first request
            // the view is built instead, and the action falls through to an empty reply.
            int nr;
            try {
               // new Integer also throws NumberFormatException for a missing parameter, so an
               // absent value and a non-numeric one both return the fixed message.
               nr = new Integer(request.getParameter("nr"));
            } catch (final NumberFormatException e) {
               return "Keine Plu Nummer gesetzt";
            }
            final String code = request.getParameter("code");

            int article;
            try {
               article = new Integer(request.getParameter("artnr"));
            } catch (final NumberFormatException e) {
               return "Keine ArticelNummer gesetzt";
            }
            // Article 0 is accepted at once without asking the session.
            if (article == 0)
               return "okay";

            int plulistnr;
            try {
               plulistnr = new Integer(request.getParameter("plulistnr"));
            } catch (final NumberFormatException e) {
               return "Fehler aufgetreten";
            }
            // checkPluNumber signals a conflict by throwing, and the exception message becomes the
            // reply; a normal return means "okay".
            try {
               servlet.getWebSession(request.getSession()).checkPluNumber(article, nr, code, plulistnr);
               return "okay";
            } catch (final AmadeusConfigurationException e) {
               return e.getMessage();
            }
         } else if ("show".equalsIgnoreCase(action)) {
            // The selected number is taken before reloading so the same list stays selected
            // afterwards. With a non-empty list the index must point inside it; an empty list
            // gives "0".
            final String nbr = dv.getItems().size() > 0 ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
            dv.addAllItems(servlet.getWebSession(request.getSession()).getPluLists());
            dv.setParent(0);
            // A null number or "-1" skips the search and leaves the index untouched.
            if (nbr != null && !"-1".equals(nbr)) {
               int idx = 0;
               for (final Map<String, Object> item : dv.getItems()) {
                  if (nbr.equals(item.get("number")))
                     dv.setIdx(idx);
                  idx++;
               }
            }
         }
      } else {
         if (dv == null)
            dv = makeNewDetailView(servlet, request);
         // A blank query loads all lists and stores an empty query. Otherwise the text is wrapped
         // in %, so "ab" is searched as "%ab%".
         if (StringUtils.trimToNull(query) == null) {
            dv.addAllItems(servlet.getWebSession(request.getSession()).getPluLists());
            dv.setQuery("");
         } else {
            dv.addAllItems(servlet.getWebSession(request.getSession()).getPluLists("%" + query + "%"));
            dv.setQuery(query);
         }
         // The view is stored again so that a built or searched view stays in the session.
         request.getSession().setAttribute("detailview", dv);
      }

      if ("show".equalsIgnoreCase(action)) {
         dv.setFrom(currenttab);
         String view = request.getParameter("view");
         if (request.getAttribute("view") != null)
            view = (String)request.getAttribute("view");
         // Form view needs at least one item and grid is used on request. Anything else shows
         // icons.
         if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty())
            dv.setViewMode(DetailView.ViewMode.form);
         else if ("grid".equals(view))
            dv.setViewMode(DetailView.ViewMode.grid);
         else
            dv.setViewMode(DetailView.ViewMode.icon);

         final String nbr = request.getParameter("id");
         final String command = request.getParameter("command");
         // An explicit id selects the list with that number; when nothing matches, the index
         // stays.
         if (nbr != null) {
            int i = 0;
            for (final Map<String, Object> item : dv.getItems()) {
               if (nbr.equals(item.get("number")))
                  dv.setIdx(i);
               i++;
            }
         } else if (command != null && request.getAttribute("action") == null) {
            // Navigation commands apply only when the action came as a parameter, so a save
            // forwarded from handlePostRequest keeps the saved list selected.
            if ("first".equalsIgnoreCase(command))
               dv.first();
            else if ("prev".equalsIgnoreCase(command))
               dv.prev();
            else if ("next".equalsIgnoreCase(command))
               dv.next();
            else if ("last".equalsIgnoreCase(command))
               dv.last();
         }

         final String detailview = dv.toHtml(servlet, request, language, translator);
         final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

         // The app name defaults to "pos" and goes to wrap with the fixed section "masterdata".
         final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
         return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
      } else if ("new".equalsIgnoreCase(action)) {
         // A blank list from the session is appended, selected as the last item and opened as a
         // form.
         dv.addItem(servlet.getWebSession(request.getSession()).makeNewPluList());
         dv.setIdx(dv.getItems().size() - 1);
         dv.setViewMode(DetailView.ViewMode.form);

         final String detailview = dv.toHtml(servlet, request, language, translator);
         final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

         final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
         return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
      } else if ("delete".equalsIgnoreCase(action)) {
         // A missing or non-numeric id leaves -1, and the view drops its last item. Any other
         // number, 0 included, goes to deletePluList, after which the list is reloaded whatever
         // the outcome.
         int nbr = -1;
         try {
            nbr = Integer.valueOf(request.getParameter("id"));
         } catch (final NumberFormatException | NullPointerException exc) {
         }
         if (nbr > -1) {
            if (servlet.getWebSession(request.getSession()).deletePluList(nbr))
               dv.setMessage("detail.delete.okay");
            else
               dv.setMessage("detail.delete.notokay");
            dv.addAllItems(servlet.getWebSession(request.getSession()).getPluLists());
            dv.setParent(0);
         } else
            dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));

         // The view returns to icons unless the message is the failure key or part of it. The -1
         // branch sets no message, so the earlier one decides.
         if (!"detail.delete.notokay".contains(dv.getMessage()))
            dv.setViewMode(DetailView.ViewMode.icon);

         final String detailview = dv.toHtml(servlet, request, language, translator);
         final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

         final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
         return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
      } else if ("checknumber".equalsIgnoreCase(action)) {
         // The reply is "okay" when the session returns the same number; otherwise it is a
         // translated notice with the proposed number.
         final int id = Integer.valueOf(request.getParameter("id"));
         final int proposedNumber = servlet.getWebSession(request.getSession()).isPluListAvailable(id);
         if (proposedNumber != id)
            return translator.trl("plunumber.number.notavailable", proposedNumber);
         else
            return "okay";
      } else if ("checkname".equalsIgnoreCase(action)) {
         final String id = request.getParameter("id");
         // The check receives the name and the selected list's number, so the view must hold at
         // least one item.
         if (!servlet.getWebSession(request.getSession()).isPluListNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number"))))
            return translator.trl("plunumber.name.notavailable");
         else
            return "okay";
      } else if ("setidx".equalsIgnoreCase(action)) {
         // Selects the list whose number equals id; the reply is "okay" even without a match.
         final String id = request.getParameter("id");
         int i = 0;
         for (final Map<String, Object> item : dv.getItems()) {
            if (id.equals(item.get("number")))
               dv.setIdx(i);
            i++;
         }
         return "okay";
      } else if ("getidx".equalsIgnoreCase(action)) {
         // The reply is the selected list's number, not its index; an empty list replies "0".
         if (dv.getItems().isEmpty())
            return "0";
         return (String)dv.getItems().get(dv.getIdx()).get("number");
      } else if ("deleteimage".equalsIgnoreCase(action)) {
         // The selected item map is changed in place, with image set to "-1" and oldnbr to its
         // number, then saved. The reply is "1" only when the saved result carries no image.
         dv.getItems().get(dv.getIdx()).put("image", "-1");
         dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
         final Map<String, Object> result = servlet.getWebSession(request.getSession()).savePluList(dv.getItems().get(dv.getIdx()));
         if (result != null && !result.isEmpty() && result.get("image") == null)
            return "1";
         return "0";
      } else if ("showimage".equalsIgnoreCase(action)) {
         // Only a PNG data URL is returned, with its prefix replaced by "<png>". Anything else,
         // and any unknown action, ends in the empty reply.
         final int id = Integer.valueOf(request.getParameter("id"));
         String image = (String)servlet.getWebSession(request.getSession()).getPluList(id).get("image");
         if (image != null && image.startsWith("data:image/png;base64,")) {
            image = image.substring("data:image/png;base64,".length());
            return "<png>" + image;
         }
      }
      return "";
   }

   private DetailView makeNewDetailView(final AmadeusCockpit servlet, final HttpServletRequest request) {
      // Builds a PLU-list view with parent 0 and every list, adds the article overview and the
      // price levels as parameters, and stores the view in the session.
      final DetailView dv = new DetailView("pos", "masterdata", "plulist", "plulists", 0, null);
      dv.addAllItems(servlet.getWebSession(request.getSession()).getPluLists());
      dv.addParam("articles", servlet.getWebSession(request.getSession()).getArticleOverview(null));
      dv.addParam("levels", servlet.getWebSession(request.getSession()).getPriceLevels());
      request.getSession().setAttribute("detailview", dv);
      return dv;
   }

   @Override
   public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request, final Map<String, String> parameters) {
      // Without a save parameter nothing is stored, and the request is handled like a plain GET.
      if (parameters.get("save") != null) {
         Map<String, Object> plulist = new HashMap<String, Object>();
         plulist.put("oldnbr", parameters.get("oldnbr"));
         plulist.put("number", parameters.get("number"));
         plulist.put("name", parameters.get("name"));
         plulist.put("description", parameters.get("description"));
         if (parameters.get("image") != null)
            plulist.put("image", parameters.get("image"));
         // Any non-empty active value counts as "true"; a missing or empty one counts as "false".
         plulist.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
         // Werte
         int nbrofplu = 0;
         try {
            // A missing or non-numeric row count leaves 0, so no rows are read. Rows are read for
            // indexes 0 to count - 1 only.
            nbrofplu = Integer.valueOf(parameters.get("nbrofplu"));
         } catch (final NumberFormatException exc) {
         }
         System.out.println("--->  " + nbrofplu);
         final List<Map<String, Object>> plunumbers = new ArrayList<Map<String, Object>>();
         for (int i = 0; i < nbrofplu; i++) {
            final Map<String, Object> plunumber = new HashMap<String, Object>();
            Integer number = null;
            try {
               // Row fields are named by index, e.g. "0_plu" and "0_article"; a missing or
               // non-numeric value becomes null.
               number = Integer.valueOf(parameters.get("" + i + "_plu"));
            } catch (final NumberFormatException | NullPointerException e) {
               number = null;
            }
            Integer article = null;
            try {
               article = Integer.valueOf(parameters.get("" + i + "_article"));
            } catch (final NumberFormatException | NullPointerException e) {
               article = null;
            }
            // A row is kept only when its PLU number and article both parse and the article text
            // is not "0". For example, 0_plu=12 with 0_article=5 is kept, while a row with
            // 1_article=0 is left out.
            if (number != null && article != null && !"0".equals(parameters.get("" + i + "_article"))) {
               plunumber.put("number", number);
               plunumber.put("article", article);

               Integer pricelevel = null;
               try {
                  // A missing or non-numeric price level becomes 0, so it ends up null just like
                  // an explicit 0.
                  pricelevel = Integer.valueOf(parameters.get("" + i + "_pricelevel"));
               } catch (final NumberFormatException | NullPointerException exc) {
                  exc.printStackTrace();
                  pricelevel = 0;
               }
               // Level 0 is stored as null, so "no level" is always null in the row map.
               if (pricelevel == 0)
                  pricelevel = null;
               plunumber.put("pricelevel", pricelevel);

               // String.valueOf turns a missing code into the text "null". That text and an empty
               // code are both stored as null.
               final String code = String.valueOf(parameters.get("" + i + "_code"));
               plunumber.put("code", "null".equals(code) || code.isEmpty() ? null : code);

               Double price = null;
               try {
                  price = Double.valueOf(parameters.get("" + i + "_price"));
               } catch (final NumberFormatException | NullPointerException e) {
                  price = null;
               }
               plunumbers.add(plunumber);
            }
         }
         // The kept rows go to savePluList under "plunumbers" together with the list fields.
         plulist.put("plunumbers", plunumbers);

         // A null or empty result from savePluList is treated below as a failed save.
         plulist = servlet.getWebSession(request.getSession()).savePluList(plulist);

         DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
         if (dv == null)
            dv = makeNewDetailView(servlet, request);

         // Reloading first means the saved list is in the view when it is searched for by number.
         dv.addAllItems(servlet.getWebSession(request.getSession()).getPluLists());
         if (plulist != null && !plulist.isEmpty()) {
            dv.setMessage("detail.save.okay");
            int i = 0;
            for (final Map<String, Object> item : dv.getItems()) {
               if (plulist.get("number").equals(item.get("number")))
                  dv.setIdx(i);
               i++;
            }
         } else
            dv.setMessage("detail.save.notokay");

         // These attributes make handleGetRequest take the show path with a form view, overriding
         // any action or view parameters.
         request.setAttribute("action", "show");
         request.setAttribute("view", "form");
      }
      return handleGetRequest(servlet, language, translator, request);
   }
}
