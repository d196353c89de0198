package amadeus.biz.session;

import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.WaiterRole;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	/**
	 * Flattens a waiter role into a string-keyed map for the web layer, keyed by parameter enum
	 * names. A null role yields an empty map. Parameters the role lacks are left out of the map,
	 * except MAX_OPEN_PRICE, MAX_WEIGHT and WR_FINCAT_EXCLUDE, which are always present.
	 */
	private Map<String, Object> mapWaiterRole(final ApplicationContext appctx, final WaiterRole waiterrole) {
		Map<String, Object> map = new HashMap<>();
		if (waiterrole != null) {
			map.put("number", String.valueOf(waiterrole.getNumber()));
			map.put("name", waiterrole.getName());
			map.put("description", waiterrole.getDescription());
			// Written as the text "true"/"false", while permission flags below use "Y"/"N";
			// clients must read each key in its own form.
			map.put("active", waiterrole.isActive() ? "true" : "false");

			// The image key is left out rather than written as null.
			if (waiterrole.getImage() != null) {
				map.put("image", waiterrole.getImage());
			}

			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CANCEL_IMMEDIATE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CANCEL_LINE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CANCEL_SLIP.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CORRECT_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CANCELLATIONREASON.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CANCEL_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CANCELLATION_GENERAL.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CANCELLATION_SUBSEQUENT.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CANCELLATION_DOCUMENTS.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.USE_TEMPORARY_CANCELLATION.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CLEAR_TEMPORARY_CANCELLATION.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleCancellation.CANCEL_PAYMENTS.name(), true);

			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name(), true);

			// Numeric or free-text parameters pass false so their raw value is copied unchanged
			// instead of being folded to Y/N.
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.MAX_LOGINS.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.TEMPORARY_LOGOFF.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.PERMANENT_LOGOFF.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.REQUEST_TAN_OWN.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.REQUEST_TAN_OTHER.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.REQUEST_TAN_TERMINAL.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.CHANGE_WAITER.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.CHANGE_WAITER_AFTER_SERVICEEND.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.RESET_SERVICE_END.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.LOGON_REPORT.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.LOGOFF_REPORT.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.CHANGE_PROFILE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.CHANGE_PRICELEVEL.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.CHANGE_SITE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.ZERO_PRICE_PLU.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.OPEN_PRICE_PLU.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.ZERO_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.TABLE_INPUT_ALLOWED.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.INTERIM_BILL.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.MAX_MULTIPLICATION.name(), false);

			long maxPrice;
			try {
				// A missing parameter counts as "0". A non-numeric value fails in Long.valueOf,
				// and the catch below also falls back to 0, so the field is always present in the
				// result.
				Parameter p = waiterrole.getParameter(ParameterDefinition.WaiterRolePermissions.MAX_OPEN_PRICE.name());
				maxPrice = Long.valueOf((p != null) ? p.getValue() : "0");
			} catch (Exception exc) {
				maxPrice = 0;
			}
			// The stored value is a long in the smallest unit; MathImpl converts it for the given
			// context before formatting. The key is always written, unlike keys handled by
			// transferParameterFromWaiterRole.
			map.put(ParameterDefinition.WaiterRolePermissions.MAX_OPEN_PRICE.name(), formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(maxPrice))));

			long maxWeight;
			try {
				// Parsed with the same fallback to 0 as MAX_OPEN_PRICE, for a missing or
				// unparsable value.
				Parameter p = waiterrole.getParameter(ParameterDefinition.WaiterRolePermissions.MAX_WEIGHT.name());
				maxWeight = Long.valueOf((p != null) ? p.getValue() : "0");
			} catch (Exception exc) {
				maxWeight = 0;
			}
			// Always written, even when the role has no MAX_WEIGHT parameter.
			map.put(ParameterDefinition.WaiterRolePermissions.MAX_WEIGHT.name(), formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(maxWeight))));

			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_PRINT_SLIPS.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_AUTOOPEN_NEXT_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.ARTICLE_TRANSFER.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.BOOK_SYSTEM_PRICELVELS.name(), true);

			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_SET_DATETIME.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_OWN_SALES.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_ALL_SALES.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_OWN_CREDITS.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_ALL_CREDITS.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_ALLOW_WAITER.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_DISALLOW_WAITER.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_ALLOW_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_DISALLOW_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_QUERY_OWN_CREDITS.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_QUERY_ALL_CREDITS.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleDrinkdispenser.WR_WEAK_MINUS_ALLOWED.name(), true);

			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_ENTER_TEAM.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_LEAVE_TEAM.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_OPEN_TEAM.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_CLOSE_TEAM.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_LOCK_ARTICLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_UNLOCK_ARTICLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_TAKEOVER_TABLE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_HANDOVER_TABLE.name(), true);

			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_VIEW_LASTDOCUMENT.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_REOPEN_LASTDOCUMENT.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_VIEW_DOCUMENTS.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_REOPEN_DOCUMENT.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_VIEW_ARCHIVE_DOCUMENTS.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name(), true);

			String exludes[] = null;
			try {
				// A missing WR_FINCAT_EXCLUDE parameter makes getParameter return null, and the
				// resulting NullPointerException is swallowed below so the role is treated as
				// excluding nothing.
				String exludescomplete = waiterrole.getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name()).getValue();
				// StringUtils.split drops empty tokens, so "3,,7" yields {"3","7"}; a null value
				// yields a null array, which the loop below treats as no exclusions.
				exludes = StringUtils.split(exludescomplete, ",");
			} catch (NullPointerException ne) { }
			// Mark the finance categories that this role excludes.
			List<Map<String, Object>> availablefcat = getFinanceCategories();
			for (Map<String, Object> fcat : availablefcat) {
				// The cast assumes each category's "id" is an Integer; another numeric type or a
				// missing id throws here.
				long id = ((Integer) fcat.get("id")).intValue();
					// Ids are matched as trimmed decimal text, so " 12" in the parameter matches
					// category 12. Categories not listed get no "exclude" key at all rather than
					// "false", and when the parameter is absent or empty no category is marked.
					if (exludes != null) { for (String fids : exludes) { if (fids.trim().equals("" + id)) { fcat.put("exclude", "true"); break; } } }
			}
			// Unlike the other keys, this entry holds a list of category maps rather than a
			// string.
			map.put(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name(), availablefcat);

			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_PRINT_0_ALLOWED.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_ACTIVATE_MONITORING.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_CANCEL_AFTER_SUBTOTAL_PROHIBITED.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_ALLOW_NEGATIVE_COUNT.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_ALLOW_NEGATIVE_OPEN_PRICE.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_DAYENDCLOSING_ALLOWED.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_TABLEINFO_SHOWALL.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_AUTOOPEN_TABLE_ON_BILLS.name(), true);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRolePermissions.WR_CLOSETABLES_ALL_ALLOWED.name(), true);

			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_WAITER_REPORTS.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_CURRENT.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_TODAY.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_YESTERDAY.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_DAY_BEFORE_YESTERDAY.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_WEEK.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_WEEK.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_MONTH.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_MONTH.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_SECONDTOLAST_MONTH.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_QUARTER.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_QUARTER.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_YEAR.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_YEAR.name(), false);
			transferParameterFromWaiterRole(waiterrole, map, ParameterDefinition.WaiterRoleReports.WR_REPORTS_DAYENDCLOSING.name(), false);
	}
		return map;
	}

	/**
	 * Copies one role parameter into the map under its own key. A null key or an absent parameter
	 * leaves the map untouched, so callers cannot rely on the key existing. Boolean values become
	 * "Y" only for a case-insensitive "Y"; any other text, including "true", becomes "N".
	 */
	private void transferParameterFromWaiterRole(final WaiterRole waiterrole, final Map<String, Object> map, final String key, final boolean isBoolean) {
		if ((key != null) && (waiterrole.getParameter(key) != null)) {
			if (isBoolean) {
				map.put(key, "Y".equalsIgnoreCase(waiterrole.getParameter(key).getValue()) ? "Y" : "N");
			} else {
				// The raw value is copied as is and may be null if the parameter has no value.
				map.put(key, waiterrole.getParameter(key).getValue());
			}
		}
	}

	@Override
	public Map<String, Object> makeNewWaiterRole() {
		Map<String, Object> response = new HashMap<>();
		response.put("number", String.valueOf(-1));
		// Passing 0 asks isWaiterRoleNumberAvailable for a candidate number; the result is sent
		// back as text.
		response.put("proposedNumber", String.valueOf(isWaiterRoleNumberAvailable(0)));
		// New roles start active, using the same "true"/"false" form as mapWaiterRole.
		response.put("active", "true");
		return response;
	}

}
