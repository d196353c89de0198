/*
 * Serves CVS cockpit requests: every GET, whatever its type parameter, ends at the metadata
 * handler singleton, and every POST returns an empty String.
 */
package amadeus.web.cockpit.handler;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.handler.cvs.MetaDataActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("unused")
public final class CvsActionHandler implements ActionHandler {

    public CvsActionHandler() {
    }

    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        String type = request.getParameter("type");
        if ("metadata".equals(type))
            return MetaDataActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        else if ("profile".equalsIgnoreCase(type)) {
        }
        // Types other than metadata, null included, and the profile branch above, which returns
        // nothing, all continue to this same metadata call.
        return MetaDataActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
    }

    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
        // The POST result does not depend on the request or the parameters.
        return "";
    }
}
