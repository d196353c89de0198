package amadeus.biz.session;

import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.ParameterDefinition.WaiterRoleCancellation;
import amadeus.branch.ParameterDefinition.WaiterRoleDrinkdispenser;
import amadeus.branch.ParameterDefinition.WaiterRolePermissions;
import amadeus.branch.ParameterDefinition.WaiterRoleReports;
import amadeus.branch.ParameterDefinition.WaiterRoleSplitting;
import amadeus.branch.WaiterRole;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * Session bean that turns waiter-role entities into flat string-keyed maps for the web layer and
 * prepares blank roles for creation.
 */
public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    /**
     * Builds the view map for one waiter role; a null role yields an empty map, never null.
     * Permission keys are the enum constant names, so renaming a constant changes the map key the
     * web layer sees.
     */
    private Map<String, Object> mapWaiterRole(ApplicationContext appctx, WaiterRole waiterrole) {

        Map<String, Object> map = new HashMap<String, Object>();
        if (waiterrole != null) {
            map.put("number", String.valueOf(waiterrole.getNumber()));
            map.put("name", waiterrole.getName());
            map.put("description", waiterrole.getDescription());
            map.put("active", waiterrole.isActive() ? "true" : "false");
            if (waiterrole.getImage() != null) {
                map.put("image", waiterrole.getImage());
            }

            // BEGIN CANCELLATION
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_IMMEDIATE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_LINE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_SLIP.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CORRECT_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCELLATIONREASON.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCELLATION_GENERAL.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCELLATION_SUBSEQUENT.name(),
                    true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCELLATION_DOCUMENTS.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.USE_TEMPORARY_CANCELLATION.name(),
                    true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CLEAR_TEMPORARY_CANCELLATION.name(),
                    true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_PAYMENTS.name(), true);
            // END CANCELLATION

            // BEGIN SPLITTING
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name(), true);
            // END SPLITTING

            // BEGIN PERMISSIONS

            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.MAX_LOGINS.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.TEMPORARY_LOGOFF.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.PERMANENT_LOGOFF.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.REQUEST_TAN_OWN.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.REQUEST_TAN_OTHER.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.REQUEST_TAN_TERMINAL.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.CHANGE_WAITER.name(), true);
            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.CHANGE_WAITER_AFTER_SERVICEEND.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.RESET_SERVICE_END.name(), true);
            // Logon and logoff report settings are copied raw rather than as Y/N flags.
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.LOGON_REPORT.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.LOGOFF_REPORT.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.CHANGE_PROFILE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.CHANGE_PRICELEVEL.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.CHANGE_SITE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.ZERO_PRICE_PLU.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.OPEN_PRICE_PLU.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.STAR_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.COMMA_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.ZERO_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.PLU_ALLOWED.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.PAYMENT_ALLOWED.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.TABLE_INPUT_ALLOWED.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.INTERIM_BILL.name(), true);
            // MAX_MULTIPLICATION is a number and is copied unchanged.
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.MAX_MULTIPLICATION.name(), false);
            // MAX_OPEN_PRICE is stored as a whole-number long string; a missing parameter, a null
            // value or unparsable text all fall back to 0 instead of failing the whole mapping.
            long maxPrice;
            try {
                Parameter p = waiterrole.getParameter(WaiterRolePermissions.MAX_OPEN_PRICE.name());
                maxPrice = Long.valueOf(p != null ? p.getValue() : "0");
            } catch (Exception exc) {
                maxPrice = 0;
            }
            // Unlike the other entries this key is always present, even when the role has no such
            // parameter, because the fallback 0 is converted and formatted too.
            map.put(WaiterRolePermissions.MAX_OPEN_PRICE.name(),
                    formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(maxPrice))));
            // Same rule as MAX_OPEN_PRICE: absent or non-numeric values become 0, and the key is
            // always written after conversion through MathImpl.
            long maxWeight;
            try {
                Parameter p = waiterrole.getParameter(WaiterRolePermissions.MAX_WEIGHT.name());
                maxWeight = Long.valueOf(p != null ? p.getValue() : "0");
            } catch (Exception exc) {
                maxWeight = 0;
            }
            map.put(WaiterRolePermissions.MAX_WEIGHT.name(),
                    formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(maxWeight))));
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.WR_PRINT_SLIPS.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.WR_AUTOOPEN_NEXT_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.ARTICLE_TRANSFER.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.BOOK_SYSTEM_PRICELVELS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_SET_DATETIME.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_RESET_OWN_SALES.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_RESET_ALL_SALES.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_RESET_OWN_CREDITS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_RESET_ALL_CREDITS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_ALLOW_WAITER.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_DISALLOW_WAITER.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_ALLOW_TABLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_DISALLOW_TABLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_QUERY_OWN_CREDITS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_QUERY_ALL_CREDITS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_WEAK_MINUS_ALLOWED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ENTER_TEAM.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_LEAVE_TEAM.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_OPEN_TEAM.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_CLOSE_TEAM.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_LOCK_ARTICLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_UNLOCK_ARTICLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_TAKEOVER_TABLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_HANDOVER_TABLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_VIEW_LASTDOCUMENT.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_REOPEN_LASTDOCUMENT.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_VIEW_DOCUMENTS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_REOPEN_DOCUMENT.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_VIEW_ARCHIVE_DOCUMENTS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name(), true);

            //WR_FINCAT_EXCLUDE
            String[] exludes = null;
            // The stored value is a comma-separated list of finance category ids. A missing
            // parameter or null value makes getParameter(...).getValue() throw, which is caught so
            // exludes stays null and nothing is excluded.
            try {
                //WR_FINCAT_EXCLUDE
                String exludescomplete =
                        waiterrole.getParameter(WaiterRolePermissions.WR_FINCAT_EXCLUDE.name()).getValue();
                // StringUtils.split drops empty tokens, so ",5,,7" yields ["5","7"]; entries may
                // still carry spaces, hence the trim below.
                exludes = StringUtils.split(exludescomplete, ",");
            } catch (NullPointerException e) {
                // there is no exclude at all ...
            }

            // Every available finance category is listed, not just the excluded ones, so the web
            // layer can show all of them with the excluded ones flagged.
            List<Map<String, Object>> availablefcat = getFinanceCategories();
            for (Map<String, Object> fcat : availablefcat) {
                // The id is read as an Integer; another numeric type in the map would throw
                // ClassCastException here.
                long id = (Integer) fcat.get("id");
                // Ids are compared as text, so " 12 " matches id 12 but "012" does not.
                if (exludes != null)
                    for (String fids : exludes)
                        if (fids.trim().equals("" + id)) {
                            // This writes into the map returned by getFinanceCategories, so the
                            // flag stays on that map object. Non-excluded categories get no
                            // "exclude" key at all rather than "false".
                            fcat.put("exclude", "true");
                            break;
                        }
            }
            // The value here is a list of maps, not a string like the other permission entries.
            map.put(WaiterRolePermissions.WR_FINCAT_EXCLUDE.name(), availablefcat);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_PRINT_0_ALLOWED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ACTIVATE_MONITORING.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_CANCEL_AFTER_SUBTOTAL_PROHIBITED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ALLOW_NEGATIVE_COUNT.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ALLOW_NEGATIVE_OPEN_PRICE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_DAYENDCLOSING_ALLOWED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_TABLEINFO_SHOWALL.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_AUTOOPEN_TABLE_ON_BILLS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_CLOSETABLES_ALL_ALLOWED.name(), true);
            // END PERMISSIONS

            // BEGIN REPORT PERMISSIONS
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_WAITER_REPORTS.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_CURRENT.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_TODAY.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_YESTERDAY.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_DAY_BEFORE_YESTERDAY.name(),
                    false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_THIS_WEEK.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_LAST_WEEK.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_THIS_MONTH.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_LAST_MONTH.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_SECONDTOLAST_MONTH.name(),
                    false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_THIS_QUARTER.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_LAST_QUARTER.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_THIS_YEAR.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_LAST_YEAR.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_REPORTS_DAYENDCLOSING.name(), false);
            // END REPORT PERMISSIONS
        }
        return map;
    }

    /**
     * Copies one role parameter into the map under its own key. Nothing is written when the key is
     * null or the role lacks the parameter, so callers must treat an absent key as unset. Boolean
     * parameters are normalised: only a case-insensitive "Y" gives "Y", anything else including
     * null gives "N". Non-boolean parameters are copied as stored, and the value may be null.
     */
    private void transferParameterFromWaiterRole(WaiterRole waiterrole, Map<String, Object> map,
                                                 String key, boolean isBoolean) {
        if (key != null && waiterrole.getParameter(key) != null) {
            if (isBoolean) {
                map.put(key, "Y".equalsIgnoreCase(waiterrole.getParameter(key).getValue()) ?
                        "Y" : "N");
            } else {
                map.put(key, waiterrole.getParameter(key).getValue());
            }
        }
    }

    /**
     * Provides Map for new blank Waiter role.
     * @return Map
     */
    @Override
    public Map<String, Object> makeNewWaiterRole() {
        // Template for a role that has not been saved yet.
        Map<String, Object> response = new HashMap<String, Object>();
        // -1 as number marks the role as new, not an existing one.
        response.put("number", String.valueOf(-1));
        // Offers a suggested number from isWaiterRoleNumberAvailable(0); only the returned value
        // is shown here, and it is sent as a string like the other fields.
        response.put("proposedNumber", String.valueOf(isWaiterRoleNumberAvailable(0)));
        // New roles start active, using "true" and "false" as mapWaiterRole does, not Y/N.
        response.put("active", "true");
        return response;
    }

}
