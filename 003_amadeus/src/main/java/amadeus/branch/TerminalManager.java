package amadeus.branch;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.types.terminal.TerminalType;

/**
 * Manages the registered terminals.
 */

public interface TerminalManager
	  extends BusinessService {

  /**
   * The PIN and TAN calls identify a terminal by object, device number or serial number.
   */
  boolean checkTerminalPin(ApplicationContext appContext, Terminal terminal, String pin);

  boolean hasPins(ApplicationContext appContext, Terminal terminal);

  public boolean updatePin(ApplicationContext appContext, Terminal terminal, String pin);

  public boolean updatePin(ApplicationContext appContext, String deviceNumber, String terminalPin);

  public String requestTan(ApplicationContext appContext, String serialNumber);

  public String requestTan(ApplicationContext appContext, Terminal terminal);

  boolean isPinAvailable(ApplicationContext appContext, String pin);

  Terminal getTerminal(ApplicationContext appContext, String deviceNumber);

  Terminal getTerminal(ApplicationContext appContext, int id);

  /**
   * The lookup by device number can be narrowed by terminal type.
   */
  Terminal getTerminal(ApplicationContext appContext, TerminalType type, String deviceNumber);

}
