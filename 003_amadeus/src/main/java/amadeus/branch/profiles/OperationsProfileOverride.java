/*
 * Names the override level of a parameter; NONE is the default and the fallback.
 */
package amadeus.branch.profiles;

public enum OperationsProfileOverride
{
    NONE,
    TABLE,
    TERMINAL,
    SITE,
    WAITER
}
