/*
 * Page layout settings for a document as a domain object: page width and height, the four margins,
 * and two flags for whether the first page header and the last page footer are printed. Each value
 * has a getter and a setter.
 */
package amadeus.branch.documents;

import amadeus.common.DomainObject;

public interface DocumentTemplate extends DomainObject {

  public int getPageWidth();

  public void setPageWidth(int pageWidth);

  public int getPageHeight();

  public void setPageHeight(int pageHeight);

  public int getMarginTop();

  public void setMarginTop(int marginTop);

  public int getMarginRight();

  public void setMarginRight(int marginRight);

  public int getMarginBottom();

  public void setMarginBottom(int marginBottom);

  public int getMarginLeft();

  public void setMarginLeft(int marginLeft);

  public boolean printFirstPageHeader();

  public void setPrintFirstPageHeader(boolean printFirstPageHeader);

  public boolean printLastPageFooter();

  public void setPrintLastPageFooter(boolean printLastPageFooter);

}
