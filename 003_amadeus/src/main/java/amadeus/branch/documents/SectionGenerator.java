package amadeus.branch.documents;

import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Map;

/**
 * Produces the text of one section. With sampleData true it renders sample content instead of real
 * data.
 */
public interface SectionGenerator extends BusinessService {
  
  public String getSectionData(ApplicationContext ctx, Document document, DocumentSection documentSection, Map<String, Object> data, boolean sampleData);

  public Map<GestureType, String> getDefaultActions();

  public String getSampleData();

  /**
   * Clears any state the generator holds for this document section.
   */
  public void reset(ApplicationContext ctx, Document document, DocumentSection documentSection);

  public Map<String, String> getDefaultFormat();
  
}
