/*
 * Contract for a serializable reservation record: a read-only id and device id, plus read-write
 * guest counts, status, type, customer, debitor text, source system and source id, dates, table
 * number, table id and comment.
 */
package amadeus.reservation;

import java.io.Serializable;
import java.util.Date;

public interface Reservation extends Serializable{
	int getId();

	String getCode();
	void setCode(String code);

	int getNbrAdults();
	void setNbrAdults(int nbrAdults);

	int getNbrKids();
	void setNbrKids(int nbrKids);

	int getNbrInfants();
	void setNbrInfants(int nbrInfants);

	ReservationStatus getStatus();
	void setStatus(ReservationStatus status);

	void setType(ReservationType type);
	ReservationType getType();

	/**
	 * The customer id is read as an Integer but set as an int, so once set it can't be cleared
	 * back to null through this interface.
	 */
	Integer getCustomerId();
	void setCustomerId(int customerId);

	String getDebitorText();
	void setDebitorText(String debitorText);

	String getSourceSystem();
	void setSourceSystem(String sourceSystem);

	int getSourceId();
	void setSourceId(int sourceId);

	Date getStartDate();
	void setStartDate(Date start);

	Date getEndDate();
	void setEndDate(Date end);

	String getTableNumber();
	void setTableNumber(String tablenumber);
	
	void setComment(String comment);
	String getComment();
	int getTableId();
	void setTableId(int tableId);
	Integer getDeviceId();
}
