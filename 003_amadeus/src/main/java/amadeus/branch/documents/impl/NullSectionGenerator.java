/*
 * Provides a shared do-nothing SectionGenerator, INSTANCE, that returns empty section and sample
 * data, returns empty action and format maps, and ignores reset. isNull tells whether a generator
 * is this instance by reference, so callers can test for it without equals.
 */
package amadeus.branch.documents.impl;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;

import java.util.Collections;
import java.util.Map;

/**
 * A Null <link>SectionGenerator</link> Object that returns empty String.
 * 
 */
@FunctionalInterface
public interface NullSectionGenerator {
    
    /**
     * Only the INSTANCE object itself counts as null; another generator that also returns empty
     * data does not.
     */
    static boolean isNull(final SectionGenerator sectionGenerator) {
        return sectionGenerator == INSTANCE;
    }
    
    boolean equals(SectionGenerator other);
    
    
    SectionGenerator INSTANCE = 
        new SectionGenerator() {

            @Override
            public String getSectionData(final ApplicationContext appctx, final Document doc, final DocumentSection ds, final Map<String, Object> params, final boolean applyFormats) {
                return "";
            }

            @Override
            public Map<GestureType, String> getDefaultActions() {
                return Collections.emptyMap();
                
            }

            @Override
            public String getSampleData() {
                return "";
            }

            // There is no state to clear, so reset does nothing.
            @Override
            public void reset(final ApplicationContext appctx, final Document doc, final DocumentSection ds) {
                
            }

            @Override
            public Map<String, String> getDefaultFormat() {
                return Collections.emptyMap();
            }
    };
    
}
