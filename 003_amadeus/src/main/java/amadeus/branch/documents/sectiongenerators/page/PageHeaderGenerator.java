/*
 * Page header generator that produces no data. Unlike AbstractPageFooterHeaderGenerator, it builds
 * no organisation, document or table data sets, and every data-returning method returns null. Its
 * reset does nothing either. Callers must treat these nulls as absent section data, actions,
 * formats and sample data. Access goes through the single instance from getInstance, since the
 * constructor is private.
 */
package amadeus.branch.documents.sectiongenerators.page;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;

import java.util.Map;

/**
 * Seitenkopf-Generator; liefert keine Daten.
 */

public final class PageHeaderGenerator implements SectionGenerator 
{
    /**
     * Created at class load; it is the only instance.
     */
    private static SectionGenerator instance = new PageHeaderGenerator();

    private PageHeaderGenerator() { }

    public static SectionGenerator getInstance() {
        return instance;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getDefaultActions()
     */
    @Override
    public Map<GestureType, String> getDefaultActions() {
        return null;
        // not needed for page generators
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getDefaultFormat()
     */
    @Override
    public Map<String, String> getDefaultFormat() {
        return null;
    }
    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getSampleData()
     */
    @Override
    public String getSampleData()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getSectionData(amadeus.common.ApplicationContext, amadeus.branch.documents.Document, amadeus.branch.documents.impl.DocumentSection, java.util.Map, boolean)
     */
    @Override
    public String getSectionData(final ApplicationContext appctx,
                                 final Document document, final DocumentSection docsec, final Map<String, Object> params,boolean applyFormats) 
    {  
        // Always null, regardless of document type or params.
        return null;
    }

    @Override
    public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) { }

}
