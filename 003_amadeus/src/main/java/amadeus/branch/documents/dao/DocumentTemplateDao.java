/*
 * Data access for document templates: an eagerly created singleton that passes its entity name,
 * implementation class and table name to the shared base class, which does the work.
 */
package amadeus.branch.documents.dao;

import amadeus.branch.documents.impl.DocumentTemplateImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class DocumentTemplateDao extends AbstractDataAccessObject
{
    private DocumentTemplateDao ( )
    {
        super();
    }

    private static DataAccessObject instance = new DocumentTemplateDao ();

    public  static DataAccessObject getInstance ()
    {
        return instance;
    }

    protected String getEntityName()
    {
        return "DocumentTemplate";
    }

    protected Class<?> getImplementationClass()
    {
        return DocumentTemplateImpl.class;
    }

    protected String getTableName()
    {
        return "DocumentTemplates";
    }
}
