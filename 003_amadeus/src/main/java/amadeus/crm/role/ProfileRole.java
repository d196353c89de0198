package amadeus.crm.role;

/**
 * 
 * role of profile
 *
 */
public interface ProfileRole extends EntityRole {

}
