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
        closeApplicationContext(appctx);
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

}
