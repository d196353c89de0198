/*
 * One format entry with criteria and dataset strings, a required int sort and an optional Integer
 * fontsize.
 */
package amadeus.biz.replication.rest.code;

public interface Documentformat
{

  public String getCriteria();

  public void setCriteria(String value);

  public String getDataset();

  public void setDataset(String value);

  public int getSort();

  public void setSort(int value);

  public Integer getFontsize();

  public void setFontsize(Integer value);

}
