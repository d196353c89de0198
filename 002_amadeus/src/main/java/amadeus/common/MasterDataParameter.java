/*
 * A master data domain object holding one setting as a string value; the constants are the
 * parameter names passed as mdpName to MasterDataManager.
 */
package amadeus.common;

public interface MasterDataParameter extends DomainObject {
    
    /**
     * These strings are lookup keys, so changing the text of one changes the key, and values kept
     * under the old text would no longer be found.
     */
    public final static String INTERNAL_DECIMAL_PLACES  = "Decimal Places";
    public final static String TAX_INCLUDED             = "Tax included";
    public final static String DATE_FORMAT              = "Dateformat";
    public final static String TIME_FORMAT              = "Timeformat";
    public final static String FLOATING_POINT           = "Floating Point";
    public final static String BILLNUMBER_AMOUNT        = "Billnumber Amount";
    public final static String BEWIRTUNGSTEXT           = "Bewirtungstext";
    public final static String MAIN_LANGUAGE            = "Main Language";
    public final static String MAIN_CURRENCY            = "Main Currency";
    public final static String INSIKA_ACTIVE            = "INSIKA active";
    public final static String RKSV_ACTIVE              = "RKSV active";
    public final static String RKSV_AES               	= "RKSV aes";
    public final static String RKSV_SMARTCARDS          = "RKSV smartcards";
    public final static String SEND_MAIL                = "Send Mail";
    public final static String BILLPRINTDAYENDID        = "PRINT BILL DAYEND";
    public final static String SIGNATURE                = "Signature";
    
    /**
     * The value is text whatever the setting, so numbers, formats and flags have to be parsed by
     * the caller.
     */
    public String getValue();

}
