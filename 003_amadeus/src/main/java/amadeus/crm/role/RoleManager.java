package amadeus.crm.role;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.crm.relation.Relation;

/**
 * Business service for all kinds of roles.
 *
 */
public interface RoleManager extends BusinessService {
	
	/**
	 * Returns an array of all relation roles for a given relation.
	 * @param appCtx The application context.
	 * @param relation A class implementing {@link Relation}.
	 * @return An array of all matching relation roles for the given relation.
	 */
	public RelationRole[] getRelationRoles(ApplicationContext appCtx, Relation relation);
	
	/**
	 * Returns an array of all kinds of relations with a given relation role.
	 * @param appCtx The application context.
	 * @param relationRole A class implementing {@link RelationRole}.
	 * @return An array of all relations with the given relation role.
	 */
	public Relation[] getRelations(ApplicationContext appCtx, RelationRole relationRole);

}
