/*
 * Defines one persisted course of a sales article, stored in CourseDefinitions with a composite
 * key of id and organization, default values for new rows, and a Y/N active flag. The article link
 * is kept twice: once as a writable id column and once as a read-only lazy association over the
 * same columns, so setArticle updates both. CourseManagerImpl creates these objects, numbers them,
 * assigns their ids and reads them back filtered by the active flag.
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

@Entity(name = "CourseDefinition")
@Table(name = "CourseDefinitions")
@Proxy(lazy = false)
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class CourseDefinitionImpl implements CourseDefinition {

   /**
    * Holds both the numeric id and the owning organization id, so getId/setId and the organization
    * accessors all read or write this one key object.
    */
   @Id
   private AmadeusPK pk = new AmadeusPK();

   /**
    * Only this field writes salesarticle_id; the association below maps the same column with
    * insertable and updatable false, so changing only the association would never reach the
    * database.
    */
   @Column(name = "salesarticle_id", nullable = false)
   private Integer salesarticleId;

   /**
    * Joined on salesarticle_id plus this row's own organization_id, so the article is resolved
    * within the definition's organization; loaded lazily on first access.
    */
   @ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
   @JoinColumns(value = {
           @JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
           @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private SalesArticle salesarticle;

   /**
    * Position of the course within its article; CourseManagerImpl orders by it and numbers a new
    * definition as the current maximum plus one.
    */
   @Column(name = "course_number")
   private Integer courseNumber = 0;

   @Column(name = "sort_number")
   private Integer sortNumber = 0;

   @Column(name = "course_name")
   private String courseName = "";

   @Column(name = "included")
   private Integer included = 0;

   @Column(name = "mincount")
   private Integer mincount = 0;

   @Column(name = "maxcount")
   private Integer maxcount = 0;

   /**
    * Written as a one-character 'Y'/'N' value; the manager's queries select only is_active = 'Y',
    * so setting this false hides the definition from them.
    */
   @Type(type = "yes_no")
   @Column(name = "is_active", length = 1)
   private boolean active = true;

   @Override
   public int getId() {

      return this.pk.getId();
   }

   public void setId(final int id) {

      this.pk.setAmadeusId(id);
   }

   @Override
   public Organization getOrganization() {

      // Resolves the organization from the id in the key; the id must be set first, because
      // intValue unboxes it.
      return OrganizationProxy.getOrganization(this.pk.getAmadeusOrganizationId().intValue());
   }

   public void setOrganization(final Organization organization) {

      // A null organization clears the organization id in the key instead of failing.
      this.pk.setAmadeusOrganizationId(organization != null ? Integer.valueOf(organization.getId()) : null);
   }

   @Override
   public SalesArticle getSalesArticle() {

      return salesarticle;
   }

   public void setArticle(final SalesArticle article) {

      // Keeps the id column and the association object in step; a null article sets both to null.
      salesarticleId = article != null ? Integer.valueOf(article.getId()) : null;
      salesarticle = article;
   }

   @Override
   public int getCourseNumber() {

      return courseNumber;
   }

   @Override
   public void setCourseNumber(final int courseNumber) {

      this.courseNumber = courseNumber;
   }

   @Override
   public int getSortNumber() {

      return sortNumber;
   }

   @Override
   public void setSortNumber(final int sortNumber) {

      this.sortNumber = sortNumber;
   }

   @Override
   public String getCourseName() {

      return courseName;
   }

   @Override
   public void setCourseName(final String courseName) {

      this.courseName = courseName;
   }

   @Override
   public int getIncluded() {

      return included;
   }

   @Override
   public void setIncluded(final int included) {

      this.included = included;
   }

   @Override
   public int getMinCount() {

      return mincount;
   }

   @Override
   public void setMinCount(final int mincount) {

      this.mincount = mincount;
   }

   @Override
   public int getMaxCount() {

      return maxcount;
   }

   @Override
   public void setMaxCount(final int maxcount) {

      this.maxcount = maxcount;
   }

   @Override
   public boolean isActive() {

      return active;
   }

   @Override
   public void setActive(final boolean active) {

      this.active = active;
   }

}
