/*
 * Object permission subject whose stored class name resolves to a domain object class.
 */
package amadeus.permissions.impl;

import amadeus.common.DomainObject;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.permissions.ObjectPermissionSubject;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity(name = "ObjectPermissionSubject")
@Table(name="PermissionSubjects", catalog="amadeus")
public class ObjectPermissionSubjectImpl extends AbstractPermissionSubjectImpl implements ObjectPermissionSubject
{

	@SuppressWarnings("unchecked")
	public Class<? extends DomainObject> getType()
	{
		 try
		 {
			 // The generic cast is unchecked, so the loaded class is not verified to extend
			 // DomainObject; a missing class becomes an AmadeusConfigurationException.
			 return (Class<? extends DomainObject>) Class.forName(getClassName());
	     }
		 catch (ClassNotFoundException e)
		 {
		      throw new AmadeusConfigurationException("Invalid Configuration " + this.toString(), e);
		 }
	}
}
