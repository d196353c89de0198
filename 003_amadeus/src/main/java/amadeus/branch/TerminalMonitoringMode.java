/*
 * Two monitoring roles a terminal holds, read through Terminal.getMonitoringMode.
 */
package amadeus.branch;

public enum TerminalMonitoringMode {

  MASTER, SLAVE

}
