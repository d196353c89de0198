package amadeus.branch.documents;

import amadeus.branch.AmadeusSession;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.List;
import java.util.Map;

/**
 * Turns a document into output jobs. The tempData map carries the keys declared below between the
 * generator and its callers.
 */
public interface DocumentGenerator extends BusinessService {
  /** Tempkey zum Setzen und Holen der Systemnummer 
   */ 
  public static final String systemnumber = "Systemnumber";
  /**
   * Tempkey zum Holen und Setzen der generierten Nummer
   */
  public static final String docnumber = "Documentnumber";
  
  /**
   * Tempkey zum Holen von Besonderheiten des Ausgabeterminals
   * ( Z.b: Offlinebon )
   */
  public static final String addprinttime = "AdditionalPrintTime";
  /**
   * Tempkey zum Holen von Daten für einen Kopiedruck
   */
  public static final String isCopy = "Copy";
  /**
   * Tempkey um alle Drucker für ein Event (andere Drucker) zu unterdrücken...
   * nur ein Drucker wird nicht unterdrückt
   */
  public static final String allDoc4event = "AllDoc4Event";
  
	/**
	 * The fullest overload; the two below take fewer arguments.
	 */
	public OutputJob[] getOutput(ApplicationContext context,
			Map<String, Object> tempData, Document doc, AmadeusSession session, List<Document> docList, int addPrinttimeparam, String sortnumber);

	public OutputJob[] getOutput(ApplicationContext context,
			Map<String, Object> tempData, Document doc, AmadeusSession session, List<Document> docList);

	public OutputJob[] getOutput(ApplicationContext context,
			Map<String, Object> tempData, Document doc, AmadeusSession session);
}
