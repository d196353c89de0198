/*
 * Declares one revenue block for a business date and zcount, with Table, Article and Finance
 * declared as nested interfaces. Its single list is typed as Object, so readers must test each
 * element with instanceof before casting. Table uses a primitive long id, while Article and
 * Finance use nullable Long id, parentid and tableid fields.
 */
package amadeus.biz.replication.rest.code;

public interface Revenuetype {
	/**
	 * Table holds a String number, an int document, a long id, print time, signature, two VAT
	 * sums, and adult, child and infant counts. All of these except number, document and id are
	 * boxed and may be null.
	 */
	public static interface Table {
		public String getNumber();

		public void setNumber(String value);

		public Integer getFgcn();

		public void setFgcn(Integer value);

		public int getDocument();

		public void setDocument(int value);

		public Integer getBill();

		public void setBill(Integer value);

		public javax.xml.datatype.XMLGregorianCalendar getPrinttime();

		public void setPrinttime(javax.xml.datatype.XMLGregorianCalendar value);

		/**
		 * Id is a primitive long and always holds a value, while Parentid is a boxed Long that may
		 * be null.
		 */
		public long getId();

		public void setId(long value);

		public Long getParentid();

		public void setParentid(Long value);

		public String getAccountingtype();

		public void setAccountingtype(String value);

		public String getBillingdata();

		public void setBillingdata(String value);

		public String getSignature();

		public void setSignature(String value);

		/**
		 * Vat1Sum and Vat2Sum are boxed Doubles, so unboxing a null from either one throws
		 * NullPointerException.
		 */
		public Double getVat1Sum();

		public void setVat1Sum(Double value);

		public Double getVat2Sum();

		public void setVat2Sum(Double value);

		public Integer getNbrAdults();

		public void setNbrAdults(Integer value);

		public Integer getNbrChildren();

		public void setNbrChildren(Integer value);

		public Integer getNbrInfants();

		public void setNbrInfants(Integer value);

		public Integer getDebitorNumber();

		public void setDebitorNumber(Integer value);

	}

	/**
	 * Finance declares a subset of Article's fields plus financename. It lacks vat, captiveSupply,
	 * article, articlename, parent, pricelevel, sortorder, count, amount and priceperunit.
	 */
	public static interface Finance {
		/**
		 * Id, parentid and tableid are boxed Longs here, unlike Table's primitive id, so any of
		 * them can be null.
		 */
		public Long getId();

		public void setId(Long value);

		public Long getParentid();

		public void setParentid(Long value);

		public Long getTableid();

		public void setTableid(Long value);

		public int getTerminal();

		public void setTerminal(int value);

		public int getWaiter();

		public void setWaiter(int value);

		public int getWaiterperson();

		public void setWaiterperson(int value);

		/**
		 * Waiter and waiterperson above are primitive ints. The masterwaiter, masterwaiterperson,
		 * waiterteam and situation fields are boxed and may be null.
		 */
		public Integer getMasterwaiter();

		public void setMasterwaiter(Integer value);

		public Integer getMasterwaiterperson();

		public void setMasterwaiterperson(Integer value);

		public Integer getWaiterteam();

		public void setWaiterteam(Integer value);

		public int getSite();

		public void setSite(int value);

		public Integer getSituation();

		public void setSituation(Integer value);

		public int getMenucard();

		public void setMenucard(int value);

		public int getFinance();

		public void setFinance(int value);

		public String getFinancename();

		public void setFinancename(String value);

		public String getSignature();

		public void setSignature(String value);

		public javax.xml.datatype.XMLGregorianCalendar getBookdatetime();

		public void setBookdatetime(javax.xml.datatype.XMLGregorianCalendar value);

		public double getBalance();

		public void setBalance(double value);

		public String getAddinfo();

		public void setAddinfo(String value);

	}

	/**
	 * Article repeats every field of Finance except financename. It adds vat, captiveSupply,
	 * article, articlename, parent, pricelevel, sortorder, count, amount and priceperunit.
	 */
	public static interface Article {
		public Long getId();

		public void setId(Long value);

		public Long getParentid();

		public void setParentid(Long value);

		public Long getTableid();

		public void setTableid(Long value);

		public int getTerminal();

		public void setTerminal(int value);

		public int getWaiter();

		public void setWaiter(int value);

		public int getWaiterperson();

		public void setWaiterperson(int value);

		public Integer getMasterwaiter();

		public void setMasterwaiter(Integer value);

		public Integer getMasterwaiterperson();

		public void setMasterwaiterperson(Integer value);

		public Integer getWaiterteam();

		public void setWaiterteam(Integer value);

		public int getSite();

		public void setSite(int value);

		public Integer getSituation();

		public void setSituation(Integer value);

		public int getMenucard();

		public void setMenucard(int value);

		public int getVat();

		public void setVat(int value);

		public int getFinance();

		public void setFinance(int value);

		public Integer getCaptiveSupply();

		public void setCaptiveSupply(Integer value);

		public int getArticle();

		public void setArticle(int value);

		public String getArticlename();

		public void setArticlename(String value);

		public Long getParent();

		public void setParent(Long value);

		public Integer getPricelevel();

		public void setPricelevel(Integer value);

		public Integer getSortorder();

		public void setSortorder(Integer value);

		public String getSignature();

		public void setSignature(String value);

		public javax.xml.datatype.XMLGregorianCalendar getBookdatetime();

		public void setBookdatetime(javax.xml.datatype.XMLGregorianCalendar value);

		/**
		 * Count is a primitive long and Amount is a boxed Double that may be null. Priceperunit
		 * and Balance are primitive doubles.
		 */
		public long getCount();

		public void setCount(long value);

		public Double getAmount();

		public void setAmount(Double value);

		public double getPriceperunit();

		public void setPriceperunit(double value);

		public double getBalance();

		public void setBalance(double value);

		public String getAddinfo();

		public void setAddinfo(String value);
	}

	/**
	 * No setter is declared, so callers can reach this mixed list only through its getter.
	 */
	java.util.List<java.lang.Object> getTableOrArticleOrFinance();

	javax.xml.datatype.XMLGregorianCalendar getBusinessdate();

	void setBusinessdate(javax.xml.datatype.XMLGregorianCalendar value);

	/**
	 * Zcount is a primitive int here, whereas Revenuerequest and Organization declare it as a
	 * nullable Integer.
	 */
	int getZcount();

	void setZcount(int value);

}
