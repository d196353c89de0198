/*
 * Holds the state a caller carries through the application: a session id, the current user and
 * organization, a persistency session and a language. It also keeps a string-keyed registry of
 * arbitrary objects. Unset values fall back to defaults: session id "0", user and organization ids
 * 0, and German for both language and locale.
 */
package amadeus.common;

import amadeus.i18n.Language;
import amadeus.permissions.Permission;
import amadeus.permissions.User;
import amadeus.persistency.PersistencySessionV2;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

public class AmadeusApplicationContext implements ApplicationContext {
	
	private final Hashtable<String, Permission> permissionCache = new Hashtable<String, Permission>();	
	private String sessionId = "0";
	private Organization organization = null;
	private User user = null;
	private PersistencySessionV2 persistencySession = null;
	private Language language = Language.NOTSET;

	public String getSessionId() {
		return sessionId;
	}
	
	public int getUserId() {
		return this.user != null ? this.user.getId() : 0;
	}

	public User getUser() {
		return this.user;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * Loads the user through the "UserDao" business service, passing this context along, then
	 * stores the result; a null read replaces any user set before.
	 */
	public void setUserId(int userId) {
		User user = (User) ((DataAccessObject) ApplicationController.getInstance()
			.getBusinessService(this, "UserDao")).read(this, userId);
		setUser(user);
	}
	
	public void setUser(User user) {
		this.user = user;
	}

	public PersistencySessionV2 getPersistencySession() {
		return this.persistencySession;
	}
	
	public void setPersistencySession(PersistencySessionV2 persistencySession) {
		this.persistencySession = persistencySession;
	}
	
	public Organization getOrganization() {
		return this.organization;
	}
	
	public int getOrganizationId() {
		return this.organization != null ? this.organization.getId() : 0;
	}
	
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
	
	public Language getLanguage() {
		if (language == Language.NOTSET) {
			return Language.DE;
		} else {
			return language;
		}
	}
	
	public void setLanguage(Language language) {
		this.language = language;
	}
	
	public Locale getLocale() {
		if (language == Language.NOTSET) {
			return Locale.GERMAN;
		} else {
			// Builds the locale from the enum constant's name, which Locale lowercases, so DE
			// gives language "de".
			return new Locale(language.name());
		}
	}
	
	
	// registry

	private final Dictionary<String, Object> registry = new Hashtable<String, Object>();
	
	public Object getObject(String key) {
		return registry.get(key);
	}
	
	/**
	 * Keeps the first object stored under a key and returns false rather than replace it;
	 * unregisterObject likewise returns false when nothing is stored. Being a Hashtable, the
	 * registry throws NullPointerException for a null key or null object.
	 */
	public boolean registerObject(String key, Object object) {
		if (registry.get(key) == null) {
			registry.put(key, object);
			return true;
		}
		return false;
	}
	
	public boolean unregisterObject(String key) {
		if (registry.get(key) != null) {
			registry.remove(key);
			return true;
		}
		return false;
	}
	
}
