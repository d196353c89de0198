/*
 * Binds AbstractDataAccessObject to tags through one eagerly created instance, whose protected
 * overrides name the Tag entity, its TagImpl class and its Tags table.
 */
package amadeus.branch.article.tagging.dao;

import amadeus.branch.article.tagging.impl.TagImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class TagDao
        extends AbstractDataAccessObject
        implements DataAccessObject {

    private static TagDao instance = new TagDao();

    private TagDao() {
    }

    /**
     * Returns the shared instance typed as DataAccessObject.
     */
    public static DataAccessObject getInstance() {
        return instance;
    }

    protected String getEntityName() {
        return "Tag";
    }

    protected Class<?> getImplementationClass() {
        return TagImpl.class;
    }

    protected String getTableName() {
        return "Tags";
    }
}
