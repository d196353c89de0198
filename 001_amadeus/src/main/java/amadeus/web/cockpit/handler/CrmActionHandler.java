/*
 * Routes CRM cockpit requests by the request's type parameter to the profile, natural-person or
 * metadata handler singletons, falling back to the metadata handler.
 */
package amadeus.web.cockpit.handler;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.handler.crm.MetaDataActionHandler;
import amadeus.web.cockpit.handler.crm.NaturalPersonActionHandler;
import amadeus.web.cockpit.handler.crm.ProfileActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("unused")
public final class CrmActionHandler implements ActionHandler {

    public CrmActionHandler() {
    }

    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        // A missing type parameter yields null, and equals or equalsIgnoreCase on a literal
        // returns false for null, so null reaches the metadata fallback.
        String type = request.getParameter("type");
        // Profile matches only in exact lower case, while natperson also matches other cases such
        // as NatPerson, so a GET with type Profile goes to metadata.
        if ("profile".equals(type))
            return ProfileActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        else if ("natperson".equalsIgnoreCase(type))
            return NaturalPersonActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);

        return MetaDataActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
    }

    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
        String type = request.getParameter("type");
        if ("natperson".equalsIgnoreCase(type))
            return NaturalPersonActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);

        // Every POST type except natperson, profile included, is answered with the metadata
        // handler's GET output.
        return MetaDataActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
    }
}
