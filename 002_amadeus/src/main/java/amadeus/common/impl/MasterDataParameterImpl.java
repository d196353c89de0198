/*
 * Maps a row of amadeus.MasterDataParameters. It adds only a string value to the id and name it
 * inherits from AbstractDomainObject. Rows are second-level cached and never loaded as lazy
 * proxies.
 */
package amadeus.common.impl;

import amadeus.common.MasterDataParameter;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * A named setting of an organization (see the names in MasterDataParameter), kept in the master
 * schema.
 */
@Entity(name = "MasterDataParameter")
@Table(name = "MasterDataParameters", catalog = "amadeus")
@Proxy(lazy = false)
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class MasterDataParameterImpl extends AbstractDomainObject implements MasterDataParameter {

	private static final long serialVersionUID = 1L;

	@Column(name = "value")
	private String value;

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// MessageFormat prints a null value as the text null, for example "value=null".
		return MessageFormat.format("MasterDataParameter (id={0}, name={1}, value={2})", getId(), getName(), getValue());
	}
}
