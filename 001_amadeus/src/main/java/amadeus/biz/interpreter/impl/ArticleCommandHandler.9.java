package amadeus.biz.interpreter.impl;
import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.CourseEntry4Vat;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.article.impl.PluNumberManagerImpl;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class ArticleCommandHandler implements CommandHandler
{
  public static enum BOOKMENU
  {
    NORMAL,
    MENU_MAIN,
    MENU_ARTICLE
  }


  private Result[] bookMenu(ApplicationContext appctx, AmadeusSession session, Command command,
					  Site site, MenuCard menucard, String plulist)
    {
      SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO,
					 Code.SUCCESS, command.getSubject(), command.getAction());

      if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name())))
      {
	sr = new SimpleResult(command.getId(), Severity.FAIL,
					 Code.NOT_ALLOWED, command.getSubject(), command.getAction());
	sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.toString());
	sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.getLongText(appctx.getLocale()));
	return new Result[] { sr };
      }

      Result[] result = new Result[] { sr };

      boolean first = true;

      Map<String, TableData> refidmap = new HashMap<String, TableData>();

      String articlename = "";

      // The command id holds the whole menu as '|'-separated entries with quotes stripped. The
      // first entry is always the menu main article and the rest are its components, each
      // "count*id key value ...".
      String[] articles = command.getId().replaceAll("\"", "").trim().split("\\|"); // First Menu, then PLU
      HashMap<Integer, CourseEntry4Vat> menuPriveVat = new HashMap<Integer, CourseEntry4Vat>();
	HashMap<Integer, List<String>> menucount1 = new HashMap<Integer, List<String>>();

      /*
       * fill count & course
       */
	first = true;
	// This first pass only gathers count, price, type and course for every entry into menucount1.
	// The add-on price of the whole menu can then be worked out before anything is booked.
	for (String article:articles){
      	String articleTrimmed = article.trim();
      	String id = getId(articleTrimmed);
      	String countstr = "1";
      	int index = getCountIndex(id);
      	if (index != -1)
      	{
        	countstr = id.substring(0, index);
        	id = id.substring(index + 1);
      	}
		
	      long count = 1;
		try
		{
			count = Long.parseLong(countstr);
		}
		catch (NumberFormatException ex)
		{
			// Entries with a non-numeric count are skipped here. The second pass rejects the same
			// entries with an error.
			continue;
		}
		/*
		* Course
		*/
		long price = 0;
		String type = "";
		String coursnumber = "";
		if (first){
			// the menu itself is always booked once
			count = 1;
			first = false;
		} else
		{
			String priceobj = getValue(articleTrimmed, "price");
			double pricetmp = Double.parseDouble(priceobj);
			// A price of zero or below stays 0, and only positive prices go through MathImpl
			// conversion.
			if (pricetmp > 0){
	        		price = (long)MathImpl.getInstance().convert(appctx, pricetmp);
			}
	        	type = getValue(articleTrimmed, "type");
	        	if (type == null)
				type = "ARTICLE";
	        	// A MECCODE type with a number becomes e.g. "MECCODE 5". getCourseId later splits
	        	// this into type and number.
	        	if (type.equals("MECCODE")){
				String nr = getValue(articleTrimmed, "nr");  
	        		if (nr != null)
	            		type = type + " " + getValue(articleTrimmed, "nr");        
	        	}
	        	coursnumber = getValue(articleTrimmed, "course");
	        	// Every component entry must carry a course, otherwise the whole menu is refused
	        	// before any booking.
	        	if (coursnumber == null){
				sr = new SimpleResult(command.getId(), Severity.FAIL,
					 Code.INVALID_INPUT, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(),"falscher ASQL Befehl"));
				sr.setParams(new Object[] {"falsche ASQL Befehl" });
				return new Result[] { sr };
			}
		}
		// Entries with the same id share one list, so an article used twice in a menu keeps both
		// records.
		if (menucount1.containsKey(new Integer(id))){
			List<String> l = menucount1.get(new Integer(id));
			// The record layout is "count|price|type|course", for example "2|350|ARTICLE|3" for
			// count 2, price 350, course 3.
			String m = "" + count + "|" + price + "|" + type + "|" + coursnumber;
			l.add(m);
			menucount1.put(new Integer(id), l);
		} else {
			List<String> l = new ArrayList<String>();
			String m = "" + count + "|" + price + "|" + type + "|" + coursnumber;
			l.add(m);
			menucount1.put(new Integer(id), l);
		}
	}
      /*
       * end fill count & course
       */
      
      first = true;

      int mainarticlenumber = 0;
      // The second pass books the entries in order, main article first. It stops at the first
      // failing entry.
      for (String article : articles)
      {
        String articleTrimmed = article.trim();
        String id = getId(articleTrimmed);

        String countstr = "1";
        int index = getCountIndex(id);
        if (index != -1)
        {
          countstr = id.substring(0, index);
          id = id.substring(index + 1);
        }

        long count = 1;
        try
        {
          count = Long.parseLong(countstr);
        }
        catch (NumberFormatException ex)
        {
          sr = new SimpleResult(command.getId(), Severity.FAIL,
				Code.INVALID_INPUT, command.getSubject(), command.getAction());
          sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), countstr));
          sr.setParams(new Object[] { countstr });
          return new Result[] { sr };
        }
	if (count == 0)
	{
	// a count of zero is rejected

          sr = new SimpleResult(command.getId(), Severity.FAIL,
				Code.INVALID_INPUT, command.getSubject(), command.getAction());
          sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), countstr));
          sr.setParams(new Object[] { countstr });
          return new Result[] { sr };
	}

        if (first)
        {
          count = 1;
          countstr = "1";
          mainarticlenumber = (new Integer(id)).intValue();
          // The add-on prices are computed once, from the main article number and all records
          // gathered in the first pass. A null result means the menu contents do not fit the menu
          // definition.
          menuPriveVat = (HashMap<Integer, CourseEntry4Vat>) ((CourseManagerImpl) CourseManagerImpl.getInstance()).getAddOnPrice4MenuNew(appctx, mainarticlenumber, menucount1);
	    if (menuPriveVat == null){
		sr = new SimpleResult(command.getId(), Severity.FAIL,
				Code.INVALID_INPUT, command.getSubject(), command.getAction());
          	sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
          	sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), "bitte Menüartikel überprüfen"));
          	sr.setParams(new Object[] { "bitte Menüartikel überprüfen" });
		return new Result[] { sr };
	    }
        } else {
          // This normalises the count text, e.g. "+2" becomes "2".
          countstr = String.valueOf(count);
        }

        String financeobj = getValue(articleTrimmed, "finance");
        String pricelevelobj = getValue(articleTrimmed, "pricelevel");
        String weightobj = getValue(articleTrimmed, "weight");
        String priceobj = getValue(articleTrimmed, "price");
        String sortorderobj = getValue(articleTrimmed, "sortorder");
        String foridobj = null;
        String addinfoobj = getValue(articleTrimmed, "addinfo");
        boolean onhold = "Y".equalsIgnoreCase(getValue(articleTrimmed, "onhold"));
        boolean isinactive = "Y".equalsIgnoreCase(getValue(articleTrimmed, "isinactive"));

        if (addinfoobj != null)
        {
          try {
            // addinfo is Base64 text that decodes to UTF-8. If it cannot be decoded, it is dropped
            // rather than failing the booking.
            addinfoobj = new String(Base64.decode(addinfoobj),"UTF-8");
          }
          catch (Exception ex)
          {
            addinfoobj = null;
          }
        }

        if (first)
        {
          // The "set" key holds a null value, so isMenu is true for every entry while isMenuTender
          // stays false.
          refidmap.put("set", null);
        }
	String type = getValue(article, "type");
	if (type == null)
		type = "ARTICLE";
	if (type.equals("MECCODE")){
		String nr = getValue(article, "nr");  
		if (nr != null)
            	type = type + " " + getValue(article, "nr");        
	}
	int courseId = 0;
	// Each component must resolve to a course entry of the main article. 0 means no match and
	// rejects the menu.
	if (!first){
		String coursnumber = getValue(article, "course");
		courseId = getCourseId(appctx, mainarticlenumber, id, type, coursnumber);
		if (courseId == 0){
			sr = new SimpleResult(command.getId(), Severity.FAIL,
				Code.INVALID_INPUT, command.getSubject(), command.getAction());
          		sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
          		sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), "bitte Menüartikel überprüfen"));
          		sr.setParams(new Object[] { "bitte Menüartikel überprüfen" });
			return new Result[] { sr };
		}
	}
	
        
        
        //Check if AllReadyDeliveredObjekt
        
        String allAllready = StringUtils.substringAfter(article, "ALLREADY_DELIVERED");
     
        Long tdID = null;
        Long countAll = null;
        
        if(allAllready != null && !allAllready.isEmpty())
        {
            // Each segment after "ALLREADY_DELIVERED" reads "countxid", e.g. "2x123" gives count 2
            // for table row 123.
            String[] eachAllready = allAllready.split("ALLREADY_DELIVERED");
            
            for (String string : eachAllready)
            {
                try
                {
                    String[] allreadyIdCount = StringUtils.trim(string).split("x");
                    
                    // A segment without an "x" or without numbers leaves tdID and countAll null,
                    // so it is not cancelled.
                    tdID = Long.valueOf(allreadyIdCount[1]);
                    countAll = Long.valueOf(allreadyIdCount[0]);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                    tdID = null;
                    countAll = null;
                }

                if(tdID != null && countAll != null)
                {
                    BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

                    TableHeader tableheader = session.getTable();
                    TableData[] tabledata = tableheader.getData(appctx);

                    ArrayList<TableDataRefImpl> canceltds = null;
                    
                    CompressionManager cm=(CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
                    
                    canceltds = cm.getTableDataById(appctx, tabledata, tdID, countAll);
                    
                    // A cancellation only happens when exactly one matching row comes back. That
                    // row must belong to the requested table row id.
                    if(canceltds.size() == 1)
                    {
                        ArrayList<TableDataRefImpl> canceltdsrett = new ArrayList<TableDataRefImpl>();
                        
                        for (TableDataRefImpl tableDataRefImpl : canceltds)
                        {
                            if(tableDataRefImpl.getMainTableData().getId()==tdID)
                            {
                                canceltdsrett.add(tableDataRefImpl);
                            }
                        }
                        
                        canceltds = canceltdsrett;
                        
                        // storno 
                        storeCancel(appctx, session, tabledata, bm, tableheader, canceltds, 0, addinfoobj, true, command);           
                    }
                }
            }
        }
       
      
        // tdID passed here comes from the last segment parsed, or is null when there is none or
        // the last one did not parse.
        result = book(appctx, session, menucard, site, plulist, command, id, countstr,
                      financeobj, pricelevelobj, weightobj, priceobj, sortorderobj, foridobj, addinfoobj, onhold, isinactive,
                      refidmap, (first ? BOOKMENU.MENU_MAIN : BOOKMENU.MENU_ARTICLE), menuPriveVat, courseId, tdID, false);
        // The first failing booking is returned as the result of the whole command.
        if (result[0].getCode() != Code.SUCCESS)
        {
          return result;
        }
        if (first)
          articlename = (String) result[0].getParams()[1];
        first = false;
      }

      sr.setAmadeusCode(CodeDefinition.ARTICLE_MENU_BOOK_OK.toString());
      sr.setAmadeusMessage(CodeDefinition.ARTICLE_MENU_BOOK_OK.getLongText(appctx.getLocale(), articlename));
      sr.setParams(new Object[] { articlename });
      result = new Result[] { sr };

      return result;
    }

	/**
	 * This returns the id of the course definition entry matching the article to book, or 0 when
	 * nothing matches. coursnumber must be numeric.
	 */
	private int getCourseId(ApplicationContext appctx, int mainArtNr, String artnr, String type, String coursnumber){
		SalesArticle article = (SalesArticle)SalesArticleDao.getInstance().readByNumber(appctx, mainArtNr);
		int coursenumber = (new Integer(coursnumber)).intValue();
		CourseDefinition[] cdefs = CourseManagerImpl.getInstance().getCourseDefinitions(appctx, article);
		SalesArticle art2book = (SalesArticle)SalesArticleDao.getInstance().readByNumber(appctx, (new Integer(artnr)).intValue());
		// type is either a single word or "MECCODE n". Only with two parts is the MEC code number
		// taken from the text.
		String[] typeinfo = StringUtils.split(type);
		String type0 = typeinfo[0];
		Integer nr = null;
		if (typeinfo.length == 2){
			nr = new Integer(typeinfo[1].trim());
		}
		for (CourseDefinition cd:cdefs){
			// course number 0 matches every course
			if (( coursenumber == 0) || (cd.getCourseNumber() == coursenumber)){
			CourseDefinitionEntry[] entries = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, cd);
			for (CourseDefinitionEntry e:entries){
				// groups never resolve to a course entry
				if (type0.contains("GROUP")){
					return 0;
				}
				boolean found = true;
				// Without an explicit number, the booked article's main MEC code must equal the
				// entry's MEC code option.
				if (type0.contains("MECC")){
					if (nr == null){
						found = found && (e.getMecCodeOption() != null);
						found = found && (art2book.getMainMecCode().getNumber() == e.getMecCodeOption().getNumber());
					} else {
						found = found && (e.getMecCodeOption() != null);
						found = found && (e.getMecCodeOption().getNumber() == nr.intValue());
					}
				} else {
					// Plain articles match when the entry's article option is the same article
					// number.
					found = found && (e.getArticleOption() != null);
					found = found && (e.getArticleOption().getNumber() == art2book.getNumber());
				}
				if (found)
					return e.getId();
			}
			}
		}
		return 0;
	}

  /**
   * This returns the text before the first space, e.g. "2*15 price 350" gives "2*15".
   */
  private String getId(String cmd)
  {
    int index = cmd.indexOf(" ");
    if (index != -1)
    {
      return cmd.substring(0, index);
    }
    return cmd;
  }

  /**
   * The key is looked up case-insensitively at its first occurrence only. It returns the following
   * token, "Y" if the key is the last token, or null. For example "15 price 350" with key "price"
   * gives "350". If the first occurrence is inside another word, the result is null even when the
   * key appears later.
   */
  private String getValue(String cmd, String key)
  {
    String result = null;
    String cmd1 = cmd.toLowerCase();
    String lowerCaseKey = key.toLowerCase();
    final int index = cmd1.indexOf(lowerCaseKey);
    if (index != -1)
    {
      String[] split = cmd.substring(index).split(" ");
      if (split[0].equalsIgnoreCase(lowerCaseKey))
      {
        if (split.length > 1)
          result = split[1];
        else
          result = "Y";
      }
    }
    return result;
  }

  /**
   * This is true for every menu booking, even when the map holds only "set" with a null value.
   */
  private boolean isMenu(Map<String, TableData> refidmap)
  {
    return refidmap != null;
  }

  /**
   * This is only true when "set" maps to an actual row, not the null marker put by bookMenu.
   */
  private boolean isMenuTender(Map<String, TableData> refidmap)
  {
    return refidmap != null && refidmap.get("set") != null;
  }

  /**
   * This checks unreferenced finance rows of the table, skipping finance type 26 and rows
   * cancelled by another row. Booking is refused if any of them disallows booking after finance. A
   * null table always allows it.
   */
  private boolean isBookAfterFinanceAllowed(ApplicationContext appctx,
      TableHeader table)
  {
    if (table != null)
    {
      TableData[] tabledata = table.getData(appctx);

      // get refid data
      Map<Long, Long> cancelfinance = new HashMap<Long, Long>();
      // Rows without an article and with a reference id are cancellations. This maps each
      // referenced row id to the cancelling row.
      for (TableData td : tabledata)
      {
        if ((td.getArticle() == null || td.getArticle().getId() == 0) && td.getReferenceId() != null)
        {
          cancelfinance.put(td.getReferenceId().longValue(), td.getId());
        }
      }

      for (TableData td : tabledata)
      {
        if (td.getArticle() == null || td.getArticle().getId() == 0)
        {
          FinanceType ft = td.getFinanceType();
          if (ft.getNumber() != 26 && !cancelfinance.containsKey(td.getId()) && td.getReferenceId() == null)
          {
            if (!ft.isBookAfterFinanceAllowed())
            {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * If either the new finance type or an existing finance row disallows mixing, this returns
   * false. Rows with a null finance type are ignored, and so is everything when financetype is
   * null.
   */
  private boolean isMixedFinanceAllowed(ApplicationContext appctx,
				TableHeader table, FinanceType financetype)
  {
    if (table != null)
    {
      TableData[] tabledata = table.getData(appctx);

      for (TableData td : tabledata)
      {
        if (td.getArticle() == null || td.getArticle().getId() == 0)
        {
          FinanceType ft = td.getFinanceType();
	if ((ft != null) && (financetype != null))
	{
          if (
		// finance types 21, 22, 23, 26 and 2 are not checked
		(ft.getNumber() != 21) &&
		(ft.getNumber() != 22) &&
		(ft.getNumber() != 23) &&
		(ft.getNumber() != 26) &&
		(ft.getNumber() != 2) &&
		(!financetype.isMixedFinanceAllowed() ||	!ft.isMixedFinanceAllowed())
	   )
            return false;
	}
        }
      }
    }
    return true;
  }


	/**
	 * The lookup order is PLU, then article number, then name when the id is not numeric, then the
	 * two alternative names. On failure, null is returned and the reason is appended to reslist.
	 */
	private SalesArticle isArticleValid(ApplicationContext appctx, Command command, AmadeusSession session, String id,
		String plulist, Map<String, TableData> refidmap, long count, Changeable<Boolean> plunumberenteredstr,
                                          boolean isinactive, ArrayList<Result> reslist) 
	{
	SalesArticle article = null;
	int number = 0;
	BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
	DataAccessObject salesarticledao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");


	SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
			command.getAction());
	// This flag is only true when the id was resolved as a PLU.
	plunumberenteredstr.setValue(Boolean.FALSE);

	try
	{
		if (StringUtils.trimToNull(id) != null)
		{

			article = bm.getArticle(appctx, id, plulist);
			if (article == null)
			{
				number = Integer.parseInt(id);
				article = (SalesArticle)salesarticledao.readByNumber(appctx, number);
			} else {
				number = PluNumberManagerImpl.getInstance().getPluNumber(appctx, id, plulist);
				plunumberenteredstr.setValue(Boolean.TRUE);
			}
		}
	}
	catch (NumberFormatException exc) // something wrong with id 
	{
	       	article = (SalesArticle)salesarticledao.readByName(appctx, command.getId());
	}
	// Suche nach Alternativen
	if (article == null){

		article = (SalesArticle)SalesArticleDao.getInstance().readNumber1(appctx, command.getId());
		if (article != null){
			System.out.println ("Aricle is use by alternative Name1: " + command.getId() + " ArticleNumber: " + article.getNumber());
		} else {
			article = (SalesArticle)SalesArticleDao.getInstance().readNumber2(appctx, command.getId());
			if (article != null){
				System.out.println ("Aricle is use by alternative Name2: " + command.getId() + " ArticleNumber: " + article.getNumber());
			}
		}
	}
	// Inactive articles pass only when the caller asks for them with isinactive.
	if (article == null || article.getId() == 0 || (!(isinactive || article.isActive())))
	{ // unknown or inactive article
		sr = new SimpleResult(command.getId(), Severity.FAIL,
			Code.INVALID_ARTICLE, command.getSubject(), command.getAction());
		sr.setAmadeusCode(
			CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.toString());
		sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.getLongText(appctx.getLocale(), id));
		reslist.add(sr);
		return null;
	} else if (article.isLocked())
	{
		sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_ARTICLE, command.getSubject(),
			command.getAction());
		sr.setAmadeusCode(
			CodeDefinition.ARTICLE_BOOK_LOCKED_ARTICLE.toString());
		sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_LOCKED_ARTICLE.getLongText(appctx.getLocale(), number));
		reslist.add(sr);
		return null;
	}
	else if (!isMenuTender(refidmap) && article.getType() != SalesArticleType.TENDER && count < 0
			&& !"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ALLOW_NEGATIVE_COUNT.name())))
	{
		sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
			command.getAction());
		sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEGATIVE_COUNT_NOT_ALLOWED
				.toString());
		sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEGATIVE_COUNT_NOT_ALLOWED.getLongText(appctx.getLocale(),
			""+count));
		sr.setParams(new Object[] { "" + count });
		reslist.add(sr);
		return null;
	}
	return article;
	}
}
