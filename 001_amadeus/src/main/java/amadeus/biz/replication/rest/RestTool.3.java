package amadeus.biz.replication.rest;

import amadeus.biz.interpreter.impl.replication.ReplicationHandler;
import amadeus.biz.replication.rest.code.Acf;
import amadeus.biz.replication.rest.code.Article;
import amadeus.biz.replication.rest.code.Billtype;
import amadeus.biz.replication.rest.code.Bontype;
import amadeus.biz.replication.rest.code.Businessspan;
import amadeus.biz.replication.rest.code.Category;
import amadeus.biz.replication.rest.code.Data;
import amadeus.biz.replication.rest.code.Debitor;
import amadeus.biz.replication.rest.code.Detailcategory;
import amadeus.biz.replication.rest.code.Document;
import amadeus.biz.replication.rest.code.Documentbill;
import amadeus.biz.replication.rest.code.Documentbon;
import amadeus.biz.replication.rest.code.Documentreport;
import amadeus.biz.replication.rest.code.Financecategory;
import amadeus.biz.replication.rest.code.Financetype;
import amadeus.biz.replication.rest.code.Financialserviceprovider;
import amadeus.biz.replication.rest.code.Grosscategory;
import amadeus.biz.replication.rest.code.Group;
import amadeus.biz.replication.rest.code.Meccode;
import amadeus.biz.replication.rest.code.Mecgroup;
import amadeus.biz.replication.rest.code.Menucard;
import amadeus.biz.replication.rest.code.Naturalperson;
import amadeus.biz.replication.rest.code.ObjectFactory;
import amadeus.biz.replication.rest.code.Organization;
import amadeus.biz.replication.rest.code.Overview;
import amadeus.biz.replication.rest.code.Plulist;
import amadeus.biz.replication.rest.code.Plunumber;
import amadeus.biz.replication.rest.code.Priceformula;
import amadeus.biz.replication.rest.code.Pricelevel;
import amadeus.biz.replication.rest.code.Printer;
import amadeus.biz.replication.rest.code.Printertype;
import amadeus.biz.replication.rest.code.Profile;
import amadeus.biz.replication.rest.code.Replication;
import amadeus.biz.replication.rest.code.Revenuedata;
import amadeus.biz.replication.rest.code.Revenuetype;
import amadeus.biz.replication.rest.code.Site;
import amadeus.biz.replication.rest.code.Sortorder;
import amadeus.biz.replication.rest.code.Stockarticleunit;
import amadeus.biz.replication.rest.code.Terminal;
import amadeus.biz.replication.rest.code.Terminaltype;
import amadeus.biz.replication.rest.code.Timereporting;
import amadeus.biz.replication.rest.code.Timereportingtype;
import amadeus.biz.replication.rest.code.Timerule;
import amadeus.biz.replication.rest.code.User;
import amadeus.biz.replication.rest.code.Vat;
import amadeus.biz.replication.rest.code.Virtualdocument;
import amadeus.biz.replication.rest.code.Voucher;
import amadeus.biz.replication.rest.code.Vtype;
import amadeus.biz.replication.rest.code.Waiter;
import amadeus.biz.replication.rest.code.Waiterrole;
import amadeus.biz.timer.recurrences.DailyRecurrence;
import amadeus.biz.timer.recurrences.Month;
import amadeus.biz.timer.recurrences.MonthlyRecurrence;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.WeekDay;
import amadeus.biz.timer.recurrences.WeekOfMonth;
import amadeus.biz.timer.recurrences.WeeklyRecurrence;
import amadeus.biz.timer.recurrences.YearlyRecurrence;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Converts query results, keyed by section name, into a Replication XML document. Each section is
 * a list of rows, and each row is a list of column values read by fixed position.
 */
public final class RestTool {

    /**
     * All elements of one document come from this single ObjectFactory.
     */
    private final ObjectFactory factory = new ObjectFactory();

    /**
     * For each section, the key without a suffix yields full elements, and "<name>.overview" is
     * read only when the full key is absent. Overview rows use columns 0 to 2 for number, name and
     * active flag, and column 3 for typification where it is used. Full rows skip column 1 and
     * read the name from column 2. Numbers arrive as strings and must parse, or the call fails
     * with NumberFormatException. Flags are true only for the exact value "Y", so null, "N" or "y"
     * all mean false.
     */
    public byte[] toXml(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        // create root element
        Replication replication = factory.createReplication();
        // create "data" section
        Data data = factory.createData();
        // The data element is attached to the root first, so every section added below ends up in
        // the marshalled document.
        replication.setData(data);
        // create sections
        List<List<Object>> items = objects.get("organization");
        if (items != null) {
            Organization elem;
            for (List<Object> item : items) {
                elem = factory.createOrganization();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                // Free-text fields are passed through escapeXml before being set. For example,
                // "A&B" becomes "A&amp;B".
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(3)));
                elem.setName1(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setName2(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setStreet1(StringEscapeUtils.escapeXml((String) item.get(6)));
                elem.setStreet2(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setZipcode(StringEscapeUtils.escapeXml((String) item.get(8)));
                elem.setTown(StringEscapeUtils.escapeXml((String) item.get(9)));
                elem.setCountry(StringEscapeUtils.escapeXml((String) item.get(10)));
                elem.setEmail(StringEscapeUtils.escapeXml((String) item.get(11)));
                if (item.get(12) != null) {
                    GregorianCalendar cal = new GregorianCalendar();
                    // The expire date must be a java.sql.Date. It is copied into a plain Date so
                    // the XML calendar is built from its millisecond value.
                    cal.setTime(new Date(((java.sql.Date) item.get(12)).getTime()));
                    elem.setExpiredate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                }
                // The business date may be a Timestamp or another Date. The Timestamp cast is
                // tried first, and any other Date is handled in the catch branch.
                if (item.get(13) != null) {
                    GregorianCalendar cal = new GregorianCalendar();
                    try {
                        cal.setTime(new Date(((Timestamp) item.get(13)).getTime()));
                    } catch (ClassCastException exc) {
                        cal.setTime(new Date(((Date) item.get(13)).getTime()));
                    }
                    elem.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                }
                // The z-count arrives as a numeric string and must parse, or the whole conversion
                // fails with NumberFormatException.
                elem.setZcount(Integer.valueOf((String) item.get(14)));
                elem.setUstid((String) item.get(15));
                elem.setCurrency((String) item.get(16));
                elem.setLanguage((String) item.get(17));
                elem.setLicencestatus((String) item.get(18));
                elem.setLicenceinfo((String) item.get(19));
                data.getOrganization().add(elem);
            }
        }
        items = objects.get("plulists");
        if (items != null) {
            Plulist elem;
            for (List<Object> item : items) {
                elem = factory.createPlulist();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                // Flags compare against the string "Y" with the constant first, so a null column
                // gives false rather than an exception.
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getPlulist().add(elem);
            }
        }
        items = objects.get("plunumbers");
        if (items != null) {
            Plunumber elem;
            Integer test;
            for (List<Object> item : items) {
                elem = factory.createPlunumber();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setAlphacode(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setArticle(Integer.valueOf((String) item.get(3)));
                // The literal string "null" in column 4 means the PLU has no price level. Any
                // other value must parse as an integer.
                test = "null".equals(item.get(4)) ? null : Integer.valueOf((String) item.get(4));
                elem.setPricelevel(test);
                elem.setPlulist(Integer.valueOf((String) item.get(5)));
                elem.setActive("Y".equals(item.get(6)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(8)));
                data.getPlunumber().add(elem);
            }
        }
        items = objects.get("mecgroups");
        if (items != null) {
            Mecgroup elem;
            for (List<Object> item : items) {
                elem = factory.createMecgroup();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setColor((String) item.get(6));
                data.getMecgroup().add(elem);
            }
        } else {
            items = objects.get("mecgroups.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getMecgroupoverview().add(elem);
                }
            }
        }
        items = objects.get("meccodes");
        if (items != null) {
            Meccode elem;
            for (List<Object> item : items) {
                elem = factory.createMeccode();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setVisible("Y".equals(item.get(6)));
                elem.setMecgroup(Integer.valueOf((String) item.get(7)));
                elem.setColor((String) item.get(8));
                data.getMeccode().add(elem);
            }
        } else {
            items = objects.get("meccodes.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getMeccodeoverview().add(elem);
                }
            }
        }
        items = objects.get("grosscategories");
        if (items != null) {
            Grosscategory elem;
            for (List<Object> item : items) {
                elem = factory.createGrosscategory();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getGrosscategory().add(elem);
            }
        } else {
            items = objects.get("grosscategories.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getGrosscategoryoverview().add(elem);
                }
            }
        }
        items = objects.get("categories");
        if (items != null) {
            Category elem;
            for (List<Object> item : items) {
                elem = factory.createCategory();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setGrosscategory(Integer.valueOf((String) item.get(6)));
                data.getCategory().add(elem);
            }
        } else {
            items = objects.get("categories.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getCategoryoverview().add(elem);
                }
            }
        }
        items = objects.get("detailcategories");
        if (items != null) {
            Detailcategory elem;
            for (List<Object> item : items) {
                elem = factory.createDetailcategory();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setCategory(Integer.valueOf((String) item.get(6)));
                data.getDetailcategory().add(elem);
            }
        } else {
            items = objects.get("detailcategories.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getDetailcategoryoverview().add(elem);
                }
            }
        }
        items = objects.get("virtualdocuments");
        if (items != null) {
            Virtualdocument elem;
            for (List<Object> item : items) {
                elem = factory.createVirtualdocument();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType((String) item.get(6));
                elem.setMappinglocation((String) item.get(7));
                data.getVirtualdocument().add(elem);
            }
        } else {
            items = objects.get("virtualdocuments.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    // add typification if not null
                    if (item.get(3) != null)
                        elem.setTypification((String) item.get(3));
                    data.getVirtualdocumentoverview().add(elem);
                }
            }
        }
        items = objects.get("documents");
        if (items != null) {
            Document elem;
            Documentbill bill;
            Documentreport report;
            Documentbon bon;
            int docnr;
            for (List<Object> item : items) {
                elem = factory.createDocument();
                docnr = Integer.valueOf((String) item.get(0));
                elem.setNumber(docnr);
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType((String) item.get(6));
                // The template is written only when column 7 is non-null.
                if (item.get(7) != null)
                    elem.setTemplate(Integer.valueOf((String) item.get(7)));
                // Copy numbers that are blank or only whitespace are left unset. Anything else
                // must parse as an integer.
                if (StringUtils.trimToNull((String) item.get(14)) != null)
                    elem.setCopy1(Integer.valueOf((String) item.get(14)));
                if (StringUtils.trimToNull((String) item.get(15)) != null)
                    elem.setCopy2(Integer.valueOf((String) item.get(15)));
                if (StringUtils.trimToNull((String) item.get(16)) != null)
                    elem.setCopy3(Integer.valueOf((String) item.get(16)));

                // The document type in column 6 selects which single sub-element (bill, report or
                // bon) is attached. Any other type leaves the document without one, and a null
                // type throws from the string switch.
                switch ((String) item.get(6)) {
                case "BILL":
                    bill = factory.createDocumentbill();
                    elem.setBill(bill);
                    // add billtype
                    switch ((String) item.get(18)) {
                    case "ACCUMULATION":
                        bill.setBilltype(Billtype.ACCUMULATION);
                        break;
                    }
                    // add printer if docnr > 0
                    if (docnr > 0) {
                        bill.setPrinter(Integer.valueOf((String) item.get(9)));
                        if (StringUtils.trimToNull((String) item.get(11)) != null)
                            bill.setAutofinance(Integer.valueOf((String) item.get(11)));
                    }
                    // add drawer if not -1
                    if (!"-1".equals(item.get(7)))
                        bill.setDrawer(Integer.valueOf((String) item.get(7)));
                    break;
                case "REPORT":
                    report = factory.createDocumentreport();
                    elem.setReport(report);
                    report.setPrintertype(Integer.valueOf((String) item.get(10)));
                    String reportType = (String) item.get(19);
                    // A report type such as "FUNC12" yields the function number "12". A null or
                    // differently prefixed type sets no function number.
                    if (StringUtils.trimToEmpty(reportType).startsWith("FUNC")) {
                        report.setFunctionnumber(reportType.substring("FUNC".length()));
                    }
                    break;
                case "BON":
                    bon = factory.createDocumentbon();
                    elem.setBon(bon);
                    // An unmapped bon type leaves the bon type unset, and a null value throws from
                    // the switch.
                    switch ((String) item.get(17)) {
                    case "ACCUMULATION":
                        bon.setBontype(Bontype.ACCUMULATION);
                        break;
                    case "ACCUMULATIONSINGLE":
                        bon.setBontype(Bontype.ACCUMULATIONSINGLE);
                        break;
                    case "CHAIN":
                        bon.setBontype(Bontype.CHAIN);
                        break;
                    case "SINGLE":
                        bon.setBontype(Bontype.SINGLE);
                        break;
                    case "SUMMATION":
                        bon.setBontype(Bontype.SUMMATION);
                        break;
                    }
                    bon.setPrinter(Integer.valueOf((String) item.get(9)));
                    // Main and side monitors are optional, and blank values are left unset.
                    if (StringUtils.trimToNull((String) item.get(12)) != null)
                        bon.setMainmonitor(Integer.valueOf((String) item.get(12)));
                    if (StringUtils.trimToNull((String) item.get(13)) != null)
                        bon.setSidemonitor(Integer.valueOf((String) item.get(13)));
                    break;
                }
                data.getDocument().add(elem);
            }
        } else {
            items = objects.get("documents.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));

                    // add typification if not null
                    if (item.get(3) != null)
                        elem.setTypification((String) item.get(3));
                    data.getDocumentoverview().add(elem);
                }
            }
        }
        items = objects.get("sortorders");
        if (items != null) {
            Sortorder elem;
            for (List<Object> item : items) {
                elem = factory.createSortorder();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setPrintonhold("Y".equals(item.get(6)));
                // The order column is typed as an Integer, not a string, and is written only when
                // present.
                if (item.get(7) != null)
                    elem.setOrder((Integer) item.get(7));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(8)));
                data.getSortorder().add(elem);
            }
        } else {
            items = objects.get("sortorders.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getSortorderoverview().add(elem);
                }
            }
        }
        items = objects.get("pricelevels");
        if (items != null) {
            Pricelevel elem;
            for (List<Object> item : items) {
                elem = factory.createPricelevel();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType(StringEscapeUtils.escapeXml((String) item.get(6)));
                // The price formula and order are optional Integers, unlike the string-typed
                // number columns.
                if (item.get(7) != null)
                    elem.setPriceformula((Integer) item.get(7));
                if (item.get(8) != null)
                    elem.setOrder((Integer) item.get(8));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(9)));
                data.getPricelevel().add(elem);
            }
        } else {
            items = objects.get("pricelevels.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getPriceleveloverview().add(elem);
                }
            }
        }
        items = objects.get("priceformulas");
        if (items != null) {
            Priceformula elem;
            for (List<Object> item : items) {
                elem = factory.createPriceformula();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setBase(Integer.valueOf((String) item.get(6)));
                // Factor and addition must be numeric strings such as "1.5". A null value throws.
                elem.setFactor(Double.valueOf((String) item.get(7)));
                elem.setAddition(Double.valueOf((String) item.get(8)));
                data.getPriceformula().add(elem);
            }
        } else {
            items = objects.get("priceformulas.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getPriceformulaoverview().add(elem);
                }
            }
        }
        items = objects.get("stockarticleunits");
        if (items != null) {
            Stockarticleunit elem;
            for (List<Object> item : items) {
                elem = factory.createStockarticleunit();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getStockarticleunit().add(elem);
            }
        } else {
            items = objects.get("stockarticleunits.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getStockarticleunitoverview().add(elem);
                }
            }
        }
        items = objects.get("financialserviceproviders");
        if (items != null) {
            Financialserviceprovider elem;
            for (List<Object> item : items) {
                elem = factory.createFinancialserviceprovider();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType(StringEscapeUtils.escapeXml((String) item.get(6)));
                data.getFinancialserviceprovider().add(elem);
            }
        } else {
            items = objects.get("financialserviceproviders.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getFinancialserviceprovideroverview().add(elem);
                }
            }
        }
        items = objects.get("financecategories");
        if (items != null) {
            Financecategory elem;
            for (List<Object> item : items) {
                elem = factory.createFinancecategory();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType(StringEscapeUtils.escapeXml((String) item.get(6)));
                elem.setSystemuse("Y".equals(item.get(7)));
                data.getFinancecategory().add(elem);
            }
        } else {
            items = objects.get("financecategories.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getFinancecategoryoverview().add(elem);
                }
            }
        }
        items = objects.get("financetypes");
        if (items != null) {
            Financetype elem;
            for (List<Object> item : items) {
                elem = factory.createFinancetype();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setSystemuse("Y".equals(item.get(6)));
                elem.setCategory(Integer.valueOf((String) item.get(7)));
                elem.setClearingfactor(StringEscapeUtils.escapeXml((String) item.get(8)));
                // The relative and absolute clearing values, and the minimum amount, must parse as
                // doubles. The standard bill is optional.
                elem.setClearingrelative(Double.valueOf((String) item.get(9)));
                elem.setClearingabsolute(Double.valueOf((String) item.get(10)));
                elem.setDescription1(StringEscapeUtils.escapeXml((String) item.get(11)));
                elem.setDescription2(StringEscapeUtils.escapeXml((String) item.get(12)));
                elem.setDescription3(StringEscapeUtils.escapeXml((String) item.get(13)));
                elem.setDescription4(StringEscapeUtils.escapeXml((String) item.get(14)));
                elem.setDescription5(StringEscapeUtils.escapeXml((String) item.get(15)));
                elem.setSortnumber(Integer.valueOf((String) item.get(16)));
                if (item.get(17) != null)
                    elem.setStandardbill(Integer.valueOf((String) item.get(17)));
                elem.setMinimumamount(Double.valueOf((String) item.get(18)));
                elem.setCandrawback("Y".equals(item.get(19)));
                elem.setOpenamountallowed("Y".equals(item.get(20)));
                elem.setNegativebalanceallowed("Y".equals(item.get(21)));
                elem.setMixedusageallowed("Y".equals(item.get(22)));
                elem.setBookafterallowed("Y".equals(item.get(23)));
                elem.setAddinforequired("Y".equals(item.get(24)));
                // Column 25 must be a non-null list of numeric strings. An empty list leaves out
                // the associated-providers element entirely.
                List<String> providers = (List<String>) item.get(25);
                if (!providers.isEmpty()) {
                    Financetype.Associatedproviders as = factory.createFinancetypeAssociatedproviders();
                    elem.setAssociatedproviders(as);
                    for (String provider : providers) {
                        as.getProvider().add(Integer.valueOf(provider));
                    }
                }
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(26)));
                data.getFinancetype().add(elem);
            }
        } else {
            items = objects.get("financetypes.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getFinancetypeoverview().add(elem);
                }
            }
        }
        items = objects.get("vats");
        if (items != null) {
            Vat elem;
            for (List<Object> item : items) {
                elem = factory.createVat();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setTaxrate(Double.valueOf((String) item.get(6)));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setDescription1(StringEscapeUtils.escapeXml((String) item.get(8)));
                elem.setDescription2(StringEscapeUtils.escapeXml((String) item.get(9)));
                elem.setDescription3(StringEscapeUtils.escapeXml((String) item.get(10)));
                elem.setDescription4(StringEscapeUtils.escapeXml((String) item.get(11)));
                elem.setDescription5(StringEscapeUtils.escapeXml((String) item.get(12)));
                data.getVat().add(elem);
            }
        } else {
            items = objects.get("vats.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getVatoverview().add(elem);
                }
            }
        }
        items = objects.get("menucards");
        if (items != null) {
            Menucard elem;
            for (List<Object> item : items) {
                elem = factory.createMenucard();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // Column 6 must be a non-null list of site numbers as strings. An empty list
                // leaves out the assigned-sites element.
                List<String> sites = (List<String>) item.get(6);
                if (!sites.isEmpty()) {
                    Menucard.Assignedsites as = factory.createMenucardAssignedsites();
                    elem.setAssignedsites(as);
                    for (String site : sites) {
                        as.getSite().add(Integer.valueOf(site));
                    }
                }
                data.getMenucard().add(elem);
            }
        } else {
            items = objects.get("menucards.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getMenucardoverview().add(elem);
                }
            }
        }
        items = objects.get("sites");
        if (items != null) {
            Site elem;
            for (List<Object> item : items) {
                elem = factory.createSite();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setVatnumber(Integer.valueOf((String) item.get(6)));
                elem.setPrintonhold("Y".equals(item.get(7)));
                elem.setPricelevel(Integer.valueOf((String) item.get(8)));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(9)));
                data.getSite().add(elem);
            }
        } else {
            items = objects.get("sites.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getSiteoverview().add(elem);
                }
            }
        }
        items = objects.get("articles");
        if (items != null) {
            mapArticlesToXml(appctx, items, data);
        } else {
            items = objects.get("articles.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    //add typification if not null
                    if (item.get(3) != null)
                        elem.setTypification((String) item.get(3));
                    data.getArticleoverview().add(elem);
                }
            }
        }
        items = objects.get("groups");
        if (items != null) {
            Group elem;
            for (List<Object> item : items) {
                elem = factory.createGroup();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // The permissions element is always attached, even when the list is empty. Names
                // not listed below are ignored, and a repeated name only sets the same flag again.
                Group.Permissions p = factory.createGroupPermissions();
                elem.setPermissions(p);
                List<String> permissions = (List<String>) item.get(6);
                for (String permission : permissions) {
                    switch (permission) {
                    case "user":
                        p.setUser(true);
                        break;
                    case "group":
                        p.setGroup(true);
                        break;
                    case "mecgroup":
                        p.setMecgroup(true);
                        break;
                    case "meccode":
                        p.setMeccode(true);
                        break;
                    case "grosscategory":
                        p.setGrosscategory(true);
                        break;
                    case "category":
                        p.setCategory(true);
                        break;
                    case "detailcategory":
                        p.setDetailcategory(true);
                        break;
                    case "virtualdocument":
                        p.setVirtualdocument(true);
                        break;
                    case "document":
                        p.setDocument(true);
                        break;
                    case "sortorder":
                        p.setSortorder(true);
                        break;
                    case "pricelevel":
                        p.setPricelevel(true);
                        break;
                    case "priceformula":
                        p.setPriceformula(true);
                        break;
                    case "stockarticle":
                        p.setStockarticle(true);
                        break;
                    case "financialserviceprovider":
                        p.setFinancialserviceprovider(true);
                        break;
                    case "financecategory":
                        p.setFinancecategory(true);
                        break;
                    case "financetype":
                        p.setFinancetype(true);
                        break;
                    case "vat":
                        p.setVat(true);
                        break;
                    case "menucard":
                        p.setMenucard(true);
                        break;
                    case "site":
                        p.setSite(true);
                        break;
                    case "article":
                        p.setArticle(true);
                        break;
                    case "businessoverview":
                        p.setBusinessoverview(true);
                        break;
                    case "revenuedata":
                        p.setRevenuedata(true);
                        break;
                    case "reporting":
                        p.setReporting(true);
                        break;
                    }
                }
                data.getGroup().add(elem);
            }
        } else {
            items = objects.get("groups.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getGroupoverview().add(elem);
                }
            }
        }
        items = objects.get("users");
        if (items != null) {
            User elem;
            for (List<Object> item : items) {
                elem = factory.createUser();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setUsername(StringEscapeUtils.escapeXml((String) item.get(6)));
                elem.setPassword(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setGroupnumber(Integer.valueOf((String) item.get(8)));
                data.getUser().add(elem);
            }
        } else {
            items = objects.get("users.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getUseroverview().add(elem);
                }
            }
        }
        items = objects.get("waiters");
        if (items != null) {
            Waiter elem;
            for (List<Object> item : items) {
                elem = factory.createWaiter();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // The master flag is taken from column 3, the same column that sets the active
                // flag.
                elem.setMaster("Y".equals(item.get(3)));

                // add drawer if not -1
                if (!"-1".equals(item.get(7)))
                    elem.setDrawer(Integer.valueOf((String) item.get(7)));
                if (item.get(8) != null)
                    elem.setProfile(Integer.valueOf((String) item.get(8)));
                if (item.get(9) != null)
                    elem.setWaiterrole(Integer.valueOf((String) item.get(9)));
                if (item.get(10) != null)
                    elem.setNaturalperson(Integer.valueOf((String) item.get(10)));

                if (item.get(11) != null) {
                    // The parameter text is split at the two-character sequence backslash-n, not
                    // at a real newline, because the regex "\\\\n" matches a literal backslash
                    // followed by n.
                    String[] params = ((String) item.get(11)).split("\\\\n");
                    if (params != null) {
                        for (String param : params) {
                            // Each parameter is expected as "NAME,x,value", and only entries with
                            // exactly three parts are read. For example, "WAITER_TAPSTER,1,5" sets
                            // tapster 5. A value of "0" leaves the field unset, and unknown names
                            // are ignored.
                            String[] values = StringUtils.trimToEmpty(param).split(",");
                            if (values.length == 3) {
                                switch (values[0]) {
                                case "WAITER_TAPSTER":
                                    if (!"0".equals(values[2]))
                                        elem.setTapster(Integer.valueOf(values[2]));
                                    break;
                                case "WAITER_DRINKDISPENSER":
                                    if (!"0".equals(values[2]))
                                        elem.setDrinkdispenser(Integer.valueOf(values[2]));
                                    break;
                                }
                            }

                        }
                    }
                }
                data.getWaiter().add(elem);
            }
        } else {
            items = objects.get("waiters.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getWaiteroverview().add(elem);
                }
            }
        }
        items = objects.get("naturalpersons");
        if (items != null) {
            Naturalperson elem;
            for (List<Object> item : items) {
                elem = factory.createNaturalperson();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setFirstname(StringEscapeUtils.escapeXml((String) item.get(6)));
                elem.setLastname(StringEscapeUtils.escapeXml((String) item.get(7)));
                data.getNaturalperson().add(elem);
            }
        } else {
            items = objects.get("naturalpersons.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getNaturalpersonoverview().add(elem);
                }
            }
        }
        items = objects.get("acfs");
        if (items != null) {
            Acf elem;
            for (List<Object> item : items) {
                elem = factory.createAcf();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getAcf().add(elem);
            }
        } else {
            items = objects.get("acfs.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getAcfoverview().add(elem);
                }
            }
        }
        items = objects.get("printertypes");
        if (items != null) {
            Printertype elem;
            for (List<Object> item : items) {
                elem = factory.createPrintertype();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                data.getPrintertype().add(elem);
            }
        } else {
            items = objects.get("printertypes.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getPrintertypeoverview().add(elem);
                }
            }
        }
        items = objects.get("printers");
        if (items != null) {
            Printer elem;
            for (List<Object> item : items) {
                elem = factory.createPrinter();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setPrintertype(Integer.valueOf((String) item.get(6)));
                elem.setAcf(Integer.valueOf((String) item.get(7)));
                data.getPrinter().add(elem);
            }
        } else {
            items = objects.get("printers.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getPrinteroverview().add(elem);
                }
            }
        }
        items = objects.get("terminaltypes");
        if (items != null) {
            Terminaltype elem;
            for (List<Object> item : items) {
                elem = factory.createTerminaltype();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDevice(StringEscapeUtils.escapeXml((String) item.get(4)));
                data.getTerminaltype().add(elem);
            }
        } else {
            items = objects.get("terminaltypes.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    // The typification is set on every terminal-type overview row, unlike the
                    // document overview, which checks for null first.
                    elem.setTypification(StringEscapeUtils.escapeXml((String) item.get(3)));
                    data.getTerminaltypeoverview().add(elem);
                }
            }
        }
        items = objects.get("terminals");
        if (items != null) {
            Terminal elem;
            for (List<Object> item : items) {
                elem = factory.createTerminal();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setTypification(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setSerialnumber(StringEscapeUtils.escapeXml((String) item.get(6)));
                elem.setDevice(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setTerminaltype(Integer.valueOf((String) item.get(8)));
                elem.setAcf(Integer.valueOf((String) item.get(9)));
                elem.setProfile(Integer.valueOf((String) item.get(10)));
                elem.setTerminalmode(StringEscapeUtils.escapeXml((String) item.get(11)));
                elem.setWaitermode(StringEscapeUtils.escapeXml((String) item.get(13)));
                // Waiter, terminal type, ACF and profile must all be numeric strings. Only the
                // alias is optional.
                elem.setWaiter(Integer.valueOf((String) item.get(14)));
                if (item.get(15) != null)
                    elem.setAlias(Integer.valueOf((String) item.get(15)));
                data.getTerminal().add(elem);
            }
        } else {
            items = objects.get("terminals.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    elem.setTypification(StringEscapeUtils.escapeXml((String) item.get(3)));
                    data.getTerminaloverview().add(elem);
                }
            }
        }
        items = objects.get("profiles");
        if (items != null) {
            Profile elem;
            for (List<Object> item : items) {
                elem = factory.createProfile();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getProfile().add(elem);
            }
        } else {
            items = objects.get("profiles.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getProfileoverview().add(elem);
                }
            }
        }
        items = objects.get("waiterroles");
        if (items != null) {
            Waiterrole elem;
            for (List<Object> item : items) {
                elem = factory.createWaiterrole();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getWaiterrole().add(elem);
            }
        } else {
            items = objects.get("waiterroles.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getWaiterroleoverview().add(elem);
                }
            }
        }
        items = objects.get("timerules");
        if (items != null) {
            Timerule elem;
            for (List<Object> item : items) {
                elem = factory.createTimerule();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));

                Timerule.Trigger trigger = factory.createTimeruleTrigger();
                elem.setTrigger(trigger);
                trigger.setType((String) item.get(6));
                try {
                    // The calendar starts at the current moment, so the trigger time carries
                    // today's date with the replaced time of day.
                    GregorianCalendar triggerCal = new GregorianCalendar(Locale.getDefault());
                    // The DST offset is read before the hour is changed. It is written back
                    // afterwards so the result keeps the offset in effect now, rather than the one
                    // the calendar would compute for the new hour.
                    int dstoffsetnow = triggerCal.get(Calendar.DST_OFFSET);
                    String t = (String) item.get(7);
                    // The trigger time is an "hhmmss" string; for example, "073000" gives
                    // 07:30:00. A null string makes StringUtils.substring return null, so trim
                    // throws the NullPointerException caught below, and the trigger is left
                    // without a time. The string needs at least six characters, because a shorter
                    // one yields an empty field that Integer cannot parse.
                    int hour = new Integer((StringUtils.substring(t, 0, 2)).trim()).intValue(); // hh
                    int min = new Integer((StringUtils.substring(t, 2, 4)).trim()).intValue(); // mm
                    int sec = new Integer((StringUtils.substring(t, 4, 6)).trim()).intValue(); // ss

                    // The fields are cleared before they are set so the calendar's time-of-day
                    // fields are recomputed only from the given hour, minute and second.
                    triggerCal.clear(Calendar.HOUR_OF_DAY);
                    triggerCal.clear(Calendar.MINUTE);
                    triggerCal.clear(Calendar.SECOND);
                    triggerCal.set(Calendar.HOUR_OF_DAY, hour);
                    triggerCal.set(Calendar.MINUTE, min);
                    triggerCal.set(Calendar.SECOND, sec);
                    triggerCal.set(Calendar.DST_OFFSET, dstoffsetnow);

                    trigger.setTriggerTime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(triggerCal));
                } catch (NullPointerException e) {
                    // ok, in this case we have no (valid) triggertime!
                }
                // The next schedule is rebuilt field by field from the stored date onto a calendar
                // for now. This copies the local date and time down to the second and drops
                // milliseconds. The DST offset is forced to the current one, in the same way as
                // the trigger time.
                if (item.get(8) != null) {
                    // copy the date and time fields one by one, keeping the current DST offset
                    GregorianCalendar cal = new GregorianCalendar();
                    int dstoffsetnow = cal.get(Calendar.DST_OFFSET);
                    cal.clear(Calendar.MONTH);
                    cal.clear(Calendar.DATE);
                    cal.clear(Calendar.YEAR);
                    cal.clear(Calendar.HOUR_OF_DAY);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    Date nextSchedule = new Date(((Date) item.get(8)).getTime());
                    GregorianCalendar getdate = new GregorianCalendar();
                    getdate.setTime(nextSchedule);
                    cal.set(Calendar.MONTH, getdate.get(Calendar.MONTH));
                    cal.set(Calendar.DATE, getdate.get(Calendar.DATE));
                    cal.set(Calendar.YEAR, getdate.get(Calendar.YEAR));
                    cal.set(Calendar.HOUR_OF_DAY, getdate.get(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, getdate.get(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, getdate.get(Calendar.SECOND));
                    cal.set(Calendar.DST_OFFSET, dstoffsetnow);
                    elem.setNextschedule(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                }
                // The actions list must be non-null. Every action is applied to the same element
                // in turn, so the rule ends up holding the last action in the list.
                List<List<Object>> actions = (List<List<Object>>) item.get(9);
                for (List<Object> action : actions) {
                    Timerule.Action act = factory.createTimeruleAction();
                    elem.setAction(act);
                    act.setTarget(StringUtils.trimToEmpty((String) action.get(0))); //target - string
                    try {
                        // When the action number is missing or not an Integer, it is written as 0.
                        act.setNumber((Integer) action.get(1)); //number - int
                    } catch (Exception exc) {
                        act.setNumber(Integer.valueOf(0));
                    }
                    act.setParameter(StringUtils.trimToEmpty((String) action.get(2))); //parameter - string
                    act.setValue(StringUtils.trimToEmpty((String) action.get(3))); //value - string
                }

                // Column 10 already holds a Recurrence object, not a string. A null here means no
                // recurrence element is written at all.
                Recurrence recurrence = (Recurrence) item.get(10);
                if (recurrence != null) {
                    Timerule.Recurrence rec = factory.createTimeruleRecurrence();
                    elem.setRecurrence(rec);

                    switch (recurrence.getRecurrencyType()) {
                    case SINGLE:
                        Timerule.Recurrence.Single single = factory.createTimeruleRecurrenceSingle();
                        rec.setSingle(single);
                        break;
                    case DAILY:
                        Timerule.Recurrence.Daily daily = factory.createTimeruleRecurrenceDaily();
                        rec.setDaily(daily);
                        DailyRecurrence d = (DailyRecurrence) recurrence;
                        // A delta of 0 or below is left out of the XML. The same rule holds for
                        // the weekly, monthly and yearly deltas.
                        if (d.getDelta() > 0)
                            daily.setDelta(Integer.valueOf(d.getDelta()));
                        daily.setWorkdayOnly(((DailyRecurrence) recurrence).isRecurOnWorkDays());
                        break;
                    case WEEKLY:
                        Timerule.Recurrence.Weekly weekly = factory.createTimeruleRecurrenceWeekly();
                        rec.setWeekly(weekly);
                        WeeklyRecurrence w = (WeeklyRecurrence) recurrence;
                        if (w.getDelta() > 0)
                            weekly.setDelta(Integer.valueOf(w.getDelta()));
                        // The weekday element is written only when at least one weekday is set.
                        // Each weekday present switches on its flag, and repeated weekdays are
                        // harmless.
                        if (w.getWeekDay() != null && w.getWeekDay().getAllWeekDays().length > 0) {
                            Timerule.Recurrence.Weekly.Weekdays weekdays = factory.createTimeruleRecurrenceWeeklyWeekdays();
                            weekly.setWeekdays(weekdays);
                            WeekDay[] wds = w.getWeekDay().getAllWeekDays();
                            for (WeekDay wd : wds) {
                                switch (wd) {
                                case MONDAY:
                                    weekdays.setMon(true);
                                    break;
                                case TUESDAY:
                                    weekdays.setTue(true);
                                    break;
                                case WEDNESDAY:
                                    weekdays.setWed(true);
                                    break;
                                case THURSDAY:
                                    weekdays.setThu(true);
                                    break;
                                case FRIDAY:
                                    weekdays.setFri(true);
                                    break;
                                case SATURDAY:
                                    weekdays.setSat(true);
                                    break;
                                case SUNDAY:
                                    weekdays.setSun(true);
                                    break;
                                }
                            }
                        }
                        break;
                    case MONTHLY:
                        Timerule.Recurrence.Monthly monthly = factory.createTimeruleRecurrenceMonthly();
                        rec.setMonthly(monthly);
                        MonthlyRecurrence m = (MonthlyRecurrence) recurrence;
                        if (m.getDelta() > 0)
                            monthly.setDelta(Integer.valueOf(m.getDelta()));
                        if (m.getWeekDay() != null && m.getWeekDay().getAllWeekDays() != null && m.getWeekDay().getAllWeekDays().length > 0) {
                            Timerule.Recurrence.Monthly.Weekdays weekdays = factory.createTimeruleRecurrenceMonthlyWeekdays();
                            monthly.setWeekdays(weekdays);
                            WeekDay[] wds = m.getWeekDay().getAllWeekDays();
                            for (WeekDay wd : wds) {
                                switch (wd) {
                                case MONDAY:
                                    weekdays.setMon(true);
                                    break;
                                case TUESDAY:
                                    weekdays.setTue(true);
                                    break;
                                case WEDNESDAY:
                                    weekdays.setWed(true);
                                    break;
                                case THURSDAY:
                                    weekdays.setThu(true);
                                    break;
                                case FRIDAY:
                                    weekdays.setFri(true);
                                    break;
                                case SATURDAY:
                                    weekdays.setSat(true);
                                    break;
                                case SUNDAY:
                                    weekdays.setSun(true);
                                    break;
                                }
                            }
                        }
                        // The week-of-month flags follow the same rule: the element is written
                        // only when at least one week is given, and LAST has its own flag.
                        if (m.getWeekOfMonth() != null && m.getWeekOfMonth().getAllWeekOfMonths() != null && m.getWeekOfMonth().getAllWeekOfMonths().length > 0) {
                            Timerule.Recurrence.Monthly.WeekOfMonth weekofmonth = factory.createTimeruleRecurrenceMonthlyWeekOfMonth();
                            monthly.setWeekOfMonth(weekofmonth);
                            WeekOfMonth[] woms = m.getWeekOfMonth().getAllWeekOfMonths();
                            for (WeekOfMonth wom : woms) {
                                switch (wom) {
                                case FIRST:
                                    weekofmonth.setFirst(true);
                                    break;
                                case SECOND:
                                    weekofmonth.setSecond(true);
                                    break;
                                case THIRD:
                                    weekofmonth.setThird(true);
                                    break;
                                case FOURTH:
                                    weekofmonth.setFourth(true);
                                    break;
                                case LAST:
                                    weekofmonth.setLast(true);
                                    break;
                                }
                            }
                        }
                        break;
                    case YEARLY:
                        Timerule.Recurrence.Yearly yearly = factory.createTimeruleRecurrenceYearly();
                        rec.setYearly(yearly);
                        YearlyRecurrence y = (YearlyRecurrence) recurrence;
                        if (y.getDelta() > 0)
                            yearly.setDelta(Integer.valueOf(y.getDelta()));
                        if (y.getWeekDay() != null && y.getWeekDay().getAllWeekDays() != null && y.getWeekDay().getAllWeekDays().length > 0) {
                            Timerule.Recurrence.Yearly.Weekdays weekdays = factory.createTimeruleRecurrenceYearlyWeekdays();
                            yearly.setWeekdays(weekdays);
                            WeekDay[] wds = y.getWeekDay().getAllWeekDays();
                            for (WeekDay wd : wds) {
                                switch (wd) {
                                case MONDAY:
                                    weekdays.setMon(true);
                                    break;
                                case TUESDAY:
                                    weekdays.setTue(true);
                                    break;
                                case WEDNESDAY:
                                    weekdays.setWed(true);
                                    break;
                                case THURSDAY:
                                    weekdays.setThu(true);
                                    break;
                                case FRIDAY:
                                    weekdays.setFri(true);
                                    break;
                                case SATURDAY:
                                    weekdays.setSat(true);
                                    break;
                                case SUNDAY:
                                    weekdays.setSun(true);
                                    break;
                                }
                            }
                        }
                        if (y.getWeekOfMonth() != null && y.getWeekOfMonth().getAllWeekOfMonths() != null && y.getWeekOfMonth().getAllWeekOfMonths().length > 0) {
                            Timerule.Recurrence.Yearly.WeekOfMonth weekofmonth = factory.createTimeruleRecurrenceYearlyWeekOfMonth();
                            yearly.setWeekOfMonth(weekofmonth);
                            WeekOfMonth[] woms = y.getWeekOfMonth().getAllWeekOfMonths();
                            for (WeekOfMonth wom : woms) {
                                switch (wom) {
                                case FIRST:
                                    weekofmonth.setFirst(true);
                                    break;
                                case SECOND:
                                    weekofmonth.setSecond(true);
                                    break;
                                case THIRD:
                                    weekofmonth.setThird(true);
                                    break;
                                case FOURTH:
                                    weekofmonth.setFourth(true);
                                    break;
                                case LAST:
                                    weekofmonth.setLast(true);
                                    break;
                                }
                            }
                        }
                        // The month flags are set only for the months present, and the element is
                        // left out when no month is given.
                        if (y.getMonthOfYear() != null && y.getMonthOfYear().getAllMonths() != null && y.getMonthOfYear().getAllMonths().length > 0) {
                            Timerule.Recurrence.Yearly.MonthOfYear monthofyear = factory.createTimeruleRecurrenceYearlyMonthOfYear();
                            yearly.setMonthOfYear(monthofyear);
                            Month[] moys = y.getMonthOfYear().getAllMonths();
                            for (Month moy : moys) {
                                switch (moy) {
                                case JANUARY:
                                    monthofyear.setJan(true);
                                    break;
                                case FEBRUAY:
                                    monthofyear.setFeb(true);
                                    break;
                                case MARCH:
                                    monthofyear.setMar(true);
                                    break;
                                case APRIL:
                                    monthofyear.setApr(true);
                                    break;
                                case MAY:
                                    monthofyear.setMay(true);
                                    break;
                                case JUNE:
                                    monthofyear.setJun(true);
                                    break;
                                case JULY:
                                    monthofyear.setJul(true);
                                    break;
                                case AUGUST:
                                    monthofyear.setAug(true);
                                    break;
                                case SEPTEMBER:
                                    monthofyear.setSep(true);
                                    break;
                                case OCTOBER:
                                    monthofyear.setOct(true);
                                    break;
                                case NOVEMBER:
                                    monthofyear.setNov(true);
                                    break;
                                case DECEMBER:
                                    monthofyear.setDec(true);
                                    break;
                                }
                            }
                        }
                        break;
                    }

                    // Constraint dates use the format "yyyy/MM/dd" and times use "HH:mm:ss". For
                    // example, "2020/01/31" and "18:30:00" are accepted. A new formatter is
                    // created per rule, so nothing is shared between calls.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
                    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

                    Timerule.Recurrence.Constraint constraint = factory.createTimeruleRecurrenceConstraint();
                    rec.setConstraint(constraint);
                    // One calendar is reused for every constraint field. If a value fails to
                    // parse, the error is printed and the calendar keeps its previous value, so
                    // that field repeats the value set before it (or the current moment for the
                    // start date).
                    GregorianCalendar constraintCal = new GregorianCalendar(Locale.getDefault());
                    try {
                        constraintCal.setTime(sdfDate.parse(recurrence.getStartDate()));
                    } catch (NullPointerException | ParseException e) {
                        e.printStackTrace();
                    }
                    // The start date and start time are always written, even when parsing fails.
                    // The end values are written only when they are present.
                    constraint.setStartdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(constraintCal));
                    try {
                        // A time parsed on its own has the date fields of the formatter's base
                        // date. The start time therefore carries that date, not the start date.
                        constraintCal.setTime(sdfTime.parse(recurrence.getStartTime()));
                    } catch (NullPointerException | ParseException e) {
                        e.printStackTrace();
                    }
                    constraint.setStarttime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(constraintCal));
                    if (recurrence.getEndDate() != null) {
                        try {
                            constraintCal.setTime(sdfDate.parse(recurrence.getEndDate()));
                        } catch (NullPointerException | ParseException e) {
                            e.printStackTrace();
                        }
                        constraint.setEnddate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(constraintCal));
                    }
                    if (recurrence.getEndTime() != null) {
                        try {
                            constraintCal.setTime(sdfTime.parse(recurrence.getEndTime()));
                        } catch (NullPointerException | ParseException e) {
                            e.printStackTrace();
                        }
                        constraint.setEndtime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(constraintCal));
                    }

                    // The exception element is always attached, even when it holds neither fixed
                    // dates nor weekdays.
                    Timerule.Recurrence.Exception exception = factory.createTimeruleRecurrenceException();
                    rec.setException(exception);
                    if (recurrence.getAllFixedDateExceptions() != null && recurrence.getAllFixedDateExceptions().length > 0) {
                        Timerule.Recurrence.Exception.Fixed fixed = factory.createTimeruleRecurrenceExceptionFixed();
                        exception.setFixed(fixed);
                        String[] dates = recurrence.getAllFixedDateExceptions();
                        GregorianCalendar exceptionCal = new GregorianCalendar(Locale.getDefault());
                        // Fixed exception dates use the "yyyy/MM/dd" format. A date that cannot be
                        // parsed is printed and skipped, and the remaining dates are still added.
                        for (String date : dates) {
                            try {
                                exceptionCal.setTime(sdfDate.parse(date));
                                fixed.getDate().add(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(exceptionCal));
                            } catch (NullPointerException | ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (recurrence.getWeekDayExceptions() != null && recurrence.getWeekDayExceptions().getAllWeekDays() != null && recurrence.getWeekDayExceptions().getAllWeekDays().length > 0) {
                        Timerule.Recurrence.Exception.Weekdays weekdays = factory.createTimeruleRecurrenceExceptionWeekdays();
                        exception.setWeekdays(weekdays);
                        WeekDay[] wds = recurrence.getWeekDayExceptions().getAllWeekDays();
                        for (WeekDay wd : wds) {
                            switch (wd) {
                            case MONDAY:
                                weekdays.setMon(true);
                                break;
                            case TUESDAY:
                                weekdays.setTue(true);
                                break;
                            case WEDNESDAY:
                                weekdays.setWed(true);
                                break;
                            case THURSDAY:
                                weekdays.setThu(true);
                                break;
                            case FRIDAY:
                                weekdays.setFri(true);
                                break;
                            case SATURDAY:
                                weekdays.setSat(true);
                                break;
                            case SUNDAY:
                                weekdays.setSun(true);
                                break;
                            }
                        }
                    }

                }
                data.getTimerule().add(elem);
            }
        } else {
            items = objects.get("timerules.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getTimeruleoverview().add(elem);
                }
            }
        }
        items = objects.get("debitors");
        if (items != null) {
            Debitor elem;
            for (List<Object> item : items) {
                elem = factory.createDebitor();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));

                // A debitor always gets exactly one natural person and exactly one postal address,
                // built from columns 6 to 20.
                Debitor.Naturalperson natpers = factory.createDebitorNaturalperson();
                elem.setNaturalperson(natpers);
                natpers.setFirstname(StringEscapeUtils.escapeXml((String) item.get(6)));
                natpers.setMiddlename(StringEscapeUtils.escapeXml((String) item.get(7)));
                natpers.setLastname(StringEscapeUtils.escapeXml((String) item.get(8)));

                Debitor.Postaladdress postaddr = factory.createDebitorPostaladdress();
                elem.getPostaladdress().add(postaddr);
                postaddr.setStreet(StringEscapeUtils.escapeXml((String) item.get(9)));
                postaddr.setStreetnumber(StringEscapeUtils.escapeXml((String) item.get(10)));
                postaddr.setStreet2(StringEscapeUtils.escapeXml((String) item.get(11)));
                postaddr.setStreet3(StringEscapeUtils.escapeXml((String) item.get(12)));
                postaddr.setZipcode(StringEscapeUtils.escapeXml((String) item.get(13)));
                postaddr.setCity(StringEscapeUtils.escapeXml((String) item.get(14)));
                postaddr.setState(StringEscapeUtils.escapeXml((String) item.get(15)));
                postaddr.setCountry(StringEscapeUtils.escapeXml((String) item.get(16)));
                postaddr.setEmail(StringEscapeUtils.escapeXml((String) item.get(17)));
                postaddr.setTelephone(StringEscapeUtils.escapeXml((String) item.get(18)));
                postaddr.setMobile(StringEscapeUtils.escapeXml((String) item.get(19)));
                postaddr.setFax(StringEscapeUtils.escapeXml((String) item.get(20)));

                // Column 21 holds the debitor's voucher rows, which must be a non-null list.
                // Within it, amounts are Doubles and references are Integers, not strings.
                List<List<Object>> vchs = (List<List<Object>>) item.get(21);
                Debitor.Voucher voucher;
                int article;
                for (List<Object> v : vchs) {
                    voucher = factory.createDebitorVoucher();
                    elem.getVoucher().add(voucher);
                    voucher.setNumber(Integer.valueOf((String) v.get(0)));
                    voucher.setCode(StringEscapeUtils.escapeXml((String) v.get(2)));
                    String type = (String) v.get(4);
                    // Vtype.fromValue maps the type string in column 4 to the enum. A value it
                    // does not know is not handled here.
                    voucher.setType(Vtype.fromValue(type));
                    voucher.setTransactionbalance((Double) v.get(5));
                    voucher.setStartbalance((Double) v.get(6));
                    voucher.setNegativebalance((Double) v.get(7));
                    voucher.setQrcode(StringEscapeUtils.escapeXml((String) v.get(8)));
                    voucher.setFinancialserviceprovider((Integer) v.get(10));
                    List<Integer> articles = (List<Integer>) v.get(11);
                    // Article references are optional. A null or empty list adds none.
                    if (articles != null && articles.size() > 0) {
                        for (Integer a : articles) {
                            article = a.intValue();
                            voucher.getArticles().add(Integer.valueOf(article));
                        }
                    }
                }
                data.getDebitor().add(elem);
            }
        } else {
            items = objects.get("debitors.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getDebitoroverview().add(elem);
                }
            }
        }

        items = objects.get("vouchers");
        if (items != null) {
            Voucher elem;
            int article;
            for (List<Object> item : items) {
                elem = factory.createVoucher();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                String type = (String) item.get(4);
                elem.setType(Vtype.fromValue(type));
                elem.setTransactionbalance((Double) item.get(5));
                elem.setStartbalance((Double) item.get(6));
                elem.setNegativebalance((Double) item.get(7));
                elem.setQrcode(StringEscapeUtils.escapeXml((String) item.get(8)));
                elem.setDebitor((Integer) item.get(9));
                elem.setFinancialserviceprovider((Integer) item.get(10));
                // The voucher is added to the data before its articles are filled in. This is
                // harmless, because the same object is updated afterwards.
                data.getVoucher().add(elem);

                List<Integer> articles = (List<Integer>) item.get(11);
                if (articles != null && articles.size() > 0) {
                    for (Integer a : articles) {
                        article = a.intValue();
                        elem.getArticles().add(Integer.valueOf(article));
                    }
                }
            }
        }

        items = objects.get("businessoverview");
        if (items != null) {
            Businessspan o;
            GregorianCalendar cal;
            for (List<Object> item : items) {
                // Rows that are null or have no business date are skipped. The business date must
                // be a java.sql.Date, while the first and last actions are Timestamps.
                if (item != null && item.get(1) != null) {
                    o = factory.createBusinessspan();
                    o.setZcount((Integer) item.get(0));
                    cal = new GregorianCalendar();
                    cal.setTime(new Date(((java.sql.Date) item.get(1)).getTime()));
                    o.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                    if (item.get(2) != null) {
                        cal = new GregorianCalendar();
                        cal.setTime(new Date(((Timestamp) item.get(2)).getTime()));
                        o.setFirstaction(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                    }
                    if (item.get(3) != null) {
                        cal = new GregorianCalendar();
                        cal.setTime(new Date(((Timestamp) item.get(3)).getTime()));
                        o.setLastaction(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                    }
                    data.getBusinessoverview().add(o);
                }
            }
        }

        // The failure rows get their own timereporting element. When the data key below is also
        // present, the output holds two timereporting elements.
        items = objects.get("timereporting.failure");
        if (items != null) {
            Timereporting o = factory.createTimereporting();
            data.getTimereporting().add(o);
            Timereporting.Failure f;
            for (List<Object> item : items) {
                f = factory.createTimereportingFailure();
                f.setCode((String) item.get(0));
                f.setValue((String) item.get(1));
                o.getFailure().add(f);
            }
        }

        items = objects.get("timereporting");
        if (items != null) {
            GregorianCalendar cal;
            Timereporting tr = factory.createTimereporting();
            data.getTimereporting().add(tr);
            Timereportingtype trt;
            for (List<Object> item : items) {
                trt = factory.createTimereportingtype();
                tr.getTimereporting().add(trt);
                // One calendar serves the business date, start and end of each row. Every value is
                // set before it is converted, so nothing carries over. The end time is optional.
                cal = new GregorianCalendar();
                cal.setTime(new Date(((Date) item.get(0)).getTime()));
                trt.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                trt.setZcount((Integer) item.get(1));
                trt.setPersonnumber((Integer) item.get(2));
                cal.setTime(new Date(((Date) item.get(3)).getTime()));
                trt.setStart(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                if (item.get(4) != null) {
                    cal.setTime(new Date(((Date) item.get(4)).getTime()));
                    trt.setEnd(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                }
            }
        }

        // create "revenuedata" section
        items = objects.get("revenue.failure");
        // Revenue failures go into a separate revenue-data element that is added before any of the
        // numbered data sets.
        if (items != null) {
            Revenuedata o = factory.createRevenuedata();
            data.getRevenuedata().add(o);
            Revenuedata.Failure f;
            for (List<Object> item : items) {
                f = factory.createRevenuedataFailure();
                f.setCode((String) item.get(0));
                f.setValue((String) item.get(1));
                o.getFailure().add(f);
            }
        }
        int idx = 0;
        // The revenue sets come under the keys "revenue.data.0", "revenue.data.1" and so on.
        // Because idx is post-incremented, the first lookup is index 0. The loop stops at the
        // first missing index, so any set after a gap in the numbering is never read.
        while ((items = objects.get("revenue.data." + (idx++))) != null) {
            if (items != null) {
                Revenuedata o = factory.createRevenuedata();
                data.getRevenuedata().add(o);
                Revenuetype r = null;
                Revenuetype.Article a;
                Revenuetype.Finance f;
                boolean isFirst = true;
                boolean includeTables = false;
                Integer runningZCount = null;
                Long runningTableId = null;
                GregorianCalendar cal = new GregorianCalendar();

                List<Long> tableIds = new ArrayList<>();

                // This sorts the caller's row list in place by the Integer z-count in column 0. If
                // the cast or compareTo throws, for example because column 0 is null or not an
                // Integer, the pair is treated as equal. Collections.sort is stable, so rows with
                // equal z-counts keep their incoming order. That order decides which row comes
                // first and in what order tables appear.
                Collections.sort(items, new Comparator<List<Object>>() {
                    @Override
                    public int compare(List<Object> o1, List<Object> o2) {
                        try {
                            return ((Integer) o1.get(0)).compareTo(((Integer) o2.get(0)));
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });

                for (List<Object> item : items) {
                    // The first row after sorting acts as a header and never becomes an article or
                    // finance entry. It opens a revenue element only when it carries a z-count
                    // (column 0) or a business date (column 1). In this row, column 3 holds the
                    // include-tables flag.
                    if (isFirst) {
                        if (item.get(0) != null || item.get(1) != null) {
                            r = factory.createRevenuetype();
                            o.getRevenue().add(r);
                            if (item.get(0) != null)
                                r.setZcount((Integer) item.get(0));
                            if (item.get(1) != null) {
                                cal.setTime(new Date(((Date) item.get(1)).getTime()));
                                r.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                            }
                        }
                        includeTables = true;
                        // includeTables starts as true. It changes only when column 3 of the
                        // header row is a Boolean; any other type is caught as a
                        // ClassCastException and leaves it true.
                        try {
                            includeTables = (Boolean) item.get(3);
                        } catch (ClassCastException exc) {}
                        isFirst = false;
                        // The header's z-count seeds the running value. The first data row with
                        // the same z-count therefore adds to the header's revenue element instead
                        // of opening a second one.
                        runningZCount = (Integer) item.get(0);
                        continue;
                    }
                    // A new revenue element starts whenever the z-count changes between
                    // consecutive sorted rows, or when no z-count is running yet. For example,
                    // rows with z-counts 5, 5, 6 give two revenue elements. Unlike the header,
                    // these rows must carry a business date in column 1.
                    if (runningZCount == null || !runningZCount.equals(item.get(0))) {
                        r = factory.createRevenuetype();
                        o.getRevenue().add(r);
                        r.setZcount((Integer) item.get(0));
                        cal.setTime(new Date(((Date) item.get(1)).getTime()));
                        r.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                        runningZCount = (Integer) item.get(0);
                        // Clearing the running table id makes sure the first row of each new
                        // z-count can emit its table element.
                        runningTableId = null;

                    }
                    // A table element is written at most once per table id (column 9) within one
                    // revenue.data set. Consecutive rows with the same id are skipped through
                    // runningTableId. A non-consecutive repeat is skipped through tableIds, which
                    // is shared across all z-counts of the set. With tables included, column 9
                    // must be a Long on every row.
                    if (includeTables && (runningTableId == null || (runningTableId.longValue() != ((Long) item.get(9)).longValue() && !tableIds.contains(item.get(9))))) {
                        tableIds.add((Long) item.get(9));
                        Revenuetype.Table t = factory.createRevenuetypeTable();
                        t.setNumber(StringEscapeUtils.escapeXml((String) item.get(2)));
                        if (item.get(3) != null && ((Integer) item.get(3)).intValue() != 0)
                            t.setFgcn((Integer) item.get(3));
                        // Document and bill are copied as Integers and may be null. The Fgcn and
                        // the parent id are left out when they are zero.
                        t.setDocument((Integer) item.get(4));
                        t.setBill((Integer) item.get(5));
                        if (item.get(6) != null) {
                            cal.setTime(new Date(((Date) item.get(6)).getTime()));
                            t.setPrinttime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                        }
                        t.setAccountingtype((String) item.get(7));
                        if (item.get(8) != null && ((Long) item.get(8)).longValue() != 0)
                            t.setParentid((Long) item.get(8));
                        t.setId((Long) item.get(9));

                        // Columns 35 to 42 are optional trailing columns. Each is read only when
                        // the row is long enough, so rows of 34 to 44 columns are all accepted.
                        // For example, a 36-column row yields billing data but no signature or VAT
                        // sums.
                        if (item.size() >= 36 && item.get(35) != null)
                            t.setBillingdata(StringEscapeUtils.escapeXml((String) item.get(35)));
                        if (item.size() >= 37 && item.get(36) != null)
                            t.setSignature(StringEscapeUtils.escapeXml((String) item.get(36)));
                        // Zero amounts and zero counts in the trailing columns are left out of the
                        // table element instead of being written as 0.
                        if (item.size() >= 38 && item.get(37) != null && ((Long) item.get(37)).longValue() != 0)
                            t.setVat1Sum(MathImpl.getInstance().convert(appctx, (Long) item.get(37)));
                        if (item.size() >= 39 && item.get(38) != null && ((Long) item.get(38)).longValue() != 0)
                            t.setVat2Sum(MathImpl.getInstance().convert(appctx, (Long) item.get(38)));
                        if (item.size() >= 40 && item.get(39) != null && ((Integer) item.get(39)).intValue() != 0)
                            t.setNbrAdults((Integer) item.get(39));
                        if (item.size() >= 41 && item.get(40) != null && ((Integer) item.get(40)).intValue() != 0)
                            t.setNbrChildren((Integer) item.get(40));
                        if (item.size() >= 42 && item.get(41) != null && ((Integer) item.get(41)).intValue() != 0)
                            t.setNbrInfants((Integer) item.get(41));
                        if (item.size() >= 43 && item.get(42) != null && ((Integer) item.get(42)).intValue() != 0)
                            t.setDebitorNumber((Integer) item.get(42));

                        // Tables, articles and finance entries go into one mixed list in row
                        // order. A table therefore always comes before the first article or
                        // finance entry that references it in the same revenue element.
                        r.getTableOrArticleOrFinance().add(t);
                        runningTableId = (Long) item.get(9);
                    }
                    // A nonzero article number in column 22 marks the row as an article. Zero
                    // marks it as a finance entry, and the finance number is then read from column
                    // 21.
                    if (getInt(item, 22) != 0) {
                        a = factory.createRevenuetypeArticle();
                        // The table id is referenced only when tables are included. Otherwise no
                        // table elements exist to point to.
                        if (includeTables) {
                            a.setTableid((Long) item.get(9));
                        }
                        // A parent id of 0 in column 33 means there is no parent, and the element
                        // is left out.
                        if (item.get(33) != null && ((Long) item.get(33)).longValue() != 0)
                            a.setParentid((Long) item.get(33));
                        a.setId((Long) item.get(10));
                        a.setTerminal(getInt(item, 11));
                        a.setWaiter(getInt(item, 12));
                        a.setWaiterperson(getInt(item, 13));
                        a.setMasterwaiter(getInt(item, 14));
                        a.setMasterwaiterperson(getInt(item, 15));
                        a.setWaiterteam(getInt(item, 16));
                        a.setSite(getInt(item, 17));
                        a.setSituation(getInt(item, 18));
                        a.setMenucard(getInt(item, 19));
                        a.setVat(getInt(item, 20));
                        a.setFinance(getInt(item, 21));
                        a.setArticle(getInt(item, 22));
                        // A parent article of 0 is likewise left out.
                        if (getLong(item, 23) != 0)
                            a.setParent(getLong(item, 23));
                        a.setPricelevel(getInt(item, 24));
                        a.setSortorder(getInt(item, 25));
                        // The article signature is copied as it is, without escaping.
                        a.setSignature((String) item.get(26));
                        cal.setTime(new Date(((Date) item.get(27)).getTime()));
                        a.setBookdatetime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                        // The count arrives as a BigDecimal and is truncated to a long, so 2.5
                        // becomes 2.
                        a.setCount(((BigDecimal) item.get(28)).longValue());
                        // Amount, price per unit and balance are stored as Long values and
                        // converted through MathImpl with the application context. The balance
                        // column is a BigDecimal, so it is truncated to a long first.
                        a.setAmount(MathImpl.getInstance().convert(appctx, (Long) item.get(29)));
                        a.setPriceperunit(MathImpl.getInstance().convert(appctx, (Long) item.get(30)));
                        a.setBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(((BigDecimal) item.get(31)).longValue())));
                        if (item.get(32) != null) {
                            String addinfo = "" + item.get(32);
                            // Additional info is passed on only when it is a base64 data URI of a
                            // PNG image or of plain text. Any other content is dropped. Column 32
                            // may be any type, because it is turned into a string by
                            // concatenation.
                            if (addinfo.startsWith("data:image/png;base64,") || addinfo.startsWith("data:text/plain;base64,")) {
                                a.setAddinfo(StringEscapeUtils.escapeXml(addinfo));
                            }
                        }
                        // The article name in column 34 exists only in rows of at least 35
                        // columns. The captive-supply flag in column 43 needs at least 44 columns.
                        if (item.size() >= 35)
                            a.setArticlename(StringEscapeUtils.escapeXml((String) item.get(34)));
                        if (item.size() >= 44)
                          a.setCaptiveSupply(getInt(item, 43));
                        r.getTableOrArticleOrFinance().add(a);
                    } else {
                        f = factory.createRevenuetypeFinance();
                        if (includeTables) {
                            f.setTableid((Long) item.get(9));
                        }
                        if (item.get(33) != null && ((Long) item.get(33)).longValue() != 0)
                            f.setParentid((Long) item.get(33));
                        f.setId((Long) item.get(10));
                        f.setTerminal(getInt(item, 11));
                        f.setWaiter(getInt(item, 12));
                        f.setWaiterperson(getInt(item, 13));
                        f.setMasterwaiter(getInt(item, 14));
                        f.setMasterwaiterperson(getInt(item, 15));
                        f.setWaiterteam(getInt(item, 16));
                        f.setSite(getInt(item, 17));
                        f.setSituation(getInt(item, 18));
                        f.setMenucard(getInt(item, 19));
                        f.setFinance(getInt(item, 21));
                        if (item.size() >= 35)
                            f.setFinancename(StringEscapeUtils.escapeXml((String) item.get(34)));
                        // Finance entries with finance number 20 or 21 never get a signature. All
                        // other finance numbers copy column 26.
                        if (!(getInt(item, 21) == 20) && !(getInt(item, 21) == 21))
                            f.setSignature((String) item.get(26));
                        cal.setTime(new Date(((Date) item.get(27)).getTime()));
                        f.setBookdatetime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                        // A finance entry carries only a balance, with no count, amount or unit
                        // price as an article has.
                        f.setBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(((BigDecimal) item.get(31)).longValue())));
                        if (item.get(32) != null) {
                            String addinfo = "" + item.get(32);
                            if (addinfo.startsWith("data:image/png;base64,") || addinfo.startsWith("data:text/plain;base64,")) {
                                f.setAddinfo(StringEscapeUtils.escapeXml(addinfo));
                            }
                        }
                        r.getTableOrArticleOrFinance().add(f);
                    }
                }
            }
        }
        // Marshalling happens only after all sections are built. The result is the complete
        // document as bytes.
        byte[] marshalled = marshal(replication);
        // the document may hold user passwords, so only its size is logged
        System.out.println("ToXml: " + marshalled.length + " bytes");
        return marshalled;
    }

}
