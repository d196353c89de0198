package amadeus.crm.role;

import amadeus.crm.relation.Relation;

/**
 * 
 * role of relation
 *
 */
public interface RelationRole extends Role {

	/**
	 * Provides this relation role's type.
	 * @return The relation role's type.
	 */
	public Relation.RelationType getRelationType();
}
