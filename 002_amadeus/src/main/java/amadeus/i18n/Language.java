package amadeus.i18n;

import java.util.Locale;

/**
 * Each constant wraps the code string used in the database, and toString() returns that code
 * rather than the name.
 */
public enum Language {

    /**
     * no specific language specified
     */
    NOTSET( "x-clingon" ),

    /**
     * work with german localization
     */
    DE( Locale.GERMAN.getLanguage() ),

    /**
     * work with english localization
     */
    EN( Locale.ENGLISH.getLanguage() ),

    /**
     * work with italian localization
     */
    IT( Locale.ITALIAN.getLanguage() ),

    /**
     * work with dialect from bavaria (Bayerisch)
     */
    BAYRISCH( "zu" ),

    /**
     * work with dialect from swabia (Schwaebisch)
     */
    SCHWAEBISCH( "za" );

    /**
     * language code of NOTSET
     */
    public static final String X_CLINGON = "x-clingon";

    /**
     * NOTSET's value must stay equal to X_CLINGON, because synchronization relies on that to keep
     * its row.
     */
    private String value = null;

    Language( String value ) {
        this.value = value;
    }

    /**
     * Matching is case-insensitive. The dialects also accept their constant names, and SCHWAEBISCH
     * accepts an umlaut spelling. Null or anything unknown gives NOTSET.
     */
    public static Language fromString( String value ) {

        if ( Locale.GERMAN.getLanguage().equalsIgnoreCase( value ) ) {
            return DE;
        }
        else if ( Locale.ENGLISH.getLanguage().equalsIgnoreCase( value ) ) {
            return EN;
        }
        else if ( Locale.ITALIAN.getLanguage().equalsIgnoreCase( value ) ) {
            return IT;
        }
        else if ( "ZU".equalsIgnoreCase( value ) || "BAYRISCH".equalsIgnoreCase( value ) ) {
            return BAYRISCH;
        }
        else if ( "ZA".equalsIgnoreCase( value ) || "SCHWAEBISCH".equalsIgnoreCase( value ) || "SCHW\u00c4BISCH".equalsIgnoreCase( value ) ) {
            return SCHWAEBISCH;
        }
        else {
            return NOTSET;
        }
    }

    @Override
    public String toString() {
        // This returns the code, such as "de" for DE, and not the constant name. Use valueOf only
        // with names.
        return value;
    }
}
