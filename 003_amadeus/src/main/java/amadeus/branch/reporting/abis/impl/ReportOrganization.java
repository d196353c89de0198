/*
 * Builds the native aggregation SQL for the child organization report and parses each returned
 * row. Category and type name, id and number each come back as one 'category|type' string and are
 * split apart here. The ORDER BY is what the generator's nested loops depend on to find runs of
 * equal keys.
 */
package amadeus.branch.reporting.abis.impl;

import java.util.Date;

class ReportOrganization {

    private int organizationId;
    private String fincatname;
    private String fincancetypeName;
    private Integer fincancetypeId;
    private Integer financetypenr;
    private Integer financecatId;
    private Integer financecatnr;
    private long balance;
    private java.util.Date bookingdate;
    private long balanceWithoutFactor;

    /**
     * The flag picks a from/until range filter or an exact match on a single date.
     */
    static String getSelcect(boolean twoDateValue) {

        StringBuilder ret = new StringBuilder();
        ret.append("SELECT Journal.organization_id, ");
        // Each CONCAT joins the category value and the type value with '|' so both fit in one
        // column; the constructor splits them at that character.
        ret.append("CONCAT(FinanceCategories.name, '|', FinanceTypes.name) as cname, ");
        ret.append("CONCAT( FinanceCategories.id, '|', FinanceTypes.id) as cids, ");
        ret.append("CONCAT( FinanceCategories.number, '|' ,FinanceTypes.number) as cnumbers, ");
        // balance applies the type's clearing_factor; balance2 is the plain sum of price_per_unit
        // times count.
        ret.append("Sum(Journal.price_per_unit*Journal.count*FinanceTypes.clearing_factor) AS balance, ");
        ret.append("Sum(Journal.price_per_unit*Journal.count) as balance2, ");
        ret.append("Journal.bookingdate ");
        ret.append("FROM (Journal INNER JOIN FinanceTypes ON (Journal.financetype_id = FinanceTypes.id) AND (Journal.organization_id = FinanceTypes.organization_id)) ");
        ret.append("INNER JOIN FinanceCategories ON (FinanceTypes.category_id = FinanceCategories.id) AND (FinanceTypes.organization_id = FinanceCategories.organization_id) ");

        if (twoDateValue) {
            ret.append("where (Journal.bookingdate >= :from) and (Journal.bookingdate <= :until)");
        } else {
            ret.append("where Journal.bookingdate = :datum");
        }

        // Grouping yields one row per organization, date, category and type; ordering by the same
        // keys keeps equal keys adjacent, as the generator requires.
        ret.append(" GROUP BY Journal.organization_id, Journal.bookingdate, FinanceTypes.category_id, Journal.financetype_id ");
        ret.append(" ORDER BY Journal.organization_id, Journal.bookingdate, FinanceTypes.category_id, Journal.financetype_id");
        ret.append(";");
        
        return ret.toString();
    }

    long getBalanceWithoutFactor() {
        return this.balanceWithoutFactor;
    }

    /**
     * Column order: 0 organization id, 1 names, 2 ids, 3 numbers, 4 balance, 5 balance2, 6 booking
     * date.
     */
    ReportOrganization(Object[] row) {
        this.organizationId = (Integer) row[0];

        String tmptypes = (String) row[1];
        // The bar is escaped because split takes a regular expression, in which a bare bar means
        // alternation.
        String[] tmp = tmptypes.split("\\|");

        this.fincatname = tmp[0];
        this.fincancetypeName = tmp[1];

        tmp = null;

        // The id and number columns arrive as text.
        String tmpids = (String) row[2];
        tmp = tmpids.split("\\|");

        String catId = tmp[0];
        String typId = tmp[1];

        tmp = null;

        // Ids and numbers arrive as text and are parsed; non-numeric text throws
        // NumberFormatException.
        this.financecatId = new Integer(catId).intValue();
        this.fincancetypeId = new Integer(typId).intValue();

        String tmpnumbers = (String) row[3];
        tmp = tmpnumbers.split("\\|");

        String catNr = tmp[0];
        String typNr = tmp[1];

        this.financecatnr = new Integer(catNr).intValue();
        this.financetypenr = new Integer(typNr).intValue();

        tmp = null;

        // The sum is turned into text and parsed as a long; text with a fraction, such as 12.50,
        // or the text null makes new Long throw NumberFormatException.
        String balanceText = "" + row[4];
        this.balance = new Long(balanceText).longValue();

        String balanceWithoutFactorText = "" + row[5];
        this.balanceWithoutFactor = new Long(balanceWithoutFactorText).longValue();

        // The booking date (a java.sql.Timestamp of the datetime column) is converted to a plain
        // java.util.Date.
        java.util.Date sqlDate = (java.util.Date) row[6];
        // Copies the time value into a new java.util.Date, so the stored value no longer
        // references the driver's object.
        this.bookingdate = new java.util.Date(sqlDate.getTime());

    }

    java.util.Date getBookingdate() {
        return this.bookingdate;
    }

    int getOrganizationId() {
        return this.organizationId;
    }

    String getFincatname() {
        return this.fincatname;
    }

    String getFincancetypeName() {
        return this.fincancetypeName;
    }

    Integer getFincancetypeId() {
        return this.fincancetypeId;
    }

    Integer getFinancetypenr() {
        return this.financetypenr;
    }

    Integer getFinancecatId() {
        return this.financecatId;
    }

    Integer getFinancecatnr() {
        return this.financecatnr;
    }

    long getBalance() {
        return this.balance;
    }

}
