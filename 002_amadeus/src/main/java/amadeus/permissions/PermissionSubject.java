package amadeus.permissions;

/**
 * Hierï¿½ber wird festgelegt, welche Objekte wir als Subjekt von Regeln verwenden wollen. 
 * Der Modus gibt an, ob es sich dabei um ein Servicesubjekt oder ein Objektsubjekt handelt.
 * 
 */

public interface PermissionSubject {
	public int getId();
	public String getName();
	public String getClassName();
	public Class<?> getType();
	/**
	 * The mode tells service subjects from object subjects.
	 */
	public PermissionSubjectMode getModus();
}
