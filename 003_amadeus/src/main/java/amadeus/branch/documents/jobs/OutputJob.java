package amadeus.branch.documents.jobs;

import amadeus.authentication.GlobalAcf;
import amadeus.branch.documents.Document;

/**
 * Common view of a job handed to a printer or a screen; holds the rendered data and the document
 * it came from.
 */
public interface OutputJob {
	/**
	 * Returns the data attached to the Job
	 * 
	 * @return String
	 */
	public String getData();

	/**
	 * Returns the user's Acf
	 */
	public GlobalAcf getAcf();

	/**
	 * Getter for the document.
	 * 
	 * @return the document.
	 */
	public Document getDocument();

	/**
	 * Returns additional processing time for the OutputJob in milliseconds (eg.
	 * for following bon cut commands).
	 * 
	 * @return int The additional time in ms
	 */
	public int getAdditionalTime();

	/**
	 * Returns the unique system number of the bon. It is set by the document
	 * manager in printDocument() / displayScreen().
	 * 
	 * @return long
	 */
	public long getBonSysNr();

	/**
	 * Liefert die Number/DatasetPrefixGroup IDs des Jobs als comma separated
	 * Liste [0-9]+|\* zurück.
	 * 
	 * Wird befuellt, wenn der Job befuellt wird den Job <br>
	 * via fillFinalDataSet()...<br>
	 * <br>
	 * Die auf dem Job verwendeten NumberIds werden auf einer Druckerlassungs
	 * DocumentSession gesammelt, um ASB=1 korrekt ermitteln zu können <br>
	 * (DocumentSession.getFinalNumberIds() = Menge über alle via = derselben
	 * DocumentSession gefüllten Bonds)
	 * 
	 * @return the used NumberIds
	 * @see amadeus.branch.documents.DocumentSession#getFinalNumberIds()
	 * @see amadeus.branch.documents.DocumentHandler#fillFinalDataSet(DataSet)
	 */
	public String getUsedIds();

	/**
	 * Sort number of the job as text.
	 */
	public String getSortnr();
}
