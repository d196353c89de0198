/*
 * A persistent time-rule action keyed by its id within an organization. The plain columns
 * timeruleId and organizationId are what get written, while the parent TimeRuleImpl is mapped
 * read-only over those same columns. Loading the class registers the on-save hook that numbers new
 * actions. setParent and setOrganization keep the stored ids in step with the objects they are
 * given.
 */
package amadeus.biz.timer.impl;

import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.TimeRuleAction;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;
import amadeus.persistency.AmadeusHibernateInterceptor;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Domain object class for Time Rule Action.<br>
 * 
 * 
 */
@Entity(name = "TimeRuleAction")
@Table(name = "TimeRuleActions")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Proxy(lazy = false)
public class TimeRuleActionImpl implements TimeRuleAction {

	private static final long serialVersionUID = 1L;

	static {
		// Registration runs once, at class initialisation, so the hook is registered before any
		// instance of this class exists.
		AmadeusHibernateInterceptor.getInstance().register(TimeRuleActionOnSaveInterceptor.getInstance());
	}

	// <editor-fold defaultstate="collapsed" desc="Instance variables">
	@Version
	@Column(name = "version")
	private int version = Integer.MIN_VALUE;
	/**
	 * The id starts at 0, and the on-save hook assigns a new one only when the id equals
	 * Integer.MIN_VALUE.
	 */
	@Id
	@Column(name = "id", nullable = false)
	private Integer id = 0;
	@Column(name = "organization_id", nullable = false)
	private int organizationId;
	@Column(name = "timerule_id", nullable = false)
	private Integer timeruleId;
	/**
	 * Both join columns are marked not insertable and not updatable, so a parent change reaches
	 * the database only through timeruleId and organizationId.
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity = TimeRuleImpl.class)
	@JoinColumns({
			@JoinColumn(name = "timerule_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private TimeRule timerule = null;
	@Enumerated(EnumType.STRING)
	@Column(name = "target", nullable = true)
	private TimeRuleActionTarget target;
	@Column(name = "number", nullable = true)
	private Integer number;
	@Column(name = "parameter", nullable = true)
	private String parameter;
	@Column(name = "value", nullable = true)
	private String value;

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Get/Set methods">
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Organization getOrganization() {
		// No organization object is held; each call resolves it through the proxy from the stored
		// id.
		return OrganizationProxy.getOrganization(organizationId);
	}

	public void setOrganization(Organization organization) {
		// Only the organization's id is kept.
		this.organizationId = organization.getId();
	}

	public TimeRule getParent() {
		return timerule;
	}

	public void setParent(TimeRule timerule) {
		// A null parent clears both the object and the column value.
		this.timeruleId = timerule != null ? timerule.getId() : null;
		this.timerule = timerule;
	}

	public TimeRuleActionTarget getTarget() {
		return target;
	}

	public void setTarget(TimeRuleActionTarget target) {
		this.target = target;
	}

	public int getNumber() {
		// Returns 0 while number is still null, as it is on a new action.
		return number != null ? number : 0;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// </editor-fold>

}
