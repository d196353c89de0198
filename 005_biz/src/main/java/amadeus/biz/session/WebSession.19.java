package amadeus.biz.session;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.Colour;
import amadeus.branch.article.DDMode;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.FiscalClass;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.StockArticle;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.article.impl.SalesArticlePriceImpl;
import amadeus.branch.article.tagging.Tag;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	@Override
	public Map<String, Object> saveArticle(Map<String, Object> article) {
		Map<String, Object> response = null;
		
		// An absent "oldnbr" gives -1, which marks a new article; any other value must parse as an
		// int or the whole call throws, and it names the article to load and update.
		int oldnbr = article.get("oldnbr") != null ? Integer.valueOf((String) article.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		
		try {
			SalesArticle salesArticle;
			if (oldnbr == -1)
				salesArticle = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).newInstance(appctx);
			else {
				salesArticle = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, oldnbr);
			}

			if (salesArticle != null) {
				int nbr;
				// A missing or non-numeric number stores 0.
				try {
					nbr = Integer.valueOf((String) article.get("number"));
				}
				catch (NumberFormatException exc) {
					nbr = 0;
				}
				salesArticle.setNumber(nbr);

				salesArticle.setName((String) article.get("name"));
				salesArticle.setDescription((String) article.get("description"));
				// A blank image leaves the stored image unchanged; "-1" clears it; any other value
				// replaces it.
				if (StringUtils.trimToNull((String) article.get("image")) != null)
					if ("-1".equals(article.get("image")))
						salesArticle.setImage(null);
					else
						salesArticle.setImage((String) article.get("image"));

				// Boolean fields are true only for the exact lowercase string "true"; anything
				// else, including null, gives false.
				salesArticle.setActive("true".equals(article.get("active")));
				salesArticle.setLocked("true".equals(article.get("locked")));

				// An unknown or missing type falls back to MAIN.
				try {
					((SalesArticleImpl) salesArticle).setType(SalesArticleType.valueOf((String) article.get("type")));
				}
				catch (IllegalArgumentException exc) {
					((SalesArticleImpl) salesArticle).setType(SalesArticleType.MAIN);
				}
				catch (NullPointerException exc) {
					((SalesArticleImpl) salesArticle).setType(SalesArticleType.MAIN);
				}

				salesArticle.setDescription1((String) article.get("description1"));
				salesArticle.setDescription2((String) article.get("description2"));
				salesArticle.setDescription3((String) article.get("description3"));
				salesArticle.setDescription4((String) article.get("description4"));
				salesArticle.setDescription5((String) article.get("description5"));

				((SalesArticleImpl) salesArticle).setInstructions((String) article.get("instructions"));

				((SalesArticleImpl) salesArticle).setName1((String) article.get("name1"));
				((SalesArticleImpl) salesArticle).setName2((String) article.get("name2"));
				((SalesArticleImpl) salesArticle).setName3((String) article.get("name3"));
				((SalesArticleImpl) salesArticle).setName4((String) article.get("name4"));
				((SalesArticleImpl) salesArticle).setName5((String) article.get("name5"));
				((SalesArticleImpl) salesArticle).setDisplayName((String) article.get("displayname"));

				salesArticle.setMinusPrice("true".equals(article.get("minusprice")));
				salesArticle.setSplitAllowed("true".equals(article.get("splitallowed")));
				salesArticle.setNegativeTender("true".equals(article.get("negativeTender")));

				// A missing colour gives NOTSET; an unknown name throws IllegalArgumentException
				// out of the method.
				salesArticle.setColour(article.get("colour") == null ? Colour.NOTSET : Colour.valueOf("" + article.get("colour")));
				salesArticle.setUseNetto("true".equals(article.get("usenetto")));

				// Unlike the reads below, a detail category that is not found ends the call with a
				// null response, before anything is written.
				DetailCategory dcat = null;
				try {
					DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao");
					dcat = (DetailCategory) dao.readByNumber(appctx, Integer.valueOf((String) article.get("detailcategory")));
					((SalesArticleImpl) salesArticle).setDetailCategory(dcat);
					// Returning here leaves the article unsaved and the response null; the context
					// is still closed in the finally block.
					if (dcat == null)
						return response;
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				FinanceType ftype = null;
				try {
					DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao");
					ftype = (FinanceType) dao.readByNumber(appctx, Integer.valueOf((String) article.get("financetype")));
					((SalesArticleImpl) salesArticle).setFinanceType(ftype);
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				MecCode mec = null;
				try {
					DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao");
					mec = (MecCode) dao.readByNumber(appctx, Integer.valueOf((String) article.get("meccode")));
					((SalesArticleImpl) salesArticle).setMainMecCode(mec);
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				try {
					// A missing fiscal class clears it; a present one must be numeric.
					if (article.get("fiscalclass") != null) {
						DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FiscalClassDao");
						FiscalClass fclass = (FiscalClass) dao.readByNumber(appctx, Integer.valueOf((String) article.get("fiscalclass")));
						((SalesArticleImpl) salesArticle).setFiscalClass(fclass);
					} else
						((SalesArticleImpl) salesArticle).setFiscalClass(null);
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				try {
					SortOrder so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, Integer.valueOf((String) article.get("sortorder")));
					// A sort order with id 0 is treated as none; price level below does the same.
					if (so == null || so.getId() == 0) {
						salesArticle.setSortOrder(null);
					} else {
						salesArticle.setSortOrder(so);
					}
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				try {
					PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, Integer.valueOf((String) article.get("pricelevel")));
					if (plo == null || plo.getId() == 0) {
						salesArticle.setPriceLevel(null);
					} else {
						salesArticle.setPriceLevel(plo);
					}
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				}
				catch (NullPointerException exc) {
					exc.printStackTrace();
					return response;
				}

				// Mec codes are rebuilt from "meccodelist"; if it is absent or empty, the list
				// holds only the main mec code, provided one was found.
				salesArticle.getMecCodes().clear();
				if (article.get("meccodelist") != null && !((String) article.get("meccodelist")).isEmpty()) {
					String[] meccodelist = ((String) article.get("meccodelist")).split(",");
					for (String m : meccodelist) {
						int mnr;
						try {
							// Blank, non-numeric or 0 entries are skipped, and a code already in
							// the list is not added again.
							mnr = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(m));
						}
						catch (NumberFormatException exc) {
							mnr = 0;
						}
						if (mnr != 0) {
							MecCode mc = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, mnr);
							if (mc != null)
								if (!salesArticle.getMecCodes().contains(mc))
									salesArticle.getMecCodes().add(mc);
						}
					}
				} else if (mec != null)
					salesArticle.getMecCodes().add(mec);

				salesArticle.setQuantityControlActive("true".equals(article.get("quantitycontrolactive")));
				salesArticle.setStandardQuantityActive("true".equals(article.get("usestandardquantity")));

				// Quantities use the same conversion as prices; the timestamp and new quantity are
				// reset on every save.
				long currentQuantity = (article.get("currentquantity") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) article.get("currentquantity")))));
				salesArticle.setCurrentQuantity(currentQuantity);
				salesArticle.setQuantityTimestamp(0);
				salesArticle.setNewQuantity(0);

				long standardQuantity = (article.get("standardquantity") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) article.get("standardquantity")))));
				salesArticle.setStandardQuantity(standardQuantity);

				long notificationQuantity = (article.get("notificationquantity") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) article.get("notificationquantity")))));
				salesArticle.setNotificationQuantity(notificationQuantity);

				// A missing or non-numeric priority stores 0.
				int priority;
				try {
					priority = Integer.valueOf((String) article.get("priority"));
				}
				catch (NumberFormatException exc) {
					priority = 0;
				}
				salesArticle.setPriority(priority);

				// Blank alternate numbers are stored as null.
				salesArticle.setNumber1(StringUtils.trimToNull((String) article.get("number1")));
				salesArticle.setNumber2(StringUtils.trimToNull((String) article.get("number2")));

				// The article is saved once here, before prices are touched, so a new article has
				// its identity before prices and DD modes are attached to it.
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).save(appctx, salesArticle);
				appctx.getPersistencySession().commitTransaction();

				// Site 0 and menu card 0 are read here but not used further in this method.
				Site s0 = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, 0);
				MenuCard mc0 = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, 0);

				// A non-numeric site or menu card number becomes -1, used for the lookups below; a
				// missing one throws.
				int siteNbr;
				try {
					siteNbr = Integer.valueOf((String) article.get("site"));
				}
				catch (NumberFormatException exc) {
					siteNbr = -1;
				}
				int menucardNbr;
				try {
					menucardNbr = Integer.valueOf((String) article.get("menucard"));
				}
				catch (NumberFormatException exc) {
					menucardNbr = -1;
				}

				Site site = null;
				site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, siteNbr);

				MenuCard menucard = null;
				menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menucardNbr);

				// A price for the selected menu card and site is created only when "createnew" is
				// "true" and none exists yet; its VAT and bon fields are copied from the category
				// of the article's detail category.
				if (menucard != null && site != null) {
					if (salesArticle.getPrice(menucard, site) == null) {
						if ("true".equals(article.get("createnew"))) {
							SalesArticlePrice price = salesArticle.addPrice(menucard, site);
							// The detail category cannot be null here, because a missing one
							// returns early above.
							price.setVat1(salesArticle.getDetailCategory().getCategory().getVat1());
							price.setVat2(salesArticle.getDetailCategory().getCategory().getVat2());
							price.setBon1(salesArticle.getDetailCategory().getCategory().getBon1());
							price.setBon2(salesArticle.getDetailCategory().getCategory().getBon2());
							price.setBon3(salesArticle.getDetailCategory().getCategory().getBon3());
							price.setBon4(salesArticle.getDetailCategory().getCategory().getBon4());
							price.setBon5(salesArticle.getDetailCategory().getCategory().getBon5());
							appctx.getPersistencySession().save(price);
						}
					}
				}
				
				// "prices" must be present; a null list throws here after the first save has
				// already been committed.
				List<Map<String, Object>> prices = (List<Map<String, Object>>) article.get("prices");
				for (int i = 0; i < prices.size(); i++) {
					Map<String, Object> price = prices.get(i);

					// Each price entry must carry numeric "site.number" and "menucard.number"; a
					// non-numeric value throws and aborts the rest of the save.
					Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx,
							Integer.valueOf((String) price.get("site.number")));
					MenuCard m = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx,
							Integer.valueOf((String) price.get("menucard.number")));
					SalesArticlePrice p = salesArticle.getPrice(m, s);

					// A price is added only when both menu card and site exist; with either
					// missing the entry is skipped.
					if (p == null & m != null && s != null) {
						p = salesArticle.addPrice(m, s);
					}

					if (p != null) {
						// For an existing article the entity is reloaded from the session before
						// its DD mode is read or created for this menu card and site.
						if (oldnbr != -1) {
							appctx.getPersistencySession().refresh(salesArticle);
						}
						SalesArticleDDMode ddmode = salesArticle.getDDMode(m, s);
						if (ddmode == null & m != null && s != null) {
							ddmode = salesArticle.addDDMode(m, s);
						}
						if (ddmode != null) {
							// The DD mode stays active for any value except "NONE"; an unknown or
							// missing value sets the mode to NONE while the active flag still
							// follows the raw string.
							ddmode.setActive(!DDMode.NONE.name().equals(price.get("ddmode")));

							DDMode mode;
							try {
								mode = DDMode.valueOf((String) price.get("ddmode"));
							}
							catch (Exception exc) {
								mode = DDMode.NONE;
							}
							ddmode.setDDMode(mode);

							try {
								Terminal dd = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx,
										Integer.valueOf((String) price.get("dd")));
								ddmode.setDD(dd);
							}
							catch (Exception exc) {
								ddmode.setDD(null);
							}
							try {
								// "-1" explicitly clears the tapster; any unparseable value also
								// ends up as null.
								if ("-1".equals(price.get("tapster"))) // für null
									ddmode.setTapster(null);
								else {
									Waiter tapster = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx,
											Integer.valueOf((String) price.get("tapster")));
									ddmode.setTapster(tapster);
								}
							}
							catch (Exception exc) {
								ddmode.setTapster(null);
							}
						}

						p.setActive("true".equalsIgnoreCase((String) price.get("active")));

						Vat vat1 = price.get("vat1.number") != null ? (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(
								appctx, Integer.valueOf((String) price.get("vat1.number")).intValue()) : null;
						p.setVat1(vat1);
						Vat vat2 = price.get("vat2.number") != null ? (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(
								appctx, Integer.valueOf((String) price.get("vat2.number")).intValue()) : null;
						p.setVat2(vat2);

						Document bon1;
						// A bon number starting with "v_" refers to a virtual document: "v_12"
						// reads virtual document 12 and sets only the virtual bon, leaving the
						// plain bon as it was.
						if (price.get("bon1.number") != null && ((String) price.get("bon1.number")).startsWith("v_")) {
							VirtualDocument bon1v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon1.number")).substring(2)));
							p.setVBon1(bon1v);
						} else {
							// Without the "v_" prefix the plain bon is set, and a missing number
							// clears it to null; the virtual bon is left as it was.
							bon1 = price.get("bon1.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon1.number")).intValue()) : null;
							p.setBon1(bon1);
						}

						Document bon2;
						if (price.get("bon2.number") != null && ((String) price.get("bon2.number")).startsWith("v_")) {
							VirtualDocument bon2v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon2.number")).substring(2)));
							p.setVBon2(bon2v);
						} else {
							bon2 = price.get("bon2.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon2.number")).intValue()) : null;
							p.setBon2(bon2);
						}

						Document bon3;
						if (price.get("bon3.number") != null && ((String) price.get("bon3.number")).startsWith("v_")) {
							VirtualDocument bon3v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon3.number")).substring(2)));
							p.setVBon3(bon3v);
						} else {
							bon3 = price.get("bon3.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon3.number")).intValue()) : null;
							p.setBon3(bon3);
						}

						Document bon4;
						if (price.get("bon4.number") != null && ((String) price.get("bon4.number")).startsWith("v_")) {
							VirtualDocument bon4v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon4.number")).substring(2)));
							p.setVBon4(bon4v);
						} else {
							bon4 = price.get("bon4.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon4.number")).intValue()) : null;
							p.setBon4(bon4);
						}

						Document bon5;
						if (price.get("bon5.number") != null && ((String) price.get("bon5.number")).startsWith("v_")) {
							VirtualDocument bon5v = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("bon5.number")).substring(2)));
							p.setVBon5(bon5v);
						} else {
							bon5 = price.get("bon5.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("bon5.number")).intValue()) : null;
							p.setBon5(bon5);
						}

						Document coursebon;
						if (price.get("coursebon.number") != null && ((String) price.get("coursebon.number")).startsWith("v_")) {
							VirtualDocument coursebonv = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
									"VirtualDocumentDao"))
									.readByNumber(appctx, Integer.valueOf(((String) price.get("coursebon.number")).substring(2)));
							p.setVCourseBon(coursebonv);
						} else {
							coursebon = price.get("coursebon.number") != null ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
									"DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("coursebon.number")).intValue()) : null;
							p.setCourseBon(coursebon);
						}

						// Amounts arrive as decimal strings and are converted to the stored long
						// form by MathImpl; a missing value stores 0.
						long price1 = (price.get("price1") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price1")))));
						p.setPrice1(price1);
						long price2 = (price.get("price2") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price2")))));
						p.setPrice2(price2);
						long price3 = (price.get("price3") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price3")))));
						p.setPrice3(price3);
						long price4 = (price.get("price4") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price4")))));
						p.setPrice4(price4);
						long price5 = (price.get("price5") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price5")))));
						p.setPrice5(price5);
						long price6 = (price.get("price6") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price6")))));
						p.setPrice6(price6);
						long price7 = (price.get("price7") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price7")))));
						p.setPrice7(price7);
						long price8 = (price.get("price8") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price8")))));
						p.setPrice8(price8);
						long price9 = (price.get("price9") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price9")))));
						p.setPrice9(price9);
						long price10 = (price.get("price10") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price10")))));
						p.setPrice10(price10);
						long price11 = (price.get("price11") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price11")))));
						p.setPrice11(price11);
						long price12 = (price.get("price12") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price12")))));
						p.setPrice12(price12);
						long price13 = (price.get("price13") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price13")))));
						p.setPrice13(price13);
						long price14 = (price.get("price14") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price14")))));
						p.setPrice14(price14);
						long price15 = (price.get("price15") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price15")))));
						p.setPrice15(price15);
						long price16 = (price.get("price16") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price16")))));
						p.setPrice16(price16);
						long price17 = (price.get("price17") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price17")))));
						p.setPrice17(price17);
						long price18 = (price.get("price18") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price18")))));
						p.setPrice18(price18);
						long price19 = (price.get("price19") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price19")))));
						p.setPrice19(price19);
						long price20 = (price.get("price20") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("price20")))));
						p.setPrice20(price20);
						long priceperunit = (price.get("priceperunit") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("priceperunit")))));
						p.setPricePerUnit(priceperunit);
						long pricefixed = (price.get("fixedprice") == null ? 0 : MathImpl.getInstance().convert(appctx, (parseDouble((String) price.get("fixedprice")))));
						p.setFixedPrice(pricefixed);

						p.setPriceMapping1((String) price.get("pricemapping1"));
						p.setPriceMapping2((String) price.get("pricemapping2"));
						p.setPriceMapping3((String) price.get("pricemapping3"));
						p.setPriceMapping4((String) price.get("pricemapping4"));
						p.setPriceMapping5((String) price.get("pricemapping5"));
						p.setPriceMapping6((String) price.get("pricemapping6"));
						p.setPriceMapping7((String) price.get("pricemapping7"));
						p.setPriceMapping8((String) price.get("pricemapping8"));
						p.setPriceMapping9((String) price.get("pricemapping9"));
						p.setPriceMapping10((String) price.get("pricemapping10"));
						p.setPriceMapping11((String) price.get("pricemapping11"));
						p.setPriceMapping12((String) price.get("pricemapping12"));
						p.setPriceMapping13((String) price.get("pricemapping13"));
						p.setPriceMapping14((String) price.get("pricemapping14"));
						p.setPriceMapping15((String) price.get("pricemapping15"));
						p.setPriceMapping16((String) price.get("pricemapping16"));
						p.setPriceMapping17((String) price.get("pricemapping17"));
						p.setPriceMapping18((String) price.get("pricemapping18"));
						p.setPriceMapping19((String) price.get("pricemapping19"));
						p.setPriceMapping20((String) price.get("pricemapping20"));

						p.setOpenPrice("true".equals(price.get("openprice")));
						p.setProvisionFree("true".equals(price.get("provisionfree")));
						p.setRabattable("true".equals(price.get("rabattable")));
						p.setWeightingArticle("true".equals(price.get("weightingarticle")));
						p.setWithFax("true".equals(price.get("withfax")));
						p.setShowTenders("true".equals(price.get("showtenders")));
						p.setCancellationReasonMandatory("true".equals(price.get("cancellationreason")));

						// Missing or non-numeric times and delays fall back to 0.
						try {
							p.setPreparationTime(Integer.valueOf((String) price.get("preparationtime")));
						}
						catch (Exception exc) {
							p.setPreparationTime(0);
						}

						try {
							p.setControllingTime(Integer.valueOf((String) price.get("controllingtime")));
						}
						catch (Exception exc) {
							p.setControllingTime(0);
						}

						try {
							p.setBonDelay(Integer.valueOf((String) price.get("bondelay")));
						}
						catch (Exception exc) {
							p.setBonDelay(0);
						}

						((SalesArticlePriceImpl) p).setManualPrinting("true".equals(price.get("manualprint")));

						try {
							StockArticle stock = (StockArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
									"StockArticleDao"))
									.readByNumber(appctx, Integer.valueOf((String) price.get("stockarticle")));

							// A stock article with id 0 is treated as none, the same as a missing
							// one.
							if (stock == null || stock.getId() == 0) {
								p.setStockArticle(null);
							} else {
								p.setStockArticle(stock);
							}
						}
						catch (Exception exc) {
							p.setStockArticle(null);
						}

						// Tender lists are replaced only for MAIN and TENDER articles; for other
						// types the existing tender lists on the price are kept as they are.
						if (salesArticle.getType() == SalesArticleType.MAIN || salesArticle.getType() == SalesArticleType.TENDER) {
							String tenderlist = (String) price.get("tenderlist");
							// Each list is cleared first and then rebuilt, so an absent list
							// leaves it empty; entries that are blank, non-numeric or 0 are
							// skipped, unknown numbers are ignored and duplicates are added once.
							p.getTenderArticles().clear();
							if (tenderlist != null) {
								String[] tenders = tenderlist.split(",");
								for (String tender : tenders) {
									int number;
									try {
										number = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(tender));
									}
									catch (NumberFormatException exc) {
										number = 0;
									}
									if (number != 0) {
										SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao"))
												.readByNumber(appctx, number);
										if (t != null)
											if (!p.getTenderArticles().contains(t))
												p.getTenderArticles().add(t);
									}
								}
							}

							String tenderexclusionlist = (String) price.get("tenderexclusionlist");
							p.getTenderExclusiveArticles().clear();
							if (tenderexclusionlist != null) {
								String[] tenders = tenderexclusionlist.split(",");
								for (String tender : tenders) {
									int number;
									try {
										number = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(tender));
									}
									catch (NumberFormatException exc) {
										number = 0;
									}
									if (number != 0) {
										SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao"))
												.readByNumber(appctx, number);
										if (t != null)
											if (!p.getTenderExclusiveArticles().contains(t))
												p.getTenderExclusiveArticles().add(t);
									}
								}
							}

							String tendermeclist = (String) price.get("tendermeclist");
							p.getTenderMecCodes().clear();
							if (tendermeclist != null) {
								String[] tenders = tendermeclist.split(",");
								for (String tender : tenders) {
									int number;
									try {
										number = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(tender));
									}
									catch (NumberFormatException exc) {
										number = 0;
									}
									if (number != 0) {
										MecCode t = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao"))
												.readByNumber(appctx, number);
										if (t != null)
											if (!p.getTenderMecCodes().contains(t))
													p.getTenderMecCodes().add(t);
									}
								}
							}
						}

						// Tags are rebuilt from "taglist"; unlike the other lists there is no
						// duplicate check, so a number repeated in the list is added once for each
						// time it appears.
						p.getTags().clear();
						if (price.get("taglist") != null && !((String) price.get("taglist")).isEmpty()) {
							
							String[] taglist = ((String) price.get("taglist")).split(",");
							for (String t : taglist) {
								int tnr;
								try {
									tnr = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(t));
								}
								catch (NumberFormatException exc) {
									tnr = 0;
								}
								if (tnr != 0) {
									Tag tag = (Tag) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TagDao"))
											.readByNumber(appctx, tnr);
									if (tag != null)
										p.getTags().add((Tag) tag);
								}
							}
						}
						
						// The chain list is rebuilt from "chainlist" in the same way as the tender
						// lists, for every article type.
						String chainlist = (String) price.get("chainlist");
						p.getChainArticles().clear();
						if (chainlist != null) {
							String[] chains = chainlist.split(",");
							for (String chain : chains) {
								int number;
								try {
									number = Integer.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(chain));
								}
								catch (NumberFormatException exc) {
									number = 0;
								}
								if (number != 0) {
									SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao"))
											.readByNumber(appctx, number);
									if (t != null)
										if (!p.getChainArticles().contains(t))
											p.getChainArticles().add(t);
								}
							}
						}
					}
				}
				
				// Article, prices and DD modes are committed in separate transactions in this
				// order, so each later step sees the earlier rows.
				appctx.getPersistencySession().beginTransaction();
				System.out.println("==> salesarticle");
				// The number check runs after all fields are set, so it sees the final number,
				// number1 and number2; the flag oldnbr == -1 tells it whether the article is new.
				SalesArticleDao.getInstance().checkNumbers(appctx, salesArticle.getNumber(), salesArticle.getNumber1(), salesArticle.getNumber2(), oldnbr == -1, true);
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).save(appctx, salesArticle);
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().commitTransaction();
				
				appctx.getPersistencySession().beginTransaction();
				System.out.println("==> salesarticleprice");
				// Each price is flushed as soon as it is saved, so a failure shows up at the price
				// that caused it.
				for (SalesArticlePrice p : salesArticle.getPrices()) {
					appctx.getPersistencySession().save(p);
					appctx.getPersistencySession().flush();
				}
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().commitTransaction();

				appctx.getPersistencySession().beginTransaction();
				System.out.println("==> ddmodes");
				for (SalesArticleDDMode ddm : salesArticle.getDDModes()) {
					System.out.println("==> ddmode " + ddm.getMenuCard().getName() + " " + ddm.getSite().getName());
					appctx.getPersistencySession().save(ddm);
					appctx.getPersistencySession().flush();
				}
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().commitTransaction();

				appctx.getPersistencySession().beginTransaction();
				System.out.println("==> salesarticleprice deletion");
				// "pricetodelete" is "menucardNumber,siteNumber"; the price is only removed when no table data refers to it
				if (article.get("pricetodelete") != null && ((String) article.get("pricetodelete")).contains(",")) {
					// The string is split as "menucardNumber,siteNumber": index 1 is the site and
					// index 0 the menu card, so "3,7" means menu card 3 at site 7.
					Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx,
							Integer.valueOf(((String) article.get("pricetodelete")).split(",")[1]));
					MenuCard m = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx,
							Integer.valueOf(((String) article.get("pricetodelete")).split(",")[0]));
					SalesArticlePrice p = salesArticle.getPrice(m, s);
					if (p != null) {
						List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray(
								"SELECT id FROM TableData WHERE article_id = " + salesArticle.getId() + " AND menucard_id = " + m.getId() + " AND site_id = " + s.getId() + " AND organization_id = "
										+ appctx.getOrganizationId() + ";");

						if (list.isEmpty())
							list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableDataArchive WHERE article_id = " + salesArticle.getId() + " AND menucard_id = "
									+ m.getId() + " AND site_id = " + s.getId() + " AND organization_id = " + appctx.getOrganizationId() + ";");

						if (list.isEmpty()) {
							// The price is looked up again and detached from the article before it
							// is removed from the session, and the matching DD mode, if any, goes
							// with it.
							p = salesArticle.getPrice(m, s);
							salesArticle.removePrice(p);
							appctx.getPersistencySession().remove(p);
							SalesArticleDDMode ddMode = salesArticle.getDDMode(m, s);
							if (ddMode != null)
								appctx.getPersistencySession().remove(ddMode);
						}
					}
				}
				
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().commitTransaction();

				// The response is built from the saved article; every early return before this
				// point yields null.
				response = mapArticle(appctx, salesArticle);
				
			}
		}
		finally {
			// The context is closed on every path, including early returns and exceptions.
			closeApplicationContext(appctx);
		}
		
		return response;
	} 
}
