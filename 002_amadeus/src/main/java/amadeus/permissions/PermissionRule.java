package amadeus.permissions;

/**
 * Mit diesen Regeln schalten wir Funktionalitaeten fuer gewisse Objekte 
 * fuer gewisse Nutzer frei. 
 * 
 */

public interface PermissionRule {
	
	public Permission getPermission();
	/**
	 * Rule id within its organization.
	 */
	public int getId();
}
