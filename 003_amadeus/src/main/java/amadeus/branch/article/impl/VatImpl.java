/*
 * Maps a row of Vats: a VAT rate stored as a long factor, a short required label and up to five
 * optional descriptions. Equality and hash code build on the inherited domain object's versions,
 * adding only a same-class check.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.Vat;
import amadeus.common.impl.AbstractDomainObject;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "Vat")
@Table(name = "Vats")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class VatImpl extends AbstractDomainObject implements Vat {

	private static final long serialVersionUID = 1L;

	@Column(name = "factor", nullable = false)
	private long factor = 0L;
	
	@Column(name = "label", nullable = false)
	private String label;
	
	@Column(name = "description1", nullable = true)
	private String description1;

	@Column(name = "description2", nullable = true)
	private String description2;

	@Column(name = "description3", nullable = true)
	private String description3;
	
	@Column(name = "description4", nullable = true)
	private String description4;
	
	@Column(name = "description5", nullable = true)
	private String description5;


	@Override
	public long getFactor() {
		return this.factor;
	}

	@Override
	public void setFactor(long factor) {
		this.factor = factor;
	}
	
	@Override
	public String getLabel() {
		return this.label;
	}
	
	@Override
	public void setLabel(String label) {
		this.label = label;
		// Labels longer than 16 characters are cut to their first 16, so a 20-character label
		// keeps characters 0 to 15; null is stored as given.
		if(this.label != null && this.label.length() > 16) {
			this.label = this.label.substring(0, 16);
		}
	}

	@Override
	public int hashCode() {
		// Scales the inherited hash, so equal objects still hash equally: if super.hashCode() is
		// 5, this returns 155.
		final int prime = 31;
		return prime * super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	if (!super.equals(obj)) {
    		return false;
    	}
    	// The same-class check runs after super.equals, so a subclass instance never equals a
    	// VatImpl even when the inherited comparison matches.
    	if (getClass() != obj.getClass()) {
    		return false;
    	}
		return true;
	}

	@Override
	public String toString() {
		// Id, number and name come from the inherited getters; factor and label do not appear in
		// this text.
		return MessageFormat.format("Vat (id={0}, number={1}, name={2})", getId(), getNumber(), getName());
	}

	@Override
	public void setDescription1(String description1) {
		this.description1 = description1;
	}

	@Override
	public String getDescription1() {
		return description1;
	}

	@Override
	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	@Override
	public String getDescription2() {
		return description2;
	}

	@Override
	public void setDescription3(String description3) {
		this.description3 = description3;
	}

	@Override
	public String getDescription3() {
		return description3;
	}

	@Override
	public void setDescription4(String description4) {
		this.description4 = description4;
	}

	@Override
	public String getDescription4() {
		return description4;
	}

	@Override
	public void setDescription5(String description5) {
		this.description5 = description5;
	}

	@Override
	public String getDescription5() {
		return description5;
	}

}
