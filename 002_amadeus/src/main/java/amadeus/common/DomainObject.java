package amadeus.common;

import java.io.Serializable;

/**
 * Serializable, so every field an implementation holds must be serializable or transient for
 * serialization to succeed.
 */
public interface DomainObject extends Serializable {
	
	/**
	 * Returns the internal id of the <code>DomainObject</code>
	 * @return The internal Id
	 */
	public int getId();
	
	/**
	 * Returns the internal id of the associated <code>Organization</code>
	 * @return The internal id of the associated <code>Organization</code>
	 */
	public int getOrganizationId();
	
	/**
	 * This returns a numeric id representing this <code>DomainObject</code>
	 * to outside the modules it is being used, while the <code>id</code>
	 * is the internal representation. 
	 * @return The number
	 */
	public int getNumber();
	
	/**
	 * Sets the numeric id representing this <code>DomainObject</code>
	 * to outside the modules it is being used, while the <code>id</code>
	 * is the internal representation.
	 */
	public void setNumber(final int number);
	
	/**
	 * This returns a String represent this <code>DomainObject</code>
	 * for the user.
	 * @return The name
	 */
	public String getName();
	
	/**
	 * Sets the string represent this <code>DomainObject</code>
	 * for the user
	 */
	public void setName(String name);
	
	/**
	 * Returns the associated <code>Organization</code>.
	 */
	public Organization getOrganization();
	
	/**
	 * Returns an optional description for this domain object. It might be up to
	 * the concrete implementation class to use or ignore this field.
	 * @return the description if set
	 */
	public String getDescription();
	
	/**
	 * Sets the optional description for this domain object.
	 * @param description The description to be set
	 */
	public void setDescription(String description);
	
	/**
	 * Returns the information whether this domain object is active or not.
	 * @return true if active, false if deactivated.
	 */
	public boolean isActive();
	
	/**
	 * Sets the active information of this domain object.
	 * @param active
	 */
	public void setActive(boolean active);
	
	/**
	 * Returns the image which has been set for this 
	 * domain object.
	 * @return the image
	 */
	public String getImage();
	
	/**
	 * Sets the image for this domain object.
	 * @param image the image
	 */
	public void setImage(String image);
	
	/**
	 * Redeclaring these methods does not force implementations to override them, since Object
	 * already provides them. Equality stays identity-based unless a class overrides equals and
	 * hashCode together.
	 */
	public int hashCode();
	
	public boolean equals(Object obj);
	
	public String toString();
	
}
