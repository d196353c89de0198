/*
 * Declares a domain object that holds PLU numbers, which can be added and removed.
 */
package amadeus.branch.article;

import amadeus.common.DomainObject;

public interface PluList extends DomainObject {

	PluNumber[] getPluNumbers();

	void addPluNumber(PluNumber pluNumber);

	void removePluNumber(PluNumber pluNumber);
}
