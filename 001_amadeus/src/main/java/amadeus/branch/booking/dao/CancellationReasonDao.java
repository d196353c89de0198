/*
 * Singleton that sets up the AbstractDataAccessObject base for cancellation reasons by naming the
 * entity CancellationReason, its implementation class and the table CancellationReasons.
 */
package amadeus.branch.booking.dao;

import amadeus.branch.booking.impl.CancellationReasonImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class CancellationReasonDao extends AbstractDataAccessObject {
  
  
  /**
   * Created once when the class loads; the private constructor keeps it the only instance handed
   * out.
   */
  private static DataAccessObject instance = new CancellationReasonDao();
  private CancellationReasonDao() { }
  public static DataAccessObject getInstance() { return instance; }
  
  @Override
  protected String getEntityName() {
      return "CancellationReason";
  }

  @Override
  protected Class<?> getImplementationClass() {
      return CancellationReasonImpl.class;
  }

  @Override
  protected String getTableName() {
      return "CancellationReasons";
  }
  
}
