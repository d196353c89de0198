/*
 * Footer section generator that contributes nothing: every data-returning method returns null, and
 * reset does nothing. Callers must treat the null section data, actions, formats and sample data
 * as absent. The class is reached only through the eagerly created shared instance returned by
 * getInstance, since the constructor is private.
 */
package amadeus.branch.documents.sectiongenerators.page;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;

import java.util.Map;

/**
 * Seitenfuss-Generator; liefert keine Daten.
 */
public class PageFooterGenerator implements SectionGenerator {

    /**
     * Created at class load; it is the only instance.
     */
    private static SectionGenerator instance = new PageFooterGenerator();

    private PageFooterGenerator() { }

    public static SectionGenerator getInstance() {
        return instance;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getDefaultActions()
     */
    @Override
    public Map<GestureType, String> getDefaultActions() {
        return null;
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
    public String getSampleData() {
        return null;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getSectionData(amadeus.common.ApplicationContext, amadeus.branch.documents.Document, amadeus.branch.documents.impl.DocumentSection, java.util.Map, boolean)
     */
    @Override
    public String getSectionData(final ApplicationContext appctx,
                                 final Document document, final DocumentSection docsec, final Map<String, Object> params,boolean applyFormats) 
    {        
        // Returns null even when params carry a session or table, so no footer XML is produced.
        return null;
    }

    @Override
    public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) { }
}
