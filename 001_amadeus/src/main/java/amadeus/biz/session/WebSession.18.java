package amadeus.biz.session;

import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.PluNumberManagerImpl;
import amadeus.branch.article.tagging.Tag;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObjectOverview;
import amadeus.common.MasterDataManager;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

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

}
