package amadeus.branch.article;

import amadeus.branch.FinanceType;
import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Date;

/**
 * Single transfer record of a sales article, holding a count, an amount, a price per unit, a VAT,
 * categories and its source system and id.
 */
public interface SalesArticleTransfer extends Serializable {

  /**
   * Gets the id
   */
  public int getId();


  /**
   * Owning organization; it has no setter, unlike most fields of the transfer.
   */
  public Organization getOrganization();


  /**
   * Returns the article.
   *
   * @return SalesArticle
   */
  public SalesArticle getArticle();

  /**
   * Sets the article.
   *
   * @param article The article to set
   */
  public void setArticle(final SalesArticle article);

  /**
   * Gets the active
   */
  public boolean isActive();

  /**
   * Sets the active
   */
  public void setActive(final boolean active);

  /**
   * Returns the number.
   *
   * @return int
   */
  public int getNumber();

  /**
   * Sets the number.
   *
   * @param number The number to set
   */
  public void setNumber(final int number);

  /**
   * Returns the date.
   *
   * @return Date
   */
  public Date getDateTime();

  /**
   * Sets the date.
   *
   * @param dateTime The date to set
   */
  public void setDateTime(final Date dateTime);

  /**
   * Returns the article name.
   *
   * @return String
   */
  public String getArticleName();

  /**
   * Sets the article name.
   *
   * @param articleName The article name to set
   */
  public void setArticleName(final String articleName);

  /**
   * Returns the count.
   *
   * @return int
   */
  public int getCount();

  /**
   * Sets the count.
   *
   * @param count The count to set
   */
  public void setCount(final int count);

  /**
   * Returns the amount.
   *
   * @return long
   */
  public long getAmount();

  /**
   * Sets the amount.
   *
   * @param amount The amount to set
   */
  public void setAmount(final long amount);

  /**
   * Returns the pricePerUnit.
   *
   * @return long
   */
  public long getPricePerUnit();

  /**
   * Sets the pricePerUnit.
   *
   * @param pricePerUnit The pricePerUnit to set
   */
  public void setPricePerUnit(final long pricePerUnit);

  /**
   * Returns the vat.
   *
   * @return Vat
   */
  public Vat getVat();

  /**
   * Sets the vat.
   *
   * @param vat The vat to set
   */
  public void setVat(final Vat vat);

  /**
   * Returns the detailCategory.
   *
   * @return DetailCategory
   */
  public DetailCategory getDetailCategory();

  /**
   * Sets the detailCategory.
   *
   * @param detailCategory The detailCategory to set
   */
  public void setDetailCategory(final DetailCategory detailCategory);

  /**
   * Returns the mecCode.
   *
   * @return MecCode
   */
  public MecCode getMecCode();

  /**
   * Sets the mecCode.
   *
   * @param mecCode The mecCode to set
   */
  public void setMecCode(final MecCode mecCode);

  /**
   * Returns the financeType.
   *
   * @return FinanceType
   */
  public FinanceType getFinanceType();

  /**
   * Sets the financeType.
   *
   * @param financeType The financeType to set
   */
  public void setFinanceType(final FinanceType financeType);


  /**
   * Name of the system the transfer came from, kept as plain text next to the source id.
   */
  public void setSourceSystem(final String sourceSystem);


  /**
   * Source system as last set, for matching against the source id.
   */
  public String getSourceSystem();


  /**
   * Id of the transfer within its source system; a String, unlike the int id of this record.
   */
  public void setSourceId(final String sourceId);


  /**
   * Source id as last set.
   */
  public String getSourceId();
}
