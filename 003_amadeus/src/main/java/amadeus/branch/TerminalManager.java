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
   * The PIN and TAN calls identify a terminal by object, by TAN or by PIN.
   */
  boolean checkTerminalPin(ApplicationContext appContext, Terminal terminal, String pin);

  boolean hasPins(ApplicationContext appContext, Terminal terminal);

  public boolean updatePin(ApplicationContext appContext, Terminal terminal, String pin);

  public boolean updatePin(ApplicationContext appContext, String tan, String newPin);

  public String requestTan(ApplicationContext appContext, String pin);

  public String requestTan(ApplicationContext appContext, Terminal terminal);

  boolean isPinAvailable(ApplicationContext appContext, String pin);

  Terminal getTerminal(ApplicationContext appContext, String pin);

  Terminal getTerminal(ApplicationContext appContext, int id);

  /**
   * The lookup by serial number is made within one terminal type.
   */
  Terminal getTerminal(ApplicationContext appContext, TerminalType type, String serialNumber);

}
