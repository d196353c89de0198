/*
 * Maps the revenuetype XML type to Java objects through JAXB. The outer object carries a business
 * date and a zcount as attributes, plus one mixed list that holds table, article and finance
 * children in document order. Each child element is bound to one of the three nested static
 * classes: the element name picks the class on unmarshal, and the runtime class picks the element
 * name on marshal. Every class uses field access, so JAXB reads and writes the fields directly,
 * and the accessors serve only callers of the implemented interfaces. Wrapper fields may be null
 * and are then left out of the output, while primitive fields are always written and hold zero
 * when absent.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Revenuetype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Field access binds the annotated fields rather than the getter and setter pairs. propOrder names
 * only the list field, because businessdate and zcount are attributes and XML attributes have no
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "revenuetype", namespace = "http://www.pos-vendor.example/replication", propOrder = {
    "tableOrArticleOrFinance"
})
public class RevenuetypeImpl implements Revenuetype {
   
    // Each list entry is marshalled under the element name paired with its runtime class, so a
    // TableImpl becomes table and a FinanceImpl becomes finance. On unmarshal, the element name
    // decides which class is instantiated. The list is typed Object, so the compiler accepts any
    // entry, but the element mapping covers only these three classes.
    @XmlElements({
        @XmlElement(name = "table", type = TableImpl.class),
        @XmlElement(name = "article", type = ArticleImpl.class),
        @XmlElement(name = "finance", type = FinanceImpl.class)
    })
    protected List<Object> tableOrArticleOrFinance;
    // The date schema type writes the calendar in date-only form, without a time of day. A null
    // value leaves the attribute out.
    @XmlAttribute(name = "businessdate")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar businessdate;
    // This is a primitive int, so input without the attribute leaves 0 here, which looks the same
    // as an explicit zcount of 0. The attribute is always written on output.
    @XmlAttribute(name = "zcount", required = true)
    protected int zcount;

    // Creates the list on first call, so callers never receive null, and returns the live list
    // rather than a copy. There is no setter, so adding to or removing from the returned list is
    // the only way to change the children. The order kept in that list is the order in which
    // table, article and finance elements are written.
    @Override
    public List<Object> getTableOrArticleOrFinance() {
        if (tableOrArticleOrFinance == null) {
            tableOrArticleOrFinance = new ArrayList<Object>();
        }
        return this.tableOrArticleOrFinance;
    }

    @Override
    public XMLGregorianCalendar getBusinessdate() {
        return businessdate;
    }

    // Stores the caller's calendar reference itself, so later changes to that object show up in
    // this record.
    @Override
    public void setBusinessdate(XMLGregorianCalendar value) {
        this.businessdate = value;
    }

    @Override
    public int getZcount() {
        return zcount;
    }

    // Any int is accepted unchecked, including 0 and negative values.
    @Override
    public void setZcount(int value) {
        this.zcount = value;
    }

    // An article entry of the mixed list. name = "" makes this an anonymous type, declared inline
    // under the article element rather than as a named schema type. propOrder fixes the output
    // order of the child elements. Every mapped field must appear in it, or JAXB rejects the class
    // when the context is built, so a new field needs an entry there as well.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "id",
        "parentid",
        "tableid",
        "terminal",
        "waiter",
        "waiterperson",
        "masterwaiter",
        "masterwaiterperson",
        "waiterteam",
        "site",
        "situation",
        "menucard",
        "vat",
        "finance",
        "captiveSupply",
        "article",
        "articlename",
        "parent",
        "pricelevel",
        "sortorder",
        "signature",
        "bookdatetime",
        "count",
        "amount",
        "priceperunit",
        "balance",
        "addinfo"
    })
    public static class ArticleImpl implements Revenuetype.Article {

        // id, parentid and tableid are Long, so each may be null and is then not written.
        // TableImpl, by contrast, keeps its own id as a primitive long.
        protected Long id;
        protected Long parentid;
        protected Long tableid;
        // Primitive int fields such as terminal, waiter, waiterperson, site, menucard, vat,
        // finance and article are always written, as 0 if never set. An element missing on input
        // also leaves 0.
        protected int terminal;
        protected int waiter;
        protected int waiterperson;
        // Integer fields can be null, so unlike the int fields beside them they can tell an absent
        // value from 0.
        protected Integer masterwaiter;
        protected Integer masterwaiterperson;
        protected Integer waiterteam;
        protected int site;
        protected Integer situation;
        protected int menucard;
        protected int vat;
        protected int finance;
        // The XML name captive_supply differs from the Java field name, so renaming either side
        // needs this annotation kept in step.
        @XmlElement(name = "captive_supply")
        protected Integer captiveSupply;
        protected int article;
        protected String articlename;
        protected Long parent;
        protected Integer pricelevel;
        protected Integer sortorder;
        // signature, bookdatetime and addinfo are the elements this class marks required. The flag
        // shapes the schema mapping only, and the field itself can still hold null.
        @XmlElement(required = true)
        protected String signature;
        // The dateTime schema type carries a time of day, unlike the date-only businessdate on the
        // outer type.
        @XmlElement(required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar bookdatetime;
        // Of the four numeric values that follow, only amount is a nullable wrapper. count is a
        // primitive long, and priceperunit and balance are primitive doubles that read 0.0 when
        // unset.
        protected long count;
        protected Double amount;
        protected double priceperunit;
        protected double balance;
        @XmlElement(required = true)
        protected String addinfo;

        // Returns null when no id element was present. A caller that unboxes the result to long
        // gets a NullPointerException in that case, so it must check first.
        @Override
        public Long getId() {
            return id;
        }

        @Override
        public void setId(Long value) {
            this.id = value;
        }

        @Override
        public Long getParentid() {
            return parentid;
        }

        @Override
        public void setParentid(Long value) {
            this.parentid = value;
        }

        @Override
        public Long getTableid() {
            return tableid;
        }

        @Override
        public void setTableid(Long value) {
            this.tableid = value;
        }

        @Override
        public int getTerminal() {
            return terminal;
        }

        @Override
        public void setTerminal(int value) {
            this.terminal = value;
        }

        @Override
        public int getWaiter() {
            return waiter;
        }

        @Override
        public void setWaiter(int value) {
            this.waiter = value;
        }

        @Override
        public int getWaiterperson() {
            return waiterperson;
        }

        @Override
        public void setWaiterperson(int value) {
            this.waiterperson = value;
        }

        @Override
        public Integer getMasterwaiter() {
            return masterwaiter;
        }

        @Override
        public void setMasterwaiter(Integer value) {
            this.masterwaiter = value;
        }

        @Override
        public Integer getMasterwaiterperson() {
            return masterwaiterperson;
        }

        @Override
        public void setMasterwaiterperson(Integer value) {
            this.masterwaiterperson = value;
        }

        @Override
        public Integer getWaiterteam() {
            return waiterteam;
        }

        @Override
        public void setWaiterteam(Integer value) {
            this.waiterteam = value;
        }

        @Override
        public int getSite() {
            return site;
        }

        @Override
        public void setSite(int value) {
            this.site = value;
        }

        @Override
        public Integer getSituation() {
            return situation;
        }

        @Override
        public void setSituation(Integer value) {
            this.situation = value;
        }

        @Override
        public int getMenucard() {
            return menucard;
        }

        @Override
        public void setMenucard(int value) {
            this.menucard = value;
        }

        @Override
        public int getVat() {
            return vat;
        }

        @Override
        public void setVat(int value) {
            this.vat = value;
        }

        @Override
        public int getFinance() {
            return finance;
        }

        @Override
        public void setFinance(int value) {
            this.finance = value;
        }

        @Override
        public Integer getCaptiveSupply() {
            return captiveSupply;
        }

        @Override
        public void setCaptiveSupply(Integer value) {
            this.captiveSupply = value;
        }

        @Override
        public int getArticle() {
            return article;
        }

        @Override
        public void setArticle(int value) {
            this.article = value;
        }

        // May return null, because articlename is neither primitive nor marked required.
        @Override
        public String getArticlename() {
            return articlename;
        }

        @Override
        public void setArticlename(String value) {
            this.articlename = value;
        }

        @Override
        public Long getParent() {
            return parent;
        }

        @Override
        public void setParent(Long value) {
            this.parent = value;
        }

        @Override
        public Integer getPricelevel() {
            return pricelevel;
        }

        @Override
        public void setPricelevel(Integer value) {
            this.pricelevel = value;
        }

        @Override
        public Integer getSortorder() {
            return sortorder;
        }

        @Override
        public void setSortorder(Integer value) {
            this.sortorder = value;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        @Override
        public void setSignature(String value) {
            this.signature = value;
        }

        @Override
        public XMLGregorianCalendar getBookdatetime() {
            return bookdatetime;
        }

        @Override
        public void setBookdatetime(XMLGregorianCalendar value) {
            this.bookdatetime = value;
        }

        // count is a long and not an int, so it holds values beyond the int range.
        @Override
        public long getCount() {
            return count;
        }

        @Override
        public void setCount(long value) {
            this.count = value;
        }

        // May return null, unlike getPriceperunit and getBalance, which return 0.0 when unset.
        @Override
        public Double getAmount() {
            return amount;
        }

        @Override
        public void setAmount(Double value) {
            this.amount = value;
        }

        @Override
        public double getPriceperunit() {
            return priceperunit;
        }

        @Override
        public void setPriceperunit(double value) {
            this.priceperunit = value;
        }

        @Override
        public double getBalance() {
            return balance;
        }

        @Override
        public void setBalance(double value) {
            this.balance = value;
        }

        @Override
        public String getAddinfo() {
            return addinfo;
        }

        @Override
        public void setAddinfo(String value) {
            this.addinfo = value;
        }
    }

    // A finance entry of the mixed list. It shares the leading id, table, terminal, waiter, site,
    // situation and menucard fields with ArticleImpl. It has no vat, article, count, amount or
    // priceperunit fields and adds financename. As in ArticleImpl, propOrder must list every
    // mapped field.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "id",
        "parentid",
        "tableid",
        "terminal",
        "waiter",
        "waiterperson",
        "masterwaiter",
        "masterwaiterperson",
        "waiterteam",
        "site",
        "situation",
        "menucard",
        "finance",
        "financename",
        "signature",
        "bookdatetime",
        "balance",
        "addinfo"
    })
    public static class FinanceImpl implements Revenuetype.Finance {

        // A nullable Long like the article id, so an absent id stays null rather than 0.
        protected Long id;
        protected Long parentid;
        protected Long tableid;
        protected int terminal;
        protected int waiter;
        protected int waiterperson;
        protected Integer masterwaiter;
        protected Integer masterwaiterperson;
        protected Integer waiterteam;
        protected int site;
        protected Integer situation;
        protected int menucard;
        protected int finance;
        // financename is required here, while signature, unlike in ArticleImpl, carries no
        // required flag.
        @XmlElement(required = true)
        protected String financename;
        protected String signature;
        @XmlElement(required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar bookdatetime;
        // A primitive double, so an absent balance element reads as 0.0 and is always written on
        // output.
        protected double balance;
        @XmlElement(required = true)
        protected String addinfo;

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public void setId(Long value) {
            this.id = value;
        }

        @Override
        public Long getParentid() {
            return parentid;
        }

        @Override
        public void setParentid(Long value) {
            this.parentid = value;
        }

        @Override
        public Long getTableid() {
            return tableid;
        }

        @Override
        public void setTableid(Long value) {
            this.tableid = value;
        }

        @Override
        public int getTerminal() {
            return terminal;
        }

        @Override
        public void setTerminal(int value) {
            this.terminal = value;
        }

        @Override
        public int getWaiter() {
            return waiter;
        }

        @Override
        public void setWaiter(int value) {
            this.waiter = value;
        }

        @Override
        public int getWaiterperson() {
            return waiterperson;
        }

        @Override
        public void setWaiterperson(int value) {
            this.waiterperson = value;
        }

        @Override
        public Integer getMasterwaiter() {
            return masterwaiter;
        }

        @Override
        public void setMasterwaiter(Integer value) {
            this.masterwaiter = value;
        }

        @Override
        public Integer getMasterwaiterperson() {
            return masterwaiterperson;
        }

        @Override
        public void setMasterwaiterperson(Integer value) {
            this.masterwaiterperson = value;
        }

        @Override
        public Integer getWaiterteam() {
            return waiterteam;
        }

        @Override
        public void setWaiterteam(Integer value) {
            this.waiterteam = value;
        }

        @Override
        public int getSite() {
            return site;
        }

        @Override
        public void setSite(int value) {
            this.site = value;
        }

        // Returns null when no situation element was given, whereas getSite returns 0 in that
        // case.
        @Override
        public Integer getSituation() {
            return situation;
        }

        @Override
        public void setSituation(Integer value) {
            this.situation = value;
        }

        @Override
        public int getMenucard() {
            return menucard;
        }

        @Override
        public void setMenucard(int value) {
            this.menucard = value;
        }

        @Override
        public int getFinance() {
            return finance;
        }

        @Override
        public void setFinance(int value) {
            this.finance = value;
        }

        @Override
        public String getFinancename() {
            return financename;
        }

        @Override
        public void setFinancename(String value) {
            this.financename = value;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        @Override
        public void setSignature(String value) {
            this.signature = value;
        }

        @Override
        public XMLGregorianCalendar getBookdatetime() {
            return bookdatetime;
        }

        @Override
        public void setBookdatetime(XMLGregorianCalendar value) {
            this.bookdatetime = value;
        }

        @Override
        public double getBalance() {
            return balance;
        }

        @Override
        public void setBalance(double value) {
            this.balance = value;
        }

        @Override
        public String getAddinfo() {
            return addinfo;
        }

        @Override
        public void setAddinfo(String value) {
            this.addinfo = value;
        }
    }

    // A table entry of the mixed list, with its own field set. propOrder places number, fgcn,
    // document, bill and printtime before id, so on output id is not the first child as it is in
    // the two line types.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "number",
        "fgcn",
        "document",
        "bill",
        "printtime",
        "id",
        "parentid",
        "accountingtype",
        "billingdata",
        "signature",
        "vat1Sum",
        "vat2Sum",
        "nbrAdults",
        "nbrChildren",
        "nbrInfants",
        "debitorNumber"
    })
    public static class TableImpl implements Revenuetype.Table {

        // number is a String rather than a numeric type, and it is marked required.
        @XmlElement(required = true)
        protected String number;
        // fgcn and bill are nullable Integers, while document between them is a primitive int that
        // is always written.
        protected Integer fgcn;
        protected int document;
        protected Integer bill;
        // printtime carries date and time of day, and it is left out when null because it has no
        // required flag.
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar printtime;
        // Unlike in ArticleImpl and FinanceImpl, this id is a primitive long, so it is always
        // written and reads 0 when absent.
        protected long id;
        protected Long parentid;
        // accountingtype is the only required element besides number. billingdata and signature
        // may be null.
        @XmlElement(required = true)
        protected String accountingtype;
        protected String billingdata;
        protected String signature;
        // The element names vat1sum and vat2sum are lower case and differ from the camel-case
        // field names. Both are Double, so each may be null and is then omitted.
        @XmlElement(name = "vat1sum")
        protected Double vat1Sum;
        @XmlElement(name = "vat2sum")
        protected Double vat2Sum;
        // The three guest counts and debitorNumber use underscore element names. They are all
        // nullable Integers, so a missing count stays null rather than 0.
        @XmlElement(name = "nbr_adults")
        protected Integer nbrAdults;
        @XmlElement(name = "nbr_children")
        protected Integer nbrChildren;
        @XmlElement(name = "nbr_infants")
        protected Integer nbrInfants;
        @XmlElement(name = "debitor_number")
        protected Integer debitorNumber;

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public void setNumber(String value) {
            this.number = value;
        }

        @Override
        public Integer getFgcn() {
            return fgcn;
        }

        @Override
        public void setFgcn(Integer value) {
            this.fgcn = value;
        }

        @Override
        public int getDocument() {
            return document;
        }

        @Override
        public void setDocument(int value) {
            this.document = value;
        }

        @Override
        public Integer getBill() {
            return bill;
        }

        @Override
        public void setBill(Integer value) {
            this.bill = value;
        }

        @Override
        public XMLGregorianCalendar getPrinttime() {
            return printtime;
        }

        @Override
        public void setPrinttime(XMLGregorianCalendar value) {
            this.printtime = value;
        }

        // Returns a primitive long, so unlike getParentid it can never be null.
        @Override
        public long getId() {
            return id;
        }

        @Override
        public void setId(long value) {
            this.id = value;
        }

        @Override
        public Long getParentid() {
            return parentid;
        }

        @Override
        public void setParentid(Long value) {
            this.parentid = value;
        }

        @Override
        public String getAccountingtype() {
            return accountingtype;
        }

        @Override
        public void setAccountingtype(String value) {
            this.accountingtype = value;
        }

        @Override
        public String getBillingdata() {
            return billingdata;
        }

        @Override
        public void setBillingdata(String value) {
            this.billingdata = value;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        @Override
        public void setSignature(String value) {
            this.signature = value;
        }

        @Override
        public Double getVat1Sum() {
            return vat1Sum;
        }

        @Override
        public void setVat1Sum(Double value) {
            this.vat1Sum = value;
        }

        @Override
        public Double getVat2Sum() {
            return vat2Sum;
        }

        @Override
        public void setVat2Sum(Double value) {
            this.vat2Sum = value;
        }

        @Override
        public Integer getNbrAdults() {
            return nbrAdults;
        }

        @Override
        public void setNbrAdults(Integer value) {
            this.nbrAdults = value;
        }

        @Override
        public Integer getNbrChildren() {
            return nbrChildren;
        }

        @Override
        public void setNbrChildren(Integer value) {
            this.nbrChildren = value;
        }

        @Override
        public Integer getNbrInfants() {
            return nbrInfants;
        }

        @Override
        public void setNbrInfants(Integer value) {
            this.nbrInfants = value;
        }

        @Override
        public Integer getDebitorNumber() {
            return debitorNumber;
        }

        @Override
        public void setDebitorNumber(Integer value) {
            this.debitorNumber = value;
        }
    }
}
