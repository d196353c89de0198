/*
 * A section with an int sort and an int number, plus a get-only list of Documentformat entries.
 */
package amadeus.biz.replication.rest.code;

import java.util.List;

public interface Documentsection
{

  public List<Documentformat> getFormat();

  public int getSort();

  public void setSort(int value);

  public int getNumber();

  public void setNumber(int value);

}
