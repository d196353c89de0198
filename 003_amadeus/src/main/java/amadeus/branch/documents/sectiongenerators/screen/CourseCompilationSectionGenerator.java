/*
 * Builds the JAXB sections that show how a course-compilation sales article is composed and which
 * of its options are already on the session's table. The public entry point produces a
 * course.composition section holding the article and its active courses. makeOptionsSection fills
 * each course's options and calls back into the entry point for options that are themselves course
 * compilations. One list of visited article ids is shared across that recursion to stop it from
 * looping. getOpionsForArticleToCourseCompilation then matches the table's ordered items against
 * those options to build an allreadydelivered section. All members are static and keep no state
 * between calls.
 */
package amadeus.branch.documents.sectiongenerators.screen;

import amadeus.branch.AmadeusSession;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.CourseManager;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Options;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CourseCompilationSectionGenerator {


    /**
     * Returns a fresh, empty map on each call.
     */
    public static Map<GestureType, String> getDefaultActions() {
        // no actions
        return new HashMap<GestureType, String>();
    }

    private static final ConvenienceObjectFactory FACTORY = ConvenienceObjectFactory.INSTANCE;
    /**
     * Locale.ROOT fixes the decimal separator to a dot, so the formatted text can be parsed back
     * by Double.valueOf. Together they round a price to two places: 7.126 becomes "7.13" and then
     * 7.13.
     */
    private static final DecimalFormat TWO_PLACES = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * Expects params to hold an Integer "article" id and an AmadeusSession under "AmadeusSession".
     * "count" and "price" are optional but must be Long when present, and "type" defaults to
     * "menu". Returns the course.composition section first, followed by the allreadydelivered
     * section only if some table item matched.
     */
    @SuppressWarnings("unchecked")
    public static List<Section> getSectionsCourseCompositionAndAlreadydelivered(ApplicationContext appctx, Map<String, Object> params, boolean applyFormats) {
        List<Section> sections = new ArrayList<>();
        // The id list travels through recursive calls inside params. The top-level call starts it
        // empty, and each article id added marks that article as already expanded.
        List<Integer> infinityCheck = (List<Integer>) params.get("infinityCheck");
        if (null == infinityCheck) {
            infinityCheck = new ArrayList<Integer>();
        }

        Section courseComposition = FACTORY.createSection("course.composition");
        sections.add(courseComposition);

        String type = (String) params.get("type");
        if (null == type) {
            type = "menu";
        }
        int articleId = (int) params.get("article");
        infinityCheck.add(articleId);
        SalesArticle a = ((DataAccessObject<SalesArticle>) ApplicationController.getInstance()
                .getBusinessService(appctx, "SalesArticleDao")).read(appctx, articleId);

        Dataset article = FACTORY.createDataset("article");
        article.setType("article");
        article.setArticleNumber(a.getNumber());
        article.setArticleName(a.getName());
        article.setBookCategory(type);

        if (null != params.get("count")) {
            long articleCount = (long) params.get("count");
            article.setArticleCount(articleCount);
        }

        if (null != params.get("price")) {
            long articlePrice = (long) params.get("price");
            article.setArticlePrice(Double.valueOf(TWO_PLACES.format(MathImpl.getInstance().convert(appctx, articlePrice))));
        }
        courseComposition.getDataset().add(article);
         
        CourseManager cm = ((CourseManager) ApplicationController.getInstance().getBusinessService(appctx, "CourseManager"));
        CourseDefinition[] courses = cm.getCourseDefinitions(appctx, a);
        AmadeusSession session = (AmadeusSession) params.get("AmadeusSession");

        for (CourseDefinition c : courses) {
            // Inactive course definitions are skipped entirely, so they add neither a course
            // dataset nor options.
            if (c.isActive()) {
                Dataset course = FACTORY.createDataset("course");
                course.setType("course");
                CourseDefinitionEntry[] entries = cm.getCourseDefinitionEntries(appctx, c);

                // Only the course.options section of the returned list is attached to the course
                // dataset.
                for (Section s : makeOptionsSection(appctx, session, cm, c, entries, infinityCheck)) {
                    if ("course.options".equals(s.getName())) {
                        Options options = FACTORY.createOptions();
                        options.setSection(s);
                        course.setCourseOptions(options);
                    }
                }

                course.setCourseNumber(c.getCourseNumber());
                course.setCourseName(c.getCourseName());
                course.setCourseIncluded(c.getIncluded());
                course.setCourseSortnbr(c.getSortNumber());
                course.setCourseMincount(c.getMinCount());
                course.setCourseMaxcount(c.getMaxCount());
                courseComposition.getDataset().add(course);
            }
        }

        // The session's table is read here, so the session must be present in recursive calls as
        // well; makeOptionsSection passes it on.
        TableHeader table = session.getTable();
        Section section = getOpionsForArticleToCourseCompilation(appctx, table, a, courseComposition);
        if (null != section) {
            sections.add(section);
        }

        return sections;
    }

    /**
     * Returns a list whose first element is the course.options section. Any sections other than
     * course.composition that recursive calls produce for nested compilations follow it.
     * articleIds is the shared visited list and is changed in place.
     */
    private static List<Section> makeOptionsSection(ApplicationContext appctx, AmadeusSession session, CourseManager cm, CourseDefinition def, CourseDefinitionEntry[] entries, List<Integer> articleIds) {
        List<Section> sections = new ArrayList<Section>();
        Section courseOptions = FACTORY.createSection("course.options");
        sections.add(courseOptions);

        for (CourseDefinitionEntry e : entries) {
            
            // add option
            Dataset entry = FACTORY.createDataset("option");
            entry.setType("option");
            // Inactive entries are skipped, and entries of an unlisted type leave name null. In
            // either case the dataset created above is discarded and never added.
            if (e.isActive()) {

                String name = null;
                int number = 0;
                Section sectionarticlemec = null;

                switch (e.getType()) {
                    case ARTICLE: {
                        number = e.getArticleOption().getNumber();
                        name = e.getArticleOption().getName();
                        entry.setOptionType(e.getType().toString());
                    }
                    break;
                    // A mec-code option also carries the active articles assigned to that mec
                    // code, looked up by the mec code's number.
                    case MECCODE: {
                        number = e.getMecCodeOption().getNumber();
                        name = e.getMecCodeOption().getName();

                        sectionarticlemec = getArticle4MecCode(appctx, number, e);
                        entry.setOptionType(e.getType().toString());
                        Options options = FACTORY.createOptions();
                        options.setSection(sectionarticlemec);
                        entry.setOptionMecarticles(options);
                        break;
                    }
                    // Group options get a number and name but no option type, so the
                    // delivered-item matching never considers them.
                    case MECCODEGROUP: {
                        number = e.getMecCodeGroupOption().getNumber();
                        name = e.getMecCodeGroupOption().getName();
                    }
                    break;
                    default: {
                    }
                    break;
                }

                if (null != name) {
                    entry.setOptionAcquire(e.isAcquire());
                    entry.setOptionNumber(number);
                    entry.setOptionName(name);
                    entry.setOptionPrice(Double.valueOf(TWO_PLACES.format(MathImpl.getInstance().convert(appctx, e.getAddOnPrice()))));

                    entry.setOptionDefault(e.getDefaultCount());
                    // The fix flag is set only when it is true; otherwise it stays unset in the
                    // output.
                    if (e.isFix()) {
                        entry.setOptionFix(e.isFix());
                    }
                    // add course addon
                    if (CourseDefinitionEntry.CourseType.ARTICLE == e.getType() && amadeus.branch.article.SalesArticleType.COURSE_COMPILATION == e.getArticleOption().getType()
                            && !articleIds.contains(e.getArticleOption().getId())) {
                        articleIds.add(e.getArticleOption().getId());

                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("article", e.getArticleOption().getId());
                        params.put("infinityCheck", articleIds);
                        params.put("AmadeusSession", session);

                        // The recursive call is made without count, price or type, so the nested
                        // article gets book category "menu". Its composition becomes the option's
                        // compilation, and any allreadydelivered section is passed upward.
                        for (Section s : getSectionsCourseCompositionAndAlreadydelivered(appctx, params, false)) {
                            if ("course.composition".equals(s.getName())) {
                                Options options = FACTORY.createOptions();
                                options.setSection(s);
                                entry.setOptionCompilation(options);
                            } else {
                                sections.add(s);
                            }
                        }
                    }

                    courseOptions.getDataset().add(entry);
                }
            }
        }

        return sections;
    }


    /**
     * Returns null when the table holds no qualifying items or when none of them matches an
     * option.
     */
    private static Section getOpionsForArticleToCourseCompilation(ApplicationContext appctx, TableHeader t, SalesArticle a, Section courseComposition) {
        TableData[] td = t.getData(appctx);
        List<TableDataRefImpl> ref = CompressionManagerImpl.getInstance().getAllTableDataRef(appctx, td);
        List<TableDataRefImpl> ltd = new ArrayList<>();
        for (TableDataRefImpl tref : ref) {
            SalesArticle b = tref.getMainTableData().getArticle();
            // Keeps only items whose article is a different object from a, that were not booked
            // through a course definition entry, and that are not course compilations themselves.
            if (b != a && tref.getMainTableData().getCoursedefEntry() == null) {
                if (b != null) {
                    if (b
                            .getType() != amadeus.branch.article.SalesArticleType.COURSE_COMPILATION) {
                        ltd.add(tref);
                    }
                }

            }
        }
        if (ltd.isEmpty()) {
            return null;
        }
        boolean first = true;
        Section allreadydelivered = null;
        Integer courseNumber = null;
        // Walks only the course datasets; the leading article dataset and courses without options
        // are skipped.
        for (Dataset section : courseComposition.getDataset()) {
            if (!"course".equals(section.getName())) {
                continue;
            }

            courseNumber = null;
            courseNumber = section.getCourseNumber();

            if (null == section.getCourseOptions()) {
                continue;
            }

            Section s = section.getCourseOptions().getSection();
            String num = null;
            for (Dataset d : s.getDataset()) {
                num = d.getOptionNumber().toString();
                if (num == null) {
                    continue;
                }
                // The option number is looked up both as a mec code and as an article number. The
                // option type below decides which result is used, and options matching neither are
                // skipped.
                MecCode mc = (MecCode) MecCodeDao.getInstance().readByNumber(appctx, Integer.valueOf(num));
                SalesArticle c = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, Integer.valueOf(num));
                if (mc != null || c != null) {
                    if ("MECCODE".equals(d.getOptionType())) {
                        //  meccode
                        for (TableDataRefImpl tref : ltd) {
                            SalesArticle sa = tref.getMainTableData().getArticle();
                            Collection<MecCode> lmc = sa.getMecCodes();
                            // The item's main mec code is added to its mec code collection when it
                            // is absent, so an item matches on its main mec code or on any further
                            // one.
                            if (!lmc.contains(sa.getMainMecCode())) {
                                lmc.add(sa.getMainMecCode());
                            }
                            for (MecCode mecCode : lmc) {
                                // Matches compare objects by reference, not by number.
                                if (mecCode == mc) {
                                    // The section is created lazily on the first match, which is
                                    // why the method can still return null after finding
                                    // qualifying items.
                                    if (first) {
                                        first = false;
                                        allreadydelivered = FACTORY.createSection("allreadydelivered");
                                    }
                                    // Each match records the item's count and table data id under
                                    // the current course number, plus the name of the matched mec
                                    // code.
                                    addOptionVars(courseNumber, tref, sa, allreadydelivered, "MECCODE").setOptionMec(mecCode.getName());
                                }
                            }
                        }
                    } else if ("ARTICLE".equals(d.getOptionType())) {
                        // article
                        for (TableDataRefImpl tref : ltd) {
                            SalesArticle sa = tref.getMainTableData().getArticle();
                            if (c != null) {
                                if (sa == c) {
                                    if (first) {
                                        first = false;
                                        allreadydelivered = FACTORY.createSection("allreadydelivered");
                                    }

                                    addOptionVars(courseNumber, tref, sa, allreadydelivered, "ARTICLE");
                                }
                            }
                        }
                    }
                }
            }
        }
        return allreadydelivered;
    }

    /**
     * Appends a new dataset to the given section and returns it, so the caller can add
     * type-specific values.
     */
    private static Dataset addOptionVars(Integer courseNumber, TableDataRefImpl tref, SalesArticle sa, Section allreadydelivered, String optionType) {
        Dataset datasetAllreadydelivered = FACTORY.createDataset();
        allreadydelivered.getDataset().add(datasetAllreadydelivered);
        datasetAllreadydelivered.setOptionNumber(sa.getNumber());
        datasetAllreadydelivered.setOptionName(sa.getName());
        datasetAllreadydelivered.setOptionCount(tref.getMainTableData().getCount());
        datasetAllreadydelivered.setId(Long.toString(tref.getMainTableData().getId()));
        datasetAllreadydelivered.setOptionCourse(courseNumber);
        datasetAllreadydelivered.setOptionType(optionType);

        return datasetAllreadydelivered;
    }

    private static Section getArticle4MecCode(ApplicationContext appctx, int meccodenr, CourseDefinitionEntry e) {
        // The query must list name before number, because each row is read by position below. Only
        // active articles whose active mec code has the given number within the current
        // organization are returned.
        String sql = "SELECT salesarticles.name, salesarticles.number " + " FROM " + "SalesArticles salesarticles" + " LEFT OUTER JOIN " + "MecCodes meccodes" + " ON "
                + "(salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)" + " WHERE " + "(meccodes.is_active = 'Y') AND (salesarticles.is_active = 'Y') AND (meccodes.number = "
                + meccodenr + ") AND meccodes.organization_id = " + appctx.getOrganizationId();

        // An empty result yields an empty option.mecarticles section rather than null.
        Section section = FACTORY.createSection("option.mecarticles");
        List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
        for (List<Object> row : data) {
            Dataset mecArticle = FACTORY.createDataset("mecarticle");
            mecArticle.setType("mecarticle");

            Iterator<Object> it = row.iterator();
            mecArticle.setMecarticleName(it.next() + "");
            // The number column is read through its string form, so it must hold an integer value.
            mecArticle.setMecarticleNumber(Integer.parseInt(it.next() + ""));
            section.getDataset().add(mecArticle);
        }

        return section;
    }

}
