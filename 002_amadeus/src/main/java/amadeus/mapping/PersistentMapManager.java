/*
 * Defines the contract for creating, loading, storing and removing persistent maps, each call
 * scoped by an application context that supplies the organization.
 */
package amadeus.mapping;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface PersistentMapManager extends BusinessService {

    PersistentMap makeNewMap(ApplicationContext ctx);

    PersistentMap getMap(ApplicationContext ctx, int mapId);

    void saveMap(ApplicationContext ctx, PersistentMap persistentMap);

    void deleteMap(ApplicationContext ctx, PersistentMap persistentMap);
}
