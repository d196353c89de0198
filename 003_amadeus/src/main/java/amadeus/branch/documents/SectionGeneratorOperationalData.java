package amadeus.branch.documents;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Map;

/**
 * Business service that generates operational data of documents which should not be
 * formatted by Guide profiles.
 */
public interface SectionGeneratorOperationalData extends BusinessService {
  
  /**
   * Output here is not formatted by profiles, so no Document or section is passed in.
   */
  public String getSectionData(ApplicationContext ctx, Map<String, Object> data);
  
}
