/*
 * Declares adding report lines and reading the report as an XML string.
 */
package amadeus.branch.reporting;

import amadeus.branch.reporting.line.Line;

public interface WaiterAccountingResult {
   
    public String getXml();
    
    public void addLine(Line line);
}
