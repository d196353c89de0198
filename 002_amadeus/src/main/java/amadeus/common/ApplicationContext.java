/*
 * Read-side contract for the caller context: session, user and organization identity, the
 * persistency session, language and locale, plus a keyed object registry, with setters left to
 * implementations.
 */
package amadeus.common;

import amadeus.i18n.Language;
import amadeus.permissions.User;
import amadeus.persistency.PersistencySessionV2;

import java.util.Locale;

public interface ApplicationContext {

	public String getSessionId();

	public int getUserId();

	public User getUser();

	public int getOrganizationId();

	public Organization getOrganization();

	public PersistencySessionV2 getPersistencySession();

	public Language getLanguage();

	public Locale getLocale();

	public Object getObject(String key);

	public boolean registerObject(String key, Object object);

	public boolean unregisterObject(String key);
	
}
