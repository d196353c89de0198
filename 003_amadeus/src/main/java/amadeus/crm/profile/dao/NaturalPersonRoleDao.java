/*
 * Singleton data-access object for natural-person roles; it only supplies the entity name,
 * implementation class and table name to the shared base class.
 */
package amadeus.crm.profile.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.profile.impl.NaturalPersonRoleImpl;

public class NaturalPersonRoleDao extends AbstractDataAccessObject
  {

    private NaturalPersonRoleDao()
      {
      }

    /**
     * Typed as the general DataAccessObject, so callers of getInstance see only that interface.
     */
    private static DataAccessObject instance = new NaturalPersonRoleDao();

    public static DataAccessObject getInstance()
      {
        return instance;
      }

    @Override
    protected Class< ? > getImplementationClass()
      {
        return NaturalPersonRoleImpl.class;
      }

    @Override
    protected String getEntityName()
      {
        return "NaturalPersonRole";
      }

    protected String getTableName()
      {
        return "NaturalPersonRoles";
      }

  }
