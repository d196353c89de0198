/*
 * Maps one entry of a course definition, a row of CourseDefinitionEntries, through JPA and
 * Hibernate with a composite key of id and organization. An entry carries an option whose kind is
 * recorded in type: a sales article, a mec code or a mec code group. Each option setter writes the
 * id column, the read-only association and the type together. The other fields are plain values
 * with defaults set when the object is built. Proxies are switched off, so Hibernate loads this
 * entity directly instead of through a lazy proxy.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.article.SalesArticle;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(name = "CourseDefinitionEntry")
@Table(name = "CourseDefinitionEntries")
@Proxy(lazy=false)
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class CourseDefinitionEntryImpl implements CourseDefinitionEntry {

    /**
     * Composite key holding the entity id and the organization id. It is created up front so setId
     * and setOrganization can write into it at any time.
     */
    @Id
    private AmadeusPK pk = new AmadeusPK();
    
    @Column(name = "definition_id", nullable = false)
    private Integer definitionId;
    
    /**
     * Read-only association resolved through definition_id and this entry's organization_id. Only
     * definitionId is written, so changes must go through setCourseDefinition.
     */
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = CourseDefinitionImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "definition_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private CourseDefinition definition;

    /**
     * The article, mec code and mec code group option ids are each nullable; type tells which one
     * applies.
     */
    @Column(name = "articleoption_id", nullable = true)
    private Integer articleoptionId;
    
    @ManyToOne(fetch=FetchType.LAZY,targetEntity = SalesArticleImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "articleoption_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private SalesArticle articleoption;
    
    @Column(name = "meccodeoption_id", nullable = true)
    private Integer meccodeoptionId;

    @ManyToOne(fetch=FetchType.LAZY,targetEntity = MecCodeImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "meccodeoption_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private MecCode meccodeoption;
    
    @Column(name = "meccodegroupoption_id", nullable = true)
    private Integer meccodegroupoptionId;

    @ManyToOne(fetch=FetchType.LAZY,targetEntity = MecCodeGroupImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "meccodegroupoption_id",referencedColumnName = "id",insertable = false,updatable = false),@JoinColumn(name="organization_id",referencedColumnName = "organization_id",insertable = false,updatable = false)})
    private MecCodeGroup meccodegroupoption;
    
    /**
     * The getters unbox this and the other boxed fields below, so a NULL read from any of their
     * columns makes the matching getter throw NullPointerException.
     */
    @Column(name = "default_count")
    private Integer defaultCount = 0;
    
    /**
     * Stored with Hibernate's yes_no type as a single Y or N character, as are the other yes_no
     * fields.
     */
    @Type(type = "yes_no")
    @Column(name = "is_fix")
    private Boolean fix = false;

    @Column(name = "addonprice")
    private Long addonprice = 0L;
    
    @Column(name = "vatcalcprice") 
    private Long vatcalcprice = 0L;
    
    @Column(name = "option_number")
    private Integer number = 0;
    
    @Column(name = "sort_number")
    private Integer sortnumber = 0;
    
    /**
     * Stored by constant name rather than by ordinal, so reordering the enum leaves saved rows
     * readable, but renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private CourseType type = CourseType.ARTICLE;

    @Type(type = "yes_no")
    @Column(name = "acquire")
    private Boolean acquire = false;
    
    /**
     * Primitive, unlike the flags above, so it can never be null in memory; new entries start
     * active.
     */
    @Type(type = "yes_no")
    @Column(name = "is_active", length = 1)
    private boolean active = true;
    
    
    @Override
    public int getId() {
        return pk.getId();
    }

    public void setId(int id) {
        pk.setAmadeusId(id);
    }

    /**
     * Resolves the organization from the id held in the key rather than through a mapped
     * association.
     */
    @Override
    public Organization getOrganization() {
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
    }

    /**
     * A null organization stores a null organization id in the key.
     */
    public void setOrganization(Organization organization) {
        pk.setAmadeusOrganizationId(organization != null ? organization.getId() : null);
    }

    @Override
    public CourseDefinition getCourseDefinition() {
        return definition;
    }

    public void setCourseDefinition(CourseDefinition definition) {
        this.definitionId = definition != null ? definition.getId() : null;
        this.definition = definition;
    }

    @Override
    public SalesArticle getArticleOption() {
        return articleoption;
    }

    /**
     * Sets type to ARTICLE even when option is null, and leaves any mec code or group option in
     * place. For example, setMecCodeOption(m) followed by setArticleOption(a) keeps both ids and
     * ends with type ARTICLE.
     */
    @Override
    public void setArticleOption(SalesArticle option) {
        this.articleoptionId = option != null ? option.getId() : null;
        this.articleoption = option;
        this.type=CourseType.ARTICLE;
    }

    @Override
    public int getDefaultCount() {
        return defaultCount;
    }

    @Override
    public void setDefaultCount(int defaultCount) {
        this.defaultCount = defaultCount;
    }

    @Override
    public boolean isFix() {
        return fix;
    }

    @Override
    public void setFix(boolean fix) {
        this.fix = fix;
    }
    
    @Override
    public long getAddOnPrice() {
        return addonprice;
    }

    @Override
    public void setAddOnPrice(long addonprice) {
        this.addonprice = addonprice;
    }
    
    @Override
    public long getVatCalcPrice() {
        return vatcalcprice;
    }

    @Override
    public void setVatCalcPrice(long vatcalcprice) {
        this.vatcalcprice = vatcalcprice;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public void setNumber(int number) {
        this.number = number;
    }
    
    @Override
    public CourseType getCourseType() {
        return type;
    }

    @Override
    public void setCourseType(CourseType type) {
        this.type=type;
    }

    @Override
    public MecCode getMecCodeOption() {
        return meccodeoption;
    }

    @Override
    public void setMecCodeOption(MecCode mecCode) {
        this.meccodeoptionId = mecCode != null ? mecCode.getId() : null;
        this.meccodeoption = mecCode;
        this.type=CourseType.MECCODE;
    }

    @Override
    public MecCodeGroup getMecCodeGroupOption() {
        return meccodegroupoption;
    }

    @Override
    public void setMecCodeGroupOption(MecCodeGroup mecgroup) {
        this.meccodegroupoptionId = mecgroup != null ? mecgroup.getId() : null;
        this.meccodegroupoption = mecgroup;
        this.type=CourseType.MECCODEGROUP;
    }

    /**
     * Reads the same field as getCourseType, so setType and setCourseType can be used in place of
     * each other. Either one, called after an option setter, overrides the type that setter chose.
     */
    @Override
    public CourseType getType() {
        return type;
    }

    @Override
    public void setType(CourseType type) {
        this.type=type;
    }

    @Override
    public boolean isAcquire() {
        return acquire;
    }

    @Override
    public void setAcquire(boolean acquire) {
        this.acquire=acquire;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getSortNumber() {
        return sortnumber;
    }

    @Override
    public void setSortNumber(int sortNumber) {
        this.sortnumber=sortNumber;
    }

}
