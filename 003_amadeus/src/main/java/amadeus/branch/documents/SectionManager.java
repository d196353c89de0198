/*
 * Business service that lists the sections available for a document type or assigned to a
 * document, finds one by generator name, and sets a document's sections from an array.
 */
package amadeus.branch.documents;

import amadeus.branch.documents.types.DocumentType;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface SectionManager extends BusinessService {

	public Section[] getAvailableSections(ApplicationContext ctx, DocumentType documentType);

	public Section[] getSectionsForDocument(ApplicationContext ctx, Document document);

	public void setSectionsForDocument(ApplicationContext ctx, Document document, Section[] sections);
	
	public Section getSectionForGenerator(ApplicationContext ctx, String sectionGeneratorName);

}
