/*
 * JPA entity behind the Reservation interface, mapped to the Reservations table under the entity
 * name Reservation, which the manager's queries use. Its key is an AmadeusPK holding the
 * organization id and the reservation id. The organization comes from the int constructor, and the
 * id is set later through setId, which ReservationManagerImpl.save does on first save. Most
 * accessors are plain field reads and writes, except the dates, which are copied on the way in and
 * out.
 */
package amadeus.reservation.impl;

import amadeus.common.impl.AmadeusPK;
import amadeus.reservation.Reservation;
import amadeus.reservation.ReservationStatus;
import amadeus.reservation.ReservationType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity(name = "Reservation")
@Table(name = "Reservations")
public class ReservationImpl implements Reservation{

	/**
	 * Final, so the key object itself is never replaced; setId and the constructor only change its
	 * parts.
	 */
	@Id
	private final AmadeusPK pk = new AmadeusPK();

	/**
	 * Maintained by the JPA provider for optimistic locking; there is no setter, only getVersion.
	 */
	@Version
	@Column(name = "version")
	private int version;
	
	@Column(name = "end", nullable = false)
	private Date end;

	@Column(name = "start", nullable = false)
	private Date start;

	@Column(name = "code", nullable = false)
	private String code;

	/**
	 * Integer so that a reservation with no customer keeps null in the column; getCustomerId
	 * returns null until setCustomerId is called.
	 */
	@Column(name = "customer_id", nullable = true)
	private Integer customerId;

	@Column(name = "nbr_adults", nullable = false)
	private int nbrAdults;

	@Column(name = "nbr_kids", nullable = true)
	private int nbrKids;

	@Column(name = "nbr_infants", nullable = true)
	private int nbrInfants;

	@Column(name = "ressource_code", nullable = true)
	private String ressourceCode;

	@Enumerated(EnumType.STRING)
	@Column(name = "reservation_status")
	private ReservationStatus status;

	@Enumerated(EnumType.STRING)
	@Column(name = "reservation_type")
	private ReservationType type = ReservationType.TABLE;
	
	@Column(name = "debitor_text", nullable = true)
	private String debitorText;
	
	@Column(name = "source_system", nullable = true)
	private String sourceSystem;

	@Column(name = "source_id", nullable = false)
	private int sourceId;

	@Column(name = "table_number", nullable = true)
	private String tableNumber;
	
	@Column(name = "comment", nullable = true)
	private String comment;
	
	@Column(name = "table_id", nullable = true)
	private int tableId;
	
	/**
	 * Nullable like customerId; it can be set only through setDeviceId on this class, not through
	 * the Reservation interface.
	 */
	@Column(name = "device_id", nullable = true)
	private Integer deviceId;
	
	/**
	 * Creates a ReservationImpl belonging to the given organization
	 */
	public ReservationImpl(int organizationId){
		pk.setAmadeusOrganizationId(organizationId);
	}
	
	/**
	 * No-argument constructor used by JPA when it loads rows; both parts of the key then come from
	 * the database.
	 */
	public ReservationImpl(){
	}
	
	private static final long serialVersionUID = 1L;
	
	public int getVersion(){
		return version;
	}

	@Override
	@Transient
	public int getId(){
		return pk.getId();
	}

	/**
	 * Writes only the id part of the composite key; the organization part stays as the constructor
	 * set it.
	 */
	@Transient
	public void setId(int id){
		pk.setAmadeusId(id);
	}
	
	@Override
	public void setCode(String code){
		this.code = code;
	}
	
	@Override
	public String getCode(){
		return code;
	}
	
	@Override
	public int getNbrAdults(){
		return nbrAdults;
	}

	@Override
	public void setNbrAdults(int nbrAdults) {
		this.nbrAdults = nbrAdults;
	}
	
	@Override
	public int getNbrKids(){
		return nbrKids;
	}

	@Override
	public void setNbrKids(int nbrKids) {
		this.nbrKids = nbrKids;
	}
	
	@Override
	public int getNbrInfants(){
		return nbrInfants;
	}

	@Override
	public void setNbrInfants(int nbrInfants) {
		this.nbrInfants = nbrInfants;
	}
	
	@Override
	public ReservationStatus getStatus(){
		return status;
	}

	@Override
	public void setStatus(ReservationStatus status) {
		this.status = status;
	}
	
	@Override
	public void setType(ReservationType type){
		this.type = type;
	}
	
	@Override
	public ReservationType getType(){
		return this.type;
	}
	
	@Override
	public Date getEndDate(){
		// Returns a copy, so a caller that mutates the returned Date doesn't change the entity;
		// null stays null.
		return end == null ? null : new Date(end.getTime());
	}

	@Override
	public void setEndDate(Date endDate) {
		// Stores a copy of the argument; for example, a caller that later calls endDate.setTime(0)
		// leaves this reservation unchanged.
		end = endDate == null ? null : new Date(endDate.getTime());
	}
	
	@Override
	public Date getStartDate(){
		return start == null ? null : new Date(start.getTime());
	}

	@Override
	public void setStartDate(Date startDate) {
		start = startDate == null ? null : new Date(startDate.getTime());
	}
	
	/**
	 * Not part of the Reservation interface, so only code holding a ReservationImpl can reach it.
	 */
	public void setRessourceCode(String ressourceCode){
		this.ressourceCode = ressourceCode;
	}
	public String getRessourceCode(){
		return this.ressourceCode;
	}
	
	@Override
	public String getDebitorText(){
		return this.debitorText;
	}
	
	@Override
	public void setDebitorText(String debitorText){
		this.debitorText = debitorText;
	}
	
	@Override
	public String getSourceSystem(){
		return this.sourceSystem;
	}
	
	@Override
	public void setSourceSystem(String sourceSystem){
		this.sourceSystem = sourceSystem;
	}
	
	@Override
	public int getSourceId(){
		return this.sourceId;
	}
	
	@Override
	public void setSourceId(int sourceId){
		this.sourceId = sourceId;
	}

	@Override
	public Integer getCustomerId() {
		return this.customerId;
	}

	@Override
	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}
	
	@Override
	public String getTableNumber(){
		return this.tableNumber;
	}
	
	@Override
	public void setTableNumber(String tableNumber){
		this.tableNumber = tableNumber;
	}
	
	@Override
	public String getComment(){
		return this.comment;
	}
	
	@Override
	public void setComment(String comment){
		this.comment = comment;
	}

	@Override
	public Integer getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public int getTableId() {
		return this.tableId;
	}

	@Override
	public void setTableId(int tableId) {
		this.tableId = tableId;		
	}
}
