/*
 * Manages ACF and global-user records through the master persistency session: it logs ACFs in and
 * out by moving a per-ACF online counter, looks up ACFs and users, inserts and registers ACFs, and
 * issues or stores TANs. Each public method gets its own master session from ApplicationController
 * and closes it in a finally block, so no session lives between calls. Writes run between
 * beginTransaction and commitTransaction. Most failures come back as null, false or a silent
 * return, but the two TAN setters throw IllegalStateException. New TANs come from buildTan and are
 * retried in generateTan until no ACF of the same organization holds them; insertAcf and resetAcf
 * build the ACF code as organization number, a dot and that TAN.
 */
package amadeus.authentication.impl;

import amadeus.authentication.AuthenticationManager;
import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalUser;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.persistency.PersistencySessionV2;

import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.hibernate.CacheMode;
import org.hibernate.HibernateException;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Stateless singleton: its only static state is the shared instance and the lock used by
 * logoutAcf, so one object serves all callers.
 */
public final class AuthenticationManagerImpl implements AuthenticationManager {

  /**
   * Created eagerly during class initialisation; the private constructor keeps getInstance the
   * only way to reach an instance.
   */
  private static AuthenticationManager instance = new AuthenticationManagerImpl();


  private AuthenticationManagerImpl() {
    super();
  }


  public static AuthenticationManager getInstance() {
    return instance;
  }


  /**
   * Authenticates an ACF
   * 
   * @param code The code of the ACF
   * @param tan The TAN of the ACF
   * @param ipAddress The IP address of the ACF
   * @return A GlobalAcf object if the authentication was successful, null otherwise
   */
  @Override
  public GlobalAcf authenticateGlobalAcf(final String code, final String tan, final String ipAddress) {
    GlobalAcf acf = null;
    // Login runs in one transaction on the master session, so the counter update below is
    // committed together with the reads.
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      ps.beginTransaction();

      // Try to retrieve the ACF

      try {
        // uniqueResult yields null for an unknown code; several rows with the same code raise a
        // HibernateException, which the catch below turns into null.
        acf = (GlobalAcf) ps.createQuery("from GlobalAcf where code = :code") //$NON-NLS-1$
            .setParameter("code", code) //$NON-NLS-1$
            .uniqueResult();
        // The ACF is refreshed before it is checked, so the TAN and online values tested below
        // come through this session.
        ps.refresh(acf);
      } catch (HibernateException exc) {
        exc.printStackTrace();
        acf = null;
      }

      // Check the ACF

      if (acf != null && acf.getTan().equals(tan) && acf.getOnline() < acf.getMaxNbrOfConnections()
          && (acf.getIpAddress() == null || ipAddress.equals(acf.getIpAddress()))) {

        // All checks passed: the TAN matches exactly, a free connection remains (online 2 with max
        // 3 passes, online 3 with max 3 fails), and the ACF is either unbound or bound to this
        // same IP. The next step reads from an organization-scoped context, whose org_id is passed
        // in these properties.
        Properties sessionData = new Properties();
        sessionData.put("org_id", String.valueOf(acf.getOrganizationId())); //$NON-NLS-1$
        ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
        // Reads the is_active flag of this ACF's instance row inside its organization; the id
        // values are concatenated into the SQL text, not bound.
        List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT is_active FROM AcfInstances WHERE organization_id = " //$NON-NLS-1$
            + acf.getOrganizationId() + " AND global_acf = " + acf.getId() + ";"); //$NON-NLS-1$ //$NON-NLS-2$
        // The context is closed as soon as the query returns, before the result list is checked.
        ApplicationController.getInstance().closeApplicationContext(appctx);

        // Only a first row whose first column equals "Y" lets the login through; no row, an empty
        // row or any other value rejects it.
        if (!list.isEmpty() && !list.get(0).isEmpty() && "Y".equals(list.get(0).get(0))) { //$NON-NLS-1$
          ApplicationController.getInstance().getEasyLogger().info("AuthenticationManager", //$NON-NLS-1$
              "Logging in acf " + code, null); //$NON-NLS-1$
          // Counts the new connection and binds the ACF to the caller's IP, e.g. online 2 becomes
          // 3. The cast means only GlobalAcfImpl instances are accepted here.
          acf.setOnline((((GlobalAcfImpl) acf).getOnline()) + 1);
          acf.setIpAddress(ipAddress);
          // Saved inside the transaction opened above; the write reaches the database with the
          // flush and commit at the end of the try.
          ps.save(acf);
        } else {
          acf = null;
        }
      } else {
        // Diagnostics for the failed checks; an IP mismatch on its own prints nothing.
        if (acf == null) {
          System.out.println("ACF - code unknown.");
        }

        if (acf != null && !acf.getTan().equals(tan)) {
          System.out.println("ACF - tan invalid.");
        }

        if (acf != null && acf.getOnline() >= acf.getMaxNbrOfConnections()) {
          System.out.println("ACF - number of connections exceeded.");
        }

        // Any failed check ends in null, whatever the messages printed.
        acf = null;
      }

      // The flush and commit run on both paths, including when the login was rejected.
      ps.flush();
      ps.commitTransaction();

    } catch (Exception exc) {
      // Any exception, including one thrown by flush or commit, becomes null; the finally block
      // still closes the session.
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return acf;
  }


  /**
   * Authenticates a global user
   * 
   * @param username The username of the user
   * @param password The password of the user
   * @return A GlobalUser object if the authentication was successful, null otherwise
   */
  @Override
  public GlobalUser authenticateGlobalUser(final String username, final String password) {
    GlobalUser user = null;
    // No transaction is opened here; this is a read only.
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      try {
        // Username and password must both match the stored values exactly, as bound parameters.
        // Two matching rows raise a HibernateException and the result becomes null.
        user = (GlobalUser) ps.createQuery("from GlobalUser where username = :username and password = :password") //$NON-NLS-1$
            .setParameter("username", username) //$NON-NLS-1$
            .setParameter("password", password).uniqueResult(); //$NON-NLS-1$
      } catch (HibernateException exc) {
        exc.printStackTrace();
        user = null;
      }
    } catch (Exception exc) {
      // Catches exceptions other than HibernateException thrown inside the inner block.
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return user;
  }

  /**
   * Static lock: logoutAcf calls take it one at a time within this JVM. Only logoutAcf uses it.
   */
  private static Object logoutSemaphore = new Object();

  /**
   * Logout an ACF
   * 
   * @param globalAcf The ACF to be logged out
   * @return True if successful, false otherwise. If the acf is already logged out, true is returned.
   */
  @Override
  public boolean logoutAcf(final GlobalAcf globalAcf) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      synchronized (logoutSemaphore) {
        // Re-reads the ACF by id and organization with caching turned off, so the counter lowered
        // below is the one held by the session rather than the caller's copy.
        GlobalAcf acf = (GlobalAcf) ps.createQuery(
            "FROM GlobalAcf ga WHERE ga.id = :id AND ga.organizationId = :orgId").setCacheable(false) //$NON-NLS-1$
            .setParameter("id", globalAcf.getId()) //$NON-NLS-1$
            .setParameter("orgId", globalAcf.getOrganizationId()) //$NON-NLS-1$
            .uniqueResult();
        // When isOnline reports false, nothing is written and the method still returns true.
        if (acf.isOnline()) {

          ((GlobalAcfImpl) acf).setOnline(((GlobalAcfImpl) acf).getOnline() - 1);
          // Floors the counter at zero and releases the IP binding once the last connection is
          // gone, e.g. online 1 becomes 0 and ip_addr becomes null.
          if (((GlobalAcfImpl) acf).getOnline() <= 0) {
            ((GlobalAcfImpl) acf).setOnline(0);
            ((GlobalAcfImpl) acf).setIpAddress(null);
          }
          // The transaction starts only after the in-memory changes; save and commit then write
          // them.
          ps.beginTransaction();
          ps.save(acf);
          ps.commitTransaction();
          ps.flush();
          // The remaining-connections figure in the log is read from the caller's globalAcf, not
          // from the row just saved.
          ApplicationController.getInstance().getEasyLogger().info("AuthenticationManager", //$NON-NLS-1$
              "Logging out acf " + globalAcf.getCode() + ", remaining connections: " + globalAcf.getOnline(), //$NON-NLS-1$ //$NON-NLS-2$
              null);
        }
      }
    } catch (Exception exc) {
      // Any failure, including an id and organization pair that matches no row, ends in false.
      exc.printStackTrace();
      return false;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
    return true;
  }


  /**
   * Obtains a list of the ACFs of an organization
   * 
   * @param o The organization to search for
   * @return A list of ACFs or null
   */
  @Override
  public GlobalAcf[] getAcfsForOrganization(final Organization o) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    GlobalAcf[] gpa = null;

    try {
      // The query names the organization_id column directly. No matches gives an empty array, not
      // null.
      List<GlobalAcf> acfs = ps.createQuery("from GlobalAcf where organization_id = :organizationId") //$NON-NLS-1$
          .setParameter("organizationId", o.getId()).list(); //$NON-NLS-1$            

      // The list is copied into an array of exactly its size.
      gpa = acfs.toArray(new GlobalAcf[acfs.size()]);
    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return gpa;
  }

  /**
   * Obtains an ACF
   * 
   * @param code The code of the ACF
   * @return A GlobalAcf object or null if not found
   */
  @Override
  public GlobalAcf getAcf(final String code) {
    GlobalAcf acf = null;
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      try {
        // Null when the code is unknown or when more than one ACF has that code.
        acf = (GlobalAcf) ps.createQuery("from GlobalAcf where code = :code") //$NON-NLS-1$
            .setParameter("code", code).uniqueResult(); //$NON-NLS-1$            
      } catch (HibernateException exc) {
        acf = null;
      }
    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return acf;
  }


  @Override
  public GlobalUser getUser(final String username) {
    GlobalUser user = null;
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      try {
        // Both sides are lower-cased, so the match ignores case: "Admin" finds "admin". A null
        // username throws NullPointerException, which the outer catch turns into null.
        user = (GlobalUser) ps.createQuery("from GlobalUser where lower(username) = :username").setParameter("username", //$NON-NLS-1$ //$NON-NLS-2$
            username.toLowerCase()).uniqueResult();
      } catch (HibernateException exc) {
        user = null;
      }
    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return user;

  }

  /**
   * Obtains a specific ACF of a given organization
   * 
   * @param o The organization
   * @param id The ACF id
   * @return A GlobalAcf object or null if not found
   */
  @Override
  public GlobalAcf getAcf(final Organization o, final int id) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    GlobalAcf acf = null;

    try {
      // Matches on both id and organization, so an id belonging to another organization yields
      // null.
      acf = (GlobalAcf) ps.createQuery("FROM GlobalAcf ga WHERE ga.id = :id AND ga.organizationId = :orgId") //$NON-NLS-1$
          .setParameter("id", id) //$NON-NLS-1$
          .setParameter("orgId", o.getId()) //$NON-NLS-1$
          .uniqueResult();

    } catch (Exception exc) {
      exc.printStackTrace();
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return acf;
  }


  /**
   * Obtains a specific ACF
   * 
   * @param id The ACF id
   * @return A GlobalAcf object or null if not found
   */
  @Override
  public GlobalAcf getAcf(final int id) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    GlobalAcf acf = null;

    try {
      // Loads by the integer id alone, unlike GlobalUsers, which getGlobalUser(int) loads through
      // a composite key.
      acf = (GlobalAcf) ps.load(GlobalAcfImpl.class, id);

    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return acf;
  }


  @Override
  public GlobalUser getGlobalUser(final Organization o, final int id) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    GlobalUser user = null;

    try {
      try {
        // Null when the user does not exist in that organization.
        user = (GlobalUser) ps.createQuery("from GlobalUser where organization_id = :organizationId and id = :id") //$NON-NLS-1$
            .setParameter("organizationId", o.getId()) //$NON-NLS-1$
            .setParameter("id", id).uniqueResult(); //$NON-NLS-1$            
      } catch (HibernateException exc) {
        user = null;
      }
    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return user;

  }


  @Override
  public GlobalUser getGlobalUser(final int id) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    GlobalUser user = null;

    try {
      try {
        // GlobalUsers rows are keyed by id plus organization_id, so the organization is read first
        // with a plain JDBC query.
        List<List<Object>> ids =
            ps.executeJdbcQueryArray("SELECT organization_id FROM GlobalUsers WHERE id = " + id + ";"); //$NON-NLS-1$ //$NON-NLS-2$
        if (ids != null && !ids.isEmpty()) {

          // The first row's first column must be an Integer. For example, id 7 stored under
          // organization 3 gives AmadeusPK(7, 3).
          AmadeusPK pk = new AmadeusPK(id, (Integer) ids.get(0).get(0));
          user = (GlobalUser) ps.load(GlobalUserImpl.class, pk);
        }
      } catch (Exception exc) {
        // This catch takes any Exception, including a ClassCastException from the cast above, and
        // returns null.
        exc.printStackTrace();
        user = null;
      }
    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return user;

  }


  /**
   * Obtains a specific ACF of a given organization
   * 
   * @param o The organization
   * @param name The ACF name
   * @return A GlobalAcf object or null if not found
   */
  @Override
  public GlobalAcf getAcf(final Organization o, final String name) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    GlobalAcf acf = null;

    try {
      try {
        // Null when no ACF of the organization has that name, or when several do.
        acf = (GlobalAcf) ps.createQuery("from GlobalAcf " + //$NON-NLS-1$
            "where organization_id = :organizationId and name = :name") //$NON-NLS-1$
            .setParameter("organizationId", o.getId()) //$NON-NLS-1$
            .setParameter("name", name) //$NON-NLS-1$
            .uniqueResult();
      } catch (HibernateException exc) {
        acf = null;
      }

    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return acf;
  }


  /**
   * Inserts an ACF into the ACF table
   * 
   * @param o The organization to where the ACF will be registered
   * @param description The description that identifies the ACF
   * @param maxconn The maximum number of connections
   * @return The registered ACF
   */
  @Override
  public GlobalAcf insertAcf(final Organization o, final String description, final int maxconn) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      // The TAN is generated and checked for uniqueness before the transaction starts. The code
      // joins the organization number and the TAN, e.g. 1234 and "aB3x" give "1234.aB3x".
      String initialTan = generateTan(o.getId());
      String code = o.getNumber() + "." + initialTan; //$NON-NLS-1$

      ps.beginTransaction();
      // Native insert: the description doubles as the name, online starts at "0" and version at 0.
      ps.createNativeQuery(
          "insert into GlobalAcfs (version, name, description, code, organization_id, online, tan, maxconn) values(:version, :name, :description, :code, :organizationId, :online, :tan, :maxconn)") //$NON-NLS-1$
          .setParameter("version", 0) //$NON-NLS-1$
          .setParameter("name", description) //$NON-NLS-1$
          .setParameter("description", description) //$NON-NLS-1$
          .setParameter("code", code) //$NON-NLS-1$
          .setParameter("organizationId", o.getId()) //$NON-NLS-1$
          .setParameter("online", "0") //$NON-NLS-1$ //$NON-NLS-2$
          .setParameter("tan", initialTan) //$NON-NLS-1$
          .setParameter("maxconn", maxconn) //$NON-NLS-1$
          .setCacheMode(CacheMode.REFRESH).executeUpdate();

      ps.commitTransaction();

      // Reads the row back by its new code through getAcf, which opens its own session; that is
      // why the commit has to come first.
      return getAcf(code);
    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  @Override
  public GlobalUser insertGlobalUser(Organization o, String username) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      ps.beginTransaction();
      // The new user gets an empty password and its username as display name.
      ps.createNativeQuery("insert into GlobalUsers (version, name, username, password, organization_id) values(:version, :name, :username, :password, :organizationId)") //$NON-NLS-1$
          .setParameter("version", 0) //$NON-NLS-1$
          .setParameter("name", username) //$NON-NLS-1$
          .setParameter("username", username) //$NON-NLS-1$
          .setParameter("password", "") //$NON-NLS-1$ //$NON-NLS-2$
          .setParameter("organizationId", o.getId()) //$NON-NLS-1$
          .setCacheMode(CacheMode.REFRESH).executeUpdate();

      ps.commitTransaction();

      // Read back through getUser, whose lookup ignores case.
      return getUser(username);
    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  @Override
  public void updateAcf(GlobalAcf acf) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      ps.beginTransaction();
      // save runs inside its own transaction; errors are printed and the caller is not told.
      ps.save(acf);
      ps.commitTransaction();
      ps.flush();

    } catch (Exception exc) {
      exc.printStackTrace();
      return;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  @Override
  public void updateGlobalUser(GlobalUser user) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      ps.beginTransaction();
      // As in updateAcf, a failure returns silently.
      ps.save(user);
      ps.commitTransaction();

    } catch (Exception e) {
      return;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Registers an ACF for an organization
   * 
   * @param o The organization
   * @param initialTan The current TAN assigned to the ACF
   * @param name The ACF name
   * @param code The ACF code
   * @param description The ACF description
   * @param ipAddress The IP address of the ACF
   * 
   * @return The registered ACF (null indicates an error)
   */
  @Override
  public GlobalAcf registerAcf(final Organization o,
                               final String initialTan,
                               final String code,
                               final String name,
                               final String description,
                               final String ipAddress) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      // Rebuilds the code that insertAcf and resetAcf assign, so only a row still carrying that
      // code can be registered with this TAN.
      String defaultCode = o.getNumber() + "." + initialTan; //$NON-NLS-1$
      int updatedRows = 0;

      // The description must not be in use by another registered ACF of the organization
      if ((StringUtils.trimToNull(description) != null)
          && !ps
              .createNativeQuery(
                  "SElECT * FROM GlobalAcfs WHERE organization_id = :orgId AND description = :description AND code <> :defaultCode") //$NON-NLS-1$
              .setParameter("orgId", o.getId()) //$NON-NLS-1$
              .setParameter("description", description) //$NON-NLS-1$
              .setParameter("defaultCode", defaultCode) //$NON-NLS-1$
              .list().isEmpty()) {
        // Null when a non-blank description is already used by another ACF of the organization
        // whose code differs from defaultCode; a blank or null description skips this check.
        return null;
      }

      try {
        ps.beginTransaction();
        // The update is keyed by organization, TAN and defaultCode. It renames the ACF, sets its
        // final code, binds the IP and counts it as one online connection.
        updatedRows = ps
            .createNativeQuery(
                "update GlobalAcfs set name = :name, description = :description, code = :code, online = :online, " + //$NON-NLS-1$
                    "ip_addr = :ipaddr where organization_id = :organizationId and tan = :tan and code = :defaultCode") //$NON-NLS-1$
            .setParameter("name", name) //$NON-NLS-1$
            .setParameter("description", description) //$NON-NLS-1$
            .setParameter("code", code) //$NON-NLS-1$
            .setParameter("online", 1) //$NON-NLS-1$
            .setParameter("ipaddr", ipAddress) //$NON-NLS-1$
            .setParameter("organizationId", o.getId()) //$NON-NLS-1$
            .setParameter("tan", initialTan) //$NON-NLS-1$
            .setParameter("defaultCode", defaultCode) //$NON-NLS-1$
            .setCacheMode(CacheMode.REFRESH).executeUpdate();
        ps.commitTransaction();
      } catch (ConstraintViolationException exc) {
        exc.printStackTrace();
        return null;
      }

      GlobalAcf acf = null;

      // The ACF is read back only when exactly one row changed; zero rows (wrong TAN, or a code
      // already replaced) returns null.
      if (updatedRows == 1) {
        try {
          acf =
          (GlobalAcf)
          ps
              .createQuery("from GlobalAcf where organization_id = :organizationId and tan = :tan") //$NON-NLS-1$
              .setParameter("organizationId", o.getId()) //$NON-NLS-1$ 
              .setParameter("tan", initialTan) //$NON-NLS-1$ 
              .uniqueResult();
        } catch (HibernateException exc) {
          // The message is printed and acf stays null.
          System.out.println(exc.getMessage());
        }
      }

      return acf;
    } catch (Exception exc) {
      exc.printStackTrace();
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }


  /**
   * Removes the ACF <tt>name</tt> from the organization <tt>o</tt>
   * 
   * @param o
   * @param name
   * @return true or false
   */
  @Override
  public boolean removeAcf(final Organization o, final String name) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    int nbrOfRows = 0;

    try {
      ps.beginTransaction();
      // Bulk delete. Every ACF with that name in the organization is removed, and the method
      // returns true if at least one was.
      nbrOfRows = ps.createQuery("delete GlobalAcf where name = :name and organization_id = :organizationId") //$NON-NLS-1$
          .setParameter("name", name) //$NON-NLS-1$
          .setParameter("organizationId", o.getId()) //$NON-NLS-1$ 
          .executeUpdate();
      ps.commitTransaction();

      return nbrOfRows > 0;
    } catch (Exception exc) {
      return false;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }


  /**
   * Generates a new TAN for the ACF <tt>name</tt> of an organization <tt>o</tt>
   * 
   * @param o The organization
   * @param name The name of the ACF
   * @return The generated ACF TAN
   */
  @Override
  public String resetAcf(final Organization o, final String name) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    String newTan = ""; //$NON-NLS-1$

    try {
      // The fresh TAN is unique within the organization when generated.
      newTan = generateTan(o.getId());

      ps.beginTransaction();
      // Resets the ACF to the defaultCode form with the new TAN and clears pendtan, so registerAcf
      // can then match it by that TAN and code.
      ps.createQuery("update GlobalAcf set code = :code, tan = :tan, pendtan = null where name = :name and organization_id = :organizationId") //$NON-NLS-1$
          .setParameter("code", o.getNumber() + "." + newTan) //$NON-NLS-1$ //$NON-NLS-2$
          .setParameter("tan", newTan) //$NON-NLS-1$
          .setParameter("name", name) //$NON-NLS-1$
          .setParameter("organizationId", o.getId()) //$NON-NLS-1$ 
          .setCacheMode(CacheMode.REFRESH).executeUpdate();
      // commitTransaction reports failure through its boolean result; a failed commit returns null
      // instead of a TAN that was not stored.
      if (!ps.commitTransaction()) {
        return null;
      }

      return newTan;
    } catch (Exception exc) {
      return null;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }


  @SuppressWarnings("nls")
  private String generateTan(final int orgId) {
    // Draws TANs until isTanUnique finds no ACF of this organization holding the candidate; each
    // check opens its own session.
    String tan = buildTan();
    while (!isTanUnique(orgId, tan)) {
      tan = buildTan();
    }

    return tan;
  }


  /**
   * Character pool for TANs; each TAN position picks one character from this string.
   */
  @SuppressWarnings("nls")
  private static final String TAN_CHARS =
  "23456789aAbBcCdDeEfFgGhHijJkKLmMnNopPqQrRsStTuUvVwWxXyYzZ"; //$NON-NLS-1$


  @SuppressWarnings("nls")
  private String buildTan() {
    // Four independent draws, each index uniform in 0 to length - 1, give a four-character TAN.
    SecureRandom generator = new SecureRandom();
    StringBuffer tan = new StringBuffer();
    tan.append(TAN_CHARS.charAt(generator.nextInt(TAN_CHARS.length())));
    tan.append(TAN_CHARS.charAt(generator.nextInt(TAN_CHARS.length())));
    tan.append(TAN_CHARS.charAt(generator.nextInt(TAN_CHARS.length())));
    tan.append(TAN_CHARS.charAt(generator.nextInt(TAN_CHARS.length())));

    return tan.toString();
  }


  @SuppressWarnings("nls")
  private boolean isTanUnique(final int orgId, final String tan) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    boolean result;

    try {
      try {
        // Any ACF of the organization already holding this TAN makes the result false.
        Object o =
            ps.createQuery("from GlobalAcf where organization_id = :organizationId and tan = :tan").setParameter(
                "organizationId", orgId).setParameter("tan", tan).uniqueResult();
        result = o == null;

      } catch (HibernateException exc) {
        // A query error, including several rows with this TAN, counts as unique.
        return true;
      }
    } catch (Exception exc) {
      return true;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }

    return result;
  }


  /**
   * Returns an uniquely generated tan
   * 
   * @param code The code of the ACF
   * @return
   */
  @Override
  public String getTanForAcf(final String code) {
    // Produces a TAN unique in the ACF's organization but writes nothing. It returns null for an
    // unknown code.
    GlobalAcf acf = AuthenticationManagerImpl.this.getAcf(code);
    if (acf != null) {
      return generateTan(acf.getOrganizationId());
    }
    return null;
  }


  @Override
  public void setTanForAcf(final String code, final String tan) {
    // A null or blank TAN is ignored without error.
    if (StringUtils.trimToNull(tan) == null) {
      return;
    }
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      // getAcf works in its own session. An unknown code gives null, and the setTan call on it
      // throws; the catch below wraps that exception.
      GlobalAcf acf = AuthenticationManagerImpl.this.getAcf(code);
      acf.setTan(tan);
      ps.beginTransaction();
      // The native update is what stores the TAN; it also clears any pending TAN.
      ps.createNativeQuery("update GlobalAcfs set tan = :tan, pendtan = NULL where code = :code") //$NON-NLS-1$
          .setParameter("tan", tan) //$NON-NLS-1$
          .setParameter("code", code).executeUpdate(); //$NON-NLS-1$
      // A failed commit throws here, and the catch below wraps that exception in a second
      // IllegalStateException.
      if (!ps.commitTransaction()) {
        throw new IllegalStateException("the TAN was not stored");
      }
      ps.flush();

      // Evicted after the flush.
      ps.evict(acf);

    } catch (Exception exc) {
      throw new IllegalStateException("setting the TAN for the facility failed", exc);
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }


  @Override
  public void setPendingTan(final String code, final String pendingTan) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      // No blank check here, unlike setTanForAcf; an unknown code also fails on this line and is
      // wrapped below.
      GlobalAcf acf = AuthenticationManagerImpl.this.getAcf(code);
      acf.setPendingTan(pendingTan);
      ps.beginTransaction();
      ps.createNativeQuery("update GlobalAcfs set pendtan = :tan where code = :code") //$NON-NLS-1$
          .setParameter("tan", pendingTan) //$NON-NLS-1$
          .setParameter("code", code) //$NON-NLS-1$
          .setCacheMode(CacheMode.REFRESH).setCacheMode(CacheMode.REFRESH).executeUpdate();
      // Evicted before the commit, in the reverse order from setTanForAcf.
      ps.evict(acf);
      if (!ps.commitTransaction()) {
        throw new IllegalStateException("the pending TAN was not stored");
      }
    } catch (Exception e) {
      throw new IllegalStateException("setting the pending TAN for the facility failed", e);
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }


  @Override
  public void resetOnlineStatus(final GlobalAcf acf) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

    try {
      ps.beginTransaction();
      // Sets the online counter to 1 for the row with this ACF's code; any failure returns
      // silently.
      ps.createNativeQuery("update GlobalAcfs set online = :online where code = :code") //$NON-NLS-1$
          .setParameter("online", 1).setParameter("code", acf.getCode()).setCacheMode(CacheMode.REFRESH).executeUpdate(); //$NON-NLS-1$ //$NON-NLS-2$
      ps.commitTransaction();
    } catch (Exception exc) {
      return;
    } finally {
      if (ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

}
