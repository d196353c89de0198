/*
 * Turns one dataset of a slip into an article line: name, count, balance, VAT label, unit price
 * and a tender flag, keeping the raw strings next to the parsed numbers. A number that is missing
 * or can't be parsed falls back to zero, so construction never fails on bad numeric text.
 */
package amadeus.branch.slips.impl;

import org.apache.commons.lang.StringUtils;

class Article
{

    public Article(DatasSet dataset)
    {
        this.name = dataset.getValue("article.name");
        dataset.getValue("addinfo");
        String strcount = dataset.getValue("article.count");
        this.balance = dataset.getValue("article.balance");
        dataset.getValue("article.isTender");
        // Only the exact string "Y" marks a tender; DatasSet presets this key from the dataset
        // name.
        this.isTender = "Y".equals(dataset.getValue("article.isTender")) ? true : false;
        try
        {
            // A missing or non-numeric count such as "abc" ends up as 0, while "3" gives 3.
            this.setCount(new Integer(strcount));
        }
        catch (NumberFormatException | NullPointerException e)
        {
            this.setCount(0);
        }

        try
        {
            // An empty or missing balance skips parsing and leaves dbalance at its initial 0;
            // "2.50" gives 2.5.
            if (this.getBalance() != null && !StringUtils.isEmpty(this.getBalance()))
                this.setDbalance(new Double(this.getBalance()));
        }
        catch (NumberFormatException e)
        {
            this.setDbalance(0);
        }
        this.vatlabel = dataset.getValue("vat.label");

        this.unitprice = dataset.getValue("article.balanceUnit");
        try
        {
            // The unit price follows the same rule, so "1,20" written with a comma fails to parse
            // and yields 0.
            if (this.unitprice != null && !StringUtils.isEmpty(this.unitprice))
                this.setDunitprice(new Double(this.unitprice));
        }
        catch (NumberFormatException | NullPointerException e)
        {
            this.setDunitprice(0);
        }

    }

    public boolean getTender()
    {
        return isTender;
    }

    public double getDbalance()
    {
        return dbalance;
    }

    public void setDbalance(double dbalance)
    {
        this.dbalance = dbalance;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public String getName()
    {
        return name;
    }

    public String getVatlabel()
    {
        return vatlabel;
    }

    public String getUnitprice()
    {
        return unitprice;
    }

    public String getBalance()
    {
        return balance;
    }

    private final String name;

    private int count;

    private final String balance;

    private final String vatlabel;

    /**
     * Raw text of the unit price; dunitprice holds the parsed value.
     */
    private final String unitprice;

    private double dbalance = 0;

    private double dunitprice;

    public double getDunitprice()
    {
        return dunitprice;
    }

    private void setDunitprice(double dunitprice)
    {
        this.dunitprice = dunitprice;
    }

    private boolean isTender = false;
}
