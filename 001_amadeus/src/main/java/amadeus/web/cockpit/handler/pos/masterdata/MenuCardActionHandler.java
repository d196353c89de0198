/*
 * Serves the menu-card master-data screen, answering either with a full wrapped page or with a
 * short text reply for script calls. handleGetRequest resolves the action, where a request
 * attribute wins over the parameter. It reuses the session DetailView only when that view belongs
 * to menu cards, reloads or searches its items, then dispatches on the action. handlePostRequest
 * saves a submitted card, reloads the view and selects the saved card. It then sets action and
 * view attributes so its closing handleGetRequest call renders that card as a form. The handler
 * holds no state of its own; per-user state sits in the session view.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class MenuCardActionHandler implements ActionHandler {

   /**
    * The private constructor means this is the only instance, and since the class has no other
    * fields one object serves every request.
    */
   private static ActionHandler instance = new MenuCardActionHandler();

   public static ActionHandler getInstance() {
      return MenuCardActionHandler.instance;
   }

   private MenuCardActionHandler() {
   }

   @Override
   public String handleGetRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request) {
      String action = request.getParameter("action");
      // An action attribute overrides the query parameter; handlePostRequest sets one before it
      // hands over to this method.
      if (request.getAttribute("action") != null)
         action = (String)request.getAttribute("action");

      String currenttab = request.getParameter("from");

      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      // The session keeps one view under the key "detailview" for any screen. A view whose id is
      // not "menucard" is dropped, so a fresh one is built below.
      if (dv != null && !"menucard".equals(dv.getId()))
         dv = null;

      // An absent or empty parent parameter gives 0; the value is only used when a new view has to
      // be built.
      final int parent = request.getParameter("parent") != null && !request.getParameter("parent").isEmpty() ?
                                 Integer.valueOf(request.getParameter("parent")) : 0;

      final String query = request.getParameter("q");

      // Without a query, existing items are reloaded only for the show action. With a query, even
      // a blank one, the items are replaced and the query is stored on the view.
      if (query == null) {
         if (dv == null)
            dv = makeNewDetailView(servlet, request, parent);
         else if ("show".equalsIgnoreCase(action)) {
            // The selected card's number is taken before reloading so the same card stays selected
            // if its position moves. For example, number "7" at index 2 before and at index 3
            // after gives index 3. If the index lies past the end of the list, "0" is used.
            final String nbr = dv.getItems().size() > dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
            dv.addAllItems(servlet.getWebSession(request.getSession()).getMenuCards());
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
            dv = makeNewDetailView(servlet, request, parent);
         // A blank query such as spaces loads all cards and stores an empty query. Otherwise the
         // text is wrapped in %, so "ab" is searched as "%ab%".
         if (StringUtils.trimToNull(query) == null) {
            dv.addAllItems(servlet.getWebSession(request.getSession()).getMenuCards());
            dv.setQuery("");
         } else {
            dv.addAllItems(servlet.getWebSession(request.getSession()).getMenuCards("%" + query + "%"));
            dv.setQuery(query);
         }
         // The view is stored again so that a view built or changed by the search stays in the
         // session.
         request.getSession().setAttribute("detailview", dv);
      }
      dv.getViewMode();

      if ("show".equalsIgnoreCase(action)) {
         dv.setFrom(currenttab);
         String view = request.getParameter("view");
         if (request.getAttribute("view") != null)
            view = (String)request.getAttribute("view");
         // Form view needs at least one item and grid is used on request. Anything else, including
         // no view at all, shows icons.
         if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty())
            dv.setViewMode(DetailView.ViewMode.form);
         else if ("grid".equals(view))
            dv.setViewMode(DetailView.ViewMode.grid);
         else
            dv.setViewMode(DetailView.ViewMode.icon);

         final String nbr = request.getParameter("id");
         final String command = request.getParameter("command");
         // An explicit id selects the card with that number; when nothing matches, the index stays
         // as it was.
         if (nbr != null) {
            int i = 0;
            for (final Map<String, Object> item : dv.getItems()) {
               if (nbr.equals(item.get("number")))
                  dv.setIdx(i);
               i++;
            }
         } else if (command != null && request.getAttribute("action") == null) {
            // Navigation commands apply only when the action came as a parameter. This way a save
            // forwarded from handlePostRequest keeps the saved card selected instead of moving on.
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

         // The app name defaults to "pos" and is passed to wrap together with the fixed section
         // "masterdata".
         final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
         return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
      } else if ("new".equalsIgnoreCase(action)) {
         // A blank card from the session is appended, selected as the last item and opened as a
         // form.
         dv.addItem(servlet.getWebSession(request.getSession()).makeNewMenuCard());
         dv.setIdx(dv.getItems().size() - 1);
         dv.setViewMode(DetailView.ViewMode.form);

         final String detailview = dv.toHtml(servlet, request, language, translator);
         final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

         final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
         return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
      } else if ("delete".equalsIgnoreCase(action)) {
         // A missing or non-numeric id leaves -1, and the view then removes its last item instead
         // of deleting anything in the session.
         int nbr = -1;
         try {
            nbr = Integer.valueOf(request.getParameter("id"));
         } catch (final NumberFormatException | NullPointerException exc) {
         }
         // Number 0 is never passed on for deletion; it only gets the failure message.
         if (nbr == 0)
            dv.setMessage("detail.delete.notokay");
         else {
            if (nbr > -1) {
               if (servlet.getWebSession(request.getSession()).deleteMenuCard(nbr))
                  dv.setMessage("detail.delete.okay");
               else
                  dv.setMessage("detail.delete.notokay");
               // The list is reloaded after every delete attempt, whether or not it succeeded.
               dv.addAllItems(servlet.getWebSession(request.getSession()).getMenuCards());
               dv.setParent(0);
            } else
               dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
         }
         // The view returns to icons unless the message is the failure key or part of it, so a
         // failed delete stays visible. The -1 branch sets no message, so the earlier message
         // decides.
         if (!"detail.delete.notokay".contains(dv.getMessage()))
            dv.setViewMode(DetailView.ViewMode.icon);

         final String detailview = dv.toHtml(servlet, request, language, translator);
         final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

         final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
         return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
      } else if ("checknumber".equalsIgnoreCase(action)) {
         // The reply is "okay" when the session returns the same number. Otherwise it is a
         // translated notice carrying the number the session proposed, e.g. asking for 5 and
         // getting 6 back.
         final int id = Integer.valueOf(request.getParameter("id"));
         final int proposedNumber = servlet.getWebSession(request.getSession()).isMenuCardNumberAvailable(id);
         if (proposedNumber != id)
            return translator.trl("menucard.number.notavailable", proposedNumber);
         else
            return "okay";
      } else if ("checkname".equalsIgnoreCase(action)) {
         final String id = request.getParameter("id");
         // The check receives the name and the selected card's number, so at least one item must
         // be in the view.
         if (!servlet.getWebSession(request.getSession()).isMenuCardNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number"))))
            return translator.trl("menucard.name.notavailable");
         else
            return "okay";
      } else if ("setidx".equalsIgnoreCase(action)) {
         // Selects the card whose number equals id; the reply is "okay" even when nothing matches.
         final String id = request.getParameter("id");
         int i = 0;
         for (final Map<String, Object> item : dv.getItems()) {
            if (id.equals(item.get("number")))
               dv.setIdx(i);
            i++;
         }
         return "okay";
      } else if ("getidx".equalsIgnoreCase(action)) {
         // The reply is the selected card's number, not its index; an empty list replies "0".
         if (dv.getItems().isEmpty())
            return "0";
         return (String)dv.getItems().get(dv.getIdx()).get("number");
      } else if ("deleteimage".equalsIgnoreCase(action)) {
         // The selected item map is changed in place, with image set to "-1" and oldnbr to its
         // number, then saved. "1" comes back only when the saved result has no image.
         dv.getItems().get(dv.getIdx()).put("image", "-1");
         dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
         final Map<String, Object> result = servlet.getWebSession(request.getSession()).saveMenuCard(dv.getItems().get(dv.getIdx()));
         if (result != null && !result.isEmpty() && result.get("image") == null)
            return "1";
         return "0";
      } else if ("showimage".equalsIgnoreCase(action)) {
         // Only a stored PNG data URL is returned, with its prefix replaced by "<png>". Anything
         // else, and any unknown action, falls through to the empty reply.
         final int id = Integer.valueOf(request.getParameter("id"));
         String image = (String)servlet.getWebSession(request.getSession()).getMenuCard(id).get("image");
         if (image != null && image.startsWith("data:image/png;base64,")) {
            image = image.substring("data:image/png;base64,".length());
            return "<png>" + image;
         }
      }
      return "";
   }

   /**
    * Builds a view holding every menu card, adds the site list as a parameter and stores the view
    * in the session at once so later requests reuse it.
    */
   private DetailView makeNewDetailView(final AmadeusCockpit servlet, final HttpServletRequest request, final int parent) {
      final DetailView dv = new DetailView("pos", "masterdata", "menucard", "menucards", "article", parent, null);
      dv.addAllItems(servlet.getWebSession(request.getSession()).getMenuCards());
      dv.addParam("sites", servlet.getWebSession(request.getSession()).getSites());

      request.getSession().setAttribute("detailview", dv);
      return dv;
   }

   @Override
   public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator,
                                   final HttpServletRequest request, final Map<String, String> parameters) {
      // Without a save parameter nothing is stored, and the request is handled like a plain GET.
      if (parameters.get("save") != null) {
         Map<String, Object> menucard = new HashMap<String, Object>();
         menucard.put("oldnbr", parameters.get("oldnbr"));
         menucard.put("number", parameters.get("number"));
         menucard.put("name", parameters.get("name"));
         menucard.put("description", parameters.get("description"));
         // Any non-empty active value counts as "true"; a missing or empty one counts as "false".
         menucard.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
         // The image is put only when it was sent, and the site list only when it is not blank;
         // otherwise the map passed to saveMenuCard lacks those keys.
         if (parameters.get("image") != null)
            menucard.put("image", parameters.get("image"));
         if (StringUtils.trimToNull(parameters.get("sitelist")) != null)
            menucard.put("sitelist", parameters.get("sitelist"));

         // A null or empty result from saveMenuCard is treated below as a failed save.
         menucard = servlet.getWebSession(request.getSession()).saveMenuCard(menucard);

         DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
         if (dv == null)
            dv = makeNewDetailView(servlet, request, 0);
         // Reloading first means the saved card is in the list when it is searched for by number.
         dv.addAllItems(servlet.getWebSession(request.getSession()).getMenuCards());
         if (menucard != null && !menucard.isEmpty()) {
            dv.setMessage("detail.save.okay");
            int i = 0;
            for (final Map<String, Object> item : dv.getItems()) {
               if (menucard.get("number").equals(item.get("number")))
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
