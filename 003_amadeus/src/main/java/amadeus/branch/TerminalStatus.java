/*
 * Three terminal states, declared as INACTIVE, AVAILABLE, ONLINE, so their ordinals run from 0 to
 * 2.
 */
package amadeus.branch;

public enum TerminalStatus {

  INACTIVE, AVAILABLE, ONLINE

}
