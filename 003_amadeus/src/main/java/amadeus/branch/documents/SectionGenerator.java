package amadeus.branch.documents;

import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Map;

/**
 * Produces the text of one section. The generators take the flag as applyFormats; the document
 * generator passes true.
 */
public interface SectionGenerator extends BusinessService {
  
  public String getSectionData(ApplicationContext ctx, Document document, DocumentSection documentSection, Map<String, Object> data, boolean applyFormats);

  public Map<GestureType, String> getDefaultActions();

  public String getSampleData();

  /**
   * Clears any state the generator holds for this document section.
   */
  public void reset(ApplicationContext ctx, Document document, DocumentSection documentSection);

  public Map<String, String> getDefaultFormat();
  
}
