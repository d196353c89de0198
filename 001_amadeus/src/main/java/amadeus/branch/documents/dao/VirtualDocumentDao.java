/*
 * Supplies the inherited data-access behaviour with the entity name "VirtualDocument", the
 * implementation class VirtualDocumentImpl and the table "VirtualDocuments", exposed as one
 * eagerly created instance.
 */
package amadeus.branch.documents.dao;

import amadeus.branch.documents.impl.VirtualDocumentImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class VirtualDocumentDao extends AbstractDataAccessObject {
    /**
     * Created at class load; the private constructor makes getInstance the only way to obtain it.
     */
    private static DataAccessObject instance = new VirtualDocumentDao();

    private VirtualDocumentDao() {
        super();
    }

    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "VirtualDocument";
    }

    @Override
    protected Class< ? > getImplementationClass() {
        return VirtualDocumentImpl.class;
    }

    @Override
    protected String getTableName() {
        return "VirtualDocuments";
    }
}
