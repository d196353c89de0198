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

	/**
	 * Flattens one price row of an article into a string-keyed map. Related objects appear as
	 * ".number"/".name" pairs, and those pairs are left out when the object is null. A null price
	 * gives an empty map.
	 */
	private Map<String, Object> mapArticlePrice(ApplicationContext appctx, SalesArticle article, SalesArticlePrice price) {
		// "Decimal Places" from master data is the format that turns the stored long price values
		// into decimals.
		String format = ((MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
		
		Map<String, Object> map = new HashMap<String, Object>();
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
			// Every amount goes through the same convert-and-format step with the format above.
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
			// V bons, when set, replace the bon entries above; their numbers get a "v_" prefix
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
			// These two are stored as raw booleans, while the other flags are stored as the
			// strings "true"/"false".
			map.put("provisionfree", price.isProvisionFree());
			map.put("rabattable", price.isRabattable());
			map.put("weightingarticle", price.isWeightingArticle() ? "true" : "false");
			map.put("withfax", price.isWithFax() ? "true" : "false");
			map.put("showtenders", price.showTenders() ? "true" : "false");
			map.put("cancellationreason", price.isCancellationReasonMandatory() ? "true" : "false");
			// Tender and chain articles are reduced to id, number and name entries.
			DomainObjectOverview tenders = new DomainObjectOverviewImpl();
			for (SalesArticle a : price.getTenderArticles()) {
				tenders.add(new DomainObjectOverview.Entry(a.getId(), a.getNumber(), a.getName()));
			}
			map.put("tenderlist", tenders);
			DomainObjectOverview chains = new DomainObjectOverviewImpl();
			for (SalesArticle a : price.getChainArticles()) {
				chains.add(new DomainObjectOverview.Entry(a.getId(), a.getNumber(), a.getName()));
			}
			map.put("chainlist", chains);
			map.put("preparationtime", price.getPreparationTime());
			map.put("controllingtime", price.getControllingTime());
			map.put("bondelay", price.getBonDelay());
			map.put("manualprint", price.isManualPrinting() ? "true" : "false");
			if (price.getStockArticle() != null) {
				map.put("stockarticle.number", String.valueOf(price.getStockArticle().getNumber()));
				map.put("stockarticle.name", price.getStockArticle().getName());
			}
			// Each tag becomes its own small map of number and name.
			List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
			for (Tag t : price.getTags()) {
				Map<String, Object> tag = new HashMap<String, Object>();
				tags.add(tag);
				tag.put("number", String.valueOf(t.getNumber()));
				tag.put("name", t.getName());
			}
			map.put("tags", tags);
			// The DD mode is looked up for this price's menu card and site, and its keys are
			// present only when one exists.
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
	

	/**
	 * Returns true unless the caller is not logged in or checkNumbers throws. The context is
	 * closed either way.
	 */
	@Override
	public boolean checkArticle(int artnr, String number) throws AmadeusConfigurationException {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		try {
			SalesArticleDao.getInstance().checkNumbers(appctx, artnr, number, null, false, true);
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/**
	 * Checks the article numbers first, then makes sure neither the alphacode nor the PLU number
	 * already exists in another PLU list. Any clash ends in an AmadeusConfigurationException.
	 * Returns false only when the caller is not logged in.
	 */
	@Override
	public boolean checkPluNumber(int artnr, int number, String alphacode, int plulistnr) throws AmadeusConfigurationException {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		try {
			SalesArticleDao.getInstance().checkNumbers(appctx, number, alphacode, "" + number, true, false);
			
			String mysql = "Select plunumbers.alphacode, plunumbers.number from PluNumbers plunumbers ";
			mysql += " INNER JOIN PluLists plulists  ON (plunumbers.list = plulists.id) AND (plunumbers.organization_id = plulists.organization_id)";
			
			// A non-numeric alphacode falls back to 0, which turns off the alphacode query below.
			int alphaasnumber = 0;
			try {
				alphaasnumber = new Integer(alphacode).intValue();
			} catch (NumberFormatException e) {
				alphaasnumber = 0;
			}
			// escape the alphacode for use inside the SQL string literal
			String alphacodeSql = StringUtils.replace(StringUtils.replace(alphacode, "\\", "\\\\"), "'", "''");
			// Rows in the list being edited (plulistnr) are excluded, so only clashes with other
			// PLU lists count.
			String where = " WHERE (plunumbers.alphacode = '"+alphacodeSql+"' OR plunumbers.number = "+alphaasnumber+" ) AND (plulists.number != "+plulistnr+")";
			// The PLU number is matched against both the alphacode column and the number column,
			// so 42 clashes with an alphacode "42" in another list too.
			String where1 = " WHERE (plunumbers.alphacode = '"+number+"' OR plunumbers.number = "+number+" ) AND (plulists.number != "+plulistnr+")";

			// Both queries are limited to the caller's organization.
			String whrerorg = " AND plunumbers.organization_id = "+appctx.getOrganizationId();
			// The alphacode is checked only when it parses to a non-zero integer and is not blank.
			// For example "12" is looked up as alphacode '12' or number 12, while "ABC" parses to
			// 0 and is skipped.
			if (alphaasnumber != 0 && StringUtils.trimToNull(alphacode)!=null){
				List<List<Object>> result = (List<List<Object>>)appctx.getPersistencySession().executeJdbcQueryArray(mysql + where + whrerorg );
				if (result.size() > 0) throw new AmadeusConfigurationException("Alphacode "+alphacode+" ist in anderen Plu Liste vorhanden");
			}

			// This check always runs, whatever the alphacode was.
			List<List<Object>> result = (List<List<Object>>)appctx.getPersistencySession().executeJdbcQueryArray(mysql + where1 + whrerorg );
			if (result.size() > 0) throw new AmadeusConfigurationException("PluNumber "+number+" ist in anderen Plu Liste vorhanden");
		
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public int isArticleNumberAvailable(int number, boolean getnextnumber) {
		// Returns 0 when the caller is not logged in.
		if (!isLoggedIn()) return 0;
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		try {
			DataAccessObject dao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
			SalesArticle article = (SalesArticle)dao.readByNumber(appctx, number);
			// Number 0 means no number was chosen yet, so it is treated like a number that is
			// taken. Without getnextnumber the input is returned as it is, taken or not.
			if (article != null || number == 0) {
				if (getnextnumber)
					proposedNumber = SalesArticleDao.getInstance().getNextAvailableNumber(appctx);
				else proposedNumber = number;
			}
		} finally {
			closeApplicationContext(appctx);
	    }
		return proposedNumber;
	}
	
	@Override
	public String isArticleNumberinPluList(int number) {
		// Returns null when not logged in or when no list holds the number.
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		// A non-null result is joined with a trailing space, so ["A","B"] gives "A B ".
		String names[] = PluNumberManagerImpl.getInstance().getListFromPLUNumber(appctx, number) ;
		if (names != null) {
			String ret = "";
			for (String n : names) {
				ret+= n+" ";
			}
			closeApplicationContext(appctx);
			return ret;
		} 
		closeApplicationContext(appctx);
		return null;
	}
	
	@Override
	public Integer getAlternativeArticleName(String number) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		if (StringUtils.trimToNull(number) == null) {
			closeApplicationContext(appctx);
			return null;
		}
		try {
			// escape the number for use inside the SQL string literal
			String numberSql = StringUtils.replace(StringUtils.replace(number, "\\", "\\\\"), "'", "''");
			// The value is matched against either alternative number column. Only the first
			// matching row's article number is returned.
			String mysql = "SELECT number FROM SalesArticles WHERE '" + numberSql + "' IN( number1, number2) AND organization_id = "+appctx.getOrganizationId()+";";
			List<List<Object>> list  = (List<List<Object>>)appctx.getPersistencySession().executeJdbcQueryArray(mysql);
			// No match returns null. Any exception is printed and also ends in null.
			if (list.isEmpty() ) return null;
			else return (Integer)list.get(0).get(0);
		} catch (Exception e) {
			e.printStackTrace();
	    } finally {
			closeApplicationContext(appctx);
	    }
		return null;
		
	}
	
	@Override
	public boolean isArticleNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		SalesArticle article = (SalesArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		// A name counts as available if no article uses it, or if the one using it is article nbr
		// itself. This lets an article keep its own name when saved again.
		return article == null || article.getNumber() == nbr;
	}
	
	@Override
	public Map<String, Object> makeNewArticle(int parentMenuCard, int parentSite) {
		ApplicationContext appctx = getApplicationContext();
		
		Map<String, Object> response = new HashMap<String, Object>();
		// -1 marks an article that has not been saved yet.
		response.put("number", String.valueOf(-1));
		// Passing 0 with getnextnumber always asks for the next free article number.
		response.put("proposedNumber", String.valueOf(isArticleNumberAvailable(0,true)));
		response.put("financetype.number", "1");
		response.put("financetype.name", "Umsatz");
		response.put("active", "true");
		response.put("quantitycontrolactive", "false");
		response.put("usestandardquantity", "false");
		response.put("currentquantity", "0");
		response.put("standardquantity", "0");
		response.put("notificationquantity", "0");
		response.put("priority", "0");
		List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();
		// -1 means no parent. A menu card parent wins over a site parent. With a menu card, one
		// price row is made for each site assigned to it.
		if (parentMenuCard != -1) {
			MenuCard m = (MenuCard)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, parentMenuCard);
			if (m != null) {
				for (Site s : m.getAssignedSites()) {
					Map<String, Object> price = new HashMap<String, Object>();
					price.put("menucard.number", String.valueOf(m.getNumber()));
					price.put("menucard.name", m.getName());
					price.put("site.number", String.valueOf(s.getNumber()));
					price.put("site.name", s.getName());
					price.put("active", "true");
					for (int i=1; i < 20; i++)
						price.put("price"+i, "0,00");
					price.put("priceperunit", "0,00");
					price.put("fixedprice", "0,00");
					prices.add(price);
				}
			}
		} else if (parentSite != -1) {
			// With a site parent, one price row is made for each menu card that has this site
			// assigned.
			Site s = (Site)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, parentSite);
			if (s != null) {
				MenuCard[] menucards = (MenuCard[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
				if (menucards != null) {
					for (MenuCard m : menucards) {
						// The match depends on how Site defines equality.
						if (m.getAssignedSites().contains(s)) {
							Map<String, Object> price = new HashMap<String, Object>();
							price.put("menucard.number", String.valueOf(m.getNumber()));
							price.put("menucard.name", m.getName());
							price.put("site.number", String.valueOf(s.getNumber()));
							price.put("site.name", s.getName());
							price.put("active", "true");
							price.put("preparationtime", "0");
							price.put("controllingtime", "0");
							price.put("bondelay", "0");
							for (int i=1; i < 20; i++)
								price.put("price"+i, "0,00");
							price.put("priceperunit", "0,00");
							price.put("fixedprice", "0,00");
							prices.add(price);
						}
					}
				}
			}
		} else {
			// With no parent there is one default row for menu card 0 and site 0, without names.
			Map<String, Object> price = new HashMap<String, Object>();
			price.put("menucard.number", "0");
			price.put("site.number", "0");
			price.put("active", "true");
			for (int i=1; i < 20; i++)
				price.put("price"+i, "0,00");
			price.put("priceperunit", "0,00");
			price.put("fixedprice", "0,00");
			prices.add(price);
		}
		response.put("prices", prices);
		closeApplicationContext(appctx);
		return response;
	}
	
	
	
}
