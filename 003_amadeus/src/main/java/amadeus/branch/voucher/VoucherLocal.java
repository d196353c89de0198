/*
 * Voucher as a domain object: its debitor, its kind, amounts, financial service provider and
 * validity dates, and its articles, also given as a map of integer keys to counts.
 */
package amadeus.branch.voucher;

import amadeus.branch.Debitor;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.article.SalesArticle;
import amadeus.common.DomainObject;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public interface VoucherLocal extends DomainObject {

	public void setDebitor(Debitor debitor);
	public Debitor getDebitor();
	public String getQrCode();
	public VoucherType getVoucherType();
	public void setVoucherType(VoucherType type);

	public Long getNegative_amount();
	public Long getStart_amount();
	public FinancialServiceProvider getFinancialServiceProvider();

	public Date getCreated();
	public Date getValidUntil();

	public Collection<SalesArticle> getArticles();
	public Map<Integer, Integer> getArticlesWithCount();
}
