/*
 * Persistent record of one course of a sales article, stored in CourseDefinitions under a
 * composite key of id and organization. The link to the article is written only through
 * salesarticleId, because the joined article is mapped read-only on the article id and
 * organization id columns, and setArticle fills both. The organization is not held as an object:
 * getOrganization resolves it from the key's organization id on each call. New instances start
 * with zero counts, an empty name and the active flag set.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.SalesArticle;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.Entity;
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

@Entity(name="CourseDefinition")
@Table(name="CourseDefinitions")
@Proxy(lazy=false)
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class CourseDefinitionImpl implements CourseDefinition {

	/**
	 * Created with the object so setId and setOrganization can write into it straight away; each
	 * setter fills only its own half of the key.
	 */
	@Id
	private AmadeusPK pk = new AmadeusPK();
	/**
	 * This is the only writable mapping of the salesarticle_id column; the association below is
	 * insertable=false and updatable=false, so without this field the article id would never reach
	 * the table.
	 */
	@Column(name="salesarticle_id", nullable=false)
	private Integer salesarticleId;
	/**
	 * The join needs both columns, so the article is looked up by its id within this definition's
	 * organization. It is loaded lazily, on first access through getSalesArticle.
	 */
	@ManyToOne(targetEntity=SalesArticleImpl.class, fetch=FetchType.LAZY)
	@JoinColumns(value= {
			@JoinColumn(
					name="salesarticle_id", referencedColumnName="id", 
					insertable=false, updatable=false),
			@JoinColumn(
					name="organization_id", referencedColumnName="organization_id", 
					insertable=false, updatable=false)
			}
	)	
	private SalesArticle salesarticle;
	@Column(name="course_number", nullable=true)
	private Integer courseNumber=0;
	@Column(name="sort_number", nullable=true)
	private Integer sortNumber=0;	
	@Column(name="course_name", nullable=true)
	private String courseName="";
	
	@Column(name="included")
	private Integer included=0;
	@Column(name="mincount")
	private Integer mincount=0;
	@Column(name="maxcount")
	private Integer maxcount=0;
	
	/**
	 * Hibernate's yes_no type stores the flag as 'Y' or 'N'; CourseManagerImpl's queries select
	 * only rows with is_active = 'Y'.
	 */
	@Type(type="yes_no") @Column(name="is_active", length=1)
	private boolean active = true;
	
	
	public CourseDefinitionImpl() {
		super();
	}


	@Override
	public int getId() {
		return pk.getId();
	}

	public void setId(int id) {
		pk.setAmadeusId(id);
	}

	@Override
	public Organization getOrganization() {
		// Resolved through OrganizationProxy from the stored organization id on each call, not
		// from a field.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}

	public void setOrganization(Organization organization) {
		// A null organization clears the organization half of the key instead of failing.
		pk.setAmadeusOrganizationId(organization != null?organization.getId():null);
	}


	@Override
	public SalesArticle getSalesArticle() {
		return salesarticle;
	}


	/**
	 * Keeps the id column and the cached article object in step. A null article sets both to null.
	 */
	public void setArticle(SalesArticle article) {
		this.salesarticleId = article != null?article.getId():null;
		this.salesarticle = article;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#getCourseNumber()
	 */
	@Override
	public int getCourseNumber() {
		return this.courseNumber;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#setCourseNumber(int)
	 */
	@Override
	public void setCourseNumber(int courseNumber) {
		this.courseNumber = courseNumber;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#getSortNumber()
	 */
	@Override
	public int getSortNumber() {
		return this.sortNumber;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#setSortNumber(int)
	 */
	@Override
	public void setSortNumber(int sortNumber) {
		this.sortNumber = sortNumber;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#getCourseName()
	 */
	@Override
	public String getCourseName() {
		return this.courseName;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#setCourseName(java.lang.String)
	 */
	@Override
	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#getIncluded()
	 */
	@Override
	public int getIncluded() {
		return this.included;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#setIncluded(int)
	 */
	@Override
	public void setIncluded(int included) {
		this.included = included;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#getMinCount()
	 */
	@Override
	public int getMinCount() {
		return this.mincount;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#setMinCount(int)
	 */
	@Override
	public void setMinCount(int mincount) {
		this.mincount = mincount;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#getMaxCount()
	 */
	@Override
	public int getMaxCount() {
		return this.maxcount;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#setMaxCount(int)
	 */
	@Override
	public void setMaxCount(int maxcount) {
		this.maxcount = maxcount;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#isActive()
	 */
	@Override
	public boolean isActive() {
		return this.active;
	}


	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseDefinition#setActive(boolean)
	 */
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
	
	
}
