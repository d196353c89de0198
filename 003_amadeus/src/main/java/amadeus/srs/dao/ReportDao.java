/*
 * Singleton data access object for report records, binding the entity name "Report", the
 * implementation class ReportImpl and the table "Reports", which match the annotations on
 * ReportImpl.
 */
package amadeus.srs.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.srs.impl.ReportImpl;

public final class ReportDao extends AbstractDataAccessObject {

    /**
     * Created once when the class loads; getInstance hands out this same object on every call.
     */
    private static DataAccessObject instance = new ReportDao();

    private ReportDao() {
    }

    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "Report";
    }

    @Override
    protected Class<?> getImplementationClass() {
        return ReportImpl.class;
    }

    protected String getTableName() {
        return "Reports";
    }

}
