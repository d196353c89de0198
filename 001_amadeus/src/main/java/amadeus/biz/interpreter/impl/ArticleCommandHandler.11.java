package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.PluNumber;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.PriceLevelType;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.booking.TableData;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

// Handles article commands: builds the PLU list dialog and validates weight,
// open price and price level input.
public final class ArticleCommandHandler implements CommandHandler {

	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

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

}
