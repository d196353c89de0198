package amadeus.biz.update;

/**
 * Singleton responsible for the tool update process.
 */
public final class AmadeusUpdateService {

    /**
     * Singleton instance
     */
    private static AmadeusUpdateService ourInstance = new AmadeusUpdateService();

    /**
     * Use getInstance instead.
     */
    private AmadeusUpdateService() {

    }

    /**
     * Created eagerly when the class is initialized, so every call returns the same non-null
     * instance.
     */
    public static AmadeusUpdateService getInstance() {
        return ourInstance;
    }

    /**
     * @return always null, update checking is not implemented.
     */
    public String isUpdateAvailable() {
        return null;
    }
}
