/*
 * Kinds of object access a rule can name: none or CRUD.
 */
package amadeus.permissions;

public enum ObjectAccessMode {

	NONE, CREATE, READ, UPDATE, DELETE

}
