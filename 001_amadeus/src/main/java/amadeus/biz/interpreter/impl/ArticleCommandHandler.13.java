package amadeus.biz.interpreter.impl;
import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.article.impl.CourseEntry4Vat;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Books one article line onto a table, validating input, pricing it (including menu VAT sharing)
 * and storing it together with its chain articles.
 */
final public class ArticleCommandHandler implements CommandHandler {
	public enum BOOKMENU {NORMAL,MENU_MAIN,MENU_ARTICLE}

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
		Changeable<Boolean> plunumberenteredstr = new Changeable<Boolean>(false);
		SalesArticle article = isArticleValid(appctx,command,session,id,plulist,refidmap, count,plunumberenteredstr, isinactive, resList);
		if (!resList.isEmpty())	return resList.toArray(new Result[resList.size()]);
		boolean plunumberentered = plunumberenteredstr.getValue().booleanValue();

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


}
