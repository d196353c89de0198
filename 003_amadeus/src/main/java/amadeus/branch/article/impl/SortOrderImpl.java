/*
 * Hibernate entity for the SortOrders table that adds a manual-printing flag and an optional code
 * on top of AbstractDomainObject, cached with nonstrict read-write.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.SortOrder;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(name="SortOrder")
@Table(name="SortOrders")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class SortOrderImpl 
	extends AbstractDomainObject 
	implements SortOrder {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Saved as a Y/N character; new sort orders default to false.
	 */
	@Type( type = "yes_no" )
	@Column(name="manual_printing")
	private boolean manualPrinting = false;
	
	/**
	 * Nullable column, so getCode can return null.
	 */
	@Column(name="code", nullable=true)
	private String code;
	
	public void setManualPrinting(boolean manualPrinting) {
		this.manualPrinting = manualPrinting;
	}
	
	@Override
	public boolean isManualPrinting() {
		return this.manualPrinting;
	}

	@Override
	public String getCode() {
		return this.code;
	}
	
	@Override
	public void setCode(String code) {
		this.code = code;
	}
}
