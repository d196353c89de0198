/*
 * Supplies the inherited data-access behaviour with the entity name "DocumentTemplate", the
 * implementation class DocumentTemplateImpl and the table "DocumentTemplates", exposed as one
 * eagerly created instance.
 */
package amadeus.branch.documents.dao;

import amadeus.branch.documents.impl.DocumentTemplateImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class DocumentTemplateDao extends AbstractDataAccessObject {
    /**
     * Built at class load; the private constructor makes getInstance the only access path.
     */
    private static DataAccessObject instance = new DocumentTemplateDao();

    private DocumentTemplateDao() {
        super();
    }

    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "DocumentTemplate";
    }

    @Override
    protected Class< ? > getImplementationClass() {
        return DocumentTemplateImpl.class;
    }

    @Override
    protected String getTableName() {
        return "DocumentTemplates";
    }
}
