/*
 * Singleton data-access object binding the TableRange entity and TableRangeImpl to the
 * TableProfileAssociation table for the shared base class.
 */
package amadeus.branch.profiles.dao;

import amadeus.branch.profiles.impl.TableRangeImpl;
import amadeus.common.dao.AbstractDataAccessObject;

public class TableRangeDao extends AbstractDataAccessObject {

	 /**
	  * Eagerly created sole instance, reachable only through getInstance.
	  */
	 private static final TableRangeDao INSTANCE = new TableRangeDao ();

	 private TableRangeDao () {}

	 public static TableRangeDao getInstance () {
	     return TableRangeDao.INSTANCE;
	 }

	@Override
	protected Class<?> getImplementationClass() {
		return TableRangeImpl.class;
	}

	@Override
	protected String getEntityName() {
		return "TableRange";
	}

	@Override
	protected String getTableName() {
		return "TableProfileAssociation";
	}
}
