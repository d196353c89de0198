/*
 * Persists a financial service provider's type, which defaults to APOS, together with a
 * string-to-string parameter map. Hibernate reads and writes the map as one text column through
 * getMap and setMap. Each entry is stored as key=value on its own line. Newlines inside values are
 * replaced by the literal text backslashn and restored on load.
 */
package amadeus.branch.impl;

import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.common.impl.AbstractDomainObject;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "FinancialServiceProvider")
@Table(name = "FinancialServiceProviders")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class FinancialServiceProviderImpl extends AbstractDomainObject implements FinancialServiceProvider {

  private static final long serialVersionUID = 1L;

  @Enumerated(EnumType.STRING)
  @Column(name = "type")
  private FinancialServiceProviderType type = FinancialServiceProviderType.APOS;

  @Column(name = "params")
  @AccessType("property")
  private String map;

  @Transient
  private Map<String, String> params = new HashMap<String, String>();

  /**
   * @return the type
   */
  @Override
public FinancialServiceProviderType getType() {
    return type;
  }

  /**
   * @param type
   *          the type to set
   */
  @Override
public void setType(FinancialServiceProviderType type) {
    this.type = type;
  }

  @Transient
  public void setParams(Map<String, String> params) {
    this.params = params;
  }

  @Override
public Map<String, String> getParams() {
    return params;
  }

  /**
   * Line order follows HashMap iteration and is not fixed. Example: vtype=GASTROTOKEN becomes
   * "vtype=GASTROTOKEN\n". A null value throws when replace is called on it.
   */
  @Column(name = "params", nullable = true)
  public String getMap() {
    if (params == null) {
      return "";
    }
    StringBuilder ret = new StringBuilder();
    for (Map.Entry<String, String> entry: params.entrySet()) {
		String key = entry.getKey();
		String value = entry.getValue();
		ret.append(key);
		ret.append("=");
		ret.append(value.replace("\n", "backslashn"));
		ret.append("\n");
    }
    return ret.toString();
  }

  @Column(name = "params", nullable = true)
  public void setMap(String map) {
	if (map == null) {
		params = new HashMap<String, String>();
		return;
	}
    if (params == null) {
      params = new HashMap<String, String>();
    }
	String[] lines = StringUtils.split(map, "\n");
	for (String line: lines) {
		int index = line.indexOf("=");
		String key = line.substring(0, index);
		String value = line.substring(index + 1);
		params.put(key, value.replace("backslashn", "\n"));
	}

  }
}
