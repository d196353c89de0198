/*
 * Serves two quantity-control function numbers, 503 and 504, as a step-by-step drill-down driven
 * by the positional parameters p1 to p5. Both public entry points check the session, the waiter
 * and the article-quantity permission, then hand off to getResult, which picks a branch by the
 * first missing parameter. Early steps list gross categories, mec codes and articles from
 * organization-scoped native SQL. Later steps validate the chosen article and either set its
 * current quantity (503) or store a new quantity with an expiry timestamp (504). Quantities are
 * stored as long values and converted to and from display numbers through MathImpl.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.SalesArticleQuantityManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton whose only instance field is the shared object factory, so one instance serves every
 * caller.
 */
public class QuantityControlHandler {

  /**
   * Created eagerly when the class loads; getInstance always returns this same object.
   */
  private static QuantityControlHandler instance = new QuantityControlHandler();

  private QuantityControlHandler() {
    
  }

  public static QuantityControlHandler getInstance() {
    return instance;
  }

  /**
   * Shared factory used to create every result Section built in this class.
   */
  private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;


  /**
   * Entry point for function 504, the timed quantity change. The checks run in order: missing
   * session, missing waiter, then the waiter-role flag. The first failure returns a single FAIL
   * result with params {functNbr, "syntax"}. Only when all three pass does it call the quantity
   * manager's update and then getResult.
   */
  public Result[] func504(ApplicationContext appctx, Command command, String functNbr) {

    // The session is read from the context under a fixed key; null means no session is bound to
    // this context.
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(command.getId(),
          Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] {functNbr, "syntax"});

      return new Result[] {result};
    }
    // A session without a waiter is refused before any permission is read.
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(),
          Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] {functNbr, "syntax"});

      return new Result[] {result};
    }
    // Permission holds only for the exact value "Y"; a null parameter or any other value, such as
    // "y" or "N", is refused with NOTALLOWED.
    if (!"Y".equals(session
        .getParameter(ParameterDefinition.WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name()))) {
      Result result = new SimpleResult(command.getId(),
          Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] {functNbr, "syntax"});

      return new Result[] {result};
    }
    // Runs before every drill-down step of 504, including plain listings, and is called once more
    // in the five-parameter branch just before the timed write.
    SalesArticleQuantityManagerImpl.getInstance().update(appctx);
        
    return getResult(appctx, command, functNbr);
  }
  
  /**
   * Entry point for function 503, the immediate quantity change. It applies the same three checks
   * as func504 in the same order, but it does not call the quantity manager's update before
   * dispatching.
   */
  public Result[] func503(ApplicationContext appctx, Command command, String functNbr) {

    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(command.getId(),
          Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] {functNbr, "syntax"});

      return new Result[] {result};
    }
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(),
          Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] {functNbr, "syntax"});

      return new Result[] {result};
    }
    if (!"Y".equals(session
        .getParameter(ParameterDefinition.WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name()))) {
      Result result = new SimpleResult(command.getId(),
          Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] {functNbr, "syntax"});

      return new Result[] {result};
    }
        
    return getResult(appctx, command, functNbr);
    
  }
  
  
  /**
   * Dispatches on the first of p1..p5 that is null, so the depth of the drill-down equals the
   * number of leading parameters given. No parameters lists gross categories, p1 lists mec codes,
   * p1-p2 lists articles, p1-p3 shows one article, p1-p4 sets or prompts, and p1-p5 (504 only)
   * stores a timed quantity. Later parameters are ignored once an earlier one is null; for
   * example, p1 null with p2 set still lists gross categories.
   */
  private  Result[] getResult(ApplicationContext appctx, Command command, String functNbr) {

    
    if (command.getParams().get("p1") == null) {
      return getDetailResult(appctx, command, functNbr);
    }    
    // One parameter: p1 is the gross category number, and this step lists the mec codes found
    // under it.
    if (command.getParams().get("p2") == null) {
      // Parameter muss Nummer sein
      int grossnumber = 0;
      // Parameters must be Strings holding decimal integers; a value such as "abc" or " 5" throws
      // NumberFormatException and becomes an INVALID_INPUT result.
      try {
        grossnumber = new Integer((String) command.getParams().get("p1"));
      }
      catch (NumberFormatException e) {
        Result result = new SimpleResult(command.getId(),
            Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});

        return new Result[] {result};
      }
      return getDetailResult(appctx, command, functNbr, grossnumber);
    }
    // Two parameters: lists the articles for that gross category and mec code.
    if (command.getParams().get("p3") == null) {
      int grossnumber = 0;
      int mecnumber = 0;
      try {
        grossnumber = new Integer((String) command.getParams().get("p1"));
        mecnumber = new Integer((String) command.getParams().get("p2"));
      }
      catch (NumberFormatException e) {
        Result result = new SimpleResult(command.getId(),
            Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});

        return new Result[] {result};
      }
      return getDetailResult(appctx, command, functNbr, grossnumber, mecnumber);
    }
    // Three parameters: validates the article against the given gross category and mec code, then
    // returns one entry with its name and current quantity. The entry's action repeats the path
    // followed by the "#INPUT;" marker.
    if (command.getParams().get("p4") == null) {
      int grossnumber = 0;
      int mecnumber = 0;
      int articlenumber = 0;
      try {
        grossnumber = new Integer((String) command.getParams().get("p1"));
        mecnumber = new Integer((String) command.getParams().get("p2"));
        articlenumber = new Integer((String) command.getParams().get("p3"));
      }
      catch (NumberFormatException e) {
        Result result = new SimpleResult(command.getId(),
            Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});

        return new Result[] {result};
      }
      // A null here stands for every lookup failure in isValidArticle, and all of them are
      // reported the same way.
      SalesArticle salesart = isValidArticle(appctx, grossnumber, mecnumber, articlenumber);
      if (salesart == null) {
        Result result = new SimpleResult(command.getId(),
            Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});

        return new Result[] {result};
      }
      Section functionListDetails = factory.createSection();
      // Example: functNbr "503", path 1 2 15 and a current quantity converting to 3.0 give the
      // number "503 1 2 15 3" and the action "503 1 2 15 #INPUT;".
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
          .functionNumber(functNbr + " " + grossnumber + " " + mecnumber + " " + articlenumber + " "
              + convertQuantity(appctx, salesart.getCurrentQuantity()))
          .functionName(salesart.getName() + " " + convertQuantity(appctx, salesart.getCurrentQuantity()))
          .withAction(functNbr + " " + grossnumber + " " + mecnumber + " " + articlenumber + " #INPUT;");
 
      Result result = new SimpleResult(command.getId(),
          Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] {functNbr, "okay", functionListDetails});

      return new Result[] {result};
    }
    // Four parameters: 503 writes the quantity at once, while 504 only echoes the chosen values
    // back in a list entry whose action ends with an input marker for the value read later as p5.
    if (command.getParams().get("p5") == null) {
      int grossnumber = 0;
      int mecnumber = 0;
      int articlenumber = 0;
      double quantity = 0;
      try {
        grossnumber = new Integer((String) command.getParams().get("p1"));
        mecnumber = new Integer((String) command.getParams().get("p2"));
        articlenumber = new Integer((String) command.getParams().get("p3"));
        // The quantity is parsed as a double and then cut to its integer part toward zero; for
        // example, "2.7" gives 2.0 and "-1.5" gives -1.0.
        quantity = new Double((String) command.getParams().get("p4")).intValue();
      }
      catch (NumberFormatException e) {
        Result result = new SimpleResult(command.getId(),
            Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});

        return new Result[] {result};
      }
      SalesArticle salesart = isValidArticle(appctx, grossnumber, mecnumber, articlenumber);
      if (salesart == null) {
        Result result = new SimpleResult(command.getId(),
            Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});

        return new Result[] {result};
      }
      // For 503 the value replaces the current quantity immediately, and the result carries no
      // list section.
      if ("503".equals(functNbr)) {
        setQuantity(appctx, salesart, quantity);
        Result result = new SimpleResult(command.getId(),
            Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
        result.setParams(new Object[] {functNbr, "okay"});
        return new Result[] {result};
      }
      Section functionListDetails = factory.createSection();
      // The quantity prints as a double, for example "504 1 2 15 2.0", because it is not passed
      // through convertQuantity here.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
        .functionNumber(functNbr + " " + grossnumber + " " + mecnumber + " " + articlenumber + " " + quantity)
        .functionName( salesart.getName() + " " +quantity)
        .withAction(functNbr + " " + grossnumber + " " + mecnumber + " " + articlenumber + " " + quantity + " #INPUT#");
      Result result = new SimpleResult(command.getId(),
          Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] {functNbr, "okay", functionListDetails});
      
      return new Result[] {result};
    } 
    // Reached only when all five parameters are present, since the p5 null check above has already
    // failed; the branch is taken exactly when the function is 504.
    if ((command.getParams().get("p5") != null) && "504".equals(functNbr)) {
      int grossnumber = 0;
      int mecnumber = 0;
      int articlenumber = 0;
      double quantity = 0;
      long timestamp = 0;
      
      
      try {
        grossnumber = new Integer((String) command.getParams().get("p1"));
        mecnumber = new Integer((String) command.getParams().get("p2"));
        articlenumber = new Integer((String) command.getParams().get("p3"));
        quantity = new Double((String) command.getParams().get("p4")).intValue();

        // Check Time
        int minuten = new Integer((String) command.getParams().get("p5"));
        // Zero or negative minutes are sent down the same NumberFormatException path, so they
        // produce the syntax failure just like non-numeric input.
        if (minuten <= 0) {
          throw new NumberFormatException();
        }
        // The expiry is the current wall-clock time plus the minutes in milliseconds; for example,
        // 30 minutes adds 30*60*1000 = 1,800,000 ms.
        timestamp =  System.currentTimeMillis()+ minuten*60*1000;        
      }
      catch (NumberFormatException e) {
        Result result = new SimpleResult(command.getId(),
            Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});

        return new Result[] {result};
      }
      // The article is looked up only after every number has parsed, so bad input is reported
      // before any database read.
      SalesArticle salesart = isValidArticle(appctx, grossnumber, mecnumber, articlenumber);
      if (salesart == null) {
        Result result = new SimpleResult(command.getId(),
            Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});

        return new Result[] {result};
      }
      // The manager update runs before the new quantity and timestamp are saved.
      SalesArticleQuantityManagerImpl.getInstance().update(appctx);
      setQuantityTimeSpamp(appctx, salesart, quantity,timestamp);
      Result result = new SimpleResult(command.getId(),
          Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] {functNbr, "okay"});
      return new Result[] {result};
    }

    // Fallback when p5 is present but the function is not 504, for example "503" with five
    // parameters; it is reported as NOTPOSSIBLE.
    Result result = new SimpleResult(command.getId(),
                                     Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
    result.setParams(new Object[] {functNbr, "syntax"});

    return new Result[] {result};
    
  }
  
  
  /**
   * Stores the converted quantity as the article's new quantity together with its expiry timestamp
   * and leaves the current quantity untouched. It then saves and flushes, so the change reaches
   * the database before the result is returned. Always returns true.
   */
  private boolean setQuantityTimeSpamp(ApplicationContext appctx, SalesArticle article, double quantity, long timestamp) {    
    // MathImpl turns the display quantity into the stored long form used by the article's quantity
    // fields.
    long value = MathImpl.getInstance().convert( appctx, quantity);
    article.setNewQuantity( value );
    article.setQuantityTimestamp(timestamp);
    SalesArticleDao.getInstance().save(appctx, article);
    appctx.getPersistencySession().flush();
    return true;
  }
  
  
  /**
   * Overwrites the article's current quantity directly, then saves and flushes within the
   * context's persistence session. Always returns true.
   */
  private boolean setQuantity(ApplicationContext appctx, SalesArticle article, double quantity) {    
    long value = MathImpl.getInstance().convert( appctx, quantity);
    article.setCurrentQuantity( value );
    SalesArticleDao.getInstance().save(appctx, article);
    appctx.getPersistencySession().flush();
    
    return true;
  }
  
  /**
   * Looks up the article by number and returns it only if three conditions hold: its category
   * chain leads to the given gross category number, the mec code exists, and that mec code is
   * either the article's main mec code or one of its linked mec codes. Each failure prints a
   * diagnostic line to standard output and returns null.
   */
  private SalesArticle isValidArticle(ApplicationContext appctx, int grossnumber, int mecnumber, int articleNumber) {
    SalesArticle salesart = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, articleNumber);
    if (salesart == null) {
      System.out.println("Artikel nicht vorhanden " + articleNumber);
      return null;
    }
    // Walks from detail category to category to gross category; these links are expected to be set
    // on any article found.
    if (salesart.getDetailCategory().getCategory().getGrossCategory().getNumber() != grossnumber) { 
      System.out.println("Gross Categorie falsch " + grossnumber);
      return null;
    }
    MecCode meccode = (MecCode)  MecCodeDao.getInstance().readByNumber(appctx, mecnumber);
    if (meccode == null) { 
      System.out.println("Meccode nicht  vorhanden " + mecnumber);
      return null;
    }
    // The main mec code is matched by number, and linked codes by membership of the looked-up
    // MecCode in the article's collection, which relies on that collection's equality for MecCode.
    if ( salesart.getMainMecCode().getNumber() != mecnumber  &&  !salesart.getMecCodes().contains(meccode)) {
      System.out.println("Meccode nicht in SalesArtikel vorhanden " + mecnumber);
      return null;
    }
    return salesart;
  }

  /**
   * Top level with no parameters: one entry per gross category number, whose action is functNbr
   * plus that number, for example "503 4". Entries follow HashMap iteration order, not query
   * order.
   */
  Result[] getDetailResult(ApplicationContext appctx, Command command, String functNbr) {

    Section functionListDetails = factory.createSection("function.list.details");
    Map<String, String> grosscat = getArticlesGrossCategorie(appctx);
    for (Map.Entry<String, String> e : grosscat.entrySet()) {
      String number = e.getKey();
      String name = e.getValue();
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
        .functionNumber(functNbr + " " + number)
        .functionName(name).withAction(functNbr + " " + number);             
    }
    Result result = new SimpleResult(command.getId(),
        Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
    result.setParams(new Object[] {functNbr, "okay", functionListDetails});
    return new Result[] {result};
   
  }

  /**
   * Article list for a gross category and mec code. Each map key has the form "number|quantity" as
   * built by getArticle and is split at the first "|"; for example, "1203|2.5" gives number "1203"
   * and quantity "2.5". The quantity appears in the entry number but not in its action, so
   * choosing an entry leads to the three-parameter step.
   */
  Result[] getDetailResult(ApplicationContext appctx, Command command, String functNbr, int grossNbr, int meccNbr) {

    Section functionListDetails = factory.createSection("function.list.details");
    // getInstance() returns this same singleton, so this is a call on the current object.
    Map<String, String> article = getInstance().getArticle(appctx, grossNbr, meccNbr);
    for (Map.Entry<String, String> e : article.entrySet()) {
      String key = e.getKey();
      key=key.trim();
      String number = StringUtils.substringBefore(key, "|");  
      String quantity = StringUtils.substringAfter(key, "|");
      String name = e.getValue();
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
          .functionNumber(functNbr + " " + grossNbr + " "+ meccNbr+" "+ number+" "+quantity)
          .functionName(name).withAction(functNbr + " " + grossNbr + " "+ meccNbr+" "+ number);             
    }
    Result result = new SimpleResult(command.getId(),
        Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
    result.setParams(new Object[] {functNbr, "okay", functionListDetails});
    return new Result[] {result};
    
  }

  
  /**
   * Runs a native query for active articles with quantity control on, in the current organization,
   * under the given gross category and mec code numbers. Each row maps to the key
   * "number|formatted quantity" with the trimmed name as value. A null or empty result gives an
   * empty map.
   */
  private Map<String, String> getArticle(ApplicationContext appctx, int grossNbr, int meccNbr) {
    List data =null;
    StringBuilder sql = new StringBuilder();
    Map<String, String> ret = new HashMap<String, String>();
    
    sql.append("SELECT DISTINCT SalesArticles.number, SalesArticles.name, SalesArticles.current_quantity");
    sql.append(" FROM((((SalesArticles");
    // Every join matches on organization_id as well as on the id, which keeps all joined rows
    // within one organization.
    sql.append(" INNER JOIN DetailCategories ON (SalesArticles.organization_id =  DetailCategories.organization_id) AND (SalesArticles.detailcategory_id =  DetailCategories.id))"); 
    sql.append(" INNER JOIN MecCodes  ON (SalesArticles.organization_id = MecCodes.organization_id) AND (SalesArticles.meccode_id = MecCodes.id))");
    // Both the article's main mec code column and a link-table row must point to the same MecCodes
    // row, so only articles linked to their own main mec code are returned.
    sql.append(" INNER JOIN MecCodes_SalesArticles  ON (MecCodes_SalesArticles.organization2_id = SalesArticles.organization_id) AND (MecCodes_SalesArticles.salesarticles_id = SalesArticles.id) AND (MecCodes_SalesArticles.organization1_id = MecCodes.organization_id) AND (MecCodes_SalesArticles.meccodes_id = MecCodes.id))");
    sql.append(" INNER JOIN Categories ON (DetailCategories.organization_id = Categories.organization_id) AND (DetailCategories.category_id = Categories.id))"); 
    sql.append(" INNER JOIN GrossCategories ON (Categories.organization_id = GrossCategories.organization_id) AND (Categories.grosscategory_id = GrossCategories.id)");
    sql.append(" WHERE (Categories.is_active = 'Y') ");
    sql.append(" AND (SalesArticles.is_active = 'Y')");
    sql.append(" AND (quantity_control_active = 'Y')");
    sql.append(" AND (DetailCategories.is_active = 'Y')");
    sql.append(" AND (MecCodes.is_active = 'Y')");
    sql.append(" AND (GrossCategories.is_active = 'Y')");
    
       
    sql.append(" AND (SalesArticles.organization_id = :orgid)");
    sql.append(" AND (GrossCategories.number = :grossnumber)");
    sql.append(" AND (MecCodes.number = :mecnumber)");
    
    
    data = appctx.getPersistencySession().createNativeQuery(sql.toString())
        .setParameter("orgid", appctx.getOrganizationId())
        .setParameter("grossnumber", grossNbr)
        .setParameter("mecnumber", meccNbr)
        .list();
    if (data != null && !data.isEmpty()) {
      for (int i = 0, iMax=data.size(); i < iMax; i++) {
        int index = 0;
        // Column order follows the SELECT (number, name, current_quantity), and the casts need the
        // driver to return Integer, String and BigInteger for these columns.
        Integer number = (Integer)((Object[])data.get(i))[index++];        
        String name = ((String)((Object[])data.get(i))[index++]);
        BigInteger bquantity = ((BigInteger)((Object[])data.get(i))[index++]);
        Long quantity = new Long(bquantity.longValue());   
        // Including the quantity in the key keeps distinct rows apart even when article numbers
        // repeat; an identical key would overwrite the earlier name.
        ret.put(number + "|" + convertQuantity(appctx, quantity),  name.trim());
      }
      return ret;
    }
    else {
      return ret;  
    }
  }
  
  /**
   * Converts a stored long quantity to its display form: whole values print as plain integers, and
   * all others go through the organization's floating-point format. For example, a converted 3.0
   * gives "3", while 2.5 goes to the formatter.
   */
  private String convertQuantity(ApplicationContext appctx, long quantity){
    
    double doubletmp = MathImpl.getInstance().convert( appctx, quantity);
    // Casting to int drops the fraction, so a zero difference means the value is whole.
    int inttmp = (int )doubletmp;
    if (doubletmp - inttmp == 0) {
      return String.valueOf(inttmp);
    }
    else {
      return  MasterDataManagerImpl.getInstance().getFloatingPoint(appctx).format(doubletmp);
    }      
  }
  
  /**
   * Mec code list for one gross category. Each entry number extends the path, for example "504 4
   * 12", so choosing it leads to the article list step. Entries follow HashMap iteration order.
   */
  Result[] getDetailResult(ApplicationContext appctx, Command command, String functNbr, int grossNbr) {
    Section functionListDetails = factory.createSection("function.list.details");
    Map<String, String> meccodes = getMecCodes(appctx, grossNbr);
    for (Map.Entry<String, String> e : meccodes.entrySet()) {
      String number = e.getKey();
      String name = e.getValue();
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
          .functionNumber(functNbr + " " + grossNbr + " " + number)
          .functionName(name).withAction();             
    }
    Result result = new SimpleResult(command.getId(),
        Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
    result.setParams(new Object[] {functNbr, "okay", functionListDetails});
    return new Result[] {result};
  }
  
  /**
   * Day-end reset: sets current_quantity back to standard_quantity for every article of the
   * organization that has both quantity control and standard quantity active, and returns the
   * number of rows changed. It does not flush the session itself.
   */
  public int setIt2StandardforDayEnd( ApplicationContext appctx) {
    String sql ="update SalesArticles set current_quantity = standard_quantity where quantity_control_active = 'Y' and standard_quantity_active = 'Y' and organization_id = "+ appctx.getOrganizationId();
    int rows = appctx.getPersistencySession().createNativeQuery(sql).executeUpdate();
    return rows;
  }


  /**
   * Lists distinct active mec codes, as number to trimmed name, that are used by articles with
   * quantity control on in the given gross category of the current organization. The row with
   * MecCodes.id 0 is excluded, and a duplicate number keeps the last name read.
   */
  private Map<String, String> getMecCodes(ApplicationContext appctx, int grossNumber){
    List data =null;
    StringBuilder sql = new StringBuilder();
    Map<String, String> ret = new HashMap<String, String>();
    
    
    sql.append("SELECT DISTINCT MecCodes.number, MecCodes.name");
    sql.append(" FROM ((((Categories ");    
    sql.append(" INNER JOIN  GrossCategories  ON (Categories.organization_id = GrossCategories.organization_id)     AND (Categories.grosscategory_id = GrossCategories.id))");   
    sql.append(" INNER JOIN  DetailCategories ON (DetailCategories.organization_id = Categories.organization_id)    AND (DetailCategories.category_id = categories.id))");
    sql.append(" INNER JOIN  SalesArticles    ON (SalesArticles.organization_id = DetailCategories.organization_id) AND (SalesArticles.detailcategory_id = detailcategories.id))"); 
    sql.append(" INNER JOIN  MecCodes_SalesArticles  ON (MecCodes_SalesArticles.organization2_id = SalesArticles.organization_id) AND (MecCodes_SalesArticles.salesarticles_id = SalesArticles.id))");
    // As in getArticle, the MecCodes row must match both the article's main mec code and its
    // link-table row.
    sql.append(" INNER JOIN  MecCodes  ON (SalesArticles.organization_id = MecCodes.organization_id) AND (SalesArticles.meccode_id = MecCodes.id) AND (MecCodes_SalesArticles.organization1_id =  MecCodes.organization_id) AND (MecCodes_SalesArticles.meccodes_id = MecCodes.id)"); 
    sql.append(" WHERE (MecCodes.is_active = 'Y')");
    sql.append(" AND (DetailCategories.is_active = 'Y')");
    sql.append(" AND (GrossCategories.is_active = 'Y')");
    sql.append(" AND (Categories.is_active = 'Y')");
    sql.append(" AND (SalesArticles.is_active = 'Y')");
    sql.append(" AND (quantity_control_active = 'Y')");
    sql.append(" AND (Categories.organization_id = :orgid)");
    sql.append(" AND (GrossCategories.number = :grossnumber)");
    sql.append(" AND (MecCodes.id != 0)");
     
    data = appctx.getPersistencySession().createNativeQuery(sql.toString())
        .setParameter("orgid", appctx.getOrganizationId())
        .setParameter("grossnumber", grossNumber)
        .list();
    if (data != null && !data.isEmpty()) {
      for (int i = 0, iLim=data.size(); i< iLim; i++) {
        int index = 0;
        Integer number = (Integer)((Object[])data.get(i))[index++];        
        String name = ((String)((Object[])data.get(i))[index++]);
        ret.put (  ""+number,  name.trim());
      }          
      return ret;
    }
    else {
      return ret;  
    }
  }




  /**
   * Lists distinct gross categories, as number to trimmed name, that contain at least one active
   * article with quantity control on under an active category and an active detail category. The
   * row with GrossCategories.id 0 is excluded.
   */
  private Map<String, String> getArticlesGrossCategorie(ApplicationContext appctx) {
    List data =null;
    StringBuilder sql = new StringBuilder();
    Map<String, String> ret = new HashMap<String, String>();
    
    sql.append("SELECT DISTINCT GrossCategories.number, GrossCategories.name");
    sql.append(" FROM((DetailCategories ");
    sql.append(" INNER JOIN	Categories ON (DetailCategories.organization_id = Categories.organization_id) AND (DetailCategories.category_id = Categories.id))"); 
    sql.append(" INNER JOIN GrossCategories ON (Categories.organization_id = GrossCategories.organization_id) AND (Categories.grosscategory_id = GrossCategories.id))");
    sql.append(" INNER JOIN SalesArticles  ON (SalesArticles.organization_id = DetailCategories.organization_id)  AND (SalesArticles.detailcategory_id = DetailCategories.id)");
    sql.append(" WHERE (Categories.is_active = 'Y') ");
    sql.append(" AND (DetailCategories.is_active = 'Y')");
    sql.append(" AND (SalesArticles.is_active = 'Y')");
    sql.append(" AND (quantity_control_active = 'Y')");
    sql.append(" AND (SalesArticles.organization_id = :orgid)");
    sql.append(" AND (GrossCategories.id != 0)");
    data = appctx.getPersistencySession().createNativeQuery(sql.toString())
        .setParameter("orgid", appctx.getOrganizationId())
        .list();
    if (data != null && !data.isEmpty()) {
      for (int i = 0, iLim=data.size(); i < iLim; i++) {
        int index = 0;
        Integer number = (Integer)((Object[])data.get(i))[index++];        
        String name = ((String)((Object[])data.get(i))[index++]);
        ret.put (  ""+number,  name.trim());
      }          
      return ret;
    }
    else {
      return ret;  
    }
  }

  
}
