package amadeus.types.printer;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Read access to printer types stored in the master persistence session.
 */
public interface PrinterTypeManager extends BusinessService {

	PrinterType[] readAll(ApplicationContext appctx);

	PrinterType readByNumber(ApplicationContext appctx, int number);
}
