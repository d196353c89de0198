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

/**
 * Web-facing session handler; saveArticle turns a flat map of string fields sent by the client
 * into a sales article with its per menu card and site prices and dispatch modes.
 */
public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    /**
     * Creates or updates a sales article from string fields. An absent "oldnbr" means a new
     * article; otherwise the article with that number is loaded. Returns the mapped article, or
     * null when the old number is not found or a required reference cannot be parsed or resolved.
     * Missing or unparseable "number" and "priority" become 0, unknown "type" becomes MAIN, and a
     * missing "colour" becomes NOTSET.
     */
    @Override
    public Map<String, Object> saveArticle(Map<String, Object> article) {
        Map<String, Object> response = null;
        // -1 marks a new article; any other value must be the article's current number. A
        // non-numeric value throws NumberFormatException out of the method before the context is
        // opened.
        int oldnbr = article.get("oldnbr") != null ? Integer.valueOf((String) article.get("oldnbr")) : -1;
        ApplicationContext appctx = getApplicationContext();
        try {
            SalesArticle a;
            if (oldnbr == - 1) {
                a = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).newInstance(appctx);
            } else {
                a = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, oldnbr);
            }
            // A null here means the old number did not resolve; nothing is written and null is
            // returned.
            if (a != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String) article.get("number"));
                } catch (NumberFormatException exc) {
                    nbr = 0;
                }
                a.setNumber(nbr);
                a.setName((String) article.get("name"));
                a.setDescription((String) article.get("description"));
                // The image is only touched when a non-blank value is sent: "-1" clears it, a
                // blank or absent value keeps the stored image.
                if (StringUtils.trimToNull((String) article.get("image")) != null) {
                    if ("-1".equals(article.get("image"))) {
                        a.setImage(null);
                    } else {
                        a.setImage((String) article.get("image"));
                    }
                }
                a.setActive("true".equals(article.get("active")));
                a.setLocked("true".equals(article.get("locked")));
                try {
                    ((SalesArticleImpl) a).setType(SalesArticleType.valueOf((String) article.get("type")));
                } catch (IllegalArgumentException exc) {
                    ((SalesArticleImpl) a).setType(SalesArticleType.MAIN);
                } catch (NullPointerException exc) {
                    ((SalesArticleImpl) a).setType(SalesArticleType.MAIN);
                }
                a.setDescription1((String) article.get("description1"));
                a.setDescription2((String) article.get("description2"));
                a.setDescription3((String) article.get("description3"));
                a.setDescription4((String) article.get("description4"));
                a.setDescription5((String) article.get("description5"));
                ((SalesArticleImpl) a).setInstructions((String) article.get("instructions"));
                ((SalesArticleImpl) a).setName1((String) article.get("name1"));
                ((SalesArticleImpl) a).setName2((String) article.get("name2"));
                ((SalesArticleImpl) a).setName3((String) article.get("name3"));
                ((SalesArticleImpl) a).setName4((String) article.get("name4"));
                ((SalesArticleImpl) a).setName5((String) article.get("name5"));
                ((SalesArticleImpl) a).setDisplayName((String) article.get("displayname"));
                a.setMinusPrice("true".equals(article.get("minusprice")));
                a.setSplitAllowed("true".equals(article.get("splitallowed")));
                a.setNegativeTender("true".equals(article.get("negativeTender")));
                // Only a missing colour falls back to NOTSET; a value that is not a Colour
                // constant throws IllegalArgumentException out of the method.
                a.setColour((article.get("colour") == null) ? Colour.NOTSET : Colour.valueOf("" + article.get("colour")));
                a.setUseNetto("true".equals(article.get("usenetto")));
                try {
                    // Detail category is mandatory: a missing, non-numeric or unknown number
                    // aborts with null before anything is saved. The price defaults further down
                    // read VAT and bon documents through it.
                    DetailCategory dcat = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, Integer.valueOf((String) article.get("detailcategory")));
                    ((SalesArticleImpl) a).setDetailCategory(dcat);
                    if (dcat == null) {
                        return response;
                    }
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                MecCode mec;
                try {
                    // Finance type must be present and numeric, but an unknown number is stored as
                    // null rather than aborting.
                    FinanceType ftype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, Integer.valueOf((String) article.get("financetype")));
                    ((SalesArticleImpl) a).setFinanceType(ftype);
                    mec = null;
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                try {
                    // The main MEC code is also added to the MEC code list further down when no
                    // explicit list is sent, so it has to be read before that step.
                    mec = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, Integer.valueOf((String) article.get("meccode")));
                    ((SalesArticleImpl) a).setMainMecCode(mec);
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                try {
                    // An absent fiscal class clears it, while a present but non-numeric value
                    // aborts the save.
                    if (article.get("fiscalclass") != null) {
                        FiscalClass fclass = (FiscalClass) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(appctx, Integer.valueOf((String) article.get("fiscalclass")));
                        ((SalesArticleImpl) a).setFiscalClass(fclass);
                    } else {
                        ((SalesArticleImpl) a).setFiscalClass(null);
                    }
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                try {
                    SortOrder so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, Integer.valueOf((String) article.get("sortorder")));
                    // A sort order with id 0 is handled like a missing one and stored as null.
                    if ((so == null) || (so.getId() == 0)) {
                        a.setSortOrder(null);
                    } else {
                        a.setSortOrder(so);
                    }
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                try {
                    PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, Integer.valueOf((String) article.get("pricelevel")));
                    // Same rule as sort order: id 0 or unknown means no price level.
                    if ((plo == null) || (plo.getId() == 0)) {
                        a.setPriceLevel(null);
                    } else {
                        a.setPriceLevel(plo);
                    }
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    return response;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                    return response;
                }
                // The MEC code list is rebuilt from scratch on every save. Entries that are blank,
                // non-numeric, 0 or unknown are skipped and duplicates are kept once, e.g. "3,
                // 3,x,7" gives codes 3 and 7.
                a.getMecCodes().clear();
                if ((article.get("meccodelist") != null) && !((String) article.get("meccodelist")).isEmpty()) {
                    String[] meccodelist = ((String) article.get("meccodelist")).split(",");
                    for (String meccode : meccodelist) {
                        int mnr;
                        try {
                            mnr = Integer.valueOf(StringUtils.trimToEmpty(meccode));
                        } catch (NumberFormatException exc) {
                            mnr = 0;
                        }
                        if (mnr != 0) {
                            MecCode mc = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, mnr);
                            if ((mc != null) && ! a.getMecCodes().contains(mc)) {
                                a.getMecCodes().add(mc);
                            }
                        }
                    }
                } else if (mec != null) {
                    a.getMecCodes().add(mec);
                }
                a.setQuantityControlActive("true".equals(article.get("quantitycontrolactive")));
                a.setStandardQuantityActive("true".equals(article.get("usestandardquantity")));
                // Quantities arrive as decimal strings and are stored as long values through
                // MathImpl.convert; a missing field gives 0.
                long currentQuantity = (article.get("currentquantity") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) article.get("currentquantity"))) : 0L;
                a.setCurrentQuantity(currentQuantity);
                // Every save resets the quantity timestamp and the pending new quantity to 0.
                a.setQuantityTimestamp(0);
                a.setNewQuantity(0);
                long standardQuantity = (article.get("standardquantity") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) article.get("standardquantity"))) : 0;
                a.setStandardQuantity(standardQuantity);
                long notificationQuantity = (article.get("notificationquantity") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) article.get("notificationquantity"))) : 0;
                a.setNotificationQuantity(notificationQuantity);
                int priority;
                try {
                    priority = Integer.valueOf((String) article.get("priority"));
                } catch (NumberFormatException exc) {
                    priority = 0;
                }
                a.setPriority(priority);
                a.setNumber1(StringUtils.trimToNull((String) article.get("number1")));
                a.setNumber2(StringUtils.trimToNull((String) article.get("number2")));
                // The article is saved and committed here on its own so that it exists before
                // prices and dispatch modes that point to it are added.
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).save(appctx, a);
                appctx.getPersistencySession().commitTransaction();
                // s0 and mc0 are read but not used again in this method.
                Site s0 = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, 0);
                MenuCard mc0 = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, 0);
                int siteNbr;
                try {
                    // A missing or non-numeric site or menu card gives -1, and the price is only
                    // created below when that number resolves.
                    siteNbr = Integer.valueOf((String) article.get("site"));
                } catch (NumberFormatException exc) {
                    siteNbr = -1;
                }
                int menucardNbr;
                try {
                    menucardNbr = Integer.valueOf((String) article.get("menucard"));
                } catch (NumberFormatException exc) {
                    menucardNbr = -1;
                }
                Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, siteNbr);
                MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menucardNbr);
                // A default price for the chosen menu card and site is only added when "createnew"
                // is "true" and no price exists yet for that pair. Its VAT and bon documents are
                // copied from the detail category's category.
                if (menucard != null && site != null && a.getPrice(menucard, site) == null && "true".equals(article.get("createnew"))) {
                    SalesArticlePrice price = a.addPrice(menucard, site);
                    price.setVat1(a.getDetailCategory().getCategory().getVat1());
                    price.setVat2(a.getDetailCategory().getCategory().getVat2());
                    price.setBon1(a.getDetailCategory().getCategory().getBon1());
                    price.setBon2(a.getDetailCategory().getCategory().getBon2());
                    price.setBon3(a.getDetailCategory().getCategory().getBon3());
                    price.setBon4(a.getDetailCategory().getCategory().getBon4());
                    price.setBon5(a.getDetailCategory().getCategory().getBon5());
                    appctx.getPersistencySession().save(price);
                }
                // A "prices" list must be present; a missing one throws NullPointerException once
                // the article has already been committed.
                List<Map<String, Object>> prices = (List<Map<String, Object>>) article.get("prices");
                for (int i = 0 ; i < prices.size() ; i ++) {
                    Map<String, Object> price = prices.get(i);
                    // Each price entry must carry numeric "site.number" and "menucard.number";
                    // otherwise NumberFormatException escapes after earlier commits.
                    Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, Integer.valueOf((String) price.get("site.number")));
                    MenuCard m = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, Integer.valueOf((String) price.get("menucard.number")));
                    SalesArticlePrice p = a.getPrice(m, s);
                    // The non-short-circuit & still evaluates m != null, so a missing price is
                    // only created when both menu card and site resolved.
                    if ((p == null) & (m != null) && s != null) {
                        p = a.addPrice(m, s);
                    }
                    if (p != null) {
                        // For an existing article the entity is reloaded from the store before its
                        // dispatch mode is looked up.
                        if (oldnbr != - 1) {
                            appctx.getPersistencySession().refresh(a);
                        }
                        // Each price has a matching dispatch mode for the same menu card and site,
                        // created here when it is missing.
                        SalesArticleDDMode ddmode = a.getDDMode(m, s);
                        if ((ddmode == null) & (m != null) && s != null) {
                            ddmode = a.addDDMode(m, s);
                        }
                        if (ddmode != null) {
                            // Active unless the mode is exactly "NONE". A missing or unknown mode
                            // also falls back to NONE, but then active stays true.
                            ddmode.setActive(!DDMode.NONE.name().equals(price.get("ddmode")));
                            DDMode mode;
                            try {
                                mode = DDMode.valueOf((String) price.get("ddmode"));
                            } catch (Exception exc) {
                                mode = DDMode.NONE;
                            }
                            ddmode.setDDMode(mode);
                            try {
                                // Any failure to read the terminal, including a missing or
                                // non-numeric number, clears it rather than aborting.
                                Terminal dd = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, Integer.valueOf((String) price.get("dd")));
                                ddmode.setDD(dd);
                            } catch (Exception exc) {
                                ddmode.setDD(null);
                            }
                            try {
                                // "-1" clears the tapster; an unresolvable value also ends as
                                // null.
                                if ("-1".equals(price.get("tapster"))) {
                                    ddmode.setTapster(null);
                                } else {
                                    Waiter tapster = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, Integer.valueOf((String) price.get("tapster")));
                                    ddmode.setTapster(tapster);
                                }
                            } catch (Exception exc) {
                                ddmode.setTapster(null);
                            }
                        }
                        p.setActive("true".equalsIgnoreCase((String) price.get("active")));
                        Vat vat1 = (price.get("vat1.number") != null) ? (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, Integer.valueOf((String) price.get("vat1.number"))) : null;
                        p.setVat1(vat1);
                        Vat vat2 = (price.get("vat2.number") != null) ? (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, Integer.valueOf((String) price.get("vat2.number"))) : null;
                        p.setVat2(vat2);
                        // A "v_" prefix selects a virtual document, whose number follows the
                        // prefix, e.g. "v_12" reads virtual document 12. Without the prefix a
                        // plain document is read. Only the matching setter is called, so the other
                        // kind keeps its earlier value.
                        if ((price.get("bon1.number") != null) && ((String) price.get("bon1.number")).startsWith("v_")) {
                            VirtualDocument bon1 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon1.number")).substring(2)));
                            p.setVBon1(bon1);
                        } else {
                            Document bon1 = (price.get("bon1.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon1.number"))) : null;
                            p.setBon1(bon1);
                        }
                        if ((price.get("bon2.number") != null) && ((String) price.get("bon2.number")).startsWith("v_")) {
                            VirtualDocument bon2 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon2.number")).substring(2)));
                            p.setVBon2(bon2);
                        } else {
                            Document bon2 = (price.get("bon2.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon2.number"))) : null;
                            p.setBon2(bon2);
                        }
                        if ((price.get("bon3.number") != null) && ((String) price.get("bon3.number")).startsWith("v_")) {
                            VirtualDocument bon3 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon3.number")).substring(2)));
                            p.setVBon3(bon3);
                        } else {
                            Document bon3 = (price.get("bon3.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon3.number"))) : null;
                            p.setBon3(bon3);
                        }
                        if ((price.get("bon4.number") != null) && ((String) price.get("bon4.number")).startsWith("v_")) {
                            VirtualDocument bon4 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon4.number")).substring(2)));
                            p.setVBon4(bon4);
                        } else {
                            Document bon4 = (price.get("bon4.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon4.number"))) : null;
                            p.setBon4(bon4);
                        }
                        if ((price.get("bon5.number") != null) && ((String) price.get("bon5.number")).startsWith("v_")) {
                            VirtualDocument bon5 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("bon5.number")).substring(2)));
                            p.setVBon5(bon5);
                        } else {
                            Document bon5 = (price.get("bon5.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("bon5.number"))) : null;
                            p.setBon5(bon5);
                        }
                        if ((price.get("coursebon.number") != null) && ((String) price.get("coursebon.number")).startsWith("v_")) {
                            VirtualDocument coursebon = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) price.get("coursebon.number")).substring(2)));
                            p.setVCourseBon(coursebon);
                        } else {
                            Document coursebon = (price.get("coursebon.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) price.get("coursebon.number"))) : null;
                            p.setCourseBon(coursebon);
                        }
                        // Price levels 1 to 20, price per unit and fixed price use the same
                        // decimal-to-long conversion; a missing field stores 0.
                        long price1 = (price.get("price1") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price1"))) : 0L;
                        p.setPrice1(price1);
                        long price2 = (price.get("price2") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price2"))) : 0L;
                        p.setPrice2(price2);
                        long price3 = (price.get("price3") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price3"))) : 0L;
                        p.setPrice3(price3);
                        long price4 = (price.get("price4") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price4"))) : 0L;
                        p.setPrice4(price4);
                        long price5 = (price.get("price5") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price5"))) : 0L;
                        p.setPrice5(price5);
                        long price6 = (price.get("price6") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price6"))) : 0L;
                        p.setPrice6(price6);
                        long price7 = (price.get("price7") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price7"))) : 0L;
                        p.setPrice7(price7);
                        long price8 = (price.get("price8") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price8"))) : 0L;
                        p.setPrice8(price8);
                        long price9 = (price.get("price9") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price9"))) : 0L;
                        p.setPrice9(price9);
                        long price10 = (price.get("price10") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price10"))) : 0L;
                        p.setPrice10(price10);
                        long price11 = (price.get("price11") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price11"))) : 0L;
                        p.setPrice11(price11);
                        long price12 = (price.get("price12") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price12"))) : 0L;
                        p.setPrice12(price12);
                        long price13 = (price.get("price13") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price13"))) : 0L;
                        p.setPrice13(price13);
                        long price14 = (price.get("price14") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price14"))) : 0L;
                        p.setPrice14(price14);
                        long price15 = (price.get("price15") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price15"))) : 0L;
                        p.setPrice15(price15);
                        long price16 = (price.get("price16") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price16"))) : 0L;
                        p.setPrice16(price16);
                        long price17 = (price.get("price17") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price17"))) : 0L;
                        p.setPrice17(price17);
                        long price18 = (price.get("price18") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price18"))) : 0L;
                        p.setPrice18(price18);
                        long price19 = (price.get("price19") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price19"))) : 0L;
                        p.setPrice19(price19);
                        long price20 = (price.get("price20") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("price20"))) : 0L;
                        p.setPrice20(price20);
                        long priceperunit = (price.get("priceperunit") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("priceperunit"))) : 0L;
                        p.setPricePerUnit(priceperunit);
                        long pricefixed = (price.get("fixedprice") != null) ? MathImpl.getInstance().convert(appctx, parseDouble((String) price.get("fixedprice"))) : 0L;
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
                        // Preparation time, controlling time and bon delay fall back to 0 on any
                        // failure, including a missing value.
                        try {
                            p.setPreparationTime(Integer.valueOf((String) price.get("preparationtime")));
                        } catch (Exception exc) {
                            p.setPreparationTime(0);
                        }
                        try {
                            p.setControllingTime(Integer.valueOf((String) price.get("controllingtime")));
                        } catch (Exception exc) {
                            p.setControllingTime(0);
                        }
                        try {
                            p.setBonDelay(Integer.valueOf((String) price.get("bondelay")));
                        } catch (Exception exc) {
                            p.setBonDelay(0);
                        }
                        ((SalesArticlePriceImpl) p).setManualPrinting("true".equals(price.get("manualprint")));
                        try {
                            StockArticle stock = (StockArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, Integer.valueOf((String) price.get("stockarticle")));
                            // A stock article with id 0 counts as none.
                            if ((stock == null) || (stock.getId() == 0)) {
                                p.setStockArticle(null);
                            } else {
                                p.setStockArticle(stock);
                            }
                        } catch (Exception exc) {
                            p.setStockArticle(null);
                        }
                        // Tender, tender exclusion and tender MEC code lists are only rebuilt for
                        // MAIN and TENDER articles; other types keep their stored lists. Parsing
                        // follows the MEC list rule: invalid, 0, unknown and duplicate entries are
                        // skipped.
                        if ((a.getType() == SalesArticleType.MAIN) || (a.getType() == SalesArticleType.TENDER)) {
                            String tenderlist = (String) price.get("tenderlist");
                            p.getTenderArticles().clear();
                            if (tenderlist != null) {
                                String[] tenders = tenderlist.split(",");
                                for (String tender : tenders) {
                                    int number;
                                    try {
                                        number = Integer.valueOf(StringUtils.trimToEmpty(tender));
                                    } catch (NumberFormatException exc) {
                                        number = 0;
                                    }
                                    if (number != 0) {
                                        SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, number);
                                        if ((t != null) && ! p.getTenderArticles().contains(t)) {
                                            p.getTenderArticles().add(t);
                                        }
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
                                        number = Integer.valueOf(StringUtils.trimToEmpty(tender));
                                    } catch (NumberFormatException exc) {
                                        number = 0;
                                    }
                                    if (number != 0) {
                                        SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, number);
                                        if ((t != null) && ! p.getTenderExclusiveArticles().contains(t)) {
                                            p.getTenderExclusiveArticles().add(t);
                                        }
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
                                        number = Integer.valueOf(StringUtils.trimToEmpty(tender));
                                    } catch (NumberFormatException exc) {
                                        number = 0;
                                    }
                                    if (number != 0) {
                                        MecCode t = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, number);
                                        if ((t != null) && ! p.getTenderMecCodes().contains(t)) {
                                            p.getTenderMecCodes().add(t);
                                        }
                                    }
                                }
                            }
                        }
                        // Tags are cleared and rebuilt, but unlike the other lists duplicates are
                        // not filtered before adding.
                        p.getTags().clear();
                        if ((price.get("taglist") != null) && ! ((String) price.get("taglist")).isEmpty()) {
                            String[] taglist = ((String) price.get("taglist")).split(",");
                            for (String tg : taglist) {
                                int tnr;
                                try {
                                    tnr = Integer.valueOf(StringUtils.trimToEmpty(tg));
                                } catch (NumberFormatException exc) {
                                    tnr = 0;
                                }
                                if (tnr != 0) {
                                    Tag tag = (Tag) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, tnr);
                                    if (tag != null) {
                                        p.getTags().add(tag);
                                    }
                                }
                            }
                        }
                        // Chain articles are rebuilt from the list on every save; an absent list
                        // leaves them empty.
                        String chainlist = (String) price.get("chainlist");
                        p.getChainArticles().clear();
                        if (chainlist != null) {
                            String[] chains = chainlist.split(",");
                            for (String chain : chains) {
                                int number;
                                try {
                                    number = Integer.valueOf(StringUtils.trimToEmpty(chain));
                                } catch (NumberFormatException exc) {
                                    number = 0;
                                }
                                if (number != 0) {
                                    SalesArticle t = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, number);
                                    if ((t != null) && ! p.getChainArticles().contains(t)) {
                                        p.getChainArticles().add(t);
                                    }
                                }
                            }
                        }
                    }
                }
                // Second save of the article, now with prices attached. checkNumbers gets the
                // number, both alternate numbers and whether the article is new before the write.
                appctx.getPersistencySession().beginTransaction();
System.out.println("==> salesarticle");
                SalesArticleDao.getInstance().checkNumbers(appctx, a.getNumber(), a.getNumber1(), a.getNumber2(), oldnbr == - 1, true);
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).save(appctx, a);
                // Prices and then dispatch modes are each saved and committed in their own
                // transaction after the article, so the article row is in place before they are
                // written.
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().beginTransaction();
System.out.println("==> salesarticleprice");
                for (SalesArticlePrice p : a.getPrices()) {
                    appctx.getPersistencySession().save(p);
                    appctx.getPersistencySession().flush();
                }
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().beginTransaction();
System.out.println("==> ddmodes");
                for (SalesArticleDDMode ddm : a.getDDModes()) {
System.out.println("==> ddmode "+(ddm.getMenuCard()).getName()+" "+(ddm.getSite()).getName());
                    appctx.getPersistencySession().save(ddm);
                    appctx.getPersistencySession().flush();
                }
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().beginTransaction();
System.out.println("==> salesarticleprice deletion");
                // "pricetodelete" has the form "menucard,site", e.g. "4,2" means menu card 4 at
                // site 2. A value without a comma is ignored.
                if ((article.get("pricetodelete") != null) && ((String) article.get("pricetodelete")).contains(",")) {
                    Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, Integer.valueOf(((String) article.get("pricetodelete")).split(",")[1]));
                    MenuCard m = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, Integer.valueOf(((String) article.get("pricetodelete")).split(",")[0]));
                    if (a.getPrice(m, s) != null) {
                        // A price is only removed when no TableData or TableDataArchive rows refer
                        // to this article, menu card and site within the organization. Otherwise
                        // it is kept without notice.
                        List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableData WHERE article_id = " + a.getId() + " AND menucard_id = " + m.getId() + " AND site_id = " + s.getId() + " AND organization_id = " + appctx.getOrganizationId() + ";");
                        if (list.isEmpty()) {
                            list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableDataArchive WHERE article_id = " + a.getId() + " AND menucard_id = " + m.getId() + " AND site_id = " + s.getId() + " AND organization_id = " + appctx.getOrganizationId() + ";");
                        }
                        if (list.isEmpty()) {
                            SalesArticlePrice p = a.getPrice(m, s);
                            // The price is detached from the article before it is removed from the
                            // store, and its dispatch mode is removed with it.
                            a.removePrice(p);
                            appctx.getPersistencySession().remove(p);
                            SalesArticleDDMode ddMode = a.getDDMode(m, s);
                            if (ddMode != null) {
                                appctx.getPersistencySession().remove(ddMode);
                            }
                        }
                    }
                }
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().commitTransaction();
                // The response is only built after every step above succeeded.
                response = mapArticle(appctx, a);
            }
            return response;
        } finally {
            // The application context is closed on every exit, including the early null returns
            // and exceptions.
            closeApplicationContext(appctx);
        }
    }

}
