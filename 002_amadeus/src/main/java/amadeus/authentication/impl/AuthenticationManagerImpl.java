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
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.hibernate.CacheMode;
import org.hibernate.HibernateException;
import org.hibernate.exception.ConstraintViolationException;

/**
 * This class is the implementation of the manager interface.
 */
public final class AuthenticationManagerImpl implements AuthenticationManager {

  private static AuthenticationManager instance = new AuthenticationManagerImpl();

  /**
   * Constructor, instantiate a new manager implementation object.
   */
  private AuthenticationManagerImpl() {
  }

  /**
   * Get the one and only instance of the AuthenticationManager.
   * 
   * @return The AuthenticationManager.
   */
  public static AuthenticationManager getInstance() {
    return instance;
  }

  /**
   * Verifies authentication information submitted by an ACF component.
   * 
   * @param code The ACF code.
   * @param tan The secret TAN.
   * @param ip IP address.
   * @return An ACF object on success, <code>null</code> on any error.
   */
  @Override
  public GlobalAcf authenticateGlobalAcf(String code, String tan, String ip) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      ps.beginTransaction();
      GlobalAcf acf;
      try {
        acf = (GlobalAcf) ps.createQuery("from GlobalAcf where code = :code")
            .setParameter("code", code)
            .uniqueResult();
        ps.refresh(acf);
      }
      catch(HibernateException e) {
      	e.printStackTrace();
        acf = null;
      }
      if(acf == null || !acf.getTan().equals(tan) || acf.getIpAddress() != null && !ip.equals(acf.getIpAddress())
          || acf.getOnline() >= acf.getMaxNbrOfConnections()) {
        if(acf == null)
          System.out.println("ACF - code unknown.");
        if(acf != null && !acf.getTan().equals(tan))
          System.out.println("ACF - tan invalid.");
        if(acf != null && acf.getOnline() >= acf.getMaxNbrOfConnections())
        	System.out.println("ACF - number of connections exceeded.");
        acf = null;
      }
      else {

        // now check if the ACF instance is still active
        Properties props = new Properties();
        props.put("org_id", String.valueOf(acf.getOrganizationId()));
        ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(props);
        List list = appctx.getPersistencySession().executeJdbcQueryArray(
            "SELECT is_active FROM AcfInstances WHERE organization_id = " + acf.getOrganizationId() + " AND global_acf = " + acf.getId() + ";");
        ApplicationController.getInstance().closeApplicationContext(appctx);
        if(list.isEmpty() || ((List)list.get(0)).isEmpty() || !"Y".equals(((List)list.get(0)).get(0))) {
          acf = null;
        }
        else {
        ApplicationController.getInstance().getEasyLogger().info("AuthenticationManager", "Logging in acf " + code, null);
        ((GlobalAcfImpl)acf).setOnline(((GlobalAcfImpl)acf).getOnline() + 1);
        acf.setIpAddress(ip);
        ps.save(acf);
        }
      }
      ps.flush();
      ps.commitTransaction();
      return acf;
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Verifies authentication information submitted by a user.
   * 
   * @param username The user name.
   * @param password The password in plain text.
   * @return A user object on success, <code>null</code> on any error.
   */
  @Override
  public GlobalUser authenticateGlobalUser(String username, String password) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      try {
        return (GlobalUser) ps.createQuery("from GlobalUser where username = :username and password = :password")
            .setParameter("username", username)
            .setParameter("password", password)
            .uniqueResult();
      }
      catch(HibernateException e) {
      	e.printStackTrace();
        return null;
      }
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }
  
  /**
   * Used as a mutex to synchronize ACF logouts over all threads.
   */
  private static Object logoutSemaphore = new Object();
  
  /**
   * Logs off an ACF from the system.
   * 
   * @param globalAcf The ACF that is loging off.
   * @return <code>true</code> on success, <code>false</code> on any error.
   */
  @Override
  public boolean logoutAcf(GlobalAcf globalAcf) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      synchronized(logoutSemaphore) {
        GlobalAcf acf = (GlobalAcf) ps.createQuery("FROM GlobalAcf ga WHERE ga.id = :id AND ga.organizationId = :orgId")
            .setCacheable(false)
            .setParameter("id", globalAcf.getId())
            .setParameter("orgId", globalAcf.getOrganizationId())
            .uniqueResult();
        if(acf.isOnline()) {
          ((GlobalAcfImpl)acf).setOnline(((GlobalAcfImpl)acf).getOnline() - 1);
          if(((GlobalAcfImpl)acf).getOnline() <= 0) {
            ((GlobalAcfImpl)acf).setOnline(0);
            ((GlobalAcfImpl)acf).setIpAddress(null);
          }
          ps.beginTransaction();
            ps.save(acf);
          ps.commitTransaction();
          ps.flush();
          ApplicationController.getInstance().getEasyLogger().info("AuthenticationManager", "Logging out acf " + globalAcf.getCode() + ", remaining connections: " + globalAcf.getOnline(), null);
        }
        return true;
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      return false;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Gets all ACF objects for an organization.
   * 
   * @param o The organization for which the ACFs are requested.
   * @return An array of the ACFs, <code>null</code> on any error.
   */
  @Override
  @SuppressWarnings("unchecked")
  public GlobalAcf[] getAcfsForOrganization(Organization o) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      List acfs = ps.createQuery("from GlobalAcf where organization_id = :organizationId")
          .setParameter("organizationId", Integer.valueOf(o.getId()))
          .list();
      return (GlobalAcf[])acfs.toArray(new GlobalAcf[acfs.size()]);
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Searches for an ACF object.
   * 
   * @param code The ACF code as anonymous ACF identifier to look for.
   * @return The ACF object, <code>null</code> if it can't be found.
   */
  @Override
  public GlobalAcf getAcf(String code) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      try {
        return (GlobalAcf) ps.createQuery("from GlobalAcf where code = :code")
            .setParameter("code", code)
            .uniqueResult();
      }
      catch(HibernateException e) {
        return null;
      }
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Searches for an user object, the user name is compared case-insensitively.
   * 
   * @param username The username of the user to look for.
   * @return The user object, <code>null</code> if it can't be found.
   */
  @Override
  public GlobalUser getUser(String username) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      try {
        return (GlobalUser) ps.createQuery("from GlobalUser where lower(username) = :username")
            .setParameter("username", username.toLowerCase())
            .uniqueResult();
      }
      catch(HibernateException e) {
        return null;
      }
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  @Override
  public GlobalAcf getAcf(Organization o, int id) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      return (GlobalAcf) ps.createQuery("FROM GlobalAcf ga WHERE ga.id = :id AND ga.organizationId = :orgId")
          .setParameter("id", Integer.valueOf(id))
          .setParameter("orgId", Integer.valueOf(o.getId()))
          .uniqueResult();
    }
    catch(Exception e) {
      e.printStackTrace();
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }
  
  @Override
  public GlobalAcf getAcf(int id) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      return (GlobalAcf) ps.load(GlobalAcfImpl.class, Integer.valueOf(id));
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  @Override
  public GlobalUser getGlobalUser(Organization o, int id) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      try {
        return (GlobalUser) ps.createQuery("from GlobalUser where organization_id = :organizationId and id = :id")
            .setParameter("organizationId", Integer.valueOf(o.getId()))
            .setParameter("id", Integer.valueOf(id))
            .uniqueResult();
      }
      catch(HibernateException e) {
        return null;
      }
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public GlobalUser getGlobalUser(int id) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      try {
        // retrieve org id... an id is not necessarily unique... it's only unique for an org
        List<List<Object>> ids = ps.executeJdbcQueryArray("SELECT organization_id FROM GlobalUsers WHERE id = " + id + ";");
        if (ids != null && !ids.isEmpty()) {
          AmadeusPK pk = new AmadeusPK(id, (Integer) ids.get(0).get(0));
          return (GlobalUser) ps.load(GlobalUserImpl.class, pk);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
    return null;
  }

  /**
   * Will return an attached ACF object using the given key for the requested data.
   * 
   * @param o The organization the ACF should belong to.
   * @param name The identifying name of the ACF.
   * @return An ACF object on success.
   */
  @Override
  public GlobalAcf getAcf(Organization o, String name) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      try {
        return (GlobalAcf) ps.createQuery("from GlobalAcf where organization_id = :organizationId and name = :name")
            .setParameter("organizationId", Integer.valueOf(o.getId()))
            .setParameter("name", name)
            .uniqueResult();
      }
      catch(HibernateException e) {
        return null;
      }
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Adds a new ACF object to the server registry with <b>NO</b> auditing.
   * 
   * @param o The organization for which the ACF is created.
   * @param description The description of the ACF.
   * @param maxconn The max. number of simultaneous connections for this ACF.
   * @return The ACF object, <code>null</code> on any error.
   */
  @Override
  public GlobalAcf insertAcf(Organization o, String description, int maxconn) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      String initialTan = generateTan(o.getId());
      String code = o.getNumber() + "." + initialTan;
      ps.beginTransaction();
        ps.createNativeQuery(
            "insert into GlobalAcfs (version, name, description, code, organization_id, online, tan, maxconn) "
                + "values(:version, :name, :description, :code, :organizationId, :online, :tan, :maxconn)")
            .setParameter("version", 0)
            .setParameter("name", description)
            .setParameter("description", description)
            .setParameter("code", code)
            .setParameter("organizationId", o.getId())
            .setParameter("online", "0")
            .setParameter("tan", initialTan)
            .setParameter("maxconn", maxconn)
            .setCacheMode(CacheMode.REFRESH)
            .executeUpdate();
      ps.commitTransaction();
      return getAcf(code);
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Adds a new global user with an empty password to the server registry with <b>NO</b> auditing.
   * 
   * @param o The organization for which the user should be created.
   * @param username The user name of the user.
   * @return The user object, <code>null</code> on any error.
   */
  @Override
  public GlobalUser insertGlobalUser(Organization o, String username) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      ps.beginTransaction();
        ps.createNativeQuery(
            "insert into GlobalUsers (version, name, username, password, organization_id) "
                + "values(:version, :name, :username, :password, :organizationId)")
            .setParameter("version", 0)
            .setParameter("name", username)
            .setParameter("username", username)
            .setParameter("password", "")
            .setParameter("organizationId", o.getId())
            .setCacheMode(CacheMode.REFRESH)
            .executeUpdate();
      ps.commitTransaction();
      return getUser(username);
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Updates an ACF object in the registry.
   * 
   * @param acf The ACF object holding the data that should be persisted.
   */
  @Override
  public void updateAcf(GlobalAcf acf) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      ps.beginTransaction();
        ps.save(acf);
      ps.commitTransaction();
      ps.flush();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Updates a user in the registry.
   * 
   * @param user The user object holding the data that should be persisted.
   */
  @Override
  public void updateGlobalUser(GlobalUser user) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      ps.beginTransaction();
        ps.save(user);
      ps.commitTransaction();
    }
    catch(Exception e) {
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Updates an existing (unregistered) ACF entry with the information from a registering client. If either wrong organization or tan is
   * provided the update will silently do nothing.
   * 
   * @param o The organization of the new ACF.
   * @param initialTan The initialTan (one-time-password) to initialize the ACF entry.
   * @param code The code of the ACF.
   * @param name The name of the ACF.
   * @param description A description for the ACF.
   * @param ip The IP address of the registering ACF.
   * @return The GlobalAcf object of the new registered ACF, <code>null</code> if not registered.
   */
  @Override
  public GlobalAcf registerAcf(Organization o, String initialTan, String code, String name, String description, String ip) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      String defaultCode = o.getNumber() + "." + initialTan;
      int update = 0;
      
      // validate description
      if(StringUtils.trimToNull(description) == null || ps.createNativeQuery("SElECT * FROM GlobalAcfs WHERE organization_id = :orgId AND description = :description AND code <> :defaultCode")
          .setParameter("orgId", o.getId())
          .setParameter("description", description)
          .setParameter("defaultCode", defaultCode)
          .list().isEmpty()) {
        try {
          ps.beginTransaction();
            update = ps.createNativeQuery(
                "update GlobalAcfs set name = :name, description = :description, code = :code, online = :online, "
                    + "ip_addr = :ipaddr where organization_id = :organizationId and tan = :tan and code = :defaultCode")
                .setParameter("name", name)
                .setParameter("description", description)
                .setParameter("code", code)
                .setParameter("online", 1)
                .setParameter("ipaddr", ip)
                .setParameter("organizationId", o.getId())
                .setParameter("tan", initialTan)
                .setParameter("defaultCode", defaultCode)
                .setCacheMode(CacheMode.REFRESH)
                .executeUpdate();
          ps.commitTransaction();
        }
        catch(ConstraintViolationException e) {
          e.printStackTrace();
          return null;
        }
  
        GlobalAcf acf = null;
        if(update == 1) {
          try {
            acf = (GlobalAcf) ps.createQuery("from GlobalAcf where organization_id = :organizationId and tan = :tan")
                .setParameter("organizationId", Integer.valueOf(o.getId()))
                .setParameter("tan", initialTan)
                .uniqueResult();
          }
          catch(HibernateException e) {
            System.out.println(e.getMessage());
          }
        }
        return acf;
      } else {
        return null;
      }
    }
    catch(Exception e) {
    	e.printStackTrace();
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Removes an ACF from the server registry.
   * 
   * @param o The organization of the ACF.
   * @param name The identifying name of the ACF.
   * @return <code>true</code> if an ACF was removed, <code>false</code> if no ACF matched or an error occurred.
   */
  @Override
  public boolean removeAcf(Organization o, String name) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      ps.beginTransaction();
      int nbrOfRows = ps.createQuery("delete GlobalAcf where name = :name and organization_id = :organizationId")
          .setParameter("name", name)
          .setParameter("organizationId", Integer.valueOf(o.getId()))
          .executeUpdate();
      ps.commitTransaction();
      return nbrOfRows > 0;
    }
    catch(Exception e) {
      return false;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Resets an ACF entry: a new TAN is generated and assigned as the current TAN, the code is rebuilt from it and the pending TAN is
   * cleared.
   * 
   * @param o The organization for which the ACF is reset.
   * @param name The identifying name of the ACF.
   * @return The new TAN, which is also assigned to the ACF as the current TAN (as one-time password). <code>null</code> on
   *         any error.
   */
  @Override
  public String resetAcf(Organization o, String name) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      String newTan = generateTan(o.getId());
      ps.beginTransaction();
      ps.createQuery("update GlobalAcf set code = :code, tan = :tan, pendtan = null where name = :name and organization_id = :organizationId")
          .setParameter("code", o.getNumber() + "." + newTan)
          .setParameter("tan", newTan)
          .setParameter("name", name)
          .setParameter("organizationId", Integer.valueOf(o.getId()))
          .setCacheMode(CacheMode.REFRESH)
          .executeUpdate();
      if(!ps.commitTransaction()) {
        return null;
      }
      return newTan;
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Internal helper method to generate valid TANs. That is, the TANs are checked to be unique (in combination with an organization).
   * 
   * @param orgId The organization id for which the tan should be valid for.
   * @return A valid TAN.
   */
  private String generateTan(int orgId) {
    String tan = buildTan();
    while(!isTanUnique(orgId, tan))
      tan = buildTan();
    return tan;
  }

  private static final String TAN_CHARS = "23456789aAbBcCdDeEfFgGhHijJkKLmMnNopPqQrRsStTuUvVwWxXyYzZ";

  /**
   * Helper method to generate a somehow humanly readable TAN (4 characters) with digits and letters, but only well
   * readable upper and lowercase.
   * 
   * @return A generated TAN, no uniqueness checks are done.
   */
  private String buildTan() {
    Random generator = new SecureRandom();
    StringBuffer tan = new StringBuffer();
    tan.append(TAN_CHARS.charAt(generator.nextInt(TAN_CHARS.length())));
    tan.append(TAN_CHARS.charAt(generator.nextInt(TAN_CHARS.length())));
    tan.append(TAN_CHARS.charAt(generator.nextInt(TAN_CHARS.length())));
    tan.append(TAN_CHARS.charAt(generator.nextInt(TAN_CHARS.length())));
    return tan.toString();
  }

  /**
   * Internal helper method to check the uniqueness of a TAN within an organization.
   * 
   * @param orgId The organization for which the tan should be checked.
   * @param tan The TAN to verify.
   * @return <code>true</code> if the TAN is unique (this also applies when there is some error), <code>false</code> otherwise.
   */
  private boolean isTanUnique(int orgId, String tan) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      try {
        Object o = ps.createQuery("from GlobalAcf where organization_id = :organizationId and tan = :tan")
            .setParameter("organizationId", Integer.valueOf(orgId))
            .setParameter("tan", tan)
            .uniqueResult();
        return o == null;
      }
      catch(HibernateException e) {
        return true;
      }
    }
    catch(Exception e) {
      return true;
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Generates a new and individual tan for an ACF.
   * 
   * @param code The code of the ACF for which a new TAN should be generated.
   * @return The new TAN, <code>null</code> if the ACF can't be found.
   */
  @Override
  public String getTanForAcf(String code) {
    GlobalAcf acf = getAcf(code);
    if(acf != null)
      return generateTan(acf.getOrganizationId());
    return null;
  }

  /**
   * Updates an ACF with a new TAN and clears its pending TAN.
   * 
   * @param code The code (network unique identifier) of the ACF that should update the TAN.
   * @param tan The new TAN to assign to the ACF.
   */
  @Override
  public void setTanForAcf(String code, String tan) {
    if(StringUtils.trimToNull(tan) == null)
      return;
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      GlobalAcf acf = getAcf(code);
      acf.setTan(tan);
      ps.beginTransaction();
      ps.createNativeQuery("update GlobalAcfs set tan = :tan, pendtan = NULL where code = :code")
          .setParameter("tan", tan)
          .setParameter("code", code)
          .executeUpdate();
      if(!ps.commitTransaction()) {
        throw new IllegalStateException("the TAN was not stored");
      }
      ps.flush();
      ps.evict(acf);
    }
    catch(Exception e) {
      throw new IllegalStateException("setting the TAN for the facility failed", e);
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Sets a pending TAN for an ACF.
   * 
   * @param code The code of the ACF to change the pending TAN.
   * @param pendingTan The new pending TAN.
   */
  @Override
  public void setPendingTan(String code, String pendingTan) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      GlobalAcf acf = getAcf(code);
      acf.setPendingTan(pendingTan);
      ps.beginTransaction();
      ps.createNativeQuery("update GlobalAcfs set pendtan = :tan where code = :code")
          .setParameter("tan", pendingTan)
          .setParameter("code", code)
          .setCacheMode(CacheMode.REFRESH)
          .setCacheMode(CacheMode.REFRESH)
          .executeUpdate();
      ps.evict(acf);
      if(!ps.commitTransaction()) {
        throw new IllegalStateException("the pending TAN was not stored");
      }
    }
    catch(Exception e) {
      throw new IllegalStateException("setting the pending TAN for the facility failed", e);
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }

  /**
   * Resets the online connection counter of an ACF to 1.
   * 
   * @param acf The ACF for which the counter should be reset.
   */
  @Override
  public void resetOnlineStatus(GlobalAcf acf) {
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    try {
      ps.beginTransaction();
      ps.createNativeQuery("update GlobalAcfs set online = :online where code = :code")
          .setParameter("online", 1)
          .setParameter("code", acf.getCode())
          .setCacheMode(CacheMode.REFRESH)
          .executeUpdate();
      ps.commitTransaction();
    }
    catch(Exception e) {
    }
    finally {
      if(ps != null) {
        ApplicationController.getInstance().closeMasterPersistencySession(ps);
      }
    }
  }
}
