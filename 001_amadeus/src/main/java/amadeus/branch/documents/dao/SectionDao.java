/*
 * Supplies the inherited data-access behaviour with the entity name "Section", the implementation
 * class SectionImpl and the table "Sections", exposed as one eagerly created instance.
 */
package amadeus.branch.documents.dao;

import amadeus.branch.documents.impl.SectionImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class SectionDao extends AbstractDataAccessObject {
    /**
     * Built at class load; the private constructor keeps callers on getInstance.
     */
    private static DataAccessObject instance = new SectionDao();

    private SectionDao() {
        super();
    }

    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "Section";
    }

    @Override
    protected Class< ? > getImplementationClass() {
        return SectionImpl.class;
    }

    @Override
    protected String getTableName() {
        return "Sections";
    }
}
