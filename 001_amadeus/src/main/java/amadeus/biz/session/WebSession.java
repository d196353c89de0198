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
import amadeus.i18n.impl.I18nManagerImpl;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licensing.LicenceModule;
import amadeus.licensing.LicenceModuleManager;
import amadeus.types.printer.impl.PrinterTypeManagerImpl;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import amadeus.authentication.AuthenticationManager;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.branch.impl.LicenceManagerImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.AlterableDomainObject;
import amadeus.common.impl.OrganizationImpl;
import amadeus.licence.client.LicenceData;
import amadeus.licence.client.LicenceStatus;
import amadeus.permissions.Group;
import amadeus.permissions.dao.GroupDao;
import amadeus.permissions.dao.UserDao;
import amadeus.permissions.impl.UserImpl;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.impl.TerminalTypeManagerImpl;
import java.util.Arrays;
import java.util.Collections;
import amadeus.branch.AcfInstance;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.TerminalManager;
import amadeus.branch.TerminalPin;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.devices.impl.InfrastructureConfiguration;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.PrinterTypeManager;
import amadeus.types.terminal.TerminalTypeManager;
import amadeus.biz.interpreter.impl.TerminalCommandHandler;
import amadeus.branch.AmadeusSession;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.mapping.PersistentMap;
import amadeus.mapping.impl.PersistentMapManagerImpl;
import amadeus.types.strategies.ConnectionStrategy;
import amadeus.types.strategies.ConnectionStrategyManager;
import java.util.Iterator;
import amadeus.authentication.GlobalAcf;
import amadeus.authentication.impl.GlobalAcfImpl;
import amadeus.branch.TerminalMonitoringMode;
import amadeus.branch.impl.AcfInstanceImpl;
import amadeus.tools.AmadeusEasyLogger;
import amadeus.authentication.GlobalAcfConnectionManager;
import amadeus.branch.devices.printerstate.PrinterInfoStateObject;
import amadeus.branch.devices.printerstate.PrinterState;
import amadeus.branch.devices.printerstate.impl.PrinterRuntimeInfoImpl;
import amadeus.branch.slips.SlipStateObject;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.branch.article.Category;
import amadeus.branch.article.Colour;
import amadeus.branch.article.GrossCategory;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;
import amadeus.common.DomainObjectOverview;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.branch.MenuCard;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.Vat;
import amadeus.branch.article.impl.CategoryImpl;
import amadeus.branch.article.impl.DetailCategoryImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.Site;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.profiles.impl.ParameterImpl;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.voucher.Voucher;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.article.FiscalClass;
import amadeus.branch.article.impl.VatImpl;
import amadeus.tools.MathImpl;
import amadeus.biz.interpreter.impl.finance.ElPay;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACX;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACXServerImpl;
import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.dao.FinanceTypeDao;
import java.util.Collection;
import amadeus.branch.article.PluList;
import amadeus.branch.article.PluNumber;
import amadeus.branch.documents.dao.VirtualDocumentDao;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.branch.article.PluNumberManager;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.PluNumberImpl;
import amadeus.biz.session.comparator.SalesArticlePriceComparator;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.common.MasterDataManager;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.common.DomainObjectOverview.Entry;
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
import amadeus.branch.ParameterDefinition.WaiterRoleCancellation;
import amadeus.branch.ParameterDefinition.WaiterRoleDrinkdispenser;
import amadeus.branch.ParameterDefinition.WaiterRolePermissions;
import amadeus.branch.ParameterDefinition.WaiterRoleReports;
import amadeus.branch.ParameterDefinition.WaiterRoleSplitting;
import amadeus.branch.WaiterManager;
import amadeus.branch.impl.WaiterImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.NaturalPersonPin;
import amadeus.branch.documents.DocumentTemplate;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.FormatManager;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.types.BillType;
import amadeus.branch.documents.types.BonType;
import amadeus.branch.documents.types.ReportType;
import amadeus.biz.interpreter.serverdevice.BankettProfi;
import amadeus.biz.interpreter.serverdevice.GastroBook;
import amadeus.biz.interpreter.serverdevice.ServerProviderResult;
import amadeus.biz.replication.impl.DocumentManagerImpl;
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
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.WaiterTeamInstance;
import amadeus.branch.teams.WaiterTeamMembership;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.srs.Report;
import amadeus.branch.article.PriceFormula;
import amadeus.branch.article.PriceLevelType;
import amadeus.branch.article.SpecializedPriceFormula;
import amadeus.branch.article.StockArticleUnit;
import amadeus.branch.article.dao.StockArticleUnitDao;
import amadeus.branch.article.impl.SpecializedPriceFormulaImpl;
import amadeus.branch.article.impl.SortOrderImpl;
import amadeus.branch.article.impl.SortOrderSequenceManagerImpl;
import amadeus.branch.teams.WaiterTeamRole;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import amadeus.biz.session.comparator.CourseCompilationComparator;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.CourseManager;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.documents.Field;
import amadeus.branch.documents.SectionManager;
import amadeus.branch.documents.criteria.InCriteria;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.MecCodeGroupDao;
import amadeus.branch.article.impl.CourseDefinitionEntryImpl;
import amadeus.branch.article.impl.CourseDefinitionImpl;
import amadeus.branch.devices.interfaces.accounting.AccountMappingEntry;
import amadeus.branch.devices.interfaces.accounting.impl.AccountingMappingManagerImpl;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;
import amadeus.biz.interpreter.serverdevice.ServerProvider;
import amadeus.biz.interpreter.serverdevice.ServerProviderCoordinator;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.TimeRuleAction;
import amadeus.biz.timer.Trigger;
import amadeus.biz.timer.impl.TimeRuleManagerImpl;
import amadeus.biz.timer.recurrences.DailyRecurrence;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.WeekDay;
import amadeus.biz.timer.recurrences.WeekDayCollection;
import amadeus.branch.devices.PeripheralEquipmentCategory;
import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;
import amadeus.types.peripheralequipment.impl.PeripheralEquipmentManagerImpl;
import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import amadeus.biz.timer.TriggerType;
import amadeus.biz.timer.impl.TriggerManagerImpl;
import amadeus.biz.timer.recurrences.dao.DailyRecurrenceDao;
import amadeus.biz.timer.recurrences.impl.DailyRecurrenceImpl;
import amadeus.branch.Macro;
import amadeus.branch.article.StockGroup;
import amadeus.branch.article.SuperStockGroup;
import amadeus.branch.dao.MacroDao;
import amadeus.branch.article.impl.StockArticleImpl;
import amadeus.branch.article.impl.StockGroupImpl;
import amadeus.branch.article.tagging.TagCategory;
import amadeus.branch.article.tagging.impl.TagImpl;
import amadeus.biz.session.comparator.TableComparator;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.category.CategoryReportDataSource;
import amadeus.branch.reporting.tools.finance.FinanceReportDataSource;
import amadeus.branch.reporting.tools.journal.JournalReportDataSource;
import amadeus.branch.reporting.tools.opentable.OpenTableReportDataSource;
import amadeus.branch.reporting.tools.site.SiteReportDataSource;
import amadeus.branch.reporting.tools.waiter.WaiterReportDataSource;
import amadeus.branch.slips.SlipState;
import amadeus.branch.insika.impl.InsikaImpl;
import amadeus.branch.profiles.TableRange;
import amadeus.branch.rksv.impl.RKSVImpl;
import java.io.PrintWriter;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

  private final String secret;

  private SecretKey key;

  private Cipher cipher;

  private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

  public WebSession() {
    // per-session key for the organization transfer tickets
    secret = MD5.md5(String.valueOf(new SecureRandom().nextLong())).substring(0, 16);
    try {
      key = new SecretKeySpec(secret.getBytes(), "AES");
      cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
    } catch (Throwable t) {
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

  private ApplicationContext getApplicationContext() {
    Properties sessionData = new Properties();
    sessionData.put("org_id", Integer.toString(organizationId != 0 ? organizationId : 2));
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
    if (userId > 0) {
      if (user != null) {
        ((AmadeusApplicationContext) appctx).setUser(user);
      }
    }
    return appctx;
  }

  private void closeApplicationContext(final ApplicationContext appctx) {
    if (appctx != null) {
      appctx.getPersistencySession().clear();
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
  }

  @Override
  public boolean isAlive() {
    return true;
  }

  @Override
  public boolean close() {
    return true;
  }

  @Override
  public boolean isLoggedIn() {
    return organizationId != 0;
  }

  public Integer getOrganizationId() {
    if (organizationId == 0) {
      return null;
    }
    return organizationId;
  }

  @Override
  public OrganizationType login(final String username, final String password) {
    final GlobalUser user = AuthenticationManagerImpl.getInstance().authenticateGlobalUser(username, password);
    if (user == null) {
      return null;
    }
    organizationId = user.getOrganizationId();
    if (user.getOrganizationId() != 1) {
      final ApplicationContext appctx = getApplicationContext();
      final List<User> list = appctx.getPersistencySession().createQuery("FROM User WHERE organization_id = :orgId AND globaluser_id = :guId").setParameter("orgId", appctx.getOrganizationId()).setParameter("guId", user.getId()).list();
      if (!list.isEmpty()) {
        userId = list.get(0).getId();
        this.user = list.get(0);
      }

      closeApplicationContext(appctx);
    }
    // only users of group 1 may log in
    if (userId == 0 ||//
        this.user == null ||//
        this.user.getGroup() == null ||//
        this.user.getGroup().getId() != 1) {
      organizationId = 0;
      return null;
    }
    globalUserId = user.getId();
    return user.getOrganization().getType();
  }

  @Override
  public OrganizationType login(final int orgId) {
    final Organization org = OrganizationProxy.getOrganization(orgId);
    if (org != null) {
      organizationId = org.getId();
    }
    return org != null ? org.getType() : null;
  }

  @Override
  public OrganizationType transfer(final String ticket) {
    if (isLoggedIn() && userId != 0) {
      final int orgId = burnTicket(ticket);
      final Organization org = OrganizationProxy.getOrganization(orgId);
      if (org == null) {
        return null;
      }
      final int prevOrgId = organizationId;
      organizationId = org.getId();
      final ApplicationContext appctx = getApplicationContext();
      try {
        organizationId = prevOrgId;
        final List<User> list = appctx.getPersistencySession().createQuery("FROM User WHERE organization_id = :orgId AND globaluser_id = :guId").setParameter("orgId", appctx.getOrganizationId()).setParameter("guId", globalUserId).list();
        if (list.isEmpty()) {
          return null;
        }
        organizationId = org.getId();
        userId = list.get(0).getId();
        user = list.get(0);
        return org.getType();
      } finally {
        closeApplicationContext(appctx);
      }
    }
    return null;
  }

  @Override
  public String getHomeTicket() {
    if (!isLoggedIn()) {
      return null;
    }
    final GlobalUser user = AuthenticationManagerImpl.getInstance().getGlobalUser(globalUserId);
    if (user != null && user.getOrganizationId() != organizationId) {
      return makeTicket(user.getOrganizationId());
    }
    return null;
  }

  private String makeTicket(final int orgId) {
    final String plainText = String.valueOf(orgId);
    try {
      cipher.init(Cipher.ENCRYPT_MODE, key);
      final byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
      final String ticket = Base64.encodeBytes(cipherText);
      return ticket;
    } catch (final Exception exc) {
    }
    return "";
  }

  private int burnTicket(final String ticket) {
    try {
      final byte[] encypted = Base64.decode(ticket.getBytes("UTF-8"));
      cipher.init(Cipher.DECRYPT_MODE, key);
      final byte[] decrypted = cipher.doFinal(encypted);
      final int id = Integer.valueOf(new String(decrypted));
      return id;
    } catch (final Exception exc) {
    }
    return 0;
  }

  @Override
  public boolean logout() {
    organizationId = 0;
    globalUserId = 0;
    userId = 0;
    user = null;
    // we never fail
    return true;
  }

  @Override
  public String getUserName() {
    return user != null ? user.getUsername() : "";
  }

  @Override
  public OrganizationType getOrganizationType() {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final OrganizationType type = appctx.getOrganization().getType();
    closeApplicationContext(appctx);
    return type;
  }

  @Override
  public String getOrganizationName() {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final String name = appctx.getOrganization().getName();
    closeApplicationContext(appctx);
    return name;
  }

  @Override
  public Organization getActualOrganization() {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final Organization name = appctx.getOrganization();
    closeApplicationContext(appctx);
    return name;
  }

  @Override
  public Map<String, Object> getOrganization() {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final Map<String, Object> org = mapOrganization(appctx, appctx.getOrganization());
    closeApplicationContext(appctx);
    return org;
  }

  @Override
  public byte[] getMasterdataExcelExport() {
    final ApplicationContext appctx = getApplicationContext();
    final Map<String, List<List<Object>>> objects = new HashMap<String, List<List<Object>>>();
    FullReplicationManagerImpl.getInstance().getMecGroups(appctx, objects);
    FullReplicationManagerImpl.getInstance().getMecCodes(appctx, objects);
    FullReplicationManagerImpl.getInstance().getGrossCategories(appctx, objects);
    FullReplicationManagerImpl.getInstance().getCategories(appctx, objects);
    FullReplicationManagerImpl.getInstance().getDetailCategories(appctx, objects);
    FullReplicationManagerImpl.getInstance().getVirtualDocuments(appctx, objects);
    FullReplicationManagerImpl.getInstance().getArticlesFlat(appctx, objects);
    final byte[] xls = ExcelTool.getInstance().toExcel(objects);
    closeApplicationContext(appctx);
    return xls;
  }

  @Override
  public List<String> setMasterdataExcelImport(final byte[] xls) {
    final ApplicationContext appctx = getApplicationContext();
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
    if (result.isEmpty()) {
      appctx.getPersistencySession().commitTransaction();
    } else {
      appctx.getPersistencySession().rollbackTransaction();
    }
    closeApplicationContext(appctx);
    return result;
  }

  @Override
  public byte[] getArticleSalesExcelExport(final String dateFrom, final String dateUntil) {
    final ApplicationContext appctx = getApplicationContext();

    final HSSFWorkbook workbook = new HSSFWorkbook();
    final String name = "Artikeldaten";
    final HSSFSheet sheet = workbook.createSheet(dateFrom + "-" + dateUntil);

    final SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());
    Date df = null;
    try {
      df = sdf.parse(dateFrom);
    } catch (final ParseException pexc) {
    } catch (final NullPointerException pexc) {
    }
    Date du = null;
    try {
      du = sdf.parse(dateUntil);
    } catch (final ParseException pexc) {
    } catch (final NullPointerException pexc) {
    }

    final List<Dataset> list = ArticleReportDataSource.getInstance().getReportData(appctx, df, du, null, null, null);

    final List<Dataset> result = new ArrayList<Dataset>();

    for (int i = 0; i < list.size(); i++) {
      final Dataset ds = list.get(i);
      if ("report.article.article".equals(ds.getType())) {
        final StringBuffer sb = new StringBuffer();
        sb.append(ds.getArticleNumber() + ",");
        for (int j = i; j + 1 < list.size(); ) {
          if ("report.article.tender".equals(list.get(j + 1).getType())) {
            j++;
            sb.append(list.get(j).getArticleCount() + "*" + list.get(j).getArticleNumber() + ",");
          } else {
            break;
          }
        }
        ds.setChecksum(sb.toString());
        boolean found = false;
        for (int k = 0; k < result.size(); k++) {
          if (sb.toString().equals(result.get(k).getChecksum())) {
            // already in result sets - do not drill into, just add the count
            found = true;
            result.get(k).setArticleCount(result.get(k).getArticleCount() + ds.getArticleCount());
          }
        }

        if (!found) {
          result.add(ds);
          for (; i + 1 < list.size(); ) {
            if ("report.article.tender".equals(list.get(i + 1).getType())) {
              i++;
              result.add(list.get(i));
            } else {
              break;
            }
          }
        }
      }
    }

    closeApplicationContext(appctx);

    int rowCount = 0;
    long factor = 1;
    for (final Dataset ds : result) {
      final HSSFRow row = sheet.createRow(rowCount++);
      int cellCount = 0;
      HSSFCell cell = row.createCell(cellCount++);
      if ("report.article.article".equals(ds.getType())) {
        factor = ds.getArticleCount();
        cell.setCellValue(ds.getArticleCount().longValue());
      } else {
        cell.setCellValue(ds.getArticleCount().longValue() * factor);
      }
      cell = row.createCell(cellCount++);
      cell.setCellValue(("report.article.tender".equals(ds.getType()) ? "    " : "") + StringEscapeUtils.unescapeXml(ds.getArticleName()));
    }

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      workbook.write(out);
    } catch (final IOException e) {
      e.printStackTrace();
    }
    return out.toByteArray();
  }

  @Override
  public String initiateIdeaExport(final String dateFrom, final String dateUntil) {
    ApplicationContext appctx = null;
    try {
      appctx = getApplicationContext();
      final List<List<Object>> ids = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PeripheralEquipmentDevices WHERE peripheralequipmentdevicetype_id = 18 AND organization_id = " + appctx.getOrganizationId() + ";");
      if (ids == null || ids.isEmpty()) {
        // if no drivers configured then nevermind - this is ok
        return "okay";
      }

      final SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
      final SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
      final List<List<Object>> zcounts = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive WHERE organization_id = " + appctx.getOrganizationId() + " AND bookdate >= '" + (StringUtils.trimToNull(dateFrom) != null ? dbformat.format(uiformat.parse(dateFrom)) : dbformat.format(new Date())) + "' AND bookdate <= '" + (StringUtils.trimToNull(dateUntil) != null ? dbformat.format(uiformat.parse(dateUntil)) : dbformat.format(new Date())) + "';");
      for (final List<Object> zcount : zcounts) {
        final Section ideaData = factory.createSection("idea.data");
        final Dataset dataset = factory.createDataset();
        ideaData.getDataset().add(dataset);

        final Map<String, List<List<Object>>> objects = new HashMap<String, List<List<Object>>>();
        final ApplicationContext appctx2 = getApplicationContext();
        ReplicationHandler.getInstance().generateRevenueData(appctx2, objects, null, (Integer) zcount.get(0), "table", false, "");
        FullReplicationManagerImpl.getInstance().getVats(appctx2, objects);
        FullReplicationManagerImpl.getInstance().getFinanceTypeOverview(appctx2, objects);

        // set revenue data
        final byte[] xml = RestTool.getInstance().toXml(appctx2, objects);
        dataset.setRevenue(org.apache.commons.codec.binary.Base64.encodeBase64String(xml));

        // send the data to every configured driver
        for (final List<Object> id : ids) {
          try {
            final Integer i = (Integer) id.get(0);
            final PeripheralEquipmentDevice driver = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().read(appctx2, i);
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("innerxml", ideaData);
            appctx2.getPersistencySession().beginTransaction();
            final PushMessage pm = new SimplePushMessage(null, appctx2.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, String.valueOf(driver.getNumber()), params, driver.getAcf().getGlobalAcf(), 0);
            PushRegistryImpl.getInstance().sendPushMessage(appctx2, pm);
            appctx2.getPersistencySession().commitTransaction();
          } catch (final Exception exc) {
            exc.printStackTrace();
          }
        }
        appctx2.getPersistencySession().flush();
        System.gc();
        ApplicationController.getInstance().closeApplicationContext(appctx2);
      }

      return "okay";
    } catch (final Exception exc) {
      exc.printStackTrace();
      return exc.getMessage();
    } finally {
      if (appctx != null) {
        ApplicationController.getInstance().closeApplicationContext(appctx);
      }
    }
  }

  @Override
  public boolean closeBusiness(final Date nextDay, final boolean closetables) {
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    final String command = "d 0: CLOSE BUSINESS"//
        + (nextDay != null ? " DATE " + sdf.format(nextDay) : "")//
        + (closetables ? " CLOSETABLES" : "");
    final List<String> sequence = new ArrayList<String>();
    sequence.add("d 0: START");
    sequence.add(command);
    sequence.add("d 0: STOP");
    final CommandSequence commandSequence = new CommandSequenceImpl();
    ApplicationContext appctx = null;
    try {
      appctx = getApplicationContext();
      parseCommands(sequence, commandSequence);
      final AsqlSessionRemote asqlSession = getAsqlSession(appctx.getOrganization().getNumber());
      ResultList resultSet;
      synchronized (asqlSession) {
        // check if someone else is processing an asql commandSequence atm - if so wait until done
        resultSet = asqlSession.process(commandSequence);
      }
      asqlSession.close();
      return resultSet.getSeverity() == Severity.INFO;
    } catch (final RecognitionException exc) {
      exc.printStackTrace();
      return false;
    } catch (final Exception exc) {
      exc.printStackTrace();
    } finally {
      if (appctx != null) {
        ApplicationController.getInstance().closeApplicationContext(appctx);
      }
    }
    return false;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> getCloseBusinessLogs() {
    final ApplicationContext appctx = getApplicationContext();
    try {
      final Map<String, Object> result = new HashMap<String, Object>();
      result.put("logs", appctx.getPersistencySession().executeJdbcQueryArray(
          "SELECT waiters.number AS waiternumber, waiters.name AS waitername, waiters_1.number AS masterwaiternumber, waiters_1.name AS masterwaitername, closebusinesslog.executiondate, closebusinesslog.original_date, closebusinesslog.new_date, closebusinesslog.new_zcount, closebusinesslog.closetables FROM (CloseBusinessLog closebusinesslog JOIN Waiters waiters_1 ON (closebusinesslog.masterwaiterperson_id = waiters_1.id) AND (closebusinesslog.organization_id = waiters_1.organization_id)) JOIN Waiters waiters ON (closebusinesslog.organization_id = waiters.organization_id) AND (closebusinesslog.waiter_id = waiters.id) WHERE (closebusinesslog.organization_id = " + appctx.getOrganizationId() + ") ORDER BY closebusinesslog.executiondate DESC LIMIT 0, 10"));

      return result;
    } finally {
      closeApplicationContext(appctx);
    }
  }

  @Override
  public String resetCurrentData() {
    final ApplicationContext appctx = getApplicationContext();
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
    closeApplicationContext(appctx);
    return "okay";
  }




    @Override
	public String resetPastData() {
		
		ApplicationContext appctx = getApplicationContext();
		appctx.getPersistencySession().beginTransaction();
		
		if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaders WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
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
		
		if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaders WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
			closeApplicationContext(appctx);
			return "clean current first";
		}
		
		if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaderArchive WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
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
			
			if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaders WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
				return "clean current first";
			}
			
			if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaderArchive WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
				return "clean past first";
			}

			appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SalesArticles WHERE organization_id = " + appctx.getOrganizationId() + " AND id <> 0;");
			
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return "okay";
	}
	
	private void parseCommands(List<String> sequence, CommandSequence commandSequence)
			throws RecognitionException {
		
		for (int i = 0; i < sequence.size(); i++) {
			CharStream cs = new ANTLRStringStream(StringUtils.trimToEmpty(sequence.get(i)) + ";");
			ASQLLexer lexer = new ASQLLexer(cs);
			CommonTokenStream	tokens = new CommonTokenStream();
			tokens.setTokenSource(lexer);
			ASQLParser parser = new ASQLParser(tokens);
			parser.asql();
			
			if (parser.getNumberOfSyntaxErrors() == 0) {
				Command cmd = CommandFactory.getInstance().getCommand(
						parser.getAction(),
						parser.getSubject(),
						parser.getId(),
						parser.getParams(),
						parser.getDeviceId(),
						parser.getXml());
				commandSequence.addCommand(cmd);
			}
		}
	}
	
    @Override
	public String testIpAddressAvailability(int terminalNbr, int printerNbr, int equipmentNbr, String ipAddress) {
		
		ApplicationContext appctx = getApplicationContext();
		
		StringBuilder sb = new StringBuilder();
		
		List<List<Object>> printers = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM PrinterDevices WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + StringEscapeUtils.escapeSql(ipAddress) + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>IP</type>%'" +
				(printerNbr != -1 ? " AND number <> " + printerNbr : "") + ";");
		for (List<Object> printer : printers) {
			PrinterDevice prt = (PrinterDevice)PrinterDeviceDao.getInstance().read(appctx, (Integer)printer.get(0));
			if (prt != null) {
				sb.append("ACF " + prt.getAcf().getNumber() + ": " + prt.getAcf().getName() + " => PRT " + prt.getNumber() + ": " + prt.getName() + "\n");
			}
		}
		
		List<List<Object>> terminals = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + StringEscapeUtils.escapeSql(ipAddress) + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>IP</type>%'" +
				(terminalNbr != -1 ? " AND number <> " + terminalNbr : "") + ";");
		for (List<Object> terminal : terminals) {
			Terminal trm = (Terminal)TerminalDao.getInstance().read(appctx, (Integer)terminal.get(0));
			if (trm != null) {
				sb.append("ACF " + trm.getAcf(appctx).getNumber() + ": " + trm.getAcf(appctx).getName() + " => TRM " + trm.getNumber() + ": " + trm.getName() + "\n");
			}
		}
		
		List<List<Object>> devices = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM PeripheralEquipmentDevices WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + StringEscapeUtils.escapeSql(ipAddress) + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>IP</type>%'" +
				(equipmentNbr != -1 ? " AND number <> " + equipmentNbr : "") + ";");
		for (List<Object> device : devices) {
			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice)PeripheralEquipmentDeviceDao.getInstance().read(appctx, (Integer)device.get(0));
			if (dev != null) {
				sb.append("ACF " + dev.getAcf().getNumber() + ": " + dev.getAcf().getName() + " => DEV " + dev.getNumber() + ": " + dev.getName() + "\n");
			}
		}
		
		closeApplicationContext(appctx);
		return StringUtils.trimToEmpty(sb.toString());
	}
	
    @Override
	public String testSerialPortAvailability(int terminalNbr, int printerNbr, int equipmentNbr, int portNumber) {
		ApplicationContext appctx = getApplicationContext();
		
		StringBuilder sb = new StringBuilder();
		
		List<List<Object>> printers = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM PrinterDevices WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + portNumber + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>SERIAL</type>%'" +
				(printerNbr != -1 ? " AND number <> " + printerNbr : "") + ";");
		for (List<Object> printer : printers) {
			PrinterDevice prt = (PrinterDevice)PrinterDeviceDao.getInstance().read(appctx, (Integer)printer.get(0));
			if (prt != null) {
				sb.append("ACF " + prt.getAcf().getNumber() + ": " + prt.getAcf().getName() + " => PRT " + prt.getNumber() + ": " + prt.getName() + "\n");
			}
		}
		
		List<List<Object>> terminals = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + portNumber + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>SERIAL</type>%'" +
				(terminalNbr != -1 ? " AND number <> " + terminalNbr : "") + ";");
		for (List<Object> terminal : terminals) {
			Terminal trm = (Terminal)TerminalDao.getInstance().read(appctx, (Integer)terminal.get(0));
			if (trm != null) {
				sb.append("ACF " + trm.getAcf(appctx).getNumber() + ": " + trm.getAcf(appctx).getName() + " => TRM " + trm.getNumber() + ": " + trm.getName() + "\n");
			}
		}
		
		List<List<Object>> devices = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM PeripheralEquipmentDevices WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + portNumber + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>SERIAL</type>%'" +
				(equipmentNbr != -1 ? " AND number <> " + equipmentNbr : "") + ";");
		for (List<Object> device : devices) {
			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice)PeripheralEquipmentDeviceDao.getInstance().read(appctx, (Integer)device.get(0));
			if (dev != null) {
				sb.append("ACF " + dev.getAcf().getNumber() + ": " + dev.getAcf().getName() + " => DEV " + dev.getNumber() + ": " + dev.getName() + "\n");
			}
		}
		
		closeApplicationContext(appctx);
		return StringUtils.trimToEmpty(sb.toString());
	}
	
    @Override
	public String testReportNumber(int myDocNumber, String reportNumber, int printerTypeNumber) {
		ApplicationContext appctx = getApplicationContext();
		
		StringBuilder sb = new StringBuilder();
		int printerTypeId = PrinterTypeManagerImpl.getInstance().readByNumber(appctx, printerTypeNumber).getId();
	
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM Documents WHERE organization_id = " + appctx.getOrganizationId() +
				" AND number <> " + myDocNumber +
				" AND document_type = 'REPORT'" +
				" AND printertype_id = " + printerTypeId +
				" AND report_type = '" + StringEscapeUtils.escapeSql(reportNumber) + "';");
		if (!result.isEmpty()) {
			for (List<Object> item : result) {
				sb.append("REPORT " + item.get(1) + ": " + item.get(2) + "\n");
			}
		}
		
		closeApplicationContext(appctx);
		
		return StringUtils.trimToEmpty(sb.toString());
	}
    
    public AsqlSessionRemote getAsqlSession(int orgNumber) {
    		if (!Boolean.valueOf("")) {
    			AsqlSessionRemote asql = new AsqlSession();
    			asql.initialize(orgNumber);
    			return asql;
    		} else {
	        try {
	            Properties properties = new Properties();
	            properties.setProperty(InitialContext.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.LocalInitialContextFactory");
	            InitialContext initialContext = new InitialContext(properties);
	
	            AsqlSessionRemote asql = (AsqlSessionRemote) initialContext.lookup("AsqlSessionRemote");
	            asql.initialize(orgNumber);
	            return asql;
	        } catch (NamingException exc) {
	            exc.printStackTrace();
	            return null;
	        }
    		}
    }
    
	// Organization
	
	
    @Override
	public Map<String, Object> getOrganization(int nbr) {
    	
    	if (!isLoggedIn()) {
    		return null;
    	}
    	
		ApplicationContext appctx = getApplicationContext();
		Map<String, Object> org = mapOrganization(appctx, appctx.getOrganization());
		closeApplicationContext(appctx);
		return org;
	}
    
    private Map<String, Object> mapOrganization(Organization organization) {
    	Map<String, Object> o = new HashMap<>();
		
		o.put("number", String.valueOf(organization.getNumber()));
		o.put("customernumber", String.valueOf(organization.getNumber()));
		o.put("name", organization.getName());
		o.put("description", organization.getDescription());
		o.put("active", organization.isActive() ? "true" : "false");
		if (organization.getImage() != null)
			o.put("image", organization.getImage());
		o.put("ticket", makeTicket(organization.getId()));
		o.put("type", organization.getType());
		if (organization.getCode() != null) {
			o.put("code", organization.getCode());
		}
		o.put("online", organization.isOnlineLicence() ? "true" : "false");
		if (organization.getRemoteHost() != null) {
			o.put("remoteip", organization.getRemoteHost());
		}
		if (organization.getName1() != null) {
			o.put("name1", organization.getName1());
		}
		if (organization.getName2() != null) {
			o.put("name2", organization.getName2());
		}
		if (organization.getStreet1() != null) {
			o.put("street", organization.getStreet1());
		}
		if (organization.getStreet2() != null) {
			o.put("street2", organization.getStreet2());
		}
		if (organization.getZipCode() != null) {
			o.put("zipcode", organization.getZipCode());
		}
		if (organization.getTown() != null) {
			o.put("town", organization.getTown());
		}
		if (organization.getCountry() != null) {
			o.put("country", organization.getCountry());
		}
		if (organization.getEmail() != null) {
			o.put("email", organization.getEmail());
		}
		o.put("ustid", StringUtils.trimToEmpty(organization.getUstId()));
		if (organization.getExpireDate() != null) {
			o.put("expiredate", organization.getExpireDate());
		}
		o.put("zcount", String.valueOf(organization.getZCount()));
		SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());
		
		
		if (organization.getBusinessDate() != null) {
			o.put("businessdate", sdf.format(organization.getBusinessDate()));
		} else {
			o.put("businessdate", sdf.format(new Date()));
		}
		
    	return o;
    }
	
	
    private Map<String, Object> mapOrganization(ApplicationContext appctx, Organization organization) {

		appctx.getPersistencySession().refresh(organization);
    	
    	Map<String, Object> o = mapOrganization(organization);
    	
    	
		LicenceModule[] modules = ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).getLicenceModules(appctx, appctx.getOrganization());
		List<Map<String, Object>> list = new ArrayList<>();
		for (LicenceModule module : modules) {
			Map<String, Object> m = new HashMap<>();
			m.put("category", module.getType().getDeviceCategory().name());
			m.put("serialnumber", module.getSerialNumber());
			m.put("name", module.getType().getName());
			m.put("number", String.valueOf(module.getType().getNumber()));
			list.add(m);
		}
		o.put("licencemodules", list);
		
		o.put("zcount", String.valueOf(organization.getZCount()));
		SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
		
		
		if (organization.getBusinessDate() != null) {
			o.put("businessdate", sdf.format(organization.getBusinessDate()));
		} else {
			o.put("businessdate", sdf.format(new Date()));
		}
		
		
		String billAmount = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Billnumber Amount"));
		if (billAmount != null) {
			try {
				double amount = Double.valueOf(billAmount.replace(',', '.'));
				o.put("billamount", formatDouble(amount));
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String currency = I18nManagerImpl.getInstance().getMainCurrency(appctx).toString();
		if (currency != null) {
			try {
				o.put("currency", currency);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String currency2 = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "currency2"));
		if (currency2 != null && !currency2.equals(currency)) {
			try {
				o.put("currency2", currency2);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String factor = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "factor"));
		if (factor != null) {
			try {
				double factoramount = Double.valueOf(factor.replace(',', '.'));
				o.put("factor", formatDouble(factoramount));
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String round = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "round"));
		if (round != null) {
			try {
				o.put("round", round);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String language = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Main Language"));
		if (language != null) {
			try {
				o.put("language", language);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String hardwareFootprint = ClientLicenceManager.getInstance().generateHardwareFootprint();
		o.put("footprint", hardwareFootprint);
		
		o.put("ustid", StringUtils.trimToEmpty(organization.getUstId()));
		
		String sendmail = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Send Mail"));
		if (sendmail != null) {
			try {
				o.put("sendmail", sendmail);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String signature = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Signature"));
		if (signature == null)
			signature = "true";
		try {
			o.put("signature", signature);
		} catch (Exception e) {
			// Ignorieren
		}
		
		int docid = 0;
		try {
			docid = new Integer(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "PRINT BILL DAYEND"));
		} catch (NumberFormatException e) {
			docid = 0;
		}
		o.put("dayEndBill", docid + "");
		
		
		return o;
	}
	
	
	//Organizations
	
    
    @Override
	public List<Map<String, Object>> getChildOrganizations() {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Organization> kids = OrganizationProxy.getChildOrganizations(appctx.getOrganization());
		for (Organization o : kids) {
			list.add(mapOrganization(o));
		}
		closeApplicationContext(appctx);
		return list;
	}
    
    
    @Override
	public List<Map<String, Object>> getChildOrganizations(String q) {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Organization> kids = OrganizationProxy.getChildOrganizations(appctx.getOrganization());
		for (Organization o : kids) {
			if (o.getName().toLowerCase().contains(q.toLowerCase())) {
				list.add(mapOrganization(o));
			}
		}
		closeApplicationContext(appctx);
		return list;
	}


	
	@Override
	public List<Map<String, Object>> getAssociatedOrganizations(OrganizationType type) {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (appctx.getOrganization().getType() == OrganizationType.BUSINESS || appctx.getOrganization().getType() == OrganizationType.HOLDING) {
			for (Organization o :  appctx.getOrganization().getAssociatedOrganizations()) {
				list.add(mapOrganization(o));
			}
		}
		closeApplicationContext(appctx);
		return list;
	}
	
	@Override
	public Map<String, Object> saveOrganization(Map<String, Object> organization) {
		Map<String, Object> response = null;
		int oldnbr = organization.get("oldnbr") != null ? Integer.valueOf((String) organization.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		try {
			Organization orga;
			if (oldnbr == -1) {
				orga = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).newInstance(appctx);
				int customerNumber = 0;
				try {
					customerNumber = Integer.valueOf((String) organization.get("customernumber"));
					((OrganizationImpl) orga).setNumber(customerNumber);
				} catch (Exception ee) {}
				int amadeusNumber = -1 * customerNumber;
				((AlterableDomainObject) orga).setOrganization(appctx.getOrganization());
				orga.setBusinessDate(new Date());
				if (customerNumber == 0 || amadeusNumber == 0) {
					return response;
				}
			} else {
				orga = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, oldnbr);
			}
			if (orga != null) {
				orga.setCloseOfBusinessActive(false);
				orga.setName((String) organization.get("name"));
				orga.setDescription((String) organization.get("description"));
				if (organization.get("image") != null) {
					if ("-1".equals(organization.get("image"))) {
						orga.setImage(null);
					} else {
						orga.setImage((String) organization.get("image"));
					}
				}
				orga.setActive("true".equals(organization.get("active")));

				if (orga.getPuName() == null) {
					((OrganizationImpl) orga).setPuName("amadeus_" + orga.getNumber());
				}
				if (organization.get("code") != null) {
					orga.setCode((String) organization.get("code"));
				}
				orga.setOnlineLicence("true".equals(organization.get("online")));
				if (organization.get("remoteip") != null) {
					orga.setRemoteHost((String) organization.get("remoteip"));
				}

				if (organization.get("name1") != null) {
					((OrganizationImpl) orga).setName1((String) organization.get("name1"));
				}
				if (organization.get("name2") != null) {
					((OrganizationImpl) orga).setName2((String) organization.get("name2"));
				}
				if (organization.get("street1") != null) {
					((OrganizationImpl) orga).setStreet1((String) organization.get("street1"));
				}
				if (organization.get("street2") != null) {
					((OrganizationImpl) orga).setStreet2((String) organization.get("street2"));
				}
				if (organization.get("zipcode") != null) {
					((OrganizationImpl) orga).setZipCode((String) organization.get("zipcode"));
				}
				if (organization.get("town") != null) {
					((OrganizationImpl) orga).setTown((String) organization.get("town"));
				}
				if (organization.get("country") != null) {
					((OrganizationImpl) orga).setCountry((String) organization.get("country"));
				}
				if (organization.get("email") != null) {
					((OrganizationImpl) orga).setEmail((String) organization.get("email"));
				}

				if (organization.get("expiredate") != null) {
					((OrganizationImpl) orga).setExpireDate((Date) organization.get("expiredate"));
				} else {
					((OrganizationImpl) orga).setExpireDate(null);
				}
				
				if (orga.getBusinessDate() == null) {
					orga.setBusinessDate(new Date());
				}

				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).save(appctx, orga);
				appctx.getPersistencySession().flush();
				if (organization.get("billamount") != null){
					try {
						double amount = Double.valueOf(((String)organization.get("billamount")).replace(',', '.'));
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Billnumber Amount", formatDouble(amount).replace(',', '.'));
					} catch (Exception ee){
					}
				}
				if (organization.get("currency") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Main Currency", (String)organization.get("currency"));
					} catch (Exception ee){
					}
				}
				if (organization.get("currency2") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "currency2", (String)organization.get("currency2"));
					} catch (Exception ee){
					}
				}
				if (organization.get("factor") != null){
					try {
						double factoramount = Double.valueOf(((String)organization.get("factor")).replace(',', '.'));
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "factor", formatDouble(factoramount).replace(',', '.'));
					} catch (Exception ee){
					}
				}
				if (organization.get("round") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "round", (String)organization.get("round"));
					} catch (Exception ee){
					}
				}
				if (organization.get("language") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Main Language", (String)organization.get("language"));
					} catch (Exception ee){
					}
				}
				if (organization.get("sendmail") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Send Mail", (String)organization.get("sendmail"));
					} catch (Exception ee){
					}
				}
				if (organization.get("signature") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Signature", (String)organization.get("signature"));
					} catch (Exception ee){
					}
				}
				if (organization.get("dayEndBill") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "PRINT BILL DAYEND", (String)organization.get("dayEndBill"));
					} catch (Exception ee){
					}
				}
				orga.setUstId(StringUtils.trimToNull((String) organization.get("ustid")));
				if (organization.get("licencemodules") != null) {
					LicenceModule[] oldLicenceModules = ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).getLicenceModules(appctx, appctx.getOrganization());
					List<LicenceModule> old = new ArrayList<LicenceModule>(Arrays.asList(oldLicenceModules));
					List<LicenceModule> oldClone = Arrays.asList(oldLicenceModules);
					if (StringUtils.trimToNull((String) organization.get("licencemodules")) != null) {
						// comma separated pairs of terminal type number and serial number
						String[] v = ((String) organization.get("licencemodules")).split(",");
						for (int i = 0; i < v.length; i+=2) {
							TerminalType type = TerminalTypeManagerImpl.getInstance().readByNumber(appctx, Integer.valueOf(v[i]));
							String serialNumber = (i+1) < v.length ? v[i+1] : "";
							if (type == null || serialNumber == null) {
								continue;
							}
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
					for (LicenceModule lm : old) {
						((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).deleteLicenceModule(appctx, lm);
					}
				}

				appctx.getPersistencySession().save(orga);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
				
				System.out.println("USTID " + orga.getUstId());
				
				appctx.getPersistencySession().refresh(orga);

				response = mapOrganization(orga);
				System.out.println("USTID " + orga.getUstId());
				if (oldnbr == -1) {
					// insert all initial data for the new organization
					Properties sessionData = new Properties();
					sessionData.put("org_id", Integer.toString(orga.getId()));
					ApplicationContext appctx2 = ApplicationController.getInstance().createApplicationContext(sessionData);
					appctx2.getPersistencySession().beginTransaction();
					
					Group g = (Group) GroupDao.getInstance().newInstance(appctx2);
					g.setName("Administrator");
					g.setNumber(1);
					GroupDao.getInstance().save(appctx2, g);
					appctx2.getPersistencySession().flush();

					if (appctx.getUser() != null && appctx.getUser().getGlobalUser() != null){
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
		} finally {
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

	private String createBewirtungsText(){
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
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		Organization organization = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, number);

		if (organization != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).getNextAvailableNumber(appctx);
		}

		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public int isOrganizationIdAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		Organization organization = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, number);

		if (organization != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).getNextAvailableId(appctx);
		}

		closeApplicationContext(appctx);
		return proposedNumber;
	}

	/**
	 * Tests whether the organization name is free or already belongs to the
	 * organization with the given number.
	 */
	@Override
	public boolean isOrganizationNameAvailable(String name, int myNbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		Organization organization = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByName(appctx, name);

		closeApplicationContext(appctx);
		return organization == null || organization.getNumber() == myNbr;
	}

	@Override
	public boolean isGlobalUserNameAvailable(String username) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();

		GlobalUser user = AuthenticationManagerImpl.getInstance().getUser(username);

		closeApplicationContext(appctx);
		return user == null;
	}

	@Override
	public Map<String, Object> makeNewOrganization() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isOrganizationNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public boolean deleteOrganization(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		Organization obj = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, nbr);
		if (obj == null) {
			closeApplicationContext(appctx);
			return true;
		}
		obj.setActive(false);
		appctx.getPersistencySession().beginTransaction();
		((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).save(appctx, obj);
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		return true;
	}
	public void update(){
		
	}
	@Override
	public Map<String, Object> getTerminal(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
		Map<String, Object> t;
		if(terminal.getTerminalType().isTerminal())
		{
			t = mapTerminal(appctx, terminal);
		}
		else
		{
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
		for (Terminal terminal : (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null)) {
			if(terminal.getTerminalType().isTerminal())
			{
				ts.add(mapTerminal(appctx, terminal));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(ts, new NameComparator());
		return ts;
	}



	@Override
	public List<Map<String, Object>> getTerminals(String query) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		
		List<Map<String, Object>> list = new ArrayList<>();

		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId")
				.setParameter("query", query)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao");
		Terminal[] terminals = (Terminal[]) dao.readAll(appctx, null);
		
		for (Terminal terminal : terminals) {
			if (!matches.contains(terminal.getId())) continue;

			// drink dispensers are not listed as terminals
			if (!terminal.getTerminalType().isDrinkDispenser()) {
				list.add(mapTerminal(appctx, terminal));
			}
			
		}

		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		
		return list;
	}
	
	@Override
	public boolean isTerminalPinAvailable(String pin) {
		ApplicationContext appctx = getApplicationContext();
		TerminalManager tm = (TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager");
		boolean isAvailable = tm.isPinAvailable(appctx, pin);
		closeApplicationContext(appctx);
		return isAvailable;
	}
	
	@Override
	public int isTerminalNumberAvailable(int number) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
		if (terminal != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isTerminalSerialNumberAvailable(String sno, int myNbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		Terminal me = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, myNbr);
		Terminal other = null;
		if (me != null) other = ((TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager")).getTerminal(appctx, me.getTerminalType(), sno);
		closeApplicationContext(appctx);
		return (me == null || (me != null && (other == null || me.getId() == other.getId())));
	}
	
	
	@Override
	public boolean isTerminalNameAvailable(String name, int myNbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return (terminal == null || terminal.getNumber() == myNbr);
	}
	
	@Override
	public Map<String, Object> makeNewTerminal() {
		Map<String, Object> response = new HashMap<>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
		response.put("active", "true");
		response.put("terminaltype.number", "2");
		return response;
	}

	
	@Override
	public boolean deleteTerminal(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		
		try {
			Terminal obj = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
			if (obj == null) return true;
			
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess "
					+ " WHERE ((sess.terminal_id = :terminalId) OR (sess.terminalalias_id = :terminalId)) AND (sess.organization_id = :orgId)")
					.setParameter("terminalId", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)")
						.setParameter("terminalId", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			}
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)")
						.setParameter("terminalId", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			}
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)")
						.setParameter("terminalId", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			}

			if (matches.isEmpty()) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
				appctx.getPersistencySession().commitTransaction();
				return true;
			} else {
				return false;
			}
		} finally {
			closeApplicationContext(appctx);
		}
	}

	

	@Override
	public Map<String, Object> saveTerminal(Map<String, Object> terminal) {
		Map<String, Object> response = null;
		int oldnbr = terminal.get("oldnbr") != null ? Integer.valueOf((String)terminal.get("oldnbr")) : -1;
		
		ApplicationContext appctx = getApplicationContext();
		Terminal obj = null;
		if (oldnbr == -1) {
			obj = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
		} else {
			obj = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
		}

		if (obj != null) {
			
			int nbr;
			try {
				nbr = Integer.valueOf((String)terminal.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)terminal.get("name"));
			obj.setDescription((String)terminal.get("description"));
			if (terminal.get("image") != null) {
				if ("-1".equals(terminal.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)terminal.get("image"));
				}
			}
			obj.setActive("true".equals(terminal.get("active")));

			
			String serialnumber = StringUtils.trimToNull((String)terminal.get("serialnumber"));
			obj.setSerialNumber(serialnumber);
			
			Integer terminalType = 0;
			try {
				terminalType = Integer.valueOf((String)terminal.get("terminaltype"));
			} catch (NumberFormatException e) {}
			TerminalType tt = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalType);
			obj.setTerminalType(tt);

			if (terminalType == 23) {
				InfrastructureConfiguration conf = new InfrastructureConfiguration();
				InfrastructureConfiguration.RemoteSocket remotesocket = new InfrastructureConfiguration.RemoteSocket();
				remotesocket.setHostname((String)terminal.get("remotesocket_server"));
				try {
					remotesocket.setPort(Integer.parseInt((String)terminal.get("remotesocket_port")));
				} catch (Exception exc) {
					remotesocket.setPort(2005);
				}
				remotesocket.setOrgId((String)terminal.get("remotesocket_organization"));
				remotesocket.setDeviceId((String)terminal.get("remotesocket_terminal"));
				conf.setRemoteSocket(remotesocket);
				obj.setInfrastructureConfig(InfrastructureConfiguration.toXML(conf));
			}
			
			Integer acf = 0;
			try {
				acf = Integer.valueOf((String)terminal.get("acf"));
			} catch (NumberFormatException e) {}
			AcfInstance a = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
			obj.setAcf(a);
			
			Integer profile = 0;
			try {
				profile = Integer.valueOf((String)terminal.get("profile"));
			} catch (NumberFormatException e) {}
			OperationsProfile op = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profile);
			obj.setProfile(op);
			
			TerminalLoginMode tlm = TerminalLoginMode.AUTO;
			try {
				tlm = TerminalLoginMode.valueOf((String)terminal.get("terminalloginmode"));
			} catch (IllegalArgumentException | NullPointerException e) {}
			obj.setTerminalLoginMode(tlm);
			
			WaiterLoginMode wlm = WaiterLoginMode.PIN;
			try {
				wlm = WaiterLoginMode.valueOf((String)terminal.get("waiterloginmode"));
			} catch (IllegalArgumentException | NullPointerException e) {}
			obj.setWaiterLoginMode(wlm);
			
			Integer waiter = 0;
			try {
				waiter = Integer.valueOf((String)terminal.get("waiter"));
			} catch (NumberFormatException e) {}
			Waiter w = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiter);
			obj.setWaiter(w);
			
			Integer alias = 0;
			try {
				alias = Integer.valueOf((String)terminal.get("alias"));
			} catch (NumberFormatException e) {}
			Terminal t = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, alias);
			obj.setAlias((t != null && t.getId() != 0) ? t : null);

			transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name());
			transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name());
			transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name());
			transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name());

            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name());

            // Terminal Pins
			TerminalPin[] pins = obj.getPins();
			List<String> pintypes = new ArrayList<>();
			for (int i = 0; i < 16; i++) {
				String pintype = (String)terminal.get("pintype_" + i);
				String pin = (String)terminal.get("pin_" + i);
				if (pintype != null) {
					if (pin != null && StringUtils.trimToNull(pin) != null) {
						boolean isIn = false;
						for (TerminalPin p : pins) {
							if (p.getType().equalsIgnoreCase(pintype)) {
								isIn = true;
								p.setPin(pin);
								break;
							}
						}
						if (!isIn) obj.addPin(pintype, pin);
					}
					pintypes.add(pintype);
				}
			}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, obj);
			for (TerminalPin pin : pins) {
				if (!pintypes.contains(pin.getType())) {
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
	
	private Map<String, Object> mapTerminal(ApplicationContext appctx, Terminal terminal) {
		Map<String, Object> t = new HashMap<>();
		if (terminal != null) {
			t.put("id", String.valueOf(terminal.getId()));
			t.put("number", String.valueOf(terminal.getNumber()));
			t.put("name", terminal.getName());
			t.put("description", terminal.getDescription());
			t.put("type", terminal.getTerminalType().getName());
			t.put("active", terminal.isActive() ? "true" : "false");
			t.put("tapstermode", terminal.isTapsterModeActive() ? "true" : "false");
			t.put("serialnumber", terminal.getSerialNumber());
			t.put("terminaltype.number", String.valueOf(terminal.getTerminalType().getNumber()));
			t.put("terminaltype.name", terminal.getTerminalType().getName());
			if (terminal.getTerminalType().getTerminalTypeCategory() != null) {
				t.put("terminaltype.category", String.valueOf(terminal.getTerminalType().getTerminalTypeCategory().name()));
			}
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
			try {
				InfrastructureConfiguration config = InfrastructureConfiguration.fromXml(terminal.getInfrastructureConfig());
				if (config != null && config.getRemoteSocket() != null) {
					t.put("remotesocket_server", StringUtils.trimToEmpty(config.getRemoteSocket().getHostname()));
					t.put("remotesocket_port", StringUtils.trimToEmpty(String.valueOf(config.getRemoteSocket().getPort())));
					t.put("remotesocket_organization", StringUtils.trimToEmpty(config.getRemoteSocket().getOrgId()));
					t.put("remotesocket_terminal", StringUtils.trimToEmpty(config.getRemoteSocket().getDeviceId()));
				}
			} catch (Exception exc) {
				exc.printStackTrace();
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

			List<String> pintypes = new ArrayList<>();
			for (TerminalPin pin : terminal.getPins()) {
				pintypes.add(pin.getType());
			}
			t.put("pintypes", pintypes);
		}
		
		return t;
	}

	private void transferParameterFromTerminal(Terminal terminal, Map<String, Object> map, String key, boolean isBoolean) {
		if (key != null && terminal.getParameter(key) != null) {
			if (isBoolean) {
				map.put(key, "Y".equalsIgnoreCase(terminal.getParameter(key).getValue()) ? "Y" : "N");
			} else {
				map.put(key, terminal.getParameter(key).getValue());
			}
		}
	}
	private void transferParameterToTerminal(Map<String, Object> map, Terminal terminal, String key) {
		if (map.get(key) != null) {
			Parameter p = terminal.makeParameter();
			p.setName(key);
			p.setValue((String)map.get(key));
			terminal.addParameter(p);
		}
	}
	
	@Override
	public List<Map<String, Object>> getTerminalTypes() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<>();
		ApplicationContext appctx = getApplicationContext();
		TerminalType[] terminaltypes = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
		for (TerminalType tt : terminaltypes) {
			if (!tt.isDrinkDispenser() && tt.getId() != 0) {
				Map<String, Object> map = new HashMap<>();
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
	public List<Map<String, Object>> getDrinkDispenserTypes() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<>();
		ApplicationContext appctx = getApplicationContext();
		TerminalType[] terminaltypes = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
		for (TerminalType tt : terminaltypes) {
			if (tt.isDrinkDispenser()) {
				Map<String, Object> map = new HashMap<>();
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
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<>();
		ApplicationContext appctx = getApplicationContext();
		TerminalType[] terminaltypes = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
		for (TerminalType tt : terminaltypes) {
			if (tt.isMonitor()) {
				Map<String, Object> map = new HashMap<>();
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
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<>();
		ApplicationContext appctx = getApplicationContext();
		PrinterType[] printertypes = ((PrinterTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "PrinterTypeManager")).readAll(appctx);
		for (PrinterType pt : printertypes) {
			if (pt.getNumber() != 0) {
				Map<String, Object> map = new HashMap<>();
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
		if (!isLoggedIn()) {
			return null;
		}

		List<Map<String, Object>> list = new ArrayList<>();

		ApplicationContext appctx = getApplicationContext();

		ConnectionStrategy[] strategies = ((ConnectionStrategyManager) ApplicationController.getInstance().getBusinessService(appctx, "ConnectionStrategyManager")).getConnectionStrategies(appctx);
		for (ConnectionStrategy strategy: strategies) {
			Map<String, Object> map = new HashMap<>();
			map.put("number", String.valueOf(strategy.getNumber()));
			map.put("name", strategy.getName());
			list.add(map);
		}

		closeApplicationContext(appctx);

		return list;
	}
	
	@Override
	public Map<String, Object> getDrinkDispenser(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}

		Map<String, Object> t;
		ApplicationContext appctx = getApplicationContext();

		Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
		if (terminal.getTerminalType().isDrinkDispenser()) {
			t = mapDrinkDispenser(appctx, terminal);
		} else {
			t = new HashMap<String, Object>();
		}

		closeApplicationContext(appctx);
		return t;

	}
	
	@Override
	public List<Map<String, Object>> getDrinkDispensers() {
		if (!isLoggedIn()) {
			return null;
		}

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> ts = new ArrayList<Map<String, Object>>();

		Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
		for (Terminal terminal : terminals) {
			if (terminal.getTerminalType().isDrinkDispenser()) {
				ts.add(mapDrinkDispenser(appctx, terminal));
			}
		}

		closeApplicationContext(appctx);

		Collections.sort(ts, new NameComparator());

		return ts;
	}

	@Override
	public List<Map<String, Object>> getDrinkDispensers(String query) {
		if (!isLoggedIn()) {
			return null;
		}

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId").setParameter("query", query).setParameter("orgId", appctx.getOrganizationId()).list();

		Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
		for (Terminal terminal : terminals) {
			if (matches.contains(terminal.getId()) && terminal.getTerminalType().isDrinkDispenser()) {
				list.add(mapDrinkDispenser(appctx, terminal));
			}
		}
		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}
	
	@Override
	public int isDrinkDispenserNumberAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
		if (terminal != null || number==0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);

		return proposedNumber;
	}
	
	@Override
	public boolean isDrinkDispenserNameAvailable(String name, int myNbr) {
		if (!isLoggedIn()) {
			return false;
		}

		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return terminal == null || terminal.getNumber() == myNbr;
	}

	@Override
	public Map<String, Object> makeNewDrinkDispenser() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
		response.put("active", "true");

		return response;
	}

	@Override
	public boolean deleteDrinkDispenser(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			final Terminal obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);

			if (obj == null) {  // terminal is not existing => we accept this
				return true;
			}

			List matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess  WHERE (sess.terminal_id = :terminalId OR (sess.terminalalias_id = :terminalId)) AND (sess.organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			}
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			}
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			}

			if (!matches.isEmpty()) {
				return false;
			}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}

		return true;
	}

	@Override
	public Map<String, Object> saveDrinkDispenser(Map<String, Object> drinkdispenser) {
		Map<String, Object> response = null;
		int oldnbr = drinkdispenser.get("oldnbr") != null ? Integer.valueOf((String) drinkdispenser.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		Terminal obj;
		if (oldnbr==-1) {
			obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
		} else {
			obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
		}

		if (obj != null) {
			//number
			int nbr;
			try {
				nbr = Integer.valueOf((String) drinkdispenser.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String) drinkdispenser.get("name"));
			obj.setDescription((String) drinkdispenser.get("description"));
			if (drinkdispenser.get("image") != null) {
				if ("-1".equals(drinkdispenser.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String) drinkdispenser.get("image"));
				}
			}
			obj.setActive("true".equals(drinkdispenser.get("active")));

			String serialnumber = StringUtils.trimToNull((String) drinkdispenser.get("serialnumber"));
			obj.setSerialNumber(serialnumber);

			//terminaltype
			Integer terminalType = 0;
			try {
				terminalType = Integer.valueOf((String) drinkdispenser.get("terminaltype"));
			} catch (NumberFormatException nfe) {
			}
			TerminalType tt = ((TerminalTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalType);
			obj.setTerminalType(tt);

			//acf
			Integer acf = 0;
			try {
				acf = Integer.valueOf((String) drinkdispenser.get("acf"));
			} catch (NumberFormatException nfe) {
			}
			AcfInstance a = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
			obj.setAcf(a);

			//profile
			Integer profile = 0;
			try {
				profile = Integer.valueOf((String) drinkdispenser.get("profile"));
			} catch (NumberFormatException nfe) {
			}
			OperationsProfile op = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profile);
			obj.setProfile(op);

			//TerminalLoginMode
			TerminalLoginMode tlm = TerminalLoginMode.AUTO;
			try {
				tlm = TerminalLoginMode.valueOf((String) drinkdispenser.get("terminalloginmode"));
			} catch (IllegalArgumentException | NullPointerException iae) {
			}
			obj.setTerminalLoginMode(tlm);

			//WaiterLoginMode
			WaiterLoginMode wlm = WaiterLoginMode.PIN;
			try {
				wlm = WaiterLoginMode.valueOf((String) drinkdispenser.get("waiterloginmode"));
			} catch (IllegalArgumentException | NullPointerException iae) {
			}
			obj.setWaiterLoginMode(wlm);

			//waiter
			Integer waiter = 0;
			try {
				waiter = Integer.valueOf((String) drinkdispenser.get("waiter"));
			} catch (NumberFormatException nfe) {
			}
			Waiter w = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiter);
			obj.setWaiter(w);

			//alias
			Integer alias = 0;
			try {
				alias = Integer.valueOf((String) drinkdispenser.get("alias"));
			} catch (NumberFormatException nfe) {
			}

			Terminal t = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, alias);
			obj.setAlias(t == null || t.getId() == 0 ? null : t);

			//infrastructure config
			StringBuilder config = new StringBuilder();
			config.append("<config>");
			if ("IP".equalsIgnoreCase((String) drinkdispenser.get("connection.type"))) {
				config.append("<device type=\"IP\">");
				config.append("<type>IP</type>");
				config.append("<name>" + (String) drinkdispenser.get("connection.ipaddr")  + "</name>");
				config.append("<port>" + (String) drinkdispenser.get("connection.ipport")  +"</port>");
				config.append("</device>");
			} else { //Serial 
				config.append("<device type=\"SERIAL\">");
				config.append("<type>SERIAL</type>");
				config.append("<name>" + (String) drinkdispenser.get("connection.serialport") + "</name>");
				config.append("<baud>" + (String) drinkdispenser.get("connection.serialbaud") + "</baud>");
				config.append("</device>");
			}
			//add all specials
			if (tt.getName().equalsIgnoreCase("E-Protokoll-WMF")) {
				config.append("<ddspecials>");
				config.append("<bcc>" +  drinkdispenser.get("DD_BCC") + "</bcc>");
				config.append("<withwaiter>" +  drinkdispenser.get("DD_WITHWAITER") + "</withwaiter>");
				config.append("<waiternumber>" +  (drinkdispenser.get("DD_WAITERNUMBER")==null ? "3" : drinkdispenser.get("DD_WAITERNUMBER")) + "</waiternumber>");
				config.append("</ddspecials>");
			}
			config.append("</config>");
			obj.setInfrastructureConfig(config.toString());

			//add waiter map
			try {
				int waiterMapId = StringUtils.trimToNull((String) drinkdispenser.get("waitermap.id")) != null ? Integer.valueOf((String) drinkdispenser.get("waitermap.id")) : 0; 				PersistentMap waiterMap;
				if (waiterMapId != 0) {
					waiterMap = PersistentMapManagerImpl.getInstance().getMap(appctx, waiterMapId); 
					if (waiterMap == null) {
						waiterMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
					}
				} else { 
					waiterMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
				}
				waiterMap.clear();
				unwrapPersistentMap((String) drinkdispenser.get("waitermap"), waiterMap);
				PersistentMapManagerImpl.getInstance().saveMap(appctx, waiterMap);
				Parameter p = obj.makeParameter();
				p.setName(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name());
				p.setValue(String.valueOf(waiterMap.getId()));
				obj.addParameter(p);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			//add article map
			try {
				int articleMapId = StringUtils.trimToNull((String) drinkdispenser.get("articlemap.id")) != null ? Integer.valueOf((String) drinkdispenser.get("articlemap.id")) : 0; 				PersistentMap articleMap;
				if (articleMapId != 0) {
					articleMap = PersistentMapManagerImpl.getInstance().getMap(appctx, articleMapId); 
					if (articleMap == null) {
						articleMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
					}
				} else { 
					articleMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
				}
				articleMap.clear();
				unwrapPersistentMap((String) drinkdispenser.get("articlemap"), articleMap);
				PersistentMapManagerImpl.getInstance().saveMap(appctx, articleMap);
				Parameter p = obj.makeParameter();
				p.setName(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name());
				p.setValue(String.valueOf(articleMap.getId()));
				obj.addParameter(p);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_PRINT_DEBIT_SLIP.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name());
			if (obj.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name()) == null || StringUtils.trimToNull(obj.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name()).getValue()) == null) {
				transferParameterToDrinkDispenser(Collections.singletonMap(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name(), (Object) "0"), obj, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name());
			}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, obj);
			response = mapDrinkDispenser(appctx, obj);

			AmadeusSession sess = AmadeusSessionManagerImpl.getInstance().getSession(appctx, obj); 
			if (sess != null) {
				((TerminalCommandHandler)TerminalCommandHandler.getInstance()).sendDDInit(appctx, obj);
			}

			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);
		return response;
	}
	
	private void transferParameterToDrinkDispenser(Map<String, Object> map, Terminal obj, String key) {
		if (map.get(key) != null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String) map.get(key));
			obj.addParameter(p);
		}
	}






    private Map<String, Object> mapDrinkDispenser(ApplicationContext appctx, Terminal drinkdispenser) {
        Map<String,Object> t = new HashMap<String,Object>();

        if (drinkdispenser!=null) {
            t.put("id", String.valueOf(drinkdispenser.getId()));
            t.put("number", String.valueOf(drinkdispenser.getNumber()));
            t.put("name", drinkdispenser.getName());
            t.put("description", drinkdispenser.getDescription());
            t.put("type", drinkdispenser.getTerminalType().getName());
            t.put("active", (drinkdispenser.isActive() ? "true" : "false"));
            t.put("serialnumber", drinkdispenser.getSerialNumber());

            t.put("terminaltype.number", String.valueOf(drinkdispenser.getTerminalType().getNumber()));
            t.put("terminaltype.name", drinkdispenser.getTerminalType().getName());
            if (drinkdispenser.getTerminalType().getTerminalTypeCategory()!=null) {
                t.put("terminaltype.category", drinkdispenser.getTerminalType().getTerminalTypeCategory().name());
            }
            AcfInstance acf = drinkdispenser.getAcf(appctx);
            t.put("acf.number", String.valueOf(acf.getNumber()));
            t.put("acf.name", acf.getName());
            if (drinkdispenser.getProfile()!=null) {
                t.put("profile.number", String.valueOf(drinkdispenser.getProfile().getNumber()));
                t.put("profile.name", drinkdispenser.getProfile().getName());
            }
            t.put("terminalloginmode", drinkdispenser.getTerminalLoginMode().name());
            t.put("waiterloginmode", drinkdispenser.getWaiterLoginMode().name());
            if (drinkdispenser.getWaiter()!=null) {
                t.put("waiter.number", String.valueOf(drinkdispenser.getWaiter().getNumber()));
                t.put("waiter.name", drinkdispenser.getWaiter().getName());
            }
            if (drinkdispenser.getAlias()!=null) {
                t.put("alias.number", String.valueOf(drinkdispenser.getAlias().getNumber()));
                t.put("alias.name", drinkdispenser.getAlias().getName());
            }

            // Connection data:
            String config = drinkdispenser.getInfrastructureConfig();
            String type = StringUtils.substringBetween(config, "<device", ">");
            type = StringUtils.substringBetween(type, "type=\"", "\"");
            if (type==null) type = StringUtils.substringBetween(config, "<type>", "</type>");
            if (type!=null) {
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

            // E-Protokoll-WMF specific settings:
            if ("E-Protokoll-WMF".equalsIgnoreCase(drinkdispenser.getTerminalType().getName())) {
                String bcc = StringUtils.substringBetween(config, "<bcc>", "</bcc>");
                String withwaiter = StringUtils.substringBetween(config, "<withwaiter>", "</withwaiter>");
                String waiternumber = StringUtils.substringBetween(config, "<waiternumber>", "</waiternumber>");
                if (StringUtils.trimToNull(bcc)!=null) {
                    t.put("DD_BCC", bcc);
                }
                if (StringUtils.trimToNull(withwaiter)!=null) {
                    t.put("DD_WITHWAITER", withwaiter);
                }
                t.put("DD_WAITERNUMBER", StringUtils.trimToNull(waiternumber)==null ? "3" : waiternumber);
            }


            // Functional settings:
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_PRINT_DEBIT_SLIP.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name(), false);

            // Map for article names:
            try {
                int artMapId = Integer.valueOf((drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name())!=null) ? (drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name()).getValue()) : ("0"));
                PersistentMap artMap = PersistentMapManagerImpl.getInstance().getMap(appctx, artMapId);
                if (artMap!=null) {
                    String serializedMap = wrapPersistentMap(artMap);
                    t.put("articlemap", serializedMap);
                    t.put("articlemap.id", artMap.getId());
                }
            } catch (NumberFormatException exc) {
                exc.printStackTrace();
            }

            // Map for waiter names:
            try {
                int waiterMapId = Integer.valueOf((drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name())!=null) ? (drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name()).getValue()) : ("0"));
                PersistentMap waiterMap = PersistentMapManagerImpl.getInstance().getMap(appctx, waiterMapId);
                if (waiterMap!=null) {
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

    /** Serializing PersistentMap as a String */
    private String wrapPersistentMap(PersistentMap map) {
        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = map.get(key);
            if (value==null) value = "";
            else value = value.replace("\r", "").replace("\n", "\\n");
            sb.append(key + "=" + value + "\n");
        }
        return sb.toString();
    }

    /** Reading a serialized PersistentMap back to an actual PersistentMap */
    private void unwrapPersistentMap(String mapData, PersistentMap map) {
        if (StringUtils.trimToNull(mapData)!=null) {
            String[] lines = mapData.replace("\r", "").split("\n");
            for (String line : lines) {
                String key = StringUtils.substringBefore(line, "=");
                String value = StringUtils.substringAfter(line, "=").replace("\\n", "\n");
                map.put(key, value);
            }
        }
    }

    /** Utility method to transfer a parameter value from a DD terminal to the given map. */
    private void transferParameterFromDrinkDispenser(Terminal terminal, Map<String,Object> map, String key, boolean isBoolean) {
        if ((key!=null) && (terminal.getParameter(key)!=null)) {
            if (isBoolean) {
                map.put(key, ("Y".equalsIgnoreCase(terminal.getParameter(key).getValue())) ? ("Y") : ("N"));
            } else {
                map.put(key, terminal.getParameter(key).getValue());
            }
        }
    }

    /** Public method which lets the web-client read a monitor. */
    @Override
    public Map<String,Object> getMonitor(int nbr) {
        if (isLoggedIn()==false) return null;
        ApplicationContext appctx = getApplicationContext();

        Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
        Map<String,Object> t;
        if (terminal != null && terminal.getTerminalType().isMonitor()) {
            t = mapMonitor(appctx, terminal);
        } else {
            t = new HashMap<String,Object>();
        }

        closeApplicationContext(appctx);
        return t;
    }

    /** Public method which lets the web-client read all monitors */
    @Override
    public List<Map<String,Object>> getMonitors() {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();

        List<Map<String,Object>> ts = new ArrayList<Map<String,Object>>();
        Terminal[] terminals = (Terminal[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            if (terminal.getTerminalType().isMonitor()) {
                ts.add(mapMonitor(appctx, terminal));
            }
        }

        closeApplicationContext(appctx);
        Collections.sort(ts, new NameComparator());
        return ts;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String,Object>> getMonitors(String query) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();

        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId").setParameter("query", query).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();

        Terminal[] terminals = (Terminal[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            if (matches.contains(terminal.getId()) && terminal.getTerminalType().isMonitor()) {
                list.add(mapMonitor(appctx, terminal));
            }
        }

        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    /** Public method which checks if a given terminalnumber is unused, and else gives a free terminal-nbr back.
     * (A provided number of 0 always gives a free number back here!) */
    @Override
    public int isMonitorNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();

        // Duplicate number? Then we suggest a new number as well:
        Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
        if ((terminal!=null) || (number==0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
        }

        closeApplicationContext(appctx);
        return proposedNumber;
    }

    /** Public method which checks if a given name is unused or already belongs to the terminal with the given number. */
    @Override
    public boolean isMonitorNameAvailable(String name, int myNbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return ((terminal==null) || (terminal.getNumber()==myNbr));
    }

    /** Public method which prepares the data for a new monitor */
    @Override
    public Map<String,Object> makeNewMonitor() {
        Map<String,Object> response = new HashMap<String,Object>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    /** Public method which deletes an existing Terminal */
    @Override
    @SuppressWarnings("unchecked")
    public boolean deleteMonitor(int nbr) {
        // Because of sessions-references, deleting might not always work:
        ApplicationContext appctx = getApplicationContext();
        Terminal obj = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
        if (obj==null) {
            closeApplicationContext(appctx);
            return true;
        }


        // References from AmadeusSessions, also as alias:
        List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess "+
                " WHERE (sess.terminal_id = :terminalId OR (sess.terminalalias_id = :terminalId)) AND (sess.organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        if (matches.isEmpty()) {
            matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }

        if (matches.isEmpty()) {
            matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT id FROM Documents WHERE (monitor_master_id = :terminalId OR monitor_master_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }

        if (matches.isEmpty()) {
            matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }
        if (matches.isEmpty()) {
            matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }


        // Still referenced (sessions, aliases, documents, table data)? Then we won't delete it here...
        if (!matches.isEmpty()) {
            // Dependencies found!
            closeApplicationContext(appctx);
            return false;
        } else {
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        }

        closeApplicationContext(appctx);

        return true;
    }



    
    /**
     * Ta emot data från modalen och spara eller uppdaterar TerminalMonitor objektet.
     * 
     * @param terminal
     * @return Map
     */
    @Override
    public Map<String, Object> saveMonitor(Map<String, Object> terminal) {
        Map<String, Object> response = null;
        
        int oldnbr = (terminal.get("oldnbr") != null ? Integer.valueOf((String)terminal.get("oldnbr")) : -1);
        
        ApplicationContext appctx = getApplicationContext();
        
        Terminal obj;
        if (oldnbr == -1) {
            // New object
            obj = (Terminal)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
        } else {
            // Update
            obj = (Terminal)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
        }
        
        if (obj != null) {
            // Basic attributes
            int nbr;
            try {
                nbr = (Integer.valueOf((String)terminal.get("number")));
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
            
            // Terminal type
            Integer terminalType = 0;
            try {
                terminalType = (Integer.valueOf((String) terminal.get("terminaltype")));
            } catch (NumberFormatException e) {}
            TerminalType tt = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalType);
            obj.setTerminalType(tt);
            
            // ACF
            Integer acf = 0;
            try {
                acf = (Integer.valueOf((String) terminal.get("acf")));
            } catch (NumberFormatException e) {}
            AcfInstance a = (AcfInstance)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
            obj.setAcf(a);
            
            // Profile
            Integer profile = 0;
            try {
                profile = (Integer.valueOf((String) terminal.get("profile")));
            } catch (NumberFormatException e) {}
            OperationsProfile op = (OperationsProfile)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profile);
            obj.setProfile(op);
            
            // Terminal login mode
            TerminalLoginMode tlm = TerminalLoginMode.AUTO;
            try {
                tlm = TerminalLoginMode.valueOf((String) terminal.get("terminalloginmode"));
            } catch (IllegalArgumentException | NullPointerException e) {}
            obj.setTerminalLoginMode(tlm);
            
            // Waiter login mode
            WaiterLoginMode wlm = WaiterLoginMode.PIN;
            try {
                wlm = WaiterLoginMode.valueOf((String) terminal.get("waiterloginmode"));
            } catch (IllegalArgumentException | NullPointerException e) {}
            obj.setWaiterLoginMode(wlm);
            
            // Waiter
            Integer waiter = 0;
            try {
                waiter = Integer.valueOf((String) terminal.get("waiter"));
            } catch (NumberFormatException e) {}
            Waiter w = (Waiter)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiter);
            obj.setWaiter(w);
            
            // Alias
            Integer alias = 0;
            try {
                alias = (Integer.valueOf((String) terminal.get("alias")));
            } catch (NumberFormatException e) {}
            Terminal t = (Terminal)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, alias);
            obj.setAlias(t == null || t.getId() == 0 ? null : t);
            
            // Parent
            TerminalMonitoringMode mode = null;
            try {
                mode = TerminalMonitoringMode.valueOf((String) terminal.get("monitoring.mode"));
            } catch (Exception e) {}
            obj.setMonitoringMode(mode);
            Integer parent = 0;
            try {
                parent = Integer.valueOf((String) terminal.get("parent"));
            } catch (NumberFormatException e) {}
            t = (Terminal)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, parent);
            obj.setParent(t == null || t.getId() == 0 || mode != TerminalMonitoringMode.SLAVE ? null : t);
            
            // Connection information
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
            
            // Terminal parameters
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name());
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name());
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name());
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name());
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name());
            
            // Terminal PINs
            TerminalPin[] pins = obj.getPins();
            List<String> pintypes = new ArrayList<>();
            for (int i = 0 ; i < 16 ; i++) {
                String pintype = (String) terminal.get("pintype_" + i);
                String pin = (String) terminal.get("pin_" + i);
                if (pintype != null) {
                    if (pin != null && StringUtils.trimToNull(pin) != null) {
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
                    pintypes.add(pintype);
                }
            }
            
            // Save
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, obj);
            
            // Remove all pins that are not in the list of "pintypes"
            for (TerminalPin pin : pins) {
                if (!pintypes.contains(pin.getType())) {
                    appctx.
                            getPersistencySession().
                            createNativeQuery("DELETE FROM TerminalPins WHERE organization_id = :orgId AND terminal_id = :terminalId AND type = :type").
                            setParameter("orgId", appctx.getOrganizationId()).
                            setParameter("terminalId", obj.getId()).
                            setParameter("type", pin.getType()).
                            executeUpdate();
                }
            }
            
            // Map
            response = mapTerminal(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        }
        
        closeApplicationContext(appctx);
        
        return response;
    }
    
     
    /**
     * Mappar terminalen till en datastruktur
     * 
     * @param appctx
     * @param terminal
     * @return Map
     */
    private Map<String, Object> mapMonitor(ApplicationContext appctx, Terminal terminal) {
        Map<String, Object> t = new HashMap<>();
        if (terminal != null) {
            t.put("id", String.valueOf(terminal.getId()));
            t.put("number", String.valueOf(terminal.getNumber()));
            t.put("name", terminal.getName());
            t.put("description", terminal.getDescription());
            t.put("type", terminal.getTerminalType().getName());
            t.put("active", (terminal.isActive() ? "true" : "false"));
            t.put("tapstermode", (terminal.isTapsterModeActive() ? "true" : "false"));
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
            if (appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() + " AND parent_id = " + terminal.getId() + ";").size() > 0) {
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
            
            // Terminal waiter permissions
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), false);

            // Document settings
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name(), false);
            
            // Terminal equipment
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ORDERCARDREADER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BARCODESCANNER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BLUETOOTH.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_MSRREADER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ISOTRANSPONDER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_LEGICTRANSPONDER.name(), true);
                
            // Firmware
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_FIRMWARE.name(), false);
            
            // PINs
            List<String> pintypes = new ArrayList<>();
            for (TerminalPin pin : terminal.getPins()) {
                pintypes.add(pin.getType());
            }
            t.put("pintypes", pintypes);
        }
        
        return t;
    }
    
    /**
     * Ta emot ett värde att läsa från databasen.
     * 
     * @param nbr
     * @return Map
     */
    @Override
    public Map<String, Object> getAcf(int nbr) {
        Map<String, Object> map = null;
        
        if (!isLoggedIn()) {
            return null;
        }
        
        ApplicationContext appctx = getApplicationContext();
        
        AcfInstance acf = (AcfInstance)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
        map = mapAcfInstance(acf);
        
        getArticlesV2(null, null);
        closeApplicationContext(appctx);
        
        return map;
    }
    
    /**
     * Returnera en lista med alla ACFer.
     * 
     * @return ArrayList
     */
    @Override
    public List<Map<String, Object>> getAcfs() {
        if (!isLoggedIn()) {
            return null;
        }
        
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        AcfInstance[] acfs = (AcfInstance[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readAll(appctx, null);
        
        for (AcfInstance acf : acfs) {
            list.add(mapAcfInstance(acf));
        }
        
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        
        return list;
    }
    
    /**
     * Returnera en lista med alla ACFer som matchar en query
     * 
     * @param query
     * @return ArrayList
     */
    @Override
    public List<Map<String, Object>> getAcfs(String query) {
        if (!isLoggedIn()) {
            return null;
        }
        
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        List<Integer> matches = (List<Integer>)
            appctx.
                getPersistencySession().
                createNativeQuery("SELECT acfs.id FROM AcfInstances acfs WHERE (LOWER(acfs.name) LIKE LOWER(:query)) AND acfs.organization_id=:orgId").
                setParameter("query", query).
                setParameter("orgId", appctx.getOrganizationId()).
                list();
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
     * Mappar ACF till en datastruktr
     * 
     * @param acf
     * @return Map
     */
    private Map<String, Object> mapAcfInstance(AcfInstance acf) {
        Map<String, Object> map = new HashMap<>();
        
        if (acf != null) {
            map.put("number", String.valueOf(acf.getNumber()));
            map.put("name", acf.getName());
            map.put("active", (acf.isActive() ? "true" : "false"));
            map.put("description", acf.getDescription());
            if (acf.getImage() != null) {
                map.put("image", acf.getImage());
            }
            map.put("globalacf", mapGlobalAcf(acf.getGlobalAcf()));
        }
        
        return map;
    }
    
    /**
     * Map the global ACF to map
     * 
     * @param acf
     * @return Map
     */
    private Map<String, Object> mapGlobalAcf(GlobalAcf acf) {
        Map<String, Object> map = new HashMap<>();
        
        if (acf != null) {
            map.put("name", acf.getName());
            map.put("description", acf.getDescription());
            map.put("tan", acf.getTan());
            map.put("maxconn", acf.getMaxNbrOfConnections());
            map.put("isonline", (acf.getOnline() > 0 ? "true" : "false"));
            if (acf.getIpAddress() != null) {
                map.put("ipaddr", acf.getIpAddress());
            }
        }
        
        return map;
    }

    /**
     * Kolla ifall nuvarande nummer används.
     * 
     * @param number
     * @return int
     */
    @Override
    public int isAcfNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }
        
        int proposedNumber = number;
        
        ApplicationContext appctx = getApplicationContext();
        AcfInstance acf = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, number);
        if (acf != null || number == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).getNextAvailableNumber(appctx);
        }
        
        closeApplicationContext(appctx);
        
        return proposedNumber;
    }
    
    /**
     * Kollar ifall ett namn redan används.
     * 
     * @param name
     * @param myNbr
     * @return boolean
     */
    @Override
    public boolean isAcfNameAvailable(String name, int myNbr) {
        if (!isLoggedIn()) {
            return false;
        }
        
        ApplicationContext appctx = getApplicationContext();
        AcfInstance acf = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByName(appctx, name);
        
        closeApplicationContext(appctx);
        
        return acf == null || acf.getNumber() == myNbr;
    }
    
    /**
     * Make a new ACF
     * 
     * @return Map
     */
    @Override
    public Map<String, Object> makeNewAcf() {
        Map<String, Object> response = new HashMap<>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isAcfNumberAvailable(0)));
        response.put("active", "true");
        Map<String, Object> globalacf = new HashMap<>();
        globalacf.put("isonline", "false");
        response.put("globalacf", globalacf);
        
        return response;
    }
    
    /**
     * Save ACF
     * 
     * @param acf
     * @return Map
     */
    @Override
    public Map<String, Object> saveAcf(Map<String, Object> acf) {
        Map<String, Object> response = null;

        int oldnbr = (acf.get("oldnbr") != null ? Integer.valueOf((String)acf.get("oldnbr")) : -1);
        
        ApplicationContext appctx = getApplicationContext();
        
        AcfInstance obj;
        if (oldnbr == -1) {
            // New object
            obj = (AcfInstance)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).newInstance(appctx);
            GlobalAcf globalAcf = ((AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).insertAcf(appctx.getOrganization(), (String) acf.get("name"), 4);
            
            // Set the new GlobalACF
            ((AcfInstanceImpl) obj).setGlobalAcf(globalAcf);

            // Set offline, IP address to null and number of clients to 4
            globalAcf.setOnline(0);
            globalAcf.setIpAddress(null);
            ((GlobalAcfImpl) globalAcf).setMaxNbrOfConnections(4);
        } else {
            // Update
            obj = (AcfInstance)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, oldnbr);
        }
        
        if (obj != null) {
            // Basic attributes
            int nbr;
            try {
                nbr = (Integer.valueOf((String)acf.get("number")));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String) acf.get("name"));
            obj.setDescription((String) acf.get("description"));
            if (acf.get("image") != null) {
                if ("-1".equals(acf.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String) acf.get("image"));
                }
            }
            obj.setActive("true".equals(acf.get("active")));
            AmadeusEasyLogger.getInstance().info("ACF", "ACF " + obj.getName() + " (" + obj.getNumber() + ") save: active = " + (obj.isActive() ? "true" : "false"));
                        
            // Global ACF
            GlobalAcfImpl globalAcf = (GlobalAcfImpl)obj.getGlobalAcf();
            if (globalAcf != null) {
                globalAcf.setDescription((String) acf.get("acfdescription"));
                
                // Update global ACF
                ((AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).updateAcf(globalAcf);
            }
            
            // Save
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).save(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
            
            // Reset the TAN code if needed
            String tan = null;
            if ("true".equalsIgnoreCase((String) acf.get("acfreset"))) {
                // Reset the ACF
                tan = ((AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).resetAcf(appctx.getOrganization(), globalAcf.getName());
                
                // Update the global ACF with the new TAN code
                globalAcf.setTan(tan);
                AmadeusEasyLogger.getInstance().info("ACF", "ACF " + obj.getName() + " (" + obj.getNumber() + ") save: tan reset");
            }
            
            // Map
            response = mapAcfInstance(obj);
            response.put("newtan", (tan == null && oldnbr != -1 ? "false" : "true"));
        }
        
        closeApplicationContext(appctx);
        
        return response;
    }
 


    @Override
    public boolean deleteAcf(int nbr) {
        
        ApplicationContext appctx = getApplicationContext();
        try {
            AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
            if (acf == null) {
                return true;
            }
            @SuppressWarnings("unchecked")
            List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(acfinstances.id) FROM (Terminals terminals INNER JOIN AcfInstances acfinstances ON (terminals.acf_id = acfinstances.id) AND (terminals.organization_id = acfinstances.organization_id)) INNER JOIN PrinterDevices printerdevices ON (printerdevices.acf_id = acfinstances.id) AND (printerdevices.organization_id = acfinstances.organization_id) WHERE ((terminals.acf_id = :id) OR (printerdevices.acf_id = :id)) AND (acfinstances.organization_id = :orgId)")
                              .setParameter("id", acf.getId())
                              .setParameter("orgId", appctx.getOrganizationId())
                              .list();
            if (!matches.isEmpty()) {
                // ACF has connected devices
                return false;
            }
            String name = acf.getGlobalAcf().getName();
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).delete(appctx, acf);
            appctx.getPersistencySession().commitTransaction();
            ((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).removeAcf(appctx.getOrganization(), name);
        }
        finally {
            closeApplicationContext(appctx);
        }
        return true;
    }
    
    @Override
    public void stopAcf(int nbr) {
        
        ApplicationContext appctx = getApplicationContext();
        AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
        if ((acf == null) || (acf.getGlobalAcf() == null)) {
            closeApplicationContext(appctx);
            return;
        }
        ((GlobalAcfConnectionManager)ApplicationController.getInstance().getBusinessService(appctx, "GlobalAcfConnectionManager")).closeConnections(acf.getGlobalAcf());
        closeApplicationContext(appctx);
    }

    @Override
    public Map<String, Object> getPrinter(int nbr) {
        
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, nbr);
        PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, null);
        Map<String, Object> map = mapPrinter(printer, printerinfo);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getPrinters() {
        
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
        for (PrinterDevice printer : printers) {
            PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, null);
            list.add(mapPrinter(printer, printerinfo));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }
    
    @Override
	public Date getBusinessDate(){
            ApplicationContext appctx = getApplicationContext();
            Date d = appctx.getOrganization().getBusinessDate();
            closeApplicationContext(appctx);
            return d;
	}
    
    @Override
	public List<Map<String, Object>> getPrintersWithStati(String businessdate) {
    	
    	if (!isLoggedIn()) {
    		return null;
    	}
    	SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
    	ApplicationContext appctx = getApplicationContext();
    	try {
    		Date date = null;
    		if (StringUtils.trimToNull(businessdate)!=null){
    			try {
					date = uiformat.parse(businessdate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
    		}
    		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    		PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
    		for (PrinterDevice printer : printers) {
    			PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, date);
    			PrinterInfoStateObject[] pstati = PrinterRuntimeInfoImpl.getInstance().getPrinterInfo(appctx, printer, date);
    			SlipStateObject[] slipstate = SlipStateManagerImpl.getInstance().getAllSlipStatesFromDate(appctx, printer, date, 10);
    			list.add(mapPrinterwithInfo(printer, printerinfo, pstati, slipstate, date==null ? 
    					uiformat.format(appctx.getOrganization().getBusinessDate()) : businessdate));
    		}
    		Collections.sort(list, new NameComparator());
    		return list;
    	}
    	finally {
    		closeApplicationContext(appctx);
    	}
    }
    
    @Override
    public List<Map<String, Object>> getPrinters(String q) {
        
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        @SuppressWarnings("unchecked")
        List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT printers.id FROM PrinterDevices printers WHERE (LOWER(printers.name) LIKE LOWER(:query)) AND printers.organization_id=:orgId")
                                               .setParameter("query", q)
                                               .setParameter("orgId", appctx.getOrganizationId())
                                               .list();
        PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
        for (PrinterDevice printer : printers) {
        	if (matches.contains(printer.getId())) {
        		list.add(mapPrinter(printer, null));
        	}
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }
    
    @Override
    public int isPrinterNumberAvailable(int printerNumber) {
        
        if (!isLoggedIn()) {
            return 0;
        }
        int proposedNumber = printerNumber;
        ApplicationContext appctx = getApplicationContext();
        PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, printerNumber);
        if ((printer != null) || (printerNumber == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }
    
    @Override
    public boolean isPrinterNameAvailable(String printerName, int nbr) {
        
        if (!isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = getApplicationContext();
        PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByName(appctx, printerName);
        closeApplicationContext(appctx);
        return printer == null || printer.getNumber() == nbr;
    }

    private Map<String, Object> mapPrinterwithInfo(PrinterDevice printer, PrinterInfoStateObject pinfolast, PrinterInfoStateObject[] allstates, SlipStateObject[] slipstates, String date) {
    	Map<String, Object> map = new HashMap<String, Object>();
    	if (printer != null) {
    		map.put("number", String.valueOf(printer.getNumber()));
    		map.put("name", printer.getName());
    		map.put("active", printer.isActive()?"true":"false");
            map.put("description", printer.getDescription());
            boolean isonline = false;
            if (pinfolast!=null){
            	isonline = pinfolast.isOnline();
            }
            map.put("isonline", isonline?"true":"false" );
            if (printer.getImage() != null) {
                map.put("image", printer.getImage());
            }
            map.put("printertype.number", String.valueOf(printer.getPrinterType().getNumber()));
            map.put("printertype.name", printer.getPrinterType().getName());
            map.put("acf.number", String.valueOf(printer.getAcf().getNumber()));
            map.put("acf.name", printer.getAcf().getName());
            map.put("acf.isonline", (printer.getAcf().getGlobalAcf().isOnline() ? "true" : "false"));
            String config = printer.getInfrastructureConfig();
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
            String status = StringUtils.substringBetween(config, "<checkstatus>", "</checkstatus>"); 
            map.put("connection.checkstatus", (status == null) ? "false" : status);
            
            
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            List<Map<String, Object>> mapslipstati = new ArrayList<Map<String,Object>>();
            if(slipstates!= null && slipstates.length!=0){
            	map.put("hasslips", "true");
            }else{
            	map.put("hasslips", "false");
            }
            map.put("version", (printer.getDriverVersion() == null)?"veraltet":printer.getDriverVersion());
            for(SlipStateObject pslip:slipstates){
            	Map<String, Object> pmapslip = new HashMap<String, Object>();
            	pmapslip.put("slipid", pslip.getId());
            	pmapslip.put("zcount", pslip.getZcount());
            	pmapslip.put("status", pslip.getState());
            	pmapslip.put("systemnumber", pslip.getSytemnumber());
            	pmapslip.put("docnumber", pslip.getDocnumber());
            	pmapslip.put("isprinted", (pslip.getPrintDateTime()==null)?"false":"true");
            	pmapslip.put("sendtime", (pslip.getSendDateTime()==null)?"":sdf.format(pslip.getSendDateTime()));
            	pmapslip.put("printtime", (pslip.getPrintDateTime()==null)?"":sdf.format(pslip.getPrintDateTime()));
            	pmapslip.put("createtime", sdf.format(pslip.getCreatedatetime()));
            	pmapslip.put("lastchange", sdf.format(pslip.getLastChange()));
            	pmapslip.put("docname", pslip.getDocument().getName());
            	pmapslip.put("isarchive", (pslip.isFromActualZcount()==false)?"true":"false");
            	if (pslip.getTableHeader() == null) {
                      if (pslip.getTableHeaderArcive()==null){
                   	   pmapslip.put("table", "Bericht");
                      }else{
                   	   pmapslip.put("table", pslip.getTableHeaderArcive().getTableNumber());
                      }
            	} else {
            		pmapslip.put("table", pslip.getTableHeader().getTableNumber());
            	}
            	mapslipstati.add(pmapslip);
            }
            
            map.put("printer.slipstati", mapslipstati);
            
            List<Map<String, Object>> mapstati = new ArrayList<Map<String, Object>>();
            for (PrinterInfoStateObject pstat:allstates){
            	Map<String, Object> pstatus = new HashMap<String, Object>();
            	pstatus.put("status", (pstat.getState()==null)?"":pstat.getState().toString());
            	pstatus.put("isonline", pstat.isOnline()?"true":"false" );
            	pstatus.put("start", sdf.format(pstat.getStartDateTime()));
            	pstatus.put("end", (pstat.getEndDateTime()==null)?"":sdf.format(pstat.getEndDateTime()));
            	if(pstat.getEndDateTime()!=null){
            		long diff = pstat.getEndDateTime().getTime() - pstat.getStartDateTime().getTime();
            		long diffInDays = diff / 1000 / 86400;
            		long diffInHours = (diff / 1000 - diffInDays * 86400) / 3600;
            		long diffInMins = (diff / 1000 - diffInDays * 86400 - diffInHours * 3600) / 60;
            		long diffInSecs = diff / 1000 - diffInDays * 86400 - diffInHours * 3600 - diffInMins * 60;
            		String stimespan = String.format("%d d %02d:%02d:%02d", 
            				diffInDays>0?diffInDays:0,
            			    diffInHours>0?diffInHours:0,
            			    diffInMins>0?diffInMins:0,
            			    diffInSecs>0?diffInSecs:0
            			);
            		pstatus.put("timespan", stimespan);
            	} else {
            		pstatus.put("timespan", "");
            	}
            	mapstati.add(pstatus);
            }

            map.put("printer.stati", mapstati);
            
            map.put("datum", date); 
    	}
    	return map;
    	
    }

    
    private Map<String, Object> mapPrinter(PrinterDevice printer, PrinterInfoStateObject pinfolast) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (printer != null) {
            map.put("number", String.valueOf(printer.getNumber()));
            map.put("name", printer.getName());
            map.put("active", printer.isActive()?"true":"false");
            map.put("description", printer.getDescription());
            map.put("printergroup", printer.getPrintergroup());
            boolean isonline = false;
            if (pinfolast!=null){
            	isonline = pinfolast.isOnline();
            }
            map.put("isonline", isonline?"true":"false" );
            if (printer.getImage() != null) {
                map.put("image", printer.getImage());
            }
            map.put("printertype.number", String.valueOf(printer.getPrinterType().getNumber()));
            map.put("printertype.name", printer.getPrinterType().getName());
            map.put("acf.number", String.valueOf(printer.getAcf().getNumber()));
            map.put("acf.name", printer.getAcf().getName());
            map.put("acf.isonline", (printer.getAcf().getGlobalAcf().isOnline() ? "true" : "false"));
            String config = printer.getInfrastructureConfig();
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
            String status = StringUtils.substringBetween(config, "<checkstatus>", "</checkstatus>"); 
            map.put("connection.checkstatus", (status == null) ? "false" : status);
        }
        return map;
    }
    
    @Override
    public Map<String, Object> makeNewPrinter() {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isMecCodeNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }
    
    @Override
    public Map<String, Object> savePrinter(Map<String, Object> printer) {
        Map<String, Object> response = null;
        int oldnbr = (printer.get("oldnbr") != null) ? Integer.valueOf((String)printer.get("oldnbr")).intValue() : -1;
        ApplicationContext appctx = getApplicationContext();
        PrinterDevice prt = null;
        if (oldnbr == -1) {
            prt = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).newInstance(appctx);
        }
        else {
            prt = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, oldnbr);
        }
        if (prt != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String)printer.get("number")).intValue();
            }
            catch (NumberFormatException exc) {
                nbr = 0;
            }
            prt.setNumber(nbr);
            prt.setName((String)printer.get("name"));
            prt.setDescription((String)printer.get("description"));
            if (printer.get("image") != null) {
                if ("-1".equals(printer.get("image"))) {
                    prt.setImage(null);
                }
                else {
                    prt.setImage((String)printer.get("image"));
                }
            }
            boolean active = "true".equals(printer.get("active"));
            prt.setActive(active);
            if (!active) {
            	PrinterRuntimeInfoImpl.getInstance().setPrinterRuntimeInfoOnline(appctx, prt, false, PrinterState.INACTIVE);
            }
            int group;
            try {
                group = Integer.valueOf((String)printer.get("printergroup")).intValue();
            }
            catch (NumberFormatException exc) {
            	group = prt.getPrintergroup();
            }
            if (prt.getPrintergroup()!=group){
            	PrinterRuntimeInfoImpl.getInstance().changePrinterGroup(appctx, prt, group);
            }
            prt.setPrintergroup(group);
            Integer acf = 0;
			try {
				acf = Integer.valueOf((String)printer.get("acf"));
			} catch (NumberFormatException e){}
			AcfInstance a = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
			prt.setAcf(a);
            Integer printerType = 0;
			try {
				printerType = Integer.valueOf((String)printer.get("printertype"));
			}catch (NumberFormatException e){}
            PrinterType pt = ((PrinterTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "PrinterTypeManager")).readByNumber(appctx, printerType);
            prt.setPrinterType(pt);
            StringBuilder config = new StringBuilder();
            config.append("<config>");
            String status = (String)printer.get("connection.checkstatus");
            if (status == null) {
            	status = "false";
            } else if ("on".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status)) {
            	status = "true";
            }
            if ("IP".equalsIgnoreCase((String)printer.get("connection.type"))) {
            	config.append("<device type=\"IP\">");
            	config.append("<type>IP</type>");
            	config.append("<name>" + (String)printer.get("connection.ipaddr") + "</name>");
            	config.append("<port>" + (String)printer.get("connection.ipport") + "</port>");
            	config.append("<checkstatus>" + status + "</checkstatus>");
            	config.append("</device>");
            } else {
            	config.append("<device type=\"SERIAL\">");
            	config.append("<type>SERIAL</type>");
            	config.append("<name>" + (String)printer.get("connection.serialport") + "</name>");
            	config.append("<baud>" + (String)printer.get("connection.serialbaud") + "</baud>");
            	config.append("<dtr>" + (String)printer.get("connection.mode") + "</dtr>");
            	config.append("<checkstatus>" + status + "</checkstatus>");
            	config.append("</device>");
            }
            config.append("</config>");
            System.out.println("savePrinter " + prt.getName() + " " + status);
            prt.setInfrastructureConfig(config.toString());
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).save(appctx, prt);
            response = mapPrinter(prt, null);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }
    



	/* PRINTER */

	@Override
	public boolean deletePrinter(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, nbr);
			if (printer==null) return true;
			// if this printer has documents that point to it, it cannot be deleted
			List<Integer> matches = new ArrayList<Integer>();
			matches = appctx.getPersistencySession().createNativeQuery("SELECT documents.id FROM Documents documents WHERE (documents.printer_id = :prtId) AND (documents.organization_id = :orgId)").setParameter("prtId", printer.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (!matches.isEmpty()) return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).delete(appctx, printer);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	
	/* MECCODE */
	
	@Override
	public Map<String, Object> getMecCode(int nbr) {
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, nbr);
		// create responsemap
		Map<String, Object> map = mapMecCode(meccode);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String, Object>> getMecCodes(int parent){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		MecCode[] meccodes = (MecCode[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readAll(appctx,  null);
		for (MecCode meccode : meccodes) {
			if (parent==-1 || meccode.getGroup().getNumber()==parent) {
				list.add(mapMecCode(meccode));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public DomainObjectOverview getMecCodeOverview() {
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).getOverview(appctx);
		closeApplicationContext(appctx);
		return o;
	}
	
	@Override
	public DomainObjectOverview getMecCodeOverview(String query) {
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = new DomainObjectOverviewImpl();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT meccodes.id FROM MecCodes meccodes JOIN MecCodeGroups meccodegroups ON (meccodes.meccodegroup_id = meccodegroups.id) AND (meccodes.organization_id = meccodegroups.organization_id) WHERE meccodes.organization_id = :orgId AND (meccodes.name LIKE :query OR meccodegroups.name LIKE :query)").setParameter("query", query).setParameter("orgId", appctx.getOrganizationId()).list();
		MecCode[] meccodes = (MecCode[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readAll(appctx,  null);
		for (MecCode meccode : meccodes) {
			if (matches.contains(meccode.getId())) {
				o.add(new DomainObjectOverview.Entry(meccode.getId(),meccode.getNumber(),meccode.getName()));
			}
		}
		closeApplicationContext(appctx);
		return o;
	}
	
	@Override
	public List<Map<String, Object>> getMecCodes(String q,int parent){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT meccodes.id FROM MecCodes meccodes WHERE (LOWER(meccodes.name) LIKE LOWER(:query)) AND meccodes.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
		MecCode[] meccodes = (MecCode[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readAll(appctx,  null);
		for (MecCode meccode : meccodes) {
			if (matches.contains(meccode.getId()) && (parent==-1 || meccode.getGroup().getNumber()==parent) ) {
				list.add(mapMecCode(meccode));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isMecCodeNumberAvailable(int meccodeNumber) {
		if (!isLoggedIn()) { return 0; }
		int proposedNumber = meccodeNumber;
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, meccodeNumber);
		if (meccode!=null || meccodeNumber == 0) {
			proposedNumber =((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isMecCodeNameAvailable(String meccodeName,int nbr) {
		if (!isLoggedIn()) { return false; }
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByName(appctx, meccodeName);
		closeApplicationContext(appctx);
		return (meccode==null||meccode.getNumber()==nbr);
	}
	
	private Map<String, Object> mapMecCode(MecCode meccode) {
		Map<String, Object> map = new HashMap<> ();
		if (meccode!=null) {
			map.put("number", String.valueOf(meccode.getNumber()));
			map.put("name", meccode.getName());
			map.put("active", (meccode.isActive()) ? "true" : "false");
			map.put("description", meccode.getDescription());
			if (meccode.getImage()!=null) map.put("image", meccode.getImage());
			map.put("visible", (meccode.isVisible()) ? "true" : "false");
			if (meccode.getGroup()!=null) {
				map.put("meccodegroup.number", String.valueOf(meccode.getGroup().getNumber()));
				map.put("meccodegroup.name", meccode.getGroup().getName());
			}
			map.put("colour",meccode.getColour().toString());
		}
		return map;
	}
	
	@Override
	public Map<String, Object> makeNewMecCode() {
		Map<String, Object> response = new HashMap<> ();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isMecCodeNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveMecCode(Map<String, Object> sbCode) {
		Map<String, Object> response = null;
		int oldnbr = ((sbCode.get("oldnbr")!=null)?  Integer.valueOf((String)sbCode.get("oldnbr")) : -1);
		ApplicationContext appctx = getApplicationContext();
		try {
			MecCode mec;
			if (oldnbr==-1) {
				mec = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).newInstance(appctx);
			} else {
				mec = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, oldnbr);
			}
			if (mec!=null) {
				int nbr;
				try {
					nbr = Integer.valueOf((String)sbCode.get("number")).intValue();
				} catch (java.lang.NumberFormatException exc) {
					nbr = 0;
				}
				mec.setNumber(nbr);
				mec.setName((String)sbCode.get("name"));
				mec.setDescription((String)sbCode.get("description"));
				if (sbCode.get("image")!=null) {
					if ("-1".equals(sbCode.get("image"))) {
						mec.setImage(null);
					} else {
						mec.setImage((String)sbCode.get("image"));
					}
				}
				mec.setActive("true".equals(sbCode.get("active")));
				mec.setVisible("true".equals(sbCode.get("visible")));
				mec.setColour( sbCode.get("colour")==null? Colour.NOTSET : Colour.valueOf(""+sbCode.get("colour")));
				try {
					MecCodeGroup group = (MecCodeGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, Integer.valueOf((String)sbCode.get("meccodegroup")).intValue());
					mec.setGroup(group);
				} catch (java.lang.NumberFormatException exc) {
					// nothing to do
					return response;
				} catch (java.lang.NullPointerException exc) {
					// nothing to do
					return response;
				}
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).save(appctx, mec);
				response = mapMecCode(mec);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}
	
	@Override
	public boolean deleteMecCode(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			MecCode meccode = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, nbr);
			if (meccode==null) return true;
			// if this meccode has salearticles that point to it, it cannot be deleted
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT meccodes.id FROM SalesArticles salesarticles INNER JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id) WHERE (salesarticles.meccode_id = :mecId) AND (meccodes.organization_id = :orgId)").setParameter("mecId", meccode.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (matches.isEmpty()) matches = appctx.getPersistencySession().createNativeQuery("SELECT meccodes.id FROM MecCodes_SalesArticles meccodes_salesarticles INNER JOIN MecCodes meccodes ON (meccodes_salesarticles.organization1_id = meccodes.organization_id) AND (meccodes_salesarticles.meccodes_id = meccodes.id) WHERE (meccodes_salesarticles.meccodes_id = :mecId) AND (meccodes.organization_id = :orgId)").setParameter("mecId", meccode.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (!matches.isEmpty()) return false;
			if (meccode.getId()!=0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).delete(appctx, meccode);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/* GROSSCATEGORY */
	@Override
	public Map<String, Object> getGrossCategory(int nbr) {
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grossCategory = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, nbr);
		// create responsemap
		Map<String, Object> map = mapGrossCategory(grossCategory);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getGrossCategories(){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		GrossCategory[] grossCategories = (GrossCategory[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readAll(appctx,  null);
		for (GrossCategory grossCategory : grossCategories) {
			list.add(mapGrossCategory(grossCategory));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getGrossCategories(String q){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT grosscategories.id FROM GrossCategories grosscategories WHERE (LOWER(grosscategories.name) LIKE LOWER(:query)) AND grosscategories.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
		GrossCategory[] grosscategories = (GrossCategory[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readAll(appctx,  null);
		for (GrossCategory grosscategory : grosscategories) {
			if (matches.contains(grosscategory.getId())) list.add(mapGrossCategory(grosscategory));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isGrossCategoryNumberAvailable(int grosscategoryNumber) {
		if (!isLoggedIn()) { return 0; }
		int proposedNumber = grosscategoryNumber;
		ApplicationContext appctx = getApplicationContext();
		GrossCategory category = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, grosscategoryNumber);
		if (category!=null) {
			proposedNumber =((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isGrossCategoryNameAvailable(String grosscategoryName,int nbr) {
		if (!isLoggedIn()) { return false; }
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grosscategory = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByName(appctx, grosscategoryName);
		closeApplicationContext(appctx);
		return (grosscategory==null||grosscategory.getNumber()==nbr);
	}
	
	private Map<String, Object> mapGrossCategory(GrossCategory grossCategory) {
		Map<String, Object> map = new HashMap<> ();
		if (grossCategory!=null) {
			map.put("number", String.valueOf(grossCategory.getNumber()));
			map.put("name", grossCategory.getName());
			map.put("description", grossCategory.getDescription());
			map.put("active", (grossCategory.isActive()) ? "true" : "false");
			if (grossCategory.getImage()!=null) map.put("image", grossCategory.getImage());
		}
		return map;
	}
	
	@Override
	public Map<String, Object> makeNewGrossCategory() {
		Map<String, Object> response = new HashMap<> ();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isGrossCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}
		
	@Override
	public Map<String, Object> saveGrossCategory(Map<String, Object> grosscat) {
		Map<String, Object> response = null;
		int oldnbr = ((grosscat.get("oldnbr")!=null)?  Integer.valueOf((String)grosscat.get("oldnbr")).intValue() : -1);
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grosscat2;
		if (oldnbr==-1) {
			grosscat2 = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).newInstance(appctx);
		} else {
			grosscat2 = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, oldnbr);
		}
		if (grosscat2!=null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)grosscat.get("number")).intValue();
			} catch (java.lang.NumberFormatException exc) {
				nbr = 0;
			}
			grosscat2.setNumber(nbr);
			grosscat2.setName((String)grosscat.get("name"));
			grosscat2.setDescription((String)grosscat.get("description"));
			if (grosscat.get("image")!=null) {
				if ("-1".equals(grosscat.get("image"))) {
					grosscat2.setImage(null);
				} else {
					grosscat2.setImage((String)grosscat.get("image"));
				}
			}
			grosscat2.setActive("true".equals(grosscat.get("active")));
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).save(appctx, grosscat2);
			response = mapGrossCategory(grosscat2);
			appctx.getPersistencySession().commitTransaction();
		} 
		closeApplicationContext(appctx);
		return response;
	}
	
	@Override
	public boolean deleteGrossCategory(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			GrossCategory grosscat = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, nbr);
			if (grosscat==null) return true;
			// if this Gross Category has Categories that point to it, it cannot be deleted
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM Categories categories WHERE (categories.grosscategory_id = :gcatId) AND (categories.organization_id = :orgId)").setParameter("gcatId", grosscat.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (!matches.isEmpty()) return false;
			if (grosscat.getId()!=0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).delete(appctx, grosscat);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/* CATEGORY */
	
	@Override
	public Map<String, Object> getCategory(int nbr) {
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		Category category = (Category)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, nbr);
		// create responsemap
		Map<String, Object> map = mapCategory(category);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String, Object>> getCategories(int parent){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		Category[] categories = (Category[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readAll(appctx,  null);
		for (Category category : categories) {
			if (parent==0 || category.getGrossCategory().getNumber()==parent) {
				list.add(mapCategory(category));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getCategories(String q,int parent){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		List<Integer> matches;
		if (parent==0) {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM Categories categories INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) AND categories.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
		} else {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM Categories categories INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) AND categories.organization_id=:orgId AND grosscategories.number=:parent").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).setParameter("parent", parent).list();
		}
		Category[] categories = (Category[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readAll(appctx,  null);
		for (Category category : categories) {
			if (matches.contains(category.getId())) list.add(mapCategory(category));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	


  /**
 * WebSession for interaction with web components
 */


	@Override
	public int isCategoryNumberAvailable(int categoryNumber) {
		if (!isLoggedIn())
			return 0;

		int proposedNumber = categoryNumber;

		ApplicationContext appctx = getApplicationContext();

		Category category = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, categoryNumber);

		if (category != null) {
			// Number is used, return new next available number
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).getNextAvailableNumber(appctx);
		}

		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isCategoryNameAvailable(String categoryName, int nbr) {
		if (!isLoggedIn())
			return false;

		ApplicationContext appctx = getApplicationContext();
		List<Category> objects = new ArrayList<Category>();

		Category category = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByName(appctx, categoryName);

		closeApplicationContext(appctx);
		return (category == null || category.getNumber() == nbr);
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
			map.put("active", category.isActive() ? "true" : "false");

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
		response.put("proposedNumber", String.valueOf(isCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveCategory(Map<String, Object> category) {
		Map<String, Object> response = null;

		int oldnbr = (category.get("oldnbr") != null ? Integer.valueOf((String) category.get("oldnbr")) : -1);

		ApplicationContext appctx = getApplicationContext();

		try {

			Category cat;
			if (oldnbr == -1)
				cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).newInstance(appctx);
			else
				cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, oldnbr);

			if (cat != null) {
				int nbr = 0;
				try {
					nbr = Integer.valueOf((String) category.get("number"));
				} catch (NumberFormatException exc) {
				}
				;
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

				if ((category.get("bon1.number") != null) && (((String) category.get("bon1.number")).startsWith("v_"))) {
					VirtualDocument bon1 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon1.number")).substring(2)));
					cat.setVBon1(bon1);
				} else {
					Document bon1 = (category.get("bon1.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon1.number"))) : null);
					cat.setBon1(bon1);
				}
				if ((category.get("bon2.number") != null) && (((String) category.get("bon2.number")).startsWith("v_"))) {
					VirtualDocument bon2 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon2.number")).substring(2)));
					cat.setVBon2(bon2);
				} else {
					Document bon2 = (category.get("bon2.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon2.number"))) : null);
					cat.setBon2(bon2);
				}
				if ((category.get("bon3.number") != null) && (((String) category.get("bon3.number")).startsWith("v_"))) {
					VirtualDocument bon3 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon3.number")).substring(2)));
					cat.setVBon3(bon3);
				} else {
					Document bon3 = (category.get("bon3.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon3.number"))) : null);
					cat.setBon3(bon3);
				}
				if ((category.get("bon4.number") != null) && (((String) category.get("bon4.number")).startsWith("v_"))) {
					VirtualDocument bon4 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon4.number")).substring(2)));
					cat.setVBon4(bon4);
				} else {
					Document bon4 = (category.get("bon4.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon4.number"))) : null);
					cat.setBon4(bon4);
				}
				if ((category.get("bon5.number") != null) && (((String) category.get("bon5.number")).startsWith("v_"))) {
					VirtualDocument bon5 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon5.number")).substring(2)));
					cat.setVBon5(bon5);
				} else {
					Document bon5 = (category.get("bon5.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon5.number"))) : null);
					cat.setBon5(bon5);
				}

				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).save(appctx, cat);

				response = mapCategory(cat);

				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}

		return response;
	}

	@Override
	public boolean deleteCategory(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			Category cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, nbr);
			if (cat == null) {
				return true;
			}

			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT detailcategories.id FROM DetailCategories detailcategories WHERE (detailcategories.category_id = :catId) AND (detailcategories.organization_id = :orgId)").setParameter("catId", cat.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (!matches.isEmpty()) {
				return false;
			}

			if (cat.getId() != 0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).delete(appctx, cat);

				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getDetailCategory(int nbr) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		DetailCategory detailCategory = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, nbr);

		Map<String, Object> map = mapDetailCategory(detailCategory);

		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getDetailCategories(int nbr) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		DetailCategory[] detailCategories = (DetailCategory[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readAll(appctx, null);

		for (DetailCategory detailCategory : detailCategories) {
			if (nbr == 0) {
				list.add(mapDetailCategory(detailCategory));
			} else {
				if (detailCategory.getCategory().getNumber() == nbr)
					list.add(mapDetailCategory(detailCategory));
			}

		}

		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getDetailCategories(String q, int parent) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		List<Integer> matches;
		if (parent == 0) {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT detailcategories.id FROM (Categories categories INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) INNER JOIN DetailCategories detailcategories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id) WHERE ((detailcategories.name LIKE :query) OR (categories.name LIKE :query) OR (grosscategories.name LIKE :query)) AND (detailcategories.organization_id = :orgId)").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
		} else {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT detailcategories.id FROM (Categories categories INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) INNER JOIN DetailCategories detailcategories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id) WHERE ((detailcategories.name LIKE :query) OR (categories.name LIKE :query) OR (grosscategories.name LIKE :query)) AND (detailcategories.organization_id = :orgId) AND (categories.number = :parent)").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).setParameter("parent", parent).list();
		}

		DetailCategory[] detailcategories = (DetailCategory[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readAll(appctx, null);

		for (DetailCategory detailcategory : detailcategories) {
			if (matches.contains(detailcategory.getId()))
				list.add(mapDetailCategory(detailcategory));
		}

		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isDetailCategoryNumberAvailable(int detailcategoryNumber) {
		if (!isLoggedIn())
			return 0;

		int proposedNumber = detailcategoryNumber;

		ApplicationContext appctx = getApplicationContext();

		DetailCategory detailcategory = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, detailcategoryNumber);

		if (detailcategory != null) {
			// Number is used, return new next available number
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).getNextAvailableNumber(appctx);
		}

		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isDetailCategoryNameAvailable(String detailcategoryName, int nbr) {
		if (!isLoggedIn())
			return false;

		ApplicationContext appctx = getApplicationContext();
		List<DetailCategory> objects = new ArrayList<DetailCategory>();

		DetailCategory detailcategory = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByName(appctx, detailcategoryName);

		closeApplicationContext(appctx);
		return (detailcategory == null || detailcategory.getNumber() == nbr);
	}

	private Map<String, Object> mapDetailCategory(DetailCategory detailCategory) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (detailCategory != null) {
			map.put("number", String.valueOf(detailCategory.getNumber()));
			map.put("name", detailCategory.getName());
			map.put("description", detailCategory.getDescription());
			map.put("category.number", String.valueOf(detailCategory.getCategory().getNumber()));
			map.put("category.name", detailCategory.getCategory().getName());
			map.put("active", detailCategory.isActive() ? "true" : "false");
			if (detailCategory.getImage() != null) {
				map.put("image", detailCategory.getImage());
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewDetailCategory() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isDetailCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveDetailCategory(Map<String, Object> detailcategory) {
		Map<String, Object> response = null;

		int oldnbr = (detailcategory.get("oldnbr") != null ? Integer.valueOf((String) detailcategory.get("oldnbr")) : -1);

		ApplicationContext appctx = getApplicationContext();

		DetailCategory dcat;

		if (oldnbr == -1)
			dcat = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).newInstance(appctx);
		else
			dcat = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, oldnbr);

		if (dcat != null) {
			int nbr = 0;
			try {
				nbr = Integer.valueOf((String) detailcategory.get("number"));
			} catch (NumberFormatException exc) {
			}
			;
			dcat.setNumber(nbr);
			dcat.setName((String) detailcategory.get("name"));
			try {
				Category cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, Integer.valueOf((String) detailcategory.get("category")));
				((DetailCategoryImpl) dcat).setCategory(cat);
			} catch (NumberFormatException exc) {
				closeApplicationContext(appctx);
				return response;
			} catch (NullPointerException exc) {
				closeApplicationContext(appctx);
				return response;
			}
			if (detailcategory.get("image") != null) {
				dcat.setImage((String) detailcategory.get("image"));
			}
			dcat.setActive("true".equals(detailcategory.get("active")));

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).save(appctx, dcat);
			response = mapDetailCategory(dcat);
			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteDetailCategory(int nbr) {
		ApplicationContext appctx = getApplicationContext();

		try {
			DetailCategory dcat = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, nbr);
			if (dcat == null) {
				return true;
			}

			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT articles.id FROM SalesArticles articles WHERE (articles.detailcategory_id = :dcatId) AND (articles.organization_id = :orgId)").setParameter("dcatId", dcat.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (!matches.isEmpty()) {
				return false;
			}

			if (dcat.getId() != 0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).delete(appctx, dcat);

				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getMenuCard(int nbr) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, nbr);

		Map<String, Object> map = mapMenuCard(menucard);

		closeApplicationContext(appctx);
		return map;
	}




  @Override
  public List<Map<String, Object>> getMenuCards() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    // the menucard with id 0 comes first
    list.add(mapMenuCard((MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).read(appctx, 0)));

    MenuCard[] menucards = (MenuCard[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
    for (MenuCard menucard : menucards) {
      list.add(mapMenuCard(menucard));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getMenuCards(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
        "SELECT menucards.id FROM MenuCards menucards " +
            "WHERE (LOWER(menucards.name) LIKE LOWER(:query)) AND menucards.organization_id=:orgId"
        ).setParameter("query", q)
        .setParameter("orgId", appctx.getOrganizationId())
        .list();
    MenuCard[] menucards = (MenuCard[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
    for (MenuCard menucard : menucards) {
      if (matches.contains(menucard.getId())) {
        list.add(mapMenuCard(menucard));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isMenuCardNumberAvailable(int menucardNumber) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = menucardNumber;
    ApplicationContext appctx = getApplicationContext();
    MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menucardNumber);
    if ((menucard != null) || (menucardNumber == 0)) {
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isMenuCardNameAvailable(String menucardName, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByName(appctx, menucardName);
    closeApplicationContext(appctx);
    return ((menucard == null) || (menucard.getNumber() == nbr));
  }

  private Map<String, Object> mapMenuCard(MenuCard menucard) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (menucard != null) {
      map.put("number", String.valueOf(menucard.getNumber()));
      map.put("name", menucard.getName());
      map.put("description", menucard.getDescription());
      map.put("active", menucard.isActive() ? "true" : "false");
      if (menucard.getImage() != null) {
        map.put("image", menucard.getImage());
      }
      List<Map<String, Object>> sites = new ArrayList<Map<String, Object>>();
      for (Site s : menucard.getAssignedSites()) {
        sites.add(mapSite(s));
      }
      map.put("sites", sites);
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewMenuCard() {
    Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isMenuCardNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @Override
  public Map<String, Object> saveMenuCard(Map<String, Object> menucard) {
    Map<String, Object> response = null;
    int oldnbr = menucard.get("oldnbr") != null ? Integer.valueOf((String) menucard.get("oldnbr")) : -1;

    ApplicationContext appctx = getApplicationContext();
    MenuCard mc;
    if (oldnbr == -1) {
      mc = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).newInstance(appctx);
    } else {
      mc = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, oldnbr);
    }
    if (mc != null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String) menucard.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      mc.setNumber(nbr);
      mc.setName((String) menucard.get("name"));
      mc.setDescription((String) menucard.get("description"));
      if (menucard.get("image") != null) {
        if ("-1".equals(menucard.get("image"))) {
          mc.setImage(null);
        } else {
          mc.setImage((String) menucard.get("image"));
        }
      }
      mc.setActive("true".equals(menucard.get("active")));

      mc.getAssignedSites().clear();
      if (menucard.get("sitelist") != null && !((String) menucard.get("sitelist")).isEmpty()) {
        String sitelist[] = ((String) menucard.get("sitelist")).split(",");
        for (String m : sitelist) {
          try {
            int mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
            Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, mnr);
            if (site != null) {
              mc.getAssignedSites().add(site);
            }
          } catch (NumberFormatException exc) {
          }
        }
      }

      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).save(appctx, mc);
      response = mapMenuCard(mc);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @Override
  public boolean deleteMenuCard(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, nbr);
      if (menucard == null) {
        return true;
      }
      // SalesArticles that have prices assigned to this menucard
      List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM SalesArticlePrices sap WHERE (sap.menucard_id = :mcId) AND (sap.organization_id = :orgId)").setParameter("mcId", menucard.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty()) {
        // current TableData that use this menucard
        matches = appctx.getPersistencySession().createNativeQuery("SELECT t.menucard_id FROM TableData t WHERE (t.menucard_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", menucard.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
        if (matches.isEmpty()) {
          // archives of closed tables that used this menucard
          matches = appctx.getPersistencySession().createNativeQuery("SELECT t.menucard_id FROM TableDataArchive t WHERE (t.menucard_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", menucard.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
        }
      }
      // the menucard is still in use
      if (!matches.isEmpty()) {
        return false;
      }
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).delete(appctx, menucard);
      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }

  @Override
  public Map<String, Object> getSite(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, nbr);
    Map<String, Object> map = mapSite(site);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getSites() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    // the site with number 0 comes first
    list.add(mapSite((Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, 0)));

    Site[] sites = (Site[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readAll(appctx, null);
    for (Site site : sites) {
      list.add(mapSite(site));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getSites(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
        "SELECT Sites.id FROM Sites Sites " +
            "WHERE (LOWER(Sites.name) LIKE LOWER(:query)) AND Sites.organization_id=:orgId"
        ).setParameter("query", q)
        .setParameter("orgId", appctx.getOrganizationId())
        .list();
    Site[] sites = (Site[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readAll(appctx, null);
    for (Site site : sites) {
      if (matches.contains(site.getId())) {
        list.add(mapSite(site));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isSiteNumberAvailable(int siteNumber) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = siteNumber;
    ApplicationContext appctx = getApplicationContext();
    Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, siteNumber);
    if ((site != null) || (siteNumber == 0)) {
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isSiteNameAvailable(String siteName, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByName(appctx, siteName);
    closeApplicationContext(appctx);
    return ((site == null) || (site.getNumber() == nbr));
  }

  private Map<String, Object> mapSite(Site site) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (site != null) {
      map.put("number", String.valueOf(site.getNumber()));
      map.put("name", site.getName());
      map.put("description", site.getDescription());
      map.put("active", site.isActive() ? "true" : "false");
      if (site.getImage() != null) {
        map.put("image", site.getImage());
      }
      map.put("vatlevel", String.valueOf(site.getVatLevel()));
      if (site.getPriceLevel() != null) {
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
  public Map<String, Object> makeNewSite() {
    Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isSiteNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @Override
  public Map<String, Object> saveSite(Map<String, Object> site) {
    Map<String, Object> response = null;
    int oldnbr = site.get("oldnbr") != null ? Integer.valueOf((String) site.get("oldnbr")) : -1;

    ApplicationContext appctx = getApplicationContext();
    Site s;
    if (oldnbr == -1) {
      s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).newInstance(appctx);
    } else {
      s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, oldnbr);
    }
    if (s != null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String) site.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      s.setNumber(nbr);
      s.setName((String) site.get("name"));
      s.setDescription((String) site.get("description"));
      if (site.get("image") != null) {
        if ("-1".equals(site.get("image"))) {
          s.setImage(null);
        } else {
          s.setImage((String) site.get("image"));
        }
      }
      s.setActive("true".equals(site.get("active")));
      int vatLevel;
      try {
        vatLevel = Integer.valueOf((String) site.get("vatlevel"));
      } catch (NumberFormatException exc) {
        vatLevel = 0;
      }
      s.setVatLevel(vatLevel);
      int priceLevel;
      try {
        priceLevel = Integer.valueOf((String) site.get("pricelevel"));
      } catch (NumberFormatException exc) {
        priceLevel = -1;
      }
      PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, priceLevel);
      if (priceLevel == -1 || pl == null) {
        // fall back to price level 0
        PriceLevelObject defaultPriceLevel = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, 0);
        s.setPriceLevel(defaultPriceLevel);
      } else {
        s.setPriceLevel(pl);
      }
      s.setManualPrinting("true".equals(site.get("printonhold")));
      s.setPrintSlips("true".equals(site.get("printslips")));
      s.setCode(StringUtils.trimToNull((String) site.get("code")));

      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).save(appctx, s);
      response = mapSite(s);
      if (oldnbr == -1) {
        // a new site gets an operations profile of the same name
        OperationsProfile op = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByName(appctx, s.getName());
        if (op == null) {
          op = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).newInstance(appctx);
          op.setName(s.getName());
          Parameter p = new ParameterImpl();
          p.setName(ParameterDefinition.CommonStuff.SITE.name());
          p.setValue(String.valueOf(s.getNumber()));
          op.addParameter(p);
          ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).save(appctx, op);
        }
      }
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @Override
  public boolean deleteSite(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, nbr);
      if (site == null) {
        return true;
      }
      // SalesArticles that have prices assigned to this site
      List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT t.site_id FROM SalesArticlePrices t WHERE (t.site_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", site.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty()) {
        // current TableData that use this site
        matches = appctx.getPersistencySession().createNativeQuery("SELECT t.site_id FROM TableData t WHERE (t.site_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", site.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
        if (matches.isEmpty()) {
          // archives of closed tables that used this site
          matches = appctx.getPersistencySession().createNativeQuery("SELECT t.site_id FROM TableDataArchive t WHERE (t.site_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", site.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
        }
      }
      // we can't delete the site if this condition is true
      if (!matches.isEmpty()) {
        // return the 'in use' state
        return false;
      }

      // start the deletion transaction
      appctx.getPersistencySession().beginTransaction();

      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).delete(appctx, site);

      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }

  @Override
  public Map<String, Object> getVat(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    Vat vat = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, nbr);
    Map<String, Object> map = mapVat(appctx, vat);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getVats() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    Vat[] vats = (Vat[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readAll(appctx, null);
    for (Vat vat : vats) {
      list.add(mapVat(appctx, vat));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getVats(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
        "SELECT Vats.id FROM Vats Vats " +
            "WHERE (LOWER(Vats.name) LIKE LOWER(:query)) AND Vats.organization_id=:orgId"
        ).setParameter("query", q)
        .setParameter("orgId", appctx.getOrganizationId())
        .list();
    Vat[] vats = (Vat[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readAll(appctx, null);
    for (Vat vat : vats) {
      if (matches.contains(vat.getId())) {
        list.add(mapVat(appctx, vat));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isVatNumberAvailable(int vatNumber) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = vatNumber;
    ApplicationContext appctx = getApplicationContext();
    Vat vat = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, vatNumber);
    if ((vat != null) || (vatNumber == 0)) {
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isVatNameAvailable(String vatName, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    Vat vat = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByName(appctx, vatName);
    closeApplicationContext(appctx);
    return ((vat == null) || (vat.getNumber() == nbr));
  }

  @Override
  public boolean isVatLabelAvailable(String vatLabel, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Integer> result = appctx.getPersistencySession().createNativeQuery(
        "SELECT id FROM Vats WHERE organization_id = :orgId AND label = :label AND number <> :nbr"
        ).setParameter("orgId", appctx.getOrganizationId())
        .setParameter("label", String.valueOf(vatLabel))
        .setParameter("nbr", nbr)
        .list();
    closeApplicationContext(appctx);
    return result.isEmpty();
  }



  private Map<String, Object> mapVat(ApplicationContext appctx, Vat vat)
  {
    Map<String, Object> map = new HashMap<>();
    if (vat != null)
    {
      map.put("number", String.valueOf(vat.getNumber()));
      map.put("name", vat.getName());
      map.put("description", vat.getDescription());
      map.put("active", vat.isActive() ? "true" : "false");
      if (vat.getImage() != null)
        map.put("image", vat.getImage());
      map.put("factor", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(vat.getFactor()))));

      map.put("label", vat.getLabel());
      map.put("description1", vat.getDescription1());
      map.put("description2", vat.getDescription2());
      map.put("description3", vat.getDescription3());
      map.put("description4", vat.getDescription4());
      map.put("description5", vat.getDescription5());

      // a VAT that is referenced by table data is read-only
      List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray(
          "SELECT COUNT(id) FROM TableData WHERE vat_id = " + vat.getId()+ " AND organization_id = " + appctx.getOrganizationId()+";");
      if (matches.isEmpty() || (Long) matches.get(0).get(0) == 0)
      {
        // read from archive
        matches = appctx.getPersistencySession().executeJdbcQueryArray(
          "SELECT COUNT(id) FROM TableDataArchive WHERE vat_id = " + vat.getId()+ " AND organization_id = " + appctx.getOrganizationId()+";");
      }
      if (!matches.isEmpty())
      {
        if ((Long) matches.get(0).get(0) > 0)
          map.put("readonly", "Y");
      }
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewVat()
  {
    Map<String, Object> response = new HashMap<>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isVatNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @Override
  public Map<String, Object> saveVat(Map<String, Object> vat)
  {
    Map<String, Object> response = null;
    int oldnbr = vat.get("oldnbr") != null ? Integer.valueOf((String) vat.get("oldnbr"))
        : -1;
    ApplicationContext appctx = getApplicationContext();
    Vat obj;
    if (oldnbr == -1)
    {
      obj = (Vat) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).newInstance(appctx);
    }
    else
    {
      obj = (Vat) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).readByNumber(appctx, oldnbr);
    }
    if (obj != null)
    {
      int nbr;
      try
      {
        nbr = Integer.valueOf((String) vat.get("number"));
      }
      catch (NumberFormatException exc)
      {
        nbr = 0;
      }
      obj.setNumber(nbr);
      obj.setName((String) vat.get("name"));
      obj.setDescription((String) vat.get("description"));
      if (vat.get("image") != null)
      {
        if ("-1".equals(vat.get("image")))
          obj.setImage(null);
        else
          obj.setImage((String) vat.get("image"));
      }
      obj.setActive("true".equals(vat.get("active")));

      obj.setLabel((String) vat.get("label"));
      obj.setDescription1((String) vat.get("description1"));
      obj.setDescription2((String) vat.get("description2"));
      obj.setDescription3((String) vat.get("description3"));
      obj.setDescription4((String) vat.get("description4"));
      obj.setDescription5((String) vat.get("description5"));

      double factor = 0.0d;
      try
      {
        factor = parseDouble((String) vat.get("factor"));
      }
      catch (NullPointerException | NumberFormatException e)
      {
        // missing or invalid factor falls back to 0
      }
      ((VatImpl) obj).setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(factor)));
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).save(appctx, obj);
      response = mapVat(appctx, obj);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @Override
  public boolean deleteVat(int nbr)
  {
    ApplicationContext appctx = getApplicationContext();
    try
    {
      Vat vat = (Vat) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).readByNumber(appctx, nbr);
      if (vat == null)
        return true;
      List<Integer> matches = appctx
          .getPersistencySession()
          .createNativeQuery(
              "SELECT salesarticles.id " //
                  + "FROM SalesArticlePrices salesarticles " //
                  + "WHERE " //
                  + "((salesarticles.vat1_id = :mcId) " //
                  + "OR (salesarticles.vat2_id = :mcId) " //
                  + "OR (salesarticles.vat3_id = :mcId)) " //
                  + "AND (salesarticles.organization_id = :orgId)")
          .setParameter("mcId", vat.getId())
          .setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty())
      {
        matches = appctx
            .getPersistencySession()
            .createNativeQuery(
                "SELECT tabledata.id " //
                    + "FROM TableData tabledata " //
                    + "WHERE (tabledata.vat_id = :mcId) " //
                    + "AND (tabledata.organization_id " + "= :orgId)")
            .setParameter("mcId", vat.getId())
            .setParameter("orgId", appctx.getOrganizationId()).list();
        if (matches.isEmpty())
        {
          matches = appctx
              .getPersistencySession()
              .createNativeQuery(
                    "SELECT tabledata.id " //
                  + "FROM TableDataArchive tabledata " //
                  + "WHERE (tabledata.vat_id = :mcId) " //
                  + "AND (tabledata.organization_id " + "= :orgId)")
              .setParameter("mcId", vat.getId())
              .setParameter("orgId", appctx.getOrganizationId()).list();
        }
      }
      if (!matches.isEmpty())
      {
        return false;
      }
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).delete(appctx, vat);
      appctx.getPersistencySession().commitTransaction();
    }
    finally
    {
      closeApplicationContext(appctx);
    }
    return true;
  }

  @Override
  public Map<String, Object> getFiscalClass(int nbr)
  {
    if (!isLoggedIn())
      return null;
    ApplicationContext appctx = getApplicationContext();
    FiscalClass vat = (FiscalClass) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(
        appctx, nbr);
    Map<String, Object> map = mapFiscalClass(vat);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getFiscalClasses()
  {
    if (!isLoggedIn())
      return null;
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<>();
    for (FiscalClass vat : (FiscalClass[]) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readAll(appctx,
        null))
      list.add(mapFiscalClass(vat));
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getFiscalClasses(String q)
  {
    if (!isLoggedIn())
      return null;

    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<>();

    List<Integer> matches = appctx
        .getPersistencySession()
        .createNativeQuery(
            "SELECT FiscalClasses.id " //
                + "FROM FiscalClasses FiscalClasses " //
                + "WHERE (LOWER(FiscalClasses.name) LIKE LOWER(:query)) " //
                + "AND FiscalClasses.organization_id=:orgId")
        .setParameter("query", q).setParameter("orgId", appctx.getOrganizationId())
        .list();

    for (FiscalClass vat : (FiscalClass[]) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readAll(appctx,
        null))
    {
      if (matches.contains(vat.getId()))
        list.add(mapFiscalClass(vat));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isFiscalClassNumberAvailable(int fiscalclassNumber)
  {
    if (!isLoggedIn())
      return 0;
    int proposedNumber = fiscalclassNumber;
    ApplicationContext appctx = getApplicationContext();
    FiscalClass fiscalclass = (FiscalClass) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(
        appctx, fiscalclassNumber);
    if ((fiscalclass != null) || (fiscalclassNumber == 0))
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FiscalClassDao")).getNextAvailableNumber(appctx);
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isFiscalClassNameAvailable(String fiscalclassName, int nbr)
  {
    if (!isLoggedIn())
      return false;
    ApplicationContext appctx = getApplicationContext();
    FiscalClass fiscalclass = (FiscalClass) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readByName(appctx,
        fiscalclassName);
    closeApplicationContext(appctx);
    return ((fiscalclass == null) || (fiscalclass.getNumber() == nbr));
  }

  private Map<String, Object> mapFiscalClass(FiscalClass fiscalclass)
  {
    Map<String, Object> map = new HashMap<>();
    if (fiscalclass != null)
    {
      map.put("number", String.valueOf(fiscalclass.getNumber()));
      map.put("name", fiscalclass.getName());
      map.put("description", fiscalclass.getDescription());
      map.put("active", fiscalclass.isActive() ? "true" : "false");
      if (fiscalclass.getImage() != null)
        map.put("image", fiscalclass.getImage());
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewFiscalClass()
  {
    Map<String, Object> response = new HashMap<>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isFiscalClassNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @Override
  public Map<String, Object> saveFiscalClass(Map<String, Object> fiscalclass)
  {
    Map<String, Object> response = null;
    int oldnbr = (fiscalclass.get("oldnbr") != null) ? Integer
        .valueOf((String) fiscalclass.get("oldnbr")) : -1;
    ApplicationContext appctx = getApplicationContext();
    FiscalClass mc;
    if (oldnbr == -1)
    {
      mc = (FiscalClass) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FiscalClassDao")).newInstance(appctx);
    }
    else
    {
      mc = (FiscalClass) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FiscalClassDao")).readByNumber(appctx, oldnbr);
    }
    if (mc != null)
    {
      int nbr;
      try
      {
        nbr = Integer.valueOf((String) fiscalclass.get("number"));
      }
      catch (NumberFormatException exc)
      {
        nbr = 0;
      }
      mc.setNumber(nbr);
      mc.setName((String) fiscalclass.get("name"));
      mc.setDescription((String) fiscalclass.get("description"));
      if (fiscalclass.get("image") != null)
      {
        if ("-1".equals(fiscalclass.get("image")))
          mc.setImage(null);
        else
          mc.setImage((String) fiscalclass.get("image"));
      }
      mc.setActive("true".equals(fiscalclass.get("active")));
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FiscalClassDao")).save(appctx, mc);
      response = mapFiscalClass(mc);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @Override
  public boolean deleteFiscalClass(int nbr)
  {
    ApplicationContext appctx = getApplicationContext();
    try
    {
      FiscalClass vat = (FiscalClass) ((DataAccessObject) ApplicationController
          .getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(
          appctx, nbr);
      if (vat == null)
        return true;
      List<Integer> matches = appctx
          .getPersistencySession()
          .createNativeQuery(
              "SELECT FiscalClasses.id " //
                  + "FROM SalesArticles salesarticles " //
                  + "INNER JOIN FiscalClasses FiscalClasses " //
                  + "ON (salesarticles.organization_id = FiscalClasses.organization_id) " //
                  + "AND (salesarticles.FiscalClass_id = FiscalClasses.id) " //
                  + "WHERE " //
                  + "(salesarticles.FiscalClass_id = :mcId) " //
                  + "AND (FiscalClasses.organization_id = :orgId)")
          .setParameter("mcId", vat.getId())
          .setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty())
      {
        matches = appctx
            .getPersistencySession()
            .createNativeQuery(
                "SELECT FiscalClasses.id " //
                    + "FROM FiscalClasses_SalesArticles FiscalClasses_salesarticles " //
                    + "INNER JOIN FiscalClasses FiscalClasses " //
                    + "ON (FiscalClasses_salesarticles.organization_id = FiscalClasses.organization_id) "
                    + "AND (FiscalClasses_salesarticles.FiscalClasses_id = FiscalClasses.id) "
                    + "WHERE (FiscalClasses_salesarticles.FiscalClasses_id = :mcId) "
                    + "AND (FiscalClasses.organization_id = :orgId)")
            .setParameter("mcId", vat.getId())
            .setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (!matches.isEmpty())
      {
        return false;
      }

      if (vat.getId() != 0)
      {
        appctx.getPersistencySession().beginTransaction();
        ((DataAccessObject) ApplicationController.getInstance().getBusinessService(
            appctx, "FiscalClassDao")).delete(appctx, vat);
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
  public Map<String, Object> getFinancialServiceProvider(int nbr)
  {
    if (!isLoggedIn())
      return null;
    ApplicationContext appctx = getApplicationContext();
    FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readByNumber(appctx, nbr);
    Map<String, Object> map = mapFinancialServiceProvider(fincat);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getFinancialServiceProviders()
  {
    if (!isLoggedIn())
      return null;
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<>();

    // provider number 0 is added separately
    FinancialServiceProvider fsp = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readByNumber(appctx, 0);
    if (fsp != null)
      list.add(mapFinancialServiceProvider(fsp));
    
    for (FinancialServiceProvider fincat : (FinancialServiceProvider[]) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readAll(appctx, null))
    {
      list.add(mapFinancialServiceProvider(fincat));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getFinancialServiceProviders(String q)
  {
    if (!isLoggedIn())
      return null;

    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<>();

    List<Integer> matches = appctx
        .getPersistencySession()
        .createNativeQuery(
            "SELECT id " //
                + "FROM FinancialServiceProviders " //
                + "WHERE (LOWER(name) LIKE LOWER(:query)) " //
                + "AND organization_id=:orgId")
        .setParameter("query", q).setParameter("orgId", appctx.getOrganizationId())
        .list();

    for (FinancialServiceProvider fincat : (FinancialServiceProvider[]) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readAll(appctx, null))
    {
      if (matches.contains(fincat.getId()))
        list.add(mapFinancialServiceProvider(fincat));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isFinancialServiceProviderNumberAvailable(int fincatNumber)
  {
    if (!isLoggedIn())
      return 0;
    int proposedNumber = fincatNumber;
    ApplicationContext appctx = getApplicationContext();
    FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readByNumber(appctx, fincatNumber);
    if ((fincat != null) || (fincatNumber == 0))
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FinancialServiceProviderDao"))
          .getNextAvailableNumber(appctx);
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isFinancialServiceProviderNameAvailable(String fincatName, int nbr)
  {
    if (!isLoggedIn())
      return false;
    ApplicationContext appctx = getApplicationContext();
    FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readByName(appctx, fincatName);
    closeApplicationContext(appctx);
    return ((fincat == null) || (fincat.getNumber() == nbr));
  }

  private Map<String, Object> mapFinancialServiceProvider(FinancialServiceProvider fincat)
  {
    Map<String, Object> map = new HashMap<>();
    if (fincat != null)
    {
      map.put("number", String.valueOf(fincat.getNumber()));
      map.put("name", fincat.getName());
      map.put("description", fincat.getDescription());
      map.put("active", fincat.isActive() ? "true" : "false");
      if (fincat.getImage() != null)
        map.put("image", fincat.getImage());
      if (fincat.getType() != null)
        map.put("type", fincat.getType().name());
      if (fincat.getType() != null
          && (fincat.getType() == FinancialServiceProviderType.VOUCHER || fincat
              .getType() == FinancialServiceProviderType.VOUCHERLOCAL))
      {
        ApplicationContext appctx = getApplicationContext();
        ServiceProvider fsp = FinanceCoordinator.getInstance().getServiceProvider(
            appctx, fincat);
        Voucher v = (Voucher) fsp;
        if (v != null)
        {
          map.put("status", v.getStatus());
        }

        closeApplicationContext(appctx);
      }
      if (fincat.getType() != null
          && fincat.getType() == FinancialServiceProviderType.VOUCHER)
      {
        Map<String, String> params = fincat.getParams();
        map.put("user", params.get("user"));
        map.put("passwort", params.get("passwort"));
        map.put("storenumber", params.get("storenumber"));
        map.put("urlvoucher", params.get("urlvoucher"));
        map.put("vtype", params.get("vtype"));
        map.put("vatnumber", params.get("vatnumber"));
      }

      if (fincat.getType() != null
          && fincat.getType() == FinancialServiceProviderType.VOUCHERLOCAL)
      {
        Map<String, String> params = fincat.getParams();
        map.put("negative_amount", params.get("negative_amount"));
        map.put("only_numbers", params.get("only_numbers"));
        map.put("countdigit", params.get("countdigit"));
        map.put("precode", params.get("precode"));
        map.put("vatnumber", params.get("vatnumber"));
      }

      if (fincat.getType() != null
          && fincat.getType() == FinancialServiceProviderType.MACX)
      {
        Map<String, String> params = fincat.getParams();
        map.put("user", params.get("user"));
        map.put("urlvoucher", params.get("urlvoucher"));
        map.put("sourceId", params.get("sourceId"));
        map.put("storenumber", params.get("storenumber"));
        map.put("nameSys", params.get("nameSys"));
        map.put("serverPort", params.get("serverPort"));
        map.put("tipNumber", params.get("tipNumber"));
      }
      
      if (fincat.getType() != null
          && fincat.getType() == FinancialServiceProviderType.ELPAY)
      {
        Map<String, String> par = fincat.getParams();
        
        String count = par.get("count");
        String timeout = par.get("timeout");
        
        map.put("timeout", timeout == null ? "20" : timeout);
        
        if(StringUtils.trimToNull(count) != null)
        {
          int anzahl = new Integer(count);
          List<Map<String, Object>> mappings = new ArrayList<>();
          map.put("mappings", mappings);
          for(int i=1; i <= anzahl; i++)
          {
            Map<String, Object> mapping = new HashMap<>(); 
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



    @Override
    public Map<String, Object> makeNewFinancialServiceProvider() {
        Map<String, Object> response = new HashMap<>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(this.isFinancialServiceProviderNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    @Override
    public Map<String, Object> saveFinancialServiceProvider(Map<String, Object> fincat) {
        Map<String, Object> response = null;
        int oldnbr = fincat.get("oldnbr") != null ? Integer.valueOf((String) fincat.get("oldnbr")).intValue() : -1;
        ApplicationContext appctx = this.getApplicationContext();
        FinancialServiceProvider mc;
        if (oldnbr == -1) {
            mc = (FinancialServiceProvider) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "FinancialServiceProviderDao")).newInstance(appctx);
        } else {
            mc = (FinancialServiceProvider) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, oldnbr);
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
                    mc.setImage((String) null);
                } else {
                    mc.setImage((String) fincat.get("image"));
                }
            }
            mc.setActive("true".equals(fincat.get("active")));
            FinancialServiceProviderType type;
            try {
                type = FinancialServiceProviderType.valueOf((String) fincat.get("type"));
            } catch (Exception exc) {
                type = FinancialServiceProviderType.APOS;
            }
            mc.setType(type);
            switch (type)
            {
                case VOUCHER:
                    VoucherOnline.VoucherType oldtype = null;
                    try
                    {
                        oldtype = VoucherOnline.VoucherType.valueOf(mc.getParams().get("vtype"));
                    } catch (Exception e) {}
                    VoucherOnline.VoucherType newtype = null;
                    try
                    {
                        newtype = VoucherOnline.VoucherType.valueOf((String) fincat.get("vtype"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if ((oldtype != newtype) && (oldtype != null))
                    {
                        VoucherOnline vold = (VoucherOnline)FinanceCoordinator.getInstance().getServiceProvider(appctx, mc);
                        vold.closeTimer();
                    }
                    mc.getParams().put("user", "" + fincat.get("user"));
                    mc.getParams().put("passwort", "" + fincat.get("passwort"));
                    mc.getParams().put("storenumber", "" + fincat.get("storenumber"));
                    mc.getParams().put("urlvoucher", "" + fincat.get("urlvoucher"));
                    mc.getParams().put("vtype", "" + fincat.get("vtype"));
                    if (newtype == VoucherOnline.VoucherType.GASTROTOKEN)
                    {
                        mc.getParams().put("vatnumber", "" + fincat.get("vatnumber"));
                    }
                    VoucherOnline voucher = (VoucherOnline)FinanceCoordinator.getInstance().getServiceProvider(appctx, mc);
                    if (mc.isActive())
                    {
                        voucher.startTimer(appctx, mc, "" + fincat.get("user"), "" + fincat.get("passwort"), "" + fincat.get("storenumber"), "" + fincat.get("urlvoucher"));
                    }
                    else
                    {
                        voucher.closeTimer();
                    }
                    break;
                case VOUCHERLOCAL:
                    mc.getParams().put("negative_amount", "" + fincat.get("negative_amount"));
                    mc.getParams().put("only_numbers", "" + fincat.get("only_numbers"));
                    mc.getParams().put("countdigit", "" + fincat.get("countdigit"));
                    mc.getParams().put("precode", "" + fincat.get("precode"));
                    mc.getParams().put("vatnumber", "" + fincat.get("vatnumber"));
                    break;
                case MACX:
                    mc.getParams().put("user", "" + fincat.get("user"));
                    mc.getParams().put("urlvoucher", "" + fincat.get("urlvoucher"));
                    mc.getParams().put("sourceId", "" + fincat.get("sourceId"));
                    mc.getParams().put("storenumber", "" + fincat.get("storenumber"));
                    mc.getParams().put("nameSys", "" + fincat.get("nameSys"));
                    mc.getParams().put("serverPort", "" + fincat.get("serverPort"));
                    mc.getParams().put("tipNumber", "" + fincat.get("tipNumber"));
                    if (!mc.isActive())
                    {
                       MACX.getInstance().closeTimer();
                       MACXServerImpl.getInstance().stopListening();
                    }
                    else
                    {
                        if (!MACXServerImpl.getInstance().isRunning())
                        {
                            MACXServerImpl.getInstance().setApplicationContext(appctx);
                            MACXServerImpl.getInstance().start();
                        }
                    }
                    break;
                case ELPAY:
                    String mappings = (String)fincat.get("mappings");
                    String[] elpaymaps = StringUtils.split(mappings, "\r\n");
                    int containstimeout = 0;
                    if (mappings.contains("timeout="))
                    {
                        containstimeout = 1;
                    }
                    mc.getParams().clear();
                    mc.getParams().put("count", "" + (elpaymaps.length - containstimeout));
                    int j = 0;
                    for (String k : elpaymaps)
                    {
                        if (k.startsWith("timeout="))
                        {
                            String t = StringUtils.substringAfter(k, "timeout=");
                            mc.getParams().put("timeout", t);
                        }
                        else
                        {
                            String[] val = StringUtils.splitByWholeSeparatorPreserveAllTokens(k, ",");
                            if (val.length >= 3)
                            {
                                mc.getParams().put("name_" + (j+1), val[0]);
                                mc.getParams().put("ip_" + (j+1), val[1]);
                                mc.getParams().put("port_" + (j+1), val[2]);
                                j++;
                            }
                        }
                    }
                    ((ElPay)ElPay.getInstance()).setTerminals(mc.getParams());
                    break;
                default:
                    break;
            }
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "FinancialServiceProviderDao")).save(appctx, mc);
            response = this.mapFinancialServiceProvider(mc);
            appctx.getPersistencySession().commitTransaction();
        }
        this.closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteFinancialServiceProvider(int nbr) {
        ApplicationContext appctx = this.getApplicationContext();
        try {
            FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
                    .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, nbr);
            if (fincat == null) {
                return true;
            }
            List<Integer> matches = new ArrayList<>();
            if (!matches.isEmpty()) {
                return false;
            }
            FinanceType[] fintypes = (FinanceType[]) FinanceTypeDao.getInstance().readAll(appctx, null);
            int length = fintypes.length;
            int i = 0;
            // a provider still referenced by any finance type must not be deleted
            while (i < length) {
                FinanceType f = fintypes[i];
                Collection<FinancialServiceProvider> sps = f.getFinancialserviceProviders();
                for (FinancialServiceProvider s : sps) {
                    if (s.getNumber() == nbr) {
                        return false;
                    }
                }
                ++i;
            }
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
                    .delete(appctx, fincat);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            this.closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getFinanceCategory(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        FinanceCategory fincat = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = this.mapFinanceCategory(fincat);
        this.closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getFinanceCategories() {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        FinanceCategory[] fiscalclasses = (FinanceCategory[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceCategoryDao")).readAll(appctx, null);
        for (FinanceCategory fincat : fiscalclasses) {
            list.add(this.mapFinanceCategory(fincat));
        }
        this.closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getFinanceCategories(String q) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT FinanceCategoryes.id FROM FinanceCategories FinanceCategoryes WHERE (LOWER(FinanceCategoryes.name) LIKE LOWER(:query)) AND FinanceCategoryes.organization_id=:orgId").
                setParameter("query", q).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();

        FinanceCategory[] fiscalclasses = (FinanceCategory[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceCategoryDao")).readAll(appctx, null);
        for (FinanceCategory fincat : fiscalclasses) {
            if (matches.contains(fincat.getId())) {
                list.add(this.mapFinanceCategory(fincat));
            }
        }
        this.closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isFinanceCategoryNumberAvailable(int fincatNumber) {
        if (!this.isLoggedIn()) {
            return 0;
        }
        int proposedNumber = fincatNumber;
        ApplicationContext appctx = this.getApplicationContext();
        FinanceCategory fincat = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, fincatNumber);
        if ((fincat != null) || (fincatNumber == 0)) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().
                    getBusinessService(appctx, "FinanceCategoryDao")).getNextAvailableNumber(appctx);
        }
        this.closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isFinanceCategoryNameAvailable(String fincatName, int nbr) {
        if (!this.isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = this.getApplicationContext();
        FinanceCategory fincat = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceCategoryDao")).readByName(appctx, fincatName);
        this.closeApplicationContext(appctx);
        return (fincat == null) || (fincat.getNumber() == nbr);
    }

    private Map<String, Object> mapFinanceCategory(FinanceCategory fincat) {
        Map<String, Object> map = new HashMap<>();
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
        Map<String, Object> response = new HashMap<>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(this.isFinanceCategoryNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    @Override
    public Map<String, Object> saveFinanceCategory(Map<String, Object> fincat) {
        Map<String, Object> response = null;
        int oldnbr = fincat.get("oldnbr") != null ? Integer.valueOf((String) fincat.get("oldnbr")).intValue() : -1;
        ApplicationContext appctx = this.getApplicationContext();
        try {
            FinanceCategory mc;
            if (oldnbr == -1) {
                mc = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "FinanceCategoryDao")).newInstance(appctx);
            } else {
                mc = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, oldnbr);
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
                ((DataAccessObject) ApplicationController.getInstance().
                        getBusinessService(appctx, "FinanceCategoryDao")).save(appctx, mc);
                response = this.mapFinanceCategory(mc);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return response;
    }

    @Override
    public boolean deleteFinanceCategory(int nbr) {
        ApplicationContext appctx = this.getApplicationContext();
        try {
            FinanceCategory fincat = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance().
                    getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, nbr);
            if (fincat == null) {
                return true;
            }
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes financetypes WHERE (financetypes.organization_id = :orgId) AND (financetypes.category_id = :mcId)").
                    setParameter("mcId", Integer.valueOf(fincat.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
            if (!matches.isEmpty()) {
                return false;
            }
            if(fincat != null && fincat.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "FinanceCategoryDao")).delete(appctx, fincat);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getFinanceType(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        FinanceType fintype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = this.mapFinanceType(appctx, fintype);
        this.closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getFinanceTypes(int parent) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        FinanceType[] financetypes = (FinanceType[]) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceTypeDao")).readAll(appctx, null);
        for (FinanceType financetype : financetypes) {
            if ((parent == 0) || (financetype.getCategory().getNumber() == parent)) {
                list.add(this.mapFinanceType(appctx, financetype));
            }
        }
        this.closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getFinanceTypes(String q, int parent) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        List<Integer> matches;
        if (parent == 0) {
            matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes financetypes INNER JOIN FinanceCategories financecategories ON (financetypes.organization_id = financecategories.organization_id) AND (financetypes.category_id = financecategories.id) WHERE ((LOWER(financetypes.name) LIKE LOWER(:query)) OR (LOWER(financecategories.name) LIKE LOWER(:query))) AND financetypes.organization_id=:orgId").
                    setParameter("query", q).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        } else {
            matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes INNER JOIN FinanceCategories financecategories ON (financetypes.organization_id = financecategories.organization_id) AND (financetypes.category_id = financecategories.id) WHERE ((LOWER(financetypes.name) LIKE LOWER(:query)) OR (LOWER(financecategories.name) LIKE LOWER(:query))) AND financetypes.organization_id=:orgId AND financecategories.number=:parent").
                    setParameter("query", q).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).setParameter("parent", Integer.valueOf(parent)).list();
        }
        FinanceType[] fintypes = (FinanceType[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceTypeDao")).readAll(appctx, null);
        for (FinanceType fintype : fintypes) {
            if (matches.contains(fintype.getId())) {
                list.add(this.mapFinanceType(appctx, fintype));
            }
        }
        this.closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isFinanceTypeNumberAvailable(int fintypeNumber) {
        if (!this.isLoggedIn()) {
            return 0;
        }
        int proposedNumber = fintypeNumber;
        ApplicationContext appctx = this.getApplicationContext();
        FinanceType fintype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, fintypeNumber);
        if ((fintype != null) || (fintypeNumber == 0)) {
            List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM FinanceTypes WHERE organization_id = " + appctx.getOrganizationId() + ';');
            if (result.isEmpty()) {
                proposedNumber = 41;
            } else {
                proposedNumber = ((Long) result.get(0).get(0)).intValue();
                if (proposedNumber < 41) {
                    proposedNumber = 41;
                }
            }
        }
        this.closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isFinanceTypeNameAvailable(String fintypeName, int nbr) {
        if (!this.isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = this.getApplicationContext();
        FinanceType fintype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceTypeDao")).readByName(appctx, fintypeName);
        this.closeApplicationContext(appctx);
        return (fintype == null) || (fintype.getNumber() == nbr);
    }



  private Map<String, Object> mapFinanceType(final ApplicationContext appctx, final FinanceType fintype) {
    final Map<String, Object> map = new HashMap<String, Object>();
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
      map.put("clearing.absolute", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(fintype.getClearingAbsolute()))));
      map.put("clearing.relative", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(fintype.getClearingRelative()))));
      map.put("sortnumber", String.valueOf(fintype.getSortNumber()));
      map.put("description1", fintype.getDescription1());
      map.put("description2", fintype.getDescription2());
      map.put("description3", fintype.getDescription3());
      map.put("description4", fintype.getDescription4());
      map.put("description5", fintype.getDescription5());
      map.put("minimumsales", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(fintype.getMinimumSales()))));
      map.put("paydrawback", fintype.canPayDrawback() ? "true" : "false");
      map.put("openamountallowed", fintype.isOpenAmountAllowed() ? "true" : "false");
      map.put("negativebalanceallowed", fintype.isNegativeBalanceAllowed() ? "true" : "false");
      map.put("mixedfinanceallowed", fintype.isMixedFinanceAllowed() ? "true" : "false");
      map.put("bookafterfinanceallowed", fintype.isBookAfterFinanceAllowed() ? "true" : "false");
      map.put("addinforequired", fintype.isAdditionalInfoRequired() ? "true" : "false");
      map.put("provisionable", fintype.isProvisionAble() ? "true" : "false");
      map.put("numberreadonly", fintype.hasFixedNumber() ? "true" : "false");
      final DomainObjectOverview providers = new DomainObjectOverviewImpl();
      for (final FinancialServiceProvider m : fintype.getFinancialserviceProviders()) {
        providers.add(new DomainObjectOverview.Entry(m.getId(), m.getNumber(), m.getName()));
      }
      map.put("financialserviceproviders", providers);
      if (fintype.getDefaultDocument() != null) {
        map.put("defaultdoc.number", String.valueOf(fintype.getDefaultDocument().getNumber()));
        map.put("defaultdoc.name", fintype.getDefaultDocument().getName());
      }
      map.put("code", StringUtils.trimToEmpty(fintype.getCode()));
      map.put("iscaptive", (fintype.getCategory().getType() == FinanceCategoryType.CAPTIVE_SUPPLY) ? "true" : "false");
      final VirtualDocument[] bills = fintype.getSelectionBill(appctx);
      if (bills != null) {
        map.put("billdocs", bills);
      }
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewFinanceType() {
    final Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isFinanceTypeNumberAvailable(0)));
    response.put("active", "true");
    response.put("clearing.factor", "1");
    response.put("clearing.absolute", "0,00");
    response.put("clearing.relative", "100,00");
    return response;
  }

  @Override
  public Map<String, Object> saveFinanceType(final Map<String, Object> fintype) {
    Map<String, Object> response = null;
    final int oldnbr = (fintype.get("oldnbr") != null) ? Integer.valueOf((String) fintype.get("oldnbr")).intValue() : -1;
    final ApplicationContext appctx = getApplicationContext();
    try {
      FinanceType ft;
      if (oldnbr == -1) { // doesn't exist yet
        ft = (FinanceType)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).newInstance(appctx);
      } else { // exists
        ft = (FinanceType)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, oldnbr);
      }
      if (ft != null) {
        int nbr;
        try {
          nbr = Integer.valueOf((String) fintype.get("number"));
        } catch (NumberFormatException exc) {
          nbr = 0;
        }
        ft.setNumber(nbr);
        ft.setName((String)fintype.get("name"));
        ft.setDescription((String)fintype.get("description"));

        if (fintype.get("image") != null) {
          if ("-1".equals(fintype.get("image"))) {
            ft.setImage(null);
          } else {
            ft.setImage((String)fintype.get("image"));
          }
        }

        ft.setActive("true".equals(fintype.get("active")));
        try {
          final FinanceCategory gcat = (FinanceCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, Integer.valueOf((String) fintype.get("financecategory")));
          ((FinanceTypeImpl)ft).setCategory(gcat);
        } catch (NumberFormatException exc) {
          exc.printStackTrace();
          return response;
        } catch (NullPointerException exc) {
          return response;
        }

        try {
          final VirtualDocument vdoc = (VirtualDocument) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf((String) fintype.get("defaultdoc")));
          if (vdoc != null && vdoc.getId() != 0 && vdoc.getDocumentType() == DocumentType.BILL) {
            ((FinanceTypeImpl)ft).setDefaultDocument(vdoc);
          } else {
            ((FinanceTypeImpl)ft).setDefaultDocument(null);
          }
        } catch (NumberFormatException exc) {
          ((FinanceTypeImpl)ft).setDefaultDocument(null);
        } catch (NullPointerException exc) {
          return response;
        }

        ft.setClearingFactor((Integer)fintype.get("clearing.factor"));
        ft.setClearingRelative(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)fintype.get("clearing.relative")))));
        ft.setClearingAbsolute(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)fintype.get("clearing.absolute")))));

        int sortnbr;
        try {
          sortnbr = Integer.valueOf((String) fintype.get("sortnumber"));
        } catch (NumberFormatException exc) {
          sortnbr = 0;
        }

        ft.setSortNumber(sortnbr);
        ft.setDescription1((String)fintype.get("description1"));
        ft.setDescription2((String)fintype.get("description2"));
        ft.setDescription3((String)fintype.get("description3"));
        ft.setDescription4((String)fintype.get("description4"));
        ft.setDescription5((String)fintype.get("description5"));
        ft.setMinimumSales(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)fintype.get("minimumsales")))));
        ft.setPayDrawback("true".equals(fintype.get("paydrawback")));
        ft.setOpenAmountAllowed("true".equals(fintype.get("openamountallowed")));
        ft.setNegativeBalanceAllowed("true".equals(fintype.get("negativebalanceallowed")));
        ft.setMixedFinanceAllowed("true".equals(fintype.get("mixedfinanceallowed")));
        ft.setBookAfterFinanceAllowed("true".equals(fintype.get("bookafterfinanceallowed")));
        ft.setAdditionalInfoRequired("true".equals(fintype.get("addinforequired")));
        ft.setProvisionAble("true".equals(fintype.get("provisionable")));
        ft.setCode(StringUtils.trimToNull((String) fintype.get("code")));

        ft.getFinancialserviceProviders().clear();
        if ((fintype.get("providerlist") != null) && !((String)fintype.get("providerlist")).isEmpty()) {
          final String[] providerlist = ((String)fintype.get("providerlist")).split(",");
          int mnr;
          for (final String m : providerlist) {
            try {
              mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
            } catch (NumberFormatException exc) {
              mnr = -1;
            }
            if (mnr != -1) {
              final FinancialServiceProvider mc = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, mnr);
              if (mc != null) {
                ft.getFinancialserviceProviders().add(mc);
              }
            }
          }
        }

        final List<VirtualDocument> vds = new ArrayList<VirtualDocument>();
        if ((fintype.get("billlist") != null) && !((String)fintype.get("billlist")).isEmpty()) {
          final String[] billlist = ((String)fintype.get("billlist")).split(",");
          int mnr;
          for (final String m : billlist) {
            try {
              mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
            } catch (NumberFormatException exc) {
              mnr = -1;
            }
            if (mnr != -1) {
              final VirtualDocument vdoc = (VirtualDocument) VirtualDocumentDao.getInstance().readByNumber(appctx, mnr);
              if (vdoc != null) {
                vds.add(vdoc);
              }
            }
          }
        }

        ft.setSelectionBill(vds.toArray(new VirtualDocument[vds.size()]));

        appctx.getPersistencySession().beginTransaction();
        ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).save(appctx, ft);
        response = mapFinanceType(appctx, ft);
        appctx.getPersistencySession().commitTransaction();

      }

      return response;

    } finally {
      closeApplicationContext(appctx);
    }
  }

  @Override
  public boolean deleteFinanceType(final int nbr) {
    final ApplicationContext appctx = getApplicationContext();
    try {
      final FinanceType fintype = (FinanceType) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, nbr);
      if (fintype == null) {
        return true;
      } else if (fintype.hasFixedNumber()) {
        return false;
      } else {
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT FinanceTypes.id FROM SalesArticles salesarticles INNER JOIN FinanceTypes FinanceTypes ON (salesarticles.organization_id = FinanceTypes.organization_id) AND (salesarticles.FinanceType_id = FinanceTypes.id) WHERE (salesarticles.FinanceType_id = :mcId) AND (FinanceTypes.organization_id = :orgId)")
                .setParameter("mcId", Integer.valueOf(fintype.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        // retry with lower-case table and column names
        if (matches.isEmpty()) {
          matches = appctx.getPersistencySession().createNativeQuery("SELECT FinanceTypes.id FROM SalesArticles salesarticles INNER JOIN FinanceTypes financetypes ON (salesarticles.organization_id = financetypes.organization_id) AND (salesarticles.financetype_id = financetypes.id) WHERE (salesarticles.financetype_id = :mcId) AND (financetypes.organization_id = :orgId)")
                  .setParameter("mcId", Integer.valueOf(fintype.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }
        if (matches.isEmpty()) {
          if (fintype.getId() != 0) {
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).delete(appctx, fintype);
            appctx.getPersistencySession().commitTransaction();
          }
        } else {
          return false;
        }
      }

    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }

  private Map<String, Object> mapPluNumber(final PluNumber plunumber) {
    final ApplicationContext appctx = getApplicationContext();
    final Map<String, Object> map = new HashMap<String, Object>();
    if (plunumber != null) {
      map.put("number", String.valueOf(plunumber.getNumber()));
      map.put("article.name", plunumber.getArticle().getName());
      map.put("article.number", String.valueOf(plunumber.getArticle().getNumber()));
      map.put("code", (StringUtils.trimToNull(plunumber.getAlphacode()) == null) ? "" : plunumber.getAlphacode());
      if (plunumber.getPriceLevel() != null) {
        map.put("pricelevel", String.valueOf(plunumber.getPriceLevel()));
      }
    }
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public Map<String, Object> getPluList(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final PluList plulist = (PluList) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, nbr);
    final Map<String, Object> map = mapPluList(plulist);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getPluLists() {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    final PluList[] plulists = (PluList[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readAll(appctx, null);
    for (final PluList plulist : plulists) {
      list.add(mapPluList(plulist));
    }
    closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public DomainObjectOverview getPluListOverview() {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    final DomainObjectOverview o = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).getOverview(appctx);
    closeApplicationContext(appctx);

    return o;
  }

  @Override
  public List<Map<String, Object>> getPluLists(final String q) {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    final List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(PluLists.id) FROM (((((SalesArticles salesarticles INNER JOIN DetailCategories detailcategories ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) INNER JOIN PluNumbers plunumbers ON (salesarticles.organization_id = plunumbers.organization_id) AND (plunumbers.organization_id = salesarticles.organization_id) AND (plunumbers.article_id = salesarticles.id)) INNER JOIN PluLists plulists ON (plunumbers.list = plulists.id) AND (plunumbers.organization_id = plulists.organization_id)) INNER JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) INNER JOIN Categories categories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id)) INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((UPPER(plulists.name) LIKE UPPER(:query)) OR (UPPER(salesarticles.NAME) LIKE UPPER(:query)) OR (UPPER(meccodes.NAME) LIKE UPPER(:query)) OR (UPPER(detailcategories.NAME) LIKE UPPER(:query)) OR (UPPER(categories.NAME) LIKE UPPER(:query)) OR (UPPER(grosscategories.NAME) LIKE UPPER(:query))) AND plulists.organization_id=:orgId")
            .setParameter("query", q)
            .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
            .list();
    final PluList[] plulists = (PluList[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readAll(appctx, null);
    for (final PluList plulist : plulists) {
      if (matches.contains(plulist.getId())) {
        list.add(mapPluList(plulist));
      }
    }
    closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isPluListAvailable(final int plulist) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = plulist;
    final ApplicationContext appctx = getApplicationContext();
    final PluList plu = (PluList) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, plulist);
    if ((plu != null) || (plulist == 0)) {
      proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isPluListNameAvailable(final String pluName, final int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    final ApplicationContext appctx = getApplicationContext();
    final PluList plulist = (PluList) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByName(appctx, pluName);
    closeApplicationContext(appctx);
    return (plulist == null) || (plulist.getNumber() == nbr);
  }

  private Map<String, Object> mapPluList(final PluList plulist) {
    final Map<String, Object> map = new HashMap<String, Object>();
    if (plulist != null) {
      map.put("number", String.valueOf(plulist.getNumber()));
      map.put("name", plulist.getName());
      map.put("active", plulist.isActive() ? "true" : "false");
      map.put("description", plulist.getDescription());
      if (plulist.getImage() != null) {
        map.put("image", plulist.getImage());
      }
      final List<Map<String, Object>> plunumbers = new ArrayList<Map<String, Object>>();
      for (final PluNumber plu : plulist.getPluNumbers()) {
        plunumbers.add(mapPluNumber(plu));
      }
      map.put("plunumbers", plunumbers);
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewPluList() {
    final Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isPluListAvailable(0)));
    response.put("active", "true");
    return response;
  }


	

	/**
	 * Speichert die Daten einer PLU-Liste in die Datenbank. Die PLU-Liste wird anhand der <b>oldnbr</b>, die in
	 * <code>plulist</code> enthalten ist, identifiziert.
	 */
	@Override
	@SuppressWarnings(	{ "rawtypes", "unchecked" })
	public Map<String, Object> savePluList(Map<String, Object> plulist)
	{
		Map<String, Object> response = null;
		int oldnbr = (plulist.get("oldnbr") != null) ? Integer.valueOf((String) plulist.get("oldnbr")).intValue() : -1;
		ApplicationContext appctx = getApplicationContext();
		PluList plu;
		if (oldnbr == -1)
		{
			plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
					"PluListDao")).newInstance(appctx);
		}
		else
		{
			plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
					"PluListDao")).readByNumber(appctx, oldnbr);
		}
		if (plu != null)
		{
			int nbr;
			try
			{
				nbr = Integer.valueOf((String) plulist.get("number")).intValue();
			}
			catch (NumberFormatException exc)
			{
				nbr = 0;
			}
			plu.setNumber(nbr);
			plu.setName((String) plulist.get("name"));
			plu.setDescription((String) plulist.get("description"));
			if (plulist.get("image") != null)
			{
				if ("-1".equals(plulist.get("image")))
				{
					plu.setImage(null);
				}
				else
				{
					plu.setImage((String) plulist.get("image"));
				}
			}
			plu.setActive("true".equals(plulist.get("active")));
			appctx.getPersistencySession().beginTransaction();

			PluNumber pn;
			PluNumber[] oldPluNumbers = plu.getPluNumbers();
			// remove the PLU numbers that are no longer part of the submitted list
			for (PluNumber pluNumber : oldPluNumbers)
			{
				if (!containsPluNumber((List) plulist.get("plunumbers"), pluNumber.getNumber()))
				{
					plu.removePluNumber(pluNumber);
					((PluNumberManager) ApplicationController.getInstance().getBusinessService(appctx,
							"PluNumberManager")).delete(appctx, pluNumber);
					appctx.getPersistencySession().flush();
				}
			}

			int nextId = ((PluNumberManager) ApplicationController.getInstance().getBusinessService(appctx,
					"PluNumberManager")).getNextAvailableId(appctx);
			for (Map<String, Object> plunumber : (List<Map<String, Object>>) (List) plulist.get("plunumbers"))
			{
				Integer number = (Integer) plunumber.get("number");
				pn = null;

				if (containsPluNumber(oldPluNumbers, number.intValue()))
				{
					for (PluNumber nr : plu.getPluNumbers())
					{
						if (nr.getNumber() == number.intValue())
						{
							pn = nr;
						}
					}
				}
				else
				{
					pn = ((PluNumberManager) ApplicationController.getInstance().getBusinessService(
							appctx, "PluNumberManager")).newInstance(appctx);
					plu.addPluNumber(pn);
					((PluNumberImpl) pn).setId(nextId++);
				}
				if (pn != null)
				{
					pn.setNumber(number);
					pn.setPluList(plu);
					String acode = "" + plunumber.get("code");
					if (("null".equals(acode)) || (StringUtils.trimToNull(acode) == null))
					{
						pn.setAlphacode(null);
					}
					else
					{
						pn.setAlphacode("" + plunumber.get("code"));
					}
					pn.setPriceLevel((Integer) plunumber.get("pricelevel"));
					Integer aNbr = (Integer) plunumber.get("article");
					SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
							.getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, aNbr);
					pn.setArticle(article);
					try
					{
						((PluNumberManager) ApplicationController.getInstance().getBusinessService(appctx,
								"PluNumberManager")).save(appctx, pn);
					}
					catch (Exception e)
					{
						return null;
					}
				}
			}
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).save(
					appctx, plu);
			appctx.getPersistencySession().commitTransaction();
			response = getPluList(plu.getNumber());
		}
		closeApplicationContext(appctx);
		return response;
	}

	private boolean containsPluNumber(PluNumber[] pluNumbers, int nbr)
	{
		if (pluNumbers == null) {
			return false;
		}
		for (PluNumber pn : pluNumbers) {
			if (pn.getNumber() == nbr) {
				return true;
			}
		}
		return false;
	}

	private boolean containsPluNumber(List<Map<String, Object>> pluNumbers, int nbr)
	{
		if (pluNumbers == null) {
			return true;
		}
		for (Map<String, Object> pn : pluNumbers) {
			if (((Integer) pn.get("number")).intValue() == nbr) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean deletePluList(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			PluList plulist = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(
					appctx, "PluListDao")).readByNumber(appctx, nbr);
			if (plulist == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao"))
					.delete(appctx, plulist);
			appctx.getPersistencySession().commitTransaction();
		}
		finally
		{
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getArticle(int nbr)
	{
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapArticle(appctx, article);
		closeApplicationContext(appctx);
		return map;
	}



  /**
 * Builds the article export for the web client as one map per sales article, each carrying a
 * "prices" list of price maps with their tags, tenders, chain articles, tender exclusions and
 * tender meccodes.
 */


    public List<Map<String, Object>> getArticlesV2(SalesArticleType type, List<Integer> idSet) {
        // A caller that is not logged in gets null, which is different from the empty list
        // returned when an empty id list is passed.
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The "Decimal Places" master data value is the format used by every quantity and price
        // conversion below, so all of them share one precision.
        String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx,
                MasterDataManager.class.getSimpleName())).getMasterDataValue(appctx, "Decimal Places");
        // Joins the ids into a comma list for the IN clause. For example [3, 7] becomes ", 3, 7"
        // here and "3, 7" after the first two characters are cut off.
        StringBuilder set = new StringBuilder();
        if (idSet != null) {
            for (Integer id : idSet) {
                set.append(", " + id);
            }
        }
        String ids = set.toString();
        ids = ids.length() > 0 ? ids.substring(2) : "";
        // A null idSet means no id filter at all, so every article of the organization is read. An
        // empty list means nothing was asked for, so the empty list is returned without running a
        // query.
        if (idSet == null) {
            ids = null;
        } else if (ids.isEmpty()) {
            return list;
        }
        try {
            StringBuilder articleIds = new StringBuilder();
            // Articles with id 0 or a negative number are never returned. The meccode link table
            // is outer joined, so an article with several meccodes comes back as several rows, one
            // per meccode.
            List<List<Object>> articles = appctx.getPersistencySession().executeJdbcQueryArray(
                    "SELECT salesarticles.id, salesarticles.is_active, salesarticles.number, salesarticles.name, salesarticles.description, salesarticles.image, salesarticles.name1, salesarticles.name2, salesarticles.name3, salesarticles.name4, salesarticles.name5, salesarticles.name_display, salesarticles.instructions, salesarticles.type, salesarticles.minusprice, salesarticles.locked, salesarticles.quantity_control_active, salesarticles.current_quantity, salesarticles.notification_quantity, salesarticles.standard_quantity_active, salesarticles.standard_quantity, salesarticles.description1, salesarticles.description2, salesarticles.description3, salesarticles.description4, salesarticles.description5, meccodes.number, meccodes.name, detailcategories.number, detailcategories.name, financetypes.number, financetypes.name, meccodes_1.id, meccodes_1.number, meccodes_1.name, salesarticles.sortorder_id, salesarticles.pricelevel_id, salesarticles.priority, salesarticles.allowed_split_always, salesarticles.allowed_negative_tender, salesarticles.colour, salesarticles.use_netto, salesarticles.number1, salesarticles.number2"
                            + " FROM ((((((MecCodes_SalesArticles meccodes_salesarticles LEFT OUTER JOIN MecCodes meccodes_1 ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id)) RIGHT OUTER JOIN SalesArticles salesarticles ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) LEFT OUTER JOIN SortOrders sortorders ON (salesarticles.organization_id = sortorders.organization_id) AND (salesarticles.sortorder_id = sortorders.id)) LEFT OUTER JOIN PriceLevels pricelevels ON (salesarticles.organization_id = pricelevels.organization_id) AND (salesarticles.pricelevel_id = pricelevels.id)) JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) JOIN DetailCategories detailcategories ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) JOIN FinanceTypes financetypes ON (salesarticles.organization_id = financetypes.organization_id) AND (salesarticles.financetype_id = financetypes.id)"
                            + " WHERE salesarticles.organization_id = " + appctx.getOrganizationId()
                            + " AND salesarticles.id <> 0 AND salesarticles.number >= 0 "
                            + (type != null ? " AND salesarticles.type = '" + type.name() + "'" : "")
                            + (ids != null ? " AND salesarticles.id IN (" + ids + ")" : "")
                            + " ORDER BY salesarticles.number ASC;");
            // Rows come ordered by article number, so the result list keeps that order. A repeated
            // article id only adds another meccode entry to the map already built for that id.
            for (List<Object> article : articles) {
                Map<String, Object> map = getArticleMap(list, (Integer) article.get(0));
                if (map == null) {
                    map = new HashMap<String, Object>();
                    list.add(map);
                    // The ids collected here are the only ones used to filter the price query, so
                    // prices are read just for articles that really came back.
                    articleIds.append(", " + article.get(0));
                    map.put("id", article.get(0));
                    // Flag columns hold "Y" for true. Any other value, including null, is exported
                    // as "false".
                    map.put("active", "Y".equals(article.get(1)) ? "true" : "false");
                    map.put("number", String.valueOf(article.get(2)));
                    map.put("name", article.get(3));
                    map.put("description", article.get(4));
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
                    // Quantities are stored as Long values and are turned into decimals with the
                    // master data format before they are formatted.
                    map.put("currentquantity",
                            formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(17), format)));
                    map.put("notificationquantity",
                            formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(18), format)));
                    map.put("usestandardquantity", "Y".equals(article.get(19)) ? "true" : "false");
                    map.put("standardquantity",
                            formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(20), format)));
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
                    // Column 32 is null when the article has no meccode link row. In that case no
                    // "meccodes" entry is put in the map.
                    if (article.get(32) != null) {
                        DomainObjectOverview meccodes = new DomainObjectOverviewImpl();
                        meccodes.add(new DomainObjectOverview.Entry(((Integer) article.get(32)).intValue(),
                                ((Integer) article.get(33)).intValue(), (String) article.get(34)));
                        map.put("meccodes", meccodes);
                    }
                    if (article.get(35) != null) {
                        // The sort order and price level are read one by one through their DAOs.
                        // Only their numbers are exported, and nothing is exported when the read
                        // returns null.
                        SortOrder so = (SortOrder) SortOrderDao.getInstance().read(appctx, (Integer) article.get(35));
                        if (so != null) {
                            map.put("sortorder", so.getNumber());
                        }
                    }
                    // Every optional trailing column is guarded by the row size and by a null
                    // check, so a missing value falls back to the default in the else branch.
                    if (article.size() >= 37 && article.get(36) != null) {
                        PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance().read(appctx,
                                (Integer) article.get(36));
                        if (pl != null) {
                            map.put("pricelevel", pl.getNumber());
                        }
                    }
                    // A missing priority is exported as the Integer 0.
                    if (article.size() >= 38 && article.get(37) != null) {
                        Integer priority = (Integer) article.get(37);
                        if (priority != null) {
                            map.put("priority", priority.intValue());
                        } else {
                            map.put("priority", 0);
                        }
                    } else {
                        map.put("priority", 0);
                    }
                    // A null split flag is exported as "N", not "false". negativeTender and
                    // usenetto below follow the same rule.
                    if (article.size() >= 39 && article.get(38) != null) {
                        map.put("splitallowed", "Y".equals(article.get(38)) ? "true" : "false");
                    } else {
                        map.put("splitallowed", "N");
                    }
                    if (article.size() >= 40 && article.get(39) != null) {
                        map.put("negativeTender", "Y".equals(article.get(39)) ? "true" : "false");
                    } else {
                        map.put("negativeTender", "N");
                    }
                    if (article.size() >= 41 && article.get(40) != null) {
                        // The colour column is read by its text name through Colour.valueOf. A
                        // null column gives Colour.NOTSET.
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
                    // The price list starts empty and is filled by the second query.
                    List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();
                    map.put("prices", prices);
                } else {
                    // This row repeats a known article for one more meccode link, so only that
                    // meccode is appended.
                    DomainObjectOverview meccodes = (DomainObjectOverview) map.get("meccodes");
                    meccodes.add(new DomainObjectOverview.Entry(((Integer) article.get(32)).intValue(),
                            ((Integer) article.get(33)).intValue(), (String) article.get(34)));
                }
            }
            // Clearing the row list releases the article rows before the larger price query runs.
            articles.clear();
            ids = articleIds.toString();
            // With no articles found, ids becomes null and the price query drops its article
            // filter. Every price row then fails the article lookup and is skipped.
            ids = ids.length() > 0 ? ids.substring(2) : null;
            // The column order here fixes the index layout read below: 0 article_id, 1 price id, 2
            // active, 3 to 38 number/name pairs, 39 to 58 price1 to price20, 59 price per unit, 60
            // fixed price, 61 to 80 pricemap1 to pricemap20, 81 to 91 flags and times, 92 and 93
            // tag, 94 to 96 tender article, 97 to 102 dd mode, terminal and waiter. Adding or
            // moving a column shifts every index after it.
            String sql = "SELECT salesarticleprices.article_id, salesarticleprices.id, salesarticleprices.is_active, "
                    + "sites.number, sites.name, menucards.number, menucards.name, vats.number, vats.name, vats_1.number, vats_1.name, vats_2.number, vats_2.name, "
                    + " documents.number, documents.name, documents_1.number, documents_1.name, documents_2.number, documents_2.name, documents_3.number, documents_3.name, documents_4.number, documents_4.name, coursedoc.number, coursedoc.name, "
                    + " vcoursedoc.number, vcoursedoc.name, virtualdocuments.number, virtualdocuments.name, virtualdocuments_1.number, virtualdocuments_1.name, virtualdocuments_2.number, virtualdocuments_2.name, virtualdocuments_3.number, virtualdocuments_3.name, virtualdocuments_4.number, virtualdocuments_4.name, "
                    + "stockarticles.number, stockarticles.name, "
                    + "salesarticleprices.price1, salesarticleprices.price2, salesarticleprices.price3, salesarticleprices.price4, salesarticleprices.price5, "
                    + "salesarticleprices.price6, salesarticleprices.price7, salesarticleprices.price8, salesarticleprices.price9, salesarticleprices.price10, "
                    + "salesarticleprices.price11, salesarticleprices.price12, salesarticleprices.price13, salesarticleprices.price14, salesarticleprices.price15, "
                    + "salesarticleprices.price16, salesarticleprices.price17, salesarticleprices.price18, salesarticleprices.price19, salesarticleprices.price20, "
                    + "salesarticleprices.price_per_unit, salesarticleprices.price_fixed, salesarticleprices.pricemap1, salesarticleprices.pricemap2, salesarticleprices.pricemap3, "
                    + "salesarticleprices.pricemap4, salesarticleprices.pricemap5, salesarticleprices.pricemap6, salesarticleprices.pricemap7, salesarticleprices.pricemap8, salesarticleprices.pricemap9, "
                    + "salesarticleprices.pricemap10, salesarticleprices.pricemap11, salesarticleprices.pricemap12, salesarticleprices.pricemap13, salesarticleprices.pricemap14, "
                    + "salesarticleprices.pricemap15, salesarticleprices.pricemap16, salesarticleprices.pricemap17, salesarticleprices.pricemap18, salesarticleprices.pricemap19, "
                    + "salesarticleprices.pricemap20, salesarticleprices.open_price, salesarticleprices.provision_free, salesarticleprices.rabatt_able, salesarticleprices.weighting_article, "
                    + "salesarticleprices.with_fax, salesarticleprices.show_tenders, salesarticleprices.cancellationreason, salesarticleprices.manual_printing, salesarticleprices.preparation_time, "
                    + "salesarticleprices.bon_delay, salesarticleprices.controlling_time, tags.number, tags.name, salesarticles.id, salesarticles.number, salesarticles.name, salesarticleddmodes.is_active, salesarticleddmodes.ddmode, terminals.number, terminals.name, waiters.number, waiters.name "
                    + " FROM ((((((((((((((((((((((SalesArticlePrices salesarticleprices "
                    + " LEFT OUTER JOIN Documents documents ON (salesarticleprices.organization_id = documents.organization_id) AND (salesarticleprices.bon1_id = documents.id)) "
                    + " JOIN Sites sites ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)) "
                    + "JOIN MenuCards menucards ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)) "
                    + "LEFT OUTER JOIN Vats vats_2 ON (salesarticleprices.vat3_id = vats_2.id) AND (salesarticleprices.organization_id = vats_2.organization_id)) LEFT OUTER JOIN Vats vats ON (salesarticleprices.vat1_id = vats.id) AND (salesarticleprices.organization_id = vats.organization_id)) "
                    + "LEFT OUTER JOIN Vats vats_1 ON (salesarticleprices.vat2_id = vats_1.id) AND (salesarticleprices.organization_id = vats_1.organization_id)) "
                    + " LEFT OUTER JOIN Documents documents_1 ON (salesarticleprices.bon2_id = documents_1.id) AND (salesarticleprices.organization_id = documents_1.organization_id)) "
                    + "LEFT OUTER JOIN Documents documents_2 ON (salesarticleprices.organization_id = documents_2.organization_id) AND (salesarticleprices.bon3_id = documents_2.id)) "
                    + " LEFT OUTER JOIN Documents documents_3 ON (salesarticleprices.bon4_id = documents_3.id) AND (salesarticleprices.organization_id = documents_3.organization_id)) "
                    + " LEFT OUTER JOIN Documents documents_4 ON (salesarticleprices.organization_id = documents_4.organization_id) AND (salesarticleprices.bon5_id = documents_4.id)) "
                    + " LEFT OUTER JOIN Documents coursedoc ON (salesarticleprices.organization_id = coursedoc.organization_id) AND (salesarticleprices.course_bon_id = coursedoc.id) "
                    + " LEFT OUTER JOIN VirtualDocuments vcoursedoc ON (salesarticleprices.organization_id = vcoursedoc.organization_id) AND (salesarticleprices.vcourse_bon_id = vcoursedoc.id) "
                    + " LEFT OUTER JOIN VirtualDocuments virtualdocuments ON (salesarticleprices.organization_id = virtualdocuments.organization_id) AND (salesarticleprices.vbon1_id = virtualdocuments.id)) "
                    + "LEFT OUTER JOIN VirtualDocuments virtualdocuments_1 ON (salesarticleprices.vbon2_id = virtualdocuments_1.id) AND (salesarticleprices.organization_id = virtualdocuments_1.organization_id)) "
                    + "LEFT OUTER JOIN VirtualDocuments virtualdocuments_2 ON (salesarticleprices.organization_id = virtualdocuments_2.organization_id) AND (salesarticleprices.vbon3_id = virtualdocuments_2.id)) "
                    + "LEFT OUTER JOIN VirtualDocuments virtualdocuments_3 ON (salesarticleprices.vbon4_id = virtualdocuments_3.id) AND (salesarticleprices.organization_id = virtualdocuments_3.organization_id)) "
                    + "LEFT OUTER JOIN VirtualDocuments virtualdocuments_4 ON (salesarticleprices.organization_id = virtualdocuments_4.organization_id) AND (salesarticleprices.vbon5_id = virtualdocuments_4.id)) "
                    + "LEFT OUTER JOIN StockArticles stockarticles ON (salesarticleprices.organization_id = stockarticles.organization_id) AND (salesarticleprices.stockarticle_id = stockarticles.id)) "
                    + "LEFT OUTER JOIN Tags_SalesArticlePrices tags_salesarticleprices ON (tags_salesarticleprices.organization2_id = salesarticleprices.organization_id) AND (tags_salesarticleprices.salesarticleprices_id = salesarticleprices.id)) "
                    + "LEFT OUTER JOIN Tags tags ON (tags_salesarticleprices.organization1_id = tags.organization_id) AND (tags_salesarticleprices.tag_id = tags.id)) "
                    + "LEFT OUTER JOIN TenderAssociation tenderassociation ON (tenderassociation.article_price_id = salesarticleprices.id) AND (tenderassociation.organization1_id = salesarticleprices.organization_id)) "
                    + "LEFT OUTER JOIN SalesArticles salesarticles ON (tenderassociation.tender_article_id = salesarticles.id) AND (tenderassociation.organization2_id = salesarticles.organization_id)) "
                    + "LEFT OUTER JOIN SalesArticleDDModes salesarticleddmodes ON (salesarticleddmodes.organization_id = salesarticleprices.organization_id) AND (salesarticleddmodes.salesarticle_id = salesarticleprices.article_id) AND (salesarticleddmodes.menucard_id = salesarticleprices.menucard_id) AND (salesarticleddmodes.site_id = salesarticleprices.site_id)) "
                    + "LEFT OUTER JOIN Waiters waiters ON (salesarticleddmodes.waiter_id = waiters.id) AND (salesarticleddmodes.organization_id = waiters.organization_id)) "
                    + "LEFT OUTER JOIN Terminals terminals ON (salesarticleddmodes.dd_id = terminals.id) AND (salesarticleddmodes.organization_id = terminals.organization_id)"
                    + " WHERE salesarticleprices.organization_id = " + appctx.getOrganizationId()
                    + (ids != null ? " AND salesarticleprices.article_id IN (" + ids + ")" : "")
                    + " ORDER BY salesarticleprices.article_id ASC ;";
            // The tag, tender and dd mode joins can return the same price several times, once per
            // tag or tender combination. The rows are ordered by article id.
            List<List<Object>> prices = appctx.getPersistencySession().executeJdbcQueryArray(sql);
            for (List<Object> price : prices) {
                // A price whose article is not in the result list is skipped.
                Map<String, Object> article = getArticleMap(list, (Integer) price.get(0));
                if (article == null) {
                    continue;
                }
                List<Map<String, Object>> priceList = (List<Map<String, Object>>) article.get("prices");
                // A price id seen before only merges its extra tag and tender into the existing
                // map.
                Map<String, Object> map = getArticlePriceMap(priceList, (Integer) price.get(1));
                if (map == null) {
                    // index starts at 0, so the first ++index reads column 1, the price id. Each
                    // pre-increment moves to the next column.
                    int index = 0;
                    map = new HashMap<String, Object>();
                    priceList.add(map);
                    map.put("id", price.get(++index));
                    map.put("active", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("site.number", String.valueOf(price.get(++index)));
                    map.put("site.name", price.get(++index));
                    map.put("menucard.number", String.valueOf(price.get(++index)));
                    map.put("menucard.name", price.get(++index));
                    // For each number/name pair the number sits at index and the name at index +
                    // 1. The bare index++ after each block steps over the name, so the pair is
                    // skipped whole even when the number is null.
                    if (price.get(++index) != null) {
                        map.put("vat1.number", String.valueOf(price.get(index)));
                        map.put("vat1.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("vat2.number", String.valueOf(price.get(index)));
                        map.put("vat2.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("vat3.number", String.valueOf(price.get(index)));
                        map.put("vat3.name", price.get(index + 1));
                    }
                    index++;
                    // Documents: bon1 to bon5 and the course bon come from the Documents joins,
                    // columns 13 to 24.
                    if (price.get(++index) != null) {
                        map.put("bon1.number", String.valueOf(price.get(index)));
                        map.put("bon1.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon2.number", String.valueOf(price.get(index)));
                        map.put("bon2.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon3.number", String.valueOf(price.get(index)));
                        map.put("bon3.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon4.number", String.valueOf(price.get(index)));
                        map.put("bon4.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon5.number", String.valueOf(price.get(index)));
                        map.put("bon5.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("coursebon.number", String.valueOf(price.get(index)));
                        map.put("coursebon.name", price.get(index + 1));
                    }
                    index++;
                    // The virtual documents write the same coursebon and bon keys with a "v_"
                    // prefix on the number. They are written after the real documents, so when
                    // both are set the virtual one wins.
                    if (price.get(++index) != null) {
                        map.put("coursebon.number", "v_" + String.valueOf(price.get(index)));
                        map.put("coursebon.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon1.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon1.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon2.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon2.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon3.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon3.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon4.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon4.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon5.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon5.name", price.get(index + 1));
                    }
                    index++;
                    // After the stock article pair index is 38, so price1 below reads column 39.
                    if (price.get(++index) != null) {
                        map.put("stockarticles.number", String.valueOf(price.get(index)));
                        map.put("stockarticles.name", price.get(index + 1));
                    }
                    index++;
                    // price1 and the price per unit are formatted with formatDouble4. The other
                    // prices use formatDouble.
                    map.put("price1",
                            formatDouble4(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price2",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price3",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price4",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price5",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price6",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price7",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price8",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price9",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price10",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price11",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price12",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price13",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price14",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price15",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price16",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price17",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price18",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price19",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price20",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("priceperunit", formatDouble4(
                            MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("fixedprice",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    // The pricemap columns are put into the map as raw values, with no conversion.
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
                    // Null preparation, bon delay and controlling times are exported as "0".
                    map.put("preparationtime",
                            price.get(++index) == null ? "0" : String.valueOf(price.get(index)));
                    map.put("bondelay", price.get(++index) == null ? "0" : String.valueOf(price.get(index)));
                    map.put("controllingtime",
                            price.get(++index) == null ? "0" : String.valueOf(price.get(index)));

                    // Only the first row's tag is added here. Later rows of the same price add
                    // theirs in the else branch, with duplicates removed.
                    List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
                    map.put("tags", tags);
                    if (price.get(++index) != null) {
                        Map<String, Object> tag = new HashMap<String, Object>();
                        tags.add(tag);
                        tag.put("number", String.valueOf(price.get(index)));
                        tag.put("name", price.get(index + 1));
                    }
                    // This skips the tag name, so the next ++index reads the tender article id at
                    // column 94.
                    index++;

                    DomainObjectOverview tenders = new DomainObjectOverviewImpl();
                    map.put("tenderlist", tenders);
                    if (price.get(++index) != null) {
                        // A tender entry takes the id, number and name from columns 94 to 96.
                        tenders.add(new DomainObjectOverview.Entry(((Integer) price.get(index)).intValue(),
                                ((Integer) price.get(index + 1)).intValue(), (String) price.get(index + 2)));
                    }
                    // These two steps skip the tender number and name, so the next ++index reads
                    // the dd mode active flag at column 97.
                    index++;
                    index++;
                    // The six dd fields are filled only when a SalesArticleDDModes row matched,
                    // that is when its active column is not null.
                    if (price.get(++index) != null) {
                        map.put("dd.active", "Y".equals(price.get(index)) ? "true" : "false");
                        map.put("dd.mode", price.get(++index));
                        map.put("dd.terminal.number", String.valueOf(price.get(++index)));
                        map.put("dd.terminal.name", price.get(++index));
                        map.put("dd.tapster.number", String.valueOf(price.get(++index)));
                        map.put("dd.tapster.name", price.get(++index));
                    }
                    // The price id keys the three per-price association queries below.
                    int id = ((Integer) price.get(1)).intValue();
                    // Each new price runs three more queries for its chain articles, tender
                    // exclusions and tender meccodes, each ordered by number.
                    List<List<Object>> chainarticles = appctx.getPersistencySession().executeJdbcQueryArray(
                            "SELECT salesarticles.id, salesarticles.number, salesarticles.name"
                                    + " FROM (ChainAssociation chainassociation JOIN SalesArticles salesarticles ON (chainassociation.chain_article_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) JOIN SalesArticlePrices salesarticleprices ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id)"
                                    + " WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = "
                                    + appctx.getOrganizationId() + ")" + " ORDER BY salesarticles.number ASC;");
                    // An empty overview is always put in the map, so "chainlist" is present even
                    // when there are no chain articles.
                    DomainObjectOverview chains = new DomainObjectOverviewImpl();
                    map.put("chainlist", chains);
                    if (!chainarticles.isEmpty()) {
                        for (List<Object> art : chainarticles) {
                            chains.add(new DomainObjectOverview.Entry(((Integer) art.get(0)).intValue(),
                                    ((Integer) art.get(1)).intValue(), (String) art.get(2)));
                        }
                    }
                    chainarticles.clear();
                    List<List<Object>> tenderexclusions = appctx.getPersistencySession().executeJdbcQueryArray(
                            "SELECT salesarticles.id, salesarticles.number, salesarticles.name"
                                    + " FROM (TenderExclusiveAssociation chainassociation JOIN SalesArticles salesarticles ON (chainassociation.tender_article_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) JOIN SalesArticlePrices salesarticleprices ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id)"
                                    + " WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = "
                                    + appctx.getOrganizationId() + ")" + " ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview tenderexclusionlist = new DomainObjectOverviewImpl();
                    map.put("tenderexclusionlist", tenderexclusionlist);
                    if (!tenderexclusions.isEmpty()) {
                        for (List<Object> art : tenderexclusions) {
                            tenderexclusionlist.add(new DomainObjectOverview.Entry(
                                    ((Integer) art.get(0)).intValue(), ((Integer) art.get(1)).intValue(),
                                    (String) art.get(2)));
                        }
                    }
                    tenderexclusions.clear();
                    // Here the alias salesarticles stands for MecCodes, so the entries are
                    // meccodes, not sales articles.
                    List<List<Object>> tendermecs = appctx.getPersistencySession().executeJdbcQueryArray(
                            "SELECT salesarticles.id, salesarticles.number, salesarticles.name"
                                    + " FROM (TenderMecAssociation chainassociation JOIN MecCodes salesarticles ON (chainassociation.meccode_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) JOIN SalesArticlePrices salesarticleprices ON (chainassociation.salesarticleprices_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id)"
                                    + " WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = "
                                    + appctx.getOrganizationId() + ")" + " ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview tendermeclist = new DomainObjectOverviewImpl();
                    map.put("tendermeclist", tendermeclist);
                    if (!tendermecs.isEmpty()) {
                        for (List<Object> art : tendermecs) {
                            tendermeclist.add(new DomainObjectOverview.Entry(
                                    ((Integer) art.get(0)).intValue(), ((Integer) art.get(1)).intValue(),
                                    (String) art.get(2)));
                        }
                    }
                    tendermecs.clear();
                } else {
                    // further joined rows of a known price only contribute extra tags and tenders
                    List<Map<String, Object>> tags = (List<Map<String, Object>>) map.get("tags");
                    // Column 92 is the tag number. Tags are matched on their number as a string,
                    // so a tag seen on an earlier row is not added twice.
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
                    // Column 94 is the tender article id. Tenders are matched on their id, and a
                    // new one takes its number and name from columns 95 and 96.
                    if (price.get(94) != null) {
                        boolean found = false;
                        for (DomainObjectOverview.Entry tender : tenders) {
                            if (tender.getId() == ((Integer) price.get(94)).intValue()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            tenders.add(new DomainObjectOverview.Entry(((Integer) price.get(94)).intValue(),
                                    ((Integer) price.get(95)).intValue(), (String) price.get(96)));
                        }
                    }
                }
                // The price list is sorted again after every row, so it stays in
                // SalesArticlePriceComparator order whichever price changed last.
                Collections.sort(priceList, new SalesArticlePriceComparator());
            }
            prices.clear();
        } finally {
            // The application context is closed whether the queries succeed or throw.
            closeApplicationContext(appctx);
        }
        return list;
    }


	private Map<String, Object> getArticleMap(List<Map<String, Object>> list, Integer id)
	{
		for (Map<String, Object> map : list)
			if (((Integer) map.get("id")).intValue() == id.intValue())
				return map;

		return null;
	}

	private Map<String, Object> getArticlePriceMap(List<Map<String, Object>> list, Integer id)
	{
		for (Map<String, Object> map : list)
			if (((Integer) map.get("id")).intValue() == id.intValue())
				return map;

		return null;
	}

	public List<Map<String, Object>> getArticles(SalesArticleType type, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite)
	{
		if (!isLoggedIn())
			return null;
		List<Integer> ids = null;
		if (parentMecCode != -1 || parentDetailCategory != -1 || parentSite != -1 || parentMenuCard != -1)
		{
			ApplicationContext appctx = getApplicationContext();
			ids = new ArrayList<Integer>();
			List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
					"SELECT salesarticles.id " + "FROM ((((((SalesArticlePrices salesarticleprices " + "	JOIN Sites sites " + "		ON (salesarticleprices.organization_id = sites.organization_id) " + "		AND (salesarticleprices.site_id = sites.id)) 	" + "	JOIN MenuCards menucards " + "		ON (salesarticleprices.organization_id = menucards.organization_id) " + "		AND (salesarticleprices.menucard_id = menucards.id)) " + "	RIGHT OUTER JOIN SalesArticles salesarticles " + "		ON (salesarticleprices.organization_id = salesarticles.organization_id) " + "		AND (salesarticleprices.article_id = salesarticles.id)) " + "	JOIN MecCodes meccodes " + "		ON (salesarticles.organization_id = meccodes.organization_id) " + "		AND (salesarticles.meccode_id = meccodes.id)) " + "	JOIN DetailCategories detailcategories " + "		ON (salesarticles.organization_id = detailcategories.organization_id) " + "		AND (salesarticles.detailcategory_id = detailcategories.id)) " + "	LEFT OUTER JOIN MecCodes_SalesArticles meccodes_salesarticles " + "		ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) " + "		AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) " + "	LEFT OUTER JOIN MecCodes meccodes_1 " + "		ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) " + "		AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) " + "WHERE salesarticles.organization_id = " + appctx.getOrganizationId() + (parentMecCode != -1 ? " AND (meccodes.number = " + parentMecCode + " OR meccodes_1.number = " + parentMecCode + ")" : "") + (parentDetailCategory != -1 ? " AND detailcategories.number = " + parentDetailCategory : "") + (parentSite != -1 ? " AND sites.number = " + parentSite : "") + (parentMenuCard != -1 ? " AND menucards.number = " + parentMenuCard : "") + ";");
			for (List<Object> id : result)
				if (!ids.contains(id.get(0)))
					ids.add((Integer) id.get(0));
			closeApplicationContext(appctx);
		}
		return getArticlesV2(type, ids);
	}

	public List<Map<String, Object>> getArticles(String query, SalesArticleType type, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite)
	{
		if (!isLoggedIn())
			return null;
		List<Integer> ids = null;
		if (query != null || parentMecCode != -1 || parentDetailCategory != -1 || parentSite != -1 || parentMenuCard != -1)
		{
			ApplicationContext appctx = getApplicationContext();
			ids = new ArrayList<Integer>();
			List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
					("SELECT salesarticles.id " + "FROM (((((((((Categories categories " + "	JOIN GrossCategories grosscategories " + "			ON (categories.organization_id = grosscategories.organization_id) " + "			AND (categories.grosscategory_id = grosscategories.id)) " + "		JOIN DetailCategories detailcategories " + "			ON (detailcategories.organization_id = categories.organization_id) " + "			AND (detailcategories.category_id = categories.id)) " + "	JOIN SalesArticles salesarticles " + "           ON (salesarticles.organization_id = detailcategories.organization_id) " + "           AND (salesarticles.detailcategory_id = detailcategories.id)) " + "	JOIN MecCodes meccodes " + "           ON (salesarticles.organization_id = meccodes.organization_id) " + "           AND (salesarticles.meccode_id = meccodes.id)) " + "	JOIN MecCodeGroups meccodegroups " + "			ON (meccodes.meccodegroup_id = meccodegroups.id) " + "			AND (meccodes.organization_id = meccodegroups.organization_id)) " + "	LEFT OUTER JOIN SalesArticlePrices salesarticleprices " + "			ON (salesarticleprices.organization_id = salesarticles.organization_id) " + "			AND (salesarticleprices.article_id = salesarticles.id)) " + "    JOIN Sites sites " + "			ON (salesarticleprices.organization_id = sites.organization_id) " + "			AND (salesarticleprices.site_id = sites.id)) "
					+ "	JOIN MenuCards menucards " + "			ON (salesarticleprices.organization_id = menucards.organization_id) " + "			AND (salesarticleprices.menucard_id = menucards.id)) " + "	LEFT OUTER JOIN MecCodes_SalesArticles meccodes_salesarticles " + "			ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) " + "			AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) " + "	LEFT OUTER JOIN MecCodes meccodes_1 " + "			ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) " + "			AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) " + "WHERE ((UPPER(salesarticles.name) LIKE UPPER(:name))" + " OR (UPPER(meccodes.name) LIKE UPPER(:name)) " + "	OR (UPPER(meccodegroups.name) LIKE UPPER(:name)) " + " OR (UPPER(detailcategories.name) LIKE UPPER(:name)) " + "OR (UPPER(categories.name) LIKE UPPER(:name)) " + "OR (UPPER(grosscategories.name) LIKE UPPER(:name)) " + "OR (UPPER(sites.name) LIKE UPPER(:name)) " + "OR (UPPER(menucards.name) LIKE UPPER(:name)) " + "OR (UPPER(meccodes_1.name) LIKE UPPER(:name)) " + "OR (CONCAT(salesarticles.number) LIKE UPPER(:name)))")
					.replace(":name", "'" + (query == null ? null : query.replace("'", "''")) + "'") + " AND salesarticles.organization_id = " + appctx.getOrganizationId() + (parentMecCode != -1 ? " AND meccodes.number = " + parentMecCode : "") + (parentDetailCategory != -1 ? " AND detailcategories.number = " + parentDetailCategory : "") + (parentSite != -1 ? " AND sites.number = " + parentSite : "") + (parentMenuCard != -1 ? " AND menucards.number = " + parentMenuCard : "")
							+ ";");
			for (List<Object> id : result)
				if (!ids.contains(id.get(0)))
					ids.add((Integer) id.get(0));
			closeApplicationContext(appctx);
		}
		return getArticlesV2(type, ids);
	}

	public DomainObjectOverview getArticleOverview(SalesArticleType type)
	{
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = new DomainObjectOverviewImpl();
		List<Map<String, Object>> list = getArticles(type, -1, -1, -1, -1);
		for (Map<String, Object> m : list)
		{
			if (type != null && !type.name().equals(m.get("type")))
				continue;
			Entry e = new Entry(((Integer) m.get("id")).intValue(), Integer.valueOf((String) m.get("number")).intValue(), (String) m.get("name"));
			e.getParams().put("type", SalesArticleType.valueOf((String) m.get("type")));
			e.getParams().put("number1", m.get("number1"));
			e.getParams().put("number2", m.get("number2"));
			o.add(e);
		}
		closeApplicationContext(appctx);
		return o;
	}

	public DomainObjectOverview getArticleOverview(String query, SalesArticleType type)
	{
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = new DomainObjectOverviewImpl();
		List<Map<String, Object>> list = getArticles(query, type, -1, -1, -1, -1);
		for (Map<String, Object> m : list)
		{
			if (type != null && !type.name().equals(m.get("type")))
				continue;
			Entry e = new Entry(((Integer) m.get("id")).intValue(), Integer.valueOf((String) m.get("number")).intValue(), (String) m.get("name"));
			e.getParams().put("type", m.get("type"));
			o.add(e);
		}
		closeApplicationContext(appctx);
		return o;
	}

	public DomainObjectOverview getArticleOverview(String query, SalesArticleType type, int parentMenuCard, int parentSite)
	{
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = new DomainObjectOverviewImpl();
		List<Map<String, Object>> list = getArticles(query, type, -1, -1, parentMenuCard, parentSite);
		for (Map<String, Object> m : list)
		{
			if (type != null && !type.name().equals(m.get("type")))
				continue;
			Entry e = new Entry(((Integer) m.get("id")).intValue(), Integer.valueOf((String) m.get("number")).intValue(), (String) m.get("name"));
			e.getParams().put("type", m.get("type"));
			o.add(e);
		}
		closeApplicationContext(appctx);
		return o;
	}

	private Map<String, Object> mapArticle(ApplicationContext appctx, SalesArticle article)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if (article != null)
		{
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
			if (article.getFiscalClass() != null)
			{
				map.put("fiscalclass.number", String.valueOf(article.getFiscalClass().getNumber()));
				map.put("fiscalclass.name", article.getFiscalClass().getName());
			}

			map.put("active", article.isActive() ? "true" : "false");
			map.put("locked", article.isLocked() ? "true" : "false");
			if (article.getImage() != null)
				map.put("image", article.getImage());
			if (article.getSortOrder() != null)
				map.put("sortorder", String.valueOf(article.getSortOrder().getNumber()));
			if (article.getPriceLevel() != null)
				map.put("pricelevel", String.valueOf(article.getPriceLevel().getNumber()));
			map.put("minusprice", article.isMinusPrice() ? "true" : "false");
			map.put("splitallowed", article.isSplitAllowed() ? "true" : "false");
			map.put("negativeTender", article.isNegativeTender() ? "true" : "false");
			map.put("colour", article.getColour().toString());
			map.put("usenetto", "true");

			map.put("quantitycontrolactive", article.isQuantityControlActive() ? "true" : "false");
			map.put("usestandardquantity", article.isStandardQuantityActive() ? "true" : "false");
			String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
			String currentQuantity = formatDouble6(MathImpl.getInstance().convert(article.getCurrentQuantity(), format));
			if (currentQuantity.endsWith("000000"))
				currentQuantity = currentQuantity.substring(0, currentQuantity.length() - 7); // if complete double is 000000 assume its a integer
			map.put("currentquantity", currentQuantity);
			String standardQuantity = formatDouble6(MathImpl.getInstance().convert(article.getStandardQuantity(), format));
			if (standardQuantity.endsWith("000000"))
				standardQuantity = standardQuantity.substring(0, standardQuantity.length() - 7); // if complete double is 000000 assume its a integer
			map.put("standardquantity", standardQuantity);
			String notificationQuantity = formatDouble6(MathImpl.getInstance().convert(article.getNotificationQuantity(), format));
			if (notificationQuantity.endsWith("000000"))
				notificationQuantity = notificationQuantity.substring(0, notificationQuantity.length() - 7); // if complete double is 000000 assume its a integer
			map.put("notificationquantity", notificationQuantity);
			String delayedQuantity = formatDouble6(MathImpl.getInstance().convert(article.getNewQuantity(), format));
			if (delayedQuantity.endsWith("000000"))
				delayedQuantity = delayedQuantity.substring(0, delayedQuantity.length() - 7); // if complete double is 000000 assume its a integer
			map.put("delayedquantity", delayedQuantity);
			SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
			map.put("delaytimestamp", sdf.format(new Date(article.getQuantityTimestamp())));

			List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();
			for (SalesArticlePrice price : article.getPrices())
				prices.add(mapArticlePrice(appctx, article, price));

			Collections.sort(prices, new SalesArticlePriceComparator());

			map.put("prices", prices);

			DomainObjectOverview meccodes = new DomainObjectOverviewImpl();
			for (MecCode m : article.getMecCodes())
				meccodes.add(new Entry(m.getId(), m.getNumber(), m.getName()));
			map.put("meccodes", meccodes);

			map.put("priority", article.getPriority());

			map.put("number1", article.getNumber1());
			map.put("number2", article.getNumber2());
		}
		return map;
	}




	private Map<String, Object> mapArticlePrice(ApplicationContext appctx,
			SalesArticle article, SalesArticlePrice price)
	{
		MasterDataManager mManager = (MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx,
				"MasterDataManager");
		String format = mManager.getMasterDataValue(appctx, "Decimal Places");
		Map<String, Object> map = new HashMap<>();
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
			map.put("provisionfree", price.isProvisionFree());
			map.put("rabattable", price.isRabattable());
			map.put("weightingarticle", price.isWeightingArticle() ? "true" : "false");
			map.put("withfax", price.isWithFax() ? "true" : "false");
			map.put("showtenders", price.showTenders() ? "true" : "false");
			map.put("cancellationreason", price.isCancellationReasonMandatory() ? "true" : "false");
			DomainObjectOverview tenders = new DomainObjectOverviewImpl();
			for (SalesArticle a : price.getTenderArticles())
				tenders.add(new DomainObjectOverview.Entry(a.getId(), a.getNumber(), a.getName()));
			map.put("tenderlist", tenders);
			DomainObjectOverview chains = new DomainObjectOverviewImpl();
			for (SalesArticle a : price.getChainArticles())
				chains.add(new DomainObjectOverview.Entry(a.getId(), a.getNumber(), a.getName()));
			map.put("chainlist", chains);
			map.put("preparationtime", price.getPreparationTime());
			map.put("controllingtime", price.getControllingTime());
			map.put("bondelay", price.getBonDelay());
			map.put("manualprint", price.isManualPrinting() ? "true" : "false");
			if (price.getStockArticle() != null) {
				map.put("stockarticle.number", String.valueOf(price.getStockArticle().getNumber()));
				map.put("stockarticle.name", price.getStockArticle().getName());
			}
			List<Map<String, Object>> tags = new ArrayList<>();
			for (Tag t : price.getTags()) {
				Map<String, Object> tag = new HashMap<>();
				tags.add(tag);
				tag.put("number", String.valueOf(t.getNumber()));
				tag.put("name", t.getName());
			}
			map.put("tags", tags);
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

	@Override
	public boolean checkArticle(int artnr, String number) throws AmadeusConfigurationException
	{
		if (!isLoggedIn())
			return false;
		ApplicationContext appctx = getApplicationContext();
		try {
			amadeus.branch.article.dao.SalesArticleDao.getInstance()
					.checkNumbers(appctx, artnr, number, null, false, true);
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public boolean checkPluNumber(int artnr, int number, String alphacode, int plulistnr)
			throws AmadeusConfigurationException
	{
		if (!isLoggedIn())
			return false;
		ApplicationContext appctx = getApplicationContext();
		try {
			amadeus.branch.article.dao.SalesArticleDao.getInstance()
					.checkNumbers(appctx, number, alphacode, number + "", true, false);
			String mysql = "Select plunumbers.alphacode, plunumbers.number from PluNumbers plunumbers ";
			mysql += " INNER JOIN PluLists plulists  ON (plunumbers.list = plulists.id) AND (plunumbers.organization_id = plulists.organization_id)";
			int alphaasnumber = 0;
			try {
				alphaasnumber = new Integer(alphacode);
			} catch (NumberFormatException e) {
				alphaasnumber = 0;
			}
			// escape the alphacode before it goes into the SQL literal
			String safeAlphacode = StringUtils.replace(StringUtils.replace(alphacode, "\\", "\\\\"), "'", "''");
			String where = " WHERE (plunumbers.alphacode = '" + safeAlphacode + "' OR plunumbers.number = " + alphaasnumber
					+ " ) AND (plulists.number != " + plulistnr + ")";
			String where1 = " WHERE (plunumbers.alphacode = '" + number + "' OR plunumbers.number = " + number
					+ " ) AND (plulists.number != " + plulistnr + ")";
			String whrerorg = " AND plunumbers.organization_id = " + appctx.getOrganizationId();
			if (alphaasnumber != 0 && StringUtils.trimToNull(alphacode) != null) {
				List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(mysql + where + whrerorg);
				if (result.size() > 0) {
					throw new AmadeusConfigurationException(
							"Alphacode " + alphacode + " ist in anderen Plu Liste vorhanden");
				}
			}
			List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(mysql + where1 + whrerorg);
			if (result.size() > 0) {
				throw new AmadeusConfigurationException(
						"PluNumber " + number + " ist in anderen Plu Liste vorhanden");
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public int isArticleNumberAvailable(int number, boolean getnextnumber)
	{
		if (!isLoggedIn())
			return 0;

		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		try {
			final DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
					"SalesArticleDao");

			final SalesArticle article = (SalesArticle) dao.readByNumber(appctx, number);

			if (article != null || number == 0) {
				if (getnextnumber) {
					proposedNumber = SalesArticleDao.getInstance().getNextAvailableNumber(appctx);
				} else {
					proposedNumber = number;
				}
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return proposedNumber;
	}

	@Override
	public String isArticleNumberinPluList(int number)
	{
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		String[] names = PluNumberManagerImpl.getInstance().getListFromPLUNumber(appctx, number);
		if (names != null) {
			String ret = "";
			for (String n : names)
				ret += n + " ";
			closeApplicationContext(appctx);
			return ret;
		}
		closeApplicationContext(appctx);
		return null;
	}

	@Override
	public Integer getAlternativeArticleName(String number)
	{
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		if (StringUtils.trimToNull(number) == null) {
			closeApplicationContext(appctx);
			return null;
		}

		try {
			// escape the number before it goes into the SQL literal
			String safeNumber = StringUtils.replace(StringUtils.replace(number, "\\", "\\\\"), "'", "''");
			String mysql = "SELECT number FROM SalesArticles WHERE '" + safeNumber
					+ "' IN( number1, number2) AND organization_id = " + appctx.getOrganizationId() + ";";
			List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray(mysql);
			if (list.isEmpty())
				return null;
			return (Integer) list.get(0).get(0); // gibt dann die Nummer zurück
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeApplicationContext(appctx);
		}
	}

	@Override
	public boolean isArticleNameAvailable(String name, int nbr)
	{
		if (!isLoggedIn())
			return false;

		ApplicationContext appctx = getApplicationContext();
		final DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"SalesArticleDao");
		final SalesArticle article = (SalesArticle) dao.readByName(appctx, name);
		closeApplicationContext(appctx);
		return article == null || article.getNumber() == nbr;
	}

	@Override
	public Map<String, Object> makeNewArticle(int parentMenuCard, int parentSite)
	{
		ApplicationContext appctx = getApplicationContext();
		Map<String, Object> response = new HashMap<>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(this.isArticleNumberAvailable(0, true)));
		response.put("financetype.number", "1");
		response.put("financetype.name", "Umsatz");
		response.put("active", "true");
		response.put("quantitycontrolactive", "false");
		response.put("usestandardquantity", "false");
		response.put("currentquantity", "0");
		response.put("standardquantity", "0");
		response.put("notificationquantity", "0");
		response.put("priority", "0");

		List<Map<String, Object>> prices = new ArrayList<>();

		if (parentMenuCard != -1) {
			final MenuCard m = (MenuCard) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, parentMenuCard);
			if (m != null) {
				for (final Site s : m.getAssignedSites()) {
					final Map<String, Object> price = new HashMap<>();
					price.put("menucard.number", String.valueOf(m.getNumber()));
					price.put("menucard.name", m.getName());
					price.put("site.number", String.valueOf(s.getNumber()));
					price.put("site.name", s.getName());
					price.put("active", "true");
					for (int i = 1; i < 20; i++)
						price.put("price" + i, "0,00");
					price.put("priceperunit", "0,00");
					price.put("fixedprice", "0,00");
					prices.add(price);
				}
			}
		} else if (parentSite != -1) {
			final Site s = (Site) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "SiteDao")).readByNumber(appctx, parentSite);
			if (s != null) {
				final MenuCard[] menucards = (MenuCard[]) ((DataAccessObject) ApplicationController.getInstance()
						.getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
				if (menucards != null) {
					for (final MenuCard m : menucards) {
						if (m.getAssignedSites().contains(s)) {
							final Map<String, Object> price = new HashMap<>();
							price.put("menucard.number", String.valueOf(m.getNumber()));
							price.put("menucard.name", m.getName());
							price.put("site.number", String.valueOf(s.getNumber()));
							price.put("site.name", s.getName());
							price.put("active", "true");
							price.put("preparationtime", "0");
							price.put("controllingtime", "0");
							price.put("bondelay", "0");
							for (int i = 1; i < 20; i++)
								price.put("price" + i, "0,00");
							price.put("priceperunit", "0,00");
							price.put("fixedprice", "0,00");
							prices.add(price);
						}
					}
				}
			}
		} else {
			final Map<String, Object> price = new HashMap<>();
			price.put("menucard.number", "0");
			price.put("site.number", "0");
			price.put("active", "true");
			for (int i = 1; i < 20; i++)
				price.put("price" + i, "0,00");
			price.put("priceperunit", "0,00");
			price.put("fixedprice", "0,00");
			prices.add(price);
		}

		response.put("prices", prices);

		closeApplicationContext(appctx);
		return response;
	}



  /**
 * Web-facing session handler; saveArticle turns a flat map of string fields sent by the client
 * into a sales article with its per menu card and site prices and dispatch modes.
 */


    /**
     * Creates or updates a sales article from string fields. An absent "oldnbr" means a new
     * article; otherwise the article with that number is loaded. Returns the mapped article, or
     * null when the old number is not found or a required reference cannot be parsed or resolved.
     * Missing or unparseable "number" and "priority" become 0, unknown "type" becomes MAIN, and a
     * missing "colour" becomes NOTSET.
     */
    @Override
    public Map<String, Object> saveArticle(Map<String, Object> article) {
        Map<String, Object> response = null;
        // -1 marks a new article; any other value must be the article's current number. A
        // non-numeric value throws NumberFormatException out of the method before the context is
        // opened.
        int oldnbr = article.get("oldnbr") != null ? Integer.valueOf((String) article.get("oldnbr")) : -1;
        ApplicationContext appctx = getApplicationContext();
        try {
            SalesArticle a;
            if (oldnbr == - 1) {
                a = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).newInstance(appctx);
            } else {
                a = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, oldnbr);
            }
            // A null here means the old number did not resolve; nothing is written and null is
            // returned.
            if (a != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String) article.get("number"));
                } catch (NumberFormatException exc) {
                    nbr = 0;
                }
                a.setNumber(nbr);
                a.setName((String) article.get("name"));
                a.setDescription((String) article.get("description"));
                // The image is only touched when a non-blank value is sent: "-1" clears it, a
                // blank or absent value keeps the stored image.
                if (StringUtils.trimToNull((String) article.get("image")) != null) {
                    if ("-1".equals(article.get("image"))) {
                        a.setImage(null);
                    } else {
                        a.setImage((String) article.get("image"));
                    }
                }
                a.setActive("true".equals(article.get("active")));
                a.setLocked("true".equals(article.get("locked")));
                try {
                    ((SalesArticleImpl) a).setType(SalesArticleType.valueOf((String) article.get("type")));
                } catch (IllegalArgumentException exc) {
                    ((SalesArticleImpl) a).setType(SalesArticleType.MAIN);
                } catch (NullPointerException exc) {
                    ((SalesArticleImpl) a).setType(SalesArticleType.MAIN);
                }
                a.setDescription1((String) article.get("description1"));
                a.setDescription2((String) article.get("description2"));
                a.setDescription3((String) article.get("description3"));
                a.setDescription4((String) article.get("description4"));
                a.setDescription5((String) article.get("description5"));
                ((SalesArticleImpl) a).setInstructions((String) article.get("instructions"));
                ((SalesArticleImpl) a).setName1((String) article.get("name1"));
                ((SalesArticleImpl) a).setName2((String) article.get("name2"));
                ((SalesArticleImpl) a).setName3((String) article.get("name3"));
                ((SalesArticleImpl) a).setName4((String) article.get("name4"));
                ((SalesArticleImpl) a).setName5((String) article.get("name5"));
                ((SalesArticleImpl) a).setDisplayName((String) article.get("displayname"));
                a.setMinusPrice("true".equals(article.get("minusprice")));
                a.setSplitAllowed("true".equals(article.get("splitallowed")));
                a.setNegativeTender("true".equals(article.get("negativeTender")));
                // Only a missing colour falls back to NOTSET; a value that is not a Colour
                // constant throws IllegalArgumentException out of the method.
                a.setColour((article.get("colour") == null) ? Colour.NOTSET : Colour.valueOf("" + article.get("colour")));
                a.setUseNetto("true".equals(article.get("usenetto")));
                try {
                    // Detail category is mandatory: a missing, non-numeric or unknown number
                    // aborts with null before anything is saved. The price defaults further down
                    // read VAT and bon documents through it.
                    DetailCategory dcat = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, Integer.valueOf((String) article.get("detailcategory")));
                    ((SalesArticleImpl) a).setDetailCategory(dcat);
                    if (dcat == null) {
                        return response;
                    }
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                MecCode mec;
                try {
                    // Finance type must be present and numeric, but an unknown number is stored as
                    // null rather than aborting.
                    FinanceType ftype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, Integer.valueOf((String) article.get("financetype")));
                    ((SalesArticleImpl) a).setFinanceType(ftype);
                    mec = null;
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                try {
                    // The main MEC code is also added to the MEC code list further down when no
                    // explicit list is sent, so it has to be read before that step.
                    mec = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, Integer.valueOf((String) article.get("meccode")));
                    ((SalesArticleImpl) a).setMainMecCode(mec);
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                try {
                    // An absent fiscal class clears it, while a present but non-numeric value
                    // aborts the save.
                    if (article.get("fiscalclass") != null) {
                        FiscalClass fclass = (FiscalClass) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(appctx, Integer.valueOf((String) article.get("fiscalclass")));
                        ((SalesArticleImpl) a).setFiscalClass(fclass);
                    } else {
                        ((SalesArticleImpl) a).setFiscalClass(null);
                    }
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                try {
                    SortOrder so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, Integer.valueOf((String) article.get("sortorder")));
                    // A sort order with id 0 is handled like a missing one and stored as null.
                    if ((so == null) || (so.getId() == 0)) {
                        a.setSortOrder(null);
                    } else {
                        a.setSortOrder(so);
                    }
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                try {
                    PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, Integer.valueOf((String) article.get("pricelevel")));
                    // Same rule as sort order: id 0 or unknown means no price level.
                    if ((plo == null) || (plo.getId() == 0)) {
                        a.setPriceLevel(null);
                    } else {
                        a.setPriceLevel(plo);
                    }
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                // The MEC code list is rebuilt from scratch on every save. Entries that are blank,
                // non-numeric, 0 or unknown are skipped and duplicates are kept once, e.g. "3,
                // 3,x,7" gives codes 3 and 7.
                a.getMecCodes().clear();
                if ((article.get("meccodelist") != null) && !((String) article.get("meccodelist")).isEmpty()) {
                    String[] meccodelist = ((String) article.get("meccodelist")).split(",");
                    for (String meccode : meccodelist) {
                        int mnr;
                        try {
                            mnr = Integer.valueOf(StringUtils.trimToEmpty(meccode));
                        } catch (NumberFormatException exc) {
                            mnr = 0;
                        }
                        if (mnr != 0) {
                            MecCode mc = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, mnr);
                            if ((mc != null) && ! a.getMecCodes().contains(mc)) {
                                a.getMecCodes().add(mc);
                            }
                        }
                    }
                } else if (mec != null) {
                    a.getMecCodes().add(mec);
                }
                a.setQuantityControlActive("true".equals(article.get("quantitycontrolactive")));
                a.setStandardQuantityActive("true".equals(article.get("usestandardquantity")));
                // Quantities arrive as decimal strings and are stored as long values through
                // MathImpl.convert; a missing field gives 0.
                long currentQuantity = (article.get("currentquantity") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) article.get("currentquantity"))) : 0L;
                a.setCurrentQuantity(currentQuantity);
                // Every save resets the quantity timestamp and the pending new quantity to 0.
                a.setQuantityTimestamp(0);
                a.setNewQuantity(0);
                long standardQuantity = (article.get("standardquantity") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) article.get("standardquantity"))) : 0;
                a.setStandardQuantity(standardQuantity);
                long notificationQuantity = (article.get("notificationquantity") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) article.get("notificationquantity"))) : 0;
                a.setNotificationQuantity(notificationQuantity);
                int priority;
                try {
                    priority = Integer.valueOf((String) article.get("priority"));
                } catch (NumberFormatException exc) {
                    priority = 0;
                }
                a.setPriority(priority);
                a.setNumber1(StringUtils.trimToNull((String) article.get("number1")));
                a.setNumber2(StringUtils.trimToNull((String) article.get("number2")));
                // The article is saved and committed here on its own so that it exists before
                // prices and dispatch modes that point to it are added.
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).save(appctx, a);
                appctx.getPersistencySession().commitTransaction();
                // s0 and mc0 are read but not used again in this method.
                Site s0 = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, 0);
                MenuCard mc0 = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, 0);
                int siteNbr;
                try {
                    // A missing or non-numeric site or menu card gives -1, and the price is only
                    // created below when that number resolves.
                    siteNbr = Integer.valueOf((String) article.get("site"));
                } catch (NumberFormatException exc) {
                    siteNbr = -1;
                }
                int menucardNbr;
                try {
                    menucardNbr = Integer.valueOf((String) article.get("menucard"));
                } catch (NumberFormatException exc) {
                    menucardNbr = -1;
                }
                Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, siteNbr);
                MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menucardNbr);
                // A default price for the chosen menu card and site is only added when "createnew"
                // is "true" and no price exists yet for that pair. Its VAT and bon documents are
                // copied from the detail category's category.
                if (menucard != null && site != null && a.getPrice(menucard, site) == null && "true".equals(article.get("createnew"))) {
                    SalesArticlePrice price = a.addPrice(menucard, site);
                    price.setVat1(a.getDetailCategory().getCategory().getVat1());
                    price.setVat2(a.getDetailCategory().getCategory().getVat2());
                    price.setBon1(a.getDetailCategory().getCategory().getBon1());
                    price.setBon2(a.getDetailCategory().getCategory().getBon2());
                    price.setBon3(a.getDetailCategory().getCategory().getBon3());
                    price.setBon4(a.getDetailCategory().getCategory().getBon4());
                    price.setBon5(a.getDetailCategory().getCategory().getBon5());
                    appctx.getPersistencySession().save(price);
                }
                // A "prices" list must be present; a missing one throws NullPointerException once
                // the article has already been committed.
                List<Map<String, Object>> prices = (List<Map<String, Object>>) article.get("prices");
                for (int i = 0 ; i < prices.size() ; i ++) {
                    Map<String, Object> price = prices.get(i);
                    // Each price entry must carry numeric "site.number" and "menucard.number";
                    // otherwise NumberFormatException escapes after earlier commits.
                    Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, Integer.valueOf((String) price.get("site.number")));
                    MenuCard m = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, Integer.valueOf((String) price.get("menucard.number")));
                    SalesArticlePrice p = a.getPrice(m, s);
                    // The non-short-circuit & still evaluates m != null, so a missing price is
                    // only created when both menu card and site resolved.
                    if ((p == null) & (m != null) && s != null) {
                        p = a.addPrice(m, s);
                    }
                    if (p != null) {
                        // For an existing article the entity is reloaded from the store before its
                        // dispatch mode is looked up.
                        if (oldnbr != - 1) {
                            appctx.getPersistencySession().refresh(a);
                        }
                        // Each price has a matching dispatch mode for the same menu card and site,
                        // created here when it is missing.
                        SalesArticleDDMode ddmode = a.getDDMode(m, s);
                        if ((ddmode == null) & (m != null) && s != null) {
                            ddmode = a.addDDMode(m, s);
                        }
                        if (ddmode != null) {
                            // Active unless the mode is exactly "NONE". A missing or unknown mode
                            // also falls back to NONE, but then active stays true.
                            ddmode.setActive(!DDMode.NONE.name().equals(price.get("ddmode")));
                            DDMode mode;
                            try {
                                mode = DDMode.valueOf((String) price.get("ddmode"));
                            } catch (Exception exc) {
                                mode = DDMode.NONE;
                            }
                            ddmode.setDDMode(mode);
                            try {
                                // Any failure to read the terminal, including a missing or
                                // non-numeric number, clears it rather than aborting.
                                Terminal dd = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, Integer.valueOf((String) price.get("dd")));
                                ddmode.setDD(dd);
                            } catch (Exception exc) {
                                ddmode.setDD(null);
                            }
                            try {
                                // "-1" clears the tapster; an unresolvable value also ends as
                                // null.
                                if ("-1".equals(price.get("tapster"))) {
                                    ddmode.setTapster(null);
                                } else {
                                    Waiter tapster = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, Integer.valueOf((String) price.get("tapster")));
                                    ddmode.setTapster(tapster);
                                }
                            } catch (Exception exc) {
                                ddmode.setTapster(null);
                            }
                        }
                        p.setActive("true".equalsIgnoreCase((String) price.get("active")));
                        Vat vat1 = (price.get("vat1.number") != null) ? (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, Integer.valueOf((String) price.get("vat1.number"))) : null;
                        p.setVat1(vat1);
                        Vat vat2 = (price.get("vat2.number") != null) ? (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, Integer.valueOf((String) price.get("vat2.number"))) : null;
                        p.setVat2(vat2);
                        // A "v_" prefix selects a virtual document, whose number follows the
                        // prefix, e.g. "v_12" reads virtual document 12. Without the prefix a
                        // plain document is read. Only the matching setter is called, so the other
                        // kind keeps its earlier value.
                        if ((price.get("bon1.number") != null) && ((String) price.get("bon1.number")).startsWith("v_")) {
                            VirtualDocument bon1 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon1.number")).substring(2)));
                            p.setVBon1(bon1);
                        } else {
                            Document bon1 = (price.get("bon1.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon1.number"))) : null;
                            p.setBon1(bon1);
                        }
                        if ((price.get("bon2.number") != null) && ((String) price.get("bon2.number")).startsWith("v_")) {
                            VirtualDocument bon2 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon2.number")).substring(2)));
                            p.setVBon2(bon2);
                        } else {
                            Document bon2 = (price.get("bon2.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon2.number"))) : null;
                            p.setBon2(bon2);
                        }
                        if ((price.get("bon3.number") != null) && ((String) price.get("bon3.number")).startsWith("v_")) {
                            VirtualDocument bon3 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon3.number")).substring(2)));
                            p.setVBon3(bon3);
                        } else {
                            Document bon3 = (price.get("bon3.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon3.number"))) : null;
                            p.setBon3(bon3);
                        }
                        if ((price.get("bon4.number") != null) && ((String) price.get("bon4.number")).startsWith("v_")) {
                            VirtualDocument bon4 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon4.number")).substring(2)));
                            p.setVBon4(bon4);
                        } else {
                            Document bon4 = (price.get("bon4.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon4.number"))) : null;
                            p.setBon4(bon4);
                        }
                        if ((price.get("bon5.number") != null) && ((String) price.get("bon5.number")).startsWith("v_")) {
                            VirtualDocument bon5 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon5.number")).substring(2)));
                            p.setVBon5(bon5);
                        } else {
                            Document bon5 = (price.get("bon5.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon5.number"))) : null;
                            p.setBon5(bon5);
                        }
                        if ((price.get("coursebon.number") != null) && ((String) price.get("coursebon.number")).startsWith("v_")) {
                            VirtualDocument coursebon = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("coursebon.number")).substring(2)));
                            p.setVCourseBon(coursebon);
                        } else {
                            Document coursebon = (price.get("coursebon.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("coursebon.number"))) : null;
                            p.setCourseBon(coursebon);
                        }
                        // Price levels 1 to 20, price per unit and fixed price use the same
                        // decimal-to-long conversion; a missing field stores 0.
                        long price1 = (price.get("price1") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price1"))) : 0L;
                        p.setPrice1(price1);
                        long price2 = (price.get("price2") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price2"))) : 0L;
                        p.setPrice2(price2);
                        long price3 = (price.get("price3") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price3"))) : 0L;
                        p.setPrice3(price3);
                        long price4 = (price.get("price4") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price4"))) : 0L;
                        p.setPrice4(price4);
                        long price5 = (price.get("price5") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price5"))) : 0L;
                        p.setPrice5(price5);
                        long price6 = (price.get("price6") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price6"))) : 0L;
                        p.setPrice6(price6);
                        long price7 = (price.get("price7") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price7"))) : 0L;
                        p.setPrice7(price7);
                        long price8 = (price.get("price8") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price8"))) : 0L;
                        p.setPrice8(price8);
                        long price9 = (price.get("price9") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price9"))) : 0L;
                        p.setPrice9(price9);
                        long price10 = (price.get("price10") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price10"))) : 0L;
                        p.setPrice10(price10);
                        long price11 = (price.get("price11") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price11"))) : 0L;
                        p.setPrice11(price11);
                        long price12 = (price.get("price12") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price12"))) : 0L;
                        p.setPrice12(price12);
                        long price13 = (price.get("price13") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price13"))) : 0L;
                        p.setPrice13(price13);
                        long price14 = (price.get("price14") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price14"))) : 0L;
                        p.setPrice14(price14);
                        long price15 = (price.get("price15") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price15"))) : 0L;
                        p.setPrice15(price15);
                        long price16 = (price.get("price16") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price16"))) : 0L;
                        p.setPrice16(price16);
                        long price17 = (price.get("price17") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price17"))) : 0L;
                        p.setPrice17(price17);
                        long price18 = (price.get("price18") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price18"))) : 0L;
                        p.setPrice18(price18);
                        long price19 = (price.get("price19") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price19"))) : 0L;
                        p.setPrice19(price19);
                        long price20 = (price.get("price20") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price20"))) : 0L;
                        p.setPrice20(price20);
                        long priceperunit = (price.get("priceperunit") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("priceperunit"))) : 0L;
                        p.setPricePerUnit(priceperunit);
                        long pricefixed = (price.get("fixedprice") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("fixedprice"))) : 0L;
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
                        // Preparation time, controlling time and bon delay fall back to 0 on any
                        // failure, including a missing value.
                        try {
                            p.setPreparationTime(Integer.valueOf((String) price.get("preparationtime")));
                        } catch (Exception exc) {
                            p.setPreparationTime(0);
                        }
                        try {
                            p.setControllingTime(Integer.valueOf((String) price.get("controllingtime")));
                        } catch (Exception exc) {
                            p.setControllingTime(0);
                        }
                        try {
                            p.setBonDelay(Integer.valueOf((String) price.get("bondelay")));
                        } catch (Exception exc) {
                            p.setBonDelay(0);
                        }
                        ((SalesArticlePriceImpl) p).setManualPrinting("true".equals(price.get("manualprint")));
                        try {
                            StockArticle stock = (StockArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, Integer.valueOf((String) price.get("stockarticle")));
                            // A stock article with id 0 counts as none.
                            if ((stock == null) || (stock.getId() == 0)) {
                                p.setStockArticle(null);
                            } else {
                                p.setStockArticle(stock);
                            }
                        } catch (Exception exc) {
                            p.setStockArticle(null);
                        }
                        // Tender, tender exclusion and tender MEC code lists are only rebuilt for
                        // MAIN and TENDER articles; other types keep their stored lists. Parsing
                        // follows the MEC list rule: invalid, 0, unknown and duplicate entries are
                        // skipped.
                        if ((a.getType() == SalesArticleType.MAIN) || (a.getType() == SalesArticleType.TENDER)) {
                            String tenderlist = (String) price.get("tenderlist");
                            p.getTenderArticles().clear();
                            if (tenderlist != null) {
                                String[] tenders = tenderlist.split(",");
                                for (String tender : tenders) {
                                    int number;
                                    try {
                                        number = Integer.valueOf(StringUtils.trimToEmpty(tender));
                                    } catch (NumberFormatException exc) {
                                        number = 0;
                                    }
                                    if (number != 0) {
                                        SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, number);
                                        if ((t != null) && ! p.getTenderArticles().contains(t)) {
                                            p.getTenderArticles().add(t);
                                        }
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
                                        number = Integer.valueOf(StringUtils.trimToEmpty(tender));
                                    } catch (NumberFormatException exc) {
                                        number = 0;
                                    }
                                    if (number != 0) {
                                        SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, number);
                                        if ((t != null) && ! p.getTenderExclusiveArticles().contains(t)) {
                                            p.getTenderExclusiveArticles().add(t);
                                        }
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
                                        number = Integer.valueOf(StringUtils.trimToEmpty(tender));
                                    } catch (NumberFormatException exc) {
                                        number = 0;
                                    }
                                    if (number != 0) {
                                        MecCode t = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, number);
                                        if ((t != null) && ! p.getTenderMecCodes().contains(t)) {
                                            p.getTenderMecCodes().add(t);
                                        }
                                    }
                                }
                            }
                        }
                        // Tags are cleared and rebuilt, but unlike the other lists duplicates are
                        // not filtered before adding.
                        p.getTags().clear();
                        if ((price.get("taglist") != null) && ! ((String) price.get("taglist")).isEmpty()) {
                            String[] taglist = ((String) price.get("taglist")).split(",");
                            for (String tg : taglist) {
                                int tnr;
                                try {
                                    tnr = Integer.valueOf(StringUtils.trimToEmpty(tg));
                                } catch (NumberFormatException exc) {
                                    tnr = 0;
                                }
                                if (tnr != 0) {
                                    Tag tag = (Tag) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, tnr);
                                    if (tag != null) {
                                        p.getTags().add(tag);
                                    }
                                }
                            }
                        }
                        // Chain articles are rebuilt from the list on every save; an absent list
                        // leaves them empty.
                        String chainlist = (String) price.get("chainlist");
                        p.getChainArticles().clear();
                        if (chainlist != null) {
                            String[] chains = chainlist.split(",");
                            for (String chain : chains) {
                                int number;
                                try {
                                    number = Integer.valueOf(StringUtils.trimToEmpty(chain));
                                } catch (NumberFormatException exc) {
                                    number = 0;
                                }
                                if (number != 0) {
                                    SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, number);
                                    if ((t != null) && ! p.getChainArticles().contains(t)) {
                                        p.getChainArticles().add(t);
                                    }
                                }
                            }
                        }
                    }
                }
                // Second save of the article, now with prices attached. checkNumbers gets the
                // number, both alternate numbers and whether the article is new before the write.
                appctx.getPersistencySession().beginTransaction();
System.out.println("==> salesarticle");
                SalesArticleDao.getInstance().checkNumbers(appctx, a.getNumber(), a.getNumber1(), a.getNumber2(), oldnbr == - 1, true);
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).save(appctx, a);
                // Prices and then dispatch modes are each saved and committed in their own
                // transaction after the article, so the article row is in place before they are
                // written.
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().beginTransaction();
System.out.println("==> salesarticleprice");
                for (SalesArticlePrice p : a.getPrices()) {
                    appctx.getPersistencySession().save(p);
                    appctx.getPersistencySession().flush();
                }
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().beginTransaction();
System.out.println("==> ddmodes");
                for (SalesArticleDDMode ddm : a.getDDModes()) {
System.out.println("==> ddmode "+(ddm.getMenuCard()).getName()+" "+(ddm.getSite()).getName());
                    appctx.getPersistencySession().save(ddm);
                    appctx.getPersistencySession().flush();
                }
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().beginTransaction();
System.out.println("==> salesarticleprice deletion");
                // "pricetodelete" has the form "menucard,site", e.g. "4,2" means menu card 4 at
                // site 2. A value without a comma is ignored.
                if ((article.get("pricetodelete") != null) && ((String) article.get("pricetodelete")).contains(",")) {
                    Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, Integer.valueOf(((String) article.get("pricetodelete")).split(",")[1]));
                    MenuCard m = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, Integer.valueOf(((String) article.get("pricetodelete")).split(",")[0]));
                    if (a.getPrice(m, s) != null) {
                        // A price is only removed when no TableData or TableDataArchive rows refer
                        // to this article, menu card and site within the organization. Otherwise
                        // it is kept without notice.
                        List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableData WHERE article_id = " + a.getId() + " AND menucard_id = " + m.getId() + " AND site_id = " + s.getId() + " AND organization_id = " + appctx.getOrganizationId() + ";");
                        if (list.isEmpty()) {
                            list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableDataArchive WHERE article_id = " + a.getId() + " AND menucard_id = " + m.getId() + " AND site_id = " + s.getId() + " AND organization_id = " + appctx.getOrganizationId() + ";");
                        }
                        if (list.isEmpty()) {
                            SalesArticlePrice p = a.getPrice(m, s);
                            // The price is detached from the article before it is removed from the
                            // store, and its dispatch mode is removed with it.
                            a.removePrice(p);
                            appctx.getPersistencySession().remove(p);
                            SalesArticleDDMode ddMode = a.getDDMode(m, s);
                            if (ddMode != null) {
                                appctx.getPersistencySession().remove(ddMode);
                            }
                        }
                    }
                }
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().commitTransaction();
                // The response is only built after every step above succeeded.
                response = mapArticle(appctx, a);
            }
            return response;
        } finally {
            // The application context is closed on every exit, including the early null returns
            // and exceptions.
            closeApplicationContext(appctx);
        }
    }




    @Override
    public boolean deleteArticle(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            // valid article?
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "SalesArticleDao"))
                            .readByNumber(appctx, nbr);
            if (article == null) {
                return true;
            }
            // table data exists?
            List<Integer> matches = appctx.getPersistencySession()
                    .createNativeQuery(
                            "SELECT id FROM TableData WHERE (article_id = :articleId) AND (organization_id = :orgId)")
                    .setParameter("articleId", Integer.valueOf(article.getId()))
                    .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                    .list();
            if (!matches.isEmpty()) {
                return false;
            }
            // archive table data exists?
            matches = appctx.getPersistencySession()
                    .createNativeQuery(
                            "SELECT id FROM TableDataArchive WHERE (article_id = :articleId) AND (organization_id = :orgId)")
                    .setParameter("articleId", Integer.valueOf(article.getId()))
                    .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                    .list();
            if (!matches.isEmpty()) {
                return false;
            }
            if (article.getId() != 0) {
                // delete price objects
                appctx.getPersistencySession().beginTransaction();
                appctx.getPersistencySession()
                        .createNativeQuery(
                                "DELETE FROM SalesArticlePrices WHERE organization_id = :orgId AND article_id = :artId")
                        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                        .setParameter("artId", Integer.valueOf(article.getId()))
                        .executeUpdate();
                // delete article
                appctx.getPersistencySession()
                        .createNativeQuery(
                                "DELETE FROM SalesArticles WHERE organization_id = :orgId AND id = :artId")
                        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                        .setParameter("artId", Integer.valueOf(article.getId()))
                        .executeUpdate();
                // commit
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().evict(article);
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }


    @Override
    public void addPricesForMenuCard(int menuCard, List<Integer> articleList) {
        ApplicationContext appctx = getApplicationContext();
        // read menu card
        MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "MenuCardDao"))
                        .readByNumber(appctx, menuCard);
        // if valid menu card with assigned sites
        if (menucard != null && menucard.getAssignedSites() != null) {
            // iterate over articles
            for (int a : articleList) {
                // read article
                SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "SalesArticleDao"))
                                .readByNumber(appctx, a);
                // if valid article
                if (article != null) {
                    // iterate over sites
                    for (Site s : menucard.getAssignedSites()) {
                        if (article.getPrice(menucard, s) == null) {
                            // no entry exists -> create
                            appctx.getPersistencySession().beginTransaction();
                            SalesArticlePrice p = article.addPrice(menucard, s);
                            appctx.getPersistencySession().save(p);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
                    }
                }
            }
        }
        closeApplicationContext(appctx);
    }


    @Override
    public void removePricesForMenuCard(int menuCard, List<Integer> articleList) {
        ApplicationContext appctx = getApplicationContext();
        // iterate over articles
        for (int a : articleList) {
            // read article
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "SalesArticleDao"))
                            .readByNumber(appctx, a);
            if (article != null) {
                // iterate over prices
                Arrays.asList(article.getPrices());
                for (SalesArticlePrice p : article.getPrices()) {
                    if (p.getMenuCard().getNumber() == menuCard) {
                        // remove price
                        appctx.getPersistencySession().beginTransaction();
                        article.removePrice(p);
                        appctx.getPersistencySession().save(article);
                        appctx.getPersistencySession().remove(p);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                    }
                }
            }
        }
        closeApplicationContext(appctx);
    }


    @Override
    public void addPricesForSite(int site, List<Integer> articleList) {
        ApplicationContext appctx = getApplicationContext();
        // read site
        Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
                .readByNumber(appctx, site);
        // get all menu cards
        MenuCard[] menucards = (MenuCard[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "MenuCardDao"))
                        .readAll(appctx, null);
        // if valid site
        if (s != null) {
            // iterate over articles
            for (int a : articleList) {
                // read article
                SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "SalesArticleDao"))
                                .readByNumber(appctx, a);
                // if valid article
                if (article != null) {
                    // iterate over menu cards
                    for (MenuCard m : menucards) {
                        if ((m.getAssignedSites() != null) && m.getAssignedSites().contains(s)) {
                            // create price
                            appctx.getPersistencySession().beginTransaction();
                            SalesArticlePrice p = article.addPrice(m, s);
                            appctx.getPersistencySession().save(p);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
                    }
                }
            }
        }
        closeApplicationContext(appctx);
    }


    @Override
    public void removePricesForSite(int site, List<Integer> articleList) {
        ApplicationContext appctx = getApplicationContext();
        // iterate over articles
        for (int a : articleList) {
            // read article
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "SalesArticleDao"))
                            .readByNumber(appctx, a);
            if (article != null) {
                // iterate over prices
                Arrays.asList(article.getPrices());
                for (SalesArticlePrice p : article.getPrices()) {
                    if (p.getSite().getNumber() == site) {
                        // remove price
                        appctx.getPersistencySession().beginTransaction();
                        article.removePrice(p);
                        appctx.getPersistencySession().save(article);
                        appctx.getPersistencySession().remove(p);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                    }
                }
            }
        }
        closeApplicationContext(appctx);
    }


    @Override
    public List<Map<String, Object>> getPriceLevelNames() {
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // get all price levels
        PriceLevelObject[] plos = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        if (plos != null) {
            for (PriceLevelObject plo : plos) {
                // map object
                r.add(mapPriceLevel(plo));
            }
        }
        // close application context
        closeApplicationContext(appctx);
        return r;
    }


    @Override
    public List<Map<String, Object>> getSortOrderNames() {
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // get all sort orders
        SortOrder[] result = ((SortOrderSequenceManager) ApplicationController.getInstance()
                .getBusinessService(appctx, "SortOrderSequenceManager")).getSortOrderSequence(appctx);
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        if (result != null) {
            for (SortOrder so : result) {
                // map object
                r.add(mapSortOrder(so));
            }
        }
        // close application context
        closeApplicationContext(appctx);
        return r;
    }


    @Override
    public Map<String, Object> getWaiterRole(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // get object from database
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readByNumber(appctx, nbr);
        // map object
        Map<String, Object> map = mapWaiterRole(appctx, obj);
        // close application context
        closeApplicationContext(appctx);
        return map;
    }


    @Override
    public List<Map<String, Object>> getWaiterRoles() {
        if (!isLoggedIn()) {
            return null;
        }
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // create list
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // get objects from database
        WaiterRole[] waiterroles = (WaiterRole[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readAll(appctx, null);
        // map objects
        for (WaiterRole obj : waiterroles) {
            // map object
            list.add(mapWaiterRole(appctx, obj));
        }
        // close application context
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }


    @Override
    public List<Map<String, Object>> getWaiterRoles(String q) {
        if (!isLoggedIn()) {
            return null;
        }
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // create list
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // search using query
        List<Integer> matches = appctx.getPersistencySession()
                .createNativeQuery(
                        "SELECT waiterroles.id FROM WaiterRoles waiterroles WHERE (LOWER(waiterroles.name) LIKE LOWER(:query)) AND waiterroles.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                .list();
        // get objects from database
        WaiterRole[] waiterroles = (WaiterRole[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readAll(appctx, null);
        // map objects
        for (WaiterRole obj : waiterroles) {
            // if list contains id
            if (matches.contains(obj.getId())) {
                // map object
                list.add(mapWaiterRole(appctx, obj));
            }
        }
        // close application context
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }


    @Override
    public int isWaiterRoleNumberAvailable(int objNumber) {
        if (!isLoggedIn()) {
            return 0;
        }
        int proposedNumber = objNumber;
        // open application context
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readByNumber(appctx, objNumber);
        if (obj != null || objNumber == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "WaiterRoleDao")).getNextAvailableNumber(appctx);
        }
        // close application context
        closeApplicationContext(appctx);
        return proposedNumber;
    }


    @Override
    public boolean isWaiterRoleNameAvailable(String objName, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }
        // open application context
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readByName(appctx, objName);
        // close application context
        closeApplicationContext(appctx);
        return (obj == null || obj.getNumber() == nbr);
    }



  /**
 * Session bean that turns waiter-role entities into flat string-keyed maps for the web layer and
 * prepares blank roles for creation.
 */


    /**
     * Builds the view map for one waiter role; a null role yields an empty map, never null.
     * Permission keys are the enum constant names, so renaming a constant changes the map key the
     * web layer sees.
     */
    private Map<String, Object> mapWaiterRole(ApplicationContext appctx, WaiterRole waiterrole) {

        Map<String, Object> map = new HashMap<String, Object>();
        if (waiterrole != null) {
            map.put("number", String.valueOf(waiterrole.getNumber()));
            map.put("name", waiterrole.getName());
            map.put("description", waiterrole.getDescription());
            map.put("active", waiterrole.isActive() ? "true" : "false");
            if (waiterrole.getImage() != null) {
                map.put("image", waiterrole.getImage());
            }

            // BEGIN CANCELLATION
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_IMMEDIATE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_LINE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_SLIP.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CORRECT_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCELLATIONREASON.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCELLATION_GENERAL.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCELLATION_SUBSEQUENT.name(),
                    true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCELLATION_DOCUMENTS.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.USE_TEMPORARY_CANCELLATION.name(),
                    true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CLEAR_TEMPORARY_CANCELLATION.name(),
                    true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleCancellation.CANCEL_PAYMENTS.name(), true);
            // END CANCELLATION

            // BEGIN SPLITTING
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name(), true);
            // END SPLITTING

            // BEGIN PERMISSIONS

            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.MAX_LOGINS.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.TEMPORARY_LOGOFF.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.PERMANENT_LOGOFF.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.REQUEST_TAN_OWN.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.REQUEST_TAN_OTHER.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.REQUEST_TAN_TERMINAL.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.CHANGE_WAITER.name(), true);
            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.CHANGE_WAITER_AFTER_SERVICEEND.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.RESET_SERVICE_END.name(), true);
            // Logon and logoff report settings are copied raw rather than as Y/N flags.
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.LOGON_REPORT.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.LOGOFF_REPORT.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.CHANGE_PROFILE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.CHANGE_PRICELEVEL.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.CHANGE_SITE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.ZERO_PRICE_PLU.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.OPEN_PRICE_PLU.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.STAR_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.COMMA_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.ZERO_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.PLU_ALLOWED.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.PAYMENT_ALLOWED.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.TABLE_INPUT_ALLOWED.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.INTERIM_BILL.name(), true);
            // MAX_MULTIPLICATION is a number and is copied unchanged.
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.MAX_MULTIPLICATION.name(), false);
            // MAX_OPEN_PRICE is stored as a whole-number long string; a missing parameter, a null
            // value or unparsable text all fall back to 0 instead of failing the whole mapping.
            long maxPrice;
            try {
                Parameter p = waiterrole.getParameter(WaiterRolePermissions.MAX_OPEN_PRICE.name());
                maxPrice = Long.valueOf(p != null ? p.getValue() : "0");
            } catch (Exception exc) {
                maxPrice = 0;
            }
            // Unlike the other entries this key is always present, even when the role has no such
            // parameter, because the fallback 0 is converted and formatted too.
            map.put(WaiterRolePermissions.MAX_OPEN_PRICE.name(),
                    formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(maxPrice))));
            // Same rule as MAX_OPEN_PRICE: absent or non-numeric values become 0, and the key is
            // always written after conversion through MathImpl.
            long maxWeight;
            try {
                Parameter p = waiterrole.getParameter(WaiterRolePermissions.MAX_WEIGHT.name());
                maxWeight = Long.valueOf(p != null ? p.getValue() : "0");
            } catch (Exception exc) {
                maxWeight = 0;
            }
            map.put(WaiterRolePermissions.MAX_WEIGHT.name(),
                    formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(maxWeight))));
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.WR_PRINT_SLIPS.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.WR_AUTOOPEN_NEXT_TABLE.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.ARTICLE_TRANSFER.name(), true);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRolePermissions.BOOK_SYSTEM_PRICELVELS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_SET_DATETIME.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_RESET_OWN_SALES.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_RESET_ALL_SALES.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_RESET_OWN_CREDITS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_RESET_ALL_CREDITS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_ALLOW_WAITER.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_DISALLOW_WAITER.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_ALLOW_TABLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_DISALLOW_TABLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_QUERY_OWN_CREDITS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_QUERY_ALL_CREDITS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRoleDrinkdispenser.WR_WEAK_MINUS_ALLOWED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ENTER_TEAM.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_LEAVE_TEAM.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_OPEN_TEAM.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_CLOSE_TEAM.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_LOCK_ARTICLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_UNLOCK_ARTICLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_TAKEOVER_TABLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_HANDOVER_TABLE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_VIEW_LASTDOCUMENT.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_REOPEN_LASTDOCUMENT.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_VIEW_DOCUMENTS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_REOPEN_DOCUMENT.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_VIEW_ARCHIVE_DOCUMENTS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name(), true);

            //WR_FINCAT_EXCLUDE
            String[] exludes = null;
            // The stored value is a comma-separated list of finance category ids. A missing
            // parameter or null value makes getParameter(...).getValue() throw, which is caught so
            // exludes stays null and nothing is excluded.
            try {
                //WR_FINCAT_EXCLUDE
                String exludescomplete =
                        waiterrole.getParameter(WaiterRolePermissions.WR_FINCAT_EXCLUDE.name()).getValue();
                // StringUtils.split drops empty tokens, so ",5,,7" yields ["5","7"]; entries may
                // still carry spaces, hence the trim below.
                exludes = StringUtils.split(exludescomplete, ",");
            } catch (NullPointerException e) {
                // there is no exclude at all ...
            }

            // Every available finance category is listed, not just the excluded ones, so the web
            // layer can show all of them with the excluded ones flagged.
            List<Map<String, Object>> availablefcat = getFinanceCategories();
            for (Map<String, Object> fcat : availablefcat) {
                // The id is read as an Integer; another numeric type in the map would throw
                // ClassCastException here.
                long id = (Integer) fcat.get("id");
                // Ids are compared as text, so " 12 " matches id 12 but "012" does not.
                if (exludes != null)
                    for (String fids : exludes)
                        if (fids.trim().equals("" + id)) {
                            // This writes into the map returned by getFinanceCategories, so the
                            // flag stays on that map object. Non-excluded categories get no
                            // "exclude" key at all rather than "false".
                            fcat.put("exclude", "true");
                            break;
                        }
            }
            // The value here is a list of maps, not a string like the other permission entries.
            map.put(WaiterRolePermissions.WR_FINCAT_EXCLUDE.name(), availablefcat);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_PRINT_0_ALLOWED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ACTIVATE_MONITORING.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_CANCEL_AFTER_SUBTOTAL_PROHIBITED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ALLOW_NEGATIVE_COUNT.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_ALLOW_NEGATIVE_OPEN_PRICE.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_DAYENDCLOSING_ALLOWED.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_TABLEINFO_SHOWALL.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_AUTOOPEN_TABLE_ON_BILLS.name(), true);

            transferParameterFromWaiterRole(waiterrole, map,
                    WaiterRolePermissions.WR_CLOSETABLES_ALL_ALLOWED.name(), true);
            // END PERMISSIONS

            // BEGIN REPORT PERMISSIONS
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_WAITER_REPORTS.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_CURRENT.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_TODAY.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_YESTERDAY.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_DAY_BEFORE_YESTERDAY.name(),
                    false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_THIS_WEEK.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_LAST_WEEK.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_THIS_MONTH.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_LAST_MONTH.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_SECONDTOLAST_MONTH.name(),
                    false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_THIS_QUARTER.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_LAST_QUARTER.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_THIS_YEAR.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_ORGANIZATION_LAST_YEAR.name(), false);
            transferParameterFromWaiterRole(waiterrole, map, WaiterRoleReports.WR_REPORTS_DAYENDCLOSING.name(), false);
            // END REPORT PERMISSIONS
        }
        return map;
    }

    /**
     * Copies one role parameter into the map under its own key. Nothing is written when the key is
     * null or the role lacks the parameter, so callers must treat an absent key as unset. Boolean
     * parameters are normalised: only a case-insensitive "Y" gives "Y", anything else including
     * null gives "N". Non-boolean parameters are copied as stored, and the value may be null.
     */
    private void transferParameterFromWaiterRole(WaiterRole waiterrole, Map<String, Object> map,
                                                 String key, boolean isBoolean) {
        if (key != null && waiterrole.getParameter(key) != null) {
            if (isBoolean) {
                map.put(key, "Y".equalsIgnoreCase(waiterrole.getParameter(key).getValue()) ?
                        "Y" : "N");
            } else {
                map.put(key, waiterrole.getParameter(key).getValue());
            }
        }
    }

    /**
     * Provides Map for new blank Waiter role.
     * @return Map
     */
    @Override
    public Map<String, Object> makeNewWaiterRole() {
        // Template for a role that has not been saved yet.
        Map<String, Object> response = new HashMap<String, Object>();
        // -1 as number marks the role as new, not an existing one.
        response.put("number", String.valueOf(-1));
        // Offers a suggested number from isWaiterRoleNumberAvailable(0); only the returned value
        // is shown here, and it is sent as a string like the other fields.
        response.put("proposedNumber", String.valueOf(isWaiterRoleNumberAvailable(0)));
        // New roles start active, using "true" and "false" as mapWaiterRole does, not Y/N.
        response.put("active", "true");
        return response;
    }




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




	@Override
	public List<Map<String, Object>> getWaiters(String q) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT waiters.id FROM Waiters waiters " +
									"WHERE (LOWER(waiters.name) LIKE LOWER(:query)) " +
									"AND waiters.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		Waiter[] waiters = (Waiter[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readAll(appctx, null);
		for (Waiter obj : waiters) {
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
		if (!isLoggedIn()) return 0;

		int proposedNumber = objNumber;
		ApplicationContext appctx = getApplicationContext();
		
		Waiter obj = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, objNumber);
		if (obj != null || objNumber == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).getNextAvailableNumber(appctx);
		}
		
		closeApplicationContext(appctx);
		
		return proposedNumber;
	}	

	@Override
	public boolean isWaiterNameAvailable(String objName, int nbr) {
		if (!isLoggedIn()) return false;

		ApplicationContext appctx = getApplicationContext();
		
		Waiter obj = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByName(appctx, objName);

		closeApplicationContext(appctx);
		
		return obj == null || obj.getNumber() == nbr;
	}

	private Map<String, Object> mapWaiter(ApplicationContext appctx, Waiter waiter) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (waiter != null) {

			map.put("number", String.valueOf(waiter.getNumber()));
			map.put("name", waiter.getName());
			map.put("description", waiter.getDescription());
			map.put("active", (waiter.isActive() ? "true" : "false"));
			if (waiter.getImage() != null)
				map.put("image", waiter.getImage());
			map.put("ismaster", (waiter.isMasterWaiter() ? "true" : "false"));
			if (waiter.getWaiterRole() != null) {
				map.put("waiterrole.number", String.valueOf(waiter.getWaiterRole().getNumber()));
				map.put("waiterrole.name", waiter.getWaiterRole().getName()); 
			}
			if (waiter.getProfile() != null) {
				map.put("profile.number", String.valueOf(waiter.getProfile().getNumber()));
				map.put("profile.name", waiter.getProfile().getName()); 
			}
			if (waiter.getPerson(appctx) != null) {
				map.put("person.number", String.valueOf(waiter.getPerson(appctx).getNumber()));
				map.put("person.name", waiter.getPerson(appctx).getName()); 
			}

			transferParameterFromWaiter(waiter, map, ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name(), false);
			transferParameterFromWaiter(waiter, map, ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name(), false);

			map.put("drawer", String.valueOf(waiter.getDrawerNumber()));

			map.put("provision.percent", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(waiter.getProvisionPercent()))));

		}

		return map;
	}

	private void transferParameterFromWaiter(Waiter obj, Map<String, Object> map, String key, boolean isBoolean) {
		if (key != null) {
			if (obj.getParameter(key) != null) {
				if (isBoolean) {
					map.put(key,  "Y".equalsIgnoreCase(obj.getParameter(key).getValue()) ? "Y" : "N");
				} else {
					map.put(key, obj.getParameter(key).getValue());
				}
			}
		}
	}	

	@Override
	public Map<String, Object> makeNewWaiter() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isWaiterNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveWaiter(Map<String, Object> waiter) {
		Map<String, Object> response = null;

		int oldnbr = waiter.get("oldnbr") != null ? Integer.valueOf((String) waiter.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();

		Waiter w;
		if (oldnbr == -1) {
			w = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).newInstance(appctx);
		} else {
			w = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, oldnbr);
		}

		if (w != null) {

			int nbr;
			try {
				nbr = Integer.valueOf((String) waiter.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}

			w.setNumber(nbr);
			w.setName((String) waiter.get("name"));
			w.setDescription((String) waiter.get("description"));
			if (waiter.get("image") != null)
				if ("-1".equals(waiter.get("image"))) {
					w.setImage(null);
				} else {
					w.setImage((String) waiter.get("image"));
				}

			w.setActive("true".equals(waiter.get("active")));

			((WaiterImpl) w).setMaster("true".equals(waiter.get("ismaster")));
			
			OperationsProfile profile = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, (Integer) waiter.get("profile"));
			if (profile != null && profile.getId() != 0) {
				w.setProfile(profile);
			} else {
				w.setProfile(null);
			}

			WaiterRole waiterrole = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, (Integer) waiter.get("waiterrole"));
			if (waiterrole != null) {
				w.setWaiterRole(waiterrole);
			}

			NaturalPerson person = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, (Integer) waiter.get("person"));
			if (person != null) {
				w.setPerson(person);
			}

			transferParameterToWaiter(waiter, w, ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name());
			transferParameterToWaiter(waiter, w, ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name());

			int drawer;
			try {
				drawer = Integer.valueOf((String) waiter.get("drawer"));
			} catch (NumberFormatException exc) {
				drawer = -1;
			}

			w.setDrawerNumber(drawer);
			
			w.setProvisionPercent(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) waiter.get("provision.percent")))));

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).save(appctx, w);
			response = mapWaiter(appctx, w);
			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);

		return response;
	}

	private void transferParameterToWaiter(Map<String, Object> waiter, Waiter obj, String key) {
		if (waiter.get(key) != null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String) waiter.get(key));
			obj.addParameter(p);
		}
	}

	@Override
	public boolean deleteWaiter(int nbr) {
		ApplicationContext appctx = getApplicationContext();

		try {

			Waiter obj = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, nbr);
			if (obj == null)
				return true;

			@SuppressWarnings("unchecked")
			List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT DISTINCT(tabledata.waiter_id) FROM TableData tabledata " +
					" WHERE (tabledata.waiter_id = :id)" +
					" AND (tabledata.organization_id = :orgId)")
					.setParameter("id", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matches.isEmpty())
				return false;
	
			@SuppressWarnings("unchecked")
			List<Integer> matchesArchive = appctx.getPersistencySession()
				.createNativeQuery("SELECT DISTINCT(tabledata.waiter_id) FROM TableDataArchive tabledata " +
					" WHERE (tabledata.waiter_id = :id)" +
					" AND (tabledata.organization_id = :orgId)")
					.setParameter("id", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matchesArchive.isEmpty())
				return false;
	
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();

		} finally {

			closeApplicationContext(appctx);

		}

		return true;
	}

	@Override
	public Map<String, Object> getNaturalPerson(int nbr) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		NaturalPerson obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, nbr);

		Map<String, Object> map = mapNaturalPerson(obj);

		closeApplicationContext(appctx);

		return map;
	}

	@Override
	public List<Map<String, Object>> getNaturalPersons() {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		NaturalPerson[] persons = (NaturalPerson[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readAll(appctx, null);
		for (NaturalPerson obj : persons) {
			if (obj.getSourceNumber() == null || obj.getSourceNumber() == 0) {
				list.add(mapNaturalPerson(obj));
			}
		}

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	@Override
	public List<Map<String, Object>> getNaturalPersons(String q) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT persons.id FROM NaturalPersons persons " +
									"WHERE (LOWER(persons.name) LIKE LOWER(:query)) " +
									"AND persons.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		NaturalPerson[] persons = (NaturalPerson[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readAll(appctx, null);
		for (NaturalPerson obj : persons) {
			if (matches.contains(obj.getId())) {
				list.add(mapNaturalPerson(obj));
			}
		}

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	private Map<String, Object> mapNaturalPerson(NaturalPerson person) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (person != null) {

			map.put("number", String.valueOf(person.getNumber()));
			map.put("name", person.getName());
			map.put("description", person.getDescription());
			map.put("active", (person.isActive() ? "true" : "false"));
			if (person.getImage() != null)
				map.put("image", person.getImage());
			
			if (person.getFirstName() != null)
				map.put("firstname", person.getFirstName());
			if (person.getMiddleName() != null)
				map.put("middlename", person.getMiddleName());
			map.put("lastname", person.getLastName());
				
			List<String> pintypes = new ArrayList<String>();
			for (NaturalPersonPin pin : person.getPins()) {
				pintypes.add(pin.getType());
			}
			map.put("pintypes", pintypes);

		}

		return map;
	}

	@Override
	public int isNaturalPersonNumberAvailable(int objNumber) {
		if (!isLoggedIn()) return 0;

		int proposedNumber = objNumber;
		ApplicationContext appctx = getApplicationContext();
		
		NaturalPerson obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, objNumber);
		if (obj != null || objNumber == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).getNextAvailableNumber(appctx);
		}
		
		closeApplicationContext(appctx);
		
		return proposedNumber;
	}	

	@Override
	public boolean isNaturalPersonNameAvailable(String objName, int nbr) {
		if (!isLoggedIn()) return false;

		ApplicationContext appctx = getApplicationContext();
		
		NaturalPerson obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByName(appctx, objName);

		closeApplicationContext(appctx);
		
		return obj == null || obj.getNumber() == nbr;
	}

	@Override
	public boolean isNaturalPersonPinAvailable(String pin) {
		ApplicationContext appctx = getApplicationContext();

		WaiterManager wm = (WaiterManager) ApplicationController.getInstance().getBusinessService(appctx, "WaiterManager");
		boolean isAvailable = wm.isPinAvailable(appctx, pin);

		closeApplicationContext(appctx);

		return isAvailable;
	}	

	@Override
	public Map<String, Object> makeNewNaturalPerson() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isNaturalPersonNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public boolean deleteNaturalPerson(int nbr) {
		ApplicationContext appctx = getApplicationContext();

		try {

			NaturalPerson obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, nbr);
			if (obj == null)
				return true;

			@SuppressWarnings("unchecked")
			List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT DISTINCT(tabledata.waiter_id) FROM TableData tabledata " +
					" WHERE (tabledata.waiterperson_id = :id OR tabledata.masterwaiterperson_id = :id)" +
					" AND (tabledata.organization_id = :orgId)")
					.setParameter("id", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matches.isEmpty())
				return false;
	
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();

		} finally {

			closeApplicationContext(appctx);

		}

		return true;
	}

	@Override
	public Map<String, Object> saveNaturalPerson(Map<String, Object> person) {
		Map<String, Object> response = null;

		int oldnbr = person.get("oldnbr") != null ? Integer.valueOf((String) person.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();

		NaturalPerson obj;
		if (oldnbr == -1) {
			obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).newInstance(appctx);
		} else {
			obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, oldnbr);
		}

		if (obj != null) {

			int nbr;
			try {
				nbr = Integer.valueOf((String) person.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}

			obj.setNumber(nbr);
			obj.setName((String) person.get("name"));
			obj.setDescription((String) person.get("description"));
			if (person.get("image") != null)
				if ("-1".equals(person.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String) person.get("image"));
				}

			obj.setActive("true".equals(person.get("active")));
			
			if (person.get("firstname") != null)
				obj.setFirstName((String) person.get("firstname"));
			if (person.get("middlename") != null)
				obj.setMiddleName((String) person.get("middlename"));
			obj.setLastName((String) person.get("lastname"));
			

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).save(appctx, obj);

			NaturalPersonPin[] pins = obj.getPins();
			
			// update or add the submitted pins and remember which pin types were sent
			List<String> pintypes = new ArrayList<String>();
			for (int i = 0; i < 16; i++) {
				String pintype = (String) person.get("pintype_" + i);
				String pin = (String) person.get("pin_" + i);
				if (pintype != null) {
					if (pin != null && StringUtils.trimToNull(pin) != null) {
						boolean isIn = false;
						for (NaturalPersonPin p : pins) {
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

			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).save(appctx, obj);

			// remove stored pins whose type was not submitted
			for (NaturalPersonPin pin : pins) {
				if (!pintypes.contains(pin.getType())) {
					appctx.getPersistencySession()
						.createNativeQuery("DELETE FROM NaturalPersonPins WHERE organization_id = :orgId AND person_id = :personId AND type = :type")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("personId", obj.getId())
						.setParameter("type", pin.getType())
						.executeUpdate();
				}
			}

			response = mapNaturalPerson(obj);

			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);

		return response;
	}

	@Override
	public Map<String, Object> getOperationsProfile(int nbr) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		OperationsProfile obj = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);

		Map<String, Object> map = mapOperationsProfile(obj);

		closeApplicationContext(appctx);

		return map;
	}

	@Override
	public List<Map<String, Object>> getOperationsProfiles() {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		OperationsProfile[] profiles = (OperationsProfile[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readAll(appctx, null);
		for (OperationsProfile obj : profiles) {
			list.add(mapOperationsProfile(obj));
		}

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	@Override
	public List<Map<String, Object>> getOperationsProfiles(String q) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT profiles.id FROM OperationsProfiles profiles " +
									"WHERE (LOWER(profiles.name) LIKE LOWER(:query)) " +
									"AND profiles.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		OperationsProfile[] profiles = (OperationsProfile[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readAll(appctx, null);
		for (OperationsProfile obj : profiles) {
			if (matches.contains(obj.getId())) {
				list.add(mapOperationsProfile(obj));
			}
		}

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}




	public int isOperationsProfileNumberAvailable(int objNumber) {
		if (!isLoggedIn())	return 0;
		int proposedNumber = objNumber;
		
		ApplicationContext appctx = getApplicationContext();
		
		OperationsProfile obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, objNumber);
		if (obj != null || objNumber==0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).getNextAvailableNumber(appctx);
		}
		
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	public boolean isOperationsProfileNameAvailable(String objName, int nbr) {
		if (!isLoggedIn())	return false;
		
		ApplicationContext appctx = getApplicationContext();
		OperationsProfile obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByName(appctx, objName);
		closeApplicationContext(appctx);
		return (obj == null || obj.getNumber() == nbr ) ? true: false;
	}
	
	private Map<String, Object> mapOperationsProfile(OperationsProfile profile) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		if (profile != null) {
			map.put("number", String.valueOf(profile.getNumber()));
			map.put("name", profile.getName());
			map.put("description", profile.getDescription());
			
			map.put("active", profile.isActive() ? "true":"false");
			if (profile.getImage() != null) map.put("image", profile.getImage());
			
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
			
			/*drinkdispenser stuff*/
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name(), false);
			
			/*documents*/
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name(), false);
			
			/*printer stuff*/
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_AND_PRINT.name(), true);
		}
		return map;
	}
	
	private void transferParameterFromOperationsProfile(OperationsProfile profile, Map<String, Object> map, String key, boolean isBoolean) {
		if(key != null) {
			if (profile.getParameter(key) != null) {
				if (isBoolean) {
					map.put(key, "Y".equalsIgnoreCase(profile.getParameter(key).getValue()) ? "Y" : "N");
				} else {
					map.put(key, profile.getParameter(key).getValue());
				}
			}
		}
	}
	
	private void transferParameterToOperationsProfile(Map<String, Object> profile, OperationsProfile obj, String key) {
		if (profile.get(key) != null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String)profile.get(key));
			obj.addParameter(p);
		}
	}
	
	public Map<String, Object> makeNewOperationsProfile() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isOperationsProfileNumberAvailable(0)));
		
		response.put("active", "true");
		return response;
	}
	
	public Map<String, Object> saveOperationsProfile(Map<String, Object> profile) {
		Map<String, Object> response = null;
		int oldnbr = profile.get("oldnbr")!=null ? Integer.valueOf((String)profile.get("oldnbr")).intValue() : -1;
		
		ApplicationContext appctx = getApplicationContext();
		OperationsProfile obj;
		if (oldnbr == -1) {
			obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).newInstance(appctx);
		} else {
			obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, oldnbr);	
		}
		
		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)profile.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;				
			}
			obj.setNumber(nbr);
			obj.setName((String)profile.get("name"));
			obj.setDescription((String)profile.get("description"));
			
			if (profile.get("image") != null) {
				if ("-1".equals(profile.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)profile.get("image"));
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

			/*drinkdispenser stuff*/
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name());
			
			/*documents*/
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name());

			/*printer stuff*/
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name());
			
			/*monitoring stuff*/
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_AND_PRINT.name());
			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).save(appctx, obj);
			response = mapOperationsProfile(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		
		closeApplicationContext(appctx);
		return response;
	}
	
	public boolean deleteOperationsProfile(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			OperationsProfile obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);
			if (obj == null) return true; // profile was already deleted
			
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(terminals.profile_id) FROM Terminals terminals " +
					" WHERE (terminals.profile_id = :id) AND (terminals.organization_id = :orgId)")
					.setParameter("id", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(waiters.profile_id) FROM Waiters waiters " +
						" WHERE (waiters.profile_id = :id) AND (waiters.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();					
			}
			
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sites.profile_id) FROM Sites sites " +
						" WHERE (sites.profile_id = :id) AND (sites.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();					
			
			}

			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(tpa.profile_id) FROM TableProfileAssociation tpa " +
						" WHERE (tpa.profile_id = :id) AND (tpa.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();					
			
			}
			
			if (!matches.isEmpty()) {
				return false;
			}
			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}

		return true;
	}
	
	public Map<String, Object> getDocument(int nbr) {
		if (!isLoggedIn())	return null;
		ApplicationContext appctx = getApplicationContext();
		
		Document document = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
		
		Map<String, Object> map = mapDocument(document);
		
		closeApplicationContext(appctx);
		return map;
	}
	
	public List<Map<String, Object>> getDocuments(DocumentType type) {
		if (!isLoggedIn())	return null;
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		ApplicationContext appctx = getApplicationContext();
		Document[] documents = (Document[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
		
		for (Document d : documents) {
			if (d.getDocumentType() == type && d.getNumber() > 0) {
				Map<String, Object> map = mapDocument(d);
				list.add(map);
			}
		}
		
		closeApplicationContext(appctx);
		return list;
	}
	
	public List<Map<String, Object>> getDocuments() {
		if (!isLoggedIn())	return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		Document[] vdocs = (Document[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
			
		for (Document vdoc : vdocs) {
			if (vdoc.getNumber() >= 0) list.add(mapDocument(vdoc));
		}
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		
		return list;
		
	}
	
	public List<Map<String, Object>> getDocuments(String q) {
		if (!isLoggedIn())	return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id "
            	+ "FROM Documents virtualdocuments "
                +	"WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) "
                +   "AND virtualdocuments.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
		
		Document[] vdocs = (Document[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
			
		for (Document vdoc : vdocs) {
			if (matches.contains(vdoc.getId())) list.add(mapDocument(vdoc));
		}
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		
		return list;
	}
	
	public List<Map<String, Object>> getDocuments(DocumentType type, String q) {
		if (!isLoggedIn())	return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id "
            	+ "FROM Documents virtualdocuments "
                +	"WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) "
                +   "AND virtualdocuments.organization_id=:orgId "
                +   "AND virtualdocuments.type = :type")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("type", type)
                .list();
		
		Document[] vdocs = (Document[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
			
		for (Document vdoc : vdocs) {
			if (matches.contains(vdoc.getId())) list.add(mapDocument(vdoc));
		}
		
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		
		return list;
	}
	
	public int isDocumentNumberAvailable(int nbr) {
		if (!isLoggedIn())	return 0;
		
		int proposedNumber = nbr;
		
		ApplicationContext appctx = getApplicationContext();
		Document vdoc = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
		
		if (vdoc != null || nbr==0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).getNextAvailableNumber(appctx);
		}
		
		closeApplicationContext(appctx);
		return proposedNumber;
		
	}

	public boolean isDocumentNameAvailable(String name, int nbr) {
		if (!isLoggedIn())	return false;
		
		ApplicationContext appctx = getApplicationContext();
		
		List<Document> matches = new ArrayList<Document>();
		
		Document vdoc = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByName(appctx, name);
		
		closeApplicationContext(appctx);
		return (vdoc == null || vdoc.getNumber() == nbr ) ? true: false;
		
	}
	
	public Map<String, Object> makeNewDocument() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isDocumentNumberAvailable(0)));		
		response.put("active", "true");
		return response;
	}



    @Override
    public Map<String, Object> saveDocument(Map<String, Object> vdoc)
        {
        Map<String, Object> response = null;
        // A missing "oldnbr" means a new document is created, and -1 is the marker for that. A
        // value that is present but not numeric throws, because nothing catches it here.
        int oldnbr = vdoc.get("oldnbr") != null ? Integer.valueOf((String)vdoc.get("oldnbr")) : -1;
        ApplicationContext appctx = getApplicationContext();
        Document obj = null;
        if (oldnbr == -1)
            {
            obj = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).newInstance(appctx);
            }
        else
            {
            obj = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, oldnbr);
            }

        if (obj != null)
            {
            int nbr = 0;
            try
                {
                // A missing or non-numeric "number" is stored as 0. Integer.valueOf(null) also
                // throws NumberFormatException, so both cases land in the catch.
                nbr = Integer.valueOf((String)vdoc.get("number"));
                }
            catch (NumberFormatException exc)
                {
                nbr = 0;
                }

            obj.setNumber(nbr);
            obj.setName((String)vdoc.get("name"));
            obj.setDescription((String)vdoc.get("description"));
            // When "image" is absent, the stored image is left as it was. The value "-1" clears
            // it, and any other value replaces it.
            if (vdoc.get("image") != null)
                if ("-1".equals(vdoc.get("image")))
                    obj.setImage(null);
                else
                    obj.setImage((String)vdoc.get("image"));
            // Each flag is true only for the exact string "true". An absent key or any other text
            // turns the flag off.
            obj.setActive("true".equals(vdoc.get("active")));
            obj.setNewBonBySortorder("true".equals(vdoc.get("newbonforsort")));
            obj.setMonitoringPrint("true".equals(vdoc.get("printbutmonitoring")));
            obj.setDifTenderAdd("true".equals(vdoc.get("diftenderadd")));
            obj.setcumTenderInBill("true".equals(vdoc.get("cumTenderInBill")));
            obj.set0Price("true".equals(vdoc.get("is0Price")));
            DocumentType type = DocumentType.BILL;
            // Without "doctype", the stored type is kept and still drives the branches below. An
            // unknown type name throws IllegalArgumentException, and nothing catches it here.
            if (vdoc.get("doctype") != null)
                {
                type = DocumentType.valueOf((String)vdoc.get("doctype"));
                obj.setDocumentType(type);
                }
            else
                {
                type = obj.getDocumentType();
                }
            if (type == DocumentType.REPORT)
                {
                String cats = (String)vdoc.get("OP_ALLOWED_FINCAT");
                // A blank list or one containing "*" means no restriction, so the criteria is
                // cleared. For example, "3,7" becomes an IN criteria over the finance category
                // numbers [3, 7]. An entry with spaces or letters makes new Integer throw, and
                // nothing catches it here.
                if (StringUtils.trimToNull(cats) != null && ! cats.contains("*"))
                    {
                    String[] ftype = cats.split(",");
                    // String.split never returns null, so this branch is always taken.
                    if (ftype != null)
                        {
                        List<Object> t = new ArrayList<Object>();
                        for (String x : ftype)
                            t.add(new Integer(x));
                        Criteria c1 = Criteria.in("db.financecategory.number", t);
                        System.out.println(Criteria.toXml(c1));
                        obj.setCriteria(c1);
                        System.out.println(obj.getCriteria());
                        }
                    }
                else
                    {
                    obj.setCriteria(null);
                    }
                }
            else
                {
                obj.setCriteria(null);
                }
            // Each subtype is reset to its NO_ value unless the document has the matching type. A
            // missing or unknown name silently falls back to that NO_ value.
            BonType bontype = BonType.NO_BON;
            if (type == DocumentType.BON)
                {
                try
                    {
                    bontype = BonType.valueOf((String)vdoc.get("bontype"));
                    }
                catch (Exception exc)
                    {
                    }
                }
            obj.setBonType(bontype);
            BillType billtype = BillType.NO_BILL;
            if (type == DocumentType.BILL)
                {
                try
                    {
                    billtype = BillType.valueOf((String)vdoc.get("billtype"));
                    }
                catch (Exception exc)
                    {
                    }
                }
            obj.setBillType(billtype);
            ReportType reporttype = ReportType.NO_REPORT;
            if (type == DocumentType.REPORT)
                {
                try
                    {
                    reporttype = ReportType.valueOf((String)vdoc.get("reporttype"));
                    }
                catch (Exception exc)
                    {
                    }
                }
            obj.setReportType(reporttype);
            PrinterDevice prt = null;
            if (type == DocumentType.REPORT)
                {
                try
                    {
                    // Reports are bound to a printer type, not a single printer. The printer is
                    // cleared so that only one of the two is ever set.
                    PrinterType prttype = PrinterTypeManagerImpl.getInstance().readByNumber(appctx, Integer.valueOf((String)vdoc.get("printertype")));
                    obj.setPrinterType(prttype);
                    obj.setPrinter(null);
                    }
                catch (Exception exc)
                    {
                    // If the printer type cannot be resolved, the method returns null before
                    // anything is saved.
                    return response;
                    }
                }
            else
                {
                try
                    {
                    // Other document types are bound to one printer device, and the printer type
                    // is cleared. If the printer cannot be resolved, the method also returns null
                    // without saving.
                    prt = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx,
                                    Integer.valueOf((String)vdoc.get("printer")));
                    obj.setPrinter(prt);
                    obj.setPrinterType(null);
                    }
                catch (Exception exc)
                    {
                    return response;
                    }
                }
            // For each linked record below, a missing or non-numeric number, a lookup that finds
            // nothing, or an id of 0 clears the link instead of failing the save.
            Document copy1 = null;
            try
                {
                copy1 = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("copy1")));
                if (copy1 != null && copy1.getId() != 0)
                    obj.setCopy1Document(copy1);
                else
                    obj.setCopy1Document(null);
                }
            catch (Exception exc)
                {
                obj.setCopy1Document(null);
                }
            Document copy2 = null;
            try
                {
                copy2 = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("copy2")));
                if (copy2 != null && copy2.getId() != 0)
                    obj.setCopy2Document(copy2);
                else
                    obj.setCopy2Document(null);
                }
            catch (Exception exc)
                {
                obj.setCopy2Document(null);
                }
            Document copy3 = null;
            try
                {
                copy3 = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("copy3")));
                if (copy3 != null && copy3.getId() != 0)
                    obj.setCopy3Document(copy3);
                else
                    obj.setCopy3Document(null);
                }
            catch (Exception exc)
                {
                obj.setCopy3Document(null);
                }
            FinanceType fintype = null;
            try
                {
                fintype = (FinanceType)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("financetype")));
                if (fintype != null && fintype.getId() != 0)
                    obj.setFinanceType(fintype);
                else
                    obj.setFinanceType(null);
                }
            catch (Exception exc)
                {
                obj.setFinanceType(null);
                }
            Terminal monitor = null;
            try
                {
                monitor = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("slavemonitor")));
                if (monitor != null && monitor.getId() != 0)
                    obj.setSlaveMonitor(monitor);
                else
                    obj.setSlaveMonitor(null);
                }
            catch (Exception exc)
                {
                obj.setSlaveMonitor(null);
                }
            monitor = null;
            try
                {
                monitor = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("mastermonitor")));
                if (monitor != null && monitor.getId() != 0)
                    obj.setMasterMonitor(monitor);
                else
                    obj.setMasterMonitor(null);
                }
            catch (Exception exc)
                {
                obj.setMasterMonitor(null);
                }
            DocumentTemplate template = null;
            try
                {
                template = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao"))
                                .readByNumber(appctx, Integer.valueOf((String)vdoc.get("template")));
                if (template != null && template.getId() != 0)
                    obj.setTemplate(template);
                else
                    obj.setTemplate(null);
                }
            catch (Exception exc)
                {
                obj.setTemplate(null);
                }
            int drawer = 0;
            try
                {
                drawer = Integer.valueOf((String)vdoc.get("drawer"));
                }
            catch (NumberFormatException exc)
                {
                // A missing or non-numeric drawer is stored as -1, never as the initial 0.
                drawer = -1;
                }
            obj.setDrawerNumber(drawer);

            // The document is committed and refreshed before its design is processed. This lets
            // sections and formats refer to a persisted document with its id set.
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).save(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().refresh(obj);

            String design = (String)vdoc.get("design");
            // A new document gets the default design, and any "design" text sent with it is
            // ignored. Only existing documents have their design parsed.
            if (oldnbr == -1)
                {
                defaultDocumentDesign(appctx, obj);
                }
            else
                {
                parseDocumentDesign(appctx, obj, design);
                }

            // Formats are pushed to the printer's device only when the printer has a global ACF
            // that is online. If not, the save still succeeds and nothing is sent.
            if (obj.getDocumentType() != DocumentType.REPORT)
                {
                if (obj.getPrinter() != null && obj.getPrinter().getAcf() != null && obj.getPrinter().getAcf().getGlobalAcf() != null
                                && obj.getPrinter().getAcf().getGlobalAcf().isOnline())
                    {
                    Map<String, Object> params = new HashMap<String, Object>();
                    StringBuffer fs = new StringBuffer();
                    List<DocumentSection> docsecs = obj.getSections();
                    for (DocumentSection ds : docsecs)
                        {
                        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, obj, ds);
                        for (Format fo : formats)
                            {
                            System.out.println("Sending Format " + fo.getId());
                            // Each format is sent as a header line
                            // "format,number,name,fontsize,Y|N" followed by its style lines.
                            fs.append("format," + fo.getNumber() + "," + fo.getName() + "," + fo.getFontSize() + "," + (fo.isIgnoreFormat() ? "Y" : "N") + "\r\n");
                            fs.append(fo.getFormats());
                            }
                        }
                    params.put("text", fs.toString());

                    appctx.getPersistencySession().beginTransaction();
                    // The document id is the message key, and the formats travel in the "text"
                    // parameter.
                    PushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.ACCEPT, Subjects.FORMAT, String.valueOf(obj.getId()), params,
                                    obj.getPrinter().getAcf().getGlobalAcf(), 0);
                    PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
                    appctx.getPersistencySession().commitTransaction();
                    }
                }
            else
                {
                // Report forms have to be sent to each printer of the type
                List<PrinterDevice> printers = appctx.getPersistencySession()
                                .createQuery("FROM PrinterDevice WHERE organization_id = :orgId AND printertype_id = :type")
                                .setParameter("orgId", appctx.getOrganizationId()).setParameter("type", obj.getPrinterType().getId()).list();
                // Several printers can share one ACF, so the list is de-duplicated. That way each
                // online ACF receives the formats once.
                List<GlobalAcf> acfs = new ArrayList<GlobalAcf>();
                for (PrinterDevice printer : printers)
                    if (! acfs.contains(printer.getAcf().getGlobalAcf()) && printer.getAcf().getGlobalAcf().isOnline())
                        acfs.add(printer.getAcf().getGlobalAcf());
                for (GlobalAcf acf : acfs)
                    {
                    Map<String, Object> params = new HashMap<String, Object>();
                    StringBuffer fs = new StringBuffer();
                    List<DocumentSection> docsecs = obj.getSections();
                    for (DocumentSection ds : docsecs)
                        {
                        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, obj, ds);
                        for (Format fo : formats)
                            {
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

            // The response stays null when the document to update was not found.
            response = mapDocument(obj);
            }

        closeApplicationContext(appctx);
        return response;
        }

    /**
     * The design text is a list of lines. "docsec,sectionNumber,sortOrder,id" starts a section,
     * and "format,id,fontsize" starts a format in it. "criteria,value" sets that format's
     * criteria, and any other line is a style line of the current format. An id of -1 means create
     * a new section or format.
     */
    private void parseDocumentDesign(ApplicationContext appctx, Document doc, String designText)
        {
        // The client sends line breaks as the literal characters backslash-r backslash-n. They are
        // turned into real CRLF here before the text is split.
        String design = designText.replace("\\r\\n", "\r\n");

        DocumentSection docsec = null;
        Format format = null;
        int formatOrderNumber = 0;
        String styles = "";
        List<Integer> processedFormats = new ArrayList<Integer>();
        // Sections that the design does not mention again are deleted at the end
        List<Integer> docSecsToDel = new ArrayList<Integer>();

        // Every existing section starts out marked for deletion. A section is kept only if a
        // docsec line refers to its id.
        for (DocumentSection ds : doc.getSections())
            docSecsToDel.add(ds.getId());
        for (String line : design.split("\r\n"))
            {
            String[] values = line.split(",");
            if ("docsec".equals(values[0]))
                {
                // A new section closes the previous one. The pending format is saved first, then
                // every format of that section not named in the design is deleted. This cleanup
                // runs only if the section ended with a format.
                if ((format != null))
                    {
                    if (StringUtils.trimToNull(styles) != null)
                        {
                        ((FormatImpl)format).setFormats(styles);
                        styles = "";
                        }
                    appctx.getPersistencySession().beginTransaction();
                    ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).save(appctx, format);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();
                    processedFormats.add(format.getId());
                    format = null;
                    // Format order numbers restart at 0 for each section.
                    formatOrderNumber = 0;
                    Format[] formats = ((FormatManager)ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).getFormats(appctx, doc, docsec);
                    for (Format f: formats)
                        if (! processedFormats.contains(f.getId()))
                            {
                            appctx.getPersistencySession().beginTransaction();
                            ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).delete(appctx, f);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                            }
                    }
                docsec = null;
                // The section number, sort order and id must be integers, otherwise the parse
                // throws.
                int sectionNumber = Integer.valueOf(values[1]);
                int sortOrder = Integer.valueOf(values[2]);
                int docsecId = Integer.valueOf(values[3]);

                if (docsecId != -1)
                    {
                    for (DocumentSection ds : doc.getSections())
                        if (ds.getId() == docsecId)
                            {
                            appctx.getPersistencySession().beginTransaction();
                            ds.setSectionSortNumber(sortOrder);
                            // The in-memory section and the database row are both updated, so the
                            // sort order matches whether or not the entity is flushed.
                            appctx.getPersistencySession().createNativeQuery("UPDATE DocumentSection SET sectionsortnumber = :sort WHERE organization_id = :orgId AND id = :id")
                                            .setParameter("sort", sortOrder).setParameter("orgId", appctx.getOrganizationId()).setParameter("id", docsecId).executeUpdate();
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                            docsec = ds;
                            // Integer.valueOf makes this remove the id by value, not by list
                            // index.
                            docSecsToDel.remove(Integer.valueOf(ds.getId()));
                            break;
                            }
                    }
                else
                    {
                    amadeus.branch.documents.Section section = (amadeus.branch.documents.Section)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SectionDao")).readByNumber(appctx, sectionNumber);
                    // An unknown section number leaves docsec null, and formats that follow are
                    // then created with no section.
                    if (section != null)
                        {
                        appctx.getPersistencySession().beginTransaction();
                        docsec = doc.addSection(section);
                        docsec.setSectionSortNumber(sortOrder);
                        appctx.getPersistencySession().save(docsec);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                        appctx.getPersistencySession().refresh(doc);
                        }
                    }
                }
            else if ("format".equals(values[0]))
                {
                // Starting a new format saves the previous one with the style lines gathered so
                // far.
                if ((format != null))
                    {
                    if (StringUtils.trimToNull(styles) != null)
                        {
                        ((FormatImpl)format).setFormats(styles);
                        styles = "";
                        }
                    appctx.getPersistencySession().beginTransaction();
                    ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).save(appctx, format);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();
                    processedFormats.add(format.getId());
                    format = null;
                    }
                int id = Integer.valueOf(values[1]);
                if (id == -1)
                    {
                    format = ((FormatManager)ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).newFormat(appctx, doc, docsec);
                    }
                else
                    {
                    format = ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).readByNumber(appctx, id);
                    }
                if (format != null)
                    {
                    System.out.println("Storing Format " + format.getId());
                    // The order follows the format lines in the text. For example, the third
                    // format in a section gets order number 2.
                    format.setOrderNumber(formatOrderNumber++);
                    int fontsize = Integer.valueOf(values[2]);
                    format.setFontSize(fontsize);
                    boolean ignore = "y".equalsIgnoreCase(values[2]);
                    format.setIgnoreFormat(ignore);
                    }
                else
                    {
                    // Lines after an unresolved format still collect as styles, but they are not
                    // attached to any format.
                    System.out.println("Storing Format Format is null");
                    }
                }
            else if ("criteria".equals(values[0]))
                {
                if ((format != null))
                    {
                    try
                    {
                    ((FormatImpl)format).setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">" + StringEscapeUtils.escapeXml(values[1]) + "</value></eqCriteria>");
                    }
                    catch (Exception exc)
                    {
                    System.out.println(line);
                    }
                    }
                }
            else
                {
                // Blank lines are appended too. Styles are applied only when they contain
                // something besides whitespace, so a format without style lines keeps its old
                // ones.
                styles = styles + line + "\r\n";
                }
            }

        // The last format and the section it belongs to are closed here, since no following docsec
        // line does it.
        if ((format != null))
            {
            if (StringUtils.trimToNull(styles) != null)
                {
                ((FormatImpl)format).setFormats(styles);
                styles = "";
                }
            appctx.getPersistencySession().beginTransaction();
            ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).save(appctx, format);
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            processedFormats.add(format.getId());
            format = null;
            Format[] formats = ((FormatManager)ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).getFormats(appctx, doc, docsec);
            for (Format f: formats)
                if (! processedFormats.contains(f.getId()))
                    {
                    appctx.getPersistencySession().beginTransaction();
                    ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).delete(appctx, f);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();
                    }
            }

        // Sections the design no longer lists are deleted with a native query limited to the
        // current organization.
        for (Integer dsId : docSecsToDel)
            {
            appctx.getPersistencySession().beginTransaction();
            appctx.getPersistencySession().createNativeQuery("DELETE FROM DocumentSection WHERE id = :id AND organization_id = :orgId")
                            .setParameter("id", dsId).setParameter("orgId", appctx.getOrganizationId()).executeUpdate();
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            }
        // The refresh brings the in-memory document back in line with the deleted and added
        // sections.
        appctx.getPersistencySession().refresh(doc);
        }

    




    /**
     * Bestimmte nach Documentenart ein vordefiniertes Layout
     */
    private void defaultDocumentDesign(ApplicationContext appctx, Document obj) {
        // All section inserts for one document run in a single transaction that is committed after
        // the switch.
        appctx.getPersistencySession().beginTransaction();

        DocumentType type = obj.getDocumentType();

        switch (type) {

        // Bon and bill sections use fixed sort numbers starting at 1. A missing section leaves a
        // gap, so a bon without a detail section has sort numbers 1 and 3.
        case BON:
            // Bon Head

            amadeus.branch.documents.Section bonhead = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonHeaderGenerator.class.getName());
            // A generator without a registered section is skipped silently, so the document simply
            // lacks that block.
            if (bonhead != null) {
                // Rows are written with a native insert carrying the organization id of the
                // current context. This adds rows and does not check whether the section is
                // already linked to the document.
                appctx.getPersistencySession().createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", bonhead.getId()).setParameter("sort", 1)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section bondetails = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonDetailGenerator.class.getName());
            if (bondetails != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId())
                        .setParameter("secId", bondetails.getId()).setParameter("sort", 2).executeUpdate();
            }

            amadeus.branch.documents.Section bonfooter = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonFooterGenerator.class.getName());
            if (bonfooter != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", bonfooter.getId()).setParameter("sort", 3)
                        .executeUpdate();
            }
            break;

        // Bill layout order is header, detail block, sum block, payment, VAT block, footer, with
        // sort numbers 1 to 6.
        case BILL:
            amadeus.branch.documents.Section billhead = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDocumentHeaderGenerator.class.getName());
            if (billhead != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", billhead.getId()).setParameter("sort", 1)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section billarticle = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDetailBlockGenerator.class.getName());
            if (billarticle != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", billarticle.getId()).setParameter("sort", 2)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section summary = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillSumBlockGenerator.class.getName());
            if (summary != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", summary.getId()).setParameter("sort", 3)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section payment = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillPaymentSectionGenerator.class.getName());
            if (payment != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", payment.getId()).setParameter("sort", 4)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section vatblock = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillVatBlockGenerator.class.getName());
            if (vatblock != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", vatblock.getId()).setParameter("sort", 5)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section docfooter = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDocumentFooterGenerator.class.getName());
            if (docfooter != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", docfooter.getId()).setParameter("sort", 6)
                        .executeUpdate();
            }
            break;

        // Report layout order is finance, open tables, waiters, categories, sites, articles.
        case REPORT:

            // Report sections are numbered from 0 in the order listed, counting only generators
            // that have a section. If only the finance and waiter sections exist, they get sort
            // numbers 0 and 1.
            int i = 0;
            amadeus.branch.documents.Section r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, FinanceReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, OpenTableReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, WaiterReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, CategoryReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, SiteReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, ArticleReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            break;

        // Other document types get no default sections, but the transaction is still committed and
        // any existing sections are still reset.
        default:
            break;
        }

        // The section rows are committed before the reset loop so that obj.getSections() and each
        // generator's reset see the inserted DocumentSection rows.
        appctx.getPersistencySession().commitTransaction();

        List<DocumentSection> sections = obj.getSections();

        for (DocumentSection section : sections) {
            // The session is flushed before each reset so that changes pending from the previous
            // iteration are written before the next section's own transaction begins.
            appctx.getPersistencySession().flush();

            // Each section is reset in its own transaction, so a section committed earlier in the
            // loop stays committed even if a later reset throws.
            appctx.getPersistencySession().beginTransaction();
            section.getSection().getSectionGenerator().reset(appctx, obj, section);
            appctx.getPersistencySession().commitTransaction();
        }

    }

    @Override
    public byte[] getDocumentDesign(int nbr) {

        ApplicationContext appctx = getApplicationContext();
        Document document = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
        if (document == null)
            return null;

        // The context is closed only after the export, because exportDocument still reads through
        // it.
        byte[] data = DocumentManagerImpl.getInstance().exportDocument(appctx, document);

        closeApplicationContext(appctx);
        try {
            // The export is decoded as UTF-8 and every encoded carriage-return entity is removed
            // before the text is turned back into bytes.
            return new String(data, "UTF-8").replace("&#xD;", "").getBytes();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public boolean setDocumentDesign(int nbr, byte[] design) {

        ApplicationContext appctx = getApplicationContext();
        Document document = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
        if (document == null)
            return false;

        boolean success = false;
        appctx.getPersistencySession().beginTransaction();
        try {
            // Any exception from the import counts as failure, so the transaction is rolled back
            // instead of left open.
            try {
                success = DocumentManagerImpl.getInstance().importDocument(appctx, document, design);

            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } 

            // Commit happens only when importDocument reports true. A false result rolls back any
            // partial changes.
            if (success) {
                appctx.getPersistencySession().commitTransaction();
            }
            else
                appctx.getPersistencySession().rollbackTransaction();
        } finally {
           
            // The context is closed on every path after the transaction has been begun, whether
            // the import committed or rolled back.
            closeApplicationContext(appctx);
        }

        return success;

    }

	@Override
	public String checkGastrobook(String nr, String url, String laden) {

		ApplicationContext appctx = getApplicationContext();

		try {

			int number;
			// The number is trimmed first, so " 12 " is accepted. Text that is not a number
			// returns a message, and the finally block still closes the context.
			try {
				number = new Integer(nr.trim());
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);

			if (dev == null)
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";

			// Only interfaces whose type has the BOOK software interface are accepted here.
			if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BOOK)
				return "Type muss GastroBook sein !";

			// Both the URL and the shop number must contain more than whitespace.
			if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(laden) == null)
				return "Book-Url und Ladennummer muss gesetzt sein!";

			// The key names "laden" and "bookurl" are the parameter names read by the GastroBook
			// provider.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("laden", laden);
			params.put("bookurl", url);
			ServerProviderResult ret = GastroBook.getInstance().testConnection(appctx, dev, params);

			// The provider message is returned as-is.
			return ret.getMessage();

		} finally {
			closeApplicationContext(appctx);
		}
	}

	@Override
	public String startbankettmanuell(String nr, String url, String user, String password) {

		ApplicationContext appctx = getApplicationContext();

		try {

			int number;
			try {
				number = new Integer(nr.trim());
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);

			if (dev == null)
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";

			// Only interfaces whose type has the BANKETT software interface are accepted.
			if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BANKETT)
				return "Type muss Bankett sein !";

			if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(url) == null)
				return "Bankett-Url und Url muss gesetzt sein!";

			// User name and password are passed on without checks, so either may be null or empty.
			Map<String, Object> params = new HashMap<>();
			params.put("url", url);
			params.put("username", user);
			params.put("password", password);
			ServerProviderResult ret = BankettProfi.getInstance().testConnection(appctx, dev, params);

			// A successful result is reported as an update message, with the provider message
			// appended when present.
			if ((ret != null) && ret.isSuccess()) {
				return "Update wurde durchgeführt " + (ret.getMessage() != null ? ret.getMessage() : "");
			} else {
				if (ret != null) {
					System.out.println(ret.getMessage());
				}
				// On failure the provider message is returned, or "Fehler" when there is no result
				// or no message.
				return ret != null ? (ret.getMessage() != null ? ret.getMessage() : "Fehler") : "Fehler";
			}
		} finally {
			closeApplicationContext(appctx);
		}
	}

    
    @Override
    public String testBankett(String nr, String url, String user, String password) {

        ApplicationContext appctx = getApplicationContext();

        try {

            int number;
            try {
                number = new Integer(nr.trim());
            } catch (NumberFormatException e) {
                return "Nummer falsch";
            }

            PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);

            if (dev == null)
                return "Schnittstelle nicht gefunden ( Nummer falsch ? )";

            if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BANKETT)
                return "Type muss Bankett sein !";

            if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(url) == null)
                return "Bankett-Url und Url muss gesetzt sein!";

            Map<String, Object> params = new HashMap<>();
            params.put("url", url);
            params.put("username", user);
            params.put("password", password);
            ServerProviderResult ret = BankettProfi.getInstance().testConnection(appctx, dev, params);

            // Success gets the update text plus any provider message.
            if ((ret != null) && ret.isSuccess()) {
                return "Update wurde durchgeführt " + (ret.getMessage() != null ? ret.getMessage() : "");
            } else {
                if (ret != null) {
                    System.out.println(ret.getMessage());
                }
                // On failure the text is the provider message if present, else "Fehler".
                return ret != null ? (ret.getMessage() != null ? ret.getMessage() : "Fehler") : "Fehler";
            }

        } finally {
            closeApplicationContext(appctx);
        }
    }

	@Override
	public String executeManuellGastrobook(String nr, String url, String laden) {

		ApplicationContext appctx = getApplicationContext();

		try {

			int number;
			try {
				number = new Integer(nr.trim());
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);

			if (dev == null)
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";

			// The interface type must be BOOK before the manual run is started.
			if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BOOK)
				return "Type muss GastroBook sein !";

			if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(laden) == null)
				return "Book-Url und Ladennummer muss gesetzt sein!";

			// The keys match those used by checkGastrobook, so both calls pass the provider the
			// same parameters.
			Map<String, Object> params = new HashMap<>();
			params.put("laden", laden);
			params.put("bookurl", url);
			ServerProviderResult ret = GastroBook.getInstance().executeManuell(appctx, dev, params);

			// A successful run is reported as an update, with the provider message appended when
			// present.
			if ((ret != null) && ret.isSuccess()) {
				return "Update wurde durchgeführt " + (ret.getMessage() != null ? ret.getMessage() : "");
			} else {
				if (ret != null) {
					System.out.println(ret.getMessage());
				}
				// On failure the text is the provider message if present, else "Fehler".
				return ret != null ? (ret.getMessage() != null ? ret.getMessage() : "Fehler") : "Fehler";
			}

		} finally {
			// The context is closed on every return path, including the early validation messages.
			closeApplicationContext(appctx);
		}
	}




  @SuppressWarnings("unchecked")
  @Override
  public boolean deleteDocument(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      DataAccessObject documentdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
      Document doc = (Document) documentdao.readByNumber(appctx, nbr);
      if (doc == null) {
        return true;
      }
      List<Integer> matches = new ArrayList<Integer>();
      matches = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT id FROM SalesArticlePrices WHERE organization_id = :orgId AND (bon1_id = :id OR bon2_id = :id OR bon3_id = :id OR bon4_id = :id OR bon5_id = :id OR course_bon_id = :id)")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("id", Integer.valueOf(doc.getId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      List<Integer> docsecs = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(id) FROM DocumentSection WHERE organization_id = :orgId AND document_id = :docId")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("docId", Integer.valueOf(doc.getId()))
        .list();
      StringBuffer sb = new StringBuffer();
      for (Integer docsec : docsecs) {
        sb.append("," + docsec);
      }
      if (sb.toString().length() > 0) {
        appctx.getPersistencySession().beginTransaction();
        appctx.getPersistencySession().createNativeQuery("DELETE FROM Formats WHERE organization_id = :orgId AND document_section_id IN (" + sb.toString().substring(1) + ")")
          .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
          .executeUpdate();
        appctx.getPersistencySession().commitTransaction();
        appctx.getPersistencySession().flush();
      }
      appctx.getPersistencySession().beginTransaction();
      appctx.getPersistencySession().createNativeQuery("DELETE FROM DocumentSection WHERE organization_id = :orgId AND document_id = :docId")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("docId", Integer.valueOf(doc.getId()))
        .executeUpdate();
      appctx.getPersistencySession().commitTransaction();
      appctx.getPersistencySession().flush();
      
      appctx.getPersistencySession().beginTransaction();
      appctx.getPersistencySession().createNativeQuery("DELETE FROM Documents WHERE organization_id = :orgId AND id = :docId")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("docId", Integer.valueOf(doc.getId()))
        .executeUpdate();
      appctx.getPersistencySession().commitTransaction();
      appctx.getPersistencySession().flush();
      appctx.getPersistencySession().evict(doc);
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> getVirtualDocument(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject documentdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
    VirtualDocument document = (VirtualDocument) documentdao.readByNumber(appctx, nbr);
    Map<String, Object> map = mapVirtualDocument(document);
    closeApplicationContext(appctx);
    return map;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getVirtualDocuments(DocumentType type) {
    if (!isLoggedIn()) {
      return null;
    }
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject documentdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument[] documents = (VirtualDocument[]) documentdao.readAll(appctx, null);
    for (VirtualDocument d : documents) {
      if (d.getDocumentType() == type) {
        Map<String, Object> map = mapVirtualDocument(d);
        list.add(map);
      }
    }
    closeApplicationContext(appctx);
    return list;
  }
  
  @SuppressWarnings("unchecked")
  private Map<String, Object> mapVirtualDocument(VirtualDocument document) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (document != null) {
      map.put("number", String.valueOf(document.getNumber()));
      map.put("name", document.getName());
      map.put("active", document.isActive() ? "true" : "false");
      map.put("description", document.getDescription());
      if (document.getImage() != null) {
        map.put("image", document.getImage());
      }
      map.put("type", document.getDocumentType().name());
      map.put("maplocation", document.getMappingLocation().name());
      if (document.getParams() != null) {
        String params = document.getParams();
        String[] lines = params.split("\r\n");
        for (String line : lines) {
          String[] values = line.split("=");
          if (values.length > 1) {
            if ("report.waiter".equals(values[0])) {
              map.put("reportwaiter", values[1]);
            } else if ("report.organization".equals(values[0])) {
              map.put("reportorganization", values[1]);
            }
          }
        }
      }
    }
    return map;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getVirtualDocuments() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument[] vdocs = (VirtualDocument[]) vdocsdao.readAll(appctx, null);
    for (VirtualDocument vdoc : vdocs) {
      list.add(mapVirtualDocument(vdoc));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getVirtualDocuments(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id FROM VirtualDocuments virtualdocuments WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) AND virtualdocuments.organization_id=:orgId")
      .setParameter("query", q)
      .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
      .list();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument[] vdocs = (VirtualDocument[]) vdocsdao.readAll(appctx, null);
    for (VirtualDocument vdoc : vdocs) {
      if (matches.contains(vdoc.getId())) {
        list.add(mapVirtualDocument(vdoc));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getVirtualDocuments(DocumentType type, String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id FROM VirtualDocuments virtualdocuments WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) AND virtualdocuments.organization_id=:orgId AND virtualdocuments.type = :type")
      .setParameter("query", q)
      .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
      .setParameter("type", type)
      .list();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument[] vdocs = (VirtualDocument[]) vdocsdao.readAll(appctx, null);
    for (VirtualDocument vdoc : vdocs) {
      if (matches.contains(vdoc.getId())) {
        list.add(mapVirtualDocument(vdoc));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public int isVirtualDocumentNumberAvailable(int nbr) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = nbr;
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument vdoc = (VirtualDocument) vdocsdao.readByNumber(appctx, nbr);
    if (vdoc != null || nbr == 0) {
      vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      proposedNumber = vdocsdao.getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean isVirtualDocumentNameAvailable(String name, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument vdoc = (VirtualDocument) vdocsdao.readByName(appctx, name);
    closeApplicationContext(appctx);
    return (vdoc == null || vdoc.getNumber() == nbr);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> makeNewVirtualDocument() {
    Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isVirtualDocumentNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> saveVirtualDocument(Map<String, Object> vdoc) {
    Map<String, Object> response = null;
    int oldnbr = (vdoc.get("oldnbr") != null) ? Integer.valueOf((String) vdoc.get("oldnbr")).intValue() : -1;
    ApplicationContext appctx = getApplicationContext();
    VirtualDocument obj;
    if (oldnbr == -1) {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      obj = (VirtualDocument) dao.newInstance(appctx);
    } else {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      obj = (VirtualDocument) dao.readByNumber(appctx, oldnbr);
    }
    if (obj != null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String) vdoc.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      obj.setNumber(nbr);
      obj.setName((String) vdoc.get("name"));
      obj.setDescription((String) vdoc.get("description"));
      if (vdoc.get("image") != null) {
        if ("-1".equals(vdoc.get("image"))) {
          obj.setImage(null);
        } else {
          obj.setImage((String) vdoc.get("image"));
        }
      }
      obj.setActive("true".equals(vdoc.get("active")));
      VirtualDocument.MappingLocation ml = (StringUtils.trimToNull((String) vdoc.get("maplocation")) != null) ? VirtualDocument.MappingLocation.valueOf((String) vdoc.get("maplocation")) : VirtualDocument.MappingLocation.PROFILE;
      obj.setMappingLocation(ml);
      DocumentType type = DocumentType.BILL;
      type = DocumentType.valueOf((String) vdoc.get("doctype"));
      obj.setDocumentType(type);
      if (type == DocumentType.REPORT) {
        obj.setParams("report.waiter=" + StringUtils.trimToEmpty((String) vdoc.get("reportwaiter")) + "\r\n" +
          "report.organization=" + StringUtils.trimToEmpty((String) vdoc.get("reportorganization")) + "\r\n");
      } else {
        obj.setParams(null);
      }
      
      appctx.getPersistencySession().beginTransaction();
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      dao.save(appctx, obj);
      response = mapVirtualDocument(obj);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean deleteVirtualDocument(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      VirtualDocument vdoc = (VirtualDocument) dao.readByNumber(appctx, nbr);
      if (vdoc == null) {
        return true;
      }
      List<Integer> matches = new ArrayList<Integer>();
      matches = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT id FROM SalesArticlePrices WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id OR vcourse_bon_id = :id )")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("id", Integer.valueOf(vdoc.getId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      matches = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT id FROM Categories WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id OR vcourse_bon_id = :id)")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("id", Integer.valueOf(vdoc.getId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      
      matches = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT id FROM Categories WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id)")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("id", Integer.valueOf(vdoc.getId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).delete(appctx, vdoc);
      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> getCancellationReason(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject cancellationreasondao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason cancellationreason = (CancellationReason) cancellationreasondao.readByNumber(appctx, nbr);
    Map<String, Object> map = mapCancellationReason(cancellationreason);
    closeApplicationContext(appctx);
    return map;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getCancellationReasons() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    DataAccessObject cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason[] cancellationreasons = (CancellationReason[]) cancellationreasonsdao.readAll(appctx, null);
    for (CancellationReason cancellationreason : cancellationreasons) {
      list.add(mapCancellationReason(cancellationreason));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getCancellationReasons(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT cancellationreasons.id FROM CancellationReasons cancellationreasons WHERE (LOWER(cancellationreasons.name) LIKE LOWER(:query)) AND cancellationreasons.organization_id=:orgId")
      .setParameter("query", q)
      .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
      .list();
    DataAccessObject cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason[] cancellationreasons = (CancellationReason[]) cancellationreasonsdao.readAll(appctx, null);
    for (CancellationReason cancellationreason : cancellationreasons) {
      if (matches.contains(cancellationreason.getId())) {
        list.add(mapCancellationReason(cancellationreason));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public int isCancellationReasonNumberAvailable(int nbr) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = nbr;
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason cancellationreason = (CancellationReason) cancellationreasonsdao.readByNumber(appctx, nbr);
    if (cancellationreason != null) {
      cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      proposedNumber = cancellationreasonsdao.getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean isCancellationReasonNameAvailable(String name, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    DataAccessObject cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason cancellationreason = (CancellationReason) cancellationreasonsdao.readByName(appctx, name);
    closeApplicationContext(appctx);
    return (cancellationreason == null || cancellationreason.getNumber() == nbr);
  }

  private Map<String, Object> mapCancellationReason(CancellationReason cancellationReason) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (cancellationReason != null) {
      map.put("number", String.valueOf(cancellationReason.getNumber()));
      map.put("name", cancellationReason.getName());
      map.put("description", cancellationReason.getDescription());
      map.put("active", cancellationReason.isActive() ? "true" : "false");
      if (cancellationReason.getImage() != null) {
        map.put("image", cancellationReason.getImage());
      }
    }
    return map;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> makeNewCancellationReason() {
    Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isCancellationReasonNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> saveCancellationReason(Map<String, Object> cancellationreason) {
    Map<String, Object>response = null;
    int oldnbr = (cancellationreason.get("oldnbr") != null) ? Integer.valueOf((String) cancellationreason.get("oldnbr")).intValue() : -1;
    ApplicationContext appctx = getApplicationContext();
    CancellationReason cr;
    if (oldnbr == -1) {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      cr = (CancellationReason) dao.newInstance(appctx);
    } else {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      cr = (CancellationReason) dao.readByNumber(appctx, oldnbr);
    }
    if (cr != null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String) cancellationreason.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      cr.setNumber(nbr);
      cr.setName((String) cancellationreason.get("name"));
      cr.setDescription((String) cancellationreason.get("description"));
      if (cancellationreason.get("image") != null) {
        if ("-1".equals(cancellationreason.get("image"))) {
          cr.setImage(null);
        } else {
          cr.setImage((String) cancellationreason.get("image"));
        }
      }
      cr.setActive("true".equals(cancellationreason.get("active")));
      appctx.getPersistencySession().beginTransaction();
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      dao.save(appctx, cr);
      response = mapCancellationReason(cr);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean deleteCancellationReason(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      CancellationReason cancellationreason = (CancellationReason) dao.readByNumber(appctx, nbr);
      if (cancellationreason == null) {
        return true;
      }
      List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT tabledata.id FROM TableData tabledata WHERE (tabledata.cancellationreason = :crId) AND (tabledata.organization_id = :orgId)")
        .setParameter("crId", Integer.valueOf(cancellationreason.getId()))
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao")).delete(appctx, cancellationreason);
      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }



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
         obj = ((DataAccessObject<FloatingGuestCheckNumber>) ApplicationController.getInstance()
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
         obj = ((DataAccessObject<Report>) ApplicationController.getInstance().getBusinessService(appctx, "ReportDao")).newInstance(appctx);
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
         mc = ((DataAccessObject<WaiterTeam>) ApplicationController.getInstance()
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



  /**
 * The session methods for the amadeus API.
 */


	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#deleteWaiterTeam(int)
	 */
	@Override
	public boolean deleteWaiterTeam(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			WaiterTeam waiterteam = (WaiterTeam) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, nbr);
			if(waiterteam == null) {
				return true;
			} else {
				List<Integer> matches = new ArrayList<Integer>();
				{
					matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (waiterteam_id = :waiterteamId) AND (organization_id = :orgId)")
						.setParameter("waiterteamId", waiterteam.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				}
				if(matches.isEmpty()) {
					matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (waiterteam_id = :waiterteamId) AND (organization_id = :orgId)")
						.setParameter("waiterteamId", waiterteam.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				}
				if(!matches.isEmpty()) {
					return false;
				} else {
				
					appctx.getPersistencySession().beginTransaction();
					((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).delete(appctx, waiterteam);
					appctx.getPersistencySession().commitTransaction();
				}
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceFormula(int)
	 */
	@Override
	public Map<String, Object> getPriceFormula(int nbr) {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		PriceFormula obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapPriceFormula(appctx, obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceFormulas()
	 */
	@Override
	public List<Map<String, Object>> getPriceFormulas() {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		PriceFormula objs[] = (PriceFormula[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readAll(appctx, null);
		for(PriceFormula obj : objs) {
			list.add(mapPriceFormula(appctx, obj));
		}
		
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceFormulas(java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getPriceFormulas(String q) {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT PriceFormulas.id FROM PriceFormulas WHERE (LOWER(PriceFormulas.name) LIKE LOWER(:query)) AND PriceFormulas.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		
		PriceFormula objs[] = (PriceFormula[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readAll(appctx, null);
		for(PriceFormula obj : objs) {
			if(matches.contains(obj.getId())) {
				list.add(mapPriceFormula(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#isPriceFormulaNumberAvailable(int)
	 */
	@Override
	public int isPriceFormulaNumberAvailable(int number) {
		if(!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		PriceFormula obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, number);
		if(obj != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#isPriceFormulaNameAvailable(java.lang.String, int)
	 */
	@Override
	public boolean isPriceFormulaNameAvailable(String name, int nbr) {
		if(!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		PriceFormula obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return (obj == null || obj.getNumber() == nbr);
	}
	
	/**
	 * Map the PriceFormula to a HashMap for serialization. The specific logic for package internal 
	 * objects is kept here.
	 * 
	 * @param appctx the application context
	 * @param obj the object
	 * @return the map
	 */
	private Map<String, Object> mapPriceFormula(ApplicationContext appctx, PriceFormula obj) {
		String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
		
		Map<String, Object> map = new HashMap<String, Object>();
		if(obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if(obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			map.put("base", String.valueOf(obj.getBasePrice().getNumber()));
			map.put("factor", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(obj.getFactor()), format)));
			map.put("addition", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(obj.getAddition()), format)));
			map.put("mainarticle_only", obj.useForMainArticleOnly() ? "true" : "false");
			
			for(SpecializedPriceFormula f : obj.getSpecializedFormulas()) {
				map.put(f.getStockArticleUnit().getNumber() + "_base", String.valueOf(f.getBasePrice().getNumber()));
				map.put(f.getStockArticleUnit().getNumber() + "_factor", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(f.getFactor()), format)));
				map.put(f.getStockArticleUnit().getNumber() + "_addition", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(f.getAddition()), format)));
			}
		}
		return map;
	}
	

	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#makeNewPriceFormula()
	 */
	@Override
	public Map<String, Object> makeNewPriceFormula() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isPriceFormulaNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#savePriceFormula(java.util.Map)
	 */
	@Override
	public Map<String, Object> savePriceFormula(Map<String, Object> map) {
		Map<String, Object> response = null;
		PriceFormula obj;
		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		if(oldnbr == -1) {
			obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).newInstance(appctx);
		} else {
			obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, oldnbr);
		}
		if(obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String) map.get("number"));
			} catch(NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String) map.get("name"));
			obj.setDescription((String) map.get("description"));
			if(map.get("image") != null) {
				if("-1".equals(map.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String) map.get("image"));
				}
			}			
			obj.setActive("true".equals(map.get("active")));
			obj.setForMainArticleOnly("true".equals(map.get("mainarticle_only")));
			
			try {
				obj.setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) map.get("factor")))));
			} catch(Exception exc) {
				obj.setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(1d)));
			}
			try {
				obj.setAddition(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) map.get("addition")))));
			} catch(Exception exc) {
				obj.setAddition(MathImpl.getInstance().convert(appctx, Double.valueOf(0d)));
			}
			try {
				int plonbr = Integer.valueOf((String) map.get("base"));
				PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, plonbr);
				if(plo == null) {
					plo = (PriceLevelObject) PriceLevelDao.getInstance().read(appctx, 0);
				}
				obj.setBasePrice(plo);
			} catch(Exception exc) {
				PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance().read(appctx, 0);
				obj.setBasePrice(plo);
			}
			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).save(appctx, obj);
			response = mapPriceFormula(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
			
			// Now delete and re-insert the specialized formulas
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
			appctx.getPersistencySession().createNativeQuery("DELETE FROM SpecializedPriceFormulas WHERE organization_id = :orgId AND priceformulas_id = :formulaId")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("formulaId", obj.getId())
				.executeUpdate();
			appctx.getPersistencySession().commitTransaction();
			
			// Insert the specialized formulas
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
			String unitList = StringUtils.trimToEmpty((String) map.get("unitlist"));
			String units[] = unitList.split(",");
			for(String unit : units) {
				if(StringUtils.trimToNull(unit) != null) {
					try {
						StockArticleUnit u = (StockArticleUnit) StockArticleUnitDao.getInstance().readByNumber(appctx, Integer.valueOf(unit));
						int base = Integer.valueOf((String) map.get(unit + "_base"));
						PriceLevelObject level = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, base);
						long factor = MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) map.get(unit + "_factor"))));
						long addition = MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) map.get(unit + "_addition"))));
						if(parseDouble((String) map.get(unit + "_factor")) > 0) {
							SpecializedPriceFormulaImpl formula = new SpecializedPriceFormulaImpl();
							formula.setOrganization(appctx.getOrganization());
							formula.setPriceFormula(obj);
							formula.setStockArticleUnit(u);
							formula.setBasePrice(level);
							formula.setFactor(factor);
							formula.setAddition(addition);
							appctx.getPersistencySession().save(formula);
						}
					} catch(Exception e) {
						// Skip this unit and continue with the next one
					}
				}
			}
			appctx.getPersistencySession().commitTransaction();
			response = mapPriceFormula(appctx, obj);
		}
		closeApplicationContext(appctx);
		return response;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#deletePriceFormula(int)
	 */
	@Override
	public boolean deletePriceFormula(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PriceFormula obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, nbr);
			if(obj == null) {
				return true;
			} else {
				List<Integer> matches = new ArrayList<Integer>();
				if(!matches.isEmpty()) {
					return false;
				} else {
					if(obj.getId() != 0) {
						appctx.getPersistencySession().beginTransaction();
						((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).delete(appctx, obj);
						appctx.getPersistencySession().commitTransaction();
					}
				}
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceLevel(int)
	 */
	@Override
	public Map<String, Object> getPriceLevel(int nbr) {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		PriceLevelObject obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapPriceLevel(obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceLevels()
	 */
	@Override
	public List<Map<String, Object>> getPriceLevels() {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		PriceLevelObject objs[] = (PriceLevelObject[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readAll(appctx, null);
		for(PriceLevelObject obj : objs) {
			list.add(mapPriceLevel(obj));
		}
		
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceLevels(java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getPriceLevels(String q) {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT PriceLevels.id FROM PriceLevels WHERE (LOWER(PriceLevels.name) LIKE LOWER(:query)) AND PriceLevels.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		
		PriceLevelObject objs[] = (PriceLevelObject[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readAll(appctx, null);
		for(PriceLevelObject obj : objs) {
			if(matches.contains(obj.getId())) {
				list.add(mapPriceLevel(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#isPriceLevelNumberAvailable(int)
	 */
	@Override
	public int isPriceLevelNumberAvailable(int number) {
		if(!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		PriceLevelObject obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, number);
		if(obj != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#isPriceLevelNameAvailable(java.lang.String, int)
	 */
	@Override
	public boolean isPriceLevelNameAvailable(String name, int nbr) {
		if(!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		PriceLevelObject obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return (obj == null || obj.getNumber() == nbr);
	}
	
	/**
	 * Map the PriceLevel to a HashMap for serialization. The specific logic for package internal 
	 * objects is kept here.
	 * 
	 * @param obj the object
	 * @return the map
	 */
	private Map<String, Object> mapPriceLevel(PriceLevelObject obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if(obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if(obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			if(obj.getFormula() != null) {
				map.put("formula.number", String.valueOf(obj.getFormula().getNumber()));
				map.put("formula.name", obj.getFormula().getName());
			}
			map.put("pltype", obj.getType().name());
			map.put("code", StringUtils.trimToEmpty(obj.getCode()));
		}
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#makeNewPriceLevel()
	 */
	@Override
	public Map<String, Object> makeNewPriceLevel() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isPriceLevelNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#savePriceLevel(java.util.Map)
	 */
	@Override
	public Map<String, Object> savePriceLevel(Map<String, Object> map) {
		Map<String, Object> response = null;
		PriceLevelObject obj;
		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1;
		
		ApplicationContext appctx = getApplicationContext();
		try {
			if(oldnbr == -1) {
				obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).newInstance(appctx);
			} else {
				obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, oldnbr);
			}
			if(obj != null) {
				int nbr;
				try {
					nbr = Integer.valueOf((String) map.get("number"));
				} catch(NumberFormatException exc) {
					nbr = 0;
				}
				obj.setNumber(nbr);
				obj.setName((String) map.get("name"));
				obj.setDescription((String) map.get("description"));
				if(map.get("image") != null) {
					if("-1".equals(map.get("image"))) {
						obj.setImage(null);
					} else {
						obj.setImage((String) map.get("image"));
					}
				}			
				obj.setActive("true".equals(map.get("active")));
				obj.setCode(StringUtils.trimToNull((String) map.get("code")));
				
				try {
					if(map.get("formula") != null && !"0".equals(map.get("formula"))) {
						PriceFormula pf = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, Integer.valueOf((String) map.get("formula")));
						obj.setFormula(pf);
					} else {
						obj.setFormula(null);
					}
				} catch(NumberFormatException exc) {
					return response;
				} catch(NullPointerException exc) {
					return response;
				}
				
				PriceLevelType type = PriceLevelType.SYSTEM;
				try {
					type = PriceLevelType.valueOf((String) map.get("pltype"));
				} catch(Exception e) {
					// Fall back to the system type
				}
				obj.setType(type);

				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).save(appctx, obj);
				response = mapPriceLevel(obj);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#deletePriceLevel(int)
	 */
	@Override
	public boolean deletePriceLevel(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PriceLevelObject obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, nbr);
			if(obj == null) {
				return true;
			} else {
				List<Integer> matches = new ArrayList<Integer>();
				if(!matches.isEmpty()) {
					return false;
				} else {
					if(obj.getId() != 0) {
						appctx.getPersistencySession().beginTransaction();
						((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).delete(appctx, obj);
						appctx.getPersistencySession().commitTransaction();
					}
				}
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceLevelSequence()
	 */
	@Override
	public List<Map<String, Object>> getPriceLevelSequence() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ApplicationContext appctx = getApplicationContext();
		PriceLevelObject[] sequence = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
		for(PriceLevelObject pl : sequence) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("number", String.valueOf(pl.getNumber()));
			map.put("name", pl.getName());
			list.add(map);
		}
		closeApplicationContext(appctx);
		return list;
	}


  /**
 * {@link WebSessionRemote} and {@link WebSessionLocal} implementation.
 * 
 * @see WebSessionRemote
 * @see WebSessionLocal
 */


	public boolean setPriceLevelSequence(List<Map<String, Object>> sequence)
	{
		List<PriceLevelObject> list= new ArrayList<PriceLevelObject>();
		ApplicationContext appctx= getApplicationContext();
		for( Map<String, Object> map : sequence) {
			try {
				int nbr= Integer.valueOf((String) map.get("number"));
				PriceLevelObject obj= (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, nbr);
				if (obj != null) list.add(obj);
			}
			catch (NumberFormatException e) {}
		}
		appctx.getPersistencySession().beginTransaction();
		PriceLevelSequenceManagerImpl.getInstance().setPriceLevelSequence(appctx, list.toArray(new PriceLevelObject[list.size()]));
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		return true;
	}

	public Map<String, Object> getSortOrder(int nbr)
	{
		if (!isLoggedIn()) return null;
		ApplicationContext appctx= getApplicationContext();
		SortOrder obj= (SortOrder) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, nbr);
		Map<String, Object> map= mapSortOrder(obj);
		closeApplicationContext(appctx);
		return map;
	}

	public List<Map<String, Object>> getSortOrders()
	{
		if (!isLoggedIn()) return null;
		ApplicationContext appctx= getApplicationContext();
		List<Map<String, Object>> list= new ArrayList<Map<String, Object>>();
		SortOrder[] objs= (SortOrder[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readAll(appctx, null);
		for( SortOrder obj : objs) list.add(mapSortOrder(obj));
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	public List<Map<String, Object>> getSortOrders(String q)
	{
		if (!isLoggedIn()) return null;
		ApplicationContext appctx= getApplicationContext();
		List<Map<String, Object>> list= new ArrayList<Map<String, Object>>();
		List matches= appctx.getPersistencySession().createNativeQuery("SELECT SortOrders.id FROM SortOrders WHERE (LOWER(SortOrders.name) LIKE LOWER(:query)) AND SortOrders.organization_id=:orgId").setParameter("query", q).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
		SortOrder[] objs= (SortOrder[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readAll(appctx, null);
		for( SortOrder obj : objs) {
			if (matches.contains(obj.getId())) list.add(mapSortOrder(obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	public int isSortOrderNumberAvailable(int number)
	{
		if (!isLoggedIn()) return 0;
		int proposedNumber= number;
		ApplicationContext appctx= getApplicationContext();
		SortOrder obj= (SortOrder) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, number);
		if ((obj != null) || (number == 0)) proposedNumber= ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).getNextAvailableNumber(appctx);
		closeApplicationContext(appctx);
		return proposedNumber;
		
	}

	public boolean isSortOrderNameAvailable(String name, int nbr)
	{
		if (!isLoggedIn()) return false;
		ApplicationContext appctx= getApplicationContext();
		SortOrder obj= (SortOrder) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return (obj == null) || (obj.getNumber() == nbr);
	}

	private Map<String, Object> mapSortOrder(SortOrder obj)
	{
		Map<String, Object> map= new HashMap<String, Object>();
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

	public Map<String, Object> makeNewSortOrder()
	{
		Map<String, Object> map= new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isSortOrderNumberAvailable(0)));
		map.put("active", "true");
		map.put("manualprint", "false");
		return map;
	}

	public Map<String, Object> saveSortOrder(Map<String, Object> map)
	{
		Map<String, Object> response= null;
		int oldnbr= (map.get("oldnbr") != null) ? Integer.valueOf((String) map.get("oldnbr")) : -1;
		ApplicationContext appctx= getApplicationContext();
		SortOrder obj;
		if (oldnbr == -1) obj= (SortOrder) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).newInstance(appctx);
		else obj= (SortOrder) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, oldnbr);
		if (obj != null) {
			int nbr;
			try {
				nbr= Integer.valueOf((String) map.get("number"));
			}
			catch (NumberFormatException exc) {
				nbr= 0;
			}
			obj.setNumber(nbr);
			obj.setName((String) map.get("name"));
			obj.setDescription((String) map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image"))) obj.setImage(null); else obj.setImage((String) map.get("image"));
			}
			obj.setActive("true".equals(map.get("active")));
			((SortOrderImpl) obj).setManualPrinting("true".equals(map.get("manualprint")));
			obj.setCode(StringUtils.trimToNull((String) map.get("code")));
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).save(appctx, obj);
			response= mapSortOrder(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}

	public boolean deleteSortOrder(int nbr)
	{
		ApplicationContext appctx= getApplicationContext();
		try {
			SortOrder obj= (SortOrder) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, nbr);
			if (obj == null) return true;
			List matches= new ArrayList();
			matches= appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (sortorder_id = :sortorderId) AND (organization_id = :orgId)").setParameter("sortorderId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
			if (matches.isEmpty()) matches= appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (sortorder_id = :sortorderId) AND (organization_id = :orgId)").setParameter("sortorderId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
			if (!matches.isEmpty()) return false;
			if (obj.getId() != 0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).delete(appctx, obj);
				appctx.getPersistencySession().commitTransaction();
			}
		}
		finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	public List<Map<String, Object>> getSortOrderSequence()
	{
		List<Map<String, Object>> list= new ArrayList<Map<String, Object>>();
		ApplicationContext appctx= getApplicationContext();
		SortOrder[] sequence= SortOrderSequenceManagerImpl.getInstance().getSortOrderSequence(appctx);
		for( SortOrder pl : sequence) {
			Map<String, Object> map= new HashMap<String, Object>();
			map.put("number", String.valueOf(pl.getNumber()));
			map.put("name", pl.getName());
			list.add(map);
		}
		closeApplicationContext(appctx);
		return list;
	}

	public boolean setSortOrderSequence(List<Map<String, Object>> sequence)
	{
		List<SortOrder> list= new ArrayList<SortOrder>();
		ApplicationContext appctx= getApplicationContext();
		for( Map<String, Object> map : sequence) {
			try {
				int nbr= Integer.valueOf((String) map.get("number"));
				SortOrder obj= (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, nbr);
				if (obj != null) list.add(obj);
			}
			catch (NumberFormatException e) {}
		}
		appctx.getPersistencySession().beginTransaction();
		SortOrderSequenceManagerImpl.getInstance().setSortOrderSequence(appctx, list.toArray(new SortOrder[list.size()]));
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		return true;
	}

	public Map<String, Object> getWaiterTeamRole(int nbr)
	{
		if (!isLoggedIn()) return null;
		ApplicationContext appctx= getApplicationContext();
		WaiterTeamRole obj= (WaiterTeamRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, nbr);
		Map<String, Object> map= mapWaiterTeamRole(obj);
		closeApplicationContext(appctx);
		return map;
	}

	public List<Map<String, Object>> getWaiterTeamRoles()
	{
		if (!isLoggedIn()) return null;
		ApplicationContext appctx= getApplicationContext();
		List<Map<String, Object>> list= new ArrayList<Map<String, Object>>();
		WaiterTeamRole[] objs= (WaiterTeamRole[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readAll(appctx, null);
		for( WaiterTeamRole obj : objs) list.add(mapWaiterTeamRole(obj));
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	public List<Map<String, Object>> getWaiterTeamRoles(String q)
	{
		if (!isLoggedIn()) return null;
		ApplicationContext appctx= getApplicationContext();
		List<Map<String, Object>> list= new ArrayList<Map<String, Object>>();
		List matches= appctx.getPersistencySession().createNativeQuery("SELECT WaiterTeamRoles.id FROM WaiterTeamRoles WHERE (LOWER(WaiterTeamRoles.name) LIKE LOWER(:query)) AND WaiterTeamRoles.organization_id=:orgId").setParameter("query", q).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
		WaiterTeamRole[] objs= (WaiterTeamRole[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readAll(appctx, null);
		for( WaiterTeamRole obj : objs) {
			if (matches.contains(obj.getId())) list.add(mapWaiterTeamRole(obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	public int isWaiterTeamRoleNumberAvailable(int number)
	{
		if (!isLoggedIn()) return 0;
		int proposedNumber= number;
		ApplicationContext appctx= getApplicationContext();
		WaiterTeamRole obj= (WaiterTeamRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, number);
		if ((obj != null) || (number == 0)) proposedNumber= ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).getNextAvailableNumber(appctx);
		closeApplicationContext(appctx);
		return proposedNumber;
		
	}

	public boolean isWaiterTeamRoleNameAvailable(String name, int nbr)
	{
		if (!isLoggedIn()) return false;
		ApplicationContext appctx= getApplicationContext();
		WaiterTeamRole obj= (WaiterTeamRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return (obj == null) || (obj.getNumber() == nbr);
	}

	private Map<String, Object> mapWaiterTeamRole(WaiterTeamRole obj)
	{
		Map<String, Object> map= new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if (obj.getImage() != null) map.put("image", obj.getImage());
		}
		return map;
	}

	public Map<String, Object> makeNewWaiterTeamRole()
	{
		Map<String, Object> map= new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isWaiterTeamRoleNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	public Map<String, Object> saveWaiterTeamRole(Map<String, Object> map)
	{
		Map<String, Object> response= null;
		int oldnbr= (map.get("oldnbr") != null) ? Integer.valueOf((String) map.get("oldnbr")) : -1;
		ApplicationContext appctx= getApplicationContext();
		WaiterTeamRole obj;
		if (oldnbr == -1) obj= (WaiterTeamRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).newInstance(appctx);
		else obj= (WaiterTeamRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, oldnbr);
		if (obj != null) {
			int nbr;
			try {
				nbr= Integer.valueOf((String) map.get("number"));
			}
			catch (NumberFormatException exc) {
				nbr= 0;
			}
			obj.setNumber(nbr);
			obj.setName((String) map.get("name"));
			obj.setDescription((String) map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image"))) obj.setImage(null); else obj.setImage((String) map.get("image"));
			}
			obj.setActive("true".equals(map.get("active")));
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).save(appctx, obj);
			response= mapWaiterTeamRole(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}

	public boolean deleteWaiterTeamRole(int nbr)
	{
		ApplicationContext appctx= getApplicationContext();
		WaiterTeamRole obj= (WaiterTeamRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, nbr);
		try {
			if (obj == null) return true;
			List matches= new ArrayList();
			if (!matches.isEmpty()) return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		}
		finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	public Map<String, Object> getElectronicPaymentTerminal(int nbr)
	{
		if (!isLoggedIn()) return null;
		ApplicationContext appctx= getApplicationContext();
		PeripheralEquipmentDevice obj= (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
		Map<String, Object> map= mapElectronicPaymentTerminal(obj);
		closeApplicationContext(appctx);
		return map;
	}

	public List<Map<String, Object>> getElectronicPaymentTerminals()
	{
		if (!isLoggedIn()) return null;
		ApplicationContext appctx= getApplicationContext();
		List<Map<String, Object>> list= new ArrayList<Map<String, Object>>();
		PeripheralEquipmentDevice[] objs= (PeripheralEquipmentDevice[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for( PeripheralEquipmentDevice obj : objs) {
			if (obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.ELECTRONIC_PAYMENT_TERMINAL) list.add(mapElectronicPaymentTerminal(obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	public List<Map<String, Object>> getElectronicPaymentTerminals(String q)
	{
		if (!isLoggedIn()) return null;
		ApplicationContext appctx= getApplicationContext();
		List<Map<String, Object>> list= new ArrayList<Map<String, Object>>();
		List matches= new ArrayList();
		PeripheralEquipmentDevice[] objs= (PeripheralEquipmentDevice[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for( PeripheralEquipmentDevice obj : objs) {
			if (matches.contains(obj.getId())) {
				if (obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.ELECTRONIC_PAYMENT_TERMINAL) list.add(mapElectronicPaymentTerminal(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	public int isElectronicPaymentTerminalNumberAvailable(int number)
	{
		if (!isLoggedIn()) return 0;
		int proposedNumber= number;
		ApplicationContext appctx= getApplicationContext();
		PeripheralEquipmentDevice obj= (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);
		if ((obj != null) || (number == 0)) proposedNumber= ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);
		closeApplicationContext(appctx);
		return proposedNumber;
		
	}

	public boolean isElectronicPaymentTerminalNameAvailable(String name, int nbr)
	{
		if (!isLoggedIn()) return false;
		ApplicationContext appctx= getApplicationContext();
		PeripheralEquipmentDevice obj= (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return (obj == null) || (obj.getNumber() == nbr);
	}

	private Map<String, Object> mapElectronicPaymentTerminal(PeripheralEquipmentDevice obj)
	{
		Map<String, Object> map= new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if (obj.getImage() != null) map.put("image", obj.getImage());
		}
		return map;
	}

	public Map<String, Object> makeNewElectronicPaymentTerminal()
	{
		Map<String, Object> map= new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isElectronicPaymentTerminalNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}



    /**
     * Creates or updates a payment terminal from string-valued form data and returns it as a map,
     * or null if the terminal to update was not found.
     */
    @Override
    public Map<String, Object> saveElectronicPaymentTerminal(Map<String, Object> map) {

        Map<String, Object> response = null;
        // An absent "oldnbr" is taken as -1, meaning a new terminal is created. A present but
        // non-numeric value throws, because this parse is not caught.
        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1;

        // stores the appctx.
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj;

        // create or loads?
        if (oldnbr == -1) {
            obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
        } else {
            obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, oldnbr);
        }
        // When the terminal to update does not exist, nothing is written and null is returned.
        if (obj != null) {

            // maps data to the object.
            int nbr;
            // Integer.valueOf throws NumberFormatException on both null and non-numeric text, so a
            // missing or bad "number" is stored as 0.
            try {
                nbr = Integer.valueOf((String) map.get("number"));
            }
            catch (NumberFormatException exc) {
                // ignore.
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String) map.get("name"));
            obj.setDescription((String) map.get("description"));
            // A missing "image" leaves the stored image unchanged, and "-1" clears it.
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null); // reset.
                } else {
                    obj.setImage((String) map.get("image"));
                }
            }
            // Any value other than exactly "true", including a missing one, deactivates the
            // terminal.
            obj.setActive("true".equals(map.get("active")));

            // puts the object to the database.
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
            // The response is mapped from the saved object inside the transaction, before the
            // commit.
            response = mapElectronicPaymentTerminal(obj);

            // commits the transaction.
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    /**
     * Deletes a payment terminal by number. Returns true when it is deleted or already absent, and
     * false only when references block the delete.
     */
    @Override
    public boolean deleteElectronicPaymentTerminal(int nbr) {

        // stores the appctx.
        ApplicationContext appctx = getApplicationContext();
        try {

            PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
            // A terminal that is already missing counts as successfully deleted.
            if (obj == null) {
                return true;
            }

            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            // removes the object from the database.
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);

            // commits the transaction.
            appctx.getPersistencySession().commitTransaction();

        }
        finally {
            // closes the appctx.
            closeApplicationContext(appctx);
        }
        return true;
    }

    /**
     * Flattens a document into string-valued keys for the web client. A null document yields an
     * empty map.
     */
    private Map<String, Object> mapDocument(Document document) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (document != null) {
            map.put("number", String.valueOf(document.getNumber()));
            map.put("name", document.getName());
            map.put("active", document.isActive() ? "true" : "false");
            map.put("description", document.getDescription());
            if (document.getImage() != null) {
                map.put("image", document.getImage());
            }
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
                // maps printer element.
                map.put("printer.number", String.valueOf(document.getPrinter().getNumber()));
                map.put("printer.name", document.getPrinter().getName());

                // maps printer type element.
                map.put("printertype.number", String.valueOf(document.getPrinter().getPrinterType().getNumber()));
                map.put("printertype.name", document.getPrinter().getPrinterType().getName());

                configData = document.getPrinter().getPrinterType().getConfigData();
            }
            // This runs after the printer block, so a printer type set on the document itself
            // overrides the printer's type number, name and config data.
            if (document.getPrinterType() != null) {
                map.put("printertype.number", String.valueOf(document.getPrinterType().getNumber()));
                map.put("printertype.name", document.getPrinterType().getName());

                configData = document.getPrinterType().getConfigData();
            }

            if (configData != null) {
                // Printer config data may hold the escape sequence backslash-r-backslash-n as
                // literal text, so it is turned into a real CRLF before splitting into lines.
                // "a=1\\r\\nb=2" and "a=1\r\nb=2" both give two lines.
                String[] lines = configData.replace("\\r\\n", "\r\n").split("\r\n");

                // enumerate lines.
                for (String line : lines) {
                    // apply fontsize?
                    if (line.startsWith("fontsize")) {
                        // Lines are matched by prefix and the value is whatever follows "key=".
                        // "fontsize=12" yields "12"; a line without the equals sign would lose its
                        // first character.
                        map.put("fontsize", line.substring("fontsize=".length()));
                    }
                    else if (line.startsWith("linelength")){
                        map.put("linelength",line.substring("linelength=".length()));
                    }
                    else if (line.startsWith("styles")) {
                        map.put("styles", line.substring("styles=".length()));
                    }
                }
            }

            // copy documents.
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

            // financetype
            if (document.getFinanceType() != null) {
                map.put("financetype.number", String.valueOf(document.getFinanceType().getNumber()));
                map.put("financetype.name", document.getFinanceType().getName());
            }

            // slave monitor
            if (document.getSlaveMonitor() != null) {
                map.put("slavemonitor.number", String.valueOf(document.getSlaveMonitor().getNumber()));
                map.put("slavemonitor.name", document.getSlaveMonitor().getName());
            }

            // master monitor
            if (document.getMasterMonitor() != null) {
                map.put("mastermonitor.number", String.valueOf(document.getMasterMonitor().getNumber()));
                map.put("mastermonitor.name", document.getMasterMonitor().getName());
            }

            // template
            if (document.getTemplate() != null) {
                map.put("template.number", String.valueOf(document.getTemplate().getNumber()));
                map.put("template.name", document.getTemplate().getName());
            }

            map.put("drawer", String.valueOf(document.getDrawerNumber()));

            // mapping for formats, following fields have to fill for one section:
            // docsecs
            // sections
            // formats
            ApplicationContext appctx = getApplicationContext();
            FormatManager fm = (FormatManager) ApplicationController.getInstance().getBusinessService(appctx, "FormatManager");
            Map<String, Object> formatMap = new HashMap<String, Object>();
            StringBuffer test = new StringBuffer();
            StringBuffer docsecList = new StringBuffer();
            int sectionIdx = 0;

            // adds the section.
            for (DocumentSection docsec : document.getSections()) {
                docsecList.append("," + docsec.getId());
                amadeus.branch.documents.Section section = docsec.getSection();
                test.append("," + section.getNumber());
                Format[] formats = fm.getFormats(appctx, document, docsec);
                List<Map<String, Object>> flist = new ArrayList<Map<String, Object>>();

                for (Format format : Arrays.asList(formats)) {
                    Map<String, Object> f = new HashMap<String, Object>();
                    // Criteria XML is flattened to a single line for the same reason.
                    f.put("criteria", format.getCriteriaXml().replace("\r\n", "").replace("\n", ""));
                    if (format.getFormats() != null) {
                        // Line breaks and quotes are escaped so the styles can sit inside a quoted
                        // script string on the client side.
                        f.put("styles", format.getFormats().replace("\r\n", "\\n").replace("\"", "\\\"").replace("'", "\\'"));
                    }
                    f.put("fontsize", String.valueOf(format.getFontSize()));
                    f.put("ignore", format.isIgnoreFormat() ? "y" : "n");
                    f.put("number", String.valueOf(format.getNumber()));
                    f.put("name", format.getName());
                    flist.add(f);
                }
                // Format lists are keyed by section position "0", "1" and so on, matching the
                // order of the ids in "docsecs" and "sections".
                formatMap.put(String.valueOf(sectionIdx++), flist);
            }
            // Both lists are built with a leading comma that substring(1) drops, so ",4,9" becomes
            // "4,9". All three keys are left out when the document has no sections.
            if (!test.toString().isEmpty()) {
                map.put("docsecs", docsecList.toString().substring(1));
                map.put("sections", test.toString().substring(1));
                map.put("formats", formatMap);
            }

            // Only report documents carry "OP_ALLOWED_FINCAT". With no criteria at all, every
            // finance category is allowed.
            if (document.getDocumentType() == DocumentType.REPORT) {
                // allowed finance categories, taken from the document criteria if present.
                if (document.getCriteria() == null) {
                    map.put("OP_ALLOWED_FINCAT", "*");
                }
                else {
                    // A non-InCriteria criteria makes the cast throw, and the catch then allows
                    // all categories with "*".
                    try {
                        InCriteria ine = (InCriteria) document.getCriteria();
                        // When the criteria is on a different field, "OP_ALLOWED_FINCAT" stays
                        // unset. A matching set gives a trailing comma, for example "3,5,".
                        if ("db.financecategory.number".equals(ine.getField())) {
                            List<Object> fts = ine.getSet();
                            StringBuilder allowedfincat = new StringBuilder();
                            for (Object w : fts) {
                                allowedfincat.append(w + ",");
                            }
                            map.put("OP_ALLOWED_FINCAT", allowedfincat.toString());
                        }
                    }
                    catch (Exception e) {
                        map.put("OP_ALLOWED_FINCAT", "*");
                    }
                }
            }

            // closes the appcontext.
            closeApplicationContext(appctx);
        }
        return map;
    }

    /**
     * Maps a section with its fields grouped by dataset type, plus the generator's sample data. A
     * null section yields an empty map.
     */
    private Map<String, Object> mapSection(amadeus.branch.documents.Section section) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (section != null) {
            map.put("number", String.valueOf(section.getNumber()));
            map.put("name", section.getName());
            map.put("description", section.getDescription());
            map.put("active", section.isActive() ? "true" : "false");
            if (section.getImage() != null) {
                map.put("image", section.getImage());
            }
            map.put("type", section.getDocumentType().name());

            // maps fields.
            Map<String, List<Map<String, Object>>> datasets = new HashMap<String, List<Map<String, Object>>>();
            for (Field field : section.getFields()) {
                // Each dataset type gets its list on first use. Fields keep their order within a
                // type.
                if (!datasets.containsKey(field.getDataSetType())) {
                    datasets.put(field.getDataSetType(), new ArrayList<Map<String, Object>>());
                }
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

    @Override
    public List<Map<String, Object>> getSections(DocumentType docType) {
        List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();

        ApplicationContext appctx = getApplicationContext();
        for (amadeus.branch.documents.Section section : ((SectionManager) ApplicationController.getInstance().getBusinessService(appctx, "SectionManager")).getAvailableSections(appctx, docType)) {
            sections.add(mapSection(section));
        }
        closeApplicationContext(appctx);

        return sections;
    }

    @Override
    public List<Map<String, Object>> getCourseCompilations(int nbr) {
        List<Map<String, Object>> compilation = new ArrayList<Map<String, Object>>();

        ApplicationContext appctx = getApplicationContext();
        SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
        for (CourseDefinition coursedef : ((CourseManager) ApplicationController.getInstance().getBusinessService(appctx, "CourseManager")).getCourseDefinitions(appctx, article)) {
            if (coursedef.isActive()) {
                compilation.add(mapCourseDefinition(appctx, coursedef));
            }
        }
        closeApplicationContext(appctx);
        // Sorting works on the mapped maps only, so it can happen after the context is closed.
        Collections.sort(compilation, new CourseCompilationComparator());

        return compilation;
    }

    /**
     * Maps a course definition with its active entries. The decimal places setting is read once
     * here and passed to every entry.
     */
    private Map<String, Object> mapCourseDefinition(ApplicationContext appctx, CourseDefinition coursedef) {
        Map<String, Object> map = new HashMap<String, Object>();
        String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
        map.put("number", String.valueOf(coursedef.getCourseNumber()));
        map.put("name", coursedef.getCourseName());
        map.put("sortnumber", String.valueOf(coursedef.getSortNumber()));
        map.put("included", String.valueOf(coursedef.getIncluded()));
        map.put("maxcount", String.valueOf(coursedef.getMaxCount()));
        map.put("mincount", String.valueOf(coursedef.getMinCount()));

        // gets all definition entries.
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        CourseDefinitionEntry[] entryList = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, coursedef);
        // A null entry array is treated like an empty one, so "entries" is always present.
        if (entryList != null) {
            // iterates all active entries and maps them.
            for (CourseDefinitionEntry entry : entryList) {
                if (entry.isActive()) {
                    entries.add(mapCourseDefinitionEntry(appctx, entry, format));
                }
            }
        }
        map.put("entries", entries);
        return map;
    }

    /**
     * Maps one course entry. The long-valued prices are converted with the given decimal places
     * setting before formatting.
     */
    private Map<String, Object> mapCourseDefinitionEntry(ApplicationContext appctx, CourseDefinitionEntry entry, String format) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("default_count", String.valueOf(entry.getDefaultCount()));
        map.put("addonprice", formatDouble(MathImpl.getInstance().convert(Long.valueOf(entry.getAddOnPrice()), format)));
        map.put("vatcalcprice", formatDouble(MathImpl.getInstance().convert(Long.valueOf(entry.getVatCalcPrice()), format)));

        // sets type depending article information.
        switch (entry.getType()) {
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
        // Other entry types get no "article.number" or "article.name" keys.
        default:
            break;
        }
        map.put("is_fix", entry.isFix() ? "true" : "false");
        map.put("type", entry.getType().toString());
        map.put("isacquire", entry.isAcquire() ? "true" : "false");

        // returns the map.
        return map;
    }



	
	//------------------------------------------------------------------------------------------------------------------------------------------------------------
	//-- COURSECOMPILATIONS  ---------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	@Override
	public List<Map<String, Object>> saveCourseCompilations(Map<String, Object> map) {
		ApplicationContext appctx = getApplicationContext();
		int artNbr = Integer.valueOf((String) map.get("article"));
		
		SalesArticle a = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, artNbr);
		if (artNbr != 0 && a != null) {
			appctx.getPersistencySession().beginTransaction();
			
			CourseDefinition[] defs = CourseManagerImpl.getInstance().getCourseDefinitions(appctx, a);
			
			Map<CourseDefinition, List<CourseDefinitionEntry>> tosave = new HashMap(); 
			
			String[] lines = ((String) map.get("csv")).split("\r\n");
			List<CourseDefinitionEntry> entries = new ArrayList();
			if (lines != null) {
				CourseDefinition def = null;
				for (String line : lines) {
					String[] values = line.split(",");
					if ("def".equals(values[0])) {
						def = new CourseDefinitionImpl();
						def.setCourseNumber(Integer.valueOf(values[1]));
						def.setCourseName(values[2].replace("\\|", ","));
						try { def.setMinCount(Integer.valueOf(values[3])); } catch(Exception exc) { def.setMinCount(0); }
						try { def.setMaxCount(Integer.valueOf(values[4])); } catch(Exception exc) { def.setMaxCount(0); }
						try { def.setIncluded(Integer.valueOf(values[5])); } catch(Exception exc) { def.setIncluded(0); }
						entries = new ArrayList();
						tosave.put(def, entries);
					}
					else if ("entry".equals(values[0])) {
						CourseDefinitionEntry entry = new CourseDefinitionEntryImpl();
						int sort = Integer.valueOf(values[1]);
						int o = Integer.valueOf(values[2]);
						
						boolean setit = false;
						
						CourseDefinitionEntry.CourseType type = CourseDefinitionEntry.CourseType.valueOf(values[7]);
						switch(type) {
						case ARTICLE:
							SalesArticle option = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, o);
							if (option != null) {
								entry.setArticleOption(option);
								setit = true;
							}
							break;
						case MECCODE:
							MecCode optionmec = (MecCode) MecCodeDao.getInstance().readByNumber(appctx, o);
							if (optionmec != null) {
								entry.setMecCodeOption(optionmec);
								setit = true;
							}
							break;
						case MECCODEGROUP:
							MecCodeGroup optionmecgroup = (MecCodeGroup) MecCodeGroupDao.getInstance().readByNumber(appctx, o);
							if (optionmecgroup != null) {
								entry.setMecCodeGroupOption(optionmecgroup);
								setit = true;
							}
							break;
						default:
							break;
						}
						
						if (setit) {
							entry.setSortNumber(sort);
							entry.setAddOnPrice(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble(values[3]))));
							entry.setVatCalcPrice(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble(values[4]))));
							try { entry.setDefaultCount(Integer.valueOf(values[5])); } catch(Exception exc) { entry.setDefaultCount(0); }
							entry.setFix("true".equals(values[6]));
							entry.setAcquire("true".equals(values[8]));
							entries.add(entry);
						}
					}
				}
			}
			
			// check the new ones 
			HashMap<Integer, List<Integer>> defsupdated = new HashMap();
			for (Map.Entry<CourseDefinition, List<CourseDefinitionEntry>> newcourse : tosave.entrySet()) {
				CourseDefinition defnew = newcourse.getKey();
				List<CourseDefinitionEntry> entriesnew = newcourse.getValue();
				if (entriesnew.size() == 0) continue;

				CourseDefinition foundindb = null;
				for (CourseDefinition indb : defs) {
					if (indb.getCourseNumber() == defnew.getCourseNumber()) {
						foundindb = indb;
						break;
					}
				}
				
				if (foundindb != null) {
					foundindb.setCourseName(defnew.getCourseName());
					foundindb.setCourseNumber(defnew.getCourseNumber());
					foundindb.setIncluded(defnew.getIncluded());
					foundindb.setMaxCount(defnew.getMaxCount());
					foundindb.setMinCount(defnew.getMinCount());
					CourseManagerImpl.getInstance().saveCourseDefinition(appctx, foundindb);
				
					CourseDefinitionEntry[] entriesindb = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, foundindb);

					CourseDefinitionEntry tochange = null;
					for (CourseDefinitionEntry entrynew : entriesnew) {
						tochange = null;
						for (CourseDefinitionEntry entryindb : entriesindb) {
							if (entrynew.getArticleOption() != null && entryindb.getArticleOption() != null) {
								if (entrynew.getArticleOption().getNumber() == entryindb.getArticleOption().getNumber()) {
									tochange = entryindb;
									break;
								}
							}
							else if (entrynew.getMecCodeOption() != null && entryindb.getMecCodeOption() != null) {
								if (entrynew.getMecCodeOption().getNumber() == entryindb.getMecCodeOption().getNumber()) {
									tochange = entryindb;
									break;
								}
							}
						}
						
						if (tochange != null) {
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
							if (l == null) l = new ArrayList();
							l.add(tochange.getId());
							defsupdated.put(tochange.getCourseDefinition().getId(), l);
						}
						else {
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
							if (l == null) l = new ArrayList();
							l.add(entry2add.getId());
							defsupdated.put(entry2add.getCourseDefinition().getId(), l);
						}
					}
				}
				else {
					CourseDefinition cd2add = CourseManagerImpl.getInstance().addCourseDefinition(appctx, a);
					cd2add.setCourseName(defnew.getCourseName());
					cd2add.setCourseNumber(defnew.getCourseNumber());
					cd2add.setIncluded(defnew.getIncluded());
					cd2add.setMaxCount(defnew.getMaxCount());
					cd2add.setMinCount(defnew.getMinCount());
					CourseManagerImpl.getInstance().saveCourseDefinition(appctx, cd2add);
					
					for (CourseDefinitionEntry e : entriesnew) {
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
						CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, entry2add);
					}
				}
			}
			
			// check deleted
			for (CourseDefinition docheck : defs) {
				List<Integer> defentries = defsupdated.get(docheck.getId());
				if (defentries == null) {
					docheck.setActive(false);
					CourseManagerImpl.getInstance().saveCourseDefinition(appctx, docheck);
					
					CourseDefinitionEntry[] es = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, docheck);
					for (CourseDefinitionEntry e : es) {
						if (!containsCourseEntryInDBs(appctx, e)) {
							CourseManagerImpl.getInstance().removeCourseDefinitionEntry(appctx, e);
						}
						else {
							e.setActive(false);
							CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, e);
						}
					}
				}
				else {
					CourseDefinitionEntry[] es = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, docheck);
					for (CourseDefinitionEntry e : es) {
						if (!defentries.contains(e.getId())) {
							if (!containsCourseEntryInDBs(appctx, e)) {
								CourseManagerImpl.getInstance().removeCourseDefinitionEntry(appctx, e);
							}
							else {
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
	
	private boolean containsCourseEntryInDBs(ApplicationContext appctx, CourseDefinitionEntry e) {
		List<Integer> matches = new ArrayList();
		if (matches.isEmpty()) {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (coursedefentry_id = :eId) AND (organization_id = :orgId)")
					.setParameter("eId", e.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
		}
		if (matches.isEmpty()) {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (coursedefentry_id = :eId) AND (organization_id = :orgId)")
					.setParameter("eId", e.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
		}
		
		if (!matches.isEmpty()) {
			return true;
		}
		return false;
	}

	
	//------------------------------------------------------------------------------------------------------------------------------------------------------------
	//-- SOFTWAREINTERFACES  ---------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	@Override
	public Map<String, Object> getSoftwareInterface(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapSoftwareInterface(appctx, obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String, Object>> getSoftwareInterfaces() {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList();
		
		PeripheralEquipmentDevice[] objs = (PeripheralEquipmentDevice[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for (PeripheralEquipmentDevice obj : objs) {
			if (obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) {
				list.add(mapSoftwareInterface(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getSoftwareInterfaces(String q) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList();
		List<Integer> matches = new ArrayList();
		
		PeripheralEquipmentDevice[] objs = (PeripheralEquipmentDevice[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for (PeripheralEquipmentDevice obj : objs) {
			if (matches.contains(obj.getId())) {
				if (obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) {
					list.add(mapSoftwareInterface(appctx, obj));
				}
			}
		}
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isSoftwareInterfaceNumberAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);
		}

		closeApplicationContext(appctx);

		return proposedNumber;
	}
	
	@Override
	public boolean isSoftwareInterfaceNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByName(appctx, name);
		closeApplicationContext(appctx);

		return (obj == null || obj.getNumber() == nbr);
	}
	
	private Map<String, Object> mapSoftwareInterface(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
		Map<String, Object> map = new HashMap();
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
					int anzahl = new Integer(count);
					
					List<Map<String, Object>> mappings = new ArrayList();
					map.put("mappings", mappings);
					
					for (int i = 0; i < anzahl; i++) {
						String site = StringUtils.substringBetween(par, "site_" + (i + 1) + "=", ",");
						String kostenstelle = StringUtils.substringBetween(par, "kostenstelle_" + (i + 1) + "=", ",");
						String menucard = StringUtils.substringBetween(par, "menucard_" + (i + 1) + "=", ",");
						
						Map<String, Object> mapping = new HashMap();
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
				String sladennr = null;
				String bookurl = null;
				
				String[] infos = StringUtils.split(obj.getParameters(), ",");
				if (infos != null) {
					for (String p : infos) {
						if (StringUtils.startsWith(p.trim(), "ladennummer")) {
							String[] v = StringUtils.split(p, "=");
							sladennr = v.length > 1 ? v[1] : null;
							map.put("ladennummer", sladennr);
						}
						else if (StringUtils.startsWith(p.trim(), "bookurl")) {
							String[] v = StringUtils.split(p, "=");
							bookurl = v.length > 1 ? v[1] : null;
							map.put("bookurl", bookurl);
						}
					}
				}
			}
			
			if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.BOOK) {
				String[] infos = StringUtils.split(obj.getParameters(), ",");
				if (infos != null) {
					for (String p : infos) {
						if (StringUtils.startsWith(p.trim(), "ladennummer")) {
							String[] v = StringUtils.split(p, "=");
							map.put("ladennummer", v.length > 1 ? v[1] : null);
						}
						else if (StringUtils.startsWith(p.trim(), "bookurl")) {
							String[] v = StringUtils.split(p, "=");
							map.put("bookurl", v.length > 1 ? v[1] : null);
						}
					}
				}
			}
			
			map.put("connectioncategory", obj.getPeripheralEquipmentType().getConnectionCategory());

			if (obj.getPeripheralEquipmentType().isSoftwareInterface() && obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV) {
				AccountMappingEntry[] entries = AccountingMappingManagerImpl.getInstance().getMappings(appctx, obj);

				List<Map<String, Object>> mappings = new ArrayList();
				map.put("mappings", mappings);
				
				if (entries != null) {
					for (AccountMappingEntry entry : entries) {
						Map<String, Object> mapping = new HashMap();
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
	
	





	//----------------------------------------------------------------------------------------------------------

	@Override
	public Map<String, Object> makeNewSoftwareInterface() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		// The proposed number comes from isSoftwareInterfaceNumberAvailable(0); "number" -1 marks
		// the interface as not yet saved.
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

            is.read(bytes,0,size);
            // each byte becomes one character (Latin-1)
            int i=0;
            while (i < size) {
                theChars[i] = (char) (bytes[i++]&0xff);
            }
            String output = new String(theChars);
			// If no device has this number, dev is null. The resulting exception is caught below
			// and the method returns false.
			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, nbr);
			StringBuilder paramsnew = new StringBuilder();
			// Stored parameters are a comma-separated list. Any entry whose trimmed text starts
			// with "key" is replaced by the new key, and blank entries are dropped.
			String[] infos = StringUtils.split(dev.getParameters(),",");
			boolean keychanged = false;
			for(String p:infos){
				if (StringUtils.startsWith(p.trim(), "key")){
                    try {
                        paramsnew.append("key="+output+",");
                        keychanged = true;
                    }catch(NumberFormatException|NullPointerException e){
                        e.printStackTrace();
                    }
                }else{
					if(StringUtils.trimToNull(p)!=null){
						paramsnew.append(p+",");
					}
				}
			}
			// If no key entry existed, the key is appended last, without a trailing comma.
			if (!keychanged){
				paramsnew.append("key="+output);
			}
			appctx.getPersistencySession().beginTransaction();
            // Only the parameters column is changed, and only for the current organization's
            // device with this number.
            appctx.getPersistencySession().createNativeQuery("Update PeripheralEquipmentDevices set parameters = :params WHERE organization_id = :orgId AND number = :number")
                .setParameter("params", paramsnew.toString())
                .setParameter("number", nbr)
                .setParameter("orgId", appctx.getOrganizationId())
                .executeUpdate();
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            return true;
		}catch(Exception e) {
            e.printStackTrace();
			success = false;
			return success;
		}finally {
            closeApplicationContext(appctx);
		}
	}

    @Override
	public Map<String,Object> saveSoftwareInterface(Map<String, Object> map){
		Map<String,Object> response = null;
		// A missing "oldnbr" means a new device is created; otherwise the existing device with
		// that number is loaded and may be renumbered.
		int oldnbr = (map.get("oldnbr") != null? Integer.valueOf((String)map.get("oldnbr")):-1);
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = null;
		if (oldnbr == -1) {
			obj = ((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).newInstance(appctx);
		}else {
			obj = ((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).readByNumber(appctx, oldnbr);
		}
		if (obj != null) {
			appctx.getPersistencySession().beginTransaction();
            int nbr = 0;
            try {
				// A missing or unparsable "number" falls back to 0.
				nbr = Integer.valueOf((String)map.get("number"));
			}catch(NumberFormatException exc) {
				nbr=0;
            }
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			// A null "image" leaves the current image unchanged, while "-1" clears it.
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image"))) {
					obj.setImage(null);
				}else {
					obj.setImage((String)map.get("image"));
				}
			}
			obj.setActive("true".equals(map.get("active")));
			Integer acf=0;
			try {
				// An unparsable "acf" leaves the lookup at number 0.
				acf = Integer.valueOf((String)map.get("acf"));
			}catch(NumberFormatException e) {}
			AcfInstance a = ((DataAccessObject<AcfInstance>)(ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao"))).readByNumber(appctx, acf);
			obj.setAcf(a);
			int typeNbr=0;
			try {
				typeNbr = Integer.valueOf((String)map.get("typenumber"));
				PeripheralEquipmentType type = PeripheralEquipmentManagerImpl.getInstance().readByNumber(appctx, typeNbr);
				// The type is only applied if it exists and belongs to the software-interface
				// category. Parse and lookup failures are swallowed here.
				if (type != null && type.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE){
					((PeripheralEquipmentDeviceImpl)obj).setPeripheralEquipmentType(type);
				}
			}catch(Exception e) {
			}
			// Without a valid type, the method returns null. The transaction opened above is not
			// committed on this path.
			if (obj.getPeripheralEquipmentType() == null){
				return response;
			}
			String mappings = null;
			// The category is chosen from the requested type number. Several categories also take
			// the "mappings" text, which is used further down only for DATEV.
			switch(typeNbr) {
				case 3:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.HERMESCOUPON);break;
				case 4:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.HERMESTRANSFER);break;
				case 5:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.RATSKELLERRESERVATION);break;
				case 6:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.LIVEBOOKINGRESERVATION);break;
				case 7:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.DATEV);
					mappings = (String)map.get("mappings");
					break;
                case 8:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.ELPAY);
                    mappings = (String)map.get("mappings");
                    break;
				case 9:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.PROALPHA);
                    mappings = (String)map.get("mappings");
                    break;
                case 10:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.DELEGATE);
                    mappings = (String)map.get("mappings");
                    break;
                case 11:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.VELOX);
                    mappings = (String)map.get("mappings");
                    break;
                case 13:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.IMPORTEXPORT);
                    mappings = (String)map.get("mappings");
                    break;
                case 14:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.PROTEL);
                    mappings = (String)map.get("mappings");
                    break;
                case 15:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.GASTRODAT);
                    mappings = (String)map.get("mappings");
                    break;
                case 16:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.HOPE);
                    mappings = (String)map.get("mappings");
                    break;
                case 17:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.HOTLINE);
                    mappings = (String)map.get("mappings");
                    break;
                case 18:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.IDEA);
                    mappings = (String)map.get("mappings");
                    break;
                case 19:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.INSIKA);
                    mappings = (String)map.get("mappings");
                    break;
                case 20:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.KOST);
                    mappings = (String)map.get("mappings");
					String tmp = (String)map.get("parameters");
                    String[] kostmaps = StringUtils.split(mappings,"\r\n");
                    String kostenstelle = null;
                    String t = null;
					// The KOST parameter string is built by appending to the incoming "parameters"
					// value. That value should end with a comma, or "Anzahl" runs into its last
					// entry. "Anzahl" counts all mapping lines, including lines skipped below for
					// having fewer than nine fields.
					tmp += "Anzahl=" + kostmaps.length + ",";
					for(int i=0;i<kostmaps.length;i++){
						String k = kostmaps[i];
						// The split preserves empty tokens so field positions stay fixed. For
						// example, "A,,,,,K1,,,,M" yields ten fields: site A, cost centre K1 at
						// index 5, and menu card M at index 9.
						String[] val1 = StringUtils.splitByWholeSeparatorPreserveAllTokens(k,",");
						if (val1.length>=9){
							tmp += "site_" + (i+1) + "=" + val1[0] + ",";
							tmp += "kostenstelle_" + (i+1) + "=" + val1[5] + ",";
                            if (StringUtils.trimToNull(val1[5])!=null){
                                // Non-blank cost centres are joined with ", ". For example, K1 and
                                // K2 become "K1, K2".
                                kostenstelle = (kostenstelle == null ? "" : kostenstelle + ", ") + val1[5];
                            }
							tmp += "menucard_" + (i+1) + "=" + (val1.length>9?val1[9]:"") + ",";
						}
					}
					map.put("parameters",tmp);
                    String[] params = tmp.split(",");
                    StringBuilder config = new StringBuilder();
                    config.append("<config>");
                    config.append("<ppdevice>");
                    if (kostenstelle != null){
                        config.append("<kostenstelle>");
                        config.append(StringEscapeUtils.escapeJava(kostenstelle));
                        config.append("</kostenstelle>");
                    }
					// Each "name=value" pair becomes an element named after the parameter. Only
					// the text between the first and second "=" is kept as the value. A pair
					// without "=" produces an empty element.
					for (String param:params){
						String[] input = param.split("=");
						config.append("<"+input[0]+">");
						config.append((input.length<2)?"":input[1]);
						config.append("</"+input[0]+">");
					}
                    config.append("</ppdevice>");
					config.append("</config>");
					obj.setInfrastructureConfig(config.toString());

					break;
				case 21:
					((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.BOOK);
					String ladennummer = (String)map.get("ladennummer");
					String bookurl = (String)map.get("bookurl");
					// The key is taken from the stored parameters, not from the request. This
					// carries a previously uploaded PEM key over when the rest of the parameters
					// are rewritten. A key is only found if the stored text contains both "key="
					// and the END PUBLIC KEY marker.
					String key = StringUtils.substringBetween(obj.getParameters(),"key=","-----END PUBLIC KEY-----");
					StringBuilder parmas = new StringBuilder();
					// The "parameters" value in the request is replaced for this category; only
					// ladennummer, bookurl and the preserved key are stored.
					parmas.append("ladennummer="+ladennummer+", ");
					parmas.append("bookurl="+bookurl+", ");
					if (key != null){
						parmas.append("key="+key+"-----END PUBLIC KEY-----");
					}
					map.put("parameters", parmas.toString());
					break;
				case 23:
					((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.BANKETT);
					String tmp1 = (String)map.get("parameters");
					break;
				default:
					break;
			}
			// For KOST and BOOK, this stores the parameters rebuilt in the switch, because those
			// cases wrote them back into the map.
			obj.setParameters((String)map.get("parameters"));
			((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).save(appctx, obj);
			// The response is built before the commit, so it reflects the object as saved in this
			// transaction.
			response = mapSoftwareInterface(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
			// DATEV mappings fully replace the interface's existing rows: all of them are deleted
			// first and then re-inserted in a separate transaction. A blank mappings text leaves
			// the existing rows untouched.
			if (obj.getCategory() == PeripheralEquipmentCategory.DATEV && StringUtils.trimToNull(mappings) != null){
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().beginTransaction();
				appctx.getPersistencySession().createNativeQuery("DELETE FROM AccountingMappings WHERE organization_id = :orgId and interface_id = :ifId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("ifId", obj.getId())
					.executeUpdate();
				String[] lines = mappings.split("\r\n");
				for(String line:lines){
					String[] values = line.split(",");
					// Lines with fewer than five fields are skipped. Fields six to nine are
					// optional and stored as empty strings when absent.
					if (values != null && values.length >= 5){
						appctx.getPersistencySession().createNativeQuery("INSERT INTO AccountingMappings (organization_id, interface_id, site, financecategory, selector, number, vat, account, contra_account, cost_center, cost_category) VALUES " +
							"(:orgId, :interface, :site, :fincat, :selector, :number, :vat, :account, :contraaccount, :costcenter, :costcategory)")
							.setParameter("orgId", appctx.getOrganizationId())
							.setParameter("interface", obj.getId())
							.setParameter("site", StringUtils.trimToEmpty(values[0]))
							.setParameter("fincat", StringUtils.trimToEmpty(values[1]))
							.setParameter("selector", StringUtils.trimToEmpty(values[2]))
							.setParameter("number", StringUtils.trimToEmpty(values[3]))
							.setParameter("vat", StringUtils.trimToEmpty(values[4]))
							.setParameter("account", StringUtils.trimToEmpty((values.length>5?values[5]:"")))
							.setParameter("contraaccount", StringUtils.trimToEmpty((values.length>6?values[6]:"")))
							.setParameter("costcenter", StringUtils.trimToEmpty((values.length>7?values[7]:"")))
							.setParameter("costcategory", StringUtils.trimToEmpty((values.length>8?values[8]:"")))
							.executeUpdate();
					}
				}
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
			}
		}
		// Server-connected interfaces are notified after saving. The provider is started when the
		// device is active and stopped otherwise.
		if (obj != null && ((PeripheralEquipmentDeviceImpl)obj).getPeripheralEquipmentType().getConnectionCategory() == PeripheralEquipmentTypeConnectionCategory.SERVER) {
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
			ServerProvider sp = ServerProviderCoordinator.getInstance().getServerProvider(appctx,obj);
			sp.savedfromWebSession(appctx, obj);
			if (obj.isActive()) {
				sp.execute(appctx, obj, null);
			}else {
				sp.stop(appctx, obj);
			}
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
		}
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteSoftwareInterface(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).readByNumber(appctx, nbr);
			// Deleting an unknown number counts as success.
			if (obj == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		}finally {
            closeApplicationContext(appctx);
		}
		return true;
	}

	//----------------------------------------------------------------------------------------------------------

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

	//----------------------------------------------------------------------------------------------------------

    /**
     * fetch timerule logs from last two weeks
     *
     * @return    list of log entries
     */
    @Override
    public List<Map<String, Object>> getTimeRuleLogs() {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        SimpleDateFormat date = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
        SimpleDateFormat time = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
        SimpleDateFormat db = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDatabaseDateTimeFormat());
		// The cutoff is now minus 1209600000 ms, which is 14 × 24 × 3600 × 1000, so only entries
		// from the last fourteen days are returned, newest first. The timestamp is formatted with
		// the database date-time pattern so the string comparison in SQL matches the column
		// format.
		List<List<Object>> logs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timerulelog.datetime, timerules.name, timerulelog.success, timerulelog.errmsg FROM TimeRuleLog timerulelog LEFT OUTER JOIN TimeRules timerules ON (timerulelog.organization_id = timerules.organization_id) AND (timerulelog.timerule_id = timerules.id) WHERE timerulelog.organization_id = " +
            appctx.getOrganizationId() + " AND timerulelog.datetime > '" + db.format(new Date(System.currentTimeMillis()-1209600000L)) + "' ORDER BY timerulelog.datetime DESC;");
		if (logs != null) {
            for (List<Object> log : logs) {
                Map<String, Object> map = new HashMap<String, Object>();
                // Date and time are formatted separately with the organization's configured
                // patterns, then joined with a space.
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

    //----------------------------------------------------------------------------------------------------------

    private Map<String, Object> mapTimeRule(ApplicationContext appctx, TimeRule rule) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", rule.getName());
		map.put("id", rule.getId());
        map.put("active", rule.isActive() ? "true" : "false");
        List<Object> nextjob = appctx.getPersistencySession().createNativeQuery("SELECT occurrence FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :ruleId")
            .setParameter("orgId", appctx.getOrganizationId())
            .setParameter("ruleId", rule.getId())
            .list();
        // Only the first NextJobs row is shown as the next run. Rules without a row get no
        // "nextdate" or "nexttime" keys.
        if (!nextjob.isEmpty()){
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
			// Each weekday flag is "true" when that day is set in the recurrence's weekday
			// exceptions.
			map.put("mon", !exc.isWeekdaySet(WeekDay.MONDAY)?"false":"true");
			map.put("tue", !exc.isWeekdaySet(WeekDay.TUESDAY)?"false":"true");
            map.put("wed", !exc.isWeekdaySet(WeekDay.WEDNESDAY)?"false":"true");
            map.put("thu", !exc.isWeekdaySet(WeekDay.THURSDAY)?"false":"true");
            map.put("fri", !exc.isWeekdaySet(WeekDay.FRIDAY)?"false":"true");
            map.put("sat", !exc.isWeekdaySet(WeekDay.SATURDAY)?"false":"true");
            map.put("sun", !exc.isWeekdaySet(WeekDay.SUNDAY)?"false":"true");
            String[] fdexc = recurrence.getAllFixedDateExceptions();
            List<String> fd = new ArrayList<String>();
            if (fdexc != null){
            	for(String e:fdexc){
            		fd.add(e);
				}
			}
			map.put("fixeddateexc", fd);
			switch (recurrence.getRecurrencyType()) {
				case DAILY:
					DailyRecurrence r = (DailyRecurrence) recurrence;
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
			// The trigger time is expected as at least four digits, HHmm followed by optional
			// seconds. For example, "083000" becomes "08:30:00". A shorter string throws here.
			map.put("time", t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4));
		}
        List<Map<String, Object>> as = new ArrayList<Map<String, Object>>();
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




    @Override
    public boolean saveTimeRules(Map<String, Object> list) {
        ApplicationContext appctx = getApplicationContext();
        appctx.getPersistencySession().beginTransaction();

        String csv = (String) list.get("timerules");
        System.out.println("**** " + csv);
        if (csv != null) {
            String[] lines = csv.split("\r?\n");
            TimeRule timerule = null;
            StringBuilder actionInsert = new StringBuilder();
            actionInsert.append("INSERT INTO TimeRuleActions (organization_id, timerule_id, target, number, parameter, value) VALUES ");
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

                            Macro macro = (Macro) MacroDao.getInstance().newInstance(appctx);
                            macro.setName(String.valueOf(System.currentTimeMillis()));
                            MacroDao.getInstance().save(appctx, macro);

                            Recurrence recurrence = null;
                            if ("DAILY".equals(values[5])) {
                                recurrence = DailyRecurrenceDao.getInstance().newInstance(appctx);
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
                            DailyRecurrenceImpl rec = (DailyRecurrenceImpl) timerule.getRecurrence(appctx);
                            /* 6 and 7 contains start FROM date/time */
                            String start = values[6] + " " + values[7];
                            try {
                                rec.setStartDate(sdf.parse(start));
                            } catch (Exception exc) {
                                rec.setStartDate(new Date());
                            }
                            /* 8 and 9 contains end TO date/time */
                            String end = values[8] + " " + values[9];
                            try {
                                rec.setEndDate(sdf.parse(end));
                            } catch (Exception exc) {
                                rec.setEndDate(null);
                            }
                            /* 10 indicates forever Y/N */
                            rec.setForever(parseBoolean(values[10]));
                            /* 11 contains number of occurrences */
                            rec.setNumberOfOccurrences(parseInt(values[11]));
                            /* 12 to 18 contain weekdays */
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
                    } else if ("action".equals(values[0])) {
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
                            actionInsert.append("("
                                    + appctx.getOrganizationId() + ", "
                                    + timerule.getId() + ", '"
                                    + target.name() + "', "
                                    + number + ", '"
                                    + values[5].replace("'", "''") + "', '"
                                    + values[6].replace("'", "''")
                                    + "'), ");
                        } else {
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
            if (actionInsert.toString().endsWith(", ")) {
                String sql = actionInsert.toString();
                sql = sql.substring(0, sql.length() - 2);
                appctx.getPersistencySession().createNativeQuery(sql).executeUpdate();
            }
        }
        appctx.getPersistencySession().createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId").setParameter("orgId", appctx.getOrganizationId()).executeUpdate();
        appctx.getPersistencySession().flush();
        appctx.getPersistencySession().commitTransaction();

        appctx.getPersistencySession().flush();

        closeApplicationContext(appctx);
        appctx = getApplicationContext();
        appctx.getPersistencySession().beginTransaction();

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
                        appctx.getPersistencySession().createNativeQuery("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES (:orgId, :ruleId, :occurrence)")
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

    /* Single-character values are Y/N flags, longer ones true/false */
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
        } catch (Exception e) {
        }

        return v;
    }

    @Override
    public Map<String, Object> getSuperStockGroup(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        SuperStockGroup obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapSuperStockGroup(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getSuperStockGroups() {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList();
        SuperStockGroup[] objs = (SuperStockGroup[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readAll(appctx, null);
        for (SuperStockGroup obj : objs) {
            list.add(mapSuperStockGroup(obj));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getSuperStockGroups(String q) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE (LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) AND StockArticleSuperGroups.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();

        SuperStockGroup[] objs = (SuperStockGroup[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readAll(appctx, null);
        for (SuperStockGroup obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapSuperStockGroup(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public int isSuperStockGroupNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        SuperStockGroup obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isSuperStockGroupNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        SuperStockGroup obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapSuperStockGroup(SuperStockGroup obj) {
        Map<String, Object> map = new HashMap();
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
    public Map<String, Object> makeNewSuperStockGroup() {
        Map<String, Object> map = new HashMap();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isSuperStockGroupNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> saveSuperStockGroup(Map<String, Object> map) {
        Map<String, Object> response = null;

        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();
        SuperStockGroup obj;
        if (oldnbr == -1) {
            obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).newInstance(appctx);
        } else {
            obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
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

            obj.setActive("true".equals(map.get("active")));

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).save(appctx, obj);

            response = mapSuperStockGroup(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteSuperStockGroup(int nbr) {
        ApplicationContext appctx = getApplicationContext();

        try {
            SuperStockGroup obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            List<Integer> matches = new ArrayList();
            if (!matches.isEmpty()) {
                return false;
            }
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getStockGroup(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        StockGroup obj = (StockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapStockGroup(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getStockGroups(int parent) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList();
        StockGroup[] objs = (StockGroup[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readAll(appctx, null);
        for (StockGroup obj : objs) {
            if (parent == 0 || (obj.getSuperStockGroup() != null && obj.getSuperStockGroup().getNumber() == parent)) {
                list.add(mapStockGroup(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getStockGroups(String q, int parent) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches;
        if (parent == 0) {
            matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleGroups.id FROM StockArticleGroups WHERE (LOWER(StockArticleGroups.name) LIKE LOWER(:query)) AND StockArticleGroups.organization_id=:orgId")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
        } else {
            matches = appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM StockArticleGroups categories INNER JOIN StockArticleSuperGroups grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) AND categories.organization_id=:orgId AND grosscategories.number=:parent")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("parent", parent)
                    .list();
        }

        StockGroup[] objs = (StockGroup[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readAll(appctx, null);
        for (StockGroup obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapStockGroup(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public int isStockGroupNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        StockGroup obj = (StockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isStockGroupNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        StockGroup obj = (StockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapStockGroup(StockGroup obj) {
        Map<String, Object> map = new HashMap();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");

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
        Map<String, Object> map = new HashMap();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isStockGroupNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }




	@Override
	public Map<String,Object> saveStockGroup(Map<String,Object> map) {
		Map<String,Object> response = null;
		int nbr;
		
		int oldnbr = (map.get("oldnbr")!=null ? Integer.valueOf((String)map.get("oldnbr")) : -1);	
		
		ApplicationContext appctx = getApplicationContext();
		try {
		
			StockGroup obj = null;
			if (oldnbr==-1) {
				obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).newInstance(appctx);
			} else {
				obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).readByNumber(appctx,oldnbr);
			}	
		
			if (obj!=null) {
				
				try {
					nbr = Integer.valueOf((String)map.get("number"));
				} catch (NumberFormatException exc) {
					nbr = 0;
				}
				
				obj.setNumber(nbr);
				obj.setName((String)map.get("name"));
				obj.setDescription((String)map.get("description"));
				if (map.get("image")!=null) {
					if ("-1".equals(map.get("image"))) {
						obj.setImage(null);
					} else {
						obj.setImage((String)map.get("image"));
					}
				}
				obj.setActive("true".equals(map.get("active")));
				
				try {
					SuperStockGroup gcat = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"SuperStockGroupDao")).readByNumber(appctx,Integer.valueOf((String)map.get("superstockgroup")));
					((StockGroupImpl)obj).setSuperStockGroup(gcat);
				} catch (NumberFormatException exc) {
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
			
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).save(appctx,obj);
				response = mapStockGroup(obj);
				appctx.getPersistencySession().commitTransaction();
				
			}
			
		} finally {
			
			closeApplicationContext(appctx);
		}
		
		return response;
	}
	
	@Override
	public boolean deleteStockGroup(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).readByNumber(appctx,nbr);
			if (obj==null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).delete(appctx,obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	@Override
	public Map<String,Object> getStockArticleUnit(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,nbr);
		Map<String,Object> map = mapStockArticleUnit(appctx,obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String,Object>> getStockArticleUnits() {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		StockArticleUnit[] objs = (StockArticleUnit[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readAll(appctx,null);
		for (StockArticleUnit obj : objs) {
			list.add(mapStockArticleUnit(appctx,obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@SuppressWarnings({"unchecked"})
	@Override
	public List<Map<String,Object>> getStockArticleUnits(String q) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		List<Integer> matches= (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticleUnits.id FROM StockArticleUnits WHERE (LOWER(StockArticleUnits.name) LIKE LOWER(:query)) AND StockArticleUnits.organization_id=:orgId").setParameter("query",q).setParameter("orgId",Integer.valueOf(appctx.getOrganizationId())).list();
		StockArticleUnit[] objs = (StockArticleUnit[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readAll(appctx,null);
		for (StockArticleUnit obj : objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockArticleUnit(appctx,obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isStockArticleUnitNumberAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,number);
		if (obj!=null || number==0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isStockArticleUnitNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByName(appctx,name);
		closeApplicationContext(appctx);
		return (obj==null || obj.getNumber()==nbr);
	}
	
	private Map<String,Object> mapStockArticleUnit(ApplicationContext appctx, StockArticleUnit obj) {
		Map<String,Object> map = new HashMap<String,Object>();
		if (obj!=null) {
			map.put("number",String.valueOf(obj.getNumber()));
			map.put("name",obj.getName());
			map.put("description",obj.getDescription());
			map.put("active",(obj.isActive() ? "true" : "false"));
			if (obj.getImage()!=null) {
				map.put("image",obj.getImage());
			}
			map.put("measure",formatDouble(MathImpl.getInstance().convert(appctx,Long.valueOf(obj.getMeasure()))));
			map.put("metricunit",obj.getUnit().name());
			map.put("package",obj.getPackage().name());
		}
		return map;
	}
	
	@Override
	public Map<String,Object> makeNewStockArticleUnit() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("number",String.valueOf(-1));
		map.put("proposedNumber",String.valueOf(isStockArticleUnitNumberAvailable(0)));
		map.put("active","true");
		return map;
	}
	
	@Override
	public Map<String,Object> saveStockArticleUnit(Map<String,Object> map) {
		Map<String,Object> response = null;
		int nbr;
		
		int oldnbr = (map.get("oldnbr")!=null ? Integer.valueOf((String)map.get("oldnbr")) : -1);
		
		ApplicationContext appctx = getApplicationContext();
			
		StockArticleUnit obj = null;
		if (oldnbr==-1) {
			obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).newInstance(appctx);
		} else {
			obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,oldnbr);
		}	
	
		if (obj!=null) {
			
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image")!=null) {
				if ("-1".equals(map.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)map.get("image"));
				}
			}
			obj.setActive("true".equals(map.get("active")));

			try {
				obj.setMeasure(MathImpl.getInstance().convert(appctx,Double.valueOf((String)map.get("measure"))));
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
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).save(appctx,obj);
			response = mapStockArticleUnit(appctx,obj);
			appctx.getPersistencySession().commitTransaction();
			
		}
		
		closeApplicationContext(appctx);
		return response;
	}
	
	@Override
	public boolean deleteStockArticleUnit(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,nbr);
			if (obj==null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).delete(appctx,obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	@Override
	public Map<String,Object> getStockArticle(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByNumber(appctx,nbr);
		Map<String,Object> map = mapStockArticle(appctx,obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String,Object>> getStockArticles(int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		StockArticle[] objs = (StockArticle[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readAll(appctx,null);
		for (StockArticle obj : objs) {
			if (parent==0 || obj.getStockGroup().getNumber()==parent) {
				list.add(mapStockArticle(appctx,obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@SuppressWarnings({"unchecked"})
	@Override
	public List<Map<String,Object>> getStockArticles(String q, int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		List<Integer> matches= (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticles.id FROM StockArticles WHERE (LOWER(StockArticles.name) LIKE LOWER(:query)) AND StockArticles.organization_id=:orgId").setParameter("query",q).setParameter("orgId",Integer.valueOf(appctx.getOrganizationId())).list();
		StockArticle[] objs = (StockArticle[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readAll(appctx,null);
		for (StockArticle obj : objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockArticle(appctx,obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isStockArticleNumberAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByNumber(appctx,number);
		if (obj!=null || number==0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isStockArticleNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByName(appctx,name);
		closeApplicationContext(appctx);
		return (obj==null || obj.getNumber()==nbr);
	}
	
	private Map<String,Object> mapStockArticle(ApplicationContext appctx, StockArticle obj) {
		Map<String,Object> map = new HashMap<String,Object>();
		if (obj!=null) {
			map.put("number",String.valueOf(obj.getNumber()));
			map.put("name",obj.getName());
			map.put("description",obj.getDescription());
			map.put("active",(obj.isActive() ? "true" : "false"));
			if (obj.getImage()!=null) {
				map.put("image",obj.getImage());
			}
			if (obj.getStockGroup()!=null) {
				map.put("stockgroup.number",String.valueOf(obj.getStockGroup().getNumber()));
				map.put("stockgroup.name",obj.getStockGroup().getName());
			}
			if (obj.getUnit()!=null) {
				map.put("stockarticleunit.number",String.valueOf(obj.getUnit().getNumber()));
				map.put("stockarticleunit.name",obj.getUnit().getName());
			}
			if (obj.getDetailCategory()!=null) {
				map.put("detailcategory.number",String.valueOf(obj.getDetailCategory().getNumber()));
				map.put("detailcategory.name",obj.getDetailCategory().getName());
			}
			map.put("tara",formatDouble(MathImpl.getInstance().convert(appctx,Long.valueOf(obj.getTara()))));
		}
		return map;
	}
	
	@Override
	public Map<String,Object> makeNewStockArticle() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("number",String.valueOf(-1));
		map.put("proposedNumber",String.valueOf(isStockArticleNumberAvailable(0)));
		map.put("active","true");
		return map;
	}
	
	@Override
	public Map<String,Object> saveStockArticle(Map<String,Object> map) {
		Map<String,Object> response = null;
		int nbr;
		
		int oldnbr = (map.get("oldnbr")!=null ? Integer.valueOf((String)map.get("oldnbr")) : -1);
		
		ApplicationContext appctx = getApplicationContext();	
		try {
		
			StockArticle obj = null;
			if (oldnbr==-1) {
				obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).newInstance(appctx);
			} else {
				obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByNumber(appctx,oldnbr);
			}	
		
			if (obj!=null) {
				
				try {
					nbr = Integer.valueOf((String)map.get("number"));
				} catch (NumberFormatException exc) {
					nbr = 0;
				}
				
				obj.setNumber(nbr);
				obj.setName((String)map.get("name"));
				obj.setDescription((String)map.get("description"));
				if (map.get("image")!=null) {
					if ("-1".equals(map.get("image"))) {
						obj.setImage(null);
					} else {
						obj.setImage((String)map.get("image"));
					}
				}
				obj.setActive("true".equals(map.get("active")));
				
				try {
					StockGroup group = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).readByNumber(appctx,Integer.valueOf((String)map.get("stockgroup")));
					((StockArticleImpl)obj).setStockGroup(group);
				} catch (NumberFormatException exc) {
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
				
				try {
					StockArticleUnit unit = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,Integer.valueOf((String)map.get("stockarticleunit")));
					((StockArticleImpl)obj).setUnit(unit);
				} catch (NumberFormatException exc) {
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
				
				try {
					DetailCategory detcat = (DetailCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"DetailCategoryDao")).readByNumber(appctx,Integer.valueOf((String)map.get("detailcategory")));
					((StockArticleImpl)obj).setDetailCategory(detcat);
				} catch (NumberFormatException exc) {
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
				
				try {
					obj.setTara(MathImpl.getInstance().convert(appctx,Double.valueOf(parseDouble((String)map.get("tara")))));
				} catch (Exception exc) {
					// do nothing
				}
			
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).save(appctx,obj);
				response = mapStockArticle(appctx,obj);
				appctx.getPersistencySession().commitTransaction();
				
			}
			
		} finally {
			closeApplicationContext(appctx);
		}
		
		return response;
	}
	
	@Override
	public boolean deleteStockArticle(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByNumber(appctx,nbr);
			if (obj==null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).delete(appctx,obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		
		closeApplicationContext(appctx);
		return true;
	}
	
	@Override
	public Map<String,Object> getOrdermanNetwork(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"PeripheralEquipmentDeviceDao")).readByNumber(appctx,nbr);
		Map<String,Object> map = mapOrdermanNetwork(obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String,Object>> getOrdermanNetworks() {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		PeripheralEquipmentDevice[] objs = (PeripheralEquipmentDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"PeripheralEquipmentDeviceDao")).readAll(appctx,null);
		for (PeripheralEquipmentDevice obj : objs) {
			if (obj.getCategory()==PeripheralEquipmentCategory.ORDERMANNETWORK) {
				list.add(mapOrdermanNetwork(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}



    @Override
    public List<Map<String, Object>> getOrdermanNetworks(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                "SELECT PeripheralEquipmentDevices.id FROM PeripheralEquipmentDevices" +
                " WHERE (LOWER(PeripheralEquipmentDevices.name) LIKE" +
                " LOWER(:query))" +
                " AND PeripheralEquipmentDevices.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId()).list();
        PeripheralEquipmentDevice[] objs = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
        for (PeripheralEquipmentDevice obj : objs) {
            if (matches.contains(obj.getId()) &&
                    obj.getCategory() == PeripheralEquipmentCategory.ORDERMANNETWORK) {
                list.add(mapOrdermanNetwork(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isOrdermanNetworkNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isOrdermanNetworkNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapOrdermanNetwork(PeripheralEquipmentDevice obj) {
        Map<String, Object> map = new HashMap<String, Object>();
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
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isOrdermanNetworkNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveOrdermanNetwork(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1);
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj;
        if (oldnbr == -1) {
            obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
            PeripheralEquipmentType pet = PeripheralEquipmentManagerImpl.getInstance().read(1);
            obj.setCategory(PeripheralEquipmentCategory.ORDERMANNETWORK);
            obj.setPeripheralEquipmentType(pet);
        } else {
            obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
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
            obj.setActive("true".equals(map.get("active")));
            Integer acf = 0;
            try {
                acf = Integer.valueOf((String) map.get("acf"));
            } catch (NumberFormatException e) {
            }
            AcfInstance a = ((DataAccessObject<AcfInstance>) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
            obj.setAcf(a);
            StringBuilder config = new StringBuilder();
            config.append("<config>");
            if ("IP".equalsIgnoreCase((String) map.get("connection.type"))) {
                config.append("<device type=\"IP\">");
                config.append("<type>IP</type>");
                config.append("<name>" + (String)map.get("connection.ipaddr") + "</name>");
                config.append("<port>" + (String)map.get("connection.ipport") + "</port>");
                config.append("</device>");
            } else {
                config.append("<device type=\"SERIAL\">");
                config.append("<type>SERIAL</type>");
                config.append("<name>" + (String)map.get("connection.serialport") + "</name>");
                config.append("<baud>" + (String)map.get("connection.serialbaud") + "</baud>");
                config.append("</device>");
            }
            config.append("</config>");
            obj.setInfrastructureConfig(config.toString());
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
            response = mapOrdermanNetwork(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteOrdermanNetwork(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) return false;
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getTagCategory(int nbr) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        TagCategory obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapTagCategory(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getTagCategories() {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        TagCategory[] objs = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readAll(appctx, null);
        for (TagCategory obj : objs) {
            list.add(mapTagCategory(obj));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getTagCategories(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                "SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups" +
                " WHERE (LOWER(StockArticleSuperGroups.name) LIKE" +
                " LOWER(:query))" +
                " AND StockArticleSuperGroups.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId()).list();
        TagCategory[] objs = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readAll(appctx, null);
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
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        TagCategory obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isTagCategoryNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        TagCategory obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapTagCategory(TagCategory obj) {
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

    @Override
    public Map<String, Object> makeNewTagCategory() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isTagCategoryNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveTagCategory(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1);
        ApplicationContext appctx = getApplicationContext();
        TagCategory obj;
        if (oldnbr == -1) {
            obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).newInstance(appctx);
        } else {
            obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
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
            obj.setActive("true".equals(map.get("active")));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).save(appctx, obj);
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
            TagCategory obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) return false;
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getTag(int nbr) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        Tag obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapTag(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getTags(int parent) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Tag[] objs = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readAll(appctx, null);
        for (Tag obj : objs) {
            if (parent == 0 || obj.getCategory().getNumber() == parent) {
                list.add(mapTag(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getTags(String q, int parent) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = new ArrayList<Integer>();
        Tag[] objs = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readAll(appctx, null);
        for (Tag obj : objs) {
            if (matches.contains(obj.getId()) &&
                    (parent == 0 || obj.getCategory().getNumber() == parent)) {
                list.add(mapTag(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isTagNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        Tag obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isTagNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        Tag obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapTag(Tag obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            if (obj.getCategory() != null) {
                map.put("tagcategory.number", String.valueOf(obj.getCategory().getNumber()));
                map.put("tagcategory.name", obj.getCategory().getName());
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> makeNewTag() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isTagNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveTag(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1);
        ApplicationContext appctx = getApplicationContext();
        Tag obj;
        if (oldnbr == -1) {
            obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).newInstance(appctx);
        } else {
            obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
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
            obj.setActive("true".equals(map.get("active")));
            try {
                TagCategory cat = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, Integer.valueOf((String) map.get("tagcategory")));
                ((TagImpl) obj).setCategory(cat);
            } catch (NumberFormatException exc) {
                closeApplicationContext(appctx);
                return response;
            } catch (NullPointerException exc) {
                closeApplicationContext(appctx);
                return response;
            }
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).save(appctx, obj);
            response = mapTag(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteTag(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            Tag obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) return false;
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }



    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDocumentTemplate(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        DocumentTemplate obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapDocumentTemplate(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getDocumentTemplates() {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        DocumentTemplate[] objs = (DocumentTemplate[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readAll(appctx, null);
        for (DocumentTemplate obj : objs) {
            list.add(mapDocumentTemplate(obj));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getDocumentTemplates(String q) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = new ArrayList<Integer>();
        DocumentTemplate[] objs = (DocumentTemplate[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readAll(appctx, null);
        for (DocumentTemplate obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapDocumentTemplate(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isDocumentTemplateNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        DocumentTemplate obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "DocumentTemplateDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isDocumentTemplateNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = getApplicationContext();
        DocumentTemplate obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return ((obj == null) || (obj.getNumber() == nbr));
    }

    @SuppressWarnings("boxing")
    private Map<String, Object> mapDocumentTemplate(DocumentTemplate obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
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
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isDocumentTemplateNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @SuppressWarnings({ "boxing", "null", "unchecked" })
    @Override
    public Map<String, Object> saveDocumentTemplate(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null) ? Integer.valueOf((String) map.get("oldnbr")) : -1;
        ApplicationContext appctx = getApplicationContext();
        DocumentTemplate obj = null;
        if (oldnbr == -1) {
            // Sou den mit einer neuen ID...
            obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "DocumentTemplateDao")).newInstance(appctx);
        } else {
            // ...sonst den existierenden.
            obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String) map.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String) map.get("name"));
            obj.setDescription((String) map.get("description"));
            // if image is set to "-1" no image is selected
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String) map.get("image"));
                }
            }
            obj.setActive("true".equals(map.get("active")));
            int pageWidth;
            try {
                pageWidth = Integer.valueOf((String) map.get("pagewidth"));
            } catch (NumberFormatException exc) {
                pageWidth = 0;
            }
            obj.setPageWidth(pageWidth);
            int pageHeight;
            try {
                pageHeight = Integer.valueOf((String) map.get("pageheight"));
            } catch (NumberFormatException exc) {
                pageHeight = 0;
            }
            obj.setPageHeight(pageHeight);
            int marginTop;
            try {
                marginTop = Integer.valueOf((String) map.get("margintop"));
            } catch (NumberFormatException exc) {
                marginTop = 0;
            }
            obj.setMarginTop(marginTop);
            int marginRight;
            try {
                marginRight = Integer.valueOf((String) map.get("marginright"));
            } catch (NumberFormatException exc) {
                marginRight = 0;
            }
            obj.setMarginRight(marginRight);
            int marginBottom;
            try {
                marginBottom = Integer.valueOf((String) map.get("marginbottom"));
            } catch (NumberFormatException exc) {
                marginBottom = 0;
            }
            obj.setMarginBottom(marginBottom);
            int marginLeft;
            try {
                marginLeft = Integer.valueOf((String) map.get("marginleft"));
            } catch (NumberFormatException exc) {
                marginLeft = 0;
            }
            obj.setMarginLeft(marginLeft);
            obj.setPrintFirstPageHeader("true".equals(map.get("headerfirstpage")));
            obj.setPrintLastPageFooter("true".equals(map.get("footerlastpage")));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).save(appctx, obj);
            response = mapDocumentTemplate(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean deleteDocumentTemplate(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            DocumentTemplate obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getQuickViewData(String reportType, String tableNumberParam, Date dateFrom, Date dateUntil, String waiterString) {
        ApplicationContext appctx = getApplicationContext();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("organization.number", String.valueOf(appctx.getOrganization().getNumber()));
        data.put("organization.name", appctx.getOrganization().getName());
        data.put("timespan", TimeSpanTool.getInstance().getDateString(appctx, dateFrom, dateUntil));
        data.put("unit", MathImpl.getInstance().convert(appctx, 1d));
        Waiter waiter = null;
        if (null != waiterString) {
            try {
                waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, Integer.valueOf(waiterString));
            } catch (NumberFormatException exc) {
                exc.printStackTrace();
            }
        }
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("LIMIT", "150");
        final long start = System.currentTimeMillis();
        if ((reportType == null) || ("finance".equals(reportType))) {
            data.put("finance", FinanceReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("waiter".equals(reportType))) {
            data.put("waiter", WaiterReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("category".equals(reportType))) {
            data.put("category", CategoryReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("opentable".equals(reportType))) {
            data.put("opentable", gatherOpenTableReport(appctx, dateFrom, dateUntil, waiter, queryParams));
        }
        if ((reportType == null) || ("site".equals(reportType))) {
            data.put("site", SiteReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("article".equals(reportType))) {
            data.put("article", ArticleReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("journal".equals(reportType))) {
            data.put("journal", JournalReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if (tableNumberParam != null) {
            data.put("tableNumber", tableNumberParam);
            data.put("table", OpenTableReportDataSource.getInstance().getOpenTableData(appctx, tableNumberParam));
        }
        final long stop = System.currentTimeMillis();
        System.out.println("QUICKVIEW TOTAL: " + (stop - start) + "ms");
        closeApplicationContext(appctx);
        return data;
    }

    private List<Dataset> gatherOpenTableReport(ApplicationContext appctx, Date dateFrom, Date dateUntil, Waiter waiter, Map<String, String> queryParams) {
        List<Dataset> result = OpenTableReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null);
        if (dateFrom == null) {
            try {
                Collections.sort(result, new TableComparator());
            } catch (IllegalArgumentException exc) {
                // ignore
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMecCodeGroup(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        MecCodeGroup obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapMecCodeGroup(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getMecCodeGroups() {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        MecCodeGroup[] objs = (MecCodeGroup[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "MecCodeGroupDao")).readAll(appctx, null);
        for (MecCodeGroup obj : objs) {
            list.add(mapMecCodeGroup(obj));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public DomainObjectOverview getMecCodeGroupsOverview(String query) {
        ApplicationContext appctx = getApplicationContext();
        DomainObjectOverview o = new DomainObjectOverviewImpl();
        List<Object[]> objects = appctx.getPersistencySession()
                .createNativeQuery("SELECT id, number, name FROM MecCodeGroups "
                        + " WHERE organization_id = :orgId"
                        + " AND (name LIKE :query)").setParameter("query", query)
                .setParameter("orgId", appctx.getOrganizationId()).list();
        for (Object[] object : objects) {
            o.add(new DomainObjectOverview.Entry((Integer) object[0], (Integer) object[1], (String) object[2]));
        }
        closeApplicationContext(appctx);
        return o;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getMecCodeGroups(String q) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleSuperGroups.id FROM " + "StockArticleSuperGroups WHERE "
                + "(LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) " + "AND StockArticleSuperGroups.organization_id=:orgId").setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId()).list();
        MecCodeGroup[] objs = (MecCodeGroup[]) ((DataAccessObject) ApplicationController.getInstance()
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
        MecCodeGroup obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao"))
                .readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao"))
                    .getNextAvailableNumber(appctx);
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
        MecCodeGroup obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).readByName(appctx,
                name);
        closeApplicationContext(appctx);
        return ((obj == null) || (obj.getNumber() == nbr));
    }

    @SuppressWarnings("boxing")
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

    @SuppressWarnings({ "boxing", "null", "unchecked" })
    @Override
    public Map<String, Object> saveMecCodeGroup(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null) ? Integer.valueOf((String) map.get("oldnbr")) : -1;
        ApplicationContext appctx = getApplicationContext();
        MecCodeGroup obj = null;
        if (oldnbr == -1) {
            // Sou den mit einer neuen ID...
            obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "MecCodeGroupDao")).newInstance(appctx);
        } else {
            // ...sonst den existierenden.
            obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String) map.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String) map.get("name"));
            obj.setDescription((String) map.get("description"));
            // if image is set to "-1" no image is selected
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String) map.get("image"));
                }
            }
            obj.setActive("true".equals(map.get("active")));
            obj.setColour((map.get("colour") == null ? Colour.NOTSET : Colour.valueOf("" + map.get("colour"))));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).save(appctx, obj);
            response = mapMecCodeGroup(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean deleteMecCodeGroup(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            MecCodeGroup obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }
            // groups with id 0 are never deleted
            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    @SuppressWarnings("boxing")
    public boolean deleteSlip(String slipid, int printernr, String businessdate, int zcount) {
        ApplicationContext appctx = getApplicationContext();
        try {
            SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
            Date bdate = null;
            try {
                bdate = dbformatdate.parse(businessdate.trim());
            } catch (ParseException e) {
            }

            PushMessage pm = SlipStateManagerImpl.getInstance().deleteSlip(appctx, printernr, slipid, bdate, zcount, SlipState.SET2CANCEL);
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
        SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");

        Date bdate = null;
        long sid = 0;
        try {
            bdate = dbformatdate.parse(businessdate.trim());
            sid = Long.valueOf(slipid);

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        try {
            PushMessage pm = SlipStateManagerImpl.getInstance().reprintSlip(appctx, sid, printernr, newprinternr, bdate, zcount);

            // Auftrag an Drucker senden
            PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
            appctx.getPersistencySession().commitTransaction();

        } catch (Exception ex) {

            ex.printStackTrace();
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
            SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");

            Date bdate = null;
            long id = 0;
            try {
                bdate = dbformatdate.parse(businessdate.trim());
                id = Long.valueOf(slipid);

            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            String bon = SlipStateManagerImpl.getInstance().getBonInfoFromSlipId(appctx, id, bdate, zcount);
            return bon;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    @Override
    public List<Map<String, Object>> bonSearch(int sysnumber, int bonnumber, int billnumber, String businessdate, List<Integer> printers) {
        ApplicationContext appctx = null;

        SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
        Date bdate = null;
        try {


            SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
            appctx = getApplicationContext();
            try {
                bdate = dbformatdate.parse(businessdate.trim());

            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

            for (Integer printernr : printers) {
                PrinterDevice printer = (PrinterDevice) PrinterDeviceDao.getInstance().readByNumber(appctx, printernr);
                PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, bdate);
                PrinterInfoStateObject[] pstati = PrinterRuntimeInfoImpl.getInstance().getPrinterInfo(appctx, printer, bdate);

                SlipStateObject[] slipstate = SlipStateManagerImpl.getInstance().search(appctx, sysnumber, bonnumber, billnumber, printer, bdate);

                Map<String, Object> tmp = mapPrinterwithInfo(printer, printerinfo, pstati, slipstate, bdate == null ? uiformat.format(appctx.getOrganization().getBusinessDate()) : businessdate);
                list.add(tmp);
            }

            return list;

        } finally {

            closeApplicationContext(appctx);
        }
    }

    @Override
    public Map<String, Object> getTableRange(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        TableRange obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapTableRange(obj);

        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getTableRanges() {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        TableRange[] objs = (TableRange[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readAll(appctx, null);
        for (TableRange obj : objs) {
            list.add(mapTableRange(obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getTableRanges(String q) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE (LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) AND StockArticleSuperGroups.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();

        TableRange[] objs = (TableRange[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readAll(appctx, null);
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
        TableRange obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).getNextAvailableNumber(appctx);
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
        TableRange obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByName(appctx, name);

        closeApplicationContext(appctx);

        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String, Object> mapTableRange(TableRange obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", ((obj.isActive()) ? "true" : "false"));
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
        int oldnbr = (map.get("oldnbr") != null) ? Integer.valueOf((String) map.get("oldnbr")).intValue() : -1;
        TableRange obj;

        ApplicationContext appctx = getApplicationContext();
        try {
            if (oldnbr == -1) {
                obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).newInstance(appctx);
            } else {
                obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByNumber(appctx, oldnbr);
            }
            if (obj != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String) map.get("number")).intValue();
                } catch (NumberFormatException ex) {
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

                obj.setActive("true".equals(map.get("active")));

                try {
                    OperationsProfile cat = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, Integer.valueOf((String) map.get("profile")));
                    obj.setProfile(cat);
                } catch (NumberFormatException ex) {
                    return response;
                } catch (NullPointerException ex) {
                    return response;
                }

                obj.setTableNumbers(StringUtils.trimToNull((String) map.get("range")));

                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).save(appctx, obj);
                response = mapTableRange(obj);

                appctx.getPersistencySession().commitTransaction();
            }

        } finally {

            closeApplicationContext(appctx);
        }

        return response;
    }

    @Override
    public boolean deleteTableRange(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            TableRange obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }

        } finally {
            closeApplicationContext(appctx);
        }

        return true;
    }

    @Override
    public String initiateInsikaExport(String dateFrom, String dateUntil) {
        Boolean writeXxmlHeader = true;
        PrintWriter writer = null;
        ApplicationContext appctx = null;
        try {
            appctx = getApplicationContext();
            if (!MasterDataManagerImpl.getInstance().getINSIKAactive(appctx)) {
                return "initiateInsikaExport(): Insika is not active";
            }

            // These are the local export target data
            SimpleDateFormat fileNameDateTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String insikaExportPathName = InsikaImpl.getInstance().getPropertyInsikaExportDirectory() + "/InsikaExport_" + fileNameDateTimeFormat.format(new Date()) + ".xml";

            SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
            List<List<Object>> zcounts = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive" +
                    " WHERE organization_id = " + appctx.getOrganizationId() +
                    " AND bookdate >= '" + (StringUtils.trimToNull(dateFrom) != null ? dbformat.format(uiformat.parse(dateFrom)) : dbformat.format(new Date())) + "'" +
                    " AND bookdate <= '" + (StringUtils.trimToNull(dateUntil) != null ? dbformat.format(uiformat.parse(dateUntil)) : dbformat.format(new Date())) + "';");

            writer = new PrintWriter(insikaExportPathName, "ISO-8859-1");

            if ((zcounts != null) && (zcounts.size() > 0)) {
                for (List<Object> zcount : zcounts) {

// Get the Report
                    List<List<Object>> closebusiness = appctx.getPersistencySession().executeJdbcQueryArray("SELECT closebusinesslog.insikadata FROM closebusinesslog" +
                            " WHERE closebusinesslog.organization_id = " + appctx.getOrganizationId() +
                            " AND closebusinesslog.insikadata is not null" +
                            " AND closebusinesslog.new_zcount = " + (((Integer) zcount.get(0)) + 1) + " ;");

                    if ((closebusiness != null) && (closebusiness.size() > 0)) {
// Write Report
                        String rvString = writeInsikaData("Report", appctx, writeXxmlHeader, writer, closebusiness);
                        if (!rvString.equals("")) {
                            return rvString;
                        } else {
                            writeXxmlHeader = false;
                        }
                    }
// Get the Transactions
                    List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.insikadata, tableheaderarchive.tableheaderarchive_id FROM TableHeaderArchive" +
                            " WHERE tableheaderarchive.organization_id = " + appctx.getOrganizationId() +
                            " AND tableheaderarchive.insikadata is not null" +
                            " AND tableheaderarchive.zcount = " + zcount.get(0) + ";");

                    if ((matches != null) && (matches.size() > 0)) {
// Write Transactions
                        String rvString = writeInsikaData("Transaction", appctx, writeXxmlHeader, writer, matches);
                        if (!rvString.equals("")) {
                            return rvString;
                        } else {
                            writeXxmlHeader = false;
                        }
                    }
                }
                if (!writeXxmlHeader) {
                    String xmlTrailer = InsikaImpl.getInstance().getInsikaExportXmlTrailer();
                    if (xmlTrailer == null) {
                        return "initiateInsikaExport(): xmlTrailer is null";
                    } else {
                        writer.print(xmlTrailer);
                    }
                }
            }
            return "okay";
        } catch (Exception exc) {
            exc.printStackTrace();
            return exc.getMessage();
        } finally {
            if (appctx != null) {
                ApplicationController.getInstance().closeApplicationContext(appctx);
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    private String writeInsikaData(String type, ApplicationContext appctx, Boolean writeXxmlHeader, PrintWriter writer, List<List<Object>> insikaData) {
        StringBuffer buf = new StringBuffer();
        if (writeXxmlHeader) {
            String xmlHeader = InsikaImpl.getInstance().getInsikaExportXmlHeader();
            if (xmlHeader == null) {
                return "writeInsikaData(): xmlHeader is null";
            } else {
                buf.append(xmlHeader);
            }
        }

        for (List<Object> match : insikaData) {
            if ((match.get(0) != null) && (!"(NULL)".equals(match.get(0)))) {
                if ("Report".equals(type)) {
                    buf.append(match.get(0));
                } else {
                    buf.append(InsikaImpl.getInstance().exportInsikaTransaction(appctx, (Long) match.get(1)));
                }
            }
        }

        if (writer != null) {
            writer.print(buf.toString());
            return "";
        } else {
            return "writeInsikaData(): writer is null)";
        }

    }

    @Override
    public String initiateRksvExport(String dateFrom, String dateUntil) {
        ApplicationContext appctx = null;
        try {
            appctx = getApplicationContext();
            if (!MasterDataManagerImpl.getInstance().getRKSVactive(appctx)) {
                return "initiateRksvExport(): RKSV is not active";
            }

            RKSVImpl.getInstance().initRKSV(appctx);

            // The export always starts at a fixed early date, whatever dateFrom was given
            dateFrom = "01.01.2000";

            // These are the local export target data
            String rksvExportPathName = RKSVImpl.getInstance().getPropertyRksvExportDirectory() + "/dep-export-from-Amadeus.json";
            List<String> receiptsInJWSCompactRepresentation = new ArrayList<String>();

            SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
            List<List<Object>> zcounts = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive" +
                    " WHERE organization_id = " + appctx.getOrganizationId() +
                    " AND bookdate >= '" + (StringUtils.trimToNull(dateFrom) != null ? dbformat.format(uiformat.parse(dateFrom)) : dbformat.format(new Date())) + "'" +
                    " AND bookdate <= '" + (StringUtils.trimToNull(dateUntil) != null ? dbformat.format(uiformat.parse(dateUntil)) : dbformat.format(new Date())) + "';");
            if ((zcounts != null) && (zcounts.size() > 0)) {

                for (List<Object> zcount : zcounts) {

// Get the Transactions
                    List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.rksvdata FROM TableHeaderArchive" +
                            " WHERE tableheaderarchive.organization_id = " + appctx.getOrganizationId() +
                            " AND tableheaderarchive.rksvdata is not null" +
                            " AND tableheaderarchive.zcount = " + zcount.get(0) + " ORDER BY rksvbillnumber ASC;");
                    if ((matches != null) && (matches.size() > 0)) {
                        for (int i = 0; i < matches.size(); i++) {
                            receiptsInJWSCompactRepresentation.add((String) matches.get(i).get(0));
                        }
                    }
                }
            }
            RKSVImpl.getInstance().exportDEP(rksvExportPathName, receiptsInJWSCompactRepresentation);

            return "\nRKSV_Export_erfolgreich\nAber_von_STARTBELEG_bis_" + dateUntil;

        } catch (Exception exc) {
            exc.printStackTrace();
            return exc.getMessage();
        } finally {
            if (appctx != null) {
                ApplicationController.getInstance().closeApplicationContext(appctx);
            }
        }
    }
}
