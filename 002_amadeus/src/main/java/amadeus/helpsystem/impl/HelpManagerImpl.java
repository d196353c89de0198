/*
 * Looks up one help text entity by language and name in the help-system persistence unit and
 * returns it, or null when none matches. Each call opens a session and closes it in a finally
 * block. The single shared instance comes from getInstance.
 */
package amadeus.helpsystem.impl;

import amadeus.common.ApplicationController;
import amadeus.helpsystem.HelpManager;
import amadeus.helpsystem.HelpText;
import amadeus.i18n.Language;
import amadeus.persistency.PersistencySessionV2;

import javax.persistence.NoResultException;

public final class HelpManagerImpl implements HelpManager {

    static private final String DBNAME_HELPSYSTEM = "amahelp";
    static private final HelpManager INSTANCE = new HelpManagerImpl();

    static public HelpManager getInstance() {
    	return INSTANCE;
    	
    }
    

    private HelpManagerImpl() {
    	// private constructor
    }

    /**
     * Get a help text.
     */
    @Override
    public HelpText getHelpText( Language language, String identifier ) {
        // HQL against the HelpText entity name. The language parameter is bound as the Language
        // code string from toString, the same form HelpTextImpl stores, so DE is bound as "de".
        String query = "from HelpText where language = :language and name = :name";
        PersistencySessionV2 session = ApplicationController.getInstance().getPersistencySession( DBNAME_HELPSYSTEM );
        HelpText helpText = null;
        try {
            helpText = ( HelpText )session.createQuery( query )
                                     .setParameter( "language", language.toString() )
                                     .setParameter( "name", identifier )
                                     .uniqueResult();
        }
        catch( NoResultException exc ) {
            // A missing row is printed and swallowed, leaving helpText null, and null is what the
            // caller receives.
            exc.printStackTrace();
        }
        finally {
            ApplicationController.getInstance().closePersistencySession( session );
        }
        return helpText;
    }
}
