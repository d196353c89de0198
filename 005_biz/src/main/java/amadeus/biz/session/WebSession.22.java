package amadeus.biz.session;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterRole;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {
	
  // ADMINISTRATION: Waiter Roles
  // ************************************************************************	
  
  /**
   * Saves the given parametrized waiter role and returns its representation.
   * 
   * @param waiterrole Parametrized waiter role
   * @return Representation of the saved waiter role, <code>NULL</code> if the waiter role could not be found
   */
  public Map<String, Object> saveWaiterRole(Map<String, Object> waiterrole) {
    Map<String, Object> response = null;
    int oldnbr = (waiterrole.get("oldnbr") != null) ? Integer.valueOf((String) waiterrole.get("oldnbr")) : -1;
    ApplicationContext appctx = getApplicationContext();

    WaiterRole obj;
    if (oldnbr == -1) {
      obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).newInstance(appctx);
    } else {
      obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, oldnbr);
    }

    if (obj != null) {    	
      int nbr;
      try {
        nbr = Integer.valueOf((String) waiterrole.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      obj.setNumber(nbr);
      obj.setName((String) waiterrole.get("name"));
      obj.setDescription((String) waiterrole.get("description"));
      if (waiterrole.get("image") != null) {
        if ("-1".equals(waiterrole.get("image"))) {
          obj.setImage(null);
        } else {
          obj.setImage((String) waiterrole.get("image"));
        }
      }
      obj.setActive("true".equals(waiterrole.get("active")));

      // Cancellation parameters
      obj.removeAllParameters();
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CANCEL_IMMEDIATE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CANCEL_LINE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CANCEL_SLIP.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CORRECT_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CANCELLATIONREASON.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CANCEL_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CANCELLATION_GENERAL.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CANCELLATION_SUBSEQUENT.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CANCELLATION_DOCUMENTS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.USE_TEMPORARY_CANCELLATION.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CLEAR_TEMPORARY_CANCELLATION.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleCancellation.CANCEL_PAYMENTS.name());
      
      // Further parameters
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.MAX_LOGINS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.TEMPORARY_LOGOFF.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.PERMANENT_LOGOFF.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.REQUEST_TAN_OWN.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.REQUEST_TAN_OTHER.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.REQUEST_TAN_TERMINAL.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.CHANGE_WAITER.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.CHANGE_WAITER_AFTER_SERVICEEND.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.RESET_SERVICE_END.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.LOGON_REPORT.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.LOGOFF_REPORT.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.CHANGE_PROFILE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.CHANGE_PRICELEVEL.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.CHANGE_SITE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.ZERO_PRICE_PLU.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.OPEN_PRICE_PLU.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.ZERO_TABLE.name());  
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.TABLE_INPUT_ALLOWED.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.INTERIM_BILL.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.MAX_MULTIPLICATION.name());
      
      // Further parameters - Special treatment
      double maxPrice = parseDouble((String) waiterrole.get(ParameterDefinition.WaiterRolePermissions.MAX_OPEN_PRICE.name()));
      Parameter p = obj.makeParameter();
      p.setName(ParameterDefinition.WaiterRolePermissions.MAX_OPEN_PRICE.name());
      p.setValue(String.valueOf(MathImpl.getInstance().convert(appctx, maxPrice)));
      obj.addParameter(p);
      
      double maxWeight = parseDouble((String) waiterrole.get(ParameterDefinition.WaiterRolePermissions.MAX_WEIGHT.name()));
      p = obj.makeParameter();
      p.setName(ParameterDefinition.WaiterRolePermissions.MAX_WEIGHT.name());
      p.setValue(String.valueOf(MathImpl.getInstance().convert(appctx, maxWeight)));
      obj.addParameter(p);
      
      //Further parameters
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_PRINT_SLIPS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_AUTOOPEN_NEXT_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.ARTICLE_TRANSFER.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.BOOK_SYSTEM_PRICELVELS.name());
      
      //Drinkdispenser
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_SET_DATETIME.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_OWN_SALES.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_ALL_SALES.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_OWN_CREDITS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_ALL_CREDITS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_ALLOW_WAITER.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_DISALLOW_WAITER.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_ALLOW_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_DISALLOW_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_QUERY_OWN_CREDITS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_QUERY_ALL_CREDITS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleDrinkdispenser.WR_WEAK_MINUS_ALLOWED.name());
      
      //Team and further permissions
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_ENTER_TEAM.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_LEAVE_TEAM.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_OPEN_TEAM.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_CLOSE_TEAM.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_LOCK_ARTICLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_UNLOCK_ARTICLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_TAKEOVER_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_HANDOVER_TABLE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_VIEW_LASTDOCUMENT.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_REOPEN_LASTDOCUMENT.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_VIEW_DOCUMENTS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_REOPEN_DOCUMENT.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_VIEW_ARCHIVE_DOCUMENTS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_PRINT_0_ALLOWED.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_ACTIVATE_MONITORING.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_CANCEL_AFTER_SUBTOTAL_PROHIBITED.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_ALLOW_NEGATIVE_COUNT.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_ALLOW_NEGATIVE_OPEN_PRICE.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_DAYENDCLOSING_ALLOWED.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_TABLEINFO_SHOWALL.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_AUTOOPEN_TABLE_ON_BILLS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRolePermissions.WR_CLOSETABLES_ALL_ALLOWED.name());      
      
      // Access rights to reports
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_WAITER_REPORTS.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_CURRENT.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_TODAY.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_YESTERDAY.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_DAY_BEFORE_YESTERDAY.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_WEEK.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_WEEK.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_MONTH.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_MONTH.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_SECONDTOLAST_MONTH.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_QUARTER.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_QUARTER.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_YEAR.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_YEAR.name());
      transferParameterToWaiterRole(waiterrole, obj, ParameterDefinition.WaiterRoleReports.WR_REPORTS_DAYENDCLOSING.name());
      
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).save(appctx, obj);
      response = this.mapWaiterRole(appctx, obj);
      
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }
  
  /**
   * Copies the value stored under <code>key</code> in the given map as a new parameter to the given waiter role.
   * Nothing is added if the map holds no value for that key.
   * 
   * @param waiterrole Parametrized waiter role
   * @param obj Waiter role to which the parameter shall be added
   * @param key Parameter name
   */
  private void transferParameterToWaiterRole(Map<String, Object> waiterrole, WaiterRole obj, String key) {
    if (waiterrole.get(key) != null) {
      Parameter p = obj.makeParameter();
      p.setName(key);
      p.setValue((String) waiterrole.get(key));
      obj.addParameter(p);
    }
  }
  
  /**
   * Deletes the waiter role with the given number. If there are waiters assigned to that role, the role cannot be deleted.
   * 
   * @param nbr Number of the waiter role
   * @return Success of the delete operation, <code>true</code> as well if no such waiter role exists
   */
  public boolean deleteWaiterRole(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, nbr);
      if (obj == null) return true;

      List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
        "SELECT DISTINCT(waiters.id) " +
        "FROM Waiters waiters " +
        " WHERE (waiters.waiterrole_id = :wrId) AND (waiters.organization_id = :orgId)").
        setParameter("wrId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      if (!matches.isEmpty()) return false;
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).delete(appctx, obj);
      appctx.getPersistencySession().commitTransaction();
      return true;
    } finally {
      closeApplicationContext(appctx);
    }
  }
  
  // ADMINISTRATION: Waiters
  // ************************************************************************
  
  /**
   * Returns the waiter with the given number.
   * 
   * @param nbr Waiter number filter
   * @return Data of the waiter with the passed number, <code>NULL</code> if not logged in
   */
  public Map<String, Object> getWaiter(int nbr) {
    if (!isLoggedIn()) return null;
    ApplicationContext appctx = getApplicationContext();
    Waiter obj = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, nbr);
    Map<String, Object> map = this.mapWaiter(appctx, obj);
    closeApplicationContext(appctx);
    return map;
  }

}
