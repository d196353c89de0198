/*
 * Data access for virtual documents: an eagerly created singleton that passes its entity name,
 * implementation class and table name to the shared base class, which does the work.
 */
package amadeus.branch.documents.dao;

import amadeus.branch.documents.impl.VirtualDocumentImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class VirtualDocumentDao extends AbstractDataAccessObject {

	private VirtualDocumentDao() {
		super();
	}

	private static DataAccessObject instance = new VirtualDocumentDao();

	public static DataAccessObject getInstance() {
		return instance;
	}

	protected String getEntityName() {
		return "VirtualDocument";
	}

	protected Class<?> getImplementationClass() {
		return VirtualDocumentImpl.class;
	}

	protected String getTableName() {
		return "VirtualDocuments";
	}
}
