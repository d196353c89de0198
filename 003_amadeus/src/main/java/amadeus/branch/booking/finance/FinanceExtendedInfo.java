/*
 * Contract for one organization's finance record. It holds a booking time, an account id, a
 * financial service provider, free text, and the balance before and after, as whole-number longs.
 */
package amadeus.branch.booking.finance;

import amadeus.branch.FinancialServiceProvider;
import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Date;

public interface FinanceExtendedInfo extends Serializable {
    int getId();

    Organization getOrganization();

    Date getBookDateTime();

    void setBookDateTime(Date bookDateTime);

    String getAccountId();

    void setAccountId(String accountId);

    FinancialServiceProvider getFinancialServiceProvider();

    void setFinancialServiceProvider(FinancialServiceProvider financialserviceProvider);

    String getData();

    void setData(String data);

    /**
     * The implementation starts both balances at 0, so a record that is never given a balance
     * reads 0.
     */
    long getBalancePre();

    void setBalancePre(long value);

    long getBalancePost();

    void setBalancePost(long value);
}
