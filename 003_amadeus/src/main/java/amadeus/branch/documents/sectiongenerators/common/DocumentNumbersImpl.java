package amadeus.branch.documents.sectiongenerators.common;

import amadeus.common.ApplicationContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the global system number and document numbers.
 * 
 * 
 */
public final class DocumentNumbersImpl {

    /**
     * Instance of this singleton.
     */
    private static DocumentNumbersImpl instance = new DocumentNumbersImpl();

    /**
     * A map to store the document numbers for all document IDs.
     */
    private static Map<Integer, Integer> docNumbers = new HashMap<Integer, Integer>();

    /**
     * Singleton - private Constructor.
     */
    private DocumentNumbersImpl() {
    }

    /**
     * Returns the instance of this singleton.
     * 
     * @return the singleton.
     */
    public static DocumentNumbersImpl getInstance() {
        // The instance is created eagerly. The counter map is static as well, so every caller
        // shares one numbering.
        return instance;
    }

    /**
     * Returns a map containing the next document number for a document ID and
     * the next global system number. The system number is kept in the same
     * map under the key -1.
     * 
     * @param appctx
     *            the application context.
     * @param documentId
     *            the document ID for which the next number should be returned.
     * @return a new map containing the document number under the key
     *         <code>DocNumber</code>, and the system number under the key
     *         <code>SystemNumber</code>.
     */
    public synchronized Map<String, Integer> getNextDocumentNumber(ApplicationContext appctx, int documentId) {

        Map<String, Integer> ret = new HashMap<String, Integer>();
        int docnumber = 0;
        int sysnumber = 0;
        // The method is synchronized, so reading, incrementing and storing both counters happens
        // as one step per call across threads. Counters exist only in memory and start at 0, so
        // the first call for a document id returns DocNumber 1.
        if (DocumentNumbersImpl.docNumbers.containsKey(documentId)) {
            docnumber = DocumentNumbersImpl.docNumbers.get(documentId);
        }
        docnumber++;
        DocumentNumbersImpl.docNumbers.put(documentId, docnumber);

        // Key -1 holds the system counter, so passing -1 as documentId would share that counter.
        if (DocumentNumbersImpl.docNumbers.containsKey(-1)) {
            sysnumber = DocumentNumbersImpl.docNumbers.get(-1);
        }
        // The system number rises on every call whatever the document id. For example, calls for
        // ids 5, 7 and 5 give DocNumber 1, 1, 2 and SystemNumber 1, 2, 3.
        sysnumber++;
        DocumentNumbersImpl.docNumbers.put(-1, sysnumber);

        ret.put("SystemNumber", sysnumber);
        ret.put("DocNumber", docnumber);
        return ret;
    }
}
