/*
 * Maps one organization-scoped finance type row to Hibernate, together with its category, an
 * optional default document, clearing values, yes/no flags and a many-to-many set of financial
 * service providers. The category and default document relations share their key columns with
 * plain id fields and are mapped read-only, so their setters write both the id and the object. The
 * boolean queries classify the type by its number, by its category's type, or by the types and
 * parameters of its providers. Selection bills are stored as a comma-separated id string and
 * resolved lazily through VirtualDocumentDao into a transient cached list.
 */
package amadeus.branch.impl;

import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.dao.VirtualDocumentDao;
import amadeus.branch.documents.impl.VirtualDocumentImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.AbstractDomainObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * The second-level cache uses nonstrict read-write, so cached copies can briefly lag behind
 * concurrent updates. Lazy proxies are enabled, so references to this entity may be uninitialized
 * proxies until first accessed.
 */
@Entity(name = "FinanceType")
@Table(name = "FinanceTypes")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=true)
public class FinanceTypeImpl extends AbstractDomainObject implements FinanceType {

  private static final long serialVersionUID = 1L;

  /**
   * This is the writable copy of category_id. The category relation below maps the same column
   * with insertable and updatable set to false, so only this field is written; setCategory keeps
   * the two in step.
   */
  @Column(name = "category_id", nullable = false)
  private int categoryId;

  /**
   * The join uses both category_id and organization_id, so a category is found only within this
   * finance type's organization. It is loaded eagerly with the entity.
   */
  @ManyToOne(optional = false, fetch = FetchType.EAGER, targetEntity = FinanceCategoryImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "category_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private FinanceCategory category = null;

  /**
   * This is the writable column behind defaultDocument; null means there is no default document.
   */
  @Column(name = "default_vdoc_id", nullable = true)
  private Integer defaultDocumentId;

  /**
   * This is a read-only mapping of default_vdoc_id plus organization_id, loaded lazily.
   * setDefaultDocument updates the id field alongside it.
   */
  @ManyToOne(optional = false, fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "default_vdoc_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private VirtualDocument defaultDocument = null;

  @Column(name = "clearing_factor")
  private int clearingFactor;

  /**
   * The field is boxed so that a null column value can be loaded; the getter turns that null into
   * 0.
   */
  @Column(name = "clearing_relative")
  private Long clearingRelative;

  @Column(name = "clearing_absolute")
  private Long clearingAbsolute;

  @Column(name = "description1")
  private String description1;

  @Column(name = "description2")
  private String description2;

  @Column(name = "description3")
  private String description3;

  @Column(name = "description4")
  private String description4;

  @Column(name = "description5")
  private String description5;

  @Column(name = "sort_number")
  private int sortNumber;

  /**
   * yes_no stores the flag as 'Y' or 'N' in a one-character column. Every boolean flag below uses
   * the same mapping.
   */
  @Type(type = "yes_no")
  @Column(name = "fixed_number", length = 1)
  private boolean fixedNumber = false;

  @Column(name = "minimum_sales")
  private long minimumSales;

  @Type(type = "yes_no")
  @Column(name = "can_drawback", length = 1)
  private boolean payDrawback = false;

  @Type(type = "yes_no")
  @Column(name = "open_amount_allowed", length = 1)
  private boolean openAmountAllowed = false;

  @Type(type = "yes_no")
  @Column(name = "negative_balance_allowed", length = 1)
  private boolean negativeBalanceAllowed =false;

  @Type(type = "yes_no")
  @Column(name = "use_mixed_allowed", length = 1)
  private boolean mixedFinanceAllowed = false;

  @Type(type = "yes_no")
  @Column(name = "book_after_allowed", length = 1)
  private boolean bookAfterFinanceAllowed = false;

  @Type(type = "yes_no")
  @Column(name = "addinfo_required", length = 1)
  private boolean additionalInfoRequired = false;

  @Type(type = "yes_no")
  @Column(name = "provisionable", length = 1)
  private boolean provisionable = false;

  /**
   * The cascade includes REMOVE, so removing a finance type through the entity manager also
   * removes its linked providers. The join table carries an organization column on each side to
   * match the two-column keys.
   */
  @ManyToMany(targetEntity = FinancialServiceProviderImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE , CascadeType.REMOVE }, fetch = FetchType.LAZY)
  @JoinTable(name = "FinancialServiceProviderAssociation", joinColumns = { @JoinColumn(name = "financetype_id"), @JoinColumn(name = "organization1_id") }, inverseJoinColumns = { @JoinColumn(name = "financialserviceprovider_id"), @JoinColumn(name = "organization2_id") })
  private Collection<FinancialServiceProvider> financialServiceProviders = new ArrayList<FinancialServiceProvider>();

  @Column(name = "code", nullable = true)
  private String code;

  /**
   * Holds comma-separated virtual document ids, for example "12,7". setSelectionBill writes it and
   * getSelectionBill parses it.
   */
  @Column(name = "selectionvbillids", nullable = true)
  private String selectionBills;

  /**
   * Caches the documents resolved from selectionBills. It is not persisted, so it starts null on
   * each loaded instance and is filled on the first read or by setSelectionBill.
   */
  @Transient
  List<VirtualDocument> secdocuments = null;

  @Override
  public int hashCode() {
    final int prime = 31;
    return prime * super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
	if (this == obj){
		return true;
    }
	// A null or non-FinanceType argument returns false. Equality depends only on organization id
	// and number.
	if (!(obj instanceof FinanceType)) {
		return false;
	}
	FinanceType ft = (FinanceType) obj;
	// The check uses instanceof rather than a class comparison, so a lazy Hibernate proxy of the
	// same row compares equal to a loaded instance. Id and descriptions play no part.
	if (ft.getOrganizationId() == this.getOrganizationId() && ft.getNumber() == this.getNumber()) {
	    return true;
      }
	return false;
  }

  /**
   * @return the description1
   */
@Override
public String getDescription1() {
    return description1;
  }

  /**
   * @param description1
   *          the description1 to set
   */
  @Override
public void setDescription1(String description1) {
    this.description1 = description1;
  }

  /**
   * @return the description2
   */
  @Override
public String getDescription2() {
    return description2;
  }

  /**
   * @param description2
   *          the description2 to set
   */
  @Override
public void setDescription2(String description2) {
    this.description2 = description2;
  }

  /**
   * @return the description3
   */
  @Override
public String getDescription3() {
    return description3;
  }

  /**
   * @param description3
   *          the description3 to set
   */
  @Override
public void setDescription3(String description3) {
    this.description3 = description3;
  }

  /**
   * @return the description4
   */
  @Override
public String getDescription4() {
    return description4;
  }

  /**
   * @param description4
   *          the description4 to set
   */
  @Override
public void setDescription4(String description4) {
    this.description4 = description4;
  }

  /**
   * @return the description5
   */
  @Override
public String getDescription5() {
    return description5;
  }

  /**
   * @param description5
   *          the description5 to set
   */
  @Override
public void setDescription5(String description5) {
    this.description5 = description5;
  }

  /**
   * @return the category
   */
  @Override
public FinanceCategory getCategory() {
    return category;
  }

  /**
   * @param category
   *          the category to set
   */
  public void setCategory(FinanceCategory category) {
    // category must not be null, because its id is read first. The id goes into categoryId because
    // the relation itself is never written.
    this.categoryId = category.getId();
    this.category = category;
  }

  /**
   * @return the clearingFactor
   */
  @Override
public int getClearingFactor() {
    return clearingFactor;
  }

  /**
   * @param clearingFactor
   *          the clearingFactor to set
   */
  @Override
public void setClearingFactor(int clearingFactor) {
    this.clearingFactor = clearingFactor;
  }

  /**
   * @return the clearingRelative
   */
  @Override
public long getClearingRelative() {
    // The column is nullable, so a null stored value is read as 0.
    return clearingRelative != null ? clearingRelative.longValue() : 0L;
  }

  /**
   * @param clearingRelative
   *          the clearingRelative to set
   */
  @Override
public void setClearingRelative(long clearingRelative) {
    this.clearingRelative = clearingRelative;
  }

  /**
   * @return the clearingAbsolute
   */
  @Override
public long getClearingAbsolute() {
    // The column is nullable, so a null stored value is read as 0.
    return clearingAbsolute != null ? clearingAbsolute.longValue() : 0L;
  }

  /**
   * @param clearingAbsolute
   *          the clearingAbsolute to set
   */
  @Override
public void setClearingAbsolute(long clearingAbsolute) {
    this.clearingAbsolute = clearingAbsolute;
  }

  /**
   * @return the fixedNumber
   */
  @Override
public boolean hasFixedNumber() {
    return fixedNumber;
  }

  /**
   * @return the payDrawback
   */
  @Override
public boolean canPayDrawback() {
    return payDrawback;
  }

  /**
   * @return the openAmountAllowed
   */
  @Override
public boolean isOpenAmountAllowed() {
    return openAmountAllowed;
  }

  /**
   * @param openAmountAllowed
   *          the openAmountAllowed to set
   */
  @Override
public void setOpenAmountAllowed(boolean openAmountAllowed) {
    this.openAmountAllowed = openAmountAllowed;
  }

  @Override
public boolean isNegativeBalanceAllowed() {
    return negativeBalanceAllowed;
  }

  @Override
public void setNegativeBalanceAllowed(boolean negativeBaanceAllowed) {
    this.negativeBalanceAllowed = negativeBaanceAllowed;
  }

  /**
   * @return the minimumSales
   */
  @Override
public long getMinimumSales() {
    return minimumSales;
  }

  /**
   * @param minimumSales
   *          the minimumSales to set
   */
  @Override
public void setMinimumSales(long minimumSales) {
    this.minimumSales = minimumSales;
  }

  /**
   * @param payDrawback
   *          the payDrawback to set
   */
  @Override
public void setPayDrawback(boolean payDrawback) {
    this.payDrawback = payDrawback;
  }

  /**
   * @return the sortNumber
   */
  @Override
public int getSortNumber() {
    return sortNumber;
  }

  /**
   * @param sortNumber
   *          the sortNumber to set
   */
  @Override
public void setSortNumber(int sortNumber) {
    this.sortNumber = sortNumber;
  }

  /**
   * @return the financialServiceProvider
   */
  @Override
public Collection<FinancialServiceProvider> getFinancialserviceProviders() {
    return financialServiceProviders;
  }

  /**
   * @return the default document
   */
  @Override
public VirtualDocument getDefaultDocument() {
    return defaultDocument;
  }

  /**
   * @param vdoc
   *          the vdoc to set
   */
  @Override
public void setDefaultDocument(VirtualDocument vdoc) {
    // Passing a null document clears the stored id as well as the reference.
    this.defaultDocumentId = vdoc != null ? Integer.valueOf(vdoc.getId()) : null;
    this.defaultDocument = vdoc;
  }

  /**
   * @return Can use as part of MixedFinance
   */
  @Override
public boolean isMixedFinanceAllowed() {
    return mixedFinanceAllowed;
  }

  /**
   * @param mixedFinanceAllowed
   *          the mixedFinanceAllowed to set
   */
  @Override
public void setMixedFinanceAllowed(boolean mixedFinanceAllowed) {
    this.mixedFinanceAllowed = mixedFinanceAllowed;
  }

  @Override
public boolean isBookAfterFinanceAllowed() {
      return bookAfterFinanceAllowed;
  }

  @Override
public void setBookAfterFinanceAllowed(boolean bookAfterFinanceAllowed) {
      this.bookAfterFinanceAllowed = bookAfterFinanceAllowed;
  }

  @Override
public boolean isAdditionalInfoRequired() {
    return additionalInfoRequired;
  }

  @Override
public void setAdditionalInfoRequired(boolean additionalInfoRequired) {
    this.additionalInfoRequired = additionalInfoRequired;
  }

  @Override
public String getCode() {
    return code;
  }

  @Override
public void setCode(String code) {
    this.code = code;
  }

  @Override
public boolean isSales() {
    // Classification by number compares getNumber with the FINANCE_TYPE_ constants, so it needs no
    // category.
    return getNumber() == FINANCE_TYPE_SALES;
  }

  @Override
public boolean isCancel() {
    return getNumber() == FINANCE_TYPE_CANCELLATION;
  }

  @Override
public boolean isDirectCancel() {
    // Both the direct cancellation number and the menu cancellation number count as a direct
    // cancel.
    return getNumber() == FINANCE_TYPE_DIRECT_CANCELLATION || getNumber() == FINANCE_TYPE_MENU_CANCELLATION;
  }

  @Override
public boolean isCash() {
    // Besides the cash number, a category must be present; with no category this returns false
    // even when the number matches.
    return ((getCategory() != null) && (getNumber() == FINANCE_TYPE_CASH));
  }

  @Override
public boolean isCaptiveSupply() {
    // This checks the category's type rather than the number, and returns false when there is no
    // category.
    return ((getCategory() != null) && (getCategory().getType() == FinanceCategoryType.CAPTIVE_SUPPLY));
  }

  @Override
public boolean isSubTotal() {
    return getNumber() == FINANCE_TYPE_SUBTOTAL;
  }

  @Override
public boolean isDrawBack() {
    return getNumber() == FINANCE_TYPE_DRAWBACK;
  }

  @Override
public boolean isPaymentCat() {
    return ((getCategory() != null) && (getCategory().getType() == FinanceCategoryType.PAYMENT));
  }

  @Override
public boolean isVoucher() {
    // A null provider collection is treated like an empty one.
    if (getFinancialserviceProviders() == null) {
        return false;
    } else {
        // One provider of type VOUCHER or VOUCHERLOCAL is enough to return true.
        for (FinancialServiceProvider sp : getFinancialserviceProviders()) {
            if ((sp.getType() == FinancialServiceProviderType.VOUCHER) || (sp.getType() == FinancialServiceProviderType.VOUCHERLOCAL)) {
                return true;
            }
        }
        return false;
    }
  }

  @Override
public boolean isLocalVoucher() {
    if (getFinancialserviceProviders() == null) {
        return false;
    } else {
        for (FinancialServiceProvider sp : getFinancialserviceProviders()) {
            if (sp.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
                return true;
            }
        }
        return false;
    }
  }

  @Override
public boolean isVoucherTokenOrLocal() {
    if (getFinancialserviceProviders() == null) {
        return false;
    } else {

        // A local voucher provider matches at once. A plain VOUCHER provider matches only when its
        // params map has vtype equal to GASTROTOKEN. Exceptions from reading params are swallowed,
        // and the loop moves on to the next provider.
        for (FinancialServiceProvider sp : getFinancialserviceProviders()) {
            if (sp.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
                return true;
            }
            if (sp.getType() == FinancialServiceProviderType.VOUCHER) {
                try {
                    String type = sp.getParams().get("vtype");
                    if ("GASTROTOKEN".equals(type)) {
                        return true;
                    }
                } catch (Exception e) {
                    // ignore
                    // sp has no params or no vtype param
                }
            }
        }
        return false;
    }
  }

  @Override
public boolean isGastroToken() {
    // Uses the same token test as isVoucherTokenOrLocal, but local vouchers don't count: only a
    // VOUCHER provider whose vtype param is GASTROTOKEN returns true.
    for (FinancialServiceProvider sp : getFinancialserviceProviders()) {
        if (sp.getType() == FinancialServiceProviderType.VOUCHER) {
            try {
                String type = sp.getParams().get("vtype");
                if ("GASTROTOKEN".equals(type)) {
                    return true;
                }
            } catch (Exception e) {
                // ignore

                // sp has no params or no vtype param
            }
        }
    }
    return false;
  }

  @Override
public boolean isProvisionAble() {
	return provisionable;
  }

  @Override
public void setProvisionAble(boolean provision) {
	provisionable = provision;
  }

  private String getSelectionBills() {
	return selectionBills;
  }

  private void setSelectionBills(String selectionBills) {
	this.selectionBills = selectionBills;
  }

  @Override
public VirtualDocument[] getSelectionBill(ApplicationContext appctx) {
	// Parsing happens only while the cache is null. Once secdocuments is set, later calls return a
	// new array built from the cache without reading selectionBills again.
	if (secdocuments == null) {
		if (selectionBills != null) {
			// Example: "12, x,7" splits into three parts. "12" and "7" parse after trimming, while
			// "x" fails, becomes -1 and is skipped, so at most two documents are read.
			String[] billlist = selectionBills.split(",");
			secdocuments = new ArrayList<VirtualDocument>();
			int mnr = -1;
			for (String bill : billlist) {
				try {
					mnr = Integer.valueOf(StringUtils.trimToEmpty(bill));
				} catch (NumberFormatException exc) {
					mnr = -1;
				}
				if (mnr != -1) {
					// Each id is read from VirtualDocumentDao within the given context. Ids that
					// return null are left out, so the array can be shorter than the id list.
					VirtualDocument vdoc = (VirtualDocument) VirtualDocumentDao.getInstance().read(appctx, mnr);
					if (vdoc != null) {
						secdocuments.add(vdoc);
					}
				}
			}
			return secdocuments.toArray(new VirtualDocument[secdocuments.size()]);
		}  else {
			// With neither a cache nor stored ids the result is null, not an empty array. Nothing
			// is cached in this case, so the next call checks again.
			return null;
		}
	} else {
		return secdocuments.toArray(new VirtualDocument[secdocuments.size()]);
	}
  }

  @Override
public void setSelectionBill(VirtualDocument[] docs) {
	// A null or empty array clears the stored ids and the cached list.
	if (docs == null || docs.length == 0) {
		selectionBills = null;
		secdocuments = null;
	} else {
		StringBuilder builder = new StringBuilder();
		// The cache is rebuilt straight from the array, so no DAO reads are needed afterwards.
		// Each element must be non-null, because its id is read.
		secdocuments = new ArrayList<VirtualDocument>();
		for (VirtualDocument d : docs) {
			secdocuments.add(d);
			builder.append(d.getId() + ",");
		}
		// Strips the trailing comma: for example, ids 12 and 7 build "12,7," and end as "12,7".
		this.selectionBills = StringUtils.removeEnd(builder.toString(), ",");
	}
}
}
