/*
 * Singleton data access object that binds the MecCodeGroup entity name, the MecCodeGroupImpl class
 * and the MecCodeGroups table for the inherited logic.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.MecCodeGroupImpl;
import amadeus.common.dao.AbstractDataAccessObject;

public final class MecCodeGroupDao extends AbstractDataAccessObject {

  private static MecCodeGroupDao instance = new MecCodeGroupDao();


  private MecCodeGroupDao() {
  }


  /**
   * Unlike the sibling accessors, this returns the concrete MecCodeGroupDao type.
   */
  public static MecCodeGroupDao getInstance() {
    return instance;
  }


  protected Class<?> getImplementationClass() {
    return MecCodeGroupImpl.class;
  }


  @Override
  protected String getEntityName() {
    return "MecCodeGroup";
  }


  protected String getTableName() {
    return "MecCodeGroups";
  }
}
