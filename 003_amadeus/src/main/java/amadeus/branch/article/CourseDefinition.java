/*
 * Declares a course that belongs to a sales article and organization, with a name, a course
 * number, a sort number, an included count, minimum and maximum counts and an active flag.
 */
package amadeus.branch.article;

import amadeus.common.Organization;

public interface CourseDefinition {

	int getId();

	Organization getOrganization();

	SalesArticle getSalesArticle();

	String getCourseName();

	void setCourseName(String courseName);

	int getCourseNumber();

	void setCourseNumber(int courseNumber);

	int getSortNumber();

	void setSortNumber(int sortNumber);

	int getIncluded();

	void setIncluded(int included);

	int getMinCount();

	void setMinCount(int minCount);

	int getMaxCount();

	void setMaxCount(int maxCount);

	boolean isActive();

	void setActive(boolean active);
}
