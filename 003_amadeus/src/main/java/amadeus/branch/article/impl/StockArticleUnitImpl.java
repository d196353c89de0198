/*
 * Maps a row of StockArticleUnits: a measure amount with its metric unit and package kind, all
 * required columns.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.StockArticleUnit;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "StockArticleUnit")
@Table(name = "StockArticleUnits")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class StockArticleUnitImpl extends AbstractDomainObject implements StockArticleUnit {

	private static final long serialVersionUID = 1L;

	@Column(name = "measure", nullable = false)
	private Long measure;
	
	/**
	 * Stored as the enum constant's name, so renaming a MetricUnit constant breaks reading rows
	 * saved under the old name.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "unit", nullable = false)
	private MetricUnit unit;
	
	/**
	 * The field is named pack and the column package; getPackage and setPackage use it, and it is
	 * also stored by constant name.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "package", nullable = false)
	private Package pack;
	
	@Override
	public long getMeasure() {
		
		return measure;
	}

	@Override
	public void setMeasure(long measure) {
		this.measure = measure;
	}

	@Override
	public MetricUnit getUnit() {
		
		return unit;
	}

	@Override
	public void setUnit(MetricUnit unit) {
		this.unit = unit;		
	}

	@Override
	public Package getPackage() {
		
		return pack;
	}

	@Override
	public void setPackage(Package pack) {
		this.pack = pack;
	}

}
