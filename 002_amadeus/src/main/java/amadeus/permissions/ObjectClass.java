/*
 * Kinds of domain object in the permission area: users, groups, permissions.
 */
package amadeus.permissions;

public enum ObjectClass {

	USER, GROUP, PERMISSION

}
