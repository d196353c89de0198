/*
 * Fixed set of seven constants that classify sales articles by type.
 */
package amadeus.branch.article;

public enum SalesArticleType {


  MAIN,
  TENDER,
  COURSE_COMPILATION,
  SORTORDER,
  RELEASEORDER,
  INFORMATION,
  INFO_INPUT

}
