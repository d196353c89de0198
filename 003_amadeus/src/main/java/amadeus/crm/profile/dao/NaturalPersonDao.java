/*
 * Final singleton data-access object for natural-person profiles, supplying the entity name,
 * implementation class and table name to the shared base class. readBySecondNumber finds one
 * person by source number inside the organization taken from the application context, and logs the
 * query duration when it reaches the base class's notification threshold.
 */
package amadeus.crm.profile.dao;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.impl.NaturalPersonImpl;

import javax.persistence.NoResultException;

public final class NaturalPersonDao extends AbstractDataAccessObject
  {

    private NaturalPersonDao()
      {
      }

    /**
     * Built once at class load; the private constructor keeps callers from creating more.
     */
    private static NaturalPersonDao instance = new NaturalPersonDao();

    public static NaturalPersonDao getInstance()
      {
        return instance;
      }

    @Override
    protected String getEntityName()
      {
        return "NaturalPerson";
      }

    @Override
    protected Class< ? > getImplementationClass()
      {
        return NaturalPersonImpl.class;
      }

    protected String getTableName()
      {
        return "NaturalPersons";
      }
    
    public NaturalPerson readBySecondNumber(ApplicationContext appctx, int nr)
      {
        try
          {
            final long start = System.currentTimeMillis();
            // Filters by source number and by the caller's organization id, so numbers only need
            // to be unique per organization; the result is cacheable, and uniqueResult yields null
            // on no match.
            final NaturalPerson obj = (NaturalPerson)appctx.getPersistencySession().createQuery("from " + getEntityName() + " where sourcenumber = :nr and organization_id = :organizationId").setParameter("nr", nr)
              .setParameter("organizationId", appctx.getOrganization().getId()).setCacheable(true).uniqueResult();
            // The duration is measured twice, once for the test and once for the message, so the
            // logged value may exceed the tested one.
            if (System.currentTimeMillis() - start >= NOTIFICATION_TIME)
              {
                ApplicationController.getInstance().debug(getEntityName() + "/load/name: " + (System.currentTimeMillis() - start) + "ms");
              }
            return obj;
          }
        catch (final NoResultException exc)
          {
            return null;
          }
      }

  }
