/*
 * Business service with two operations; each takes a context, a session and an existing
 * TableHeader and returns a TableHeader.
 */
package amadeus.branch.booking;

import amadeus.branch.AmadeusSession;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface TableHeaderManager extends BusinessService {

    TableHeader createCreditNote(ApplicationContext context, AmadeusSession session, TableHeader ref);

    TableHeader cloneTableData(ApplicationContext context, AmadeusSession session, TableHeader th);

}
