/*
 * Declares a serializable PLU number entry that ties a number and an alphacode to a sales article
 * within a PLU list and organization; the price level is an Integer, so it may be null.
 */
package amadeus.branch.article;

import amadeus.common.Organization;

import java.io.Serializable;

public interface PluNumber extends Serializable {

	int getId();

	void setId(int id);

	Organization getOrganization();

	void setOrganization(Organization organization);

	int getNumber();

	void setNumber(int number);

	SalesArticle getArticle();

	void setArticle(SalesArticle salesArticle);

	PluList getPluList();

	void setPluList(PluList pluList);

	String getAlphacode();

	void setAlphacode(String alphaCode);

	Integer getPriceLevel();

	void setPriceLevel(Integer priceLevel);
}
