/*
 * Supplies one shared data access object for table ranges. It names TableRangeImpl as the class to
 * load and gives the entity and table names that its annotations use.
 */
package amadeus.branch.profiles.dao;

import amadeus.branch.profiles.impl.TableRangeImpl;
import amadeus.common.dao.AbstractDataAccessObject;

public class TableRangeDao extends AbstractDataAccessObject {

    /**
     * Created once when the class loads; the private constructor blocks any other instance.
     */
    private final static TableRangeDao INSTANCE = new TableRangeDao();
    
    private TableRangeDao() {
        
    }
    
    public static TableRangeDao getInstance() {
        return INSTANCE;
    }
    
    @Override
    protected Class<?> getImplementationClass () {
        return TableRangeImpl.class;
    }

    @Override
    protected String getEntityName () {
        return "TableRange";
    }

    protected String getTableName () {
        return "TableProfileAssociation";
    }

}
