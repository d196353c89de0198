package amadeus.crm.role;

/**
 * 
 * role of entity
 *
 */
public interface EntityRole extends Role {

}
