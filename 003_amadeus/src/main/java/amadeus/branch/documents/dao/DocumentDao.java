/*
 * Data access for documents, built on the shared base class, which gets the entity name,
 * implementation class and table name from the three overrides here. The class is an eagerly
 * created singleton behind a private constructor. Its save sends a document with the interim bill
 * number and id -2 straight to the persistency session, and every other object goes through the
 * base save.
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

public final class DocumentDao extends AbstractDataAccessObject
{
    private DocumentDao ( )
    {
        super();
    }

    private static DataAccessObject instance = new DocumentDao ();

    public  static DataAccessObject getInstance ()
    {
        return instance;
    }

    protected String getEntityName()
    {
        return "Document";
    }

    protected Class<?> getImplementationClass()
    {
        return DocumentImpl.class;
    }

    protected String getTableName()
    {
        return "Documents";
    }
    
    @Override
    public boolean save ( ApplicationContext appctx, DomainObject obj )
    {
        // Both tests must hold: a Document whose number equals Document.INTERIMSBILLNUMBER and
        // whose id is exactly -2.
        if(obj instanceof Document && obj.getNumber () == Document.INTERIMSBILLNUMBER && obj.getId () == -2)
        {
			boolean isNew = (obj.getId() == Integer.MIN_VALUE) ? true : false;
            if(obj.getId() == Integer.MIN_VALUE)
            ((AlterableDomainObject)obj).setId(getNextAvailableId(appctx));
            // An unnamed object is named after its number, e.g. number 5 gives "Document #5".
            if(obj.getName() == null)
              obj.setName(getEntityName()+" #"+obj.getNumber());
			long start = System.currentTimeMillis();
			appctx.getPersistencySession().save(obj);
			// A save taking at least NOTIFICATION_TIME milliseconds is reported through the
			// controller's debug output.
			if(System.currentTimeMillis() - start >= NOTIFICATION_TIME)
				ApplicationController.getInstance().debug(getEntityName()+"/save: "+(System.currentTimeMillis() - start)+"ms");
			return true;
        }
        return super.save(appctx,obj);
    }
}
