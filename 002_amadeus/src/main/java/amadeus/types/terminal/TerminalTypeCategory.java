/*
 * Categories that a TerminalType reports through getTerminalTypeCategory.
 */
package amadeus.types.terminal;

public enum TerminalTypeCategory {

	SERVER, CLIENT, ORDERMAN, MONITOR, WEBSERVICE, OTHER
}
