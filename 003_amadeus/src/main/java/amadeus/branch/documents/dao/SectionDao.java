/*
 * Data access for sections: an eagerly created singleton that only supplies the entity name,
 * implementation class and table name to the shared base class.
 */
package amadeus.branch.documents.dao;

import amadeus.branch.documents.impl.SectionImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class SectionDao extends AbstractDataAccessObject
{
	private SectionDao ( )
	{
		super();
	}

	private static DataAccessObject instance = new SectionDao ();

	public  static DataAccessObject getInstance ()
	{
		return instance;
	}

	protected String getEntityName()
	{
		return "Section";
	}

	protected Class<?> getImplementationClass()
	{
		return SectionImpl.class;
	}

	protected String getTableName()
	{
		return "Sections";
	}
}
