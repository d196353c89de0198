/*
 * Loads one organization by internal id, number or name, taking no ApplicationContext, unlike
 * DataAccessObject reads.
 */
package amadeus.common;

/**
 * Entry point for loading organizations.
 *
 */
public interface OrganizationLoader extends BusinessService {
	
	public Organization loadById(int id);
	
	public Organization loadByNumber(int number);
	
	public Organization loadByName(String name);
}
