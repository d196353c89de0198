/*
 * Looks up connection strategies, either one whose number equals the strategy argument or all of
 * them at once.
 */
package amadeus.types.strategies;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface ConnectionStrategyManager extends BusinessService {

	ConnectionStrategy getConnectionStrategy(ApplicationContext appctx, int strategy);

	ConnectionStrategy[] getConnectionStrategies(ApplicationContext appctx);
}
