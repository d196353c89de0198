/*
 * Domain interface that adds no members to DomainObject.
 */
package amadeus.branch.article;

import amadeus.common.DomainObject;

public interface SuperStockGroup extends DomainObject {

}
