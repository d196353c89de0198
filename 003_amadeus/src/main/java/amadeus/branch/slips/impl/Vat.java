/*
 * Reads five values under the "vat." keys from a DatasSet once, in the constructor, and returns
 * them unchanged through getters. The fields are final, so a Vat never changes after it is built.
 */
package amadeus.branch.slips.impl;

class Vat {
    
    public Vat(DatasSet dataset) {
        netto = dataset.getValue("vat.netto");
        brutto = dataset.getValue("vat.brutto");
        balance = dataset.getValue("vat.balance");
        label = dataset.getValue("vat.label");
        name = dataset.getValue("vat.name");
    }
    
    public String getNetto() {
        return netto;
    }
    
    public String getBrutto() {
        return brutto;
    }
    
    public String getBalance() {
        return balance;
    }
    
    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    private final String
            netto,
            brutto,
            balance,
            label,
            name;
    
}
