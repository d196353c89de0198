package amadeus.permissions;

public interface ServiceAction {

	public ServicePermissionSubject getServicePermissionSubject();

	/**
	 * Das ist der String, auf den matched wird, wenn das entsprechende executed wird.
	 */
	public String getActionName();
	/**
	 * Identifier of this action.
	 */
	public int getId();
}
