package amadeus.common.impl;

import amadeus.common.DomainObject;
import amadeus.common.Organization;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          AlterableDomainObject.java
 * &lt;b&gt;Description:&lt;/b&gt;   A domain object whose identity and organization can be set.
 * </pre>
 */
public interface AlterableDomainObject extends DomainObject {

	/**
	 * Sets the organization defining the scope of the domain object.
	 * 
	 * @param organization The organization defining the scope of the domain
	 *        object.
	 */
	void setOrganization(final Organization organization);
	
	/**
	 * Sets the unique identity of a domain object within its organization.
	 * 
	 * @param id The new unique identity of the domain object.
	 */
	void setId(final int id);
	
	/**
	 * Sets the unique identity of the organization defining the scope of the
	 * domain object.
	 * 
	 * @param organizationId The new id for the organization defining the scope
	 *        of the domain object.
	 */
	public void setOrganizationId(final int organizationId);
}
