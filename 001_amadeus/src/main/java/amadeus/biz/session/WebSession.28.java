package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.Waiter;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.WaiterTeamInstance;
import amadeus.branch.teams.WaiterTeamMembership;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.srs.Report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
{
   /* ----------------------------------------------------------------------------------------
   
       H A N D L E R   M E T H O D S   
   
      ----------------------------------------------------------------------------------------
      |                                                                                      |
      | These methods give access to resources via an EJB persistent session interface.      |
      |                                                                                      |
      ---------------------------------------------------------------------------------------- */
   
   @Override
   @SuppressWarnings("unchecked")
   public Map<String, Object> getFloatingGuestCheckNumber(int nbr)
   {
      if (!isLoggedIn())
         return null;
      ApplicationContext appctx = getApplicationContext();
      FloatingGuestCheckNumber fgcn =
                  ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx, "FloatingGuestCheckNumberDao")).readByNumber(appctx, nbr);
      Map<String, Object> map = mapFloatingGuestCheckNumber(fgcn);
      closeApplicationContext(appctx);
      return map;
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public List<Map<String, Object>> getFloatingGuestCheckNumbers()
   {
      if (!isLoggedIn())
         return null;
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
      ApplicationContext appctx = getApplicationContext();
      FloatingGuestCheckNumber[] fgcns =
                  ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx,
                                                                                                  "FloatingGuestCheckNumberDao")).readAll(appctx,
                  null);
      for (FloatingGuestCheckNumber fgcn : fgcns)
      {
         Map<String, Object> map = mapFloatingGuestCheckNumber(fgcn);
         list.add(map);
      }
      closeApplicationContext(appctx);
      return list;
   }

   private Map<String, Object> mapFloatingGuestCheckNumber(FloatingGuestCheckNumber fgcn)
   {
      Map<String, Object> map = new HashMap<String, Object>();
      if (fgcn != null)
      {
         map.put("number", String.valueOf(fgcn.getNumber()));
         map.put("name", fgcn.getName());
         map.put("active", fgcn.isActive() ? "true" : "false");
         map.put("description", fgcn.getDescription());
         if (fgcn.getImage() != null)
         {
            map.put("image", fgcn.getImage());
         }
      }
      return map;
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<Map<String, Object>> getFloatingGuestCheckNumbers(String q)
   {
      if (!isLoggedIn())
      {
         return null;
      }

      ApplicationContext appctx = getApplicationContext();

      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
      List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT fgcn.id " +
               "FROM FloatingGuestCheckNumbers fgcn " +
               "WHERE (LOWER(fgcn.name) LIKE LOWER(:query)) " +
               "AND fgcn.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();

      FloatingGuestCheckNumber[] fgcns =
               ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx,
               "FloatingGuestCheckNumberDao")).readAll(appctx, null);

      for (FloatingGuestCheckNumber fgcn : fgcns)
      {
         if (matches.contains(fgcn.getId()))
         {
            list.add(mapFloatingGuestCheckNumber(fgcn));
         }
      }
      closeApplicationContext(appctx);
      Collections.sort(list, new NameComparator());
      return list;
   }

   /**
    * Method checks if the proposed floating guest check number is available.
    * 
    * @param nbr proposed floating guest check number.
    * 
    * @return int <code>nbr</code> if no floating guest check number with that number
    *         exists. Otherwise returns the next available number of the DAO.
    */
   @Override
   @SuppressWarnings("unchecked")
   public int isFloatingGuestCheckNumberAvailable(int nbr)
   {
      if (!isLoggedIn())
      {
         return 0;
      }
      int proposedNumber = nbr;
      ApplicationContext appctx = getApplicationContext();
      FloatingGuestCheckNumber fgcn =
               ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx,
               "FloatingGuestCheckNumberDao")).readByNumber(appctx, nbr);
      if (fgcn != null)
      {
         proposedNumber =
                  ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx,
                  "FloatingGuestCheckNumberDao")).getNextAvailableNumber(appctx);
      }

      closeApplicationContext(appctx);
      return proposedNumber;
   }

   /**
    * Method checks if a floating guest check number name is available for the corresponding
    * floating guest check number of the DAO.
    * 
    * @param name
    *           floating guest check number name.
    * @param nbr
    *           int floating guest check number.
    * 
    * @return boolean is the name is still available?
    */
   @Override
   @SuppressWarnings("unchecked")
   public boolean isFloatingGuestCheckNumberNameAvailable(String name, int nbr)
   {
      if (!isLoggedIn())
      {
         return false;
      }

      ApplicationContext appctx = getApplicationContext();
      List<Integer> matches = new ArrayList<Integer>();

      FloatingGuestCheckNumber fgcn =
               ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx,
               "FloatingGuestCheckNumberDao")).readByName(appctx, name);

      closeApplicationContext(appctx);
      return fgcn == null ||
               fgcn.getNumber() == nbr;
   }

   @Override
   public Map<String, Object> makeNewFloatingGuestCheckNumber()
   {
      Map<String, Object> response = new HashMap<String, Object>();
      response.put("number", String.valueOf(-1));
      response.put("proposedNumber", String.valueOf(isFloatingGuestCheckNumberAvailable(0)));
      response.put("active", "true");
      return response;
   }

   @Override
   @SuppressWarnings("unchecked")
   public Map<String, Object> saveFloatingGuestCheckNumber(Map<String, Object> fgcn)
   {
      Map<String, Object> response = null;
      int oldnbr = fgcn.get("oldnbr") != null ? Integer.valueOf((String) fgcn.get("oldnbr")) : -1;
      ApplicationContext appctx = getApplicationContext();
      FloatingGuestCheckNumber obj =
               null;
      if (oldnbr == -1)
      {
         obj = (FloatingGuestCheckNumber) ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance()
               .getBusinessService(appctx, "FloatingGuestCheckNumberDao")).newInstance(appctx);
      }
      else
      {
         obj = ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx,
                        "FloatingGuestCheckNumberDao")).readByNumber(appctx, oldnbr);
      }
      if (obj != null)
      {
         int nbr;
         try
         {
            nbr = Integer.valueOf((String) fgcn.get("number"));
         }
         catch (NumberFormatException exc)
         {
            nbr = 0;
         }

         obj.setNumber(nbr);
         obj.setName((String) fgcn.get("name"));
         obj.setDescription((String) fgcn.get("description"));
         if (fgcn.get("image") != null)
         {
            if ("-1".equals(fgcn.get("image")))
            {
               obj.setImage(null);
            }
            else
            {
               obj.setImage((String) fgcn.get("image"));
            }
         }
         obj.setActive("true".equals(fgcn.get("active")));

         //
         // Save and close
         //
         appctx.getPersistencySession().beginTransaction();
         ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx,
                              "FloatingGuestCheckNumberDao")).save(appctx, obj);
         response = mapFloatingGuestCheckNumber(obj);
         appctx.getPersistencySession().commitTransaction();
      }
      closeApplicationContext(appctx);
      return response;
   }

   @Override
   @SuppressWarnings("unchecked")
   public boolean deleteFloatingGuestCheckNumber(int nbr)
   {
      ApplicationContext appctx = getApplicationContext();
      try
      {
         FloatingGuestCheckNumber fgcn =
                  ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx,
                  "FloatingGuestCheckNumberDao")).readByNumber(appctx, nbr);
         if (fgcn == null)
         {
            return true;
         }
         List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT tableheaders.id " +
                  "FROM TableHeaders tableheaders " +
                  "WHERE (tableheaders.floatingguestchecknumber_id = :fgcnId) " +
                  "AND (tableheaders.organization_id = :orgId)").setParameter("fgcnId", fgcn.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
         if (!matches.isEmpty())
         {
            return false;
         }
         appctx.getPersistencySession().beginTransaction();
         ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance().getBusinessService(appctx,
                              "FloatingGuestCheckNumberDao")).delete(appctx, fgcn);
         appctx.getPersistencySession().commitTransaction();
      }
      finally
      {
         closeApplicationContext(appctx);
      }
      return true;
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public Map<String, Object> getReport(int nbr)
   {
      if (!isLoggedIn())
         return null;
      ApplicationContext appctx = getApplicationContext();
      Report report =
                 ((DataAccessObject<Report>) ApplicationController.getInstance()
                           .getBusinessService(appctx, "ReportDao")).readByNumber(appctx, nbr);
      Map<String, Object> map = mapReport(report);
      closeApplicationContext(appctx);
      return map;
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public List<Map<String, Object>> getReports()
   {
      if (!isLoggedIn())
         return null;
      
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
      ApplicationContext appctx = getApplicationContext();
      Report[] reports =
               ((DataAccessObject<Report>) ApplicationController.getInstance()
                        .getBusinessService(appctx, "ReportDao")).readAll(appctx, null);
      for (Report report : reports)
      {
         Map<String, Object> map = mapReport(report);
         list.add(map);
      }
      closeApplicationContext(appctx);
      return list;
   }
   
   private Map<String, Object> mapReport(Report report) {
      Map<String, Object> map = new HashMap<String, Object>();
      if (report != null) {
   
         map.put("number", String.valueOf(report.getNumber()));
         map.put("name", report.getName());
         map.put("active", report.isActive() ? "true" : "false");
         map.put("description", report.getDescription());
         if (report.getImage() != null) {
            map.put("image", report.getImage());
         }
   
         map.put("dayend", report.executeOnDayEndClosing() ? "true" : "false");
            map.put("monthend", report.executeOnMonthEndClosing() ? "true" : "false");
            map.put("quarterend", report.executeOnQuarterEndClosing() ? "true" : "false");
            map.put("yearend", report.executeOnYearEndClosing() ? "true" : "false");
            
            map.put("params", report.getParams());      
            map.put("file", report.getReportFile());
            map.put("puname", report.getOrganization().getPuName());
            map.put("orgid", String.valueOf(report.getOrganizationId()));
            
      }
      return map;
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public List<Map<String, Object>> getReports(String q) {
      if (!isLoggedIn())
         return null;
      ApplicationContext appctx = getApplicationContext();
   
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
      List<Integer> matches = new ArrayList<Integer>();
      Report[] reports = ((DataAccessObject<Report>) ApplicationController.getInstance().getBusinessService(appctx, "ReportDao")).readAll(appctx, null);
      for (Report report : reports) {
         if (matches.contains(report.getId())) {
            list.add(mapReport(report));
         }
      }
      closeApplicationContext(appctx);
      Collections.sort(list, new NameComparator());
      return list;
   }
   
   /**
    * Method to check if the report number is available or not.
    * 
    * @param nbr numeric value of the report number
    * @return Proposed number that is either the input value if available and not 0, or the next available number of the DAO.
    */
   @Override
   @SuppressWarnings("unchecked")
   public int isReportNumberAvailable(int nbr) {
      if (!isLoggedIn())
         return 0;
   
      int proposedNumber = nbr;
      ApplicationContext appctx = getApplicationContext();
   
      Report report =
               ((DataAccessObject<Report>) ApplicationController.getInstance()
                        .getBusinessService(appctx, "ReportDao")).readByNumber(appctx, nbr);
   
      if (report != null || nbr == 0) {
         proposedNumber =
                  ((DataAccessObject<Report>) ApplicationController.getInstance()
                        .getBusinessService(appctx, "ReportDao")).getNextAvailableNumber(appctx);
      }
   
      closeApplicationContext(appctx);
   
      return proposedNumber;
   }
   
   /**
    * Checks is a report name is available.
    * 
    * @param String name
    * @param int report number
    * @return boolean (true or false).
    */
   @Override
   @SuppressWarnings("unchecked")
   public boolean isReportNameAvailable(String name, int nbr) {
      if (!isLoggedIn())
         return false;
   
      ApplicationContext appctx = getApplicationContext();
      List<Integer> matches = new ArrayList<Integer>();
   
      Report report =
               ((DataAccessObject<Report>) ApplicationController.getInstance()
                        .getBusinessService(appctx, "ReportDao")).readByName(appctx, name);
   
      closeApplicationContext(appctx);
      return report == null ||
               report.getNumber() == nbr;
   }
   
   /**
    * Function to help the front end default the creation of a new report.
    * 
    * @return map of default parameters.
    */
   @Override
   public Map<String, Object> makeNewReport() {
      Map<String, Object> response = new HashMap<String, Object>();
      response.put("number", String.valueOf(-1));
      response.put("proposedNumber", String.valueOf(isReportNumberAvailable(0)));
      response.put("active", "true");      
      return response;
   }
   
   /**
    * Update the server with the new parameters defined in the front end as modified by the relevant user.
    * 
    * @param report database object to persist to the server
    * @return Hash map of data in JSON.
    */
   @Override
   @SuppressWarnings("unchecked")
   public Map<String, Object> saveReport(Map<String, Object> report) {
      Map<String, Object> response = null;
      int oldnbr = report.get("oldnbr") != null ? Integer.valueOf((String) report.get("oldnbr")) : -1;
      ApplicationContext appctx = getApplicationContext();
      Report obj = null;
      if (oldnbr == -1) {
         obj = (Report) ((DataAccessObject<Report>) ApplicationController.getInstance().getBusinessService(appctx, "ReportDao")).newInstance(appctx);
      } else {
         obj = ((DataAccessObject<Report>) ApplicationController.getInstance().getBusinessService(appctx, "ReportDao")).readByNumber(appctx, oldnbr);
      }
      if (obj != null) {
         int nbr;
         try {
            nbr = Integer.valueOf((String) report.get("number"));
         } catch (NumberFormatException exc) {
            nbr = 0;
         }
   
         obj.setNumber(nbr);
         obj.setName((String) report.get("name"));
         obj.setDescription((String) report.get("description"));
         if (report.get("image") != null) {
            if ("-1".equals(report.get("image"))) {
               obj.setImage(null);
            } else {
               obj.setImage((String) report.get("image"));
            }
         }
         obj.setActive("true".equals(report.get("active")));
   
         obj.setExecuteOnDayEndClosing("true".equals(report.get("dayend")));
         obj.setExecuteOnMonthEndClosing("true".equals(report.get("monthend")));
         obj.setExecuteOnQuarterEndClosing("true".equals(report.get("quarterend")));
         obj.setExecuteOnYearEndClosing("true".equals(report.get("yearend")));
         
         obj.setParams((String) report.get("params"));
         obj.setReportFile((String) report.get("file"));
         
         //
         // Save and close
         //
         appctx.getPersistencySession().beginTransaction();
         ((DataAccessObject<Report>) ApplicationController.getInstance().getBusinessService(appctx, "ReportDao")).save(appctx, obj);
         response = mapReport(obj);
         appctx.getPersistencySession().commitTransaction();
      }
      closeApplicationContext(appctx);
      return response;
   }
   
   /**
    * Method to delete a report.
    * 
    * @param nbr is the int report number to delete
    * @return true if deleted or not existing, false otherwise
    */
   @Override
   @SuppressWarnings("unchecked")
   public boolean deleteReport(int nbr) {
      ApplicationContext appctx = getApplicationContext();
      try {
         Report report =
                  ((DataAccessObject<Report>) ApplicationController.getInstance()
                           .getBusinessService(appctx, "ReportDao")).readByNumber(appctx, nbr);
         if (report == null) {
            return true;
         }
   
         List<Integer> matches = new ArrayList<Integer>();
   
         if (!matches.isEmpty()) {
            return false;
         }
   
         appctx.getPersistencySession().beginTransaction();
         ((DataAccessObject<Report>) ApplicationController.getInstance().getBusinessService(appctx, "ReportDao")).delete(appctx, report);
         appctx.getPersistencySession().commitTransaction();
      } finally {
         closeApplicationContext(appctx);
      }
   
      return true;
   }

   /**
    * Maps a waiterteam number to the corresponding waiterteam.
    * 
    * @param nbr waiterteam number.
    * 
    * @return Map containing waiterteam details, an empty Map if the waiterteam number does not exist in the system, or
    *         <code>null</code> if not logged in.
    */
   @Override
   @SuppressWarnings("unchecked")
   public Map<String, Object> getWaiterTeam(int nbr) {
      if (!isLoggedIn())
         return null;
      ApplicationContext appctx = getApplicationContext();
      WaiterTeam waiterteam =
                 ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance()
                           .getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, nbr);
      Map<String, Object> map = mapWaiterTeam(appctx,waiterteam);
      closeApplicationContext(appctx);
      return map;
   }
   
   /**
    * Gets the list of waiterteams in the system.
    * 
    * @return List of waiterteams sorted by name, or <code>null</code> if not logged in.
    */
   @Override
   @SuppressWarnings("unchecked")
   public List<Map<String, Object>> getWaiterTeams() {
      if (!isLoggedIn())
         return null;
   
      ApplicationContext appctx = getApplicationContext();
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
      WaiterTeam[] waiterteams =
               ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance()
                        .getBusinessService(appctx, "WaiterTeamDao")).readAll(appctx, null);
      for (WaiterTeam waiterteam : waiterteams) {
         list.add(mapWaiterTeam(appctx,waiterteam));
      }
      closeApplicationContext(appctx);
      Collections.sort(list, new NameComparator());
      return list;
   }
   
   /**
    * Gets the list of waiterteams whose names match a pattern.
    * 
    * @param q
    *           partial waiterteam name.
    * 
    * @return The list of waiterteams whose names match the input string, or <code>null</code> if not logged in.
    */
   @Override
   @SuppressWarnings("unchecked")
   public List<Map<String, Object>> getWaiterTeams(String q) {
      if (!isLoggedIn())
         return null;
   
      ApplicationContext appctx = getApplicationContext();
   
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
      List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT waiterteams.id " +
               "FROM WaiterTeams waiterteams " +
               "WHERE (LOWER(waiterteams.name) LIKE LOWER(:query)) " +
               "AND waiterteams.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
   
      WaiterTeam[] waiterteams =
               ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance()
                        .getBusinessService(appctx, "WaiterTeamDao")).readAll(appctx, null);
   
      for (WaiterTeam waiterteam : waiterteams) {
         if (matches.contains(waiterteam.getId())) {
            list.add(mapWaiterTeam(appctx,waiterteam));
         }
      }
      closeApplicationContext(appctx);
      Collections.sort(list, new NameComparator());
      return list;
   }
   
   /**
    * Method checks if the proposed waiterteam number is available.
    * 
    * @param waiterteamNumber proposed waiterteam number.
    * 
    * @return int <code>waiterteamNumber</code> if no waiterteam with that number exists and it is not 0. Otherwise returns
    *         the next available number of the DAO.
    */
   @Override
   @SuppressWarnings("unchecked")
   public int isWaiterTeamNumberAvailable(int waiterteamNumber) {
      if (!isLoggedIn())
         return 0;
   
      int proposedNumber = waiterteamNumber;
      ApplicationContext appctx = getApplicationContext();
   
      WaiterTeam waiterteam =
               ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance()
                        .getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, waiterteamNumber);
   
      if (waiterteam != null || waiterteamNumber == 0) {
         proposedNumber =
                  ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance()
                        .getBusinessService(appctx, "WaiterTeamDao")).getNextAvailableNumber(appctx);
      }
   
      closeApplicationContext(appctx);
   
      return proposedNumber;
   }

   
   /**
    * Method checks if a waiterteam name is available for the corresponding waiterteam number of the DAO.
    * 
    * @param waiterteamName
    *           waiterteam name.
    * @param nbr
    *           int waiterteam number.
    * 
    * @return boolean is the name is still available?
    */
   @Override
   @SuppressWarnings("unchecked")
   public boolean isWaiterTeamNameAvailable(String waiterteamName, int nbr) {
      if (!isLoggedIn())
         return false;
   
      ApplicationContext appctx = getApplicationContext();
   
      WaiterTeam waiterteam =
               ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance()
                        .getBusinessService(appctx, "WaiterTeamDao")).readByName(appctx, waiterteamName);
   
      closeApplicationContext(appctx);
      return waiterteam == null || waiterteam.getNumber() == nbr;
   }

   /**
    * Creates a JSON data structure for the <code>WaiterTeam</code> database object.
    * 
    * @param appctx
    * @param waiterteam
    *           database object
    * @return Hash map of data in JSON.
    */
   private Map<String, Object> mapWaiterTeam(ApplicationContext appctx, WaiterTeam waiterteam) {
      Map<String, Object> map = new HashMap<String, Object>();
      if (waiterteam != null) {
         map.put("number", String.valueOf(waiterteam.getNumber()));
         map.put("name", waiterteam.getName());
         map.put("description", waiterteam.getDescription());
         map.put("active", waiterteam.isActive() ? "true" : "false");
         if (waiterteam.getImage() != null) {
            map.put("image", waiterteam.getImage());
   
         }
         // Current members of the active team instance
         WaiterTeamInstance instance = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx,waiterteam);
         if (instance != null) {
               List<Map<String, Object>> waiters  = new ArrayList<Map<String,Object>>();
                WaiterTeamMembership info[] = WaiterTeamManagerImpl.getInstance().getMemberInfo(appctx,waiterteam);
                if (info != null)
                  for (WaiterTeamMembership m:info) {
                     if (m.getClosingTime() == null) {
                        Waiter waiter = m.getWaiter();
                        Map<String, Object> w = new HashMap<String, Object>();
                        w.put("number", String.valueOf(waiter.getNumber()));
                        w.put("name", waiter.getName());
                        w.put("person.number", String.valueOf(waiter.getPerson(appctx).getNumber()));
                        w.put("person.name", waiter.getPerson(appctx).getName());
                        if (m.getRole() != null) {
                           w.put("role.number", String.valueOf(m.getRole().getNumber()));
                           w.put("role.name", m.getRole().getName());   
                        }
                        waiters.add(w);
                     }
                  }
               map.put("members", waiters);
         }
         
      }
      return map;
   }

   /**
    * Function to help the front end default the creation of a new waiterteam.
    * 
    * @return map of default parameters.
    */
   @Override
   public Map<String, Object> makeNewWaiterTeam() {
      Map<String, Object> response = new HashMap<String, Object>();
      response.put("number", String.valueOf(-1));
      response.put("proposedNumber", String.valueOf(isWaiterTeamNumberAvailable(0)));
      response.put("active", "true");
      return response;
   }

   /**
    * Update the server with the new parameters defined in the front end as modified by the relevant user.
    * 
    * @param waiterteam
    *           database object to persist to the server
    * 
    * @return Hash map of data in JSON.
    */
   @Override
   @SuppressWarnings("unchecked")
   public Map<String, Object> saveWaiterTeam(Map<String, Object> waiterteam) {
      Map<String, Object> response = null;
      int oldnbr = waiterteam.get("oldnbr") != null ? Integer.valueOf((String) waiterteam.get("oldnbr")) : -1;
      ApplicationContext appctx = getApplicationContext();
      WaiterTeam mc = null;
      if (oldnbr == -1) {
         mc = (WaiterTeam) ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance()
               .getBusinessService(appctx, "WaiterTeamDao")).newInstance(appctx);
      } else {
         mc = ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByNumber(
                     appctx, oldnbr);
      }
      if (mc != null) {
         int nbr;
         try {
            nbr = Integer.valueOf((String) waiterteam.get("number"));
         } catch (NumberFormatException exc) {
            nbr = 0;
         }
   
         mc.setNumber(nbr);
         mc.setName((String) waiterteam.get("name"));
         mc.setDescription((String) waiterteam.get("description"));
         if (waiterteam.get("image") != null) {
            if ("-1".equals(waiterteam.get("image"))) {
               mc.setImage(null);
            } else {
               mc.setImage((String) waiterteam.get("image"));
            }
         }
         mc.setActive("true".equals(waiterteam.get("active")));
   
         //
         // Save and close
         //
         appctx.getPersistencySession().beginTransaction();
         ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).save(
               appctx, mc);
         response = mapWaiterTeam(appctx,mc);
         appctx.getPersistencySession().commitTransaction();
      }
      closeApplicationContext(appctx);
   
      return response;
   }

}
