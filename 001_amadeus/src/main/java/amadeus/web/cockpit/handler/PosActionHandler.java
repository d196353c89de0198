/*
 * Routes cockpit POS requests to one of many section or item handlers by comparing the request's
 * "type" parameter against a fixed list of literal names. Each branch gets the target handler
 * through its getInstance accessor and returns that handler's string result unchanged. The
 * servlet, language, translator, request and, for POST, the parameter map are passed straight
 * through. GET checks six section names case-sensitively, then 44 item names case-insensitively,
 * and sends anything else, including a missing parameter, to the metadata handler. POST accepts
 * only the "masterdata" section plus the same 44 item names. The class has no fields, so any state
 * lives in the handlers it delegates to.
 */
package amadeus.web.cockpit.handler;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.handler.pos.MetaDataActionHandler;
import amadeus.web.cockpit.handler.pos.config.CloseBusinessActionHandler;
import amadeus.web.cockpit.handler.pos.config.ConfigActionHandler;
import amadeus.web.cockpit.handler.pos.config.PriceFormulaActionHandler;
import amadeus.web.cockpit.handler.pos.config.PriceLevelActionHandler;
import amadeus.web.cockpit.handler.pos.config.SortOrderActionHandler;
import amadeus.web.cockpit.handler.pos.config.TagActionHandler;
import amadeus.web.cockpit.handler.pos.config.TagCategoryActionHandler;
import amadeus.web.cockpit.handler.pos.config.WaiterTeamRoleActionHandler;
import amadeus.web.cockpit.handler.pos.devices.AcfActionHandler;
import amadeus.web.cockpit.handler.pos.devices.DeviceStatusActionHandler;
import amadeus.web.cockpit.handler.pos.devices.DevicesActionHandler;
import amadeus.web.cockpit.handler.pos.devices.DrinkDispenserActionHandler;
import amadeus.web.cockpit.handler.pos.devices.MonitorActionHandler;
import amadeus.web.cockpit.handler.pos.devices.OrdermanNetworkActionHandler;
import amadeus.web.cockpit.handler.pos.devices.PrinterActionHandler;
import amadeus.web.cockpit.handler.pos.devices.TerminalActionHandler;
import amadeus.web.cockpit.handler.pos.interfaces.InterfacesActionHandler;
import amadeus.web.cockpit.handler.pos.interfaces.SoftwareInterfaceActionHandler;
import amadeus.web.cockpit.handler.pos.management.CancellationReasonActionHandler;
import amadeus.web.cockpit.handler.pos.management.DocumentActionHandler;
import amadeus.web.cockpit.handler.pos.management.DocumentTemplateActionHandler;
import amadeus.web.cockpit.handler.pos.management.ManagementActionHandler;
import amadeus.web.cockpit.handler.pos.management.OperationsProfileActionHandler;
import amadeus.web.cockpit.handler.pos.management.TableRangeActionHandler;
import amadeus.web.cockpit.handler.pos.management.TimeRuleActionHandler;
import amadeus.web.cockpit.handler.pos.management.VirtualDocumentActionHandler;
import amadeus.web.cockpit.handler.pos.management.WaiterActionHandler;
import amadeus.web.cockpit.handler.pos.management.WaiterRoleActionHandler;
import amadeus.web.cockpit.handler.pos.management.WaiterTeamActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.ArticleActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.CategoryActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.CompilationActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.DetailCategoryActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.FinanceCategoryActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.FinanceTypeActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.FinancialServiceProviderActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.FiscalClassActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.FloatingGuestCheckActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.GrossCategoryActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.ImExportActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.MasterDataActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.MecCodeActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.MecCodeGroupActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.MenuCardActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.PluListActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.SiteActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.TableActionHandler;
import amadeus.web.cockpit.handler.pos.masterdata.VatActionHandler;
import amadeus.web.cockpit.handler.pos.reporting.ReportActionHandler;
import amadeus.web.cockpit.handler.pos.reporting.ReportingActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Router for cockpit POS actions. Dispatches based on {@code type} request parameter.
 *
 * <p>GET requests with an unknown type fall through to
 * {@link MetaDataActionHandler}; POST requests with an unknown type return an empty string.
 */
public final class PosActionHandler implements ActionHandler {

    /**
     * The first literal that matches wins and returns at once, so nothing after a match runs. No
     * two literals are equal even when case is ignored, so reordering the checks changes only how
     * many comparisons a request costs, not which handler it reaches.
     */
    @Override
    public String handleGetRequest(
            final AmadeusCockpit servlet,
            final Language language,
            final Translator translator,
            final HttpServletRequest request
    ) {
        // getParameter returns null when the request has no "type". Every check below puts the
        // literal first, so a null type throws nothing, fails every comparison and ends at the
        // metadata fallback.
        final String type = request.getParameter("type");

        // Section names use exact equals, so case matters: type=masterdata reaches the master-data
        // handler. type=MasterData matches no section and no item name, so it drops through to the
        // metadata handler.
        if ("masterdata".equals(type)) {
            return MasterDataActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        // "devices" is routed only on GET. A POST with this type finds no branch and gets the
        // empty string.
        if ("devices".equals(type)) {
            return DevicesActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        // The same exact-case rule applies: "management" matches here, while "Management" ends at
        // the metadata handler. POST has no branch for this section.
        if ("management".equals(type)) {
            return ManagementActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        // The reporting section is separate from the single-item "report" type further down. That
        // type is matched case-insensitively and also has a POST route.
        if ("reporting".equals(type)) {
            return ReportingActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        // Config-package item types such as priceformula, pricelevel, sortorder, tag and
        // closebusiness are matched by their own names below, not by this section name.
        if ("config".equals(type)) {
            return ConfigActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        // "interfaces" is the last case-sensitive name. The single-item "softwareinterface" type
        // is matched separately further down.
        if ("interfaces".equals(type)) {
            return InterfacesActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        // Item types (matched case-insensitively)
        if ("devicestatus".equalsIgnoreCase(type)) {
            // For example, type=DeviceStatus, DEVICESTATUS and devicestatus all land here.
            return DeviceStatusActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        if ("category".equalsIgnoreCase(type)) {
            // The comparison covers the whole string, so "category" does not catch
            // "grosscategory", "detailcategory", "financecategory" or "tagcategory". Each of those
            // has its own branch.
            return CategoryActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        if ("grosscategory".equalsIgnoreCase(type)) {
            // Reached only by an exact, case-insensitive match on the full name, so a value such
            // as "grosscategories" falls through to the metadata handler.
            return GrossCategoryActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        if ("detailcategory".equalsIgnoreCase(type)) {
            // Has the same case-insensitive rule and the same POST counterpart.
            return DetailCategoryActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        if ("meccode".equalsIgnoreCase(type)) {
            // Names are compared as whole strings, so the shorter "meccode", checked first, never
            // takes "meccodegroup". type=MecCodeGroup skips this branch and matches the next one.
            return MecCodeActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        if ("meccodegroup".equalsIgnoreCase(type)) {
            // This is the group counterpart of the branch above, which is reachable only through
            // its full name.
            return MecCodeGroupActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }
        if ("menucard".equalsIgnoreCase(type)) {
            // type=MenuCard or menucard arrives here on GET, and the same spellings work on POST.
            return MenuCardActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("site".equalsIgnoreCase(type)) {
            // Site requests go to the site handler, with the request passed on unchanged.
            return SiteActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("vat".equalsIgnoreCase(type)) {
            // Any case of "vat" (VAT, Vat, vat) selects the VAT handler.
            return VatActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("fiscalclass".equalsIgnoreCase(type)) {
            // The fiscal class handler receives the same four arguments as every other GET branch.
            return FiscalClassActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("financialserviceprovider".equalsIgnoreCase(type)) {
            // On POST this type is checked after the price and sort-order types. No name overlaps
            // another, so the different order gives the same result.
            return FinancialServiceProviderActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("financecategory".equalsIgnoreCase(type)) {
            // Does not collide with "category" or "financetype", because each literal must equal
            // the whole parameter value.
            return FinanceCategoryActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("financetype".equalsIgnoreCase(type)) {
            // This is the finance type handler. Its POST route is listed right after finance
            // category in the same way.
            return FinanceTypeActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("plulist".equalsIgnoreCase(type)) {
            // PLU list requests are routed here for both GET and POST.
            return PluListActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("priceformula".equalsIgnoreCase(type)) {
            // Price formula is a config-package handler, but it is matched by its own item name
            // here rather than through the "config" section.
            return PriceFormulaActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("pricelevel".equalsIgnoreCase(type)) {
            // Same pattern as price formula: matched case-insensitively and also routed on POST.
            return PriceLevelActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("sortorder".equalsIgnoreCase(type)) {
            // Sort order is another config-package item reached directly by name.
            return SortOrderActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("article".equalsIgnoreCase(type)) {
            // On POST, article is checked before the price types instead of after sort order. Only
            // the number of comparisons changes.
            return ArticleActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("table".equalsIgnoreCase(type)) {
            // "table" must equal the whole value, so type=tablerange skips this branch and matches
            // the table range branch at the end of the chain.
            return TableActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("terminal".equalsIgnoreCase(type)) {
            // This starts the device item types. Each is matched by name here and on POST, unlike
            // the "devices" section.
            return TerminalActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("monitor".equalsIgnoreCase(type)) {
            // The monitor handler is reached by any case of "monitor".
            return MonitorActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("drinkdispenser".equalsIgnoreCase(type)) {
            // Drink dispenser requests are routed here for both GET and POST.
            return DrinkDispenserActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("printer".equalsIgnoreCase(type)) {
            // The printer handler receives the request unchanged.
            return PrinterActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("acf".equalsIgnoreCase(type)) {
            // type=ACF, Acf or acf all select this handler.
            return AcfActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("waiter".equalsIgnoreCase(type)) {
            // Whole-string matching keeps "waiter" apart from "waiterrole", "waiterteam" and
            // "waiterteamrole". Each of those has its own branch.
            return WaiterActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("waiterrole".equalsIgnoreCase(type)) {
            // Reached only by the full name, so "waiterteamrole" does not land here.
            return WaiterRoleActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("waiterteam".equalsIgnoreCase(type)) {
            // "waiterteam" is checked before "waiterteamrole", but with exact matching a
            // waiterteamrole request still passes this branch and reaches its own branch further
            // down.
            return WaiterTeamActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("operationsprofile".equalsIgnoreCase(type)) {
            // Operations profile requests are routed here for both GET and POST.
            return OperationsProfileActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("document".equalsIgnoreCase(type)) {
            // "document" matches neither "virtualdocument" nor "documenttemplate". Each of those
            // is dispatched separately.
            return DocumentActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("virtualdocument".equalsIgnoreCase(type)) {
            // The virtual document handler is reached only by its full name.
            return VirtualDocumentActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("cancellationreason".equalsIgnoreCase(type)) {
            // The cancellation reason handler, with the same four arguments.
            return CancellationReasonActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("floatingguestcheck".equalsIgnoreCase(type)) {
            // Floating guest check requests are routed here for both GET and POST.
            return FloatingGuestCheckActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("report".equalsIgnoreCase(type)) {
            // The single-report handler is separate from the case-sensitive "reporting" section
            // above.
            return ReportActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("waiterteamrole".equalsIgnoreCase(type)) {
            // This is the full-name branch for waiter team roles, placed after the shorter waiter
            // names without conflict.
            return WaiterTeamRoleActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("compilation".equalsIgnoreCase(type)) {
            // Compilation requests go to the compilation handler.
            return CompilationActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("softwareinterface".equalsIgnoreCase(type)) {
            // The software interface item handler is separate from the "interfaces" section, which
            // is GET-only.
            return SoftwareInterfaceActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("timerule".equalsIgnoreCase(type)) {
            // Time rule requests are routed here for both GET and POST.
            return TimeRuleActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("ordermannetwork".equalsIgnoreCase(type)) {
            // The orderman network device handler is matched case-insensitively.
            return OrdermanNetworkActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("tag".equalsIgnoreCase(type)) {
            // "tag" must equal the whole value, so "tagcategory" continues to the next branch.
            return TagActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("tagcategory".equalsIgnoreCase(type)) {
            // This is the full-name branch for tag categories.
            return TagCategoryActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("closebusiness".equalsIgnoreCase(type)) {
            // Close-business requests go to their config-package handler by name.
            return CloseBusinessActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("documenttemplate".equalsIgnoreCase(type)) {
            // The document template handler is reached only by the full name, not by "document".
            return DocumentTemplateActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("imexport".equalsIgnoreCase(type)) {
            // Import and export requests are routed here for both GET and POST.
            return ImExportActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        if ("tablerange".equalsIgnoreCase(type)) {
            // This is the last named item type. Any value not matched by now, including null or a
            // wrongly cased section name, goes to the metadata handler below.
            return TableRangeActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
        }

        // Fall through to MetaDataActionHandler for unknown types
        return MetaDataActionHandler.getInstance().handleGetRequest(servlet, language, translator, request);
    }

    /**
     * Uses the same first-match, literal-first pattern as GET. The parameter map is passed on
     * unchanged as the last argument, and a type outside the list returns "" instead of a metadata
     * page.
     */
    @Override
    public String handlePostRequest(
            final AmadeusCockpit servlet,
            final Language language,
            final Translator translator,
            final HttpServletRequest request,
            final Map<String, String> parameters
    ) {
        // The routing key comes from request.getParameter, not from the parameters map, so
        // changing the map does not change which handler runs. A missing type gives null, fails
        // every check and ends at the empty-string return.
        final String type = request.getParameter("type");

        // "masterdata" is the only section name accepted on POST, and it is case-sensitive as on
        // GET, so type=MasterData returns "". devices, management, reporting, config and
        // interfaces have no POST branch and also return "".
        if ("masterdata".equals(type)) {
            return MasterDataActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        // Item names are matched case-insensitively on POST as on GET. The same 44 names appear in
        // a different order, so every item type reaches the same handler by either method.
        if ("devicestatus".equalsIgnoreCase(type)) {
            return DeviceStatusActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        if ("category".equalsIgnoreCase(type)) {
            // As on GET, whole-string matching keeps "category" apart from the other category
            // names.
            return CategoryActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        if ("grosscategory".equalsIgnoreCase(type)) {
            return GrossCategoryActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        if ("detailcategory".equalsIgnoreCase(type)) {
            return DetailCategoryActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        if ("meccode".equalsIgnoreCase(type)) {
            // "meccode" comes before "meccodegroup" here too, without catching it.
            return MecCodeActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        if ("meccodegroup".equalsIgnoreCase(type)) {
            return MecCodeGroupActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }
        if ("menucard".equalsIgnoreCase(type)) {
            return MenuCardActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("site".equalsIgnoreCase(type)) {
            return SiteActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("vat".equalsIgnoreCase(type)) {
            return VatActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("fiscalclass".equalsIgnoreCase(type)) {
            return FiscalClassActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("plulist".equalsIgnoreCase(type)) {
            return PluListActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("article".equalsIgnoreCase(type)) {
            // Article comes earlier here than on GET. No name overlaps another, so routing is
            // unaffected.
            return ArticleActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("priceformula".equalsIgnoreCase(type)) {
            return PriceFormulaActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("pricelevel".equalsIgnoreCase(type)) {
            return PriceLevelActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("sortorder".equalsIgnoreCase(type)) {
            return SortOrderActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("financialserviceprovider".equalsIgnoreCase(type)) {
            return FinancialServiceProviderActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("financecategory".equalsIgnoreCase(type)) {
            return FinanceCategoryActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("financetype".equalsIgnoreCase(type)) {
            return FinanceTypeActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("table".equalsIgnoreCase(type)) {
            // Exact matching keeps "table" from catching "tablerange", which is handled at the
            // end.
            return TableActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("terminal".equalsIgnoreCase(type)) {
            return TerminalActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("monitor".equalsIgnoreCase(type)) {
            return MonitorActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("drinkdispenser".equalsIgnoreCase(type)) {
            return DrinkDispenserActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("printer".equalsIgnoreCase(type)) {
            return PrinterActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("acf".equalsIgnoreCase(type)) {
            return AcfActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("waiter".equalsIgnoreCase(type)) {
            return WaiterActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("waiterrole".equalsIgnoreCase(type)) {
            return WaiterRoleActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("waiterteam".equalsIgnoreCase(type)) {
            // "waiterteam" does not catch "waiterteamrole", which has its own branch below.
            return WaiterTeamActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("operationsprofile".equalsIgnoreCase(type)) {
            return OperationsProfileActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("document".equalsIgnoreCase(type)) {
            return DocumentActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("virtualdocument".equalsIgnoreCase(type)) {
            return VirtualDocumentActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("cancellationreason".equalsIgnoreCase(type)) {
            return CancellationReasonActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("floatingguestcheck".equalsIgnoreCase(type)) {
            return FloatingGuestCheckActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("report".equalsIgnoreCase(type)) {
            return ReportActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("waiterteamrole".equalsIgnoreCase(type)) {
            return WaiterTeamRoleActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("compilation".equalsIgnoreCase(type)) {
            return CompilationActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("softwareinterface".equalsIgnoreCase(type)) {
            return SoftwareInterfaceActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("timerule".equalsIgnoreCase(type)) {
            return TimeRuleActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("ordermannetwork".equalsIgnoreCase(type)) {
            return OrdermanNetworkActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("tag".equalsIgnoreCase(type)) {
            return TagActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("tagcategory".equalsIgnoreCase(type)) {
            return TagCategoryActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("closebusiness".equalsIgnoreCase(type)) {
            return CloseBusinessActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("documenttemplate".equalsIgnoreCase(type)) {
            return DocumentTemplateActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("imexport".equalsIgnoreCase(type)) {
            return ImExportActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        if ("tablerange".equalsIgnoreCase(type)) {
            // This is the last POST route. Anything left, including null or a section name other
            // than exact "masterdata", reaches the empty-string return.
            return TableRangeActionHandler.getInstance().handlePostRequest(servlet, language, translator, request, parameters);
        }

        // Unknown type: nothing to handle
        return "";
    }

}
