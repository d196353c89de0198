package amadeus.permissions;

/**
 * Bestimmte Permissionregeln sind in einem spezifischen Zahlenbereich erlaubt und andere nicht.
 * 
 * Dabei wird dann das Kriterium benï¿½tigt, komma gestapelte Zahlen, so wie 4,5,98,122,1,2,3,10 anzugeben.
 * 
 */

public enum PermissionOperator {

	/**
	 * ALL allows every number and needs no criteria text.
	 */
	IS_IN, IS_NOT_IN, ALL

}
