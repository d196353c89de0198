/*
 * Domain object pairing a document type with a print number that has only a getter, a parameters
 * string and a mapping location that is either PROFILE or TERMINAL.
 */
package amadeus.branch.documents;

import amadeus.branch.documents.types.DocumentType;
import amadeus.common.DomainObject;

public interface VirtualDocument extends DomainObject {

	public DocumentType getDocumentType();
	
	public void setDocumentType(DocumentType documentType);
	
	public int getPrintNumber();
	
	public String getParams();
	
	public void setParams(String params);

	public MappingLocation getMappingLocation();
	
	public void setMappingLocation(MappingLocation mappingLocation);

	public static enum MappingLocation {
		PROFILE, TERMINAL
	}

}
