/*
 * Persists Document entities through the inherited data-access behaviour, using the entity name
 * "Document" and the table "Documents". It overrides only save: a Document with the interim-bill
 * number and id -2 is written straight to the persistence session with a default name and a
 * slow-save debug message. Every other object goes through the inherited save.
 */
package amadeus.branch.documents.dao;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.impl.DocumentImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.common.impl.AlterableDomainObject;

public final class DocumentDao extends AbstractDataAccessObject {
    /**
     * Created eagerly at class load; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static DataAccessObject instance = new DocumentDao();

    private DocumentDao() {
        super();
    }

    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "Document";
    }

    @Override
    protected Class< ? > getImplementationClass() {
        return DocumentImpl.class;
    }

    @Override
    protected String getTableName() {
        return "Documents";
    }

    @Override
    public boolean save(final ApplicationContext appctx,
                        final DomainObject obj) {
        // The direct path needs all three tests to hold: the object is a Document, its number
        // equals Document.INTERIMSBILLNUMBER, and its id is -2. Failing any one delegates to the
        // inherited save.
        if (!(obj instanceof Document) || (obj.getNumber() != Document.INTERIMSBILLNUMBER) ||
                (obj.getId() != -2))
            return super.save(appctx, obj);

        final boolean isNew = obj.getId() == Integer.MIN_VALUE;

        if (obj.getId() == Integer.MIN_VALUE) {
            ((AlterableDomainObject) obj).setId(getNextAvailableId(appctx));
        }

        // An unnamed object is given "Document #" plus its number, so number 7 becomes "Document
        // #7".
        if (obj.getName() == null) {
            obj.setName(getEntityName() + " #" + obj.getNumber());
        }

        final long start = System.currentTimeMillis();
        appctx.getPersistencySession().save(obj);

        // The save's duration goes to the controller's debug output when it reaches the inherited
        // NOTIFICATION_TIME threshold.
        if ((System.currentTimeMillis() - start) >= NOTIFICATION_TIME) {
            ApplicationController.getInstance()
                                 .debug(getEntityName() + "/save: " + (System.currentTimeMillis() - start) + "ms");
        }

        // True is returned whenever the session save does not throw.
        return true;
    }
}
