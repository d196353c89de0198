/*
 * Describes a data request by its Datatype, either details or overview, plus plain range and query
 * strings.
 */
package amadeus.biz.replication.rest.code;

public interface Datarequest
{

  public Datatype getType();

  public void setType(Datatype value);

  public String getRange();

  public void setRange(String value);

  public String getQuery();

  public void setQuery(String value);

}
