/*
 * Supplies the StockGroup entity and StockGroupImpl to the base data access class, and hands out
 * one instance created at class load.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.StockGroupImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class StockGroupDao extends AbstractDataAccessObject {

	private static DataAccessObject intance = new StockGroupDao();

	 private StockGroupDao() {}

	 public static DataAccessObject getInstance() {
	  return intance;
	 }

	 protected String getEntityName() {
	  return "StockGroup";
	 }

	 protected Class<?> getImplementationClass() {
	  return StockGroupImpl.class;
	 }

	 /**
	  * The table name is not the entity name in plural, so neither can be derived from the other.
	  */
	 protected String getTableName() {
	  return "StockArticleGroups";
	 }

}
