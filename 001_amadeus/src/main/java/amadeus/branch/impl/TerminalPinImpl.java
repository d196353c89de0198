/*
 * JPA entity for one TerminalPin row, keyed by an organization-scoped composite key and linked to
 * its terminal. The PIN and TAN setters store MD5 hashes, so the getters return hashes, never
 * plain text.
 */
package amadeus.branch.impl;

import amadeus.branch.Terminal;
import amadeus.branch.TerminalPin;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;
import amadeus.tools.MD5;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name="TerminalPin")
@Table(name="TerminalPins")
@Cache( usage = CacheConcurrencyStrategy.READ_WRITE)
public class TerminalPinImpl implements TerminalPin {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Composite key with an organization part, filled by the second constructor, and an id part,
	 * filled by setId.
	 */
	@Id
    private final AmadeusPK pk = new AmadeusPK();

	/**
	 * Writable copy of terminal_id; the association below maps the same column read-only, so this
	 * field is what gets persisted.
	 */
	@Column(name="terminal_id", nullable=false)
	private int terminalId;
	
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=TerminalImpl.class)
	@JoinColumns({
		@JoinColumn(name="terminal_id", referencedColumnName="id",
				insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id",
				insertable=false, updatable=false)
	})
	private Terminal terminal;
	
	@Column(name="pin", updatable=true, nullable=true)
	private String pin;

	@Column(name="tan", updatable=true, nullable=true)
	private String tan;
	
	@Column(name="type", updatable=true, nullable=true)
	private String type;

	/**
	 * Optimistic-locking version that Hibernate increments on each update of this entity.
	 */
	@Version
    @Column(name="version")
    private int version;
	
	public TerminalPinImpl(){}
	
	public TerminalPinImpl(Terminal terminal, Organization org) {
		setTerminal(terminal);
		pk.setAmadeusOrganizationId(org.getId());
	}
	
	@Override
	public String getPin() {
		return pin;
	}

	public void setId(int id) {
		pk.setAmadeusId(id);
	}

	@Override
	public void setPin(String pin) {
		// Hashes its argument, so callers pass the plain PIN; passing an already hashed value
		// would hash it a second time.
		this.pin = MD5.md5(pin);
	}

	/**
	 * @return the tan
	 */
	public String getTan() {
		return tan;
	}

	/**
	 * @param tan the tan to set
	 */
	public void setTan(String tan) {
		this.tan = MD5.md5(tan);
	}

	public int getId() {
		return pk.getId();
	}
	
	public Organization getOrganization() {
		// Resolves the organization from the id in the key through OrganizationProxy rather than
		// through a mapped association.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId().intValue());
	}
	
	@Override
	public String getType() {
		return this.type;
	}
	
	@Override
	public void setType(String type) {
		this.type = type;
	}
	
	public Terminal getTerminal(){
		return this.terminal;
	}
	
	public void setTerminal(Terminal terminal){
		// Sets both the column value and the association so the two stay consistent.
		this.terminalId = terminal.getId();
		this.terminal = terminal;
	}
	
}
