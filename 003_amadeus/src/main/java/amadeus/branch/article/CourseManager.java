/*
 * Declares the service that creates, saves, removes and lists course definitions per sales article
 * and entries per course definition; each call takes an application context.
 */
package amadeus.branch.article;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface CourseManager extends BusinessService {

	/**
	 * A definition is created here for its sales article because CourseDefinition has no setter
	 * for its article; save and remove report success as a boolean.
	 */
	CourseDefinition addCourseDefinition(ApplicationContext applicationContext, SalesArticle salesArticle);

	boolean saveCourseDefinition(ApplicationContext applicationContext, CourseDefinition courseDefinition);

	boolean removeCourseDefinition(ApplicationContext applicationContext, CourseDefinition courseDefinition);

	CourseDefinition[] getCourseDefinitions(ApplicationContext applicationContext, SalesArticle salesArticle);

	/**
	 * An entry is likewise created against its course definition, since CourseDefinitionEntry
	 * cannot reassign it.
	 */
	CourseDefinitionEntry addCourseDefinitionEntry(ApplicationContext applicationContext, CourseDefinition courseDefinition);

	boolean saveCourseDefinitionEntry(ApplicationContext applicationContext, CourseDefinitionEntry courseDefinitionEntry);

	boolean removeCourseDefinitionEntry(ApplicationContext applicationContext, CourseDefinitionEntry courseDefinitionEntry);

	CourseDefinitionEntry[] getCourseDefinitionEntries(ApplicationContext applicationContext, CourseDefinition courseDefinition);

	/**
	 * Looks up one entry by the main article, the tender, the course number and the course type;
	 * onlyacquire keeps only acquire entries.
	 */
	CourseDefinitionEntry getCourseDefinitionEntry(ApplicationContext applicationContext, SalesArticle salesArticle,
	                                               SalesArticle tender, int coursenr, CourseDefinitionEntry.CourseType courseType, boolean onlyacquire);
}
