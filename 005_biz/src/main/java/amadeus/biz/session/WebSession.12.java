package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.FiscalClass;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.impl.VatImpl;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.ParameterImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession
     extends AbstractWebSessionHandler 
  implements WebSessionLocal, 
             WebSessionRemote
  {
  /**
   * Saves a site.
   * @param site      the site info.
   * @return          a map with the server side data.
   */
  @Override
  public Map<String, Object> saveSite (Map<String, Object> site)
    {
    Map<String, Object> response = null;

    int oldnbr = site.get ("oldnbr") != null ? 
      Integer.valueOf ((String)site.get ("oldnbr")) : -1;
    ApplicationContext appctx = getApplicationContext ();

    Site s = oldnbr == -1 ? 
      (Site)((DataAccessObject)ApplicationController.getInstance ().getBusinessService
          (appctx, "SiteDao")).newInstance (appctx) :
      (Site)((DataAccessObject)ApplicationController.getInstance ().getBusinessService
          (appctx, "SiteDao")).readByNumber (appctx, oldnbr);
    
    if (s != null)
      {
      int nbr;
      try
        { nbr = Integer.valueOf ((String)site.get ("number")); }
      catch (NumberFormatException exc)
        { nbr = 0; }
      
      s.setNumber (nbr);
      s.setName ((String)site.get ("name"));
      s.setDescription ((String)site.get ("description"));
      if (site.get ("image") != null)
        {
        if ("-1".equals (site.get ("image")))
          s.setImage (null);
        else
          s.setImage ((String)site.get ("image"));
        }
     
      s.setActive ("true".equals (site.get ("active")));
      
      int vatLevel;
      try
        { vatLevel = Integer.valueOf ((String)site.get ("vatlevel")); }
      catch (NumberFormatException exc)
        { vatLevel = 0; }
      
      s.setVatLevel (vatLevel);
      
      int priceLevel;
      try
        { priceLevel = Integer.valueOf ((String)site.get ("pricelevel")); }
      catch (NumberFormatException exc)
        { priceLevel = -1; }
      
      PriceLevelObject pl = (PriceLevelObject)PriceLevelDao.getInstance ()
          .readByNumber (appctx, priceLevel);
      
      if (priceLevel == -1 || pl == null)
        {
        PriceLevelObject defaultPriceLevel = (PriceLevelObject)PriceLevelDao.getInstance ()
            .readByNumber (appctx, 0);
        s.setPriceLevel (defaultPriceLevel);
        }
      else
        s.setPriceLevel (pl);
      
      s.setManualPrinting ("true".equals (site.get ("printonhold")));
      
      s.setPrintSlips ("true".equals (site.get ("printslips")));
      
      s.setCode (StringUtils.trimToNull ((String)site.get ("code")));
      
      appctx.getPersistencySession ().beginTransaction ();
      ((DataAccessObject)ApplicationController.getInstance ().getBusinessService
           (appctx, "SiteDao")).save (appctx, s);
      
      response = mapSite (s);
      
      /* 
       * Create a new operations profile as well.
       */
      if (oldnbr == -1)
        {
        OperationsProfile op = (OperationsProfile)((DataAccessObject)ApplicationController
            .getInstance ().getBusinessService
            (appctx, "OperationsProfileDao")).readByName (appctx, s.getName ());
        
        if (op == null)
          {
          op = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance ()
              .getBusinessService (appctx, "OperationsProfileDao")).newInstance (appctx);
        
          op.setName (s.getName ());
          
          Parameter p = new ParameterImpl ();
          p.setName (ParameterDefinition.CommonStuff.SITE.name ());
          p.setValue (String.valueOf (s.getNumber ()));
          
          op.addParameter (p);                    

          ((DataAccessObject)ApplicationController.getInstance ()
              .getBusinessService (appctx, "OperationsProfileDao")).save (appctx, op);
          } /* End of if OperationProfile does not already exist. */
        } /* End of if it is a new site. */

      appctx.getPersistencySession ().commitTransaction ();
      } /* End of if site is not null. */
    
    closeApplicationContext (appctx);
    
    return response;
    } /* End of saveSite */
  
  /**
   * Deletes a site
   * @param nbr   the number of the site.
   * @return      true if the site was deleted.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean deleteSite (int nbr)
    {
    ApplicationContext appctx = getApplicationContext ();
    try
      {
      Site site = (Site)((DataAccessObject)ApplicationController.getInstance ().getBusinessService
          (appctx, "SiteDao")).readByNumber (appctx, nbr);
      
      if (site == null)
        return true;
      
      /* 
       * Check that no references exist.
       */
      List<Integer> matches = appctx.getPersistencySession ().createNativeQuery 
          ("SELECT t.site_id FROM SalesArticlePrices t WHERE (t.site_id = :mcId) AND (t.organization_id = :orgId)").setParameter ("mcId", site.getId ())
          .setParameter ("orgId", appctx.getOrganizationId ()).list ();
      
      if (matches.isEmpty ())
        {
        matches = appctx
            .getPersistencySession ().createNativeQuery ("SELECT t.site_id FROM TableData t WHERE (t.site_id = :mcId) AND (t.organization_id = :orgId)")
            .setParameter ("mcId", site.getId ()).setParameter ("orgId",
                appctx.getOrganizationId ()).list ();
        if (matches.isEmpty ())
          {
          matches = appctx.getPersistencySession ().createNativeQuery 
                  ("SELECT t.site_id FROM TableDataArchive t WHERE (t.site_id = :mcId) AND (t.organization_id = :orgId)")
                  .setParameter ("mcId", site.getId ()).setParameter ("orgId", appctx.getOrganizationId ()).list ();
          }
        } /* End of check that no sales article prices reference the object. */
      
      if (!matches.isEmpty ())
        return false;
      
      appctx.getPersistencySession ().beginTransaction ();

      ((DataAccessObject)ApplicationController.getInstance ().getBusinessService
           (appctx, "SiteDao")).delete (appctx, site);
      
      appctx.getPersistencySession ().commitTransaction ();
      }
    finally
      { closeApplicationContext (appctx); }
    
    return true;
    } /* End of deleteSite */
  
  @Override
  public Map<String, Object> getVat (int nbr)
    {
    if (!isLoggedIn ())
      return null;
    
    ApplicationContext appctx = getApplicationContext ();
    
    Vat vat = (Vat)((DataAccessObject)ApplicationController.getInstance ().getBusinessService
         (appctx, "VatDao")).readByNumber (appctx, nbr);
    
    Map<String, Object> map = mapVat (appctx, vat);
    
    closeApplicationContext (appctx);
    
    return map;
    } /* End of getVat */

  @Override
  public List<Map<String, Object>> getVats ()
    {
    if (!isLoggedIn ())
      return null;

    ApplicationContext appctx = getApplicationContext ();
    List<Map<String, Object>> list = new ArrayList<> ();
    Vat[] vats = (Vat[])((DataAccessObject)ApplicationController.getInstance ().getBusinessService
        (appctx, "VatDao")).readAll (appctx, null);
    
    for (Vat vat : vats)
      list.add (mapVat (appctx, vat));
    
    closeApplicationContext (appctx);

    Collections.sort (list, new NameComparator ());
    return list;
    } /* End of getVats */

  @Override
  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> getVats (String q)
    {
    if (!isLoggedIn ())
      return null;

    ApplicationContext appctx = getApplicationContext ();
    List<Map<String, Object>> list = new ArrayList<> ();
    
    /* 
     * Perform search with a native query.
     */
    List<Integer> matches = appctx.getPersistencySession ().createNativeQuery ("SELECT Vats.id FROM Vats Vats WHERE (LOWER(Vats.name) LIKE LOWER(:query)) AND Vats.organization_id=:orgId")
        .setParameter ("query", q)
        .setParameter ("orgId", appctx.getOrganizationId ())
        .list ();

    Vat[] vats = (Vat[])((DataAccessObject)ApplicationController.getInstance ().getBusinessService
        (appctx, "VatDao")).readAll (appctx, null);
    
    for (Vat vat : vats)
      if (matches.contains (vat.getId ()))
        list.add (mapVat (appctx, vat));
    
    closeApplicationContext (appctx);

    Collections.sort (list, new NameComparator ());
    
    return list;
    } /* End of getVats */

  @Override
  public int isVatNumberAvailable (int vatNumber)
    {
    if (!isLoggedIn ())
      return 0;
    
    int proposedNumber = vatNumber;
    
    ApplicationContext appctx = getApplicationContext ();
    
    Vat vat = (Vat)((DataAccessObject)ApplicationController.getInstance ().getBusinessService
        (appctx, "VatDao")).readByNumber (appctx, vatNumber);
    
    if (vat != null || vatNumber == 0)
      proposedNumber = ((DataAccessObject)ApplicationController.getInstance ().getBusinessService
          (appctx, "VatDao")).getNextAvailableNumber (appctx);
    
    closeApplicationContext (appctx);
    
    return proposedNumber;
    } /* End of isVatNumberAvailable */
  
  @Override
  public boolean isVatNameAvailable (String vatName, int nbr)
    {
    if (!isLoggedIn ())
      return false;
    
    ApplicationContext appctx = getApplicationContext ();
    
    Vat vat = (Vat)((DataAccessObject)ApplicationController.getInstance ().getBusinessService
        (appctx, "VatDao")).readByName (appctx, vatName);
    
    closeApplicationContext (appctx);
    
    return (vat == null || vat.getNumber () == nbr);
    } /* End of isVatNameAvailable */
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean isVatLabelAvailable (String vatLabel, int nbr)
    {
    if (!isLoggedIn ())
      return false;
    
    ApplicationContext appctx = getApplicationContext ();
    
    List<Integer> result = appctx.getPersistencySession ().createNativeQuery
        ("SELECT id FROM Vats WHERE organization_id = :orgId AND label = :label AND number <> :nbr")
        .setParameter ("orgId", appctx.getOrganizationId ())
        .setParameter ("label", vatLabel)
        .setParameter ("nbr", nbr)
        .list ();
    
    closeApplicationContext (appctx);
    
    return result.isEmpty ();
    } /* End of isVatLabelAvailable */
  
  @SuppressWarnings("unchecked")
  private Map<String, Object> mapVat (ApplicationContext appctx, Vat vat)
    {
    Map<String, Object> map = new HashMap<> ();

    if (vat != null)
      {
      map.put ("number", String.valueOf (vat.getNumber ()));
      map.put ("name", vat.getName ());
      map.put ("description", vat.getDescription ());
      map.put ("active", vat.isActive () ? "true" : "false");
      if (vat.getImage () != null)
        map.put ("image", vat.getImage ());

      map.put ("factor",
          formatDouble (MathImpl.getInstance ().convert (appctx, Long.valueOf (vat.getFactor ()))));
      map.put ("label", vat.getLabel ());

      map.put ("description1", vat.getDescription1 ());
      map.put ("description2", vat.getDescription2 ());
      map.put ("description3", vat.getDescription3 ());
      map.put ("description4", vat.getDescription4 ());
      map.put ("description5", vat.getDescription5 ());
      
      List<List<Object>> matches = appctx.getPersistencySession ().executeJdbcQueryArray
          ("SELECT COUNT(id) FROM TableData WHERE vat_id = " + vat.getId 
              () + " AND organization_id = " + appctx.getOrganizationId () + ";");
      
      if (matches.isEmpty ()
              || ((Long)matches.get (0).get (0)).longValue () == 0L)
        matches = appctx.getPersistencySession ().executeJdbcQueryArray
        ("SELECT COUNT(id) FROM TableDataArchive WHERE vat_id = " + vat.getId 
            () + " AND organization_id = " + appctx.getOrganizationId () + ";");
      
      if (!matches.isEmpty () && (Long)matches.get (0).get (0) > 0)
        map.put ("readonly", "Y");
      } /* End of if vat is not null. */

    return map;
    } /* End of mapVat () */

  @Override
  public Map<String, Object> makeNewVat ()
    {
    Map<String, Object> response = new HashMap<> ();

    response.put ("number", String.valueOf (-1));
    response.put ("proposedNumber", String.valueOf (isVatNumberAvailable (0)));
    response.put ("active", "true");

    return response;
    } /* End of makeNewVat */
  
  @Override
  public Map<String, Object> saveVat (Map<String, Object> vat)
    {
    Map<String, Object> response = null;
    int oldnbr = vat.get ("oldnbr") != null ? 
                     Integer.valueOf ((String)vat.get ("oldnbr")) : -1;
    ApplicationContext appctx = getApplicationContext ();

    Vat obj = oldnbr == -1 ? (Vat)((DataAccessObject)ApplicationController.getInstance ()
                                              .getBusinessService (appctx, "VatDao")).newInstance (appctx) :
                                    (Vat)((DataAccessObject)ApplicationController.getInstance ()
                                               .getBusinessService (appctx, "VatDao")).readByNumber (appctx, oldnbr);
    if (obj != null)
      {
      int nbr;
      try
        { nbr = Integer.valueOf ((String)vat.get ("number")); }
      catch (NumberFormatException exc)
        { nbr = 0; }
      
      obj.setNumber (nbr);
      obj.setName ((String)vat.get ("name"));
      obj.setDescription ((String)vat.get ("description"));
      if (vat.get ("image") != null)
        {
        if ("-1".equals (vat.get ("image")))
          obj.setImage (null);
        else
          obj.setImage ((String)vat.get ("image"));
        }
      obj.setActive ("true".equals (vat.get ("active")));
      obj.setLabel ((String)vat.get ("label"));
      obj.setDescription1 ((String)vat.get ("description1"));
      obj.setDescription2 ((String)vat.get ("description2"));
      obj.setDescription3 ((String)vat.get ("description3"));
      obj.setDescription4 ((String)vat.get ("description4"));
      obj.setDescription5 ((String)vat.get ("description5"));
      
      double factor = 0.;
      try
        { factor = parseDouble ((String)vat.get ("factor")); }
      catch (NullPointerException | NumberFormatException exc)
        { }
      
      ((VatImpl)obj).setFactor (MathImpl.getInstance ().convert (appctx, Double.valueOf (factor)));

      appctx.getPersistencySession ().beginTransaction ();
      ((DataAccessObject)ApplicationController.getInstance ().getBusinessService
           (appctx, "VatDao")).save (appctx, obj);

      response = mapVat (appctx, obj);
      
      appctx.getPersistencySession ().commitTransaction ();
      }
    closeApplicationContext (appctx);
    return response;
    } /* End of saveVat () */
  
  /**
   * Deletes a vat
   * @param nbr   the number of the vat.
   * @return      true if the vat was deleted.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean deleteVat (int nbr)
    {
    ApplicationContext appctx = getApplicationContext ();
    try
      {
      Vat vat = (Vat)((DataAccessObject)ApplicationController.getInstance ().getBusinessService
          (appctx, "VatDao")).readByNumber (appctx, nbr);
            
      if (vat == null)
        return true;
      
      /* 
       * Check that no references exist.
       */
      List<Integer> matches = appctx.getPersistencySession ().createNativeQuery 
          ("SELECT salesarticles.id FROM SalesArticlePrices salesarticles WHERE ((salesarticles.vat1_id = :mcId) OR (salesarticles.vat2_id = :mcId) OR (salesarticles.vat3_id = :mcId)) AND (salesarticles.organization_id = :orgId)")
          .setParameter ("mcId", vat.getId ()).setParameter ("orgId", appctx.getOrganizationId ())
          .list ();
      
      if (matches.isEmpty ())
        {
        matches = appctx.getPersistencySession ().createNativeQuery 
            ("SELECT tabledata.id FROM TableData tabledata WHERE (tabledata.vat_id = :mcId) AND (tabledata.organization_id = :orgId)")
            .setParameter ("mcId", vat.getId ()).setParameter ("orgId", appctx.getOrganizationId ())
            .list ();
        
        if (matches.isEmpty ())
          {
          matches = appctx
              .getPersistencySession ().createNativeQuery ("SELECT tabledata.id FROM TableDataArchive "
                      + "tabledata WHERE (tabledata.vat_id = :mcId)"
                      + " AND (tabledata.organization_id = :orgId)")
              .setParameter ("mcId", vat.getId ()).setParameter
                 ("orgId", appctx.getOrganizationId ()).list ();
          } /* End of vat did not exist in tabledata. */
        } /* End of vat did not exist in sales article object. */
      
      if (!matches.isEmpty ())
        return false;
      
      appctx.getPersistencySession ().beginTransaction ();

      ((DataAccessObject)ApplicationController.getInstance ().getBusinessService
           (appctx, "VatDao")).delete (appctx, vat);
      
      appctx.getPersistencySession ().commitTransaction ();
      }
    finally
      { closeApplicationContext (appctx); }
    return true;
    } /* End of deleteVat */
  
  @Override
  public Map<String, Object> getFiscalClass (int nbr)
    {
    if (!isLoggedIn ())
      return null;
    
    ApplicationContext appctx = getApplicationContext ();
    
    FiscalClass vat = (FiscalClass)((DataAccessObject)ApplicationController
        .getInstance ().getBusinessService
         (appctx, "FiscalClassDao")).readByNumber (appctx, nbr);
    
    Map<String, Object> map = mapFiscalClass (vat);
    
    closeApplicationContext (appctx);
    
    return map;
    } /* End of getFiscalClass */

  @Override
  public List<Map<String, Object>> getFiscalClasses ()
    {
    if (!isLoggedIn ())
      return null;

    ApplicationContext appctx = getApplicationContext ();
    List<Map<String, Object>> list = new ArrayList<> ();
    
    FiscalClass[] fiscalclasses = (FiscalClass[])((DataAccessObject)ApplicationController.getInstance ()
        .getBusinessService (appctx, "FiscalClassDao")).readAll (appctx, null);
    
    for (FiscalClass vat : fiscalclasses)
      list.add (mapFiscalClass (vat));
    
    closeApplicationContext (appctx);

    Collections.sort (list, new NameComparator ());
    return list;
    } /* End of getFiscalClasses */

  @Override
  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> getFiscalClasses (String q)
    {
    if (!isLoggedIn ())
      return null;

    ApplicationContext appctx = getApplicationContext ();
    List<Map<String, Object>> list = new ArrayList<> ();
    
    /* 
     * Perform search with a native query.
     */
    List<Integer> matches = appctx.getPersistencySession ().createNativeQuery 
        ("SELECT FiscalClasses.id FROM FiscalClasses FiscalClasses WHERE (LOWER(FiscalClasses.name) LIKE LOWER(:query)) AND FiscalClasses.organization_id=:orgId")
        .setParameter ("query", q)
        .setParameter ("orgId", appctx.getOrganizationId ())
        .list ();

    FiscalClass[] fiscalclasses = (FiscalClass[])((DataAccessObject)ApplicationController.getInstance ()
        .getBusinessService (appctx, "FiscalClassDao")).readAll (appctx, null);
    
    for (FiscalClass vat : fiscalclasses)
      if (matches.contains (vat.getId ()))
        list.add (mapFiscalClass (vat));
    
    closeApplicationContext (appctx);

    Collections.sort (list, new NameComparator ());
    
    return list;
    } /* End of getFiscalClasses */

  @Override
  public int isFiscalClassNumberAvailable (int vatNumber)
    {
    if (!isLoggedIn ())
      return 0;
    
    int proposedNumber = vatNumber;
    
    ApplicationContext appctx = getApplicationContext ();
    
    FiscalClass vat = (FiscalClass)((DataAccessObject)ApplicationController.getInstance ()
        .getBusinessService (appctx, "FiscalClassDao")).readByNumber (appctx, vatNumber);
    
    if (vat != null || vatNumber == 0)
      proposedNumber = ((DataAccessObject)ApplicationController.getInstance ().getBusinessService
          (appctx, "FiscalClassDao")).getNextAvailableNumber (appctx);
    
    closeApplicationContext (appctx);
    
    return proposedNumber;
    } /* End of isFiscalClassNumberAvailable */
  
  @Override
  public boolean isFiscalClassNameAvailable (String vatName, int nbr)
    {
    if (!isLoggedIn ())
      return false;
    
    ApplicationContext appctx = getApplicationContext ();
    
    FiscalClass vat = (FiscalClass)((DataAccessObject)ApplicationController.getInstance ()
        .getBusinessService (appctx, "FiscalClassDao")).readByName (appctx, vatName);
    
    closeApplicationContext (appctx);
    
    return (vat == null || vat.getNumber () == nbr);
    } /* End of isFiscalClassNameAvailable */
  
  private Map<String, Object> mapFiscalClass (FiscalClass fiscalclass)
    {
    Map<String, Object> map = new HashMap<> ();

    if (fiscalclass != null)
      {
      map.put ("number", String.valueOf (fiscalclass.getNumber ()));
      map.put ("name", fiscalclass.getName ());
      map.put ("description", fiscalclass.getDescription ());
      map.put ("active", fiscalclass.isActive () ? "true" : "false");
      if (fiscalclass.getImage () != null)
        map.put ("image", fiscalclass.getImage ());
      } /* End of if fiscal class is not null. */

    return map;
    } /* End of mapFiscalClass () */

  @Override
  public Map<String, Object> makeNewFiscalClass ()
    {
    Map<String, Object> response = new HashMap<> ();

    response.put ("number", String.valueOf (-1));
    response.put ("proposedNumber", String.valueOf (isFiscalClassNumberAvailable (0)));
    response.put ("active", "true");

    return response;
    } /* End of makeNewFiscalClass */
  
  @Override
  public Map<String, Object> saveFiscalClass (Map<String, Object> fiscalclass)
    {
    Map<String, Object> response = null;
    int oldnbr = fiscalclass.get ("oldnbr") != null ? 
                     Integer.valueOf ((String)fiscalclass.get ("oldnbr")) : -1;
    ApplicationContext appctx = getApplicationContext ();

    FiscalClass mc = oldnbr == -1 ? (FiscalClass)((DataAccessObject)ApplicationController.getInstance ()
                                              .getBusinessService (appctx, "FiscalClassDao")).newInstance (appctx) :
                                    (FiscalClass)((DataAccessObject)ApplicationController.getInstance ()
                                               .getBusinessService (appctx, "FiscalClassDao")).readByNumber (appctx, oldnbr);
    if (mc != null)
      {
      int nbr;
      try
        { nbr = Integer.valueOf ((String)fiscalclass.get ("number")); }
      catch (NumberFormatException exc)
        { nbr = 0; }
      
      mc.setNumber (nbr);
      mc.setName ((String)fiscalclass.get ("name"));
      mc.setDescription ((String)fiscalclass.get ("description"));
      if (fiscalclass.get ("image") != null)
        {
        if ("-1".equals (fiscalclass.get ("image")))
          mc.setImage (null);
        else
          mc.setImage ((String)fiscalclass.get ("image"));
        }

      mc.setActive ("true".equals (fiscalclass.get ("active")));

      appctx.getPersistencySession ().beginTransaction ();
      ((DataAccessObject)ApplicationController.getInstance ().getBusinessService
           (appctx, "FiscalClassDao")).save (appctx, mc);

      response = mapFiscalClass (mc);
      
      appctx.getPersistencySession ().commitTransaction ();
      }

    closeApplicationContext (appctx);

    return response;
    } /* End of saveFiscalClass () */
  
  }
