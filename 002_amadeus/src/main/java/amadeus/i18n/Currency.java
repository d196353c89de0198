package amadeus.i18n;

/**
 * Main currency values are resolved by valueOf on the stored name, so stored names must match
 * these constants exactly.
 */
public enum Currency {

    NOTSET,

    /**
     * work with Euro, which is used in Europe
     */
    EUR,

    /**
     * work with Belorussian Rubel
     */
    BYR,

    /**
     * work with the Swiss Franc
     */
    CHF,

    /**
     * work with the Czech Crown
     */
    CZK,

    /**
     * work with US Dollars
     */
    USD,

    /**
     * Croatia ;-) - the Kuna
     */
    HRK
}
