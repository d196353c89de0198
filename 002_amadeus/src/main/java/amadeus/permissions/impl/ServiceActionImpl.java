/*
 * Read-only mapping of a named action offered by a service permission subject, one row per action
 * in ServicePermissionSubjectActions.
 */
package amadeus.permissions.impl;

import amadeus.permissions.ServiceAction;
import amadeus.permissions.ServicePermissionSubject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity(name = "ServiceAction")
@Table(name = "ServicePermissionSubjectActions", catalog = "amadeus")
@Proxy(lazy = false)
public class ServiceActionImpl implements ServiceAction
{

	/**
	 * Assigned by the database identity column on insert, so an unsaved instance reports 0.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", updatable = false, nullable = false)
	private int id;

	/**
	 * No setter exists; the name and the owning subject are filled only by the persistence layer
	 * when loading.
	 */
	@Column(name = "serviceaction", nullable = false)
	private String serviceaction;

	/**
	 * Fetched lazily, so the subject is loaded on first access rather than together with the
	 * action.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = ServicePermissionSubjectImpl.class)
	@JoinColumns(
	{ @JoinColumn(name = "permissionsubject_id", referencedColumnName = "id") })
	private ServicePermissionSubject servicepermissionsubject = null;

	public ServiceActionImpl()
	{
	}

	public String getActionName()
	{
		return this.serviceaction;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public ServicePermissionSubject getServicePermissionSubject()
	{
		return this.servicepermissionsubject;
	}

}
