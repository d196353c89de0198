/*
 * Three ways a terminal logs in, read through Terminal.getTerminalLoginMode.
 */
package amadeus.branch;

public enum TerminalLoginMode {

  OPEN,
  AUTO,
  PIN

}
