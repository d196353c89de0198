/*
 * Serializable record tying a waiter, article, terminal and business date to booked, drawn and
 * correction counts; id and organization have getters only, and the rest can be set.
 */
package amadeus.branch.booking;

public interface DDWeakCredit extends java.io.Serializable
{
	int getId();

	amadeus.common.Organization getOrganization();
	amadeus.branch.Waiter getWaiter();
	void setWaiter(amadeus.branch.Waiter waiter);
	amadeus.branch.article.SalesArticle getArticle();
	void setArticle(amadeus.branch.article.SalesArticle article);
	amadeus.branch.Terminal getTerminal();
	void setTerminal(amadeus.branch.Terminal terminal);
	java.util.Date getBusinessdate();
	void setBusinessdate(java.util.Date businessdate);
	long getBooked();
	void setBooked(long booked);
	long getDrawn();
	void setDrawn(long drawn);
	long getCorrection();
	void setCorrection(long correction);
}
