/*
 * Declares a coloured domain object with a visible flag that can be assigned to one MecCodeGroup.
 */
package amadeus.branch.article;

import amadeus.branch.article.impl.IColour;
import amadeus.common.DomainObject;

public interface MecCode extends DomainObject, IColour {

	boolean isVisible();

	void setVisible(boolean visible);

	MecCodeGroup getGroup();

	void setGroup(MecCodeGroup group);

}
