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
}
