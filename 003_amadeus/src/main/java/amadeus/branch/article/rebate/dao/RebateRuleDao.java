/*
 * Singleton data access object for rebate rules. It supplies the entity name, the mapped
 * implementation class and the table name to the AbstractDataAccessObject base through overridden
 * methods.
 */
package amadeus.branch.article.rebate.dao;

import amadeus.branch.article.rebate.impl.RebateRuleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

@SuppressWarnings({"ClassNameSameAsAncestorName","unchecked"})
public final class RebateRuleDao extends AbstractDataAccessObject implements DataAccessObject {
  @SuppressWarnings({"StaticVariableName"})
  private static RebateRuleDao instance;

  static {
    instance = new RebateRuleDao ();
  }

  private RebateRuleDao () {
  }

  // Returns the one instance built in the static initializer; the private constructor keeps other
  // code from making more.
  public static DataAccessObject getInstance () {
    return instance;
  }

  @Override
  protected String getEntityName() {
    return "RebateRule";
  }

  @Override
  protected Class<?> getImplementationClass() {
    return RebateRuleImpl.class;
  }

  protected String getTableName () {
    return "RebateRules";
  }
}
