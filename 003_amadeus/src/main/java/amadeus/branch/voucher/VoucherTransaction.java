/*
 * One serializable booking on a voucher in an organization, with its balance, finance type,
 * article and count; the organization is set by id but read as an object.
 */
package amadeus.branch.voucher;

import amadeus.branch.FinanceType;
import amadeus.branch.article.SalesArticle;
import amadeus.common.Organization;

import java.io.Serializable;

public interface VoucherTransaction extends Serializable {

	public void setOrganizationId(int organizationId);

	public long getId();
	public void setId(long id);
	public Organization getOrganization();

	public long getBalance();
	public FinanceType getFinanceType();

	public VoucherLocal getVoucher();
	public SalesArticle getArticle();
	public int getCount();
}
