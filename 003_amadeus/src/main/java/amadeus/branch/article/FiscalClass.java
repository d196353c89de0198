/*
 * Declares a fiscal class as a domain object with no further members.
 */
package amadeus.branch.article;

import amadeus.common.DomainObject;

public interface FiscalClass extends DomainObject {
}
