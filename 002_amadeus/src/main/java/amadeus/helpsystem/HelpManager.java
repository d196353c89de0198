/*
 * Business-service contract for looking up a help text by language and identifier.
 */
package amadeus.helpsystem;

import amadeus.common.BusinessService;
import amadeus.i18n.Language;

public interface HelpManager extends BusinessService {


    HelpText getHelpText( Language language, String identifier );
}
