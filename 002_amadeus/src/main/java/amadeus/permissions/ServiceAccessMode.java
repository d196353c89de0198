/*
 * Access a service action can be given: none or execute.
 */
package amadeus.permissions;

public enum ServiceAccessMode {

	NONE, EXECUTE

}
