/*
 * Groups one main article with its tender items, keyed by article id, and its rabatt items, keyed
 * by captive value, as ArticleList's createStructure fills them. Both maps start empty, so callers
 * can add items without null checks.
 */
package amadeus.branch.reporting.tools.article;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class MainandTendersList implements Comparator<MainandTendersList>{
	private ArticleList mainArticle;
	private Map<Integer, ArticleList> tenders = new HashMap<Integer, ArticleList>();
	private Map<Integer, ArticleList> rabatt = new HashMap<Integer, ArticleList>();
	
	public ArticleList getMainArticle() {
		return mainArticle;
	}
	public void setMainArticle(ArticleList a) {
		mainArticle = a;
	}
	public Map<Integer, ArticleList> getTenders() {
		return tenders;
	}
	public void setTenders(Map<Integer, ArticleList> tenders) {
		this.tenders = tenders;
	}
	public Map<Integer, ArticleList> getRabatt() {
		return rabatt;
	}
	public void setRabatt(Map<Integer, ArticleList> rabatt) {
		this.rabatt = rabatt;
	}
	
	@Override
	public int compare(MainandTendersList o1, MainandTendersList o2) {
		// Orders by main article number and requires both entries to have a main article.
		if((o1.mainArticle.getArtNbr()-o2.mainArticle.getArtNbr()) == 0)
		return 0;
		else {
		return (o1.mainArticle.getArtNbr()-o2.mainArticle.getArtNbr());
		}
	}}
