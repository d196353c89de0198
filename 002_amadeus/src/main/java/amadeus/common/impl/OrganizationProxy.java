package amadeus.common.impl;

import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.dao.OrganizationDao;
import amadeus.persistency.PersistencySessionV2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          OrganizationProxy.java
 * &lt;b&gt;Description:&lt;/b&gt;   The organization proxy is a proxy of previously saved
 * organizations. It resolves organizations by their identity.
 * </pre>
 */
@Entity(name = "OrganizationProxy")
@Table(name = "Organizations")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class OrganizationProxy implements Serializable {

  private static final long serialVersionUID = 1L;

  @javax.persistence.Id
  @javax.persistence.Column(name = "id")
  private int id;

  /**
   * Returns the unique identity of the organization.
   *
   * @return The unique identity of the organization.
   */
  public int getId() {
    return id;
  }

  /**
   * Sets the new unique identity of the organization.
   *
   * @param id The new unique identity of the organization.
   */
  public void setId(final int id) {
    this.id = id;
  }

  /**
   * Returns the organization associated with the proxy.
   *
   * @return The organization associated with the proxy.
   */
  @Transient
  public Organization getOrganization() {
    // Resolved again through the DAO on every call; this proxy holds only the id.
    return getOrganization(id);
  }

  /**
   * Returns the organization with the specified identity.
   *
   * @param id The identity of the organization to be resolved.
   *
   * @return The organization with the specified identity.
   */
  public static Organization getOrganization(final int id) {
    return ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(id);
  }

  /**
   * Returns all child organizations of the given <code>organization</code>.
   *
   * @param organization The <code>Organization</code> to get child
   * organizations of.
   *
   * @return All child organizations of the given <code>organization</code>.
   * This list is empty if there are no such organizations.
   */
  public static List<Organization> getChildOrganizations(final Organization organization) {

    List<Organization> children = new ArrayList<>();

    PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();

    // Breadth-first walk over child organizations, loading each level on demand.
    List<Organization> toVisit = loadDirectChildren(session, organization);

    while (!toVisit.isEmpty()) {

      Organization o = (Organization) toVisit.get(0);

      // Removes by equality rather than by index, so the first equal element is removed.
      toVisit.remove(o);

      // The contains check guards against cycles and duplicates, so an organization reachable
      // twice is visited once.
      if (!children.contains(o)) {
        children.add(o);
        toVisit.addAll(loadDirectChildren(session, o));
      }

    }

    // Closed only on normal completion; an exception in the loop leaves the session open.
    ApplicationController.getInstance().closeMasterPersistencySession(session);

    return children;
  }

  // Utility method required by 'getChildOrganizations(Organization)'.
  private static List<Organization> loadDirectChildren(final PersistencySessionV2 session, final Organization organization) {
    // Selects organizations whose parent organization column equals the given id, i.e. the direct
    // children only.
    return (List<Organization>) session.createQuery("FROM Organization WHERE organization_id = :orgId", true)
        .setParameter("orgId", organization.getId())
        .list();
  }
}
