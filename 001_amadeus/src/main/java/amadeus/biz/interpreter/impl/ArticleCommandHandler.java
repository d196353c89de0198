package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Waiter;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableDataCommon;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.profiles.Parameter;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.Site;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.SiteDao;
import amadeus.common.ApplicationController;
import amadeus.tools.MathImpl;
import java.util.Date;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.biz.push.impl.Base64;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition.WaiterRoleCancellation;
import amadeus.branch.ParameterDefinition.WaiterRolePermissions;
import amadeus.branch.article.impl.PluNumberManagerImpl;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.documents.sectiongenerators.screen.CancellationReasonSectionGenerator;
import amadeus.common.DataAccessObject;
import java.util.HashMap;
import java.util.Map;
import amadeus.biz.interpreter.impl.finance.voucher.impl.VoucherLocalSPImpl;
import amadeus.branch.booking.dao.CancellationReasonDao;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataComparator;
import java.util.Collections;
import java.util.Comparator;
import amadeus.branch.article.PluNumber;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.impl.SplitJournalManager;
import java.math.BigInteger;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.functions.GuestNumberHandler;
import amadeus.biz.interpreter.impl.functions.PagerStaffHandler;
import java.util.Objects;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.impl.CourseEntry4Vat;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.dao.VoucherTransactionDao;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.branch.voucher.VoucherTransaction;
import amadeus.common.impl.MasterDataManagerImpl;
import java.text.DecimalFormat;
import amadeus.branch.article.PriceLevelType;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import amadeus.branch.article.Vat;
import amadeus.branch.documents.sectiongenerators.screen.CourseCompilationSectionGenerator;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.biz.interpreter.impl.functions.CourseRequirementArticleHandler;
import amadeus.branch.article.MecCode;

public final class ArticleCommandHandler implements CommandHandler {

	private static CommandHandler instance = new ArticleCommandHandler();

	public static enum BOOKMENU {
		NORMAL, MENU_MAIN, MENU_ARTICLE
	};

	private ArticleCommandHandler() {
	}

	public static CommandHandler getInstance() {
		return instance;
	}

	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
	private static final int PRICEINDEX = 5;

	@Override
	public Result[] handleCommand(ApplicationContext appctx, Command command) {

		// OPEN, CANCEL and SET are handled; any other action yields a single FAIL result with
		// UNKNOWN_OPTION.
		switch (command.getAction()) {
		case OPEN:
			return openArticle(appctx, command);
		case CANCEL:
			return cancelArticle(appctx, command);
		case SET:
			return updateArticle(appctx, command);
		default:

			Result sr = new SimpleResult(command.getId(), Severity.FAIL,
					Code.UNKNOWN_OPTION, Subjects.ORGANIZATION,
					Actions.UNKNOWN);

			sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
			sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED
					.getLongText(appctx.getLocale(),
							new Object[] { command.getId() }));
			return new Result[] { sr };
		}

	}

	

	private Result[] getXmlUpdateList(ApplicationContext appctx, AmadeusSession session, Command command,
						ArrayList<TableDataRefImpl> updatetds, SimpleResult sr,
						String priceoptions, 
						String situationoptions, 
						String priceleveloptions,
						String sortorderoptions,
						String onholdoptions,
						String financeoptions,
						String tenderoptions,
						TableDataCommon used){
		// Reused across the option blocks; each SQL query below replaces it, so it only ever holds
		// the rows of the block currently running.
		List<List<Object>> data = null;
		String id = command.getId();
		
		Section updateOptions = factory.createSection("update.options");
		if(priceoptions!=null){
			Dataset dataset = factory.createDataset();
			updateOptions.getDataset().add(dataset);
			dataset.setType("price");
			dataset.setVarAction("update id " + id +" price #input#;");
		}
		
		if( tenderoptions != null){
			if( updatetds != null && updatetds.size() > 0 ){
				// Tenders are blocked once the main line is printed, unless a used line is given
				// that is itself not printed; the error reuses the sort-order-after-printed code.
				if( updatetds.get(0).getMainTableData().isPrinted() && (used == null || used.isPrinted()) ){
					
					sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_SORTORDER_AFTER_PRINTED.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_SORTORDER_AFTER_PRINTED
							.getLongText(appctx.getLocale(), new Object[] { updatetds
									.get(0).getMainTableData().getArticleName() }));
					sr.setParams(new Object[] { updatetds.get(0)
							.getMainTableData().getArticleName() });
					return new Result[] { sr };
				}
			}
			
			if(used != null && used.getArticle() != null && used.getArticle().getType() == SalesArticleType.COURSE_COMPILATION){
				sr = new SimpleResult(command.getId(), Severity.FAIL,
						Code.INVALID_INPUT, command.getSubject(),
						command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARIICLE_IS_COURSE.toString());
				sr.setAmadeusMessage(CodeDefinition.ARIICLE_IS_COURSE
						.getLongText(appctx.getLocale(), new Object[0]));
				sr.setParams(new Object[0]);
				return new Result[] { sr };
			}
			
			// Reads updatetds.get(0) without the null/empty check used above, so when tender
			// options are requested updatetds must hold at least one entry here.
			SalesArticlePrice price = updatetds.get(0)
					.getMainTableData().getArticle()
					.getPriceWithFallback(session,
							session.getMenucard(appctx).getNumber(),
							session.getSite().getNumber());

			// With no price for the current menucard and site there is nothing to offer tenders
			// from, so the request ends with the same after-printed code and the article name.
			if (price == null) {
				sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_SORTORDER_AFTER_PRINTED.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_SORTORDER_AFTER_PRINTED
						.getLongText(appctx.getLocale(), new Object[] { updatetds
								.get(0).getMainTableData().getArticleName() }));
				sr.setParams(new Object[] { updatetds.get(0)
						.getMainTableData().getArticleName() });
				return new Result[] { sr };
			}
			
			
			Collection<SalesArticle> articles = price.getTenderArticles();
			
			// Tender articles come from the price first; only when it has none and showTenders()
			// is set are all active TENDER articles of the organization loaded instead.
			if(articles == null  || articles.isEmpty()) {
				if(price.showTenders()){
					articles = appctx.getPersistencySession().createQuery("FROM SalesArticle WHERE organization_id = :orgId AND type = 'TENDER' AND active = 'Y'", true).
						setParameter("orgId", appctx.getOrganizationId()).list();
				}
				
				// Checked again after the fallback query, which may also return nothing or may not
				// have run at all.
				if(articles == null  || articles.isEmpty()) {
					sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_NOTENDER.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_NOTENDER
							.getLongText(appctx.getLocale(), new Object[] { updatetds
									.get(0).getMainTableData().getArticleName() }));
					sr.setParams(new Object[] { updatetds.get(0)
							.getMainTableData().getArticleName() });
					return new Result[] { sr };
				}
			}
			
			for(SalesArticle a:articles){
				Dataset dataset = factory.createDataset();
				updateOptions.getDataset().add(dataset);
				dataset.setType("tender");
				dataset.setNumber(a.getNumber());
				dataset.setVarName(a.getName());
				dataset.setVarAction("update id " + id +" tender " + a.getNumber() + ";");
			}
		}
		
		
		if(priceleveloptions!=null){
			// The current price level is left out by its id, and only numbers above zero are
			// offered, so number 0 never appears as a choice.
			data = appctx.getPersistencySession().executeJdbcQueryArray(
					"SELECT PriceLevels.number, PriceLevels.name FROM PriceLevels WHERE PriceLevels.organization_id = "+appctx.getOrganizationId()+" AND PriceLevels.is_active = 'Y' AND PriceLevels.number > 0 AND PriceLevels.id <> "+updatetds.get(0).getMainTableData().getPriceLevel().getId());
			for(List<Object> pl:data){
				Dataset dataset = factory.createDataset();
				updateOptions.getDataset().add(dataset);
				dataset.setType("pricelevel");
				// Integer.decode also accepts hex or octal forms and throws NumberFormatException
				// on a non-integer number column.
				dataset.setNumber(Integer.decode(pl.get(0).toString()));
				dataset.setVarName(pl.get(1).toString());
				dataset.setVarAction("update id " + id +" pricelevel " + pl.get(0).toString() + ";");
			}
		}
		
		if(situationoptions!=null){
			data = appctx.getPersistencySession().executeJdbcQueryArray(
					"SELECT Sites.number, Sites.name FROM Sites WHERE Sites.organization_id = "+appctx.getOrganizationId()+" AND Sites.is_active = 'Y' AND Sites.id <> "+updatetds.get(0).getMainTableData().getSituation().getId());
			for(List<Object> s:data){
				Dataset dataset = factory.createDataset();
				updateOptions.getDataset().add(dataset);
				dataset.setType("situation");
				dataset.setNumber(Integer.decode(s.get(0).toString()));
				dataset.setVarName(s.get(1).toString());
				dataset.setVarAction("update id " + id +" situation " + s.get(0).toString() + ";");
			}
		}
		if(sortorderoptions!=null){
			if( updatetds != null && updatetds.size() > 0 ){
				// Sort order is locked once the main line is printed or held for printing, unless
				// a used line is given that is neither.
				if ((updatetds.get(0).getMainTableData().isPrinted() || updatetds
						.get(0).getMainTableData().isPrintOnHold())  && (used == null || used.isPrinted() || used.isPrintOnHold()) ) {
					sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_SORTORDER_AFTER_PRINTED.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_SORTORDER_AFTER_PRINTED
							.getLongText(appctx.getLocale(), new Object[] { updatetds
									.get(0).getMainTableData().getArticleName() }));
					sr.setParams(new Object[] { updatetds.get(0)
							.getMainTableData().getArticleName() });
					return new Result[] { sr };
				}
			}
			
			data = appctx.getPersistencySession().executeJdbcQueryArray(
					"SELECT SortOrders.number, SortOrders.name FROM SortOrders WHERE SortOrders.organization_id = "+appctx.getOrganizationId()+" AND SortOrders.is_active = 'Y' AND SortOrders.id <> "+updatetds.get(0).getMainTableData().getSortOrder().getId());
			for(List<Object> so:data){
				Dataset dataset = factory.createDataset();
				updateOptions.getDataset().add(dataset);
				dataset.setType("sortorder");
				dataset.setNumber(Integer.decode(so.get(0).toString()));
				dataset.setVarName(so.get(1).toString());
				dataset.setVarAction("update id " + id +" sortorder " + so.get(0).toString() + ";");
			}
		}
		
		if(onholdoptions!=null){
			
			String onoff = "on";
			// The offered action is the opposite of the current state: a held line offers "off",
			// any other offers "on". This dereferences get(0) without a size check, so a non-null
			// updatetds must be non-empty.
			if((updatetds!=null)&&(updatetds.get(0).getMainTableData().isPrintOnHold())){
				onoff = "off";
			}
			Dataset dataset = factory.createDataset();
			updateOptions.getDataset().add(dataset);
			dataset.setType("onhold");
			dataset.setVarName(onoff);
			dataset.setVarAction("update id " + id +" onhold \""  + onoff + "\";");
		}

		if (updatetds != null) {
			if (financeoptions != null) {
				// Finance options are built only for a main line that is not already a finance
				// line.
				if (!updatetds.get(0).getMainTableData().isFinance()) {

					ArrayList<TableData> ref = updatetds.get(0).getRefTableData();
					
					long cs_balance =0l;
					
					String supplyname = "";
					if (ref != null) {
						// Sums the balance over every reference line that has a captive-supply
						// finance type. supplyname follows the running sum: e.g. balances 5 then
						// -5 give a sum of 0 and clear the name, so a name is only kept while the
						// total is non-zero.
						for (TableData td : ref) {
							if (td.getCaptiveSupplyfinanceType() != null) {
								cs_balance = cs_balance +td.getBalance();
								if(cs_balance == 0l){
									supplyname = "";
								} else {
									supplyname = td.getArticleName();
								}
							}
						}
					}
					// Any non-zero captive-supply balance blocks a new finance choice and reports
					// the article with the last supply name seen.
					if( cs_balance != 0l){
						sr = new SimpleResult(command.getId(), Severity.FAIL,
								Code.INVALID_INPUT, command.getSubject(),
								command.getAction());
						sr.setAmadeusCode(CodeDefinition.ARTICLE_HAS_ALREADY_CAPTIVESUPPLY.toString());
						sr.setAmadeusMessage(CodeDefinition.ARTICLE_HAS_ALREADY_CAPTIVESUPPLY
								.getLongText(appctx.getLocale(), new Object[] { updatetds.get(0)
										.getMainTableData().getArticleName(),supplyname }));
						sr.setParams(new Object[] { updatetds.get(0)
								.getMainTableData().getArticleName(),
								supplyname });
						return new Result[] { sr };
					} 
					
					String excludesft = null;
					// The exclusion list is taken from the master waiter's role when a master
					// waiter is set, else from the session waiter's role. A NullPointerException
					// along that chain is caught and leaves excludesft null, so no exclusion is
					// applied.
					if(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name())!=null){
						try{
							Waiter waiter = null;
							if(session.getMasterWaiter()!=null){
								waiter = session.getMasterWaiter();
							} else {
								waiter = session.getWaiter();
							}
							
							Parameter param = waiter.getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name());
							
							if(param!=null){
								excludesft = param.getValue();
							}
						}catch(NullPointerException e){
							e.printStackTrace();
						}
						
					}
					// One trailing comma is dropped so the list can sit inside NOT IN ( ... ) as
					// written; the value is inserted into the SQL unchanged otherwise.
					if((excludesft != null) && (excludesft.endsWith(",")) ) { 
						excludesft = StringUtils.removeEnd(excludesft, ",");
					}
					String exclude="";
					if(excludesft != null){
						exclude = " AND (FinanceCategories.id NOT IN ( "+ excludesft +")) " ;
					}
					// Offers active, positive-numbered finance types other than the current one
					// whose category is an active CAPTIVE_SUPPLY category not in the exclusion
					// list.
					data = appctx
							.getPersistencySession()
							.executeJdbcQueryArray(
									"SELECT FinanceTypes.number, FinanceTypes.name FROM FinanceTypes WHERE FinanceTypes.organization_id = "
											+ appctx.getOrganizationId()
											+ " AND FinanceTypes.is_active = 'Y' AND FinanceTypes.number > 0 AND FinanceTypes.id <> "
											+ updatetds.get(0)
													.getMainTableData()
													.getFinanceType().getId()
											+ " AND FinanceTypes.category_id IN (SELECT FinanceCategories.id FROM FinanceCategories WHERE FinanceCategories.organization_id = "
											+ appctx.getOrganizationId() + exclude
											+ " AND FinanceCategories.is_active = 'Y' AND FinanceCategories.cattype = 'CAPTIVE_SUPPLY')");

					// With no matching finance type a fresh FAIL result is returned instead of an
					// empty option list.
					if (data == null || data.size() == 0) {
						sr = new SimpleResult(command.getId(), Severity.FAIL,Code.INVALID_INPUT, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.NOCAPITIVESUPPLY_AVAILABLE.toString());
						sr.setAmadeusMessage(CodeDefinition.NOCAPITIVESUPPLY_AVAILABLE.getLongText(appctx.getLocale(), new Object[] { updatetds.get(0).getMainTableData().getArticleName(),supplyname }));
						sr.setParams(new Object[] { updatetds.get(0).getMainTableData().getArticleName(), supplyname});
						return new Result[] { sr };
					}
					for (List<Object> f : data) {
						Dataset dataset = factory.createDataset();
						updateOptions.getDataset().add(dataset);
						dataset.setType("finance");
						dataset.setNumber(Integer.decode(f.get(0).toString()));
						dataset.setVarName(f.get(1).toString());
						dataset.setVarAction("update id " + id
								+ " finance " + f.get(0).toString() + ";");
					}
				}
			}
		}

		// The built section is handed back through the command parameters under "updateoptions";
		// it is stored even when it has no datasets.
		command.getParams().put("updateoptions", updateOptions);

		// Reached only when no block returned early; sr keeps the severity and code it was passed
		// in with, since only the Amadeus code and message are set to OK.
		sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_OK.getLongText(
				appctx.getLocale(), new Object[] {}));

		return new Result[] { sr };

	}


  /**
 * Handles commands against the booked articles of the session's current table; each handler
 * returns one or more Result objects, with a single FAIL result for any rejected input.
 */


    /**
     * Updates price, situation, price level, sort order, on-hold flag, finance type,
     * tender or menu of a booked article on the current table.
     */
    private Result[] updateArticle(ApplicationContext appctx, Command command)
    {
        // Every failure path builds a fresh FAIL result and returns at once, so nothing is stored
        // or updated unless all parameters parse and resolve first.
        try
        {
            // Starts as the success result; it is reused for the final ARTICLE_UPDATE_OK answer
            // and is replaced whenever a check fails.
            SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
            if (session == null || session.getWaiter() == null)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_SESSION.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            // The waiter check above must come first, because the terminal message reads the
            // terminal number from the session.
            if (!session.isTerminalOpen())
            {
                Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] { session.getTerminal().getNumber() }));
                result.setParams(new Object[] { command.getId(), "syntax" });
                return new Result[] { result };
            }
            TableHeader table = session.getTable();
            if (table == null)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_TABLE.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_TABLE.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            // A nonzero document number means the table already has a document, so its articles
            // are rejected as closed.
            if (table.getDocumentNumber() != 0)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            if (waiterNotallowedBook(appctx, table, session.getWaiter(), session, command))
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            // A command without an id is answered with success and changes nothing, so it acts as
            // a syntax or presence probe.
            if (command.getId() == null)
            {
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_OK.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_OK.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            // This is checked before any parameter parsing, so a table that blocks booking after
            // finance rejects even malformed commands with this code.
            if (!isBookAfterFinanceAllowed(appctx, session.getTable()))
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_NOT_AFTER_FINANCE.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_FINANCE.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            String id = command.getId();
            String countstr = "1";
            // The id may carry a count prefix separated at the position returned by getCountIndex;
            // for example "3" plus separator plus "1234" selects three units of booking 1234,
            // while a plain "1234" defaults to one unit.
            int index = getCountIndex(id);
            if (index != -1)
            {
                countstr = id.substring(0, index);
                id = id.substring(index + 1);
            }
            Long longid = null;
            Long longcount = null;
            try
            {
                longid = Long.parseLong(id);
            }
            catch (Exception ex)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { id }));
                sr.setParams(new Object[] { id });
                return new Result[] { sr };
            }
            try
            {
                longcount = Long.parseLong(countstr);
            }
            catch (Exception ex)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
                sr.setParams(new Object[] { countstr });
                return new Result[] { sr };
            }
            // A count of zero is rejected, but a negative count passes this check and goes on to
            // the count arithmetic below.
            if (longcount == 0)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
                sr.setParams(new Object[] { countstr });
                return new Result[] { sr };
            }
            Integer tendernummer = null;
            // Every optional parameter is expected as a String; a value of another type fails the
            // cast and takes the same INVALID_INPUT path as a parse error.
            Object tenderobj = command.getParams().get("tender");
            if (tenderobj != null)
            {
                try
                {
                    tendernummer = Integer.parseInt((String) tenderobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tenderobj.toString() }));
                    sr.setParams(new Object[] { tenderobj.toString() });
                    return new Result[] { sr };
                }
            }
            SalesArticle tenderarticle = null;
            if (tendernummer != null)
            {
                // A tender number that parses but has no matching sales article is reported with
                // the raw parameter text.
                tenderarticle = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, tendernummer);
                if (tenderarticle == null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tenderobj.toString() }));
                    sr.setParams(new Object[] { tenderobj.toString() });
                    return new Result[] { sr };
                }
            }
            Long price = null;
            Object priceobj = command.getParams().get("price");
            if (priceobj != null)
            {
                try
                {
                    double pricedbl = Double.parseDouble((String) priceobj);
                    // The decimal price is turned into the internal long amount by MathImpl before
                    // it is stored as a price per unit.
                    price = MathImpl.getInstance().convert(appctx, Double.valueOf(pricedbl));
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { priceobj.toString() }));
                    sr.setParams(new Object[] { priceobj.toString() });
                    return new Result[] { sr };
                }
            }
            Integer situationnumber = null;
            Object situationobj = command.getParams().get("situation");
            if (situationobj != null)
            {
                try
                {
                    situationnumber = Integer.parseInt((String) situationobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationobj.toString() }));
                    sr.setParams(new Object[] { situationobj.toString() });
                    return new Result[] { sr };
                }
            }
            Site situation = null;
            if (situationnumber != null)
            {
                situation = (Site) SiteDao.getInstance().readByNumber(appctx, situationnumber);
                if (situation == null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationobj.toString() }));
                    sr.setParams(new Object[] { situationobj.toString() });
                    return new Result[] { sr };
                }
            }
            Integer pricelevelnumber = null;
            Object pricelevelobj = command.getParams().get("pricelevel");
            if (pricelevelobj != null)
            {
                try
                {
                    pricelevelnumber = Integer.parseInt((String) pricelevelobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { pricelevelobj.toString() }));
                    sr.setParams(new Object[] { pricelevelobj.toString() });
                    return new Result[] { sr };
                }
            }
            PriceLevelObject pricelevel = null;
            if (pricelevelnumber != null)
            {
                pricelevel = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, pricelevelnumber);
                if (pricelevel == null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { pricelevelobj.toString() }));
                    sr.setParams(new Object[] { pricelevelobj.toString() });
                    return new Result[] { sr };
                }
            }
            Integer sortordernumber = null;
            Object sortorderobj = command.getParams().get("sortorder");
            if (sortorderobj != null)
            {
                try
                {
                    sortordernumber = Integer.parseInt((String) sortorderobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortorderobj.toString() }));
                    sr.setParams(new Object[] { sortorderobj.toString() });
                    return new Result[] { sr };
                }
            }
            SortOrder sortorder = null;
            if (sortordernumber != null)
            {
                sortorder = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, sortordernumber);
                if (sortorder == null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortorderobj.toString() }));
                    sr.setParams(new Object[] { sortorderobj.toString() });
                    return new Result[] { sr };
                }
            }
            String menuobj = (String)command.getParams().get("menu");
            String onhold = null;
            Object onholdobj = command.getParams().get("onhold");
            if (onholdobj != null)
            {
                try
                {
                    onhold = (String) onholdobj;
                    // The on-hold value arrives wrapped in one delimiter character on each side,
                    // which is stripped; a value shorter than two characters throws here and is
                    // reported as invalid input.
                    onhold = onhold.substring(1, onhold.length() - 1);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { onholdobj.toString() }));
                    sr.setParams(new Object[] { onholdobj.toString() });
                    return new Result[] { sr };
                }
                // After stripping, only "on" or "off" (in any case) is accepted.
                if (!"on".equalsIgnoreCase(onhold) && !"off".equalsIgnoreCase(onhold))
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { onholdobj.toString() }));
                    sr.setParams(new Object[] { onholdobj.toString() });
                    return new Result[] { sr };
                }
            }
            Integer financenumber = null;
            Object financeobj = command.getParams().get("finance");
            if (financeobj != null)
            {
                try
                {
                    financenumber = Integer.parseInt((String) financeobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { financeobj.toString() }));
                    sr.setParams(new Object[] { financeobj.toString() });
                    return new Result[] { sr };
                }
            }
            FinanceType finance = null;
            if (financenumber != null)
            {
                finance = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, financenumber);
                // Only finance types whose category is CAPTIVE_SUPPLY may be assigned through this
                // command.
                if (finance == null || finance.getCategory().getType() != FinanceCategoryType.CAPTIVE_SUPPLY)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { financeobj.toString() }));
                    sr.setParams(new Object[] { financeobj.toString() });
                    return new Result[] { sr };
                }
            }
            // Runs even when no finance parameter was given, in which case finance is null.
            if (!isMixedFinanceAllowed(appctx, table, finance))
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
            TableData[] tabledata = table.getData(appctx);
            ArrayList<TableDataRefImpl> updatetds = null;

            // Resolves the id and count to compressed booking references on the table; an empty
            // result means no booking with that id has enough units.
            updatetds = cm.getTableDataById(appctx, tabledata, longid, longcount);
            if (updatetds == null || updatetds.size() == 0)
            {
                // number not found on the table
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                // The message gets an empty parameter because the id text is not passed here.
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { "" }));
                return new Result[] { sr };
            }
            String priceoptions = (String) command.getParams().get("priceoptions");
            String situationoptions = (String) command.getParams().get("situationoptions");
            String priceleveloptions = (String) command.getParams().get("priceleveloptions");
            String sortorderoptions = (String) command.getParams().get("sortorderoptions");
            String onholdoptions = (String) command.getParams().get("onholdoptions");
            String financeoptions = (String) command.getParams().get("financeoptions");
            String tenderoptions = (String) command.getParams().get("tenderoptions");
            String menuoptions = (String) command.getParams().get("menuoptions");

            TableData used = null;
            // The guard rejects finance or tender changes on a booking that is a finance line, not
            // discountable, already captive supply, or itself a tender. It runs only when a single
            // reference matches; an empty list was already rejected above.
            if (updatetds == null || updatetds.isEmpty() || (updatetds.size() == 1 && (financeoptions != null || tenderoptions != null)))
            {
                for (TableData td : tabledata)
                {
                    // This compares Long ids with ==, so the lookup depends on how
                    // TableData.getId() is typed.
                    if (td.getId() == longid)
                    {
                        used = td;
                        break;
                    }
                }
                if (used != null && used.isFinance())
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_UPDATE_NOT_ALLOWED.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_UPDATE_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] { used.getArticleName() }));
                    sr.setParams(new Object[] { used.getArticleName() });
                    return new Result[] { sr };
                }
                // The discountable check uses the booking's own menu card and situation to find
                // its price.
                if (used != null && used.getArticle() != null)
                {
                    SalesArticlePrice articlePrice = used.getArticle().getPriceWithFallback(session, used.getMenuCard().getId(), used.getSituation().getId());
                    if (articlePrice != null && !articlePrice.isRabattable())
                    {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_NOT_RABATTABLE.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_NOT_RABATTABLE.getLongText(appctx.getLocale(), new Object[] { used.getArticleName() }));
                        sr.setParams(new Object[] { used.getArticleName() });
                        return new Result[] { sr };
                    }
                }
                if (used != null && used.getCaptiveSupplyfinanceType() != null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_IS_CAPITIVESUPPLY.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_IS_CAPITIVESUPPLY.getLongText(appctx.getLocale(), new Object[] { id }));
                    sr.setParams(new Object[] { id });
                    return new Result[] { sr };
                }
                if (used != null && used.getReferenceId() != null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_IS_TENDER.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_IS_TENDER.getLongText(appctx.getLocale(), new Object[] { id }));
                    sr.setParams(new Object[] { id });
                    return new Result[] { sr };
                }
            }

            // An options parameter without its matching value asks for the selectable choices. In
            // that case the list is returned and nothing is changed.
            if (priceoptions != null && priceobj == null
                    || situationoptions != null && situationobj == null
                    || priceleveloptions != null && pricelevelobj == null
                    || sortorderoptions != null && sortorderobj == null
                    || onholdoptions != null && onholdobj == null
                    || tenderoptions != null && tenderobj == null
                    || financeoptions != null && financeobj == null)
            {
                return getXmlUpdateList(appctx, session, command, updatetds, sr, priceoptions, situationoptions, priceleveloptions,
                    sortorderoptions, onholdoptions, financeoptions, tenderoptions, used);
            }
            // updatecount starts at the requested count and is reduced by each processed
            // reference's count, so the requested units are spread across the matched references.
            long updatecount = longcount.longValue();
            for (TableDataRefImpl td : updatetds)
            {
                // Of the references equal to this one, only the one whose main booking has the
                // requested id is changed; the others are skipped.
                ArrayList<TableDataRefImpl> orgtdrefs = cm.getEqualTableData(appctx, tabledata, td.getMainTableData().getId());
                TableDataRefImpl toUse = null;
                for (TableDataRefImpl refImpl : orgtdrefs)
                {
                    if (refImpl.getMainTableData().getId() == longid.longValue())
                    {
                        toUse = refImpl;
                        break;
                    }
                }
                if (toUse != null)
                {
                    // The stored record supplies the full count in the database, while orgcount
                    // and currentcount come from the compressed view.
                    TableData orgdatadb = TableDataDao.getInstance().read(appctx, toUse.getMainTableData().getId());
                    long orgcount = toUse.getMainTableData().getCount();
                    long currentcount = td.getMainTableData().getCount();
                    FinanceType financecapitivesupply = null;
                    // The captive-supply finance type of the first referenced booking that has one
                    // is kept for the tender discount line below.
                    for (TableData tdhb : toUse.getRefTableData())
                    {
                        if (tdhb.getCaptiveSupplyfinanceType() != null)
                        {
                            financecapitivesupply = tdhb.getCaptiveSupplyfinanceType();
                            break;
                        }
                    }

                    // A menu change is handled completely by updateMenu and skips every other
                    // attribute change and the count bookkeeping for this reference.
                    if (menuobj != null)
                    {
                        updateMenu(appctx, session, table, menuobj, toUse, bm, command, financecapitivesupply);
                        continue;
                    }
                    else
                    {
                        // When a finance change meets referenced bookings whose counts differ from
                        // the main count, the whole main reference is moved instead of a part.
                        if (finance != null && toUse.getRefTableData() != null)
                        {
                            for (TableData r : toUse.getRefTableData())
                            {
                                if (r.getCount() != orgcount)
                                {
                                    updatecount = orgcount;
                                    td = toUse;
                                    break;
                                }
                            }
                        }
                        // Equal counts mean the whole compressed group is selected, so the
                        // attributes are changed in place rather than by splitting off a new
                        // booking.
                        if (orgcount == updatecount)
                        {
                            // Here updatecount becomes the remainder left in the database record;
                            // for example, a stored count of 5 with 5 selected leaves 0.
                            updatecount = orgdatadb.getCount() - updatecount;
                            // update of article, not counts
                            if (price != null)
                            {
                                td.getMainTableData().setPricePerUnit(price);
                                // The balance is recomputed as count times the finance type's
                                // clearing factor times the unit price; for example, 2 units at
                                // 350 with factor 1 give 700.
                                td.getMainTableData().setBalance(td.getMainTableData().getCount() * td.getMainTableData().getFinanceType().getClearingFactor() * td.getMainTableData().getPricePerUnit());
                            }
                            if (situation != null)
                            {
                                td.getMainTableData().setSituation(situation);
                            }
                            if (pricelevel != null)
                            {
                                td.getMainTableData().setPriceLevel(pricelevel);
                                // The new price level's price is looked up with the session's site
                                // and menu card, not the booking's own.
                                Long pricePerUnit = td.getMainTableData().getArticle().getPriceWithFallback(appctx, session, session.getSite().getId(), session.getMenucard(appctx).getId(), pricelevel.getId());
                                if (pricePerUnit != null)
                                {
                                    td.getMainTableData().setPricePerUnit(pricePerUnit);
                                    td.getMainTableData().setBalance(td.getMainTableData().getCount() * td.getMainTableData().getFinanceType().getClearingFactor() * td.getMainTableData().getPricePerUnit());
                                }
                            }
                            if (sortorder != null)
                            {
                                td.getMainTableData().setSortOrder(sortorder);
                            }
                            if (onhold != null)
                            {
                                if ("on".equalsIgnoreCase(onhold))
                                {
                                    td.getMainTableData().setPrintOnHold(true);
                                }
                                else if ("off".equalsIgnoreCase(onhold))
                                {
                                    td.getMainTableData().setPrintOnHold(false);
                                }
                            }
                            if (tendernummer != null)
                            {
                                // A remainder of zero means the whole booking is used, so the
                                // tender then covers its full count.
                                if (updatecount == 0)
                                {
                                    updatecount = td.getMainTableData().getCount();
                                }
                                // The tender is booked as a one-unit clone that points back to the
                                // booking through its reference id.
                                TableData tendertd = (TableData) td.getMainTableData().clone();
                                Long pricetender = tenderarticle.getPriceWithFallback(appctx, session, tendertd.getSite().getId(), tendertd.getMenuCard().getId(), tendertd.getPriceLevel().getId());
                                tendertd.setReferenceId(td.getMainTableData().getId());
                                tendertd.setArticle(tenderarticle);
                                tendertd.setCount(1L);
                                tendertd.setArticleName(tenderarticle.getName());
                                tendertd.setPricePerUnit(pricetender);
                                tendertd.setBookDateTime(new Date());
                                tendertd.setBalance(1 * tendertd.getFinanceType().getClearingFactor() * pricetender);

                                TableData tenderrabatt = null;
                                // A free tender (price 0) never gets a captive-supply discount
                                // line.
                                if (pricetender != 0 && financecapitivesupply != null)
                                {
                                    tenderrabatt = (TableData)tendertd.clone();
                                    tenderrabatt.setArticleName(financecapitivesupply.getName());
                                    tenderrabatt.setCaptiveSupplyfinanceType(financecapitivesupply);
                                    int clearfactor = 1;
                                    double faktor = MathImpl.getInstance().convert(appctx, Long.valueOf(financecapitivesupply.getClearingRelative()));
                                    // The clearing relative value is treated as a percentage; for
                                    // example, 30 gives a factor of 0.70.
                                    double tmpfaktor = (100 - faktor) / 100d;
                                    long tdbalance = MathImpl.getInstance().convert(appctx, Double.valueOf((MathImpl.getInstance().convert(appctx, Long.valueOf(tendertd.getBalance())) * tmpfaktor) * 1.0));
                                    // The discount line's balance is the reduced amount minus the
                                    // full tender balance, which is a negative correction. For
                                    // example, a balance of 1000 with a factor of 0.70 gives 700 −
                                    // 1000 = −300.
                                    tenderrabatt.setBalance(tdbalance - tenderrabatt.getBalance());
                                    tenderrabatt.setPricePerUnit(tenderrabatt.getBalance() / tenderrabatt.getCount());
                                }
                                ArrayList<Result> resList = new ArrayList<Result>();
                                long tenderrabattunitprice = tenderrabatt == null ? 0 : tenderrabatt.getPricePerUnit();
                                // The voucher check uses the tender price plus the discount, which
                                // is the net per-unit amount. Any result it adds aborts the
                                // command before the tender is stored, though changes already made
                                // to earlier references stay in place.
                                isVoucheronTableValid(appctx, command, table, Long.valueOf(tenderrabattunitprice + tendertd.getPricePerUnit()), 1L, tendertd.getFinanceType(), tendertd.getArticleName(), resList);
                                if (!resList.isEmpty())
                                {
                                    return resList.toArray(new Result[resList.size()]);
                                }

                                bm.storeBookingInternal(appctx, session, tendertd, false);
                                if (tenderrabatt != null)
                                {
                                    bm.storeBookingInternal(appctx, session, tenderrabatt, false);
                                }
                            }
                            if (finance != null)
                            {
                                List<TableData> data = new ArrayList<TableData>();
                                // With part of the stored count remaining, one unit is split off
                                // into a new booking that gets the new finance type, while the
                                // original keeps the remainder.
                                if (orgdatadb.getCount() != updatecount && updatecount > 0)
                                {
                                    // add and update counts
                                    TableDataRefImpl tdinsert = td.clone();
                                    tdinsert.setCount(appctx, 1L);
                                    tdinsert.getMainTableData().setBalance(1 * tdinsert.getMainTableData().getFinanceType().getClearingFactor() * tdinsert.getMainTableData().getPricePerUnit());
                                    tdinsert.getMainTableData().getId();
                                    bm.storeBookingInternal(appctx, session, tdinsert, false, true);
                                    td.setCount(appctx, updatecount);
                                    bm.updateBooking(appctx, tabledata, td);
                                    data = new ArrayList<TableData>();
                                    data.add(tdinsert.getMainTableData());
                                    if (tdinsert.getRefTableData() != null)
                                    {
                                        data.addAll(tdinsert.getRefTableData());
                                    }
                                }
                                else
                                {
                                    data = new ArrayList<TableData>();
                                    data.add(td.getMainTableData());
                                    if (td.getRefTableData() != null)
                                    {
                                        data.addAll(td.getRefTableData());
                                    }
                                }
                                // The swap always moves the bookings from the sales finance type
                                // to the requested one.
                                if (data != null && data.size() > 0)
                                {
                                    ((FinanceCommandHandler)FinanceCommandHandler.getInstance()).swapFinanceType(appctx, session, bm.getFinanceTypeSales(appctx), finance, data.toArray(new TableData[data.size()]));
                                }
                            }
                            else
                            {
                                // Without a finance change the original count from the database is
                                // written back together with the changed attributes.
                                td.setCount(appctx, orgdatadb.getCount());
                                bm.updateBooking(appctx, tabledata, td);
                            }
                        }
                        else if (orgcount != updatecount)
                        {
                            // update of counts
                            long insertcount = updatecount;
                            // Splits off insertcount units as a new booking carrying the changes;
                            // the original keeps the database count minus that amount. For
                            // example, a stored count of 5 with 2 selected leaves 3.
                            updatecount = orgdatadb.getCount() - updatecount;
                            TableDataRefImpl tdinsert = td.clone();
                            tdinsert.setCount(appctx, insertcount);
                            // The balance is set before the price is replaced, so a new explicit
                            // price does not change the balance of the split-off booking; only a
                            // price-level change recomputes it.
                            tdinsert.getMainTableData().setBalance(insertcount * tdinsert.getMainTableData().getFinanceType().getClearingFactor() * tdinsert.getMainTableData().getPricePerUnit());
                            if (price != null)
                            {
                                tdinsert.getMainTableData().setPricePerUnit(price);
                            }
                            if (situation != null)
                            {
                                tdinsert.getMainTableData().setSituation(situation);
                            }
                            if (pricelevel != null)
                            {
                                tdinsert.getMainTableData().setPriceLevel(pricelevel);
                                Long pricePerUnit = tdinsert.getMainTableData().getArticle().getPriceWithFallback(appctx, session, session.getSite().getId(), session.getMenucard(appctx).getId(), pricelevel.getId());
                                if (pricePerUnit != null)
                                {
                                    tdinsert.getMainTableData().setPricePerUnit(pricePerUnit);
                                    tdinsert.getMainTableData().setBalance(insertcount * tdinsert.getMainTableData().getFinanceType().getClearingFactor() * tdinsert.getMainTableData().getPricePerUnit());
                                }
                            }
                            if (sortorder != null)
                            {
                                tdinsert.getMainTableData().setSortOrder(sortorder);
                                // Unlike the in-place path, the sort order here is also copied
                                // onto the referenced bookings of the split-off part.
                                for (TableData r : tdinsert.getRefTableData())
                                {
                                    r.setSortOrder(sortorder);
                                }
                            }
                            if (onhold != null)
                            {
                                if ("on".equalsIgnoreCase(onhold))
                                {
                                    tdinsert.getMainTableData().setPrintOnHold(true);
                                }
                                else if ("off".equalsIgnoreCase(onhold))
                                {
                                    tdinsert.getMainTableData().setPrintOnHold(false);
                                }
                            }
                            if (tdinsert.getMainTableData() != null)
                            {
                                tdinsert.getMainTableData().getId();
                                bm.storeBookingInternal(appctx, session, tdinsert, false, true);
                            }
                            // The original booking is updated only after the split-off part is
                            // stored.
                            td.setCount(appctx, updatecount);
                            bm.updateBooking(appctx, tabledata, td);
                            if (finance != null)
                            {
                                List<TableData> data = new ArrayList<TableData>();
                                data = new ArrayList<TableData>();
                                data.add(tdinsert.getMainTableData());
                                if (tdinsert.getRefTableData() != null)
                                {
                                    data.addAll(tdinsert.getRefTableData());
                                }
                                if (data != null && data.size() > 0)
                                {
                                    ((FinanceCommandHandler)FinanceCommandHandler.getInstance()).swapFinanceType(appctx, session, bm.getFinanceTypeSales(appctx), finance, data.toArray(new TableData[data.size()]));
                                }
                            }
                            if (tendernummer != null)
                            {
                                // The tender refers to the split-off booking, not the original, so
                                // it follows the moved units.
                                TableData tendertd = (TableData)tdinsert.getMainTableData().clone();
                                Long pricetender = tenderarticle.getPriceWithFallback(appctx, session, tendertd.getSite().getId(), tendertd.getMenuCard().getId(), tendertd.getPriceLevel().getId());
                                tendertd.setReferenceId(tdinsert.getMainTableData().getId());
                                tendertd.setArticle(tenderarticle);
                                tendertd.setCount(1L);
                                tendertd.setArticleName(tenderarticle.getName());
                                tendertd.setPricePerUnit(pricetender);
                                tendertd.setBookDateTime(new Date());
                                tendertd.setBalance(1 * tendertd.getFinanceType().getClearingFactor() * pricetender);

                                TableData tenderrabatt = null;
                                if (pricetender != 0 && financecapitivesupply != null)
                                {
                                    tenderrabatt = (TableData)tendertd.clone();
                                    tenderrabatt.setArticleName(financecapitivesupply.getName());
                                    tenderrabatt.setCaptiveSupplyfinanceType(financecapitivesupply);
                                    int clearfactor = 1;
                                    double faktor = MathImpl.getInstance().convert(appctx, Long.valueOf(financecapitivesupply.getClearingRelative()));
                                    double tmpfaktor = (100 - faktor) / 100d;
                                    long tdbalance = MathImpl.getInstance().convert(appctx, Double.valueOf((MathImpl.getInstance().convert(appctx, Long.valueOf(tendertd.getBalance())) * tmpfaktor) * 1.0));
                                    tenderrabatt.setBalance(tdbalance - tenderrabatt.getBalance());
                                    tenderrabatt.setPricePerUnit(tenderrabatt.getBalance() / tenderrabatt.getCount());
                                }
                                ArrayList<Result> resList = new ArrayList<Result>();
                                long tenderrabattunitprice = tenderrabatt == null ? 0 : tenderrabatt.getPricePerUnit();
                                isVoucheronTableValid(appctx, command, table, Long.valueOf(tenderrabattunitprice + tendertd.getPricePerUnit()), 1L, tendertd.getFinanceType(), tendertd.getArticleName(), resList);
                                if (!resList.isEmpty())
                                {
                                    return resList.toArray(new Result[resList.size()]);
                                }

                                bm.storeBookingInternal(appctx, session, tendertd, false);
                                if (tenderrabatt != null)
                                {
                                    bm.storeBookingInternal(appctx, session, tenderrabatt, false);
                                }
                            }
                        }
                    }
                    // Subtracts the units this reference held from the remaining request before
                    // the next reference is processed.
                    updatecount -= currentcount;
                }
            }
            sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_OK.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_OK.getLongText(appctx.getLocale(), new Object[0]));
            return new Result[] { sr };
        }
        catch (Throwable thrown)
        {
            // Any throwable, including checked ones, is passed on through rethrow instead of
            // being turned into a FAIL result.
            throw rethrow(thrown);
        }
    }




  private void updateMenu(ApplicationContext appctx, AmadeusSession session, TableHeader table, String menuobj, TableDataRefImpl td, BookingManager bm, Command command, FinanceType financecapitivesupply)
  {
    // Strips quotes and pipe characters so only the bare article text is parsed for id, type and
    // course.
    String article = menuobj.replaceAll("\"", "").trim().replaceAll("\\|", "");
    String nr = getId(article);
    String countstra = "1";
    int index1 = getCountIndex(nr);
    // A count prefix such as "3" before the separator splits "3x12" style ids into count 3 and
    // article number 12; without a separator the count stays 1.
    if (index1 != -1)
    {
      countstra = nr.substring(0, index1);
      nr = nr.substring(index1 + 1);
    }
    long count = 1;
    try
    {
      count = Long.parseLong(countstra);
    }
    catch (NumberFormatException ex)
    {
      // A non-numeric count prefix silently abandons the whole update, with nothing booked.
      return;
    }
    int tendernr = new Integer(nr);
    // The type value must match a CourseType constant after upper-casing, otherwise valueOf
    // throws.
    CourseDefinitionEntry.CourseType type = CourseDefinitionEntry.CourseType.valueOf(getValue(article, "type").toUpperCase());
    int coursenr = new Integer(getValue(article, "course").toUpperCase());
    SalesArticle tenderarticle = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, tendernr);
    CourseDefinitionEntry coursedefinitionentrynumber = CourseManagerImpl.getInstance().getCourseDefinitionEntry(appctx,
                                                                                                                 td.getMainTableData().getArticle(),
                                                                                                                 tenderarticle,
                                                                                                                 coursenr, type, true);

    // No course definition for this article, tender and course means nothing is booked.
    if (coursedefinitionentrynumber == null)
      return;

    TableData tendertd = BookingManagerImpl.getInstance().prepareBooking(appctx, table, session);
    tendertd.setCoursedefEntry(coursedefinitionentrynumber);
    Long pricetender = 0l;

    // The tender booking copies its tax, site, finance and price settings from the main booking
    // and points back to it through the reference id.
    tendertd.setProvisionFree(td.getMainTableData().isProvisionFree());
    tendertd.setVat(td.getMainTableData().getVat());
    tendertd.setSite(td.getMainTableData().getSite());
    tendertd.setSituation(td.getMainTableData().getSituation());
    tendertd.setFinanceType(td.getMainTableData().getFinanceType());

    tendertd.setAmount(td.getMainTableData().getAmount());

    tendertd.setPriceLevel(td.getMainTableData().getPriceLevel());
    tendertd.setReferenceId(td.getMainTableData().getId());

    tendertd.setCourseUnitPricePrint(pricetender);

    tendertd.setArticle(tenderarticle);
    // The booking itself is stored with count 1; the parsed count only enters the balance.
    tendertd.setCount(1l);
    tendertd.setArticleName(tenderarticle.getName());
    tendertd.setPricePerUnit(pricetender);
    tendertd.setCourseUnitPricePrint(0l);

    // Balance is count times clearing factor times unit price; pricetender is 0 here, so the
    // stored balance is always 0 whatever the count.
    tendertd.setBalance(count * tendertd.getFinanceType().getClearingFactor() * pricetender);

    bm.storeBookingInternal(appctx, session, tendertd, false);

    // Flushes so the stored booking is visible to the course recalculation that follows.
    appctx.getPersistencySession().flush();
    ((BookingManagerImpl) bm).recalcCourseCompilation(appctx, td.getMainTableData().getId(), session, session.getSite(), true);

  }

  private String getActionCancelPlu(String id, String priceobj, String pricelevelobj, String foridobj, String table)
  {
    String result = "cancel plu " + id;
    if (priceobj != null)
      result += " price " + priceobj;
    if (pricelevelobj != null)
      result += " pricelevel " + pricelevelobj;
    if (foridobj != null)
      result += " for " + foridobj;
    if (table != null)
      result += " from table " + table;
    return result;
  }

  private String getActionCancelId(String id, String table)
  {
    String result = "cancel id " + id;
    if (table != null)
      result += " from table " + table;
    return result;
  }

  private String getActionCancelLast(String table)
  {
    String result = "cancel last";
    if (table != null)
      result += " from table " + table;
    return result;
  }

  private String getActionCancelAll(String table)
  {
    String result = "cancel all";
    if (table != null)
      result += " from table " + table;
    return result;
  }

  // Derives an int-sized id from the current time, keeping at most nine digits
  private int getTransactionid()
  {
    String transid = Long.toString(System.currentTimeMillis());
    if (transid.length() > 9)
    {
      // With a 13-digit millis string, takes the nine digits before the last one, dropping the
      // final millisecond digit and the leading digits; nine digits always fit in an int.
      return Integer.parseInt(transid.substring(transid.length() - 10, transid.length() - 1));
    }
    else
    {
      return Integer.parseInt(transid);
    }

  }



  /**
 * Handles article commands from terminals. Every path answers with a single Result whose Amadeus
 * code and message explain the outcome.
 */


	/**
	 * Cancels articles on the current table as requested by the command
	 * @param appctx
	 * @param command
	 * @return
	 */
	private Result[] cancelArticle(ApplicationContext appctx, Command command) {
		// sr keeps INFO/SUCCESS unless it is replaced by a failure below. The "reasons listed"
		// return reuses it, so that reply is a success result with a different Amadeus code.
		SimpleResult sr = new SimpleResult( command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
				command.getAction() );
		// A missing session or waiter falls through to the INVALID_SESSION result at the end of
		// the method.
		AmadeusSession session = (AmadeusSession)appctx.getObject( "AMADEUS_SESSION" );
		if (session != null && session.getWaiter()!=null) {


			// The terminal must be started before any cancellation checks run.
			if ( ! session.isTerminalOpen() ) {
				Result result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_TERMINAL, command.getSubject(),	command.getAction() );
				result.setAmadeusCode( CodeDefinition.TERMINAL_NOT_STARTED.toString() );
				result.setAmadeusMessage( CodeDefinition.TERMINAL_NOT_STARTED.getLongText( appctx.getLocale(), session.getTerminal().getNumber() ) );
				result.setParams( new Object[] {command.getId(),  "syntax"} );
				return new Result[]{result};
			}

			// First check if the waiter has the permission to star a table. Without the permission we also have to check whether
			// a table was opened
			if (!"Y".equals( session.getParameter( WaiterRolePermissions.STAR_TABLE.name() ) ) && session.getTable() == null) {

				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
				sr.setAmadeusMessage( CodeDefinition.TABLE_OPEN_REQUIRED.getLongText( appctx.getLocale() ) );
				return new Result[]{sr};
			}

			// line can only be canceled if booking after finance is allowed for the table
			if ( !isBookAfterFinanceAllowed(appctx, session.getTable()) ) {
				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_AFTER_FINANCE.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_AFTER_FINANCE.getLongText( appctx.getLocale() ) );
				return new Result[]{sr};
			}

			// This refuses the cancel when waiterNotallowedBook reports that the waiter may not
			// book on this table. The message used is the "not after split" one.
			if ( waiterNotallowedBook(appctx, session.getTable(), session.getWaiter() , session, command) ) {
				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.getLongText( appctx.getLocale() ) );
				return new Result[]{sr};
			}

			BookingManager bm = (BookingManager)(ApplicationController.getInstance().getBusinessService( appctx, "BookingManager" ));
			String id = command.getId();

			String countstr = "1";
			// A leading count is split off the command id. "3x12" and "3*12" both give count 3 and
			// id "12". 'x' is looked for before '*', and an id with neither keeps count 1.
			int index = id.indexOf( 'x' );
			if (index == -1)
				index = id.indexOf( '*' );

			if (index != -1) {
				countstr = id.substring( 0, index );
				id = id.substring( index + 1 );
			}

			long count = 1;
			try {
				count = Long.parseLong( countstr );
			} catch (NumberFormatException nfe) {
				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), countstr ) );
				sr.setParams( new Object[] { countstr } );
				return new Result[]{sr};
			}

			// A count of 0 is rejected. Long.parseLong accepts a negative count such as "-2x12",
			// and that value is passed on unchanged.
			if (count == 0) {

				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText( appctx.getLocale(), countstr ) );
				sr.setParams( new Object[] { countstr } );
				return new Result[]{ sr };
			}

			String priceobj = (String) command.getParams().get( "price" );
			String pricelevelobj = (String) command.getParams().get( "pricelevel" );
			String sortorderobj = (String) command.getParams().get( "sortorder" );
			String financeobj = (String) command.getParams().get( "finance" );
			String onholdobj = (String) command.getParams().get( "onhold" );

			// get table from the session
			TableHeader tableheader = session.getTable();
			Long forid = null;
			String foridobj = (String) command.getParams().get( "tabledataid" );
			if (foridobj != null) {
				try {
					forid = Long.parseLong( foridobj );
				} catch (NumberFormatException nfe) {
					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
							command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), foridobj ) );
					sr.setParams( new Object[]{foridobj} );
					return new Result[] { sr };
				}
			}

			// Check to see if there is a different table specified for
			// this command. If so use that one instead if
			// available.
			String table = (String) command.getParams().get( "table" );
			// A table number written with a comma is turned into dot form, so "12,1" becomes
			// "12.1" before it is compared and opened.
			if ( table != null && table.toString().indexOf(',') != -1 )
				table = table.replace( ',', '.' ); // convert from europe format to US

			// A table is only opened when it differs from the session table. The session is then
			// saved so later commands see the new table.
			if ( table != null && (tableheader == null || ! table.toString().equals( tableheader.getTableNumber() ) ) ) { // only open the table if the table is not already the current table
				tableheader = bm.openTable( appctx, table, session );
				session.setTable( tableheader );
				// update session
				((AmadeusSessionManager) (ApplicationController.getInstance().getBusinessService( appctx, "AmadeusSessionManager" )))
				.saveSession( appctx, session );
			}

			// This covers both an unopened session table with no "table" parameter and an
			// openTable call that returned null.
			if ( tableheader == null ) {

				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_TABLE.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_TABLE.getLongText( appctx.getLocale() ) );
				return new Result[]{sr};
			}


			// Check all the other values
			// reason
			int reason = 0;
			// A reason of 0 means "none given". A given reason must parse as an int and match the
			// number of a known CancellationReason. An empty or null list rejects every given
			// reason.
			String reasonobj = (String) command.getParams().get( "reason" );
			if (reasonobj != null) {
				try {
					reason = Integer.parseInt( reasonobj );
				} catch (NumberFormatException nfe) {
					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
							command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), reasonobj ) );
					sr.setParams( new Object[] { reasonobj } );
					return new Result[] { sr };
				}

				// now check if the reason is known in the system
				CancellationReason[] reasons = (CancellationReason[]) ((DataAccessObject) (ApplicationController.getInstance().getBusinessService( appctx, "CancellationReasonDao" ))).readAll( appctx, null );
				boolean found = false;
				if (reasons != null) {
					for (CancellationReason cr : reasons) {
						if (cr.getNumber() == reason) {
							found = true;
							break;
						}
					}
				}
				if ( !found ) {
					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
							command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), reasonobj ) );
					sr.setParams( new Object[] { reasonobj } );
					return new Result[] { sr };
				}
			}

			// -- addinfo
			String addinfoobj = StringUtils.trimToNull( (String) command.getParams().get( "addinfo" ) );
			if (addinfoobj != null) {
				try {
					addinfoobj = new String( Base64.decode( addinfoobj ), "UTF-8" );
				} catch (Exception exc) {
					addinfoobj = null;
				}
			}

			// remember the highest table data id on the table before the cancellation is created
			long previousid = 0;
			long testid = 0;
			TableData[] tabledata = tableheader.getData( appctx );
			if (tabledata != null && tabledata.length >0 ){
				for (TableData tableData2 : tabledata ) {
					if ( tableData2.getId() > testid)
						testid = tableData2.getId();
				}
				previousid = testid;
			}
			command.getParams().put("previousid", previousid );

			ArrayList<TableDataRefImpl> canceltds = null;
			CompressionManager cm = (CompressionManager) (ApplicationController.getInstance().getBusinessService( appctx, "CompressionManager" ));
			// The table data is read again here rather than reusing the array above.
			tabledata = tableheader.getData( appctx );
			if (tabledata != null) {

				// Ids are matched in this order: "last", an explicit "id" parameter, "slip",
				// "all", then a PLU given with the "plu" parameter. Any other id is invalid input.
				if ( id.equalsIgnoreCase( "last" ) ) {

					TableDataRefImpl canceltd = cm.getLastTableDataRefNotPrinted(appctx, tabledata );

					if (canceltd != null) {
						if ( canceltds == null)
							canceltds = new ArrayList<TableDataRefImpl>();

						canceltds.add( canceltd );
					}
				} else if ( command.getParams().get( "id" ) != null ) {

					String cancelidstr = (String) command.getParams().get( "id" );
					String cancelcountstr = "1";

					index = getCountIndex( cancelidstr );
					if (index != -1) {
						// The "id" parameter can carry its own count, such as "-2x45" or "2x45". A
						// leading sign is skipped, so both give count "2" and id "45". This count
						// is separate from the one taken from the command id above.
						if (cancelidstr.substring( 0, 1 ).equals( "-" ) || cancelidstr.substring( 0, 1 ).equals( "+" ) )
							cancelcountstr = cancelidstr.substring( 1, index );
						else
							cancelcountstr = cancelidstr.substring( 0, index );
						cancelidstr = cancelidstr.substring( index + 1 );
					}
					long longid = 0;
					long longcount = 0;
					try {
						longid = Long.parseLong( cancelidstr );
					} catch (NumberFormatException nfe) {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
								command.getSubject(), command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
						sr.setAmadeusMessage( ( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), cancelidstr ) ));
						sr.setParams( new Object[] { cancelidstr } );
						return new Result[] { sr };
					}
					try {
						longcount = Long.parseLong( cancelcountstr );
					} catch (NumberFormatException nfe) {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
						sr.setAmadeusMessage( ( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), cancelcountstr ) ));
						sr.setParams( new Object[] { cancelcountstr } );
						return new Result[] { sr };
					}

					// The lookup narrows step by step. It tries unprinted lines with this id
					// first, then any line with this id, then a single line by id. From that line
					// it searches again by PLU, price, price level, sort order and finance.
					canceltds = cm.getTableDataByIdNotPrinted(appctx, tabledata, longid, longcount );
					if (canceltds == null || canceltds.isEmpty()) {
						canceltds = cm.getTableDataById(appctx, tabledata, longid, longcount );
						if (canceltds == null || canceltds.isEmpty()) {
							// Cancellation could be triggered by a menu sub item which has no id.
							TableData cancelplutd = bm.getTableDataById( tabledata, longid );
							if (cancelplutd != null) {

								// This could also be a tender, an item with a different finance, or a captive supply article cancellation
								if (cancelplutd.getArticle().getType() == SalesArticleType.TENDER) {
									// A tender line is cancelled by booking a negative count
									// against its main line, not through storeCancel. That needs
									// the CANCEL_IMMEDIATE permission, and a course compilation
									// main line is refused.
									TableDataRefImpl newtdref = getMainAndDataRef(bm, cancelplutd, tabledata);

									if (newtdref != null) {

										if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_IMMEDIATE.name() ) )) {
											// Cancel of course compilation not allowed
											if ( newtdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION ) {
												return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
											}
											// validate the amount to cancel for the tender
											if ( ! isTenderInputOk(newtdref, cancelplutd.getArticle().getNumber(), longcount) ) {
												return resultError ( appctx, command, Severity.FAIL, Code.INVALID_INPUT, CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT,  new Object[0]) ;
											}
											command.getParams().put("cancelimmidate", Boolean.TRUE);
											command.getParams().put("cancelplutd", cancelplutd);
											Site site = session.getSite();
											MenuCard menucard = session.getMenucard(appctx);
											String plulist = session.getPluList();
											String plu = String.valueOf(cancelplutd.getArticle().getNumber());
											// The count is passed as "-" plus the count, so book()
											// creates the reverse entry. The parent line is the
											// main table data id found above.
											return book( appctx, session, menucard, site, plulist, command, plu, "-" + cancelcountstr, financeobj,
													pricelevelobj, null, priceobj,  sortorderobj, Long.valueOf(newtdref.getMainTableData().getId()).toString(),	addinfoobj,
													false, false, null, BOOKMENU.NORMAL, true );
										}
										return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
									}
									return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
								}

								// a negative finance items so never created by a pos
								if ( cancelplutd.getFinanceType().isCancel() || cancelplutd.getFinanceType().isDirectCancel() ){
									sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction() );
									sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
									sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale(), cancelidstr ) );
									sr.setParams( new Object[] { cancelidstr } );
									return new Result[] { sr };
								}

								// repeat the search but this time find the cancellations by plunumber. Hopefully the cancellation PLU
								// is the same PLU that was booked. It order to enforce this some more we only select items which have the same plunumber, price, price level,
								// sort order, and finance as the item to be cancelled
								canceltds = cm.getTableDataByPluNotPrinted(appctx, tabledata, session.getPluList(), cancelplutd.getArticle().getNumber(),
										cancelplutd.getPricePerUnit(), cancelplutd.getPriceLevel().getNumber(), cancelplutd.getSortOrder().getNumber(), cancelplutd.getFinanceType().getNumber(), (onholdobj!=null), longcount);
								// if not found, pick one
								if (canceltds == null || canceltds.isEmpty()) {
									canceltds = cm.getTableDataByPlu(appctx, tabledata, session.getPluList(), cancelplutd.getArticle().getNumber(),
											cancelplutd.getPricePerUnit(), cancelplutd.getPriceLevel().getNumber(), cancelplutd.getSortOrder().getNumber(), cancelplutd.getFinanceType().getNumber(), (onholdobj!=null), longcount );
								}
							}
						}
					}

					// If still not found read the table data directly; a captive supply entry may no longer be on the table.
					if (canceltds == null || canceltds.isEmpty()) {
						// When nothing matches on the table, the line is read by id from storage.
						// If it carries a captive supply finance type, it goes to
						// storeCancelCappitiveSupply and returns early. Otherwise the id is
						// rejected.
						TableData tdcancel = TableDataDao.getInstance().read( appctx, longid );
						if ( tdcancel != null && tdcancel.getCaptiveSupplyfinanceType()!= null){
							return storeCancelCappitiveSupply( appctx, command, session, tdcancel, bm, cm, tableheader);
						}

						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale(), cancelidstr ) );
						sr.setParams( new Object[] { cancelidstr } );
						return new Result[] { sr };
					}
				} else if ( id.equalsIgnoreCase( "slip" ) ) {

					// the slip is either for a single statement or for a group of statement; a group of statements is colleted in the table data ref
					if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_SLIP.name() ) )) {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
						return new Result[] { sr };
					}
					canceltds = cm.getSlipTableDataRef(appctx, tabledata );
				} else if ( id.equalsIgnoreCase( "all" ) ) {

					if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_TABLE.name() ) )) {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
						return new Result[] { sr };
					}
					canceltds = cm.getAllTableDataRef(appctx, tabledata );
				} else {

					// cancel by plu: find the article and then the matching lines on the table
					if(command.getParams().get("plu") != null) {

						DataAccessObject salesarticledao = (DataAccessObject)( ApplicationController.getInstance().getBusinessService( appctx, "SalesArticleDao" ) );

						SalesArticle article = bm.getArticle( appctx, id, session.getPluList() );
						int plunumber = 0;

						// there is no article with this number
						if (article == null) {

							try {
								plunumber = Integer.parseInt( id );
							} catch (Exception exc) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), id ) );
								sr.setParams( new Object[] { id } );
								return new Result[] { sr };
							}

							ArrayList<Result>resList = new ArrayList<Result>();

							Changeable<Boolean> plunumberenteredflag = new Changeable<Boolean>( false );
							article = isArticleValid(appctx, command, session, id, "0", null, count, plunumberenteredflag, false, resList);
							if ( article != null ) {
								plunumber = article.getNumber();
								id = "" + plunumber;
							}
						} else {
							plunumber = PluNumberManagerImpl.getInstance().getPluNumber( appctx, id, session.getPluList() );

						}

						Long pricelong = null;
						if (priceobj != null) {
							double price = 0d;
							try {
								price = Double.parseDouble( priceobj );
							} catch (NumberFormatException nfe) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), priceobj ) );
								sr.setParams( new Object[] { priceobj } );
								return new Result[] { sr };
							}

							// The entered price is converted to the internal long form before it
							// is compared with table lines.
							pricelong = MathImpl.getInstance().convert( appctx, Double.valueOf( price ) );
						}
						Integer pricelevel = null;
						if (pricelevelobj != null) {
							try {
								pricelevel = Integer.parseInt( pricelevelobj );
							} catch (NumberFormatException nfe) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), pricelevelobj ) );
								sr.setParams( new Object[] { pricelevelobj } );
								return new Result[] { sr };
							}
						}
						Integer sortorder = null;
						if (sortorderobj != null) {
							try {
								sortorder = Integer.parseInt( sortorderobj );
							} catch (NumberFormatException nfe) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), sortorderobj ) );
								sr.setParams( new Object[] { sortorderobj } );
								return new Result[] { sr };
							}
						} else if (article != null && article.getSortOrder() != null) {
							sortorder = article.getSortOrder().getNumber();
						} else {

							// use the sort order of the last sort order line on the table
							if (tabledata != null) {
								for (int i = tabledata.length - 1; i >=0; i--) {
									if ( tabledata[i].getArticle() != null && tabledata[i].getArticle().getType() == SalesArticleType.SORTORDER ) {
										sortorder = tabledata[i].getArticle().getSortOrder().getNumber();
										break;
									}
								}
							}
						}

						Integer finance = null;
						if (financeobj != null) {
							try {
								finance = Integer.parseInt( financeobj );
							} catch (NumberFormatException nfe) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), financeobj ) );
								sr.setParams( new Object[] { financeobj } );
								return new Result[] { sr };
							}

							FinanceType financeType = bm.getFinanceType( appctx, finance );

							// A PLU cancel may not name a captive supply finance type.
							if ( financeType != null && financeType.isCaptiveSupply()) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,command.getSubject(),command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), financeobj ) );
								sr.setParams( new Object[] { financeobj } );
								return new Result[] { sr };
							}
						}

						// a tender is cancelled against the last line not printed
						if ( article != null && article.getType() != null && article.getType() == SalesArticleType.TENDER ){

							TableDataRefImpl lasttdref = cm.getLastTableDataRefNotPrinted(appctx, tabledata );
							if ( lasttdref != null ){

								if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_IMMEDIATE.name() ) )) {

									// Cancel of course compilation not allowed
									if ( lasttdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION ) {
										return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
									}

									if ( ! isTenderInputOk(lasttdref, article.getNumber(), count) ) {

										return resultError ( appctx, command, Severity.FAIL, Code.INVALID_INPUT, CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT,  new Object[0]) ;
									}
									for (TableData d : lasttdref.getRefTableData()) {

										if (d.getArticle() != null && d.getArticle().getNumber() == article.getNumber() && d.getCount() > 0 && d.getFinanceType().isSales()) {
											command.getParams().put("cancelplutd", d);
											break;
										}
									}
									command.getParams().put("cancelimmidate", Boolean.TRUE);
									Site site = session.getSite();
									MenuCard menucard = session.getMenucard(appctx);
									String plulist = session.getPluList();
									return book( appctx, session, menucard, site, plulist, command, id, "-" + countstr, financeobj,
											pricelevelobj, null, priceobj,  sortorderobj, Long.valueOf(lasttdref.getMainTableData().getId()).toString(),	addinfoobj,
											false, false, null, BOOKMENU.NORMAL, true );

								}
								return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
							}
							return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
						}
						// Find the table data
						canceltds =cm.getTableDataByPluNotPrinted(appctx, tabledata, session.getPluList(), plunumber, pricelong, pricelevel, sortorder, finance, (onholdobj!=null), count );
						// if not found, pick one
						if (canceltds == null || canceltds.isEmpty()) {
							canceltds =cm.getTableDataByPlu(appctx, tabledata, session.getPluList(), plunumber, pricelong, pricelevel, sortorder, finance, (onholdobj!=null), count );
						}
					} else {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), id ) );
						sr.setParams( new Object[] { id } );
						return new Result[] { sr };
					}
				}
			}

			if (canceltds != null && !canceltds.isEmpty()) {

				// We found a cancellation, if it includes a captive supply then we have to first switch the captive supply to Sales

				// check for a captive supply type
				FinanceType csft = cm.includesFinanceCaptiveSupply(canceltds);

				if (csft != null) {
					((FinanceCommandHandler) FinanceCommandHandler.getInstance()). swapFinanceType( appctx, session, csft, bm.getFinanceTypeSales( appctx ), false );
				}

				// Is for one of the lines not printed, then this is the line cancel
				if (!cm.isPrinted(canceltds)) {

					if ( id.equalsIgnoreCase( "last" ) ) {

						if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_LINE.name() ) )) {
							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
									command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						}
					} else if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_IMMEDIATE.name() ) )) {

						// it is allowed so we allow.

					} else {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),	command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
						return new Result[] { sr  };
					}
					// if this is not the line cancel then some correction is requested on the table
				} else {

					if ( id.equalsIgnoreCase( "last" ) ) {

						if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CORRECT_TABLE.name() ) )) {
							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
									command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						}
					} else {

						if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CORRECT_TABLE.name() ) )) {
							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
									command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						}
					}

					// If there is supposed to be a cancellation reason, then we look at the command to see if there is one. The reason
					// is supposed to the passed as a parameter. If it is not there then we display the reasons
					String reasons = null;
					SalesArticlePrice price = null;
					for (TableDataRefImpl canceltd: canceltds) {

						price = canceltd.getMainTableData().getArticle().getPriceWithFallback( session, canceltd.getMainTableData().getMenuCard().getId(), canceltd.getMainTableData().getSite().getId() );

						// With no reason given, a reason is required when the price marks it
						// mandatory or the waiter role demands one. The reason list is returned
						// with an action that repeats this cancel, and nothing is stored yet.
						if ( reason == 0 && ( ( price != null && price.isCancellationReasonMandatory() ) || "Y".equals( session.getParameter( WaiterRoleCancellation.CANCELLATIONREASON.name() ) ) ) ) {
							Map<String, Object> params = new HashMap<String, Object>();
							if (id.equalsIgnoreCase( "last" )) {
								// pass the table number if it is available
								params.put("action", getActionCancelLast(table) );
							} else if (id.equalsIgnoreCase( "all" )) {
								params.put("action", getActionCancelAll(table) );
							} else {
								params.put("action", (command.getParams().get("plu") != null) ? getActionCancelPlu(command.getId(), priceobj, pricelevelobj, foridobj, table) : getActionCancelId((String)command.getParams().get("id"), table) );
							}
							reasons = CancellationReasonSectionGenerator.getInstance().getSectionData( appctx, null, null, params, false );
							if (reasons != null) {
								command.getParams().put( "cancellationreasons", reasons );
								sr.setAmadeusCode( CodeDefinition.ARTICLE_CANCEL_REASONSLISTED.toString() );
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_REASONSLISTED.getLongText( appctx.getLocale() ) );
								return new Result[] { sr };
							} else {

								// we have a problem, it was indicated that the cancellation reason is mandatory. but
								// no reasons listed. The only way we can handle this is by not making a cancellation
								// and informing the waiter
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),	command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOREASONS.toString());
								sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_NOREASONS.getLongText( appctx.getLocale() ) );
								return new Result[] { sr };
							}
						}
					}
				}
				// This is a sanity check, if for any reason one of the items found is a captive supply item then we
				// do not allow the cancellation.
				for (TableDataRefImpl tdref : canceltds) {

					if (tdref.isArticle() && tdref.getMainTableData() != null && tdref.getMainTableData().getFinanceType().isCaptiveSupply()) {

						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), Long.valueOf(tdref.getMainTableData().getId())  ) );
						sr.setParams( new Object[] { Long.valueOf(tdref.getMainTableData().getId())  } );
						return new Result[] { sr };
					}
				}

				// check if we do not allow cancels after subtotal
				if ( "Y".equals( session.getParameter( WaiterRolePermissions.WR_CANCEL_AFTER_SUBTOTAL_PROHIBITED.name() ) ) ) {

					// Only the first found line is compared. If its id is at or below the last
					// finance subtotal id, it was booked before that subtotal and cannot be
					// cancelled.
					long subtotalid = cm.lastFinanceSubTotalId(cm.getAllTableDataRef(appctx, tabledata));

					if (canceltds.get(0).getMainTableData().getId() <= subtotalid) {

						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),	command.getAction() );
						sr.setAmadeusCode(CodeDefinition.SUBTOTAL_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.SUBTOTAL_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
						return new Result[] { sr };
					}
				}

				// did we cancel a finance or payment? Local vouchers may be cancelled.
				ArrayList<TableDataRefImpl> finances = new ArrayList<TableDataRefImpl>();
				// Finance and payment lines cannot be cancelled here, except local vouchers.
				for ( TableDataRefImpl tableDataRefImpl : cm.includesFinances( canceltds ) ) {
					if (!tableDataRefImpl.getMainTableData().isLocalVoucher()){
						finances.add( tableDataRefImpl );
					}
				}
				if (finances != null && finances.size() > 0) {

					// yes we did
					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
					return new Result[] { sr };
				}

				// Now do the actual cancellation.
				storeCancel( appctx, session, tabledata, bm, tableheader, canceltds, reason, addinfoobj, false, command );

				// if the table was not printed, immidiate rejects will be allowed
				if (canceltds != null && canceltds.size() > 0 && !canceltds.get(0).getMainTableData().isPrinted())
					command.getParams().put( "cancelimmidate", Boolean.TRUE );

			} else {

				// no matching lines found: fall back to a general or a subsequent cancellation

				Map<String, Boolean> plunumber2entered = new HashMap<String, Boolean>();
				plunumber2entered.put( "plunumber", Boolean.FALSE );

				// getArticle reads the "plunumber" entry of this map, which is set to false
				// beforehand.
				SalesArticle article = getArticle( appctx, session, bm, id, plunumber2entered );


				Site site = session.getSite();
				MenuCard menucard = session.getMenucard(appctx);

				// If there are rules that the cancellation reason should be asked, then we issue a warning
				if ( article != null ) {

					// The same mandatory-reason rule as for found lines is applied, using the
					// price from the session's menu card and site.
					SalesArticlePrice price = article.getPriceWithFallback( session, menucard.getId(), site.getId() );

					if ( reason == 0 && ( ( price != null && price.isCancellationReasonMandatory() ) || "Y".equals( session.getParameter( WaiterRoleCancellation.CANCELLATIONREASON.name() ) ) ) ) {
						Map<String, Object> params = new HashMap<String, Object>();
						if (id.equalsIgnoreCase( "last" )) {
							params.put("action", getActionCancelLast(table) );
						} else if (id.equalsIgnoreCase( "all" )) {
							params.put("action", getActionCancelAll(table) );
						} else {
							params.put("action", (command.getParams().get("plu") != null) ? getActionCancelPlu(command.getId(), priceobj, pricelevelobj, foridobj, table) : getActionCancelId((String)command.getParams().get("id"), table) );
						}

						String reasons = CancellationReasonSectionGenerator.getInstance().getSectionData( appctx, null, null, params, false );
						if (reasons != null) {
							command.getParams().put( "cancellationreasons", reasons );
							sr.setAmadeusCode( CodeDefinition.ARTICLE_CANCEL_REASONSLISTED.toString() );
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_REASONSLISTED.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						} else {

							// we have a problem, it was indicated that the cancellation reason is mandatory. But
							// no reasons listed. The only way we can handle this is by not making a cancellation
							// and informing the waiter
							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),	command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOREASONS.toString());
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOREASONS.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						}
					}
				}

				// first try a general cancellation
				if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCELLATION_GENERAL.name() ) )) {

					// The boolean passed as true marks a general cancellation, and false a
					// subsequent one. A failed general cancel of "last" gets its own message code.
					if (!storeCancel( appctx, session, bm, tableheader, id, count, priceobj, true, reason, addinfoobj ) ) {

						if ( id.equalsIgnoreCase( "last" ) ) {

							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),	command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_LAST_NOT_ALLOWED.toString());
							sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_LAST_NOT_ALLOWED.getLongText( appctx.getLocale(), id ) );
							return new Result[] { sr };
						}
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_ARTICLE, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_ARTICLE.toString());
						sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_INVALID_ARTICLE.getLongText( appctx.getLocale(), id ) );
						return new Result[] { sr };
					}
				}
				// otherwise try a subsequent cancellation
				else if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCELLATION_SUBSEQUENT.name() ) )) {

					if (!storeCancel( appctx, session, bm, tableheader, id, count, priceobj, false, reason, addinfoobj ) ) {

						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_ARTICLE, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_ARTICLE.toString());
						sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_INVALID_ARTICLE.getLongText( appctx.getLocale(), id ) );
						return new Result[] { sr };
					}
				} else {

					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
							command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
					return new Result[] { sr };
				}
			}

			// The success code is only reached after the lines were stored or a general or
			// subsequent cancel succeeded.
			sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_OK.toString());
			sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_OK.getLongText( appctx.getLocale() ) );
			return new Result[] { sr };

		} else {
			sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction() );
			sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_INVALID_SESSION.getLongText( appctx.getLocale() ) );
			return new Result[] { sr };
		}
	}



  /**
 * Handler for an article command.
 *
 */


    /**
     * Stores a article cancel on table or voucher
     *
     * @param appctx - The application context.
     * @param data   - The tabledata of the query.
     * @param bm     - The current BookingManager.
     * @param table  - The current table header.
     * @param tdrefs the list of tdrefs to cancel
     */
    private void storeCancel(final ApplicationContext appctx, final AmadeusSession session, final TableData[] data, final BookingManager bm, final TableHeader table, final ArrayList<TableDataRefImpl> tdrefs,
        final int reason, final String addinfoobj, final boolean allreadyDelivered, final Command command) {
        try {
            if (tdrefs != null) {
                setSignature(appctx, tdrefs);
                for (final TableDataRefImpl tdref : tdrefs) {
                    // Rows whose main finance type is not a sales type are cancelled as payments.
                    // Everything else, including rows with no finance type, goes through the
                    // article cancel path.
                    if (tdref.getMainTableData() != null && tdref.getMainTableData().getFinanceType() != null && !tdref.getMainTableData().getFinanceType().isSales()) {
                        storePaymentCancel(appctx, session, bm, tdref, reason, addinfoobj, command);
                    } else {
                        // This applies only to an unprinted course compilation. Its printed
                        // component rows are booked back onto the table as plain articles before
                        // the compilation itself is cancelled.
                        if (tdref.getMainTableData().getArticle() != null && tdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION && !tdref.getMainTableData().isPrinted() && tdref.getMainTableData().getFinanceType().isSales()) {
                            for (final TableData t : data) {
                                if (t.getReferenceId() != null && t.getArticle() != null) {
                                    if (tdref.getMainTableData().getId() == t.getReferenceId()) {
                                        // A printed component with a course definition entry is
                                        // revived as a standalone booking, priced at the current
                                        // price for the session's site, menu card and price level.
                                        if (t.isPrinted() && t.getCoursedefEntry() != null) { // voucherabbrechung, bei wiederaufleben muss der artikel auf den tisch gelegt werden
                                            final TableData tobook = (TableData)t.clone();
                                            tobook.setCount(t.getCount());
                                            final Site site = session.getSite();
                                            final MenuCard menucard = session.getMenucard(appctx);
                                            final Integer pricelevel = session.getPriceLevel(appctx);
                                            final Long pricePerUnit =
                                            t.getArticle().getPriceWithFallback(appctx, session, site.getId(), menucard.getId(), pricelevel);

                                            tobook.setPricePerUnit(pricePerUnit);

                                            // The balance is the count times the current unit
                                            // price. For example, 2 units at 350 give a balance of
                                            // 700.
                                            tobook.setBalance(tobook.getCount() * tobook.getPricePerUnit());
                                            tobook.setFinanceType(t.getFinanceType());
                                            // The clone loses its reference and course entry, so
                                            // it is no longer tied to the compilation being
                                            // cancelled.
                                            tobook.setReferenceId(null);
                                            tobook.setPrintAt(t.getPrintAt());
                                            tobook.setPrinted(t.isPrinted());
                                            tobook.setBonNumbers(t.getBonNumbers());
                                            tobook.setReferenceId(null);
                                            tobook.setCoursedefEntry(null);
                                            bm.storeBooking(appctx, session, tobook, false);
                                            ApplicationController.getInstance().getEasyLogger().info("Book", "Artikel wieder auf Tisch gebucht  " + tobook.getArticleName());
                                        }
                                    }
                                }
                            }
                        }
                        // The cancel booking is stored after any components have been revived, so
                        // the revived rows are already on the table.
                        storeCancel(appctx, session, data, bm, table, tdref, reason, addinfoobj, allreadyDelivered);
                    }
                }
            }
        } catch (final Throwable thrown) {
            // rethrow checked exceptions (e.g. from clone) unchecked
            throw rethrow(thrown);
        }
    }

    /**
     * Sets signature for tabledata and ref tabledata elements of the tdrefs list
     *
     * @param appctx  - The application context.
     * @param dataref the list of tabledatarefs where signature should be written in db
     */
    private void setSignature(final ApplicationContext appctx, final ArrayList<TableDataRefImpl> dataref) {
        String sig;
        for (final TableDataRefImpl tdref : dataref) {
            final Comparator<TableData> c = new TableDataComparator();
            // The reference list is sorted before any signature is calculated, so the signatures
            // come out the same whatever order the references were loaded in.
            Collections.sort(tdref.getRefTableData(), c);
            sig = tdref.getCalculatedSignature();
            // The signature is written straight to the database and also set on the in-memory
            // object, so later bookings of this object carry the value that was stored.
            appctx.getPersistencySession().executeJdbcCommand("UPDATE TableData SET signature = '" + sig + "' WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + tdref.getMainTableData().getId() + ";\r\n");
            tdref.getMainTableData().setSignature(sig);
            // Each referenced row gets its own signature, calculated after the sort, and it is
            // stored the same way as the main row's.
            for (final TableData td : tdref.getRefTableData()) {
                sig = td.getCalculatedSignature();
                appctx.getPersistencySession().executeJdbcCommand("UPDATE TableData SET signature = '" + sig + "' WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + td.getId() + ";\r\n");
                td.setSignature(sig);
            }
        }
    }

    /**
     * stores a payment cancellation if the main finance type is not a sales type
     *
     * @param appctx          - The application context.
     * @param bm              - The booking manager
     * @param tdref           the tableadataref to cancel
     * @param reason          - The reason of the cancelling.
     * @param addinfoobj      - Additional information for the cancelling.
     * @param command         - the fascade command
     */
    private void storePaymentCancel(final ApplicationContext appctx, final AmadeusSession session, final BookingManager bm, final TableDataRefImpl tdref, final int reason, final String addinfoobj,
        final Command command) {
        final TableData td = tdref.getMainTableData();
        // A local voucher is debited by the negated balance of the row before the row itself is
        // reversed.
        if (td.isLocalVoucher()) {
            // Debit the voucher for the cancelled amount
            final Map<String, Object> params = new HashMap<>();
            params.put("table", td.getTableHeader());
            params.put("financetype", td.getFinanceType());
            VoucherLocalSPImpl.getInstance().bookAmount(appctx, td.getFinanceExtendedInfo().getAccountId(), MathImpl.getInstance().convert(appctx, -td.getBalance()), params);
            // If this voucher was the covercharge of the table, remove the cover charge from table.
            if (session.getTable().getCoverCharge() != null && session.getTable().getCoverCharge().longValue() == td.getId()) {
                session.getTable().setcoverCharge(null);
                appctx.getPersistencySession().save(session.getTable());
                appctx.getPersistencySession().flush();
            }
            // This flag tells the caller that a discount-like cancel took place.
            command.getParams().put("cancel.rabatt", "Y");
        }
        // Now change the voucher article booking and create link
        td.setCount(-td.getCount());
        td.setAmount(-td.getAmount());
        td.setBalance(-td.getBalance());
        final CancellationReason c = (CancellationReason) CancellationReasonDao.getInstance().readByNumber(appctx, reason);
        if (c != null) {
            td.setCancellationReason(c.getId());
        }
        td.setAdditionalInformation(addinfoobj);
        // The reversed row points at its own id, so it stays linked to the row it reverses when it
        // is stored.
        td.setReferenceId(td.getId());
        td.setArticleName(td.getArticleName());
        // The signature is recalculated after the values are negated, so it matches the reversed
        // values.
        td.setSignature(td.getCalculatedSignature());
        bm.storeBooking(appctx, session, td, false);
    }

    /**
     * stores cappitve supply positon cancel
     *
     * @param appctx         - The application context.
     * @param data           - The tabledata of the query.
     * @param bm             - The current BookingManager.
     * @param cm             - The current CompressionManager
     * @return an error Result[] if some occurs
     */
    private Result[] storeCancelCappitiveSupply(final ApplicationContext appctx, final Command command, final AmadeusSession session, final TableData data, final BookingManager bm,
        final CompressionManager cm, final TableHeader table) {
        if (data.getArticle() != null && data.getArticle().getId() != 0 && data.getFinanceType().isSales()) {
            final long orgCoung = data.getCount();
            // Captive supply positions can only be cancelled when their count is 1 or less. Larger
            // counts are rejected with a fail result naming the article.
            if (orgCoung > 1) {
                final SimpleResult sr =
                new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {data.getArticleName()}));
                sr.setParams(new Object[] {data.getArticleName()});
                return new Result[] {sr};
            }
            // A non-null result from the booking manager is returned unchanged in place of the
            // success result.
            final Result[] result = bm.storeCancelCappitiveSupply(appctx, command, session, data, bm, cm, table, null);
            if (result != null) {
                return result;
            }
        }
        // This point is also reached when the row is not a sales article, and it then reports
        // success without cancelling anything.
        command.getParams().put("cancel.rabatt", "Y");
        final SimpleResult sr =
        new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_OK.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_OK.getLongText(appctx.getLocale()));
        return new Result[] {sr};
    }

    /**
     * Stores a article cancel on table
     *
     * @param appctx  - The application context.
     * @param data    - The tabledata of the query.
     * @param bm      - The current BookingManager.
     * @param table   - The current table header.
     * @param tdref   the tabledataref to cancel
     * @param reason  - The reason of the cancelling.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void storeCancel(final ApplicationContext appctx, final AmadeusSession session, final TableData[] data, final BookingManager bm, final TableHeader table, final TableDataRefImpl tdref,
        final int reason, final String addinfoobj, final boolean allreadyDelivered) {
        final TableData td = tdref.getMainTableData();

        // A new booking row is prepared for the cancel, and the original row stays unchanged.
        final TableData newtd = bm.prepareBooking(appctx, table, session);
        // The original row is looked up in the query data because its amount and balance are the
        // basis for the proportional values below.
        final TableData orgtd = bm.getTableDataById(data, td.getId());
        if (td.getArticle() != null && td.getArticle().getId() != 0 && td.getFinanceType().isSales()) {
            // Three cancellation types are possible. Already delivered items use the menu
            // cancellation type, printed items the plain cancellation type, and unprinted items
            // the direct cancellation type.
            if (allreadyDelivered) {
                newtd.setFinanceType(bm.getFinanceTypeMenuCancellation(appctx));
            } else if (td.isPrinted()) {
                newtd.setFinanceType(bm.getFinanceTypeCancellation(appctx));
            } else {
                newtd.setFinanceType(bm.getFinanceTypeDirectCancellation(appctx));
            }
            // Captive supply rows cancel with a negated count. Other sales rows keep the count and
            // rely on the cancellation finance type.
            if (td.getFinanceType().isCaptiveSupply()) {
                newtd.setCount(-td.getCount());
            } else {
                newtd.setCount(td.getCount());
            }
            // The amount is scaled by count. If the original has 3 units and an amount of 900,
            // cancelling 2 gives 600. The long division needs the original count to be non-zero.
            newtd.setAmount(newtd.getCount() * orgtd.getAmount() / orgtd.getCount());
            newtd.setCourseUnitPricePrint(td.getCourseUnitPricePrint());
        } else { // payment
            newtd.setFinanceType(td.getFinanceType());
            newtd.setCount(-td.getCount());
            newtd.setAmount(-td.getAmount());
        }
        newtd.setReferenceId(td.getId());
        newtd.setCoursedefEntry(td.getCoursedefEntry());
        newtd.setArticle(td.getArticle());
        newtd.setMenuCard(session.getMenucard(appctx));
        newtd.setSite(session.getStandardSite());
        newtd.setSituation(session.getOverrideSite());
        newtd.setArticleName(td.getArticleName());
        newtd.setProvisionFree(td.isProvisionFree());
        newtd.setPricePerUnit(td.getPricePerUnit());
        // The balance is scaled the same way and then multiplied by the clearing factor of the
        // cancellation finance type. For example, 2 of 3 units with a balance of 900 and a factor
        // of -1 give -600.
        newtd.setBalance(newtd.getCount() * orgtd.getBalance() / orgtd.getCount() * newtd.getFinanceType().getClearingFactor());
        newtd.setPriceLevel(td.getPriceLevel());
        newtd.setVat(td.getVat());
        final CancellationReason c = (CancellationReason) CancellationReasonDao.getInstance().readByNumber(appctx, reason);
        if (c != null) {
            newtd.setCancellationReason(c.getId());
        }
        newtd.setAdditionalInformation(addinfoobj);
        newtd.setWaiterTeam(td.getWaiterTeam());
        newtd.setSortOrder(td.getSortOrder());
        newtd.setPrintOnHold(td.isPrintOnHold());
        newtd.setSignature(td.getSignature());
        // A captive supply cancel stores a negated unit price and is marked as printed.
        if (td.getCaptiveSupplyfinanceType() != null) {
            newtd.setCaptiveSupplyfinanceType(td.getCaptiveSupplyfinanceType());
            newtd.setPricePerUnit(td.getPricePerUnit() * -1);
            newtd.setPrinted(true);
        }
        // With quantity control active, the cancelled count is added back to the article's stock
        // and flushed at once.
        if (td.getArticle().isQuantityControlActive()) {
            final long quantity = MathImpl.getInstance().convert(appctx, Double.valueOf(td.getCount()));
            td.getArticle().setCurrentQuantity(td.getArticle().getCurrentQuantity() + quantity);
            appctx.getPersistencySession().save(td.getArticle());
            appctx.getPersistencySession().flush();
        }

        // The last flag is true only when referenced rows exist, because those rows are booked
        // against the id returned here.
        final long refid = bm.storeBooking(appctx, session, newtd, tdref.getRefTableData() != null && !tdref.getRefTableData().isEmpty());
        // A result of -1 means no id came back, so no referenced rows are cancelled.
        if (refid != -1 && tdref.getRefTableData() != null && !tdref.getRefTableData().isEmpty()) {
            // cancel all refelementes of td
            final TableData[] withoutcancel = CompressionManagerImpl.getInstance().getCompressedData(appctx, data);
            // When the compressed data has at most one entry, the split line is only moved and not
            // cancelled.
            if (withoutcancel.length <= 1) {
                // splitzeile wird bei nur 1 eintrag in der comporedlist ebenfalls abgebrochen, wird nun verhindert, damit diese nur gerueckt wird
                return;
            }
            // the ids that has to be ignored in case for split and move, the assinged tabledata are canceled and booked twice in the chain
            final List<Long> idstoignor = new ArrayList<>();
            // Entry pairs that already cancel each other out are collected here so they are not
            // cancelled a second time. A pair is a positive row and a negative row that share this
            // main row, the count with opposite sign, the article number and the captive supply
            // type, or both have no captive supply type.
            for (final TableData chaintd : data) {
                if (chaintd.getReferenceId() != null) {
                    if (tdref.getMainTableData().getId() == chaintd.getReferenceId() && chaintd.getArticle() != null && chaintd.getCount() > 0) {
                        final boolean isbh = chaintd.getCaptiveSupplyfinanceType() != null;
                        for (final TableData cancel : data) {
                            if (cancel.getReferenceId() != null) {
                                if (tdref.getMainTableData().getId() == cancel.getReferenceId() && cancel.getReferenceId() != null && !idstoignor.contains(cancel.getId())) {
                                    if (cancel.getReferenceId() != null && !idstoignor.contains(cancel.getId()) && cancel.getArticle() != null && cancel.getCount() * -1 == chaintd.getCount() &&
                                        cancel.getArticle().getNumber() == chaintd.getArticle().getNumber()) {
                                        if (isbh && cancel.getCaptiveSupplyfinanceType() != null) {
                                            if (chaintd.getCaptiveSupplyfinanceType().getNumber() == cancel.getCaptiveSupplyfinanceType().getNumber()) {
                                                // Both ids of a matched pair are ignored, and the
                                                // inner search stops at the first match, so each
                                                // positive row consumes only one cancel row.
                                                idstoignor.add(chaintd.getId());
                                                idstoignor.add(cancel.getId());
                                                break;
                                            }
                                        } else {
                                            if (!isbh && cancel.getCaptiveSupplyfinanceType() == null) {
                                                idstoignor.add(chaintd.getId());
                                                idstoignor.add(cancel.getId());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
            // Only referenced rows that point at the main row and are not in an ignored pair get
            // their own cancel booking.
            for (final TableData chaintd : tdref.getRefTableData()) {

                if (chaintd.getReferenceId() == null) {
                    continue;
                }

                if (idstoignor.contains(chaintd.getId())) {
                    continue;
                }

                if (tdref.getMainTableData().getId() != chaintd.getReferenceId()) {
                    continue;
                }

                final TableData orgchaintd = bm.getTableDataById(data, chaintd.getId());
                final TableData newchaintd = bm.prepareBooking(appctx, table, session);
                // A captive supply row keeps its own finance type. Other rows use the cancellation
                // or direct cancellation type, depending on whether the main row was printed.
                if (chaintd.getFinanceType().isCaptiveSupply()) {
                    newchaintd.setFinanceType(chaintd.getFinanceType());
                } else if (td.isPrinted()) {
                    newchaintd.setFinanceType(bm.getFinanceTypeCancellation(appctx));
                } else {
                    newchaintd.setFinanceType(bm.getFinanceTypeDirectCancellation(appctx));
                }
                // Each chain cancel is linked to the main cancel booking just stored, not to the
                // original main row.
                newchaintd.setReferenceId(refid);
                final String tenderFactor = session.getParameter(ParameterDefinition.CommonStuff.TENDER_FACTOR.name());
                long count = 1;
                // The count depends on the tender factor parameter, and switching on a string
                // needs that parameter to be non-null.
                switch (tenderFactor) {
                case "tenderfactormain":
                    // With the main tender factor, a count of zero is treated as 1.
                    count = chaintd.getCount() == 0 ? 1 : chaintd.getCount();
                    break;
                case "tenderindependent":
                    // With independent tenders, a count of zero or less falls back to the count of
                    // the original row in the query data.
                    count = chaintd.getCount();
                    if (count <= 0) {
                        count = orgchaintd.getCount();
                    }
                    break;
                // With no setup, the count is 1, and course compilations keep their own non-zero
                // count.
                default: // tenderfactorlocal or no setup
                    count = count < 0 ? -1 : 1;
                    if (orgtd.getArticle() != null && orgtd.getArticle().getType() == SalesArticleType.COURSE_COMPILATION) {
                        count = chaintd.getCount() == 0 ? 1 : chaintd.getCount();
                    }
                    break;
                }
                // The count is written back onto the referenced row, and rows that end up with
                // zero are skipped.
                chaintd.setCount(count);
                if (chaintd.getCount() == 0) {
                    continue;
                }

                if (chaintd.getFinanceType().isCaptiveSupply()) {
                    newchaintd.setCount(-chaintd.getCount());
                } else {
                    newchaintd.setCount(chaintd.getCount());
                }
                // The amount and balance are scaled like those of the main row. For example, 1 of
                // 2 units with an amount of 400 gives 200. This needs a non-zero original count.
                newchaintd.setAmount(newchaintd.getCount() * orgchaintd.getAmount() / orgchaintd.getCount());
                newchaintd.setArticle(chaintd.getArticle());
                newchaintd.setMenuCard(session.getMenucard(appctx));
                newchaintd.setSite(session.getStandardSite());
                newchaintd.setSituation(session.getOverrideSite());
                newchaintd.setPricePerUnit(chaintd.getPricePerUnit());
                newchaintd.setBalance(newchaintd.getCount() * orgchaintd.getBalance() / orgchaintd.getCount() * newchaintd.getFinanceType().getClearingFactor());
                newchaintd.setPriceLevel(chaintd.getPriceLevel());
                newchaintd.setVat(chaintd.getVat());
                if (c != null) {
                    newchaintd.setCancellationReason(c.getId());
                }
                newchaintd.setAdditionalInformation(addinfoobj);
                newchaintd.setWaiterTeam(chaintd.getWaiterTeam());
                newchaintd.setSortOrder(chaintd.getSortOrder());

                newchaintd.setSignature(chaintd.getSignature());
                newchaintd.setCaptiveSupplyfinanceType(chaintd.getCaptiveSupplyfinanceType());
                newchaintd.setArticleName(chaintd.getArticleName());
                newchaintd.setCourseUnitPricePrint(chaintd.getCourseUnitPricePrint());
                // A captive supply chain cancel stores a negated unit price.
                if (newchaintd.getCaptiveSupplyfinanceType() != null) {
                    newchaintd.setPricePerUnit(chaintd.getPricePerUnit() * -1);
                }
                // The stock is raised by the chain cancel's own count, which is negative for
                // captive supply rows.
                if (newchaintd.getArticle().isQuantityControlActive()) {
                    final long quantity = MathImpl.getInstance().convert(appctx, Double.valueOf(newchaintd.getCount()));
                    newchaintd.getArticle().setCurrentQuantity(newchaintd.getArticle().getCurrentQuantity() + quantity);
                    appctx.getPersistencySession().save(newchaintd.getArticle());
                    appctx.getPersistencySession().flush();
                }
                // The internal store is used here because these rows hang off the main cancel
                // booking.
                bm.storeBookingInternal(appctx, session, newchaintd, false);
            }
        }
    }

    /**
     * Returns the article specified by the given id.
     *
     * @param appctx 			- The application context.
     * @param session 			- The current session.
     * @param bm       			- The current BookingManager.
     * @param id                - The article number or plu number.
     * @param plunumber2entered - A map to store, if the plu number was used, in order to display it correctly later.
     * @return The selected article, if existing, otherwise null.
     */
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    private SalesArticle getArticle(final ApplicationContext appctx, final AmadeusSession session, final BookingManager bm, final String id, final Map<String, Boolean> plunumber2entered) {
        final DataAccessObject salesarticledao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
        SalesArticle article = null;
        String plulist = session.getPluList();
        // An empty PLU list is replaced by "0" before the lookup.
        if (plulist.isEmpty()) {
            plulist = "0";
        }

        int number = 0;
        try {
            // Blank ids are not looked up, and null is returned for them.
            if (StringUtils.trimToNull(id) != null) {
                // Try to find the article by its PLU number.
                article = bm.getArticle(appctx, id, plulist);
                //When the PLU is not found the value is interpreted as number
                if (article == null) {
                    // A non-numeric id throws NumberFormatException here, and the search falls
                    // through to the name lookup.
                    number = Integer.parseInt(id);
                    article = (SalesArticle)salesarticledao.readByNumber(appctx, number);
                } else {
                    number = PluNumberManagerImpl.getInstance().getPluNumber(appctx, id, plulist);
                    // This records that a PLU number was entered, so it can be displayed correctly
                    // later.
                    plunumber2entered.put("plunumber", true);
                }
            }
        } catch (final NumberFormatException exc) {
            // Try to find by name
            article = (SalesArticle)salesarticledao.readByName(appctx, id);
        }
        return article;
    }



    private boolean storeCancel(ApplicationContext appctx, AmadeusSession session,
                                BookingManager bm, TableHeader table, String id, long count,
                                Object priceobj, boolean check, int reason, String addinfoobj) {
        // The map acts as an out parameter: getArticle sets "plunumber" to true when the id was
        // matched as a PLU number.
        Map<String, Boolean> plunumber2entered = new HashMap<>();
        plunumber2entered.put("plunumber", false);
        SalesArticle article = getArticle(appctx, session, bm, id, plunumber2entered);
        if (article == null || article.getId() == 0) {
            return false;
        }

        String plulist = session.getPluList();
        // An empty PLU list is replaced by "0" before the PLU lookup.
        if (plulist.isEmpty()) {
            plulist = "0";
        }
        Long pricePerUnit = null;
        Integer pricelevel = null;
        // A PLU-specific price level is used only when the article was found through a PLU number.
        if (plunumber2entered.get("plunumber")) {
            PluNumber plu = article.getPluNumber(appctx, plulist, id);
            if (plu != null) {
                pricelevel = plu.getPriceLevel();
            }
        }

        // An entered price takes precedence over any stored price; it must be a string that
        // Double.parseDouble accepts, or parsing throws.
        if (priceobj != null) {
            double price = Double.parseDouble((String) priceobj);
            pricePerUnit = MathImpl.getInstance().convert(appctx, Double.valueOf(price));
        }

        Site site = session.getSite();
        MenuCard menucard = session.getMenucard(appctx);

        if (pricelevel == null) {
            pricelevel = session.getPriceLevel(appctx);
        }

        if (pricePerUnit == null) {
            pricePerUnit = article
                    .getPriceWithFallback(appctx, session, site.getId(),
                            menucard.getId(), pricelevel);
        }
        // No booking is made when neither an entered nor a stored price exists.
        if (pricePerUnit == null) {
            return false;
        }

        FinanceType finance = bm.getFinanceTypeCancellation(appctx);
        // Worked example: count 2, clearing factor -1, price 350 gives a balance of -700.
        long balance = count * finance.getClearingFactor() * pricePerUnit;
        TableData newtd = bm.prepareBooking(appctx, table, session);
        newtd.setFinanceType(finance);
        newtd.setArticle(article);
        newtd.setMenuCard(menucard);
        newtd.setSite(session.getStandardSite());
        newtd.setSituation(session.getOverrideSite());
        newtd.setCount(count);
        newtd.setPricePerUnit(pricePerUnit);
        newtd.setBalance(balance);
        PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance()
                .readByNumber(appctx, pricelevel);
        newtd.setPriceLevel(pl);
        int vatlevel = session.getVatLevel();
        newtd.setVat(article.getVatWithFallback(session, site.getId(), menucard.getId(),
                vatlevel));
        CancellationReason c =
                (CancellationReason) CancellationReasonDao.getInstance().readByNumber
                (appctx, reason);
        // An unknown reason number leaves the cancellation reason unset instead of failing.
        if (c != null) {
            newtd.setCancellationReason(c.getId());
        }
        newtd.setAdditionalInformation(addinfoobj);
        if (article.getFinanceType() != null && !article.getFinanceType()
                .isSales()) {
            newtd.setFinanceType(article.getFinanceType());
            // Articles with a non-sales finance type reverse the sign of count and amount
            newtd.setCount(-newtd.getCount());
            newtd.setAmount(-newtd.getAmount());
            newtd.setBalance(
                    newtd.getCount() * newtd.getFinanceType().getClearingFactor() * pricePerUnit);

        }
        if (newtd.getArticle().isQuantityControlActive()) {
            // The count is converted the same way as an entered price, so stock is kept in the
            // same units as prices.
            long quantity = MathImpl.getInstance().convert(appctx, Double.valueOf(newtd.getCount()));
            newtd.getArticle().setCurrentQuantity(
                    newtd.getArticle().getCurrentQuantity() + quantity);
            appctx.getPersistencySession().save(newtd.getArticle());
            appctx.getPersistencySession().flush();
        }
        boolean usehibernate = false;
        SalesArticlePrice price = article
                .getPriceWithFallback(session, menucard.getId(), site.getId());
        if (price != null && price.getChainArticles().size() > 0) {
            // Split up chain article
            usehibernate = true;
        }
        long refid = bm.storeBooking(appctx, session, newtd, usehibernate);
        if (refid != -1 && price != null && price.getChainArticles().size() > 0) {
            // Split up chain article
            Collection<SalesArticle> chainarticles = price.getChainArticles();
            for (SalesArticle chainarticle : chainarticles) {
                TableData chaindata = bm.prepareBooking(appctx, table, session);
                // Each chain row references the id of the previous stored booking, not always the
                // main one, because refid is reassigned after every chain booking.
                chaindata.setReferenceId(refid);
                chaindata.setFinanceType(bm.getFinanceTypeCancellation(appctx));
                chaindata.setArticle(chainarticle);
                chaindata.setMenuCard(menucard);
                chaindata.setSite(session.getStandardSite());
                chaindata.setSituation(session.getOverrideSite());
                chaindata.setCount(count);
                long chainprice = chainarticle
                        .getPriceWithFallback(appctx, session, site.getId(),
                                menucard.getId(), session.getPriceLevel(appctx));
                chaindata.setPricePerUnit(chainprice);
                chaindata.setBalance(count * finance.getClearingFactor() * chainprice);
                chaindata.setPriceLevel(pl);
                chaindata
                        .setVat(chainarticle
                                .getVatWithFallback(session, site.getId(), menucard
                                        .getId(), vatlevel));
                if (chaindata.getArticle().isQuantityControlActive()) {
                    long quantity = MathImpl.getInstance().convert
                            (appctx, Double.valueOf(chaindata.getCount()));
                    chaindata.getArticle()
                            .setCurrentQuantity(chaindata.getArticle().getCurrentQuantity() +
                                    quantity);
                    appctx.getPersistencySession().save(chaindata.getArticle());
                    appctx.getPersistencySession().flush();
                }
                refid = bm.storeBooking(appctx, session, chaindata, false);
            }
        }
        // Only the result of the last store decides success; an earlier chain booking returning -1
        // is not seen if a later one succeeds.
        return refid != -1;
    }

    /**
     * Rows are read by position: 0 number, 3 PLU number, 5 price, 6 article id; open price, fax
     * and weight flags are appended to the end of each matching row.
     */
    private void setArticleData(List<List<Object>> articles, int id, Long price,
                                String openprice, String withfax, String weight) {
        List<Integer> indexes = getArticleIndex(articles, id);
        if (indexes != null) {
            for (Integer index : indexes) {
                String plunumber = (String) articles.get(index).get(3);
                // A row without a PLU number takes the article number instead.
                if (plunumber == null) {
                    articles.get(index).set(3, articles.get(index).get(0));
                }
                Long articleprice = (Long) articles.get(index).get(PRICEINDEX);
                if (articleprice == null) {
                    articles.get(index).set(PRICEINDEX, price);
                }
                // These fields are appended on every call, so an article matched by several price
                // rows gets them more than once.
                articles.get(index).add(openprice);
                articles.get(index).add(withfax);
                articles.get(index).add(weight);
            }
        }
    }

    private List<Integer> getArticleIndex(List<List<Object>> articles, int id) {
        List<Integer> result = new ArrayList<>();
        if (articles != null) {
            for (int i = 0; i < articles.size(); i++) {
                // Column 6 must hold a non-null Integer, or unboxing throws.
                int articleid = (Integer) articles.get(i).get(6);
                if (articleid == id) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    /**
     * Fills id2pricelevel and raises max2pricelevel's "max" entry, which must already be present;
     * returns distinct ids joined as "1,2,", with a trailing comma.
     */
    private String getArticleIds(List<List<Object>> articles, Map<Integer, Integer> id2pricelevel,
                                 Map<String, Integer> max2pricelevel) {
        List<String> articleids = new ArrayList<>();
        for (List<Object> detail : articles) {
            int index = 0;
            String number = (String) detail.get(index++);
            String name = (String) detail.get(index++);
            String displayname = (String) detail.get(index++);
            String type = (String) detail.get(index++);
            String plunumber = (String) detail.get(index++);
            BigInteger price = (BigInteger) detail.get(index++);
            Integer id = (Integer) detail.get(index++);
            if (!articleids.contains(id.toString())) {
                articleids.add(id.toString());
            }
            String sapricelevelstr = (String) detail.get(index++);
            // A null or "0" level means none is set; a PLU level processed after the article level
            // overwrites it for the same id.
            if (sapricelevelstr != null && !"0".equals(sapricelevelstr)) {
                Integer sapricelevel = Integer.parseInt(sapricelevelstr);
                id2pricelevel.put(id, sapricelevel);
                if (sapricelevel > max2pricelevel.get("max")) {
                    max2pricelevel.put("max", sapricelevel);
                }
            }
            String plupricelevelstr = (String) detail.get(index++);
            if (plupricelevelstr != null && !"0".equals(plupricelevelstr)) {
                Integer plupricelevel = Integer.parseInt(plupricelevelstr);
                id2pricelevel.put(id, plupricelevel);
                if (plupricelevel > max2pricelevel.get("max")) {
                    max2pricelevel.put("max", plupricelevel);
                }
            }
        }
        // With an empty article list this returns an empty string, which setArticlePrices treats
        // as nothing to price.
        String ids = "";
        for (String id : articleids) {
            ids += id + ",";
        }
        return ids;
    }

    private void setArticlePrices(ApplicationContext appctx, List<List<Object>> articles,
                                  Map<Integer, Integer> id2pricelevel, String articleids,
                                  int maxpricelevel, int pricelevel, Integer siteid,
                                  Integer menucardid) {
        // The id string arrives with a trailing comma, as built by getArticleIds; it is stripped
        // here, so an empty string means no rows and no query at all.
        if (!articleids.isEmpty()) {
            articleids = articleids.substring(0, articleids.length() - 1);
            String pricelevelcolumns = "";
            // Only columns up to the highest level in use are selected; with maxpricelevel 0 no
            // column is built and no query runs.
            for (int i = 1; i <= maxpricelevel; i++) {
                pricelevelcolumns = pricelevelcolumns + "price" + i + ",";
            }
            if (!pricelevelcolumns.isEmpty()) {
                pricelevelcolumns = pricelevelcolumns
                        .substring(0, pricelevelcolumns.length() - 1);
                String pricessql = "SELECT menucard_id, site_id, article_id, open_price, " +
                        "with_fax, weighting_article, " + pricelevelcolumns +
                        " FROM SalesArticlePrices WHERE organization_id = " +
                        appctx.getOrganizationId() +
                        " AND is_active = 'Y' AND menucard_id = " + menucardid +
                        " AND site_id = " + siteid + " AND article_id IN (" + articleids + ") ";
                // Each UNION branch adds a fallback where site or menu card is 0; when the given
                // id is already 0 that branch would only repeat the first query, so it is skipped.
                if (siteid > 0) {
                    pricessql = pricessql + "UNION ";
                    pricessql = pricessql + "SELECT menucard_id, site_id, article_id, " +
                            "open_price, with_fax, weighting_article, " + pricelevelcolumns +
                            " FROM SalesArticlePrices WHERE organization_id = " +
                            appctx.getOrganizationId() + " AND is_active = 'Y' AND " +
                            "menucard_id = " + menucardid + " AND site_id = 0 AND " +
                            "article_id IN (" + articleids + ") ";
                }
                if (menucardid > 0) {
                    pricessql = pricessql + "UNION ";
                    pricessql = pricessql + "SELECT menucard_id, site_id, article_id, " +
                            "open_price, with_fax, weighting_article, " + pricelevelcolumns +
                            " FROM SalesArticlePrices WHERE organization_id = " +
                            appctx.getOrganizationId() + " AND is_active = 'Y' AND " +
                            "menucard_id = 0 AND site_id = " + siteid + " AND " +
                            "article_id IN (" + articleids + ") ";
                }
                if (siteid > 0 && menucardid > 0) {
                    pricessql = pricessql + "UNION ";
                    pricessql = pricessql + "SELECT menucard_id, site_id, article_id, " +
                            "open_price, with_fax, weighting_article, " + pricelevelcolumns +
                            " FROM SalesArticlePrices WHERE organization_id = " +
                            appctx.getOrganizationId() + " AND is_active = 'Y' AND " +
                            "menucard_id = 0 AND site_id = 0 AND article_id IN (" +
                            articleids + ") ";
                }
                // Rows come back with specific site and menu card first and the 0 rows last;
                // setArticleData only fills a price that is still null, so the first row seen for
                // an article wins.
                pricessql = pricessql + "ORDER BY Site_id DESC, menucard_id DESC";
                List<List<Object>> prices = appctx.getPersistencySession()
                        .executeJdbcQueryArray(pricessql);
                if (prices != null && !prices.isEmpty()) {
                    for (List<Object> detail : prices) {
                        int index = 0;
                        Integer pricemenuid = (Integer) detail.get(index++);
                        Integer pricesiteid = (Integer) detail.get(index++);
                        Integer articleid = (Integer) detail.get(index++);
                        String openprice = (String) detail.get(index++);
                        String withfax = (String) detail.get(index++);
                        String weight = (String) detail.get(index++);
                        Long[] pricearray = new Long[maxpricelevel];
                        for (int j = 0; j < maxpricelevel; j++) {
                            pricearray[j] = (Long) detail.get(index++);
                        }
                        int articlepricelevel = pricelevel;
                        if (id2pricelevel.containsKey(articleid)) {
                            articlepricelevel = id2pricelevel.get(articleid);
                        }
                        // Price columns are price1..priceN, so level 3 reads pricearray[2]; a
                        // level of 0 or one above maxpricelevel would index outside the array.
                        Long price = pricearray[articlepricelevel - 1];
                        // A missing or zero price at the chosen level falls back to the first
                        // price level.
                        if (price == null || price == 0) {
                            price = pricearray[0];
                        }
                        setArticleData(articles, articleid, price, openprice, withfax, weight);
                    }
                }
            }
        }
    }

    /**
     * Runs backwards so removing a row does not shift the indexes still to be visited.
     */
    private void removeArticlesWithoutPrice(List<List<Object>> articles) {
        for (int i = articles.size() - 1; i >= 0; i--) {
            if (articles.get(i).get(PRICEINDEX) == null) {
                articles.remove(i);
            }
        }
    }

    /**
     * Parses "from-until": "5" gives 5..5, "-5" gives 1..5, "5-" gives 5..Integer.MAX_VALUE; text
     * commands leave both at 0.
     */
    private void getNumberFromUntil(Command command, boolean text,
                                    Map<String, Integer> number2fromuntil) {
        int numberfrom = 0;
        int numberuntil = 0;
        if (!text) {
            int index = command.getId().indexOf("-");
            if (index == -1) {
                numberfrom = new Integer(command.getId());
                numberuntil = numberfrom;
            }
            else {
                if (index == 0) {
                    numberfrom = 1;
                }
                else {
                    numberfrom = new Integer(command.getId().substring(0, index));
                }
                if (index == command.getId().length() - 1) {
                    numberuntil = Integer.MAX_VALUE;
                }
                else {
                    numberuntil = new Integer(command.getId().substring(index + 1,
                            command.getId().length()));
                }
            }
        }
        number2fromuntil.put("from", numberfrom);
        number2fromuntil.put("until", numberuntil);
    }

    /**
     * An 'x' takes precedence over '*'; -1 means no count separator.
     */
    private int getCountIndex(String id) {
        int index = id.indexOf('x');
        if (index == -1) {
            index = id.indexOf('*');
        }
        return index;
    }

    private String insertExtendedInfo(String sql, String insertsql, boolean extendedinfo) {
        if (extendedinfo) {
            // Inserts the extra columns before every " FROM" in the SQL, including any in
            // subqueries.
            String result = sql.replace(" FROM", insertsql);
            return result;
        }
        return sql;
    }

    private boolean waiterNotallowedBook(ApplicationContext appctx, TableHeader table,
                                         Waiter waiter, AmadeusSession session, Command commando) {
        // Returns true only when splitting is active for an open table with a split id, the
        // article separation parameter is "Y", and the split is neither entirely from this table
        // nor from the master waiter nor limited to allowed articles.
        if(table==null||waiter==null) return false;
        if(table.getAccountingType()==AccountingType.OPENTABLE) {
            if(table.getSplitId() == null) {
                return false;
            } else {
                if ("Y".equals(session.getParameter(ParameterDefinition
                        .WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name()))) {
                    boolean orginTable = false;
                    Map<Integer, Integer> map = SplitJournalManager
                            .getInstance()
                            .isFromOriginTable(appctx, table, null, true);
                    if (map == null) return false;
                    // The split counts as coming from the origin table only if every mapped value
                    // equals this table's id; an empty map leaves the flag false.
                    for(Map.Entry<Integer, Integer> entry : map.entrySet())
                    {
                        Integer value = entry.getValue();
                        if(value.intValue() != table.getId()) {
                            orginTable = false;
                            break;
                        }
                        orginTable = true;
                    }
                    if(orginTable){
                        return false;
                    }
                    boolean mw = SplitJournalManager.getInstance()
                            .SplitFromMasterWaiter(appctx, table, table.getZCount());
                    if(mw) {
                        return false;
                    }
                    boolean onlyfromallowedArticles = SplitJournalManager.getInstance()
                            .splitonlyallowedArticles(appctx, table,
                                    table.getZCount(), false);
                    return !onlyfromallowedArticles;
                } else if ("Y".equals(session.getParameter(ParameterDefinition
                        .WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name()))) {
                    return false;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Opens an article request and routes it to the matching search, listing or booking branch.
     */
    private Result[] openArticle(ApplicationContext appctx, Command command) {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        boolean search = "Y".equals(command.getParams().get("search"));
        AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        if (session != null && (search || session.getWaiter() != null)) {
            if (!session.isTerminalOpen()) {
                Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), session.getTerminal().getNumber()));
                result.setParams(new Object[]{command.getId(), "syntax"});
                return new Result[]{result};
            }
            else if (!search && !"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name())) && session.getTable() == null) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
                sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
                return new Result[]{sr};
            }
            else if (!search && session.isProtectedStation()) {
                // On a protected station only the table's waiter or waiter team may book
                if (session.getWaiter() != null && session.getTable() != null && (session.getWaiter().getTeam() == null && session.getTable().getWaiterTeam() == null)) {
                    if (session.getWaiter() != null && (session.getWaiter().getId() != session.getTable().getWaiter().getId())) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_BLOCKED.toString());
                        sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_BLOCKED.getLongText(appctx.getLocale(), session.getTable().getTableNumber(), session.getWaiter().getName()));
                        return new Result[]{sr};
                    }
                }
                else if (session.getWaiter() != null && session.getTable() != null && (session.getWaiter().getTeam() != session.getTable().getWaiterTeam())) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_BLOCKED.toString());
                    sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_BLOCKED.getLongText(appctx.getLocale(), session.getTable().getTableNumber(), session.getWaiter().getName()));
                    return new Result[]{sr};
                }
            }

            Site site = session.getSite();
            MenuCard menucard = session.getMenucard(appctx);
            String plulist = session.getPluList();
            if (plulist.isEmpty()) {
                plulist = "0";
            }
            Integer sessionpricelevel = session.getPriceLevel(appctx);
            boolean text = "Y".equals(command.getParams().get("text"));
            String name = command.getId().toUpperCase();
            if (name.startsWith("\"")) {
                name = name.substring(1);
            }
            if (name.endsWith("\"")) {
                name = name.substring(0, (name.length() - 1));
            }
            boolean extendedinfo = "Y".equals(command.getParams().get("extendedinfo")) && !name.isEmpty();
            // Escape backslashes and quotes before the name is put into SQL literals
            name = name.replace("\\", "\\\\").replace("'", "''");

            // Sanity: search with no parameters
            if (search && command.getParams().size() == 1) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), ""));
                sr.setParams(new Object[]{""});
                return new Result[]{sr};
            }

            //Respect Parametrsation iff table is opened, does not apply for tableMarkers (*, .) or split tables.
            if (session.isGuestNumber4Tablemandatory() && session.getTable() != null && session.getTable().getSplitId() == null && !session.getTable().getTableNumber().equals("*") && !session.getTable().getTableNumber().equals(".")
                    && (session.getTable().getNumberOfAdults() == 0 && session.getTable().getNumberOfInfants() == 0 && session.getTable().getNumberOfKids() == 0)) {
                Section functionList = GuestNumberHandler.getFunctioList(session.getTable().getTableNumber());
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PERSONS.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PERSONS.getLongText(appctx.getLocale(), ""));
                sr.setParams(new Object[]{"", functionList});
                return new Result[]{sr};
            }

            //Respect Parametrsation iff table is opened, does not apply for tableMarkers (*, .) or split tables.
            if (session.isPagerNumber4Tablemandatory() && session.getTable() != null && session.getTable().getSplitId() == null && !session.getTable().getTableNumber().equals("*") && !session.getTable().getTableNumber().equals(".")
                    && (session.getTable().getPagerNumber() == null)) {
                Section functionList = PagerStaffHandler.getInstance().getFunctioList(session.getTable().getTableNumber());
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PAGER.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PAGER.getLongText(appctx.getLocale(), ""));
                sr.setParams(new Object[]{"", functionList});
                return new Result[]{sr};
            }

            if (waiterNotallowedBook(appctx, session.getTable(), session.getWaiter(), session, command)) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.getLongText(appctx.getLocale()));
                return new Result[]{sr};
            }
            // amclass <xyz>
            else if (command.getId() != null && StringUtils.trimToNull(command.getId()) != null) {
                // amclass xyz article / amc xyz article
                if ("Y".equals(command.getParams().get("article"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amsearch xyz article
                    if (search) {
                        // amclass name text
                        if (text) {
                            // amclass name mec
                            if ("Y".equals(command.getParams().get("article mec"))) {
                                // Find all articles belonging to a meccode
                                data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + " INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND UPPER(MecCodes.name) LIKE '" + name + "' )"
                                        + " UNION "
                                        + "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + " INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "JOIN MecCodes_SalesArticles ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                                        + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                                        + "AND MecCodes_SalesArticles.meccodes_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND UPPER(MecCodes.name) LIKE '" + name + "' ) "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                            }
                            // amclass name article text
                            else {
                                String sql = "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " "
                                        + "AND SalesArticles.name LIKE '" + name + "' "
                                        + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END";
                                data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
                            }
                        }
                        // amclass 0-9 article
                        else {
                            // amclass 0-9 article mec
                            if ("Y".equals(command.getParams().get("article mec"))) {
                                data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + " INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                                        + "UNION "
                                        + "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + " INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "JOIN MecCodes_SalesArticles ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                                        + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                                        + "AND MecCodes_SalesArticles.meccodes_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                            }
                            // amclass 0-9 article
                            else {
                                data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", SalesArticles.description, SalesArticles.image, SalesArticles.description1, "
                                        + "SalesArticles.description2, SalesArticles.description3, SalesArticles.description4, SalesArticles.description5 FROM", extendedinfo));
                            }
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass name article
                    else {
                        // amclass name article text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' AND SalesArticles.name LIKE '" + name + "' "
                                    + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                        }
                        // amclass 0-9 article
                        else {
                            String sql = "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + " ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber";
                            data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
                        }
                        // Remove articles with no price
                        if (data != null && !data.isEmpty()) {
                            // Get the prices for all articles
                            Integer maxpricelevel = sessionpricelevel;
                            Map<Integer, Integer> id2pricelevel = new HashMap<>();
                            Map<String, Integer> max2pricelevel = new HashMap<>();
                            max2pricelevel.put("max", maxpricelevel);
                            // Put the article ids of all articles in a list
                            String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                            maxpricelevel = max2pricelevel.get("max");
                            // Fill the lists with prices
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, 0, 0);
                            removeArticlesWithoutPrice(data);
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                else if ("Y".equals(command.getParams().get("search tender"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amsearch tenderart name
                    if (text) {
                        // amlcass name mec
                        if ("Y".equals(command.getParams().get("search tender mec"))) {
                            // Find all articles belonging to a meccode
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.name LIKE '" + name + "') "
                                    + "UNION "
                                    + "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "JOIN MecCodes_SalesArticles ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                                    + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                                    + "AND MecCodes_SalesArticles.meccodes_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND MecCodes.name LIKE '" + name + "') "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                        }
                        // amlcass name  article text
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' AND SalesArticles.name LIKE '" + name + "' "
                                    + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                        }
                    }
                    // amlcass 0-9  article
                    else {
                        if ("Y".equals(command.getParams().get("search tender mec"))) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' "
                                    + "AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                                    + "UNION "
                                    + "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "JOIN MecCodes_SalesArticles ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                                    + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                                    + "AND MecCodes_SalesArticles.meccodes_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                        }
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' AND SalesArticles.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", SalesArticles.description, SalesArticles.image, SalesArticles.description1, "
                                            + "SalesArticles.description2, SalesArticles.description3, SalesArticles.description4, SalesArticles.description5 FROM", extendedinfo));
                        }
                    }
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    sr.setParams(new Object[]{null, data});
                }
                // amclass mec 'description'
                else if ("Y".equals(command.getParams().get("mec"))) {
                    return searchMec(appctx, session, command, site, menucard, search, extendedinfo, text, plulist, name, sessionpricelevel);
                }
                // amclass meccodegroup <10?> or amc mecgroup <10?>
                else if ("Y".equals(command.getParams().get("mecgroup"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass meccodegroup <10?> search
                    if (search) {
                        // amclass meccodegroup <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version, description, image, colour "
                                    + "FROM MecCodeGroups WHERE organization_id = " + appctx.getOrganizationId() + " AND visible = 'Y' AND name LIKE '" + name + "'");
                        }
                        // amloder meccodegroup <10?>
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version, description, image, colour "
                                    + "FROM MecCodeGroups WHERE organization_id = " + appctx.getOrganizationId() + " AND visible = 'Y' AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass meccodegroup <10?> normal
                    else {
                        String offer = null;
                        if (session.useMenucardOnly()) {
                            offer = "(SELECT DISTINCT meccodes_salesarticles.meccodes_id FROM (MecCodes_SalesArticles meccodes_salesarticles INNER JOIN SalesArticles salesarticles ON (meccodes_salesarticles.organization2_id =  salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) "
                                    + "INNER JOIN SalesArticlePrices salesarticleprices ON  (salesarticleprices.organization_id = salesarticles.organization_id)\tAND (salesarticleprices.article_id = salesarticles.id) "
                                    + "WHERE salesarticleprices.menucard_id = " + session.getMenucard(appctx).getId() + " AND salesarticleprices.site_id = " + session.getStandardSite().getId() + " AND salesarticleprices.is_active = 'Y' )";

                        }
                        String sql;
                        if (text) {
                            sql = "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mg.number, mg.name, mc.description, mc.image "
                                    + " FROM MecCodes mc "
                                    + " INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                                    + " WHERE mc.organization_id = " + appctx.getOrganizationId()
                                    + " AND mc.visible = 'Y' AND mc.is_active = 'Y' "
                                    + " AND mg.name LIKE '" + name + "' " + ((offer == null) ? "" : " AND mc.id IN " + offer);
                        }
                        else {
                            sql = "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mg.number, mg.name, mc.description, mc.image "
                                    + " FROM MecCodes mc "
                                    + " INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id)"
                                    + " WHERE mc.organization_id = " + appctx.getOrganizationId()
                                    + " AND mc.visible = 'Y'"
                                    + " AND mg.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until")
                                    + ((offer == null) ? "" : " AND mc.id IN " + offer);
                        }
                        data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
                        if (session.useMenucardOnly() && (data == null || data.size() == 0)) {
                            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
                            sr.setAmadeusCode(CodeDefinition.NOARTICLESFORMENUCARD.toString());
                            sr.setAmadeusMessage(CodeDefinition.NOARTICLESFORMENUCARD.getLongText(appctx.getLocale(), session.getMenucard(appctx).getName(), session.getSite().getName()));
                            return new Result[]{sr};
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MEC_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MEC_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass cat <10?> or amc cat <10?>
                else if ("Y".equals(command.getParams().get("cat"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass cat <10?> search
                    if (search) {
                        // amclass cat <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'");
                        }
                        // amclass cat <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_CAT_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_CAT_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass cat <10?> normal
                    else {

                        // amclass cat <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.detailcategory_id IN (SELECT id from DetailCategories where organization_id = " + appctx.getOrganizationId() + " AND category_id IN (SELECT id from Categories where organization_id = " + appctx.getOrganizationId() + " AND UPPER(name) LIKE '" + name + "'))");
                        }
                        // amclass cat <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.detailcategory_id IN (SELECT id from DetailCategories where organization_id = " + appctx.getOrganizationId() + " AND category_id IN (SELECT id from Categories where organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + "))");
                        }
                        // Remove articles with no price
                        if (data != null && !data.isEmpty()) {
                            // Get the prices for all articles
                            Integer maxpricelevel = sessionpricelevel;
                            Map<Integer, Integer> id2pricelevel = new HashMap<>();
                            Map<String, Integer> max2pricelevel = new HashMap<>();
                            max2pricelevel.put("max", maxpricelevel);
                            // Put the article ids of all articles in a list
                            String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                            maxpricelevel = max2pricelevel.get("max");
                            // Fill the lists with prices
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                            removeArticlesWithoutPrice(data);
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_CAT_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_CAT_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass detailcat <10?> or amc detailcat <10?>
                else if ("Y".equals(command.getParams().get("detailcat"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass detailcat <10?> search
                    if (search) {
                        // amclass detailcat <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM DetailCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'");
                        }
                        // amclass detailcat <number/0-9?> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version FROM DetailCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_DETAILCAT_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_DETAILCAT_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass detailcat <10?>
                    else {
                        // amclass detailcat <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' AND SalesArticles.detailcategory_id IN (SELECT id from DetailCategories where organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "')");
                        }
                        // amclass detailcat <10?> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' AND SalesArticles.detailcategory_id IN (SELECT id from DetailCategories where organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ")");
                        }
                        // Remove articles with no price
                        if (data != null && !data.isEmpty()) {
                            // Get the prices for all articles
                            Integer maxpricelevel = sessionpricelevel;
                            Map<Integer, Integer> id2pricelevel = new HashMap<>();
                            Map<String, Integer> max2pricelevel = new HashMap<>();
                            max2pricelevel.put("max", maxpricelevel);
                            // Put the article ids of all articles in a list
                            String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                            maxpricelevel = max2pricelevel.get("max");
                            // Fill the lists with prices
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                            removeArticlesWithoutPrice(data);
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_DETAILCAT_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_DETAILCAT_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass grosscat <10?> or amc grosscat <10?>
                else if ("Y".equals(command.getParams().get("grosscat"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass grosscat <10?> search
                    if (search) {
                        // amclass grosscat <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'");
                        }
                        // amclass grosscat <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_GROSSCAT_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_GROSSCAT_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass grosscat <10?> normal
                    else {
                        // amclass grosscat <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.detailcategory_id IN (SELECT id FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND grosscategory_id IN (SELECT id FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'))");
                        }
                        // amclass grosscat <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.detailcategory_id IN (SELECT id FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND grosscategory_id IN (SELECT id FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + "))");
                        }
                        // Remove articles with no price
                        if (data != null && !data.isEmpty()) {
                            // Get the prices for all articles
                            Integer maxpricelevel = sessionpricelevel;
                            Map<Integer, Integer> id2pricelevel = new HashMap<>();
                            Map<String, Integer> max2pricelevel = new HashMap<>();
                            max2pricelevel.put("max", maxpricelevel);
                            // Put the article ids of all articles in a list
                            String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                            maxpricelevel = max2pricelevel.get("max");
                            // Fill the lists with prices
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                            removeArticlesWithoutPrice(data);
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_GROSSCAT_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_GROSSCAT_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass waiter <10?> or amc waiter <10?>
                else if ("Y".equals(command.getParams().get("waiter"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass waiter <10?> search
                    if (search) {
                        // amclass waiter <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'");
                        }
                        // amclass waiter <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_WAITER_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_WAITER_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass waiter <10?> normal
                    else {
                        // amclass waiter <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND name LIKE '" + name + "'");
                        }
                        // amclass waiter <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_WAITER_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_WAITER_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass financecat <10?> or amc financecat <10?>
                else if ("Y".equals(command.getParams().get("financecat"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass financecat <10?> search
                    if (search) {
                        // amclass financecat <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "' AND number >= 20");
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.getLongText(appctx.getLocale()));

                        }
                        // amclass financecat <number> finance/search
                        else // if the from and until are same, search for finance types
                        if (number2fromuntil.get("from") == number2fromuntil.get("until")) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id "
                                    + "FROM FinanceTypes "
                                    + "LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " "
                                    + "AND FinanceTypes.category_id = (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId() + " AND FinanceCategories.number = " + number2fromuntil.get("from")
                                    + ")", ", FinanceTypes.description, FinanceTypes.image FROM", extendedinfo));
                            command.getParams().remove("financecat");
                            command.getParams().put("finance", "Y");
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.getLongText(appctx.getLocale()));
                        }
                        // amclass financecat <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                        }
                    }
                    // amclass financecat <10?> normal
                    else {
                        // amclass financecat <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND name LIKE '" + name + "' AND number >= 20");
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                        }
                        // amclass financecat <number>
                        else // if the from and until are same, search for finance types
                        if (number2fromuntil.get("from") == number2fromuntil.get("until")) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.is_active = 'Y' "
                                    + "AND FinanceTypes.category_id = (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId() + " AND FinanceCategories.number = " + number2fromuntil.get("from")
                                    + ")");
                            command.getParams().remove("financecat");
                            command.getParams().put("finance", "Y");
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.getLongText(appctx.getLocale()));
                        }
                        // amclass financecat <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                        }
                    }
                    sr.setParams(new Object[]{null, data});
                }
                //	amclass finance <nr>
                else if ("Y".equals(command.getParams().get("finance"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass finance <10?> search
                    if (search) {
                        // amclass finance <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.name LIKE '" + name + "' "
                                    + "AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                                    + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                        }
                        // amclass finance <number>, search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until")
                                    + " AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                                    + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' "
                                    + "OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))", ", FinanceTypes.description, FinanceTypes.image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass finance <10?> normal
                    else {
                        // amclass finance <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.is_active = 'Y' "
                                    + "AND FinanceTypes.name LIKE '" + name + "' "
                                    + "AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                                    + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                        }
                        // amclass finance <number>, normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " "
                                    + "AND FinanceTypes.is_active = 'Y' AND FinanceTypes.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until")
                                    + " AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                                    + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                else if ("Y".equals(command.getParams().get("pricelevel"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass pricelevel <10?> search
                    if (search) {
                        // amclass pricelevel <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.name LIKE '" + name + "'");
                        }
                        // amclass pricelevel <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_PRICELEVEL_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_PRICELEVEL_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass pricelevel <10?> normal
                    else {
                        // amclass pricelevel <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.name LIKE '" + name + "'");
                        }
                        // amclass pricelevel <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_PRICELEVEL_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_PRICELEVEL_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                else if ("Y".equals(command.getParams().get("sortorder"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass sortorder <10?> search
                    if (search) {
                        // amclass sortorder <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.name LIKE '" + name + "'");
                        }
                        // amclass sortorder <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_SORTORDER_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_SORTORDER_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass sortorder <10?> normal
                    else {
                        // amclass sortorder <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.is_active = 'Y' AND SortOrders.name LIKE '" + name + "'");
                        }
                        // amclass sortorder <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.is_active = 'Y' AND SortOrders.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SORTORDER_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SORTORDER_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass seller +/-<0-9> where the value is the number of sellers to display
                // a positive value lists the most sold articles first, a negative one the least sold
                else if ("Y".equals(command.getParams().get("seller"))) {
                    String ascdesc;
                    int count = 0;
                    try {
                        count = Integer.parseInt(command.getId());
                        ascdesc = (count > 0) ? "DESC" : "ASC";
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    List<List<Object>> data = null;
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                            + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                            + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, priority, priorCONCAT(CONVERT(SUM(TableData.count * FinanceTypes.clearing_factor),CHAR)) FROM TableData "
                            + "JOIN SalesArticles ON SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.id = TableData.article_id "
                            + "JOIN FinanceTypes ON FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.id = TableData.financetype_id "
                            + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                            + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                            + "AND SalesArticles.organization_id = PluNumbers.organization_id AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                            + "WHERE TableData.organization_id = " + appctx.getOrganizationId() + " AND TableData.financetype_id IN(1, 10, 11) "
                            + "GROUP BY TableData.article_id "
                            + "ORDER BY SUM(TableData.count * FinanceTypes.clearing_factor) " + ascdesc + " LIMIT " + (Math.abs(count)));
                    // Remove articles without price
                    if (data != null && !data.isEmpty()) {
                        // Get the prices for all articles
                        Integer maxpricelevel = sessionpricelevel;
                        Map<Integer, Integer> id2pricelevel = new HashMap<>();
                        Map<String, Integer> max2pricelevel = new HashMap<>();
                        max2pricelevel.put("max", maxpricelevel);
                        // Put the article ids of all articles in a list
                        String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                        maxpricelevel = max2pricelevel.get("max");
                        // Fill the lists with prices
                        setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                        removeArticlesWithoutPrice(data);
                    }
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SELLER_ARTICLE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SELLER_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    sr.setParams(new Object[]{null, data});
                }

                //booking
                else {
                    if ("Y".equals(command.getParams().get("plu"))) {
                        if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name()))) {
                            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.getLongText(appctx.getLocale()));
                            return new Result[]{sr};
                        }
                        String id = command.getId();
                        String countstr = "1";
                        int index = getCountIndex(id);
                        if (index != -1) {
                            countstr = id.substring(0, index);
                            id = id.substring(index + 1);
                        }
                        String financeobj = (String) command.getParams().get("finance");
                        String pricelevelobj = (String) command.getParams().get("pricelevel");
                        String weightobj = (String) command.getParams().get("weight");
                        String priceobj = (String) command.getParams().get("price");
                        String sortorderobj = (String) command.getParams().get("sortorder");
                        String foridobj = (String) command.getParams().get("for id");
                        String addinfoobj = StringUtils.trimToNull((String) command.getParams().get("addinfo"));
                        if (addinfoobj != null) {
                            try {
                                addinfoobj = new String(Base64.decode(addinfoobj), "UTF-8");
                            }
                            catch (Exception ex) {
                                addinfoobj = null;
                            }
                        }
                        boolean onhold = "Y".equalsIgnoreCase((String) command.getParams().get("onhold"));
                        boolean isinactive = "Y".equalsIgnoreCase((String) command.getParams().get("isinactive"));
                        return book(appctx, session, menucard, site, plulist, command, id, countstr, financeobj, pricelevelobj, weightobj, priceobj, sortorderobj, foridobj, addinfoobj, onhold, isinactive, null, BOOKMENU.NORMAL, false);
                    }
                    else if ("Y".equals(command.getParams().get("menu"))) {
                        return bookMenu(appctx, session, command, site, menucard, plulist);
                    }
                    else if ("Y".equals(command.getParams().get("tender"))) {
                        // Booking of multiple articles given in quotes and separated by |
                        if (command.getId().startsWith("\"") && command.getId().endsWith("\"")) {
                            if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name()))) {
                                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.toString());
                                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.getLongText(appctx.getLocale()));
                                return new Result[]{sr};
                            }
                            Result[] result = new Result[]{sr};
                            String financeobj;
                            String pricelevelobj;
                            String weightobj;
                            String priceobj;
                            String sortorderobj;
                            String addinfoobj;
                            String id;
                            int index;
                            String countstr;
                            boolean onhold;
                            boolean isinactive;
                            String foridobj = (String) command.getParams().get("for id");
                            Map<String, TableData> refid = new HashMap<>();
                            long maincount = 1;
                            String articlename = "";
                            if (foridobj == null) {
                                CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
                                TableData[] tabledata = session.getTable().getDataFromDB(appctx);
                                TableData lasttd = cm.getLastTableDataNotCanceledNotPrinted(session.getWaiter().getId(), tabledata);
                                if (lasttd == null) {
                                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                                    sr.setParams(new Object[]{command.getId()});
                                    return new Result[]{sr};
                                }
                                articlename = lasttd.getArticle().getName();
                                maincount = lasttd.getCount();
                                refid.put("set", lasttd);
                                command.getParams().put("previousid", lasttd.getId());
                            }
                            String[] articles = command.getId().replaceAll("\"", "").trim().split("\\|");
                            for (String article : articles) {
                                article = article.trim();
                                id = getId(article);
                                countstr = "1";
                                index = getCountIndex(id);
                                if (index != -1) {
                                    countstr = id.substring(0, index);
                                    id = id.substring(index + 1);
                                }
                                try {
                                    countstr = String.valueOf(maincount * Long.parseLong(countstr));
                                }
                                catch (NumberFormatException nfe) {
                                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), countstr));
                                    sr.setParams(new Object[]{countstr});
                                    return new Result[]{sr};
                                }
                                financeobj = getValue(article, "finance");
                                pricelevelobj = getValue(article, "pricelevel");
                                weightobj = getValue(article, "weight");
                                priceobj = getValue(article, "price");
                                sortorderobj = getValue(article, "sortorder");
                                addinfoobj = getValue(article, "addinfo");
                                onhold = "Y".equalsIgnoreCase(getValue(article, "onhold"));
                                isinactive = "Y".equalsIgnoreCase(getValue(article, "isinactive"));
                                if (addinfoobj != null) {
                                    try {
                                        addinfoobj = new String(Base64.decode(addinfoobj), "UTF-8");
                                    }
                                    catch (Exception ex) {
                                        addinfoobj = null;
                                    }
                                }
                                result = book(appctx, session, menucard, site, plulist, command, id, countstr, financeobj, pricelevelobj, weightobj, priceobj, sortorderobj, foridobj, addinfoobj, onhold, isinactive, refid, BOOKMENU.NORMAL, false);
                                if (result[0].getCode() != Code.SUCCESS) {
                                    return result;
                                }
                            }
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_TENDER_BOOK_OK.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_TENDER_BOOK_OK.getLongText(appctx.getLocale(), articlename));
                            sr.setParams(new Object[]{articlename});
                            result = new Result[]{sr};
                            return result;
                        }
                        BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
                        DataAccessObject salesarticledao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
                        SalesArticle article = null;
                        int number = 0;
                        try {
                            article = bm.getArticle(appctx, command.getId(), plulist);
                            if (article == null) {
                                number = Integer.parseInt(command.getId());
                                article = (SalesArticle) salesarticledao.readByNumber(appctx, number);
                            }
                            else {
                                number = PluNumberManagerImpl.getInstance().getPluNumber(appctx, command.getId(), plulist);
                            }
                        } catch (NumberFormatException exc) {
                            article = (SalesArticle) salesarticledao.readByName(appctx, command.getId());
                        }
                        if (article != null && article.getId() != 0 && article.isActive()) {
                            command.getParams().put("coursecompilation", BookingManagerImpl.getInstance().getTenderSection(appctx, session, 1L, article, menucard, site));
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.getLongText(appctx.getLocale(), command.getId(), article.getName()));
                            sr.setParams(new Object[]{command.getId(), article.getName()});
                            return new Result[]{sr};
                        }
                        else {
                            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_ARTICLE, command.getSubject(), command.getAction());
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.getLongText(appctx.getLocale(), number));
                            return new Result[]{sr};
                        }
                    }
                }
            }
            // amclass article without id: all articles
            else if ("Y".equals(command.getParams().get("article"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                            + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                            + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour,meccodes.number,meccodes.name "
                            + "FROM SalesArticles "
                            + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                            + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                            + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                            + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                            + " AND salesarticles.meccode_id = meccodes.id "
                            + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId()
                            + " ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                            + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                            + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                            + "meccodes.number, meccodes.name "
                            + "FROM SalesArticles "
                            + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                            + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                            + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                            + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                            + " AND salesarticles.meccode_id = meccodes.id "
                            + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId()
                            + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                    // Remove articles with no price
                    if (data != null && !data.isEmpty()) {
                        // Get the prices for all articles
                        Integer maxpricelevel = sessionpricelevel;
                        Map<Integer, Integer> id2pricelevel = new HashMap<>();
                        Map<String, Integer> max2pricelevel = new HashMap<>();
                        max2pricelevel.put("max", maxpricelevel);
                        // Put the article ids of all articles in a list
                        String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                        maxpricelevel = max2pricelevel.get("max");
                        // Fill the lists with prices
                        if (session.useMenucardOnly()) {
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, session.getStandardSite().getId(), menucard.getId());
                        }
                        else {
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                        }
                        removeArticlesWithoutPrice(data);
                    }
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_ARTICLE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_ARTICLE_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amsearch tender without id: all tender articles
            else if ("Y".equals(command.getParams().get("search tender"))) {
                List<List<Object>> data = null;
                data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                        + "meccodes.number, meccodes.name "
                        + "FROM SalesArticles "
                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                        + " AND salesarticles.meccode_id = meccodes.id "
                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId()
                        + " AND SalesArticles.type = 'TENDER' ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.getLongText(appctx.getLocale()));
                sr.setParams(new Object[]{null, data});
            }
            // amclass mec without id: all mec codes
            else if ("Y".equals(command.getParams().get("mec"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT m1.number, m1.name, m1.is_active, m1.version, m1.colour, m2.number, m2.name, m1.description, m1.image "
                            + "FROM MecCodes m1 LEFT JOIN MecCodegroups m2 ON m1.meccodegroup_id = m2.id AND m1.organization_id = m2.organization_id "
                            + "WHERE m1.organization_id = " + appctx.getOrganizationId() + " AND m1.visible = 'Y' AND m1.id <> 0 ORDER BY m1.number ");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT m1.number, m1.name, m1.is_active, m1.version, m1.colour, m2.number, m2.name, m1.description, m1.image "
                            + "FROM MecCodes m1 INNER JOIN MecCodegroups m2 ON m1.meccodegroup_id = m2.id AND m1.organization_id = m2.organization_id "
                            + "WHERE m1.organization_id = " + appctx.getOrganizationId()
                            + " AND m1.is_active = 'Y' AND m1.visible = 'Y' ORDER BY m1.number ");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MEC_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MEC_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass mecgroup without id: all mec code groups
            else if ("Y".equals(command.getParams().get("mecgroup"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version, description, image, colour "
                            + "FROM MecCodeGroups WHERE organization_id = " + appctx.getOrganizationId() + " AND visible = 'Y' AND id <> 0 ORDER BY number;");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_MECGROUP_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_MECGROUP_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    String sql;
                    if (session.useMenucardOnly()) {
                        sql = "SELECT DISTINCT meccodegroups.number, meccodegroups.name, meccodegroups.is_active, meccodegroups.version, meccodegroups.description, meccodegroups.image, meccodegroups.colour, salesarticleprices.menucard_id, salesarticleprices.site_id "
                                + " FROM ((MecCodes_SalesArticles meccodes_salesarticles "
                                + " INNER JOIN SalesArticlePrices salesarticleprices ON (meccodes_salesarticles.organization2_id = salesarticleprices.organization_id) AND (meccodes_salesarticles.organization1_id = salesarticleprices.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticleprices.article_id)) "
                                + "INNER JOIN meccodes meccodes ON (meccodes_salesarticles.organization1_id = meccodes.organization_id) AND (meccodes_salesarticles.meccodes_id = meccodes.id)) "
                                + "LEFT OUTER JOIN MecCodeGroups meccodegroups ON (meccodes.meccodegroup_id = meccodegroups.id) AND (meccodes.organization_id = meccodegroups.organization_id) "
                                + "WHERE  (meccodegroups.id != '0') AND (meccodegroups.is_active = 'Y') AND (meccodegroups.visible = 'Y') AND (meccodegroups.organization_id = " + appctx.getOrganizationId() + " ) "
                                + " AND (meccodes.is_active = 'Y') AND (meccodes.visible = 'Y') AND (salesarticleprices.menucard_id = " + session.getMenucard(appctx).getId() + ") "
                                + " AND (salesarticleprices.site_id = " + session.getStandardSite().getId() + " ) "
                                + " AND (salesarticleprices.is_active = 'Y') ORDER BY meccodegroups.number";
                    }
                    else {
                        sql = "SELECT number, name, is_active, version, description, image, colour "
                                + "FROM MecCodeGroups WHERE organization_id = " + appctx.getOrganizationId()
                                + " AND is_active = 'Y' AND visible = 'Y' AND EXISTS (SELECT MecCodes.id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId()
                                + " AND is_active = 'Y' AND visible = 'Y' AND meccodegroup_id = MecCodeGroups.id) ORDER BY number";
                    }
                    data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
                    if (session.useMenucardOnly() && (data == null || data.size() == 0)) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.NOARTICLESFORMENUCARD.toString());
                        sr.setAmadeusMessage(CodeDefinition.NOARTICLESFORMENUCARD.getLongText(appctx.getLocale(), session.getMenucard(appctx).getName(), session.getSite().getName()));
                        return new Result[]{sr};
                    }
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MECGROUP_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MECGROUP_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass cat without id: all categories
            else if ("Y".equals(command.getParams().get("cat"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Categories WHERE organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_CAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_CAT_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_CAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_CAT_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass detailcat without id: all detail categories
            else if ("Y".equals(command.getParams().get("detailcat"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM DetailCategories WHERE organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_DETAILCAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_DETAILCAT_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM DetailCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_DETAILCAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_DETAILCAT_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass grosscat without id: all gross categories
            else if ("Y".equals(command.getParams().get("grosscat"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_GROSSCAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_GROSSCAT_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_GROSSCAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_GROSSCAT_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass waiter without id: all waiters
            else if ("Y".equals(command.getParams().get("waiter"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_WAITER_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_WAITER_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_WAITER_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_WAITER_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass financecat without id: all finance categories from number 20 on
            else if ("Y".equals(command.getParams().get("financecat"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number >= 20");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND number >= 20");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass finance without id: all finance types, each marked with whether it has a service provider
            else if ("Y".equals(command.getParams().get("finance"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                            + "FinancialServiceProviderAssociation.financetype_id, "
                            + "fcat.number, fcat.name, fcat.cattype, FinanceTypes.clearing_factor, FinancialServiceProviders.number, FinancialServiceProviders.name "
                            + "FROM FinanceTypes "
                            + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) AND (FinanceTypes.organization_id = fcat.organization_id) "
                            + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                            + " LEFT JOIN FinancialServiceProviders ON FinancialServiceProviderAssociation.financialserviceprovider_id = FinancialServiceProviders.id "
                            + " WHERE FinanceTypes.id <> 0 AND FinanceTypes.organization_id = " + appctx.getOrganizationId()
                            + " AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                            + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.id <> " + 21
                            + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                            + "FinancialServiceProviderAssociation.financetype_id, "
                            + "fcat.number, fcat.name, fcat.cattype, FinanceTypes.clearing_factor, FinancialServiceProviders.number, FinancialServiceProviders.name "
                            + "FROM FinanceTypes "
                            + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) AND (FinanceTypes.organization_id = fcat.organization_id) "
                            + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                            + " LEFT JOIN FinancialServiceProviders ON FinancialServiceProviderAssociation.financialserviceprovider_id = FinancialServiceProviders.id "
                            + " WHERE FinanceTypes.id <> 0 AND FinanceTypes.organization_id = " + appctx.getOrganizationId()
                            + " AND FinanceTypes.is_active = 'Y' AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                            + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                            + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.getLongText(appctx.getLocale()));
                }
                for (List<Object> ft : data) {
                    FinanceType financeType = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, (Integer) ft.get(0));
                    ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, financeType);
                    if (sp != null) {
                        ft.add("Y");
                        continue;
                    }
                    ft.add("N");
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass pricelevel without id: all price levels
            else if ("Y".equals(command.getParams().get("pricelevel"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_PRICELEVEL_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_PRICELEVEL_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_PRICELEVEL_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_PRICELEVEL_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            else {
                if (!"Y".equals(command.getParams().get("sortorder"))) {
                    // tender without id: course compilation for the last booked article
                    if ("Y".equals(command.getParams().get("tender"))) {
                        CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
                        TableData[] tabledata = session.getTable().getData(appctx);
                        TableData lasttd = cm.getLastTableDataNotCanceledNotPrinted(session.getWaiter().getId(), tabledata);
                        if (lasttd != null) {
                            command.getParams().put("coursecompilation", BookingManagerImpl.getInstance().getTenderSection(appctx, session, lasttd.getCount(), lasttd.getArticle(), menucard, site));
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.getLongText(appctx.getLocale(), command.getId(), lasttd.getArticle().getName()));
                            sr.setParams(new Object[]{command.getId(), lasttd.getArticle().getName()});
                            return new Result[]{sr};
                        }
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), ""));
                    sr.setParams(new Object[]{""});
                    return new Result[]{sr};
                }
                // amclass sortorder without id: all sort orders
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_SORTORDER_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_SORTORDER_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SORTORDER_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SORTORDER_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
        }
        else {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_SESSION.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_SESSION.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }
        return new Result[]{sr};
    }




 private Result[] searchMec(ApplicationContext appctx, AmadeusSession session, Command command, Site site,
                                             MenuCard menucard, boolean search, boolean extendedinfo, boolean text,
                                             String plulist, String name, Integer sessionpricelevel)
    {
        return searchMec(appctx, session, command, site, menucard, search, extendedinfo, text, plulist, name,
                         sessionpricelevel, false);
    }
    
  private Result[] searchMec(ApplicationContext appctx, AmadeusSession session, Command command, Site site,
                                             MenuCard menucard, boolean search, boolean extendedinfo, boolean text,
                                             String plulist, String name, Integer sessionpricelevel,
                                             boolean ignoreoffer)
    {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        
        // Holds the "from" and "until" numbers
        Map<String, Integer> number2fromuntil = new HashMap<String, Integer>();
        
        try
        {
            getNumberFromUntil(command, text, number2fromuntil);
        }
        catch (NumberFormatException ex)
        {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[]{ command.getId() }));
            sr.setParams(new Object[]{ command.getId() });
            
            return new Result[]{ sr };
        }
        
        extendedinfo = extendedinfo && Objects.equals(number2fromuntil.get("from"), number2fromuntil.get("until"));
        
        List<List<Object>> data = null;
        
        if (search)
        {
            if (text)
            {
                if ("Y".equals(command.getParams().get("mec mecgroup"))) // Searching menucards for menu card group
                {
                    data = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mc.meccodegroup_id, mg.name "
                          + "FROM MecCodes mc "
                            + "INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                          + "WHERE mc.organization_id = " + appctx.getOrganizationId() + " AND mc.visible = 'Y' AND mg.name LIKE '" + escapeLiteral(name) + "'");
                }
                else // Searching menu cards for specific menu card
                {
                    data = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mc.meccodegroup_id, mg.name "
                          + "FROM MecCodes mc "
                            + "INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                          + "WHERE mc.organization_id = " + appctx.getOrganizationId() + " AND mc.visible = 'Y' AND mc.name LIKE '" + escapeLiteral(name) + "'");
                }
            }
            else
            {
                if ("Y".equals(command.getParams().get("mec mecgroup"))) // Searching menucards for menu card group
                {
                    data = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mc.meccodegroup_id, mg.name "
                          + "FROM MecCodes mc "
                            + "INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                          + "WHERE mc.organization_id = " + appctx.getOrganizationId() + " AND mc.visible = 'Y' AND mg.number " + 
                              "BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                }
                else // Searching menu cards for specific menu card
                {
                    data = appctx.getPersistencySession().executeJdbcQueryArray(
                      insertExtendedInfo(
                        "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mc.meccodegroup_id, mg.name "
                        + "FROM MecCodes mc "
                          + "INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                        + "WHERE mc.organization_id = " + appctx.getOrganizationId() + " AND mc.visible = 'Y' AND mc.number " + 
                          "BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                }
            }
            
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.getLongText(appctx.getLocale(), new Object[0]));
        }
        else
        {
            String offer = null;
            if (session.useMenucardOnly() && !ignoreoffer)
                offer = " INNER JOIN SalesArticlePrices salesarticleprices ON "
                          + "(SalesArticles.id = salesarticleprices.article_id) "
                          + "AND (salesarticleprices.is_active = 'Y') "
                          + "AND (SalesArticles.organization_id = salesarticleprices.organization_id) "
                          + "AND (salesarticleprices.menucard_id = " + session.getMenucard(appctx).getId() + ") "
                          + "AND (salesarticleprices.site_id = " + session.getStandardSite().getId() + " )";
              
            // Get the articles of the given mec codes
            String xdata = null;
            if (text)
            {
                xdata = "SELECT "
                          + "CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, "
                          + "SalesArticles.name, "
                          + "SalesArticles.name_display, "
                          + "SalesArticles.type, "
                          + "CONCAT(CONVERT(PluNumbers.number,CHAR)), "
                          + "null, "
                          + "SalesArticles.id, "
                          + "CONCAT(CONVERT(PriceLevels.number,CHAR)), "
                          + "CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), "
                          + "SalesArticles.is_active, "
                          + "SalesArticles.version, "
                          + "PluNumbers.is_active, "
                          + "quantity_control_active, "
                          + "current_quantity, "
                          + "notification_quantity, "
                          + "SalesArticles.priority, "
                          + "SalesArticles.colour, "
                          + "meccodes.number, "
                          + "meccodes.name "
                        + "FROM SalesArticles " + (offer == null ? "" : offer)
                        + "LEFT JOIN PriceLevels "
                          + "ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " "
                            + "AND PriceLevels.is_active = 'Y' "
                            + "AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers "
                          + "ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PluNumbers.is_active = 'Y' "
                          + "AND SalesArticles.organization_id = PluNumbers.organization_id "
                          + "AND SalesArticles.id = PluNumbers.article_id "
                          + "AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes "
                          + "ON salesarticles.organization_id = meccodes.organization_id  "
                          + "AND salesarticles.meccode_id = meccodes.id "
                        + "WHERE SalesArticles.organization_id = "+appctx.getOrganizationId()+" "
                        + "AND SalesArticles.is_active = 'Y' "
                        + "AND SalesArticles.locked = 'N' "
                        + "AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + escapeLiteral(name) + "') "
                        + "UNION "
                        + "SELECT "
                          + "CONCAT(CONVERT(SalesArticles.number,CHAR)), "
                          + "SalesArticles.name, "
                          + "SalesArticles.name_display, "
                          + "SalesArticles.type, "
                          + "CONCAT(CONVERT(PluNumbers.number,CHAR)), "
                          + "null, "
                          + "SalesArticles.id, "
                          + "CONCAT(CONVERT(PriceLevels.number,CHAR)), "
                          + "CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), "
                          + "SalesArticles.is_active, SalesArticles.version, "
                          + "PluNumbers.is_active, "
                          + "quantity_control_active, "
                          + "current_quantity, "
                          + "notification_quantity, "
                          + "SalesArticles.priority, "
                          + "SalesArticles.colour, "
                          + "meccodes.number, "
                          + "meccodes.name "
                        + "FROM SalesArticles " + (offer == null ? "" : offer)
                        + "LEFT JOIN PriceLevels "
                          + "ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PriceLevels.is_active = 'Y' "
                          + "AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers "
                          + "ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PluNumbers.is_active = 'Y' "
                          + "AND SalesArticles.organization_id = PluNumbers.organization_id "
                          + "AND SalesArticles.id = PluNumbers.article_id "
                          + "AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes "
                          + "ON salesarticles.organization_id = meccodes.organization_id  "
                          + "AND salesarticles.meccode_id = meccodes.id "
                        + "JOIN MecCodes_SalesArticles "
                          + "ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                          + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                          + "AND MecCodes_SalesArticles.meccodes_id IN "
                            + "(SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + escapeLiteral(name) + "') "
                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " "
                        + "AND SalesArticles.is_active = 'Y' "
                        + "AND SalesArticles.locked = 'N' "
                        + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber";
                
                data = appctx.getPersistencySession().executeJdbcQueryArray(xdata);
            }
            else
            {
                xdata = "SELECT "
                          + "CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, "
                          + "SalesArticles.name, "
                          + "SalesArticles.name_display, "
                          + "SalesArticles.type, "
                          + "CONCAT(CONVERT(PluNumbers.number,CHAR)), "
                          + "null, "
                          + "SalesArticles.id, "
                          + "CONCAT(CONVERT(PriceLevels.number,CHAR)), "
                          + "CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), "
                          + "SalesArticles.is_active, "
                          + "SalesArticles.version, "
                          + "PluNumbers.is_active, "
                          + "quantity_control_active, "
                          + "current_quantity, "
                          + "notification_quantity, "
                          + "SalesArticles.priority, "
                          + "SalesArticles.colour, "
                          + "meccodes.number, "
                          + "meccodes.name "
                        + "FROM SalesArticles " + (offer == null ? "" : offer)
                        + "LEFT JOIN PriceLevels "
                          + "ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " "
                            + "AND PriceLevels.is_active = 'Y' "
                            + "AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PluNumbers.is_active = 'Y' "
                          + "AND SalesArticles.organization_id = PluNumbers.organization_id "
                          + "AND SalesArticles.id = PluNumbers.article_id "
                          + "AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes "
                          + "ON salesarticles.organization_id = meccodes.organization_id  "
                          + "AND salesarticles.meccode_id = meccodes.id "
                        + "WHERE SalesArticles.organization_id = "+appctx.getOrganizationId()+" "
                          + "AND SalesArticles.is_active = 'Y' "
                          + "AND SalesArticles.locked = 'N' "
                          + "AND SalesArticles.meccode_id IN "
                            + "(SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                        + "UNION "
                        + "SELECT "
                          + "CONCAT(CONVERT(SalesArticles.number,CHAR)), "
                          + "SalesArticles.name, "
                          + "SalesArticles.name_display, "
                          + "SalesArticles.type, "
                          + "CONCAT(CONVERT(PluNumbers.number,CHAR)), "
                          + "null, "
                          + "SalesArticles.id, "
                          + "CONCAT(CONVERT(PriceLevels.number,CHAR)), "
                          + "CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), "
                          + "SalesArticles.is_active, SalesArticles.version, "
                          + "PluNumbers.is_active, "
                          + "quantity_control_active, "
                          + "current_quantity, "
                          + "notification_quantity, "
                          + "SalesArticles.priority, "
                          + "SalesArticles.colour, "
                          + "meccodes.number, "
                          + "meccodes.name "
                        + "FROM SalesArticles " + (offer == null ? "" : offer)
                        + "LEFT JOIN PriceLevels "
                          + "ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PriceLevels.is_active = 'Y' "
                          + "AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers "
                          + "ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PluNumbers.is_active = 'Y' "
                          + "AND SalesArticles.organization_id = PluNumbers.organization_id "
                          + "AND SalesArticles.id = PluNumbers.article_id "
                          + "AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes "
                          + "ON salesarticles.organization_id = meccodes.organization_id  "
                          + "AND salesarticles.meccode_id = meccodes.id "
                        + "JOIN MecCodes_SalesArticles "
                          + "ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                          + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                          + "AND MecCodes_SalesArticles.meccodes_id IN "
                            + "(SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND SalesArticles.is_active = 'Y' "
                          + "AND SalesArticles.locked = 'N' "
                          + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber";
                    
                data = appctx.getPersistencySession().executeJdbcQueryArray(xdata);
            }
            
            if (session.useMenucardOnly() && (data == null || data.size() == 0))
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
                
                sr.setAmadeusCode(CodeDefinition.NOARTICLESFORMENUCARD.toString());
                sr.setAmadeusMessage(CodeDefinition.NOARTICLESFORMENUCARD.getLongText(appctx.getLocale(), new Object[]{session.getMenucard(appctx).getName(), session.getSite().getName()}));
                
                return new Result[]{ sr };
            }
            
            if (data != null && !data.isEmpty()) 
            {
                // Get prices for all articles
                int maxpricelevel = sessionpricelevel;
                Map<Integer, Integer> id2pricelevel = new HashMap<Integer, Integer>();
                Map<String, Integer> max2pricelevel = new HashMap<String, Integer>();
                max2pricelevel.put("max", maxpricelevel);
                
                String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                maxpricelevel = max2pricelevel.get("max");
                
                if (session.useMenucardOnly())
                    setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, session.getStandardSite().getId(), menucard.getId());
                else
                    setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                
                // Get the mec code group information for each article
                List<List<Object>> entries = 
                        appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT " +
                            "salesarticles.id, " +
                            "meccodegroups.number, " +
                            "meccodegroups.name, " +
                            "meccodes.number, " +
                            "meccodes.name, " +
                            "meccodes_1.number " +
                        "FROM " +
                            "(((SalesArticles salesarticles JOIN " +
                            "MecCodes meccodes " +
                                "ON (salesarticles.organization_id = meccodes.organization_id) " +
                                "AND (salesarticles.meccode_id = meccodes.id)) JOIN " + 
                            "MecCodeGroups meccodegroups " +
                                "ON (meccodes.meccodegroup_id = meccodegroups.id) " +
                                "AND (meccodes.organization_id = meccodegroups.organization_id)) JOIN " +
                            "MecCodes_SalesArticles meccodes_salesarticles " +
                                "ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) " +
                                "AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) JOIN " +
                            "MecCodes meccodes_1 " +
                                "ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) " +
                                "AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) " +
                        "WHERE (salesarticles.id IN (" + articleids.substring(0, articleids.length()-1) + ")) " +
                            "AND (salesarticles.organization_id = " + appctx.getOrganizationId() + ");");
                
                for (List<Object> entry : entries)
                {
                    boolean isFirst = true;
                    for (List<Object> article : data)
                    {
                        if (article.get(5) != null)
                        {
                            if (article.get(5).equals(entry.get(0)))
                            {
                                if (isFirst) // The first matching article gets the group information
                                {
                                    article.add(String.valueOf(entry.get(1)));
                                    article.add(entry.get(2));
                                    article.add(String.valueOf(entry.get(3)));
                                    article.add(entry.get(4));
                                    article.add(String.valueOf(entry.get(5)));
                                    
                                    isFirst = false;
                                }
                                else // Append the mec code number to the last field
                                {
                                    article.set(article.size()-1, article.get(article.size()-1) + ", " + String.valueOf(entry.get(5)));
                                }
                            }
                        }
                    }
                }
                
                // Remove items from list that have no price
                removeArticlesWithoutPrice(data);
            }

            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MEC_ARTICLE_LIST.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MEC_ARTICLE_LIST.getLongText(appctx.getLocale(), new Object[0]));
        }

        sr.setParams(new Object[]{ null, data });
        
        return new Result[]{ sr };
    }
    
    private static String escapeLiteral(String value)
    {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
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
	        		price = MathImpl.getInstance().convert(appctx, pricetmp);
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
          if (ft.getNumber() != FinanceType.FINANCE_TYPE_SUBTOTAL && !cancelfinance.containsKey(td.getId()) && td.getReferenceId() == null)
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
		(ft.getNumber() != FinanceType.FINANCE_TYPE_DRAWBACK) &&
		(ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER) &&
		(ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER) &&
		(ft.getNumber() != FinanceType.FINANCE_TYPE_SUBTOTAL) &&
		(ft.getNumber() != FinanceType.FINANCE_TYPE_ROUNDINGDIFF) &&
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
		String plulist, Map<String, TableData> refidmap, long count, Changeable<Boolean> plunumberenteredflag,
                                          boolean isinactive, ArrayList<Result> reslist) 
	{
	SalesArticle article = null;
	int number = 0;
	BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
	DataAccessObject salesarticledao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");


	SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
			command.getAction());
	// This flag is only true when the id was resolved as a PLU.
	plunumberenteredflag.setValue(Boolean.FALSE);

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
				plunumberenteredflag.setValue(Boolean.TRUE);
			}
		}
	}
	catch (NumberFormatException exc) // something wrong with id 
	{
	       	article = (SalesArticle)salesarticledao.readByName(appctx, command.getId());
	}
	// Suche nach Alternativen
	if (article == null){

		article = SalesArticleDao.getInstance().readNumber1(appctx, command.getId());
		if (article != null){
			System.out.println ("Aricle is use by alternative Name1: " + command.getId() + " ArticleNumber: " + article.getNumber());
		} else {
			article = SalesArticleDao.getInstance().readNumber2(appctx, command.getId());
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


  /**
 * Validates the table, finance type, count and voucher cover before an article is booked. The
 * checks report failures by appending a FAIL result to the caller's list and returning null or 0,
 * never by throwing.
 */


    /**
     * Determines the finance type to book with. Returns null and adds a failure to reslist
     * if the table has captive supply, the finance input is invalid or unknown, or booking
     * after finance is not allowed.
     */
    private FinanceType isFinanceTypeValid4book(ApplicationContext appctx, Command command, AmadeusSession session, String financeobj, SalesArticle article, BookingManager bm, TableHeader table, ArrayList<Result> reslist) {
        // This INFO/SUCCESS result is never added to the list. Each failure branch builds its own
        // result, so only failures reach the caller.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        // Captive supply on the table is checked before any finance input. Such a table rejects
        // every booking, even when no finance is given.
        if (hasCaptiveSupply(appctx, table)) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_CAPTIVE_SUPPLY_RESTRICTIONS.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_CAPTIVE_SUPPLY_RESTRICTIONS.getLongText(appctx.getLocale(), new Object[] { article.getNumber() }));
            reslist.add(sr);
            return null;
        }
        FinanceType financeType = null;
        if (financeobj == null) {
            // no finance given: use the article's one, otherwise the default sales finance
            financeType = article.getFinanceType();
            if (financeType == null)
                financeType = bm.getFinanceTypeSales(appctx);
        } else {
            // A finance number of 0 is treated as 1. For example, "0" books with finance type 1,
            // while "abc" fails as invalid input.
            int finance = 0;
            try {
                finance = Integer.parseInt(financeobj);
                if (finance == 0)
                    finance = 1;
            } catch (NumberFormatException ex) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { financeobj }));
                sr.setParams(new Object[] { financeobj });
                reslist.add(sr);
                return null;
            }
            financeType = bm.getFinanceType(appctx, finance);
            // An explicitly chosen finance type must not be captive supply. A lookup that finds
            // nothing falls through to the unknown-finance check below.
            if (financeType != null && financeType.isCaptiveSupply()) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_CAPTIVE_SUPPLY.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_CAPTIVE_SUPPLY.getLongText(appctx.getLocale(), new Object[] { financeobj }));
                sr.setParams(new Object[] { financeobj });
                reslist.add(sr);
                return null;
            }
        }
        // This is reached with null when no finance was given and neither the article nor the
        // default sales finance supplied one. It is also reached when the given number matched no
        // finance type.
        if (financeType == null) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_FINANCE, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_UNKNOWN_FINANCE.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_UNKNOWN_FINANCE.getLongText(appctx.getLocale(), new Object[] { financeobj }));
            reslist.add(sr);
            return null;
        }
        // This runs only after a finance type is resolved, so a bad finance input is reported
        // ahead of this restriction.
        if (!isBookAfterFinanceAllowed(appctx, table)) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_FINANCE.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_FINANCE.getLongText(appctx.getLocale(), new Object[0]));
            reslist.add(sr);
            return null;
        }
        return financeType;
    }

    /**
     * Parses the count and checks it against the waiter's maximum multiplication.
     * Returns 0 and adds a failure to reslist if the count is not valid.
     */
    private long isCountValid4book(ApplicationContext appctx, Command command, AmadeusSession session, String countstr, Map<String, TableData> refidmap, ArrayList<Result> reslist) {
        // As in the finance check, this success result is never added to the list. A return value
        // of 0 always means a failure has been recorded.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        long count = 0L;
        try {
            count = Long.parseLong(countstr);
        } catch (NumberFormatException ex) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
            sr.setParams(new Object[] { countstr });
            reslist.add(sr);
            return 0L;
        }
        // The waiter's maximum applies only when the booking is not a menu tender and the session
        // parameter is non-empty. An unparsable maximum is reported as an invalid count, using the
        // count text rather than the parameter text.
        if (!isMenuTender(refidmap) && !session.getParameter(ParameterDefinition.WaiterRolePermissions.MAX_MULTIPLICATION.name()).isEmpty()) {
            long maxcount = 0L;
            try {
                maxcount = Long.parseLong(session.getParameter(ParameterDefinition.WaiterRolePermissions.MAX_MULTIPLICATION.name()));
            } catch (NumberFormatException ex) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
                sr.setParams(new Object[] { countstr });
                reslist.add(sr);
                return 0L;
            }
            // a maximum of 0 means no limit
            if (maxcount != 0L && count > maxcount) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MAXCOUNT_EXCEEDED.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MAXCOUNT_EXCEEDED.getLongText(appctx.getLocale(), new Object[] { countstr }));
                sr.setParams(new Object[] { countstr });
                reslist.add(sr);
                return 0L;
            }
        }
        // Zero is rejected after the maximum check, so "0" gets the invalid-input message, not
        // max-exceeded. Negative counts are not rejected here.
        if (count == 0L) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
            sr.setParams(new Object[] { countstr });
            reslist.add(sr);
            return 0L;
        }
        return count;
    }

    /**
     * This overload is for ordinary bookings and reports a shortfall as not-enough-deposit rather
     * than a split failure.
     */
    public void isVoucheronTableValid(ApplicationContext appctx, Command command, TableHeader table, Long pricePerUnit, long count, FinanceType financeType, String name, ArrayList<Result> resList) {
        isVoucheronTableValid(appctx, command, table, pricePerUnit, count, financeType, name, resList, false);
    }

    /**
     * Checks whether the voucher card on the table covers the table balance plus the new booking.
     * If not, a failure is added to resList.
     */
    public void isVoucheronTableValid(ApplicationContext appctx, Command command, TableHeader table, Long pricePerUnit, long count, FinanceType financeType, String name, ArrayList<Result> resList, boolean fromsplit) {
        // Tables without a card id are not checked and never add a result.
        if (table.getCardId() != null) {
            try {
                // A card id that is not numeric throws NumberFormatException. The catch below only
                // prints it, so the booking is not blocked.
                VoucherLocal vl = (VoucherLocal) VoucherLocalDao.getInstance().read(appctx, new Integer(table.getCardId()));
                long balanct2book = 0L;
                for (TableData t : table.getDataFromDB(appctx)) {
                    balanct2book += t.getBalance();
                }
                // The required amount is the current balance of all table lines plus the new line.
                // For example, lines of 500 and 300 plus 2 × 150 give 1100.
                balanct2book += count * pricePerUnit;
                VoucherTransaction[] trans = VoucherTransactionDao.getInstance().readAll4Voucher(appctx, vl.getId());
                // The voucher's available amount is its start amount plus the signed balances of
                // all its transactions.
                long voucherbalance = vl.getStart_amount();
                for (VoucherTransaction t : trans) {
                    voucherbalance += t.getBalance();
                }
                Long ng = vl.getNegative_amount();
                // The negative amount is an allowed overdraft. For example, with 1000 on the
                // voucher, 1100 needed and an overdraft of 200, 1000 − 1100 + 200 = 100 ≥ 0, so
                // the booking passes. The overdraft is unboxed here, so it must not be null.
                if (voucherbalance - balanct2book + ng >= 0L)
                    return;
                DecimalFormat df = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
                // The message shows the spendable amount (balance plus overdraft), not the
                // shortfall. It is converted from internal long units and formatted with the
                // master-data decimal format.
                String balanceText = df.format(MathImpl.getInstance().convert(appctx, Long.valueOf(voucherbalance + ng.longValue())));
                // Splits and bookings share this check but report it under different codes. Both
                // use the name and the amount text as message arguments.
                if (fromsplit) {
                    SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED_VOUCHER.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED_VOUCHER.getLongText(appctx.getLocale(), new Object[] { name, balanceText }));
                    sr.setParams(new Object[0]);
                    resList.add(sr);
                    return;
                }
                SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_VOUCHER_NOT_ENOUGH_DEPOSIT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_VOUCHER_NOT_ENOUGH_DEPOSIT.getLongText(appctx.getLocale(), new Object[] { name, balanceText }));
                sr.setParams(new Object[0]);
                resList.add(sr);
                return;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Returns the table to book on, reopening or opening one where permitted.
     * Returns null and adds a failure to reslist if no table can be used.
     */
    private TableHeader isTableValid4book(ApplicationContext appctx, Command command, AmadeusSession session, String countstr, ArrayList<Result> reslist) {
        // This success result is never added to the list.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        TableHeader table = session.getTable();
        // table already billed: reopen it only if the waiter may do so
        if (table != null && table.getDocumentNumber() != 0) {
            // The null test repeats the check in the outer condition and is always false here.
            if (table == null || !"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_AUTOOPEN_TABLE_ON_BILLS.name()))) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale(), new Object[0]));
                reslist.add(sr);
                return null;
            }
            // Reopening replaces the session's table, and the session is saved so later commands
            // see the reopened table.
            BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            table = bm.openTable(appctx, table.getTableNumber(), session);
            session.setTable(table);
            ((AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
            // Setting "table.details" to "Y" in the command params asks for table details after
            // the reopen. The anonymous table below sets the same flag.
            command.getParams().put("table.details", "Y");
        }
        if (table == null) {
            // When the session requires the waiter to enter a table, no table is opened
            // automatically.
            if (session.isTableInputRequired()) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
                sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale(), new Object[0]));
                reslist.add(sr);
                return null;
            }
            BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            // "." is the waiter's own table, "*" the anonymous table
            if (session.useWaitersOwnTable() && session.isTableInputAllowed()) {
                // The waiter's own table needs the COMMA_TABLE permission and the anonymous table
                // needs STAR_TABLE. Any value other than "Y" denies it.
                if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()))) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
                    sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] { "." }));
                    reslist.add(sr);
                    return null;
                }
                table = bm.openTable(appctx, ".", session);
            } else {
                if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()))) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
                    sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] { "*" }));
                    reslist.add(sr);
                    return null;
                }
                command.getParams().put("table.details", "Y");
                table = bm.openTable(appctx, "*", session);
            }
            session.setTable(table);
            ((AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
        }
        // Guest counts are required only for real, unsplit tables. The "." and "*" tables and
        // split tables are exempt. The failure carries the guest-number function list in its
        // params so the client can ask for the numbers. This reads the table from the session,
        // which was set above whenever a table was opened here.
        if (session.isGuestNumber4Tablemandatory() && session.getTable().getSplitId() == null && !table.getTableNumber().equalsIgnoreCase(".") && !table.getTableNumber().equalsIgnoreCase("*") && table.getNumberOfAdults() == 0 && table.getNumberOfInfants() == 0 && table.getNumberOfKids() == 0) {
            Section functionList = GuestNumberHandler.getFunctioList(table.getTableNumber());
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PERSONS.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PERSONS.getLongText(appctx.getLocale(), new Object[] { countstr }));
            sr.setParams(new Object[] { countstr, functionList });
            reslist.add(sr);
            return null;
        }
        // The same exemptions as the guest check apply to the pager requirement. The guest check
        // runs first, so a table missing both gets only the guest-number failure.
        if (session.isPagerNumber4Tablemandatory() && session.getTable().getSplitId() == null && !table.getTableNumber().equalsIgnoreCase(".") && !table.getTableNumber().equalsIgnoreCase("*") && table.getPagerNumber() == null) {
            Section functionList = PagerStaffHandler.getInstance().getFunctioList(table.getTableNumber());
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PAGER.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PAGER.getLongText(appctx.getLocale(), new Object[] { countstr }));
            sr.setParams(new Object[] { countstr, functionList });
            reslist.add(sr);
            return null;
        }
        return table;
    }

	/**
	 * Builds the single-dataset "plu.list.dialog" section for one article. The dataset's action
	 * books the PLU, and the client must fill in any "#" placeholders.
	 */
	private Section getPluListDialog(ApplicationContext appctx,String id, SalesArticle article,
			SalesArticlePrice salesarticleprice, Long pricePerUnit, long count, String priceobj, String weightobj, String addinfoobj) {
		Section pluListDialog = factory.createSection("plu.list.dialog");
		Dataset dataset = factory.createDataset();
		pluListDialog.getDataset().add(dataset);
		dataset.setType("article");
		dataset.setArticleNumber(article.getNumber());
		dataset.setArticleName(article.getName());
		dataset.setArticleType(article.getType().name());
		// Blank or whitespace-only display names are not sent.
		if (StringUtils.trimToNull(article.getDisplayName()) != null)
			dataset.setArticleDisplayname(article.getDisplayName());
		// Descriptions are sent Base64-encoded from their UTF-8 bytes. Null descriptions are left
		// unset.
		if (article.getDescription() != null) {
			try {
				byte[] bytes = article.getDescription().getBytes("UTF-8");
				dataset.setArticleDescription(Base64.encodeBytes(bytes));
			} catch (IOException ioex) {
			}
		}
		if (article.getDescription1() != null) {
			try {
				byte[] bytes = article.getDescription1().getBytes("UTF-8");
				dataset.setArticleDescription1(Base64.encodeBytes(bytes));
			} catch (IOException ioex) {
			}
		}
		if (article.getDescription2() != null) {
			try {
				byte[] bytes = article.getDescription2().getBytes("UTF-8");
				dataset.setArticleDescription2(Base64.encodeBytes(bytes));
			} catch (IOException ioex) {
			}
		}
		if (article.getDescription3() != null) {
			try {
				byte[] bytes = article.getDescription3().getBytes("UTF-8");
				dataset.setArticleDescription3(Base64.encodeBytes(bytes));
			} catch (IOException ioex) {
			}
		}
		if (article.getDescription4() != null) {
			try {
				byte[] bytes = article.getDescription4().getBytes("UTF-8");
				dataset.setArticleDescription4(Base64.encodeBytes(bytes));
			} catch (IOException ioex) {
			}
		}
		if (article.getDescription5() != null) {
			try {
				byte[] bytes = article.getDescription5().getBytes("UTF-8");
				dataset.setArticleDescription5(Base64.encodeBytes(bytes));
			} catch (IOException ioex) {
			}
		}
		if (article.getImage() != null) {
			byte[] bytes = article.getImage().getBytes(StandardCharsets.UTF_8);
			dataset.setArticleImage(bytes);
		}
		dataset.setArticlePriority(article.getPriority());
		if (pricePerUnit != null)
			dataset.setArticlePrice(MathImpl.getInstance().convert(appctx, pricePerUnit));
		// The count is sent only for open-price articles.
		if (salesarticleprice.isOpenPrice()) {
			dataset.setArticleOpenprice(true);
			dataset.setArticleCount(count);
		}
		if (salesarticleprice.isWithFax())
			dataset.setArticleWithfax(true);
		if (salesarticleprice.isWeightingArticle())
			dataset.setArticleWeight(true);

		// The action string asks the client for values it still needs and passes on values it
		// already has. A "#" placeholder is added only when the article needs the value and none
		// was given. A value that was given is always appended, even when the flag is off. For id
		// "12", a weighting article with no weight and priceobj "3.50" gives "book plu 12 #WEIGHT
		// PRICE 3.50;".
		String asql = "book plu " + id;
		if (salesarticleprice.isWeightingArticle() && weightobj == null)
			asql += " #WEIGHT";
		else if (weightobj != null)
			asql += " WEIGHT " + weightobj;
		if (salesarticleprice.isOpenPrice() && priceobj == null)
			asql += " #PRICE";
		else if (priceobj != null)
			asql += " PRICE " + priceobj;
		if (salesarticleprice.isWithFax() && addinfoobj == null)
			asql += " #FAX";
		else if (addinfoobj != null)
			asql += " ADDINFO " + addinfoobj;
		// The id must be a decimal integer, or parseInt throws NumberFormatException. This happens
		// after the action text has been built.
		dataset.setArticlePlunumber(Integer.parseInt(id));
		dataset.setAction(factory.createAction(asql+";"));
		return pluListDialog;
	}

	/**
	 * Returns the price for the parsed weight. On failure it returns null and appends exactly one
	 * FAIL result to reslist. A null salesarticleprice, or a price that is not a weighting
	 * article, is itself a failure.
	 */
	private Long getUnitPrice4weight(ApplicationContext appctx,Command command, AmadeusSession session,
			Site site, MenuCard menucard, SalesArticle article, SalesArticlePrice salesarticleprice,
			Map<String,TableData> refidmap,
			String weightobj, ArrayList<Result> reslist) {
		Long pricePerUnit = null;
		// The initial SUCCESS result is never added to reslist. Only FAIL results are appended.
		SimpleResult sr = new SimpleResult(command.getId(),
				Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		if (salesarticleprice != null &&
			salesarticleprice.isWeightingArticle()) {
			double weight = 0;
			try {
				weight = Double.parseDouble(weightobj);
			} catch (NumberFormatException nfex) {
				sr = new SimpleResult(command.getId(),
						Severity.FAIL, Code.INVALID_INPUT,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(),new Object[] { weightobj }));
				sr.setParams(new Object[] { weightobj });
				reslist.add(sr);
				return null;
			}
			// Menu tenders skip the role's weight limit. The limit applies only when the
			// MAX_WEIGHT parameter is present.
			if (!isMenuTender(refidmap) && 
				session.getParameter(ParameterDefinition.WaiterRolePermissions.MAX_WEIGHT.name()) != null) {
				long maxweight = 0;
				try {
					maxweight = Long.parseLong(session.getParameter(
							ParameterDefinition.WaiterRolePermissions.MAX_WEIGHT.name()));
				} catch (NumberFormatException nfex) {
					sr = new SimpleResult(command.getId(),
							Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(),new Object[] { weightobj }));
					sr.setParams(new Object[] { weightobj });
					reslist.add(sr);
					return null;
				}
				// A maxweight of 0 means no limit. The weight is converted to MathImpl's long unit
				// before the comparison, so the parameter must be given in that unit.
				if (maxweight != 0 && MathImpl.getInstance().convert(appctx, weight) > maxweight) {
					sr = new SimpleResult(command.getId(),
							Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MAXWEIGHT_EXCEEDED.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MAXWEIGHT_EXCEEDED.getLongText(appctx.getLocale(),new Object[] { weightobj }));
					sr.setParams(new Object[] { weightobj });
					reslist.add(sr);
					return null;
				}
			}
			pricePerUnit = article.getPriceForWeight(appctx, session, site.getId(),
					menucard.getId(), weight);
		} else {
			sr = new SimpleResult(command.getId(),
					Severity.FAIL, Code.INVALID_INPUT,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NO_WEIGHTING_ARTICLE.toString());
			sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NO_WEIGHTING_ARTICLE.getLongText(appctx.getLocale(),new Object[] { weightobj }));
			sr.setParams(new Object[] { weightobj });
			reslist.add(sr);
			return null;
		}
		return pricePerUnit;
	}

	/**
	 * Returns the open price converted by MathImpl. On failure it returns null and appends one
	 * FAIL result to reslist. Checks run in this order: open-price flag and permission (skipped
	 * for menu tenders), number format, negative permission, then the maximum.
	 */
	private Long getUnitPrice4PriceObject(ApplicationContext appctx,Command command, AmadeusSession session, Site site, MenuCard menucard, SalesArticle article, SalesArticlePrice salesarticleprice,
			Map<String,TableData> refidmap,
			String priceobj, ArrayList<Result> reslist) {
		Long pricePerUnit = null;
		SimpleResult sr = new SimpleResult(command.getId(),
				Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());

		// For menu tenders, the open-price flag and the OPEN_PRICE_PLU permission are not
		// required.
		if (!isMenuTender(refidmap)) {
			if (salesarticleprice == null || !salesarticleprice.isOpenPrice()) {
				// article is not open price, return null;
				sr = new SimpleResult(command.getId(),
						Severity.FAIL, Code.INVALID_INPUT,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NO_OPEN_PRICE.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NO_OPEN_PRICE.getLongText(appctx.getLocale(),new Object[] { priceobj }));
				sr.setParams(new Object[] { priceobj });
				reslist.add(sr);
				return null;
			} else if (!("Y".equals(session.getParameter(
					ParameterDefinition.WaiterRolePermissions.OPEN_PRICE_PLU.name())))) {
				sr = new SimpleResult(command.getId(),
						Severity.FAIL, Code.NOT_ALLOWED,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_OPEN_PRICE_NOT_ALLOWED.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_OPEN_PRICE_NOT_ALLOWED.getLongText(appctx.getLocale(),new Object[] {  }));
				reslist.add(sr);
				return null;
			}
		}
		double price = 0;
		try {
			price = Double.parseDouble(priceobj);
			// A minus-price article's positive input is flipped before the negative check below,
			// so 5 becomes -5. Booking such an article therefore needs
			// WR_ALLOW_NEGATIVE_OPEN_PRICE set to "Y".
			if (article.isMinusPrice()) {
				if (price > 0) price = -price;
			}
		} catch (NumberFormatException nfex) {
			sr = new SimpleResult(command.getId(),
					Severity.FAIL, Code.INVALID_INPUT,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
			sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(),new Object[] { priceobj }));
			sr.setParams(new Object[] { priceobj });
			reslist.add(sr);
			return null;
		}
		// This check runs for menu tenders too, unlike the open-price and maximum checks.
		if (price < 0 && 
			!("Y".equals(session.getParameter(
					ParameterDefinition.WaiterRolePermissions.WR_ALLOW_NEGATIVE_OPEN_PRICE.name())))) {
			sr = new SimpleResult(command.getId(),
					Severity.FAIL, Code.NOT_ALLOWED,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEGATIVE_OPEN_PRICE_NOT_ALLOWED.toString());
			sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEGATIVE_OPEN_PRICE_NOT_ALLOWED.getLongText(appctx.getLocale(),new Object[] {  }));
			reslist.add(sr);
			return null;
		}
		if (!isMenuTender(refidmap) && 
			session.getParameter(ParameterDefinition.WaiterRolePermissions.MAX_OPEN_PRICE.name()) != null) {
			long maxopenprice = 0;
			try {
				maxopenprice = Long.parseLong(session.getParameter(
						ParameterDefinition.WaiterRolePermissions.MAX_OPEN_PRICE.name()));
			} catch (NumberFormatException nfex) {
				sr = new SimpleResult(command.getId(),
						Severity.FAIL, Code.INVALID_INPUT,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(),new Object[] { priceobj }));
				sr.setParams(new Object[] { priceobj });
				reslist.add(sr);
				return null;
			}
			// A maxopenprice of 0 means no limit. The price is compared after conversion to the
			// long unit used by MathImpl. A negative price is always accepted here, because only
			// the upper bound is checked.
			if (maxopenprice != 0 && MathImpl.getInstance().convert(appctx, price) > maxopenprice) {
				sr = new SimpleResult(command.getId(),
						Severity.FAIL, Code.INVALID_INPUT,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MAXOPENPRICE_EXCEEDED.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MAXOPENPRICE_EXCEEDED.getLongText(appctx.getLocale(),new Object[] { priceobj }));
				sr.setParams(new Object[] { priceobj });
				reslist.add(sr);
				return null;
			}
		}
		pricePerUnit = MathImpl.getInstance().convert(appctx, price);
		return pricePerUnit;
	}

	/**
	 * Resolves the price level for a booking. A null return is a failure only when a result was
	 * added to reslist.
	 */
	private Integer isPriceLevelValid4Book(ApplicationContext appctx,Command command, AmadeusSession session, String pricelevelobj, 
			SalesArticle article, String id, String plulist, Map<String,TableData> refidmap,
			boolean plunumberentered,
			ArrayList<Result> reslist) {
		SimpleResult sr = new SimpleResult(command.getId(),
				Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		Integer pricelevel = null;
		// The PLU's own price level is the default. An explicit pricelevelobj below replaces it.
		if (plunumberentered) {
			PluNumber plu = article.getPluNumber(appctx,plulist,id);
			if (plu != null)
				pricelevel = plu.getPriceLevel();
		}	
		if (pricelevelobj != null) {
			try {
				pricelevel = Integer.parseInt(pricelevelobj);
				// Menu tenders take the requested level without the system-level permission check.
				if (isMenuTender(refidmap)) {
					return pricelevel;
				} else {
					PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx,pricelevel);
					// Accepted when the level is unknown (pl == null), is not a SYSTEM level, or
					// the role may book system levels. Only known SYSTEM levels are refused.
					if (pl == null ||
						pl.getType() != PriceLevelType.SYSTEM ||
						"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.BOOK_SYSTEM_PRICELVELS.name())))
						return pricelevel;
					sr = new SimpleResult(command.getId(),
							Severity.FAIL, Code.NOT_ALLOWED,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SYSTEM_PRICELVELS_NOT_ALLOWED.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SYSTEM_PRICELVELS_NOT_ALLOWED.getLongText(appctx.getLocale(),new Object[] {  }));
					reslist.add(sr);
					return null;
				}
			} catch (Exception ex) {
				sr = new SimpleResult(command.getId(),
						Severity.FAIL, Code.INVALID_INPUT,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(),new Object[] { pricelevelobj }));
				sr.setParams(new Object[] { pricelevelobj });
				reslist.add(sr);
				return null;
			}
		}
		// Returns the PLU level when no level was requested. This is null when no PLU was entered
		// or found, which is not an error and adds no result.
		return pricelevel;
	}

  /**
   * Checks run in a fixed order: missing price, zero price, stock, course compilation, price
   * definition, open inputs. The first failure or dialog adds one result to reslist and stops. If
   * all checks pass, nothing is added.
   */
  private void getCheckothters(ApplicationContext appctx, Command command, AmadeusSession session, String id, SalesArticle article, SalesArticlePrice salesarticleprice, Long pricePerUnit, long count, String priceobj, String weightobj, String addinfoobj, Map<String, TableData> refidmap, ArrayList<Result> reslist) {
    SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

    // Testen ob ein Preis defniert ist
    if(pricePerUnit == null) {
      // Main, tender and course-compilation articles need a price. Every other type continues with
      // 0.
      if(article.getType() == SalesArticleType.MAIN || article.getType() == SalesArticleType.TENDER || article.getType() == SalesArticleType.COURSE_COMPILATION) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_PRICE, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NO_PRICE.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NO_PRICE.getLongText(appctx.getLocale()));
        reslist.add(sr);
        return;
      } else {
        pricePerUnit = 0L;
      }
    }

    // Test ob der Preis 0 erlaubt ist
    if(pricePerUnit == 0L && article.getType() != SalesArticleType.INFORMATION && !isMenuTender(refidmap) && article.getType() != SalesArticleType.TENDER && !"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.ZERO_PRICE_PLU.name()))) {
      sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_ZERO_PRICE_NOT_ALLOWED.toString());
      sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_ZERO_PRICE_NOT_ALLOWED.getLongText(appctx.getLocale()));
      reslist.add(sr);
      return;
    }

// Fragen, ob der Artikel zur Zeit verfügbar ist
    if(article.isQuantityControlActive()){
      // Rejects the booking when the requested count is above the current stock.
      if(count > MathImpl.getInstance().convert(appctx, article.getCurrentQuantity())) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_COUNT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AVAILABLE.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AVAILABLE.getLongText(appctx.getLocale(), count, article.getName()));
        sr.setParams(count, article.getName());
        reslist.add(sr);
        return;
      }
    }

    // Abfrage auf Besonderheiten beim Nutzen einer
    // Assortiment-Position
    if(!isMenu(refidmap) && article.getType() == SalesArticleType.COURSE_COMPILATION) {
      Map<String, Object> params = new HashMap<>();
      params.put("article", article.getId());
      params.put("count", count);
      params.put("price", pricePerUnit);
      params.put("AmadeusSession", session);
      String plulist = session.getPluList();
      // An empty PLU list is replaced by "0". The resulting value is not used further in this
      // method.
      if(plulist.isEmpty()) {
        plulist = "0";
      }
      List<Section> coursecompilation = CourseCompilationSectionGenerator.getSectionsCourseCompositionAndAlreadydelivered(appctx, params, false);
      if(coursecompilation != null && !coursecompilation.isEmpty()) {
        command.getParams().put("coursecompilation", coursecompilation);
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.getLongText(appctx.getLocale(), command.getId(), article.getName()));
        sr.setParams(command.getId(), article.getName());
        reslist.add(sr);
        return;
      } else {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.getLongText(appctx.getLocale(), command.getId()));
        sr.setParams(command.getId());
        reslist.add(sr);
        return;
      }

    }

    // Test, ob es eine Preisdefinition gibt
    if(salesarticleprice == null) {
      //Prüfen ob Tender zu Menucard gehört
      if(session.useMenucardOnly() && article.getType() == SalesArticleType.TENDER && isMenu(refidmap)) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.getLongText(appctx.getLocale(), article.getName()));
        sr.setParams(article.getName());
        reslist.add(sr);
        return;
      }

      sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
      sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), article.getName()));
      sr.setParams(article.getName());
      reslist.add(sr);
      return;
    } else {
      // A missing weight, open price or additional text outside a menu leads to an input dialog
      // instead of a booking. The result is INFO so that the client shows it.
      if(!isMenu(refidmap) && ((salesarticleprice.isWeightingArticle() && weightobj == null) || (salesarticleprice.isOpenPrice() && priceobj == null) || (salesarticleprice.isWithFax() && addinfoobj == null))) {
        command.getParams().put("plu.list", this.getPluListDialog(appctx, id, article, salesarticleprice, pricePerUnit, count, priceobj, weightobj, addinfoobj));
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_OK.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_OK.getLongText(appctx.getLocale(), command.getId(), article.getName()));
        sr.setParams(command.getId(), article.getName());
        reslist.add(sr);
        return;
      }
    }


  }

  /**
   * Methode bucht die Tender
   *
   * @param priceobj Preis den der Kellner überschreibt
   * @param foridobj Übergebene Haupposition
   */
  private long bookTender(ApplicationContext appctx, Command command, AmadeusSession session, Site site, MenuCard menucard, String id, SalesArticle article, long count, String priceobj, String foridobj, TableData data, TableHeader table, ArrayList<Result> reslist, boolean usehibernate) {
    try {
      SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      String tenderFactor = session.getParameter(ParameterDefinition.CommonStuff.TENDER_FACTOR.name());
      long mainid = 0L;
      FinanceType financecapitivesupply = null;
      String name = null;
      boolean cancel = false;
      long canclecount = 0L;
      if(command.getParams().containsKey("cancelimmidate")) {
        cancel = (Boolean) command.getParams().get("cancelimmidate");
      }

      TableData fordata = null;
      Long forid = null;
      // On cancel, the passed main position is ignored and the reference search below is used
      // instead.
      if(!cancel && foridobj != null) {
        forid = 0L;
        try {
          forid = Long.parseLong(foridobj);
        } catch(NumberFormatException ex) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), foridobj));
          sr.setParams(foridobj);
          reslist.add(sr);
          return count;
        }
        // The main position must exist, must not be cancelled, and must be a main article.
        // Otherwise the request fails and the unchanged count is returned.
        fordata = ((TableDataDao) ApplicationController.getInstance().getBusinessService(appctx, "TableDataDao")).read(appctx, forid);
        // Test ob die Haupformposition existiert
        if(fordata == null || fordata.getFinanceType().isDirectCancel() || fordata.getFinanceType().isCancel() || fordata.getArticle() == null || fordata.getArticle().getType() != SalesArticleType.MAIN) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          //TODO: bessere Meldung
          sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.getLongText(appctx.getLocale(), foridobj));
          sr.setParams(foridobj);
          reslist.add(sr);
          return count;
        }
        // Test ob die Haupformposition zum gleichen TableHeaderHeader
        // gehört
        if(fordata.getTableHeader().getId() != table.getId()) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          //TODO: bessere Meldung
          sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.getLongText(appctx.getLocale(), foridobj));
          sr.setParams(foridobj);
          reslist.add(sr);
          return count;
        }

        // Anzahl je nach Tender-Faktor bestimmen
        switch(tenderFactor){
          case "tenderindependent":
            break;
          case "tenderfactormain":
            // The tender count scales with the main position. With 2 per main and a main count of
            // 3, the tender count becomes 6.
            count = count * fordata.getCount();
            break;
          default:
            // Any other tender factor setting, including an unset one, books exactly one unit
            // signed like the request. A count of -4 becomes -1, and a count of 3 becomes 1.
            count = (count < 0) ? -1 : 1;
            break;
        }

        // normale Übernahem
        mainid = fordata.getId();
        data.setFinanceType(fordata.getFinanceType());
        data.setReferenceId(forid);
        name = data.getArticleName();
        //überschreibe nur wenn MWST definiert
        Vat tenderVat = article.getVatWithFallback(session, site.getId(), menucard.getId(), session.getVatLevel());
        // A VAT number of 0 counts as undefined, so the main position's VAT is inherited.
        if(tenderVat == null || tenderVat.getNumber() == 0)
          data.setVat(fordata.getVat());
        else
          data.setVat(tenderVat);

        data.setPriceLevel(fordata.getPriceLevel());
        // Preis nur übernehmen, wenn keiner übergeben wurde
        if(priceobj == null) {
          // Tender price at the price level inherited from the main position. A waiter-entered
          // price on data is kept as is.
          data.setPricePerUnit(article.getPriceWithFallback(appctx, session, site.getId(), menucard.getId(), data.getPriceLevel().getNumber()));
        }
        data.setSortOrder(fordata.getSortOrder());
        data.setProvisionFree(fordata.isProvisionFree());
        // The balance is count × clearing factor × unit price. In this branch, count is not
        // written back to data, so the balance uses the count already stored on data.
        data.setBalance(data.getCount() * data.getFinanceType().getClearingFactor() * data.getPricePerUnit());
      }

      // Ohne übergebene Hauptposition die letzte nicht gedruckte Referenz verwenden
      if(foridobj == null || cancel) {

        CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
        TableData[] tabledata = table.getData(appctx);
        TableDataRefImpl lasttdref = null;
        //Referenz suchen
        lasttdref = cm.getLastTableDataRefNotPrinted(appctx, tabledata);

        // The limit is only collected on cancel, so canclecount stays 0 otherwise.
        if(cancel && lasttdref != null){
          for(TableData y : lasttdref.getRefTableData()){
            if(y.getCaptiveSupplyfinanceType() == null && y.getArticle() != null && y.getArticle().getNumber() == data.getArticle().getNumber()){
              // Sums only the plain bookings of this article under the reference, leaving out
              // captive-supply discount lines. The cancel branch later uses this sum as the upper
              // limit.
              canclecount += y.getCount();
            }
          }
        }

        // A tender may not follow a course compilation. The method returns 0 instead of the count,
        // so the caller sees that nothing was booked.
        if(lasttdref != null && lasttdref.getMainTableData().getArticle() != null && lasttdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          //TODO: bessere Meldung
          sr.setAmadeusCode(CodeDefinition.ARIICLE_IS_COURSE.toString());
          sr.setAmadeusMessage(CodeDefinition.ARIICLE_IS_COURSE.getLongText(appctx.getLocale(), name));
          sr.setParams(name);
          reslist.add(sr);
          return 0L;
        }

        // Test ob es eine Referenz gibt
        if(lasttdref == null) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.getLongText(appctx.getLocale(), name));
          sr.setParams(name);
          reslist.add(sr);
          return count;
        }
        // Anzahl je nach Tender-Faktor bestimmen
        switch(tenderFactor){
          case "tenderindependent":
            break;
          case "tenderfactormain":
            // Same scaling as for an explicit main position, but based on the last unprinted
            // reference's main booking.
            count = count * lasttdref.getMainTableData().getCount();
            break;
          default:
            count = (count < 0) ? -1 : 1;
            break;
        }
        // normale Übernahem
        mainid = lasttdref.getMainTableData().getId();
        data.setFinanceType(lasttdref.getMainTableData().getFinanceType());
        data.setReferenceId(lasttdref.getMainTableData().getId());
        if(name == null) {
          name = data.getArticleName();
        }
        //überschreibe nur wenn MWST definiert
        Vat tenderVat = article.getVatWithFallback(session, site.getId(), menucard.getId(), session.getVatLevel());
        if(tenderVat == null || tenderVat.getNumber() == 0)
          data.setVat(lasttdref.getMainTableData().getVat());
        else
          data.setVat(tenderVat);

        data.setPriceLevel(lasttdref.getMainTableData().getPriceLevel());
        // Preis nur übernehmen, wenn keiner übergeben wurde
        if(priceobj == null) {
          data.setPricePerUnit(article.getPriceWithFallback(appctx, session, site.getId(), menucard.getId(), data.getPriceLevel().getNumber()));
        }
        data.setSortOrder(lasttdref.getMainTableData().getSortOrder());
        data.setProvisionFree(lasttdref.getMainTableData().isProvisionFree());
        // Only the first captive-supply type found under the reference is used for the discount
        // line.
        for(TableData tdhb : lasttdref.getRefTableData()) {
          if(tdhb.getCaptiveSupplyfinanceType() != null) {
            financecapitivesupply = tdhb.getCaptiveSupplyfinanceType();
            break;
          }
        }
        // Unlike the explicit-main branch, the scaled count is stored before the balance is
        // computed.
        data.setCount(count);
        data.setBalance(data.getCount() * data.getFinanceType().getClearingFactor() * data.getPricePerUnit());

      }

      if(cancel && command.getParams().containsKey("cancelplutd")){
        TableData cancelplutd = (TableData) command.getParams().get("cancelplutd");

        // höchstens die gefundene Anzahl stornieren,
        // canclecount wird bei der Suche ermittelt
        count = (cancelplutd.getCount() > canclecount) ? (canclecount * -1) : (cancelplutd.getCount() * -1);
        data.setCount(count);
        data.setReferenceId(cancelplutd.getReferenceId());
        data.setBalance(data.getCount() * data.getFinanceType().getClearingFactor() * data.getPricePerUnit());
        data.setAdditionalInformation(cancelplutd.getAdditionalInformation());
        // The cancel booking is stored before its discount clone, so the clone starts from the
        // final negative balance.
        BookingManagerImpl.getInstance().storeBooking(appctx, session, data, usehibernate);

        // CaptiveSupply vom HauptArtikel Bebuchen
        if(data.getBalance() != 0L && financecapitivesupply != null) {
          // Copy erzeugen
          TableData tenderrabatt = (TableData) data.clone();
          //Setze FinanceTpe
          tenderrabatt.setArticleName(financecapitivesupply.getName());
          tenderrabatt.setCaptiveSupplyfinanceType(financecapitivesupply);
          // Preis ausrechnen
          int clearfactor = 1;
          double faktor = MathImpl.getInstance().convert(appctx, financecapitivesupply.getClearingRelative());
          // The clearing relative is read as a percentage, so 20 becomes a factor of 0.8 on the
          // main booking's balance.
          double tmpfaktor = (100 - faktor) / 100;
          long tdbalance = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, data.getBalance()) * tmpfaktor * clearfactor);
          // The discount line carries only the reduction. With a clearing relative of 20 and a
          // balance of 10.00, tdbalance is 8.00, so the stored balance is 8.00 - 10.00 = -2.00.
          // Integer division by the clone's count truncates any remainder from the unit price.
          tenderrabatt.setBalance(tdbalance - tenderrabatt.getBalance());
          tenderrabatt.setPricePerUnit(tenderrabatt.getBalance() / tenderrabatt.getCount());
          // Buchen
          BookingManagerImpl.getInstance().storeBookingInternal(appctx, session, tenderrabatt, false);
        }

        // Returns the id of the main booking, or 0 if no main position was found.
        return mainid;
      } else {
        BookingManagerImpl.getInstance().storeBooking(appctx, session, data, usehibernate);

        // CaptiveSupply vom HauptArtikel Bebuchen
        if(data.getBalance() != 0L && financecapitivesupply != null) {
          // Copy erzeugen
          TableData tenderrabatt = (TableData) data.clone();
          //Setze FinanceTpe
          tenderrabatt.setArticleName(financecapitivesupply.getName());
          tenderrabatt.setCaptiveSupplyfinanceType(financecapitivesupply);
          // Preis ausrechnen
          int clearfactor = 1;
          double faktor = MathImpl.getInstance().convert(appctx, financecapitivesupply.getClearingRelative());
          double tmpfaktor = (100 - faktor) / 100;
          long tdbalance = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, data.getBalance()) * tmpfaktor * clearfactor);
          tenderrabatt.setBalance(tdbalance - tenderrabatt.getBalance());
          tenderrabatt.setPricePerUnit(tenderrabatt.getBalance() / tenderrabatt.getCount());
          // Buchen
          BookingManagerImpl.getInstance().storeBookingInternal(appctx, session, tenderrabatt, false);
        }

        return mainid;
      }
    } catch(Throwable undeclared) {
      // Every throwable, including checked ones, is passed on unchanged to the caller.
      throw rethrow(undeclared);
    }

  }

  /**
   * Convenience overload that passes null, 0 and null for the extra parameters of the full book
   * method.
   */
  public Result[] book(ApplicationContext appctx, AmadeusSession session, MenuCard menucard, Site site, String plulist, Command command, String id, String countstr, String financeobj, String pricelevelobj, String weightobj, String priceobj, String sortorderobj, String foridobj, String addinfoobj, boolean onhold, boolean isinactive, Map<String, TableData> refidmap, BOOKMENU type,
                      boolean cancel) {
    return book(appctx, session, menucard, site, plulist, command, id, countstr, financeobj, pricelevelobj, weightobj, priceobj, sortorderobj, foridobj, addinfoobj, onhold, isinactive, refidmap, type, null, 0, null,
                      cancel);
  }



  /**
 * Books one article line onto a table, validating input, pricing it (including menu VAT sharing)
 * and storing it together with its chain articles.
 */

	public Result[] book(final ApplicationContext appctx,final AmadeusSession session,
			final MenuCard menucard,final Site site,
			final String plulist,final Command command,
			String id,				//PLU
			final String countstr,
			String financeobj,		//FinanceType
			String pricelevelobj,
			final String weightobj,	//Wert über PLU-Satz, Wert=x
			final String priceobj,	//Wert über PLU-Preis, Wert=x
			String sortorderobj,	//SortOrder
			final String foridobj,	//Amadeus-Id bei Buchung von Main plus Beilagen
			String addinfoobj,		//AdditionalInformation
			boolean onhold,
			final boolean isinactive,
			Map<String,TableData> refidmap,	//Für Buchung von Main plus Beilagen bei Mehrfachszenario
			BOOKMENU type,
			final Map<Integer, CourseEntry4Vat> menuinfos,
			final int courseId,
			Long allredayId,
			final boolean cancel
			) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		ArrayList<Result> resList = new ArrayList<Result>();
		long start = System.currentTimeMillis();
		
		// The menu card is reloaded so that prices and fallbacks read below reflect the stored
		// state.
		appctx.getPersistencySession().refresh(menucard);
		
		TableHeader table = isTableValid4book(appctx,command,session,countstr,resList);
		// Each check reports problems by adding to resList. Any entry stops the booking before
		// anything is written.
		if (!resList.isEmpty())	return resList.toArray(new Result[resList.size()]);
		BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

		//Check for valid count
		long count = isCountValid4book(appctx, command, session, countstr, refidmap, resList);
		if (!resList.isEmpty())	return resList.toArray(new Result[resList.size()]);

		//Check for ID
		Changeable<Boolean> plunumberenteredflag = new Changeable<Boolean>(false);
		SalesArticle article = isArticleValid(appctx,command,session,id,plulist,refidmap, count,plunumberenteredflag, isinactive, resList);
		if (!resList.isEmpty())	return resList.toArray(new Result[resList.size()]);
		boolean plunumberentered = plunumberenteredflag.getValue().booleanValue();

		//Check for valid finance type object and ID
		FinanceType financeType = isFinanceTypeValid4book(appctx, command, session, financeobj, article,bm, table, resList);
		if (!resList.isEmpty())	return resList.toArray(new Result[resList.size()]);

		//Check for valid pricelevel
		Integer pricelevel = isPriceLevelValid4Book(appctx,command,session,pricelevelobj,article,id,plulist,refidmap, plunumberentered, resList);
		if (!resList.isEmpty())	return resList.toArray(new Result[resList.size()]);
		
		// Unless the claim check is suppressed or this is a menu article, an article that could
		// complete a menu is refused. The menu options are returned instead, and SHOWFUNCLIST is
		// set on the command.
		if (!command.getParams().containsKey("IGNORECLAIM") && !command.getParams().containsKey("ignoreclaim")
				&& type != BOOKMENU.MENU_ARTICLE) {
			Section optionsForAquiredArticle = getOptionsForAquiredArticle(appctx, session, table, article,resList,command);
			if (optionsForAquiredArticle != null) {
				
				command.getParams().put("SHOWFUNCLIST", Boolean.valueOf(true));
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_AQUIRE_TO_MENU.getLongText(appctx.getLocale(), new Object[0]));
				sr.setAmadeusCode(CodeDefinition.ARTICLE_AQUIRE_TO_MENU.toString());
				sr.setParams(new Object[] {optionsForAquiredArticle});
				return new Result[]{sr};
				
			}
		}

		//Check for valid unit price
		//...or calculated unit price dependent on weight
		SalesArticlePrice salesarticleprice = article.getPriceWithFallback(session, menucard.getId(), site.getId());
		Long pricePerUnit = null;
		if (weightobj != null) {
		    pricePerUnit = getUnitPrice4weight(appctx,command,session,site,menucard,article,salesarticleprice,refidmap,weightobj,resList);
            if (!resList.isEmpty())
                return resList.toArray(new Result[resList.size()]);
		}
		// An explicit price overrides a weight-derived one when both are given.
		if (priceobj != null) {
		    pricePerUnit = getUnitPrice4PriceObject(appctx,command,session,site,menucard,article,salesarticleprice,refidmap,priceobj,resList);
            if (!resList.isEmpty())
                return resList.toArray(new Result[resList.size()]);
        } else if (refidmap != null) {
			// The reference booking's price level only applies when no explicit price was given.
			TableData refidfrommap = refidmap.get("set");
			if (refidfrommap != null)
				pricelevel = refidfrommap.getPriceLevel().getNumber();
		}
		if (pricelevel == null)
			pricelevel = session.getPriceLevel(appctx);

		//No price provided yet: use the article's price
		if (pricePerUnit == null)
			pricePerUnit = article.getPriceWithFallback(appctx,session,site.getId(),menucard.getId(),pricelevel.intValue());
		
		//Other check for booking
		getCheckothters(appctx, command, session, id, article, salesarticleprice, pricePerUnit,
				count, priceobj, weightobj, addinfoobj, refidmap, resList);
		if (!resList.isEmpty())	return resList.toArray(new Result[resList.size()]);

		//Has the table a valid Voucher?
		if (pricePerUnit==null) pricePerUnit=0L;
		isVoucheronTableValid(appctx,command,table,pricePerUnit,count, financeType,article.getName(), resList);
		if (!resList.isEmpty())	return resList.toArray(new Result[resList.size()]);
		
		TableData data = bm.prepareBooking(appctx, table, session);
		
		if (salesarticleprice != null)
			data.setProvisionFree(salesarticleprice.isProvisionFree());
        data.setAdditionalInformation(addinfoobj);
		if (refidmap != null) {
			TableData refidfrommap = refidmap.get("set");
			if (refidfrommap != null)
				data.setSortOrder(refidfrommap.getSortOrder());
		}
		//Get SortOrder from Parameter
		if (data.getSortOrder() == null) {
			SortOrder so = null;
			if (sortorderobj != null) {
				try {
					int sortorder = Integer.parseInt(sortorderobj);
					so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx,sortorder);
				} catch (Exception ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT
							, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(),
							new Object[] {sortorderobj}));
					sr.setParams(new Object[] {sortorderobj});
					return new Result[] {sr};
				}
			} else { //No parameter => SortOrder from Article or Table or default article
				so = article.getSortOrder();
				if (so == null) { //Get SortOrder from Table
					TableData[] tabledata = table.getData(appctx);
					if (tabledata != null) {
						// The table is scanned from the newest row backwards, so the latest
						// SORTORDER line decides.
						for (int i = tabledata.length-1;i >= 0;i--)
							if (tabledata[i].getArticle() != null &&
								tabledata[i].getArticle().getType() == SalesArticleType.SORTORDER) {
								so = tabledata[i].getArticle().getSortOrder();
								break;
							}
					}
				}
			}
			// A missing or inactive sort order falls back to sort order number 0.
			if (so == null || !so.isActive()) { //No valid SortOrder => Set default
				so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx,0);
				data.setSortOrder(so);
			} else { //SortOrder provided. Looks o.k.
				data.setSortOrder(so);
			}
		}
		// Manual printing on the sort order, the site or the article price holds the print. Any
		// one of them is enough, and none of them clears an onhold passed in by the caller.
		if (data.getSortOrder() !=null && data.getSortOrder().isManualPrinting()) onhold = true;

		//Check for manual printing
		if (session.getSite().isManualPrinting())
			onhold = true;

		if (!onhold) {
			SalesArticlePrice price =
					article.getPriceWithFallback(session, menucard.getId(), site.getId());
			if (article != null && price != null) {
				onhold = price.isManualPrinting();
				if (!onhold)
					if (article.getSortOrder() != null)
						onhold = article.getSortOrder().isManualPrinting();
			}
		}
		if (!isMenuTender(refidmap)) {
			// previousid is the highest existing row id on the table, or 0 for an empty table.
			// Menu tender bookings do not set it.
			long previousid = 0l;			
			long testid = 0l;
			TableData[] tabledata = table.getData(appctx);
			if (tabledata != null) {
				for (TableData tableData2 : tabledata) {
					if (tableData2.getId() > testid)
					    testid = tableData2.getId();
				}
				previousid = testid;
			}
			command.getParams().put("previousid", previousid);
		}
		//Finally
		if (data.getFinanceType() == null)
			data.setFinanceType(financeType);
		data.setArticle(article);
		data.setArticleName(data.getArticle().getName());
		data.setMenuCard(menucard);
		data.setSite(session.getStandardSite());
		data.setSituation(session.getOverrideSite());
		data.setCount(count);

		//Only set the price if none was set yet
		if (data.getPricePerUnit() == Long.MIN_VALUE)
			data.setPricePerUnit(pricePerUnit);
		
		CourseEntry4Vat minfos = null;
		if (type == BOOKMENU.MENU_MAIN) {
			data.setCourseUnitPricePrint(pricePerUnit);
			// menuinfos must already hold an entry for courseId, or this throws. The same object
			// is also stored under the article number.
			minfos = menuinfos.get(courseId);
			minfos.setMenuunitprice(data.getPricePerUnit());
			minfos.setNextpossiblevat(data.getPricePerUnit());
			// The main line carries its own price plus the menu add-ons minus the VAT share handed
			// to the course lines. For example, 1200+300-500 = 1000. A negative result is stored
			// as 0.
			long getaddonPrice = data.getPricePerUnit()+minfos.getAddonprice()-minfos.getVatprice();
			menuinfos.put(article.getNumber(), minfos);
			data.setPricePerUnit(getaddonPrice<0?0:getaddonPrice);
		} else if (type == BOOKMENU.MENU_ARTICLE) {
			data.setCourseUnitPricePrint(pricePerUnit);
			if (allredayId!=null) {
				TableData ta = TableDataDao.getInstance().read(appctx, allredayId);
				if (ta!=null) {
					data.setPrintAt(ta.getPrintAt());
					data.setPrinted(ta.isPrinted());
					data.setBonNumbers(ta.getBonNumbers());
				}
			}
			minfos = menuinfos.get(courseId);
			data.setCoursedefEntry(minfos.getEntry());

			long getaddonPrice = pricePerUnit;
			CourseEntry4Vat maininfo = menuinfos.get(0);
			// For a menu article, if the surcharge over this course's VAT share still fits into
			// the main's remaining VAT budget, the budget is spread into this line's price.
			// Otherwise the course's VAT price is used and the budget is reduced.
			// count/maininfo.getCount() is integer division. For example, count 4 against a main
			// count of 2 gives a factor of 2.
			if ((minfos.getVatprice()-getaddonPrice)*count/maininfo.getCount() >= maininfo.getNextpossiblevat()) {
				// With nextpossiblevat 800, factor 2 and surcharge 100, the unit price becomes
				// 800/2+100 = 500.
				data.setPricePerUnit(maininfo.getNextpossiblevat()/(count/maininfo.getCount())+getaddonPrice);
				long nextaddinfo = getaddonPrice*count;
				// The budget shrinks by what this line absorbed, price times factor, and gains
				// back the surcharge total. Continuing the example: 800-500*2+100*4 = 200.
				maininfo.setNextpossiblevat(maininfo.getNextpossiblevat()-data.getPricePerUnit()*(count/maininfo.getCount())+nextaddinfo);
			} else {
				// The VAT price of the course is raised to the surcharge, so the line never costs
				// less than what was added on top.
				if (getaddonPrice >= minfos.getVatprice())
					minfos.setVatprice(getaddonPrice);
				data.setPricePerUnit(minfos.getVatprice());
				// Only the part of the VAT price not covered by the surcharge is taken from the
				// budget. For example, (500-100)*2 = 800.
				maininfo.setNextpossiblevat(maininfo.getNextpossiblevat()-(minfos.getVatprice()-getaddonPrice)*(count/maininfo.getCount()));
				menuinfos.put(0, maininfo);
			}
		}

		if (data.getPriceLevel() == null) {
		    PriceLevelObject pl = (PriceLevelObject)PriceLevelDao.getInstance().readByNumber(appctx, pricelevel.intValue());
		    data.setPriceLevel(pl);
		}

		int vatlevel = session.getVatLevel();
		if (refidmap != null) {
			TableData refidfrommap = refidmap.get("set");
			if (refidfrommap != null) {
				data.setVat(article.getVatWithFallback(session, site.getId(), menucard.getId(), vatlevel));
				// A missing VAT, or VAT number 0, on the article falls back to the reference
				// booking's VAT. The VAT level follows it so that chain lines use the same level.
				if (data.getVat()==null || data.getVat().getNumber()==0) {
					vatlevel = refidfrommap.getVat().getNumber();
					data.setVat(refidfrommap.getVat());
				}
			}
		}
		if (data.getVat() == null)
			data.setVat(article.getVatWithFallback(session, site.getId(), menucard.getId(), vatlevel));
		
		// The balance is count times clearing factor times unit price. For example, 3 * 1 * 450 =
		// 1350. It must come after the menu price adjustments above so that it uses the final unit
		// price.
		data.setBalance(data.getCount() * data.getFinanceType().getClearingFactor() * data.getPricePerUnit());
		
		//If we have Netto so calculate from data
		if (article != null && article.isUseNetto() && data.getVat()!=null && data.getVat().getFactor()!=0)
		    bm.setNettoPrice4UnitandCount(appctx, data, data.getVat());

		// A normal booking that references a course compilation prints its own unit price as the
		// course price.
		if (data.getReferenceId()!=null && data.getReferenceId()!=0 && type==BOOKMENU.NORMAL) {
			TableData fordata = TableDataDao.getInstance().read(appctx, data.getReferenceId());
			if (fordata!=null && fordata.getArticle()!=null && fordata.getArticle().getType()==SalesArticleType.COURSE_COMPILATION)
				data.setCourseUnitPricePrint(data.getPricePerUnit());
		}
		
		data.setPrintOnHold(onhold);
		//Take PrintOnHold from the referenced booking
		if (!onhold && refidmap != null) {
			TableData refidfrommap = refidmap.get("set");
			if (refidfrommap != null)
				data.setPrintOnHold(refidfrommap.isPrintOnHold());
		}
		
		// INFORMATION articles are stored but not counted for billing.
		data.setRelevantForBilling(article.getType() != SalesArticleType.INFORMATION);
		
		boolean usehibernate = false;

		SalesArticlePrice price = article.getPriceWithFallback(session, menucard.getId(), site.getId());
		// Every chain article is checked before anything is stored, so a zero price or missing
		// stock rejects the whole booking rather than leaving a partial one.
		if (price != null && price.getChainArticles().size() > 0) {
			usehibernate = true;
			// The zero-price check is skipped for menu tenders and for waiters with the
			// ZERO_PRICE_PLU permission.
			if (!isMenuTender(refidmap) && !"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.ZERO_PRICE_PLU.name()))) {
				Collection<SalesArticle> chainarticles = price.getChainArticles();
				for (SalesArticle chainarticle : chainarticles) {
					long chainprice = chainarticle.getPriceWithFallback(appctx, session, site.getId(),
							menucard.getId(), session.getPriceLevel(appctx));
					if (chainprice == 0L) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
								command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_ZERO_PRICE_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_ZERO_PRICE_NOT_ALLOWED.getLongText(appctx.getLocale(),
								new Object[] {}));
						return new Result[] {sr};
					}
					//QuantityControl on chain-article?
					if (chainarticle.isQuantityControlActive()) {
						// Available stock is converted to the same unit as count before comparing.
						if (count > MathImpl.getInstance().convert(appctx,
								Long.valueOf(chainarticle.getCurrentQuantity()))) {
							sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_COUNT,
									command.getSubject(), command.getAction());
							sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AVAILABLE.toString());
							sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AVAILABLE.getLongText(appctx.getLocale(),
									new Object[] {Long.valueOf(count),chainarticle.getName()}));
							sr.setParams(new Object[] {Long.valueOf(count),chainarticle.getName()});
							return new Result[] {sr};
						}
					}
				}
			}
		}
		WaiterTeam team = null;
		if (session.getWaiter().getTeam() != null) {
			List<String> teamtables = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx,
					session.getWaiter().getTeam()).getTeamTables();
			// The waiter's team is recorded only if the team has no table list or the list
			// contains this table.
			if (teamtables == null || teamtables.isEmpty() || teamtables.contains(table.getTableNumber()))
				team = session.getWaiter().getTeam();
		}
		data.setWaiterTeam(team);

		//QuantityControl on article?
		if (article.isQuantityControlActive()) {
			// Stock is reduced and flushed right away, before the booking is stored.
			long quantity = MathImpl.getInstance().convert(appctx,Double.valueOf(count));
			article.setCurrentQuantity(article.getCurrentQuantity()-quantity);
			appctx.getPersistencySession().save(article);
			appctx.getPersistencySession().flush();
		}
		long refid = 0;
		if (refidmap != null) {
			TableData refidfrommap = refidmap.get("set");
			// Without a "set" entry this call becomes the reference, so it gets no reference id of
			// its own.
			if (refidfrommap == null) {
				usehibernate = true;
				data.setReferenceId(null);
			} else {
				data.setFinanceType(refidfrommap.getFinanceType());
				data.setReferenceId(refidfrommap.getId());
			}
		}
		if (isMenu(refidmap)||article.getType() != SalesArticleType.TENDER) {
			refid = bm.storeBooking(appctx, session, data, usehibernate);
		} else {
			// A negative tender total is refused unless this is a cancellation or the article
			// allows negative tenders.
			if (!cancel && !article.isNegativeTender() && pricePerUnit*count < 0) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEGATIVE_COUNT_NOT_ALLOWED.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEGATIVE_COUNT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {article.getName()}));
				sr.setParams(new Object[] {article.getName()});
				return new Result[]{sr};
			}
			refid = bookTender(appctx, command, session, site, menucard, id, article, count, priceobj, foridobj,
					data, table, resList, usehibernate);
			if (!resList.isEmpty())	return resList.toArray(new Result[resList.size()]);
			// The count is reset after bookTender, which may have changed it on data.
			data.setCount(count);
		}

		// Chain lines and the "set" entry are written only when storing did not return -1.
		if (refid != -1) {
			if (refidmap != null) {
				TableData refidfrommap = refidmap.get("set");
				if (refidfrommap == null) {
					data.setId(refid);
					// The first booking of a multi-booking run is stored under "set". Later calls
					// in the same run take its price level, sort order, VAT, finance type and
					// print hold from it, and reference its id.
					refidmap.put("set", data);
				}
			}
			if (price != null && price.getChainArticles().size() > 0) {
				Collection<SalesArticle> chainarticles = price.getChainArticles();
				for (SalesArticle chainarticle : chainarticles) {
					// Inactive chain articles are still booked as long as they are not locked.
					if (chainarticle.isActive() || (!chainarticle.isActive() && !chainarticle.isLocked())) {
						TableData chaindata = bm.prepareBooking(appctx, table, session);
						SalesArticlePrice chaineprice = chainarticle.getPriceWithFallback(session, menucard.getId(), site.getId());
						// Non-main chain lines are tied to the booking just stored and inherit its
						// provision flag. A MAIN chain line stands alone and uses its own price's
						// flag.
						if (chainarticle.getType() != SalesArticleType.MAIN) {
							chaindata.setReferenceId(refid);
							chaindata.setProvisionFree(data.isProvisionFree());
						} else
							chaindata.setProvisionFree(chaineprice.isProvisionFree());
						chaindata.setSortOrder(data.getSortOrder());
						chaindata.setFinanceType(financeType);
						chaindata.setArticle(chainarticle);
						chaindata.setMenuCard(menucard);
						chaindata.setSite(session.getStandardSite());
						chaindata.setSituation(session.getOverrideSite());
						chaindata.setCount(count);
						long chainprice = chainarticle.getPriceWithFallback(appctx, session, site.getId(),
								menucard.getId(), session.getPriceLevel(appctx));
						chaindata.setPricePerUnit(chainprice);
						chaindata.setBalance(count * financeType.getClearingFactor() * chainprice);
						chaindata.setPriceLevel(data.getPriceLevel());
						chaindata.setVat(chainarticle.getVatWithFallback(session, site.getId(), menucard.getId(), vatlevel));
						chaindata.setWaiterTeam(team);
						chaindata.setPrintOnHold(onhold);
						chaindata.setArticleName(chainarticle.getName());
						//QuantityControl on chain-article?
						if (chainarticle.isQuantityControlActive()) {
							long quantity = MathImpl.getInstance().convert(appctx, Double.valueOf(count));
							chainarticle.setCurrentQuantity(chainarticle.getCurrentQuantity() - quantity);
							appctx.getPersistencySession().save(chainarticle);
							appctx.getPersistencySession().flush();
						}
						bm.storeBooking(appctx, session, chaindata, false);
					}
				}
			}
		}
		sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_OK.getLongText(appctx.getLocale(), new Object[] {id,
				article.getName()}));
		sr.setParams(new Object[] {id,article.getName()});
		ApplicationController.getInstance().debug("ArticleCommandHandler/book: "+(System.currentTimeMillis()-start)+"ms");
		return new Result[]{sr};
	}

    private boolean hasCaptiveSupply(final ApplicationContext appctx, final TableHeader table) {
        final TableData[] data = table.getData(appctx);

        for (final TableData td : data) {
            // Lines with no finance type are skipped. The first captive line ends the scan, and an
            // empty table gives false.
            if ((td.getFinanceType() != null) && td.getFinanceType().isCaptiveSupply()) {
                return (true);
            }
        }

        return (false);
    }

    /**
     * Builds a single error result for the given command.
     *
     * @param appctx the application context
     * @param command the command
     * @param pServerity the severity of the result
     * @param pCode the result code
     * @param pCodeDefiniton the code definition that supplies the code and its long text
     * @param pObject the parameters for the long text
     */
    private Result[] resultError(final ApplicationContext appctx, final Command command, final Severity pServerity, final Code pCode,
            final CodeDefinition pCodeDefiniton, final Object[] pObject) {
        final SimpleResult sr = new SimpleResult(command.getId(), pServerity, pCode, command.getSubject(), command.getAction());
        sr.setAmadeusCode(pCodeDefiniton.toString());
        sr.setAmadeusMessage(pCodeDefiniton.getLongText(appctx.getLocale(), pObject));
        // Params are attached only when there is at least one. The long text is still built when
        // pObject is null.
        if (pObject != null && pObject.length > 0) {
            sr.setParams(pObject);
        }
        return new Result[] { sr };

    }

    /**
     * Counts are summed as absolute values, so cancelled (negative) lines add to the total instead
     * of offsetting it. For example, counts 3 and -2 for the same article give 5, and a cancel
     * count of 6 then fails.
     */
    private Boolean isTenderInputOk(final TableDataRefImpl pTdRefImpl, final int pNumber, final long pCancelCount) {
        Boolean rValue = true;
        long count = 0;
        long count2 = 0;
        // Only lines whose article number equals pNumber contribute. An empty reference list gives
        // 0, which accepts only a cancel count of 0 or less.
        for (final TableData td : pTdRefImpl.getRefTableData()) {
            if (td.getArticle().getNumber() == pNumber) {
                count2 = td.getCount();
                if (count2 < 0) {
                    count2 = count2 * (-1);
                }
                count += count2;
            }
        }
        if ((count - pCancelCount) < 0) {
            rValue = false;
        }

        return rValue;
    }

    /**
     * Returns null when the tender line has no reference id, when the referenced main line is not
     * among pTabledata, or when that main line is already printed.
     */
    private TableDataRefImpl getMainAndDataRef(final BookingManager pBm, final TableData pTableDataTender, final TableData[] pTabledata) {
        TableDataRefImpl newtdref = new TableDataRefImpl();
        final ArrayList<TableData> refTableDatas = new ArrayList<TableData>();

        if (pTableDataTender.getReferenceId() != null) {
            final Long longMainId = pTableDataTender.getReferenceId();
            final TableData maintd = pBm.getTableDataById(pTabledata, longMainId);
            if (maintd != null && !maintd.isPrinted()) {
                newtdref.setMainTableData(maintd);
                // Collects every line pointing at the same main id. This may include the tender
                // line itself, because it carries that reference.
                for (final TableData datatd : pTabledata) {
                    if (datatd.getReferenceId() != null && datatd.getReferenceId().equals(longMainId)) {
                        refTableDatas.add(datatd);
                    }
                }
                newtdref.setRefTableData(refTableDatas);
            } else {
                newtdref = null;
            }
        } else {
            newtdref = null;
        }

        return newtdref;
    }

    /**
     * Builds update options for the given article from the course compilations on the table.
     * Returns null if none match.
     */
    private Section getOptionsForAquiredArticle(final ApplicationContext appctx, final AmadeusSession session, final TableHeader t, final SalesArticle a,
            final ArrayList<Result> resList, final Command command) {
        final TableData[] td = t.getData(appctx);
        final List<TableDataRefImpl> ref = CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, td);

        boolean first = true;
        boolean found = false;
        Section updateOptions = null;

        // Only compressed groups whose main article is a course compilation are searched for the
        // acquired article.
        for (final TableDataRefImpl tableDataRefImpl : ref) {
            final SalesArticle b = tableDataRefImpl.getMainTableData().getArticle();
            if (b != null && b.getType() == SalesArticleType.COURSE_COMPILATION) {
                // The loop runs once per unit of the converted amount. Because the bound is a
                // double, a fractional value rounds up: 2.5 gives three passes.
                final double x = MathImpl.getInstance().convert(appctx, Long.valueOf(tableDataRefImpl.getMainTableData().getAmount()));
                for (int i = 0; i < x; i++) {
                    // This map is rebuilt on every pass, so it suppresses duplicate MEC codes only
                    // within a single pass, not across units or compilations.
                    final HashMap<Integer, List<MecCode>> hm = new HashMap<>();
                    final Section articles4Acquire = CourseRequirementArticleHandler.getInstance().getArticles4Acquire(appctx, tableDataRefImpl, 0L);

                    final List<Dataset> datasets = articles4Acquire.getDataset();
                    for (final Dataset dataset : datasets) {
                        boolean mec = false;
                        SalesArticle c = null;

                        // A dataset whose option type contains "MECCODE" ends the scan of the
                        // remaining datasets for this pass.
                        if (dataset.getOptionType().contains("MECCODE")) {
                            mec = true;
                            break;
                        } else {
                            c = (SalesArticle)SalesArticleDao.getInstance().readByName(appctx, dataset.getNumber().toString());
                        }

                        if (mec) {
                            // The MEC codes are compared by reference, not with equals.
                            if (c != null && a.getMainMecCode() == c.getMainMecCode()) {
                                final Integer course = 9;
                                if (hm.get(course) == null || !hm.get(course).contains(c.getMainMecCode())) {
                                    if (hm.get(course) == null) {
                                        final ArrayList<MecCode> l = new ArrayList<>();
                                        l.add(a.getMainMecCode());
                                        hm.put(course, l);
                                    } else {
                                        hm.get(course).add(a.getMainMecCode());
                                    }

                                    // The section is created lazily on the first match. It is then
                                    // shared by all matches from every compilation, so each
                                    // dataset is added to one result.
                                    if (first) {
                                        first = false;
                                        updateOptions = factory.createSection("update.options");
                                    }

                                    final Dataset newDataset = factory.createDataset();
                                    updateOptions.getDataset().add(newDataset);

                                    newDataset.setType("menu");
                                    newDataset.setNumber(Integer.valueOf(a.getMainMecCode().getName()));
                                    newDataset.setVarName("1 * " + a.getMainMecCode().getName());
                                    newDataset.setCourse(course);
                                    newDataset.setMenuid(tableDataRefImpl.getMainTableData().getId());
                                    newDataset.setVarAction("update id " + tableDataRefImpl.getMainTableData().getId() + " menu \"|1*" + a.getNumber()
                                            + " PRICE 0.0 TYPE MECCODE COURSE " + course + "\"");

                                    found = true;
                                }
                            }

                        } else {
                            // The match is by object identity, so the DAO must return the same
                            // instance that was passed in as a.
                            if (c != null && a == c) {
                                final Integer course = 99;
                                if (first) {
                                    first = false;
                                    updateOptions = factory.createSection("update.options");
                                }

                                final Dataset newDataset = factory.createDataset();
                                updateOptions.getDataset().add(newDataset);

                                newDataset.setType("menu");
                                // Integer.decode also accepts hex and leading-zero octal forms,
                                // and throws NumberFormatException for a name that is not numeric.
                                newDataset.setNumber(Integer.decode(a.getName()));
                                newDataset.setName("1 * " + a.getName());
                                newDataset.setCourse(course);
                                newDataset.setMenuid(tableDataRefImpl.getMainTableData().getId());
                                newDataset.setVarAction("update id " + tableDataRefImpl.getMainTableData().getId() + " menu \"|1*" + a.getNumber()
                                        + " PRICE 0.0 TYPE ARTICLE COURSE " + course + "\"");

                                found = true;
                            }

                        }

                    }
                }
            }
        }

        // A non-null section is returned only when at least one dataset was added.
        if (found) {
            return updateOptions;
        }
        return null;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
