/*
 * Persists a rebate rule in the RebateRules table. A rule pairs a source tag, count and price
 * level with a target tag, count and price level, and adds a factor, an addition, a label and the
 * finance type to be credited. Each link is kept twice: as a writable Integer id column, and as an
 * eagerly fetched read-only association joined on that id and organization_id. Each setter updates
 * both fields. The getters return the association objects, and the id fields have no getters.
 */
package amadeus.branch.article.rebate.impl;

import amadeus.branch.FinanceType;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.impl.PriceLevelImpl;
import amadeus.branch.article.rebate.RebateRule;
import amadeus.branch.article.tagging.Tag;
import amadeus.branch.article.tagging.impl.TagImpl;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@SuppressWarnings({"RedundantIfStatement","UnusedDeclaration"})
@Entity(name = "RebateRule")
@Table(name = "RebateRules")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class RebateRuleImpl extends AbstractDomainObject implements RebateRule {
  private static final long serialVersionUID = 1L;

  // Defaults to 0 until a finance type is set; this column, not the association below, is what
  // gets written to the database.
  @Column (name = "financetype_id")
  private Integer financetypeId = 0;
  // Read-only view of the same column joined together with organization_id, so the finance type is
  // looked up only within the rule's own organization.
  @ManyToOne (fetch = FetchType.EAGER, targetEntity = FinanceTypeImpl.class)
  @JoinColumns ({
      @JoinColumn(name = "financetype_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private FinanceType financetype;
  @Override
  public void setFinancetype (FinanceType ftype) {
    // Passing null stores null in the id column and clears the link; both fields are set so the
    // entity is consistent before it is flushed.
    this.financetypeId = (ftype != null) ? ftype.getId() : null;
    this.financetype = ftype;
  }
  @Override
  public FinanceType getFinanceType() {
    return this.financetype;
  }

  @Column (name = "sourcetag_id")
  private Integer sourceTagId = 0;
  @ManyToOne(fetch = FetchType.EAGER, targetEntity = TagImpl.class)
  @JoinColumns ({
    @JoinColumn(name = "sourcetag_id", referencedColumnName = "id", insertable = false, updatable = false),
    @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private Tag sourceTag;
  @Column (name = "sourcecount")
  private int sourceCount = 0;
  // Holds the id of the source price level; the column is named sourcebase while the accessors
  // speak of the source price level.
  @Column (name = "sourcebase")
  private Integer sourcebasePriceId = 0;
  @ManyToOne (fetch = FetchType.EAGER, targetEntity = PriceLevelImpl.class)
  @JoinColumns ({
      @JoinColumn(name = "sourcebase", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private PriceLevelObject sourcePriceLevel;

  // Stored as Long with a default of 0; the setter accepts null, and null is then kept as the
  // field value.
  @Column (name = "targetfactor")
  private Long targetfactor = 0l;
  @Column (name = "targetaddition")
  private Long targetaddition = 0l;
  @Column (name = "targetbase")
  private Integer targetbasePriceId = 0;
  @ManyToOne (fetch = FetchType.EAGER, targetEntity = PriceLevelImpl.class)
  @JoinColumns ({
      @JoinColumn(name = "targetbase", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private PriceLevelObject targetPriceLevel;
  // Plain int, so unlike the Long fields it cannot be null and stays 0 until it is set.
  @Column (name = "targetcount")
  private int targetCount = 0;
  @Column (name = "targettag_id")
  private Integer targetTagId = 0;
  @ManyToOne (fetch = FetchType.EAGER, targetEntity = TagImpl.class)
  @JoinColumns ({
      @JoinColumn(name = "targettag_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private Tag targetTag;
  // The only field with neither a default nor an association; it is null until setLabel is called.
  @Column (name = "label")
  private String label;
  
  @Override
  public void setSourceTag(Tag source) {
    this.sourceTagId = (source != null) ? source.getId() : null;
    this.sourceTag = source;
  }

  @Override
  public Tag getSourceTag() {
    return this.sourceTag;
  }

  @Override
  public PriceLevelObject getSourcePriceLevel () {
    return this.sourcePriceLevel;
  }
  @Override
  public void setSourcePriceLevel (PriceLevelObject plsource) {
    this.sourcebasePriceId = (plsource != null) ? plsource.getId() : null;
    this.sourcePriceLevel = plsource;
  }
  // Counts have no id and association pair, so their setters store the value directly.
  @Override
  public void setSourceCount (int sourceCount) {
    this.sourceCount = sourceCount;
  }
  @Override
  public int getSourceCount () {
    return sourceCount;
  }
  
  @Override
  public void setTargetTag(Tag target) {
    this.targetTagId = (target != null) ? target.getId() : null;
    this.targetTag = target;
  }

  @Override
  public Tag getTargetTag() {
    return this.targetTag;
  }

  @Override
  public void setTargetCount(int targetCount) {
    this.targetCount = targetCount;
  }
  @Override
  public int getTargetCount() {
    return targetCount;
  }

  @Override
  public void setTargetaddition(Long targetaddition) {
    this.targetaddition = targetaddition;
  }

  @Override
  public Long getTargetaddition() {
    return this.targetaddition;
  }

  @Override
  public void setTargetfactor(Long targetfactor) {
    this.targetfactor = targetfactor;
  }

  @Override
  public Long getTargetfactor() {
    return this.targetfactor;
  }

  @Override
  public PriceLevelObject getTargetPriceLevel () {
    return this.targetPriceLevel;
  }
  @Override
  public void setTargetPriceLevel (PriceLevelObject pltarget) {
    this.targetbasePriceId = (pltarget != null) ? pltarget.getId() : null;
    this.targetPriceLevel = pltarget;
  }

  @Override
  public String getLabel () {
    return label;
  }
  @Override
  public void setLabel (String label) {
    this.label = label;
  }

}
