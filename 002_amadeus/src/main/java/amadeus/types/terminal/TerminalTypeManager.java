/*
 * Reads terminal types, either all at once or one chosen by its number or by its id.
 */
package amadeus.types.terminal;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface TerminalTypeManager extends BusinessService {

	TerminalType[] readAll(ApplicationContext appctx);

	TerminalType readByNumber(ApplicationContext appctx, int number);

	TerminalType read(int id);
}
