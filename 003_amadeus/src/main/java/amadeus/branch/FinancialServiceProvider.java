/*
 * A domain object with a settable FinancialServiceProviderType and a map of string parameters;
 * FinanceType returns a collection of these providers.
 */
package amadeus.branch;

import amadeus.common.DomainObject;

import java.util.Map;

/**
 * Define a Financialserviceprovider
 */

public interface FinancialServiceProvider
  extends DomainObject {

  FinancialServiceProviderType getType();

  void setType(FinancialServiceProviderType type);

  Map<String, String> getParams();

}
