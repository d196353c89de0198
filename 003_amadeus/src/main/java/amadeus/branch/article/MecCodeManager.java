/*
 * Declares linking and unlinking a MecCode and a sales article, each reporting success as a
 * boolean.
 */
package amadeus.branch.article;

import amadeus.common.BusinessService;

public interface MecCodeManager extends BusinessService {

	boolean associate(SalesArticle salesArticle, MecCode mecCode);

	boolean separate(SalesArticle salesArticle, MecCode mecCode);
}
