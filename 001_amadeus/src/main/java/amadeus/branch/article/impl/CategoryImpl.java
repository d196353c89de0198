/*
 * Maps one row of the Categories table to an object through JPA and Hibernate, with a nonstrict
 * read-write second-level cache. Each link to another entity is held twice: a plain id field,
 * which is the only part JPA writes, and a lazily loaded association whose join columns are
 * read-only and also match on organization_id, so the target shares this category's organization.
 * The setters update each id and its association together. Each of the five document slots gets
 * either a Document or a VirtualDocument from its setters, never both. Equality and hashing
 * combine the superclass result with the detail list, the gross category and the three VAT
 * references.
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

@Entity(name = "Category")
@Table(name = "Categories")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class CategoryImpl extends AbstractDomainObject implements Category {

    private static final long serialVersionUID = 1L;

    /**
     * Writable foreign key for the gross category, declared not null in the mapping; the
     * association below reads the same column but never writes it.
     */
    @Column(name = "grosscategory_id", nullable = false)
    private int grossCategoryId;
    
    /**
     * Read-only view of grosscategory_id together with organization_id: assigning this field alone
     * changes nothing in the database, which is why setGrossCategory also sets grossCategoryId. It
     * is loaded lazily, so the first access may need an open session.
     */
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = GrossCategoryImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "grosscategory_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private GrossCategory grossCategory = null;
    
    /**
     * Details link back through their own category_id and organization_id columns, and this side
     * never writes those columns. CascadeType.ALL carries persist, merge, remove and refresh from
     * the category to every detail held in the list.
     */
    @OneToMany(cascade = CascadeType.ALL,fetch=FetchType.LAZY,targetEntity = DetailCategoryImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "category_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private List<DetailCategory> detailcategories;
    
    /**
     * Null means the first VAT slot is empty; vat2Id and vat3Id follow the same pattern.
     */
    @Column(name = "vat1_id", nullable = true)
    private Integer vat1Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = VatImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "vat1_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private Vat vat1 = null;
    
    @Column(name = "vat2_id", nullable = true)
    private Integer vat2Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = VatImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "vat2_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private Vat vat2 = null;

    @Column(name = "vat3_id", nullable = true)
    private Integer vat3Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = VatImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "vat3_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private Vat vat3 = null;

    /**
     * Document slot 1, paired with vbon1Id below. Each setter for the slot clears the other side,
     * so after any setter call at most one of bon1Id and vbon1Id is non-null. Slots 2 to 5 follow
     * the same rule.
     */
    @Column(name = "bon1_id", nullable = true)
    private Integer bon1Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = DocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "bon1_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private Document bon1;
    
    @Column(name = "bon2_id")
    private Integer bon2Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = DocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "bon2_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private Document bon2;
    
    @Column(name = "bon3_id")
    private Integer bon3Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = DocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "bon3_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private Document bon3;
    
    @Column(name = "bon4_id")
    private Integer bon4Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = DocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "bon4_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private Document bon4;
    
    @Column(name = "bon5_id")
    private Integer bon5Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = DocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "bon5_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private Document bon5;
    
    @Column(name = "vbon1_id", nullable = true)
    private Integer vbon1Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = VirtualDocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "vbon1_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private VirtualDocument vbon1;

    @Column(name = "vbon2_id", nullable = true)
    private Integer vbon2Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = VirtualDocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "vbon2_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private VirtualDocument vbon2;
    
    @Column(name = "vbon3_id", nullable = true)
    private Integer vbon3Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = VirtualDocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "vbon3_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private VirtualDocument vbon3;
    
    @Column(name = "vbon4_id", nullable = true)
    private Integer vbon4Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = VirtualDocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "vbon4_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private VirtualDocument vbon4;
    
    @Column(name = "vbon5_id", nullable = true)
    private Integer vbon5Id;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = VirtualDocumentImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "vbon5_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private VirtualDocument vbon5;
    
    @Override
    public GrossCategory getGrossCategory() {
        return grossCategory;
    }

    /**
     * Copies the id before storing the reference, so the written column and the association agree.
     * A null argument throws NullPointerException at getId, so this setter cannot clear the gross
     * category.
     */
    public void setGrossCategory(GrossCategory grossCategory) {
        this.grossCategoryId = grossCategory.getId();
        this.grossCategory = grossCategory;
    }

    /**
     * Ignores appctx and returns a new array sized to the list, so writing into the array leaves
     * the mapped list untouched. Reading the list loads the lazy collection, and a null list
     * throws NullPointerException.
     */
    @Override
    public DetailCategory[] getDetailCategories(ApplicationContext appctx) {
        return detailcategories.toArray(new DetailCategory[detailcategories.size()]);
    }
    
    @Override
    public Vat getVat1()
    {
        return vat1;
    }
    
    /**
     * Keeps vat1Id in step with vat1 so the change reaches the vat1_id column; passing null clears
     * both. setVat2 and setVat3 work the same way for their slots.
     */
    public void setVat1(Vat vat1)
    {
        this.vat1Id = vat1!=null ? vat1.getId(): null;
        this.vat1 = vat1;
    }
    
    @Override
    public Vat getVat2()
    {
        return vat2;
    }
    
    public void setVat2(Vat vat2)
    {
        this.vat2Id = vat2!=null ? vat2.getId(): null;
        this.vat2 = vat2;
    }
    
    @Override
    public Vat getVat3()
    {
        return vat3;
    }
    
    public void setVat3(Vat vat3)
    {
       
        this.vat3Id = vat3!=null ? vat3.getId(): null;
        this.vat3 = vat3;
    }

    @Override
    public Document getBon1() {
        return bon1;
    }

    /**
     * Fills slot 1 with a regular document and empties its virtual side: after setBon1(d) with
     * d.getId() of 12, bon1Id is 12 and vbon1Id is null. setBon1(null) empties both sides of the
     * slot. setBon2 to setBon5 do the same for their slots.
     */
    @Override
    public void setBon1(Document bon1) {
        this.bon1Id = bon1 != null ? bon1.getId() : null;
        this.bon1 = bon1;
        this.vbon1Id = null;
        this.vbon1 = null;
    }

    @Override
    public Document getBon2() {
        return bon2;
    }

    @Override
    public void setBon2(Document bon2) {
        this.bon2Id = bon2 != null ? bon2.getId() : null;
        this.bon2 = bon2;
        this.vbon2Id = null;
        this.vbon2 = null;
    }

    @Override
    public Document getBon3() {
        return bon3;
    }

    @Override
    public void setBon3(Document bon3) {
        this.bon3Id = bon3 != null ? bon3.getId() : null;
        this.bon3 = bon3;
        this.vbon3Id = null;
        this.vbon3 = null;
    }

    @Override
    public Document getBon4() {
        return bon4;
    }

    @Override
    public void setBon4(Document bon4) {
        this.bon4Id = bon4 != null ? bon4.getId() : null;
        this.bon4 = bon4;
        this.vbon4Id = null;
        this.vbon4 = null;
        
    }

    @Override
    public Document getBon5() {
        return bon5;
    }

    @Override
    public void setBon5(Document bon5) {
        this.bon5Id = bon5 != null ? bon5.getId() : null;
        this.bon5 = bon5;
        this.vbon5Id = null;
        this.vbon5 = null;
    }

    @Override
    public VirtualDocument getVBon1() {
        return vbon1;
    }

    /**
     * Mirror of setBon1: stores the virtual document and clears the regular one for slot 1, so the
     * last setter called for a slot decides which kind it holds. setVBon2 to setVBon5 follow suit.
     */
    @Override
    public void setVBon1(VirtualDocument vbon1) {
        this.vbon1Id = vbon1 != null ? vbon1.getId() : null;
        this.vbon1 = vbon1;
        this.bon1Id = null;
        this.bon1 = null;
    }

    @Override
    public VirtualDocument getVBon2() {
        return vbon2;
    }

    @Override
    public void setVBon2(VirtualDocument vbon2) {
        this.vbon2Id = vbon2 != null ? vbon2.getId() : null;
        this.vbon2 = vbon2;
        this.bon2Id = null;
        this.bon2 = null;
    }

    @Override
    public VirtualDocument getVBon3() {
        return vbon3;
    }

    @Override
    public void setVBon3(VirtualDocument vbon3) {
        this.vbon3Id = vbon3 != null ? vbon3.getId() : null;
        this.vbon3 = vbon3;
        this.bon3Id = null;
        this.bon3 = null;
    }

    @Override
    public VirtualDocument getVBon4() {
        return vbon4;
    }

    @Override
    public void setVBon4(VirtualDocument vbon4) {
        this.vbon4Id = vbon4 != null ? vbon4.getId() : null;
        this.vbon4 = vbon4;
        this.bon4Id = null;
        this.bon4 = null;
    }

    @Override
    public VirtualDocument getVBon5() {
        return vbon5;
    }

    @Override
    public void setVBon5(VirtualDocument vbon5) {
        this.vbon5Id = vbon5 != null ? vbon5.getId() : null;
        this.vbon5 = vbon5;
        this.bon5Id = null;
        this.bon5 = null;
    }
    
    /**
     * Starts from the superclass hash and folds in five fields with multiplier 31, counting null
     * as 0. With a superclass hash of 7 and all five fields null, the steps give 217, 6727,
     * 208537, 6464647 and 200404057. The document slots are not part of the hash. Because the
     * detail list is included, changing its contents changes the hash, so a category should not
     * have its details changed while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((detailcategories == null) ? 0 : detailcategories.hashCode());
        result = prime * result
                + ((grossCategory == null) ? 0 : grossCategory.hashCode());
        result = prime * result + ((vat1 == null) ? 0 : vat1.hashCode());
        result = prime * result + ((vat2 == null) ? 0 : vat2.hashCode());
        result = prime * result + ((vat3 == null) ? 0 : vat3.hashCode());
        return result;
    }

    /**
     * Compares the same fields that hashCode uses, so equal categories also get equal hashes. The
     * superclass check runs first, and objects it already tells apart are never compared field by
     * field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Requires exactly the same runtime class, so an instance of any subclass never equals a
        // plain CategoryImpl.
        if (getClass() != obj.getClass())
            return false;
        CategoryImpl other = (CategoryImpl) obj;
        // List.equals compares elements pairwise in order, so the same details in a different
        // order make two categories unequal.
        if (detailcategories == null) {
            if (other.detailcategories != null)
                return false;
        } else if (!detailcategories.equals(other.detailcategories))
            return false;
        if (grossCategory == null) {
            if (other.grossCategory != null)
                return false;
        } else if (!grossCategory.equals(other.grossCategory))
            return false;
        if (vat1 == null) {
            if (other.vat1 != null)
                return false;
        } else if (!vat1.equals(other.vat1))
            return false;
        if (vat2 == null) {
            if (other.vat2 != null)
                return false;
        } else if (!vat2.equals(other.vat2))
            return false;
        if (vat3 == null) {
            if (other.vat3 != null)
                return false;
        } else if (!vat3.equals(other.vat3))
            return false;
        return true;
    }

}
