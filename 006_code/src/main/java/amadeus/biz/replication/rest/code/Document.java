/*
 * Describes a document with a type string, a template, three copy numbers and four nested parts
 * for bon, bill, report and design settings, each part replaced as a whole by its setter. Number
 * and active are primitive and always set, while the other scalar values are reference types and
 * may be null.
 */
package amadeus.biz.replication.rest.code;

public interface Document
{

  public String getDescription();

  public void setDescription(String value);

  public String getImage();

  public void setImage(String value);

  public String getType();

  public void setType(String value);

  public Integer getTemplate();

  public void setTemplate(Integer value);

  public Integer getCopy1();

  public void setCopy1(Integer value);

  public Integer getCopy2();

  public void setCopy2(Integer value);

  public Integer getCopy3();

  public void setCopy3(Integer value);

  public Documentbon getBon();

  public void setBon(Documentbon value);

  public Documentbill getBill();

  public void setBill(Documentbill value);

  public Documentreport getReport();

  public void setReport(Documentreport value);

  public Documentdesign getDesign();

  public void setDesign(Documentdesign value);

  public int getNumber();

  public void setNumber(int value);

  public Integer getNewnumber();

  public void setNewnumber(Integer value);

  public String getName();

  public void setName(String value);

  public boolean isActive();

  public void setActive(boolean value);

}
