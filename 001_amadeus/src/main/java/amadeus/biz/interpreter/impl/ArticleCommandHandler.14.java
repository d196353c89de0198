package amadeus.biz.interpreter.impl;
import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.functions.CourseRequirementArticleHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ArticleCommandHandler implements CommandHandler {

    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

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
    private static <T extends Throwable> RuntimeException rethrow$(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
