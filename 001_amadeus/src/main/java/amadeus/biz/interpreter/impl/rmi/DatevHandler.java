/*
 * Builds an accounting export for a DATEV-type device on request. It reads the device's account
 * mappings and loads the organization's table rows, with site, category, MEC code, VAT and finance
 * data, through one native query. It then adds each row's cleared value to the balance of the
 * first matching mapping of each selector kind. Each balance becomes a Dataset in a
 * "remote.method.invocation" section, named through cached DAO lookups; the section is pushed to
 * the device and also returned in the result. The singleton's name caches are shared by all calls,
 * and row objects fill the VAT and finance-category caches while they are built. Mappings must be
 * sorted by AccountMappingEntryComparator before balances are summed, because that order decides
 * which mapping claims a row.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceType;
import amadeus.branch.Site;
import amadeus.branch.article.Category;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.GrossCategory;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.CategoryDao;
import amadeus.branch.article.dao.DetailCategoryDao;
import amadeus.branch.article.dao.GrossCategoryDao;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.dao.FinanceCategoryDao;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.SiteDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.interfaces.accounting.AccountMappingEntry;
import amadeus.branch.devices.interfaces.accounting.impl.AccountingMappingManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.MasterDataManager;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.io.EOFException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class DatevHandler
{
  /**
   * One eagerly created instance serves every caller and organization, which is why each cache key
   * includes the organization id.
   */
  private static DatevHandler instance = new DatevHandler();
  /**
   * Name caches keyed "<number>_<organizationId>", e.g. number 7 in organization 3 gives "7_3". A
   * lookup that found nothing can be stored as null, so containsKey, not get, decides whether the
   * DAO is asked again.
   */
  private final Map<String,Vat> mapVatNumber = new HashMap();
  private final Map<String,Site> mapSiteNumber = new HashMap();
  private final Map<String,FinanceCategory> mapfcatNumber= new HashMap();
  private final Map<String,GrossCategory> mapgrossNumber= new HashMap();
  private final Map<String,DetailCategory> mapdetailcatNumber= new HashMap();
  private final Map<String, Category> mapcatNumber= new HashMap();
  private final Map<String, MecCode> mapmeccodeNumber= new HashMap();
  
  private DatevHandler()
  {
    
  }
  
  public static DatevHandler getInstance()
  {
    return instance;
  }
  
  /**
   * JAXB factory that creates the Section and Dataset elements of the export.
   */
  private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
  
  /**
   * Returns the VAT name for a number, or "" when VatDao finds no such VAT. The null result is
   * cached as well, so a missing number is queried only once per organization.
   */
  private String getVatName(ApplicationContext appctx, int number)
  {
    String key = ""+number+"_"+appctx.getOrganizationId();
    if(mapVatNumber.containsKey(key) == false)
    {
      Vat vat = (Vat) VatDao.getInstance().readByNumber(appctx, number);
      mapVatNumber.put(key, vat);
      return vat != null ? vat.getName() : "";
    }
    else
    {
      return mapVatNumber.get(key) != null ? mapVatNumber.get(key).getName() : "";
    }
  }
  
  /**
   * Called while table rows are built, so exported VAT names are usually served from this
   * pre-filled entry. An existing key, even one holding null, is never replaced.
   */
  public void setVatinMap(ApplicationContext appctx, Vat vat)
  {
    // Put the Vat into the map if it is not cached yet
    String key = ""+vat.getNumber()+"_"+appctx.getOrganizationId();
    if(mapVatNumber.containsKey(key) == false)
    {
      mapVatNumber.put(key, vat);
    }
  }
  
  /**
   * Pre-fills the cache read by getFinanceCatName with the category of each row's finance type;
   * like setVatinMap it keeps any existing key.
   */
  public void setFinanceCatinMap(ApplicationContext appctx, FinanceCategory category)
  {
    // Put the FinanceCategory into the map if it is not cached yet
    String key = ""+category.getNumber()+"_"+appctx.getOrganizationId();
    if(mapfcatNumber.containsKey(key) == false)
    {
      mapfcatNumber.put(key, category);
    }
  } 
  
  /**
   * Resolves a site name by number through mapSiteNumber, asking SiteDao only on the first request
   * per organization.
   */
  private String getSiteName(ApplicationContext appctx, int number)
  {
    String key = ""+number+"_"+appctx.getOrganizationId();
    if(mapSiteNumber.containsKey(key) == false)
    {
      Site site = (Site) SiteDao.getInstance().readByNumber(appctx, number);
      mapSiteNumber.put(key, site);
      return site.getName();
    }
    else
    {
      return mapSiteNumber.get(key).getName();
    }
  }
  
  /**
   * Finance-category counterpart of the lookups above, usually answered from entries that
   * DatevTableData placed through setFinanceCatinMap.
   */
  private String getFinanceCatName(ApplicationContext appctx, int number)
  {
    String key = ""+number+"_"+appctx.getOrganizationId();
    if(mapfcatNumber.containsKey(key) == false)
    {
      FinanceCategory fcat = (FinanceCategory) FinanceCategoryDao.getInstance().readByNumber(appctx, number);
      mapfcatNumber.put(key, fcat);
      return fcat.getName();
    }
    else
    {
      return mapfcatNumber.get(key).getName();
    }
  }
  
  /**
   * The selector decides which cache and DAO are used, so the same number, e.g. 5, can name a
   * category, detail category, gross category or MEC code, each in its own map. A null selector,
   * or one the switch does not handle, yields "".
   */
  private String getSelectorName(ApplicationContext appctx, int number, AccountMappingEntry.Selector selector)
  {
    String key = ""+number+"_"+appctx.getOrganizationId();
    if(selector != null)
    {
      switch(selector)
      {
        case CATEGORY:
          if(mapcatNumber.containsKey(key) == false)
          {
            Category cat = (Category) CategoryDao.getInstance().readByNumber(appctx, number);
            mapcatNumber.put(key, cat);
            return cat.getName();
          }
          else
          {
            return mapcatNumber.get(key).getName();
          }
        case DETAILCATEGORY:
          if(mapdetailcatNumber.containsKey(key) == false)
          {
            DetailCategory detcat = (DetailCategory) DetailCategoryDao.getInstance().readByNumber(appctx, number);
            mapdetailcatNumber.put(key, detcat);
            return detcat.getName();
          }
          else
          {
            return mapdetailcatNumber.get(key).getName();
          }
        case GROSSCATEGORY:
          if(mapgrossNumber.containsKey(key) == false)
          {
            GrossCategory gcat = (GrossCategory) GrossCategoryDao.getInstance().readByNumber(appctx, number);
            mapgrossNumber.put(key, gcat);
            return gcat.getName();
          }
          else
          {
            return mapgrossNumber.get(key).getName();
          }
        case MEC_CODE:
          if(mapmeccodeNumber.containsKey(key) == false)
          {
            MecCode mecc = (MecCode) MecCodeDao.getInstance().readByNumber(appctx, number);
            mapmeccodeNumber.put(key, mecc);
            return mecc.getName();
          }
          else
          {
            return mapmeccodeNumber.get(key).getName();
          }
      }
    }
    return "";
  }
  
  /**
   * Every outcome is a single SimpleResult with Severity INFO. Only the normal path carries
   * Code.SUCCESS; the others carry Code.NOTPOSSIBLE with an explanatory text in params.
   */
  public Result[] handleExportRequest(ApplicationContext appctx, Command command, PeripheralEquipmentDevice device)
  {
    // Created before parsing so that the wrong-action result can include the still-empty section.
    Section remoteMethodInvocation = factory.createSection("remote.method.invocation");
    String action = "";
    try
    {
      try
      {
        // The payload is a Base64-encoded serialized object cast to String. The action is the text
        // between the first <action> and </action> tags, or null when they are absent.
        String xml = (String)Base64.decodeToObject(command.getXml());
        action = xml != null ? StringUtils.substringBetween(xml, "<action>", "</action>") : null;
      }
      catch (EOFException ex)
      {
        // A truncated payload (EOFException) ends the request here with "no valid XML received!".
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.OKAY.toString());
        sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
        sr.setParams(new Object[]{command.getId(), "no valid XML received!"});
        return new Result[]{sr};
      }
      catch(NullPointerException ex)
      {
        // A NullPointerException while decoding or extracting gets the same answer.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.OKAY.toString());
        sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
        sr.setParams(new Object[]{command.getId(), "no valid XML received!"});
        return new Result[]{sr};
      }
      

      // A null or different action, e.g. "import", is refused. The comparison ignores case, so
      // "EXPORT" passes.
      if(!"export".equalsIgnoreCase(action))
      {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.OKAY.toString());
        sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
        sr.setParams(new Object[]{command.getId(), "we expect export!", remoteMethodInvocation});
        return new Result[]{sr};
      }

      AccountMappingEntry mappingEntry[] = null;
      // If this returns null, Arrays.asList throws, and the outer catch reports "export failed!".
      mappingEntry = AccountingMappingManagerImpl.getInstance().getMappings(appctx, device);

      // Arrays.asList returns a fixed-size view, so sorting it reorders the mappingEntry array
      // itself.
      List<AccountMappingEntry> accountentries = Arrays.asList(mappingEntry);
      // This order matters because getData lets the first matching mapping of a selector kind
      // claim a row. The comparator puts specific sites, numbers and VATs ahead of the 0
      // wildcards.
      Collections.sort(accountentries, new AccountMappingEntryComparator());

      // Keys are mapping ids plus the seeded -1; values are the summed cleared amounts.
      Map<Integer,Long> data = getData(appctx, accountentries);
      for (Map.Entry<Integer, Long> e : data.entrySet())
      {
        Integer accountid = e.getKey();
        Long balance = e.getValue();

        AccountMappingEntry entry = null;
        // Linear search for the mapping with this id. The -1 seed finds none unless a mapping
        // really has id -1.
        for (AccountMappingEntry entrytmp : accountentries)
        {
          if (entrytmp.getId() == accountid.intValue())
          {
            entry = entrytmp;
            break;
          }
        }
        // A matched mapping gets a full dataset even when its balance is 0. Contra account, cost
        // center and cost category are set only when present.
        if(entry != null)
        {
          Dataset dataset = factory.createDataset();
          remoteMethodInvocation.getDataset().add(dataset);
          dataset.setId(String.valueOf(accountid));
          dataset.setBalance(balance);
          dataset.setSitenr(entry.getSite());
          dataset.setSitename(getSiteName(appctx, entry.getSite()));
          dataset.setFinancecategorynr(entry.getFinanceCategory());
          dataset.setFinancecategoryname(getFinanceCatName(appctx, entry.getFinanceCategory()));
          dataset.setSelector(entry.getSelector().toString());
          dataset.setSelectornr(entry.getNumber());
          dataset.setSelectorname(getSelectorName(appctx, entry.getNumber(), entry.getSelector()));
          dataset.setVatnr(entry.getVat());
          dataset.setVatname(getVatName(appctx, entry.getVat()));
          dataset.setAccount(entry.getAccount());
          if (entry.getContraAccount() != null)
            dataset.setContraaccount(entry.getContraAccount());
          if (entry.getCostCenter() != null)
            dataset.setCostcenter(entry.getCostCenter());
          if (entry.getCostCategory() != null)
            dataset.setCostcategory(entry.getCostCategory());
        }
        else if (balance != 0L) 
        {
          // An id without a mapping is exported as a bare id and balance, but only when the
          // balance is nonzero; this is how the 0-valued -1 seed drops out.
          Dataset dataset = factory.createDataset();
          remoteMethodInvocation.getDataset().add(dataset);
          dataset.setId(String.valueOf(accountid));
          dataset.setBalance(balance);
        }
      }
        
    
      // The section travels as "innerxml" in an INVOKE/INTERFACE push message, addressed by device
      // number to the device's global ACF.
      HashMap<String, Object> msgparams = new HashMap();
      msgparams.put("innerxml", remoteMethodInvocation);

      SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE
              , "" + device.getNumber(), msgparams, 0);
      pm.setRecipient(device.getAcf().getGlobalAcf());
      // An exception while sending also reaches the catch below, so the caller then gets "export
      // failed!" rather than success.
      PushRegistryImpl.getInstance().sendPushMessage(appctx, pm); 
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Any exception from mapping, summing or sending is printed and reported as "export
      // failed!"; the partly filled section is not returned.
      SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.OKAY.toString());
      sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
      sr.setParams(new Object[]{command.getId(), "export failed!"});
      return new Result[]{sr};
    }

    // Success returns the same section object that was pushed, so the caller sees exactly the
    // exported datasets.
    SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    sr.setAmadeusCode(CodeDefinition.OKAY.toString());
    sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
    sr.setParams(new Object[]{command.getId(), "okay", remoteMethodInvocation});
    return new Result[]{sr};    
  }
  
  /**
   * Visits mappings in the given order and, for each one, every row, so a row counts at most once
   * per selector kind. A row claimed by an earlier CATEGORY mapping is skipped by later CATEGORY
   * mappings but can still count for a GROSSCATEGORY one.
   */
  private Map<Integer,Long> getData(ApplicationContext appctx,  List<AccountMappingEntry> mappingEntry)
  {
    // Rows are loaded fresh on every call, so their used flags start cleared for each export.
    List<DatevTableData> tabledatainfo = getTableDataInfo(appctx);
    Map<Integer,Long> account_balance = new HashMap<Integer,Long>();
    long umsatz = 0;
    
    // Dummy id (-1) -> Will be skipped
    account_balance.put(-1, 0l);
    
    for(AccountMappingEntry entry: mappingEntry)
    {
      for(DatevTableData tdata: tabledatainfo)
      {
        // Check if site is rigth
        if((entry.getSite().intValue() != tdata.getSiteNr() && entry.getSite().intValue() != 0 && entry.getSite().intValue() != 0) || entry.getSelector() == null)
        {
          // Site 0 in a mapping matches every site; otherwise the row's site number must equal it.
          // Mappings without a selector never match.
          continue;
        }
        // A continue inside this switch applies to the row loop, so a mismatching number skips the
        // row. A number of null or 0 matches anything; e.g. a CATEGORY mapping with number 12
        // accepts only rows whose category number is 12.
        switch(entry.getSelector())
        {
          case CATEGORY:
            if(entry.getNumber() != null && entry.getNumber().intValue() != 0 && tdata.getCatNr().intValue() != entry.getNumber().intValue())
            {
              continue;
            }
            break;
          case DETAILCATEGORY:
            if(entry.getNumber() != null && entry.getNumber().intValue() != 0 && tdata.getDetailCatNr() != entry.getNumber().intValue())
            {
              continue;
            }
            break;
          case GROSSCATEGORY:
            if(entry.getNumber() != null && entry.getNumber().intValue() != 0 && tdata.grosscat.intValue() != entry.getNumber().intValue())
            {
              continue;
            }
            break;
          case MEC_CODE:
            if(entry.getNumber() != null && entry.getNumber().intValue() != 0 && tdata.meccCodeNr != entry.getNumber().intValue())
            {
              continue;
            }
            break;
        }
        // VAT 0 in a mapping matches every row. A row whose VAT id was not found carries vatNr 0
        // and is therefore matched only by such mappings.
        if(entry.getVat().intValue() != tdata.getVatNr() && entry.getVat() != null && entry.getVat().intValue() != 0)
        {
          continue;
        }
        
        // Check if Entry is used in same Selector; if yes -> skip
        if(tdata.isUsed(entry.getSelector().toString()) == true)
        {
          continue;
        }
        
        // Check the Financecategory
        if(entry.getFinanceCategory().intValue() != tdata.getFinanceCategoryNr() && entry.getFinanceCategory() != null && entry.getFinanceCategory().intValue() != 0)
        {
          // Finance category 0 in a mapping matches any row. Rows with zero balance or no finance
          // type carry 0 and are matched only by such mappings.
          continue;
        }
        
        // All three branches add the row's value to the mapping's running total and mark the row
        // used for this selector; a mapping without an account starts from the -1 seed (0).
        // Example: rows worth 150 and 250 matched to mapping 4 give 4 -> 400. A row without a
        // cleared value adds 0 but still creates the key, so that mapping is exported with balance
        // 0.
        if(entry.getAccount() == null)
        {
          umsatz = account_balance.containsKey(entry.getId()) ? account_balance.get(entry.getId()) : account_balance.get(-1);
          umsatz += tdata.getBfaktor();
          account_balance.put(entry.getId(), umsatz);
          // Set Entry as used
          tdata.setUsed(entry.getSelector().toString());
        }
        else if(account_balance.containsKey(entry.getId()))
        {
          umsatz = account_balance.get(entry.getId());
          umsatz += tdata.getBfaktor();
          account_balance.put(entry.getId(), umsatz);
          // Set Entry as used
          tdata.setUsed(entry.getSelector().toString());
        }
        else
        {
          umsatz = tdata.getBfaktor();
          account_balance.put(entry.getId(), umsatz);
          // Set Entry as used
          tdata.setUsed(entry.getSelector().toString());
        }
      }
    }
    
    return account_balance;
  }

  /**
   * Runs one native query for the organization and turns each result row into a DatevTableData; a
   * null or empty result gives an empty list.
   */
  private List<DatevTableData> getTableDataInfo(ApplicationContext appctx)
  {
    List data = null;
    StringBuilder sql = new StringBuilder();
    List<DatevTableData> ret = new ArrayList<DatevTableData>();
    
    // The constructor reads these 14 columns by position, in this order. Site and category numbers
    // come back as text and are parsed there. Inner joins drop rows that lack an article, MEC
    // code, site, detail category, category or gross category.
    sql.append("SELECT ");
    sql.append(" TableData.organization_id,");
    sql.append("TableData.count,");
    sql.append("TableData.amount,");
    sql.append("TableData.price_per_unit,");
    sql.append("TableData.balance,");
    sql.append("CONCAT(CONVERT(Sites.number,CHAR)),");
    sql.append("CONCAT(CONVERT(DetailCategories.number,CHAR)),");
    sql.append("CONCAT(CONVERT(MecCodes.number,CHAR)),");
    sql.append("CONCAT(CONVERT(Categories.number,CHAR)),");
    sql.append("CONCAT(CONVERT(SalesArticles.number,CHAR)),");
    sql.append("CONCAT(CONVERT(GrossCategories.number,CHAR)),");
    sql.append("TableData.article_id,");
    sql.append("TableData.financetype_id,");
    sql.append("TableData.vat_id");
    sql.append(" FROM(((((SalesArticles");
    sql.append(" INNER JOIN MecCodes");
    sql.append(" ON (SalesArticles.organization_id =MecCodes.organization_id) AND (SalesArticles.meccode_id = MecCodes.id))");
    sql.append(" INNER JOIN TableData");
    sql.append(" ON (TableData.article_id = SalesArticles.id)");
    sql.append(" AND (TableData.organization_id = SalesArticles.organization_id))");
    sql.append(" INNER JOIN Sites");
    sql.append(" ON (TableData.organization_id = Sites.organization_id)");
    sql.append(" AND (TableData.site_id = Sites.id))");
    sql.append(" INNER JOIN DetailCategories");
    sql.append(" ON (SalesArticles.organization_id = DetailCategories.organization_id)");
    sql.append(" AND (SalesArticles.detailcategory_id = DetailCategories.id))");
    sql.append(" INNER JOIN Categories");
    sql.append(" ON (DetailCategories.organization_id = Categories.organization_id)");
    sql.append(" AND (DetailCategories.category_id = Categories.id))");
    sql.append(" INNER JOIN GrossCategories");
    sql.append(" ON (Categories.organization_id = GrossCategories.organization_id)");
    sql.append(" AND (Categories.grosscategory_id = GrossCategories.id)");
    sql.append(" WHERE (TableData.organization_id = :orgid)");
    
    System.out.println(sql.toString());
    
    // The organization id is bound as the :orgid parameter, not concatenated into the SQL.
    data = appctx.getPersistencySession().createNativeQuery(sql.toString()).setParameter("orgid", appctx.getOrganizationId()).list();
    if(data == null || data.isEmpty() == true)
      return ret;
    
    for(int i = 0; i < data.size();i++)
    {
      // this.new is required because rows are inner-class objects that write into this handler's
      // caches.
      ret.add(this.new DatevTableData(appctx, (Object[]) data.get(i)));
    }
    return ret;
  }
  
  public void exectuteDayEnd(ApplicationContext appctx, PeripheralEquipmentDevice device)
  {
  }

  /**
   * One query row with its numbers resolved and its cleared value computed once in the
   * constructor. getData changes only usedSelector afterwards.
   */
  private class DatevTableData
  {
    private int financeCategoryNr=0;
    private final int siteNr;
    private final int articleNr;
    private final int vatNr;
    private final int detailCatNr;
    private final int meccCodeNr;
    private final int orgid;
    private final long count;
    private final long amount;
    private final long priceUnit;
    private final long balance;
    private final Integer catNr;
    private final Integer grosscat;
    /**
     * Stays null, and reads as 0, unless the row has a finance type and a nonzero balance.
     */
    private Long bfaktor = null;

    private final Map<Integer,Vat> vatmap = new HashMap<Integer, Vat>();
    private final Map<Integer,FinanceType> ftypemap = new HashMap<Integer, FinanceType>();
    /**
     * Selector names that have already claimed this row; an absent key means unused.
     */
    private final Map<String, Boolean> usedSelector = new HashMap<String, Boolean>();
    
    public int getFinanceCategoryNr()
    {
      return financeCategoryNr;
    }

    public long getBfaktor()
    {
      // Not calculated for rows without balance or finance type
      return bfaktor != null ? bfaktor : 0L;
    }

    public int getSiteNr()
    {
      return siteNr;
    }

    public int getArticleNr()
    {
      return articleNr;
    }

    public int getVatNr()
    {
      return vatNr;
    }

    public int getDetailCatNr()
    {
      return detailCatNr;
    }

    public int getMeccCodeNr()
    {
      return meccCodeNr;
    }

    public int getOrgid()
    {
      return orgid;
    }

    public long getCount()
    {
      return count;
    }

    public long getAmount()
    {
      return amount;
    }

    public long getPriceUnit()
    {
      return priceUnit;
    }

    public long getBalance()
    {
      return balance;
    }

    public Integer getCatNr()
    {
      return catNr;
    }
    
    /**
     * Count, amount, price and balance arrive as BigInteger. The text columns are parsed with new
     * Integer, which throws on non-numeric text; that exception ends the export as "export
     * failed!".
     */
    public DatevTableData(ApplicationContext appctx, Object objects[])
    {
      int index = 0;

      orgid = (Integer) objects[index++];
      BigInteger count = (BigInteger) objects[index++];
      this.count = count.longValue();
      BigInteger amaount = (BigInteger) objects[index++];
      this.amount = (amaount).longValue();
      BigInteger priceUnit = (BigInteger) objects[index++];
      this.priceUnit = priceUnit.longValue();
      BigInteger balance = (BigInteger) objects[index++];
      this.balance =  balance.longValue();
      this.siteNr = new Integer((String)objects[index++]); 
      this.detailCatNr = new Integer((String)objects[index++]); 
      this.meccCodeNr =  new Integer((String)objects[index++]); 
      this.catNr = new Integer((String)objects[index++]);
      this.articleNr = new Integer((String)objects[index++]); 
      this.grosscat = new Integer((String)objects[index++]);
      int articleid = (Integer) objects[index++]; 
      int financetpyeid = (Integer) objects[index++];
      FinanceType ftype;
      if(ftypemap.containsKey(financetpyeid))
      {
        ftype = ftypemap.get(financetpyeid);
      }
      else
      {
        // An unknown finance type id leaves ftype null and the finance category at 0.
        ftype = (FinanceType) FinanceTypeDao.getInstance().read(appctx, financetpyeid);
      }
      
      if(ftype == null)
      {
        financeCategoryNr = 0;
      }
      else
      {
        // The category is cached for export names even when the balance is 0.
        setFinanceCatinMap(appctx, ftype.getCategory());
        // Only rows with a nonzero balance get a finance category number and a cleared value.
        if(this.balance != 0l)
        {
          financeCategoryNr = ftype.getCategory().getNumber();
          MasterDataManager mdm = (MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager");
          String format = mdm.getMasterDataValue(appctx, "Decimal Places");
          // Cleared value: balance times clearingRelative/100, computed with the master-data
          // "Decimal Places" format, plus clearingAbsolute; that sum is then multiplied by
          // clearingFactor.
          long base = MathImpl.getInstance().multiply(this.balance,ftype.getClearingRelative()/100, format); 
          base = MathImpl.getInstance().add(base, ftype.getClearingAbsolute(), format);
          this.bfaktor = base*ftype.getClearingFactor();
        }
      }
      int vatid = (Integer) objects[index++]; 
      if(vatmap.containsKey(vatid))
      {
        Vat vat = vatmap.get(vatid);
        vatNr = vat.getNumber();
      }
      else
      {
        // The VAT also goes into the handler cache, so getVatName later needs no query. An unknown
        // VAT id gives vatNr 0.
        Vat vat = (Vat) VatDao.getInstance().read(appctx, vatid);
        if(vat != null)
        {
          vatmap.put(vatid, vat);
          this.vatNr = vat.getNumber();
          setVatinMap(appctx, vat);
        }
        else
        {
          this.vatNr = 0;
        }
      }
    }
    
    public void setUsed(String selector)
    {
      usedSelector.put(selector, true);
    }
    
    /**
     * setUsed only ever stores true, so a present key means claimed, and a selector never set
     * returns false.
     */
    public boolean isUsed(String selector)
    {
      if(usedSelector.containsKey(selector) == true)
      {
        return usedSelector.get(selector);
      }
      else
      {
        return false;
      }
    }
  }
  
  /**
   * Orders mappings descending by site, then selector name, then number, and, for equal numbers,
   * VAT, so wildcard 0 values sort after specific ones. Example: at site 1, CATEGORY 5 with VAT 2
   * precedes CATEGORY 5 with VAT 0, which precedes CATEGORY 0.
   */
  private static class AccountMappingEntryComparator implements Comparator<AccountMappingEntry>, Serializable
  {
    private static final long serialVersionUID = 1L;
    public AccountMappingEntryComparator()
    {
    }

    @Override
    public int compare(AccountMappingEntry o1, AccountMappingEntry o2)
    {
      // A null VAT becomes 0 on the entry itself, so sorting also changes the mappings it orders.
      if (o1.getVat() == null)
        o1.setVat(0);

      if (o2.getVat() == null)
        o2.setVat(0);

      // Order Desc by Site
      if (o1.getSite().intValue() != o2.getSite().intValue())
        return o2.getSite().intValue() - o1.getSite().intValue();
        // Order Desc by Selector
      else if (!o1.getSelector().toString().equals(o2.getSelector().toString()))
        return o2.getSelector().toString().compareTo(o1.getSelector().toString());

      // Order Desc by number
      if (o1.getNumber().intValue() == o2.getNumber().intValue())
      {
        // Order Desc by Vat (So we can first consider the specific Vats and
        // then the "Vat 0" if exists)
        if (o1.getVat().intValue() != o2.getVat().intValue())
          return o2.getVat().intValue() - o1.getVat().intValue();
      }
      else
        return o2.getNumber().intValue() - o1.getNumber().intValue();
      
      // Mappings with equal site, selector, number and VAT compare equal, and the stable
      // Collections.sort keeps their original relative order.
      return 0;
    }
  }

}
