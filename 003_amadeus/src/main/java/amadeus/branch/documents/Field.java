/*
 * Read-only description of a field: its type, name and data set type.
 */
package amadeus.branch.documents;

import amadeus.branch.documents.types.FieldType;

public interface Field {

  public FieldType getType();

  public String getName();
  
  public String getDataSetType();
  
}
