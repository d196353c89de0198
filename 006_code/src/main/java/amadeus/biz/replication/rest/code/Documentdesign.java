/*
 * Holds a design type string and a Documentsection list that has no setter.
 */
package amadeus.biz.replication.rest.code;

import java.util.List;

public interface Documentdesign
{


  public List<Documentsection> getSection();

  public String getType();

  public void setType(String value);

}
