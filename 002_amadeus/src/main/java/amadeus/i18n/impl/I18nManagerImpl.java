/*
 * Keeps an organization's Languages table in step with the Language enum, and reads the main
 * language and currency from master data. getLanguagesForOrganization runs in one transaction on
 * the organization's own persistence unit: it deletes stored codes that are not recognized, then
 * inserts a row for each enum constant not yet present, and returns null rather than a list. The
 * main language and currency are master data values converted by enum constant name.
 */
package amadeus.i18n.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.i18n.Currency;
import amadeus.i18n.I18nManager;
import amadeus.i18n.Language;
import amadeus.persistency.PersistencySessionV2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;

public final class I18nManagerImpl implements I18nManager {

    private static I18nManager instance = new I18nManagerImpl();

    private I18nManagerImpl() {
        // private constructor for singleton
    }

    public static I18nManager getInstance() {
        return instance;
    }

    @Override
    public List<Language> getLanguagesForOrganization( ApplicationContext appctx ) {

        Organization org = appctx.getOrganization();
        PersistencySessionV2 session = ApplicationController.getInstance().getPersistencySession( org.getPuName() );
        session.beginTransaction();

        // check if every language available in Language enum is in database. If not, it is inserted.

        List languagesFromDb = session.createNativeQuery( "select language from Languages" ).list();

        Set<Language> availableLanguages = new HashSet<Language>();

        // add available languages to set. delete languages that are not in enum from database
        for ( Object l : languagesFromDb ) {
            // fromString maps unrecognized codes to NOTSET, which is why the next check also
            // compares against X_CLINGON.
            Language lang = Language.fromString( l.toString() );

            // For example, a stored "fr" maps to NOTSET and is not "x-clingon", so its row is
            // deleted; a stored "x-clingon" also maps to NOTSET but is kept.
            if ( lang == Language.NOTSET && Language.X_CLINGON.equals( l.toString() ) == false ) {
                // language was not a valid one, so delete it.
                Query dbQuery = session.createNativeQuery( "delete from Languages where language=:lang" );
                dbQuery.setParameter( "lang", l.toString() );
                dbQuery.executeUpdate();
            }

            // Several stored codes can map to one constant (both "zu" and "BAYRISCH" give
            // BAYRISCH), and the set holds that constant once.
            if ( availableLanguages.contains( lang ) == false ) {
                availableLanguages.add( lang );
            }
        }

        // add missing languages to database.
        for ( Language lang : Language.values() ) {
            if ( availableLanguages.contains( lang ) == false ) {
                // language is missing, insert it into DB
                Query dbQuery = session.createNativeQuery( "insert into Languages (language) values (:lang)" );
                // Inserts the enum's code string, such as "de" for DE, not the constant name.
                dbQuery.setParameter( "lang", lang.toString() );
                dbQuery.executeUpdate();
            }
        }

        // The commit comes after both passes, so the deletions and insertions land together.
        session.commitTransaction();

        ApplicationController.getInstance().closePersistencySession( session );
        return null;
    }

    @Override
    public Language getMainLanguage( ApplicationContext appctx ) {
        String value = MasterDataManagerImpl.getInstance().getMasterDataValue( appctx, "Main Language" );

        // valueOf needs the constant name such as "DE", not the code "de" used in the Languages
        // table; an unmatched name throws IllegalArgumentException and a null value throws
        // NullPointerException.
        return Language.valueOf( value );
    }

    @Override
    public Currency getMainCurrency( ApplicationContext appctx ) {
        String value = MasterDataManagerImpl.getInstance().getMasterDataValue( appctx, "Main Currency" );

        // The same rule holds for currencies: the master data value must be a constant name such
        // as "EUR".
        return Currency.valueOf( value );
    }
}
