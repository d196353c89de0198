/*
 * Processes a replication message carried Base64-encoded and XML-escaped in the command's "xml"
 * parameter. replicate decodes and unmarshals it and authenticates its auth section with
 * checkAuth. It then gathers the permissions the message needs in getMissingPermissions, which
 * checks each one with checkPermission against the GroupPermissions table, and rejects the message
 * if any are missing. A message that passes goes to one of three paths, in this priority: a
 * request section is exported by handleExport, a data section is stored by handleImport, and
 * macros are run terminal by terminal by executeMacro, which parses ASQL with parseCommands. Each
 * path returns one result whose params hold the command id and payloads wrapped by
 * getReplicationSection.
 */
package amadeus.biz.interpreter.impl.replication;

import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.Interpreter;
import amadeus.biz.interpreter.impl.AmadeusInterpreter;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.replication.rest.RestTool;
import amadeus.biz.replication.rest.code.Macro;
import amadeus.biz.replication.rest.code.Replication;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.ResultListImpl;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.AmadeusApplicationContext;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.MarshallerRegistry;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Document;
import amadeus.jaxb.model.Section;
import amadeus.permissions.Group;
import amadeus.permissions.User;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * This class handles the replication commands.
 * </p>
 * 
 */
public final class ReplicationCommandHandler implements CommandHandler {

  /**
   * The instance of this class.
   */
  private static final ReplicationCommandHandler INSTANCE = new ReplicationCommandHandler();

  /**
   * Constructor.
   * 
   */
  private ReplicationCommandHandler() {
  }

  /**
   * Method to get the instance.
   * 
   * @return The instance of this class.
   */
  public static ReplicationCommandHandler getInstance() {
    // Returns the single shared instance. Apart from the constant factory, the handler keeps no
    // fields, so every call works only on its arguments and the singleton carries nothing from one
    // request to the next.
    return INSTANCE;
  }

  /**
   * The convenience object factory.
   */
  private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

  /**
   * Refer to jaxb replication model.
   */
  public static final String ARTICLE = "article";

  /**
   * Refer to jaxb replication model.
   */
  public static final String BUSINESSOVERVIEW = "businessoverview";

  /**
   * Refer to jaxb replication model.
   */
  public static final String CATEGORY = "category";

  /**
   * Refer to jaxb replication model.
   */
  public static final String DETAILCATEGORY = "detailcategory";

  /**
   * Refer to jaxb replication model.
   */
  public static final String DOCUMENT = "document";

  /**
   * Refer to jaxb replication model.
   */
  public static final String FINANCECATEGORY = "financecategory";

  /**
   * Refer to jaxb replication model.
   */
  public static final String FINANCETYPE = "financetype";

  /**
   * Refer to jaxb replication model.
   */
  public static final String FINANCIALSERVICEPROVIDER = "financialserviceprovider";

  /**
   * Refer to jaxb replication model.
   */
  public static final String GROSSCATEGORY = "grosscategory";

  /**
   * Refer to jaxb replication model.
   */
  public static final String GROUP = "group";

  /**
   * Refer to jaxb replication model.
   */
  public static final String MECCODE = "meccode";

  /**
   * Refer to jaxb replication model.
   */
  public static final String MECGROUP = "mecgroup";

  /**
   * Refer to jaxb replication model.
   */
  public static final String MENUCARD = "menucard";

  /**
   * Refer to jaxb replication model.
   */
  public static final String PRICEFORMULA = "priceformula";

  /**
   * Refer to jaxb replication model.
   */
  public static final String PRICELEVEL = "pricelevel";

  /**
   * Refer to jaxb replication model.
   */
  public static final String REVENUEDATA = "revenuedata";

  /**
   * Refer to jaxb replication model.
   */
  public static final String SITE = "site";

  /**
   * Refer to jaxb replication model.
   */
  public static final String SORTORDER = "sortorder";

  /**
   * Refer to jaxb replication model.
   */
  public static final String STOCKARTICLEUNIT = "stockarticleunit";

  /**
   * Refer to jaxb replication model.
   */
  public static final String USER = "user";

  /**
   * Refer to jaxb replication model.
   */
  public static final String VAT = "vat";

  /**
   * Refer to jaxb replication model.
   */
  public static final String VIRTUALDOCUMENT = "virtualdocument";

  /**
   * Refer to jaxb replication model.
   */
  public static final String REPORTING = "reporting";

  /*
   * (non-Javadoc)
   * 
   * @see amadeus.biz.interpreter.CommandHandler#handleCommand(amadeus.common.ApplicationContext, amadeus.biz.command.Command)
   */
  public Result[] handleCommand(ApplicationContext appctx, Command command) {
    // Every path assigns results exactly once, and every path yields a one-element array.
    Result[] results;

    // OPEN is the only action this handler accepts. Any other action falls to the default branch
    // and is answered with an UNKNOWN_OPTION failure instead of an exception.
    switch (command.getAction()) {

    // handle REPLICATE command
    case OPEN:
      // The whole replication flow (decode, authenticate, authorise, dispatch) runs inside
      // replicate; this switch only routes to it.
      results = replicate(appctx, command);
      break;

    // The failure uses the ORGANIZATION subject and the UNKNOWN action whatever the incoming
    // command's subject was, so callers cannot tell from these fields which action was rejected.
    default:
      // this should never happen
      Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION,
          Subjects.ORGANIZATION, Actions.UNKNOWN);
      sr.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      // The command id is the single argument for the localized message text, looked up in the
      // context's locale.
      sr.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[] {command.getId()}));
      results = new Result[] {sr};
      break;
    }

    // Callers always receive exactly one result, whichever branch ran.
    return results;

  }

  /**
   * Will check the validity of the auth section of a request from replication.
   * 
   * @param appctx
   *          The application context.
   * @param replication
   *          The replication object.
   * @return The user's group if the auth section is valid, null otherwise.
   */
  private Group checkAuth(ApplicationContext appctx, Replication replication) {
    // Authentication needs an auth section whose organization matches the context's organization
    // in absolute value, so an auth organization of -7 matches context organization 7. If the auth
    // section is missing or the organization differs, the method returns null without reading any
    // users.
    if ((replication.getAuth() != null) && (Math.abs(replication.getAuth().getOrganization()) == Math.abs(appctx.getOrganizationId()))) {
      // get all users
      User[] users = (User[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "UserDao")).readAll(appctx, null);

      // The first user that matches wins. The username is compared without regard to case and the
      // password exactly, so "Admin"/"secret" matches a stored "admin"/"secret" but not
      // "admin"/"Secret". If the matching user has no group, null is returned, and replicate
      // treats that as a failed authentication.
      for (User user : users) {

        // check username and password
        if (user.getUsername().equalsIgnoreCase(replication.getAuth().getUsername())
            && user.getPassword().equals(replication.getAuth().getPassword())) {

          // get user's group
          return user.getGroup();
        }
      }
    }

    // Null is the single "not authenticated" signal that replicate checks before any permission
    // work.
    return null;
  }

  /**
   * Will check if a user is allowed to do something.
   * 
   * @param appctx
   *          The application context.
   * @param permission
   *          The needed permission.
   * @param usergroupid
   *          The id of the usergroup.
   * @return Whether the user is allowed to do the thing or not.
   */
  private boolean checkPermission(ApplicationContext appctx, String permission, int usergroupid) {
    // Builds one SQL statement per call from the organization id, the permission name and the
    // group id. The permission counts as granted when at least one GroupPermissions row matches
    // all three.
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
        "SELECT id FROM GroupPermissions WHERE organization_id = " + appctx.getOrganizationId() + " AND name = '" + permission
            + "' AND group_id = " + usergroupid);
    // A null result and an empty result both mean the permission is absent.
    if (result != null && result.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Will return all permissions that are needed but the user is missing.
   * 
   * @param appctx
   *          The application context
   * @param replication
   *          The replication object
   * @param usergroup
   *          The user's group object
   * @return All permissions that the user needs but he is missing.
   */
  private ArrayList<String> getMissingPermissions(ApplicationContext appctx, Replication replication, Group usergroup) {
    // Holds permission names in first-seen order with no duplicates, because every add is guarded
    // by contains. That order becomes the order of names in the rejection message.
    ArrayList<String> neededpermissions = new ArrayList<String>();
    // check required permissions
    if (replication.getData() != null) {

      // Example: a message with two articles and one articleoverview adds "article" once. The
      // duplicate guard on the overview block leaves the list unchanged.
      if ((replication.getData().getArticle() != null) && !replication.getData().getArticle().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.ARTICLE)) {
          neededpermissions.add(ReplicationCommandHandler.ARTICLE);
        }
      }

      if ((replication.getData().getArticleoverview() != null) && !replication.getData().getArticleoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.ARTICLE)) {
          neededpermissions.add(ReplicationCommandHandler.ARTICLE);
        }
      }

      if ((replication.getData().getBusinessoverview() != null) && !replication.getData().getBusinessoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.BUSINESSOVERVIEW)) {
          neededpermissions.add(ReplicationCommandHandler.BUSINESSOVERVIEW);
        }
      }

      if ((replication.getData().getCategory() != null) && !replication.getData().getCategory().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.CATEGORY)) {
          neededpermissions.add(ReplicationCommandHandler.CATEGORY);
        }
      }

      if ((replication.getData().getCategoryoverview() != null) && !replication.getData().getCategoryoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.CATEGORY)) {
          neededpermissions.add(ReplicationCommandHandler.CATEGORY);
        }
      }

      if ((replication.getData().getDetailcategory() != null) && !replication.getData().getDetailcategory().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.DETAILCATEGORY)) {
          neededpermissions.add(ReplicationCommandHandler.DETAILCATEGORY);
        }
      }

      if ((replication.getData().getDetailcategoryoverview() != null) && !replication.getData().getDetailcategoryoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.DETAILCATEGORY)) {
          neededpermissions.add(ReplicationCommandHandler.DETAILCATEGORY);
        }
      }

      if ((replication.getData().getFinancecategory() != null) && !replication.getData().getFinancecategory().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.FINANCECATEGORY)) {
          neededpermissions.add(ReplicationCommandHandler.FINANCECATEGORY);
        }
      }

      if ((replication.getData().getFinancecategoryoverview() != null) && !replication.getData().getFinancecategoryoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.FINANCECATEGORY)) {
          neededpermissions.add(ReplicationCommandHandler.FINANCECATEGORY);
        }
      }

      if ((replication.getData().getFinancetype() != null) && !replication.getData().getFinancetype().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.FINANCETYPE)) {
          neededpermissions.add(ReplicationCommandHandler.FINANCETYPE);
        }
      }

      if ((replication.getData().getFinancetypeoverview() != null) && !replication.getData().getFinancetypeoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.FINANCETYPE)) {
          neededpermissions.add(ReplicationCommandHandler.FINANCETYPE);
        }
      }

      if ((replication.getData().getFinancialserviceprovider() != null) && !replication.getData().getFinancialserviceprovider().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.FINANCIALSERVICEPROVIDER)) {
          neededpermissions.add(ReplicationCommandHandler.FINANCIALSERVICEPROVIDER);
        }
      }

      if ((replication.getData().getFinancialserviceprovideroverview() != null) && !replication.getData().getFinancialserviceprovideroverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.FINANCIALSERVICEPROVIDER)) {
          neededpermissions.add(ReplicationCommandHandler.FINANCIALSERVICEPROVIDER);
        }
      }

      if ((replication.getData().getGrosscategory() != null) && !replication.getData().getGrosscategory().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.GROSSCATEGORY)) {
          neededpermissions.add(ReplicationCommandHandler.GROSSCATEGORY);
        }
      }

      if ((replication.getData().getGrosscategoryoverview() != null) && !replication.getData().getGrosscategoryoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.GROSSCATEGORY)) {
          neededpermissions.add(ReplicationCommandHandler.GROSSCATEGORY);
        }
      }

      if ((replication.getData().getGroup() != null) && !replication.getData().getGroup().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.GROUP)) {
          neededpermissions.add(ReplicationCommandHandler.GROUP);
        }
      }

      if ((replication.getData().getGroupoverview() != null) && !replication.getData().getGroupoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.GROUP)) {
          neededpermissions.add(ReplicationCommandHandler.GROUP);
        }
      }

      if ((replication.getData().getMeccode() != null) && !replication.getData().getMeccode().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.MECCODE)) {
          neededpermissions.add(ReplicationCommandHandler.MECCODE);
        }
      }

      if ((replication.getData().getMeccodeoverview() != null) && !replication.getData().getMeccodeoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.MECCODE)) {
          neededpermissions.add(ReplicationCommandHandler.MECCODE);
        }
      }

      if ((replication.getData().getMecgroup() != null) && !replication.getData().getMecgroup().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.MECGROUP)) {
          neededpermissions.add(ReplicationCommandHandler.MECGROUP);
        }
      }

      if ((replication.getData().getMecgroupoverview() != null) && !replication.getData().getMecgroupoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.MECGROUP)) {
          neededpermissions.add(ReplicationCommandHandler.MECGROUP);
        }
      }

      if ((replication.getData().getMenucard() != null) && !replication.getData().getMenucard().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.MENUCARD)) {
          neededpermissions.add(ReplicationCommandHandler.MENUCARD);
        }
      }

      if ((replication.getData().getMenucardoverview() != null) && !replication.getData().getMenucardoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.MENUCARD)) {
          neededpermissions.add(ReplicationCommandHandler.MENUCARD);
        }
      }

      if ((replication.getData().getPriceformula() != null) && !replication.getData().getPriceformula().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.PRICEFORMULA)) {
          neededpermissions.add(ReplicationCommandHandler.PRICEFORMULA);
        }
      }

      if ((replication.getData().getPriceformulaoverview() != null) && !replication.getData().getPriceformulaoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.PRICEFORMULA)) {
          neededpermissions.add(ReplicationCommandHandler.PRICEFORMULA);
        }
      }

      if ((replication.getData().getPricelevel() != null) && !replication.getData().getPricelevel().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.PRICELEVEL)) {
          neededpermissions.add(ReplicationCommandHandler.PRICELEVEL);
        }
      }

      if ((replication.getData().getPriceleveloverview() != null) && !replication.getData().getPriceleveloverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.PRICELEVEL)) {
          neededpermissions.add(ReplicationCommandHandler.PRICELEVEL);
        }
      }

      // Revenue data has no overview counterpart here, so only the revenuedata list itself
      // requires this permission.
      if ((replication.getData().getRevenuedata() != null) && !replication.getData().getRevenuedata().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.REVENUEDATA)) {
          neededpermissions.add(ReplicationCommandHandler.REVENUEDATA);
        }
      }

      if ((replication.getData().getSite() != null) && !replication.getData().getSite().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.SITE)) {
          neededpermissions.add(ReplicationCommandHandler.SITE);
        }
      }

      if ((replication.getData().getSiteoverview() != null) && !replication.getData().getSiteoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.SITE)) {
          neededpermissions.add(ReplicationCommandHandler.SITE);
        }
      }

      if ((replication.getData().getSortorder() != null) && !replication.getData().getSortorder().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.SORTORDER)) {
          neededpermissions.add(ReplicationCommandHandler.SORTORDER);
        }
      }

      if ((replication.getData().getSortorderoverview() != null) && !replication.getData().getSortorderoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.SORTORDER)) {
          neededpermissions.add(ReplicationCommandHandler.SORTORDER);
        }
      }

      if ((replication.getData().getStockarticleunit() != null) && !replication.getData().getStockarticleunit().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.STOCKARTICLEUNIT)) {
          neededpermissions.add(ReplicationCommandHandler.STOCKARTICLEUNIT);
        }
      }

      if ((replication.getData().getStockarticleunitoverview() != null) && !replication.getData().getStockarticleunitoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.STOCKARTICLEUNIT)) {
          neededpermissions.add(ReplicationCommandHandler.STOCKARTICLEUNIT);
        }
      }

      if ((replication.getData().getVat() != null) && !replication.getData().getVat().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.VAT)) {
          neededpermissions.add(ReplicationCommandHandler.VAT);
        }
      }

      if ((replication.getData().getVatoverview() != null) && !replication.getData().getVatoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.VAT)) {
          neededpermissions.add(ReplicationCommandHandler.VAT);
        }
      }

      if ((replication.getData().getUser() != null) && !replication.getData().getUser().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.USER)) {
          neededpermissions.add(ReplicationCommandHandler.USER);
        }
      }

      if ((replication.getData().getUseroverview() != null) && !replication.getData().getUseroverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.USER)) {
          neededpermissions.add(ReplicationCommandHandler.USER);
        }
      }

      if ((replication.getData().getVirtualdocument() != null) && !replication.getData().getVirtualdocument().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.VIRTUALDOCUMENT)) {
          neededpermissions.add(ReplicationCommandHandler.VIRTUALDOCUMENT);
        }
      }

      if ((replication.getData().getVirtualdocumentoverview() != null) && !replication.getData().getVirtualdocumentoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.VIRTUALDOCUMENT)) {
          neededpermissions.add(ReplicationCommandHandler.VIRTUALDOCUMENT);
        }
      }

      if ((replication.getData().getDocument() != null) && !replication.getData().getDocument().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.DOCUMENT)) {
          neededpermissions.add(ReplicationCommandHandler.DOCUMENT);
        }
      }

      if ((replication.getData().getDocumentoverview() != null) && !replication.getData().getDocumentoverview().isEmpty()) {
        if (!neededpermissions.contains(ReplicationCommandHandler.DOCUMENT)) {
          neededpermissions.add(ReplicationCommandHandler.DOCUMENT);
        }
      }

    }

    // In the request section, the mere presence of an element demands its permission even if it is
    // empty; only revenue is also checked for emptiness. A message may hold both data and request,
    // and both sets of permissions are collected.
    if (replication.getRequest() != null) {

      if ((replication.getRequest().getArticles() != null) && !neededpermissions.contains(ReplicationCommandHandler.ARTICLE)) {
        neededpermissions.add(ReplicationCommandHandler.ARTICLE);
      }

      if ((replication.getRequest().getBusinessoverview() != null) && !neededpermissions.contains(ReplicationCommandHandler.BUSINESSOVERVIEW)) {
        neededpermissions.add(ReplicationCommandHandler.BUSINESSOVERVIEW);
      }

      if ((replication.getRequest().getCategories() != null) && !neededpermissions.contains(ReplicationCommandHandler.CATEGORY)) {
        neededpermissions.add(ReplicationCommandHandler.CATEGORY);
      }

      if ((replication.getRequest().getDetailcategories() != null) && !neededpermissions.contains(ReplicationCommandHandler.DETAILCATEGORY)) {
        neededpermissions.add(ReplicationCommandHandler.DETAILCATEGORY);
      }

      if ((replication.getRequest().getDocuments() != null) && !neededpermissions.contains(ReplicationCommandHandler.DOCUMENT)) {
        neededpermissions.add(ReplicationCommandHandler.DOCUMENT);
      }

      if ((replication.getRequest().getFinancecategories() != null) && !neededpermissions.contains(ReplicationCommandHandler.FINANCECATEGORY)) {
        neededpermissions.add(ReplicationCommandHandler.FINANCECATEGORY);
      }

      if ((replication.getRequest().getFinancetypes() != null) && !neededpermissions.contains(ReplicationCommandHandler.FINANCETYPE)) {
        neededpermissions.add(ReplicationCommandHandler.FINANCETYPE);
      }

      if ((replication.getRequest().getFinancialserviceproviders() != null)
          && !neededpermissions.contains(ReplicationCommandHandler.FINANCIALSERVICEPROVIDER)) {
        neededpermissions.add(ReplicationCommandHandler.FINANCIALSERVICEPROVIDER);
      }

      if ((replication.getRequest().getGrosscategories() != null) && !neededpermissions.contains(ReplicationCommandHandler.GROSSCATEGORY)) {
        neededpermissions.add(ReplicationCommandHandler.GROSSCATEGORY);
      }

      if ((replication.getRequest().getGroups() != null) && !neededpermissions.contains(ReplicationCommandHandler.GROUP)) {
        neededpermissions.add(ReplicationCommandHandler.GROUP);
      }

      if ((replication.getRequest().getMeccodes() != null) && !neededpermissions.contains(ReplicationCommandHandler.MECCODE)) {
        neededpermissions.add(ReplicationCommandHandler.MECCODE);
      }

      if ((replication.getRequest().getMecgroups() != null) && !neededpermissions.contains(ReplicationCommandHandler.MECGROUP)) {
        neededpermissions.add(ReplicationCommandHandler.MECGROUP);
      }

      if ((replication.getRequest().getMenucards() != null) && !neededpermissions.contains(ReplicationCommandHandler.MENUCARD)) {
        neededpermissions.add(ReplicationCommandHandler.MENUCARD);
      }

      if ((replication.getRequest().getPriceformulas() != null) && !neededpermissions.contains(ReplicationCommandHandler.PRICEFORMULA)) {
        neededpermissions.add(ReplicationCommandHandler.PRICEFORMULA);
      }

      if ((replication.getRequest().getPricelevels() != null) && !neededpermissions.contains(ReplicationCommandHandler.PRICELEVEL)) {
        neededpermissions.add(ReplicationCommandHandler.PRICELEVEL);
      }

      // The revenue request must be non-null and non-empty before it demands the revenuedata
      // permission, unlike the other request elements.
      if ((replication.getRequest().getRevenue() != null) && !replication.getRequest().getRevenue().isEmpty()
          && !neededpermissions.contains(ReplicationCommandHandler.REVENUEDATA)) {
        neededpermissions.add(ReplicationCommandHandler.REVENUEDATA);
      }

      if ((replication.getRequest().getSites() != null) && !neededpermissions.contains(ReplicationCommandHandler.SITE)) {
        neededpermissions.add(ReplicationCommandHandler.SITE);
      }

      if ((replication.getRequest().getSortorders() != null) && !neededpermissions.contains(ReplicationCommandHandler.SORTORDER)) {
        neededpermissions.add(ReplicationCommandHandler.SORTORDER);
      }

      if ((replication.getRequest().getStockarticleunits() != null) && !neededpermissions.contains(ReplicationCommandHandler.STOCKARTICLEUNIT)) {
        neededpermissions.add(ReplicationCommandHandler.STOCKARTICLEUNIT);
      }

      if ((replication.getRequest().getUsers() != null) && !neededpermissions.contains(ReplicationCommandHandler.USER)) {
        neededpermissions.add(ReplicationCommandHandler.USER);
      }

      if ((replication.getRequest().getVats() != null) && !neededpermissions.contains(ReplicationCommandHandler.VAT)) {
        neededpermissions.add(ReplicationCommandHandler.VAT);
      }

      if ((replication.getRequest().getVirtualdocuments() != null) && !neededpermissions.contains(ReplicationCommandHandler.VIRTUALDOCUMENT)) {
        neededpermissions.add(ReplicationCommandHandler.VIRTUALDOCUMENT);
      }

      if ((replication.getRequest().getDocuments() != null) && !neededpermissions.contains(ReplicationCommandHandler.VIRTUALDOCUMENT)) {
        neededpermissions.add(ReplicationCommandHandler.VIRTUALDOCUMENT);
      }

    }

    // a macro books at the terminals, so it needs the permission for the revenue data
    if ((replication.getMacro() != null) && !replication.getMacro().isEmpty() && !neededpermissions.contains(ReplicationCommandHandler.REVENUEDATA)) {
      // Any non-empty macro list adds revenuedata, because macros book at terminals.
      neededpermissions.add(ReplicationCommandHandler.REVENUEDATA);
    }
    // Every needed permission is checked with its own database query. The contains guard repeats
    // the de-duplication already ensured by neededpermissions.
    ArrayList<String> missingpermissions = new ArrayList<String>();
    for (String permission : neededpermissions) {
      // usergroup must be non-null here; replicate calls this only after checkAuth returned a
      // group.
      if ((!checkPermission(appctx, permission, usergroup.getId())) && (!missingpermissions.contains(permission))) {
        missingpermissions.add(permission);
      }
    }

    // if this is just a data export request and the user has the permission for reporting access
    // then replication is allowed to fulfill this request
    if ((replication.getRequest() != null) && !missingpermissions.isEmpty()) {
      // When the message has a request section, the reporting permission clears every missing
      // permission at once. Example: a group lacking "article" and "vat" that holds "reporting"
      // may still export articles and vats. One extra query runs only when something is missing.
      if (checkPermission(appctx, ReplicationCommandHandler.REPORTING, usergroup.getId())) {
        missingpermissions.clear();
      }
    }

    // An empty list means the message is authorised; replicate rejects it on any entry.
    return missingpermissions;
  }

  /**
   * Handles the REPLICATE command. First parses and creates the replication object. Then performs checks.
   * 
   * @param appctx
   *          The application context.
   * @param command
   *          The command that contains the xml.
   * @return The result
   */
  private Result[] replicate(ApplicationContext appctx, Command command) {
    // Reverses the transport encoding in order: Base64-decode the parameter, read the bytes as
    // UTF-8, trim, unescape XML entities, and re-encode as UTF-8 for the unmarshaller. Only
    // IOException is caught, and it leads to the unknown-failure result at the end.
    try {
      // the content of the xml tag is base64 encoded and escaped
      // so we have to unescape and decode the content
      byte[] xml = StringEscapeUtils.unescapeXml(StringUtils.trimToEmpty(new String(Base64.decode((String) command.getParams().get("xml")), StandardCharsets.UTF_8))).getBytes(
          StandardCharsets.UTF_8);

      // unmarshall object
      Replication replication = RestTool.getInstance().unmarshal(xml);

      // A null unmarshal result skips every check and dispatch and ends in the unknown-failure
      // result.
      if (replication != null) {
        // Check authentication.
        Group usergroup = checkAuth(appctx, replication);
        // Authentication failure stops processing before any permission query runs.
        if (usergroup == null) {
          SimpleResult result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.REPLICATION_INVALID_AUTH.toString());
          result.setAmadeusMessage(CodeDefinition.REPLICATION_INVALID_AUTH.getLongText(appctx.getLocale(), new Object[0]));
          // The command id is passed as a result parameter, while the localized message itself
          // takes no arguments.
          result.setParams(new Object[] {command.getId()});
          return new Result[] {result};
        }

        // Check for necessary permissions.
        ArrayList<String> missingpermissions = getMissingPermissions(appctx, replication, usergroup);
        // The message is rejected as a whole if even one permission is missing; nothing is
        // exported, stored or executed partially.
        if (!missingpermissions.isEmpty()) {
          // Builds a quoted, comma-separated list. Example: missing article and vat give
          // "'article', 'vat', ", and the substring below drops the final two characters to leave
          // "'article', 'vat'".
          String mps = "";
          for (String mp : missingpermissions) {
            mps += "'" + mp + "', ";
          }
          // The list is non-empty here, so the string always ends with the two-character separator
          // being removed.
          mps = mps.substring(0, mps.length() - 2);
          SimpleResult result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.REPLICATION_NO_PERMISSION.toString());
          // The same joined list feeds both the localized message and the result params, so
          // callers can read it either way.
          result.setAmadeusMessage(CodeDefinition.REPLICATION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {mps}));
          result.setParams(new Object[] {mps});
          return new Result[] {result};
        }

        // decide whether this is a data request or data transfer
        // if it's a request we gather the data
        // if it's a data transfer we store the data
        if (replication.getRequest() != null) {
          // A request section takes priority: when it is present, any data or macros in the same
          // message are ignored, although their permissions were already checked.
          return handleExport(appctx, command, replication);
        } else if (replication.getData() != null) {
          // Data is stored only when there is no request section; macros in the same message are
          // then ignored.
          return handleImport(appctx, command, replication);
        } else if ((replication.getMacro() != null) && !replication.getMacro().isEmpty()) {
          // Macros run only when the message has neither request nor data and the macro list is
          // non-empty. An empty macro list falls through to the unknown-failure result.
          ApplicationController.getInstance().getEasyLogger().warn("REPLICATION MACRO", "Macro received", new Object[0]);
          System.out.println();
          System.out.println();
          System.out.println();
          // The macro path returns its own result, whose success flag does not reflect how the
          // individual macros ended.
          return executeMacro(appctx, command, replication);
        }

      }
    } catch (IOException e) {
      // The stack trace goes to standard error, and the caller receives only the generic
      // unknown-failure result below.
      e.printStackTrace();
    }

    // unknown error
    SimpleResult result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
    // Reached on a decoding IOException, on a null unmarshal result, or when the message holds no
    // request, no data and no non-empty macro list.
    result.setAmadeusCode(CodeDefinition.REPLICATION_UNKNOWN_FAILURE.toString());
    result.setAmadeusMessage(CodeDefinition.REPLICATION_UNKNOWN_FAILURE.getLongText(appctx.getLocale(), new Object[0]));
    result.setParams(new Object[] {command.getId()});
    // Like the other failures, this is a single FAIL result with the command id as its parameter.
    return new Result[] {result};
  }

  /**
   * Opens and closes a terminal, and executes the ASQL code contained in the replication object.
   * The result of each command is returned as a separate xml.
   * 
   * @param appctx
   *          The application context
   * @param command
   *          The command that contains the macro
   * @param replication
   *          The replication object that contains the macro
   * @return The result
   */
  private Result[] executeMacro(ApplicationContext appctx, Command command, Replication replication) {
    // the response and the replication data
    StringBuilder response = new StringBuilder(1024 * 1024);
    // One interpreter instance is reused for every macro of this message.
    Interpreter interpreter = new AmadeusInterpreter();
    // Collects one Base64 section per macro that ran and marshalled; macros skipped for an unknown
    // or inactive terminal or waiter add no section, so the count can be smaller than the macro
    // count.
    List<Section> replicationSections = new ArrayList<Section>();
    // check if close business is running
    // just note it in the response, macro should still run
    List<List<Object>> list = appctx.getPersistencySession()
        .executeJdbcQueryArray("SELECT closebusiness_active FROM amadeus.Organizations WHERE id = " + appctx.getOrganizationId() + ";");
    // Reads the first column of the first row, so the organization row is expected to exist. Only
    // the exact value "Y" is reported, and the macros run either way.
    if ("Y".equals(list.get(0).get(0))) {
      response.append("DAyEndClosing is active.\r\n");
    }
    // do for each macro
    for (Macro macro : replication.getMacro()) {
      // get terminal
      Terminal terminal = (Terminal) TerminalDao.getInstance().readByNumber(appctx, macro.getTerminal());
      // Unknown or inactive terminals are noted in the response text and the macro is skipped
      // before any session or transaction is touched.
      if (terminal == null) {
        response.append("Terminal " + macro.getTerminal() + " is unknown.\r\n");
        continue;
      } else if (!terminal.isActive()) {
        response.append("Terminal " + macro.getTerminal() + " is inactive.\r\n");
        continue;
      }
      // check if terminal is open
      AmadeusSession session = AmadeusSessionManagerImpl.getInstance().getSession(appctx, terminal);
      // Remembers whether the terminal had a session before this macro, so that only a session
      // created here is terminated afterwards.
      boolean isNewSession = session == null;

      // get waiter
      Waiter waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, macro.getWaiter());
      // The waiter is checked after the session lookup but before any session is created, so
      // skipping here leaves no new session behind.
      if (waiter == null) {
        response.append("Waiter " + macro.getWaiter() + " is unknown.\r\n");
        continue;
      } else if (!waiter.isActive()) {
        response.append("Waiter " + macro.getWaiter() + " is inactive.\r\n");
        continue;
      }

      // open session
      // create a new session data object
      Properties sessionData = new Properties();
      {
        // The macro context is built from the organization id alone, so it runs separately from
        // appctx with its own persistency session.
        sessionData.setProperty("org_id", String.valueOf(appctx.getOrganizationId()));
      }
      // create an application context for the user
      ApplicationContext macroContext = ApplicationController.getInstance().createApplicationContext(sessionData);

      // create session if it doesn't exist
      if (session == null) {
        // The new session is flushed right away so that later reads in the macro context can see
        // it.
        session = AmadeusSessionManagerImpl.getInstance().newSession(macroContext, terminal, waiter);
        macroContext.getPersistencySession().flush();
      }
      // assign the macro's waiter to the session and open the terminal
      if (session.getWaiter() == null || session.getWaiter().getId() != waiter.getId()) {
        // A reused session gets the macro's waiter when it had none or a different one; this
        // change remains on a pre-existing session after the macro.
        session.setWaiter(waiter);
      }
      // The terminal is opened through the outer context, while the session is saved and flushed
      // through the macro context.
      session.setTerminalOpen(appctx, true);
      // The save and flush come before the session is registered, so the interpreter finds a
      // stored, open session.
      AmadeusSessionManagerImpl.getInstance().saveSession(macroContext, session);
      macroContext.getPersistencySession().flush();
      ((AmadeusApplicationContext) macroContext).registerObject("AMADEUS_SESSION", session);

      // perform commands from sequence
      // split the asql sequence and create the commands required,
      // then store the commands in a command sequence
      // Execute BEGIN WORK here, in order to create a transaction.
      macroContext.getPersistencySession().executeJdbcCommand("begin;");
      // Splitting on ';' removes the separators; String.split drops trailing empty pieces, so
      // "A;B;" yields "A" and "B". parseCommands puts a ';' back on each piece.
      List<String> sequence = Arrays.asList(macro.getAsql().split(";"));
      CommandSequence commandSequence = new CommandSequenceImpl();
      // Pieces with syntax errors become no commands. If the parser throws, the pieces after it
      // are dropped, so commands may be fewer than the pieces.
      parseCommands(sequence, commandSequence);
      Command[] commands = commandSequence.getCommandSequence();

      // create a result list and add all results to it (for each command in the sequence)
      ResultList results = new ResultListImpl();
      // lastcommand starts as the first command, or null when nothing parsed, so getStatus always
      // receives a value even if the loop never runs.
      Command lastcommand = commands.length > 0 ? commands[0] : null;
      boolean first = true;
      for (Command cmd : commands) {

        // Before every command except the first, the table and the session are reloaded from the
        // database, so each command sees what the one before it wrote.
        if (!first) {
          if (session.getTable() != null) {
            macroContext.getPersistencySession().refresh(session.getTable());
            session.getTable().getDataFromDB(macroContext);
          }
          macroContext.getPersistencySession().refresh(session);
        }
        ResultList resultsForCmd = interpreter.interpret(macroContext, cmd);
        // Results build up across commands, and the combined severity is checked after each one:
        // the first FAIL stops the remaining commands of this macro and later leads to a rollback.
        results.addAll(resultsForCmd);
        lastcommand = cmd;
        first = false;

        // if our severity level is 'FAIL', any following command will not make sense so just
        // break out here and cause the whole transaction to fail
        if (results.getSeverity() == Severity.FAIL)
          break;
      }

      // The status is added after the loop even when a command failed or no command ran.
      interpreter.getStatus(macroContext, session, lastcommand, results);

      // copy the sections into a plain Document
      Document documentWithoutName = factory.createDocument();
      // The sections are copied into a fresh document from the factory and that document replaces
      // the original, so only the sections go on to be marshalled.
      documentWithoutName.getSection().addAll(results.getDocument().getSection());
      results.setDocument(documentWithoutName);

      // terminate the session if it was created for this macro
      if (isNewSession) {
        // A session that existed before the macro stays open, with the terminal marked open and
        // the macro's waiter assigned.
        AmadeusSessionManagerImpl.getInstance().terminateSession(macroContext, session);
      }

      // The combined severity picks rollback or commit for the transaction begun before the
      // commands ran, after the session cleanup above.
      if (results.getSeverity() == Severity.FAIL) {
        macroContext.getPersistencySession().executeJdbcCommand("rollback;");
      } else {
        macroContext.getPersistencySession().executeJdbcCommand("commit;");
      }

      // Close the macro's ApplicationContext.
      ApplicationController.getInstance().closeApplicationContext(macroContext);
      // the replication section that contains the results from the macro
      StringWriter stringWriter = new StringWriter();
      try {
        // The result document is marshalled and its bytes, in the registry's encoding, are
        // Base64-encoded into one section. A JAXB failure prints a trace and drops only this
        // macro's section; the loop carries on.
        MarshallerRegistry.getInstance().getMarshaller(Document.class).marshal(results.getDocument(), stringWriter);
        replicationSections.add(getReplicationSection(Base64.encodeBytes(stringWriter.toString().getBytes(MarshallerRegistry.ENCODING))));
      } catch (JAXBException e) {
        e.printStackTrace();
      }
    }

    // everything went well
    SimpleResult result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    // The overall result is always INFO/SUCCESS with the import-okay code, even when single macros
    // failed or were skipped. Per-macro outcomes are found only in the sections and the response
    // text.
    result.setAmadeusCode(CodeDefinition.REPLICATION_IMPORT_OKAY.toString());
    result.setAmadeusMessage(CodeDefinition.REPLICATION_IMPORT_OKAY.getLongText(appctx.getLocale(), new Object[0]));
    // The params are the command id, the list of macro sections, and the collected notes on
    // day-end closing and skipped terminals or waiters.
    result.setParams(new Object[] {command.getId(), replicationSections, response.toString()});
    return new Result[] {result};
  }

  /**
   * Wraps a string payload as a "replication" section holding one dataset of type "data" whose
   * typeXml is that string. The export path passes the request handler's output, and the import
   * and macro paths pass Base64 text.
   */
  private Section getReplicationSection(String xml) {
    Section replication = factory.createSection("replication");
    Dataset dataset = factory.createDataset();
    replication.getDataset().add(dataset);
    dataset.setType("data");
    dataset.setTypeXml(xml);
    return replication;
  }

  /**
   * Each statement is lexed and parsed with its own lexer and parser, so a syntax error in one
   * piece does not affect how the next is read. Valid commands are appended in input order.
   */
  private void parseCommands(List<String> sequence, CommandSequence commandSequence) {
    ASQLLexer lexer;
    CharStream cs;

    try {
      for (int i = 0; i < sequence.size(); i++) {
        // The piece is trimmed and the ';' removed by the split is added back before lexing. An
        // empty piece becomes just ";".
        cs = new ANTLRStringStream(StringUtils.trimToEmpty(sequence.get(i)) + ";");
        lexer = new ASQLLexer(cs);
        CommonTokenStream tokens = new CommonTokenStream();
        tokens.setTokenSource(lexer);
        ASQLParser parser = new ASQLParser(tokens);

        // Runs the parser's entry rule; the parser then exposes the action, subject, id, params,
        // device id and xml of the statement it recognised.
        parser.asql();
        // Only pieces parsed without syntax errors become commands. Faulty pieces are skipped with
        // no note in the macro's response.
        if (parser.getNumberOfSyntaxErrors() == 0) {
          Command cmd = CommandFactory.getInstance().getCommand(parser.getAction(), parser.getSubject(), parser.getId(), parser.getParams(),
              parser.getDeviceId(), parser.getXml());
          commandSequence.addCommand(cmd);
        }
      }
    } catch (RecognitionException exc) {
      // A recognition exception ends the whole loop, keeping commands added so far and dropping
      // all later pieces.
      exc.printStackTrace();
    }
  }

  /**
   * Gathers all requested data and puts it into the result
   * 
   * @param appctx
   *          The application context.
   * @param command
   *          The command that contains the request.
   * @param replication
   *          The replication object that contains the request data.
   * @return The result
   */
  private Result[] handleExport(ApplicationContext appctx, Command command, Replication replication) {
    // The request handler is told whether the command id is non-blank: trimToNull turns null, ""
    // and "  " into null, which gives false. Its returned string is wrapped as the single
    // replication section.
    Section section = getReplicationSection(ReplicationHandler.getInstance().handleRequest(appctx, replication, StringUtils.trimToNull(command.getId()) != null));
    // everything went well
    SimpleResult result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.REPLICATION_EXPORT_OKAY.toString());
    result.setAmadeusMessage(CodeDefinition.REPLICATION_EXPORT_OKAY.getLongText(appctx.getLocale(), new Object[0]));
    // Params are the command id and the section, which is the shape the callers of this handler
    // read.
    result.setParams(new Object[] {command.getId(), section});
    return new Result[] {result};
  }

  /**
   * Stores the data from the replication object.
   * 
   * @param appctx
   *          The application context.
   * @param command
   *          The command that contains the data.
   * @param replication
   *          The replication object that contains the data.
   * @return The result
   */
  private Result[] handleImport(ApplicationContext appctx, Command command, Replication replication) {
    // Each string returned by the data handler is a response entry; an empty list is taken as full
    // success.
    List<String> responses = ReplicationHandler.getInstance().handleData(appctx, replication);

    StringBuilder replicationXML = new StringBuilder(1024 * 1024);
    // Builds the reply by hand. The response element's success attribute is "true" only when the
    // handler returned no entries; each entry is XML-escaped and followed by the platform line
    // separator.
    replicationXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + "<amadeus:replication "
        + "xmlns:amadeus=\"http://www.amadeus-software.at/replication\" " + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
        + "xsi:schemaLocation=\"http://www.amadeus-software.at/replication\">" + "<response success=\"" + (responses.isEmpty() ? "true" : "false") + "\">");
    for (String response : responses) {
      replicationXML.append(StringEscapeUtils.escapeXml(response));
      replicationXML.append(System.lineSeparator());
    }
    replicationXML.append("</response></amadeus:replication>");

    // everything went well
    SimpleResult result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.REPLICATION_IMPORT_OKAY.toString());
    result.setAmadeusMessage(CodeDefinition.REPLICATION_IMPORT_OKAY.getLongText(appctx.getLocale(), new Object[0]));
    // The reply is UTF-8 encoded and Base64-wrapped into a section. The result itself is always
    // SUCCESS; whether storage actually worked is found only in the success attribute inside that
    // XML.
    result.setParams(new Object[] {command.getId(), getReplicationSection(Base64.encodeBytes(replicationXML.toString().getBytes(StandardCharsets.UTF_8)))});
    return new Result[] {result};
  }

}
