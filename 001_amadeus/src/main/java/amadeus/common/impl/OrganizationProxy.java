package amadeus.common.impl;

import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.dao.OrganizationDao;
import amadeus.persistency.PersistencySessionV2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * This is a special bean used to separate type information from actual implementation. 
 * Having the ids avoids instantiating {@link Organization} objects while loading/saving entities
 * that reference an organization.
 * 
 * 
 * !!!IMPORTANT!!!
 * 	Use this class instead of the full organization implementation for Hibernate stuff!
 * 
 * This is important if you don't want eagerly loaded organizations for every objects' linked organizations!!!
 *
 */
@Entity(name="OrganizationProxy")
@Table(name="Organizations")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class OrganizationProxy implements Serializable {

	/** 
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The id is the only mapped column, so loading a proxy reads just the key of the Organizations
	 * row.
	 */
	@Id
	@Column(name="id")
	private int id;
	
	public int getId() {
		return this.id;
	}
	
	public void setId(final int id) {
		this.id = id;
	}
	
	/**
	 * Marked transient so it is not taken as a mapped property. Each call goes to OrganizationDao
	 * for the full organization.
	 */
	@Transient
	public Organization getOrganization() {
		return getOrganization(id);
	}

	public static Organization getOrganization(final int id) {
		return ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(id);
	}
	
	/**
	 * Determine all child organizations of an organization.
	 * @param organization the organization whose descendants are collected
	 * @return all direct and indirect child organizations
	 */
	public static List<Organization> getChildOrganizations(Organization organization) {
		// Walks the organization_id links breadth first, because items are taken from the front of
		// toVisit. Organizations already collected (by equals) are skipped, so a loop in the links
		// still ends. The start organization appears in the result only if its own descendants
		// link back to it. With no children the list is empty.
		List<Organization> children = new ArrayList<Organization>();
		PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
		List<Organization> toVisit = loadDirectChildren(session, organization);
		while (!toVisit.isEmpty()) {
			Organization o = toVisit.get(0);
			toVisit.remove(o);
			if (!children.contains(o)) {
				children.add(o);
				toVisit.addAll(loadDirectChildren(session, o));
			}
		}
		ApplicationController.getInstance().closeMasterPersistencySession(session);
		return children;
	}

	/**
	 * Direct children are the rows whose organization_id holds the given organization's id.
	 */
	private static List<Organization> loadDirectChildren(PersistencySessionV2 session, Organization organization) {
		return (List<Organization>)session.createQuery("FROM Organization WHERE organization_id = :orgId", true)
				.setParameter("orgId", organization.getId()).list();
	}
}
