/*
 * Business service for the formats attached to one section of a document. It lists, creates and
 * removes them and returns the section's criteria as strings, with each call scoped by an
 * application context.
 */
package amadeus.branch.documents;

import amadeus.branch.documents.impl.DocumentSection;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface FormatManager extends BusinessService {

  public Format[] getFormats(ApplicationContext ctx, Document document, DocumentSection section);
  
  public Format newFormat(ApplicationContext ctx, Document document, DocumentSection section);
  
  public void removeFormat(ApplicationContext ctx, Document document, DocumentSection section, Format format);
  
  public String[] getCriterias(ApplicationContext ctx, Document document, DocumentSection section);
  
}
