/*
 * Getter and setter pairs for a voucher: debitor and provider numbers, a Vtype of VALUE or
 * ARTICLE, three balances, a QR code, article numbers, and code. Unlike the other records, here
 * number, new number and active are nullable wrappers.
 */
package amadeus.biz.replication.rest.code;

import java.util.List;

public interface Voucher {

	int getDebitor();

	void setDebitor(int value);

	int getFinancialserviceprovider();

	void setFinancialserviceprovider(int value);

	Vtype getType();

	void setType(Vtype value);

	double getTransactionbalance();

	void setTransactionbalance(double value);

	double getStartbalance();

	void setStartbalance(double value);

	double getNegativebalance();

	void setNegativebalance(double value);

	String getQrcode();

	void setQrcode(String value);

	/**
	 * Getter only, so any change to the article numbers goes through the returned list.
	 */
	List<Integer> getArticles();

	Integer getNumber();

	void setNumber(Integer value);

	Integer getNewNumber();

	void setNewNumber(Integer value);

	String getCode();

	void setCode(String value);

	Boolean isActive();

	void setActive(Boolean value);

}
