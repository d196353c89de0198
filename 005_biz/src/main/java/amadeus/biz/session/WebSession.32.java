package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.MecCodeGroupDao;
import amadeus.branch.article.impl.CourseDefinitionEntryImpl;
import amadeus.branch.article.impl.CourseDefinitionImpl;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
{
   private Map<String, Object> mapCourseDefinitionEntry (ApplicationContext appctx, CourseDefinitionEntry entry, String format)
   {
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("default_count", String.valueOf(entry.getDefaultCount()));
      map.put("addonprice", formatDouble(MathImpl.getInstance().convert(Long.valueOf(entry.getAddOnPrice()), format)));
      map.put("vatcalcprice", formatDouble(MathImpl.getInstance().convert(Long.valueOf(entry.getVatCalcPrice()), format)));
      switch (entry.getType())
      {
         case ARTICLE:
            map.put("article.number", String.valueOf(entry.getArticleOption().getNumber()));
            map.put("article.name", entry.getArticleOption().getName());
           break;
         case MECCODE:
            map.put("article.number", String.valueOf(entry.getMecCodeOption().getNumber()));
            map.put("article.name", entry.getMecCodeOption().getName());
           break;
         case MECCODEGROUP:
            map.put("article.number", String.valueOf(entry.getMecCodeGroupOption().getNumber()));
            map.put("article.name", entry.getMecCodeGroupOption().getName());
           break;
         default:
           break;
      }
      map.put("is_fix", entry.isFix() ? "true" : "false");
      map.put("type", entry.getType().toString());
      map.put("isacquire", entry.isAcquire() ? "true" : "false");
      return map;
   }

   @Override
   public List<Map<String, Object>> saveCourseCompilations(Map<String, Object> map)
   {
      ApplicationContext appctx = getApplicationContext();
      int artNbr = Integer.valueOf((String)map.get("article"));
      SalesArticle a = (SalesArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, artNbr);
      if (artNbr != 0 && a != null)
      {
         appctx.getPersistencySession().beginTransaction();
         CourseDefinition[] defs = CourseManagerImpl.getInstance().getCourseDefinitions(appctx, a);
         Map<CourseDefinition, List<CourseDefinitionEntry>> tosave = new HashMap<CourseDefinition, List<CourseDefinitionEntry>>();

         CourseDefinition def;
         String[] lines = ((String)map.get("csv")).split("\r\n");
         List<CourseDefinitionEntry> entries = new ArrayList<CourseDefinitionEntry>();
         if (lines != null)
         {
            def = null;
            for (String line : lines)
            {
               String[] values = line.split(",");
               if ("def".equals(values[0]))
               {
                  def = new CourseDefinitionImpl();
                  def.setCourseNumber(Integer.valueOf(values[1]));
                  def.setCourseName(values[2].replace("\\|", ","));
                  try
                  {
                     def.setMinCount(Integer.valueOf(values[3]));
                  }
                  catch (Exception exc)
                  {
                     def.setMinCount(0);
                  }
                  try
                  {
                     def.setMaxCount(Integer.valueOf(values[4]));
                  }
                  catch (Exception exc)
                  {
                     def.setMaxCount(0);
                  }
                  try
                  {
                     def.setIncluded(Integer.valueOf(values[5]));
                  }
                  catch (Exception exc)
                  {
                     def.setIncluded(0);
                  }
                  entries = new ArrayList<CourseDefinitionEntry>();
                  tosave.put(def, entries);
               }
               else if ("entry".equals(values[0]))
               {
                  CourseDefinitionEntryImpl impl = new CourseDefinitionEntryImpl();
                  int sort = Integer.valueOf(values[1]);
                  int o = Integer.valueOf(values[2]);
                  boolean setit = false;
                  CourseDefinitionEntry.CourseType type = CourseDefinitionEntry.CourseType.valueOf(values[7]);
                  switch (type)
                  {
                     case ARTICLE:
                        SalesArticle option = (SalesArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, o);
                        if (option != null)
                        {
                           impl.setArticleOption(option);
                           setit = true;
                        }
                        break;
                     case MECCODE:
                        MecCode optionmec = (MecCode)MecCodeDao.getInstance().readByNumber(appctx, o);
                        if (optionmec != null)
                        {
                           impl.setMecCodeOption(optionmec);
                           setit = true;
                        }
                        break;
                     case MECCODEGROUP:
                        MecCodeGroup optionmecgroup = (MecCodeGroup)MecCodeGroupDao.getInstance().readByNumber(appctx, o);
                        if (optionmecgroup != null)
                        {
                           impl.setMecCodeGroupOption(optionmecgroup);
                           setit = true;
                        }
                      break;
                     default:
                       break;
                  }
                  if (setit)
                  {
                     impl.setSortNumber(sort);
                     impl.setAddOnPrice(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble(values[3]))));
                     impl.setVatCalcPrice(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble(values[4]))));
                     try
                     {
                        impl.setDefaultCount(Integer.valueOf(values[5]));
                     }
                     catch (Exception exc)
                     {
                        impl.setDefaultCount(0);
                     }
                     impl.setFix("true".equals(values[6]));
                     impl.setAcquire("true".equals(values[8]));
                     entries.add(impl);
                  }
               }
            }
         }
         HashMap<Integer, List<Integer>> defsupdated = new HashMap<Integer, List<Integer>>();
         for (Map.Entry<CourseDefinition, List<CourseDefinitionEntry>> newcourse : tosave.entrySet())
         {
            CourseDefinition defnew = newcourse.getKey();
            List<CourseDefinitionEntry> entriesnew = newcourse.getValue();
            if(entriesnew.size() == 0)
            { // Kursdefinitionen ohne Eintrag werden geskippt
               continue;
            }
            CourseDefinition foundindb = null;
            for (CourseDefinition indb : defs)
            {
               if (indb.getCourseNumber() == defnew.getCourseNumber())
               {
                  foundindb = indb;
                  break;
               }
            }
            if (foundindb != null)
            {
               foundindb.setCourseName(defnew.getCourseName());
               foundindb.setCourseNumber(defnew.getCourseNumber());
               foundindb.setIncluded(defnew.getIncluded());
               foundindb.setMaxCount(defnew.getMaxCount());
               foundindb.setMinCount(defnew.getMinCount());
               CourseManagerImpl.getInstance().saveCourseDefinition(appctx, foundindb);
               CourseDefinitionEntry[] entriesindb = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, foundindb);
               CourseDefinitionEntry tochange = null;
               for (CourseDefinitionEntry entrynew : entriesnew)
               {
                  tochange = null;
                  for (CourseDefinitionEntry entryindb : entriesindb)
                  {
                     if(entrynew.getArticleOption() != null && entryindb.getArticleOption() != null)
                     {
                        if(entrynew.getArticleOption().getNumber() == entryindb.getArticleOption().getNumber())
                        {
                           tochange = entryindb;
                           break;
                        }
                     }
                     else if(entrynew.getMecCodeOption() != null && entryindb.getMecCodeOption() != null)
                     {
                        if(entrynew.getMecCodeOption().getNumber() == entryindb.getMecCodeOption().getNumber())
                        {
                           tochange = entryindb;
                           break;
                        }
                     }
                  }
                  if (tochange == null)
                  {
                     CourseDefinitionEntry entry2add = CourseManagerImpl.getInstance().addCourseDefinitionEntry(appctx, foundindb);
                     entry2add.setAcquire(entrynew.isAcquire());
                     entry2add.setAddOnPrice(entrynew.getAddOnPrice());
                     entry2add.setArticleOption(entrynew.getArticleOption());
                     entry2add.setMecCodeOption(entrynew.getMecCodeOption());
                     entry2add.setMecCodeGroupOption(entrynew.getMecCodeGroupOption());
                     entry2add.setCourseType(entrynew.getCourseType());
                     entry2add.setVatCalcPrice(entrynew.getVatCalcPrice());
                     entry2add.setType(entrynew.getType());
                     entry2add.setNumber(entrynew.getNumber());
                     entry2add.setFix(entrynew.isFix());
                     entry2add.setDefaultCount(entrynew.getDefaultCount());
                     entry2add.setSortNumber(entrynew.getSortNumber());
                     CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, entry2add);
                     List<Integer> l = defsupdated.get(entry2add.getCourseDefinition().getId());
                     if (l == null)
                     {
                        l = new ArrayList<Integer>();
                     }
                     l.add(entry2add.getId());
                     defsupdated.put(entry2add.getCourseDefinition().getId(), l);
                  }
                  else
                  {
				  	 tochange.setAcquire(entrynew.isAcquire());
					 tochange.setAddOnPrice(entrynew.getAddOnPrice());
					 tochange.setArticleOption(entrynew.getArticleOption());
					 tochange.setMecCodeOption(entrynew.getMecCodeOption());
					 tochange.setMecCodeGroupOption(entrynew.getMecCodeGroupOption());
					 tochange.setCourseType(entrynew.getCourseType());
					 tochange.setVatCalcPrice(entrynew.getVatCalcPrice());
					 tochange.setType(entrynew.getType());
					 tochange.setNumber(entrynew.getNumber());
					 tochange.setFix(entrynew.isFix());
					 tochange.setDefaultCount(entrynew.getDefaultCount());
					 tochange.setSortNumber(entrynew.getSortNumber());
					 CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, tochange);

					 List<Integer> l = defsupdated.get(tochange.getCourseDefinition().getId());
					 if (l == null)
					 {
						 l = new ArrayList<Integer>();
					 }
					 l.add(tochange.getId());
					 defsupdated.put(tochange.getCourseDefinition().getId(), l);
				  }
               }
            }
            else
            {
               CourseDefinition cd2add = CourseManagerImpl.getInstance().addCourseDefinition(appctx, a);
               cd2add.setCourseName(defnew.getCourseName());
               cd2add.setCourseNumber(defnew.getCourseNumber());
               cd2add.setIncluded(defnew.getIncluded());
               cd2add.setMaxCount(defnew.getMaxCount());
               cd2add.setMinCount(defnew.getMinCount());
               CourseManagerImpl.getInstance().saveCourseDefinition(appctx, cd2add);
               for (CourseDefinitionEntry e: entriesnew)
               {
                  CourseDefinitionEntry entry2add = CourseManagerImpl.getInstance().addCourseDefinitionEntry(appctx, cd2add);
                  entry2add.setAcquire(e.isAcquire());
                  entry2add.setAddOnPrice(e.getAddOnPrice());
                  entry2add.setArticleOption(e.getArticleOption());
                  entry2add.setMecCodeOption(e.getMecCodeOption());
                  entry2add.setMecCodeGroupOption(e.getMecCodeGroupOption());
                  entry2add.setCourseType(e.getCourseType());
                  entry2add.setVatCalcPrice(e.getVatCalcPrice());
                  entry2add.setType(e.getType());
                  entry2add.setNumber(e.getNumber());
                  entry2add.setFix(e.isFix());
                  entry2add.setDefaultCount(e.getDefaultCount());
                  entry2add.setSortNumber(e.getSortNumber());
                  CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, entry2add);
               }
            }
         }
         for (CourseDefinition docheck: defs)
         {
            List<Integer> defentries = defsupdated.get(docheck.getId());
            if(defentries == null)
            {
               docheck.setActive(false);
               CourseManagerImpl.getInstance().saveCourseDefinition(appctx, docheck);
               CourseDefinitionEntry[] es = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, docheck);
               for (CourseDefinitionEntry e: es)
               {
                  if (!containsCourseEntryInDBs(appctx, e))
                  {
                     CourseManagerImpl.getInstance().removeCourseDefinitionEntry(appctx, e);
                  }
                  else
                  {
                     e.setActive(false);
                     CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, e);
                  }
               }
            }
            else
            {
               CourseDefinitionEntry[] es = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, docheck);
               for (CourseDefinitionEntry e: es)
               {
                  if(!defentries.contains(e.getId()))
                  {
                     if (!containsCourseEntryInDBs(appctx, e))
                     {
                        CourseManagerImpl.getInstance().removeCourseDefinitionEntry(appctx, e);
                     }
                     else
                     {
                        e.setActive(false);
                        CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, e);
                     }
                  }
               }
            }
         }
         appctx.getPersistencySession().commitTransaction();
      }
      closeApplicationContext(appctx);
      return getCourseCompilations(artNbr);
   }
   
   private boolean containsCourseEntryInDBs(ApplicationContext appctx, CourseDefinitionEntry e)
   {
      List<Integer> matches = new ArrayList<Integer>();
      if (matches.isEmpty())
      {
         matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (coursedefentry_id = :eId) AND (organization_id = :orgId)").setParameter("eId", e.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (matches.isEmpty())
      {
         matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (coursedefentry_id = :eId) AND (organization_id = :orgId)").setParameter("eId", e.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (!matches.isEmpty())
         return true;
      return false;
   }
   
   @Override
   public Map<String, Object> getSoftwareInterface (int nbr)
   {
      if (!isLoggedIn())
         return null;
      ApplicationContext appctx = getApplicationContext();
      PeripheralEquipmentDevice obj =
            (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, 
                  "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
      Map<String, Object> map = mapSoftwareInterface(appctx, obj);
      closeApplicationContext(appctx);
      return map;
   }

   @Override
   public List<Map<String, Object>> getSoftwareInterfaces ()
   {
      if (!isLoggedIn())
         return null;
      ApplicationContext appctx = getApplicationContext();
      List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
      PeripheralEquipmentDevice[] objs = (PeripheralEquipmentDevice[])((DataAccessObject)ApplicationController.getInstance()
            .getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
      for (PeripheralEquipmentDevice obj: objs)
      {
         if (obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE)
            list.add(mapSoftwareInterface(appctx, obj));
      }
      closeApplicationContext(appctx);
      Collections.sort(list, new NameComparator());
      return list;
   }
   
   @Override
   public List<Map<String, Object>> getSoftwareInterfaces (String q)
   {
      if (!isLoggedIn())
         return null;
      ApplicationContext appctx = getApplicationContext();
      List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
      List<Integer> matches = new ArrayList<Integer>();
      PeripheralEquipmentDevice[] objs = (PeripheralEquipmentDevice[])((DataAccessObject)ApplicationController.getInstance()
            .getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
      for (PeripheralEquipmentDevice obj: objs)
      {
         if (matches.contains(obj.getId()) && obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE)
            list.add(mapSoftwareInterface(appctx, obj));
      }
      closeApplicationContext(appctx);
      Collections.sort(list, new NameComparator());
      return list;
   }

   @Override
   public int isSoftwareInterfaceNumberAvailable (int number)
   {
      if (!isLoggedIn())
         return 0;
      int proposedNumber = number;
      ApplicationContext appctx = getApplicationContext();
      PeripheralEquipmentDevice obj = 
            (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, 
                  "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);
      if (obj != null || number == 0)
         proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, 
               "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);
      closeApplicationContext(appctx);
      return proposedNumber;
   }

   @Override
   public boolean isSoftwareInterfaceNameAvailable (String name, int nbr)
   {
      if (!isLoggedIn())
         return false;
      ApplicationContext appctx = getApplicationContext();
      PeripheralEquipmentDevice obj = 
            (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, 
                  "PeripheralEquipmentDeviceDao")).readByName(appctx, name);
      closeApplicationContext(appctx);
      return (obj == null || obj.getNumber() == nbr ? true: false);
   }
   
}
