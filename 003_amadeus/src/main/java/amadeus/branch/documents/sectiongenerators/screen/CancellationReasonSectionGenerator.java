/*
 * Produces the XML of a cancellationreasons section for a screen document: one shared instance
 * reads every cancellation reason through the business service registered as CancellationReasonDao
 * and wraps each one as a reason data set. Only getSectionData produces content; the format,
 * sample data and reset hooks return null or do nothing.
 */
package amadeus.branch.documents.sectiongenerators.screen;

import amadeus.branch.booking.CancellationReason;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;

import java.util.HashMap;
import java.util.Map;

public final class CancellationReasonSectionGenerator implements SectionGenerator {

    /**
     * Created eagerly; the private constructor makes getInstance the only way to obtain the
     * generator.
     */
    private static SectionGenerator instance = new CancellationReasonSectionGenerator();
    
    private CancellationReasonSectionGenerator() {
    }
    
    public static SectionGenerator getInstance() {
        return instance;
    }
    
    @Override
    public Map<GestureType, String> getDefaultActions() {
        // no actions
        return new HashMap<>();
    }

    @Override
    public Map<String, String> getDefaultFormat() {
        return null;
    }

    @Override
    public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec,
            Map<String, Object> params, boolean applyFormats) {
        StringBuilder s = new StringBuilder();
        s.append("<section name=\"cancellationreasons\">");

        CancellationReason [] reasons = ( (DataAccessObject<CancellationReason>) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao")).readAll(appctx, null);
        // With no reasons the half-built string is dropped and null is returned instead of an
        // empty section element.
        if(reasons.length == 0) return null;
        for(CancellationReason r : reasons) {
            DataSet reason = new DataSetImpl("reason");
            reason.put("type", "cancellationreason");

            reason.put("reason.number", String.valueOf(r.getNumber()));
            reason.put("reason.name", r.getName());

            // The action text is followed by the reason number, so action "cancel" on reason 3
            // gives the gesture "cancel reason 3;".
            if(params != null && params.get("action") != null) {
                reason.setAction(GestureType.STANDARD, (String)params.get("action") + " reason " + String.valueOf(r.getNumber()) + ";");
            }
            s.append(reason.toXml());
        }

        s.append("</section>");
        return s.toString();
    }

    @Override
    public String getSampleData() {
        return null;
    }

    @Override
    public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) {
    }

}
