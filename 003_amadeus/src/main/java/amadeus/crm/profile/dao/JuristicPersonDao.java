/*
 * Singleton data-access object for company profiles that gives the base class the entity name,
 * implementation class and table name it works with. readBySecondNumber looks up one company by
 * source number within the organization of the given application context. It logs the query time
 * when that time reaches the base class's notification threshold.
 */
package amadeus.crm.profile.dao;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.profile.JuristicPerson;
import amadeus.crm.profile.impl.JuristicPersonImpl;

import javax.persistence.NoResultException;

public class JuristicPersonDao extends AbstractDataAccessObject
  {

    private JuristicPersonDao()
      {
      }

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static JuristicPersonDao instance = new JuristicPersonDao();

    public static JuristicPersonDao getInstance()
      {
        return instance;
      }

    @Override
    protected Class< ? > getImplementationClass()
      {
        return JuristicPersonImpl.class;
      }

    @Override
    protected String getEntityName()
      {
        return "JuristicPerson";
      }

    protected String getTableName()
      {
        return "JuristicPersons";
      }

    public JuristicPerson readBySecondNumber(ApplicationContext appctx, int nr)
      {
        try
          {
            final long start = System.currentTimeMillis();
            // The query names the entity, not the table, and also filters on the caller's
            // organization id, so the same source number in another organization does not match;
            // uniqueResult gives null when no row matches.
            final JuristicPerson obj = (JuristicPerson)appctx.getPersistencySession().createQuery("from " + getEntityName() + " where sourcenumber = :nr and organization_id = :organizationId").setParameter("nr", nr)
              .setParameter("organizationId", appctx.getOrganization().getId()).setCacheable(true).uniqueResult();
            // Logs only slow lookups, for example 250 ms against a threshold of 200 ms; the time
            // is read again for the message, so it can be slightly larger than the one tested.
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
