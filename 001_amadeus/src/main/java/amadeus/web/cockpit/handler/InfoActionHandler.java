/*
 * Routes info cockpit requests by the type parameter to quick-view, metadata, licence-details and
 * child-organization handlers held as fields. GET falls back to the metadata view for any type it
 * does not return from. POST has no metadata or quick-view branch and answers unmatched types with
 * an empty String.
 */
package amadeus.web.cockpit.handler;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.handler.info.ChildOrganizationActionHandler;
import amadeus.web.cockpit.handler.info.LicenceDetailsActionHandler;
import amadeus.web.cockpit.handler.info.MetaDataActionHandler;
import amadeus.web.cockpit.handler.info.QuickViewActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("unused")
public final class InfoActionHandler implements ActionHandler {

    /**
     * Each InfoActionHandler creates its own four sub-handlers at construction and reuses them for
     * every request it serves, so any state they keep is shared across those requests.
     */
    private final QuickViewActionHandler quickViewActionHandler = new QuickViewActionHandler();
    private final MetaDataActionHandler metaDataActionHandler = new MetaDataActionHandler();
    private final LicenceDetailsActionHandler licenceDetailsActionHandler = new LicenceDetailsActionHandler();
    private final ChildOrganizationActionHandler childOrganizationActionHandler = new ChildOrganizationActionHandler();

    public InfoActionHandler() {
    }

    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        String type = request.getParameter("type");
        // Only metadata is matched case-sensitively; the other types ignore case.
        if ("metadata".equals(type)) {
            return metaDataActionHandler.handleGetRequest(servlet, language, translator, request);
        }
        else if ("logout".equalsIgnoreCase(type)) {
        }
        else if ("licencedetails".equalsIgnoreCase(type)) {
            return licenceDetailsActionHandler.handleGetRequest(servlet, language, translator, request);
        }
        else if ("userdetails".equalsIgnoreCase(type)) {
            // User details are served by the same licence details handler as licencedetails.
            return licenceDetailsActionHandler.handleGetRequest(servlet, language, translator, request);
        }
        else if ("usermgmt".equalsIgnoreCase(type)) {
        }
        else if ("childorganization".equalsIgnoreCase(type)) {
            return childOrganizationActionHandler.handleGetRequest(servlet, language, translator, request);
        }
        else if ("quickview".equalsIgnoreCase(type)) {
            return quickViewActionHandler.handleGetRequest(servlet, language, translator, request);
        }
        // Null, unknown types and types whose branch above does not return reach this metadata
        // view.
        return metaDataActionHandler.handleGetRequest(servlet, language, translator, request);
    }

    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
        // POST routing passes the parameter map on and has no metadata or quickview case, so those
        // types get the empty String below.
        String type = request.getParameter("type");
        if ("logout".equalsIgnoreCase(type)) {
        }
        else if ("licencedetails".equalsIgnoreCase(type)) {
            return licenceDetailsActionHandler.handlePostRequest(servlet, language, translator, request, parameters);
        }
        else if ("userdetails".equalsIgnoreCase(type)) {
            // Userdetails POSTs, like GETs, go to the licence details handler.
            return licenceDetailsActionHandler.handlePostRequest(servlet, language, translator, request, parameters);
        }
        else if ("usermgmt".equalsIgnoreCase(type)) {
        }
        else if ("childorganization".equalsIgnoreCase(type)) {
            return childOrganizationActionHandler.handlePostRequest(servlet, language, translator, request, parameters);
        }

        // Null and unmatched types, and branches above that return nothing, produce an empty
        // String.
        return "";
    }
}
