/*
 * Holds the name, balance and currency text of one payment dataset of a bill; a key absent from
 * the dataset leaves its field null.
 */
package amadeus.branch.slips.impl;

class Payment
{

    public String getCurrency()
    {
        return currency;
    }
    public Payment(DatasSet dataset)
    {

        this.name = dataset.getValue("payment.name");
        this.balance = dataset.getValue("payment.balance");
        this.currency = dataset.getValue("currency");
    }


    public String getName()
    {
        return name;
    }

    public String getBalance()
    {
        return balance;
    }

    private final String currency;
    private final String balance;
    private final String name;
}
