/*
 * Declares one option within a course definition, with default count, fix, acquire and active
 * flags and long add-on and VAT calculation prices. The nested CourseType says whether the option
 * is a sales article, a MecCode or a MecCode group, which matches the three option accessors.
 */
package amadeus.branch.article;

import amadeus.common.Organization;

public interface CourseDefinitionEntry {

	/**
	 * getCourseType and getType both return this enum, each with its own setter; the interface
	 * gives no link between the two.
	 */
	public static enum CourseType {
		ARTICLE, MECCODE, MECCODEGROUP
	};

	CourseType getCourseType();

	void setCourseType(CourseType courseType);

	int getId();

	Organization getOrganization();

	CourseDefinition getCourseDefinition();

	int getNumber();

	void setNumber(int number);

	SalesArticle getArticleOption();

	void setArticleOption(SalesArticle articleOption);

	MecCode getMecCodeOption();

	void setMecCodeOption(MecCode mecCode);

	MecCodeGroup getMecCodeGroupOption();

	void setMecCodeGroupOption(MecCodeGroup mecCodeGroup);

	int getDefaultCount();

	void setDefaultCount(int defaultCount);

	boolean isFix();

	void setFix(boolean fix);

	long getAddOnPrice();

	void setAddOnPrice(long addOnPrice);

	long getVatCalcPrice();

	void setVatCalcPrice(long vatCalcPrice);

	CourseType getType();

	void setType(CourseType type);

	boolean isAcquire();

	void setAcquire(boolean acquire);

	boolean isActive();

	void setActive(boolean active);

	int getSortNumber();

	void setSortNumber(int sortNumber);
}
