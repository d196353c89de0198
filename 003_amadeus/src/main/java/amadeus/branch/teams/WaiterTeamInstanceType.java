/*
 * The two kinds a team instance can have: AUTO or MANUAL.
 */
package amadeus.branch.teams;

public enum WaiterTeamInstanceType {

    AUTO,
    MANUAL

}
