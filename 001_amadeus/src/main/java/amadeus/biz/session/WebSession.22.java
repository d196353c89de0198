package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.ParameterDefinition.WaiterRoleCancellation;
import amadeus.branch.ParameterDefinition.WaiterRoleDrinkdispenser;
import amadeus.branch.ParameterDefinition.WaiterRolePermissions;
import amadeus.branch.ParameterDefinition.WaiterRoleReports;
import amadeus.branch.ParameterDefinition.WaiterRoleSplitting;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterRole;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

  private void transferParameterToWaiterRole(Map<String, Object> waiterrole, WaiterRole obj, String key) {
    if (waiterrole.get(key)!=null) {
      var p = obj.makeParameter();
      p.setName(key);
      p.setValue((String)waiterrole.get(key));
      obj.addParameter(p);
    }
  }

  @Override
  public boolean deleteWaiterRole(int nbr) {
    var appctx = getApplicationContext();
    try {
      var obj = (WaiterRole)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, nbr);
      if (obj!=null) {
        // check, if any waiter uses this waiterrole
        var matches = appctx.getPersistencySession()
        .createNativeQuery("SELECT DISTINCT(waiters.id) FROM Waiters waiters  WHERE (waiters.waiterrole_id = :wrId) AND (waiters.organization_id = :orgId)")
        .setParameter("wrId", Integer.valueOf(obj.getId()))
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .list();
        if (!matches.isEmpty()) {
          return false;
        }

        // start transaction
        appctx.getPersistencySession().beginTransaction();

        // call dao for deleting waiterrole
        ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).delete(appctx, obj);

        // commit transaction
        appctx.getPersistencySession().commitTransaction();
      }
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }

  @Override
  public Map<String, Object> saveWaiterRole(Map<String, Object> waiterrole) {
    Map<String, Object> response = null;
    int oldnbr = waiterrole.get("oldnbr")!=null ? Integer.valueOf((String)waiterrole.get("oldnbr")) : -1;
    var appctx = getApplicationContext();
    WaiterRole obj;
    if (oldnbr==-1) {
      obj = (WaiterRole)((DataAccessObject)ApplicationController.getInstance()
                                                                            .getBusinessService(appctx, "WaiterRoleDao"))
      .newInstance(appctx);
    } else {
      obj = (WaiterRole)((DataAccessObject)ApplicationController.getInstance()
                                                                            .getBusinessService(appctx, "WaiterRoleDao"))
      .readByNumber(appctx, oldnbr);
    }
    if (obj!=null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String)waiterrole.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      obj.setNumber(nbr);
      obj.setName((String)waiterrole.get("name"));
      obj.setDescription((String)waiterrole.get("description"));
      if (waiterrole.get("image")!=null) {
        if ("-1".equals(waiterrole.get("image"))) {
          obj.setImage(null);
        } else {
          obj.setImage((String)waiterrole.get("image"));
        }
      }
      obj.setActive("true".equals(waiterrole.get("active")));
      obj.removeAllParameters();

      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CANCEL_IMMEDIATE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CANCEL_LINE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CANCEL_SLIP.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CORRECT_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CANCELLATIONREASON.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CANCEL_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CANCELLATION_GENERAL.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CANCELLATION_SUBSEQUENT.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CANCELLATION_DOCUMENTS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.USE_TEMPORARY_CANCELLATION.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CLEAR_TEMPORARY_CANCELLATION.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleCancellation.CANCEL_PAYMENTS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_FINCAT_EXCLUDE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.MAX_LOGINS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.TEMPORARY_LOGOFF.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.PERMANENT_LOGOFF.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.REQUEST_TAN_OWN.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.REQUEST_TAN_OTHER.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.REQUEST_TAN_TERMINAL.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.CHANGE_WAITER.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.CHANGE_WAITER_AFTER_SERVICEEND.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.RESET_SERVICE_END.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.LOGON_REPORT.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.LOGOFF_REPORT.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.CHANGE_PROFILE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.CHANGE_PRICELEVEL.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.CHANGE_SITE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.ZERO_PRICE_PLU.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.OPEN_PRICE_PLU.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.STAR_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.COMMA_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.ZERO_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.PLU_ALLOWED.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.PAYMENT_ALLOWED.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.TABLE_INPUT_ALLOWED.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.INTERIM_BILL.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.MAX_MULTIPLICATION.name());

      double maxPrice = parseDouble((String)waiterrole.get(WaiterRolePermissions.MAX_OPEN_PRICE.name()));
      var p = obj.makeParameter();
      p.setName(WaiterRolePermissions.MAX_OPEN_PRICE.name());
      p.setValue(String.valueOf(MathImpl.getInstance().convert(appctx, Double.valueOf(maxPrice))));
      obj.addParameter(p);

      double maxWeight = parseDouble((String)waiterrole.get(WaiterRolePermissions.MAX_WEIGHT.name()));
      p = obj.makeParameter();
      p.setName(WaiterRolePermissions.MAX_WEIGHT.name());
      p.setValue(String.valueOf(MathImpl.getInstance().convert(appctx, Double.valueOf(maxWeight))));
      obj.addParameter(p);

      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_PRINT_SLIPS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_AUTOOPEN_NEXT_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.ARTICLE_TRANSFER.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.BOOK_SYSTEM_PRICELVELS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_SET_DATETIME.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_RESET_OWN_SALES.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_RESET_ALL_SALES.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_RESET_OWN_CREDITS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_RESET_ALL_CREDITS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_ALLOW_WAITER.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_DISALLOW_WAITER.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_ALLOW_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_DISALLOW_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_QUERY_OWN_CREDITS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_QUERY_ALL_CREDITS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleDrinkdispenser.WR_WEAK_MINUS_ALLOWED.name());

      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_ENTER_TEAM.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_LEAVE_TEAM.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_OPEN_TEAM.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_CLOSE_TEAM.name());

      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_LOCK_ARTICLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_UNLOCK_ARTICLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_TAKEOVER_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_HANDOVER_TABLE.name());

      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_VIEW_LASTDOCUMENT.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_REOPEN_LASTDOCUMENT.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_VIEW_DOCUMENTS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_REOPEN_DOCUMENT.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_VIEW_ARCHIVE_DOCUMENTS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name());

      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_PRINT_0_ALLOWED.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_ACTIVATE_MONITORING.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_CANCEL_AFTER_SUBTOTAL_PROHIBITED.name());

      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_ALLOW_NEGATIVE_COUNT.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_ALLOW_NEGATIVE_OPEN_PRICE.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_DAYENDCLOSING_ALLOWED.name());

      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_TABLEINFO_SHOWALL.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_AUTOOPEN_TABLE_ON_BILLS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRolePermissions.WR_CLOSETABLES_ALL_ALLOWED.name());

      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_WAITER_REPORTS.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_GENERIC.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_CURRENT.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_TODAY.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_YESTERDAY.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_DAY_BEFORE_YESTERDAY.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_THIS_WEEK.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_LAST_WEEK.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_THIS_MONTH.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_LAST_MONTH.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_SECONDTOLAST_MONTH.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_THIS_QUARTER.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_LAST_QUARTER.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_THIS_YEAR.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_ORGANIZATION_LAST_YEAR.name());
      transferParameterToWaiterRole(waiterrole, obj, WaiterRoleReports.WR_REPORTS_DAYENDCLOSING.name());

      // start transaction
      appctx.getPersistencySession().beginTransaction();

      // call dao for saving waiterrole
      ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao"))
      .save(appctx, obj);

      // map the saved waiterrole for the response
      response = mapWaiterRole(appctx, obj);

      // commit transaction
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @Override
  public Map<String, Object> getWaiter(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    var appctx = getApplicationContext();
    var obj = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, nbr);
    var map = mapWaiter(appctx, obj);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getWaiters() {
    if (!isLoggedIn()) {
      return null;
    }
    var appctx = getApplicationContext();
    var list = new ArrayList<Map<String, Object>>();
    var waiters = (Waiter[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readAll(appctx, null);
    Arrays.stream(waiters).forEach(obj -> list.add(mapWaiter(appctx, obj)));
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

}
