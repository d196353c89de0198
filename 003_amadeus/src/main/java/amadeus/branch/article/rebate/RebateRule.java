package amadeus.branch.article.rebate;

import amadeus.branch.FinanceType;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.tagging.Tag;
import amadeus.common.DomainObject;

/**
 * Both tag/price-level pairs and counts describe one rule: a source side that triggers it and a
 * target side that receives the rebate.
 */
@SuppressWarnings("RedundantIfStatement")
public interface RebateRule extends DomainObject {
  public void setSourceTag (Tag source);

  public Tag getSourceTag ();

  public Tag getTargetTag ();

  public void setTargetTag (Tag rebate);

  public PriceLevelObject getTargetPriceLevel ();

  public void setTargetPriceLevel (PriceLevelObject pllevel);

  public PriceLevelObject getSourcePriceLevel ();

  public void setSourcePriceLevel (PriceLevelObject pllevel);
  /**
   * Returns a label that should be shown to identify the rule.
   *
   * @return Return the label to be shown.
   */
  public String getLabel();
  /**
   * Sets the label to be shown to identify the rule.
   *
   * @param label The label set for the rule.
   */
  public void setLabel (String label);

  /**
   * Returns the finance type that should be credited with the rebate.
   *
   * @return Return the finance type that should be credited.
   */
  public FinanceType getFinanceType();
  /**
   * Sets the finance type that should be credited with the rebate.
   *
   * @param ftype The finance type to be credited.
   */
  public void setFinancetype (FinanceType ftype);

  /**
   * Target count, addition and factor are read together with the target tag and target price
   * level; the meaning of each is set by the code that applies the rule.
   */
  public void setTargetCount (int value);
  public int getTargetCount ();

  public void setTargetaddition(Long targetaddition);
  public Long getTargetaddition();

  public void setTargetfactor(Long targetfactor);
  public Long getTargetfactor();

  /**
   * Source count is the amount tied to the source tag and source price level.
   */
  public void setSourceCount (int sourcecount);
  public int getSourceCount ();
}
