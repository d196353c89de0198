/*
 * Business service contract that exports a Document to a byte array and imports one from bytes,
 * with a boolean reporting whether the import succeeded.
 */
package amadeus.biz.replication;

import amadeus.branch.documents.Document;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface DocumentManager extends BusinessService {
	
	public byte[] exportDocument(ApplicationContext appctx,
	        Document document);
	
	
	public boolean importDocument(ApplicationContext appctx,
	        Document document,
	        byte[] data);
}
