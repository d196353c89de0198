/*
 * Turns booked table lines into order-slip output jobs and pushes the print jobs to printers.
 * handleOrderCharging splits the lines by site and situation, sorts each group, and builds BonData
 * entries that pair a slip document with the lines it must show, either from one given document or
 * from the bon slots of each article's price through getBonData. Each entry's lines are then
 * picked and shaped by bon type in getTableData or createAmadeusBons before
 * DocumentGenerator.getOutput renders them, and one shared params map is overwritten for every
 * render. sendToPrinter later wraps each PrintJob in a push message.
 */
package amadeus.branch.booking.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseManager;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.SlipManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.DocumentGenerator;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.branch.documents.jobs.PrintJob;
import amadeus.branch.documents.types.BonType;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance reached through getInstance; the class has no instance fields, so
 * everything a call needs travels through its arguments and local lists.
 */
public final class SlipManagerImpl implements SlipManager {

    /**
     * Slot of an article price that a slip comes from, Bon1 to Bon5 and the VBon slot with the
     * same index; entries only merge when their slots match, and the ordinal is the last sort key
     * in getBonData.
     */
    enum BonNumber {
        BON1, BON2, BON3, BON4, BON5
    }

    /**
     * Marks a slip as the main document (NONE) or one of its three copy documents; the ordinal
     * becomes the last part of each job's sort number, so within one document number and slip
     * counter the original (0) sorts before its copies (1 to 3).
     */
    enum DocumentCopy {
        NONE, KOPIE1, KOPIE2, KOPIE3
    }

    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    private static SlipManagerImpl instance = new SlipManagerImpl();

    private SlipManagerImpl() {
    }

    public static SlipManager getInstance() {
        return instance;
    }

    /**
     * Sums the counts of every entry in the list that equalTableData matches with tdref, tdref
     * itself included when it is in the list. Example: three matching lines with counts 2, 1 and 3
     * give 6; no match gives 0.
     */
    private long getTotalCount(ArrayList<TableDataRefImpl> dataref, TableDataRefImpl tdref) {
        long result = 0;
        for (TableDataRefImpl datatdref : dataref) {
            if (datatdref.equalTableData(tdref)) {
                result += datatdref.getMainTableData().getCount();
            }
        }
        return result;
    }

    /**
     * Fills the map with one total per group of matching lines, but only for lines that also occur
     * in the slip's article list. The containsKey test uses the map's own key equality while the
     * map-based setTotalCount merges by equalTableData, so a second matching line recomputes the
     * same total and writes the equal value into the existing entry.
     */
    private void setTotalCount(ArrayList<TableDataRefImpl> dataref, ArrayList<TableDataRefImpl> articles, Map<TableDataRefImpl, Long> totalcount) {
        for (TableDataRefImpl tdref : dataref) {
            if (totalcount.containsKey(tdref)) {
                continue;
            } else {
                boolean isin = contains(articles, tdref);
                if (isin) {
                    long count = getTotalCount(dataref, tdref);
                    setTotalCount(totalcount, tdref, count);
                }
            }
        }
    }

    /**
     * Looks the total up by equalTableData rather than by map key, so any matching line finds its
     * group's entry; no entry or a null value yields 0, which getTableData treats as nothing left
     * to print.
     */
    private long getTotalCount(Map<TableDataRefImpl, Long> totalcount, TableDataRefImpl tdref) {
        for (Map.Entry<TableDataRefImpl, Long> tcountentry : totalcount.entrySet()) {
            if (tcountentry.getKey().equalTableData(tdref)) {
                Long count = tcountentry.getValue();
                return count != null ? count.longValue() : 0L;
            }
        }
        return 0;
    }

    /**
     * Overwrites the value of the first entry that matches by equalTableData and returns; only
     * when none matches is tdref put as a new key. Changing a value through the entry leaves the
     * map's structure alone and the put happens after the loop, so the iteration stays valid.
     */
    private void setTotalCount(Map<TableDataRefImpl, Long> totalcount, TableDataRefImpl tdref, Long count) {
        for (Map.Entry<TableDataRefImpl, Long> tcountentry : totalcount.entrySet()) {
            if (tcountentry.getKey().equalTableData(tdref)) {
                tcountentry.setValue(count);
                return;
            }
        }
        totalcount.put(tdref, count);
    }

    /**
     * Picks the group lines that belong to one slip and shapes them by its bon type. A line is
     * kept only if it has an article and equalTableData finds it in articles; a null dataref or
     * articles, or an empty articles list, gives an empty list. Listed plain types get one clone
     * per kept line, CHAIN expands lines into units or sums them, and SUMMATION and
     * ACCUMULATED_SINGLE results are compressed at the end. Types named in neither branch yield
     * nothing.
     */
    private ArrayList<TableDataRefImpl> getTableData(ApplicationContext appctx, Document bon, ArrayList<TableDataRefImpl> dataref, ArrayList<TableDataRefImpl> articles) {
        BonType type = bon.getBonType();

        Map<TableDataRefImpl, Long> totalcount = new HashMap<TableDataRefImpl, Long>();
        // CHAIN sorts the caller's list in place by main line id, so the group list that
        // handleOrderCharging keeps using is in id order afterwards; the totals are then computed
        // once, before the walk below consumes them.
        if (type == BonType.CHAIN) {
            Collections.sort(dataref, new Comparator<TableDataRefImpl>() {
                @Override
                public int compare(TableDataRefImpl o1, TableDataRefImpl o2) {
                    return (int) (o1.getMainTableData().getId() - o2.getMainTableData().getId());
                }
            });
            setTotalCount(dataref, articles, totalcount);
        }
        ArrayList<TableDataRefImpl> result;
        result = new ArrayList<TableDataRefImpl>();
        if ((dataref == null) || (articles == null)) {
            // nothring todo
        } else if (articles.isEmpty()) {
            // nothring todo
        } else {
            for (TableDataRefImpl tdref : dataref) {
                if (tdref.getMainTableData().getArticle() == null) {
                    continue;
                } else {
                    boolean isin = contains(articles, tdref);
                    if (!isin) {
                        continue;
                    }
                    if ((type == BonType.ACCUMULATION) || (type == BonType.SINGLE) || (type == BonType.MENUBON) || (type == BonType.SUMMATION) || (type == BonType.ACCUMULATED_SINGLE) || (type == BonType.AMADEUS_ACC_SINGLE)
                            || (type == BonType.AMADEUS_SUM)) {
                        // Each kept line is added as a clone, so the reference replacement done
                        // after compression is made on the clone rather than on the entry held in
                        // the group list.
                        result.add(tdref.clone());
                    } else if (type == BonType.CHAIN) {
                        // CHAIN checks the total of all matching lines against the slip's maximum,
                        // a null maximum meaning no limit. At or under the limit each line becomes
                        // count entries of count 1, all the same object; above it the first
                        // matching line becomes one entry carrying the whole total and the total
                        // drops to 0, so later matching lines add nothing. Example with two
                        // matching lines of count 2: max 5 gives four unit entries, max 3 gives
                        // one entry with count 4.
                        long count = tdref.getMainTableData().getCount();
                        long tcount = getTotalCount(totalcount, tdref);
                        if (tcount > 0) {
                            int bonMax = bon.getMax() != null ? bon.getMax().intValue() : Integer.MAX_VALUE;
                            if (tcount <= bonMax) {
                                TableDataRefImpl count1data = new TableDataRefImpl();
                                count1data.setMainTableData(tdref.getMainTableData());
                                count1data.setRefTableData(tdref.getRefTableData());
                                count1data.setCount(appctx, 1);
                                for (int i = 0; i < count; i++) {
                                    result.add(count1data);
                                }
                            } else {
                                // max
                                TableDataRefImpl summationtdref = tdref.clone();
                                summationtdref.setCount(appctx, tcount);
                                result.add(summationtdref);
                                setTotalCount(totalcount, tdref, new Long(0));
                            }
                        }
                    }
                }
            }
        }

        // Summing types are compressed after collection, and each result takes its compressed
        // references in place of the raw ones. AMADEUS_SUM and AMADEUS_ACC_SINGLE get their lines
        // uncompressed: createAmadeusBons compresses them itself and passes the id of every line.
        if ((type == BonType.SUMMATION) || (type == BonType.ACCUMULATED_SINGLE)) {
            CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
            result = cm.getCompressedTableDataRefList(appctx, result);
            for (TableDataRefImpl tdref : result) {
                tdref.setRefTableData(tdref.getCompressedRefTableData(true));
            }
        }

        return result;
    }

    /**
     * Membership is decided by equalTableData, not by equals; an empty list never matches.
     */
    private boolean contains(ArrayList<TableDataRefImpl> articles, TableDataRefImpl tdref) {
        for (TableDataRefImpl atdref : articles) {
            if (atdref.equalTableData(tdref)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the largest bon delay among lines not yet printed, read from the price found for the
     * line's menu card and its situation, or its site when no situation is set. A null anywhere on
     * that path counts as a delay of 0. With no unprinted line the result stays -1, and
     * handleOrderCharging passes that value on as the slip delay. Example: delays 0, 5 and 3 give
     * 5.
     */
    private int getBonDelayTime(List<TableDataRefImpl> bondatas, AmadeusSession session) {
        int ret = -1;
        for (TableDataRefImpl data : bondatas) {
            if (!data.notPrinted()) {
                continue;// nicht mehr druken.
            }
            Site site = data.getMainTableData().getSituation() == null ? data.getMainTableData().getSite() : data.getMainTableData().getSituation();
            MenuCard menucard = data.getMainTableData().getMenuCard();
            int preptime = 0;
            try {
                preptime = data.getMainTableData().getArticle().getPriceWithFallback(session, menucard.getId(), site.getId()).getBonDelay();
            } catch (NullPointerException e) {
                preptime = 0;
            }
            // The first unprinted line seeds the result, so a lone delay of 0 returns 0 rather
            // than -1.
            if (ret == -1) {
                ret = preptime;
            }
            if (preptime > ret) {
                ret = preptime;
            }
        }
        return ret;
    }

    /**
     * Wraps one line in a list so a single slip follows the same rules, including -1 for a line
     * already printed.
     */
    private int getBonDelyTime(TableDataRefImpl bondata, AmadeusSession session) {
        ArrayList<TableDataRefImpl> bondatas = new ArrayList<TableDataRefImpl>();
        bondatas.add(bondata);
        return getBonDelayTime(bondatas, session);
    }

    /**
     * Largest preparation time over every line of the group, printed or not, found through the
     * same price lookup as the bon delay; nulls on that path count as 0 and an empty list gives 0.
     * Single slips are delayed against this value.
     */
    private int getMaxPreparationTime(List<TableDataRefImpl> bondata, AmadeusSession session) {
        int maxtime = 0;
        for (TableDataRefImpl tdref : bondata) {
            Site site = tdref.getMainTableData().getSituation() == null ? tdref.getMainTableData().getSite() : tdref.getMainTableData().getSituation();
            MenuCard menuCard = tdref.getMainTableData().getMenuCard();
            int preptime = 0;
            try {
                preptime = tdref.getMainTableData().getArticle().getPriceWithFallback(session, menuCard.getId(), site.getId()).getPreparationTime();
            } catch (NullPointerException e) {
                preptime = 0;
            }
            if (preptime > maxtime) {
                maxtime = preptime;
            }
        }

        System.out.println("Maxtime = " + maxtime);
        return maxtime;
    }

    /**
     * Without a fixed document, slips are derived from the bon slots of each line's article price.
     */
    @Override
    public List<OutputJob> handleOrderCharging(ApplicationContext appctx, AmadeusSession session, TableHeader table, ArrayList<TableDataRefImpl> dataref, FinanceType ftype, Map<String, Object> params) {
        return this.handleOrderCharging(appctx, session, table, dataref, ftype, params, null);
    }

    /**
     * Renders AMADEUS_SUM and AMADEUS_ACC_SINGLE slips. Every line of bonref is cloned and its
     * main line plus its compressed tender lines collected, then the main lines alone are
     * compressed by article. AMADEUS_ACC_SINGLE renders one output per compressed main with only
     * the ids placed on that output; AMADEUS_SUM renders one output with all compressed lines and
     * the ids of every raw main and reference line. bonsortnr is a local copy; the caller passes
     * 0, so outputs are numbered 1, 2, 3 within this call.
     */
    private void createAmadeusBons(ApplicationContext appctx, AmadeusSession session, ArrayList<OutputJob> jobs, CompressionManager cm, Map<String, Object> params, ArrayList<TableDataRefImpl> bonref,
                                   List<TableDataRefImpl> dataref, BonData bd, TableHeader table, FinanceType ftype, int bonsortnr, int bondelaytime, List<Document> docevent, DocumentGenerator gen) {
        ArrayList<TableData> dataforgenerator = new ArrayList<TableData>();
        ArrayList<TableData> onlyMain = new ArrayList<>();
        // Holds every raw main and reference id, comma separated with a trailing comma, e.g.
        // "10,11,12,"; only the single AMADEUS_SUM output uses it.
        StringBuilder usedIds = new StringBuilder();
        for (TableDataRefImpl orgtdr : bonref) {
            TableDataRefImpl tdr = orgtdr.clone();
            //Ohne Kompression
            onlyMain.add(tdr.getMainTableData());
            dataforgenerator.add(tdr.getMainTableData());

            // getCompressedTender is reached through the CompressionManagerImpl singleton cast,
            // not through the cm service passed in.
            List<TableData> compressedtender = ((CompressionManagerImpl) CompressionManagerImpl.getInstance()).getCompressedTender(tdr);
            dataforgenerator.addAll(compressedtender);

            usedIds.append("" + tdr.getMainTableData().getId() + ",");
            for (TableData td : tdr.getRefTableData()) {
                usedIds.append("" + td.getId() + ",");
            }
        }
        // Only the main lines go into compression, so each compressed entry stands for an article
        // while the raw lines stay in dataforgenerator to be matched back below.
        List<TableDataRefImpl> cmMains = cm.getCompressedData4Articles(appctx, onlyMain.toArray(new TableData[onlyMain.size()]));
        List<TableData> lforbon = new ArrayList<TableData>();
        StringBuilder usedIdsamasingle = new StringBuilder();
        for (TableDataRefImpl cmMain : cmMains) {
            lforbon.add(cmMain.getMainTableData());
            usedIdsamasingle.append("" + cmMain.getMainTableData().getId() + ",");
            boolean insert = false;
            // Raw lines that equalTableDataItem matches with the compressed main are walked in
            // collection order. Example with raw lines A, B and C matching one compressed main: A
            // is only marked as covered, B and C are zeroed in count, price and balance and
            // appended, and after each of the three its referencing lines follow, giving main, A's
            // references, B, B's references, C, C's references. The zeroing changes those
            // TableData objects themselves.
            for (TableData r : dataforgenerator) {
                if (CompressionManagerImpl.getInstance().equalTableDataItem(r, cmMain.getMainTableData())) {
                    if (insert == false) {
                        insert = true;
                    } else {
                        //Noch weitere aber nur bis Preis 0.00 einfügen
                        r.setCount(0);
                        r.setPricePerUnit(0L);
                        r.setBalance(0);
                        lforbon.add(r);
                        usedIdsamasingle.append("" + r.getId() + ",");
                    }

                    for (TableData rt : dataforgenerator) {
                        // A line counts as a reference of r when its referenceId equals r's id;
                        // the id test keeps r itself out of its own reference list.
                        if ((rt.getReferenceId() != null) && (rt.getId() != r.getId()) && (rt.getReferenceId().longValue() == r.getId())) {
                            usedIdsamasingle.append("" + rt.getId() + ",");
                            lforbon.add(rt);
                        }
                    }
                }
            }
            // One render per compressed main. Fresh list and builder objects are created
            // afterwards rather than cleared, so the list already placed in params under "data" is
            // left as it was rendered.
            if (bd.bonType == BonType.AMADEUS_ACC_SINGLE) {
                params.put("table", table);
                params.put("data", lforbon);
                params.put("ids", usedIdsamasingle.toString());
                if (ftype != null) {
                    params.put("financetypenumber", ftype.getNumber());
                    params.put("financetypename", ftype.getName());
                    params.put("financecatnumber", ftype.getCategory().getNumber());
                    params.put("financecatname", ftype.getCategory().getName());
                }
                bonsortnr++;
                // The sort number joins original document number, slip counter and copy ordinal
                // with underscores, e.g. "12_1_0" for the first output of document 12's original
                // and "12_1_2" for the first output of its second copy.
                String sortnr = bd.orgdocnr + "_" + bonsortnr + "_" + (bd.dc == null ? 0 : bd.dc.ordinal());
                OutputJob[] bons = gen.getOutput(appctx, params, bd.bon, session, docevent, bondelaytime, sortnr);
                if (bons != null) {
                    for (OutputJob bon : bons) {
                        jobs.add(bon);
                    }
                }
                lforbon = new ArrayList<TableData>();
                usedIdsamasingle = new StringBuilder();
            }
        }
        // Any type other than AMADEUS_ACC_SINGLE, in practice AMADEUS_SUM, renders once after all
        // compressed mains have been collected.
        if (bd.bonType != BonType.AMADEUS_ACC_SINGLE) {
            params.put("table", table);
            params.put("data", lforbon);
            params.put("ids", usedIds.toString());
            if (ftype != null) {
                params.put("financetypenumber", ftype.getNumber());
                params.put("financetypename", ftype.getName());
                params.put("financecatnumber", ftype.getCategory().getNumber());
                params.put("financecatname", ftype.getCategory().getName());
            }
            bonsortnr++;
            String sortnr = bd.orgdocnr + "_" + bonsortnr + "_" + (bd.dc == null ? 0 : bd.dc.ordinal());
            OutputJob[] bons = gen.getOutput(appctx, params, bd.bon, session, docevent, bondelaytime, sortnr);
            if (bons != null) {
                for (OutputJob bon : bons) {
                    jobs.add(bon);
                }
            }
        }
    }

    /**
     * Main entry point. Lines without a site are dropped and the rest grouped under a
     * "siteId|situationId" key, with the text "null" when a line has no situation, e.g. "3|null"
     * or "3|7". Nothing is built unless a finance type is given, the PRINT_SLIPS parameter is "Y"
     * and the session site prints slips, in which case the returned list is empty.
     */
    @Override
    public List<OutputJob> handleOrderCharging(ApplicationContext appctx, AmadeusSession session, TableHeader table, ArrayList<TableDataRefImpl> datarefparam, FinanceType ftype, Map<String, Object> params, Document document) {
        ArrayList<OutputJob> jobs = new ArrayList<OutputJob>();

        Map<String, ArrayList<TableDataRefImpl>> listSiteSituation = new HashMap<String, ArrayList<TableDataRefImpl>>();
        for (TableDataRefImpl tdref : datarefparam) {
            if (tdref.getMainTableData().getSite() == null) {
                continue;
            }
            int siteid = tdref.getMainTableData().getSite().getId();
            String sit = (tdref.getMainTableData().getSituation() == null ? "null" : ("" + tdref.getMainTableData().getSituation().getId()));
            String key = siteid + "|" + sit;
            if (listSiteSituation.containsKey(key)) {
                ArrayList<TableDataRefImpl> trefarray = listSiteSituation.get(key);
                trefarray.add(tdref);
                listSiteSituation.put(key, trefarray);
            } else {
                ArrayList<TableDataRefImpl> trefarray = new ArrayList<TableDataRefImpl>();
                trefarray.add(tdref);
                listSiteSituation.put(key, trefarray);
            }
        }
        // boncopy is read through its string form, and Boolean(String) is true only for "true" in
        // any case, so a value such as "yes" or "1" means normal printing. Normal printing uses
        // only lines not yet printed, copy mode only lines already printed.
        boolean isboncopy = false;
        if ((params != null) && (params.get("boncopy") != null)) {
            try {
                isboncopy = new Boolean("" + params.get("boncopy"));
            } catch (Exception es) {
                es.printStackTrace();
                isboncopy = false;
            }
        }
        // All three conditions must hold; a missing PRINT_SLIPS parameter counts like any value
        // other than "Y".
        if ((ftype == null) || (session.getParameter(ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name()) == null) || (!"Y".equals(session.getParameter(ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name())))|| (!session.getSite().doPrintSlips())) {
            // do nothing
        } else {
            CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
            DocumentGenerator gen = (DocumentGenerator) ApplicationController.getInstance().getBusinessService(appctx, "DocumentGenerator");
            for (Map.Entry<String, ArrayList<TableDataRefImpl>> entry : listSiteSituation.entrySet()) {
                ArrayList<TableDataRefImpl> dataref = entry.getValue();
                // Each group is ordered by finance type number, then sort order number, then main
                // mec code number, then article number, with a missing sort order, mec code or
                // article counting as 0. Example: two lines of finance type 1 and sort order 2
                // with mec codes 5 and 3 put the mec code 3 line first. Every line needs a finance
                // type for this comparison.
                Collections.sort(dataref, new Comparator<TableDataRefImpl>() {
                    @Override
                    public int compare(TableDataRefImpl o1, TableDataRefImpl o2) {
                        int ftnr1 = o1.getMainTableData().getFinanceType().getNumber();
                        int ftnr2 = o2.getMainTableData().getFinanceType().getNumber();
                        int ret = ftnr1 - ftnr2;
                        if (ret != 0) {
                            return ret;
                        }
                        int sornr1 = o1.getMainTableData().getSortOrder() == null ? 0 : o1.getMainTableData().getSortOrder().getNumber();
                        int sornr2 = o2.getMainTableData().getSortOrder() == null ? 0 : o2.getMainTableData().getSortOrder().getNumber();
                        ret = sornr1 - sornr2;
                        if (ret != 0) {
                            return ret;
                        }
                        int mcnr1 = 0;
                        try {
                            mcnr1 = (o1.getMainTableData().getArticle() == null ? 0 : o1.getMainTableData().getArticle().getMainMecCode().getNumber());
                        } catch (NullPointerException e) {
                            mcnr1 = 0;
                        }
                        int mcnr2 = 0;
                        try {
                            mcnr2 = (o2.getMainTableData().getArticle() == null ? 0 : o2.getMainTableData().getArticle().getMainMecCode().getNumber());
                        } catch (Exception e) {
                            mcnr2 = 0;
                        }
                        if ((mcnr1 - mcnr2) != 0) {
                            return (mcnr1 - mcnr2);
                        }
                        int artnr1 = (o1.getMainTableData().getArticle() == null ? 0 : o1.getMainTableData().getArticle().getNumber());
                        int artnr2 = (o2.getMainTableData().getArticle() == null ? 0 : o2.getMainTableData().getArticle().getNumber());
                        return artnr1 - artnr2;
                    }
                });
                ArrayList<BonData> bondata;
                // With a fixed document every kept line goes to that one document as the main slip
                // of slot one with no copy kind, numbered by the document itself; a line is kept
                // when its printed state fits the mode and its finance type id matches ftype.
                if (document != null) {
                    bondata = new ArrayList<BonData>();
                    for (TableDataRefImpl tdref : dataref) {
                        if ((tdref.notPrinted() == isboncopy) || (tdref.getMainTableData().getFinanceType().getId() != ftype.getId())) {
                            // ignore
                        } else {
                            addBonData(appctx, bondata, tdref, document, BonNumber.BON1, null, document.getNumber());
                        }
                    }
                } else {
                    // The cast holds because getBonData builds its result as an ArrayList.
                    bondata = (ArrayList<BonData>) getBonData(appctx, session, dataref, ftype.getId(), isboncopy);
                }
                if ((bondata == null) || (bondata.size() <= 0)) {
                    //nothing to do
                } else {
                    // Every entry's document in this group is collected and passed to each render,
                    // repeated when several entries share a document.
                    List<Document> docevent = getAllDoc4evnet(session, bondata);
                    for (BonData bd : bondata) {
                        // The slip counter restarts for each entry, so sort numbers count outputs
                        // within one document and copy kind.
                        int bonsortnr = 0;
                        if (bd.bon == null) {
                            // No print
                        } else {
                            int bondelaytime = 0;
                            if (!isboncopy) {
                                // Copies print with no delay; otherwise the delay is the largest
                                // over every unprinted line of the whole group, not just this
                                // entry's lines.
                                bondelaytime = getBonDelayTime(dataref, session);
                            }
                            ArrayList<TableDataRefImpl> bonref;
                            // Menu entries already hold the per-course clones gathered by
                            // addMenuBonData and are used as they are; other entries select their
                            // lines from the group through getTableData.
                            if (bd.isMenuArticle) {
                                bonref = bd.articles;
                            } else {
                                bonref = getTableData(appctx, bd.bon, dataref, bd.articles);
                            }
                            if ((bd.bonType == BonType.AMADEUS_SUM) || (bd.bonType == BonType.AMADEUS_ACC_SINGLE)) {
                                createAmadeusBons(appctx, session, jobs, cm, params, bonref, dataref, bd, table, ftype, bonsortnr, bondelaytime, docevent, gen);
                            } else if ((bd.bonType == BonType.SUMMATION) || (bd.bonType == BonType.ACCUMULATION)) {

                                // Summing and accumulating slips render once with the manager's
                                // table data for the selected lines, while the ids string lists
                                // every main and reference line of the whole group.
                                ArrayList<TableData> dataforgenerator = cm.getTableData(bonref);
                                StringBuilder usedIds = new StringBuilder();
                                for (TableDataRefImpl tdr : dataref) {
                                    usedIds.append("" + tdr.getMainTableData().getId() + ",");
                                    for (TableData td : tdr.getRefTableData()) {
                                        usedIds.append("" + td.getId() + ",");
                                    }
                                }
                                params.put("table", table);
                                params.put("data", dataforgenerator);
                                params.put("ids", usedIds.toString());
                                if (ftype != null) {
                                    params.put("financetypenumber", ftype.getNumber());
                                    params.put("financetypename", ftype.getName());
                                    params.put("financecatnumber", ftype.getCategory().getNumber());
                                    params.put("financecatname", ftype.getCategory().getName());
                                }
                                bonsortnr++;
                                String sortnr = bd.orgdocnr + "_" + bonsortnr + "_" + (bd.dc == null ? 0 : bd.dc.ordinal());
                                OutputJob[] bons = gen.getOutput(appctx, params, bd.bon, session, docevent, bondelaytime, sortnr);
                                if (bons != null) {
                                    for (OutputJob bon : bons) {
                                        jobs.add(bon);
                                    }
                                }
                                continue;
                            } else if ((!((bd.bonType == BonType.SINGLE) || (bd.bonType == BonType.ACCUMULATED_SINGLE) || (bd.bonType == BonType.CHAIN) || (bd.bonType == BonType.MENUBON))) || (bonref == null)) {
                            } else {
                                // Single, accumulated single, chain and menu slips render one
                                // output per selected line; any other type, or a null selection,
                                // renders nothing.
                                int maxtime = getMaxPreparationTime(dataref, session);
                                for (TableDataRefImpl tdref : bonref) {
                                    // The price for this line's preparation time is found by its
                                    // situation, or its site when no situation is set.
                                    Site site = tdref.getMainTableData().getSituation() == null ? tdref.getMainTableData().getSite() : tdref.getMainTableData().getSituation();
                                    params.put("table", table);

                                    ArrayList<TableData> datagen = new ArrayList<TableData>();
                                    datagen.add(tdref.getMainTableData());
                                    // The line's references follow its main line in the rendered
                                    // data.
                                    if (tdref.getRefTableData() != null) {
                                        datagen.addAll(tdref.getRefTableData());
                                    }

                                    params.put("data", datagen);
                                    StringBuilder usedIds = new StringBuilder();
                                    // An ACCUMULATED_SINGLE line stands for several raw lines
                                    // after compression, so its ids gather every group line with
                                    // the same article id together with their references; other
                                    // types list only this line and its references.
                                    if (bd.bonType == BonType.ACCUMULATED_SINGLE) {
                                        for (TableDataRefImpl orgref : dataref) {
                                            if (orgref.getMainTableData().getArticle().getId() == tdref.getMainTableData().getArticle().getId()) {
                                                usedIds.append("" + orgref.getMainTableData().getId() + ",");
                                                for (TableData td : orgref.getRefTableData()) {
                                                    usedIds.append("" + td.getId() + ",");
                                                }
                                            }
                                        }
                                    } else {
                                        usedIds.append("" + tdref.getMainTableData().getId() + ",");
                                        for (TableData td : tdref.getRefTableData()) {
                                            usedIds.append("" + td.getId() + ",");
                                        }
                                    }
                                    params.put("ids", usedIds.toString());

                                    if (ftype != null) {
                                        params.put("financetypenumber", ftype.getNumber());
                                        params.put("financetypename", ftype.getName());
                                        params.put("financecatnumber", ftype.getCategory().getNumber());
                                        params.put("financecatname", ftype.getCategory().getName());
                                    }

                                    // A null article, menu card, site or price leaves the
                                    // article's preparation time at 0.
                                    int preptimearticel = 0;
                                    try {
                                        MenuCard mcard = tdref.getMainTableData().getMenuCard();
                                        preptimearticel = tdref.getMainTableData().getArticle().getPriceWithFallback(session, mcard.getId(), site.getId()).getPreparationTime();
                                    } catch (NullPointerException e) {
                                        preptimearticel = 0;
                                    }
                                    // Copies print at once. Otherwise a line waits for the gap to
                                    // the group's longest preparation time plus its own bon delay.
                                    // Example: longest 20, this article 5 and a bon delay of 2
                                    // give 17; an article time of 0 or exactly 20 gives just the
                                    // delay of 2.
                                    int bontime = 0;
                                    if (!isboncopy) {
                                        if ((preptimearticel == 0) || (preptimearticel == maxtime)) {
                                            bontime = 0;
                                        } else if (preptimearticel < maxtime) {
                                            bontime = maxtime - preptimearticel;
                                        }
                                        int bondelaytime1 = getBonDelyTime(tdref, session);
                                        bontime = bontime + bondelaytime1;
                                    }
                                    // Create new OutputJob
                                    bonsortnr++;
                                    String sortnr = bd.orgdocnr + "_" + bonsortnr + "_" + (bd.dc == null ? 0 : bd.dc.ordinal());
                                    OutputJob[] bons = gen.getOutput(appctx, params, bd.bon, session, docevent, bontime, sortnr);
                                    if (bons != null) {
                                        for (OutputJob bon : bons) {
                                            jobs.add(bon);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // With PRINT_COPIE_AFTER_ORG set to "Y" the jobs are ordered by their sort number strings;
        // since the copy ordinal is the last part, "7_1_0", "7_2_0", "7_1_1", "7_2_1" become
        // "7_1_0", "7_1_1", "7_2_0", "7_2_1", each copy right after its original. Collections.sort
        // is stable, so equal sort numbers keep their creation order.
        if ((jobs != null) && (jobs.size() > 0) && ("Y".equals(session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name())))) {
            Collections.sort(jobs, new Comparator<OutputJob>() {
                @Override
                public int compare(OutputJob lhs, OutputJob rhs) {
                    return lhs.getSortnr().compareTo(rhs.getSortnr());
                }
            });
        }
        return jobs;
    }

    /**
     * Collects each entry's document in list order.
     */
    private List<Document> getAllDoc4evnet(AmadeusSession session, ArrayList<BonData> bondata) {
        List<Document> ret = new ArrayList<Document>();
        for (BonData b : bondata) {
            ret.add(b.bon);
        }
        return ret;
    }

    /**
     * One slip to render: a target document, its bon type and the lines it shows. addBonData and
     * addMenuBonData reuse an entry when document id, slot, copy kind and sort number agree.
     */
    private static final class BonData {
        private Document bon = null;
        /**
         * Copied from the document when the entry is created.
         */
        private BonType bonType = BonType.NO_BON;
        private final ArrayList<TableDataRefImpl> articles = new ArrayList<>();
        /**
         * Sort order number of the entry's lines when the document splits slips by sort order,
         * otherwise 0; lines with different numbers end in different entries.
         */
        private int sortnr = 0;

        private BonNumber bnr = BonNumber.BON1;
        /**
         * Null only for entries made from a fixed document; the sort number then uses 0 for the
         * copy part.
         */
        public DocumentCopy dc;
        /**
         * True for entries built from course lines, whose lines handleOrderCharging uses as stored
         * instead of selecting them through getTableData.
         */
        private boolean isMenuArticle = false;
        /**
         * Number of the main document, shared by its copies, and the first part of every sort
         * number.
         */
        private int orgdocnr;
    }

    /**
     * Adds a course line to a menu entry. A null list or document, or a document id of 0, adds
     * nothing. An existing menu entry is reused when sort number, document id and slot match and
     * the copy kind matches too, the copy kind being ignored for summing, accumulating, menu and
     * Amadeus types; otherwise a new entry is appended at the end.
     */
    private void addMenuBonData(ApplicationContext appctx, ArrayList<BonData> list, TableDataRefImpl tdref, Document bon, BonNumber bnr, DocumentCopy dc, int orgdocnr) {
        if ((list == null) || (bon == null) || (bon.getId() == 0)) {
            return;
        }
        int sortnr = 0;
        // When the document splits by sort order, the line's sort order number picks the entry; a
        // missing sort order counts as 0.
        if (bon.isNewBonBySortorder()) {
            try {
                sortnr = tdref.getMainTableData().getSortOrder().getNumber();
            } catch (NullPointerException e) {
                sortnr = 0;
            }
        }
        for (BonData bd : list) {
            if (bd.sortnr != sortnr) {
            } else {
                boolean ignordc = false;
                if ((bd.bonType == BonType.SUMMATION) || (bd.bonType == BonType.ACCUMULATION) || (bd.bonType == BonType.MENUBON) || (bd.bonType == BonType.AMADEUS_ACC_SINGLE) || (bd.bonType == BonType.AMADEUS_SUM)) {
                    ignordc = true;
                }
                if ((bd.isMenuArticle == true) && (bd.bon.getId() == bon.getId()) && (bd.bnr == bnr) && ((ignordc) || (bd.dc == dc))) {
                    if (ignordc) {
                        for (TableDataRefImpl m : bd.articles) {
                            if (m.getMainTableData().getId() == tdref.getMainTableData().getId()) {
                                m.getRefTableData().addAll(tdref.getRefTableData());
                                return;
                            }
                            if (bd.bonType == BonType.MENUBON) {
                                continue;
                            } else {
                                if (m.equalTableData(tdref)) {
                                    m.setCount(appctx, m.getMainTableData().getCount() + tdref.getMainTableData().getCount());
                                    return;
                                }
                            }
                        }
                    }
                    // Otherwise the line is looked up with equals: a found line adds the new count
                    // to its own, a missing one is appended.
                    int index = bd.articles.indexOf(tdref);
                    if (index == -1) {
                        bd.articles.add(tdref);
                    } else {
                        bd.articles.get(index).setCount(appctx, bd.articles.get(index).getMainTableData().getCount() + tdref.getMainTableData().getCount());
                    }
                    return;
                }
            }
        }
        BonData newbd = new BonData();
        newbd.bon = bon;
        newbd.bonType = bon.getBonType();
        newbd.articles.add(tdref);
        newbd.sortnr = sortnr;
        newbd.bnr = bnr;
        newbd.dc = dc;
        newbd.isMenuArticle = true;
        newbd.orgdocnr = orgdocnr;
        list.add(newbd);
    }

    /**
     * Adds a line to the non-menu entry with the same document id, slot, exact copy kind and sort
     * number, appending a new entry when none matches. Within the entry a line found by equals
     * adds the new count, e.g. 2 stored plus 1 new gives 3; otherwise the line is appended. A null
     * list or document, or a document id of 0, adds nothing.
     */
    private void addBonData(ApplicationContext appctx, ArrayList<BonData> list, TableDataRefImpl tdref, Document bon, BonNumber bnr, DocumentCopy dc, int orgdocnr) {
        if ((list == null) || (bon == null) || (bon.getId() == 0)) {
            return;
        }
        int sortnr = 0;
        // Example: a document that splits by sort order, given lines of sort order 1 and 2, gets
        // two entries and so two separate slips.
        if (bon.isNewBonBySortorder()) {
            try {
                sortnr = tdref.getMainTableData().getSortOrder().getNumber();
            } catch (NullPointerException e) {
                sortnr = 0;
            }
        }
        for (BonData bd : list) {
            if (bd.sortnr != sortnr) {
            } else if ((bd.bon.getId() != bon.getId()) || (bd.bnr != bnr) || (bd.dc != dc) || (bd.isMenuArticle == true)) {
            } else {
                int index = bd.articles.indexOf(tdref);
                if (index == -1) {
                    bd.articles.add(tdref);
                } else {
                    bd.articles.get(index)
                            .setCount(appctx, bd.articles.get(index).getMainTableData().getCount() + tdref.getMainTableData().getCount());
                }
                return;
            }
        }
        BonData newbd = new BonData();
        newbd.bon = bon;
        newbd.bonType = bon.getBonType();
        newbd.articles.add(tdref);
        newbd.sortnr = sortnr;
        newbd.bnr = bnr;
        newbd.dc = dc;
        newbd.isMenuArticle = false;
        newbd.orgdocnr = orgdocnr;
        list.add(newbd);
    }

    /**
     * Collects the price's active course slip with its active copies, and the session document
     * numbered like the VCourseBon with its active copies. HashMap keys remove repeats by Document
     * equality, so the returned order follows the map, not insertion. getBonData passes the result
     * as the ignore list for a menu's course lines.
     */
    private List<Document> getAllDocuments4Article(ApplicationContext appctx, AmadeusSession session, SalesArticlePrice price) {
        Map<Document, String> pr = new HashMap<Document, String>();//Kompression der ignorDocs weil boc,bk1,bk2 identisch sein kann
        if ((price.getCourseBon() != null) && (price.getCourseBon().isActive())) {
            pr.put(price.getCourseBon(), "");
            if ((price.getCourseBon().getCopy1Document() != null) && (price.getCourseBon().getCopy1Document().isActive())) {
                pr.put(price.getCourseBon().getCopy1Document(), "");
            }
            if ((price.getCourseBon().getCopy2Document() != null) && (price.getCourseBon().getCopy2Document().isActive())) {
                pr.put(price.getCourseBon().getCopy2Document(), "");
            }
            if ((price.getCourseBon().getCopy3Document() != null) && (price.getCourseBon().getCopy3Document().isActive())) {
                pr.put(price.getCourseBon().getCopy3Document(), "");
            }
        }
        if ((price.getVCourseBon() != null) && (price.getVCourseBon().isActive())) {
            // The VCourseBon is resolved through the session by its number, and that document's
            // own active state and copies are used.
            Document vbon = session.getDocument(appctx, price.getVCourseBon().getNumber());
            if ((vbon != null) && (vbon.isActive())) {
                pr.put(vbon, "");
                if ((vbon.getCopy1Document() != null) && (vbon.getCopy1Document().isActive())) {
                    pr.put(vbon.getCopy1Document(), "");
                }
                if ((vbon.getCopy2Document() != null) && (vbon.getCopy2Document().isActive())) {
                    pr.put(vbon.getCopy2Document(), "");
                }
                if ((vbon.getCopy3Document() != null) && (vbon.getCopy3Document().isActive())) {
                    pr.put(vbon.getCopy3Document(), "");
                }
            }
        }
        List<Document> ret = new ArrayList<>();
        for (Map.Entry<Document, String> entry : pr.entrySet()) {
            ret.add(entry.getKey());
        }
        return ret;
    }

    /**
     * Adds a course line to menu entries for the price's course slip and its active copies, then
     * for the session document numbered like the VCourseBon and its active copies, skipping any
     * document in the ignore list. A null price adds nothing and a null ignore list skips nothing.
     * All entries use slot one; copies are tagged KOPIE1 to KOPIE3 and numbered by their main
     * document.
     */
    private void addMenuBon2List(ApplicationContext appctx, ArrayList<BonData> result, TableDataRefImpl tdref, SalesArticlePrice price, AmadeusSession session, List<Document> ignoreit) {
        List<Document> ignorDocuments = (ignoreit == null ? new ArrayList<Document>() : ignoreit);
        //Bok
        if ((price != null) && (price.getCourseBon() != null) && (price.getCourseBon().isActive()) && (!ignorDocuments.contains(price.getCourseBon())) && (price.getCourseBon() != null) && (price.getCourseBon().isActive())) {
            addMenuBonData(appctx, result, tdref, price.getCourseBon(), BonNumber.BON1, DocumentCopy.NONE, price.getCourseBon().getNumber());
        }
        //Bokx
        if ((price != null) && (price.getCourseBon() != null) && (price.getCourseBon().isActive())) {
            if ((!ignorDocuments.contains(price.getCourseBon().getCopy1Document()))
                    && (price.getCourseBon().getCopy1Document() != null)
                    && (price.getCourseBon().getCopy1Document().isActive())) {
                addMenuBonData(appctx, result, tdref, price.getCourseBon().getCopy1Document(), BonNumber.BON1, DocumentCopy.KOPIE1, price.getCourseBon().getNumber());
            }
            if ((!ignorDocuments.contains(price.getCourseBon().getCopy2Document()))
                    && (price.getCourseBon().getCopy2Document() != null)
                    && (price.getCourseBon().getCopy2Document().isActive())) {
                addMenuBonData(appctx, result, tdref, price.getCourseBon().getCopy2Document(), BonNumber.BON1, DocumentCopy.KOPIE2, price.getCourseBon().getNumber());
            }
            if ((!ignorDocuments.contains(price.getCourseBon().getCopy3Document()))
                    && (price.getCourseBon().getCopy3Document() != null)
                    && (price.getCourseBon().getCopy3Document().isActive())) {
                addMenuBonData(appctx, result, tdref, price.getCourseBon().getCopy3Document(), BonNumber.BON1, DocumentCopy.KOPIE3, price.getCourseBon().getNumber());
            }
        }

        // Bon VBok
        if ((price != null) && (price.getVCourseBon() != null)) {
            Document vbon = session.getDocument(appctx, price.getVCourseBon().getNumber());
            if ((!ignorDocuments.contains(vbon)) && (vbon != null) && (vbon.isActive())) {
                addMenuBonData(appctx, result, tdref, vbon, BonNumber.BON1, DocumentCopy.NONE, vbon.getNumber());
            }
            if (vbon != null) {
                if ((!ignorDocuments.contains(vbon.getCopy1Document())) && (vbon.getCopy1Document() != null) && (vbon.getCopy1Document().isActive())) {
                    addMenuBonData(appctx, result, tdref, vbon.getCopy1Document(), BonNumber.BON1, DocumentCopy.KOPIE1, vbon.getNumber());
                }
                if ((!ignorDocuments.contains(vbon.getCopy2Document())) && (vbon.getCopy2Document() != null) && (vbon.getCopy2Document().isActive())) {
                    addMenuBonData(appctx, result, tdref, vbon.getCopy2Document(), BonNumber.BON1, DocumentCopy.KOPIE2, vbon.getNumber());
                }
                if ((!ignorDocuments.contains(vbon.getCopy3Document())) && (vbon.getCopy3Document() != null) && (vbon.getCopy3Document().isActive())) {
                    addMenuBonData(appctx, result, tdref, vbon.getCopy3Document(), BonNumber.BON1, DocumentCopy.KOPIE3, vbon.getNumber());
                }
            }
        }
    }

    /**
     * Adds the line to entries for each of the price's five bon slots and five VBon slots, the
     * main document as NONE and its copies as KOPIE1 to KOPIE3, all numbered by the slot's main
     * document. VBon slots resolve their document through the session by number and share the
     * BonNumber of the plain slot with the same index. For Bon1 and Bon2 copies are considered
     * only when the main document is active; for Bon3 to Bon5 and the VBon slots a copy needs only
     * its own active flag.
     */
    private void addBondate2List(ApplicationContext appctx, ArrayList<BonData> result, TableDataRefImpl tdref, SalesArticlePrice price, AmadeusSession session) {
        //Bon1
        if ((price.getBon1() != null) && (price.getBon1().isActive())) {
            addBonData(appctx, result, tdref, price.getBon1(), BonNumber.BON1, DocumentCopy.NONE, price.getBon1().getNumber());
        }
        // Bon1x
        if ((price.getBon1() != null) && (price.getBon1().isActive())) {
            if ((price.getBon1().getCopy1Document() != null) && (price.getBon1().getCopy1Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon1().getCopy1Document(), BonNumber.BON1, DocumentCopy.KOPIE1, price.getBon1().getNumber());
            }
            if ((price.getBon1() != null) && (price.getBon1().getCopy2Document() != null) && (price.getBon1().getCopy2Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon1().getCopy2Document(), BonNumber.BON1, DocumentCopy.KOPIE2, price.getBon1().getNumber());
            }
            if ((price.getBon1() != null) && (price.getBon1().getCopy3Document() != null) && (price.getBon1().getCopy3Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon1().getCopy3Document(), BonNumber.BON1, DocumentCopy.KOPIE3, price.getBon1().getNumber());
            }
        }
        //Bon2
        if ((price.getBon2() != null) && (price.getBon2().isActive())) {
            addBonData(appctx, result, tdref, price.getBon2(), BonNumber.BON2, DocumentCopy.NONE, price.getBon2().getNumber());
        }
        // Bon2x
        if ((price.getBon2() != null) && (price.getBon2().isActive())) {
            if ((price.getBon2().getCopy1Document() != null) && (price.getBon2().getCopy1Document() != null) && (price.getBon2().getCopy1Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon2().getCopy1Document(), BonNumber.BON2, DocumentCopy.KOPIE1, price.getBon2().getNumber());
            }
            if ((price.getBon2() != null) && (price.getBon2().getCopy2Document() != null) && (price.getBon2().getCopy1Document() != null) && (price.getBon2().getCopy2Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon2().getCopy2Document(), BonNumber.BON2, DocumentCopy.KOPIE2, price.getBon2().getNumber());
            }
            if ((price.getBon2().getCopy3Document() != null) && (price.getBon2().getCopy3Document() != null) && (price.getBon2().getCopy3Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon2().getCopy3Document(), BonNumber.BON2, DocumentCopy.KOPIE3, price.getBon2().getNumber());
            }
        }
        //Bon3
        if ((price.getBon3() != null) && (price.getBon3().isActive())) {
            addBonData(appctx, result, tdref, price.getBon3(), BonNumber.BON3, DocumentCopy.NONE, price.getBon3().getNumber());
        }
        // Bon3x
        if ((price.getBon3() != null)) {
            if ((price.getBon3().getCopy1Document() != null) && (price.getBon3().getCopy1Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon3().getCopy1Document(), BonNumber.BON3, DocumentCopy.KOPIE1, price.getBon3().getNumber());
            }
            if ((price.getBon3().getCopy2Document() != null) && (price.getBon3().getCopy2Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon3().getCopy2Document(), BonNumber.BON3, DocumentCopy.KOPIE2, price.getBon3().getNumber());
            }
            if ((price.getBon3().getCopy3Document() != null) && (price.getBon3().getCopy3Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon3().getCopy3Document(), BonNumber.BON3, DocumentCopy.KOPIE3, price.getBon3().getNumber());
            }
        }
        //Bon4
        if ((price.getBon4() != null) && (price.getBon4().isActive())) {
            addBonData(appctx, result, tdref, price.getBon4(), BonNumber.BON4, DocumentCopy.NONE, price.getBon4().getNumber());
        }
        // Bon4x
        if ((price.getBon4() != null)) {
            if ((price.getBon4().getCopy1Document() != null) && (price.getBon4().getCopy1Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon4().getCopy1Document(), BonNumber.BON4, DocumentCopy.KOPIE1, price.getBon4().getNumber());
            }
            if ((price.getBon4().getCopy2Document() != null) && (price.getBon4().getCopy2Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon4().getCopy2Document(), BonNumber.BON4, DocumentCopy.KOPIE2, price.getBon4().getNumber());
            }
            if ((price.getBon4().getCopy3Document() != null) && (price.getBon4().getCopy3Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon4().getCopy3Document(), BonNumber.BON4, DocumentCopy.KOPIE3, price.getBon4().getNumber());
            }
        }
        //Bon5
        if ((price.getBon5() != null) && (price.getBon5().isActive())) {
            addBonData(appctx, result, tdref, price.getBon5(), BonNumber.BON5, DocumentCopy.NONE, price.getBon5().getNumber());
        }
        // Bon5x
        if ((price.getBon5() != null)) {
            if ((price.getBon5().getCopy1Document() != null) && (price.getBon5().getCopy1Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon5().getCopy1Document(), BonNumber.BON5, DocumentCopy.KOPIE1, price.getBon5().getNumber());
            }
            if ((price.getBon5().getCopy2Document() != null) && (price.getBon5().getCopy2Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon5().getCopy2Document(), BonNumber.BON5, DocumentCopy.KOPIE2, price.getBon5().getNumber());
            }
            if ((price.getBon5().getCopy3Document() != null) && (price.getBon5().getCopy3Document().isActive())) {
                addBonData(appctx, result, tdref, price.getBon5().getCopy3Document(), BonNumber.BON5, DocumentCopy.KOPIE3, price.getBon5().getNumber());
            }
        }
        // Bon VBon1
        if (price.getVBon1() != null) {
            // The number used for lookup on the price's VBon1 also becomes the entry number for
            // the main document and its copies.
            Document vbon = session.getDocument(appctx, price.getVBon1().getNumber());
            if ((vbon != null) && (vbon.isActive())) {
                addBonData(appctx, result, tdref, vbon, BonNumber.BON1, DocumentCopy.NONE, price.getVBon1().getNumber());
            }
            if (vbon != null) {
                if ((vbon.getCopy1Document() != null) && (vbon.getCopy1Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy1Document(), BonNumber.BON1, DocumentCopy.KOPIE1, price.getVBon1().getNumber());
                }
                if ((vbon.getCopy2Document() != null) && (vbon.getCopy2Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy2Document(), BonNumber.BON1, DocumentCopy.KOPIE2, price.getVBon1().getNumber());
                }
                if ((vbon.getCopy3Document() != null) && (vbon.getCopy3Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy3Document(), BonNumber.BON1, DocumentCopy.KOPIE3, price.getVBon1().getNumber());
                }
            }
        }
        // Bon VBon2
        if (price.getVBon2() != null) {
            Document vbon = session.getDocument(appctx, price.getVBon2().getNumber());
            addBonData(appctx, result, tdref, vbon, BonNumber.BON2, DocumentCopy.NONE, price.getVBon2().getNumber());
            if (vbon != null) {
                if ((vbon.getCopy1Document() != null) && (vbon.getCopy1Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy1Document(), BonNumber.BON2, DocumentCopy.KOPIE1, price.getVBon2().getNumber());
                }
                if ((vbon.getCopy2Document() != null) && (vbon.getCopy2Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy2Document(), BonNumber.BON2, DocumentCopy.KOPIE2, price.getVBon2().getNumber());
                }
                if ((vbon.getCopy3Document() != null) && (vbon.getCopy3Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy3Document(), BonNumber.BON2, DocumentCopy.KOPIE3, price.getVBon2().getNumber());
                }
            }
        }
        // Bon VBon3
        if (price.getVBon3() != null) {
            Document vbon = session.getDocument(appctx, price.getVBon3().getNumber());
            if ((vbon != null) && (vbon.isActive())) {
                addBonData(appctx, result, tdref, vbon, BonNumber.BON3, DocumentCopy.NONE, price.getVBon3().getNumber());
            }
            if (vbon != null) {
                if ((vbon.getCopy1Document() != null) && (vbon.getCopy1Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy1Document(), BonNumber.BON3, DocumentCopy.KOPIE1, price.getVBon3().getNumber());
                }
                if ((vbon.getCopy2Document() != null) && (vbon.getCopy2Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy2Document(), BonNumber.BON3, DocumentCopy.KOPIE2, price.getVBon3().getNumber());
                }
                if ((vbon.getCopy3Document() != null) && (vbon.getCopy3Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy3Document(), BonNumber.BON3, DocumentCopy.KOPIE3, price.getVBon3().getNumber());
                }
            }
        }
        // Bon VBon4
        if (price.getVBon4() != null) {
            Document vbon = session.getDocument(appctx, price.getVBon4().getNumber());
            if ((vbon != null) && (vbon.isActive())) {
                addBonData(appctx, result, tdref, vbon, BonNumber.BON4, DocumentCopy.NONE, price.getVBon4().getNumber());
            }
            if (vbon != null) {
                if ((vbon.getCopy1Document() != null) && (vbon.getCopy1Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy1Document(), BonNumber.BON4, DocumentCopy.KOPIE1, price.getVBon4().getNumber());
                }
                if ((vbon.getCopy2Document() != null) && (vbon.getCopy2Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy2Document(), BonNumber.BON4, DocumentCopy.KOPIE2, price.getVBon4().getNumber());
                }
                if ((vbon.getCopy3Document() != null) && (vbon.getCopy3Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy3Document(), BonNumber.BON4, DocumentCopy.KOPIE3, price.getVBon4().getNumber());
                }
            }
        }
        // Bon VBon5
        if (price.getVBon5() != null) {
            Document vbon = session.getDocument(appctx, price.getVBon5().getNumber());
            if ((vbon != null) && (vbon.isActive())) {
                addBonData(appctx, result, tdref, vbon, BonNumber.BON5, DocumentCopy.NONE, price.getVBon5().getNumber());
            }
            if (vbon != null) {
                if ((vbon.getCopy1Document() != null) && (vbon.getCopy1Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy1Document(), BonNumber.BON5, DocumentCopy.KOPIE1, price.getVBon5().getNumber());
                }
                if ((vbon.getCopy2Document() != null) && (vbon.getCopy2Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy2Document(), BonNumber.BON5, DocumentCopy.KOPIE2, price.getVBon5().getNumber());
                }
                if ((vbon.getCopy3Document() != null) && (vbon.getCopy3Document().isActive())) {
                    addBonData(appctx, result, tdref, vbon.getCopy3Document(), BonNumber.BON5, DocumentCopy.KOPIE3, price.getVBon5().getNumber());
                }
            }
        }
    }

    /**
     * Builds a group's slip entries from article prices. A line counts only when it has a
     * situation or site, its printed state fits the mode and its finance type id equals
     * financetypeid. A line with references whose article has course definitions also yields one
     * clone per reference, carrying only that reference, added to menu entries from the
     * reference's own price while the main article's course documents are skipped. The regular
     * slots follow unless isCourseTenderNotPrinted is true.
     */
    private List<BonData> getBonData(ApplicationContext appctx, AmadeusSession session, List<TableDataRefImpl> dataref, int financetypeid, boolean isboncopy) {
        ArrayList<BonData> result = new ArrayList<BonData>();
        if (dataref != null) {
            for (TableDataRefImpl tdref : dataref) {
                Site site = tdref.getMainTableData().getSituation() == null ? tdref.getMainTableData().getSite() : tdref.getMainTableData().getSituation();
                MenuCard mcard = tdref.getMainTableData().getMenuCard();

                if (site == null) {
                    // ? No site for any Article ignore them
                } else if ((tdref.notPrinted() == isboncopy) || (tdref.getMainTableData().getFinanceType().getId() != financetypeid)) {
                } else {
                    // The price is looked up by the line's menu card and the session site, not by
                    // the line's situation or site, which is only tested for null.
                    SalesArticlePrice price = tdref.getMainTableData().getArticle().getPriceWithFallback(session, mcard.getId(), session.getSite().getId());
                    if ((price != null) && (tdref.getRefTableData() != null) && (tdref.getRefTableData().size() > 0)) {
                        List<Document> mainarticleDocs = getAllDocuments4Article(appctx, session, price);
                        CourseManager coursemngr = (CourseManager) ApplicationController.getInstance().getBusinessService(appctx, "CourseManager");
                        CourseDefinition[] courses = coursemngr.getCourseDefinitions(appctx, price.getArticle());
                        if ((courses != null) && (courses.length > 0)) {
                            for (TableData ref : tdref.getRefTableData()) {
                                SalesArticlePrice refprice = ref.getArticle().getPriceWithFallback(session, mcard.getId(), session.getSite().getId());
                                TableDataRefImpl newref = tdref.clone();
                                ArrayList<TableData> cource = new ArrayList<TableData>();
                                cource.add(ref);
                                newref.setRefTableData(cource);
                                addMenuBon2List(appctx, result, newref, refprice, session, mainarticleDocs);
                            }
                        }
                    }
                    if (price != null) {
                        if (!tdref.isCourseTenderNotPrinted()) {
                            addBondate2List(appctx, result, tdref, price, session);
                        }
                    }
                }
            }
        }
        // Orders entries by bon type enum order, then the sort order number of each entry's first
        // line, then slot. Example: two SINGLE entries whose first lines have sort orders 1 and 2
        // put sort order 1 first; equal numbers fall back to Bon1 before Bon2. An exception during
        // the comparison, such as a missing sort order, is printed and the list is returned
        // without the sort completing.
        try {
            Collections.sort(result, new Comparator<BonData>() {
                @Override
                public int compare(BonData o1, BonData o2) {
                    int i;
                    i = o1.bonType.compareTo(o2.bonType);
                    if (i != 0) {
                        return i;
                    }
                    // When the first entry has no lines, entries of the same type compare equal.
                    if ((o1.articles == null) || (o1.articles.size() == 0) || (o1.articles == null) || (o1.articles.size() == 0)) {
                        return i;
                    } else if (o1.articles.get(0).getMainTableData().getSortOrder().getNumber() > o2.articles.get(0).getMainTableData().getSortOrder().getNumber()) {
                        return 1;
                    } else if (o1.articles.get(0).getMainTableData().getSortOrder().getNumber() < o2.articles.get(0).getMainTableData().getSortOrder().getNumber()) {
                        return -1;
                    } else {
                        int x = (o1.bnr.ordinal() - o2.bnr.ordinal());
                        return x;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Something must be wrong Sort order not set !
        }
        return result;
    }

    /**
     * Sends each PrintJob as a push message to its printer; other job types and a null list send
     * nothing. The message carries the rendered text and the slip state's id, Z count and business
     * date as strings, the printer id as target, the printer's global acf and the job's additional
     * time.
     */
    @Override
    public void sendToPrinter(ApplicationContext appctx, List<OutputJob> slips) {
        if (slips == null) {
            return;
        }

        PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");

        for (OutputJob job : slips) {
            if (job instanceof PrintJob) {
                // A new map per job keeps each message's entries apart.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("text", job.getData());
                params.put("slipobjectId", "" + ((PrintJob) job).getSlipStateObject().getId());
                params.put("zcount", "" + ((PrintJob) job).getSlipStateObject().getZcount());
                params.put("businessdate", "" + ((PrintJob) job).getSlipStateObject().getBusinessDateString());
                SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.PRINT, Subjects.PRINTER, "" + ((PrintJob) job).getPrinter().getId(), params,
                        ((PrintJob) job).getPrinter().getAcf().getGlobalAcf(), job.getAdditionalTime());
                pr.sendPushMessage(appctx, pm);
            }
        }
    }
}
