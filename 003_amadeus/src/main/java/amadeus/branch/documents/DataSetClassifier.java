/*
 * Business service that picks a Format for a data set within an application context.
 */
package amadeus.branch.documents;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface DataSetClassifier extends BusinessService {
  
  public Format getFormat(ApplicationContext context, DataSet dataSet);
  
}
