package amadeus.branch.documents.sectiongenerators.page;

import amadeus.branch.documents.SectionGenerator;

/**
 *
 * Diese Klasse dient zur Generierung der Kopfdaten eines Beleges
 * <p/>
 * 'Tisch:', 'Tischnummer', 'Organisation'
 */

public final class PageHeaderBillDetailGenerator extends AbstractPageFooterHeaderGenerator 
{
    /**
     * Eager singleton. All behaviour comes from AbstractPageFooterHeaderGenerator unchanged.
     */
    private static SectionGenerator instance = new PageHeaderBillDetailGenerator();

    private PageHeaderBillDetailGenerator() { }

    public static SectionGenerator getInstance() {
        return instance;
    }
}
