/*
 * Tells whether a rule subject stands for a service or an object.
 */
package amadeus.permissions;

public enum PermissionSubjectMode {

	SERVICE, OBJECT

}
