/*
 * Supplies the Vat entity name, VatImpl and the Vats table to the base data access class through
 * protected overrides, and hands out a single eagerly created instance.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.VatImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class VatDao extends AbstractDataAccessObject {

	 private static DataAccessObject instance = new VatDao();

	 private VatDao() {}

	 public static DataAccessObject getInstance() {
	  return instance;
	 }

	 protected String getEntityName() {
	  return "Vat";
	 }

	 protected Class<?> getImplementationClass() {
	  return VatImpl.class;
	 }

	 protected String getTableName() {
	  return "Vats";
	 }

}
