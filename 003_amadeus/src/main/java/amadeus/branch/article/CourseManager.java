package amadeus.branch.article;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface CourseManager extends BusinessService {

	/**
	 * Definitions and entries are added, saved and removed through this manager; save and remove
	 * report success as a boolean.
	 */
	CourseDefinition addCourseDefinition(ApplicationContext applicationContext, SalesArticle salesArticle);

	boolean saveCourseDefinition(ApplicationContext applicationContext, CourseDefinition courseDefinition);

	boolean removeCourseDefinition(ApplicationContext applicationContext, CourseDefinition courseDefinition);

	CourseDefinition[] getCourseDefinitions(ApplicationContext applicationContext, SalesArticle salesArticle);

	CourseDefinitionEntry addCourseDefinitionEntry(ApplicationContext applicationContext, CourseDefinition courseDefinition);

	boolean saveCourseDefinitionEntry(ApplicationContext applicationContext, CourseDefinitionEntry courseDefinitionEntry);

	boolean removeCourseDefinitionEntry(ApplicationContext applicationContext, CourseDefinitionEntry courseDefinitionEntry);

	CourseDefinitionEntry[] getCourseDefinitionEntries(ApplicationContext applicationContext, CourseDefinition courseDefinition);

	/**
	 * Looks up one entry by its two articles, number, course type and active flag.
	 */
	CourseDefinitionEntry getCourseDefinitionEntry(ApplicationContext applicationContext, SalesArticle salesArticle,
	                                               SalesArticle salesArticle1, int number, CourseDefinitionEntry.CourseType courseType, boolean active);
}
