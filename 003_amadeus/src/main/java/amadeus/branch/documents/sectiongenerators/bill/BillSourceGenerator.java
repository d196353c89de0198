package amadeus.branch.documents.sectiongenerators.bill;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.common.ApplicationContext;

/**
 * Implemented by the bill section generators; each picks its own data block out of
 * BillGenerateSections and wraps it in one section element.
 */
public interface BillSourceGenerator {

  /**
   * Erzeugt die Sections der Rechnung unter verwendung von Formaten
   *
   * @param appctx ApplicationContext Context
   * @param sections BillGenerateSections Auflistung der Rechnungssektionen
   * @param docsec DocumentSection Sektion
   * @param document Document Dokument
   * @return entsprechender XML String
   */
  public String getData(ApplicationContext appctx, BillGenerateSections sections, DocumentSection docsec, Document document);

  /**
   * Erzeugt XML String ohne Formate -> alle möglichen Daten
   *
   * @param appctx ApplicationContext Context
   * @param sections BillGenerateSections Auflistung der Rechnungssektionen
   * @param sec Section Sektion
   * @return entsprechender XML String
   */
  public String getDataWithOutFormats(ApplicationContext appctx, BillGenerateSections sections, Section sec);
}
