/*
 * Contract for cockpit handlers: each turns a GET, or a POST with its parameter map, plus servlet,
 * language and translator into a String result.
 */
package amadeus.web.cockpit.handler;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface ActionHandler {

    String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request);

    String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters);

}
