/*
 * Maps one row of the Categories table as a Hibernate entity that sits in the second-level cache.
 * Each reference is stored twice: once as a writable id column, and once as a lazy, read-only
 * association joined on that id plus the row's organization_id. The setters keep each pair in
 * step, and only the id field is written to the database. Slots 1 to 5 each hold either a Document
 * or a VirtualDocument, and setting one side clears the other. equals and hashCode add the detail
 * categories, the gross category and the three VAT references to the superclass's identity.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.Category;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.GrossCategory;
import amadeus.branch.article.Vat;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.impl.DocumentImpl;
import amadeus.branch.documents.impl.VirtualDocumentImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.AbstractDomainObject;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * NONSTRICT_READ_WRITE caches entries without locking them and drops them from the cache after an
 * update commits, so a concurrent reader can briefly see the old state of a category.
 */
@Entity(name = "Category")
@Table(name = "Categories")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class CategoryImpl extends AbstractDomainObject implements Category {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only field that writes grosscategory_id, because the association below maps the
	 * same column as read-only. Changing grossCategory without this id would not be saved;
	 * setGrossCategory updates both.
	 */
	@Column(name = "grosscategory_id", nullable = false)
	private int grossCategoryId;
	/**
	 * The join matches both id and organization_id, so a category can only point to a gross
	 * category of its own organization.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = GrossCategoryImpl.class)
	@JoinColumns({@JoinColumn(name = "grosscategory_id", referencedColumnName = "id", insertable = false, updatable = false),
			      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private GrossCategory grossCategory = null;

	/**
	 * The foreign key lives on the detail category rows as (category_id, organization_id). Because
	 * both join columns are read-only, adding an element here does not write that key. Cascade ALL
	 * still passes persist, merge and remove on to the detail categories.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, targetEntity = DetailCategoryImpl.class)
	@JoinColumns({@JoinColumn(name = "category_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private List<DetailCategory> detailcategories;

	/**
	 * Integer rather than int, so null means the slot has no VAT. vat2Id and vat3Id follow the
	 * same rule.
	 */
	@Column(name = "vat1_id", nullable = true)
	private Integer vat1Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
	@JoinColumns({@JoinColumn(name = "vat1_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Vat vat1 = null;

	@Column(name = "vat2_id", nullable = true)
	private Integer vat2Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
	@JoinColumns({@JoinColumn(name = "vat2_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Vat vat2 = null;

	@Column(name = "vat3_id", nullable = true)
	private Integer vat3Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
	@JoinColumns({@JoinColumn(name = "vat3_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Vat vat3 = null;

	/**
	 * bon2_id to bon5_id leave out nullable, which JPA defaults to true, so all five document
	 * slots accept null.
	 */
	@Column(name = "bon1_id", nullable = true)
	private Integer bon1Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "bon1_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document bon1;

	@Column(name = "bon2_id")
	private Integer bon2Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "bon2_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document bon2;

	@Column(name = "bon3_id")
	private Integer bon3Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "bon3_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document bon3;

	@Column(name = "bon4_id")
	private Integer bon4Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "bon4_id", referencedColumnName = "id", insertable = false, updatable = false),
				  @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document bon4;

	@Column(name = "bon5_id")
	private Integer bon5Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "bon5_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document bon5;

	/**
	 * Each vbonN slot pairs with the bonN slot of the same number. The setters clear one side
	 * whenever the other is set.
	 */
	@Column(name = "vbon1_id", nullable = true)
	private Integer vbon1Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "vbon1_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument vbon1;

	@Column(name = "vbon2_id", nullable = true)
	private Integer vbon2Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "vbon2_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument vbon2;

	@Column(name = "vbon3_id", nullable = true)
	private Integer vbon3Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "vbon3_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument vbon3;

	@Column(name = "vbon4_id", nullable = true)
	private Integer vbon4Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "vbon4_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument vbon4;

	@Column(name = "vbon5_id", nullable = true)
	private Integer vbon5Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns({@JoinColumn(name = "vbon5_id", referencedColumnName = "id", insertable = false, updatable = false),
		          @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument vbon5;

	@Override
	public GrossCategory getGrossCategory() {
		return this.grossCategory;
	}

	/**
	 * The argument must not be null, because its getId() is read to fill the non-null int column.
	 */
	public void setGrossCategory(GrossCategory grossCategory) {
		this.grossCategoryId = grossCategory.getId();
		this.grossCategory = grossCategory;
	}

	@Override
	public DetailCategory[] getDetailCategories(ApplicationContext appctx) {
		return this.detailcategories.toArray(new DetailCategory[this.detailcategories.size()]);
	}

	@Override
	public Vat getVat1() {
		return this.vat1;
	}

	/**
	 * Writes the id that is saved and the cached object together. Null clears both, leaving the
	 * vat1_id column NULL; setVat2 and setVat3 follow the same pattern.
	 */
	public void setVat1(Vat vat1) {
		this.vat1Id = (vat1 != null) ? vat1.getId() : null;
		this.vat1 = vat1;
	}

	@Override
	public Vat getVat2() {
		return this.vat2;
	}

	public void setVat2(Vat vat2) {
		this.vat2Id = (vat2 != null) ? vat2.getId() : null;
		this.vat2 = vat2;
	}

	@Override
	public Vat getVat3() {
		return this.vat3;
	}

	public void setVat3(Vat vat3) {
		this.vat3Id = (vat3 != null) ? vat3.getId() : null;
		this.vat3 = vat3;
	}

	@Override
	public Document getBon1() {
		return this.bon1;
	}

	@Override
	public void setBon1(Document bon1) {
		this.bon1Id = (bon1 != null) ? bon1.getId() : null;
		this.bon1 = bon1;
		this.vbon1Id = null;
		this.vbon1 = null;
	}

	@Override
	public Document getBon2() {
		return this.bon2;
	}

	@Override
	public void setBon2(Document bon2) {
		this.bon2Id = (bon2 != null) ? bon2.getId() : null;
		this.bon2 = bon2;
		this.vbon2Id = null;
		this.vbon2 = null;
	}

	@Override
	public Document getBon3() {
		return this.bon3;
	}

	@Override
	public void setBon3(Document bon3) {
		this.bon3Id = (bon3 != null) ? bon3.getId() : null;
		this.bon3 = bon3;
		this.vbon3Id = null;
		this.vbon3 = null;
	}

	@Override
	public Document getBon4() {
		return this.bon4;
	}

	@Override
	public void setBon4(Document bon4) {
		this.bon4Id = (bon4 != null) ? bon4.getId() : null;
		this.bon4 = bon4;
		this.vbon4Id = null;
		this.vbon4 = null;
	}

	@Override
	public Document getBon5() {
		return this.bon5;
	}

	@Override
	public void setBon5(Document bon5) {
		this.bon5Id = (bon5 != null) ? bon5.getId() : null;
		this.bon5 = bon5;
		this.vbon5Id = null;
		this.vbon5 = null;
	}

	@Override
	public VirtualDocument getVBon1() {
		return this.vbon1;
	}

	@Override
	public void setVBon1(VirtualDocument vbon1) {
		this.vbon1Id = (vbon1 != null) ? vbon1.getId() : null;
		this.vbon1 = vbon1;
		this.bon1Id = null;
		this.bon1 = null;
	}

	@Override
	public VirtualDocument getVBon2() {
		return this.vbon2;
	}

	@Override
	public void setVBon2(VirtualDocument vbon2) {
		this.vbon2Id = (vbon2 != null) ? vbon2.getId() : null;
		this.vbon2 = vbon2;
		this.bon2Id = null;
		this.bon2 = null;
	}

	@Override
	public VirtualDocument getVBon3() {
		return this.vbon3;
	}

	@Override
	public void setVBon3(VirtualDocument vbon3) {
		this.vbon3Id = (vbon3 != null) ? vbon3.getId() : null;
		this.vbon3 = vbon3;
		this.bon3Id = null;
		this.bon3 = null;
	}

	@Override
	public VirtualDocument getVBon4() {
		return this.vbon4;
	}

	@Override
	public void setVBon4(VirtualDocument vbon4) {
		this.vbon4Id = (vbon4 != null) ? vbon4.getId() : null;
		this.vbon4 = vbon4;
		this.bon4Id = null;
		this.bon4 = null;
	}

	@Override
	public VirtualDocument getVBon5() {
		return this.vbon5;
	}

	@Override
	public void setVBon5(VirtualDocument vbon5) {
		this.vbon5Id = (vbon5 != null) ? vbon5.getId() : null;
		this.vbon5 = vbon5;
		this.bon5Id = null;
		this.bon5 = null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (this.detailcategories == null ? 0 : this.detailcategories.hashCode());
		result = prime * result + (this.grossCategory == null ? 0 : this.grossCategory.hashCode());
		result = prime * result + (this.vat1 == null ? 0 : this.vat1.hashCode());
		result = prime * result + (this.vat2 == null ? 0 : this.vat2.hashCode());
		result = prime * result + (this.vat3 == null ? 0 : this.vat3.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CategoryImpl other = (CategoryImpl) obj;
		// The detail categories compare as lists, element by element in order, so the same
		// elements in a different order are not equal.
		if (this.detailcategories == null) {
			if (other.detailcategories != null) {
				return false;
			}
		} else if (!this.detailcategories.equals(other.detailcategories)) {
			return false;
		}
		if (this.grossCategory == null) {
			if (other.grossCategory != null) {
				return false;
			}
		} else if (!this.grossCategory.equals(other.grossCategory)) {
			return false;
		}
		if (this.vat1 == null) {
			if (other.vat1 != null) {
				return false;
			}
		} else if (!this.vat1.equals(other.vat1)) {
			return false;
		}
		if (this.vat2 == null) {
			if (other.vat2 != null) {
				return false;
			}
		} else if (!this.vat2.equals(other.vat2)) {
			return false;
		}
		if (this.vat3 == null) {
			if (other.vat3 != null) {
				return false;
			}
		} else if (!this.vat3.equals(other.vat3)) {
			return false;
		}
		return true;
	}

}
