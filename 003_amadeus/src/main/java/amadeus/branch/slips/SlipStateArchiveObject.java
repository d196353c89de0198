package amadeus.branch.slips;

/**
 * Ein archivierter Bon.
 */
public interface SlipStateArchiveObject extends SlipStateObject
{

    /**
     * Die Nummer des Archivs, in dem der Bon archiviert ist.
     */
    Long getSlipstatearchiveId();

}
