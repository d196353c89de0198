/*
 * Declares a group for MecCodes as a coloured domain object with no own members.
 */
package amadeus.branch.article;

import amadeus.branch.article.impl.IColour;
import amadeus.common.DomainObject;

public interface MecCodeGroup extends DomainObject, IColour {
}
