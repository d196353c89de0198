/*
 * Section definition for one document type: its fields, its generator by name and by instance, and
 * a page-break flag.
 */
package amadeus.branch.documents;

import amadeus.branch.documents.types.DocumentType;
import amadeus.common.DomainObject;

public interface Section extends DomainObject {

	public DocumentType getDocumentType();

	public Field[] getFields();

	public String getSectionGeneratorName();

	public SectionGenerator getSectionGenerator();
	
	public boolean isPageBreakAllwoed();

}
