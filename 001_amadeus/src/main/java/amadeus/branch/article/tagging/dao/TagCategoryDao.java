/*
 * Binds AbstractDataAccessObject to tag categories through one eagerly created instance, whose
 * protected overrides name the TagCategory entity, its TagCategoryImpl class and its TagCategories
 * table.
 */
package amadeus.branch.article.tagging.dao;

import amadeus.branch.article.tagging.impl.TagCategoryImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class TagCategoryDao
        extends AbstractDataAccessObject
        implements DataAccessObject {

    private static TagCategoryDao instance = new TagCategoryDao();

    private TagCategoryDao() {
    }

    /**
     * Callers receive the shared instance typed only as DataAccessObject.
     */
    public static DataAccessObject getInstance() {
        return instance;
    }

    protected String getEntityName() {
        return "TagCategory";
    }

    protected Class<?> getImplementationClass() {
        return TagCategoryImpl.class;
    }

    protected String getTableName() {
        return "TagCategories";
    }
}
