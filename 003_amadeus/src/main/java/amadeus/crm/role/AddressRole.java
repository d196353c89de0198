package amadeus.crm.role;

/**
 * 
 * role of address
 *
 */
public interface AddressRole extends EntityRole {

}
