/*
 * Declares an empty final class with no members, annotated to suppress "ucd".
 */
package amadeus.testcase.mastertest;

@SuppressWarnings("ucd")
public final class CreateDatabases
{
}
