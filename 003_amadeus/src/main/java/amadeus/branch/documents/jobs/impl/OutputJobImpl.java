package amadeus.branch.documents.jobs.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.jobs.OutputJob;

/**
 * Common part of the output jobs: the rendered data, the document it was made from and the ACF
 * that receives it.
 */
public abstract class OutputJobImpl implements OutputJob
{
  private GlobalAcf acf;
  private String data;
  private Document document;

  /**
   * Leaves acf, data and document null until the setters fill them.
   */
  public OutputJobImpl()
  {
  }

  /**
   * Takes the references as given; none is checked for null.
   */
  public OutputJobImpl(GlobalAcf acf, String data, Document document)
  {
    this.acf = acf;
    this.data = data;
    this.document = document;
  }

  public GlobalAcf getAcf()
  {
    return acf;
  }

  public void setAcf(GlobalAcf acf)
  {
    this.acf = acf;
  }

  public String getData()
  {
    return data;
  }

  public void setData(String data)
  {
    this.data = data;
  }

  public Document getDocument()
  {
    return document;
  }

  public void setDocument(Document document)
  {
    this.document = document;
  }
}
