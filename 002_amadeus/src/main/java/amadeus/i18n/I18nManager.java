package amadeus.i18n;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.List;

/**
 * Gives access to organization languages and to main settings from master data.
 */
public interface I18nManager extends BusinessService {

    /**
     * makes sure the languages stored for the organization match the Language enum
     */
    public List<Language> getLanguagesForOrganization( ApplicationContext appctx );

    /**
     * The main language is stored as an enum constant name.
     */
    public Language getMainLanguage( ApplicationContext appctx );

    public Currency getMainCurrency( ApplicationContext appctx );
}
