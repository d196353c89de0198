/*
 * Drives the natural-person profile detail view. A DetailView stored in the session under
 * "detailview" holds the loaded persons as maps keyed by field name, plus a current index. Each
 * GET first rebuilds or refilters that list, then branches on the action. It either renders a page
 * (show, new, delete) or answers a small check with a short string such as "okay", "1" or "0". A
 * POST with save copies the form fields into a map and saves it through the web session. It then
 * reloads the list and selects the saved person, and renders through the GET path with action and
 * view set as request attributes.
 */
package amadeus.web.cockpit.handler.crm;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class NaturalPersonActionHandler implements ActionHandler {

    /**
     * One shared instance; the private constructor leaves getInstance as the only way to reach it.
     */
    private static ActionHandler instance = new NaturalPersonActionHandler();

    private NaturalPersonActionHandler() {}

    public static ActionHandler getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String handleGetRequest(final AmadeusCockpit servlet, final Language language, final Translator translator,
            final HttpServletRequest request) {

        String action = request.getParameter("action");
        // A request attribute overrides the parameter; handlePostRequest sets it to "show" after a
        // save.
        if (request.getAttribute("action") != null) {
            action = (String) request.getAttribute("action");
        }
        String from = request.getParameter("from");

        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        // The session slot may hold another kind of detail view, so one whose id is not
        // "natperson" is discarded and rebuilt below.
        if (dv != null && !"natperson".equals(dv.getId())) {
            dv = null;
        }
        // An absent or empty parent gives 0; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        int parent = request.getParameter("parent") != null && !request.getParameter("parent").isEmpty() ? Integer.valueOf(request.getParameter("parent")) : 0;
        String query = request.getParameter("q");

        // Without q the stored list is kept, and a fresh view filled with all persons is created
        // only when none exists.
        if (query == null) {
            if (dv == null) {
                dv = new DetailView("crm", "profile", "natperson", "natpersons", null, parent, null);
                dv.addAllItems(servlet.getWebSession(request.getSession()).getNaturalPersons());
                request.getSession().setAttribute("detailview", dv);
            } else {
                if ("show".equalsIgnoreCase(action)) {
                    // Before the list is reloaded, the selected person's number is read so the
                    // selection can be found again by number; an index past the end yields "0".
                    final String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
                    dv.addAllItems(servlet.getWebSession(request.getSession()).getNaturalPersons());
                    dv.setParent(0);
                    // A null or "-1" number skips the search; otherwise every matching item calls
                    // setIdx, so the last match wins and no match leaves setIdx uncalled.
                    if (nbr != null && !"-1".equals(nbr)) {
                        int idx = 0;
                        for (final Map<String, Object> item: dv.getItems()) {
                            if (nbr.equals(item.get("number")))
                                dv.setIdx(idx);
                            idx++;
                        }
                    }
                }
            }
        } else {
            if (dv == null) {
                dv = new DetailView("crm", "profile", "natperson", "netpersons", null, parent, null);
                request.getSession().setAttribute("detailview", dv);
            }
            // A blank or whitespace-only q lists everyone and clears the stored query; otherwise
            // it is wrapped in % signs, so q=ann searches with "%ann%".
            if (StringUtils.trimToNull(query) == null) {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getNaturalPersons());
                dv.setQuery("");
            } else {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getNaturalPersons("%" + query + "%"));
                dv.setQuery(query);
            }
            request.getSession().setAttribute("detailview", dv);
        }

        dv.getViewMode();

        // The view comes from the attribute, else the parameter: "form" and "grid" pick those
        // modes, and anything else, null included, gives icon.
        if ("show".equalsIgnoreCase(action)) {
            dv.setFrom(from);
            String viewName = request.getParameter("view");
            if (request.getAttribute("view") != null) {
                viewName = (String) request.getAttribute("view");
            }
            if ("form".equals(viewName)) {
                dv.setViewMode(DetailView.ViewMode.form);
            } else if ("grid".equals(viewName)) {
                dv.setViewMode(DetailView.ViewMode.grid);
            } else {
                dv.setViewMode(DetailView.ViewMode.icon);
            }
            final String nbr = request.getParameter("id");
            final String command = request.getParameter("command");
            // An id selects the person with that number; only without an id does a command of
            // first, prev, next or last move the index, and any other command leaves it alone.
            if (nbr != null) {
                int i = 0;
                for (final Map<String, Object> item: dv.getItems()) {
                    if (nbr.equals(item.get("number")))
                        dv.setIdx(i);
                    i++;
                }
            } else if (command != null) {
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
            // A script line is appended after the generated controller so the delete toolbar item
            // is disabled on this page.
            final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator) + "\ndetailToolbar.disableItem(\"delete\");\n";
            final String app = request.getParameter("app") != null ? request.getParameter("app") : "crm";
            return servlet.wrap(request, app, "profile", language, translator, detailview, detailviewcontroller);
        } else if ("new".equalsIgnoreCase(action)) {
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewNaturalPerson());
            // The blank person from makeNewNaturalPerson is appended last and selected by setting
            // the index to size minus one.
            dv.setIdx(dv.getItems().size() - 1);
            dv.setViewMode(DetailView.ViewMode.form);
            final String detailview = dv.toHtml(servlet, request, language, translator);
            final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            final String app = request.getParameter("app") != null ? request.getParameter("app") : "crm";
            return servlet.wrap(request, app, "profile", language, translator, detailview, detailviewcontroller);
        } else if ("delete".equalsIgnoreCase(action)) {
            // A missing or non-numeric id leaves nbr at -1; for example id=abc skips the stored
            // delete and removes the last item from the view instead.
            int nbr = -1;
            try {
                nbr = Integer.valueOf(request.getParameter("id"));
            } catch (final NumberFormatException | NullPointerException e) {}
            if (nbr > -1) {
                // The message key records whether the stored delete succeeded, then the list is
                // reloaded from the web session.
                if (servlet.getWebSession(request.getSession()).deleteNaturalPerson(nbr))
                    dv.setMessage("detail.delete.okay");
                else
                    dv.setMessage("detail.delete.notokay");
                dv.addAllItems(servlet.getWebSession(request.getSession()).getNaturalPersons());
                dv.setParent(0);
            } else {
                dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
            }
            dv.setViewMode(DetailView.ViewMode.icon);
            final String detailview = dv.toHtml(servlet, request, language, translator);
            final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            final String app = request.getParameter("app") != null ? request.getParameter("app") : "crm";
            return servlet.wrap(request, app, "profile", language, translator, detailview, detailviewcontroller);
        } else if ("checknumber".equalsIgnoreCase(action)) {
            // Any proposed number other than the requested id means the id is taken, and the
            // translated message carries the proposal; a missing or non-numeric id throws here.
            final int id = Integer.valueOf(request.getParameter("id"));
            final int proposedNumber = servlet.getWebSession(request.getSession()).isNaturalPersonNumberAvailable(id);
            if (proposedNumber != id)
                return translator.trl("natperson.number.notavailable", new Object[] {proposedNumber});
            else
                return "okay";
        } else if ("checkname".equalsIgnoreCase(action)) {
            final String id = request.getParameter("id");
            // The name is checked together with the selected person's number, which must be a
            // string that parses as an int.
            if (!servlet.getWebSession(request.getSession()).isNaturalPersonNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
                return translator.trl("natperson.name.notavailable");
            } else {
                return "okay";
            }
        } else if ("setidx".equalsIgnoreCase(action)) {
            // Selects the item whose number equals id; a missing id throws NullPointerException at
            // equals.
            final String id = request.getParameter("id");
            int i = 0;
            for (final Map<String, Object> item: dv.getItems()) {
                if (id.equals(item.get("number")))
                    dv.setIdx(i);
                i++;
            }
            return "okay";
        } else if ("getidx".equalsIgnoreCase(action)) {
            // Answers "0" for an empty list, else the selected person's number string.
            if (dv.getItems().isEmpty())
                return "0";
            else
                return (String) dv.getItems().get(dv.getIdx()).get("number");
        } else if ("deleteimage".equalsIgnoreCase(action)) {
            // The image is set to "-1" and oldnbr to the current number before the whole item map
            // is saved.
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
            // its PIN types go along as the form sends them, without a PIN, so the stored PINs stay
            final List<?> pintypes = (List<?>) dv.getItems().get(dv.getIdx()).get("pintypes");
            // Each entry of the pintypes list becomes pintype_0, pintype_1 and so on, the keys the
            // POST handler builds.
            for (int i = 0; pintypes != null && i < pintypes.size(); i++)
                dv.getItems().get(dv.getIdx()).put("pintype_" + i, pintypes.get(i));
            final Map<String, Object> result = servlet.getWebSession(request.getSession()).saveNaturalPerson(dv.getItems().get(dv.getIdx()));
            // "1" means the save returned a non-empty map whose image is null; anything else, null
            // included, gives "0".
            if (result != null && !result.isEmpty() && result.get("image") == null)
                return "1";
            else
                return "0";
        } else if ("checkpin".equalsIgnoreCase(action)) {
            // With no loaded persons the check answers "0" without asking the web session.
            if (dv.getItems().isEmpty())
                return "0";
            final String pin = request.getParameter("pin");
            if (servlet.getWebSession(request.getSession()).isNaturalPersonPinAvailable(pin))
                return "1";
            else
                return "0";
        } else if ("showimage".equalsIgnoreCase(action)) {
            final int id = Integer.valueOf(request.getParameter("id"));
            String image = (String) servlet.getWebSession(request.getSession()).getNaturalPerson(id).get("image");
            // Only images stored as PNG data URLs are returned, the prefix swapped for "<png>"
            // ahead of the Base64 payload; other images fall through to an empty answer.
            if (image != null && image.startsWith("data:image/png;base64,")) {
                image = image.substring("data:image/png;base64,".length());
                return "<png>" + image;
            }
        }
        // Unknown or missing actions, and showimage without a PNG, end here with an empty string.
        return "";
    }

    @Override
    public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator,
            final HttpServletRequest request, final Map<String, String> parameters) {
        Map<String, Object> natperson;
        // Without save the POST does nothing of its own and only renders through the GET path.
        if (parameters.get("save") != null) {
            natperson = new HashMap<>();
            natperson.put("oldnbr", parameters.get("oldnbr"));
            natperson.put("number", parameters.get("number"));
            natperson.put("name", parameters.get("name"));
            natperson.put("description", parameters.get("description"));
            if (parameters.get("image") != null)
                natperson.put("image", parameters.get("image"));
            // Any non-empty active value, such as "on", becomes "true"; an absent or empty one
            // becomes "false".
            natperson.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
            // The optional name parts are put in the map only when sent, so absent ones leave no
            // key.
            if (parameters.get("firstname") != null)
                natperson.put("firstname", parameters.get("firstname"));
            if (parameters.get("middlename") != null)
                natperson.put("middlename", parameters.get("middlename"));
            natperson.put("lastname", parameters.get("lastname"));
            // PIN slots 0 to 15 are read, and a slot is kept only when both its type and PIN are
            // sent, so pintype_3 without pin_3 is dropped.
            for (int i = 0; i < 16; i++) {
                final String pintype = parameters.get("pintype_" + i);
                final String pin = parameters.get("pin_" + i);
                if (pintype != null && pin != null) {
                    natperson.put("pintype_" + i, pintype);
                    natperson.put("pin_" + i, pin);
                }
            }
            // The map is replaced by the save result, which the check below treats as a failure
            // when null or empty.
            natperson = servlet.getWebSession(request.getSession()).saveNaturalPerson(natperson);
            // Expects a detail view already in the session; it is reloaded so the saved state is
            // listed.
            final DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
            dv.addAllItems(servlet.getWebSession(request.getSession()).getNaturalPersons());
            if (natperson != null && !natperson.isEmpty()) {
                dv.setMessage("detail.save.okay");
                int i = 0;
                for (final Map<String, Object> item: dv.getItems()) {
                    // Selects the saved person by number, the last match winning.
                    if (natperson.get("number").equals(item.get("number")))
                        dv.setIdx(i);
                    i++;
                }
            } else {
                dv.setMessage("detail.save.notokay");
            }
            // handleGetRequest reads these attributes in place of the parameters, so the saved
            // person is shown in the form view.
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");
        }

        return handleGetRequest(servlet, language, translator, request);
    }

}
