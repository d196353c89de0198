/*
 * Declares persistence for PLU numbers: create, read by id or by number, read all, save and
 * delete, plus queries for the next free number and id. getPluNumber maps an article id string and
 * a second id string to an int, and getListFromPLUNumber returns strings for a number.
 */
package amadeus.branch.article;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface PluNumberManager extends BusinessService {

	PluNumber newInstance(ApplicationContext applicationContext);

	PluNumber read(ApplicationContext applicationContext, int id);

	PluNumber[] readAll(ApplicationContext applicationContext);

	void save(ApplicationContext applicationContext, PluNumber pluNumber);

	void delete(ApplicationContext applicationContext, PluNumber pluNumber);

	int getNextAvailableNumber(ApplicationContext applicationContext);

	int getNextAvailableId(ApplicationContext applicationContext);

	int getPluNumber(ApplicationContext applicationContext, final String articleId, final String tparticleId);

	String[] getListFromPLUNumber(ApplicationContext applicationContext, int number);

	PluNumber readNumber(ApplicationContext applicationContext, int plunumber);
}
