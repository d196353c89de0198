package amadeus.biz.session;
import amadeus.authentication.GlobalUser;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.TerminalManager;
import amadeus.branch.TerminalPin;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.devices.impl.InfrastructureConfiguration;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.Organization;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.TerminalTypeManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

  @SuppressWarnings("unused")
  private String createBewirtungsText() {
    StringBuilder bewirtungstext = new StringBuilder();

    bewirtungstext.append("nl\r\n");
    bewirtungstext.append("nl\r\n");
    bewirtungstext.append("text,Bewirtungsaufwand-Angaben,left,left,,*,n,n,n,n,0\r\n");
    bewirtungstext.append("nl\r\n");
    bewirtungstext.append("text,(Par. 4 Abs.5 Ziff.2 EstG),left,left,,*,n,n,n,n,0\r\n");
    bewirtungstext.append("nl\r\n");

    bewirtungstext.append("text,Bewirtete Personen:,left,left,,*,n,n,n,n,0\r\n");
    bewirtungstext.append("nl\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("text,Anlaß der Bewirtung:,left,left,,*,n,n,n,n,0\r\n");
    bewirtungstext.append("nl\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("text,Höhe der Aufwendungen:,left,left,,*,n,n,n,n,0\r\n");
    bewirtungstext.append("nl\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");

    bewirtungstext.append("text,In anderen Fällen:,left,left,,*,n,n,n,n,0\r\n");
    bewirtungstext.append("nl\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");

    bewirtungstext.append("text,Ort/Datum/Unterschrift:,left,left,,*,n,n,n,n,0\r\n");
    bewirtungstext.append("nl\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("line,.\r\n");
    bewirtungstext.append("nl\r\n");
    return bewirtungstext.toString();
  }

  @Override
  public int isOrganizationNumberAvailable(int number) {
    if (!isLoggedIn()) {
      return 0;
    }
    int propnum = number;
    ApplicationContext appctx = getApplicationContext();
    Organization obj = ((DataAccessObject<Organization>)ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, number);

    if (obj != null || number == 0) {
      propnum = ((DataAccessObject<Organization>)ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return propnum;
  }

  @Override
  public int isOrganizationIdAvailable(int number) {
    if (!isLoggedIn()) {
      return 0;
    }
    int propid = number;
    ApplicationContext appctx = getApplicationContext();
    Organization obj = ((DataAccessObject<Organization>)ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, number);
    if (obj != null || number == 0) {
      propid = ((DataAccessObject<Organization>)ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).getNextAvailableId(appctx);
    }
    closeApplicationContext(appctx);
    return propid;
  }

  @Override
  public boolean isOrganizationNameAvailable(String name, int myNbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    Organization obj = ((DataAccessObject<Organization>)ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByName(appctx, name);
    closeApplicationContext(appctx);
    return obj == null || obj.getNumber() == myNbr;
  }

  @Override
  public boolean isGlobalUserNameAvailable(String username) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    GlobalUser obj = AuthenticationManagerImpl.getInstance().getUser(username);
    closeApplicationContext(appctx);
    return obj == null;
  }

  @Override
  public Map<String, Object> makeNewOrganization() {
    Map<String, Object> map = new HashMap <String, Object> ();
    map.put("number", String.valueOf(-1));
    map.put("proposedNumber", String.valueOf(isOrganizationNumberAvailable(0)));
    map.put("active", "true");
    return map;
  }

  @Override
  public boolean deleteOrganization(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    Organization obj = ((DataAccessObject<Organization>)ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, nbr);
    if (obj == null) {
      closeApplicationContext(appctx);
      return true;
    }
    obj.setActive(false);
    appctx.getPersistencySession().beginTransaction();
    ((DataAccessObject<Organization>)ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).save(appctx, obj);
    appctx.getPersistencySession().commitTransaction();
    closeApplicationContext(appctx);
    return true;
  }

  public void update() {
  }

  @Override
  public Map<String, Object> getTerminal(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    Terminal obj = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
    Map<String, Object> t;
    if(obj.getTerminalType().isTerminal()) {
      t = mapTerminal(appctx, obj);
    } else {
      t = new HashMap<String, Object>();
    }
    closeApplicationContext(appctx);
    return t;
  }

  @Override
  public List<Map<String, Object>> getTerminals() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> ts = new ArrayList<Map<String, Object>>();
    for (Terminal obj : ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null)) {
      if(obj.getTerminalType().isTerminal()) {
        ts.add(mapTerminal(appctx, obj));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(ts, new NameComparator());
    return ts;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getTerminals(String query) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> ts = new ArrayList<Map<String, Object>>();
    List<Integer> termails = appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId").setParameter("query", query).setParameter("orgId", appctx.getOrganizationId()).list();
    for (Terminal obj : ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null)) {
      if(termails.contains(obj.getId()) && !obj.getTerminalType().isDrinkDispenser()) {
        ts.add(mapTerminal(appctx, obj));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(ts, new NameComparator());
    return ts;
  }

  @Override
  public boolean isTerminalPinAvailable(String pin) {
    ApplicationContext appctx = getApplicationContext();
    TerminalManager tm = (TerminalManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager");
    boolean isAvailable = tm.isPinAvailable(appctx, pin);
    closeApplicationContext(appctx);
    return isAvailable;
  }

  @Override
  public int isTerminalNumberAvailable(int number) {
    if (!isLoggedIn()) {
      return 0;
    }
    int propnum = number;
    ApplicationContext appctx = getApplicationContext();
    Terminal obj = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
    if (obj != null || number == 0) {
      propnum = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return propnum;
  }

  @Override
  public boolean isTerminalSerialNumberAvailable(String sno, int myNbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    Terminal me = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, myNbr);
    Terminal other = null;
    if(me != null) {
      other = ((TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager")).getTerminal(appctx, me.getTerminalType(), sno);
    }
    closeApplicationContext(appctx);
    return me == null || (me != null && (other == null || me.getId() == other.getId()));
  }

  @Override
  public boolean isTerminalNameAvailable(String name, int myNbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    Terminal obj = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
    closeApplicationContext(appctx);
    return obj == null || obj.getNumber() == myNbr;
  }

  @Override
  public Map<String, Object> makeNewTerminal() {
    Map<String, Object> map = new HashMap <String, Object> ();
    map.put("number", String.valueOf(-1));
    map.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
    map.put("active", "true");
    map.put("terminaltype.number", "2");
    return map;
  }

  @Override
  public boolean deleteTerminal(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try { 
      Terminal obj = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
      if (obj == null) {
        return true;
      }
      // The terminal may only be deleted if nothing references it any more
      @SuppressWarnings("unchecked")
      List<Integer> tables = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess " + 
          " WHERE ((sess.terminal_id = :terminalId) OR (sess.terminalalias_id = :terminalId))" + 
          " AND (sess.organization_id = :orgId)")
          .setParameter("terminalId", obj.getId())
          .setParameter("orgId", appctx.getOrganizationId())
          .list();
      if (tables.isEmpty()) {
        tables = appctx.getPersistencySession().createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)")
            .setParameter("terminalId", obj.getId())
            .setParameter("orgId", appctx.getOrganizationId())
            .list();
      }
      if (tables.isEmpty()) {
        tables = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)")
            .setParameter("terminalId", obj.getId())
            .setParameter("orgId", appctx.getOrganizationId())
            .list();
      }
      if (tables.isEmpty()) {
        tables = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)")
            .setParameter("terminalId", obj.getId())
            .setParameter("orgId", appctx.getOrganizationId())
            .list();
      }
      if (!tables.isEmpty()) {
        return false;
      }
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }

  @Override
  public Map<String, Object> saveTerminal(Map<String, Object> terminal) {
    Map<String, Object> response = null;
    int oldnbr = terminal.get("oldnbr") != null ? Integer.valueOf((String) terminal.get("oldnbr")) : -1;
    ApplicationContext appctx = getApplicationContext();
    Terminal obj;
    if (oldnbr == -1) {
      obj = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
    } else {
      obj = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
    }

    if (obj != null) {
      int nbr = 0;
      try {
        nbr = Integer.valueOf((String) terminal.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      obj.setNumber(nbr);
      obj.setName((String) terminal.get("name"));
      obj.setDescription((String) terminal.get("description"));
      if(terminal.get("image") != null) {
        if("-1".equals(terminal.get("image"))) {
          obj.setImage(null);
        } else {
          obj.setImage((String) terminal.get("image"));
        }
      }
      obj.setActive("true".equals(terminal.get("active")));

      // Serial Number
      String serialnumber = StringUtils.trimToNull((String) terminal.get("serialnumber"));

      obj.setSerialNumber(serialnumber);
      // Terminaltyp laden und zum Terminal zuordnen
      Integer terminalType = 0;
      try {
        terminalType = Integer.valueOf((String) terminal.get("terminaltype"));
      } catch (NumberFormatException exc) {
        // Do nothing
      }
      TerminalType tt = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalType);
      obj.setTerminalType(tt);

      // InfrastructureConfig auswerten
      // RemoteSocket Parameter
      if (terminalType.intValue() == 23) {
        InfrastructureConfiguration conf = new InfrastructureConfiguration();
        InfrastructureConfiguration.RemoteSocket remotesocket = new InfrastructureConfiguration.RemoteSocket();
        remotesocket.setHostname((String) terminal.get("remotesocket_server"));
        try {
          remotesocket.setPort(Integer.parseInt((String) terminal.get("remotesocket_port")));
        } catch(Exception exc) {
          remotesocket.setPort(2005);
        }
        remotesocket.setOrgId((String) terminal.get("remotesocket_organization"));
        remotesocket.setDeviceId((String) terminal.get("remotesocket_terminal"));

        conf.setRemoteSocket(remotesocket);

        obj.setInfrastructureConfig(InfrastructureConfiguration.toXML(conf));
      }

      // ACF Instanz laden und zuordnen
      Integer acf = 0;
      try {
        acf = Integer.valueOf((String) terminal.get("acf"));
      } catch (NumberFormatException exc) {
        // Do nothing
      }
      AcfInstance a = ((DataAccessObject<AcfInstance>)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
      obj.setAcf(a);
      // Operationprofile laden und zuordnen
      Integer profile = 0;
      try {
        profile = Integer.valueOf((String) terminal.get("profile"));
      } catch (NumberFormatException exc) {
        // Do nothing
      }
      OperationsProfile op = ((DataAccessObject<OperationsProfile>)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profile);
      obj.setProfile(op);

      TerminalLoginMode tlm = TerminalLoginMode.AUTO;
      try {
        tlm = TerminalLoginMode.valueOf((String) terminal.get("terminalloginmode"));
      } catch (IllegalArgumentException exc) {
        // Do nothing
      }
      obj.setTerminalLoginMode(tlm);

      WaiterLoginMode wlm = WaiterLoginMode.PIN;
      try {
        wlm = WaiterLoginMode.valueOf((String) terminal.get("waiterloginmode"));
      } catch (IllegalArgumentException exc) {
        // Do nothing
      }
      obj.setWaiterLoginMode(wlm);

      // Kellner laden und zuordnen
      Integer waiter = 0;
      try {
        waiter = Integer.valueOf((String) terminal.get("waiter"));
      } catch (NumberFormatException exc) {
        // Do nothing
      }
      Waiter w = ((DataAccessObject<Waiter>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiter);
      obj.setWaiter(w);

      // Alias Terminal laden und zuordnen
      Integer alias = 0;
      try {
        alias = Integer.valueOf((String) terminal.get("alias"));
      } catch (NumberFormatException exc) {
        // Do nothing
      }
      Terminal t = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, alias);
      obj.setAlias((t == null || t.getId() == 0) ? null : t); // Kein Alias, wenn kein gespeichertes Terminal gefunden wurde

      // Abstimmung Permissions.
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
        if(pintype != null) {
          if(pin != null && StringUtils.trimToNull(pin) != null) {
            boolean isIn = false;
            for(TerminalPin p : pins) {
              if(p.getType().equalsIgnoreCase(pintype)) {
                isIn = true;
                p.setPin(pin);
                break;
              }
            }
            if(!isIn) {
              obj.addPin(pintype, pin);
            }
          }
          pintypes.add(pintype);
        }
      }

      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, obj);
      // Pins whose type was not submitted are removed
      for(TerminalPin pin : pins) {
        if(!pintypes.contains(pin.getType())) {
          appctx.getPersistencySession().createNativeQuery("DELETE FROM TerminalPins WHERE organization_id = :orgId AND terminal_id = :terminalId AND type = :type")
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
}
