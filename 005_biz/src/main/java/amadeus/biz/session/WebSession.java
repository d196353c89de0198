package amadeus.biz.session;

import amadeus.authentication.GlobalUser;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.biz.command.Actions;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.interpreter.impl.replication.ReplicationHandler;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.replication.excel.ExcelTool;
import amadeus.biz.replication.impl.FullReplicationManagerImpl;
import amadeus.biz.replication.rest.RestTool;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.reporting.tools.article.ArticleReportDataSource;
import amadeus.common.AmadeusApplicationContext;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.OrganizationType;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.common.impl.OrganizationProxy;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.permissions.User;
import amadeus.tools.MD5;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.branch.Terminal;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.common.dao.OrganizationDao;
import amadeus.types.printer.impl.PrinterTypeManagerImpl;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import amadeus.authentication.AuthenticationManager;
import amadeus.branch.impl.LicenceManagerImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.AlterableDomainObject;
import amadeus.common.impl.OrganizationImpl;
import amadeus.i18n.impl.I18nManagerImpl;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licence.client.LicenceData;
import amadeus.licence.client.LicenceStatus;
import amadeus.licensing.LicenceModule;
import amadeus.licensing.LicenceModuleManager;
import amadeus.permissions.Group;
import amadeus.permissions.dao.GroupDao;
import amadeus.permissions.dao.UserDao;
import amadeus.permissions.impl.UserImpl;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.impl.TerminalTypeManagerImpl;
import java.util.Arrays;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.branch.AcfInstance;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.TerminalManager;
import amadeus.branch.TerminalPin;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.devices.impl.InfrastructureConfiguration;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.types.terminal.TerminalTypeManager;
import java.util.Collections;
import amadeus.branch.profiles.Parameter;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.PrinterTypeManager;
import amadeus.types.strategies.ConnectionStrategy;
import amadeus.types.strategies.ConnectionStrategyManager;
import amadeus.biz.interpreter.impl.TerminalCommandHandler;
import amadeus.branch.AmadeusSession;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.mapping.PersistentMap;
import amadeus.mapping.impl.PersistentMapManagerImpl;
import java.util.Iterator;
import amadeus.authentication.GlobalAcf;
import amadeus.branch.TerminalMonitoringMode;
import amadeus.authentication.GlobalAcfConnectionManager;
import amadeus.authentication.impl.GlobalAcfImpl;
import amadeus.branch.devices.printerstate.PrinterInfoStateObject;
import amadeus.branch.devices.printerstate.impl.PrinterRuntimeInfoImpl;
import amadeus.branch.impl.AcfInstanceImpl;
import amadeus.branch.slips.SlipStateObject;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.tools.AmadeusEasyLogger;
import amadeus.branch.article.Colour;
import amadeus.branch.article.GrossCategory;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.devices.printerstate.PrinterState;
import amadeus.common.DomainObjectOverview;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.branch.article.Category;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.Vat;
import amadeus.branch.article.impl.CategoryImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.impl.DetailCategoryImpl;
import amadeus.branch.article.FiscalClass;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.impl.VatImpl;
import amadeus.branch.profiles.impl.ParameterImpl;
import amadeus.tools.MathImpl;
import amadeus.biz.interpreter.impl.finance.ElPay;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.voucher.Voucher;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACX;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACXServerImpl;
import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.dao.FinanceTypeDao;
import java.util.Collection;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.documents.dao.VirtualDocumentDao;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.branch.article.PluList;
import amadeus.branch.article.PluNumber;
import amadeus.branch.article.PluNumberManager;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.PluNumberImpl;
import amadeus.biz.session.comparator.SalesArticlePriceComparator;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.common.MasterDataManager;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.PluNumberManagerImpl;
import amadeus.branch.article.tagging.Tag;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.branch.article.DDMode;
import amadeus.branch.article.StockArticle;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.article.impl.SalesArticlePriceImpl;
import amadeus.branch.WaiterRole;
import amadeus.branch.article.SortOrderSequenceManager;
import amadeus.branch.article.impl.PriceLevelSequenceManagerImpl;
import amadeus.branch.WaiterManager;
import amadeus.branch.impl.WaiterImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.NaturalPersonPin;
import amadeus.branch.documents.DocumentTemplate;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.types.BillType;
import amadeus.branch.documents.types.BonType;
import amadeus.branch.documents.types.ReportType;
import amadeus.biz.interpreter.serverdevice.GastroBook;
import amadeus.biz.interpreter.serverdevice.ServerProviderResult;
import amadeus.biz.replication.impl.DocumentManagerImpl;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.FormatManager;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.SectionManagerImpl;
import amadeus.branch.documents.sectiongenerators.bill.BillDetailBlockGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillDocumentFooterGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillDocumentHeaderGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillPaymentSectionGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillSumBlockGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillVatBlockGenerator;
import amadeus.branch.documents.sectiongenerators.bon.BonDetailGenerator;
import amadeus.branch.documents.sectiongenerators.bon.BonFooterGenerator;
import amadeus.branch.documents.sectiongenerators.bon.BonHeaderGenerator;
import amadeus.branch.documents.sectiongenerators.report.article.ArticleReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.category.CategoryReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.finance.FinanceReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.opentable.OpenTableReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.site.SiteReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.waiter.WaiterReportGenerator;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;
import java.io.UnsupportedEncodingException;
import amadeus.biz.interpreter.serverdevice.BankettProfi;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.teams.WaiterTeam;
import amadeus.srs.Report;
import amadeus.branch.article.PriceFormula;
import amadeus.branch.article.SpecializedPriceFormula;
import amadeus.branch.article.StockArticleUnit;
import amadeus.branch.article.dao.StockArticleUnitDao;
import amadeus.branch.article.impl.SpecializedPriceFormulaImpl;
import amadeus.branch.teams.WaiterTeamInstance;
import amadeus.branch.teams.WaiterTeamMembership;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.branch.article.PriceLevelType;
import amadeus.branch.article.impl.SortOrderImpl;
import amadeus.branch.article.impl.SortOrderSequenceManagerImpl;
import amadeus.branch.teams.WaiterTeamRole;
import amadeus.biz.session.comparator.CourseCompilationComparator;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.CourseManager;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.documents.Field;
import amadeus.branch.documents.SectionManager;
import amadeus.branch.documents.criteria.InCriteria;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.MecCodeGroupDao;
import amadeus.branch.article.impl.CourseDefinitionEntryImpl;
import amadeus.branch.article.impl.CourseDefinitionImpl;
import amadeus.biz.interpreter.serverdevice.ServerProvider;
import amadeus.biz.interpreter.serverdevice.ServerProviderCoordinator;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.impl.TimeRuleManagerImpl;
import amadeus.branch.devices.PeripheralEquipmentCategory;
import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.branch.devices.interfaces.accounting.AccountMappingEntry;
import amadeus.branch.devices.interfaces.accounting.impl.AccountingMappingManagerImpl;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;
import amadeus.types.peripheralequipment.impl.PeripheralEquipmentManagerImpl;
import java.io.ByteArrayInputStream;
import amadeus.biz.timer.TimeRuleAction;
import amadeus.biz.timer.Trigger;
import amadeus.biz.timer.TriggerType;
import amadeus.biz.timer.impl.TriggerManagerImpl;
import amadeus.biz.timer.recurrences.DailyRecurrence;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.WeekDay;
import amadeus.biz.timer.recurrences.WeekDayCollection;
import amadeus.biz.timer.recurrences.dao.DailyRecurrenceDao;
import amadeus.biz.timer.recurrences.impl.DailyRecurrenceImpl;
import amadeus.branch.Macro;
import amadeus.branch.article.SuperStockGroup;
import amadeus.branch.dao.MacroDao;
import java.sql.Timestamp;
import amadeus.branch.article.StockGroup;
import amadeus.branch.article.impl.StockGroupImpl;
import amadeus.branch.article.impl.StockArticleImpl;
import amadeus.branch.article.tagging.TagCategory;
import amadeus.biz.session.comparator.TableComparator;
import amadeus.branch.article.tagging.impl.TagImpl;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.category.CategoryReportDataSource;
import amadeus.branch.reporting.tools.finance.FinanceReportDataSource;
import amadeus.branch.reporting.tools.journal.JournalReportDataSource;
import amadeus.branch.reporting.tools.opentable.OpenTableReportDataSource;
import amadeus.branch.reporting.tools.site.SiteReportDataSource;
import amadeus.branch.reporting.tools.waiter.WaiterReportDataSource;
import amadeus.branch.profiles.TableRange;
import amadeus.branch.slips.SlipState;
import amadeus.branch.insika.impl.InsikaImpl;
import amadeus.branch.rksv.impl.RKSVImpl;
import java.io.PrintWriter;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
{
  private final String secret;
  private SecretKey key;
  private Cipher cipher;
  private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
  public WebSession()
  {
    secret = MD5.md5(String.valueOf(new SecureRandom().nextLong())).substring(0,16);
    try
    {
      key = new SecretKeySpec(secret.getBytes(), "AES");
      cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  private int organizationId = 0;
  private int globalUserId = 0;
  private int userId = 0;
  private User user = null;

  static {
    ServerCleanUpManager.cleanUp();
  }

  
  private ApplicationContext getApplicationContext()
  {
    final Properties sessionData = new Properties();
    sessionData.put("org_id", Integer.toString(this.organizationId != 0 ? this.organizationId : 2));
    final ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);

    if (userId > 0 && user != null)
        ((AmadeusApplicationContext)appctx).setUser(user);

    return appctx;
  }
  
  private void closeApplicationContext(ApplicationContext appctx)
  {
    if (appctx != null)
    {
      appctx.getPersistencySession().clear();
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
  }

  
  @Override
  public boolean isAlive()
  {
    return true;
  }
  
  @Override
  public boolean close()
  {
    return true;
  }
  
  @Override
  public boolean isLoggedIn()
  {
    return this.organizationId != 0;
  }
  
  public Integer getOrganizationId()
  {
    if(this.organizationId == 0)
      return null;
    else
      return this.organizationId;
  }

  
  @Override
  public OrganizationType login(String username, String password)
  {
    final GlobalUser user = AuthenticationManagerImpl.getInstance().authenticateGlobalUser(username, password);
    
    if (user == null)
      return null;
    
    this.organizationId = user.getOrganizationId();
    
    if (user.getOrganizationId() != 1)
    {
      final ApplicationContext appctx = this.getApplicationContext();
      final List<User> list = appctx.getPersistencySession().createQuery("FROM User WHERE organization_id = :orgId AND globaluser_id = :guId")
        .setParameter("orgId", appctx.getOrganizationId())
        .setParameter("guId", user.getId())
        .list();
      if (!list.isEmpty())
      {
        this.userId = list.get(0).getId();
        this.user = list.get(0);
      }

      this.closeApplicationContext(appctx);
    }

    if (this.userId == 0 || this.user == null || this.user.getGroup() == null || this.user.getGroup().getId() != 1)
    {
      this.organizationId = 0;
      return null;
    }

    this.globalUserId = user.getId();
    return user.getOrganization().getType();
  }

  @Override
  public OrganizationType login(int orgId)
  {
    Organization org = OrganizationProxy.getOrganization(orgId);

    if(org != null)
    {
      this.organizationId = org.getId();
    }

    return org != null ? org.getType() : null;
  }
  
  @Override
  public OrganizationType transfer(String ticket)
  {
    if (this.isLoggedIn() && this.userId != 0)
    {
      int orgId = this.burnTicket(ticket);
      Organization org = OrganizationProxy.getOrganization(orgId);

      if (org == null)
        return null;

      int prevOrgId = this.organizationId;
      this.organizationId = org.getId();

      final ApplicationContext appctx = this.getApplicationContext();      
      try
      {
        this.organizationId = prevOrgId;
        final List<User> list = appctx.getPersistencySession()
          .createQuery("FROM User WHERE organization_id = :orgId AND globaluser_id = :guId")
          .setParameter("orgId", appctx.getOrganizationId())
          .setParameter("guId", this.globalUserId)
          .list();
        this.closeApplicationContext(appctx);
        
        if (list.isEmpty())
          return null;

        this.organizationId = org.getId();
        this.userId = list.get(0).getId();
        this.user = list.get(0);
        return org.getType();
      }
      finally
      {
        this.closeApplicationContext(appctx);
      }
    }
    
    return null;
  }
  
  @Override
  public String getHomeTicket()
  {
    if (!this.isLoggedIn())
      return null;
    
    final GlobalUser user = AuthenticationManagerImpl.getInstance().getGlobalUser(this.globalUserId);
    if (user != null && user.getOrganizationId() != this.organizationId)
      return this.makeTicket(user.getOrganizationId());
    
    return null;
  }
  
  private String makeTicket(int orgId)
  {
    String plainText = String.valueOf(orgId);
    try
    {
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
      String ticket = Base64.encodeBytes(cipherText);
      return ticket;
    }
    catch (Exception exc)
    {
      return "";
    }
  }
  
  private int burnTicket(String ticket)
  {
    try
    {
      byte[] encypted = Base64.decode(ticket.getBytes("UTF-8"));
      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] decrypted = cipher.doFinal(encypted);
      int id = Integer.valueOf(new String(decrypted));
      return id;
    }
    catch (Exception exc)
    {
      return 0;
    }
  }
  
  @Override
  public boolean logout()
  {
    this.organizationId = 0;
    this.globalUserId = 0;
    this.userId = 0;
    this.user = null;
    return true;
  }
  
  @Override
  public String getUserName()
  {
    return this.user != null ? this.user.getUsername() : "";
  }
  
  @Override
  public OrganizationType getOrganizationType()
  {
    if(!this.isLoggedIn())
      return null;
    
    final ApplicationContext appctx = this.getApplicationContext();
    final OrganizationType type = appctx.getOrganization().getType();
    this.closeApplicationContext(appctx);
    return type;
  }
  
  @Override
  public String getOrganizationName()
  {
    if(!this.isLoggedIn())
      return null;
    
    final ApplicationContext appctx = this.getApplicationContext();
    final String name = appctx.getOrganization().getName();
    this.closeApplicationContext(appctx);
    return name;
  }
  
  @Override
  public Organization getActualOrganization()
  {
    if(!this.isLoggedIn())
      return null;
    
    final ApplicationContext appctx = this.getApplicationContext();
    final Organization name = appctx.getOrganization();
    this.closeApplicationContext(appctx);
    return name;
  }

  
  @Override
  public Map<String, Object> getOrganization()
  {
    if(!this.isLoggedIn())
      return null;
    
    final ApplicationContext appctx = this.getApplicationContext();
    final Map<String, Object> org = this.mapOrganization(appctx, appctx.getOrganization());
    this.closeApplicationContext(appctx);
    return org;
  }
  
  @Override
  public byte[] getMasterdataExcelExport()
  {
    final ApplicationContext appctx = this.getApplicationContext();
    final Map<String, List<List<Object>>> objects = new HashMap<String, List<List<Object>>>();
    FullReplicationManagerImpl.getInstance().getMecGroups(appctx, objects);
    FullReplicationManagerImpl.getInstance().getMecCodes(appctx, objects);

    FullReplicationManagerImpl.getInstance().getGrossCategories(appctx, objects);
    FullReplicationManagerImpl.getInstance().getCategories(appctx, objects);
    FullReplicationManagerImpl.getInstance().getDetailCategories(appctx, objects);

    FullReplicationManagerImpl.getInstance().getVirtualDocuments(appctx, objects);

    FullReplicationManagerImpl.getInstance().getArticlesFlat(appctx, objects);

    final byte[] xls = ExcelTool.getInstance().toExcel(objects);
    this.closeApplicationContext(appctx);
    return xls;
  }

  @Override
  public List<String> setMasterdataExcelImport(byte[] xls)
  {
    final ApplicationContext appctx = this.getApplicationContext();
    appctx.getPersistencySession().beginTransaction();
    final List<String> result = new ArrayList<String>();
    final Map<String, List<List<Object>>> objects = ExcelTool.getInstance().fromExcel(xls);
    result.addAll(FullReplicationManagerImpl.getInstance().setMecGroups(appctx, objects));
    result.addAll(FullReplicationManagerImpl.getInstance().setMecCodes(appctx, objects));
    result.addAll(FullReplicationManagerImpl.getInstance().setGrossCategories(appctx, objects));
    result.addAll(FullReplicationManagerImpl.getInstance().setCategories(appctx, objects));
    result.addAll(FullReplicationManagerImpl.getInstance().setDetailCategories(appctx, objects));

    result.addAll(FullReplicationManagerImpl.getInstance().setVirtualDocuments(appctx, objects));

    result.addAll(FullReplicationManagerImpl.getInstance().setArticlesFlat(appctx, objects));
    if (result.isEmpty())
      appctx.getPersistencySession().commitTransaction();
    else
      appctx.getPersistencySession().rollbackTransaction();
    this.closeApplicationContext(appctx);
    return result;
  }

  @Override
  public byte[] getArticleSalesExcelExport(String dateFrom, String dateUntil)
  {
    final ApplicationContext appctx = this.getApplicationContext();

    HSSFWorkbook workbook = new HSSFWorkbook();
    String name = "Artikeldaten";
    HSSFSheet sheet = workbook.createSheet(dateFrom + "-" + dateUntil);

    SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());

    Date df = null;
    try { df = sdf.parse(dateFrom); } catch (ParseException | NullPointerException e) {}

    Date du = null;
    try { du = sdf.parse(dateUntil); } catch (ParseException | NullPointerException e) {}

    List<Dataset> list = ArticleReportDataSource.getInstance().getReportData(appctx, df, du, null, null, null);

    List<Dataset> result = new ArrayList<Dataset>();
    for (int i = 0; i < list.size(); i++)
    {
      Dataset ds = list.get(i);
      if ("report.article.article".equals(ds.getType()))
      {
        StringBuffer sb = new StringBuffer();
        sb.append(ds.getArticleNumber() + ",");
        int j = i;
        while (j+1 < list.size() && "report.article.tender".equals(list.get(j+1).getType()))
        {
          j++;
          sb.append(list.get(j).getArticleCount() + "*" + list.get(j).getArticleNumber() + ",");
        }

        ds.setChecksum(sb.toString());

        boolean found = false;
        for (int k = 0; k < result.size(); k++)
          if (sb.toString().equals(result.get(k).getChecksum()))
          {
            found = true;
            result.get(k).setArticleCount(result.get(k).getArticleCount() + ds.getArticleCount());
          }
        if (!found)
        {
          result.add(ds);
          while (i+1 < list.size() && "report.article.tender".equals(list.get(i+1).getType()))
          {
            i++;
            result.add(list.get(i));
          }
        }
      }
    }

    closeApplicationContext(appctx);

    int rowCount = 0;
    long factor = 1;
    for (Dataset ds: result)
    {
      HSSFRow row = sheet.createRow(rowCount++);

      int cellCount = 0;

      HSSFCell cell = row.createCell(cellCount++);
      if ("report.article.article".equals(ds.getType()))
      {
        factor = ds.getArticleCount();
        cell.setCellValue(ds.getArticleCount().longValue());
      }
      else
        cell.setCellValue(ds.getArticleCount().longValue() * factor);

      cell = row.createCell(cellCount++);
      cell.setCellValue(("report.article.tender".equals(ds.getType()) ? "    " : "") + StringEscapeUtils.unescapeXml(ds.getArticleName()));
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      workbook.write(out);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return out.toByteArray();
  }

  @Override
  public String initiateIdeaExport(String dateFrom, String dateUntil)
  {
    ApplicationContext appctx = null;
    try
    {
      appctx = getApplicationContext();
      List<List<Object>> ids = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PeripheralEquipmentDevices WHERE peripheralequipmentdevicetype_id = 18 AND organization_id = " + appctx.getOrganizationId() + ";");
      if (ids != null && !ids.isEmpty())
      {
        SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
        List<List<Object>> zcounts = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive WHERE organization_id = " + appctx.getOrganizationId() + " AND bookdate >= '" + (StringUtils.trimToNull(dateFrom) != null ? dbformat.format(uiformat.parse(dateFrom)) : dbformat.format(new Date())) + "' AND bookdate <= '" + (StringUtils.trimToNull(dateUntil) != null ? dbformat.format(uiformat.parse(dateUntil)) : dbformat.format(new Date())) + "';");
        for (List<Object> zcount : zcounts)
        {
          Section ideaData = factory.createSection("idea.data");
          Dataset dataset = factory.createDataset();
          ideaData.getDataset().add(dataset);

          Map<String, List<List<Object>>> objects = new HashMap<String, List<List<Object>>>();
          ApplicationContext appctx2 = getApplicationContext();
          ReplicationHandler.getInstance().generateRevenueData(appctx2, objects, null, (Integer)zcount.get(0), "table", false, "");
          FullReplicationManagerImpl.getInstance().getVats(appctx2, objects);
          FullReplicationManagerImpl.getInstance().getFinanceTypeOverview(appctx2, objects);

          byte[] xml = RestTool.getInstance().toXml(appctx2, objects);

          dataset.setRevenue(org.apache.commons.codec.binary.Base64.encodeBase64String(xml));

          for (List<Object> id : ids)
          {
            try
            {
              Integer i = (Integer)id.get(0);

              PeripheralEquipmentDevice driver = (PeripheralEquipmentDevice)PeripheralEquipmentDeviceDao.getInstance().read(appctx2, i);

              Map<String, Object> params = new HashMap<String, Object>();
              params.put("innerxml", ideaData);

              appctx2.getPersistencySession().beginTransaction();

              PushMessage pm = new SimplePushMessage(null, appctx2.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, String.valueOf(driver.getNumber()), params, driver.getAcf().getGlobalAcf(), 0);
              PushRegistryImpl.getInstance().sendPushMessage(appctx2, pm);

              appctx2.getPersistencySession().commitTransaction();
            }
            catch (Exception exc) { exc.printStackTrace(); }
          }
          appctx2.getPersistencySession().flush();
          System.gc();
          ApplicationController.getInstance().closeApplicationContext(appctx2);
        }
      }

      return "okay";
    }
    catch (Exception exc) { exc.printStackTrace(); return exc.getMessage(); }
    finally
    {
      if (appctx != null)
        ApplicationController.getInstance().closeApplicationContext(appctx);
    }
  }

  @Override
  public boolean closeBusiness(Date nextDay, boolean closetables)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    final String command = "d 0: CLOSE BUSINESS" + (nextDay != null ? " DATE " + sdf.format(nextDay) : "") + (closetables ? " CLOSETABLES" : "");

    final List<String> sequence = new ArrayList<String>();
    sequence.add("d 0: START");
    sequence.add(command);
    sequence.add("d 0: STOP");
    final CommandSequence commandSequence = new CommandSequenceImpl();

    ApplicationContext appctx = null;
    try
    {
      appctx = getApplicationContext();
      this.parseCommands(sequence, commandSequence);
      final AsqlSessionRemote asqlSession = this.getAsqlSession(appctx.getOrganization().getNumber());
      ResultList resultSet;
      synchronized (asqlSession)
      {
        resultSet = asqlSession.process(commandSequence);
      }
      asqlSession.close();
      return resultSet.getSeverity() == Severity.INFO;
    }
    catch(RecognitionException exc) { exc.printStackTrace(); return false; }
    catch(Exception exc) { exc.printStackTrace(); return false; }
    finally
    {
      if(appctx != null)
        ApplicationController.getInstance().closeApplicationContext(appctx);
    }
  }

  @Override
  public Map<String, Object> getCloseBusinessLogs()
  {
    final ApplicationContext appctx = this.getApplicationContext();
    try
    {
      final Map<String,Object> result = new HashMap<String, Object>();
      result.put("logs", appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiters.number AS waiternumber, waiters.name AS waitername, waiters_1.number AS masterwaiternumber, waiters_1.name AS masterwaitername, closebusinesslog.executiondate, closebusinesslog.original_date, closebusinesslog.new_date, closebusinesslog.new_zcount, closebusinesslog.closetables FROM (CloseBusinessLog closebusinesslog JOIN Waiters waiters_1 ON (closebusinesslog.masterwaiterperson_id = waiters_1.id) AND (closebusinesslog.organization_id = waiters_1.organization_id)) JOIN Waiters waiters ON (closebusinesslog.organization_id = waiters.organization_id) AND (closebusinesslog.waiter_id = waiters.id) WHERE (closebusinesslog.organization_id = " + appctx.getOrganizationId() + ") ORDER BY closebusinesslog.executiondate DESC LIMIT 0, 10"));
      return result;
    }
    finally
    {
      this.closeApplicationContext(appctx);
    }
  }

  @Override
  public String resetCurrentData()
  {
    final ApplicationContext appctx = this.getApplicationContext();
    appctx.getPersistencySession().beginTransaction();
    appctx.getPersistencySession().executeJdbcCommand("UPDATE AmadeusSessions SET tableheader_id = NULL WHERE organization_id = " + appctx.getOrganizationId() + ";");
    appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TableData WHERE organization_id = " + appctx.getOrganizationId() + ";");
    appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TableHeaders WHERE organization_id = " + appctx.getOrganizationId() + ";");
    appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SlipState WHERE organization_id = " + appctx.getOrganizationId() + ";");
    appctx.getPersistencySession().executeJdbcCommand("DELETE FROM PrinterRuntimeInfo WHERE organization_id = " + appctx.getOrganizationId() + ";");
    appctx.getPersistencySession().executeJdbcCommand("DELETE FROM VatChangeJournal WHERE zcount = " + appctx.getOrganization().getZCount() + " and organization_id = " + appctx.getOrganizationId() + ";");
    appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SplitJournal WHERE zcount = " + appctx.getOrganization().getZCount() + " and organization_id = " + appctx.getOrganizationId() + ";");
    appctx.getPersistencySession().executeJdbcCommand("DELETE FROM VoucherTransactions WHERE zcount = " + appctx.getOrganization().getZCount() + " and organization_id = " + appctx.getOrganizationId() + ";");
    appctx.getPersistencySession().commitTransaction();
    this.closeApplicationContext(appctx);
    return "okay";
  }
  


	@Override
	public String resetPastData() {
		ApplicationContext appctx = getApplicationContext();
		appctx.getPersistencySession().beginTransaction();
		if ((Long) ((List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaders WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0)).get(0) > 0L) {
			closeApplicationContext(appctx);
			return "clean current first";
		}
		
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TableDataArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TableHeaderArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM CloseBusinessLog WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SlipStateArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM PrinterRuntimeInfoArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM Voucherslocal WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM VoucherTransactions WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM VatChangeJournal WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SplitJournal WHERE  organization_id = " + appctx.getOrganizationId() + ";");
		
		appctx.getOrganization().setBusinessDate(new Date());
		appctx.getOrganization().setZCount(1);
		appctx.getPersistencySession().flush();
		appctx.getPersistencySession().save(appctx.getOrganization());
		appctx.getPersistencySession().flush();
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		return "okay";
	}
	@Override
	public String resetNumbers() {
		ApplicationContext appctx = getApplicationContext();
		appctx.getPersistencySession().beginTransaction();
		if ((Long) ((List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaders WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0)).get(0) > 0L) {
			closeApplicationContext(appctx);
			return "clean current first";
		}
		if ((Long) ((List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaderArchive WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0)).get(0) > 0L) {
			closeApplicationContext(appctx);
			return "clean past first";
		}
		
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM DocumentRunningNumbers WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM DocumentRunningNumbersArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TimeReportingEntries WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TimeReportingEntriesArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM Replications WHERE organization_id = " + appctx.getOrganizationId() + " AND keyname='billnumber';");
		
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM CloseBusinessLog WHERE organization_id = " + appctx.getOrganizationId() + ";");
		
		appctx.getOrganization().setZCount(1);
		appctx.getOrganization().setBusinessDate(new Date());
		OrganizationDao.getInstance().save(appctx, appctx.getOrganization());
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		return "okay";
	}
	@Override
	public String resetArticles() {
		ApplicationContext appctx = getApplicationContext();
		try {
			appctx.getPersistencySession().beginTransaction();
			if ((Long) ((List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaders WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0)).get(0) > 0L) return "clean current first";
			if ((Long) ((List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaderArchive WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0)).get(0) > 0L) return "clean past first";
			appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SalesArticles WHERE organization_id = " + appctx.getOrganizationId() + " AND id <> 0;");
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return "okay";
	}
	private void parseCommands(List<String> sequence, CommandSequence commandSequence) throws RecognitionException {
		for (int i = 0; i < sequence.size(); i++) {
			CharStream cs = new ANTLRStringStream(StringUtils.trimToEmpty(sequence.get(i)) + ";");
			ASQLLexer lexer = new ASQLLexer(cs);
			CommonTokenStream tokens = new CommonTokenStream();
			tokens.setTokenSource(lexer);
			ASQLParser parser = new ASQLParser(tokens);
			parser.asql();
			if (parser.getNumberOfSyntaxErrors() == 0) {
				Command cmd = CommandFactory.getInstance().getCommand(parser.getAction(), parser.getSubject(), parser.getId(), parser.getParams(),
				parser.getDeviceId(), parser.getXml());
				commandSequence.addCommand(cmd);
			}
		}
	}
	@Override
	public String testIpAddressAvailability(int terminalNbr, int printerNbr, int equipmentNbr, String ipAddress) {
		ApplicationContext appctx = getApplicationContext();
		StringBuilder sb = new StringBuilder();
		
		List<List<Object>> printers = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number, name FROM PrinterDevices WHERE organization_id = " + appctx.getOrganizationId() + " AND infrastructure_config LIKE '%<name>" + StringEscapeUtils.escapeSql(ipAddress) + "</name>%' AND infrastructure_config LIKE '%<type>IP</type>%'" + (printerNbr != -1 ? " AND number <> " + printerNbr : "") + ";");
		for (List<Object> printer : printers) {
			PrinterDevice prt = (PrinterDevice) PrinterDeviceDao.getInstance().read(appctx, (Integer) printer.get(0));
			if (prt != null) sb.append("ACF " + prt.getAcf().getNumber() + ": " + prt.getAcf().getName() + " => PRT " + prt.getNumber() + ": " + prt.getName() + "\n");
		}
		List<List<Object>> terminals = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number, name FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() + " AND infrastructure_config LIKE '%<name>" + StringEscapeUtils.escapeSql(ipAddress) + "</name>%' AND infrastructure_config LIKE '%<type>IP</type>%'" + (terminalNbr != -1 ? " AND number <> " + terminalNbr : "") + ";");
		for (List<Object> terminal : terminals) {
			Terminal trm = (Terminal) TerminalDao.getInstance().read(appctx, (Integer) terminal.get(0));
			if (trm != null) sb.append("ACF " + trm.getAcf(appctx).getNumber() + ": " + trm.getAcf(appctx).getName() + " => TRM " + trm.getNumber() + ": " + trm.getName() + "\n");
		}
		List<List<Object>> devices = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number, name FROM PeripheralEquipmentDevices WHERE organization_id = " + appctx.getOrganizationId() + " AND infrastructure_config LIKE '%<name>" + StringEscapeUtils.escapeSql(ipAddress) + "</name>%' AND infrastructure_config LIKE '%<type>IP</type>%'" + (equipmentNbr != -1 ? " AND number <> " + equipmentNbr : "") + ";");
		for (List<Object> device : devices) {
			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().read(appctx, (Integer) device.get(0));
			if (dev != null) sb.append("ACF " + dev.getAcf().getNumber() + ": " + dev.getAcf().getName() + " => DEV " + dev.getNumber() + ": " + dev.getName() + "\n");
		}
		closeApplicationContext(appctx);
		return StringUtils.trimToEmpty(sb.toString());
	}
	@Override
	public String testSerialPortAvailability(int terminalNbr, int printerNbr, int equipmentNbr, int portNumber) {
		ApplicationContext appctx = getApplicationContext();
		StringBuilder sb = new StringBuilder();
		
		List<List<Object>> printers = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number, name FROM PrinterDevices WHERE organization_id = " + appctx.getOrganizationId() + " AND infrastructure_config LIKE '%<name>" + portNumber + "</name>%' AND infrastructure_config LIKE '%<type>SERIAL</type>%'" + (printerNbr != -1 ? " AND number <> " + printerNbr : "") + ";");
		for (List<Object> printer : printers) {
			PrinterDevice prt = (PrinterDevice) PrinterDeviceDao.getInstance().read(appctx, (Integer) printer.get(0));
			if (prt != null) sb.append("ACF " + prt.getAcf().getNumber() + ": " + prt.getAcf().getName() + " => PRT " + prt.getNumber() + ": " + prt.getName() + "\n");
		}
		List<List<Object>> terminals = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number, name FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() + " AND infrastructure_config LIKE '%<name>" + portNumber + "</name>%' AND infrastructure_config LIKE '%<type>SERIAL</type>%'" + (terminalNbr != -1 ? " AND number <> " + terminalNbr : "") + ";");
		for (List<Object> terminal : terminals) {
			Terminal trm = (Terminal) TerminalDao.getInstance().read(appctx, (Integer) terminal.get(0));
			if (trm != null) sb.append("ACF " + trm.getAcf(appctx).getNumber() + ": " + trm.getAcf(appctx).getName() + " => TRM " + trm.getNumber() + ": " + trm.getName() + "\n");
		}
		List<List<Object>> devices = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number, name FROM PeripheralEquipmentDevices WHERE organization_id = " + appctx.getOrganizationId() + " AND infrastructure_config LIKE '%<name>" + portNumber + "</name>%' AND infrastructure_config LIKE '%<type>SERIAL</type>%'" + (equipmentNbr != -1 ? " AND number <> " + equipmentNbr : "") + ";");
		for (List<Object> device : devices) {
			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().read(appctx, (Integer) device.get(0));
			if (dev != null) sb.append("ACF " + dev.getAcf().getNumber() + ": " + dev.getAcf().getName() + " => DEV " + dev.getNumber() + ": " + dev.getName() + "\n");
		}
		closeApplicationContext(appctx);
		return StringUtils.trimToEmpty(sb.toString());
	}
	@Override
	public String testReportNumber(int myDocNumber, String reportNumber, int printerTypeNumber) {
		ApplicationContext appctx = getApplicationContext();
		StringBuilder sb = new StringBuilder();
		int printerTypeId = PrinterTypeManagerImpl.getInstance().readByNumber(appctx, printerTypeNumber).getId();
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number, name FROM Documents WHERE organization_id = " + appctx.getOrganizationId() + " AND number <> " + myDocNumber + " AND document_type = 'REPORT' AND printertype_id = " + printerTypeId + " AND report_type = '" + StringEscapeUtils.escapeSql(reportNumber) + "';");
		if (!result.isEmpty()) for (List<Object> item : result) {
			sb.append("REPORT " + item.get(1) + ": " + item.get(2) + "\n");
		}
		closeApplicationContext(appctx);
		return StringUtils.trimToEmpty(sb.toString());
	}
	public AsqlSessionRemote getAsqlSession(int orgNumber) {
		// The condition is always false, so a local session is always created.
		if (!"".isEmpty()) {
			try {
				Properties properties = new Properties();
				properties.setProperty("java.naming.factory.initial", "org.apache.openejb.client.LocalInitialContextFactory");
				InitialContext initialContext = new InitialContext(properties);
				AsqlSessionRemote asql = (AsqlSessionRemote) initialContext.lookup("AsqlSessionRemote");
				asql.initialize(orgNumber);
				return asql;
			} catch (NamingException exc) {
				exc.printStackTrace();
				return null;
			}
		} else {
			AsqlSessionRemote asql = new AsqlSession();
			asql.initialize(orgNumber);
			return asql;
		}
	}
	@Override
	public Map<String, Object> getOrganization(int nbr) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		Map<String, Object> org = mapOrganization(appctx, appctx.getOrganization());
		closeApplicationContext(appctx);
		return org;
	}
	private Map<String, Object> mapOrganization(Organization organization) {
		Map<String, Object> o = new HashMap<String, Object>();
		o.put("number", String.valueOf(organization.getNumber()));
		o.put("customernumber", String.valueOf(organization.getNumber()));
		o.put("name", organization.getName());
		o.put("description", organization.getDescription());
		o.put("active", (organization.isActive() ? "true" : "false"));
		if (organization.getImage() != null) o.put("image", organization.getImage());
		o.put("ticket", makeTicket(organization.getId()));
		o.put("type", organization.getType());
		if (organization.getCode() != null) o.put("code", organization.getCode());
		o.put("online", (organization.isOnlineLicence() ? "true" : "false"));
		if (organization.getRemoteHost() != null) o.put("remoteip", organization.getRemoteHost());
		if (organization.getName1() != null) o.put("name1", organization.getName1());
		if (organization.getName2() != null) o.put("name2", organization.getName2());
		if (organization.getStreet1() != null) o.put("street", organization.getStreet1());
		if (organization.getStreet2() != null) o.put("street2", organization.getStreet2());
		if (organization.getZipCode() != null) o.put("zipcode", organization.getZipCode());
		if (organization.getTown() != null) o.put("town", organization.getTown());
		if (organization.getCountry() != null) o.put("country", organization.getCountry());
		if (organization.getEmail() != null) o.put("email", organization.getEmail());
		o.put("ustid", StringUtils.trimToEmpty(organization.getUstId()));
		if (organization.getExpireDate() != null) o.put("expiredate", organization.getExpireDate());
		o.put("zcount", String.valueOf(organization.getZCount()));
		SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());
		if (organization.getBusinessDate() != null) o.put("businessdate", sdf.format(organization.getBusinessDate()));
		else o.put("businessdate", sdf.format(new Date()));
		return o;
	}



  private Map<String, Object> mapOrganization(ApplicationContext appctx, Organization organization) {
    appctx.getPersistencySession().refresh(organization);
    Map<String, Object> o = mapOrganization(organization);

    LicenceModule[] modules = ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).getLicenceModules(appctx, appctx.getOrganization());
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (LicenceModule module : modules) {
      Map<String, Object> m = new HashMap<String, Object>();
      m.put("category", module.getType().getDeviceCategory().name());
      m.put("serialnumber", module.getSerialNumber());
      m.put("name", module.getType().getName());
      m.put("number", String.valueOf(module.getType().getNumber()));
      list.add(m);
    }
    o.put("licencemodules", list);
    o.put("zcount", String.valueOf(organization.getZCount()));
    SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
    if (organization.getBusinessDate() != null)
      o.put("businessdate", sdf.format(organization.getBusinessDate()));
    else
      o.put("businessdate", sdf.format(new Date()));

    String billAmount = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Billnumber Amount"));
    if (billAmount != null) {
      try {
        double amount = Double.valueOf(billAmount.replace(',', '.'));
        o.put("billamount", formatDouble(amount));
      }
      catch (Exception e) {
      }
    }

    String currency = I18nManagerImpl.getInstance().getMainCurrency(appctx).toString();
    if (currency != null) {
      try {
        o.put("currency", currency);
      }
      catch (Exception e) {
      }
    }

    String currency2 = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "currency2"));
    if (currency2 != null && !currency2.equals(currency)) {
      try {
        o.put("currency2", currency2);
      }
      catch (Exception e) {
      }
    }

    String factor = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "factor"));
    if (factor != null) {
      try {
        double factoramount = Double.valueOf(factor.replace(',', '.'));
        o.put("factor", formatDouble(factoramount));
      }
      catch (Exception e) {
      }
    }

    String round = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "round"));
    if (round != null) {
      try {
        o.put("round", round);
      }
      catch (Exception e) {
      }
    }

    String language = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Main Language"));
    if (language != null) {
      try {
        o.put("language", language);
      }
      catch (Exception e) {
      }
    }

    String hardwareFootprint = ClientLicenceManager.getInstance().generateHardwareFootprint();
    o.put("footprint", hardwareFootprint);
    o.put("ustid", StringUtils.trimToEmpty(organization.getUstId()));
    String sendmail = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Send Mail"));
    if (sendmail != null) {
      try {
        o.put("sendmail", sendmail);
      }
      catch (Exception e) {
      }
    }
    String signature = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Signature"));
    if (signature == null) {
      signature = "true";
    }
    try {
      o.put("signature", signature);
    }
    catch (Exception e) {
    }
    int docid = 0;
    try {
      docid = new Integer(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "PRINT BILL DAYEND"));
    }
    catch (NumberFormatException e) {
      docid = 0;
    }
    o.put("dayEndBill", "" + docid);

    return o;
  }

  @Override
  public List<Map<String, Object>> getChildOrganizations() {
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    List<Organization> kids = OrganizationProxy.getChildOrganizations(appctx.getOrganization());
    for (Organization o : kids)
      list.add(mapOrganization(o));
    closeApplicationContext(appctx);
    return list;
  }

  @Override
  public List<Map<String, Object>> getChildOrganizations(String q) {
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    List<Organization> kids = OrganizationProxy.getChildOrganizations(appctx.getOrganization());
    for (Organization o : kids)
      if (o.getName().toLowerCase().contains(q.toLowerCase()))
        list.add(mapOrganization(o));
    closeApplicationContext(appctx);
    return list;
  }

  @Override
  public List<Map<String, Object>> getAssociatedOrganizations(OrganizationType type) {
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    if (appctx.getOrganization().getType() == OrganizationType.BUSINESS ||
        appctx.getOrganization().getType() == OrganizationType.HOLDING)
      for (Organization o : appctx.getOrganization().getAssociatedOrganizations())
        list.add(mapOrganization(o));
    closeApplicationContext(appctx);
    return list;
  }

  @Override
  public Map<String, Object> saveOrganization(Map<String, Object> organization) {
    Map<String, Object> response = null;
    int oldnbr = organization.get("oldnbr") != null ? Integer.valueOf((String) organization.get("oldnbr")) : -1;
    ApplicationContext appctx = getApplicationContext();
    try {
      Organization orga = null;

      if (oldnbr == -1) {
        orga = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).newInstance(appctx);
        int customerNumber = 0;
        try {
          customerNumber = Integer.valueOf((String) organization.get("customernumber"));
          ((OrganizationImpl) orga).setNumber(customerNumber);
        }
        catch (Exception e) {
        }
        int amadeusNumber = -1 * customerNumber;
        ((AlterableDomainObject) orga).setOrganization(appctx.getOrganization());
        orga.setBusinessDate(new Date());
        if ((customerNumber == 0) || (amadeusNumber == 0))
          return response;
      }
      else
        orga = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, oldnbr);
      if (orga != null) {
        orga.setCloseOfBusinessActive(false);
        orga.setName((String) organization.get("name"));
        orga.setDescription((String) organization.get("description"));

        if (organization.get("image") != null) {
          if ("-1".equals(organization.get("image")))
            orga.setImage(null);
          else
            orga.setImage((String) organization.get("image"));
        }
        orga.setActive("true".equals(organization.get("active")));
        if (orga.getPuName() == null)
          ((OrganizationImpl) orga).setPuName("amadeus_" + orga.getNumber());
        if (organization.get("code") != null)
          orga.setCode((String) organization.get("code"));
        orga.setOnlineLicence("true".equals(organization.get("online")));
        if (organization.get("remoteip") != null)
          orga.setRemoteHost((String) organization.get("remoteip"));
        if (organization.get("name1") != null)
          ((OrganizationImpl) orga).setName1((String) organization.get("name1"));
        if (organization.get("name2") != null)
          ((OrganizationImpl) orga).setName2((String) organization.get("name2"));
        if (organization.get("street1") != null)
          ((OrganizationImpl) orga).setStreet1((String) organization.get("street1"));
        if (organization.get("street2") != null)
          ((OrganizationImpl) orga).setStreet2((String) organization.get("street2"));
        if (organization.get("zipcode") != null)
          ((OrganizationImpl) orga).setZipCode((String) organization.get("zipcode"));
        if (organization.get("town") != null)
          ((OrganizationImpl) orga).setTown((String) organization.get("town"));
        if (organization.get("country") != null)
          ((OrganizationImpl) orga).setCountry((String) organization.get("country"));
        if (organization.get("email") != null)
          ((OrganizationImpl) orga).setEmail((String) organization.get("email"));
        if (organization.get("expiredate") != null)
          ((OrganizationImpl) orga).setExpireDate((Date) organization.get("expiredate"));
        else
          ((OrganizationImpl) orga).setExpireDate(null);
        if (orga.getBusinessDate() == null)
          orga.setBusinessDate(new Date());

        appctx.getPersistencySession().beginTransaction();

        ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).save(appctx, orga);
        appctx.getPersistencySession().flush();

        if (organization.get("billamount") != null) {
          try {
            double amount = Double.valueOf(((String) organization.get("billamount")).replace(',', '.'));
            MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Billnumber Amount", formatDouble(amount).replace(',', '.'));
          }
          catch (Exception e) {
          }
        }
        if (organization.get("currency") != null) {
          try {
            MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Main Currency", (String) organization.get("currency"));
          }
          catch (Exception e) {
          }
        }
        if (organization.get("currency2") != null) {
          try {
            MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "currency2", (String) organization.get("currency2"));
          }
          catch (Exception e) {
          }
        }
        if (organization.get("factor") != null) {
          try {
            double factoramount = Double.valueOf(((String) organization.get("factor")).replace(',', '.'));
            MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "factor", formatDouble(factoramount).replace(',', '.'));
          }
          catch (Exception e) {
          }
        }
        if (organization.get("round") != null) {
          try {
            MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "round", (String) organization.get("round"));
          }
          catch (Exception e) {
          }
        }
        if (organization.get("language") != null) {
          try {
            MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Main Language", (String) organization.get("language"));
          }
          catch (Exception e) {
          }
        }

        if (organization.get("sendmail") != null) {
          try {
            MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Send Mail", (String) organization.get("sendmail"));
          }
          catch (Exception e) {
          }
        }

        if (organization.get("signature") != null) {
          try {
            MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Signature", (String) organization.get("signature"));
          }
          catch (Exception e) {
          }
        }

        if (organization.get("dayEndBill") != null) {
          try {
            MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "PRINT BILL DAYEND", (String) organization.get("dayEndBill"));
          }
          catch (Exception e) {
          }
        }
        orga.setUstId(StringUtils.trimToNull((String) organization.get("ustid")));
        if (organization.get("licencemodules") != null) {
          LicenceModule[] oldLicenceModules = ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).getLicenceModules(appctx, appctx.getOrganization());
          List<LicenceModule> old = new ArrayList<LicenceModule>(Arrays.asList(oldLicenceModules));
          List<LicenceModule> oldClone = Arrays.asList(oldLicenceModules);
          if (StringUtils.trimToNull((String) organization.get("licencemodules")) != null) {
            String[] v = ((String) organization.get("licencemodules")).split(",");
            for (int i = 0; i < v.length; i += 2) {
              TerminalType type = TerminalTypeManagerImpl.getInstance().readByNumber(appctx, Integer.valueOf(v[i]));
              String serialNumber = i + 1 < v.length ? v[i + 1] : "";
              if (type != null && serialNumber != null) {
                boolean found = false;
                for (LicenceModule lm : oldClone) {
                  if (lm.getType().getNumber() == type.getNumber() && lm.getSerialNumber().equals(serialNumber)) {
                    old.remove(lm);
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  LicenceModule m = ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).newLicenceModule(appctx, type);
                  m.setSerialNumber(serialNumber);
                  ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).saveLicenceModule(appctx, m);
                }
              }
            }
          }
          for (LicenceModule lm : old)
            ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).deleteLicenceModule(appctx, lm);
        }
        appctx.getPersistencySession().save(orga);

        appctx.getPersistencySession().commitTransaction();
        appctx.getPersistencySession().flush();

        System.out.println("USTID " + orga.getUstId());
        appctx.getPersistencySession().refresh(orga);
        response = mapOrganization(orga);
        System.out.println("USTID " + orga.getUstId());

        if (oldnbr != -1)
          return response;

        Properties sessionData = new Properties();
        sessionData.put("org_id", Integer.toString(orga.getId()));
        ApplicationContext appctx2 = ApplicationController.getInstance().createApplicationContext(sessionData);
        appctx2.getPersistencySession().beginTransaction();
        Group g = (Group) GroupDao.getInstance().newInstance(appctx2);
        g.setName("Administrator");
        g.setNumber(1);
        GroupDao.getInstance().save(appctx2, g);
        appctx2.getPersistencySession().flush();

        if (appctx.getUser() != null && appctx.getUser().getGlobalUser() != null) {
          User u = (User) UserDao.getInstance().newInstance(appctx2);
          u.setName(appctx.getUser().getName());
          u.setNumber(1);
          u.setGroup(g);
          u.setUsername(appctx.getUser().getGlobalUser().getUsername());
          u.setPassword(appctx.getUser().getGlobalUser().getPassword());
          ((UserImpl) u).setGlobalUser(appctx.getUser().getGlobalUser());
          UserDao.getInstance().save(appctx2, u);
          appctx2.getPersistencySession().flush();
        }

        if (StringUtils.trimToNull((String) organization.get("username")) != null) {
          AuthenticationManager am = (AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx2, "AuthenticationManager");
          GlobalUser gu = am.insertGlobalUser(appctx2.getOrganization(), (String) organization.get("username"));
          gu.setPassword((String) organization.get("password"));
          am.updateGlobalUser(gu);

          User u = (User) UserDao.getInstance().newInstance(appctx2);
          u.setName((String) organization.get("username"));
          u.setNumber(2);
          u.setGroup(g);
          u.setUsername((String) organization.get("username"));
          u.setPassword((String) organization.get("password"));
          ((UserImpl) u).setGlobalUser(gu);
          UserDao.getInstance().save(appctx2, u);
        }
        MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Decimal Places", ".6");
        MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Tax included", "true");
        MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Dateformat", "dd.MM.yyyy");
        MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Timeformat", "HH:mm:ss");
        MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Floating Point", ".2");
        MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Billnumber Amount", "150");
        MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Bewirtungstext", createBewirtungsText());
        MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Send Mail", "true");

        appctx2.getPersistencySession().commitTransaction();
        ApplicationController.getInstance().closeApplicationContext(appctx2);
      }
    }
    finally {
      closeApplicationContext(appctx);
    }
    return response;
  }

  @Override
  public boolean resetLicence() {
    ApplicationContext appctx = getApplicationContext();
    ClientLicenceManager.getInstance().setLicenceStatus(appctx.getOrganizationId(), LicenceStatus.NOTSET);
    ClientLicenceManager.getInstance().removeWatchlistedStart(appctx.getOrganizationId());
    ClientLicenceManager.getInstance().removeUntrustedCumulation(appctx.getOrganizationId());
    ClientLicenceManager.getInstance().removeRejectedStart(appctx.getOrganizationId());
    ClientLicenceManager.getInstance().removeUntrustedStart(appctx.getOrganizationId());
    ClientLicenceManager.getInstance().removeShadowLicence(appctx.getOrganizationId());
    ClientLicenceManager.getInstance().removeLicenceData(appctx.getOrganizationId());
    closeApplicationContext(appctx);
    return true;
  }

  @Override
  public LicenceStatus activateLicence() {
    ApplicationContext appctx = getApplicationContext();
    LicenceData data = LicenceManagerImpl.getInstance().getLicenceData(appctx);
    LicenceStatus licencestatus = ClientLicenceManager.getInstance().verifyLicence(appctx.getOrganization().getNumber(), data, appctx.getOrganization().getCode());
    closeApplicationContext(appctx);
    return licencestatus;
  }

  @Override
  public LicenceStatus getLicenceStatus() {
    ApplicationContext appctx = getApplicationContext();
    LicenceStatus licencestatus = ClientLicenceManager.getInstance().getLicenceStatus(appctx.getOrganizationId());
    closeApplicationContext(appctx);
    return licencestatus;
  }

  @Override
  public String getLicenceMessage() {
    ApplicationContext appctx = getApplicationContext();
    String message = ClientLicenceManager.getInstance().getLastLicenceInfo(appctx.getOrganizationId());
    closeApplicationContext(appctx);
    return message;
  }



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



    /**
     * Builds the flat map of a terminal's fields. All values are strings except "pintypes", which
     * is a list. A null terminal gives an empty map. Keys with optional sources (category,
     * profile, waiter, alias, remote socket, unset parameters) are left out rather than set to
     * null, so readers must allow for missing keys.
     */
    private Map<String, Object> mapTerminal(ApplicationContext appctx, Terminal terminal) {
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
            // getAcf is called twice, and neither getAcf nor getTerminalType is null-checked here.
            t.put("acf.number", String.valueOf(terminal.getAcf(appctx).getNumber()));
            t.put("acf.name", terminal.getAcf(appctx).getName());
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
            // A failure while parsing the infrastructure XML is only printed. The remote socket
            // keys are then left out, and the rest of the map is still filled.
            try {
                InfrastructureConfiguration config = InfrastructureConfiguration.fromXml(terminal.getInfrastructureConfig());
                if ((config != null) && (config.getRemoteSocket() != null)) {
                    t.put("remotesocket_server", StringUtils.trimToEmpty(config.getRemoteSocket().getHostname()));
                    // The port goes through String.valueOf, so it is never null. trimToEmpty only
                    // guards the other fields.
                    t.put("remotesocket_port", StringUtils.trimToEmpty(String.valueOf(config.getRemoteSocket().getPort())));
                    t.put("remotesocket_organization", StringUtils.trimToEmpty(config.getRemoteSocket().getOrgId()));
                    t.put("remotesocket_terminal", StringUtils.trimToEmpty(config.getRemoteSocket().getDeviceId()));
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            // parameters
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name(), false);
            // Equipment flags are written as "Y" only when the stored value equals "Y", ignoring
            // case. Any other stored value becomes "N".
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ORDERCARDREADER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BARCODESCANNER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BLUETOOTH.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_MSRREADER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ISOTRANSPONDER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_LEGICTRANSPONDER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_FIRMWARE.name(), false);
            // pins
            List<String> pintypes = new ArrayList<>();
            for (TerminalPin pin : terminal.getPins()) {
                pintypes.add(pin.getType());
            }
            t.put("pintypes", pintypes);
        }
        return t;
    }

    /**
     * Copies one terminal parameter into the map under the parameter's own name. A missing
     * parameter or a null key adds nothing.
     */
    private void transferParameterFromTerminal(Terminal terminal, Map<String, Object> map, String key, boolean isBoolean) {
        if (key != null) {
            if (terminal.getParameter(key) != null) {
                if (isBoolean) {
                    map.put(key, "Y".equalsIgnoreCase(terminal.getParameter(key).getValue()) ? "Y" : "N");
                } else {
                    map.put(key, terminal.getParameter(key).getValue());
                }
            }
        }
    }

    /**
     * Adds a new parameter only when the map holds a value for the key. The value must be a
     * String, or the cast fails. Existing parameters are not removed here.
     */
    private void transferParameterToTerminal(Map<String, Object> map, Terminal terminal, String key) {
        if (map.get(key) != null) {
            Parameter p = terminal.makeParameter();
            p.setName(key);
            p.setValue((String) map.get(key));
            terminal.addParameter(p);
        }
    }

    @Override
    public List<Map<String, Object>> getTerminalTypes() {
        // When not logged in this returns null, not an empty list, and the other list getters do
        // the same.
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        TerminalType[] terminaltypes = ((TerminalTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
        for (TerminalType tt : terminaltypes) {
            // Type id 0 is skipped, as are drink dispensers, which have their own list.
            if (!tt.isDrinkDispenser() && tt.getId() != 0) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("number", String.valueOf(tt.getNumber()));
                map.put("name", tt.getName());
                list.add(map);
            }
        }
        // The result is sorted by NameComparator and not kept in the order readAll returns.
        Collections.sort(list, new NameComparator());
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public List<Map<String, Object>> getDrinkDispenserTypes() {
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        TerminalType[] terminaltypes = ((TerminalTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
        for (TerminalType tt : terminaltypes) {
            if (tt.isDrinkDispenser()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("number", String.valueOf(tt.getNumber()));
                map.put("name", tt.getName());
                list.add(map);
            }
        }
        Collections.sort(list, new NameComparator());
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public List<Map<String, Object>> getMonitorTypes() {
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        TerminalType[] terminaltypes = ((TerminalTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
        for (TerminalType tt : terminaltypes) {
            if (tt.isMonitor()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("number", String.valueOf(tt.getNumber()));
                map.put("name", tt.getName());
                list.add(map);
            }
        }
        Collections.sort(list, new NameComparator());
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public List<Map<String, Object>> getPrinterTypes() {
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        PrinterType[] printertypes = ((PrinterTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "PrinterTypeManager")).readAll(appctx);
        for (PrinterType pt : printertypes) {
            // Printer type number 0 is left out of the selectable list.
            if (pt.getNumber() != 0) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("number", String.valueOf(pt.getNumber()));
                map.put("name", pt.getName());
                list.add(map);
            }
        }
        Collections.sort(list, new NameComparator());
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public List<Map<String, Object>> getConnectionStrategies() {
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        ConnectionStrategy[] strategies = ((ConnectionStrategyManager) ApplicationController.getInstance().getBusinessService(appctx, "ConnectionStrategyManager")).getConnectionStrategies(appctx);
        for (ConnectionStrategy strategy : strategies) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("number", String.valueOf(strategy.getNumber()));
            map.put("name", strategy.getName());
            list.add(map);
        }
        // Connection strategies keep the order the manager returns and are not sorted.
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public Map<String, Object> getDrinkDispenser(int nbr) {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
        Map<String, Object> t;
        // An unknown number, or a terminal that is not a drink dispenser, gives an empty map
        // rather than null.
        if (terminal != null && terminal.getTerminalType().isDrinkDispenser()) {
            t = mapDrinkDispenser(appctx, terminal);
        } else {
            t = new HashMap<String, Object>();
        }
        closeApplicationContext(appctx);
        return t;
    }

    @Override
    public List<Map<String, Object>> getDrinkDispensers() {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> ts = new ArrayList<Map<String, Object>>();
        Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            if (terminal.getTerminalType().isDrinkDispenser()) {
                ts.add(mapDrinkDispenser(appctx, terminal));
            }
        }
        closeApplicationContext(appctx);
        // Sorting happens after the context is closed, so it works only on the maps already built.
        Collections.sort(ts, new NameComparator());
        return ts;
    }

    @Override
    public List<Map<String, Object>> getDrinkDispensers(String query) {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The query string goes straight into LIKE, so any wildcards must already be in the
        // caller's text. With no wildcards only names equal to it, ignoring case, match. The hits
        // are ids within the current organization, and the loop below keeps only drink dispensers
        // among them.
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId").setParameter("query", query).setParameter("orgId", appctx.getOrganizationId()).list();
        Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            // The match is by membership in the id list rather than by a filter in SQL. So every
            // terminal is read and mapped only if its id was found.
            if (matches.contains(terminal.getId()) && terminal.getTerminalType().isDrinkDispenser())
                list.add(mapDrinkDispenser(appctx, terminal));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isDrinkDispenserNumberAvailable(int number) {
        if (!isLoggedIn())
            return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
        // A number of 0, or one already taken by any terminal and not only a dispenser, is
        // replaced by the next free number. Otherwise the requested number is returned unchanged.
        // When not logged in the result is 0.
        if (terminal != null || number == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isDrinkDispenserNameAvailable(String name, int myNbr) {
        if (!isLoggedIn())
            return false;
        ApplicationContext appctx = getApplicationContext();
        Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        // A name is available when no terminal has it, or when the terminal holding it has myNbr.
        // This lets an existing terminal keep its own name on save.
        return (terminal == null || terminal.getNumber() == myNbr);
    }

    @Override
    public Map<String, Object> makeNewDrinkDispenser() {
        Map<String, Object> response = new HashMap<String, Object>();
        // A number of -1 marks a record that has not been saved yet. The proposed number comes
        // from asking with 0, which always yields the next free number.
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    @Override
    public boolean deleteDrinkDispenser(int nbr) {
        if (!isLoggedIn())
            return false;
        ApplicationContext appctx = getApplicationContext();
        try {
            Terminal obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            // a dispenser still referenced by sessions, aliases or table data is not deleted
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess  WHERE (sess.terminal_id = :terminalId OR (sess.terminalalias_id = :terminalId)) AND (sess.organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            if (matches.isEmpty()) {
                matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            }
            if (matches.isEmpty()) {
                matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            }
            if (matches.isEmpty()) {
                matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            }
            // Any reference makes this return false with nothing deleted. The method returns true
            // both when a delete happened and when no dispenser had this number.
            if (!matches.isEmpty()) {
                return false;
            }
            // The transaction covers only the delete, not the reference checks. The finally block
            // closes the context on every path, including the early returns above.
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }



	private SecretKey key;
	
	/**
	 * Translates GUI parameters into Drink Dispenser related parameters
	 * and saves the drink dispenser.
	 * 
	 * @param drinkdispenser
	 */
	@Override
	public Map<String, Object> saveDrinkDispenser(Map<String, Object> drinkdispenser) {
		if (!isLoggedIn()) return null;
		Map<String, Object> response = null;
		// "oldnbr" is the terminal number before editing; when it is absent, -1 marks a new
		// terminal.
		int oldnbr = (drinkdispenser.get("oldnbr") != null ? Integer.valueOf((String)drinkdispenser.get("oldnbr")) : -1);
		
	    ApplicationContext appctx = getApplicationContext();
	    
	    // Read terminal or create a new one
	    Terminal terminal;
	    
	    if (oldnbr == -1) {
	    	terminal = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
	    } else {
	    	terminal = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
	    }
	    
	    // If no terminal with the old number exists, nothing is saved and null is returned.
	    if (terminal != null) {
	    	
	    	// Set number
	    	int nbr;
	    	// A non-numeric number is stored as 0 rather than rejecting the request.
	    	try {
	    		nbr = Integer.valueOf((String)drinkdispenser.get("number"));
	    	} catch (NumberFormatException exc) {
	    		nbr = 0;
	    	}
	    	terminal.setNumber(nbr);
	    	
	    	// Set name
	    	terminal.setName((String)drinkdispenser.get("name"));

	    	// Set description
	    	terminal.setDescription((String)drinkdispenser.get("description"));

	    	// Set image
	    	if (drinkdispenser.get("image") != null) {
		    	// "-1" explicitly clears the image. A missing key leaves the current image
		    	// unchanged.
		    	if ("-1".equals(drinkdispenser.get("image"))) {
		    		terminal.setImage(null);
		    	} else {
		    		terminal.setImage((String)drinkdispenser.get("image"));
		    	}
	    	}
	    	
	    	// Set active
	    	terminal.setActive("true".equals(drinkdispenser.get("active")));
	    	
	    	// Set Serialnumber
	    	String serialnumber = StringUtils.trimToNull((String)drinkdispenser.get("serialnumber"));
	    	terminal.setSerialNumber(serialnumber);
	    	
	    	// Set Terminal Type
	    	Integer terminalTypeNumber = 0;
			// Unparsable numbers fall back to 0, which is then passed to the lookup unchanged, as
			// with the ACF, profile, waiter and alias lookups below.
			try {
				terminalTypeNumber = Integer.valueOf((String)drinkdispenser.get("terminaltype"));
			} catch (NumberFormatException err) {}
			TerminalType tt = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalTypeNumber);
			terminal.setTerminalType(tt);

	    	// Set ACF
	    	Integer acfNumber = 0;
			try {
				acfNumber = Integer.valueOf((String)drinkdispenser.get("acf"));
			} catch (NumberFormatException err) {}
			AcfInstance acfInstance = ((DataAccessObject<AcfInstance>)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acfNumber);
			terminal.setAcf(acfInstance);

			// Set Profile
	    	Integer profileNumber = 0;
			try {
				profileNumber = Integer.valueOf((String)drinkdispenser.get("profile"));
			} catch (NumberFormatException err) {}
			OperationsProfile operationsProfile = ((DataAccessObject<OperationsProfile>)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profileNumber);
			terminal.setProfile(operationsProfile);
	    	
			// Set Terminal Login Mode
			TerminalLoginMode terminalLoginMode = TerminalLoginMode.AUTO;
	    	// Unknown or missing login modes fall back to AUTO; a null value also lands in this
	    	// catch, because Enum.valueOf throws NullPointerException, which is an
	    	// IllegalArgumentException subtype here only if so documented; otherwise only unknown
	    	// names are caught.
	    	try {
	    		terminalLoginMode = TerminalLoginMode.valueOf((String)drinkdispenser.get("terminalloginmode"));
	    	} catch (IllegalArgumentException exc) {
	    		terminalLoginMode = TerminalLoginMode.AUTO;
	    	}
	    	terminal.setTerminalLoginMode(terminalLoginMode);

	    	// Set Waiter Login Mode
	    	WaiterLoginMode waiterLoginMode = WaiterLoginMode.PIN;
	    	try {
	    		waiterLoginMode = WaiterLoginMode.valueOf((String)drinkdispenser.get("waiterloginmode"));
	    	} catch (IllegalArgumentException exc) {
	    		waiterLoginMode = WaiterLoginMode.PIN;
	    	}
	    	terminal.setWaiterLoginMode(waiterLoginMode);

			// Set Waiter
			Integer waiterNumber = 0;
			try {
				waiterNumber = Integer.valueOf((String)drinkdispenser.get("waiter"));
			} catch (NumberFormatException err) {}
			Waiter waiter = ((DataAccessObject<Waiter>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiterNumber);
			terminal.setWaiter(waiter);
	    			
			// Set Alias
			Integer aliasNumber = 0;
			try {
				aliasNumber = Integer.valueOf((String)drinkdispenser.get("alias"));
			} catch (NumberFormatException err) {}
			Terminal aliasTerminal = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, aliasNumber);
			// An alias lookup result with id 0 is treated as no alias.
			terminal.setAlias(aliasTerminal != null && aliasTerminal.getId() != 0 ? aliasTerminal : null);
			
			// Build Infrastructure Config
			StringBuilder config = new StringBuilder();
			config.append("<config>");
			// Field values are concatenated into the XML without escaping, and mapDrinkDispenser
			// reads them back by plain substring search.
			if ("IP".equalsIgnoreCase((String)drinkdispenser.get("connection.type"))) {
				config.append("<device type=\"IP\">");
				config.append("<type>IP</type>");
				config.append("<name>" + (String)drinkdispenser.get("connection.ipaddr") + "</name>");
				config.append("<port>" + (String)drinkdispenser.get("connection.ipport") + "</port>");
				config.append("</device>");
			} else {
				config.append("<device type=\"SERIAL\">");
				config.append("<type>SERIAL</type>");
				config.append("<name>" + (String)drinkdispenser.get("connection.serialport") + "</name>");
				config.append("<baud>" + (String)drinkdispenser.get("connection.serialbaud") + "</baud>");
				config.append("</device>");
			}
			// The ddspecials block is written only for the terminal type named "E-Protokoll-WMF",
			// compared case-insensitively, and mapDrinkDispenser reads it back only for that same
			// name. The terminal type is dereferenced here without a null check, so an unknown
			// type number fails at this point.
			if (tt.getName().equalsIgnoreCase("E-Protokoll-WMF")) {
				config.append("<ddspecials>");
				config.append("<bcc>" + drinkdispenser.get("DD_BCC") + "</bcc>");
				config.append("<withwaiter>" + drinkdispenser.get("DD_WITHWAITER") + "</withwaiter>");
				// When no waiter number is supplied, "3" is written; mapDrinkDispenser applies the
				// same default when reading, so both sides agree.
				config.append("<waiternumber>" + (drinkdispenser.get("DD_WAITERNUMBER") == null ? "3" : drinkdispenser.get("DD_WAITERNUMBER")) + "</waiternumber>");
				config.append("</ddspecials>");
			}
			config.append("</config>");
			terminal.setInfrastructureConfig(config.toString());
			
			// Save WaiterMap
			try {
				int waiterMapId = StringUtils.trimToNull((String)drinkdispenser.get("waitermap.id")) != null ? Integer.valueOf((String)drinkdispenser.get("waitermap.id")) : 0; 
				PersistentMap waiterMap;
				if (waiterMapId != 0) {
					waiterMap = PersistentMapManagerImpl.getInstance().getMap(appctx, waiterMapId);
					if (waiterMap == null) {
						waiterMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
					}
				} else {
					waiterMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
				}
				// The map is cleared and refilled from the submitted text, so keys missing from
				// the request are removed rather than kept. A missing or unknown id yields a fresh
				// map, and the parameter below then points to the new map's id.
				waiterMap.clear();
				unwrapPersistentMap((String)drinkdispenser.get("waitermap"), waiterMap);
				PersistentMapManagerImpl.getInstance().saveMap(appctx, waiterMap);
				Parameter parameter = terminal.makeParameter();
				parameter.setName(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name());
				parameter.setValue(String.valueOf(waiterMap.getId()));
				terminal.addParameter(parameter);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			// Save ArticleMap
			try {
				int articleMapId = StringUtils.trimToNull((String)drinkdispenser.get("articlemap.id")) != null ? Integer.valueOf((String)drinkdispenser.get("articlemap.id")) : 0; 
				PersistentMap articleMap;
				if (articleMapId != 0) {
					articleMap = PersistentMapManagerImpl.getInstance().getMap(appctx, articleMapId);
					if (articleMap == null) {
						articleMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
					}
				} else {
					articleMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
				}
				articleMap.clear();
				unwrapPersistentMap((String)drinkdispenser.get("articlemap"), articleMap);
				PersistentMapManagerImpl.getInstance().saveMap(appctx, articleMap);
				Parameter parameter = terminal.makeParameter();
				parameter.setName(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name());
				parameter.setValue(String.valueOf(articleMap.getId()));
				terminal.addParameter(parameter);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			
			// Transfer the drink dispenser specific parameters from the map into the terminal
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_PRINT_DEBIT_SLIP.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name());
			// This assumes the station number parameter exists on the terminal, either from
			// earlier saves or from the transfer just above. A blank value is normalised to "0".
			if (StringUtils.trimToNull(terminal.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name()).getValue()) == null) {
				terminal.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name()).setValue("0");
			}

			// The transaction covers the terminal save, the response mapping and the init command.
			// The persistent maps were saved earlier, outside this transaction.
			appctx.getPersistencySession().beginTransaction();
			// Save
			((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, terminal);
			
			response = mapDrinkDispenser(appctx, terminal);
			
			// An init is sent only when the dispenser currently has a session, so offline
			// dispensers are saved without being contacted.
			AmadeusSession sess = AmadeusSessionManagerImpl.getInstance().getSession(appctx, terminal);
			if (sess != null) {
				// Send init to the connected drink dispenser
				((TerminalCommandHandler)TerminalCommandHandler.getInstance()).sendDDInit(appctx, terminal);
			}
			appctx.getPersistencySession().commitTransaction();
	    }

	    closeApplicationContext(appctx);
		
		return response;
	}
	
	/**
	 * A parameter is added only if the request carries the key, so omitted keys keep whatever
	 * value the terminal already has.
	 */
	private void transferParameterToDrinkDispenser(Map<String, Object> map, Terminal obj, String key) {
		// Create a new Parameter
		if (map.get(key) != null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String)map.get(key));
			obj.addParameter(p);
		}
	}

	private Map<String, Object> mapDrinkDispenser(ApplicationContext appctx, Terminal drinkdispenser) {
		Map<String, Object> t = new HashMap<String, Object>();
    	if (drinkdispenser != null) {
    		t.put("id", String.valueOf(drinkdispenser.getId()));
    		t.put("number", String.valueOf(drinkdispenser.getNumber()));
    		t.put("name", drinkdispenser.getName());
    		t.put("type", drinkdispenser.getTerminalType().getName());
    		t.put("active", (drinkdispenser.isActive() ? "true" : "false"));
    		t.put("serialnumber", drinkdispenser.getSerialNumber());
    		t.put("terminaltype.number", String.valueOf(drinkdispenser.getTerminalType().getNumber()));
    		t.put("terminaltype.name", drinkdispenser.getTerminalType().getName());
    		if (drinkdispenser.getTerminalType().getTerminalTypeCategory() != null) {
    			t.put("terminaltype.category", drinkdispenser.getTerminalType().getTerminalTypeCategory().name());
    		}
    		AcfInstance acf = drinkdispenser.getAcf(appctx);
    		// The ACF returned here is dereferenced without a null check.
    		t.put("acf.number", String.valueOf(acf.getNumber()));
    		t.put("acf.name", acf.getName());
    		if (drinkdispenser.getProfile() != null) {
	    		t.put("profile.number", String.valueOf(drinkdispenser.getProfile().getNumber()));
	    		t.put("profile.name", drinkdispenser.getProfile().getName());
    		}
    		
    		t.put("terminalloginmode", drinkdispenser.getTerminalLoginMode().name());
    		t.put("waiterloginmode", drinkdispenser.getWaiterLoginMode().name());
    		
    		if (drinkdispenser.getWaiter() != null) {
	    		t.put("waiter.number", String.valueOf(drinkdispenser.getWaiter().getNumber()));
	    		t.put("waiter.name", drinkdispenser.getWaiter().getName());
    		}
    		
    		if (drinkdispenser.getAlias() != null) {
	    		t.put("alias.number", String.valueOf(drinkdispenser.getAlias().getNumber()));
	    		t.put("alias.name", drinkdispenser.getAlias().getName());
    		}
    		
            String config = drinkdispenser.getInfrastructureConfig();
            // The device type is taken first from the type attribute of the device element and, if
            // absent, from the type element, so configs that carry only one of the two still map
            // to a connection type.
            String type = StringUtils.substringBetween(config, "<device", ">");
            type = StringUtils.substringBetween(type, "type=\"", "\"");
            if (type == null) {
	            type = StringUtils.substringBetween(config, "<type>", "</type>");
            }
            if (type != null) {
            	t.put("connection.type", type.toLowerCase());
            }
            // Anything other than "ip", including a config with no type at all, is read as serial,
            // matching the save side, which writes a serial device for every connection type but
            // IP.
            if ("ip".equals(t.get("connection.type"))) {
            	String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
            	String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
            	t.put("connection.ipaddr", ipaddr);
            	t.put("connection.ipport", ipport);
            } else {
            	String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
            	String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
            	// The dtr element is read for the connection mode, though the save side never
            	// writes it.
            	String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
            	t.put("connection.serialport", serialport);
            	t.put("connection.serialbaud", serialbaud);
            	t.put("connection.mode", mode);
            }
            if ("E-Protokoll-WMF".equalsIgnoreCase(drinkdispenser.getTerminalType().getName())) {
            	String bcc = StringUtils.substringBetween(config, "<bcc>", "</bcc>");
            	String withwaiter = StringUtils.substringBetween(config, "<withwaiter>", "</withwaiter>");
            	String waiternumber = StringUtils.substringBetween(config, "<waiternumber>", "</waiternumber>");
            	if (StringUtils.trimToNull(bcc) != null) {
            		t.put("DD_BCC", bcc);
            	}
            	if (StringUtils.trimToNull(withwaiter) != null) {
            		t.put("DD_WITHWAITER", withwaiter);
            	}
            	t.put("DD_WAITERNUMBER", StringUtils.trimToNull(waiternumber) == null ? "3" : waiternumber);
            }
            
            // Transfer the drink dispenser specific parameters into the map
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_PRINT_DEBIT_SLIP.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name(), false);

			// Read Article Map
			try {
				// A missing map parameter is read as id 0 and passed to getMap; the map is added
				// to the response only if found.
				int artMapId = Integer.valueOf(drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name()) != null ? drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name()).getValue() : "0");
				PersistentMap artMap = PersistentMapManagerImpl.getInstance().getMap(appctx, artMapId);
				if (artMap != null) {
					String serializedMap = wrapPersistentMap(artMap);
					t.put("articlemap", serializedMap);
					t.put("articlemap.id", artMap.getId());
				}
			} catch (NumberFormatException exc) {
				exc.printStackTrace();
			}

			// Read WaiterMap
			try {
				int waiterMapId = Integer.valueOf(drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name()) != null ? drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name()).getValue() : "0");
				PersistentMap waiterMap = PersistentMapManagerImpl.getInstance().getMap(appctx, waiterMapId);
				if (waiterMap != null) {
					String serializedMap = wrapPersistentMap(waiterMap);
					t.put("waitermap", serializedMap);
					t.put("waitermap.id", waiterMap.getId());
				}
			} catch (NumberFormatException exc) {
				exc.printStackTrace();
			}

    	}
		return t;
	}

	/**
	 * The map is serialised as one "key=value" line per entry. Carriage returns are dropped and
	 * newlines become a literal backslash-n, so each entry stays on one line. Null values become
	 * empty strings, e.g. {a=null, b="x\ny"} gives "a=\nb=x\\ny\n".
	 */
	private String wrapPersistentMap(PersistentMap map) {
		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = map.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			String value = (String)map.get(key);
			if (value == null) {
				value = "";
			} else {
				value = value.replace("\r", "").replace("\n", "\\n");
			}
			sb.append(key + "=" + value + "\n");
		}
		return sb.toString();
	}

	/**
	 * Reverses wrapPersistentMap: each line is split at the first "=", and backslash-n becomes a
	 * newline again. A line without "=" gives that line as the key with an empty value. Null or
	 * blank input leaves the map unchanged.
	 */
	private void unwrapPersistentMap(String mapData, PersistentMap map) {
		if (StringUtils.trimToNull(mapData) != null) {
			String[] lines = mapData.replace("\r", "").split("\n");
			for(String line: lines) {
				String key = StringUtils.substringBefore(line, "=");
				String value = StringUtils.substringAfter(line, "=").replace("\\n", "\n");
				map.put(key, value);
			}
		}
	}

	/**
	 * Boolean parameters are normalised to "Y" or "N", where anything except "Y" (ignoring case)
	 * reads as "N". A parameter that is absent on the terminal leaves the key out of the map
	 * entirely.
	 */
	private void transferParameterFromDrinkDispenser(Terminal terminal, Map<String, Object> map, String key, boolean isBoolean) {
		if (key != null && terminal.getParameter(key) != null) {
			if (isBoolean) {
				map.put(key, ("Y".equalsIgnoreCase(terminal.getParameter(key).getValue()) ? "Y" : "N"));
			} else {
				map.put(key, terminal.getParameter(key).getValue());
			}
		}
	}
	
	@Override
	public Map<String, Object> getMonitor(int nbr) {
		if (!isLoggedIn()) return null;
	    ApplicationContext appctx = getApplicationContext();
	    Terminal terminal = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
	    Map<String, Object> t;
	    // Non-monitor terminals yield an empty map. A number with no terminal fails here, because
	    // the result is used without a null check.
	    if (terminal.getTerminalType().isMonitor()) {
	    	t = mapMonitor(appctx, terminal);
	    } else {
	    	t = new HashMap<String, Object>();
	    }
	    closeApplicationContext(appctx);
		return t;
	}
	
    @Override
	public List<Map<String, Object>> getMonitors() {
		if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
	    List<Map<String, Object>> monitors = new ArrayList<Map<String, Object>>(); 
        Terminal[] terminals = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for(Terminal terminal: terminals) {
        	if (terminal.getTerminalType().isMonitor()) {
		        monitors.add(mapMonitor(appctx, terminal));
        	}
        }
		closeApplicationContext(appctx);
		// Sorting happens after the context is closed, on the already built maps.
		Collections.sort(monitors, new NameComparator());
		return monitors;
    }

    @Override
	public List<Map<String, Object>> getMonitors(String query) {
		if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
	    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
	    // The query string is used as the LIKE pattern as given, so callers supply any wildcards.
	    // Matching is case-insensitive and limited to the current organization.
	    List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId").setParameter("query", query).setParameter("orgId", appctx.getOrganizationId()).list();
        Terminal[] terminals = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for(Terminal terminal: terminals) {
        	// The matching ids are then filtered against all terminals, keeping monitors only.
        	if (matches.contains(terminal.getId()) && terminal.getTerminalType().isMonitor()) {
		        list.add(mapMonitor(appctx, terminal));
        	}
        }
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
    }



  /**
 * This class represents a web session.
 *
 */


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


	@Override
	public boolean isAcfNameAvailable(String name, int myNbr)
	{
		if(!isLoggedIn())
			return false;
		ApplicationContext appctx = getApplicationContext();
		AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return acf == null || acf.getNumber() == myNbr;
	}
	
	@Override
	public Map<String, Object> makeNewAcf()
	{
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isAcfNumberAvailable(0)));
		response.put("active", "true");
		Map<String, Object> globalacf = new HashMap<String, Object>();
		globalacf.put("isonline", "false");
		response.put("globalacf", globalacf);
		return response;
	}

	@Override
	public Map<String, Object> saveAcf(Map<String, Object> acf)
	{
		Map<String, Object> response = null;
		int oldnbr = acf.get("oldnbr") != null ? Integer.valueOf((String)acf.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		AcfInstance obj;
		if(oldnbr == -1)
		{
			obj = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).newInstance(appctx);
			GlobalAcf globalAcf = ((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).insertAcf(appctx.getOrganization(), (String)acf.get("name"), 4);
			((AcfInstanceImpl)obj).setGlobalAcf(globalAcf);
			globalAcf.setOnline(0);
			globalAcf.setIpAddress(null);
			((GlobalAcfImpl)globalAcf).setMaxNbrOfConnections(4);
		}
		else
			obj = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, oldnbr);
		if(obj != null)
		{
			int nbr;
			try
			{
				nbr = Integer.valueOf((String)acf.get("number"));
			}
			catch(NumberFormatException exc)
			{
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)acf.get("name"));
			obj.setDescription((String)acf.get("description"));
			if(acf.get("image") != null)
			{
				if("-1".equals(acf.get("image")))
					obj.setImage(null);
				else
					obj.setImage((String)acf.get("image"));
			}
			obj.setActive("true".equals(acf.get("active")));
			AmadeusEasyLogger.getInstance().info("ACF", "ACF "+obj.getName()+" ("+obj.getNumber()+") save: active = "+(obj.isActive() ? "true" : "false"));

			GlobalAcfImpl globalAcf = (GlobalAcfImpl)obj.getGlobalAcf();
			if(globalAcf != null)
			{
				globalAcf.setDescription((String)acf.get("acfdescription"));
				((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).updateAcf(globalAcf);
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).save(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
			String tan = null;
			if("true".equalsIgnoreCase((String)acf.get("acfreset")))
			{
				tan = ((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).resetAcf(appctx.getOrganization(), globalAcf.getName());
				globalAcf.setTan(tan);
				AmadeusEasyLogger.getInstance().info("ACF", "ACF "+obj.getName()+" ("+obj.getNumber()+") save: tan reset");
			}

			response = mapAcfInstance(obj);
			response.put("newtan", tan == null && oldnbr != -1 ? "false" : "true");
		}
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteAcf(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
			if(acf == null)
				return true;
			// an ACF still referenced by terminals or printers is not deleted
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(acfinstances.id) FROM (Terminals terminals INNER JOIN AcfInstances acfinstances ON (terminals.acf_id = acfinstances.id) AND (terminals.organization_id = acfinstances.organization_id)) INNER JOIN PrinterDevices printerdevices ON (printerdevices.acf_id = acfinstances.id) AND (printerdevices.organization_id = acfinstances.organization_id) WHERE ((terminals.acf_id = :id) OR (printerdevices.acf_id = :id)) AND (acfinstances.organization_id = :orgId)")
				.setParameter("id", acf.getId())
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

			if(!matches.isEmpty())
				return false;
			String name = acf.getGlobalAcf().getName();
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).delete(appctx, acf);
			appctx.getPersistencySession().commitTransaction();
			((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).removeAcf(appctx.getOrganization(), name);
		}
		finally
		{
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public void stopAcf(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
		if(acf == null || acf.getGlobalAcf() == null)
		{
			closeApplicationContext(appctx);
			return;
		}
		((GlobalAcfConnectionManager)ApplicationController.getInstance().getBusinessService(appctx, "GlobalAcfConnectionManager")).closeConnections(acf.getGlobalAcf());
		closeApplicationContext(appctx);
	}	
	
	
	@Override
	public Map<String, Object> getPrinter(int nbr)
	{
		if(!isLoggedIn())
			return null;
		ApplicationContext appctx = getApplicationContext();
		PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, nbr);
		PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, null);
		Map<String, Object> map = mapPrinter(printer, printerinfo);
		closeApplicationContext(appctx);
		return map;
	}

	
	@Override
	public List<Map<String, Object>> getPrinters()
	{
		if(!isLoggedIn())
			return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
		for(PrinterDevice printer : printers)
		{
			PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, null);
			list.add(mapPrinter(printer, printerinfo));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public Date getBusinessDate() {
		ApplicationContext appctx = getApplicationContext();
		Date d = appctx.getOrganization().getBusinessDate();
		closeApplicationContext(appctx);
		return d;
	}
	
	
	@Override
	public List<Map<String, Object>> getPrintersWithStati(String businessdate)
	{
		if(!isLoggedIn())
			return null;
		SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
		ApplicationContext appctx = getApplicationContext();
		try
		{
			Date date = null;
			if(StringUtils.trimToNull(businessdate) != null)
			{
				try
				{
					date = uiformat.parse(businessdate);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
			for(PrinterDevice printer : printers)
			{
				PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, date);
				PrinterInfoStateObject[] pstati = PrinterRuntimeInfoImpl.getInstance().getPrinterInfo(appctx, printer, date);
				SlipStateObject[] slipstate = SlipStateManagerImpl.getInstance().getAllSlipStatesFromDate(appctx, printer, date, 10);
				
				list.add(mapPrinterwithInfo(printer, printerinfo, pstati, slipstate,date==null ? uiformat.format(appctx.getOrganization().getBusinessDate()): businessdate));
			}
			Collections.sort((List<Map<String,Object>>)list, new NameComparator());
			return list;
		}
		finally
		{
			closeApplicationContext(appctx);
		}
	}

	private Map<String, Object> mapPrinterwithInfo(PrinterDevice printer, PrinterInfoStateObject pinfolast, PrinterInfoStateObject[] allstates, SlipStateObject[] slipstates, String date)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(printer != null)
		{
			map.put("number", String.valueOf(printer.getNumber()));
			map.put("name", printer.getName());
			map.put("active", printer.isActive() ? "true" : "false");
			map.put("description", printer.getDescription());
			boolean isonline = false;
			if(pinfolast != null)
				isonline = pinfolast.isOnline();
			map.put("isonline", isonline ? "true" : "false");
			if(printer.getImage() != null)
				map.put("image", printer.getImage());
			map.put("printertype.number", String.valueOf(printer.getPrinterType().getNumber()));
			map.put("printertype.name", printer.getPrinterType().getName());
			map.put("acf.number", String.valueOf(printer.getAcf().getNumber()));
			map.put("acf.name", printer.getAcf().getName());
			map.put("acf.isonline", printer.getAcf().getGlobalAcf().isOnline() ? "true" : "false");
			String config = printer.getInfrastructureConfig();
			String type = StringUtils.substringBetween(config, "<device", ">");
			type = StringUtils.substringBetween(type, "type=\"", "\"");
			if(type == null)
				type = StringUtils.substringBetween(config, "<type>", "</type>");
			if(type != null)
				map.put("connection.type", type.toLowerCase());
			if("ip".equals(map.get("connection.type")))
			{
				String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
				String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
				map.put("connection.ipaddr", ipaddr);
				map.put("connection.ipport", ipport);
			}
			else
			{
				String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
				String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
				String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
				map.put("connection.serialport", serialport);
				map.put("connection.serialbaud", serialbaud);
				map.put("connection.mode", mode);
			}
			String status = StringUtils.substringBetween(config, "<checkstatus>", "</checkstatus>");
			map.put("connection.checkstatus", status == null ? "false" : status);
			
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			List<Map<String, Object>> mapslipstati = new ArrayList<Map<String,Object>>();
			
			if(slipstates == null || slipstates.length == 0)
				map.put("hasslips", "false");
			else
				map.put("hasslips", "true");
			
			
			map.put("version", printer.getDriverVersion() == null ? "veraltet" : printer.getDriverVersion());

			for (SlipStateObject pslip : slipstates)
			{
				Map<String, Object> pmapslip = new HashMap<String, Object>();
				pmapslip.put("slipid", pslip.getId());
				pmapslip.put("zcount", pslip.getZcount());
				pmapslip.put("status", pslip.getState());
				pmapslip.put("systemnumber", pslip.getSytemnumber());
				pmapslip.put("docnumber", pslip.getDocnumber());
				pmapslip.put("isprinted", pslip.getPrintDateTime() == null ? "false" : "true");
				
				pmapslip.put("sendtime", pslip.getSendDateTime() == null ? "" : sdf.format(pslip.getSendDateTime()));
				pmapslip.put("printtime", pslip.getPrintDateTime() == null ? "" : sdf.format(pslip.getPrintDateTime()));
				pmapslip.put("createtime", sdf.format(pslip.getCreatedatetime()));
				pmapslip.put("lastchange", sdf.format(pslip.getLastChange()));
				
				pmapslip.put("docname", pslip.getDocument().getName());
				
				pmapslip.put("isarchive", pslip.isFromActualZcount() ? "false" : "true");
				
				if(pslip.getTableHeader() == null)
					if(pslip.getTableHeaderArcive() == null)
						pmapslip.put("table", "Bericht");
					else
						pmapslip.put("table", pslip.getTableHeaderArcive().getTableNumber());
				else
					pmapslip.put("table", pslip.getTableHeader().getTableNumber());
				
				mapslipstati.add(pmapslip);
				
			}
			
			map.put("printer.slipstati", mapslipstati);
			

			List<Map<String, Object>> mapstati = new ArrayList<Map<String,Object>>();

			for (PrinterInfoStateObject pstat : allstates) {
				Map<String, Object> pstatus = new HashMap<String, Object>();
				pstatus.put("status", pstat.getState() == null ? "" : pstat.getState().toString());
				pstatus.put("isonline", pstat.isOnline() ? "true" : "false");
				pstatus.put("start", sdf.format(pstat.getStartDateTime()));
				pstatus.put("end", pstat.getEndDateTime() == null ? "" : sdf.format(pstat.getEndDateTime()));
				
				//Zeitspanne zwischen Start und Ende Berechnen
		        if(pstat.getEndDateTime() != null) {  	
		       	 long diff = (pstat.getEndDateTime()).getTime() - (pstat.getStartDateTime()).getTime();
		        	
		       	 long diffInDays = (diff / 1000l) / 86400;
		       	 long diffInHours = ((diff / 1000l) - (86400 * diffInDays)) / 3600;
		        	long diffInMins = ((diff / 1000l) - (86400 * diffInDays) - (3600 * diffInHours)) / 60;
		        	long diffInSecs = (diff / 1000l) - (86400 * diffInDays) - (3600 * diffInHours) - (60 * diffInMins);
		       	 String stimespan = String.format("%d d %02d:%02d:%02d", diffInDays > 0 ? diffInDays : 0, diffInHours > 0 ? diffInHours : 0, diffInMins > 0 ? diffInMins : 0, diffInSecs > 0 ? diffInSecs : 0);	
		       	 
		       	 pstatus.put("timespan", stimespan);
		        }
		        else {
		        	pstatus.put("timespan", "");
		        }
		        mapstati.add(pstatus);
			}
			
			map.put("printer.stati", mapstati);
			map.put("datum",date);
		}
		return map;
	}

	@Override
	public List<Map<String, Object>> getPrinters(String q)
	{
		if(!isLoggedIn())
			return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT printers.id FROM PrinterDevices printers WHERE (LOWER(printers.name) LIKE LOWER(:query)) AND printers.organization_id=:orgId")
			.setParameter("query", q)
			.setParameter("orgId", appctx.getOrganizationId())
			.list();
		PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
		for(PrinterDevice printer : printers)
		{
			if(matches.contains(printer.getId()))
				list.add(mapPrinter(printer, null));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	
	@Override
	public int isPrinterNumberAvailable(int printerNumber)
	{
		if(!isLoggedIn())
			return 0;
		int proposedNumber = printerNumber;
		ApplicationContext appctx = getApplicationContext();
		PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, printerNumber);
		if(printer != null || printerNumber == 0)
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).getNextAvailableNumber(appctx);
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	
	@Override
	public boolean isPrinterNameAvailable(String printerName, int nbr) {
		if(!isLoggedIn())
			return false;
		ApplicationContext appctx = getApplicationContext();
		PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByName(appctx, printerName);
		closeApplicationContext(appctx);
		return printer == null || printer.getNumber() == nbr;
	}




	private Map<String, Object> mapPrinter(PrinterDevice printer, PrinterInfoStateObject pinfolast)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(printer != null)
		{
			map.put("number", String.valueOf(printer.getNumber()));
			map.put("name", printer.getName());
			map.put("active", printer.isActive() ? "true" : "false");
			map.put("description", printer.getDescription());
			map.put("printergroup", printer.getPrintergroup());
			boolean isonline = false;
			if(pinfolast != null)
				isonline = pinfolast.isOnline();
			map.put("isonline", isonline ? "true" : "false");
			if(printer.getImage() != null)
				map.put("image", printer.getImage());
			map.put("printertype.number", String.valueOf(printer.getPrinterType().getNumber()));
			map.put("printertype.name", printer.getPrinterType().getName());
			map.put("acf.number", String.valueOf(printer.getAcf().getNumber()));
			map.put("acf.name", printer.getAcf().getName());
			map.put("acf.isonline", printer.getAcf().getGlobalAcf().isOnline() ? "true" : "false");
			String config = printer.getInfrastructureConfig();
			String type = StringUtils.substringBetween(config, "<device", ">");
			type = StringUtils.substringBetween(type, "type=\"", "\"");
			if(type == null)
				type = StringUtils.substringBetween(config, "<type>", "</type>");
			if(type != null)
				map.put("connection.type", type.toLowerCase());
			if("ip".equals(map.get("connection.type")))
			{
				String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
				String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
				map.put("connection.ipaddr", ipaddr);
				map.put("connection.ipport", ipport);
			}
			else
			{
				String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
				String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
				String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
				map.put("connection.serialport", serialport);
				map.put("connection.serialbaud", serialbaud);
				map.put("connection.mode", mode);
			}
			String status = StringUtils.substringBetween(config, "<checkstatus>", "</checkstatus>");
			map.put("connection.checkstatus", status == null ? "false" : status);
		}
		return map;
	}




	@Override
	public Map<String, Object> makeNewPrinter(){
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isMecCodeNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> savePrinter(Map<String, Object> printer){
		Map<String, Object> response = null;

		int oldnbr = (printer.get("oldnbr") != null ? Integer.valueOf((String) printer.get("oldnbr")) : -1);

		ApplicationContext appctx = getApplicationContext();
		PrinterDevice prt;
		if(oldnbr==-1){
			prt = (PrinterDevice) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).newInstance(appctx);
		}else{
			prt = (PrinterDevice) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, oldnbr);
		}
		if(prt != null){
			int nbr;
			try{
				nbr = Integer.valueOf((String) printer.get("number"));
			}catch(NumberFormatException exc){
				nbr = 0;
			}
			prt.setNumber(nbr);
			prt.setName((String) printer.get("name"));
			prt.setDescription((String) printer.get("description"));
			if(printer.get("image") != null){
				if("-1".equals(printer.get("image"))){
					prt.setImage(null);
				}else{
					prt.setImage((String) printer.get("image"));
				}
			}

			boolean active = "true".equals(printer.get("active"));
			prt.setActive(active);
			if(!active){
				PrinterRuntimeInfoImpl.getInstance().setPrinterRuntimeInfoOnline(appctx, prt, false,
						PrinterState.INACTIVE);
			}

			int group;
			try{
				group = Integer.valueOf((String) printer.get("printergroup"));
			}catch(NumberFormatException exc){
				group = prt.getPrintergroup();
			}
			if(prt.getPrintergroup() != group){
				PrinterRuntimeInfoImpl.getInstance().changePrinterGroup(appctx, prt, group);
			}
			prt.setPrintergroup(group);

			Integer acf = 0;
			try{
				acf = Integer.valueOf((String) printer.get("acf"));
			}catch(NumberFormatException e){
			}
			AcfInstance a = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
			prt.setAcf(a);

			Integer printerType = 0;
			try{
				printerType = Integer.valueOf((String) printer.get("printertype"));
			}catch(NumberFormatException e){
			}
			PrinterType pt = ((PrinterTypeManager) ApplicationController.getInstance().getBusinessService(appctx,
					"PrinterTypeManager")).readByNumber(appctx, printerType);
			prt.setPrinterType(pt);

			StringBuilder config = new StringBuilder();
			config.append("<config>");
			String status = (String) printer.get("connection.checkstatus");
			if(status == null){
				status = "false";
			}else if("on".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status)){
				status = "true";
			}
			if("IP".equalsIgnoreCase((String) printer.get("connection.type"))){
				config.append("<device type=\"IP\">");
				config.append("<type>IP</type>");
				config.append("<name>" + (String) printer.get("connection.ipaddr") + "</name>");
				config.append("<port>" + (String) printer.get("connection.ipport") + "</port>");
				config.append("<checkstatus>" + status + "</checkstatus>");
				config.append("</device>");
			}else{
				config.append("<device type=\"SERIAL\">");
				config.append("<type>SERIAL</type>");
				config.append("<name>" + (String) printer.get("connection.serialport") + "</name>");
				config.append("<baud>" + (String) printer.get("connection.serialbaud") + "</baud>");
				config.append("<dtr>" + (String) printer.get("connection.mode") + "</dtr>");
				config.append("<checkstatus>" + status + "</checkstatus>");
				config.append("</device>");
			}
			config.append("</config>");
			System.out.println("savePrinter " + prt.getName() + " " + status);
			prt.setInfrastructureConfig(config.toString());

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).save(appctx, prt);
			response = mapPrinter(prt, null);
			appctx.getPersistencySession().commitTransaction();

		}
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deletePrinter(int nbr){
		ApplicationContext appctx = getApplicationContext();
		try{
			PrinterDevice printer = (PrinterDevice) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, nbr);
			if(printer == null){
				return true;
			}

			List<Integer> matches = new ArrayList<Integer>();
			matches = appctx
					.getPersistencySession()
					.createNativeQuery(
							"SELECT documents.id FROM Documents documents " + "WHERE (documents.printer_id = :prtId) "
									+ "AND (documents.organization_id = :orgId)").setParameter("prtId",
							printer.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if(!matches.isEmpty()){
				return false;
			}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).delete(appctx, printer);
			appctx.getPersistencySession().commitTransaction();

		}finally{
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getMecCode(int nbr){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapMecCode(meccode);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getMecCodes(int parent){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		MecCode[] meccodes = (MecCode[]) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "MecCodeDao")).readAll(appctx, null);
		for(MecCode meccode: meccodes){
			if(parent == -1 || meccode.getGroup().getNumber() == parent){
				list.add(mapMecCode(meccode));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public DomainObjectOverview getMecCodeOverview(){
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"MecCodeDao")).getOverview(appctx);
		closeApplicationContext(appctx);
		return o;
	}

	@Override
	public DomainObjectOverview getMecCodeOverview(String query){
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = new DomainObjectOverviewImpl();
		List<Integer> matches = appctx
				.getPersistencySession()
				.createNativeQuery(
						"SELECT meccodes.id FROM MecCodes meccodes JOIN MecCodeGroups meccodegroups ON (meccodes.meccodegroup_id = meccodegroups.id) AND (meccodes.organization_id = meccodegroups.organization_id) "
								+ "WHERE meccodes.organization_id = :orgId "
								+ "AND (meccodes.name LIKE :query OR meccodegroups.name LIKE :groupQuery)")
				.setParameter("orgId", appctx.getOrganizationId()).setParameter("query", query)
				.setParameter("groupQuery", query).list();
		MecCode[] meccodes = (MecCode[]) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "MecCodeDao")).readAll(appctx, null);
		for(MecCode meccode: meccodes){
			if(matches.contains(meccode.getId())){
				o.add(new DomainObjectOverview.Entry(meccode.getId(), meccode.getNumber(), meccode.getName()));
			}
		}
		closeApplicationContext(appctx);
		return o;
	}

	@Override
	public List<Map<String, Object>> getMecCodes(String q, int parent){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		List<Integer> matches = appctx
				.getPersistencySession()
				.createNativeQuery(
						"SELECT meccodes.id FROM MecCodes meccodes "
								+ "WHERE (LOWER(meccodes.name) LIKE LOWER(:query)) "
								+ "AND meccodes.organization_id=:orgId").setParameter("query", q).setParameter(
						"orgId", appctx.getOrganizationId()).list();

		MecCode[] meccodes = (MecCode[]) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "MecCodeDao")).readAll(appctx, null);
		for(MecCode meccode: meccodes){
			if(matches.contains(meccode.getId())){
				if(parent == -1 || (meccode.getGroup().getNumber() == parent)){
					list.add(mapMecCode(meccode));
				}
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isMecCodeNumberAvailable(int meccodeNumber){
		if(!isLoggedIn()){
			return 0;
		}
		int proposedNumber = meccodeNumber;
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"MecCodeDao")).readByNumber(appctx, meccodeNumber);
		if(meccode != null || meccodeNumber == 0){
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "MecCodeDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isMecCodeNameAvailable(String meccodeName, int nbr){
		if(!isLoggedIn()){
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"MecCodeDao")).readByName(appctx, meccodeName);
		closeApplicationContext(appctx);
		return (meccode == null || meccode.getNumber() == nbr);
	}

	private Map<String, Object> mapMecCode(MecCode meccode){
		Map<String, Object> map = new HashMap<String, Object>();
		if(meccode != null){
			map.put("number", String.valueOf(meccode.getNumber()));
			map.put("name", meccode.getName());
			map.put("active", (meccode.isActive() ? "true" : "false"));
			map.put("description", meccode.getDescription());
			if(meccode.getImage() != null){
				map.put("image", meccode.getImage());
			}
			map.put("visible", meccode.isVisible() ? "true" : "false");
			if(meccode.getGroup() != null){
				map.put("meccodegroup.number", String.valueOf(meccode.getGroup().getNumber()));
				map.put("meccodegroup.name", meccode.getGroup().getName());
			}
			map.put("colour", meccode.getColour().toString());
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewMecCode(){
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isMecCodeNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveMecCode(Map<String, Object> meccode){
		Map<String, Object> response = null;

		int oldnbr = (meccode.get("oldnbr") != null ? Integer.valueOf((String) meccode.get("oldnbr")) : -1);

		ApplicationContext appctx = getApplicationContext();
		try{
			MecCode mec;
			if(oldnbr == -1){
				mec = (MecCode) ((DataAccessObject) ApplicationController.getInstance()
						.getBusinessService(appctx, "MecCodeDao")).newInstance(appctx);
			}
			else{
				mec = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
						"MecCodeDao")).readByNumber(appctx, oldnbr);
			}
			if(mec != null){
				int nbr;
				try{
					nbr = Integer.valueOf((String) meccode.get("number"));
				}catch(NumberFormatException exc){
					nbr = 0;
				}
				mec.setNumber(nbr);
				mec.setName((String) meccode.get("name"));
				mec.setDescription((String) meccode.get("description"));
				if(meccode.get("image") != null){
					if("-1".equals(meccode.get("image"))){
						mec.setImage(null);
					}else{
						mec.setImage((String) meccode.get("image"));
					}
				}
				mec.setActive("true".equals(meccode.get("active")));
				mec.setVisible("true".equals(meccode.get("visible")));
				mec.setColour(meccode.get("colour") == null ? Colour.NOTSET : Colour.valueOf("" + meccode.get("colour")));
				try{
					MecCodeGroup group = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
							.getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx,
							Integer.valueOf((String) meccode.get("meccodegroup")));
					mec.setGroup(group);
				}catch(NumberFormatException exc){
					return response;
				}catch(NullPointerException exc){
					return response;
				}
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance()
						.getBusinessService(appctx, "MecCodeDao")).save(appctx, mec);
				response = mapMecCode(mec);
				appctx.getPersistencySession().commitTransaction();
			}
		}finally{
			closeApplicationContext(appctx);
		}
		return response;
	}

	@Override
	public boolean deleteMecCode(int nbr){
		ApplicationContext appctx = getApplicationContext();
		try{
			MecCode meccode = (MecCode) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, nbr);
			if(meccode == null){
				return true;
			}

			List<Integer> matches = appctx
					.getPersistencySession()
					.createNativeQuery(
							"SELECT meccodes.id FROM SalesArticles salesarticles INNER JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id) "
									+ "WHERE (salesarticles.meccode_id = :mecId) "
									+ "AND (meccodes.organization_id = :orgId)").setParameter("mecId",
							meccode.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if(matches.isEmpty()){
				matches = appctx
						.getPersistencySession()
						.createNativeQuery(
								"SELECT meccodes.id FROM MecCodes_SalesArticles meccodes_salesarticles INNER JOIN MecCodes meccodes ON (meccodes_salesarticles.organization1_id = meccodes.organization_id) AND (meccodes_salesarticles.meccodes_id = meccodes.id) "
										+ "WHERE (meccodes_salesarticles.meccodes_id = :mecId) "
										+ "AND (meccodes.organization_id = :orgId)").setParameter("mecId",
								meccode.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			}
			if(! ( (!matches.isEmpty()))){

				if(meccode.getId() != 0){
					appctx.getPersistencySession().beginTransaction();
					((DataAccessObject) ApplicationController.getInstance()
							.getBusinessService(appctx, "MecCodeDao")).delete(appctx, meccode);
					appctx.getPersistencySession().commitTransaction();
				}
			}else{
				return false;
			}
		}finally{
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getGrossCategory(int nbr){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grossCategory = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapGrossCategory(grossCategory);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getGrossCategories(){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		GrossCategory[] grossCategories = (GrossCategory[]) ((DataAccessObject) ApplicationController
				.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readAll(appctx, null);
		for(GrossCategory grossCategory: grossCategories){
			list.add(mapGrossCategory(grossCategory));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getGrossCategories(String q){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		List<Integer> matches = appctx
				.getPersistencySession()
				.createNativeQuery(
						"SELECT grosscategories.id FROM GrossCategories grosscategories "
								+ "WHERE (LOWER(grosscategories.name) LIKE LOWER(:query)) "
								+ "AND grosscategories.organization_id=:orgId").setParameter("query", q).setParameter(
						"orgId", appctx.getOrganizationId()).list();

		GrossCategory[] grosscategories = (GrossCategory[]) ((DataAccessObject) ApplicationController
				.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readAll(appctx, null);
		for(GrossCategory grosscategory: grosscategories){
			if(matches.contains(grosscategory.getId())){
				list.add(mapGrossCategory(grosscategory));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isGrossCategoryNumberAvailable(int grosscategoryNumber){
		if(!isLoggedIn()){
			return 0;
		}
		int proposedNumber = grosscategoryNumber;
		ApplicationContext appctx = getApplicationContext();
		GrossCategory category = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, grosscategoryNumber);
		if(category != null){
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
					"GrossCategoryDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isGrossCategoryNameAvailable(String grosscategoryName, int nbr){
		if(!isLoggedIn()){
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grosscategory = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "GrossCategoryDao")).readByName(appctx, grosscategoryName);
		closeApplicationContext(appctx);
		return (grosscategory == null || grosscategory.getNumber() == nbr);
	}

	private Map<String, Object> mapGrossCategory(GrossCategory grossCategory){
		Map<String, Object> map = new HashMap<String, Object>();
		if(grossCategory != null){
			map.put("number", String.valueOf(grossCategory.getNumber()));
			map.put("name", grossCategory.getName());
			map.put("description", grossCategory.getDescription());
			map.put("active", (grossCategory.isActive() ? "true" : "false"));
			if(grossCategory.getImage() != null){
				map.put("image", grossCategory.getImage());
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewGrossCategory(){
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isGrossCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}




    @Override
    public Map<String, Object> saveGrossCategory(Map<String, Object> grosscategory) {
        Map<String, Object> response = null;
        GrossCategory grosscat;
        int oldnbr = grosscategory.get("oldnbr") != null ? Integer.valueOf((String) grosscategory.get("oldnbr")) : -1;
        ApplicationContext appctx = this.getApplicationContext();
        if (oldnbr == -1) {
            grosscat = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).newInstance(appctx);
        } else {
            grosscat = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, oldnbr);
        }
        if (grosscat != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String) grosscategory.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            grosscat.setNumber(nbr);
            grosscat.setName((String) grosscategory.get("name"));
            grosscat.setDescription((String) grosscategory.get("description"));
            if (grosscategory.get("image") != null) {
                if ("-1".equals(grosscategory.get("image"))) {
                    grosscat.setImage(null);
                } else {
                    grosscat.setImage((String) grosscategory.get("image"));
                }
            }
            grosscat.setActive("true".equals(grosscategory.get("active")));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).save(appctx, grosscat);
            response = mapGrossCategory(grosscat);
            appctx.getPersistencySession().commitTransaction();
        }
        this.closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteGrossCategory(int nbr) {
        ApplicationContext appctx = this.getApplicationContext();
        try {
            GrossCategory grosscat = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, nbr);
            if (grosscat == null) {
                return true;
            }
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT categories.id FROM Categories categories "
                    + "WHERE (categories.grosscategory_id = :gcatId) "
                    + "AND (categories.organization_id = :orgId)")
                    .setParameter("gcatId", grosscat.getId())
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();

            if (!matches.isEmpty()) {
                return false;
            }
            if (grosscat.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).delete(appctx, grosscat);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getCategory(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        Category category;
        ApplicationContext appctx = this.getApplicationContext();
        category = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = this.mapCategory(category);
        this.closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getCategories(int parent) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        Category[] categories = (Category[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readAll(appctx, null);
        for (Category category : categories) {
            if (parent == 0 || category.getGrossCategory().getNumber() == parent) {
                list.add(this.mapCategory(category));
            }
        }
        this.closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getCategories(String q, int parent) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();

        List<Integer> matches;

        if (parent == 0) {
            matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT categories.id FROM Categories categories "
                    + "INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) "
                    + "WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) "
                    + "AND categories.organization_id=:orgId")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
        } else {
            matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT categories.id FROM Categories categories "
                    + "INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) "
                    + "WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) "
                    + "AND categories.organization_id=:orgId "
                    + "AND grosscategories.number=:parent")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("parent", parent)
                    .list();
        }

        Category[] categories = (Category[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readAll(appctx, null);
        for (Category category : categories) {
            if (matches.contains(category.getId())) {
                list.add(this.mapCategory(category));
            }
        }
        this.closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isCategoryNumberAvailable(int categoryNumber) {
        if (!this.isLoggedIn()) {
            return 0;
        }
        int proposedNumber  = categoryNumber;
        ApplicationContext appctx = this.getApplicationContext();
        Category category = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, categoryNumber);
        if (category != null) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).getNextAvailableNumber(appctx);
        }
        this.closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isCategoryNameAvailable(String categoryName, int nbr) {
        if (!this.isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = this.getApplicationContext();
        new ArrayList<>();
        Category category = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByName(appctx, categoryName);
        this.closeApplicationContext(appctx);
        return (category == null || (category.getNumber() == nbr));
    }

    private Map<String, Object> mapCategory(Category category) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (category != null) {
            map.put("number", String.valueOf(category.getNumber()));
            map.put("name", category.getName());
            map.put("description", category.getDescription());
            map.put("grosscategory.number", String.valueOf(category.getGrossCategory().getNumber()));
            map.put("grosscategory.name", category.getGrossCategory().getName());
            if (category.getVat1() != null) {
                map.put("vat1.number", String.valueOf(category.getVat1().getNumber()));
                map.put("vat1.name", category.getVat1().getName());
            }
            if (category.getVat2() != null) {
                map.put("vat2.number", String.valueOf(category.getVat2().getNumber()));
                map.put("vat2.name", category.getVat2().getName());
            }
            map.put("active", (category.isActive() ? "true" : "false"));
            if (category.getImage() != null) {
                map.put("image", category.getImage());
            }
            if (category.getBon1() != null) {
                map.put("bon1.number", String.valueOf(category.getBon1().getNumber()));
                map.put("bon1.name", category.getBon1().getName());
            }
            if (category.getBon2() != null) {
                map.put("bon2.number", String.valueOf(category.getBon2().getNumber()));
                map.put("bon2.name", category.getBon2().getName());
            }
            if (category.getBon3() != null) {
                map.put("bon3.number", String.valueOf(category.getBon3().getNumber()));
                map.put("bon3.name", category.getBon3().getName());
            }
            if (category.getBon4() != null) {
                map.put("bon4.number", String.valueOf(category.getBon4().getNumber()));
                map.put("bon4.name", category.getBon4().getName());
            }
            if (category.getBon5() != null) {
                map.put("bon5.number", String.valueOf(category.getBon5().getNumber()));
                map.put("bon5.name", category.getBon5().getName());
            }
            // virtual documents are marked with a "v_" prefix and override plain documents
            if (category.getVBon1() != null) {
                map.put("bon1.number", "v_" + String.valueOf(category.getVBon1().getNumber()));
                map.put("bon1.name", category.getVBon1().getName());
            }
            if (category.getVBon2() != null) {
                map.put("bon2.number", "v_" + String.valueOf(category.getVBon2().getNumber()));
                map.put("bon2.name", category.getVBon2().getName());
            }
            if (category.getVBon3() != null) {
                map.put("bon3.number", "v_" + String.valueOf(category.getVBon3().getNumber()));
                map.put("bon3.name", category.getVBon3().getName());
            }
            if (category.getVBon4() != null) {
                map.put("bon4.number", "v_" + String.valueOf(category.getVBon4().getNumber()));
                map.put("bon4.name", category.getVBon4().getName());
            }
            if (category.getVBon5() != null) {
                map.put("bon5.number", "v_" + String.valueOf(category.getVBon5().getNumber()));
                map.put("bon5.name", category.getVBon5().getName());
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> makeNewCategory() {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(this.isCategoryNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    @Override
    public Map<String, Object> saveCategory(Map<String, Object> category) {
        Map<String, Object> response = null;
        Category cat;
        int oldnbr = category.get("oldnbr") != null ? Integer.valueOf((String) category.get("oldnbr")) : -1;
        ApplicationContext appctx = this.getApplicationContext();
        try {
            if (oldnbr == -1) {
                cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).newInstance(appctx);
            } else {
                cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, oldnbr);
            }
            if (cat != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String) category.get("number"));
                } catch (NumberFormatException exc) {
                    nbr = 0;
                }
                cat.setNumber(nbr);
                cat.setName((String) category.get("name"));
                try {
                    GrossCategory gcat = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, Integer.valueOf((String) category.get("grosscategory")));
                    ((CategoryImpl) cat).setGrossCategory(gcat);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                try {
                    Vat vat1 = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, Integer.valueOf((String) category.get("vat1")));
                    ((CategoryImpl) cat).setVat1(vat1);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                try {
                    Vat vat2 = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, Integer.valueOf((String) category.get("vat2")));
                    ((CategoryImpl) cat).setVat2(vat2);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                cat.setDescription((String) category.get("description"));
                if (category.get("image") != null) {
                    if ("-1".equals(category.get("image"))) {
                        cat.setImage(null);
                    } else {
                        cat.setImage((String) category.get("image"));
                    }
                }
                cat.setActive("true".equals(category.get("active")));
                if ((category.get("bon1.number") != null) && ((String) category.get("bon1.number")).startsWith("v_")) {
                    VirtualDocument bon1 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon1.number")).substring(2)));
                    cat.setVBon1(bon1);
                } else {
                    Document bon1 = (category.get("bon1.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon1.number")).intValue()) : null;
                    cat.setBon1(bon1);
                }
                if ((category.get("bon2.number") != null) && ((String) category.get("bon2.number")).startsWith("v_")) {
                    VirtualDocument bon2 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon2.number")).substring(2)));
                    cat.setVBon2(bon2);
                } else {
                    Document bon2 = (category.get("bon2.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon2.number")).intValue()) : null;
                    cat.setBon2(bon2);
                }
                if ((category.get("bon3.number") != null) && ((String) category.get("bon3.number")).startsWith("v_")) {
                    VirtualDocument bon3 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon3.number")).substring(2)));
                    cat.setVBon3(bon3);
                } else {
                    Document bon3 = (category.get("bon3.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon3.number")).intValue()) : null;
                    cat.setBon3(bon3);
                }
                if ((category.get("bon4.number") != null) && ((String) category.get("bon4.number")).startsWith("v_")) {
                    VirtualDocument bon4 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon4.number")).substring(2)));
                    cat.setVBon4(bon4);
                } else {
                    Document bon4 = (category.get("bon4.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon4.number")).intValue()) : null;
                    cat.setBon4(bon4);
                }
                if ((category.get("bon5.number") != null) && ((String) category.get("bon5.number")).startsWith("v_")) {
                    VirtualDocument bon5 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon5.number")).substring(2)));
                    cat.setVBon5(bon5);
                } else {
                    Document bon5 = (category.get("bon5.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon5.number")).intValue()) : null;
                    cat.setBon5(bon5);
                }
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).save(appctx, cat);
                response = mapCategory(cat);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return response;
    }

    @Override
    public boolean deleteCategory(int nbr) {
        ApplicationContext appctx = this.getApplicationContext();
        try {
            Category cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, nbr);
            if (cat == null) {
                return true;
            }
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT detailcategories.id FROM DetailCategories detailcategories "
                    + "WHERE (detailcategories.category_id = :catId) "
                    + "AND (detailcategories.organization_id = :orgId)")
                    .setParameter("catId", cat.getId())
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();

            if (!matches.isEmpty()) {
                return false;
            }
            if (cat.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).delete(appctx, cat);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getDetailCategory(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        DetailCategory detailCategory;
        ApplicationContext appctx = this.getApplicationContext();
        detailCategory = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = this.mapDetailCategory(detailCategory);
        this.closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getDetailCategories(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        DetailCategory[] detailCategories = (DetailCategory[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readAll(appctx, null);
        for (DetailCategory detailCategory : detailCategories) {
            if (nbr == 0 || detailCategory.getCategory().getNumber() == nbr) {
                list.add(this.mapDetailCategory(detailCategory));
            }
        }

        this.closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }


	
	
	
	@Override
	public List<Map<String, Object>> getDetailCategories(String q, int parent)
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches;
		if(parent == 0)
		{
			matches = appctx.getPersistencySession().createNativeQuery("SELECT detailcategories.id FROM (Categories categories " +
					"INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) " +
					"INNER JOIN DetailCategories detailcategories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id) " +
					"WHERE ((detailcategories.name LIKE :query) OR (categories.name LIKE :query) OR (grosscategories.name LIKE :query)) AND (detailcategories.organization_id = :orgId)").
				setParameter("query", q).
				setParameter("orgId", appctx.getOrganizationId()).
				list();
		} else
		{
			matches = appctx.getPersistencySession().createNativeQuery("SELECT detailcategories.id FROM (Categories categories " +
					"INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) " +
					"INNER JOIN DetailCategories detailcategories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id) " +
					"WHERE ((detailcategories.name LIKE :query) OR (categories.name LIKE :query) OR (grosscategories.name LIKE :query)) AND (detailcategories.organization_id = :orgId) AND (categories.number = :parent)").					
				setParameter("query", q).
				setParameter("orgId", appctx.getOrganizationId()).
				setParameter("parent", parent).
				list();			
		}
		DetailCategory[] detailcategories = (DetailCategory[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readAll(appctx, null);
		for(DetailCategory detailcategory : detailcategories)
		{
			if(matches.contains(detailcategory.getId()))
			{
				list.add(mapDetailCategory(detailcategory));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isDetailCategoryNumberAvailable(int detailcategoryNumber)
	{
		if(!isLoggedIn())
		{
			return 0;
		}
		int proposedNumber = detailcategoryNumber;
		ApplicationContext appctx = getApplicationContext();
		DetailCategory detailcategory = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, detailcategoryNumber);
		if(detailcategory != null)
		{
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isDetailCategoryNameAvailable(String detailcategoryName, int nbr)
	{
		if(!isLoggedIn())
		{
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		DetailCategory detailcategory = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByName(appctx, detailcategoryName);
		closeApplicationContext(appctx);
		return detailcategory == null || (detailcategory.getNumber() == nbr);
	}

	private Map<String, Object> mapDetailCategory(DetailCategory detailCategory)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(detailCategory != null)
		{
			map.put("number", String.valueOf(detailCategory.getNumber()));
			map.put("name", detailCategory.getName());
			map.put("description", detailCategory.getDescription());
			map.put("category.number", String.valueOf(detailCategory.getCategory().getNumber()));
			map.put("category.name", detailCategory.getCategory().getName());			
			map.put("active", detailCategory.isActive() ? "true" : "false");
			if(detailCategory.getImage() != null)
			{
				map.put("image", detailCategory.getImage());			
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewDetailCategory()
	{
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isDetailCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> saveDetailCategory(Map<String, Object> detailcategory)
	{
		Map<String, Object> response = null;
		int oldnbr = detailcategory.get("oldnbr") != null ? Integer.valueOf((String) detailcategory.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		DetailCategory dcat;
		if(oldnbr == -1)
		{
			dcat = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).newInstance(appctx);		
		} else
		{
			dcat = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, oldnbr);
		}
		if(dcat != null)
		{
			int nbr;
			try
			{
				nbr = Integer.valueOf((String)detailcategory.get("number"));
			} catch (NumberFormatException exc)
			{
				nbr = 0;
			}
			dcat.setNumber(nbr);			
			dcat.setName((String)detailcategory.get("name"));
			try
			{
				Category cat = (Category) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, Integer.valueOf((String)detailcategory.get("category")));
				((DetailCategoryImpl) dcat).setCategory(cat);
			} catch (NumberFormatException exc)
			{
				return response;
			} catch (NullPointerException exc)
			{
				return response;				
			}
			if(detailcategory.get("image") != null)
			{
				dcat.setImage((String) detailcategory.get("image"));			
			}
			dcat.setActive("true".equals(detailcategory.get("active")));			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).save(appctx, dcat);
			response = mapDetailCategory(dcat);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean deleteDetailCategory(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			DetailCategory dcat = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, nbr);
			if(dcat == null)
			{
				return true;
			}
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT articles.id FROM SalesArticles articles " +
					"WHERE (articles.detailcategory_id = :dcatId) AND (articles.organization_id = :orgId)").
				setParameter("dcatId", dcat.getId()).
				setParameter("orgId", appctx.getOrganizationId()).
				list();
			if(!matches.isEmpty())
			{
				return false;
			}
			if(dcat.getId() != 0)
			{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).delete(appctx, dcat);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally
		{
			closeApplicationContext(appctx);
		}
		return true;		
	}
	
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getMenuCard(int nbr)
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		MenuCard menucard = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapMenuCard(menucard); 
		closeApplicationContext(appctx);
		return map;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getMenuCards()
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(mapMenuCard((MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).read(appctx, 0)));
		MenuCard[] menucards = (MenuCard[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
		for(MenuCard menucard : menucards)
		{
			list.add(mapMenuCard(menucard));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getMenuCards(String q)
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT menucards.id FROM MenuCards menucards WHERE (LOWER(menucards.name) LIKE LOWER(:query)) AND menucards.organization_id=:orgId").
			setParameter("query", q).
			setParameter("orgId", appctx.getOrganizationId()).
			list();
		MenuCard[] menucards = (MenuCard[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
		for(MenuCard menucard : menucards)
		{
			if(matches.contains(menucard.getId()))
			{
				list.add(mapMenuCard(menucard));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isMenuCardNumberAvailable(int menucardNumber)
	{
		if(!isLoggedIn())
		{
			return 0;
		}
		int proposedNumber = menucardNumber;
		ApplicationContext appctx = getApplicationContext();
		MenuCard menucard = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menucardNumber);
		if(menucard != null || menucardNumber == 0)
		{
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isMenuCardNameAvailable(String menucardName, int nbr)
	{
		if(!isLoggedIn())
		{
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		MenuCard menucard = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByName(appctx, menucardName);
		closeApplicationContext(appctx);
		return menucard == null || (menucard.getNumber() == nbr);
	}

	private Map<String, Object> mapMenuCard(MenuCard menucard)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(menucard != null)
		{
			map.put("number", String.valueOf(menucard.getNumber()));
			map.put("name", menucard.getName());
			map.put("description", menucard.getDescription());
			map.put("active", menucard.isActive() ? "true" : "false");
			if(menucard.getImage() != null)
			{
				map.put("image", menucard.getImage());			
			}
			List<Map<String, Object>> sites = new ArrayList<Map<String, Object>>();
			for(Site s : menucard.getAssignedSites())
			{
				sites.add(mapSite(s));				
			}
			map.put("sites", sites);
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewMenuCard()
	{
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isMenuCardNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveMenuCard(Map<String, Object> menucard)
	{
		Map<String, Object> response = null;
		int oldnbr = menucard.get("oldnbr") != null ? Integer.valueOf((String) menucard.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		MenuCard mc;
		if(oldnbr == -1)
		{
			mc = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).newInstance(appctx);
		} else
		{
			mc = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, oldnbr);
		}
		if(mc != null)
		{
			int nbr;
			try
			{
				nbr = Integer.valueOf((String)menucard.get("number"));
			} catch (NumberFormatException exc)
			{
				nbr = 0;
			}
			mc.setNumber(nbr);			
			mc.setName((String)menucard.get("name"));
			mc.setDescription((String) menucard.get("description"));
			if(menucard.get("image") != null)
			{
				if("-1".equals(menucard.get("image")))
				{
					mc.setImage(null);
				} else 
				{
					mc.setImage((String) menucard.get("image"));			
				}
			}
			mc.setActive("true".equals(menucard.get("active")));			
			mc.getAssignedSites().clear();
			if(menucard.get("sitelist") != null && !((String) menucard.get("sitelist")).isEmpty())
			{
				String[] sitelist = ((String) menucard.get("sitelist")).split(",");
				for(String m : sitelist)
				{
					try
					{
						int mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
						Site site = (Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, mnr);
						if(site != null)
						{
							mc.getAssignedSites().add(site);
						}
					} catch (NumberFormatException e)
					{
						// entries that are not numbers are skipped
					}
				}				
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).save(appctx, mc);
			response = mapMenuCard(mc);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean deleteMenuCard(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			MenuCard menucard = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, nbr);
			if(menucard == null)
			{
				return true;
			}
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM SalesArticlePrices sap " +
					"WHERE (sap.menucard_id = :mcId) AND (sap.organization_id = :orgId)").
				setParameter("mcId", menucard.getId()).
				setParameter("orgId", appctx.getOrganizationId()).
				list();
			if(matches.isEmpty())
			{
				matches = appctx.getPersistencySession().
					createNativeQuery("SELECT t.menucard_id FROM TableData t WHERE (t.menucard_id = :mcId) AND (t.organization_id = :orgId)").
					setParameter("mcId", menucard.getId()).
					setParameter("orgId", appctx.getOrganizationId()).
					list();
				if(matches.isEmpty())
				{
					matches = appctx.getPersistencySession().
						createNativeQuery("SELECT t.menucard_id FROM TableDataArchive t WHERE (t.menucard_id = :mcId) AND (t.organization_id = :orgId)").
						setParameter("mcId", menucard.getId()).
						setParameter("orgId", appctx.getOrganizationId()).
						list();
				}				
			}
			if(!matches.isEmpty())
			{
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).delete(appctx, menucard);
			appctx.getPersistencySession().commitTransaction();
		} finally
		{
			closeApplicationContext(appctx);
		}
		return true;		
	}
	
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getSite(int nbr)
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		Site site = (Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapSite(site); 
		closeApplicationContext(appctx);
		return map;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getSites()
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(mapSite((Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, 0)));
		Site[] sites = (Site[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readAll(appctx, null);
		for(Site site : sites)
		{
			list.add(mapSite(site));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getSites(String q)
	{
		if(!isLoggedIn())
		{
			return null;
		}
	
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT Sites.id FROM Sites Sites WHERE (LOWER(Sites.name) LIKE LOWER(:query)) AND Sites.organization_id=:orgId").
			setParameter("query", q).
			setParameter("orgId", appctx.getOrganizationId()).
			list();
		Site[] sites = (Site[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readAll(appctx, null);
		for(Site site : sites)
		{
			if(matches.contains(site.getId()))
			{
				list.add(mapSite(site));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isSiteNumberAvailable(int siteNumber)
	{
		if(!isLoggedIn())
		{
			return 0;
		}
		int proposedNumber = siteNumber;
		ApplicationContext appctx = getApplicationContext();
		Site site = (Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, siteNumber);
		if(site != null || siteNumber == 0)
		{
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isSiteNameAvailable(String siteName, int nbr)
	{
		if(!isLoggedIn())
		{
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		Site site = (Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByName(appctx, siteName);
		closeApplicationContext(appctx);
		return site == null || (site.getNumber() == nbr);
	}

	private Map<String, Object> mapSite(Site site)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(site != null)
		{
			map.put("number", String.valueOf(site.getNumber()));
			map.put("name", site.getName());
			map.put("description", site.getDescription());
			map.put("active", site.isActive() ? "true" : "false");
			if(site.getImage() != null)
			{
				map.put("image", site.getImage());			
			}
			map.put("vatlevel", String.valueOf(site.getVatLevel()));
			if(site.getPriceLevel() != null)
			{
				map.put("pricelevel.number", String.valueOf(site.getPriceLevel().getNumber()));
				map.put("pricelevel.name", site.getPriceLevel().getName());			
			}
			map.put("printonhold", site.isManualPrinting() ? "true" : "false");
			map.put("printslips", site.doPrintSlips() ? "true" : "false");
			map.put("code", StringUtils.trimToEmpty(site.getCode()));
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewSite()
	{
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isSiteNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	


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
  public int isFiscalClassNumberAvailable (int fiscalclassNumber)
    {
    if (!isLoggedIn ())
      return 0;
    
    int proposedNumber = fiscalclassNumber;
    
    ApplicationContext appctx = getApplicationContext ();
    
    FiscalClass fiscalclass = (FiscalClass)((DataAccessObject)ApplicationController.getInstance ()
        .getBusinessService (appctx, "FiscalClassDao")).readByNumber (appctx, fiscalclassNumber);
    
    if (fiscalclass != null || fiscalclassNumber == 0)
      proposedNumber = ((DataAccessObject)ApplicationController.getInstance ().getBusinessService
          (appctx, "FiscalClassDao")).getNextAvailableNumber (appctx);
    
    closeApplicationContext (appctx);
    
    return proposedNumber;
    } /* End of isFiscalClassNumberAvailable */
  
  @Override
  public boolean isFiscalClassNameAvailable (String fiscalclassName, int nbr)
    {
    if (!isLoggedIn ())
      return false;
    
    ApplicationContext appctx = getApplicationContext ();
    
    FiscalClass fiscalclass = (FiscalClass)((DataAccessObject)ApplicationController.getInstance ()
        .getBusinessService (appctx, "FiscalClassDao")).readByName (appctx, fiscalclassName);
    
    closeApplicationContext (appctx);
    
    return (fiscalclass == null || fiscalclass.getNumber () == nbr);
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
  
  

  /**
 * Klasse: WebSession
 */

	
	// -----------------------------------------------------------------------------------------------------------------
	//	Article Management

	//	Deletes a FiscalClass unless sales articles still refer to it

	@Override
	public boolean deleteFiscalClass(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			FiscalClass vat = (FiscalClass)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(appctx,nbr);
			if(vat==null)
				return true;
			List<Integer> matches = appctx.getPersistencySession()
					.createNativeQuery("SELECT FiscalClasses.id FROM SalesArticles salesarticles INNER JOIN FiscalClasses FiscalClasses ON (salesarticles.organization_id = FiscalClasses.organization_id) AND (salesarticles.FiscalClass_id = FiscalClasses.id) WHERE (salesarticles.FiscalClass_id = :mcId) AND (FiscalClasses.organization_id = :orgId)")
					.setParameter("mcId", vat.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();

			if(matches.isEmpty())
			{
				matches = appctx.getPersistencySession()
					.createNativeQuery("SELECT FiscalClasses.id FROM FiscalClasses_SalesArticles FiscalClasses_salesarticles INNER JOIN FiscalClasses FiscalClasses ON (FiscalClasses_salesarticles.organization_id = FiscalClasses.organization_id) AND (FiscalClasses_salesarticles.FiscalClasses_id = FiscalClasses.id) WHERE (FiscalClasses_salesarticles.FiscalClasses_id = :mcId) AND (FiscalClasses.organization_id = :orgId)")
					.setParameter("mcId", vat.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			}
			if(!matches.isEmpty())
				return false;
			
			if(vat.getId()!=0)
			{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FiscalClassDao")).delete(appctx,vat);
				appctx.getPersistencySession().commitTransaction();
			}
		}
		finally
		{
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	
	//	Reads a FinancialServiceProvider from the persistency

	@Override
	public Map<String,Object> getFinancialServiceProvider(int nbr)
	{
		if(!isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, nbr);
		Map<String,Object> map = mapFinancialServiceProvider(fincat);
		closeApplicationContext(appctx);
		return map;
	}
	

	//	Gets all available FinancialServiceProviders from persistency, including the one with number 0

	@Override
	public List<Map<String,Object>>  getFinancialServiceProviders()
	{
		if(!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		FinancialServiceProvider fsp = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, 0);
		if(fsp!=null)
			list.add(mapFinancialServiceProvider(fsp));

		FinancialServiceProvider[] fiscalclasses = (FinancialServiceProvider[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readAll(appctx,null);
		for(FinancialServiceProvider fincat:fiscalclasses)
			list.add(mapFinancialServiceProvider(fincat));
		
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public List<Map<String,Object>>  getFinancialServiceProviders(String q)
	{
		if(!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT id FROM FinancialServiceProviders WHERE (LOWER(name) LIKE LOWER(:query)) AND organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		FinancialServiceProvider[] fiscalclasses = (FinancialServiceProvider[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readAll(appctx,null);
		for(FinancialServiceProvider fincat:fiscalclasses)
		{
			if(matches.contains(fincat.getId()))
				list.add(mapFinancialServiceProvider(fincat));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	

	//	Checks whether a FinancialServiceProvider Number is available

	@Override
	public int isFinancialServiceProviderNumberAvailable(int fincatNumber)
	{
		if(!isLoggedIn())
			return 0;

		int proposedNumber = fincatNumber;
		ApplicationContext appctx = getApplicationContext();
		FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, fincatNumber);
		if(fincat!=null || fincatNumber==0)
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).getNextAvailableNumber(appctx);
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	

	//	Checks whether a FinancialServiceProvider Name is available

	@Override
	public boolean isFinancialServiceProviderNameAvailable(String fincatName, int nbr)
	{
		if(!isLoggedIn())
			return false;

		ApplicationContext appctx = getApplicationContext();
		FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByName(appctx, fincatName);
		closeApplicationContext(appctx);
		return fincat == null || fincat.getNumber()==nbr;
	}
	

	private Map<String,Object> mapFinancialServiceProvider(FinancialServiceProvider fincat)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		if(fincat!=null)
		{
			map.put("number", String.valueOf(fincat.getNumber()));
			map.put("name", fincat.getName());
			map.put("description", fincat.getDescription());
			map.put("active", fincat.isActive() ? "true" : "false");
			if(fincat.getImage()!=null)
				map.put("image", fincat.getImage());
			if(fincat.getType()!=null)
				map.put("type", fincat.getType().name());

			if(fincat.getType()!=null && (fincat.getType()==FinancialServiceProviderType.VOUCHER || fincat.getType()==FinancialServiceProviderType.VOUCHERLOCAL)) {
				ApplicationContext appctx = getApplicationContext();
				ServiceProvider fsp = FinanceCoordinator.getInstance().getServiceProvider(appctx, fincat);
				Voucher v = (Voucher)fsp;
				if(v != null) {
					map.put("status", v.getStatus());
				}				
				closeApplicationContext(appctx);
			}
					
			if(fincat.getType()!=null && fincat.getType()==FinancialServiceProviderType.VOUCHER)
			{
				Map<String,String> params = fincat.getParams();
				map.put("user", params.get("user"));
				map.put("passwort", params.get("passwort"));
				map.put("storenumber", params.get("storenumber"));
				map.put("urlvoucher", params.get("urlvoucher"));
				map.put("vtype", params.get("vtype"));
				map.put("vatnumber", params.get("vatnumber"));
			}
			if(fincat.getType()!=null && fincat.getType()==FinancialServiceProviderType.VOUCHERLOCAL)
			{
				Map<String,String> params = fincat.getParams();
				map.put("negative_amount", params.get("negative_amount"));
				map.put("only_numbers", params.get("only_numbers"));
				map.put("countdigit", params.get("countdigit"));
				map.put("precode", params.get("precode"));
				map.put("vatnumber", params.get("vatnumber"));
			}
			if(fincat.getType()!=null && fincat.getType()==FinancialServiceProviderType.MACX )
			{
				Map<String,String> params = fincat.getParams();
				map.put("user", params.get("user"));
				map.put("urlvoucher", params.get("urlvoucher"));
				map.put("sourceId", params.get("sourceId"));
				map.put("storenumber", params.get("storenumber"));
				map.put("nameSys", params.get("nameSys"));
				map.put("serverPort", params.get("serverPort"));
				map.put("tipNumber", params.get("tipNumber"));
			}
			if(fincat.getType()!=null && fincat.getType() == FinancialServiceProviderType.ELPAY){
				Map<String,String> par = fincat.getParams();
				String count = par.get("count");
				String timeout = par.get("timeout");
				map.put("timeout", (timeout==null) ? "20" : timeout );
				if(StringUtils.trimToNull(count)!=null) {
					int anzahl = new Integer(count);
					List<Map<String,Object>> mappings = new ArrayList<Map<String,Object>>();
					map.put("mappings", mappings);
					for(int i=1;i<=anzahl;i++) {
						Map<String, Object> mapping = new HashMap<String,Object>();
						mappings.add(mapping);
						mapping.put("name", par.get("name_"+i));
						mapping.put("ip", par.get("ip_"+i));
						mapping.put("port", par.get("port_"+i));
					}
				}
			}
		}
		return map;
	}
	

	//	Creates the default values for a new FinancialServiceProvider

	@Override
	public Map<String,Object> makeNewFinancialServiceProvider()
	{
		Map<String,Object> response = new HashMap<String,Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isFinancialServiceProviderNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}
	
	

	//	save FinancialServiceProvider

	@Override
	public Map<String,Object> saveFinancialServiceProvider(Map<String,Object> fincat)
	{
		Map<String,Object> response = null;
		
		int oldnbr = fincat.get("oldnbr")!=null ? Integer.valueOf((String)fincat.get("oldnbr")): -1;
		
		ApplicationContext appctx = getApplicationContext();
		FinancialServiceProvider mc;
		if(oldnbr==-1)
			mc = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).newInstance(appctx);
		else
			mc = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, oldnbr);
		if(mc != null)
		{
			int nbr;
			try{ nbr = Integer.valueOf((String)fincat.get("number")); }
			catch(NumberFormatException exc){ nbr = 0; }
			mc.setNumber(nbr);
			mc.setName((String)fincat.get("name"));
			mc.setDescription((String)fincat.get("description"));
			if(fincat.get("image")!=null) { 
				if("-1".equals(fincat.get("image"))) {
					mc.setImage(null);
				}
				else {
					mc.setImage((String)fincat.get("image"));
				}
			}
			mc.setActive("true".equals(fincat.get("active")));
			
			FinancialServiceProviderType type;
			try{ type = FinancialServiceProviderType.valueOf((String)fincat.get("type")); }
			catch(Exception exc){ type =FinancialServiceProviderType.APOS; }
			mc.setType(type);
			
			switch(type)
			{
				case VOUCHER:
				{
					VoucherOnline.VoucherType oldtype = null;
					try {
						oldtype = VoucherOnline.VoucherType.valueOf(mc.getParams().get("vtype"));
					}catch(Exception e) { }
					
					VoucherOnline.VoucherType newtype = null;
					try {
						newtype = VoucherOnline.VoucherType.valueOf((String) fincat.get("vtype"));
					}catch(Exception e) { e.printStackTrace();}
					
					if(oldtype != newtype && oldtype != null) {
						VoucherOnline vold = (VoucherOnline)FinanceCoordinator.getInstance().getServiceProvider(appctx, mc);
						vold.closeTimer();											
					}
					
					mc.getParams().put("user", ""+fincat.get("user"));
					mc.getParams().put("passwort", ""+fincat.get("passwort"));
					mc.getParams().put("storenumber", ""+fincat.get("storenumber"));
					mc.getParams().put("urlvoucher", ""+fincat.get("urlvoucher"));
					mc.getParams().put("vtype", ""+fincat.get("vtype"));
					if(newtype == VoucherOnline.VoucherType.GASTROTOKEN) {
						mc.getParams().put("vatnumber", ""+fincat.get("vatnumber"));
					}
					
					VoucherOnline voucher = (VoucherOnline) FinanceCoordinator.getInstance().getServiceProvider(appctx, mc);
					if(mc.isActive()) {
						voucher.startTimer(appctx, mc, ""+fincat.get("user"), ""+fincat.get("passwort"),
							""+fincat.get("storenumber"), ""+fincat.get("urlvoucher"));
					}
					else {
						voucher.closeTimer();
					}
					break;
				}
				case VOUCHERLOCAL:
				{	
					mc.getParams().put("negative_amount", ""+fincat.get("negative_amount"));
					mc.getParams().put("only_numbers", ""+fincat.get("only_numbers"));
					mc.getParams().put("countdigit", ""+fincat.get("countdigit"));
					mc.getParams().put("precode", ""+fincat.get("precode"));
					mc.getParams().put("vatnumber", ""+fincat.get("vatnumber"));
					break;
				}	
				case MACX:
				{
					mc.getParams().put("user", ""+fincat.get("user"));
					mc.getParams().put("urlvoucher", ""+fincat.get("urlvoucher"));
					mc.getParams().put("sourceId", ""+fincat.get("sourceId"));
					mc.getParams().put("storenumber", ""+fincat.get("storenumber"));
					mc.getParams().put("nameSys", ""+fincat.get("nameSys"));
					mc.getParams().put("serverPort", ""+fincat.get("serverPort"));	
					mc.getParams().put("tipNumber", ""+fincat.get("tipNumber"));
					if(!mc.isActive()) {
						MACX.getInstance().closeTimer();
						MACXServerImpl.getInstance().stopListening();
					}
					else if(!MACXServerImpl.getInstance().isRunning()) {
						MACXServerImpl.getInstance().setApplicationContext(appctx);
						MACXServerImpl.getInstance().start();						
					}
					break;
				}
				case ELPAY:
				{
					// one terminal per line as "name,ip,port", optionally a line "timeout=..."
					String mappings = (String) fincat.get("mappings");
					String[] elpaymaps = StringUtils.split(mappings, "\r\n");
					int containstimeout = 0;
					if(mappings.contains("timeout=")) {
						containstimeout = 1;
					}
					
					mc.getParams().clear();
					mc.getParams().put("count", ""+(elpaymaps.length-containstimeout));
					int j=0;
					for(String k : elpaymaps) {
						if(k.startsWith("timeout=")) {
							String t = StringUtils.substringAfter(k, "timeout=");
							mc.getParams().put("timeout", t);
						}
						else
						{
							String[] val1 = StringUtils.splitByWholeSeparatorPreserveAllTokens(k,",");
							if(val1.length>=3) {
								mc.getParams().put("name_"+(j+1), val1[0]);
								mc.getParams().put("ip_"+(j+1), val1[1]);
								mc.getParams().put("port_"+(j+1), val1[2]);
								j++;
							}
						}
					}
					ElPay elpay = (ElPay)ElPay.getInstance();
					elpay.setTerminals(mc.getParams());
					break;
				}
				default:
					break;
			}
			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).save(appctx,mc);
			response = mapFinancialServiceProvider(mc);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}
	

	//	delete FinancialServiceProvider, unless a FinanceType still uses it

	@Override
	@SuppressWarnings("unchecked")
	public boolean deleteFinancialServiceProvider(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try{
			FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, nbr);
			if(fincat==null)
				return true;
			
			List<Integer> matches = new ArrayList<Integer>();
			if(matches.isEmpty())
			{
				FinanceType[] fintypes = (FinanceType[]) FinanceTypeDao.getInstance().readAll(appctx, null);
				for(FinanceType f:fintypes)
				{
					Collection<FinancialServiceProvider> sps = f.getFinancialserviceProviders();
					for(FinancialServiceProvider s:sps)
					{
						if(s.getNumber()==nbr)
						{
							return false;
						}
					}
				}
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).delete(appctx,fincat);
				appctx.getPersistencySession().commitTransaction();
			}
			else
				return false;
		}
		finally
		{
			closeApplicationContext(appctx);
		}
		return true;
	}

	// -----------------------------------------------------------------------------------------------------------------
	//	FinanceCategory

	
	@Override
	public Map<String,Object> getFinanceCategory(int nbr)
	{
		if(!isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceCategory fincat = (FinanceCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, nbr);
		Map<String,Object> map = mapFinanceCategory(fincat);
		closeApplicationContext(appctx);
		return map;
	}
	

	@Override
	public List<Map<String,Object>>  getFinanceCategories()
	{
		if(!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		FinanceCategory[] fiscalclasses = (FinanceCategory[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readAll(appctx,null);
		for(FinanceCategory fincat:fiscalclasses)
			list.add(mapFinanceCategory(fincat));
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public List<Map<String,Object>>  getFinanceCategories(String q)
	{
		if(!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT FinanceCategoryes.id FROM FinanceCategoryes FinanceCategoryes WHERE (LOWER(FinanceCategoryes.name) LIKE LOWER(:query)) AND FinanceCategoryes.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		FinanceCategory[] fiscalclasses = (FinanceCategory[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readAll(appctx,null);
		for(FinanceCategory fincat:fiscalclasses)
		{
			if(matches.contains(fincat.getId()))
				list.add(mapFinanceCategory(fincat));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	



	@Override
	public int isFinanceCategoryNumberAvailable(int fincatNumber) { // zentrale Überprüfung, ob Nummer verfügbar und sonst nächste verfügbare Nummer
		if (! isLoggedIn())
			return 0;
		
		int proposedNumber = fincatNumber;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceCategory fincat = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, fincatNumber);
		if (fincat != null || fincatNumber == 0) {
			proposedNumber = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber; // wenn Nummer nicht mehr verfügbar oder nicht korrekt angegeben wurde schlagen wir die nächst verfügbare vor
	}

	@Override
	public boolean isFinanceCategoryNameAvailable(String fincatName, int nbr) {
		if (! isLoggedIn())
			return false;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceCategory fincat = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByName(appctx, fincatName);
		closeApplicationContext(appctx);
		return (fincat == null || fincat.getNumber() == nbr);
	}
	
	/*
	 * Helferfunktionen
	 */

	private Map<String, Object> mapFinanceCategory(FinanceCategory fincat) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (fincat != null) {
			map.put("id", fincat.getId());
			map.put("number", String.valueOf(fincat.getNumber()));
			map.put("name", fincat.getName());
			map.put("description", fincat.getDescription());
			map.put("active", fincat.isActive() ? "true" : "false");
			if (fincat.getImage() != null) {
				map.put("image", fincat.getImage());
			}
			map.put("cattype", fincat.getType().name());
			map.put("numberreadonly", fincat.hasFixedNumber() ? "true" : "false");
			map.put("exclude", "false");
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewFinanceCategory() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(this.isFinanceCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveFinanceCategory(Map<String, Object> fincat) {
		Map<String, Object> response = null;
		int oldnbr = fincat.get("oldnbr") != null ? Integer.valueOf((String) fincat.get("oldnbr")) : -1;
		
		ApplicationContext appctx = getApplicationContext();
		try {
			FinanceCategory mc;
			if (oldnbr == -1) {
				mc = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).newInstance(appctx);
			} else {
				mc = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, oldnbr);
			}
			if (mc != null) {
				int nbr;
				try {
					nbr = Integer.valueOf((String) fincat.get("number"));
				} catch (NumberFormatException exc) {
					nbr = 0;
				}
				mc.setNumber(nbr);
				mc.setName((String) fincat.get("name"));
				mc.setDescription((String) fincat.get("description"));
				if (fincat.get("image") != null) {
					if ("-1".equals(fincat.get("image"))) {
						mc.setImage(null);
					} else {
						mc.setImage((String) fincat.get("image"));
					}
				}
				mc.setActive("true".equals(fincat.get("active")));
				try {
					FinanceCategoryType type = FinanceCategoryType.NONCASH;
					type = FinanceCategoryType.valueOf((String) fincat.get("cattype"));
					mc.setType(type);
				} catch (Exception exc) {
					exc.printStackTrace();
				}

				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).save(appctx, mc);
				response = mapFinanceCategory(mc);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}

	@Override
	public boolean deleteFinanceCategory(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			FinanceCategory fincat = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, nbr);
			if (fincat == null) { // already deleted
				return true;
			}
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes financetypes WHERE (financetypes.organization_id = :orgId) AND (financetypes.category_id = :mcId)").setParameter("mcId", fincat.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (! matches.isEmpty()) {
				return false;
			}
			if (fincat.getId() != 0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).delete(appctx, fincat);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/*
	 * Fintype
	 */
	@Override
	public Map<String, Object> getFinanceType(int nbr) {
		if (! isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceType fintype = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapFinanceType(appctx, fintype);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getFinanceTypes(int parent) {
		if (! isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		FinanceType[] financetypes = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readAll(appctx, null);
		
		for (FinanceType financetype : financetypes) {
			if ((parent == 0) || (financetype.getCategory().getNumber() == parent)) {
				list.add(mapFinanceType(appctx, financetype));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		
		return list;
	}

	@Override
	public List<Map<String, Object>> getFinanceTypes(String q, int parent) {
		if (! isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches;
		if (parent == 0) {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes financetypes INNER JOIN FinanceCategories financecategories"
					+ " ON (financetypes.organization_id = financecategories.organization_id)"
					+ " AND (financetypes.category_id = financecategories.id)"
					+ " WHERE ((LOWER(financetypes.name) LIKE LOWER(:query)) OR (LOWER(financecategories.name) LIKE LOWER(:query)))"
					+ " AND financetypes.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
		} else {
			 matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes INNER JOIN FinanceCategories financecategories"
					 + " ON (financetypes.organization_id = financecategories.organization_id)"
					 + " AND (financetypes.category_id = financecategories.id)"
					 + " WHERE ((LOWER(financetypes.name) LIKE LOWER(:query)) OR (LOWER(financecategories.name) LIKE LOWER(:query)))"
					 + " AND financetypes.organization_id=:orgId"
					 + " AND financecategories.number=:parent").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).setParameter("parent", parent).list();
		}
		FinanceType[] fintypes = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readAll(appctx, null);
		for (FinanceType fintype : fintypes) {
			if (matches.contains(fintype.getId())) {
				list.add(mapFinanceType(appctx, fintype));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isFinanceTypeNumberAvailable(int fintypeNumber) { // zentrale Überprüfung, ob Nummer verfügbar und sonst nächste verfügbare Nummer
		if (! isLoggedIn())
			return 0;
		
		int proposedNumber = fintypeNumber;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceType fintype = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, fintypeNumber);
		if (fintype != null || fintypeNumber == 0) {
			List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM FinanceTypes WHERE organization_id = " + appctx.getOrganizationId() + ";");				
			if (result.isEmpty())
				proposedNumber = 41;
			else {
				proposedNumber = ((Long)result.get(0).get(0)).intValue();
				if (proposedNumber < 41) {
					proposedNumber = 41;
				}
			}
		}
		closeApplicationContext(appctx);
		return proposedNumber; // wenn Nummer nicht mehr verfügbar oder nicht korrekt angegeben wurde schlagen wir die nächst verfügbare vor
	}

	@Override
	public boolean isFinanceTypeNameAvailable(String fintypeName, int nbr) {
		if (! isLoggedIn())
			return false;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceType fintype = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByName(appctx, fintypeName);
		closeApplicationContext(appctx);
		return (fintype == null || fintype.getNumber() == nbr);
	}


	/*
	 * Helferfunktionen
	 */

	private Map<String, Object> mapFinanceType(ApplicationContext appctx, FinanceType fintype) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (fintype != null) {
			map.put("number", String.valueOf(fintype.getNumber()));
			map.put("name", fintype.getName());
			map.put("description", fintype.getDescription());
			map.put("active", fintype.isActive() ? "true" : "false");
			if (fintype.getImage() != null) {
				map.put("image", fintype.getImage());
			}
			map.put("financecategory.number", String.valueOf(fintype.getCategory().getNumber()));
			map.put("financecategory.name", fintype.getCategory().getName());
			map.put("financecategory.type", fintype.getCategory().getType().name());

			map.put("clearing.factor", String.valueOf(fintype.getClearingFactor()));
			map.put("clearing.absolute", formatDouble(MathImpl.getInstance().convert(appctx, fintype.getClearingAbsolute())));
			map.put("clearing.relative", formatDouble(MathImpl.getInstance().convert(appctx, fintype.getClearingRelative())));

			map.put("sortnumber", String.valueOf(fintype.getSortNumber()));

			map.put("description1", fintype.getDescription1());
			map.put("description2", fintype.getDescription2());
			map.put("description3", fintype.getDescription3());
			map.put("description4", fintype.getDescription4());
			map.put("description5", fintype.getDescription5());
			map.put("minimumsales", formatDouble(MathImpl.getInstance().convert(appctx, fintype.getMinimumSales())));
			map.put("paydrawback", fintype.canPayDrawback() ? "true" : "false");
			map.put("openamountallowed", fintype.isOpenAmountAllowed() ? "true" : "false");
			map.put("negativebalanceallowed", fintype.isNegativeBalanceAllowed() ? "true" : "false");
			map.put("mixedfinanceallowed", fintype.isMixedFinanceAllowed() ? "true" : "false");
			map.put("bookafterfinanceallowed", fintype.isBookAfterFinanceAllowed() ? "true" : "false");
			map.put("addinforequired", fintype.isAdditionalInfoRequired() ? "true" : "false");
			map.put("provisionable", fintype.isProvisionAble() ? "true" : "false");
			map.put("numberreadonly", fintype.hasFixedNumber() ? "true" : "false");
			
			
			DomainObjectOverview providers = new DomainObjectOverviewImpl();
			for (FinancialServiceProvider m : fintype.getFinancialserviceProviders()) {
				providers.add(new DomainObjectOverview.Entry(m.getId(), m.getNumber(), m.getName()));
			}
			map.put("financialserviceproviders", providers);
			if (fintype.getDefaultDocument() != null) {
				map.put("defaultdoc.number", String.valueOf(fintype.getDefaultDocument().getNumber()));
				map.put("defaultdoc.name", fintype.getDefaultDocument().getName());
			}
			map.put("code", StringUtils.trimToEmpty(fintype.getCode()));
			
			map.put("iscaptive", fintype.getCategory().getType() == FinanceCategoryType.CAPTIVE_SUPPLY ? "true" : "false");
			
			VirtualDocument bills[] = fintype.getSelectionBill(appctx);
			if (bills != null) {
				map.put("billdocs", bills);
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewFinanceType() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(this.isFinanceTypeNumberAvailable(0)));
		response.put("active", "true");
		response.put("clearing.factor", "1");
		response.put("clearing.absolute", "0,00");
		response.put("clearing.relative", "100,00");
		return response;
	}

	@Override
	public Map<String, Object> saveFinanceType(Map<String, Object> fintype) {
		Map<String, Object> response = null;
		int oldnbr = fintype.get("oldnbr") != null ? Integer.valueOf((String) fintype.get("oldnbr")) : -1;
		
		ApplicationContext appctx = getApplicationContext();
		try {
			FinanceType ft;
			if (oldnbr == -1) {
				ft = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).newInstance(appctx);
			} else {
				ft = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, oldnbr);
			}
			if (ft != null) {
				int nbr;
				try {
					nbr = Integer.valueOf((String) fintype.get("number"));
				} catch (NumberFormatException exc) {
					nbr = 0;
				}
				ft.setNumber(nbr);
				ft.setName((String) fintype.get("name"));
				ft.setDescription((String) fintype.get("description"));
				if (fintype.get("image") != null) {
					if ("-1".equals(fintype.get("image"))) {
						ft.setImage(null);
					} else {
						ft.setImage((String) fintype.get("image"));
					}
				}
				ft.setActive("true".equals(fintype.get("active")));
				try {
					FinanceCategory gcat = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, Integer.valueOf((String) fintype.get("financecategory")));
					((FinanceTypeImpl) ft).setCategory(gcat);
				} catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
				
				try {
					VirtualDocument vdoc = ((DataAccessObject<VirtualDocument>) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf((String) fintype.get("defaultdoc")));
					if (vdoc != null && vdoc.getId() != 0 && vdoc.getDocumentType() == DocumentType.BILL) {
						((FinanceTypeImpl) ft).setDefaultDocument(vdoc);
					} else {
						((FinanceTypeImpl) ft).setDefaultDocument(null);
					}
				} catch (NumberFormatException exc) {
					((FinanceTypeImpl) ft).setDefaultDocument(null);
				} catch (NullPointerException exc) {
					return response;
				}
				
				ft.setClearingFactor((Integer) fintype.get("clearing.factor"));
				ft.setClearingRelative(MathImpl.getInstance().convert(appctx, parseDouble((String) fintype.get("clearing.relative"))));
				ft.setClearingAbsolute(MathImpl.getInstance().convert(appctx, parseDouble((String) fintype.get("clearing.absolute"))));
				int sortnbr;
				try {
					sortnbr = Integer.valueOf((String) fintype.get("sortnumber"));
				} catch (NumberFormatException exc) {
					sortnbr = 0;
				}
				ft.setSortNumber(sortnbr);
				ft.setDescription1((String) fintype.get("description1"));
				ft.setDescription2((String) fintype.get("description2"));
				ft.setDescription3((String) fintype.get("description3"));
				ft.setDescription4((String) fintype.get("description4"));
				ft.setDescription5((String) fintype.get("description5"));
				ft.setMinimumSales(MathImpl.getInstance().convert(appctx, parseDouble((String) fintype.get("minimumsales"))));
				ft.setPayDrawback("true".equals(fintype.get("paydrawback")));
				ft.setOpenAmountAllowed("true".equals(fintype.get("openamountallowed")));
				ft.setNegativeBalanceAllowed("true".equals(fintype.get("negativebalanceallowed")));
				ft.setMixedFinanceAllowed("true".equals(fintype.get("mixedfinanceallowed")));
				ft.setBookAfterFinanceAllowed("true".equals(fintype.get("bookafterfinanceallowed")));
				ft.setAdditionalInfoRequired("true".equals(fintype.get("addinforequired")));
				ft.setProvisionAble("true".equals(fintype.get("provisionable")));
				ft.setCode(StringUtils.trimToNull((String) fintype.get("code")));

				// financeserviceproviders
				ft.getFinancialserviceProviders().clear();
				if (fintype.get("providerlist") != null && ! ((String) fintype.get("providerlist")).isEmpty()) {
					String providerlist[] = ((String) fintype.get("providerlist")).split(",");
					for (String m : providerlist) {
						int mnr;
						try {
							mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
						} catch (NumberFormatException exc) {
							mnr = -1;
						}
						if (mnr != -1) {
							FinancialServiceProvider mc = ((DataAccessObject<FinancialServiceProvider>) ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, mnr);
							if (mc != null) {
								ft.getFinancialserviceProviders().add(mc);
							}
						}
					}
				}

				// Define the bills for selections
				List<VirtualDocument> vds = new ArrayList<VirtualDocument>();
				if (fintype.get("billlist") != null && ! ((String) fintype.get("billlist")).isEmpty()) {
					String billlist[] = ((String) fintype.get("billlist")).split(",");
					for (String m : billlist) {
						int mnr;
						try {
							mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
						} catch (NumberFormatException exc) {
							mnr = -1;
						}
						if (mnr != -1) {
							VirtualDocument vdoc = VirtualDocumentDao.getInstance().readByNumber(appctx, mnr);
							if (vdoc != null) {
								vds.add(vdoc);
							}
						}
					}
				}
				ft.setSelectionBill(vds.toArray(new VirtualDocument[vds.size()])); 

				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).save(appctx, ft);
				response = mapFinanceType(appctx, ft);
				appctx.getPersistencySession().commitTransaction();
			}

		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}



	/**
	 * Deletes the financetype.
	 * 
	 * @param nbr FinanceType number
	 * @return Boolean
	 */
	@Override
	public boolean deleteFinanceType(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			FinanceType fintype = (FinanceType)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, nbr);
			if (fintype == null) return true;
			if (fintype.hasFixedNumber()) return false;
			List<Integer> matches = appctx.getPersistencySession()
					.createNativeQuery("SELECT FinanceTypes.id " +
							"FROM SalesArticles salesarticles " +
							"INNER JOIN FinanceTypes FinanceTypes ON " +
							"(salesarticles.organization_id = FinanceTypes.organization_id) " +
							"AND (salesarticles.FinanceType_id = FinanceTypes.id) " +
							"WHERE (salesarticles.FinanceType_id = :mcId) " +
							"AND (FinanceTypes.organization_id = :orgId)")
					.setParameter("mcId", fintype.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			// retry with lower-case table aliases and column names
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession()
						.createNativeQuery("SELECT FinanceTypes.id " +
								"FROM SalesArticles salesarticles " +
								"INNER JOIN FinanceTypes financetypes ON " +
								"(salesarticles.organization_id = financetypes.organization_id) " +
								"AND (salesarticles.financetype_id = financetypes.id) " +
								"WHERE (salesarticles.financetype_id = :mcId) " +
								"AND (financetypes.organization_id = :orgId)")
						.setParameter("mcId", fintype.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			}
			if (matches.isEmpty() == false) return false;
			if (fintype.getId() != 0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).delete(appctx, fintype);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	private Map<String, Object> mapPluNumber(PluNumber plunumber) {
		ApplicationContext appctx = getApplicationContext();
		Map<String, Object> map = new HashMap<String, Object>();
		if (plunumber != null) {
			map.put("number", String.valueOf(plunumber.getNumber()));
			map.put("article.name", plunumber.getArticle().getName());
			map.put("article.number", String.valueOf(plunumber.getArticle().getNumber()));
			map.put("code", StringUtils.trimToNull(plunumber.getAlphacode())==null ? "" : plunumber.getAlphacode());
			if (plunumber.getPriceLevel()!=null) map.put("pricelevel", String.valueOf(plunumber.getPriceLevel()));
		}
		closeApplicationContext(appctx);
		return map;
	}

	/**
	 * Returns the plulist with the number <code>nbr</code>.
	 * 
	 * @param nbr The number of the PluList that needs to be retrieved.
	 * @return Map with information about the plulist.
	 */
	@Override
	public Map<String,Object> getPluList(int nbr) {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		PluList plulist = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, nbr);
		Map<String,Object> map = mapPluList(plulist);
		closeApplicationContext(appctx);
		return map;
	}

	/**
	 * Returns a list of all PluLists.
	 * 
	 * @return List of all PluLists
	 */
	@Override
	public List<Map<String,Object>> getPluLists() {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		PluList[] plulists = (PluList[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readAll(appctx, null);
		for (PluList plulist : plulists) {
			list.add(mapPluList(plulist));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	/**
	 * Returns an Overview of all PluLists.
	 * 
	 * @return Overview of all PluLists
	 */
	@Override
	public DomainObjectOverview getPluListOverview() {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).getOverview(appctx);
		closeApplicationContext(appctx);
		return o;
	}

	/**
	 * Return a list of PluLists where the list name, or the name of an article,
	 * MEC code or category on the list, matches <code>q</code>.
	 * 
	 * @param q The name
	 * @return List of similar PluLists
	 */	
	@Override
	public List<Map<String,Object>> getPluLists(String q) {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		List<Integer> matches = appctx.getPersistencySession()
		.createNativeQuery("SELECT DISTINCT(PluLists.id) " +
				"FROM (((((SalesArticles salesarticles " +
				"INNER JOIN DetailCategories detailcategories ON " +
				"(salesarticles.organization_id = detailcategories.organization_id) " +
				"AND (salesarticles.detailcategory_id = detailcategories.id)) " +
				"INNER JOIN PluNumbers plunumbers ON " +
				"(salesarticles.organization_id = plunumbers.organization_id) " +
				"AND (plunumbers.organization_id = salesarticles.organization_id) " +
				"AND (plunumbers.article_id = salesarticles.id)) " +
				"INNER JOIN PluLists plulists ON " +
				"(plunumbers.list = plulists.id) " +
				"AND (plunumbers.organization_id = plulists.organization_id)) " +
				"INNER JOIN MecCodes meccodes ON " +
				"(salesarticles.organization_id = meccodes.organization_id) " +
				"AND (salesarticles.meccode_id = meccodes.id)) " +
				"INNER JOIN Categories categories ON " +
				"(detailcategories.organization_id = categories.organization_id) " +
				"AND (detailcategories.category_id = categories.id)) " +
				"INNER JOIN GrossCategories grosscategories ON " +
				"(categories.organization_id = grosscategories.organization_id) " +
				"AND (categories.grosscategory_id = grosscategories.id) " +
				"WHERE ((UPPER(plulists.name) LIKE UPPER(:query)) " +
				"OR (UPPER(salesarticles.NAME) LIKE UPPER(:query)) " +
				"OR (UPPER(meccodes.NAME) LIKE UPPER(:query)) " +
				"OR (UPPER(detailcategories.NAME) LIKE UPPER(:query)) " +
				"OR (UPPER(categories.NAME) LIKE UPPER(:query)) " +
				"OR (UPPER(grosscategories.NAME) LIKE UPPER(:query))) " +
				"AND plulists.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		PluList[] plulists = (PluList[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readAll(appctx, null);
		for (PluList plulist : plulists) {
			if (matches.contains(plulist.getId())) {
				list.add(mapPluList(plulist));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/**
	 * Check if the new pluList number is availble. If not, returns next available number for PluList.
	 * 
	 * @param PluList number
	 * @return Returns the number or an available number.
	 */
	@Override
	public int isPluListAvailable(int plulist) {
		if (! isLoggedIn()) return 0;
		int proposedNumber = plulist;
		ApplicationContext appctx = getApplicationContext();
		PluList plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, plulist);
		if (plu != null || plulist == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	/**
	 * Check if the PlulistName is availble.
	 * 
	 * @param PluListName
	 * @return boolean
	 */
	@Override
	public boolean isPluListNameAvailable(String pluName, int nbr) {
		if (! isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		PluList plulist = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByName(appctx, pluName);
		closeApplicationContext(appctx);
		if (plulist == null || plulist.getNumber() == nbr) {
			return true;
		}
		return false;
	}

	private Map<String, Object> mapPluList(PluList plulist) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (plulist != null) {
			map.put("number", String.valueOf(plulist.getNumber()));
			map.put("name", plulist.getName());
			map.put("active", (plulist.isActive() ? "true" : "false"));
			map.put("description", plulist.getDescription());
			if (plulist.getImage() != null) {
				map.put("image", plulist.getImage());
			}
			List<Map<String, Object>> plunumbers = new ArrayList<Map<String, Object>>();
			for (PluNumber plu : plulist.getPluNumbers()) {
				plunumbers.add(mapPluNumber(plu));
			}
			map.put("plunumbers", plunumbers);
		}
		return map;
	}

	/**
	 * Returns the data for a new PluList with number and proposedNumber.
	 * 
	 * @return The number and proposedNumber.
	 */
	@Override
	public Map<String, Object> makeNewPluList() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isPluListAvailable(0)));
		response.put("active", "true");
		return response;
	}
	
/**
 * Save PluList.
 * @return response with number for the new or existing PLU.
 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> savePluList(Map<String, Object> plulist) {
		Map<String, Object> response = null;
		int oldnbr = (plulist.get("oldnbr")!=null) ? Integer.valueOf((String)plulist.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		PluList plu;
		if (oldnbr == -1) {
			plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).newInstance(appctx);
		} else {
			plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, oldnbr);
		}
		if (plu != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)plulist.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			plu.setNumber(nbr);
			plu.setName((String)plulist.get("name"));
			plu.setDescription((String)plulist.get("description"));
			if (plulist.get("image") != null) {
				if ("-1".equals(plulist.get("image"))) {
					plu.setImage(null);
				} else {
					plu.setImage((String)plulist.get("image"));
				}
			}
			plu.setActive(("true".equals(plulist.get("active"))));
			appctx.getPersistencySession().beginTransaction();
			PluNumber[] oldPluNumbers = plu.getPluNumbers();
			for (PluNumber pn: oldPluNumbers) {
				if (containsPluNumber((List<Map<String, Object>>)plulist.get("plunumbers"), pn.getNumber()) == false) {
					plu.removePluNumber(pn);
					((PluNumberManager)ApplicationController.getInstance().getBusinessService(appctx, "PluNumberManager")).delete(appctx, pn);
					appctx.getPersistencySession().flush();
				}
			}
			int nextId = ((PluNumberManager) ApplicationController.getInstance().getBusinessService(appctx, "PluNumberManager")).getNextAvailableId(appctx);
			for (Map<String, Object> plunumber : (List<Map<String, Object>>)plulist.get("plunumbers")) {
				Integer number = (Integer)plunumber.get("number");
				PluNumber pn = null;
				if (containsPluNumber(oldPluNumbers, number) == true) {
					for (PluNumber nr : plu.getPluNumbers()) {
						if (nr.getNumber() == number) {
							pn = nr;
						}
					}
				} else {
					pn = (PluNumber) ((PluNumberManager)ApplicationController.getInstance().getBusinessService(appctx, "PluNumberManager")).newInstance(appctx);
					plu.addPluNumber(pn);
					((PluNumberImpl)pn).setId(nextId++);
				}
				if (pn != null) {
					pn.setNumber(number);
					pn.setPluList(plu);
					String acode = "" + plunumber.get("code");
					if (!"null".equals(acode) && StringUtils.trimToNull(acode) != null) {
						pn.setAlphacode("" + plunumber.get("code"));
					} else {
						pn.setAlphacode(null);
					}
					pn.setPriceLevel((Integer)plunumber.get("pricelevel"));
					Integer aNbr = (Integer)plunumber.get("article");
					SalesArticle article = (SalesArticle)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, aNbr);
					pn.setArticle(article);
					try {
						((PluNumberManager)ApplicationController.getInstance().getBusinessService(appctx, "PluNumberManager")).save(appctx, pn);
					} catch (Exception e) {
						return null;
					}
				}
			}
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).save(appctx, plu);
			appctx.getPersistencySession().commitTransaction();
			response = getPluList(plu.getNumber()); // replaces oldnbr
		}
		closeApplicationContext(appctx);
		return response;
	}

	
	private boolean containsPluNumber(PluNumber[] pluNumbers, int aNumber) {
		if (pluNumbers == null) return false;
		for (PluNumber pn : pluNumbers) {
			if (pn.getNumber() == aNumber) return true;
		}
		return false;
	}
	
	private boolean containsPluNumber(List<Map<String, Object>> pluNumbers, int aNumber) {
		if (pluNumbers == null) return true;
		for (Map<String, Object> pn : pluNumbers) {
			if ((Integer)pn.get("number") == aNumber) return true;
		}
		return false;
	}

	/**
	 * Deletes the PluList.
	 * 
	 * @param nbr PluList number
	 * @return Boolean
	 */
	@Override
	public boolean deletePluList(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PluList plulist = (PluList)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, nbr);
			if (plulist == null) return true;
			List<Integer> matches = new ArrayList<Integer>();
			if (matches.isEmpty() == false) return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).delete(appctx, plulist);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/**
	 * Returns the sales article with the number <code>nbr</code>.
	 * 
	 * @param nbr The number of the sales article that needs to be retrieved.
	 * @return Map with information about the sales article.
	 */
	@Override
	public Map<String,Object> getArticle(int nbr) {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
		Map<String,Object> map = mapArticle(appctx, article);
		closeApplicationContext(appctx);
		return map;
	}




  /**
 * Session bean for the web interface; the method shown builds the article and price overview as
 * plain maps and lists, so callers need no domain classes.
 */


    /**
     * Gets the sales articles of the current organization together with their prices.
     * 
     * @param type the sales article type to filter by, or null for all types.
     * @param idSet the set of sales article ids to return. If null, all ids are returned; if empty, none.
     * @return null if not logged in, otherwise a List of Maps each containing the following parameters:<br>
     *         Article details: "id", "active", "number", "name", "description", "image", 5 "names",
     *         "displayname", "instructions", "type", "minusprice", "locked", "quantitycontrolactive",
     *         "currentquantity", "notificationquantity", "usestandardquantity", "standardquantity", 5 "descriptions",
     *         "meccode", "detailcategory", "financetype", "meccodes", "sortorder", "pricelevel", "priority",
     *         "splitallowed", "negativeTender", "colour", "usenetto", "number1", "number2".<br>
     *         <br>
     *         Article prices list ("prices") with prices details: Map: "id", "active, "site.number", "site.name",
     *         "menucard.number", "menucard.name", "vat1", "vat2", "vat3", "bon1", "bon2", "bon3", "bon4", "bon5","coursebon",
     *         "stockarticles.number", "stockarticles.name", 20 "prices", "priceperunit", "fixedprice", 20 "pricemaps",
     *         "openprice", "provisionfree", "rabattable", "weightingarticle", "withfax", "showtenders", "cancellationreason",
     *         "manualprint", "preparationtime", "bondelay", "controllingtime", "dd".<br>
     *         Tenders, chains, tender exclusions and tender mec codes: "tenderlist", "chainlist", "tenderexclusionlist",
     *         "tendermeclist".<br>
     *         Tags: List of Maps "tags" with details: 1 tag: Map: "number", "name".<br>
     */
    public List<Map<String, Object>> getArticlesV2(SalesArticleType type, List<Integer> idSet) {
        // Callers must treat null as "not logged in", distinct from an empty list, which means no
        // matching articles.
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The "Decimal Places" master value is the format for every stored Long quantity and price
        // converted below, so one lookup serves the whole call.
        String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");

        // Builds a comma-separated id list for the SQL IN clause, e.g. [3, 7] gives ", 3, 7", and
        // cutting the first two characters leaves "3, 7".
        StringBuilder set = new StringBuilder();
        if (idSet != null) {
            for (Integer id : idSet) {
                set.append(", " + id);
            }
        }
        String ids = set.toString();
        ids = ids.length() > 0 ? ids.substring(2) : "";
        // A null idSet means no id filter. An empty idSet returns the empty list before any query
        // is run, because "IN ()" would not be valid SQL.
        if (idSet == null) {
            ids = null;
        } else if (ids.isEmpty()) {
            return list;
        }

        try {
            // Collects the ids of the articles actually found, so the price query fetches only
            // prices for those articles.
            StringBuilder articleIds = new StringBuilder();

            // an article appears once per additional mec code; only its first row creates the entry
            List<List<Object>> articles = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.is_active, salesarticles.number, salesarticles.name, salesarticles.description, " +
                    "salesarticles.image, salesarticles.name1, salesarticles.name2, salesarticles.name3, salesarticles.name4, " +
                    "salesarticles.name5, salesarticles.name_display, salesarticles.instructions, salesarticles.type, " +
                    "salesarticles.minusprice, salesarticles.locked, " +
                    "salesarticles.quantity_control_active, salesarticles.current_quantity, salesarticles.notification_quantity, " +
                    "salesarticles.standard_quantity_active, salesarticles.standard_quantity, " +
                    "salesarticles.description1, salesarticles.description2, salesarticles.description3, " +
                    "salesarticles.description4, salesarticles.description5, meccodes.number, meccodes.name, " +
                    "detailcategories.number, detailcategories.name, " +
                    "financetypes.number, financetypes.name, meccodes_1.id, meccodes_1.number, meccodes_1.name, salesarticles.sortorder_id, salesarticles.pricelevel_id, " +
                    "salesarticles.priority, salesarticles.allowed_split_always, salesarticles.allowed_negative_tender, salesarticles.colour, salesarticles.use_netto, " +
                    "salesarticles.number1, salesarticles.number2 " +
                            "FROM ((((((MecCodes_SalesArticles meccodes_salesarticles LEFT OUTER JOIN MecCodes meccodes_1 ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id)) RIGHT OUTER JOIN SalesArticles salesarticles ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) " +
                            "LEFT OUTER JOIN SortOrders sortorders ON (salesarticles.organization_id = sortorders.organization_id) AND (salesarticles.sortorder_id = sortorders.id)) " +
                            "LEFT OUTER JOIN PriceLevels pricelevels ON (salesarticles.organization_id = pricelevels.organization_id) AND (salesarticles.pricelevel_id = pricelevels.id)) " +
                            "JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) " +
                            "JOIN DetailCategories detailcategories ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) " +
                            "JOIN FinanceTypes financetypes ON (salesarticles.organization_id = financetypes.organization_id) AND (salesarticles.financetype_id = financetypes.id) " +
                            "WHERE salesarticles.organization_id = " + appctx.getOrganizationId() + " AND salesarticles.id <> 0 AND salesarticles.number >= 0 " +
                            (type != null ? " AND salesarticles.type = '" + type.name() + "'" : "") + (ids != null ? " AND salesarticles.id IN (" + ids + ")" : "") + " ORDER BY salesarticles.number ASC;");

            // Each row is one article joined with one of its additional mec codes, so an article
            // with three such codes arrives as three rows with the same id. getArticleMap finds
            // the entry already built for that id.
            for (List<Object> article : articles) {
                Map<String, Object> map = getArticleMap(list, (Integer) article.get(0));
                if (map == null) {
                    map = new HashMap<String, Object>();
                    list.add(map);
                    // Only first rows append here, so every article id appears in the price filter
                    // exactly once.
                    articleIds.append(", " + article.get(0));

                    map.put("id", article.get(0));
                    // Only "Y" gives "true"; any other value, including null, gives "false". The
                    // same rule applies to every Y/N flag below.
                    map.put("active", "Y".equals(article.get(1)) ? "true" : "false");
                    // String.valueOf turns a null number into the text "null", not into null.
                    map.put("number", String.valueOf(article.get(2)));
                    map.put("name", article.get(3));
                    map.put("description", article.get(4));
                    // Blank image names become null, so callers test for null only.
                    map.put("image", StringUtils.trimToNull((String) article.get(5)));
                    map.put("name1", article.get(6));
                    map.put("name2", article.get(7));
                    map.put("name3", article.get(8));
                    map.put("name4", article.get(9));
                    map.put("name5", article.get(10));
                    map.put("displayname", article.get(11));
                    map.put("instructions", article.get(12));
                    map.put("type", article.get(13));
                    map.put("minusprice", "Y".equals(article.get(14)) ? "true" : "false");
                    map.put("locked", "Y".equals(article.get(15)) ? "true" : "false");
                    map.put("quantitycontrolactive", "Y".equals(article.get(16)) ? "true" : "false");
                    // Quantities are stored as scaled Longs and converted with the decimal-places
                    // format before the 6-digit formatting.
                    map.put("currentquantity", formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(17), format)));
                    map.put("notificationquantity", formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(18), format)));
                    map.put("usestandardquantity", "Y".equals(article.get(19)) ? "true" : "false");
                    map.put("standardquantity", formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(20), format)));
                    map.put("description1", article.get(21));
                    map.put("description2", article.get(22));
                    map.put("description3", article.get(23));
                    map.put("description4", article.get(24));
                    map.put("description5", article.get(25));
                    map.put("meccode.number", String.valueOf(article.get(26)));
                    map.put("meccode.name", article.get(27));
                    map.put("detailcategory.number", String.valueOf(article.get(28)));
                    map.put("detailcategory.name", article.get(29));
                    map.put("financetype.number", String.valueOf(article.get(30)));
                    map.put("financetype.name", article.get(31));
                    // The mec code columns 32 to 34 come from the outer join and are null when the
                    // article has no additional mec code; in that case no "meccodes" key is set.
                    if (article.get(32) != null) {
                        DomainObjectOverview meccodes = new DomainObjectOverviewImpl();
                        meccodes.add(new DomainObjectOverview.Entry(((Integer) article.get(32)).intValue(), (Integer) article.get(33), (String) article.get(34)));
                        map.put("meccodes", meccodes);
                    }
                    if (article.get(35) != null) {
                        // Sort order and price level are stored as ids, and the map carries their
                        // numbers, which costs one DAO read per article. A row the DAO cannot find
                        // leaves the key unset.
                        SortOrder so = (SortOrder) SortOrderDao.getInstance().read(appctx, (Integer) article.get(35));
                        if (so != null) {
                            map.put("sortorder", so.getNumber());
                        }
                    }
                    // From column 36 on, each value is guarded by the row size and by null. When a
                    // column is absent the key is unset, or takes the default in its else branch.
                    if (article.size() >= 37 && article.get(36) != null) {
                        PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance().read(appctx, (Integer) article.get(36));
                        if (pl != null) {
                            map.put("pricelevel", pl.getNumber());
                        }
                    }
                    if (article.size() >= 38 && article.get(37) != null) {
                        // The outer check already excludes null, so priority is set from the
                        // column here; 0 is used only when the column is absent or null.
                        Integer priority = (Integer) article.get(37);
                        if (priority != null) {
                            map.put("priority", priority.intValue());
                        } else {
                            map.put("priority", 0);
                        }
                    } else {
                        map.put("priority", 0);
                    }
                    if (article.size() >= 39 && article.get(38) != null) {
                        map.put("splitallowed", "Y".equals(article.get(38)) ? "true" : "false");
                    } else {
                        // The default here is "N", while a present value gives "true" or "false".
                        // Callers must accept both spellings.
                        map.put("splitallowed", "N");
                    }
                    if (article.size() >= 40 && article.get(39) != null) {
                        map.put("negativeTender", "Y".equals(article.get(39)) ? "true" : "false");
                    } else {
                        map.put("negativeTender", "N");
                    }
                    if (article.size() >= 41 && article.get(40) != null) {
                        // Colour.valueOf needs the stored text to match a constant name exactly;
                        // any other text throws IllegalArgumentException and aborts the whole
                        // call.
                        map.put("colour", Colour.valueOf("" + article.get(40)));
                    } else {
                        map.put("colour", Colour.NOTSET);
                    }
                    if (article.size() >= 42 && article.get(41) != null) {
                        map.put("usenetto", "Y".equals(article.get(41)) ? "true" : "false");
                    } else {
                        map.put("usenetto", "N");
                    }
                    if (article.size() >= 43 && article.get(42) != null) {
                        map.put("number1", article.get(42));
                    }
                    if (article.size() >= 44 && article.get(43) != null) {
                        map.put("number2", article.get(43));
                    }
                    // Created empty here and filled by the price loop below, which reaches it
                    // through the article map.
                    List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();
                    map.put("prices", prices);
                } else {
                    // A further row for a known article only adds its extra mec code to the
                    // overview created from the first row.
                    DomainObjectOverview meccodes = (DomainObjectOverview) map.get("meccodes");
                    meccodes.add(new DomainObjectOverview.Entry(((Integer) article.get(32)).intValue(), (Integer) article.get(33), (String) article.get(34)));
                }
            }
            // The raw rows are no longer needed once the maps are built.
            articles.clear();

            ids = articleIds.toString();
            // If no article was found, ids becomes null and the price query runs without an IN
            // filter. Rows for unknown articles are then skipped by the null check in the price
            // loop.
            ids = ids.length() > 0 ? ids.substring(2) : null;

            // Column layout of each price row by index: 0 article id, 1 price id, 2 active, 3-4
            // site, 5-6 menu card, 7-12 vat1 to vat3, 13-22 bon1 to bon5, 23-24 course bon, 25-26
            // virtual course bon, 27-36 virtual bon1 to bon5, 37-38 stock article, 39-58 price1 to
            // price20, 59 price per unit, 60 fixed price, 61-80 price maps, 81-88 flags, 89-91
            // times, 92-93 tag, 94-96 tender article, 97 dd active, 98 dd mode, 99-100 terminal,
            // 101-102 waiter. Any change to the select list must keep the index walk below and the
            // fixed indexes 92 to 96 in step.
            String sql = "SELECT salesarticleprices.article_id, salesarticleprices.id, salesarticleprices.is_active, " +
                    "sites.number, sites.name, " +
                    "menucards.number, menucards.name, vats.number, vats.name, vats_1.number, vats_1.name, vats_2.number, vats_2.name,  " +
                    "documents.number, documents.name, documents_1.number, documents_1.name, documents_2.number, documents_2.name, " +
                    "documents_3.number, documents_3.name, documents_4.number, documents_4.name, coursedoc.number, coursedoc.name,  " +
                    "vcoursedoc.number, vcoursedoc.name, " +
                    "virtualdocuments.number, virtualdocuments.name, virtualdocuments_1.number, virtualdocuments_1.name, " +
                    "virtualdocuments_2.number, virtualdocuments_2.name, virtualdocuments_3.number, virtualdocuments_3.name, " +
                    "virtualdocuments_4.number, virtualdocuments_4.name, stockarticles.number, stockarticles.name, " +
                    "salesarticleprices.price1, salesarticleprices.price2, salesarticleprices.price3, salesarticleprices.price4, " +
                    "salesarticleprices.price5, salesarticleprices.price6, salesarticleprices.price7, salesarticleprices.price8, " +
                    "salesarticleprices.price9, salesarticleprices.price10, salesarticleprices.price11, salesarticleprices.price12, " +
                    "salesarticleprices.price13, salesarticleprices.price14, salesarticleprices.price15, salesarticleprices.price16, " +
                    "salesarticleprices.price17, salesarticleprices.price18, salesarticleprices.price19, salesarticleprices.price20, " +
                    "salesarticleprices.price_per_unit, salesarticleprices.price_fixed, salesarticleprices.pricemap1, " +
                    "salesarticleprices.pricemap2, salesarticleprices.pricemap3, salesarticleprices.pricemap4, salesarticleprices.pricemap5, " +
                    "salesarticleprices.pricemap6, salesarticleprices.pricemap7, salesarticleprices.pricemap8, salesarticleprices.pricemap9, " +
                    "salesarticleprices.pricemap10, salesarticleprices.pricemap11, salesarticleprices.pricemap12, salesarticleprices.pricemap13, " +
                    "salesarticleprices.pricemap14, salesarticleprices.pricemap15, salesarticleprices.pricemap16, salesarticleprices.pricemap17, " +
                    "salesarticleprices.pricemap18, salesarticleprices.pricemap19, salesarticleprices.pricemap20, salesarticleprices.open_price, " +
                    "salesarticleprices.provision_free, salesarticleprices.rabatt_able, salesarticleprices.weighting_article, " +
                    "salesarticleprices.with_fax, salesarticleprices.show_tenders, salesarticleprices.cancellationreason, " +
                    "salesarticleprices.manual_printing, salesarticleprices.preparation_time, salesarticleprices.bon_delay, " +
                    "salesarticleprices.controlling_time, tags.number, tags.name, salesarticles.id, salesarticles.number, " +
                    "salesarticles.name, salesarticleddmodes.is_active, salesarticleddmodes.ddmode, terminals.number, terminals.name, " +
                    "waiters.number, waiters.name " +
                    " FROM ((((((((((((((((((((((" +
                    "SalesArticlePrices salesarticleprices  LEFT OUTER JOIN Documents documents ON " +
                    "(salesarticleprices.organization_id = documents.organization_id) AND (salesarticleprices.bon1_id = documents.id)) " +
                    " JOIN Sites sites ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)) " +
                    "JOIN MenuCards menucards ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)) " +
                    "LEFT OUTER JOIN Vats vats_2 ON (salesarticleprices.vat3_id = vats_2.id) AND (salesarticleprices.organization_id = vats_2.organization_id)) " +
                    "LEFT OUTER JOIN Vats vats ON (salesarticleprices.vat1_id = vats.id) AND (salesarticleprices.organization_id = vats.organization_id)) " +
                    "LEFT OUTER JOIN Vats vats_1 ON (salesarticleprices.vat2_id = vats_1.id) AND (salesarticleprices.organization_id = vats_1.organization_id)) " +
                    " LEFT OUTER JOIN Documents documents_1 ON (salesarticleprices.bon2_id = documents_1.id) AND (salesarticleprices.organization_id = documents_1.organization_id)) " +
                    "LEFT OUTER JOIN Documents documents_2 ON (salesarticleprices.organization_id = documents_2.organization_id) AND (salesarticleprices.bon3_id = documents_2.id)) " +
                    " LEFT OUTER JOIN Documents documents_3 ON (salesarticleprices.bon4_id = documents_3.id) AND (salesarticleprices.organization_id = documents_3.organization_id)) " +
                    " LEFT OUTER JOIN Documents documents_4 ON (salesarticleprices.organization_id = documents_4.organization_id) AND (salesarticleprices.bon5_id = documents_4.id)) " +
                    " LEFT OUTER JOIN Documents coursedoc ON (salesarticleprices.organization_id = coursedoc.organization_id) AND (salesarticleprices.course_bon_id = coursedoc.id) " +
                    " LEFT OUTER JOIN VirtualDocuments vcoursedoc ON (salesarticleprices.organization_id = vcoursedoc.organization_id) AND (salesarticleprices.vcourse_bon_id = vcoursedoc.id) " +
                    " LEFT OUTER JOIN VirtualDocuments virtualdocuments ON (salesarticleprices.organization_id = virtualdocuments.organization_id) AND (salesarticleprices.vbon1_id = virtualdocuments.id)) " +
                    "LEFT OUTER JOIN VirtualDocuments virtualdocuments_1 ON (salesarticleprices.vbon2_id = virtualdocuments_1.id) AND (salesarticleprices.organization_id = virtualdocuments_1.organization_id)) " +
                    "LEFT OUTER JOIN VirtualDocuments virtualdocuments_2 ON (salesarticleprices.organization_id = virtualdocuments_2.organization_id) AND (salesarticleprices.vbon3_id = virtualdocuments_2.id)) " +
                    "LEFT OUTER JOIN VirtualDocuments virtualdocuments_3 ON (salesarticleprices.vbon4_id = virtualdocuments_3.id) AND (salesarticleprices.organization_id = virtualdocuments_3.organization_id)) " +
                    "LEFT OUTER JOIN VirtualDocuments virtualdocuments_4 ON (salesarticleprices.organization_id = virtualdocuments_4.organization_id) AND (salesarticleprices.vbon5_id = virtualdocuments_4.id)) " +
                    "LEFT OUTER JOIN StockArticles stockarticles ON (salesarticleprices.organization_id = stockarticles.organization_id) AND (salesarticleprices.stockarticle_id = stockarticles.id)) " +
                    "LEFT OUTER JOIN Tags_SalesArticlePrices tags_salesarticleprices ON (tags_salesarticleprices.organization2_id = salesarticleprices.organization_id) AND (tags_salesarticleprices.salesarticleprices_id = salesarticleprices.id)) " +
                    "LEFT OUTER JOIN Tags tags ON (tags_salesarticleprices.organization1_id = tags.organization_id) AND (tags_salesarticleprices.tag_id = tags.id)) " +
                    "LEFT OUTER JOIN TenderAssociation tenderassociation ON (tenderassociation.article_price_id = salesarticleprices.id) AND (tenderassociation.organization1_id = salesarticleprices.organization_id)) " +
                    "LEFT OUTER JOIN SalesArticles salesarticles ON (tenderassociation.tender_article_id = salesarticles.id) AND (tenderassociation.organization2_id = salesarticles.organization_id)) " +
                    "LEFT OUTER JOIN SalesArticleDDModes salesarticleddmodes ON (salesarticleddmodes.organization_id = salesarticleprices.organization_id) AND (salesarticleddmodes.salesarticle_id = salesarticleprices.article_id) AND (salesarticleddmodes.menucard_id = salesarticleprices.menucard_id) AND (salesarticleddmodes.site_id = salesarticleprices.site_id)) " +
                    "LEFT OUTER JOIN Waiters waiters ON (salesarticleddmodes.waiter_id = waiters.id) AND (salesarticleddmodes.organization_id = waiters.organization_id)) " +
                    "LEFT OUTER JOIN Terminals terminals ON (salesarticleddmodes.dd_id = terminals.id) AND (salesarticleddmodes.organization_id = terminals.organization_id) " +
                    "WHERE salesarticleprices.organization_id = " + appctx.getOrganizationId() +
                    (ids != null ? " AND salesarticleprices.article_id IN (" + ids + ")" : "") + " ORDER BY salesarticleprices.article_id ASC ;";

            // The tag and tender joins multiply rows: a price with two tags and three tenders
            // arrives as six rows, all sharing price id 1.
            List<List<Object>> prices = appctx.getPersistencySession().executeJdbcQueryArray(sql);

            for (List<Object> price : prices) {
                Map<String, Object> article = getArticleMap(list, (Integer) price.get(0));
                // Skips price rows whose article is not in the result, which can happen only when
                // the query ran without an id filter.
                if (article == null) {
                    continue;
                }

                List<Map<String, Object>> priceList = (List<Map<String, Object>>) article.get("prices");
                // Looks up the price by its id within this article's price list; null means this
                // is the first row for the price.
                Map<String, Object> map = getArticlePriceMap(priceList, (Integer) price.get(1));
                if (map == null) {

                    // index is pre-incremented before each read, so each put reads the next
                    // column. Starting at 0 makes the first read column 1, the price id.
                    int index = 0;
                    map = new HashMap<String, Object>();
                    priceList.add(map);

                    map.put("id", price.get(++index));
                    map.put("active", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("site.number", String.valueOf(price.get(++index)));
                    map.put("site.name", price.get(++index));
                    map.put("menucard.number", String.valueOf(price.get(++index)));
                    map.put("menucard.name", price.get(++index));
                    // Each number/name pair is read only when the number is not null. The name is
                    // read as index + 1, and the bare ++index after the block steps past it.
                    if (price.get(++index) != null) {
                        map.put("vat1.number", String.valueOf(price.get(index)));
                        map.put("vat1.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("vat2.number", String.valueOf(price.get(index)));
                        map.put("vat2.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("vat3.number", String.valueOf(price.get(index)));
                        map.put("vat3.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon1.number", String.valueOf(price.get(index)));
                        map.put("bon1.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon2.number", String.valueOf(price.get(index)));
                        map.put("bon2.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon3.number", String.valueOf(price.get(index)));
                        map.put("bon3.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon4.number", String.valueOf(price.get(index)));
                        map.put("bon4.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon5.number", String.valueOf(price.get(index)));
                        map.put("bon5.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("coursebon.number", String.valueOf(price.get(index)));
                        map.put("coursebon.name", price.get(index + 1));
                    }
                    ++index;
                    // The virtual course bon is read after the plain one and writes the same keys
                    // with a "v_" prefix. When both are set, the virtual one wins.
                    if (price.get(++index) != null) {
                        map.put("coursebon.number", "v_" + String.valueOf(price.get(index)));
                        map.put("coursebon.name", price.get(index + 1));
                    }
                    ++index;
                    // Virtual bons 1 to 5 likewise overwrite bon1 to bon5, marked by the "v_"
                    // prefix, so a caller can tell the two kinds apart by the number text.
                    if (price.get(++index) != null) {
                        map.put("bon1.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon1.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon2.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon2.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon3.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon3.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon4.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon4.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon5.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon5.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("stockarticles.number", String.valueOf(price.get(index)));
                        map.put("stockarticles.name", price.get(index + 1));
                    }
                    ++index;

                    // price1 and the price per unit go through formatDouble4, while the other
                    // prices use formatDouble, so their text can differ in precision.
                    map.put("price1", formatDouble4(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price2", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price3", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price4", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price5", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price6", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price7", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price8", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price9", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price10", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price11", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price12", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price13", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price14", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price15", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price16", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price17", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price18", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price19", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price20", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("priceperunit", formatDouble4(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("fixedprice", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));

                    // Price map values are passed through unconverted, null included.
                    map.put("pricemap1", price.get(++index));
                    map.put("pricemap2", price.get(++index));
                    map.put("pricemap3", price.get(++index));
                    map.put("pricemap4", price.get(++index));
                    map.put("pricemap5", price.get(++index));
                    map.put("pricemap6", price.get(++index));
                    map.put("pricemap7", price.get(++index));
                    map.put("pricemap8", price.get(++index));
                    map.put("pricemap9", price.get(++index));
                    map.put("pricemap10", price.get(++index));
                    map.put("pricemap11", price.get(++index));
                    map.put("pricemap12", price.get(++index));
                    map.put("pricemap13", price.get(++index));
                    map.put("pricemap14", price.get(++index));
                    map.put("pricemap15", price.get(++index));
                    map.put("pricemap16", price.get(++index));
                    map.put("pricemap17", price.get(++index));
                    map.put("pricemap18", price.get(++index));
                    map.put("pricemap19", price.get(++index));
                    map.put("pricemap20", price.get(++index));

                    map.put("openprice", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("provisionfree", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("rabattable", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("weightingarticle", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("withfax", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("showtenders", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("cancellationreason", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("manualprint", "Y".equals(price.get(++index)) ? "true" : "false");
                    // A null time gives "0"; otherwise the stored value is rendered as text.
                    map.put("preparationtime", price.get(++index) == null ? "0" : String.valueOf(price.get(index)));
                    map.put("bondelay", price.get(++index) == null ? "0" : String.valueOf(price.get(index)));
                    map.put("controllingtime", price.get(++index) == null ? "0" : String.valueOf(price.get(index)));

                    // The first row starts the tag list and tender overview with at most one entry
                    // each. Later rows of the same price add to them in the else branch.
                    List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
                    map.put("tags", tags);
                    if (price.get(++index) != null) {
                        Map<String, Object> tag = new HashMap<String, Object>();
                        tags.add(tag);
                        tag.put("number", String.valueOf(price.get(index)));
                        tag.put("name", price.get(index + 1));
                    }
                    ++index;
                    DomainObjectOverview tenders = new DomainObjectOverviewImpl();
                    map.put("tenderlist", tenders);
                    if (price.get(++index) != null) {
                        tenders.add(new DomainObjectOverview.Entry(((Integer) price.get(index)).intValue(), (Integer) price.get(index + 1), (String) price.get(index + 2)));
                    }
                    // Skips the tender number and name (95, 96) and lands on column 97, the dd
                    // active flag, without pre-incrementing.
                    ++index;
                    ++index;
                    ++index;

                    // The dd columns come from an outer join, so a null active flag means no dd
                    // mode row exists for this article, menu card and site. All dd keys are then
                    // left out.
                    if (price.get(index) != null) {
                        map.put("dd.active", "Y".equals(price.get(index)) ? "true" : "false");
                        map.put("dd.mode", price.get(++index));
                        map.put("dd.terminal.number", String.valueOf(price.get(++index)));
                        map.put("dd.terminal.name", price.get(++index));
                        map.put("dd.tapster.number", String.valueOf(price.get(++index)));
                        map.put("dd.tapster.name", price.get(++index));
                    }

                    // Chains, tender exclusions and tender mec codes are loaded with one query
                    // each, per distinct price rather than per row. This costs three extra queries
                    // for every price.
                    int id = (Integer) price.get(1);

                    List<List<Object>> chainarticles = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.number, salesarticles.name " +
                            "FROM (ChainAssociation chainassociation JOIN SalesArticles salesarticles ON (chainassociation.chain_article_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) " +
                            "JOIN SalesArticlePrices salesarticleprices ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id) " +
                            "WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = " + appctx.getOrganizationId() + ") ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview chains = new DomainObjectOverviewImpl();
                    map.put("chainlist", chains);
                    if (!chainarticles.isEmpty()) {
                        for (List<Object> art : chainarticles) {
                            chains.add(new DomainObjectOverview.Entry(((Integer)art.get(0)).intValue(), (Integer)art.get(1), (String)art.get(2)));
                        }
                    }
                    chainarticles.clear();

                    // This query reuses the alias chainassociation for the tender exclusion table;
                    // only the table name differs from the chain query.
                    List<List<Object>> tenderexclusions = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.number, salesarticles.name " +
                            "FROM (TenderExclusiveAssociation chainassociation JOIN SalesArticles salesarticles ON (chainassociation.tender_article_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) " +
                            "JOIN SalesArticlePrices salesarticleprices ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id) " +
                            "WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = " + appctx.getOrganizationId() + ") ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview tenderexclusionlist = new DomainObjectOverviewImpl();
                    map.put("tenderexclusionlist", tenderexclusionlist);
                    if (!tenderexclusions.isEmpty()) {
                        for (List<Object> art : tenderexclusions) {
                            tenderexclusionlist.add(new DomainObjectOverview.Entry(((Integer)art.get(0)).intValue(), (Integer)art.get(1), (String)art.get(2)));
                        }
                    }
                    tenderexclusions.clear();

                    // In this query the alias salesarticles names the MecCodes table, so the
                    // entries hold mec code id, number and name.
                    List<List<Object>> tendermecs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.number, salesarticles.name " +
                            "FROM (TenderMecAssociation chainassociation JOIN MecCodes salesarticles ON (chainassociation.meccode_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) " +
                            "JOIN SalesArticlePrices salesarticleprices ON (chainassociation.salesarticleprices_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id) " +
                            "WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = " + appctx.getOrganizationId() + ") ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview tendermeclist = new DomainObjectOverviewImpl();
                    map.put("tendermeclist", tendermeclist);
                    if (!tendermecs.isEmpty()) {
                        for (List<Object> art : tendermecs) {
                            tendermeclist.add(new DomainObjectOverview.Entry(((Integer)art.get(0)).intValue(), (Integer)art.get(1), (String)art.get(2)));
                        }
                    }
                    tendermecs.clear();

                } else {
                    // further rows of an already known price only add their tag and tender

                    List<Map<String, Object>> tags = (List<Map<String, Object>>) map.get("tags");
                    // 92 and 93 are the tag number and name, the same positions the index walk
                    // reaches for the first row. Tags are deduplicated by number text, because the
                    // tender join repeats each tag once per tender.
                    if (price.get(92) != null) {
                        boolean found = false;
                        for (Map<String, Object> tag : tags) {
                            if (String.valueOf(price.get(92)).equals(tag.get("number"))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            Map<String, Object> tag = new HashMap<String, Object>();
                            tags.add(tag);
                            tag.put("number", String.valueOf(price.get(92)));
                            tag.put("name", price.get(93));
                        }
                    }

                    DomainObjectOverview tenders = (DomainObjectOverview) map.get("tenderlist");
                    // 94 to 96 are the tender article id, number and name. Tenders are
                    // deduplicated by id, because the tag join repeats each tender once per tag.
                    if (price.get(94) != null) {
                        boolean found = false;
                        for (DomainObjectOverview.Entry tender : tenders) {
                            if (tender.getId() == ((Integer) price.get(94)).intValue()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            tenders.add(new DomainObjectOverview.Entry(((Integer) price.get(94)).intValue(), (Integer) price.get(95), (String) price.get(96)));
                        }
                    }
                }

                // Sorts this article's price list after every price row, so the list is ordered
                // whenever the loop ends, whatever order the rows arrived in.
                Collections.sort(priceList, new SalesArticlePriceComparator());

            }
            prices.clear();

        } finally {
            // Closes the context on every exit from the try block, including exceptions from a
            // cast, a query or Colour.valueOf.
            closeApplicationContext(appctx);
        }
        return list;
    }




    @Override
    public List<java.util.Map<String,Object>> getArticles(SalesArticleType type, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite) {
        if (!isLoggedIn()) { return null; }
        List<Integer> ids = null;
        if (parentMecCode != -1 || parentDetailCategory != -1 || parentSite != -1 || parentMenuCard != -1) {
        	ApplicationContext appctx = this.getApplicationContext();
            ids = new ArrayList<>();
            List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
                    "SELECT " +
            		"salesarticles.id " +
            		"FROM " + 
            		"((((((SalesArticlePrices salesarticleprices JOIN Sites sites " +
            		"ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)) " +
            		"JOIN MenuCards menucards " +
            		"ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)) " +
            		"RIGHT OUTER JOIN SalesArticles salesarticles " +
            		"ON (salesarticleprices.organization_id = salesarticles.organization_id) AND (salesarticleprices.article_id = salesarticles.id)) " +
            		"JOIN MecCodes meccodes " +
            		"ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) " +
            		"JOIN DetailCategories detailcategories " +
            		"ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) " +
            		"LEFT OUTER JOIN MecCodes_SalesArticles meccodes_salesarticles " +
            		"ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) " +
            		"LEFT OUTER JOIN MecCodes meccodes_1 " +
            		"ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) " +
            		"WHERE " +
            		"salesarticles.organization_id = " + appctx.getOrganizationId() + (parentMecCode != -1 ? " AND (meccodes.number = " + parentMecCode + " OR meccodes_1.number = " + parentMecCode + ")" : "") + (parentDetailCategory != -1 ? " AND detailcategories.number = " + parentDetailCategory : "") + (parentSite != -1 ? " AND sites.number = " + parentSite : "") + (parentMenuCard != -1 ? " AND menucards.number = " + parentMenuCard : "") + ";");
            for (List<Object> id : result) { if (!ids.contains(id.get(0))) { ids.add((Integer)id.get(0)); } }
            this.closeApplicationContext(appctx);
        }
        return this.getArticlesV2(type, ids);
    }

    @Override
    public List<java.util.Map<String,Object>> getArticles(String query, SalesArticleType type, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite) {
    	if (!isLoggedIn()) { return null; }
    	List<Integer> ids = null;
        if (query != null || parentMecCode != -1 || parentDetailCategory != -1 || parentSite != -1 || parentMenuCard != -1) {
        	ApplicationContext appctx = this.getApplicationContext();	
            ids = new ArrayList<>();
            List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
                    ("SELECT " +
            		"salesarticles.id " +
            		"FROM " + 
            		"(((((((((Categories categories JOIN GrossCategories grosscategories " +
            		"ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) " +
            		"JOIN DetailCategories detailcategories " +
            		"ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id)) " +
            		"JOIN SalesArticles salesarticles " +
            		"ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) " +
            		"JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) " +
            		"JOIN MecCodeGroups meccodegroups " +
            		"ON (meccodes.meccodegroup_id = meccodegroups.id) AND (meccodes.organization_id = meccodegroups.organization_id)) " +
            		"LEFT OUTER JOIN SalesArticlePrices salesarticleprices " +
            		"ON (salesarticleprices.organization_id = salesarticles.organization_id) AND (salesarticleprices.article_id = salesarticles.id)) " +
            		"JOIN Sites sites " +
            		"ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)) " +
            		"JOIN MenuCards menucards " +
            		"ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)) " +
            		"LEFT OUTER JOIN MecCodes_SalesArticles meccodes_salesarticles " +
            		"ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) " +
            		"LEFT OUTER JOIN MecCodes meccodes_1 " +
            		"ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) " +
            		"WHERE (" +
            		"(UPPER(salesarticles.name) LIKE UPPER(:name)) OR (UPPER(meccodes.name) LIKE UPPER(:name)) OR (UPPER(meccodegroups.name) LIKE UPPER(:name))" +
            		" OR (UPPER(detailcategories.name) LIKE UPPER(:name)) OR (UPPER(categories.name) LIKE UPPER(:name)) OR (UPPER(grosscategories.name) LIKE UPPER(:name))" +
            		" OR (UPPER(sites.name) LIKE UPPER(:name)) OR (UPPER(menucards.name) LIKE UPPER(:name)) OR (UPPER(meccodes_1.name) LIKE UPPER(:name)) " +
            		"OR (CONCAT(salesarticles.number) LIKE UPPER(:name))" +
            		") AND salesarticles.organization_id = ")
            		// quotes in the search text are doubled so it stays one SQL literal
            		.replace(":name", "'" + (query != null ? query.replace("'", "''") : query) + "'") + appctx.getOrganizationId() + (parentMecCode != -1 ? " AND meccodes.number = " + parentMecCode : "") + (parentDetailCategory != -1 ? " AND detailcategories.number = " + parentDetailCategory : "") + (parentSite != -1 ? " AND sites.number = " + parentSite : "") + (parentMenuCard != -1 ? " AND menucards.number = " + parentMenuCard : "") + ";");
            for (List<Object> id : result) { if (!ids.contains(id.get(0))) { ids.add((Integer)id.get(0)); } }
			this.closeApplicationContext(appctx);
        } 
    	return this.getArticlesV2(type, ids);
    }
    
    @Override
    public DomainObjectOverview getArticleOverview(SalesArticleType type) {
        ApplicationContext appctx = this.getApplicationContext();
        DomainObjectOverview o = new DomainObjectOverviewImpl();
        List<java.util.Map<String,Object>> list = this.getArticles(type, -1, -1, -1, -1);
        for (java.util.Map<String,Object> m : list) {
            if (type == null || type.name().equals(m.get("type"))) {
                DomainObjectOverview.Entry e = new DomainObjectOverview.Entry((Integer)m.get("id"), Integer.valueOf((String)m.get("number")), (String)m.get("name"));
                e.getParams().put("type", SalesArticleType.valueOf((String)m.get("type")));
                e.getParams().put("number1", m.get("number1"));
                e.getParams().put("number2", m.get("number2"));
                o.add(e);
            }
        }
        this.closeApplicationContext(appctx);
        return o;
    }
    
    @Override
    public DomainObjectOverview getArticleOverview(String query, SalesArticleType type) {
        ApplicationContext appctx = this.getApplicationContext();
        DomainObjectOverview o = new DomainObjectOverviewImpl();
        List<java.util.Map<String,Object>> list = this.getArticles(query, type, -1, -1, -1, -1);
        for (java.util.Map<String,Object> m : list) {
            if (type == null || type.name().equals(m.get("type"))) {
                DomainObjectOverview.Entry e = new DomainObjectOverview.Entry((Integer)m.get("id"), Integer.valueOf((String)m.get("number")), (String)m.get("name"));
                e.getParams().put("type", m.get("type"));
                o.add(e);
            }
        }
        this.closeApplicationContext(appctx);
        return o;
    }
    
    @Override
    public DomainObjectOverview getArticleOverview(String query, SalesArticleType type, int parentMenuCard, int parentSite) {
    	ApplicationContext appctx = this.getApplicationContext();
    	DomainObjectOverview o = new DomainObjectOverviewImpl();
    	List<java.util.Map<String,Object>> list = this.getArticles(query, type, -1, -1, parentMenuCard, parentSite);
    	for (java.util.Map<String,Object> m : list) {
    		if (type == null || type.name().equals(m.get("type"))) {
    			DomainObjectOverview.Entry e = new DomainObjectOverview.Entry((Integer)m.get("id"), Integer.valueOf((String)m.get("number")), (String)m.get("name"));
    			e.getParams().put("type", m.get("type"));
    			o.add(e);
    		}
    	}
    	this.closeApplicationContext(appctx);
    	return o;
    }

    private java.util.Map<String,Object> getArticleMap(List<Map<String,Object>> list, Integer id) {
    	for (java.util.Map<String,Object> m : list) {
    		if (((Integer)m.get("id")).intValue() == id.intValue()) {
    			return m;
    		}
    	}
    	return null;
    }
    
    private java.util.Map<String,Object> getArticlePriceMap(List<Map<String,Object>> list, Integer id) {
    	for (java.util.Map<String,Object> m : list) {
    		if (((Integer)m.get("id")).intValue() == id.intValue()) {
    			return m;
    		}
    	}
    	return null;
    }
    
    private java.util.Map<String,Object> mapArticle(ApplicationContext appctx, SalesArticle article) {
        java.util.Map<String,Object> map = new java.util.HashMap<String,Object>();
        if (article != null) {
            map.put("id", String.valueOf(article.getId()));
            map.put("number", String.valueOf(article.getNumber()));
            map.put("name", article.getName());
            map.put("name1", article.getName1());
            map.put("name2", article.getName2());
            map.put("name3", article.getName3());
            map.put("name4", article.getName4());
            map.put("name5", article.getName5());
            map.put("displayname", article.getDisplayName());
            map.put("description", article.getDescription());
            map.put("description1", article.getDescription1());
            map.put("description2", article.getDescription2());
            map.put("description3", article.getDescription3());
            map.put("description4", article.getDescription4());
            map.put("description5", article.getDescription5());
            map.put("instructions", article.getInstructions());
            map.put("type", article.getType().name());
            map.put("meccode.number", String.valueOf(article.getMainMecCode().getNumber()));
            map.put("meccode.name", article.getMainMecCode().getName());
            map.put("detailcategory.number", String.valueOf(article.getDetailCategory().getNumber()));
            map.put("detailcategory.name", article.getDetailCategory().getName());
            map.put("financetype.number", String.valueOf(article.getFinanceType().getNumber()));
            map.put("financetype.name", article.getFinanceType().getName());
            if (article.getFiscalClass() != null) {
                map.put("fiscalclass.number", String.valueOf(article.getFiscalClass().getNumber()));
                map.put("fiscalclass.name", article.getFiscalClass().getName());
            }
            map.put("active", (article.isActive() ? "true" : "false"));
            map.put("locked", (article.isLocked() ? "true" : "false"));
            if (article.getImage() != null) { map.put("image", article.getImage()); }
            if (article.getSortOrder() != null) { map.put("sortorder", String.valueOf(article.getSortOrder().getNumber())); }
            if (article.getPriceLevel() != null) { map.put("pricelevel", String.valueOf(article.getPriceLevel().getNumber())); }
            map.put("minusprice", (article.isMinusPrice() ? "true" : "false"));
            map.put("splitallowed", (article.isSplitAllowed() ? "true" : "false"));
            map.put("negativeTender", (article.isNegativeTender() ? "true" : "false"));
            map.put("colour", article.getColour().toString());
            map.put("usenetto", "true");
            map.put("quantitycontrolactive", (article.isQuantityControlActive() ? "true" : "false"));
            map.put("usestandardquantity", (article.isStandardQuantityActive() ? "true" : "false"));
            String format = ((MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
            String quantity = formatDouble6(MathImpl.getInstance().convert(Long.valueOf(article.getCurrentQuantity()), format));
            if (quantity.endsWith("000000")) { quantity = quantity.substring(0, quantity.length() - 7); }
            map.put("currentquantity", quantity);
            quantity = formatDouble6(MathImpl.getInstance().convert(Long.valueOf(article.getStandardQuantity()), format));
            if (quantity.endsWith("000000")) { quantity = quantity.substring(0, quantity.length() - 7); }
            map.put("standardquantity", quantity);
            quantity = formatDouble6(MathImpl.getInstance().convert(Long.valueOf(article.getNotificationQuantity()), format));
            if (quantity.endsWith("000000")) { quantity = quantity.substring(0, quantity.length() - 7); }
            map.put("notificationquantity", quantity);
            quantity = formatDouble6(MathImpl.getInstance().convert(Long.valueOf(article.getNewQuantity()), format));
            if (quantity.endsWith("000000")) { quantity = quantity.substring(0, quantity.length() - 7); }
            map.put("delayedquantity", quantity);
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
            map.put("delaytimestamp", sdf.format(new java.util.Date(article.getQuantityTimestamp())));
            List<java.util.Map<String,Object>> prices = new ArrayList<java.util.Map<String,Object>>();
            for (SalesArticlePrice price : article.getPrices()) {
                prices.add(mapArticlePrice(appctx, article, price));
            }
            Collections.sort(prices, new SalesArticlePriceComparator());
            map.put("prices", prices);
            DomainObjectOverview meccodes = new DomainObjectOverviewImpl();
            for (MecCode m : article.getMecCodes()) {
                meccodes.add(new DomainObjectOverview.Entry(m.getId(), m.getNumber(), m.getName()));
            }
            map.put("meccodes", meccodes);
            map.put("priority", article.getPriority());
            map.put("number1", article.getNumber1());
            map.put("number2", article.getNumber2());
        }
        return map;
    }



	/**
	 * Flattens one price row of an article into a string-keyed map. Related objects appear as
	 * ".number"/".name" pairs, and those pairs are left out when the object is null. A null price
	 * gives an empty map.
	 */
	private Map<String, Object> mapArticlePrice(ApplicationContext appctx, SalesArticle article, SalesArticlePrice price) {
		// "Decimal Places" from master data is the format that turns the stored long price values
		// into decimals.
		String format = ((MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
		
		Map<String, Object> map = new HashMap<String, Object>();
		if (price != null) {
			map.put("menucard.number", String.valueOf(price.getMenuCard().getNumber()));
			map.put("menucard.name", price.getMenuCard().getName());
			map.put("site.number", String.valueOf(price.getSite().getNumber()));
			map.put("site.name", price.getSite().getName());
			if (price.getVat1() != null) {
				map.put("vat1.number", String.valueOf(price.getVat1().getNumber()));
				map.put("vat1.name", price.getVat1().getName());
			}
			if (price.getVat2() != null) {
				map.put("vat2.number", String.valueOf(price.getVat2().getNumber()));
				map.put("vat2.name", price.getVat2().getName());
			}
			if (price.getVat3() != null) {
				map.put("vat3.number", String.valueOf(price.getVat3().getNumber()));
				map.put("vat3.name", price.getVat3().getName());
			}
			map.put("active", price.isActive() ? "true" : "false");
			// Every amount goes through the same convert-and-format step with the format above.
			map.put("price1", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice1()), format)));
			map.put("price2", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice2()), format)));
			map.put("price3", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice3()), format)));
			map.put("price4", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice4()), format)));
			map.put("price5", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice5()), format)));
			map.put("price6", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice6()), format)));
			map.put("price7", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice7()), format)));
			map.put("price8", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice8()), format)));
			map.put("price9", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice9()), format)));
			map.put("price10", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice10()), format)));
			map.put("price11", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice11()), format)));
			map.put("price12", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice12()), format)));
			map.put("price13", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice13()), format)));
			map.put("price14", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice14()), format)));
			map.put("price15", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice15()), format)));
			map.put("price16", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice16()), format)));
			map.put("price17", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice17()), format)));
			map.put("price18", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice18()), format)));
			map.put("price19", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice19()), format)));
			map.put("price20", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPrice20()), format)));
			map.put("priceperunit", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getPricePerUnit()), format)));
			map.put("fixedprice", formatDouble(MathImpl.getInstance().convert(Long.valueOf(price.getFixedPrice()), format)));
			map.put("pricemap1", price.getPriceMapping1());
			map.put("pricemap2", price.getPriceMapping2());
			map.put("pricemap3", price.getPriceMapping3());
			map.put("pricemap4", price.getPriceMapping4());
			map.put("pricemap5", price.getPriceMapping5());
			map.put("pricemap6", price.getPriceMapping6());
			map.put("pricemap7", price.getPriceMapping7());
			map.put("pricemap8", price.getPriceMapping8());
			map.put("pricemap9", price.getPriceMapping9());
			map.put("pricemap10", price.getPriceMapping10());
			map.put("pricemap11", price.getPriceMapping11());
			map.put("pricemap12", price.getPriceMapping12());
			map.put("pricemap13", price.getPriceMapping13());
			map.put("pricemap14", price.getPriceMapping14());
			map.put("pricemap15", price.getPriceMapping15());
			map.put("pricemap16", price.getPriceMapping16());
			map.put("pricemap17", price.getPriceMapping17());
			map.put("pricemap18", price.getPriceMapping18());
			map.put("pricemap19", price.getPriceMapping19());
			map.put("pricemap20", price.getPriceMapping20());
			if (price.getBon1() != null) {
				map.put("bon1.number", String.valueOf(price.getBon1().getNumber()));
				map.put("bon1.name", price.getBon1().getName());
			}
			if (price.getBon2() != null) {
				map.put("bon2.number", String.valueOf(price.getBon2().getNumber()));
				map.put("bon2.name", price.getBon2().getName());
			}
			if (price.getBon3() != null) {
				map.put("bon3.number", String.valueOf(price.getBon3().getNumber()));
				map.put("bon3.name", price.getBon3().getName());
			}
			if (price.getBon4() != null) {
				map.put("bon4.number", String.valueOf(price.getBon4().getNumber()));
				map.put("bon4.name", price.getBon4().getName());
			}
			if (price.getBon5() != null) {
				map.put("bon5.number", String.valueOf(price.getBon5().getNumber()));
				map.put("bon5.name", price.getBon5().getName());
			}
			if (price.getCourseBon() != null) {
				map.put("coursebon.number", String.valueOf(price.getCourseBon().getNumber()));
				map.put("coursebon.name", price.getCourseBon().getName());
			}
			// V bons, when set, replace the bon entries above; their numbers get a "v_" prefix
			if (price.getVBon1() != null) {
				map.put("bon1.number", "v_" + String.valueOf(price.getVBon1().getNumber()));
				map.put("bon1.name", price.getVBon1().getName());
			}
			if (price.getVBon2() != null) {
				map.put("bon2.number", "v_" + String.valueOf(price.getVBon2().getNumber()));
				map.put("bon2.name", price.getVBon2().getName());
			}
			if (price.getVBon3() != null) {
				map.put("bon3.number", "v_" + String.valueOf(price.getVBon3().getNumber()));
				map.put("bon3.name", price.getVBon3().getName());
			}
			if (price.getVBon4() != null) {
				map.put("bon4.number", "v_" + String.valueOf(price.getVBon4().getNumber()));
				map.put("bon4.name", price.getVBon4().getName());
			}
			if (price.getVBon5() != null) {
				map.put("bon5.number", "v_" + String.valueOf(price.getVBon5().getNumber()));
				map.put("bon5.name", price.getVBon5().getName());
			}
			if (price.getVCourseBon() != null) {
				map.put("coursebon.number", "v_" + String.valueOf(price.getVCourseBon().getNumber()));
				map.put("coursebon.name", price.getVCourseBon().getName());
			}
			map.put("openprice", price.isOpenPrice() ? "true" : "false");
			// These two are stored as raw booleans, while the other flags are stored as the
			// strings "true"/"false".
			map.put("provisionfree", price.isProvisionFree());
			map.put("rabattable", price.isRabattable());
			map.put("weightingarticle", price.isWeightingArticle() ? "true" : "false");
			map.put("withfax", price.isWithFax() ? "true" : "false");
			map.put("showtenders", price.showTenders() ? "true" : "false");
			map.put("cancellationreason", price.isCancellationReasonMandatory() ? "true" : "false");
			// Tender and chain articles are reduced to id, number and name entries.
			DomainObjectOverview tenders = new DomainObjectOverviewImpl();
			for (SalesArticle a : price.getTenderArticles()) {
				tenders.add(new DomainObjectOverview.Entry(a.getId(), a.getNumber(), a.getName()));
			}
			map.put("tenderlist", tenders);
			DomainObjectOverview chains = new DomainObjectOverviewImpl();
			for (SalesArticle a : price.getChainArticles()) {
				chains.add(new DomainObjectOverview.Entry(a.getId(), a.getNumber(), a.getName()));
			}
			map.put("chainlist", chains);
			map.put("preparationtime", price.getPreparationTime());
			map.put("controllingtime", price.getControllingTime());
			map.put("bondelay", price.getBonDelay());
			map.put("manualprint", price.isManualPrinting() ? "true" : "false");
			if (price.getStockArticle() != null) {
				map.put("stockarticle.number", String.valueOf(price.getStockArticle().getNumber()));
				map.put("stockarticle.name", price.getStockArticle().getName());
			}
			// Each tag becomes its own small map of number and name.
			List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
			for (Tag t : price.getTags()) {
				Map<String, Object> tag = new HashMap<String, Object>();
				tags.add(tag);
				tag.put("number", String.valueOf(t.getNumber()));
				tag.put("name", t.getName());
			}
			map.put("tags", tags);
			// The DD mode is looked up for this price's menu card and site, and its keys are
			// present only when one exists.
			SalesArticleDDMode ddMode = article.getDDMode(price.getMenuCard(), price.getSite());
			if (ddMode != null) {
				map.put("dd.active", ddMode.isActive() ? "true" : "false");
				map.put("dd.mode", ddMode.getDDMode().name());
				if (ddMode.getDD() != null) {
					map.put("dd.terminal.number", String.valueOf(ddMode.getDD().getNumber()));
					map.put("dd.terminal.name", ddMode.getDD().getName());
				}
				if (ddMode.getTapster() != null) {
					map.put("dd.tapster.number", String.valueOf(ddMode.getTapster().getNumber()));
					map.put("dd.tapster.name", ddMode.getTapster().getName());
				}
			}
		}
		return map;
	}
	

	/**
	 * Returns true unless the caller is not logged in or checkNumbers throws. The context is
	 * closed either way.
	 */
	@Override
	public boolean checkArticle(int artnr, String number) throws AmadeusConfigurationException {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		try {
			SalesArticleDao.getInstance().checkNumbers(appctx, artnr, number, null, false, true);
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/**
	 * Checks the article numbers first, then makes sure neither the alphacode nor the PLU number
	 * already exists in another PLU list. Any clash ends in an AmadeusConfigurationException.
	 * Returns false only when the caller is not logged in.
	 */
	@Override
	public boolean checkPluNumber(int artnr, int number, String alphacode, int plulistnr) throws AmadeusConfigurationException {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		try {
			SalesArticleDao.getInstance().checkNumbers(appctx, number, alphacode, "" + number, true, false);
			
			String mysql = "Select plunumbers.alphacode, plunumbers.number from PluNumbers plunumbers ";
			mysql += " INNER JOIN PluLists plulists  ON (plunumbers.list = plulists.id) AND (plunumbers.organization_id = plulists.organization_id)";
			
			// A non-numeric alphacode falls back to 0, which turns off the alphacode query below.
			int alphaasnumber = 0;
			try {
				alphaasnumber = new Integer(alphacode).intValue();
			} catch (NumberFormatException e) {
				alphaasnumber = 0;
			}
			// escape the alphacode for use inside the SQL string literal
			String alphacodeSql = StringUtils.replace(StringUtils.replace(alphacode, "\\", "\\\\"), "'", "''");
			// Rows in the list being edited (plulistnr) are excluded, so only clashes with other
			// PLU lists count.
			String where = " WHERE (plunumbers.alphacode = '"+alphacodeSql+"' OR plunumbers.number = "+alphaasnumber+" ) AND (plulists.number != "+plulistnr+")";
			// The PLU number is matched against both the alphacode column and the number column,
			// so 42 clashes with an alphacode "42" in another list too.
			String where1 = " WHERE (plunumbers.alphacode = '"+number+"' OR plunumbers.number = "+number+" ) AND (plulists.number != "+plulistnr+")";

			// Both queries are limited to the caller's organization.
			String whrerorg = " AND plunumbers.organization_id = "+appctx.getOrganizationId();
			// The alphacode is checked only when it parses to a non-zero integer and is not blank.
			// For example "12" is looked up as alphacode '12' or number 12, while "ABC" parses to
			// 0 and is skipped.
			if (alphaasnumber != 0 && StringUtils.trimToNull(alphacode)!=null){
				List<List<Object>> result = (List<List<Object>>)appctx.getPersistencySession().executeJdbcQueryArray(mysql + where + whrerorg );
				if (result.size() > 0) throw new AmadeusConfigurationException("Alphacode "+alphacode+" ist in anderen Plu Liste vorhanden");
			}

			// This check always runs, whatever the alphacode was.
			List<List<Object>> result = (List<List<Object>>)appctx.getPersistencySession().executeJdbcQueryArray(mysql + where1 + whrerorg );
			if (result.size() > 0) throw new AmadeusConfigurationException("PluNumber "+number+" ist in anderen Plu Liste vorhanden");
		
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public int isArticleNumberAvailable(int number, boolean getnextnumber) {
		// Returns 0 when the caller is not logged in.
		if (!isLoggedIn()) return 0;
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		try {
			DataAccessObject dao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
			SalesArticle article = (SalesArticle)dao.readByNumber(appctx, number);
			// Number 0 means no number was chosen yet, so it is treated like a number that is
			// taken. Without getnextnumber the input is returned as it is, taken or not.
			if (article != null || number == 0) {
				if (getnextnumber)
					proposedNumber = SalesArticleDao.getInstance().getNextAvailableNumber(appctx);
				else proposedNumber = number;
			}
		} finally {
			closeApplicationContext(appctx);
	    }
		return proposedNumber;
	}
	
	@Override
	public String isArticleNumberinPluList(int number) {
		// Returns null when not logged in or when no list holds the number.
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		// A non-null result is joined with a trailing space, so ["A","B"] gives "A B ".
		String names[] = PluNumberManagerImpl.getInstance().getListFromPLUNumber(appctx, number) ;
		if (names != null) {
			String ret = "";
			for (String n : names) {
				ret+= n+" ";
			}
			closeApplicationContext(appctx);
			return ret;
		} 
		closeApplicationContext(appctx);
		return null;
	}
	
	@Override
	public Integer getAlternativeArticleName(String number) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		if (StringUtils.trimToNull(number) == null) {
			closeApplicationContext(appctx);
			return null;
		}
		try {
			// escape the number for use inside the SQL string literal
			String numberSql = StringUtils.replace(StringUtils.replace(number, "\\", "\\\\"), "'", "''");
			// The value is matched against either alternative number column. Only the first
			// matching row's article number is returned.
			String mysql = "SELECT number FROM SalesArticles WHERE '" + numberSql + "' IN( number1, number2) AND organization_id = "+appctx.getOrganizationId()+";";
			List<List<Object>> list  = (List<List<Object>>)appctx.getPersistencySession().executeJdbcQueryArray(mysql);
			// No match returns null. Any exception is printed and also ends in null.
			if (list.isEmpty() ) return null;
			else return (Integer)list.get(0).get(0);
		} catch (Exception e) {
			e.printStackTrace();
	    } finally {
			closeApplicationContext(appctx);
	    }
		return null;
		
	}
	
	@Override
	public boolean isArticleNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		SalesArticle article = (SalesArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		// A name counts as available if no article uses it, or if the one using it is article nbr
		// itself. This lets an article keep its own name when saved again.
		return article == null || article.getNumber() == nbr;
	}
	
	@Override
	public Map<String, Object> makeNewArticle(int parentMenuCard, int parentSite) {
		ApplicationContext appctx = getApplicationContext();
		
		Map<String, Object> response = new HashMap<String, Object>();
		// -1 marks an article that has not been saved yet.
		response.put("number", String.valueOf(-1));
		// Passing 0 with getnextnumber always asks for the next free article number.
		response.put("proposedNumber", String.valueOf(isArticleNumberAvailable(0,true)));
		response.put("financetype.number", "1");
		response.put("financetype.name", "Umsatz");
		response.put("active", "true");
		response.put("quantitycontrolactive", "false");
		response.put("usestandardquantity", "false");
		response.put("currentquantity", "0");
		response.put("standardquantity", "0");
		response.put("notificationquantity", "0");
		response.put("priority", "0");
		List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();
		// -1 means no parent. A menu card parent wins over a site parent. With a menu card, one
		// price row is made for each site assigned to it.
		if (parentMenuCard != -1) {
			MenuCard m = (MenuCard)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, parentMenuCard);
			if (m != null) {
				for (Site s : m.getAssignedSites()) {
					Map<String, Object> price = new HashMap<String, Object>();
					price.put("menucard.number", String.valueOf(m.getNumber()));
					price.put("menucard.name", m.getName());
					price.put("site.number", String.valueOf(s.getNumber()));
					price.put("site.name", s.getName());
					price.put("active", "true");
					for (int i=1; i < 20; i++)
						price.put("price"+i, "0,00");
					price.put("priceperunit", "0,00");
					price.put("fixedprice", "0,00");
					prices.add(price);
				}
			}
		} else if (parentSite != -1) {
			// With a site parent, one price row is made for each menu card that has this site
			// assigned.
			Site s = (Site)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, parentSite);
			if (s != null) {
				MenuCard[] menucards = (MenuCard[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
				if (menucards != null) {
					for (MenuCard m : menucards) {
						// The match depends on how Site defines equality.
						if (m.getAssignedSites().contains(s)) {
							Map<String, Object> price = new HashMap<String, Object>();
							price.put("menucard.number", String.valueOf(m.getNumber()));
							price.put("menucard.name", m.getName());
							price.put("site.number", String.valueOf(s.getNumber()));
							price.put("site.name", s.getName());
							price.put("active", "true");
							price.put("preparationtime", "0");
							price.put("controllingtime", "0");
							price.put("bondelay", "0");
							for (int i=1; i < 20; i++)
								price.put("price"+i, "0,00");
							price.put("priceperunit", "0,00");
							price.put("fixedprice", "0,00");
							prices.add(price);
						}
					}
				}
			}
		} else {
			// With no parent there is one default row for menu card 0 and site 0, without names.
			Map<String, Object> price = new HashMap<String, Object>();
			price.put("menucard.number", "0");
			price.put("site.number", "0");
			price.put("active", "true");
			for (int i=1; i < 20; i++)
				price.put("price"+i, "0,00");
			price.put("priceperunit", "0,00");
			price.put("fixedprice", "0,00");
			prices.add(price);
		}
		response.put("prices", prices);
		closeApplicationContext(appctx);
		return response;
	}
	
	
	



	@Override
	public Map<String, Object> saveArticle(Map<String, Object> article) {
		Map<String, Object> response = null;
		
		// An absent "oldnbr" gives -1, which marks a new article; any other value must parse as an
		// int or the whole call throws, and it names the article to load and update.
		int oldnbr = article.get("oldnbr") != null ? Integer.valueOf((String) article.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		
		try {
			SalesArticle salesArticle;
			if (oldnbr == -1)
				salesArticle = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).newInstance(appctx);
			else {
				salesArticle = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, oldnbr);
			}

			if (salesArticle != null) {
				int nbr;
				// A missing or non-numeric number stores 0.
				try {
					nbr = Integer.valueOf((String) article.get("number"));
				}
				catch (NumberFormatException exc) {
					nbr = 0;
				}
				salesArticle.setNumber(nbr);

				salesArticle.setName((String) article.get("name"));
				salesArticle.setDescription((String) article.get("description"));
				// A blank image leaves the stored image unchanged; "-1" clears it; any other value
				// replaces it.
				if (StringUtils.trimToNull((String) article.get("image")) != null)
					if ("-1".equals(article.get("image")))
						salesArticle.setImage(null);
					else
						salesArticle.setImage((String) article.get("image"));

				// Boolean fields are true only for the exact lowercase string "true"; anything
				// else, including null, gives false.
				salesArticle.setActive("true".equals(article.get("active")));
				salesArticle.setLocked("true".equals(article.get("locked")));

				// An unknown or missing type falls back to MAIN.
				try {
					((SalesArticleImpl) salesArticle).setType(SalesArticleType.valueOf((String) article.get("type")));
				}
				catch (IllegalArgumentException exc) {
					((SalesArticleImpl) salesArticle).setType(SalesArticleType.MAIN);
				}
				catch (NullPointerException exc) {
					((SalesArticleImpl) salesArticle).setType(SalesArticleType.MAIN);
				}

				salesArticle.setDescription1((String) article.get("description1"));
				salesArticle.setDescription2((String) article.get("description2"));
				salesArticle.setDescription3((String) article.get("description3"));
				salesArticle.setDescription4((String) article.get("description4"));
				salesArticle.setDescription5((String) article.get("description5"));

				((SalesArticleImpl) salesArticle).setInstructions((String) article.get("instructions"));

				((SalesArticleImpl) salesArticle).setName1((String) article.get("name1"));
				((SalesArticleImpl) salesArticle).setName2((String) article.get("name2"));
				((SalesArticleImpl) salesArticle).setName3((String) article.get("name3"));
				((SalesArticleImpl) salesArticle).setName4((String) article.get("name4"));
				((SalesArticleImpl) salesArticle).setName5((String) article.get("name5"));
				((SalesArticleImpl) salesArticle).setDisplayName((String) article.get("displayname"));

				salesArticle.setMinusPrice("true".equals(article.get("minusprice")));
				salesArticle.setSplitAllowed("true".equals(article.get("splitallowed")));
				salesArticle.setNegativeTender("true".equals(article.get("negativeTender")));

				// A missing colour gives NOTSET; an unknown name throws IllegalArgumentException
				// out of the method.
				salesArticle.setColour(article.get("colour") == null ? Colour.NOTSET : Colour.valueOf("" + article.get("colour")));
				salesArticle.setUseNetto("true".equals(article.get("usenetto")));

				// Unlike the reads below, a detail category that is not found ends the call with a
				// null response, before anything is written.
				DetailCategory dcat = null;
				try {
					DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao");
					dcat = (DetailCategory) dao.readByNumber(appctx, Integer.valueOf((String) article.get("detailcategory")));
					((SalesArticleImpl) salesArticle).setDetailCategory(dcat);
					// Returning here leaves the article unsaved and the response null; the context
					// is still closed in the finally block.
					if (dcat == null)
						return response;
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				FinanceType ftype = null;
				try {
					DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao");
					ftype = (FinanceType) dao.readByNumber(appctx, Integer.valueOf((String) article.get("financetype")));
					((SalesArticleImpl) salesArticle).setFinanceType(ftype);
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				MecCode mec = null;
				try {
					DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao");
					mec = (MecCode) dao.readByNumber(appctx, Integer.valueOf((String) article.get("meccode")));
					((SalesArticleImpl) salesArticle).setMainMecCode(mec);
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				try {
					// A missing fiscal class clears it; a present one must be numeric.
					if (article.get("fiscalclass") != null) {
						DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FiscalClassDao");
						FiscalClass fclass = (FiscalClass) dao.readByNumber(appctx, Integer.valueOf((String) article.get("fiscalclass")));
						((SalesArticleImpl) salesArticle).setFiscalClass(fclass);
					} else
						((SalesArticleImpl) salesArticle).setFiscalClass(null);
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				try {
					SortOrder so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, Integer.valueOf((String) article.get("sortorder")));
					// A sort order with id 0 is treated as none; price level below does the same.
					if (so == null || so.getId() == 0) {
						salesArticle.setSortOrder(null);
					} else {
						salesArticle.setSortOrder(so);
					}
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				try {
					PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, Integer.valueOf((String) article.get("pricelevel")));
					if (plo == null || plo.getId() == 0) {
						salesArticle.setPriceLevel(null);
					} else {
						salesArticle.setPriceLevel(plo);
					}
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				// Mec codes are rebuilt from "meccodelist"; if it is absent or empty, the list
				// holds only the main mec code, provided one was found.
				salesArticle.getMecCodes().clear();
				if (article.get("meccodelist") != null && !((String) article.get("meccodelist")).isEmpty()) {
					String[] meccodelist = ((String) article.get("meccodelist")).split(",");
					for (String m : meccodelist) {
						int mnr;
						try {
							// Blank, non-numeric or 0 entries are skipped, and a code already in
							// the list is not added again.
							mnr = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(m));
						}
						catch (NumberFormatException exc) {
							mnr = 0;
						}
						if (mnr != 0) {
							MecCode mc = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, mnr);
							if (mc != null)
								if (!salesArticle.getMecCodes().contains(mc))
									salesArticle.getMecCodes().add(mc);
						}
					}
				} else if (mec != null)
					salesArticle.getMecCodes().add(mec);

				salesArticle.setQuantityControlActive("true".equals(article.get("quantitycontrolactive")));
				salesArticle.setStandardQuantityActive("true".equals(article.get("usestandardquantity")));

				// Quantities use the same conversion as prices; the timestamp and new quantity are
				// reset on every save.
				long currentQuantity = (article.get("currentquantity") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) article.get("currentquantity")))));
				salesArticle.setCurrentQuantity(currentQuantity);
				salesArticle.setQuantityTimestamp(0);
				salesArticle.setNewQuantity(0);

				long standardQuantity = (article.get("standardquantity") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) article.get("standardquantity")))));
				salesArticle.setStandardQuantity(standardQuantity);

				long notificationQuantity = (article.get("notificationquantity") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) article.get("notificationquantity")))));
				salesArticle.setNotificationQuantity(notificationQuantity);

				// A missing or non-numeric priority stores 0.
				int priority;
				try {
					priority = Integer.valueOf((String) article.get("priority"));
				}
				catch (NumberFormatException exc) {
					priority = 0;
				}
				salesArticle.setPriority(priority);

				// Blank alternate numbers are stored as null.
				salesArticle.setNumber1(StringUtils.trimToNull((String) article.get("number1")));
				salesArticle.setNumber2(StringUtils.trimToNull((String) article.get("number2")));

				// The article is saved once here, before prices are touched, so a new article has
				// its identity before prices and DD modes are attached to it.
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).save(appctx, salesArticle);
				appctx.getPersistencySession().commitTransaction();

				// Site 0 and menu card 0 are read here but not used further in this method.
				Site s0 = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, 0);
				MenuCard mc0 = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, 0);

				// A non-numeric site or menu card number becomes -1, used for the lookups below; a
				// missing one throws.
				int siteNbr;
				try {
					siteNbr = Integer.valueOf((String) article.get("site"));
				}
				catch (NumberFormatException exc) {
					siteNbr = -1;
				}
				int menucardNbr;
				try {
					menucardNbr = Integer.valueOf((String) article.get("menucard"));
				}
				catch (NumberFormatException exc) {
					menucardNbr = -1;
				}

				Site site = null;
				site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, siteNbr);

				MenuCard menucard = null;
				menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menucardNbr);

				// A price for the selected menu card and site is created only when "createnew" is
				// "true" and none exists yet; its VAT and bon fields are copied from the category
				// of the article's detail category.
				if (menucard != null && site != null) {
					if (salesArticle.getPrice(menucard, site) == null) {
						if ("true".equals(article.get("createnew"))) {
							SalesArticlePrice price = salesArticle.addPrice(menucard, site);
							// The detail category cannot be null here, because a missing one
							// returns early above.
							price.setVat1(salesArticle.getDetailCategory().getCategory().getVat1());
							price.setVat2(salesArticle.getDetailCategory().getCategory().getVat2());
							price.setBon1(salesArticle.getDetailCategory().getCategory().getBon1());
							price.setBon2(salesArticle.getDetailCategory().getCategory().getBon2());
							price.setBon3(salesArticle.getDetailCategory().getCategory().getBon3());
							price.setBon4(salesArticle.getDetailCategory().getCategory().getBon4());
							price.setBon5(salesArticle.getDetailCategory().getCategory().getBon5());
							appctx.getPersistencySession().save(price);
						}
					}
				}
				
				// "prices" must be present; a null list throws here after the first save has
				// already been committed.
				List<Map<String, Object>> prices = (List<Map<String, Object>>) article.get("prices");
				for (int i = 0; i < prices.size(); i++) {
					Map<String, Object> price = prices.get(i);

					// Each price entry must carry numeric "site.number" and "menucard.number"; a
					// non-numeric value throws and aborts the rest of the save.
					Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx,
							Integer.valueOf((String) price.get("site.number")));
					MenuCard m = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx,
							Integer.valueOf((String) price.get("menucard.number")));
					SalesArticlePrice p = salesArticle.getPrice(m, s);

					// A price is added only when both menu card and site exist; with either
					// missing the entry is skipped.
					if (p == null & m != null && s != null) {
						p = salesArticle.addPrice(m, s);
					}

					if (p != null) {
						// For an existing article the entity is reloaded from the session before
						// its DD mode is read or created for this menu card and site.
						if (oldnbr != -1) {
							appctx.getPersistencySession().refresh(salesArticle);
						}
						SalesArticleDDMode ddmode = salesArticle.getDDMode(m, s);
						if (ddmode == null & m != null && s != null) {
							ddmode = salesArticle.addDDMode(m, s);
						}
						if (ddmode != null) {
							// The DD mode stays active for any value except "NONE"; an unknown or
							// missing value sets the mode to NONE while the active flag still
							// follows the raw string.
							ddmode.setActive(!DDMode.NONE.name().equals(price.get("ddmode")));

							DDMode mode;
							try {
								mode = DDMode.valueOf((String) price.get("ddmode"));
							}
							catch (Exception exc) {
								mode = DDMode.NONE;
							}
							ddmode.setDDMode(mode);

							try {
								Terminal dd = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx,
										Integer.valueOf((String) price.get("dd")));
								ddmode.setDD(dd);
							}
							catch (Exception exc) {
								ddmode.setDD(null);
							}
							try {
								// "-1" explicitly clears the tapster; any unparseable value also
								// ends up as null.
								if ("-1".equals(price.get("tapster"))) // für null
									ddmode.setTapster(null);
								else {
									Waiter tapster = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx,
											Integer.valueOf((String) price.get("tapster")));
									ddmode.setTapster(tapster);
								}
							}
							catch (Exception exc) {
								ddmode.setTapster(null);
							}
						}

						p.setActive("true".equalsIgnoreCase((String) price.get("active")));

						Vat vat1 = price.get("vat1.number") != null ? (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(
								appctx, Integer.valueOf((String) price.get("vat1.number")).intValue()) : null;
						p.setVat1(vat1);
						Vat vat2 = price.get("vat2.number") != null ? (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(
								appctx, Integer.valueOf((String) price.get("vat2.number")).intValue()) : null;
						p.setVat2(vat2);

						Document bon1;
						// A bon number starting with "v_" refers to a virtual document: "v_12"
						// reads virtual document 12 and sets only the virtual bon, leaving the
						// plain bon as it was.
						if (price.get("bon1.number") != null && ((String) price.get("bon1.number")).startsWith("v_")) {
							VirtualDocument bon1v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon1.number")).substring(2)));
							p.setVBon1(bon1v);
						} else {
							// Without the "v_" prefix the plain bon is set, and a missing number
							// clears it to null; the virtual bon is left as it was.
							bon1 = price.get("bon1.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon1.number")).intValue()) : null;
							p.setBon1(bon1);
						}

						Document bon2;
						if (price.get("bon2.number") != null && ((String) price.get("bon2.number")).startsWith("v_")) {
							VirtualDocument bon2v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon2.number")).substring(2)));
							p.setVBon2(bon2v);
						} else {
							bon2 = price.get("bon2.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon2.number")).intValue()) : null;
							p.setBon2(bon2);
						}

						Document bon3;
						if (price.get("bon3.number") != null && ((String) price.get("bon3.number")).startsWith("v_")) {
							VirtualDocument bon3v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon3.number")).substring(2)));
							p.setVBon3(bon3v);
						} else {
							bon3 = price.get("bon3.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon3.number")).intValue()) : null;
							p.setBon3(bon3);
						}

						Document bon4;
						if (price.get("bon4.number") != null && ((String) price.get("bon4.number")).startsWith("v_")) {
							VirtualDocument bon4v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon4.number")).substring(2)));
							p.setVBon4(bon4v);
						} else {
							bon4 = price.get("bon4.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon4.number")).intValue()) : null;
							p.setBon4(bon4);
						}

						Document bon5;
						if (price.get("bon5.number") != null && ((String) price.get("bon5.number")).startsWith("v_")) {
							VirtualDocument bon5v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon5.number")).substring(2)));
							p.setVBon5(bon5v);
						} else {
							bon5 = price.get("bon5.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon5.number")).intValue()) : null;
							p.setBon5(bon5);
						}

						Document coursebon;
						if (price.get("coursebon.number") != null && ((String) price.get("coursebon.number")).startsWith("v_")) {
							VirtualDocument coursebonv = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
									"VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("coursebon.number")).substring(2)));
							p.setVCourseBon(coursebonv);
						} else {
							coursebon = price.get("coursebon.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
									"DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("coursebon.number")).intValue()) : null;
							p.setCourseBon(coursebon);
						}

						// Amounts arrive as decimal strings and are converted to the stored long
						// form by MathImpl; a missing value stores 0.
						long price1 = (price.get("price1") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price1")))));
						p.setPrice1(price1);
						long price2 = (price.get("price2") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price2")))));
						p.setPrice2(price2);
						long price3 = (price.get("price3") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price3")))));
						p.setPrice3(price3);
						long price4 = (price.get("price4") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price4")))));
						p.setPrice4(price4);
						long price5 = (price.get("price5") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price5")))));
						p.setPrice5(price5);
						long price6 = (price.get("price6") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price6")))));
						p.setPrice6(price6);
						long price7 = (price.get("price7") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price7")))));
						p.setPrice7(price7);
						long price8 = (price.get("price8") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price8")))));
						p.setPrice8(price8);
						long price9 = (price.get("price9") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price9")))));
						p.setPrice9(price9);
						long price10 = (price.get("price10") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price10")))));
						p.setPrice10(price10);
						long price11 = (price.get("price11") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price11")))));
						p.setPrice11(price11);
						long price12 = (price.get("price12") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price12")))));
						p.setPrice12(price12);
						long price13 = (price.get("price13") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price13")))));
						p.setPrice13(price13);
						long price14 = (price.get("price14") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price14")))));
						p.setPrice14(price14);
						long price15 = (price.get("price15") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price15")))));
						p.setPrice15(price15);
						long price16 = (price.get("price16") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price16")))));
						p.setPrice16(price16);
						long price17 = (price.get("price17") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price17")))));
						p.setPrice17(price17);
						long price18 = (price.get("price18") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price18")))));
						p.setPrice18(price18);
						long price19 = (price.get("price19") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price19")))));
						p.setPrice19(price19);
						long price20 = (price.get("price20") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price20")))));
						p.setPrice20(price20);
						long priceperunit = (price.get("priceperunit") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("priceperunit")))));
						p.setPricePerUnit(priceperunit);
						long pricefixed = (price.get("fixedprice") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("fixedprice")))));
						p.setFixedPrice(pricefixed);

						p.setPriceMapping1((String) price.get("pricemapping1"));
						p.setPriceMapping2((String) price.get("pricemapping2"));
						p.setPriceMapping3((String) price.get("pricemapping3"));
						p.setPriceMapping4((String) price.get("pricemapping4"));
						p.setPriceMapping5((String) price.get("pricemapping5"));
						p.setPriceMapping6((String) price.get("pricemapping6"));
						p.setPriceMapping7((String) price.get("pricemapping7"));
						p.setPriceMapping8((String) price.get("pricemapping8"));
						p.setPriceMapping9((String) price.get("pricemapping9"));
						p.setPriceMapping10((String) price.get("pricemapping10"));
						p.setPriceMapping11((String) price.get("pricemapping11"));
						p.setPriceMapping12((String) price.get("pricemapping12"));
						p.setPriceMapping13((String) price.get("pricemapping13"));
						p.setPriceMapping14((String) price.get("pricemapping14"));
						p.setPriceMapping15((String) price.get("pricemapping15"));
						p.setPriceMapping16((String) price.get("pricemapping16"));
						p.setPriceMapping17((String) price.get("pricemapping17"));
						p.setPriceMapping18((String) price.get("pricemapping18"));
						p.setPriceMapping19((String) price.get("pricemapping19"));
						p.setPriceMapping20((String) price.get("pricemapping20"));

						p.setOpenPrice("true".equals(price.get("openprice")));
						p.setProvisionFree("true".equals(price.get("provisionfree")));
						p.setRabattable("true".equals(price.get("rabattable")));
						p.setWeightingArticle("true".equals(price.get("weightingarticle")));
						p.setWithFax("true".equals(price.get("withfax")));
						p.setShowTenders("true".equals(price.get("showtenders")));
						p.setCancellationReasonMandatory("true".equals(price.get("cancellationreason")));

						// Missing or non-numeric times and delays fall back to 0.
						try {
							p.setPreparationTime(Integer.valueOf((String) price.get("preparationtime")));
						}
						catch (Exception exc) {
							p.setPreparationTime(0);
						}

						try {
							p.setControllingTime(Integer.valueOf((String) price.get("controllingtime")));
						}
						catch (Exception exc) {
							p.setControllingTime(0);
						}

						try {
							p.setBonDelay(Integer.valueOf((String) price.get("bondelay")));
						}
						catch (Exception exc) {
							p.setBonDelay(0);
						}

						((SalesArticlePriceImpl) p).setManualPrinting("true".equals(price.get("manualprint")));

						try {
							StockArticle stock = (StockArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
									"StockArticleDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("stockarticle")));

							// A stock article with id 0 is treated as none, the same as a missing
							// one.
							if (stock == null || stock.getId() == 0) {
								p.setStockArticle(null);
							} else {
								p.setStockArticle(stock);
							}
						}
						catch (Exception exc) {
							p.setStockArticle(null);
						}

						// Tender lists are replaced only for MAIN and TENDER articles; for other
						// types the existing tender lists on the price are kept as they are.
						if (salesArticle.getType() == SalesArticleType.MAIN || salesArticle.getType() == SalesArticleType.TENDER) {
							String tenderlist = (String) price.get("tenderlist");
							// Each list is cleared first and then rebuilt, so an absent list
							// leaves it empty; entries that are blank, non-numeric or 0 are
							// skipped, unknown numbers are ignored and duplicates are added once.
							p.getTenderArticles().clear();
							if (tenderlist != null) {
								String[] tenders = tenderlist.split(",");
								for (String tender : tenders) {
									int number;
									try {
										number = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(tender));
									}
									catch (NumberFormatException exc) {
										number = 0;
									}
									if (number != 0) {
										SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao"))
												.readByNumber(appctx, number);
										if (t != null)
											if (!p.getTenderArticles().contains(t))
												p.getTenderArticles().add(t);
									}
								}
							}

							String tenderexclusionlist = (String) price.get("tenderexclusionlist");
							p.getTenderExclusiveArticles().clear();
							if (tenderexclusionlist != null) {
								String[] tenders = tenderexclusionlist.split(",");
								for (String tender : tenders) {
									int number;
									try {
										number = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(tender));
									}
									catch (NumberFormatException exc) {
										number = 0;
									}
									if (number != 0) {
										SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao"))
												.readByNumber(appctx, number);
										if (t != null)
											if (!p.getTenderExclusiveArticles().contains(t))
												p.getTenderExclusiveArticles().add(t);
									}
								}
							}

							String tendermeclist = (String) price.get("tendermeclist");
							p.getTenderMecCodes().clear();
							if (tendermeclist != null) {
								String[] tenders = tendermeclist.split(",");
								for (String tender : tenders) {
									int number;
									try {
										number = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(tender));
									}
									catch (NumberFormatException exc) {
										number = 0;
									}
									if (number != 0) {
										MecCode t = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao"))
												.readByNumber(appctx, number);
										if (t != null)
											if (!p.getTenderMecCodes().contains(t))
													p.getTenderMecCodes().add(t);
									}
								}
							}
						}

						// Tags are rebuilt from "taglist"; unlike the other lists there is no
						// duplicate check, so a number repeated in the list is added once for each
						// time it appears.
						p.getTags().clear();
						if (price.get("taglist") != null && !((String) price.get("taglist")).isEmpty()) {
							
							String[] taglist = ((String) price.get("taglist")).split(",");
							for (String t : taglist) {
								int tnr;
								try {
									tnr = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(t));
								}
								catch (NumberFormatException exc) {
									tnr = 0;
								}
								if (tnr != 0) {
									Tag tag = (Tag) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TagDao"))
											.readByNumber(appctx, tnr);
									if (tag != null)
										p.getTags().add((Tag) tag);
								}
							}
						}
						
						// The chain list is rebuilt from "chainlist" in the same way as the tender
						// lists, for every article type.
						String chainlist = (String) price.get("chainlist");
						p.getChainArticles().clear();
						if (chainlist != null) {
							String[] chains = chainlist.split(",");
							for (String chain : chains) {
								int number;
								try {
									number = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(chain));
								}
								catch (NumberFormatException exc) {
									number = 0;
								}
								if (number != 0) {
									SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao"))
											.readByNumber(appctx, number);
									if (t != null)
										if (!p.getChainArticles().contains(t))
											p.getChainArticles().add(t);
								}
							}
						}
					}
				}
				
				// Article, prices and DD modes are committed in separate transactions in this
				// order, so each later step sees the earlier rows.
				appctx.getPersistencySession().beginTransaction();
				System.out.println("==> salesarticle");
				// The number check runs after all fields are set, so it sees the final number,
				// number1 and number2; the flag oldnbr == -1 tells it whether the article is new.
				SalesArticleDao.getInstance().checkNumbers(appctx, salesArticle.getNumber(), salesArticle.getNumber1(), salesArticle.getNumber2(), oldnbr == -1, true);
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).save(appctx, salesArticle);
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().commitTransaction();
				
				appctx.getPersistencySession().beginTransaction();
				System.out.println("==> salesarticleprice");
				// Each price is flushed as soon as it is saved, so a failure shows up at the price
				// that caused it.
				for (SalesArticlePrice p : salesArticle.getPrices()) {
					appctx.getPersistencySession().save(p);
					appctx.getPersistencySession().flush();
				}
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().commitTransaction();

				appctx.getPersistencySession().beginTransaction();
				System.out.println("==> ddmodes");
				for (SalesArticleDDMode ddm : salesArticle.getDDModes()) {
					System.out.println("==> ddmode " + ddm.getMenuCard().getName() + " " + ddm.getSite().getName());
					appctx.getPersistencySession().save(ddm);
					appctx.getPersistencySession().flush();
				}
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().commitTransaction();

				appctx.getPersistencySession().beginTransaction();
				System.out.println("==> salesarticleprice deletion");
				// "pricetodelete" is "menucardNumber,siteNumber"; the price is only removed when no table data refers to it
				if (article.get("pricetodelete") != null && ((String) article.get("pricetodelete")).contains(",")) {
					// The string is split as "menucardNumber,siteNumber": index 1 is the site and
					// index 0 the menu card, so "3,7" means menu card 3 at site 7.
					Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx,
							Integer.valueOf(((String) article.get("pricetodelete")).split(",")[1]));
					MenuCard m = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx,
							Integer.valueOf(((String) article.get("pricetodelete")).split(",")[0]));
					SalesArticlePrice p = salesArticle.getPrice(m, s);
					if (p != null) {
						List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray(
								"SELECT id FROM TableData WHERE article_id = " + salesArticle.getId() + " AND menucard_id = " + m.getId() + " AND site_id = " + s.getId() + " AND organization_id = "
										+ appctx.getOrganizationId() + ";");

						if (list.isEmpty())
							list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableDataArchive WHERE article_id = " + salesArticle.getId() + " AND menucard_id = "
									+ m.getId() + " AND site_id = " + s.getId() + " AND organization_id = " + appctx.getOrganizationId() + ";");

						if (list.isEmpty()) {
							// The price is looked up again and detached from the article before it
							// is removed from the session, and the matching DD mode, if any, goes
							// with it.
							p = salesArticle.getPrice(m, s);
							salesArticle.removePrice(p);
							appctx.getPersistencySession().remove(p);
							SalesArticleDDMode ddMode = salesArticle.getDDMode(m, s);
							if (ddMode != null)
								appctx.getPersistencySession().remove(ddMode);
						}
					}
				}
				
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().commitTransaction();

				// The response is built from the saved article; every early return before this
				// point yields null.
				response = mapArticle(appctx, salesArticle);
				
			}
		}
		finally {
			// The context is closed on every path, including early returns and exceptions.
			closeApplicationContext(appctx);
		}
		
		return response;
	} 


    @Override
    public boolean isWaiterRoleNameAvailable(String objName, int nbr)
    {
        if (!isLoggedIn())
            return false;
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByName(appctx, objName);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    @Override
    public boolean deleteArticle(int nbr)
    {
        ApplicationContext appctx = getApplicationContext();
        try
        {
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
            if (article == null)
                return true;
            // an article still referenced by current or archived table data cannot be deleted
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (article_id = :articleId) AND (organization_id = :orgId)").setParameter("articleId", article.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            if (!matches.isEmpty())
                return false;
            matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (article_id = :articleId) AND (organization_id = :orgId)").setParameter("articleId", article.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            if (!matches.isEmpty())
                return false;
            if (article.getId() != 0)
            {
                appctx.getPersistencySession().beginTransaction();
                appctx.getPersistencySession().createNativeQuery("DELETE FROM SalesArticlePrices WHERE organization_id = :orgId AND article_id = :artId").setParameter("orgId", appctx.getOrganizationId()).setParameter("artId", article.getId()).executeUpdate();
                appctx.getPersistencySession().createNativeQuery("DELETE FROM SalesArticles WHERE organization_id = :orgId AND id = :artId").setParameter("orgId", appctx.getOrganizationId()).setParameter("artId", article.getId()).executeUpdate();
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().evict(article);
            }
        } finally
        {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public void addPricesForMenuCard(int menuCard, List<Integer> articleList)
    {
        ApplicationContext appctx = getApplicationContext();
        MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menuCard);
        if (menucard != null && menucard.getAssignedSites() != null)
            for (Integer integer : articleList)
            {
                int articleNumber = integer;
                SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, articleNumber);
                if (article != null)
                    for (Site s : menucard.getAssignedSites())
                        if (article.getPrice(menucard, s) == null)
                        {
                            appctx.getPersistencySession().beginTransaction();
                            SalesArticlePrice p = article.addPrice(menucard, s);
                            appctx.getPersistencySession().save(p);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
            }
        closeApplicationContext(appctx);
    }

    @Override
    public void removePricesForMenuCard(int menuCard, List<Integer> articleList)
    {
        ApplicationContext appctx = getApplicationContext();
        for (Integer integer : articleList)
        {
            int articleNumber = integer;
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, articleNumber);
            if (article != null)
            {
                Arrays.asList(article.getPrices());
                for (SalesArticlePrice p : article.getPrices())
                    if (p.getMenuCard().getNumber() == menuCard)
                    {
                        appctx.getPersistencySession().beginTransaction();
                        article.removePrice(p);
                        appctx.getPersistencySession().save(article);
                        appctx.getPersistencySession().remove(p);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                    }
            }
        }
        closeApplicationContext(appctx);
    }

    @Override
    public void addPricesForSite(int site, List<Integer> articleList)
    {
        ApplicationContext appctx = getApplicationContext();
        Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, site);
        MenuCard[] menucards = (MenuCard[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
        if (s != null)
            for (Integer integer : articleList)
            {
                int articleNumber = integer;
                SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, articleNumber);
                if (article != null)
                    for (MenuCard m : menucards)
                        if (m.getAssignedSites() != null && m.getAssignedSites().contains(s))
                        {
                            appctx.getPersistencySession().beginTransaction();
                            SalesArticlePrice p = article.addPrice(m, s);
                            appctx.getPersistencySession().save(p);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
            }
        closeApplicationContext(appctx);
    }

    @Override
    public void removePricesForSite(int site, List<Integer> articleList)
    {
        ApplicationContext appctx = getApplicationContext();
        for (Integer integer : articleList)
        {
            int articleNumber = integer;
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, articleNumber);
            if (article != null)
            {
                Arrays.asList(article.getPrices());
                for (SalesArticlePrice p : article.getPrices())
                    if (p.getSite().getNumber() == site)
                    {
                        appctx.getPersistencySession().beginTransaction();
                        article.removePrice(p);
                        appctx.getPersistencySession().save(article);
                        appctx.getPersistencySession().remove(p);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                    }
            }
        }
        closeApplicationContext(appctx);
    }

    @Override
    public List<Map<String, Object>> getPriceLevelNames()
    {
        ApplicationContext appctx = getApplicationContext();
        PriceLevelObject[] plos = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        if (plos != null)
            for (PriceLevelObject plo : plos)
                r.add(mapPriceLevel(plo));
        closeApplicationContext(appctx);
        return r;
    }

    @Override
    public List<Map<String, Object>> getSortOrderNames()
    {
        ApplicationContext appctx = getApplicationContext();
        SortOrder[] result = ((SortOrderSequenceManager) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderSequenceManager")).getSortOrderSequence(appctx);
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        if (result != null)
        {
            for (SortOrder so : result)
                r.add(mapSortOrder(so));
        }
        closeApplicationContext(appctx);
        return r;
    }

    @Override
    public Map<String, Object> getWaiterRole(int nbr)
    {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapWaiterRole(appctx, obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getWaiterRoles()
    {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        WaiterRole[] waiterroles = (WaiterRole[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readAll(appctx, null);
        for (WaiterRole obj : waiterroles)
            list.add(mapWaiterRole(appctx, obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getWaiterRoles(String q)
    {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT waiterroles.id FROM WaiterRoles waiterroles WHERE (LOWER(waiterroles.name) LIKE LOWER(:query)) AND waiterroles.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
        WaiterRole[] waiterroles = (WaiterRole[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readAll(appctx, null);
        for (WaiterRole obj : waiterroles)
            if (matches.contains(obj.getId()))
                list.add(mapWaiterRole(appctx, obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isWaiterRoleNumberAvailable(int objNumber)
    {
        if (!isLoggedIn())
            return 0;
        int proposedNumber = objNumber;
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, objNumber);
        if (obj != null || objNumber == 0)
             proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).getNextAvailableNumber(appctx);
        closeApplicationContext(appctx);
        return proposedNumber;
    }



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





	@Override
	public List<Map<String, Object>> getWaiters() {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Waiter obj : (Waiter[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readAll(appctx, null)) {
			list.add(mapWaiter(appctx, obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getWaiters(String q) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		// q is passed unchanged as the LIKE pattern, so the caller supplies any % or _ wildcards.
		// The match ignores case and is limited to the current organization.
		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT waiters.id FROM Waiters waiters WHERE "
                    + "(LOWER(waiters.name) LIKE LOWER(:query)) AND "
                    + "waiters.organization_id=:orgId")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
		// All waiters are read and then filtered by the ids found above; each contains call scans
		// the id list.
		for (Waiter obj : (Waiter[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readAll(appctx, null)) {
			if (matches.contains(obj.getId())) {
				list.add(mapWaiter(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
        
        @Override
        public int isWaiterNumberAvailable(int objNumber) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = objNumber;
		ApplicationContext	appctx = getApplicationContext();
		Waiter obj = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, objNumber);
		// Number 0 always asks for the next free number, so makeNewWaiter gets a proposal. A taken
		// number is replaced by the next free one.
		if (obj != null || objNumber == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isWaiterNameAvailable(String objName, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		Waiter obj = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByName(appctx, objName);
		closeApplicationContext(appctx);
		// A name is available when unused or when it already belongs to the record with number
		// nbr, so saving a record under its own name passes.
		return (obj == null || obj.getNumber() == nbr);
	}
	
	/**
	 * A null waiter yields an empty map. Numbers and flags are stored as strings. Image, role,
	 * profile and person keys appear only when set.
	 */
	private Map<String, Object> mapWaiter(ApplicationContext appctx, Waiter waiter) {
		Map<String, Object>	map = new HashMap<>();
		if (waiter!=null) {
			map.put("number", String.valueOf(waiter.getNumber()));
			map.put("name", waiter.getName());
			map.put("description", waiter.getDescription());
			map.put("active", waiter.isActive()?"true":"false");
			if (waiter.getImage()!=null) {
				map.put("image", waiter.getImage());
			}
			map.put("ismaster", waiter.isMasterWaiter()?"true":"false");
			if (waiter.getWaiterRole()!=null) {
				map.put("waiterrole.number", String.valueOf(waiter.getWaiterRole().getNumber()));
				map.put("waiterrole.name", waiter.getWaiterRole().getName());
			}
			if (waiter.getProfile()!=null) {
				map.put("profile.number", String.valueOf(waiter.getProfile().getNumber()));
				map.put("profile.name", waiter.getProfile().getName());
			}
			// getPerson is called up to three times with the context, so the context must still be
			// open here.
			if (waiter.getPerson(appctx)!=null) {
				map.put("person.number", String.valueOf(waiter.getPerson(appctx).getNumber()));
				map.put("person.name", waiter.getPerson(appctx).getName());
			}
			// Parameter values are copied as stored, not as Y/N.
			transferParameterFromWaiter(waiter, map, ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name(), false);
			transferParameterFromWaiter(waiter, map, ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name(), false);
			map.put("drawer", String.valueOf(waiter.getDrawerNumber()));
			map.put("provision.percent", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(waiter.getProvisionPercent()))));
		}
		return map;
	}
	
	/**
	 * With isBoolean, any value other than a case-insensitive "Y" becomes "N". Nothing is put when
	 * the waiter lacks the parameter.
	 */
	private void transferParameterFromWaiter(Waiter obj, Map<String, Object> map, String key, boolean isBoolean) {
		if (key!=null&&obj.getParameter(key)!=null) {
			if (isBoolean)
				map.put(key, "Y".equalsIgnoreCase(obj.getParameter(key).getValue())?"Y":"N");
			else
				map.put(key, obj.getParameter(key).getValue());
		}
	}

	@Override
	public Map<String, Object> makeNewWaiter() {
		Map<String, Object> response = new HashMap<>();
		// -1 marks the record as not yet saved; the real proposal is in proposedNumber.
		response.put("number", String.valueOf(-1));
		// Outside a login isWaiterNumberAvailable returns 0, so 0 is proposed.
		response.put("proposedNumber", String.valueOf(isWaiterNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveWaiter(Map<String, Object> waiter) {
		if (!isLoggedIn()) {
			return null;
		}
		Map<String, Object>	response = null;
		// "oldnbr" absent means a new waiter; otherwise it is the number the record had before
		// this edit, so a renumbered waiter is still found. A non-numeric oldnbr throws before the
		// context is opened.
		int	oldnbr = (waiter.get("oldnbr")!=null?Integer.valueOf((String)waiter.get("oldnbr")):-1);
		ApplicationContext 	appctx = getApplicationContext();
		Waiter w;
		if (oldnbr == -1) {
			w = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).newInstance(appctx);
		} else {
			w = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, oldnbr);
		}
		// If no waiter exists under oldnbr, nothing is saved and null is returned.
		if (w!=null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)waiter.get("number"));
			} catch (NumberFormatException exc) {
				// A missing or non-numeric number is stored as 0.
				nbr = 0;
			}
			w.setNumber(nbr);
			w.setName((String)waiter.get("name"));
			w.setDescription((String)waiter.get("description"));
			// No "image" key leaves the image unchanged; "-1" clears it.
			if (waiter.get("image")!=null) {
				if ("-1".equals(waiter.get("image"))) {
					w.setImage(null);
				} else {
					w.setImage((String)waiter.get("image"));
				}
			}
			w.setActive("true".equals(waiter.get("active")));
			((WaiterImpl)w).setMaster("true".equals(waiter.get("ismaster")));
			// These values are cast to Integer directly, unlike number and drawer, which arrive as
			// Strings.
			OperationsProfile profile = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, (Integer)waiter.get("profile"));
			// A profile whose id is 0 is treated like no profile and clears the link.
			if (profile!=null && profile.getId()!=0) {
				w.setProfile(profile);
			} else {
				w.setProfile(null);
			}
			WaiterRole waiterrole = (WaiterRole)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, (Integer)waiter.get("waiterrole"));
			// Role and person are only set, never cleared: an unknown or missing number keeps the
			// current link.
			if (waiterrole!=null) {
				w.setWaiterRole(waiterrole);
			}
			NaturalPerson person = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, (Integer)waiter.get("person"));
			if (person!=null) {
				w.setPerson(person);
			}
			// Parameter Tapster
			transferParameterToWaiter(waiter, w, ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name());
			// Parameter DrinkDispenser
			transferParameterToWaiter(waiter, w, ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name());
			int drawer;
			try {
				drawer = Integer.valueOf((String)waiter.get("drawer"));
			} catch (NumberFormatException exc) {
				// A missing or non-numeric drawer is stored as -1.
				drawer = -1;
			}
			w.setDrawerNumber(drawer);
			// Converts the percent from double to the long form used for storage; mapWaiter
			// converts it back.
			w.setProvisionPercent(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)waiter.get("provision.percent")))));
			// Save
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).save(appctx, w);
			// The response is built inside the transaction, before the commit.
			response = mapWaiter(appctx, w);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}
	
	/**
	 * A parameter is added only when its key is in the map; an absent key leaves any stored
	 * parameter as it is.
	 */
	private void transferParameterToWaiter(Map<String, Object> waiter, Waiter obj, String key) {
		if (waiter.get(key)!=null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String)waiter.get(key));
			obj.addParameter(p);
		}
	}

	@Override
	public boolean deleteWaiter(int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		try {
			Waiter obj = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, nbr);
			// Deleting a number that does not exist counts as success.
			if (obj==null) {
				return true;
			}
			@SuppressWarnings("unchecked")
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
						"SELECT DISTINCT(tabledata.waiter_id) FROM TableData tabledata "
							+ " WHERE (tabledata.waiter_id = :id) AND "
							+ " (tabledata.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			// A waiter referenced in TableData is kept only if TableDataArchive also references
			// it; a waiter referenced in TableData alone is still deleted.
			if (!matches.isEmpty()) {
				@SuppressWarnings("unchecked")
				List<Integer> matches2 = appctx.getPersistencySession().createNativeQuery(
						"SELECT DISTINCT(tabledata.waiter_id) FROM TableDataArchive tabledata "
							+ " WHERE (tabledata.waiter_id = :id) AND "
							+ " (tabledata.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				if (!matches2.isEmpty()) {
					return false;
				}
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	@Override
	public Map<String, Object> getNaturalPerson(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		NaturalPerson obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapNaturalPerson(obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getNaturalPersons() {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		for (NaturalPerson obj : (NaturalPerson[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readAll(appctx, null)) {
			// Persons with a nonzero source number are left out of the full list, but the search
			// below does not filter on it.
			if (obj.getSourceNumber()==null||obj.getSourceNumber().intValue()==0) {
				list.add(mapNaturalPerson(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getNaturalPersons(String q) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		// Same case-insensitive LIKE search as for waiters; the caller supplies the wildcards.
		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT persons.id FROM NaturalPersons persons WHERE "
                    + "(LOWER(persons.name) LIKE LOWER(:query)) AND "
                    + "persons.organization_id=:orgId")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
		for (NaturalPerson obj : (NaturalPerson[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readAll(appctx, null)) {
			if (matches.contains(obj.getId())) {
				list.add(mapNaturalPerson(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/**
	 * A null person yields an empty map; lastname is always put, even when null.
	 */
	private Map<String, Object> mapNaturalPerson(NaturalPerson person) {
		Map<String, Object>	map = new HashMap<>();
		if (person!=null) {
			map.put("number", String.valueOf(person.getNumber()));
			map.put("name", person.getName());
			map.put("description", person.getDescription());
			map.put("active", person.isActive()?"true":"false");
			if (person.getImage()!=null) {
				map.put("image", person.getImage());
			}
			if (person.getFirstName()!=null) {
				map.put("firstname", person.getFirstName());
			}
			if (person.getMiddleName()!=null) {
				map.put("middlename", person.getMiddleName());
			}
			map.put("lastname", person.getLastName());
			List<String> pintypes = new ArrayList<>();
			for (NaturalPersonPin pin : person.getPins()) {
				pintypes.add(pin.getType());
			}
			map.put("pintypes", pintypes);
		}
		return map;
	}
        
        @Override
        public int isNaturalPersonNumberAvailable(int objNumber) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = objNumber;
		ApplicationContext	appctx = getApplicationContext();
		NaturalPerson obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, objNumber);
		// Same rule as for waiters: 0 or a taken number yields the next free number.
		if (obj != null || objNumber == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isNaturalPersonNameAvailable(String objName, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		NaturalPerson obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByName(appctx, objName);
		closeApplicationContext(appctx);
		// The own-record exception works as in isWaiterNameAvailable.
		return (obj == null || obj.getNumber() == nbr);
	}
	
	@Override
	public boolean isNaturalPersonPinAvailable(String pin) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		WaiterManager wm = (WaiterManager)ApplicationController.getInstance().getBusinessService(appctx, "WaiterManager");
		boolean isAvailable = wm.isPinAvailable(appctx, pin);
		closeApplicationContext(appctx);
		return isAvailable;
	}

	@Override
	public Map<String, Object> makeNewNaturalPerson() {
		Map<String, Object> response = new HashMap<>();
		response.put("number", String.valueOf(-1));
		// Without login the proposal is 0.
		response.put("proposedNumber", String.valueOf(isNaturalPersonNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public boolean deleteNaturalPerson(int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		try {
			NaturalPerson obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, nbr);
			// A missing person counts as already deleted.
			if (obj==null) {
				return true;
			}
			@SuppressWarnings("unchecked")
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
						"SELECT DISTINCT(tabledata.waiter_id) FROM TableData tabledata "
							+ " WHERE (tabledata.waiterperson_id = :id OR tabledata.masterwaiterperson_id = :id) AND "
							+ " (tabledata.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			// A person still referenced as waiter person or master waiter person in TableData is
			// not deleted, and false is returned.
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
        
        @Override
	public Map<String, Object> saveNaturalPerson(Map<String, Object> person) {
		if (!isLoggedIn()) {
			return null;
		}
		Map<String, Object>	response = null;
		// -1 or an absent oldnbr creates a new person; an unknown oldnbr returns null without
		// saving.
		int	oldnbr = (person.get("oldnbr")!=null?Integer.valueOf((String)person.get("oldnbr")):-1);
		ApplicationContext 	appctx = getApplicationContext();
		NaturalPerson obj;
		if (oldnbr == -1) {
			obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).newInstance(appctx);;
		} else {
			obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, oldnbr);
		}
		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)person.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)person.get("name"));
			obj.setDescription((String)person.get("description"));
			if (person.get("image")!=null) {
				if ("-1".equals(person.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)person.get("image"));
				}
			}
			obj.setActive("true".equals(person.get("active")));	
			// Absent first or middle names keep their stored values; lastname is always
			// overwritten.
			if (person.get("firstname")!=null) {
				obj.setFirstName((String)person.get("firstname"));
			}
			if (person.get("middlename")!=null) {
				obj.setMiddleName((String)person.get("middlename"));
			}
			obj.setLastName((String)person.get("lastname"));	
					
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).save(appctx, obj);
			// Now manage pins
			NaturalPersonPin[] pins = obj.getPins();
			List<String>	pintypes = new ArrayList<>();
			// Slots pintype_0 to pintype_15 are read; a slot with a higher index is ignored. A
			// slot with a type but a blank or missing pin keeps any stored pin of that type,
			// because the type still goes into pintypes and escapes the delete below.
			for (int i = 0; i < 16; i++) {
				String pintype = (String)person.get("pintype_"+i);
				String pin     = (String)person.get("pin_"+i);
				if (pintype!=null) {
					if (pin!=null && StringUtils.trimToNull(pin)!=null) {
						boolean isIn = false;
						for (NaturalPersonPin p : pins) {
							// An existing pin matches on type ignoring case, and only the first
							// match is updated.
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
					pintypes.add(pintype);
				}
			}
			// Save person to persist it
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).save(appctx, obj);
			// Now delete obsolete pins
			for (NaturalPersonPin pin : pins) {
				if (!pintypes.contains(pin.getType())) {
					appctx.getPersistencySession().createNativeQuery(
                    		"DELETE FROM NaturalPersonPins WHERE organization_id = :orgId AND person_id = :personId AND type = :type")
                    			.setParameter("orgId", appctx.getOrganizationId())
                    			.setParameter("personId", obj.getId())
                    			.setParameter("type", pin.getType())
                    			.executeUpdate();
				}
			}			
			// End transaction
			response = mapNaturalPerson(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public Map<String, Object> getOperationsProfile(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		OperationsProfile obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapOperationsProfile(obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getOperationsProfiles() {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		for (OperationsProfile obj : (OperationsProfile[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readAll(appctx, null)) {
			list.add(mapOperationsProfile(obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	



  private Map<String, Object> mapOperationsProfile(final OperationsProfile profile) {
    final Map<String, Object> map = new HashMap<>();
    if (profile != null) {
      map.put("number", String.valueOf(profile.getNumber()));
      map.put("name", profile.getName());
      map.put("description", profile.getDescription());
      map.put("active", profile.isActive() ? "true" : "false");
      if (profile.getImage() != null) {
        map.put("image", profile.getImage());
      }
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.SITE.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.MENUCARD.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.USE_MENUCARD_ONLY.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.ASK_SITE_MANDATORY.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.TENDER_FACTOR.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.FLOATINGGUESTCHECK.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.PRICELEVEL.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.PLU_LISTS.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileOverrideSettings.OP_ALLOWED_SITES.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.SELLER_MEC.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_ALLOWED.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_REQUIRED.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.PROTECTED_STATION.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.USE_WAITERS_OWN_TABLE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.OVERLAPPING_CHARGING.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.TABLE_OVERRIDE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.GUESTNUMBERS_TABLE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_TABLE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_UNIQUE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_AND_PRINT.name(), true);

    }
    return map;
  }

  private void transferParameterFromOperationsProfile(final OperationsProfile profile, final Map<String, Object> map, final String key, final boolean isBoolean) {
    if (key != null && profile.getParameter(key) != null) {
      if (isBoolean) {
        map.put(key, "Y".equalsIgnoreCase(profile.getParameter(key).getValue()) ? "Y" : "N");
      } else {
        map.put(key, profile.getParameter(key).getValue());
      }
    }
  }

  private void transferParameterToOperationsProfile(final Map<String, Object> profile, final OperationsProfile obj, final String key) {
    if (profile.get(key) != null) {
      final Parameter p = obj.makeParameter();
      p.setName(key);
      p.setValue((String) profile.get(key));
      obj.addParameter(p);
    }
  }

  @Override
  public Map<String, Object> makeNewOperationsProfile() {

    final Map<String, Object> response = new HashMap<>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isOperationsProfileNumberAvailable(0)));
    response.put("active", "true");

    return response;
  }


  @Override
  public Map<String, Object> saveOperationsProfile(final Map<String, Object> profile) {

    Map<String, Object> response = null;

    final int oldnbr = profile.get("oldnbr") != null ? Integer.valueOf((String) profile.get("oldnbr")) : -1;

    final ApplicationContext appctx = getApplicationContext();

    OperationsProfile obj;

    if (oldnbr == -1) {
      obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).newInstance(appctx);
    } else {
      obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, oldnbr);
    }

    if (obj != null) {

      int nbr;
      try {
        nbr = Integer.valueOf((String) profile.get("number"));
      } catch (final NumberFormatException exc) {
        nbr = 0;
      }

      obj.setNumber(nbr);

      obj.setName((String) profile.get("name"));
      obj.setDescription((String) profile.get("description"));
      if (profile.get("image") != null) {
        if ("-1".equals(profile.get("image"))) {
          obj.setImage(null);
        } else {
          obj.setImage((String) profile.get("image"));
        }
      }
      obj.setActive("true".equals(profile.get("active")));

      obj.removeAllParameters();

      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.SITE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.MENUCARD.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.USE_MENUCARD_ONLY.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.ASK_SITE_MANDATORY.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.TENDER_FACTOR.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.PRICELEVEL.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.FLOATINGGUESTCHECK.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.PLU_LISTS.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileOverrideSettings.OP_ALLOWED_SITES.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.SELLER_MEC.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_ALLOWED.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_REQUIRED.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.PROTECTED_STATION.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.USE_WAITERS_OWN_TABLE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.OVERLAPPING_CHARGING.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.TABLE_OVERRIDE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.GUESTNUMBERS_TABLE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_TABLE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_UNIQUE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_AND_PRINT.name());

      appctx.getPersistencySession().beginTransaction();

      ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).save(appctx, obj);

      response = mapOperationsProfile(obj);

      appctx.getPersistencySession().commitTransaction();

    }

    closeApplicationContext(appctx);

    return response;

  }

  @Override
  public boolean deleteOperationsProfile(final int nbr) {
    final ApplicationContext appctx = getApplicationContext();

    try {
      final OperationsProfile obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);

      if (obj == null) {
        return true;
      }

      // a profile still referenced by terminals, waiters, sites or tables is kept
      List<Integer> matches = appctx.getPersistencySession()
          .createNativeQuery("SELECT DISTINCT(terminals.profile_id) FROM Terminals terminals  WHERE (terminals.profile_id = :id) AND (terminals.organization_id = :orgId)")
          .setParameter("id", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty()) {
        matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(waiters.profile_id) FROM Waiters waiters  WHERE (waiters.profile_id = :id) AND (waiters.organization_id = :orgId)").setParameter("id", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (matches.isEmpty()) {
        matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sites.profile_id) FROM Sites sites  WHERE (sites.profile_id = :id) AND (sites.organization_id = :orgId)").setParameter("id", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (matches.isEmpty()) {
        matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(tpa.profile_id) FROM TableProfileAssociation tpa  WHERE (tpa.profile_id = :id) AND (tpa.organization_id = :orgId)").setParameter("id", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (!matches.isEmpty()) {
        return false;
      }

      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).delete(appctx, obj);
      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;

  }

  @Override
  public List<Map<String, Object>> getDocuments() {
    if (!isLoggedIn()) {
      return null;
    }

    final ApplicationContext appctx = this.getApplicationContext();
    final List<Map<String, Object>> list = new ArrayList<>();
    final Document vdocs[] = (Document[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
    for (final Document vdoc : vdocs) {
      if (vdoc.getNumber() >= 0) {
        list.add(this.mapDocument(vdoc));
      }
    }

    this.closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());

    return list;
  }

  @Override
  public List<Map<String, Object>> getDocuments(String q) {
    if (!isLoggedIn()) {
      return null;
    }

    ApplicationContext appctx = this.getApplicationContext();

    List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
    List<Integer> nodes = appctx.getPersistencySession()
        .createNativeQuery("SELECT virtualdocuments.id FROM Documents virtualdocuments WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) AND virtualdocuments.organization_id=:orgId")
        .setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();

    // filter documents
    Document vdocs[] = (Document[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
    for (Document vdoc : vdocs) {
      if (nodes.contains(vdoc.getId())) {
        ret.add(mapDocument(vdoc));
      }
    }

    closeApplicationContext(appctx);

    Collections.sort(ret, new NameComparator());

    return ret;
  }

  @Override
  public List<Map<String, Object>> getDocuments(DocumentType type) {
    if (!isLoggedIn()) {
      return null;
    }

    List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();

    ApplicationContext appctx = this.getApplicationContext();

    Document docs[] = (Document[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);

    // filter documents
    for (Document d : docs) {
      if (d.getDocumentType() == type && d.getNumber() > 0) {
        Map<String, Object> map = mapDocument(d);
        documents.add(map);
      }
    }

    closeApplicationContext(appctx);

    return documents;
  }

  @Override
  public Map<String, Object> getDocument(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }

    ApplicationContext appctx = this.getApplicationContext();

    Document document = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
    Map<String, Object> map = mapDocument(document);

    closeApplicationContext(appctx);

    return map;
  }

  @Override
  public int isOperationsProfileNumberAvailable(final int objNumber) {

    if (!isLoggedIn()) {
      return 0;
    }

    int proposedNumber = objNumber;

    final ApplicationContext appctx = getApplicationContext();

    final OperationsProfile obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, objNumber);

    if (obj != null || objNumber == 0) {
      proposedNumber = ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).getNextAvailableNumber(appctx);
    }

    closeApplicationContext(appctx);

    return proposedNumber;
  }

  @Override
  public boolean isOperationsProfileNameAvailable(final String objName, final int nbr) {

    if (!isLoggedIn()) {
      return false;
    }

    final ApplicationContext appctx = getApplicationContext();

    final OperationsProfile obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByName(appctx, objName);

    closeApplicationContext(appctx);

    return obj == null || obj.getNumber() == nbr;
  }

  @Override
  public List<Map<String, Object>> getOperationsProfiles(final String q) {
    if (!isLoggedIn()) {
      return null;
    }

    final ApplicationContext appctx = this.getApplicationContext();

    final List<Map<String, Object>> list = new ArrayList<>();

    // ids of the profiles whose name matches the query
    final List<Integer> matches = appctx.getPersistencySession()
        .createNativeQuery("SELECT profiles.id FROM OperationsProfiles profiles WHERE (LOWER(profiles.name) LIKE LOWER(:query)) AND profiles.organization_id=:orgId").setParameter("query", q)
        .setParameter("orgId", appctx.getOrganizationId()).list();

    final OperationsProfile[] profiles = (OperationsProfile[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readAll(appctx, null);
    for (final OperationsProfile obj : profiles) {
      if (matches.contains(obj.getId())) {
        list.add(this.mapOperationsProfile(obj));
      }
    }

    this.closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());

    return list;
  }




	@Override
	public int isDocumentNumberAvailable(int nbr) {
		if (!isLoggedIn())
			return 0;

		int proposedNumber = nbr;

		ApplicationContext appctx = getApplicationContext();

		Document vdoc = (Document) (((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr));
		if (vdoc != null || nbr == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).getNextAvailableNumber(appctx);
		}

		this.closeApplicationContext(appctx);

		return proposedNumber;
	}

	@Override
	public boolean isDocumentNameAvailable(String name, int nbr) {
		if (!isLoggedIn())
			return false;

		ApplicationContext appctx = getApplicationContext();

		new ArrayList<Document>();

		Document vdoc = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByName(appctx, name);

		this.closeApplicationContext(appctx);

		return (vdoc == null || vdoc.getNumber() == nbr);
	}

	@Override
	public Map<String, Object> makeNewDocument() {
		Map<String, Object> response = new HashMap<String, Object>();

		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isDocumentNumberAvailable(0)));
		response.put("active", "true");

		return response;
	}

	@Override
	public Map<String, Object> saveDocument(Map<String, Object> vdoc) {
		Map<String, Object> response = null;
		int nbr;
		int oldnbr = (vdoc.get("oldnbr") != null ? Integer.valueOf((String) vdoc.get("oldnbr")) : -1);
		ApplicationContext appctx = getApplicationContext();

		Document obj;
		if (oldnbr == -1)
			obj = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).newInstance(appctx);
		else
			obj = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, oldnbr);

		if (obj != null) {
			try {
				nbr = Integer.valueOf((String) vdoc.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String) vdoc.get("name"));
			obj.setDescription((String) vdoc.get("description"));

			if (vdoc.get("image") != null) {
				if ("-1".equals(vdoc.get("image")))
					obj.setImage(null);
				else
					obj.setImage((String) vdoc.get("image"));
			}
			obj.setActive("true".equals(vdoc.get("active")));
			obj.setNewBonBySortorder("true".equals(vdoc.get("newbonforsort")));
			obj.setMonitoringPrint("true".equals(vdoc.get("printbutmonitoring")));
			obj.setDifTenderAdd("true".equals(vdoc.get("diftenderadd")));
			obj.setcumTenderInBill("true".equals(vdoc.get("cumTenderInBill")));
			obj.set0Price("true".equals(vdoc.get("is0Price")));

			DocumentType type = DocumentType.BILL;
			if (vdoc.get("doctype") != null) {
				type = DocumentType.valueOf((String) vdoc.get("doctype"));
				obj.setDocumentType(type);
			} else
				type = obj.getDocumentType();

			if (type == DocumentType.REPORT) {
				String cats = (String) vdoc.get("OP_ALLOWED_FINCAT");
				if (StringUtils.trimToNull(cats) != null && !cats.contains("*")) {
					String[] ftype = cats.split(",");
					if (ftype != null) {
						java.util.List<Object> t = new java.util.ArrayList<Object>();
						for (String x : ftype) {
							t.add(new Integer(x));
						}

						Criteria c1 = Criteria.in("db.financecategory.number", t);

						System.out.println(Criteria.toXml(c1));
						obj.setCriteria(c1);
						System.out.println(obj.getCriteria());
					}
				} else
					obj.setCriteria(null);
			} else
				obj.setCriteria(null);

			BonType bontype = BonType.NO_BON;
			if (type == DocumentType.BON) {
				try {
					bontype = BonType.valueOf((String) vdoc.get("bontype"));
				} catch (Exception exc) {
					// missing or unknown value keeps the default
				}
			}
			obj.setBonType(bontype);

			BillType billtype = BillType.NO_BILL;
			if (type == DocumentType.BILL) {
				try {
					billtype = BillType.valueOf((String) vdoc.get("billtype"));
				} catch (Exception exc) {
					// missing or unknown value keeps the default
				}
			}
			obj.setBillType(billtype);

			ReportType reporttype = ReportType.NO_REPORT;
			if (type == DocumentType.REPORT) {
				try {
					reporttype = ReportType.valueOf((String) vdoc.get("reporttype"));
				} catch (Exception exc) {
					// missing or unknown value keeps the default
				}
			}
			obj.setReportType(reporttype);

			PrinterDevice prt = null;
			if (type == DocumentType.REPORT) {
				try {
					PrinterType prttype = PrinterTypeManagerImpl.getInstance().readByNumber(appctx, Integer.valueOf((String) vdoc.get("printertype")));
					obj.setPrinterType(prttype);
					obj.setPrinter(null);
				} catch (Exception exc) {
					return response;
				}
			} else {
				try {
					prt = (PrinterDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("printer")));
					obj.setPrinter(prt);
					obj.setPrinterType(null);
				} catch (Exception exc) {
					return response;
				}
			}

			Document copy1 = null;
			try {
				copy1 = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("copy1")));
				if (copy1 != null && copy1.getId() != 0)
					obj.setCopy1Document(copy1);
				else
					obj.setCopy1Document(null);
			} catch (Exception exc) {
				obj.setCopy1Document(null);
			}

			Document copy2 = null;
			try {
				copy2 = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("copy2")));
				if (copy2 != null && copy2.getId() != 0)
					obj.setCopy2Document(copy2);
				else
					obj.setCopy2Document(null);
			} catch (Exception exc) {
				obj.setCopy2Document(null);
			}

			Document copy3 = null;
			try {
				copy3 = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("copy3")));
				if (copy3 != null && copy3.getId() != 0)
					obj.setCopy3Document(copy3);
				else
					obj.setCopy3Document(null);
			} catch (Exception exc) {
				obj.setCopy3Document(null);
			}

			FinanceType fintype = null;
			try {
				fintype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("financetype")));
				if (fintype != null && fintype.getId() != 0)
					obj.setFinanceType(fintype);
				else
					obj.setFinanceType(null);
			} catch (Exception exc) {
				obj.setFinanceType(null);
			}

			Terminal monitor = null;
			try {
				monitor = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("slavemonitor")));
				if (monitor != null && monitor.getId() != 0)
					obj.setSlaveMonitor(monitor);
				else
					obj.setSlaveMonitor(null);
			} catch (Exception exc) {
				obj.setSlaveMonitor(null);
			}

			monitor = null;
			try {
				monitor = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("mastermonitor")));
				if (monitor != null && monitor.getId() != 0)
					obj.setMasterMonitor(monitor);
				else
					obj.setMasterMonitor(null);
			} catch (Exception exc) {
				obj.setMasterMonitor(null);
			}

			DocumentTemplate template = null;
			try {
				template = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("template")));
				if (template != null && template.getId() != 0)
					obj.setTemplate(template);
				else
					obj.setTemplate(null);
			} catch (Exception exc) {
				obj.setTemplate(null);
			}

			int drawer;
			try {
				drawer = Integer.valueOf((String) vdoc.get("drawer"));
			} catch (NumberFormatException exc) {
				drawer = -1;
			}
			obj.setDrawerNumber(drawer);

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).save(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().refresh(obj);

			String design = (String) vdoc.get("design");
			if (oldnbr == -1) {
				this.defaultDocumentDesign(appctx, obj);
			} else {
				this.parseDocumentDesign(appctx, obj, design);
			}

			// Push new format to printers:
			if (obj.getDocumentType() != DocumentType.REPORT) {
				if (obj.getPrinter() != null && obj.getPrinter().getAcf() != null && obj.getPrinter().getAcf().getGlobalAcf() != null && obj.getPrinter().getAcf().getGlobalAcf().isOnline()) {
					Map<String, Object> params = new HashMap<String, Object>();
					StringBuffer fs = new StringBuffer();

					List<DocumentSection> docsecs = obj.getSections();

					for (DocumentSection ds : docsecs) {
						amadeus.branch.documents.Format[] formats = amadeus.branch.documents.impl.FormatManagerImpl.getInstance().getFormats(appctx, obj, ds);
						for (amadeus.branch.documents.Format fo : formats) {
							System.out.println("Sending Format " + fo.getId());
							fs.append("format," + fo.getNumber() + "," + fo.getName() + "," + fo.getFontSize() + "," + (fo.isIgnoreFormat() ? "Y" : "N") + "\r\n");
							fs.append(fo.getFormats());
						}
					}

					params.put("text", fs.toString());

					appctx.getPersistencySession().beginTransaction();
					PushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.ACCEPT, Subjects.FORMAT, String.valueOf(obj.getId()), params, obj.getPrinter().getAcf().getGlobalAcf(), 0);
					PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
					appctx.getPersistencySession().commitTransaction();
				}
			} else {
				List<PrinterDevice> printers = appctx.getPersistencySession().createQuery("FROM PrinterDevice WHERE organization_id = :orgId AND printertype_id = :type").setParameter("orgId", appctx.getOrganizationId()).setParameter("type", obj.getPrinterType().getId()).list();
				List<GlobalAcf> acfs = new ArrayList<GlobalAcf>();
				for (PrinterDevice printer : printers) {
					if (!acfs.contains(printer.getAcf().getGlobalAcf()) && printer.getAcf().getGlobalAcf().isOnline())
						acfs.add(printer.getAcf().getGlobalAcf());
				}

				for (GlobalAcf acf : acfs) {
					Map<String, Object> params = new HashMap<String, Object>();
					StringBuffer fs = new StringBuffer();

					List<DocumentSection> docsecs = obj.getSections();

					for (DocumentSection ds : docsecs) {
						amadeus.branch.documents.Format[] formats = amadeus.branch.documents.impl.FormatManagerImpl.getInstance().getFormats(appctx, obj, ds);
						for (amadeus.branch.documents.Format fo : formats) {
							fs.append("format," + fo.getNumber() + "," + fo.getName() + "," + fo.getFontSize() + "," + (fo.isIgnoreFormat() ? "Y" : "N") + "\r\n");
							fs.append(fo.getFormats());
						}
					}

					params.put("text", fs.toString());

					appctx.getPersistencySession().beginTransaction();
					PushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.ACCEPT, Subjects.FORMAT, String.valueOf(obj.getId()), params, acf, 0);
					PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
					appctx.getPersistencySession().commitTransaction();
				}
			}
			response = mapDocument(obj);
		}
		this.closeApplicationContext(appctx);
		return response;
	}

	@Override
	public List<Map<String, Object>> getDocuments(DocumentType type, String q) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id FROM Documents virtualdocuments WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query))" + " AND virtualdocuments.organization_id=:orgId AND virtualdocuments.type = :type").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).setParameter("type", type).list();
		Document[] vdocs = (Document[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);

		for (Document vdoc : vdocs)
			if (matches.contains(vdoc.getId()))
				list.add(mapDocument(vdoc));

		this.closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}




    private void parseDocumentDesign(final ApplicationContext appctx, Document doc, String designText)
    {
        // Design zeilenweise lesen: docsec-, format- und criteria-Zeilen, alle anderen Zeilen sind Styles des aktuellen Formats

        String design = designText.replace("\\r\\n", "\r\n");

        DocumentSection docsec = null;
        Format format = null;
        int formatOrderNumber = 0;

        String styles = "";
        // This holds the ids of formats saved during this import. The cleanup steps delete every
        // format of the section that is not in this list.
        List<Integer> processedFormats = new ArrayList<Integer>();
        // The list starts with every section now on the document. Each docsec line that names an
        // existing id removes that id. Whatever is left at the end is deleted, so a section
        // missing from the design is dropped from the document.
        List<Integer> docSecsToDel = new ArrayList<Integer>();

        // The ids are taken before any line is read. Sections added during the import are never in
        // this list and are never deleted by it.
        for (DocumentSection ds : doc.getSections())
        {
            docSecsToDel.add(ds.getId());
        }

        // Lines are split on CRLF only. A line ending in a bare LF stays joined to the next one
        // and is treated as one style line.
        final String[] lines = design.split("\r\n");
        for (String line : lines)
        {
            // The first comma-separated field picks the line kind. A docsec line is
            // docsec,sectionNumber,sortOrder,docsecId. A format line is format,id,fontSize. A
            // criteria line is criteria,typeValue. Any other line, including an empty one, is
            // added to the current style text.
            final String values[] = line.split(",");

            if ("docsec".equals(values[0]))
            {
                // A new docsec line ends the previous section. Its pending format must be stored,
                // and its stale formats removed, before docsec is pointed at the next section.
                if (format != null)
                {
                    // Collected style lines are only written when they hold more than whitespace.
                    // Otherwise the format keeps the styles it already had.
                    if (StringUtils.trimToNull(styles) != null)
                    {
                        ((FormatImpl) format).setFormats(styles);
                        styles = "";
                    }
                    appctx.getPersistencySession().beginTransaction();
                    DataAccessObject<Format> formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                    formatdao.save(appctx, format);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();

                    // The id is read after save, so a format created with id -1 is recorded under
                    // the id it was given when stored.
                    processedFormats.add(format.getId());
                    format = null;
                    // Format order numbers restart at 0 for each section, so the formats of every
                    // section are numbered 0, 1, 2 and so on.
                    formatOrderNumber = 0;

                    // cleanup !!!
                    final Format[] formats = ((FormatManager) ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).getFormats(appctx, doc, docsec);
                    for (Format f : formats)
                    {
                        if (!processedFormats.contains(f.getId()))
                        {
                            appctx.getPersistencySession().beginTransaction();
                            formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                            formatdao.delete(appctx, f);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
                    }
                }
                // The docsec is cleared before the new line is parsed. If the id below does not
                // match any section of the document, or the section number is unknown, the next
                // format lines are created with a null section.
                docsec = null;

                // These fields must be integers. A malformed docsec line throws
                // NumberFormatException and stops the import partway through. Everything committed
                // up to that point stays committed.
                int sectionNumber = Integer.valueOf(values[1]);
                int sortOrder = Integer.valueOf(values[2]);
                int docsecId = Integer.valueOf(values[3]);

                // A docsecId of -1 marks a section that is not yet on the document. Any other
                // value must be the id of a section already on it, or the line is ignored.
                if (docsecId != -1)
                {
                    // section schon da ?
                    for (DocumentSection ds : doc.getSections())
                    {
                        if (ds.getId() == docsecId)
                        {
                            appctx.getPersistencySession().beginTransaction();
                            // The entity and the row are both updated. The native UPDATE writes
                            // the sort number at once, and the setter keeps the loaded object in
                            // step with the row.
                            ds.setSectionSortNumber(sortOrder);
                            // The organization id in the WHERE clause limits the update to rows of
                            // the current organization.
                            appctx.getPersistencySession().createNativeQuery("UPDATE DocumentSection SET sectionsortnumber = :sort " +
                            		"WHERE organization_id = :orgId AND id = :id")
                            		.setParameter("sort", sortOrder)
                            		.setParameter("orgId", appctx.getOrganizationId())
                            		.setParameter("id", docsecId)
                            		.executeUpdate();
                                    
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                            docsec = ds;
                            // Integer.valueOf is needed here. remove(int) would remove by
                            // position, not by value.
                            docSecsToDel.remove(Integer.valueOf(ds.getId()));
                            break;
                        }
                    }
                } else
                {
                    // aha section noch nicht in doc
                    final DataAccessObject<amadeus.branch.documents.Section> sectiondao = (DataAccessObject<amadeus.branch.documents.Section>) ApplicationController.getInstance().getBusinessService(appctx, "SectionDao");
                    // The section is looked up by its number, not its id. If the number is
                    // unknown, docsec stays null and nothing is added.
                    final amadeus.branch.documents.Section section = sectiondao.readByNumber(appctx, sectionNumber);
                    if (section != null)
                    {
                        appctx.getPersistencySession().beginTransaction();
                        docsec = doc.addSection(section);
                        docsec.setSectionSortNumber(sortOrder);
                        appctx.getPersistencySession().save(docsec);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                        // The document is refreshed so that getSections reflects the newly saved
                        // section for the docsec lines that follow.
                        appctx.getPersistencySession().refresh(doc);
                    }
                }
            } else if ("format".equals(values[0]))
            {
                // A format line closes the previous format of the same section. It is saved, but
                // no cleanup runs here. Cleanup waits until the whole section has been read.
                if (format != null)
                {
                    if (StringUtils.trimToNull(styles) != null)
                    {
                        ((FormatImpl) format).setFormats(styles);
                        styles = "";
                    }
                    appctx.getPersistencySession().beginTransaction();
                    DataAccessObject<Format> formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                    formatdao.save(appctx, format);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();

                    processedFormats.add(format.getId());

                    format = null;
                }

                int id = Integer.valueOf(values[1]);

                // A format id of -1 creates a new format under the current docsec. Any other value
                // is looked up by number. If nothing matches, format becomes null, and the
                // criteria and style lines that follow are not stored until the next format line.
                if (id == -1)
                {
                    format = ((FormatManager) ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).newFormat(appctx, doc, docsec);
                } else
                {
                    final DataAccessObject<Format> formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                    format = formatdao.readByNumber(appctx, id);
                }

                if (format != null)
                {
                    System.out.println("Storing Format " + format.getId());
                    // The order number follows the order of the format lines in the design. The
                    // first format line of a section gets 0.
                    format.setOrderNumber(formatOrderNumber++);

                    int fontsize = Integer.valueOf(values[2]);
                    format.setFontSize(fontsize);
                    boolean ignore = "y".equalsIgnoreCase(values[2]);
                    format.setIgnoreFormat(ignore);
                } else
                {
                    System.out.println("Storing Format Format is null");
                }
            } else if ("criteria".equals(values[0]))
            {
                // A criteria line only takes effect after a format line. The value is XML-escaped
                // before it is placed into a fixed eqCriteria element on the field type. For
                // example, the value a&b is stored as a&amp;b.
                if (format != null)
                {
                    try
                    {
                        ((FormatImpl) format).setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">" + StringEscapeUtils.escapeXml(values[1]) + "</value></eqCriteria>");
                    } catch (Exception exc)
                    {
                        // Any failure while setting the criteria is caught here, and the line is
                        // printed. The rest of the import goes on.
                        System.out.println(line);
                    }
                }
            } else
            {
                // Each style line is kept with a CRLF ending. The block is set on the format when
                // the next format or docsec line closes it, or when the input ends.
                styles += line + "\r\n";
            }
        }

        // damns letzte .....
        if (format != null)
        {
            if (StringUtils.trimToNull(styles) != null)
            {
                ((FormatImpl) format).setFormats(styles);
                styles = "";
            }

            appctx.getPersistencySession().beginTransaction();
            DataAccessObject<Format> formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
            formatdao.save(appctx, format);
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            processedFormats.add(format.getId());
            format = null;

            // cleanup !!!
            final Format[] formats = ((FormatManager) ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).getFormats(appctx, doc, docsec);
            for (Format f : formats)
            {
                if (!processedFormats.contains(f.getId()))
                {
                    appctx.getPersistencySession().beginTransaction();
                    formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                    formatdao.delete(appctx, f);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();
                }
            }
        }

        // This removes the sections that no docsec line named. Each delete is limited to the
        // current organization, and each runs in its own transaction.
        for(Integer dsId : docSecsToDel)
        {
            appctx.getPersistencySession().beginTransaction();
            appctx.getPersistencySession().createNativeQuery("DELETE FROM DocumentSection WHERE id = :id AND organization_id = :orgId")
        	.setParameter("id", dsId)
        	.setParameter("orgId", appctx.getOrganizationId()).executeUpdate();
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();        	
        }
        
        // A final refresh reloads the sections and formats after the native deletes, so the
        // in-memory document matches the database.
        appctx.getPersistencySession().refresh(doc);

    }

    /**
     * Attaches the default sections for the document type, then lets each section generator reset
     * its own content. Types other than BON, BILL and REPORT get no sections.
     */
    private void defaultDocumentDesign(ApplicationContext appctx, Document obj)
    {
        // All default inserts share one transaction, which is committed after the switch.
        appctx.getPersistencySession().beginTransaction();
        DocumentType type = obj.getDocumentType();
        switch (type)
        {
            case BON:
            {
                // Sections are found by the name of their generator class. A generator with no
                // registered section is skipped, and the sort numbers of the others keep their
                // gaps.
                amadeus.branch.documents.Section bonhead = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonHeaderGenerator.class.getName());
                if (bonhead != null)
                    appctx.getPersistencySession()
                    		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                    				" VALUES(:orgId, :docId, :secId, :sort)")
                                    		.setParameter("orgId", appctx.getOrganizationId())
                                    		.setParameter("docId", obj.getId())
                                    		.setParameter("secId", bonhead.getId())
                                    		.setParameter("sort", 1)
                                    		.executeUpdate();

                amadeus.branch.documents.Section bondetails = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonDetailGenerator.class.getName());
                if (bondetails != null)
                	appctx.getPersistencySession()
                			.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                					" VALUES(:orgId, :docId, :secId, :sort)")
                					.setParameter("orgId", appctx.getOrganizationId())
                                    .setParameter("docId", obj.getId())
                                    .setParameter("secId", bondetails.getId())
                                    .setParameter("sort", 2)
                                    .executeUpdate();

                amadeus.branch.documents.Section bonfooter = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonFooterGenerator.class.getName());
                if (bonfooter != null)
                	appctx.getPersistencySession()
                			.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                					" VALUES(:orgId, :docId, :secId, :sort)")
                					.setParameter("orgId", appctx.getOrganizationId())
                                    .setParameter("docId", obj.getId())
                                    .setParameter("secId", bonfooter.getId())
                                    .setParameter("sort", 3)
                                    .executeUpdate();


                break;
            }
            case BILL:
            {
                amadeus.branch.documents.Section billhead = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDocumentHeaderGenerator.class.getName());
                if (billhead != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", billhead.getId())
                				.setParameter("sort", 1)
                				.executeUpdate();

                amadeus.branch.documents.Section billarticle = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDetailBlockGenerator.class.getName());
                if (billarticle != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", billarticle.getId())
                				.setParameter("sort", 2)
                				.executeUpdate();

                amadeus.branch.documents.Section summary = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillSumBlockGenerator.class.getName());
                if (summary != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", summary.getId())
                				.setParameter("sort", 3)
                				.executeUpdate();

                amadeus.branch.documents.Section payment = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillPaymentSectionGenerator.class.getName());
                if (payment != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", payment.getId())
                				.setParameter("sort", 4)
                				.executeUpdate();

                amadeus.branch.documents.Section vatblock = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillVatBlockGenerator.class.getName());
                if (vatblock != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", vatblock.getId())
                				.setParameter("sort", 5)
                				.executeUpdate();


                amadeus.branch.documents.Section docfooter = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDocumentFooterGenerator.class.getName());
                if (docfooter != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", docfooter.getId())
                				.setParameter("sort", 6)
                				.executeUpdate();

                break;
            }
            case REPORT:
            {
                // Report sections are numbered starting at 0, in the order listed here, while BON
                // and BILL sections start at 1. A skipped report section does not use up a number.
                // For example, if the open table section is missing, the waiter section gets 1.
                int i = 0;
                amadeus.branch.documents.Section r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, FinanceReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, OpenTableReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, WaiterReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, CategoryReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, SiteReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                	.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                			" VALUES(:orgId, :docId, :secId, :sort)")
                			.setParameter("orgId", appctx.getOrganizationId())
                			.setParameter("docId", obj.getId())
                			.setParameter("secId", r.getId())
                			.setParameter("sort", i++)
                			.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, ArticleReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();



                break;
            }
            default:
                break;
        }
        appctx.getPersistencySession().commitTransaction();

        // This relies on getSections already including the rows from the native inserts. Each
        // reset runs in its own transaction after a flush.
        List<DocumentSection> sections = obj.getSections();
        for (DocumentSection section : sections)
        {
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().beginTransaction();
            section.getSection().getSectionGenerator().reset(appctx, obj, section);
            appctx.getPersistencySession().commitTransaction();
        }

    }

    @Override
    public byte[] getDocumentDesign(int nbr)
    {
        final ApplicationContext appctx = this.getApplicationContext();
        final DataAccessObject<Document> dao = (DataAccessObject<Document>) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
        final Document document = dao.readByNumber(appctx, nbr);
        if (document == null)
            return null;


        final byte[] data = DocumentManagerImpl.getInstance().exportDocument(appctx, document);

        this.closeApplicationContext(appctx);

        try
        {
            String string = new String(data, "UTF-8");
            // The encoded carriage return entity is removed so the exported design has plain line
            // breaks.
            string = string.replace("&#xD;", "");
            // getBytes uses the platform default charset, so the result is re-encoded and not kept
            // as UTF-8.
            return string.getBytes();
        } catch (UnsupportedEncodingException exc)
        {

        }

        return null;

    }

    @Override
    public boolean setDocumentDesign(int nbr, byte[] design)
    {
        final ApplicationContext appctx = this.getApplicationContext();
        final DataAccessObject<Document> dao = (DataAccessObject<Document>) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
        final Document document = dao.readByNumber(appctx, nbr);
        if (document == null)
            return false;

        boolean success = false;
        appctx.getPersistencySession().beginTransaction();
        try
        {
            try
            {
                // Any exception from the import is treated as a failure, so the transaction is
                // rolled back and nothing is applied.
                success = DocumentManagerImpl.getInstance().importDocument(appctx,
                        document, design);
            } catch (Exception e)
            {
                e.printStackTrace();
                success = false;
            }
            if (success)
            {
                appctx.getPersistencySession().commitTransaction();
            } else
            {
                appctx.getPersistencySession().rollbackTransaction();
            }
        } finally
        {
            // The context is closed in every path once the transaction has begun.
            this.closeApplicationContext(appctx);
        }
        return success;
    }

    @Override
    public String checkGastrobook(String nr, String url, String laden)
    {
        final ApplicationContext appctx = this.getApplicationContext();
        try
        {
            int number;
            try
            {
                // A null nr throws NullPointerException here, which this catch does not handle.
                number = new Integer(nr.trim());
            } catch (NumberFormatException e)
            {
                return "Nummer falsch";
            }
            final PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);
            if (dev == null)
            {
                return "Schnittstelle nicht gefunden ( Nummer falsch ? )";
            }

            // Only devices whose software interface type is BOOK can be tested.
            if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BOOK)
                return "Type muss GastroBook sein !";

            // Both the URL and the shop number must be non-blank. They are passed on untrimmed.
            if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(laden) == null)
            {
                return "Book-Url und Ladennummer muss gesetzt sein!";
            }

            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("laden", laden);
            params.put("bookurl", url);

            ServerProviderResult ret = GastroBook.getInstance().testConnection(appctx, dev, params);

            return ret.getMessage();
        } finally
        {
            this.closeApplicationContext(appctx);
        }
    }



	@Override
	public String startbankettmanuell( String _nr, String _url, String _user, String _password ) {
		ApplicationContext appctx = getApplicationContext();

		try {

			int number;
			try {
				number = new Integer( _nr.trim() );
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber( appctx, number);

			if (dev == null) {
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";
			}

			if ( dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BANKETT ) {
				return "Type muss Bankett sein !";
			}

			if ( StringUtils.trimToNull( _url ) == null || StringUtils.trimToNull( _url ) == null ) {
				return "Bankett-Url und Url muss gesetzt sein!";
			}
		
			Map<String, Object> params = new HashMap<String, Object>();
			params.put( "url", _url);
			params.put( "username", _user);
			params.put( "password", _password);
		
			ServerProviderResult ret = BankettProfi.getInstance().testConnection( appctx, dev, params );
			if ( ret != null && ret.isSuccess() ) {
				return "Update wurde durchgeführt " + ( ret.getMessage() != null ? ret.getMessage() : "" );
			}
			else {
				if ( ret != null )
					System.out.println( ret.getMessage() );
				return ret!=null&&ret.getMessage()!=null ? ret.getMessage() : "Fehler"; 
			}
		} finally {
			closeApplicationContext( appctx );
		}
	   }

	@Override
	public String testBankett( String _nr, String _url, String _user, String _password ) 
	{
		ApplicationContext appctx = getApplicationContext();

		try {
			int number;
			try {
				number = new Integer( _nr.trim() );
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber( appctx, number);

			if (dev == null) {
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";
			}

			if ( dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BANKETT ) {
				return "Type muss Bankett sein !";
			}

			if ( StringUtils.trimToNull( _url ) == null || StringUtils.trimToNull( _url ) == null ) {
				return "Bankett-Url und Url muss gesetzt sein!";
			}
		
			Map<String, Object> params = new HashMap<String, Object>();
			params.put( "url", _url);
			params.put( "username", _user);
			params.put( "password", _password);
		
			ServerProviderResult ret = BankettProfi.getInstance().testConnection( appctx, dev, params );
			if ( ret != null && ret.isSuccess() ) {
				return "Update wurde durchgeführt " + ( ret.getMessage() != null ? ret.getMessage() : "" );
			}
			else {
				if ( ret != null )
					System.out.println( ret.getMessage() );
				return ret!=null&&ret.getMessage()!=null ? ret.getMessage() : "Fehler"; 
			}
		} finally {
			closeApplicationContext( appctx );
		}
	}

	

	@Override
	public String executeManuellGastrobook( String _nr, String _url, String _laden ) {
		ApplicationContext appctx = getApplicationContext();

		try {
			int number;
			try {
				number = new Integer( _nr.trim() );
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber( appctx, number);

			if (dev == null) {
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";
			}

			if ( dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BOOK ) {
				return "Type muss GastroBook sein !";
			}

			if ( StringUtils.trimToNull( _url ) == null || StringUtils.trimToNull( _laden ) == null ) {
				return "Book-Url und Ladennummer muss gesetzt sein!";
			}
		
			Map<String, Object> params = new HashMap<String, Object>();
			params.put( "laden", _laden);
			params.put( "bookurl", _url);
		
			ServerProviderResult ret = GastroBook.getInstance().executeManuell( appctx, dev, params );
			if ( ret != null && ret.isSuccess() ) {
				return "Update wurde durchgeführt " + ( ret.getMessage() != null ? ret.getMessage() : "" );
			}
			else {
				if ( ret != null )
					System.out.println( ret.getMessage() );
				return ret!=null&&ret.getMessage()!=null ? ret.getMessage() : "Fehler"; 
			}
		} finally {
			closeApplicationContext( appctx );
		}
	}

	@Override
	public boolean deleteDocument(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			Document doc = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
			if(doc == null)
				return true;

			/*check if document is included in a salesarticle*/
			List<Integer> matches = new ArrayList<Integer>();
			matches = appctx.getPersistencySession().createNativeQuery("SELECT id " +
					"FROM SalesArticlePrices " +
					"WHERE organization_id = :orgId AND (bon1_id = :id OR bon2_id = :id OR bon3_id = :id OR bon4_id = :id OR bon5_id = :id OR course_bon_id = :id)")
					.setParameter("orgId",appctx.getOrganizationId())
					.setParameter("id", doc.getId())
					.list();
			if(!matches.isEmpty()){
				return false;
			}

			List<Integer> docsecs = appctx.getPersistencySession().createNativeQuery(
			        "SELECT DISTINCT(id)" +
			        " FROM DocumentSection" +
			        " WHERE organization_id = :orgId AND document_id = :docId")
			        .setParameter("orgId",appctx.getOrganizationId())
					.setParameter("docId", doc.getId())
					.list();
			StringBuffer sb = new StringBuffer();
			for(Integer docsec : docsecs)
			{
				sb.append("," + docsec);
			}

			if(sb.toString().length() > 0)
			{
				appctx.getPersistencySession().beginTransaction();
				appctx.getPersistencySession().createNativeQuery(
			        "DELETE FROM Formats" +
			        " WHERE organization_id = :orgId AND document_section_id IN (" + sb.toString().substring(1) + ")")
					.setParameter("orgId", appctx.getOrganizationId())
					.executeUpdate();
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
			}

			appctx.getPersistencySession().beginTransaction();
			appctx.getPersistencySession().createNativeQuery(
			        "DELETE FROM DocumentSection" +
			        " WHERE organization_id = :orgId AND document_id = :docId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("docId", doc.getId())
					.executeUpdate();
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();

			appctx.getPersistencySession().beginTransaction();
			appctx.getPersistencySession().createNativeQuery(
			        "DELETE FROM Documents" +
			        " WHERE organization_id = :orgId AND id = :docId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("docId", doc.getId())
					.executeUpdate();
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().evict(doc);
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getVirtualDocument(int nbr)
	{

		if ( !isLoggedIn() ) {
        	return null;
		}
		   	
		ApplicationContext appctx = getApplicationContext();
	
		VirtualDocument document = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
	
		Map<String, Object> map = this.mapVirtualDocument( document );
		
		closeApplicationContext( appctx );
	
		return map;
	}

	@Override
	public List<Map<String, Object>> getVirtualDocuments(DocumentType type)
	{
		if ( !isLoggedIn() ) {
        	return null;
		}
	
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		ApplicationContext appctx = getApplicationContext();
	
		VirtualDocument[] documents = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readAll(appctx, null);
	
		for(VirtualDocument d : documents) {
			if(d.getDocumentType() == type){
				Map<String, Object> map = mapVirtualDocument(d);
				list.add(map);
			}
		}
	
		closeApplicationContext(appctx);
	
		return list;	
	}


	private Map<String, Object> mapVirtualDocument( VirtualDocument document )
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if ( document != null ) 
		{	
			map.put("number", String.valueOf( document.getNumber() ));
			map.put("name", document.getName());
			map.put("active",document.isActive() ? "true" : "false");
			map.put("description", document.getDescription());
			if(document.getImage() != null)
			   map.put("image", document.getImage());
			map.put("type", document.getDocumentType().name());
			map.put("maplocation", document.getMappingLocation().name());

			if(document.getParams() != null)
			{
				String params = document.getParams();
				String lines[] = params.split("\r\n");
				for(String line : lines)
				{
					String values[] = line.split("=");
					if(values.length > 1)
					{
						if("report.waiter".equals(values[0]))
							map.put("reportwaiter", values[1]);
						else if("report.organization".equals(values[0]))
							map.put("reportorganization", values[1]);
					}
				}
			}
		}
		return map;   	
	}

	@Override
    public List<Map<String, Object>> getVirtualDocuments()
    {
    	if ( !isLoggedIn() ) {
        	return null;
		}
    	
    	ApplicationContext appctx = getApplicationContext();
	    	
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	VirtualDocument[] vdocs = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readAll(appctx, null);
    	for (VirtualDocument vdoc : vdocs)
				list.add( this.mapVirtualDocument( vdoc ) );
	
    	closeApplicationContext( appctx );
    	
    	Collections.sort(list, new NameComparator());
		return list;
    }

	@Override
	public List<Map<String, Object>> getVirtualDocuments( String q )
	{
    	if ( !isLoggedIn() ) {
        	return null;
		}
    	
		ApplicationContext appctx = getApplicationContext();
	    	
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery( 
	        	"SELECT virtualdocuments.id " + 
	        	"FROM VirtualDocuments virtualdocuments " + 
	        	"WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) " + 
	        	"AND virtualdocuments.organization_id=:orgId" ).setParameter( "query", q )
	        	.setParameter( "orgId", appctx.getOrganizationId() )
	        	.list();
		
		VirtualDocument[] vdocs = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readAll(appctx, null);
		for (VirtualDocument vdoc : vdocs)
		{
			if (matches.contains(vdoc.getId()))
				list.add( this.mapVirtualDocument( vdoc ) );
		}	
		closeApplicationContext( appctx );
    	
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getVirtualDocuments(  DocumentType type, String q )
	{
    	if ( !isLoggedIn() ) {
        	return null;
		}
    	
		ApplicationContext appctx = getApplicationContext();
	    	
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery( 
	        	"SELECT virtualdocuments.id " + 
	        	"FROM VirtualDocuments virtualdocuments " + 
	        	"WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) " + 
	        	"AND virtualdocuments.organization_id=:orgId " + 
	        	"AND virtualdocuments.type = :type" ).setParameter( "query", q )
	        	.setParameter( "orgId", appctx.getOrganizationId() )
	        	.setParameter( "type", type )
	        	.list();
		
		VirtualDocument[] vdocs = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readAll(appctx, null);
		for (VirtualDocument vdoc : vdocs)
		{
			if (matches.contains(vdoc.getId()))
				list.add( this.mapVirtualDocument( vdoc ) );
		}	
		closeApplicationContext( appctx );
    	
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
    public int isVirtualDocumentNumberAvailable( int nbr )
    {
    	if ( !isLoggedIn() ) { return 0; }
    	
		int proposedNumber = nbr;
		
    	ApplicationContext appctx = getApplicationContext();
		VirtualDocument vdoc = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readByNumber(appctx, nbr);
        
		if (vdoc != null || nbr == 0) 
		{
        	proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).getNextAvailableNumber(appctx);
        }
           
        closeApplicationContext( appctx );
        return proposedNumber;
    }

    @Override
    public boolean isVirtualDocumentNameAvailable( String name, int nbr )
    {
    	if ( !isLoggedIn() ) { return false; }
    	
    	ApplicationContext appctx = getApplicationContext();
        List<String> matchingNames = new ArrayList<String>();
    	VirtualDocument vdoc = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readByName(appctx, name);

    	closeApplicationContext( appctx );
    	//last param is to allow a vdoc to be renamed to its existing name
        return vdoc == null || vdoc.getNumber()==nbr;
    }

    @Override
    public Map<String, Object> makeNewVirtualDocument()
    {
    	Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf( -1 ) );
		response.put("proposedNumber", String.valueOf( this.isVirtualDocumentNumberAvailable( 0 ) ) );
		response.put("active", "true" );
    	return response;    	
    }

    @Override
    public Map<String, Object> saveVirtualDocument( Map<String, Object> vdoc )
    {
    	Map<String, Object> response = null;
		int oldnbr = vdoc.get("oldnbr") != null ? Integer.valueOf( (String) vdoc.get("oldnbr") ) : -1;

		ApplicationContext appctx = getApplicationContext();
    	
		VirtualDocument obj = null;
		if ( oldnbr == -1 ) 
		{
			obj = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).newInstance(appctx);
		} 
		else 
		{
			obj = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readByNumber(appctx, oldnbr);
		}
		if (obj != null) 
		{
	    	int nbr;
	    	try { nbr = Integer.valueOf( (String) vdoc.get("number") ); } 
	    	catch (NumberFormatException exc) { nbr = 0; }

	    	obj.setNumber( nbr );
	    	obj.setName( (String) vdoc.get("name") );
	    	obj.setDescription( (String) vdoc.get("description") );
	    	if(vdoc.get("image") != null) {
	    		if("-1".equals(vdoc.get("image")))
	    			obj.setImage( null );
	    		else
	    			obj.setImage( (String) vdoc.get("image") );
	    	}
	    	obj.setActive( "true".equals( vdoc.get("active") ) );
	    	VirtualDocument.MappingLocation ml = org.apache.commons.lang.StringUtils.trimToNull( (String) vdoc.get("maplocation") ) != null ? VirtualDocument.MappingLocation.valueOf( (String) vdoc.get("maplocation") ) : VirtualDocument.MappingLocation.PROFILE;
	    	obj.setMappingLocation( ml );
	    	DocumentType type = DocumentType.BILL;
	    	type = DocumentType.valueOf( (String) vdoc.get("doctype") );
	    	obj.setDocumentType(type);
	    	if (type == DocumentType.REPORT) {
	    		obj.setParams("report.waiter="+ StringUtils.trimToEmpty( (String)vdoc.get("reportwaiter")) +"\r\n" + "report.organization=" + StringUtils.trimToEmpty((String)vdoc.get("reportorganization")) + "\r\n");
	    	} else {
	    		obj.setParams( null );
	    	}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).save(appctx, obj);
			response = this.mapVirtualDocument( obj );
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext( appctx );		
		return response;
    }

    @Override
    public boolean deleteVirtualDocument(int nbr)
    {

    	ApplicationContext appctx = getApplicationContext();
		try {
			VirtualDocument vdoc = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readByNumber(appctx, nbr);
	
			if(vdoc == null)
				return true;
			
			/*find in SalesArticlePrice*/
			List<Integer> matches = new ArrayList<Integer>();
			matches = appctx.getPersistencySession().createNativeQuery(
			        "SELECT id " +
			        "FROM SalesArticlePrices " +
			        "WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id OR vcourse_bon_id = :id )")
					.setParameter("orgId",appctx.getOrganizationId())
					.setParameter("id", vdoc.getId())
					.list();
			
			if(!matches.isEmpty())
				return false;
	
			/*find in Category*/
			matches = appctx.getPersistencySession().createNativeQuery(
			        "SELECT id " + 
			        "FROM Categories " +
			        "WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id OR vcourse_bon_id = :id)")
					.setParameter("orgId",appctx.getOrganizationId())
			        .setParameter("id", vdoc.getId())
			        .list();
			if(!matches.isEmpty())
				return false;
			
			/*find in Category*/
			matches = appctx.getPersistencySession().createNativeQuery(
	        	"SELECT id " + 
	        	"FROM Categories " +
	        	"WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id)")
				.setParameter("orgId",appctx.getOrganizationId())
				.setParameter("id", vdoc.getId())
	        	.list();
			if(!matches.isEmpty())
				return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).delete(appctx, vdoc);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
    }

	@Override
	public Map<String, Object> getCancellationReason( int nbr )
	{

    	if ( !isLoggedIn() ) {
        	return null;
		}
	   	
		ApplicationContext appctx = getApplicationContext();

		CancellationReason cancellationreason = (CancellationReason) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao")).readByNumber(appctx, nbr);

		Map<String, Object> map = this.mapCancellationReason( cancellationreason );
	
		closeApplicationContext( appctx );

		return map;
	}

	@Override
    public List<Map<String, Object>> getCancellationReasons()
    {
    	
    	if ( !isLoggedIn() ) {
        	return null;
		}
	    	
    	ApplicationContext appctx = getApplicationContext();
	    	
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    	
    	CancellationReason[] cancellationreasons = (CancellationReason[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"CancellationReasonDao")).readAll(appctx, null);
    	for (CancellationReason cancellationreason : cancellationreasons)
    		list.add( this.mapCancellationReason( cancellationreason ) );

    	closeApplicationContext( appctx );

    	Collections.sort(list, new NameComparator());
		return list;
    }




	@Override
	public List<Map<String, Object>> getCancellationReasons(String q) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
				"SELECT cancellationreasons.id FROM CancellationReasons cancellationreasons " +			
				"WHERE (LOWER(cancellationreasons.name) LIKE LOWER(:query)) AND cancellationreasons.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", 
						appctx.getOrganizationId())
				.list();
		for (CancellationReason cancellationreason : 
			(CancellationReason[]) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.readAll(appctx, null)) {

			if (matches.contains(cancellationreason.getId())) 
				list.add(mapCancellationReason(cancellationreason));
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isCancellationReasonNumberAvailable(int nbr) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = nbr;
		ApplicationContext appctx = getApplicationContext();
		CancellationReason cancellationreason = (CancellationReason) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "CancellationReasonDao"))
				.readByNumber(appctx, nbr);
		if (cancellationreason != null) 
			proposedNumber = ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.getNextAvailableNumber(appctx);
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isCancellationReasonNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		List<Integer> matches = new ArrayList<Integer>();
		CancellationReason cancellationreason = (CancellationReason) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "CancellationReasonDao"))
				.readByName(appctx, name);
		this.closeApplicationContext(appctx);
		return ((cancellationreason == null) || (cancellationreason.getNumber() == nbr)) ? true : false;
	}

	private Map<String, Object> mapCancellationReason(CancellationReason cancellationReason) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (cancellationReason != null) {
			map.put("number", String.valueOf(cancellationReason.getNumber()));
			map.put("name", cancellationReason.getName());
			map.put("description", cancellationReason.getDescription());
			map.put("active", (cancellationReason.isActive()) ? "true" : "false");
			if (cancellationReason.getImage() != null) 
				map.put("image", cancellationReason.getImage());
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewCancellationReason() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isCancellationReasonNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveCancellationReason(Map<String, Object> cancellationreason) {
		Map<String, Object> response = null;
		int oldnbr = (cancellationreason.get("oldnbr") != null) ? Integer.valueOf((String)cancellationreason.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		CancellationReason cr = null;
		if (oldnbr == -1) 
			cr = (CancellationReason) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.newInstance(appctx);
		else
			cr = (CancellationReason) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.readByNumber(appctx, oldnbr);
		if (cr != null) {
			int nbr = 0;
			try {
				nbr = Integer.valueOf((String)cancellationreason.get("number"));
			} catch (NumberFormatException e) {
				nbr = 0;
			}
			cr.setNumber(nbr);
			cr.setName((String)cancellationreason.get("name"));
			cr.setDescription((String)cancellationreason.get("description"));
			if (cancellationreason.get("image") != null) {
				if ("-1".equals(cancellationreason.get("image"))) 
					cr.setImage(null);
				else
					cr.setImage((String)cancellationreason.get("image"));
			}
			cr.setActive("true".equals(cancellationreason.get("active")) ? true : false);
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.save(appctx, cr);
			response = mapCancellationReason(cr);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteCancellationReason(int nbr) {
		List<Integer> matches = null;
		ApplicationContext appctx = this.getApplicationContext();
		try {
			CancellationReason cancellationreason = (CancellationReason) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.readByNumber(appctx, nbr);
			if (cancellationreason == null) 
				return true;
			matches = appctx.getPersistencySession().createNativeQuery(
					"SELECT tabledata.id FROM TableData tabledata " +					
					"WHERE (tabledata.cancellationreason = :crId) " +		
					"AND (tabledata.organization_id = :orgId)")
					.setParameter("crId", cancellationreason.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matches.isEmpty()) 
				return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.delete(appctx, cancellationreason);
			appctx.getPersistencySession().commitTransaction();
		}
		finally {
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getFloatingGuestCheckNumber(int nbr) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		FloatingGuestCheckNumber fgcn = (FloatingGuestCheckNumber) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readByNumber(appctx, nbr);
		Map<String, Object> map = mapFloatingGuestCheckNumber(fgcn);
		this.closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getFloatingGuestCheckNumbers() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ApplicationContext appctx = this.getApplicationContext();
		for (FloatingGuestCheckNumber fgcn : (FloatingGuestCheckNumber[]) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readAll(appctx, null)) {

			Map<String, Object> map = mapFloatingGuestCheckNumber(fgcn);
			list.add(map);
		}
		this.closeApplicationContext(appctx);
		return list;
	} 

	private Map<String, Object> mapFloatingGuestCheckNumber(FloatingGuestCheckNumber fgcn) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (fgcn != null) {
			map.put("number", String.valueOf(fgcn.getNumber()));
			map.put("name", fgcn.getName());
			map.put("active", (fgcn.isActive()) ? "true" : "false");
			map.put("description", fgcn.getDescription());
			if (fgcn.getImage() != null) 
				map.put("image", fgcn.getImage());
		}
		return map;
	}

	@Override
	public List<Map<String, Object>> getFloatingGuestCheckNumbers(String q) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = this.getApplicationContext();		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
				"SELECT fgcn.id FROM FloatingGuestCheckNumbers fgcn " +			
				"WHERE (LOWER(fgcn.name) LIKE LOWER(:query)) " +
				"AND fgcn.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		for (FloatingGuestCheckNumber fgcn : (FloatingGuestCheckNumber[]) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readAll(appctx, null)) {

			if (matches.contains(fgcn.getId())) 
				list.add(mapFloatingGuestCheckNumber(fgcn));
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	} 

	@Override
	public int isFloatingGuestCheckNumberAvailable(int nbr) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = nbr;
		ApplicationContext appctx = getApplicationContext();
		FloatingGuestCheckNumber fgcn = (FloatingGuestCheckNumber) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readByNumber(appctx, nbr);
		if (fgcn != null) 
			proposedNumber = ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.getNextAvailableNumber(appctx);
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isFloatingGuestCheckNumberNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		List<Integer> matches = new ArrayList<Integer>();
		FloatingGuestCheckNumber fgcn = (FloatingGuestCheckNumber) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readByName(appctx, name);
		this.closeApplicationContext(appctx);
		return ((fgcn == null) || (fgcn.getNumber() == nbr)) ? true : false;
	}

	@Override
	public Map<String, Object> makeNewFloatingGuestCheckNumber() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isFloatingGuestCheckNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveFloatingGuestCheckNumber(Map<String, Object> fgcn) {
		Map<String, Object> response = null;
		int oldnbr = (fgcn.get("oldnbr") != null) ? Integer.valueOf((String)fgcn.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		FloatingGuestCheckNumber obj = null;
		if (oldnbr == -1) 
			obj = (FloatingGuestCheckNumber) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.newInstance(appctx);
		else
			obj = (FloatingGuestCheckNumber) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.readByNumber(appctx, oldnbr);
		if (obj != null) {
			int nbr = 0;
			try {
				nbr = Integer.valueOf((String)fgcn.get("number"));
			} catch (NumberFormatException e) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)fgcn.get("name"));
			obj.setDescription((String)fgcn.get("description"));
			if (fgcn.get("image") != null) {
				if ("-1".equals(fgcn.get("image"))) 
					obj.setImage(null);
				else
					obj.setImage((String)fgcn.get("image"));
			}
			obj.setActive("true".equals(fgcn.get("active")) ? true : false);
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.save(appctx, obj);
			response = mapFloatingGuestCheckNumber(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteFloatingGuestCheckNumber(int nbr) {
		List<Integer> matches = null;
		ApplicationContext appctx = this.getApplicationContext();
		try {
			FloatingGuestCheckNumber fgcn = (FloatingGuestCheckNumber) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.readByNumber(appctx, nbr);
			if (fgcn == null) 
				return true;
			matches = appctx.getPersistencySession().createNativeQuery(
					"SELECT tableheaders.id FROM TableHeaders tableheaders " +					
					"WHERE (tableheaders.floatingguestchecknumber_id = :fgcnId) " +		
					"AND (tableheaders.organization_id = :orgId)")
					.setParameter("fgcnId", fgcn.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matches.isEmpty()) 
				return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.delete(appctx, fgcn);
			appctx.getPersistencySession().commitTransaction();
		}
		finally {
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getReport(int nbr) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		Report report = (Report) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readByNumber(appctx, nbr);
		Map<String, Object> map = mapReport(report);
		this.closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getReports() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ApplicationContext appctx = this.getApplicationContext();
		for (Report report : (Report[]) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readAll(appctx, null)) {

			Map<String, Object> map = mapReport(report);
			list.add(map);
		}
		this.closeApplicationContext(appctx);
		return list;
	} 

	private Map<String, Object> mapReport(Report report) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (report != null) {
			map.put("number", String.valueOf(report.getNumber()));
			map.put("name", report.getName());
			map.put("active", (report.isActive()) ? "true" : "false");
			map.put("description", report.getDescription());
			if (report.getImage() != null) 
				map.put("image", report.getImage());
			map.put("dayend", (report.executeOnDayEndClosing()) ? "true" : "false");
			map.put("monthend", (report.executeOnMonthEndClosing()) ? "true" : "false");
			map.put("quarterend", (report.executeOnQuarterEndClosing()) ? "true" : "false");
			map.put("yearend", (report.executeOnYearEndClosing()) ? "true" : "false");
			map.put("params", report.getParams());
			map.put("file", report.getReportFile());
			map.put("puname", report.getOrganization().getPuName());
			map.put("orgid", String.valueOf(report.getOrganizationId()));
		}
		return map;
	}

	@Override
	public List<Map<String, Object>> getReports(String q) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = this.getApplicationContext();		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = new ArrayList<Integer>();
		for (Report report : (Report[]) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readAll(appctx, null)) {

			if (matches.contains(report.getId())) 
				list.add(mapReport(report));
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	} 

	@Override
	public int isReportNumberAvailable(int nbr) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = nbr;
		ApplicationContext appctx = getApplicationContext();
		Report report = (Report) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readByNumber(appctx, nbr);
		if ((report != null) || (nbr == 0)) 
			proposedNumber = ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "ReportDao"))
					.getNextAvailableNumber(appctx);
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isReportNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
	
		ApplicationContext appctx = getApplicationContext();
		List<Integer> matches = new ArrayList<Integer>();
		Report report = (Report) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readByName(appctx, name);
		this.closeApplicationContext(appctx);
		return ((report == null) || (report.getNumber() == nbr)) ? true : false;
	}

	@Override
	public Map<String, Object> makeNewReport() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isReportNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveReport(Map<String, Object> report) {
		Map<String, Object> response = null;
		int oldnbr = (report.get("oldnbr") != null) ? Integer.valueOf((String)report.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		Report obj = null;
		if (oldnbr == -1) 
			obj = (Report) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "ReportDao"))
					.newInstance(appctx);
		else
			obj = (Report) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "ReportDao"))
					.readByNumber(appctx, oldnbr);
		if (obj != null) {
			int nbr = 0;
			try {
				nbr = Integer.valueOf((String)report.get("number"));
			} catch (NumberFormatException e) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)report.get("name"));
			obj.setDescription((String)report.get("description"));
			if (report.get("image") != null) {
				if ("-1".equals(report.get("image"))) 
					obj.setImage(null);
				else
					obj.setImage((String)report.get("image"));
			}
			obj.setActive("true".equals(report.get("active")) ? true : false);
			obj.setExecuteOnDayEndClosing("true".equals(report.get("dayend")) ? true : false);
			obj.setExecuteOnMonthEndClosing("true".equals(report.get("monthend")) ? true : false);
			obj.setExecuteOnQuarterEndClosing("true".equals(report.get("quarterend")) ? true : false);
			obj.setExecuteOnYearEndClosing("true".equals(report.get("yearend")) ? true : false);
			obj.setParams((String)report.get("params"));
			obj.setReportFile((String)report.get("file"));
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "ReportDao"))
					.save(appctx, obj);
			response = mapReport(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteReport(int nbr) {
		ApplicationContext appctx = this.getApplicationContext();
		Report report = (Report) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readByNumber(appctx, nbr);
		if (report == null) 
			return true;
		List<Integer> matches = new ArrayList<Integer>();
		if (!matches.isEmpty()) 
			return false;
		appctx.getPersistencySession().beginTransaction();
		((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.delete(appctx, report);
		appctx.getPersistencySession().commitTransaction();
		this.closeApplicationContext(appctx);
		return true;
	}

	@Override
	public Map<String, Object> getWaiterTeam(int nbr) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		WaiterTeam waiterteam = (WaiterTeam) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "WaiterTeamDao"))
				.readByNumber(appctx, nbr);
		Map<String, Object> result = mapWaiterTeam(appctx, waiterteam);
		this.closeApplicationContext(appctx);
		return result;
	}



    @Override
    public List<Map<String, Object>> getWaiterTeams()
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        WaiterTeam[] waiterteams = (WaiterTeam[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readAll(appctx, null);

        for (WaiterTeam waiterteam : waiterteams)
        {
            list.add(mapWaiterTeam(appctx, waiterteam));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getWaiterTeams(String q)
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches = appctx.getPersistencySession()
                .createNativeQuery("SELECT waiterteams.id FROM WaiterTeams waiterteams WHERE (LOWER(waiterteams.name) LIKE LOWER(:query)) AND waiterteams.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
        WaiterTeam[] waiterteams = (WaiterTeam[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readAll(appctx, null);

        for (WaiterTeam waiterteam : waiterteams)
        {
            if (matches.contains(waiterteam.getId()))
                list.add(mapWaiterTeam(appctx, waiterteam));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public int isWaiterTeamNumberAvailable(int waiterteamNumber)
    {
        if (!isLoggedIn())
            return 0;

        int proposedNumber = waiterteamNumber;
        ApplicationContext appctx = getApplicationContext();

        WaiterTeam waiterteam = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, waiterteamNumber);

        if (waiterteam != null || waiterteamNumber == 0)
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).getNextAvailableNumber(appctx);

        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isWaiterTeamNameAvailable(String waiterteamName, int nbr)
    {
        if (!isLoggedIn())
            return false;

        ApplicationContext appctx = getApplicationContext();

        WaiterTeam waiterteam = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByName(appctx, waiterteamName);

        closeApplicationContext(appctx);

        return waiterteam == null || waiterteam.getNumber() == nbr;
    }

    private Map<String, Object> mapWaiterTeam(ApplicationContext appctx, WaiterTeam waiterteam)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        if (waiterteam != null)
        {
            map.put("number", String.valueOf(waiterteam.getNumber()));
            map.put("name", waiterteam.getName());
            map.put("description", waiterteam.getDescription());
            map.put("active", waiterteam.isActive() ? "true" : "false");
            if (waiterteam.getImage() != null)
                map.put("image", waiterteam.getImage());

            WaiterTeamInstance instance = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx, waiterteam);
            if (instance != null)
            {
                List<Map<String, Object>> waiters = new ArrayList<>();
                WaiterTeamMembership[] info = WaiterTeamManagerImpl.getInstance().getMemberInfo(appctx, waiterteam);
                if (info != null)
                {
                    for (WaiterTeamMembership m : info)
                    {
                        if (m.getClosingTime() == null)
                        {
                            Waiter waiter = m.getWaiter();
                            Map<String, Object> w = new HashMap<>();
                            w.put("number", String.valueOf(waiter.getNumber()));
                            w.put("name", waiter.getName());
                            w.put("person.number", String.valueOf(waiter.getPerson(appctx).getNumber()));
                            w.put("person.name", waiter.getPerson(appctx).getName());
                            if (m.getRole() != null)
                            {
                                w.put("role.number", String.valueOf(m.getRole().getNumber()));
                                w.put("role.name", m.getRole().getName());
                            }
                            waiters.add(w);
                        }
                    }
                }
                map.put("members", waiters);
            }
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewWaiterTeam()
    {
        Map<String, Object> response = new HashMap<>();

        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isWaiterTeamNumberAvailable(0)));
        response.put("active", "true");

        return response;
    }

    @Override
    public Map<String, Object> saveWaiterTeam(Map<String, Object> waiterteam)
    {
        Map<String, Object> response = null;
        
        int oldnbr = waiterteam.get("oldnbr") != null ? Integer.valueOf((String)waiterteam.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();

        WaiterTeam mc;

        if (oldnbr == -1)
        {
            mc = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).newInstance(appctx);
        }
        else
        {
            mc = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, oldnbr);
        }

        if (mc != null)
        {
            int nbr;
            try
            {
                nbr = Integer.valueOf((String)waiterteam.get("number"));
            }
            catch (NumberFormatException exc)
            {
                nbr = 0;
            }
            mc.setNumber(nbr);

            mc.setName((String)waiterteam.get("name"));
            mc.setDescription((String)waiterteam.get("description"));
            if (waiterteam.get("image") != null)
            {
                if ("-1".equals(waiterteam.get("image")))
                    mc.setImage(null);
                else
                    mc.setImage((String)waiterteam.get("image"));
            }
            mc.setActive("true".equals(waiterteam.get("active")));

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).save(appctx, mc);
            response = mapWaiterTeam(appctx, mc);
            appctx.getPersistencySession().commitTransaction();
        }

        closeApplicationContext(appctx);

        return response;
    }

    @Override
    public boolean deleteWaiterTeam(int nbr)
    {
        ApplicationContext appctx = getApplicationContext();

        try
        {
            WaiterTeam waiterteam = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, nbr);
            if (waiterteam == null)
                return true;

            List<Integer> matches = new ArrayList<Integer>();
            {
                matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (waiterteam_id = :waiterteamId) AND (organization_id = :orgId)")
                        .setParameter("waiterteamId", waiterteam.getId())
                        .setParameter("orgId", appctx.getOrganizationId())
                        .list();
                if (matches.isEmpty())
                {
                    matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (waiterteam_id = :waiterteamId) AND (organization_id = :orgId)")
                            .setParameter("waiterteamId", waiterteam.getId())
                            .setParameter("orgId", appctx.getOrganizationId())
                            .list();
                }
            }
            if (!matches.isEmpty())
                return false;

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).delete(appctx, waiterteam);
            appctx.getPersistencySession().commitTransaction();
        }
        finally
        {
            closeApplicationContext(appctx);
        }

        return true;
    }
    
    @Override
    public Map<String, Object> getPriceFormula(int nbr)
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        PriceFormula obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, nbr);

        Map<String, Object> map = mapPriceFormula(appctx, obj);

        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getPriceFormulas()
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        PriceFormula[] objs = (PriceFormula[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readAll(appctx, null);

        for (PriceFormula obj : objs)
        {
            list.add(mapPriceFormula(appctx, obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getPriceFormulas(String q)
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches = appctx.getPersistencySession()
                .createNativeQuery("SELECT PriceFormulas.id FROM PriceFormulas WHERE (LOWER(PriceFormulas.name) LIKE LOWER(:query)) AND PriceFormulas.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
        PriceFormula[] objs = (PriceFormula[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readAll(appctx, null);

        for (PriceFormula obj : objs)
        {
            if (matches.contains(obj.getId()))
                list.add(mapPriceFormula(appctx, obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public int isPriceFormulaNumberAvailable(int number)
    {
        if (!isLoggedIn())
            return 0;

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();

        PriceFormula obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, number);

        if (obj != null || number == 0)
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).getNextAvailableNumber(appctx);

        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isPriceFormulaNameAvailable(String name, int nbr)
    {
        if (!isLoggedIn())
            return false;

        ApplicationContext appctx = getApplicationContext();

        PriceFormula obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByName(appctx, name);

        closeApplicationContext(appctx);

        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapPriceFormula(ApplicationContext appctx, PriceFormula obj)
    {
        String format = ((MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");

        Map<String, Object> map = new HashMap<String, Object>();

        if (obj != null)
        {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null)
                map.put("image", obj.getImage());
            map.put("base", String.valueOf(obj.getBasePrice().getNumber()));
            map.put("factor", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(obj.getFactor()), format)));
            map.put("addition", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(obj.getAddition()), format)));
            map.put("mainarticle_only", obj.useForMainArticleOnly() ? "true" : "false");
            
            for (SpecializedPriceFormula f : obj.getSpecializedFormulas())
            {
                map.put(String.valueOf(f.getStockArticleUnit().getNumber()) + "_base", String.valueOf(f.getBasePrice().getNumber()));
                map.put(String.valueOf(f.getStockArticleUnit().getNumber()) + "_factor", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(f.getFactor()), format)));
                map.put(String.valueOf(f.getStockArticleUnit().getNumber()) + "_addition", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(f.getAddition()), format)));
            }
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewPriceFormula()
    {
        Map<String, Object> map = new HashMap<>();
        
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isPriceFormulaNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> savePriceFormula(Map<String, Object> map)
    {
        Map<String,Object> response = null;

        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();

        PriceFormula obj;

        if (oldnbr == -1)
        {
            obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).newInstance(appctx);
        }
        else
        {
            obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, oldnbr);
        }

        if (obj != null)
        {
            int nbr;
            try
            {
                nbr = Integer.valueOf((String)map.get("number"));
            }
            catch (NumberFormatException exc)
            {
                nbr = 0;
            }
            obj.setNumber(nbr);

            obj.setName((String)map.get("name"));
            obj.setDescription((String)map.get("description"));

            if (map.get("image") != null)
            {
                if ("-1".equals(map.get("image")))
                    obj.setImage(null);
                else
                    obj.setImage((String)map.get("image"));
            }

            obj.setActive("true".equals(map.get("active")));
            obj.setForMainArticleOnly("true".equals(map.get("mainarticle_only")));
            
            try
            {
                obj.setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)map.get("factor")))));
            }
            catch (Exception exc)
            {
                obj.setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(1.0)));
            }
            try
            {
                obj.setAddition(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)map.get("addition")))));
            }
            catch (Exception exc)
            {
                obj.setAddition(MathImpl.getInstance().convert(appctx, Double.valueOf(0.0)));
            }
            try
            {
                int plonbr = Integer.valueOf((String)map.get("base"));
                PriceLevelObject plo = (PriceLevelObject)PriceLevelDao.getInstance().readByNumber(appctx, plonbr);
                if (plo == null)
                    plo = (PriceLevelObject)PriceLevelDao.getInstance().read(appctx, 0);
                obj.setBasePrice(plo);
            }
            catch (Exception exc)
            {
                PriceLevelObject plo = (PriceLevelObject)PriceLevelDao.getInstance().read(appctx, 0);
                obj.setBasePrice(plo);
            }

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).save(appctx, obj);
            response = mapPriceFormula(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
            
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().beginTransaction();
            appctx.getPersistencySession().createNativeQuery("DELETE FROM SpecializedPriceFormulas WHERE organization_id = :orgId AND priceformulas_id = :formulaId")
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("formulaId", obj.getId())
                    .executeUpdate();
            appctx.getPersistencySession().commitTransaction();

            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().beginTransaction();
            String unitList = StringUtils.trimToEmpty((String)map.get("unitlist"));
            String[] units = unitList.split(",");
            for (String unit : units)
            {
                if (StringUtils.trimToNull(unit) != null)
                {
                    try
                    {
                        StockArticleUnit u = (StockArticleUnit)StockArticleUnitDao.getInstance().readByNumber(appctx, Integer.valueOf(unit));
                        int base = Integer.valueOf((String)map.get(unit + "_base"));
                        PriceLevelObject level = (PriceLevelObject)PriceLevelDao.getInstance().readByNumber(appctx, base);

                        long factor = MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)map.get(unit + "_factor"))));
                        long addition = MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)map.get(unit + "_addition"))));
                        if (parseDouble((String)map.get(unit + "_factor")) > 0.0)
                        {
                            SpecializedPriceFormulaImpl formula = new SpecializedPriceFormulaImpl();
                            
                            formula.setOrganization(appctx.getOrganization());
                            formula.setPriceFormula(obj);
                            formula.setStockArticleUnit(u);

                            formula.setBasePrice(level);
                            
                            formula.setFactor(factor);
                            formula.setAddition(addition);

                            appctx.getPersistencySession().save(formula);
                        }
                    }
                    catch (Exception e)
                    {
                        // units with invalid entries are skipped
                    }
                }
            }

            appctx.getPersistencySession().commitTransaction();
            
            response = mapPriceFormula(appctx, obj);
        }

        closeApplicationContext(appctx);

        return response;
    }

    @Override
    public boolean deletePriceFormula(int nbr)
    {
        ApplicationContext appctx = getApplicationContext();

        try
        {
            PriceFormula obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, nbr);
            if (obj == null)
                return true;

            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty())
                return false;

            if (obj.getId() != 0)
            {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
        }
        finally
        {
            closeApplicationContext(appctx);
        }

        return true;
    }

    @Override
    public Map<String, Object> getPriceLevel(int nbr)
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        PriceLevelObject obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, nbr);

        Map<String, Object> map = mapPriceLevel(obj);

        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getPriceLevels()
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        PriceLevelObject[] objs = (PriceLevelObject[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readAll(appctx, null);

        for (PriceLevelObject obj : objs)
        {
            list.add(mapPriceLevel(obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }



        // price level

    @Override
    public List<Map<String,Object>> getPriceLevels(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT PriceLevels.id FROM PriceLevels WHERE (LOWER(PriceLevels.name) LIKE LOWER(:query)) AND PriceLevels.organization_id=:orgId")
            .setParameter("query", q)
            .setParameter("orgId", appctx.getOrganizationId())
            .list();
        PriceLevelObject[] objs = (PriceLevelObject[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readAll(appctx, null);
        for (PriceLevelObject obj : objs) if (matches.contains(obj.getId())) list.add(mapPriceLevel(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isPriceLevelNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        PriceLevelObject obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isPriceLevelNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        PriceLevelObject obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String,Object> mapPriceLevel(PriceLevelObject obj) {
        Map<String,Object> map = new HashMap<String,Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) map.put("image", obj.getImage());
            if (obj.getFormula() != null) {
                map.put("formula.number", String.valueOf(obj.getFormula().getNumber()));
                map.put("formula.name", obj.getFormula().getName());
            }
            map.put("pltype", obj.getType().name());
            map.put("code", StringUtils.trimToEmpty(obj.getCode()));
        }
        return map;
    }

    @Override
    public Map<String,Object> makeNewPriceLevel() {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isPriceLevelNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String,Object> savePriceLevel(Map<String,Object> map) {
        Map<String,Object> response = null;
        int oldnbr = -1;
        if (map.get("oldnbr") != null) oldnbr = Integer.valueOf((String)map.get("oldnbr"));
        ApplicationContext appctx = getApplicationContext();
        try {
            PriceLevelObject obj;
            if (oldnbr == -1) {
                obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).newInstance(appctx);
            } else {
                obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, oldnbr);
            }
            if (obj != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String)map.get("number"));
                } catch (NumberFormatException exc) {
                    nbr = 0;
                }
                obj.setNumber(nbr);
                obj.setName((String)map.get("name"));
                obj.setDescription((String)map.get("description"));
                if (map.get("image") != null) {
                    if ("-1".equals(map.get("image"))) {
                        obj.setImage(null);
                    } else {
                        obj.setImage((String)map.get("image"));
                    }
                }
                obj.setActive("true".equals(map.get("active")));
                obj.setCode(StringUtils.trimToNull((String)map.get("code")));
                try {
                    if ((map.get("formula")!= null) && (!"0".equals(map.get("formula")))) {
                        PriceFormula pf = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, Integer.valueOf((String)map.get("formula")));
                        obj.setFormula(pf);
                    } else {
                        obj.setFormula(null);
                    }
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                PriceLevelType type = PriceLevelType.SYSTEM;
                try {
                    type = PriceLevelType.valueOf((String)map.get("pltype"));
                } catch (Exception exc) {
                }
                obj.setType(type);
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).save(appctx, obj);
                response = mapPriceLevel(obj);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return response;
    }

    @Override
    public boolean deletePriceLevel(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            PriceLevelObject obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) return false;
            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public List<Map<String,Object>> getPriceLevelSequence() {
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
        ApplicationContext appctx = getApplicationContext();
        PriceLevelObject[] sequence = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
        for (PriceLevelObject pl : sequence) {
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("number", String.valueOf(pl.getNumber()));
            map.put("name", pl.getName());
            list.add(map);
        }
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public boolean setPriceLevelSequence(List<Map<String, Object>> sequence) {
        List<PriceLevelObject> list = new ArrayList<PriceLevelObject>();
        ApplicationContext appctx = getApplicationContext();
        for (Map<String, Object> map : sequence) {
            try {
                int nbr = Integer.valueOf((String)map.get("number"));
                PriceLevelObject obj = (PriceLevelObject)PriceLevelDao.getInstance().readByNumber(appctx, nbr);
                if (obj != null) list.add(obj);
            } catch (NumberFormatException exc) {
            }
        }
        appctx.getPersistencySession().beginTransaction();
        PriceLevelSequenceManagerImpl.getInstance().setPriceLevelSequence(appctx, list.toArray(new PriceLevelObject[list.size()]));
        appctx.getPersistencySession().commitTransaction();
        closeApplicationContext(appctx);
        return true;
    }

    @Override
    public Map<String,Object> getSortOrder(int nbr) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        SortOrder obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, nbr);
        Map<String,Object> map = mapSortOrder(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String,Object>> getSortOrders() {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        SortOrder[] objs = (SortOrder[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readAll(appctx, null);
        for (SortOrder obj : objs) list.add(mapSortOrder(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getSortOrders(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT SortOrders.id FROM SortOrders WHERE (LOWER(SortOrders.name) LIKE LOWER(:query)) AND SortOrders.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
        SortOrder[] objs = (SortOrder[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readAll(appctx, null);
        for (SortOrder obj : objs) if (matches.contains(obj.getId())) list.add(mapSortOrder(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isSortOrderNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        SortOrder obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isSortOrderNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        SortOrder obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String,Object> mapSortOrder(SortOrder obj) {
        Map<String,Object> map = new HashMap<String,Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) map.put("image", obj.getImage());
            map.put("manualprint", obj.isManualPrinting() ? "true" : "false");
            map.put("code", StringUtils.trimToEmpty(obj.getCode()));
        }
        return map;
    }

    @Override
    public Map<String,Object> makeNewSortOrder() {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isSortOrderNumberAvailable(0)));
        map.put("active", "true");
        map.put("manualprint", "false");
        return map;
    }

    @Override
    public Map<String,Object> saveSortOrder(Map<String,Object> map) {
        Map<String,Object> response = null;
        int oldnbr = -1;
        if (map.get("oldnbr") != null) oldnbr = Integer.valueOf((String)map.get("oldnbr"));
        ApplicationContext appctx = getApplicationContext();
        SortOrder obj;
        if (oldnbr == -1) {
            obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).newInstance(appctx);
        } else {
            obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String)map.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String)map.get("name"));
            obj.setDescription((String)map.get("description"));
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String)map.get("image"));
                }
            }
            obj.setActive("true".equals(map.get("active")));
            ((SortOrderImpl)obj).setManualPrinting("true".equals(map.get("manualprint")));
            obj.setCode(StringUtils.trimToNull((String)map.get("code")));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).save(appctx, obj);
            response = mapSortOrder(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteSortOrder(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            SortOrder obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (sortorder_id = :sortorderId) AND (organization_id = :orgId)")
                    .setParameter("sortorderId", obj.getId())
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
            if (matches.isEmpty()) matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (sortorder_id = :sortorderId) AND (organization_id = :orgId)")
                    .setParameter("sortorderId", obj.getId())
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
            if (!matches.isEmpty()) return false;
            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public List<Map<String,Object>> getSortOrderSequence() {
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
        ApplicationContext appctx = getApplicationContext();
        SortOrder[] sequence = SortOrderSequenceManagerImpl.getInstance().getSortOrderSequence(appctx);
        for (SortOrder pl : sequence) {
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("number", String.valueOf(pl.getNumber()));
            map.put("name", pl.getName());
            list.add(map);
        }
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public boolean setSortOrderSequence(List<Map<String, Object>> sequence) {
        List<SortOrder> list = new ArrayList<SortOrder>();
        ApplicationContext appctx = getApplicationContext();
        for (Map<String, Object> map : sequence) {
            try {
                int nbr = Integer.valueOf((String)map.get("number"));
                SortOrder obj = (SortOrder)SortOrderDao.getInstance().readByNumber(appctx, nbr);
                if (obj != null) list.add(obj);
            } catch (NumberFormatException exc) {
            }
        }
        appctx.getPersistencySession().beginTransaction();
        SortOrderSequenceManagerImpl.getInstance().setSortOrderSequence(appctx, list.toArray(new SortOrder[list.size()]));
        appctx.getPersistencySession().commitTransaction();
        closeApplicationContext(appctx);
        return true;
    }

    @Override
    public Map<String,Object> getWaiterTeamRole(int nbr) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        WaiterTeamRole obj = (WaiterTeamRole)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, nbr);
        Map<String,Object> map = mapWaiterTeamRole(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String,Object>> getWaiterTeamRoles() {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        WaiterTeamRole[] objs = (WaiterTeamRole[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readAll(appctx, null);
        for (WaiterTeamRole obj : objs) list.add(mapWaiterTeamRole(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getWaiterTeamRoles(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT WaiterTeamRoles.id FROM WaiterTeamRoles WHERE (LOWER(WaiterTeamRoles.name) LIKE LOWER(:query)) AND WaiterTeamRoles.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
        WaiterTeamRole[] objs = (WaiterTeamRole[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readAll(appctx, null);
        for (WaiterTeamRole obj : objs) if (matches.contains(obj.getId())) list.add(mapWaiterTeamRole(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isWaiterTeamRoleNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        WaiterTeamRole obj = (WaiterTeamRole)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isWaiterTeamRoleNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        WaiterTeamRole obj = (WaiterTeamRole)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return (obj == null) || (obj.getNumber() == nbr);
    }




	/**
	 * Erzeugt eine Map mit Informationen zur übergebenen Bedienerinnen-Teamrolle.
	 * 
	 * @param obj Die Bedienerinnen-Teamrolle
	 * 
	 * @return Eine Map, in der die Informationen der Bedienerinnen-Teamrolle abgelegt sind
	 */
	private Map<String, Object> mapWaiterTeamRole(WaiterTeamRole obj) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");

			if (obj.getImage() != null)
				map.put("image", obj.getImage());
		}

		return map;
	}

	/**
	 * Leert die Felder für eine neue Bedienerinnen-Teamrolle.
	 * 
	 * @return Map mit bereinigten Werten
	 */
	@Override
	public Map<String, Object> makeNewWaiterTeamRole() {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isWaiterTeamRoleNumberAvailable(0)));
		map.put("active", "true");

		return map;
	}

	/**
	 * Speichert die Daten für eine Bedienerinnen-Teamrolle.
	 * 
	 * @param map Eine Map, in der die Informationen der Bedienerinnen-Teamrolle abgelegt sind
	 * 
	 * @return Eine Map, in der die aktuellen Informationen der Bedienerinnen-Teamrolle abgelegt sind
	 */
	@Override
	public Map<String, Object> saveWaiterTeamRole(Map<String, Object> map) {
		Map<String, Object> response = null;

		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

		ApplicationContext appctx = getApplicationContext();
		WaiterTeamRole obj;

		if (oldnbr == -1)
			obj = ((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).newInstance(appctx);
		else
			obj = ((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, oldnbr);

		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image")))
					obj.setImage(null);
				else
					obj.setImage((String)map.get("image"));
			}
			obj.setActive("true".equals(map.get("active")));

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).save(appctx, obj);
			response = mapWaiterTeamRole(obj);
			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);

		return response;
	}

	/**
	 * Löscht die Daten für eine Bedienerinnen-Teamrolle.
	 * 
	 * @param nbr Die Bedienerinnen-Teamrollennummer
	 * 
	 * @return TRUE, wenn das Löschen erfolgreich war, sonst FALSE
	 */
	@Override
	public boolean deleteWaiterTeamRole(int nbr) {
		ApplicationContext appctx = getApplicationContext();

		WaiterTeamRole obj = ((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, nbr);

		try {
			if (obj == null)
				return true;
	
			List<Integer> matches = new ArrayList<Integer>();
	
			if (!matches.isEmpty())
				return false;
	
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}

		return true;
	}

	/**
	 * Erzeugt eine Map mit Informationen zum übergebenen EC-Terminal
	 * 
	 * @param nbr EC-Terminalnummer
	 * 
	 * @return Eine Map, in der die Informationen der EC-Terminalnummer abgelegt sind
	 */
	@Override
	public Map<String, Object> getElectronicPaymentTerminal(int nbr) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapElectronicPaymentTerminal(obj);

		closeApplicationContext(appctx);

		return map;
	}

	/**
	 * Erzeugt eine Liste mit allen EC-Terminals.
	 * 
	 * @return Eine Liste, in der die Informationen aller EC-Terminals abgelegt sind
	 */
	@Override
	public List<Map<String, Object>> getElectronicPaymentTerminals() {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		PeripheralEquipmentDevice[] objs = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for (PeripheralEquipmentDevice obj : objs)
			if (obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.ELECTRONIC_PAYMENT_TERMINAL)
				list.add(mapElectronicPaymentTerminal(obj));

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	/**
	 * Erzeugt eine Liste der EC-Terminals, deren ID in der Trefferliste enthalten ist.
	 * Die Trefferliste wird derzeit nicht befüllt.
	 * 
	 * @param q Suchmuster (wird derzeit nicht ausgewertet)
	 * 
	 * @return Eine Liste, in der die Informationen der gefundenen EC-Terminals abgelegt sind
	 */
	@Override
	public List<Map<String, Object>> getElectronicPaymentTerminals(String q) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = new ArrayList<Integer>();

		PeripheralEquipmentDevice[] objs = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for (PeripheralEquipmentDevice obj : objs)
			if (matches.contains(obj.getId()) && obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.ELECTRONIC_PAYMENT_TERMINAL)
				list.add(mapElectronicPaymentTerminal(obj));

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	/**
	 * Prüft, ob die EC-Terminalnummer verfügbar ist.
	 * 
	 * @param number EC-Terminalnummer
	 * 
	 * @return Die übergebene Nummer, wenn sie frei ist, sonst die nächste freie EC-Terminalnummer; 0, wenn nicht angemeldet
	 */
	@Override
	public int isElectronicPaymentTerminalNumberAvailable(int number) {
		if (!isLoggedIn())
			return 0;

		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();

		PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);

		if (obj != null || number == 0)
			proposedNumber = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);

		closeApplicationContext(appctx);

		return proposedNumber;
	}

	/**
	 * Prüft ob der EC-Terminalname in der Datenbank vorhanden ist.
	 * 
	 * @param name EC-Terminalname
	 * @param nbr EC-Terminalnummer
	 * 
	 * @return TRUE, wenn der EC-Terminalname frei ist oder zum EC-Terminal mit dieser Nummer gehört, sonst FALSE
	 */
	@Override
	public boolean isElectronicPaymentTerminalNameAvailable(String name, int nbr) {
		if (!isLoggedIn())
			return false;

		ApplicationContext appctx = getApplicationContext();

		PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByName(appctx, name);

		closeApplicationContext(appctx);

		return obj == null || obj.getNumber() == nbr;
	}

	/**
	 * Erzeugt eine Map mit Informationen zum übergebenen EC-Terminal
	 * 
	 * @param obj EC-Terminal
	 * 
	 * @return Eine Map, in der die Informationen des EC-Terminals abgelegt sind
	 */
	private Map<String, Object> mapElectronicPaymentTerminal(PeripheralEquipmentDevice obj) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");

			if (obj.getImage() != null)
				map.put("image", obj.getImage());
		}

		return map;
	}

	/**
	 * Leert die Felder für einen neuen EC-Terminal.
	 * 
	 * @return Map mit bereinigten Werten
	 */
	@Override
	public Map<String, Object> makeNewElectronicPaymentTerminal() {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isElectronicPaymentTerminalNumberAvailable(0)));
		map.put("active", "true");

		return map;
	}

	/**
	 * Speichert die Daten für einen EC-Terminal.
	 * 
	 * @param map Eine Map, in der die Informationen des EC-Terminals abgelegt sind
	 * 
	 * @return Eine Map, in der die aktuellen Informationen des EC-Terminals abgelegt sind
	 */
	@Override
	public Map<String, Object> saveElectronicPaymentTerminal(Map<String, Object> map) {
		Map<String, Object> response = null;

		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj;

		if (oldnbr == -1)
			obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
		else
			obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, oldnbr);

		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image")))
					obj.setImage(null);
				else
					obj.setImage((String)map.get("image"));
			}
			obj.setActive("true".equals(map.get("active")));

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
			response = mapElectronicPaymentTerminal(obj);
			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);

		return response;
	}

	/**
	 * Löscht die Daten für einen EC-Terminal.
	 * 
	 * @param nbr EC-Terminalnummer
	 * 
	 * @return TRUE wenn das Löschen erfolgreich war sonst FALSE
	 */
	@Override
	public boolean deleteElectronicPaymentTerminal(int nbr) {
		ApplicationContext appctx = getApplicationContext();

		try {
			PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
			if (obj == null)
				return true;
	
			List<Integer> matches = new ArrayList<Integer>();
	
			if (!matches.isEmpty())
				return false;
	
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}

		return true;
	}

	private Map<String, Object> mapDocument(Document document) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (document != null) {
			map.put("number", String.valueOf(document.getNumber()));
			map.put("name", document.getName());
			map.put("active", document.isActive() ? "true" : "false");
			map.put("description", document.getDescription());

			if (document.getImage() != null)
				map.put("image", document.getImage());

			map.put("type", document.getDocumentType().name());
			map.put("bon.type", document.getBonType().name());
			map.put("bill.type", document.getBillType().name());
			map.put("report.type", document.getReportType().name());
			map.put("newbonforsort", document.isNewBonBySortorder() ? "true" : "false");
			map.put("printbutmonitoring", document.getMonitoringPrint() ? "true" : "false");
			map.put("diftenderadd", document.isDifTenderAdd() ? "true" : "false");
			map.put("cumTenderInBill", document.iscumTenderInBill() ? "true" : "false");
			map.put("is0Price", document.is0Price() ? "true" : "false");

			String configData = null;

			if (document.getPrinter() != null) {
				map.put("printer.number", String.valueOf(document.getPrinter().getNumber()));
				map.put("printer.name", document.getPrinter().getName());
				map.put("printertype.number", String.valueOf(document.getPrinter().getPrinterType().getNumber()));
				map.put("printertype.name", document.getPrinter().getPrinterType().getName());
				configData = document.getPrinter().getPrinterType().getConfigData();
			}

			if (document.getPrinterType() != null) {
				map.put("printertype.number", String.valueOf(document.getPrinterType().getNumber()));
				map.put("printertype.name", document.getPrinterType().getName());
				configData = document.getPrinterType().getConfigData();
			}

			if (configData != null) {
				String[] lines = configData.replace("\\r\\n", "\r\n").split("\r\n");

				for (String line : lines) {
					if (line.startsWith("fontsize"))
						map.put("fontsize", line.substring("fontsize=".length()));
					else if (line.startsWith("linelength"))
						map.put("linelength", line.substring("linelength=".length()));
					else if (line.startsWith("styles"))
						map.put("styles", line.substring("styles=".length()));
				}
			}

			if (document.getCopy1Document() != null) {
				map.put("copy1.number", String.valueOf(document.getCopy1Document().getNumber()));
				map.put("copy1.name", document.getCopy1Document().getName());
			}
			if (document.getCopy2Document() != null) {
				map.put("copy2.number", String.valueOf(document.getCopy2Document().getNumber()));
				map.put("copy2.name", document.getCopy2Document().getName());
			}
			if (document.getCopy3Document() != null) {
				map.put("copy3.number", String.valueOf(document.getCopy3Document().getNumber()));
				map.put("copy3.name", document.getCopy3Document().getName());
			}

			if (document.getFinanceType() != null) {
				map.put("financetype.number", String.valueOf(document.getFinanceType().getNumber()));
				map.put("financetype.name", document.getFinanceType().getName());
			}

			if (document.getSlaveMonitor() != null) {
				map.put("slavemonitor.number", String.valueOf(document.getSlaveMonitor().getNumber()));
				map.put("slavemonitor.name", document.getSlaveMonitor().getName());
			}

			if (document.getMasterMonitor() != null) {
				map.put("mastermonitor.number", String.valueOf(document.getMasterMonitor().getNumber()));
				map.put("mastermonitor.name", document.getMasterMonitor().getName());
			}

			if (document.getTemplate() != null) {
				map.put("template.number", String.valueOf(document.getTemplate().getNumber()));
				map.put("template.name", document.getTemplate().getName());
			}

			map.put("drawer", String.valueOf(document.getDrawerNumber()));

			ApplicationContext appctx = getApplicationContext();

			FormatManager fm = (FormatManager)ApplicationController.getInstance().getBusinessService(appctx, "FormatManager");

			Map<String, Object> formatMap = new HashMap<String, Object>();
			StringBuffer sectionList = new StringBuffer();
			StringBuffer docsecList = new StringBuffer();
			int sectionIdx = 0;

			for (DocumentSection docsec : document.getSections()) {
				docsecList.append("," + docsec.getId());
				amadeus.branch.documents.Section section = ((DocumentSection)docsec).getSection();

				sectionList.append("," + section.getNumber());

				Format[] formats = fm.getFormats(appctx, document, (DocumentSection)docsec);

				List<Map<String, Object>> flist = new ArrayList<Map<String, Object>>();
				for (amadeus.branch.documents.Format format : Arrays.asList(formats)) {
					Map<String, Object> f = new HashMap<String, Object>();
					f.put("criteria", format.getCriteriaXml().replace("\r\n", "").replace("\n", ""));
					if (format.getFormats() != null)
						f.put("styles", format.getFormats().replace("\r\n", "\\n").replace("\"", "\\\"").replace("'", "\\'"));
					f.put("fontsize", String.valueOf(format.getFontSize()));
					f.put("ignore", format.isIgnoreFormat() ? "y" : "n");
					f.put("number", String.valueOf(format.getNumber()));
					f.put("name", format.getName());

					flist.add(f);
				}

				formatMap.put(String.valueOf(sectionIdx++), flist);
			}

			if (!sectionList.toString().isEmpty()) {
				map.put("docsecs", docsecList.toString().substring(1));
				map.put("sections", sectionList.toString().substring(1));
				map.put("formats", formatMap);
			}

			//Spezialbehandlung für REPORT
			if (document.getDocumentType() == DocumentType.REPORT) {
				if (document.getCriteria() == null) {
					map.put("OP_ALLOWED_FINCAT", "*");
				} else {
					try {
						InCriteria ine = (InCriteria)(Object)document.getCriteria();
						if ("db.financecategory.number".equals(ine.getField())) {
							@SuppressWarnings("unchecked")
							List<Object> fts = ine.getSet();
							StringBuilder allowedfincat = new StringBuilder();
							for (Object w : fts)
								allowedfincat.append(w + ",");
							map.put("OP_ALLOWED_FINCAT", allowedfincat.toString());
						}
					} catch (Exception e) {
						//Kriterium nicht auswertbar, dann sind alle Finanzkategorien erlaubt.
						map.put("OP_ALLOWED_FINCAT", "*");
					}
				}
			}

			closeApplicationContext(appctx);
		}

		return map;
	}

	private Map<String, Object> mapSection(amadeus.branch.documents.Section section) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (section != null) {
			map.put("number", String.valueOf(section.getNumber()));
			map.put("name", section.getName());
			map.put("description", section.getDescription());
			map.put("active", section.isActive() ? "true" : "false");

			if (section.getImage() != null)
				map.put("image", section.getImage());

			map.put("type", section.getDocumentType().name());

			Map<String, List<Map<String, Object>>> datasets = new HashMap<String, List<Map<String, Object>>>();

			for (Field field : section.getFields()) {
				if (!datasets.containsKey(field.getDataSetType()))
					datasets.put(field.getDataSetType(), new ArrayList<Map<String, Object>>());
				Map<String, Object> f = new HashMap<String, Object>();
				f.put("name", field.getName());
				f.put("type", field.getType());
				datasets.get(field.getDataSetType()).add(f);
			}

			map.put("datasets", datasets);
			map.put("sampledata", section.getSectionGenerator().getSampleData());
		}

		return map;
	}

	/**
	 * Erzeugt eine Liste aller Sektionen welche zum Dokumenttyp passen.
	 * 
	 * @param docType Dokumenttyp
	 * 
	 * @return Eine Liste, in der die Informationen aller Sektionen abgelegt sind
	 */
	@Override
	public List<Map<String, Object>> getSections(DocumentType docType) {
		List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();

		ApplicationContext appctx = getApplicationContext();

		for (amadeus.branch.documents.Section section : ((SectionManager)ApplicationController.getInstance().getBusinessService(appctx, "SectionManager")).getAvailableSections(appctx, docType)) {
			sections.add(mapSection(section));
		}

		closeApplicationContext(appctx);

		return sections;
	}

	/**
	 * Erzeugt eine Liste aller aktiven Kurszusammensetzungen
	 * 
	 * @param nbr SalesArticleNumber
	 * 
	 * @return Liste aller aktiven Kurszusammensetzungen
	 */
	@Override
	public List<Map<String,Object>> getCourseCompilations(int nbr){
		List<Map<String,Object>> compilation = new ArrayList<>();
		
		ApplicationContext appctx = getApplicationContext();
		SalesArticle article = ((DataAccessObject<SalesArticle>)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
		for (CourseDefinition coursedef : ((CourseManager)ApplicationController.getInstance().getBusinessService(appctx, "CourseManager")).getCourseDefinitions(appctx, article))
			if ( coursedef.isActive() )
				compilation.add(mapCourseDefinition(appctx, coursedef));
		
		closeApplicationContext( appctx );

		Collections.sort(compilation, new CourseCompilationComparator());
		
		return compilation;
	}

	private Map<String, Object> mapCourseDefinition(ApplicationContext appctx, CourseDefinition coursedef) {
		Map<String, Object> map = new HashMap<String, Object>();
		String format = ((MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");

		map.put("number",String.valueOf(coursedef.getCourseNumber()));
		map.put("name", coursedef.getCourseName());
		map.put("sortnumber", String.valueOf(coursedef.getSortNumber()));
		map.put("included", String.valueOf(coursedef.getIncluded()));
		map.put("maxcount", String.valueOf(coursedef.getMaxCount()));
		map.put("mincount", String.valueOf(coursedef.getMinCount()));

		List<Map<String,Object>> entries = new ArrayList<>();

		CourseDefinitionEntry[] entryList = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, coursedef );
		if (entryList != null)
			for ( CourseDefinitionEntry entry : entryList)
				if (entry.isActive()) entries.add(mapCourseDefinitionEntry(appctx, entry, format));

		map.put("entries", entries);

		return map;
	}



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
   


  /**
 * Session EJB
 */

    /** Session key */
    private SecretKey key;

    @Override
    public Map<String, Object> makeNewSoftwareInterface() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isSoftwareInterfaceNumberAvailable(0)));
        map.put("active", "true");
        map.put("parameters", "");
        return map;
    }

    @Override
    public boolean checkPemFile(int nbr, byte[] pemContent) {
        boolean success = false;
        ApplicationContext appctx = getApplicationContext();
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(pemContent);

            int size = is.available();
            char[] theChars = new char[size];
            byte[] bytes = new byte[size];

            is.read(bytes, 0, size);

            for (int i = 0; i < size;) {
                theChars[i] = (char) (bytes[i++] & 0xff);
            }
            String output = new String(theChars);

            PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, nbr);
            StringBuilder paramsnew = new StringBuilder();
            String[] infos = StringUtils.split(dev.getParameters(), ",");
            boolean keychanged = false;
            for (String p : infos) {
                if (StringUtils.startsWith(p.trim(), "key")) {
                    try {
                        paramsnew.append("key=" + output + ",");
                        keychanged = true;
                    } catch (NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (StringUtils.trimToNull(p) != null) {
                        paramsnew.append(p + ",");
                    }
                }
            }
            if (!keychanged) {
                paramsnew.append("key=" + output);
            }

            appctx.getPersistencySession().beginTransaction();
            appctx.getPersistencySession().createNativeQuery("Update PeripheralEquipmentDevices set parameters = :params WHERE organization_id = :orgId AND number = :number").setParameter("params", paramsnew.toString()).setParameter("number", nbr).setParameter("orgId", appctx.getOrganizationId()).executeUpdate();
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            closeApplicationContext(appctx);
        }

        return success;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> saveSoftwareInterface(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (Integer) (map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1);
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj;
        if (oldnbr == -1) {
            obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
        } else {
            obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
            appctx.getPersistencySession().beginTransaction();
            int nbr;
            try {
                nbr = Integer.valueOf((String) map.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String) map.get("name"));
            obj.setDescription((String) map.get("description"));

            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String) map.get("image"));
                }
            }

            obj.setActive("true".equals((String) map.get("active")));

            Integer acf = 0;
            try {
                acf = Integer.valueOf((String) map.get("acf"));
            } catch (NumberFormatException exc) {
            }
            AcfInstance a = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);

            obj.setAcf(a);

            int typeNbr = 0;
            try {
                typeNbr = Integer.valueOf((String) map.get("typenumber"));
                PeripheralEquipmentType type = PeripheralEquipmentManagerImpl.getInstance().readByNumber(appctx, typeNbr);
                if (type != null && type.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) {
                    ((PeripheralEquipmentDeviceImpl) obj).setPeripheralEquipmentType(type);
                }
            } catch (Exception e1) {
                // typ nbr nicht mitgeschickt
            }

            if (obj.getPeripheralEquipmentType() == null) {
                return response;
            }

            String mappings = null;

            // map the type number onto the device category
            switch (typeNbr) {
                case 3:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.HERMESCOUPON);
                    break;
                case 4:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.HERMESTRANSFER);
                    break;
                case 5:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.RATSKELLERRESERVATION);
                    break;
                case 6:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.LIVEBOOKINGRESERVATION);
                    break;
                case 7:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.DATEV);
                    mappings = (String) map.get("mappings");
                    break;
                case 8:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.ELPAY);
                    mappings = (String) map.get("mappings");
                    break;
                case 9:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.PROALPHA);
                    mappings = (String) map.get("mappings");
                    break;
                case 10:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.DELEGATE);
                    mappings = (String) map.get("mappings");
                    break;
                case 11:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.VELOX);
                    mappings = (String) map.get("mappings");
                    break;
                case 13:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.IMPORTEXPORT);
                    mappings = (String) map.get("mappings");
                    break;
                case 14:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.PROTEL);
                    mappings = (String) map.get("mappings");
                    break;
                case 15:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.GASTRODAT);
                    mappings = (String) map.get("mappings");
                    break;
                case 16:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.HOPE);
                    mappings = (String) map.get("mappings");
                    break;
                case 17:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.HOTLINE);
                    mappings = (String) map.get("mappings");
                    break;
                case 18:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.IDEA);
                    mappings = (String) map.get("mappings");
                    break;
                case 19:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.INSIKA);
                    mappings = (String) map.get("mappings");
                    break;
                case 20: {
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.KOST);
                    mappings = (String) map.get("mappings");
                    String tmp = (String) map.get("parameters");

                    String[] kostmaps = StringUtils.split(mappings, "\r\n");
                    String kostenstelle = null;

                    String t = null;
                    tmp = tmp + "Anzahl=" + kostmaps.length + ",";
                    for (int i = 0; i < kostmaps.length; i++) {
                        String k = kostmaps[i];
                        String[] val = StringUtils.splitByWholeSeparatorPreserveAllTokens(k, ",");
                        // site, financecategory, selector, number, vat, account, contraAccount, costCenter, costCategory
                        if (val.length >= 9) {
                            tmp = tmp + "site_" + (i + 1) + "=" + val[0] + ",";
                            tmp = tmp + "kostenstelle_" + (i + 1) + "=" + val[5] + ",";
                            if (StringUtils.trimToNull(val[5]) != null) {
                                kostenstelle = (kostenstelle == null ? "" : kostenstelle + ", ") + val[5];
                            }

                            tmp = tmp + "menucard_" + (i + 1) + "=" + val[9] + ",";
                        }
                    }

                    map.put("parameters", tmp);

                    String params[] = tmp.split(",");

                    StringBuilder config = new StringBuilder();
                    config.append("<config>");
                    config.append("<ppdevice>");
                    if (kostenstelle != null) {
                        config.append("<kostenstelle>");
                        config.append(StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJava(kostenstelle)));
                        config.append("</kostenstelle>");
                    }
                    for (String param : params) {
                        String input[] = param.split("=");
                        String element = StringEscapeUtils.escapeXml(input[0]);
                        config.append("<" + element + ">");
                        config.append(input.length < 2 ? "" : StringEscapeUtils.escapeXml(input[1]));
                        config.append("</" + element + ">");
                    }
                    config.append("</ppdevice>");
                    config.append("</config>");

                    obj.setInfrastructureConfig(config.toString());
                    break;
                }
                case 21:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.BOOK);
                    String ladennummer = (String) map.get("ladennummer");
                    String bookurl = (String) map.get("bookurl");
                    String key = StringUtils.substringBetween(obj.getParameters(), "key=", "-----END PUBLIC KEY-----");
                    StringBuilder parmas = new StringBuilder();
                    parmas.append("ladennummer=" + ladennummer + ", ");
                    parmas.append("bookurl=" + bookurl + ", ");
                    if (key != null) {
                        parmas.append("key=" + key + "-----END PUBLIC KEY-----");
                    }
                    map.put("parameters", parmas.toString());
                    break;
                case 23:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.BANKETT);
                    String tmp1 = (String) map.get("parameters");

                    break;
                default:
                    break;
            }

            obj.setParameters((String) map.get("parameters"));

            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
            response = mapSoftwareInterface(appctx, obj);

            appctx.getPersistencySession().commitTransaction();

            if (obj.getCategory() == PeripheralEquipmentCategory.DATEV && StringUtils.trimToNull(mappings) != null) {
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().beginTransaction();
                appctx.getPersistencySession().createNativeQuery("DELETE FROM AccountingMappings WHERE organization_id = :orgId and interface_id = :ifId").setParameter("orgId", appctx.getOrganizationId()).setParameter("ifId", obj.getId()).executeUpdate();

                String[] lines = mappings.split("\r\n");
                for (String line : lines) {
                    String[] values = line.split(",");
                    // site, financecategory, selector, number, vat, account, contraAccount, costCenter, costCategory
                    if (values != null && values.length >= 5) {
                        appctx.getPersistencySession().createNativeQuery("INSERT INTO AccountingMappings (organization_id, interface_id, site, financecategory, selector, number, vat, account, contra_account, cost_center, cost_category) VALUES (:orgId, :interface, :site, :fincat, :selector, :number, :vat, :account, :contraaccount, :costcenter, :costcategory)").setParameter("orgId", appctx.getOrganizationId()).setParameter("interface", obj.getId()).setParameter("site", StringUtils.trimToEmpty(values[0])).setParameter("fincat", StringUtils.trimToEmpty(values[1])).setParameter("selector", StringUtils.trimToEmpty(values[2])).setParameter("number", StringUtils.trimToEmpty(values[3])).setParameter("vat", StringUtils.trimToEmpty(values[4])).setParameter("account", StringUtils.trimToEmpty(values.length > 5 ? values[5] : "")).setParameter("contraaccount", StringUtils.trimToEmpty(values.length > 6 ? values[6] : "")).setParameter("costcenter", StringUtils.trimToEmpty(values.length > 7 ? values[7] : "")).setParameter("costcategory", StringUtils.trimToEmpty(values.length > 8 ? values[8] : "")).executeUpdate();
                    }
                }

                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().flush();
            }

            // Let the server provider pick up the saved device and start or stop it
            if (((PeripheralEquipmentDeviceImpl) obj).getPeripheralEquipmentType().getConnectionCategory() == PeripheralEquipmentTypeConnectionCategory.SERVER) {
                appctx.getPersistencySession().flush();

                appctx.getPersistencySession().beginTransaction();
                ServerProvider sp = ServerProviderCoordinator.getInstance().getServerProvider(appctx, obj);
                sp.savedfromWebSession(appctx, obj);
                if (obj.isActive()) {
                    sp.execute(appctx, obj, null);
                } else {
                    sp.stop(appctx, obj);
                }
                appctx.getPersistencySession().commitTransaction();

                appctx.getPersistencySession().flush();
            }
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteSoftwareInterface(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }

            List<Integer> matches = new ArrayList<Integer>();

            if (!matches.isEmpty()) {
                return false;
            }

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }

        return true;
    }

    @Override
    public List<Map<String, Object>> getTimeRules() {
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            TimeRule[] rules = TimeRuleManagerImpl.getInstance().readAllTimeRules(appctx);
            if (rules != null) {
                for (TimeRule rule : rules) {
                    list.add(mapTimeRule(appctx, rule));
                }
            }
        closeApplicationContext(appctx);
        return list;
    }

    /**
     * Map the software interface onto a map object
     * @param appctx Application context
     * @param obj Software interface
     * @return Mapped object, empty if obj is null
     */
    private Map<String, Object> mapSoftwareInterface(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            map.put("type.number", String.valueOf(obj.getPeripheralEquipmentType().getNumber()));
            map.put("type.name", obj.getPeripheralEquipmentType().getName());
            if (obj.getAcf() != null && obj.getPeripheralEquipmentType().getConnectionCategory() != PeripheralEquipmentTypeConnectionCategory.SERVER) {
                map.put("acf.number", String.valueOf(obj.getAcf().getNumber()));
                map.put("acf.name", obj.getAcf().getName());
            }
            if (obj.getSerialNumber() != null) {
                map.put("serial", obj.getSerialNumber());
            }
            if (obj.getParameters() != null) {
                map.put("parameters", obj.getParameters());
            }
            if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.KOST) {
                String par = obj.getParameters();
                String count = StringUtils.substringBetween(par, "Anzahl=", ",");
                if (StringUtils.trimToNull(count) != null) {
                    int anzahl = (int) new Integer(count);

                    List<Map<String, Object>> mappings = new ArrayList<Map<String, Object>>();
                    map.put("mappings", mappings);

                    for (int i = 0; i < anzahl; i++) {
                        String site = StringUtils.substringBetween(par, "site_" + (i + 1) + "=", ",");
                        String kostenstelle = StringUtils.substringBetween(par, "kostenstelle_" + (i + 1) + "=", ",");
                        String menucard = StringUtils.substringBetween(par, "menucard_" + (i + 1) + "=", ",");

                        Map<String, Object> mapping = new HashMap<String, Object>();
                        mappings.add(mapping);

                        mapping.put("site", site);
                        mapping.put("financecategory", "");
                        mapping.put("selector", "GROSSCATEGORY");
                        mapping.put("number", "");
                        mapping.put("vat", "");
                        mapping.put("account", kostenstelle);
                        mapping.put("contraaccount", "");
                        mapping.put("costcenter", "");
                        mapping.put("costcategory", "");

                        mapping.put("menucard", menucard);
                    }
                }
            }
            if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.BANKETT) {
                String[] infos = StringUtils.split(obj.getParameters(), ",");
                for (String p : infos) {
                    if (StringUtils.startsWith(p.trim(), "ladennummer")) {
                        String[] v = StringUtils.split(p, "=");
                        map.put("ladennummer", (v.length > 1 ? v[1] : null));
                    } else if (StringUtils.startsWith(p.trim(), "bookurl")) {
                        String[] v = StringUtils.split(p, "=");
                        map.put("bookurl", (v.length > 1 ? v[1] : null));
                    }
                }
            }
            if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.BOOK) {
                String[] infos = StringUtils.split(obj.getParameters(), ",");
                if (infos != null) {
                    for (String p : infos) {
                        if (StringUtils.startsWith(p.trim(), "ladennummer")) {
                            String[] v = StringUtils.split(p, "=");
                            map.put("ladennummer", (v.length > 1 ? v[1] : null));
                        } else if (StringUtils.startsWith(p.trim(), "bookurl")) {
                            String[] v = StringUtils.split(p, "=");
                            map.put("bookurl", (v.length > 1 ? v[1] : null));
                        }
                    }
                }
            }
            map.put("connectioncategory", obj.getPeripheralEquipmentType().getConnectionCategory());
            if (obj.getPeripheralEquipmentType().isSoftwareInterface() && obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV) {
                AccountMappingEntry[] entries = AccountingMappingManagerImpl.getInstance().getMappings(appctx, obj);

                List<Map<String, Object>> mappings = new ArrayList<Map<String, Object>>();
                map.put("mappings", mappings);
                if (entries != null) {

                    for (AccountMappingEntry entry : entries) {
                        Map<String, Object> mapping = new HashMap<String, Object>();
                        mappings.add(mapping);

                        mapping.put("site", String.valueOf(entry.getSite()));
                        mapping.put("financecategory", String.valueOf(entry.getFinanceCategory()));
                        mapping.put("selector", entry.getSelector().name());
                        mapping.put("number", String.valueOf(entry.getNumber()));
                        mapping.put("vat", String.valueOf(entry.getVat()));
                        mapping.put("account", entry.getAccount());
                        mapping.put("contraaccount", entry.getContraAccount());
                        mapping.put("costcenter", entry.getCostCenter());
                        mapping.put("costcategory", entry.getCostCategory());
                    }
                }
            }
        }
        return map;
    }



	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Map<String, Object>> getTimeRuleLogs() {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		
		SimpleDateFormat date = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
		SimpleDateFormat time = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
		SimpleDateFormat db = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDatabaseDateTimeFormat());

		List<List<Object>> logs = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT timerulelog.datetime, timerules.name, timerulelog.success, timerulelog.errmsg " +
				"FROM TimeRuleLog timerulelog " +
				"LEFT OUTER JOIN TimeRules timerules ON (timerulelog.organization_id = timerules.organization_id) AND (timerulelog.timerule_id = timerules.id) " +
				"WHERE timerulelog.organization_id = " + appctx.getOrganizationId() + " " + 
				"AND timerulelog.datetime > '" + db.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 14))) + "' " +
				"ORDER BY timerulelog.datetime DESC;");
		if (logs != null) {
			for (List<Object> log : logs) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("datetime", date.format(new Date(((Timestamp)log.get(0)).getTime())) + " " + time.format(new Date(((Timestamp)log.get(0)).getTime())));
				map.put("timerule", log.get(1));
				map.put("success", log.get(2));
				map.put("errmsg", log.get(3));
				list.add(map);
			}
		}
		
		closeApplicationContext(appctx);
		return list;
	}
	
	/**
	 * Maps time rule to a map object
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> mapTimeRule(ApplicationContext appctx, TimeRule rule) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", rule.getName());
		map.put("id", rule.getId());
		map.put("active", rule.isActive() ? "true" : "false");

		List<Object> nextjob = (List<Object>) appctx.getPersistencySession().createNativeQuery(
				"SELECT occurrence FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :ruleId")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("ruleId", rule.getId())
				.list();
		if (!nextjob.isEmpty()) {
			SimpleDateFormat date = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
			Date d = new Date(((Timestamp)nextjob.get(0)).getTime());
			map.put("nextdate", date.format(d));
			SimpleDateFormat time = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
			map.put("nexttime", time.format((Timestamp)nextjob.get(0)));
		}

		Recurrence recurrence = rule.getRecurrence(appctx);
		if (recurrence != null) {
			map.put("recurrence", recurrence.getRecurrencyType().name());
			map.put("startdate", recurrence.getStartDate());
			map.put("starttime", recurrence.getStartTime());
			map.put("enddate", recurrence.getEndDate());
			map.put("endtime", recurrence.getEndTime());
			map.put("forever", recurrence.isForever() ? "true" : "false");
			map.put("occurrences", String.valueOf(recurrence.getNumberOfOccurrences()));
			
			WeekDayCollection exc = recurrence.getWeekDayExceptions();
			map.put("mon", !exc.isWeekdaySet(WeekDay.MONDAY) ? "false" : "true");
			map.put("tue", !exc.isWeekdaySet(WeekDay.TUESDAY) ? "false" : "true");
			map.put("wed", !exc.isWeekdaySet(WeekDay.WEDNESDAY) ? "false" : "true");
			map.put("thu", !exc.isWeekdaySet(WeekDay.THURSDAY) ? "false" : "true");
			map.put("fri", !exc.isWeekdaySet(WeekDay.FRIDAY) ? "false" : "true");
			map.put("sat", !exc.isWeekdaySet(WeekDay.SATURDAY) ? "false" : "true");
			map.put("sun", !exc.isWeekdaySet(WeekDay.SUNDAY) ? "false" : "true");
			
			String[] fdexc = recurrence.getAllFixedDateExceptions();
			List<String> fd = new ArrayList<String>();
			if (fdexc != null) {
				for (String e : fdexc) {
					fd.add(e);
				}
			}
			map.put("fixeddateexc", fd);
			
			switch (recurrence.getRecurrencyType()) {
			case DAILY:
				DailyRecurrence r = (DailyRecurrence)recurrence;
				map.put("delta", String.valueOf(r.getDelta()));
				map.put("workdaysonly", r.isRecurOnWorkDays() ? "true" : "false");
				break;
			default:
				break;
			}
		}
		
		Trigger trigger = rule.getTrigger();
		String t = trigger.getTime();
		if (t != null) {
			map.put("time", t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4));
		}
		
		List<Map<String, Object>> as = new ArrayList<Map<String,Object>>();
		List<TimeRuleAction> actions = rule.getActions();
		for (TimeRuleAction action : actions) {
			Map<String, Object> a = new HashMap<String, Object>();
			a.put("id", String.valueOf(action.getId()));
			a.put("target", action.getTarget().name());
			a.put("number", String.valueOf(action.getNumber()));
			a.put("parameter", action.getParameter());
			a.put("value", action.getValue());
			as.add(a);
		}
		map.put("actions", as);
		
		return map;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean saveTimeRules(Map<String, Object> list) {
		ApplicationContext appctx = getApplicationContext();
		appctx.getPersistencySession().beginTransaction();
		
		String csv = (String)list.get("timerules");
		System.out.println("**** " + csv);
		if (csv != null) {
			String[] lines = csv.split("\n");
			TimeRule timerule = null;
			List<Object[]> actionRows = new ArrayList<Object[]>();
			for (String line : lines) {
				String[] values = line.split(",");
				if (values.length > 1) {
					if ("rule".equals(values[0])) {
						if (timerule != null) {
							TimeRuleManagerImpl.getInstance().saveTimeRule(appctx, timerule);
							timerule = null;
						}
						int id;
						try {
							id = Integer.valueOf(values[1]);
						} catch (Exception exc) {
							id = 0;
						}
						if (id > 0) {
							timerule = TimeRuleManagerImpl.getInstance().readTimeRule(appctx, id);
						}
						if (timerule == null) {
							timerule = TimeRuleManagerImpl.getInstance().newInstance(appctx);
							
							Trigger trigger = TriggerManagerImpl.getInstance().newInstance(appctx);
							trigger.setType(TriggerType.FIXED_TIME);
							trigger.setTime(values[4].replace(":", ""));
							TriggerManagerImpl.getInstance().saveTrigger(appctx, trigger);
							
							Macro macro = (Macro)MacroDao.getInstance().newInstance(appctx);
							macro.setName(String.valueOf(System.currentTimeMillis()));
							MacroDao.getInstance().save(appctx, macro);
							
							Recurrence recurrence = null;
							if ("DAILY".equals(values[5])) {
								recurrence = (Recurrence)DailyRecurrenceDao.getInstance().newInstance(appctx);
								DailyRecurrenceDao.getInstance().save(appctx, recurrence);
							}
							
							appctx.getPersistencySession().flush();
							appctx.getPersistencySession().commitTransaction();
							appctx.getPersistencySession().beginTransaction();
							
							timerule.setTrigger(trigger);
							timerule.setMacro(macro);
							timerule.setRecurrence(recurrence);
							timerule.setName("test");
							TimeRuleManagerImpl.getInstance().saveTimeRule(appctx, timerule);
							
							appctx.getPersistencySession().flush();
							appctx.getPersistencySession().commitTransaction();
							appctx.getPersistencySession().beginTransaction();
						}
						
						timerule.setName(values[2]);
						timerule.setActive(parseBoolean(values[3]));
						String t = values[4];
						if (StringUtils.trimToNull(t) == null) {
							t = "00:00:00";
						}
						timerule.getTrigger().setTime(t.replace(":", ""));
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						
						if ("DAILY".equalsIgnoreCase(values[5])) {
							DailyRecurrenceImpl rec = (DailyRecurrenceImpl)timerule.getRecurrence(appctx);
							
							String start = values[6] + " " + values[7];
							try {
								rec.setStartDate(sdf.parse(start));
							} catch (Exception exc) {
								rec.setStartDate(new Date());
							}
							
							String end = values[8] + " " + values[9];
							try {
								rec.setEndDate(sdf.parse(end));
							} catch (Exception exc) {
								rec.setEndDate(null);
							}
							
							rec.setForever(parseBoolean(values[10]));
							rec.setNumberOfOccurrences(parseInt(values[11]));
							WeekDayCollection wdc = rec.getWeekDayExceptions();
							if (parseBoolean(values[12])) {
								wdc.setWeekday(WeekDay.MONDAY);
							}
							if (parseBoolean(values[13])) {
								wdc.setWeekday(WeekDay.TUESDAY);
							}
							if (parseBoolean(values[14])) {
								wdc.setWeekday(WeekDay.WEDNESDAY);
							}
							if (parseBoolean(values[15])) {
								wdc.setWeekday(WeekDay.THURSDAY);
							}
							if (parseBoolean(values[16])) {
								wdc.setWeekday(WeekDay.FRIDAY);
							}
							if (parseBoolean(values[17])) {
								wdc.setWeekday(WeekDay.SATURDAY);
							}
							if (parseBoolean(values[18])) {
								wdc.setWeekday(WeekDay.SUNDAY);
							}
							rec.setRecurOnWorkDays(parseBoolean(values[19]));
							
							DailyRecurrenceDao.getInstance().save(appctx, rec);
							
							appctx.getPersistencySession().flush();
						}
					}
					else if ("action".equals(values[0])) {
						TimeRuleAction action = null;
						int id;
						try {
							id = Integer.valueOf(values[2]);
						} catch (Exception exc) {
							id = 0;
						}
						if (id > 0) {
							action = TimeRuleManagerImpl.getInstance().readTimeRuleAction(appctx, id);
						}
						
						TimeRuleAction.TimeRuleActionTarget target;
						try {
							target = TimeRuleAction.TimeRuleActionTarget.valueOf(values[3]);
						} catch (Exception exc) {
							target = TimeRuleAction.TimeRuleActionTarget.TERMINAL;
						}
						int number;
						try {
							number = Integer.valueOf(values[4]);
						} catch (Exception exc) {
							number = 0;
						}
						
						if (action == null) {
							actionRows.add(new Object[] { timerule.getId(), target.name(), number, values[5], values[6] });
						}
						if (action != null) {
							action.setTarget(target);
							action.setNumber(number);
							action.setParameter(values[5]);
							action.setValue(values[6]);
							TimeRuleManagerImpl.getInstance().saveTimeRuleAction(appctx, action);
							appctx.getPersistencySession().flush();
						}
					}
				}
			}
			if (timerule != null) {
				TimeRuleManagerImpl.getInstance().saveTimeRule(appctx, timerule);
			}
			for (Object[] row : actionRows) {
				appctx.getPersistencySession().createNativeQuery(
						"INSERT INTO TimeRuleActions (organization_id, timerule_id, target, number, parameter, value) " +
						"VALUES (:orgId, :ruleId, :target, :number, :parameter, :value)")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("ruleId", row[0])
						.setParameter("target", row[1])
						.setParameter("number", row[2])
						.setParameter("parameter", row[3])
						.setParameter("value", row[4])
						.executeUpdate();
			}
		}
		
		appctx.getPersistencySession().createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId")
			.setParameter("orgId", appctx.getOrganizationId())
			.executeUpdate();
		
		appctx.getPersistencySession().flush();
		appctx.getPersistencySession().commitTransaction();
		appctx.getPersistencySession().flush();
		closeApplicationContext(appctx);
		
		appctx = getApplicationContext();
		appctx.getPersistencySession().beginTransaction();

		// re-evaluate all actives timerules
		TimeRule[] rules = TimeRuleManagerImpl.getInstance().readAllTimeRules(appctx);
		if (rules != null) {
			for (TimeRule rule : rules) {
				StringBuilder macro = new StringBuilder();
				for (TimeRuleAction action : rule.getActions()) {
					StringBuilder xml = new StringBuilder();
					xml.append("<cmd><action>");
					xml.append("<target>" + action.getTarget().name() + "</target>");
					xml.append("<number>" + action.getNumber() + "</number>");
					xml.append("<set>" + action.getParameter() + "</set>");
					xml.append("<value>" + action.getValue() + "</value>");
					xml.append("</action></cmd>");
					macro.append("set xml " + Base64.encodeBytes(xml.toString().getBytes()) + ";");
				}
				rule.getMacro().setMacro(macro.toString());
				MacroDao.getInstance().save(appctx, rule.getMacro());
				appctx.getPersistencySession().flush();
				
				if (rule.isActive()) {
					Date occurrence = rule.getNextOccurrence(appctx);
					if (occurrence != null) {
						appctx.getPersistencySession().createNativeQuery(
								"INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES (:orgId, :ruleId, :occurrence)")
								.setParameter("orgId", appctx.getOrganizationId())
								.setParameter("ruleId", rule.getId())
								.setParameter("occurrence", occurrence)
								.executeUpdate();
						appctx.getPersistencySession().flush();
					}
				}
			}
		}
		
		appctx.getPersistencySession().commitTransaction();
		appctx.getPersistencySession().flush();
		closeApplicationContext(appctx);
		
		return true;
	}
	
	private boolean parseBoolean(String value) {
		if (value.length() == 1) {
			return "Y".equalsIgnoreCase(value);
		}
		return "true".equalsIgnoreCase(value);
	}
	
	private int parseInt(String value) {
		int v = 0;
		try {
			v = Integer.parseInt(value);
		} catch (Exception exc) {}
		return v;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> getSuperStockGroup(int nbr) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		SuperStockGroup obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapSuperStockGroup(obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Map<String, Object>> getSuperStockGroups() {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SuperStockGroup[] objs = (SuperStockGroup[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readAll(appctx, null);
		for (SuperStockGroup obj : objs) {
			list.add(mapSuperStockGroup(obj));
		}
		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getSuperStockGroups(String q) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery(
				"SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE " +
				"(LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) " +
				"AND StockArticleSuperGroups.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		SuperStockGroup[] objs = (SuperStockGroup[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readAll(appctx, null);
		for (SuperStockGroup obj : objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapSuperStockGroup(obj));
			}
		}
		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int isSuperStockGroupNumberAvailable(int number) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		SuperStockGroup obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSuperStockGroupNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		SuperStockGroup obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}

	/**
	 * Maps a SuperStockGroup to a map object
	 */
	private Map<String, Object> mapSuperStockGroup(SuperStockGroup obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if (obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
		}
		return map;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> makeNewSuperStockGroup() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isSuperStockGroupNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> saveSuperStockGroup(Map<String, Object> map) {
		Map<String, Object> response = null;

		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

		ApplicationContext appctx = getApplicationContext();
		SuperStockGroup obj;
		if (oldnbr == -1) {
			obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).newInstance(appctx);
		} else {
			obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, oldnbr);
		}
		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)map.get("image"));
				}
			}
			obj.setActive("true".equals(map.get("active")));

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).save(appctx, obj);
			
			response = mapSuperStockGroup(obj);
			
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}




	@Override
	public boolean deleteSuperStockGroup(final int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			SuperStockGroup obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, nbr);
			if (obj == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getStockGroup(final int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapStockGroup(obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getStockGroups(final int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		StockGroup[] objs = (StockGroup[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readAll(appctx, null);
		for (StockGroup obj: objs) {
			if (parent == 0 || obj.getSuperStockGroup().getNumber() == parent) {
				list.add(mapStockGroup(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getStockGroups(final String q, final int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches;
		if (parent == 0) {
			matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticleGroups.id FROM StockArticleGroups WHERE (LOWER(StockArticleGroups.name) LIKE LOWER(:query)) AND StockArticleGroups.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		} else {
			matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM StockArticleGroups categories INNER JOIN StockArticleSuperGroups grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) AND categories.organization_id=:orgId AND grosscategories.number=:parent")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("parent", parent)
				.list();
		}
		StockGroup[] objs = (StockGroup[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readAll(appctx, null);
		for (StockGroup obj: objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockGroup(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isStockGroupNumberAvailable(final int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isStockGroupNameAvailable(final String name, final int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}

	private Map<String, Object> mapStockGroup(final StockGroup obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive()? "true" :"false");
			if (obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			if (obj.getSuperStockGroup() != null) {
				map.put("supergroup.number", String.valueOf(obj.getSuperStockGroup().getNumber()));
				map.put("supergroup.name", obj.getSuperStockGroup().getName());
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewStockGroup() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isStockGroupNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	@Override
	public Map<String, Object> saveStockGroup(final Map<String, Object> map) {
		Map<String, Object> response = null;
		int oldnbr = (map.get("oldnbr") != null)?Integer.valueOf((String)map.get("oldnbr")):-1;
		ApplicationContext appctx = getApplicationContext();
		try {
			StockGroup obj;
			if (oldnbr == -1) {
				obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).newInstance(appctx);
			} else {
				obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, oldnbr);
			}
			if (obj == null) {
				return response;
			}
			int nbr;
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)map.get("image"));
				}
			}
			obj.setActive("true".equals(map.get("active")));
			try {
				SuperStockGroup gcat = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, Integer.valueOf((String)map.get("superstockgroup")));
				((StockGroupImpl)obj).setSuperStockGroup(gcat);
			} catch (NumberFormatException exc) {
				return response;
			} catch (NullPointerException exc) {
				return response;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).save(appctx, obj);
			response = mapStockGroup(obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}

	@Override
	public boolean deleteStockGroup(final int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, nbr);
			if (obj == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getStockArticleUnit(final int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapStockArticleUnit(appctx, obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getStockArticleUnits() {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		StockArticleUnit[] objs = (StockArticleUnit[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readAll(appctx, null);
		for (StockArticleUnit obj: objs) {
			list.add(mapStockArticleUnit(appctx, obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getStockArticleUnits(final String q) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticleUnits.id FROM StockArticleUnits WHERE (LOWER(StockArticleUnits.name) LIKE LOWER(:query)) AND StockArticleUnits.organization_id=:orgId")
			.setParameter("query", q)
			.setParameter("orgId", appctx.getOrganizationId())
			.list();
		StockArticleUnit[] objs = (StockArticleUnit[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readAll(appctx, null);
		for (StockArticleUnit obj: objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockArticleUnit(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isStockArticleUnitNumberAvailable(final int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isStockArticleUnitNameAvailable(final String name, final int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}

	private Map<String, Object> mapStockArticleUnit(final ApplicationContext appctx, final StockArticleUnit obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive()? "true" :"false");
			if (obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			map.put("measure", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(obj.getMeasure()))));
			map.put("metricunit", obj.getUnit().name());
			map.put("package", obj.getPackage().name());
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewStockArticleUnit() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isStockArticleUnitNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	@Override
	public Map<String, Object> saveStockArticleUnit(final Map<String, Object> map) {
		Map<String, Object> response = null;
		int oldnbr = (map.get("oldnbr") != null)?Integer.valueOf((String)map.get("oldnbr")):-1;
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj;
		if (oldnbr == -1) {
			obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).newInstance(appctx);
		} else {
			obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, oldnbr);
		}
		if (obj == null) {
			closeApplicationContext(appctx);
			return response;
		}
		int nbr;
		try {
			nbr = Integer.valueOf((String)map.get("number"));
		} catch (NumberFormatException exc) {
			nbr = 0;
		}
		obj.setNumber(nbr);
		obj.setName((String)map.get("name"));
		obj.setDescription((String)map.get("description"));
		if (map.get("image") != null) {
			if ("-1".equals(map.get("image"))) {
				obj.setImage(null);
			} else {
				obj.setImage((String)map.get("image"));
			}
		}
		obj.setActive("true".equals(map.get("active")));
		try {
			obj.setMeasure(MathImpl.getInstance().convert(appctx, Double.valueOf((String)map.get("measure"))));
		} catch (Exception exc) {
			obj.setMeasure(0L);
		}
		try {
			obj.setUnit(StockArticleUnit.MetricUnit.valueOf((String)map.get("metricunit")));
		} catch (Exception exc) {
			obj.setUnit(StockArticleUnit.MetricUnit.piece);
		}
		try {
			obj.setPackage(StockArticleUnit.Package.valueOf((String)map.get("package")));
		} catch (Exception exc) {
			obj.setPackage(StockArticleUnit.Package.piece);
		}
		appctx.getPersistencySession().beginTransaction();
		((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).save(appctx, obj);
		response = mapStockArticleUnit(appctx, obj);
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteStockArticleUnit(final int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, nbr);
			if (obj == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getStockArticle(final int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapStockArticle(appctx, obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getStockArticles(final int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		StockArticle[] objs = (StockArticle[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readAll(appctx, null);
		for (StockArticle obj: objs) {
			if (parent == 0 || obj.getStockGroup().getNumber() == parent) {
				list.add(mapStockArticle(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getStockArticles(final String q, final int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches;
		matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticles.id FROM StockArticles WHERE (LOWER(StockArticles.name) LIKE LOWER(:query)) AND StockArticles.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		StockArticle[] objs = (StockArticle[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readAll(appctx, null);
		for (StockArticle obj: objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockArticle(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isStockArticleNumberAvailable(final int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isStockArticleNameAvailable(final String name, final int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}

	private Map<String, Object> mapStockArticle(final ApplicationContext appctx, final StockArticle obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive()? "true" :"false");
			if (obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			if (obj.getStockGroup() != null) {
				map.put("stockgroup.number", String.valueOf(obj.getStockGroup().getNumber()));
				map.put("stockgroup.name", obj.getStockGroup().getName());
			}
			if (obj.getUnit() != null) {
				map.put("stockarticleunit.number", String.valueOf(obj.getUnit().getNumber()));
				map.put("stockarticleunit.name", obj.getUnit().getName());
			}
			if (obj.getDetailCategory() != null) {
				map.put("detailcategory.number", String.valueOf(obj.getDetailCategory().getNumber()));
				map.put("detailcategory.name", obj.getDetailCategory().getName());
			}
			map.put("tara", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(obj.getTara()))));
		}
		return map;
	}




    @Override
    public Map<String, Object> makeNewStockArticle() {
        Map<String, Object> map = new HashMap<>();

        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isStockArticleNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> saveStockArticle(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;
        StockArticle obj;
        int nbr;
        ApplicationContext appctx = getApplicationContext();

        try {
            if (oldnbr == -1) {
                obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).newInstance(appctx);
            } else {
                obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, oldnbr);
            }
            if (obj != null) {
                try {
                    nbr = Integer.valueOf((String)map.get("number"));
                } catch (NumberFormatException exc) {
                    nbr = 0;
                }
                obj.setNumber(nbr);
                obj.setName((String)map.get("name"));
                obj.setDescription((String)map.get("description"));
                if (map.get("image") != null) {
                    if ("-1".equals(map.get("image"))) {
                        obj.setImage(null);
                    } else {
                        obj.setImage((String)map.get("image"));
                    }
                }
                obj.setActive("true".equals(map.get("active")));

                try {
                    StockGroup group = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, Integer.valueOf((String)map.get("stockgroup")));
                    ((StockArticleImpl)obj).setStockGroup(group);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }

                try {
                    StockArticleUnit unit = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, Integer.valueOf((String)map.get("stockarticleunit")));
                    ((StockArticleImpl)obj).setUnit(unit);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }

                try {
                    DetailCategory detcat = (DetailCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, Integer.valueOf((String)map.get("detailcategory")));
                    ((StockArticleImpl)obj).setDetailCategory(detcat);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }

                try {
                    obj.setTara(MathImpl.getInstance().convert(appctx, parseDouble((String)map.get("tara"))));
                } catch (Exception exc) {}

                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).save(appctx, obj);
                response = mapStockArticle(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
            return response;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    @Override
    public boolean deleteStockArticle(int nbr) {
        StockArticle obj;
        ApplicationContext appctx = getApplicationContext();
        List<Integer> matches = new ArrayList<>();

        try {
            obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            if (matches.isEmpty()) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            } else {
                return false;
            }
        } finally {
            closeApplicationContext(appctx);
        }
        closeApplicationContext(appctx);

        return true;
    }

    @Override
    public Map<String, Object> getOrdermanNetwork(int nbr) {
        PeripheralEquipmentDevice obj;
        Map<String, Object> map;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
        map = mapOrdermanNetwork(obj);
        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getOrdermanNetworks() {
        List<Map<String, Object>> list;
        PeripheralEquipmentDevice[] objs;
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        list = new ArrayList<>();
        objs = (PeripheralEquipmentDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
        for (PeripheralEquipmentDevice obj : objs) {
            if (obj.getCategory() == PeripheralEquipmentCategory.ORDERMANNETWORK) {
                list.add(mapOrdermanNetwork(obj));
            }
        }
        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getOrdermanNetworks(String q) {
        List<Map<String, Object>> list;

        PeripheralEquipmentDevice[] objs;
        List<Integer> matches;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        list = new ArrayList<>();
        matches = appctx.getPersistencySession().createNativeQuery("SELECT PeripheralEquipmentDevices.id FROM PeripheralEquipmentDevices WHERE (LOWER(PeripheralEquipmentDevices.name) LIKE LOWER(:query)) AND PeripheralEquipmentDevices.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
        objs = (PeripheralEquipmentDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
        for (PeripheralEquipmentDevice obj : objs) {
            if (matches.contains(obj.getId()) && obj.getCategory() == PeripheralEquipmentCategory.ORDERMANNETWORK) {
                list.add(mapOrdermanNetwork(obj));
            }
        }
        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isOrdermanNetworkNumberAvailable(int number) {
        int proposedNumber = number;
        PeripheralEquipmentDevice obj;

        if (!isLoggedIn()) {
            return 0;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isOrdermanNetworkNameAvailable(String name, int nbr) {
        PeripheralEquipmentDevice obj;

        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByName(appctx, name);
        closeApplicationContext(appctx);

        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String, Object> mapOrdermanNetwork(PeripheralEquipmentDevice obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            map.put("acf.number", String.valueOf(obj.getAcf().getNumber()));
            map.put("acf.name", obj.getAcf().getName());

            // connection type comes from the device's type attribute, else from the <type> element
            String config = obj.getInfrastructureConfig();
            String type = StringUtils.substringBetween(config, "<device", ">");
            type = StringUtils.substringBetween(type, "type=\"", "\"");
            if (type == null) {
                type = StringUtils.substringBetween(config, "<type>", "</type>");
            }
            if (type != null) {
                map.put("connection.type", type.toLowerCase());
            }

            if ("ip".equals(map.get("connection.type"))) {
                String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
                String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
                map.put("connection.ipaddr", ipaddr);
                map.put("connection.ipport", ipport);
            } else {
                String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
                String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
                String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
                map.put("connection.serialport", serialport);
                map.put("connection.serialbaud", serialbaud);
                map.put("connection.mode", mode);
            }
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewOrdermanNetwork() {
        Map<String, Object> map = new HashMap<>();

        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isOrdermanNetworkNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> saveOrdermanNetwork(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;
        int nbr;
        PeripheralEquipmentDevice obj;
        ApplicationContext appctx = getApplicationContext();

        if (oldnbr == -1) {
            obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
            PeripheralEquipmentType pet = PeripheralEquipmentManagerImpl.getInstance().read(1);
            obj.setCategory(PeripheralEquipmentCategory.ORDERMANNETWORK);
            obj.setPeripheralEquipmentType(pet);
        } else {
            obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, oldnbr);
        }

        if (obj != null) {
            try {
                nbr = Integer.valueOf((String)map.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String)map.get("name"));
            obj.setDescription((String)map.get("description"));
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String)map.get("image"));
                }
            }
            obj.setActive("true".equals(map.get("active")));

            Integer acf = 0;
            try {
                acf = Integer.valueOf((String)map.get("acf"));
            } catch (NumberFormatException ignored) {}
            AcfInstance acfInstance = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
            obj.setAcf(acfInstance);

            StringBuilder config = new StringBuilder();
            config.append("<config>");
            if ("IP".equalsIgnoreCase((String)map.get("connection.type"))) {
                config.append("<device type=\"IP\">");
                config.append("<type>IP</type>");
                config.append("<name>" + ((String)map.get("connection.ipaddr")) + "</name>");
                config.append("<port>" + ((String)map.get("connection.ipport")) + "</port>");
                config.append("</device>");
            } else {
                config.append("<device type=\"SERIAL\">");
                config.append("<type>SERIAL</type>");
                config.append("<name>" + ((String)map.get("connection.serialport")) + "</name>");
                config.append("<baud>" + ((String)map.get("connection.serialbaud")) + "</baud>");
                config.append("</device>");
            }
            config.append("</config>");
            obj.setInfrastructureConfig(config.toString());

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
            response = mapOrdermanNetwork(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);

        return response;
    }

    @Override
    public boolean deleteOrdermanNetwork(int nbr) {
        PeripheralEquipmentDevice obj;
        ApplicationContext appctx = getApplicationContext();
        List<Integer> matches = new ArrayList<>();

        try {
            obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            if (matches.isEmpty()) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            } else {
                return false;
            }
        } finally {
            closeApplicationContext(appctx);
        }

        return true;
    }

    @Override
    public Map<String, Object> getTagCategory(int nbr) {
        TagCategory obj;
        Map<String, Object> map;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, nbr);
        map = mapTagCategory(obj);
        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getTagCategories() {
        List<Map<String, Object>> list;
        TagCategory[] objs;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        list = new ArrayList<>();
        objs = (TagCategory[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readAll(appctx, null);
        for (TagCategory obj : objs) {
            list.add(mapTagCategory(obj));
        }
        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getTagCategories(String q) {
        List<Map<String, Object>> list;
        TagCategory[] objs;
        List<Integer> matches;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        list = new ArrayList<>();
        matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE (LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) AND StockArticleSuperGroups.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
        objs = (TagCategory[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readAll(appctx, null);
        for (TagCategory obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapTagCategory(obj));
            }
        }
        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isTagCategoryNumberAvailable(int number) {
        int proposedNumber = number;
        TagCategory obj;

        if (!isLoggedIn()) {
            return 0;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isTagCategoryNameAvailable(String name, int nbr) {
        TagCategory obj;

        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByName(appctx, name);
        closeApplicationContext(appctx);

        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String, Object> mapTagCategory(TagCategory obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> makeNewTagCategory() {
        Map<String, Object> map = new HashMap<>();

        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isTagCategoryNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> saveTagCategory(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;
        TagCategory obj;
        int nbr;
        ApplicationContext appctx = getApplicationContext();

        if (oldnbr == -1) {
            obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).newInstance(appctx);
        } else {
            obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
            try {
                nbr = Integer.valueOf((String)map.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String)map.get("name"));
            obj.setDescription((String)map.get("description"));
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String)map.get("image"));
                }
            }
            obj.setActive("true".equals(map.get("active")));

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).save(appctx, obj);
            response = mapTagCategory(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);

        return response;
    }




	@Override
	public boolean deleteTagCategory(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			TagCategory obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, nbr);
			if(obj == null){
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if(matches.isEmpty() == false){
				return false;
			}else{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).delete(appctx, obj);
				appctx.getPersistencySession().commitTransaction();
			}
		}finally{
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getTag(int nbr) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		Tag obj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = this.mapTag(obj);
		this.closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getTags(int parent) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		@SuppressWarnings("unchecked")
		Tag[] objs = (Tag[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readAll(appctx, null);;
		Map<String,Object> map;
		for(Tag obj : objs) {
			if(parent == 0 || obj.getCategory().getNumber() == parent){
				map = this.mapTag(obj);
				list.add(map);
			}
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getTags(String q, int parent) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		@SuppressWarnings("unchecked")
		List <Integer> matches = new ArrayList<Integer>();
		Tag[] objs = (Tag[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readAll(appctx, null);;
		Map<String,Object> map;
		for(Tag obj : objs) {
			if(matches.contains(obj.getId()) && (parent == 0 || obj.getCategory().getNumber() == parent)){
				map = this.mapTag(obj);
				list.add(map);
			}
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isTagNumberAvailable(int number) {
		if(this.isLoggedIn() == false)
			return 0;
		int proposedNumber = number;
		ApplicationContext appctx = this.getApplicationContext();
		Tag obj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, number);
		if(obj != null || number == 0){
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).getNextAvailableNumber(appctx);
		}
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isTagNameAvailable(String name, int nbr) {
		if(this.isLoggedIn() == false)
			return false;
		ApplicationContext appctx = this.getApplicationContext();
		Tag obj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByName(appctx, name);		
		this.closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}
	
	private Map<String, Object> mapTag(Tag obj) {
		Map<String,Object> map = new HashMap<String,Object>();
		if(obj != null){
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if(obj.getImage() != null){
				map.put("image", obj.getImage());
			}
			if(obj.getCategory() != null){
				map.put("tagcategory.number", String.valueOf(obj.getCategory().getNumber()));
				map.put("tagcategory.name", obj.getCategory().getName());
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewTag() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(this.isTagNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	@Override
	public Map<String, Object> saveTag(Map<String, Object> map) {
		Map<String,Object> obj = null;
		final int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")).intValue() : -1;
		ApplicationContext appctx = this.getApplicationContext();
		Tag tagobj;
		if(oldnbr == -1){
			tagobj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).newInstance(appctx);
		}else{
			tagobj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, oldnbr);
		}
		if(tagobj != null){
			int nbr;
			try{nbr = Integer.valueOf((String)map.get("number"));}catch(NumberFormatException exc){nbr = 0;}
			tagobj.setNumber(nbr);
			tagobj.setName((String)map.get("name"));
			tagobj.setDescription((String)map.get("description"));
			if(map.get("image") != null){
				if("-1".equals(map.get("image"))){
					tagobj.setImage(null);
				}else{
					tagobj.setImage((String)map.get("image"));
				}
			}
			tagobj.setActive("true".equals(map.get("active")));
			TagCategory cat;
			try {
				cat = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, Integer.valueOf((String)map.get("tagcategory")));
				((TagImpl)tagobj).setCategory(cat);
			}catch(NumberFormatException exc){this.closeApplicationContext(appctx);return obj;}catch(NullPointerException exc){this.closeApplicationContext(appctx);return obj;}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).save(appctx, tagobj);
			obj = this.mapTag(tagobj);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return obj;
	}

	@Override
	public boolean deleteTag(int nbr) {
		ApplicationContext appctx = this.getApplicationContext();
		try {
			Tag obj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, nbr);
			if(obj == null){
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if(matches.isEmpty() == false){
				return false;
			}else{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).delete(appctx, obj);
				appctx.getPersistencySession().commitTransaction();
			}
		}finally{
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getDocumentTemplate(int nbr) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		DocumentTemplate obj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = this.mapDocumentTemplate(obj);
		this.closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getDocumentTemplates() {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		@SuppressWarnings("unchecked")
		DocumentTemplate[] objs = (DocumentTemplate[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readAll(appctx, null);;
		Map<String,Object> map;
		for(DocumentTemplate obj : objs) {
			map = this.mapDocumentTemplate(obj);
			list.add(map);
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getDocumentTemplates(String q) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		@SuppressWarnings("unchecked")
		List <Integer> matches = new ArrayList<Integer>();
		DocumentTemplate[] objs = (DocumentTemplate[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readAll(appctx, null);;
		Map<String,Object> map;
		for(DocumentTemplate obj : objs) {
			if(matches.contains(obj.getId())){
				map = this.mapDocumentTemplate(obj);
				list.add(map);
			}
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isDocumentTemplateNumberAvailable(int number) {
		if(this.isLoggedIn() == false)
			return 0;
		int proposedNumber = number;
		ApplicationContext appctx = this.getApplicationContext();
		DocumentTemplate obj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, number);
		if(obj != null || number == 0){
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).getNextAvailableNumber(appctx);
		}
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isDocumentTemplateNameAvailable(String name, int nbr) {
		if(this.isLoggedIn() == false)
			return false;
		ApplicationContext appctx = this.getApplicationContext();
		DocumentTemplate obj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByName(appctx, name);		
		this.closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}
	
	private Map<String, Object> mapDocumentTemplate(DocumentTemplate obj) {
		Map<String,Object> map = new HashMap<String,Object>();
		if(obj != null){
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if(obj.getImage() != null){
				map.put("image", obj.getImage());
			}
			map.put("pagewidth", String.valueOf(obj.getPageWidth()));
			map.put("pageheight", String.valueOf(obj.getPageHeight()));
			map.put("margintop", String.valueOf(obj.getMarginTop()));
			map.put("marginbottom", String.valueOf(obj.getMarginBottom()));
			map.put("marginright", String.valueOf(obj.getMarginRight()));
			map.put("marginleft", String.valueOf(obj.getMarginLeft()));
			map.put("headerfirstpage", obj.printFirstPageHeader() ? "true" : "false");
			map.put("footerlastpage", obj.printLastPageFooter() ? "true" : "false");
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewDocumentTemplate() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(this.isDocumentTemplateNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	@Override
	public Map<String, Object> saveDocumentTemplate(Map<String, Object> map) {
		Map<String,Object> obj = null;
		final int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")).intValue() : -1;
		ApplicationContext appctx = this.getApplicationContext();
		DocumentTemplate tagobj;
		if(oldnbr == -1){
			tagobj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).newInstance(appctx);
		}else{
			tagobj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, oldnbr);
		}
		if(tagobj != null){
			int nbr;
			try{nbr = Integer.valueOf((String)map.get("number"));}catch(NumberFormatException exc){nbr = 0;}
			tagobj.setNumber(nbr);
			tagobj.setName((String)map.get("name"));
			tagobj.setDescription((String)map.get("description"));
			if(map.get("image") != null){
				if("-1".equals(map.get("image"))){
					tagobj.setImage(null);
				}else{
					tagobj.setImage((String)map.get("image"));
				}
			}
			tagobj.setActive("true".equals(map.get("active")));
			int pageWidth;
			try {
				pageWidth = Integer.valueOf((String)map.get("pagewidth"));
			}catch(NumberFormatException exc){pageWidth = 0;}
			tagobj.setPageWidth(pageWidth);
			int pageHeight;
			try {
				pageHeight = Integer.valueOf((String)map.get("pageheight"));
			}catch(NumberFormatException exc){pageHeight = 0;}
			tagobj.setPageHeight(pageHeight);
			int marginTop;
			try {
				marginTop = Integer.valueOf((String)map.get("margintop"));
			}catch(NumberFormatException exc){marginTop = 0;}
			tagobj.setMarginTop(marginTop);
			int marginRight;
			try {
				marginRight = Integer.valueOf((String)map.get("marginright"));
			}catch(NumberFormatException exc){marginRight = 0;}
			tagobj.setMarginRight(marginRight);
			int marginBottom;
			try {
				marginBottom = Integer.valueOf((String)map.get("marginbottom"));
			}catch(NumberFormatException exc){marginBottom = 0;}
			tagobj.setMarginBottom(marginBottom);
			int marginLeft;
			try {
				marginLeft = Integer.valueOf((String)map.get("marginleft"));
			}catch(NumberFormatException exc){marginLeft = 0;}
			tagobj.setMarginLeft(marginLeft);
			tagobj.setPrintFirstPageHeader("true".equals(map.get("headerfirstpage")));
			tagobj.setPrintLastPageFooter("true".equals(map.get("footerlastpage")));
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).save(appctx, tagobj);
			obj = this.mapDocumentTemplate(tagobj);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return obj;
	}

	@Override
	public boolean deleteDocumentTemplate(int nbr) {
		ApplicationContext appctx = this.getApplicationContext();
		try {
			DocumentTemplate obj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, nbr);
			if(obj == null){
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if(matches.isEmpty() == false){
				return false;
			}else{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).delete(appctx, obj);
				appctx.getPersistencySession().commitTransaction();
			}
		}finally{
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getQuickViewData(final String reportType, final String tableNumberParam, final Date dateFrom, final Date dateUntil, final String waiterString) {
		ApplicationContext appctx = this.getApplicationContext();
		final Map<String,Object> data = new HashMap<String,Object>();
		data.put("organization.number", String.valueOf(appctx.getOrganization().getNumber()));
		data.put("organization.name", appctx.getOrganization().getName());
		data.put("timespan", TimeSpanTool.getInstance().getDateString(appctx, dateFrom, dateUntil));
		Waiter waiter = null;
		if(null != waiterString){
			try {
				waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, Integer.valueOf(waiterString).intValue());
			} catch (NumberFormatException exc){
				exc.printStackTrace();
			}
		}
		final Map<String,String> queryParams = new HashMap<String,String>();
		queryParams.put("LIMIT", "150");
		long start = System.currentTimeMillis();
		if(reportType == null || "finance".equals(reportType)){
			data.put("finance", FinanceReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "waiter".equals(reportType)){
			data.put("waiter", WaiterReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "category".equals(reportType)){
			data.put("category", CategoryReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "opentable".equals(reportType)){
			data.put("opentable", this.gatherOpenTableReport(appctx, dateFrom, dateUntil, waiter, queryParams));
		}
		if(reportType == null || "site".equals(reportType)){
			data.put("site", SiteReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "article".equals(reportType)){
			data.put("article", ArticleReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "journal".equals(reportType)){
			data.put("journal", JournalReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(tableNumberParam != null){
			data.put("tableNumber", tableNumberParam);
			data.put("table", OpenTableReportDataSource.getInstance().getOpenTableData(appctx, tableNumberParam));
		}
		long stop = System.currentTimeMillis();
		System.out.println("QUICKVIEW TOTAL: "+ (stop-start)+"ms");
		this.closeApplicationContext(appctx);
		return data;
	}
	
	private List<Dataset> gatherOpenTableReport(final ApplicationContext appctx, final Date dateFrom, final Date dateUntil, final Waiter waiter, Map<String,String> queryParams){
		List<Dataset> result = OpenTableReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null);
		if(dateFrom == null){
			try {Collections.sort(result, new TableComparator());}catch(IllegalArgumentException e){}
		}
		return result;
	}

	@Override
	public Map<String, Object> getMecCodeGroup(int nbr) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		MecCodeGroup obj = (MecCodeGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = this.mapMecCodeGroup(obj);
		this.closeApplicationContext(appctx);
		return map;
	}




    /**
     * Returns mec code groups. The session must be logged in
     * 
     * @return list of mec code groups (as map)
     */
    @Override
    public List<Map<String, Object>> getMecCodeGroups() {

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        MecCodeGroup[] objs = ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance()
                .getBusinessService(appctx, "MecCodeGroupDao")).readAll(appctx, null);
        for (MecCodeGroup obj : objs) {
            list.add(mapMecCodeGroup(obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    /**
     * Returns an overview of the mec code groups whose name matches the query.
     * 
     * @param query
     *            the name pattern
     * @return list of entries
     */
    @Override
    public DomainObjectOverview getMecCodeGroupsOverview(final String query) {
        ApplicationContext appctx = getApplicationContext();
        DomainObjectOverview o = new DomainObjectOverviewImpl();

        // quotes are doubled so the query stays inside the SQL string literal
        List<List<Object>> objects =
            appctx.getPersistencySession().executeJdbcQueryArray(
                    "SELECT id, number, name FROM MecCodeGroups " + " WHERE organization_id = " + appctx.getOrganizationId()
                        + " AND (name LIKE '" + StringUtils.replace(query, "'", "''") + "')" + ";");

        for (List<Object> object : objects) {
            o.add(new DomainObjectOverview.Entry(((Integer)object.get(0)).intValue(), (Integer)object.get(1),
                    (String)object.get(2)));
        }

        closeApplicationContext(appctx);
        return o;
    }

    @Override
    public List<Map<String, Object>> getMecCodeGroups(final String q) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches =
            (List<Integer>)appctx
                .getPersistencySession()
                .createNativeQuery(
                        "SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE "
                            + "(LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query))"
                            + " AND StockArticleSuperGroups.organization_id=:orgId").setParameter("query", q).setParameter(
                        "orgId", appctx.getOrganizationId()).list();

        MecCodeGroup[] objs = ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance()
                .getBusinessService(appctx, "MecCodeGroupDao")).readAll(appctx, null);
        for (MecCodeGroup obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapMecCodeGroup(obj));
            }
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isMecCodeGroupNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        MecCodeGroup obj =
            ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                    "MecCodeGroupDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber =
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).getNextAvailableNumber(appctx);
        }

        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isMecCodeGroupNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        MecCodeGroup obj =
            ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                    "MecCodeGroupDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;

    }

    private Map<String, Object> mapMecCodeGroup(MecCodeGroup obj) {
        Map<String, Object> map = new HashMap<String, Object>();

        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");

            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            map.put("colour", obj.getColour().toString());
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewMecCodeGroup() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isMecCodeGroupNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveMecCodeGroup(Map<String, Object> map) {
        Map<String, Object> response = null;

        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();

        MecCodeGroup obj;
        if (oldnbr == -1) {
            obj =
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).newInstance(appctx);
        } else {
            obj =
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String)map.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String)map.get("name"));
            obj.setDescription((String)map.get("description"));
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String)map.get("image"));
                }
            }
            obj.setActive("true".equals(map.get("active")));
            obj.setColour(map.get("colour") == null ? Colour.NOTSET : Colour.valueOf("" + map.get("colour")));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                    "MecCodeGroupDao")).save(appctx, obj);
            response = mapMecCodeGroup(obj);
            appctx.getPersistencySession().commitTransaction();
        }

        closeApplicationContext(appctx);

        return response;
    }

    @Override
    public boolean deleteMecCodeGroup(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            MecCodeGroup obj =
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }

            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }

            return true;
        } finally {
            closeApplicationContext(appctx);
        }

    }

    @Override
    public boolean deleteSlip(String slipid, int printernr, String businessdate, int zcount) {
        ApplicationContext appctx = getApplicationContext();
        try {
            java.text.SimpleDateFormat dbformatdate = new java.text.SimpleDateFormat("yyyyMMdd");
            java.util.Date bdate = null;
            try {
                bdate = dbformatdate.parse(businessdate.trim());
            } catch (ParseException e) {
                // ignore
            }

            PushMessage pm = SlipStateManagerImpl.getInstance().deleteSlip(appctx, printernr, slipid, bdate,zcount, SlipState.SET2CANCEL);
            appctx.getPersistencySession().beginTransaction();
            PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().commitTransaction();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeApplicationContext(appctx);
        }
    }


    @Override
    public boolean printSlip(String slipid, int printernr, int newprinternr, String businessdate, int zcount) {
        ApplicationContext appctx = getApplicationContext();

        java.text.SimpleDateFormat dbformatdate = new java.text.SimpleDateFormat("yyyyMMdd");
        java.util.Date bdate = null;
        long sid = 0l;
        try {
            bdate = dbformatdate.parse(businessdate.trim());
            sid = new Long(slipid);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            PushMessage pm = SlipStateManagerImpl.getInstance().reprintSlip(appctx, sid, printernr, newprinternr, bdate, zcount);
            PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
            appctx.getPersistencySession().commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public String bonInfo(String slipid, String businessdate, int zcount) {
        ApplicationContext appctx = null;
        try {
            appctx = getApplicationContext();

            java.text.SimpleDateFormat dbformatdate = new java.text.SimpleDateFormat("yyyyMMdd");
            java.util.Date bdate = null;
            long id = 0;
            try {
                bdate = dbformatdate.parse(businessdate.trim());
                id = new Long(slipid);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String bon = SlipStateManagerImpl.getInstance().getBonInfoFromSlipId(appctx, id, bdate, zcount);
            return bon;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    @Override
    public List<Map<String, Object>> bonSearch(int sysnumber, int bonnumber, int billnumber, String businessdate, List<Integer> printers) {
        java.text.SimpleDateFormat uiformat = new java.text.SimpleDateFormat("dd.MM.yyyy");
        java.util.Date bdate = null;
        ApplicationContext appctx = null;

        try {
            java.text.SimpleDateFormat dbformatdate = new java.text.SimpleDateFormat("yyyyMMdd");
            appctx = getApplicationContext();

            try {
                bdate = dbformatdate.parse(businessdate.trim());
            } catch (ParseException e) {
                // if date could not be parsed -> no date to search for
                e.printStackTrace();
            }

            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Integer printernr : printers) {
                PrinterDevice printer = (PrinterDevice)PrinterDeviceDao.getInstance().readByNumber(appctx, printernr);
                PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, bdate);
                PrinterInfoStateObject[] pstati = PrinterRuntimeInfoImpl.getInstance().getPrinterInfo(appctx, printer, bdate);
                SlipStateObject[] slipstate = SlipStateManagerImpl.getInstance().search(appctx, sysnumber, bonnumber, billnumber, printer, bdate);

                Map<String, Object> tmp = mapPrinterwithInfo(printer, printerinfo, pstati, slipstate, bdate == null ? uiformat.format(appctx.getOrganization()
                        .getBusinessDate()) : businessdate);

                list.add(tmp);
            }
            return list;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    /**
     * Returns table range. The session must be logged in
     * 
     * @return the table range (as map)
     */
    @Override
    public Map<String, Object> getTableRange(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        TableRange obj =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapTableRange(obj);

        closeApplicationContext(appctx);
        return map;
    }

    /**
     * Returns table ranges. The session must be logged in
     * 
     * @return list of table ranges (as map)
     */
    @Override
    public List<Map<String, Object>> getTableRanges() {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        TableRange[] objs =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readAll(appctx, null);
        for (TableRange obj : objs) {
            list.add(mapTableRange(obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getTableRanges(final String q) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches =
            (List<Integer>)appctx
                .getPersistencySession()
                .createNativeQuery(
                        "SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE "
                            + "(LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query))"
                            + " AND StockArticleSuperGroups.organization_id=:orgId").setParameter("query", q).setParameter(
                        "orgId", appctx.getOrganizationId()).list();

        TableRange[] objs =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readAll(appctx, null);
        for (TableRange obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapTableRange(obj));
            }
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isTableRangeNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        TableRange obj =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber =
                ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                        "TableRangeDao")).getNextAvailableNumber(appctx);
        }

        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isTableRangeNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        TableRange obj =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;

    }

    private Map<String, Object> mapTableRange(TableRange obj) {
        Map<String, Object> map = new HashMap<String, Object>();

        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");

            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            if (obj.getProfile() != null) {
                map.put("profile.number", String.valueOf(obj.getProfile().getNumber()));
                map.put("profile.name", obj.getProfile().getName());
            }
            map.put("range", StringUtils.trimToEmpty(obj.getTableNumbers()));
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewTableRange() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isTableRangeNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveTableRange(Map<String, Object> map) {
        Map<String, Object> response = null;

        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();
        try {
            TableRange obj;
            if (oldnbr == -1) {
                obj =
                    ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                            "TableRangeDao")).newInstance(appctx);
            } else {
                obj =
                    ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                            "TableRangeDao")).readByNumber(appctx, oldnbr);
            }
            if (obj != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String)map.get("number"));
                } catch (NumberFormatException exc) {
                    nbr = 0;
                }
                obj.setNumber(nbr);
                obj.setName((String)map.get("name"));
                obj.setDescription((String)map.get("description"));
                if (map.get("image") != null) {
                    if ("-1".equals(map.get("image"))) {
                        obj.setImage(null);
                    } else {
                        obj.setImage((String)map.get("image"));
                    }
                }
                obj.setActive("true".equals(map.get("active")));
                try {
                    OperationsProfile cat =
                        ((DataAccessObject<OperationsProfile>)ApplicationController.getInstance().getBusinessService(
                                appctx, "OperationsProfileDao")).readByNumber(appctx,
                                Integer.valueOf((String)map.get("profile")));
                    obj.setProfile(cat);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                obj.setTableNumbers(StringUtils.trimToNull((String)map.get("range")));
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                        "TableRangeDao")).save(appctx, obj);
                response = mapTableRange(obj);
                appctx.getPersistencySession().commitTransaction();
            }

            return response;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    @Override
    public boolean deleteTableRange(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            TableRange obj =
                ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                        "TableRangeDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }

            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                        "TableRangeDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }

            return true;
        } finally {
            closeApplicationContext(appctx);
        }

    }




    @Override
    public String initiateInsikaExport(String dateFrom, String dateUntil)
    {
    	// Tracks whether nothing has been written yet; it decides both where the header goes and
    	// whether a trailer is needed.
    	Boolean writeXxmlHeader = true;
        PrintWriter writer = null;
        ApplicationContext appctx = null;
        try
        {	
        	appctx = getApplicationContext();
        	if(!MasterDataManagerImpl.getInstance().getINSIKAactive(appctx))
        		return "initiateInsikaExport(): Insika is not active";

	    	
			// "hh" is the 12-hour clock without an AM/PM marker, so exports an exact twelve hours
			// apart get the same file name.
			SimpleDateFormat fileNameDateTimeFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
	  	  
	        // Build path of the new export file.
	        String insikaExportPathName = InsikaImpl.getInstance().getPropertyInsikaExportDirectory()+ "/InsikaExport_" + fileNameDateTimeFormat.format(new Date()) + ".xml";    
	        
	        // Prepare dateFrom and dateUntil for DB-Query.
	        SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");	        
	        SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
	        
	        // query existent ZNumbers.
	        List<List<Object>> zcounts = appctx.getPersistencySession()
				    .executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive WHERE organization_id = "+appctx.getOrganizationId()
										  	+" AND bookdate >= '"+(StringUtils.trimToNull(dateFrom)!=null? dbformat.format(uiformat.parse(dateFrom)):dbformat.format(new Date()))+ "'"
										  	+" AND bookdate <= '"+(StringUtils.trimToNull(dateUntil)!=null? dbformat.format(uiformat.parse(dateUntil)):dbformat.format(new Date()))+"';");
	        
	         // The file is created before any data is found, so a range without zCounts still
	         // leaves an empty file behind.
	         writer = new PrintWriter(insikaExportPathName, "ISO-8859-1");
	         
	         // process zCounts...
	         if(zcounts != null && zcounts.size()>0)
	         {
	        	 for(List<Object> zcount : zcounts)
	        	 {
					// Get the close-business report that ended this zCount...
	        		List<List<Object>> closebusiness = appctx.getPersistencySession()
											              .executeJdbcQueryArray("SELECT closebusinesslog.insikadata FROM closebusinesslog"
					                        					  	+" WHERE closebusinesslog.organization_id = "+appctx.getOrganizationId()
		      												  	+" AND closebusinesslog.insikadata is not null"
		      												  	+" AND closebusinesslog.new_zcount = "+(((Integer)zcount.get(0))+1)+" ;");
		        	  	if(closebusiness != null && closebusiness.size() > 0)
		        	  	{	        	  	
								String rvString = writeInsikaData("Report", appctx, writeXxmlHeader, writer, closebusiness);
								if(!rvString.equals(""))
									return rvString;	
								// Only the first block written may carry the XML header; once
								// anything has been written the flag stays false for the rest of
								// the file.
								writeXxmlHeader = false;
		        	  	}
						// Get all transactions for the zCount...
					    List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.insikadata, tableheaderarchive.tableheaderarchive_id FROM TableHeaderArchive WHERE tableheaderarchive.organization_id = "+appctx.getOrganizationId()+" AND tableheaderarchive.insikadata is not null AND tableheaderarchive.zcount = "+zcount.get(0)+";");
					    if(matches != null && matches.size() > 0)
					    {
							String rvString = writeInsikaData("Transaction", appctx, writeXxmlHeader, writer, matches);
							if(!rvString.equals(""))
								return rvString;		
							writeXxmlHeader = false;
					    }
	        	 }
	        	 // A false flag means at least one header-bearing block was written, so the
	        	 // trailer is only appended when the file has content; an empty range yields an
	        	 // empty file and still returns "okay".
	        	 if(!writeXxmlHeader)
	        	 {
	        		 String xmlTrailer = InsikaImpl.getInstance().getInsikaExportXmlTrailer(); 
	        		 if(xmlTrailer == null) { return "initiateInsikaExport(): xmlTrailer is null"; }
	        		 writer.print(xmlTrailer);
	        	 }
	         }
        } 
        catch(Exception exc)
        {
            // Every failure is reported through the returned string instead of being thrown; only
            // "okay" means success.
            exc.printStackTrace();
            return exc.getMessage();
        }
        finally
        {    
        	// The context is closed before the writer, so whatever writer.close() flushes no
        	// longer needs the context.
        	if(appctx != null)
	            ApplicationController.getInstance().closeApplicationContext(appctx);   
        	if(writer != null)
        		writer.close();
        }
        return "okay";
    }
    
    /**
     * Returns "" on success or an error text; nothing is written unless the whole block was built,
     * so a missing header leaves the file untouched.
     */
    private String writeInsikaData(String type, ApplicationContext appctx, Boolean writeXxmlHeader, PrintWriter writer, List<List<Object>> insikaData)
    {
    	StringBuffer buf = new StringBuffer();
    	if(writeXxmlHeader)
    	{
	        String xmlHeader = InsikaImpl.getInstance().getInsikaExportXmlHeader();
	        if(xmlHeader == null) { return "writeInsikaData(): xmlHeader is null"; }
	        buf.append(xmlHeader);
    	}
        for(List<Object> match : insikaData)
        {
        	// Rows whose data came back as null or as the literal "(NULL)" are skipped instead of
        	// being exported.
        	if(match.get(0)==null || "(NULL)".equals(match.get(0)))
        		continue;
        	if("Report".equals(type))
        	{
    			buf.append(match.get(0));
        	}
        	else
        	{
        		// Transaction rows carry the archive id in column 1, which is expected to be a
        		// Long.
        		buf.append(InsikaImpl.getInstance().exportInsikaTransaction(appctx, ((Long)match.get(1)).longValue()));
        	}
        }
        if(writer != null)
        {
        	writer.print(buf.toString());
        	return "";
        }
        else
        	return "writeInsikaData(): writer is null)";
    }

    
    @Override
    public String initiateRksvExport(String dateFrom, String dateUntil)
    {
    	ApplicationContext appctx = null;
        try
        {	
        	appctx = getApplicationContext();
        	if(!MasterDataManagerImpl.getInstance().getRKSVactive(appctx))
        		return "initiateRksvExport(): RKSV is not active";
        	
            RKSVImpl.getInstance().initRKSV(appctx);
            
	    	// The start date given by the caller is always replaced, so the export covers
	    	// everything from this fixed date to dateUntil.
	    	dateFrom = "01.01.2000";
	  	  
	        // Build path of the export file.
	        String rksvExportPathName = RKSVImpl.getInstance().getPropertyRksvExportDirectory()+ "/dep-export-from-Amadeus.json";    
	        
			// Receipts are collected across all zCounts in zCount order, and within each zCount in
			// rksvbillnumber order, and are handed over as one list.
			List<String> receiptsInJWSCompactRepresentation = new ArrayList<>();
	        // Prepare dateFrom and dateUntil for DB-Query.
	        SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");	        
	        SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
	        
        	// query existent ZNumbers.
	        List<List<Object>> zcounts = appctx.getPersistencySession()
				.executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive WHERE organization_id = "+appctx.getOrganizationId()
										+" AND bookdate >= '"+(StringUtils.trimToNull(dateFrom)!=null? dbformat.format(uiformat.parse(dateFrom)):dbformat.format(new Date()))+ "'"
										+" AND bookdate <= '"+(StringUtils.trimToNull(dateUntil)!=null? dbformat.format(uiformat.parse(dateUntil)):dbformat.format(new Date()))+"';");  
	        	        
	         // process zCounts...
	         if(zcounts != null && zcounts.size()>0)
	         {
	        	 for(List<Object> zcount : zcounts)
	        	 {
	        	  // Get all transactions for the zCount, ordered by RECEIPT NUMBER
						List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.rksvdata FROM TableHeaderArchive WHERE tableheaderarchive.organization_id = "+appctx.getOrganizationId()+" AND tableheaderarchive.rksvdata is not null AND tableheaderarchive.zcount = "+zcount.get(0)+" ORDER BY rksvbillnumber ASC;");
							if(matches != null && matches.size() > 0) {
						    	for(int i=0; i < matches.size(); i++) {
						    		receiptsInJWSCompactRepresentation.add((String)matches.get(i).get(0));        		
						    	}
						    }
	        	 }
        	 
	         }
	         // Runs even when no zCount matched, so an export with an empty receipt list is still
	         // written.
	         RKSVImpl.getInstance().exportDEP(rksvExportPathName, receiptsInJWSCompactRepresentation);
        } 
        catch(Exception exc)
        {
            exc.printStackTrace();
            return exc.getMessage();
        }
        finally
        {    
        	if(appctx != null)
	            ApplicationController.getInstance().closeApplicationContext(appctx);   
        }
        // The message reports only the end date, since the start date was overridden.
        return "\nRKSV_Export_erfolgreich\nAber_von_STARTBELEG_bis_"+dateUntil;
    }
}
