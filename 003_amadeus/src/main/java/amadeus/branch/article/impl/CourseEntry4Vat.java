/*
 * Holds the result for one course-definition entry, or for the menu total, in the VAT calculation
 * that CourseManagerImpl.getAddOnPrice4MenuNew performs. That method creates one instance per
 * matched entry, adds later counts onto it, and stores the summed totals in a final instance whose
 * entry is null. The menu unit price and next possible VAT start at 0 and change only through
 * their setters.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.CourseDefinitionEntry;

public class CourseEntry4Vat {
	private int count = 0;
	private long addonprice = 0;
	private long vatprice = 0;
	private long menuunitprice = 0;	
	private long nextpossiblevat=0;
	private int mainarticle;
	private int articlenumber;
	private CourseDefinitionEntry entry;
	
	/**
	 * Argument order is menu article number, booked article number, count, add-on price, VAT
	 * price, entry. Per-entry results are built with add-on 0; the menu total passes the summed
	 * values.
	 */
	public CourseEntry4Vat(int mainartnr, int artnr, int coutn, long addon, long vatprice, CourseDefinitionEntry entry) {
		this.mainarticle = mainartnr;
		this.articlenumber = artnr;
		this.count = coutn;
		this.addonprice = addon;
		this.vatprice = vatprice;
		this.entry = entry;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getAddonprice() {
		return addonprice;
	}

	public long getVatprice() {
		return vatprice;
	}

	
	public void setVatprice(long v) {
		this.vatprice = v;
	}
	
	public void setAddonPrice(long v) {
		this.addonprice = v;
	}

	public int getMainarticle() {
		return mainarticle;
	}

	

	public int getArticlenumber() {
		return articlenumber;
	}

	public long getMenuunitprice() {
		return menuunitprice;
	}

	public void setMenuunitprice(long menuunitprice) {
		this.menuunitprice = menuunitprice;
	}

	
	public long getNextpossiblevat() {
		return nextpossiblevat;
	}

	public void setNextpossiblevat(long nextpossiblevat) {
		this.nextpossiblevat = nextpossiblevat;
	}

	public CourseDefinitionEntry getEntry() {
		return entry;
	}

	public void setEntry(CourseDefinitionEntry entry) {
		this.entry = entry;
	}
	
	
	
	
}
