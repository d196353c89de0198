package amadeus.biz.session;
import amadeus.authentication.GlobalAcf;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.TerminalMonitoringMode;
import amadeus.branch.TerminalPin;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.TerminalTypeManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * This class represents a web session.
 *
 */
public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

  //**********
  //* MONITOR
  //**********
  /**
   * Checks for an available monitor number. By giving 0 as a parameter, an automatic available
   * monitor number will be returned. So this function can be used for sanity checks also.
   *
   * @param number The number to check
   * @return The monitor number to be used
   */
  @Override
  public int isMonitorNumberAvailable(int number) {
    if (!isLoggedIn()) {
      return 0;
    }

    int proposedNumber = number;
    ApplicationContext appctx = getApplicationContext();
    Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
    if ((terminal != null) || (number == 0)) {
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
    }

    closeApplicationContext(appctx);
    return proposedNumber;
  }

  /**
   * Checks whether a monitor name is available.
   *
   * @param name The name to check
   * @param myNbr The number of the monitor that may keep its own name
   * @return Whether the name is unused or used by the monitor with the given number
   */
  @Override
  public boolean isMonitorNameAvailable(String name, int myNbr) {
    if (!isLoggedIn()) {
      return false;
    }

    ApplicationContext appctx = getApplicationContext();
    Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
    closeApplicationContext(appctx);

    if ((terminal == null) || (terminal.getNumber() == myNbr)) {
      return true;
    }

    return false;
  }

  /**
   * Prepares for a new monitor.
   *
   * @return The map of key,value pairs of values used for a new monitor
   */
  @Override
  public Map<String, Object> makeNewMonitor() {
    Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  /**
   * Deletes a monitor unless it is still referenced.
   *
   * @param nbr The monitor number
   * @return Whether the monitor was deleted or did not exist; false if it is still referenced
   */
  @Override
  public boolean deleteMonitor(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    Terminal obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);

    if (obj == null) {
      closeApplicationContext(appctx);
      return true;
    }

    List<Integer> matches;

    matches = appctx.getPersistencySession()
            .createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess "
                    + " WHERE (sess.terminal_id = :terminalId"
                    + " OR (sess.terminalalias_id = :terminalId))"
                    + " AND (sess.organization_id = :orgId)")
            .setParameter("terminalId", obj.getId())
            .setParameter("orgId", appctx.getOrganizationId())
            .list();

    if (matches.isEmpty()) {
      matches = appctx.getPersistencySession()
              .createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)")
              .setParameter("terminalId", obj.getId())
              .setParameter("orgId", appctx.getOrganizationId())
              .list();
    }

    if (matches.isEmpty()) {
      matches = appctx.getPersistencySession()
              .createNativeQuery("SELECT id FROM Documents WHERE (monitor_master_id = :terminalId OR monitor_master_id = :terminalId) AND (organization_id = :orgId)")
              .setParameter("terminalId", obj.getId())
              .setParameter("orgId", appctx.getOrganizationId())
              .list();
    }

    if (matches.isEmpty()) {
      matches = appctx.getPersistencySession()
              .createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)")
              .setParameter("terminalId", obj.getId())
              .setParameter("orgId", appctx.getOrganizationId())
              .list();
    }

    if (matches.isEmpty()) {
      matches = appctx.getPersistencySession()
              .createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)")
              .setParameter("terminalId", obj.getId())
              .setParameter("orgId", appctx.getOrganizationId())
              .list();
    }

    if (!matches.isEmpty()) {
      closeApplicationContext(appctx);
      return false;
    }

    appctx.getPersistencySession().beginTransaction();
    ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
    appctx.getPersistencySession().commitTransaction();
    closeApplicationContext(appctx);
    return true;
  }

  /**
   * Save a monitor.
   *
   * @param terminal The monitor data
   * @return The terminal data as a map
   */
  @Override
  public Map<String, Object> saveMonitor(Map<String, Object> terminal) {
    Map<String, Object> response = null;
    int oldnbr = terminal.get("oldnbr") != null ? Integer.valueOf((String) terminal.get("oldnbr")) : -1;

    ApplicationContext appctx = getApplicationContext();
    Terminal obj;
    if (oldnbr == -1) {
      obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
    } else {
      obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
    }

    if (obj != null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String) terminal.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }

      obj.setNumber(nbr);
      obj.setName((String) terminal.get("name"));
      obj.setDescription((String) terminal.get("description"));
      if (terminal.get("image") != null) {
        if ("-1".equals(terminal.get("image"))) {
          obj.setImage(null);
        } else {
          obj.setImage((String) terminal.get("image"));
        }
      }
      obj.setActive("true".equals(terminal.get("active")));

      String serialnumber = StringUtils.trimToNull((String) terminal.get("serialnumber"));
      obj.setSerialNumber(serialnumber);

      Integer terminalType = 0;
      try {
        terminalType = Integer.valueOf((String) terminal.get("terminaltype"));
      } catch (NumberFormatException exc) {
      }
      TerminalType tt = ((TerminalTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalType);
      obj.setTerminalType(tt);

      Integer acf = 0;
      try {
        acf = Integer.valueOf((String) terminal.get("acf"));
      } catch (NumberFormatException exc) {
      }
      AcfInstance acfInstance = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
      obj.setAcf(acfInstance);

      Integer profile = 0;
      try {
        profile = Integer.valueOf((String) terminal.get("profile"));
      } catch (NumberFormatException exc) {
      }
      OperationsProfile op = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profile);
      obj.setProfile(op);

      TerminalLoginMode tlm = TerminalLoginMode.AUTO;
      try {
        tlm = TerminalLoginMode.valueOf((String) terminal.get("terminalloginmode"));
      } catch (IllegalArgumentException exc) {
      }
      obj.setTerminalLoginMode(tlm);

      WaiterLoginMode wlm = WaiterLoginMode.PIN;
      try {
        wlm = WaiterLoginMode.valueOf((String) terminal.get("waiterloginmode"));
      } catch (IllegalArgumentException exc) {
      }
      obj.setWaiterLoginMode(wlm);

      Integer waiter = 0;
      try {
        waiter = Integer.valueOf((String) terminal.get("waiter"));
      } catch (NumberFormatException exc) {
      }
      Waiter w = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiter);
      obj.setWaiter(w);

      Integer alias = 0;
      try {
        alias = Integer.valueOf((String) terminal.get("alias"));
      } catch (NumberFormatException exc) {
      }
      Terminal t = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, alias);
      obj.setAlias((t != null) && (t.getId() != 0) ? t : null);

      TerminalMonitoringMode mode = null;
      try {
        mode = TerminalMonitoringMode.valueOf((String) terminal.get("monitoring.mode"));
      } catch (Exception e) {
      }
      obj.setMonitoringMode(mode);

      Integer parent = 0;
      try {
        parent = Integer.valueOf((String) terminal.get("parent"));
      } catch (NumberFormatException exc) {
      }
      t = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, parent);
      obj.setParent((t != null) && (t.getId() != 0) && (mode == TerminalMonitoringMode.SLAVE) ? t : null);

      StringBuilder config = new StringBuilder();
      config.append("<config>");
      if ("IP".equalsIgnoreCase((String) terminal.get("connection.type"))) {
        config.append("<device type=\"IP\">");
        config.append("<type>IP</type>");
        config.append("<name>" + (String) terminal.get("connection.ipaddr") + "</name>");
        config.append("<port>" + (String) terminal.get("connection.ipport") + "</port>");
        config.append("</device>");
      } else {
        config.append("<device type=\"SERIAL\">");
        config.append("<type>SERIAL</type>");
        config.append("<name>" + (String) terminal.get("connection.serialport") + "</name>");
        config.append("<baud>" + (String) terminal.get("connection.serialbaud") + "</baud>");
        config.append("</device>");
      }
      config.append("</config>");
      obj.setInfrastructureConfig(config.toString());

      transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name());
      transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name());
      transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name());
      transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name());
      transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name());

      TerminalPin[] pins = obj.getPins();
      List<String> pintypes = new ArrayList<String>();
      for (int i = 0; i < 16; i++) {
        String pintype = (String) terminal.get("pintype_" + i);
        String pin = (String) terminal.get("pin_" + i);

        if (pintype != null) {
          if (pin != null) {
            if (StringUtils.trimToNull(pin) != null) {
              boolean isIn = false;
              for (TerminalPin p : pins) {
                if (p.getType().equalsIgnoreCase(pintype)) {
                  isIn = true;
                  p.setPin(pin);
                  break;
                }
              }
              if (!isIn) {
                obj.addPin(pintype, pin);
              }
            }
          }
          pintypes.add(pintype);
        }
      }

      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, obj);

      for (TerminalPin pin : pins) {
        if (!pintypes.contains(pin.getType())) {
          appctx.getPersistencySession().createNativeQuery("DELETE FROM TerminalPins "
                  + "WHERE organization_id = :orgId "
                  + "AND terminal_id = :terminalId "
                  + "AND type = :type")
                  .setParameter("orgId", appctx.getOrganizationId())
                  .setParameter("terminalId", obj.getId())
                  .setParameter("type", pin.getType())
                  .executeUpdate();
        }
      }

      response = mapTerminal(appctx, obj);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  /**
   * Map a terminal to a map.
   *
   * @param terminal The terminal to map
   * @return The terminal mapped as a set of keys and values
   */
  private Map<String, Object> mapMonitor(ApplicationContext appctx, Terminal terminal) {
    Map<String, Object> t = new HashMap<String, Object>();
    if (terminal != null) {
      t.put("id", String.valueOf(terminal.getId()));
      t.put("number", String.valueOf(terminal.getNumber()));
      t.put("name", terminal.getName());
      t.put("type", terminal.getTerminalType().getName());
      t.put("active", terminal.isActive() ? "true" : "false");
      t.put("tapstermode", terminal.isTapsterModeActive() ? "true" : "false");
      t.put("serialnumber", terminal.getSerialNumber());
      t.put("terminaltype.number", String.valueOf(terminal.getTerminalType().getNumber()));
      t.put("terminaltype.name", terminal.getTerminalType().getName());
      if (terminal.getTerminalType().getTerminalTypeCategory() != null) {
        t.put("terminaltype.category", terminal.getTerminalType().getTerminalTypeCategory().name());
      }

      AcfInstance acf = terminal.getAcf(appctx);
      t.put("acf.number", String.valueOf(acf.getNumber()));
      t.put("acf.name", acf.getName());
      if (terminal.getProfile() != null) {
        t.put("profile.number", String.valueOf(terminal.getProfile().getNumber()));
        t.put("profile.name", terminal.getProfile().getName());
      }

      t.put("terminalloginmode", terminal.getTerminalLoginMode().name());
      t.put("waiterloginmode", terminal.getWaiterLoginMode().name());
      if (terminal.getWaiter() != null) {
        t.put("waiter.number", String.valueOf(terminal.getWaiter().getNumber()));
        t.put("waiter.name", terminal.getWaiter().getName());
      }
      if (terminal.getAlias() != null) {
        t.put("alias.number", String.valueOf(terminal.getAlias().getNumber()));
        t.put("alias.name", terminal.getAlias().getName());
      }
      if (terminal.getParent() != null) {
        t.put("parent.number", String.valueOf(terminal.getParent().getNumber()));
        t.put("parent.name", terminal.getParent().getName());
      }
      if (terminal.getMonitoringMode() != null) {
        t.put("monitoring.mode", terminal.getMonitoringMode().name());
      }

      if (appctx.getPersistencySession()
              .executeJdbcQueryArray("SELECT id FROM Terminals WHERE organization_id = "
                      + appctx.getOrganizationId()
                      + " AND parent_id = "
                      + terminal.getId()
                      + ";").size() > 0) {
        t.put("isparent", "true");
      }

      String config = terminal.getInfrastructureConfig();
      String type = StringUtils.substringBetween(config, "<device", ">");
      type = StringUtils.substringBetween(type, "type=\"", "\"");
      if (type == null) {
        type = StringUtils.substringBetween(config, "<type>", "</type>");
      }
      if (type != null) {
        t.put("connection.type", type.toLowerCase());
      }
      if ("ip".equals(t.get("connection.type"))) {
        String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
        String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
        t.put("connection.ipaddr", ipaddr);
        t.put("connection.ipport", ipport);
      } else {
        String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
        String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
        String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
        t.put("connection.serialport", serialport);
        t.put("connection.serialbaud", serialbaud);
        t.put("connection.mode", mode);
      }

      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name(), false);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), false);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), false);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), false);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name(), false);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ORDERCARDREADER.name(), true);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BARCODESCANNER.name(), true);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BLUETOOTH.name(), true);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_MSRREADER.name(), true);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ISOTRANSPONDER.name(), true);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_LEGICTRANSPONDER.name(), true);
      transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_FIRMWARE.name(), false);

      List<String> pintypes = new ArrayList<String>();
      for (TerminalPin pin : terminal.getPins()) {
        pintypes.add(pin.getType());
      }
      t.put("pintypes", pintypes);
    }
    return t;
  }

  //**********
  //* ACF
  //**********
  /**
   * Returns the ACF based on its number.
   *
   * @param nbr The ACF number
   * @return The ACF
   */
  @Override
  public Map<String, Object> getAcf(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }

    ApplicationContext appctx = getApplicationContext();
    AcfInstance acf = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
    Map<String, Object> map = mapAcfInstance(acf);
    getArticlesV2(null, null);
    closeApplicationContext(appctx);
    return map;
  }

  /**
   * Returns the list of available ACFs.
   *
   * @return The list of ACFs
   */
  @Override
  public List<Map<String, Object>> getAcfs() {
    if (!isLoggedIn()) {
      return null;
    }

    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    AcfInstance[] acfs = (AcfInstance[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readAll(appctx, null);
    for (AcfInstance acf : acfs) {
      list.add(mapAcfInstance(acf));
    }
    closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());
    return list;
  }

  /**
   * Returns the list of available ACFs which are matching a query.
   *
   * @param query The query to match
   * @return The matching list of ACFs
   */
  @Override
  public List<Map<String, Object>> getAcfs(String query) {
    if (!isLoggedIn()) {
      return null;
    }

    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    List<Integer> matches;

    matches = appctx.getPersistencySession()
            .createNativeQuery("SELECT acfs.id FROM AcfInstances acfs"
                    + " WHERE (LOWER(acfs.name) LIKE LOWER(:query))"
                    + " AND acfs.organization_id=:orgId")
            .setParameter("query", query)
            .setParameter("orgId", appctx.getOrganizationId())
            .list();

    AcfInstance[] acfs = (AcfInstance[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readAll(appctx, null);
    for (AcfInstance acf : acfs) {
      if (matches.contains(acf.getId())) {
        list.add(mapAcfInstance(acf));
      }
    }
    closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());
    return list;
  }

  /**
   * Creates a map of key,value pairs for an ACF.
   *
   * @param acf The ACF to map
   * @return The mapped values
   */
  private Map<String, Object> mapAcfInstance(AcfInstance acf) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (acf != null) {
      map.put("number", String.valueOf(acf.getNumber()));
      map.put("name", acf.getName());
      map.put("active", acf.isActive() ? "true" : "false");
      map.put("description", acf.getDescription());
      if (acf.getImage() != null) {
        map.put("image", acf.getImage());
      }
      map.put("globalacf", mapGlobalAcf(acf.getGlobalAcf()));
    }
    return map;
  }

  /**
   * Creates a map of key,value pairs for a global ACF.
   *
   * @param acf The ACF to map
   * @return The mapped values
   */
  private Map<String, Object> mapGlobalAcf(GlobalAcf acf) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (acf != null) {
      map.put("name", acf.getName());
      map.put("description", acf.getDescription());
      map.put("tan", acf.getTan());
      map.put("maxconn", acf.getMaxNbrOfConnections());
      map.put("isonline", (acf.getOnline() > 0) ? "true" : "false");
      if (acf.getIpAddress() != null) {
        map.put("ipaddr", acf.getIpAddress());
      }
    }
    return map;
  }

  /**
   * Checks for an available ACF number. By giving 0 as a parameter, an automatic available number
   * is returned. So this function can be used for sanity checks also.
   *
   * @param number The number to check.
   * @return The number to be used
   */
  @Override
  public int isAcfNumberAvailable(int number) {
    if (!isLoggedIn()) {
      return 0;
    }

    int proposedNumber = number;
    ApplicationContext appctx = getApplicationContext();
    AcfInstance acf = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, number);
    if ((acf != null) || (number == 0)) {
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).getNextAvailableNumber(appctx);
    }

    closeApplicationContext(appctx);
    return proposedNumber;
  }
}
