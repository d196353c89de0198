package amadeus.branch.booking.dao;

import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.impl.TableHeaderArchiveImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.exceptions.AmadeusConfigurationException;

import org.hibernate.HibernateException;

/**
 * Singleton DAO for archived table headers; offers only creation and lookup by id.
 */
public final class TableHeaderArchiveDao implements BusinessService {

  private static TableHeaderArchiveDao instance = new TableHeaderArchiveDao();
  private TableHeaderArchiveDao() { }
  public static TableHeaderArchiveDao getInstance() { return instance; }

  protected String getEntityName() {
    return "TableHeaderArchive";
  }
  
  protected Class<?> getImplementationClass() {
    return TableHeaderArchiveImpl.class;
  }
  
  protected String getTableName() {
    return "TableHeaderArchive";
  }
  
  /**
   * New instances are bound to the context's organization; reflection failures become
   * configuration exceptions.
   */
  public TableHeaderArchive newInstance(ApplicationContext appctx) {
    try {
      TableHeaderArchive object = (TableHeaderArchive) getImplementationClass().newInstance();
      ((TableHeaderArchiveImpl)object).setOrganization(appctx.getOrganization());
      return object;
    }
    catch (InstantiationException e) {
      throw new AmadeusConfigurationException(e.getMessage(), e);
    }
    catch (IllegalAccessException e) {
      throw new AmadeusConfigurationException(e.getMessage(), e);
    }
  }
  
  /**
   *
   * @param appctx application context
   * @param tableheaderarchive_id supplied Id   
   * @return {@link TableHeaderArchive} object
   */
  public TableHeaderArchive read(ApplicationContext appctx, long tableheaderarchive_id) {
    try {
      // Uses load by primary key and returns null for rows of another organization; load can
      // return a proxy, and the organization check reads it, so a missing row also gives null.
      TableHeaderArchive obj = (TableHeaderArchive) appctx.getPersistencySession().load(TableHeaderArchiveImpl.class, tableheaderarchive_id);
      if (obj != null && appctx.getOrganization().getId() != ((TableHeaderArchiveImpl) obj).getOrganization().getId()) {
        return null;
      }
      return obj;
    }
    catch (HibernateException exc) {
      return null;
    }
  }
}
