/*
 * Holds, in serializable form, the state of one order tally: table, organization, code lists,
 * images, articles, and a map of ordered articles with running totals. mecArticles is a list of
 * string-valued maps. order() uses it to create new entries, and setMecArticles writes each
 * article's current ordered count into it, so it must be set before order() is first called for an
 * article. Ordered articles are kept in orders, keyed by article number, while order() keeps
 * orderBalance and orderCount in step with them. Money amounts are formatted for the German locale
 * with exactly two decimals.
 */
package amadeus.web.apad;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TallyUp implements Serializable {

	
	private static final long serialVersionUID = 1L;

	private String table = null;
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	private String organization = null;
	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}
	
	private String balance = "0.00";
	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	/**
	 * Final, so setMecCodes replaces its contents in place rather than the list itself.
	 */
	private final List<Map<String, Object>> mecCodes = new ArrayList<Map<String, Object>>();
	
	// all codes except the last one
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getMecCodes() {
		// A new list is returned on every call; for example, three stored codes give the first
		// two, and a single code gives an empty list.
		if (!isMecCodesEmpty()) {
			return new ArrayList<Map<String, Object>>(mecCodes.subList(0, mecCodes.size()-1));
		}
		return new ArrayList<Map<String, Object>>();
	}

	public void setMecCodes(List<Map<String, Object>> mecCodes) {
		this.mecCodes.clear();
		// Replacing the codes also clears the code image, so any image has to be set again
		// afterwards; a null argument just empties the list.
		this.mecCodeImage = null;
		if (mecCodes != null) {
			this.mecCodes.addAll(mecCodes);
		}
	}

	public boolean isMecCodesEmpty() {
		return mecCodes.isEmpty();
	}
	
	private String mecCodeImage = null;
	public String getMecCodeImage() {
		return mecCodeImage;
	}

	public void setMecCodeImage(String mecCodeImage) {
		this.mecCodeImage = mecCodeImage;
	}
	
	private String articleImage = null;
	public String getArticleImage() {
		return articleImage;
	}

	public void setArticleImage(String articleImage) {
		this.articleImage = articleImage;
	}
	
	private final List<Article> articles = new ArrayList<Article>();

	public Article[] getArticles() {
		// Returns an array copy, so changes to it do not affect the stored list.
		return articles.toArray(new Article[articles.size()]);
	}
	
	public void addArticle(Article article) {
		if (article != null) {
			articles.add(article);
		}
	}
	
	public void removeArticle(Article article) {
		if (article != null) {
			// Article does not override equals, so only the very same instance is removed.
			articles.remove(article);
		}
	}
	
	public void removeAllArticles() {
		articles.clear();
	}
	
	private List<Map<String, Object>> mecArticles = null;
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getMecArticles() {
		return mecArticles;
	}

	/**
	 * Changes the given maps in place and keeps a reference to the list itself. Each
	 * "article.number" must be a numeric String, and "article.count" is set to the ordered count
	 * as a String, or "0" when nothing is ordered. A null list throws a NullPointerException.
	 */
	public void setMecArticles(List<Map<String, Object>> mecArticles) {
		for (Map<String, Object> a : mecArticles) {
			int nbr = Integer.valueOf((String) a.get("article.number"));
			if (getOrder(nbr) != null) {
				a.put("article.count", getOrder(nbr).getCount());
			}
			else {
				a.put("article.count", "0");
			}
		}
		this.mecArticles = mecArticles;
	}
	
	/**
	 * An entry stays here only while its count is above zero; order() removes it as soon as the
	 * count reaches zero or less.
	 */
	private final Map<Integer, Article>orders = new HashMap<Integer, Article>(); 
	
	/**
	 * Running totals that order() keeps in step with the entries in orders; the public setters can
	 * overwrite them.
	 */
	private double orderBalance = 0.0;
	private int orderCount = 0;
	
	public void clearAllOrders() {
		orders.clear();
		orderBalance = 0.0;
		orderCount = 0;
	}
	
	/**
	 * Adds delta to an article's count and returns the new count, clamped at 0. An article not yet
	 * ordered is built from its mecArticles map with count 0, and an unknown number returns 0 with
	 * nothing changed. For example, with price 2.5, order(5, 2) gives count 2, balance 5.0 and
	 * totals +5.0 and +2, while a following order(5, -2) reaches 0, takes back 5.0 and 2 and
	 * removes the entry.
	 */
	public int order(int articleNumber, int delta) {
		if (!orders.containsKey(articleNumber)) {
			Map<String, Object> article = null;
			for (int i = 0; i < mecArticles.size(); ++i) {
				// The match compares strings, so a stored number such as "07" would not match 7.
				if (mecArticles.get(i).get("article.number").equals(String.valueOf(articleNumber))) {
					article = mecArticles.get(i);
					break;
				}
			}
			if (article != null && !article.isEmpty()) {
				Article a = new Article((String) article.get("article.name"), 
										Integer.valueOf((String) article.get("article.number")),
										0, 
										Double.valueOf((String) article.get("article.price")),
										0,
										Integer.valueOf((String) article.get("article.plunumber")));
				orders.put(articleNumber, a);
			}
		}		
		if(orders.get(articleNumber) != null) {
			int count = orders.get(articleNumber).count + delta;
			orders.get(articleNumber).setCount(count);
			if (orders.get(articleNumber).count <= 0) {
				// orderCount is only changed by delta when the count reaches exactly zero; a count
				// below zero changes the balance alone.
				if(orders.get(articleNumber).count == 0){
					setOrderCount(orderCount + delta);					
				}
				setOrderBalance(orderBalance - orders.get(articleNumber).balance);
				orders.remove(articleNumber);
			}
			else {
				double originalBalance = orders.get(articleNumber).balance;
				// The balance is recalculated from scratch as price times count, and only the
				// difference is added to the total.
				double balance = orders.get(articleNumber).pricePerUnit * Double.valueOf(orders.get(articleNumber).count);
				orders.get(articleNumber).setBalance(balance);
				setOrderBalance(orderBalance + (balance - originalBalance));
				setOrderCount(orderCount + delta);
			}
			return count < 0 ? 0 : count;
		}
		else {
			return 0;
		}
	}
	
	public Article getOrder(int articleNumber) {
		if (orders.containsKey(articleNumber)) {
			return orders.get(articleNumber);
		}
		return null;
	}
	
	public List<Article> getOrders() {
		// The list follows HashMap iteration order, not the order in which articles were added.
		List<Article> list = new ArrayList<Article>();
		Iterator<Integer> iter = orders.keySet().iterator();
		while (iter.hasNext()) {
			Integer key = iter.next();
			list.add(orders.get(key));
		}
		return list;
	}
	
	public double getOB() { 
		return orderBalance;
	}
	
	public String getOrderBalance() {
		// For example, 1234.5 is returned as "1.234,50"; getOB gives the raw double.
		NumberFormat nf = DecimalFormat.getNumberInstance(Locale.GERMANY);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		return nf.format(orderBalance);
	}

	public void setOrderBalance(double orderBalance) {
		this.orderBalance = orderBalance;
	}
	
	public int getOC() {
		return orderCount;
	}
	
	public String getOrderCount() {
		return String.valueOf(orderCount);
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}


	
	/**
	 * A single ordered or listed article; count, number and money amounts are given out as
	 * strings.
	 */
	public static class Article implements Serializable {

		private static final long serialVersionUID = 1L;
		
		public Article() {	
		}
		
		public Article(String name, int number, int count, double pricePerUnit, double balance, int pluNumber) {
			this.name = name;
			this.number = number;
			this.pluNumber = pluNumber;
			this.count = count;
			this.setPricePerUnit(pricePerUnit);
			this.setBalance(balance);
		}

		private String name = null;
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		private int number = 0;
		public String getNumber() {
			return String.valueOf(number);
		}
		
		public void setNumber(int number) {
			this.number = number;
		}
		
		private int pluNumber = 0;
		public String getPluNumber() {
			return String.valueOf(pluNumber);
		}
		
		public int getOrderNumber() {
			// The PLU number is preferred when it is non-zero; for example, PLU 0 and number 12
			// give 12.
			return pluNumber != 0 ? pluNumber : number;
		}
		
		public void setPluNumber(int pluNumber) {
			this.pluNumber = pluNumber;
		}

		private int count = 0;
		public String getCount() {
			return String.valueOf(count);
		}
		
		public void setCount(int count) {
			this.count = count;
		}
		
		private double pricePerUnit = 0.0;
		public final String getPricePerUnit() {
			// For example, 2.5 is formatted as "2,50".
			NumberFormat nf = DecimalFormat.getNumberInstance(Locale.GERMANY);
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			return nf.format(pricePerUnit);
		}
		
		public final void setPricePerUnit(double pricePerUnit) {
			this.pricePerUnit = pricePerUnit;
		}

		private double balance = 0.0;
		public final String getBalance() {
			NumberFormat nf = DecimalFormat.getNumberInstance(Locale.GERMANY);
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			return nf.format(balance);
		}
		
		public final void setBalance(double balance) {
			this.balance = balance;
		}
	}
}
