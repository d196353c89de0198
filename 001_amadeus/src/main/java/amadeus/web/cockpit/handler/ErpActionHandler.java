/*
 * Routes ERP cockpit requests by the type parameter to per-entity singleton handlers for super
 * stock groups, stock groups, article units and articles, with the metadata handler as default.
 * GET and POST choose the same target for a given lower-case type and differ only in how they
 * treat case: GET compares every type exactly, while POST ignores case for all but metadata.
 * Unmatched or missing types go to metadata for both methods.
 */
package amadeus.web.cockpit.handler;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.handler.erp.MetaDataActionHandler;
import amadeus.web.cockpit.handler.erp.StockArticleActionHandler;
import amadeus.web.cockpit.handler.erp.StockArticleUnitActionHandler;
import amadeus.web.cockpit.handler.erp.StockGroupActionHandler;
import amadeus.web.cockpit.handler.erp.SuperStockGroupActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class ErpActionHandler implements ActionHandler {

    public ErpActionHandler() {
    }

    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        String type = request.getParameter("type");
        // Exact matches only: type StockGroup misses every branch here and is served by the
        // metadata fallback.
        if ("metadata".equals(type))
            return MetaDataActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        else if ("superstockgroup".equals(type))
            return SuperStockGroupActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        else if ("stockgroup".equals(type))
            return StockGroupActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        else if ("stockarticleunit".equals(type))
            return StockArticleUnitActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        else if ("stockarticle".equals(type))
            return StockArticleActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        
        // A null type, since equals on a literal is false for null, and any unknown value land
        // here.
        return MetaDataActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
    }

    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
        String type = request.getParameter("type");
        // Metadata is compared case-sensitively, but Metadata in another case still reaches the
        // same handler through the fallback below, so the result is identical.
        if ("metadata".equals(type)) {
            return MetaDataActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        else if ("superstockgroup".equalsIgnoreCase(type)) {
            // From here on case is ignored, so a POST with type StockGroup reaches the stock group
            // handler even though the same GET does not.
            return SuperStockGroupActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        else if ("stockgroup".equalsIgnoreCase(type)) {
            return StockGroupActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        else if ("stockarticleunit".equalsIgnoreCase(type)) {
            return StockArticleUnitActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        else if ("stockarticle".equalsIgnoreCase(type)) {
            return StockArticleActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        
        return MetaDataActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
    }
}
