/*
 * Supplies the SuperStockGroup entity and SuperStockGroupImpl to the inherited data access code,
 * and shares one instance created when the class loads.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.SuperStockGroupImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class SuperStockGroupDao extends AbstractDataAccessObject {

	 private static DataAccessObject instance = new SuperStockGroupDao();


	 private SuperStockGroupDao() {}

	 public static DataAccessObject getInstance() {
	  return instance;
	 }

	 protected String getEntityName() {
	  return "SuperStockGroup";
	 }

	 protected Class<?> getImplementationClass() {
	  return SuperStockGroupImpl.class;
	 }

	 /**
	  * The table is named StockArticleSuperGroups, not after the entity, so the two names must be
	  * kept in step by hand.
	  */
	 protected String getTableName() {
	  return "StockArticleSuperGroups";
	 }

}
