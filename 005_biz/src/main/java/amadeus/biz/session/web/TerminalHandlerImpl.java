/*
 * Empty final subclass that only inherits the shared parsing and formatting helpers.
 */
package amadeus.biz.session.web;

public final class TerminalHandlerImpl extends AbstractWebSessionHandler {

}
