package amadeus.crm.role;

import amadeus.common.DomainObject;

/**
 * 用于关联和地址
 *
 */
public interface Role extends DomainObject {
	
	/**
	 * Defines the types of roles.
	 *
	 */
	enum RoleType {
		/**
		 * Each constant pairs with one role kind; implementations return a fixed value from
		 * getType.
		 */
		RELATION_ROLE, PROFILE_ROLE, ADDRESS_ROLE
	};
	
	/**
	 * Provides this role's type.
	 * @return This role's type.
	 */
	public RoleType getType();
	
}
