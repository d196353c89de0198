package amadeus.branch.article;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.tagging.Tag;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Collection;

/**
 * Price record of one sales article, tied to an organization, a menu card and a site, carrying
 * twenty price slots with matching mappings, three VAT references and five document references.
 */
public interface SalesArticlePrice extends Serializable {
  /**
   * Returns the id.
   *
   * @return int
   */
  public int getId();


  /**
   * Organization the record belongs to; there is no setter, so it is fixed once the record exists.
   */
  public Organization getOrganization();

  /**
   * The article this record prices; like the organization, menu card and site it has no setter on
   * this interface.
   */
  public SalesArticle getArticle();

  /**
   * Returns the menuCard.
   *
   * @return MenuCard
   */
  public MenuCard getMenuCard();

  /**
   * Returns the site.
   *
   * @return Site
   */
  public Site getSite();


  /**
   * Whether this price record is currently in use.
   */
  public boolean isActive();

  public void setActive(boolean active);

  /**
   * Returns the vat1.
   *
   * @return Vat
   */
  public Vat getVat1();

  /**
   * Sets the vat1.
   *
   * @param vat1 The vat1 to set
   */
  public void setVat1(final Vat vat1);

  /**
   * Returns the vat2.
   *
   * @return Vat
   */
  public Vat getVat2();

  /**
   * Sets the vat2.
   *
   * @param vat2 The vat2 to set
   */
  public void setVat2(final Vat vat2);

  /**
   * Returns the vat3.
   *
   * @return Vat
   */
  public Vat getVat3();

  /**
   * Sets the vat3.
   *
   * @param vat3 The vat3 to set
   */
  public void setVat3(final Vat vat3);

  /**
   * Returns the price1.
   *
   * @return long
   */
  public long getPrice1();

  /**
   * Sets the price1.
   *
   * @param price1 The price1 to set
   */
  public void setPrice1(final long price1);

  /**
   * Returns the price2.
   *
   * @return long
   */
  public long getPrice2();

  /**
   * Sets the price2.
   *
   * @param price2 The price2 to set
   */
  public void setPrice2(final long price2);

  /**
   * Returns the price3.
   *
   * @return long
   */
  public long getPrice3();

  /**
   * Sets the price3.
   *
   * @param price3 The price3 to set
   */
  public void setPrice3(final long price3);

  /**
   * Returns the price4.
   *
   * @return long
   */
  public long getPrice4();

  /**
   * Sets the price4.
   *
   * @param price4 The price4 to set
   */
  public void setPrice4(final long price4);

  /**
   * Returns the price5.
   *
   * @return long
   */
  public long getPrice5();

  /**
   * Sets the price5.
   *
   * @param price5 The price5 to set
   */
  public void setPrice5(final long price5);

  /**
   * Returns the price6.
   *
   * @return long
   */
  public long getPrice6();

  /**
   * Sets the price6.
   *
   * @param price6 The price6 to set
   */
  public void setPrice6(final long price6);

  /**
   * Returns the price7.
   *
   * @return long
   */
  public long getPrice7();

  /**
   * Sets the price7.
   *
   * @param price7 The price7 to set
   */
  public void setPrice7(final long price7);

  /**
   * Returns the price8.
   *
   * @return long
   */
  public long getPrice8();

  /**
   * Sets the price8.
   *
   * @param price8 The price8 to set
   */
  public void setPrice8(final long price8);

  /**
   * Returns the price9.
   *
   * @return long
   */
  public long getPrice9();

  /**
   * Sets the price9.
   *
   * @param price9 The price9 to set
   */
  public void setPrice9(final long price9);

  /**
   * Returns the price10.
   *
   * @return long
   */
  public long getPrice10();

  /**
   * Sets the price10.
   *
   * @param price10 The price10 to set
   */
  public void setPrice10(final long price10);

  /**
   * Returns the price11.
   *
   * @return long
   */
  public long getPrice11();

  /**
   * Sets the price11.
   *
   * @param price11 The price11 to set
   */
  public void setPrice11(final long price11);

  /**
   * Returns the price12.
   *
   * @return long
   */
  public long getPrice12();

  /**
   * Sets the price12.
   *
   * @param price12 The price12 to set
   */
  public void setPrice12(final long price12);

  /**
   * Returns the price13.
   *
   * @return long
   */
  public long getPrice13();

  /**
   * Sets the price13.
   *
   * @param price13 The price13 to set
   */
  public void setPrice13(final long price13);

  /**
   * Returns the price14.
   *
   * @return long
   */
  public long getPrice14();

  /**
   * Sets the price14.
   *
   * @param price14 The price14 to set
   */
  public void setPrice14(final long price14);

  /**
   * Returns the price15.
   *
   * @return long
   */
  public long getPrice15();

  /**
   * Sets the price15.
   *
   * @param price15 The price15 to set
   */
  public void setPrice15(final long price15);

  /**
   * Returns the price16.
   *
   * @return long
   */
  public long getPrice16();

  /**
   * Sets the price16.
   *
   * @param price16 The price16 to set
   */
  public void setPrice16(final long price16);

  /**
   * Returns the price17.
   *
   * @return long
   */
  public long getPrice17();

  /**
   * Sets the price17.
   *
   * @param price17 The price17 to set
   */
  public void setPrice17(final long price17);

  /**
   * Returns the price18.
   *
   * @return long
   */
  public long getPrice18();

  /**
   * Sets the price18.
   *
   * @param price18 The price18 to set
   */
  public void setPrice18(final long price18);

  /**
   * Returns the price19.
   *
   * @return long
   */
  public long getPrice19();

  /**
   * Sets the price19.
   *
   * @param price19 The price19 to set
   */
  public void setPrice19(final long price19);

  /**
   * Returns the price20.
   *
   * @return long
   */
  public long getPrice20();

  /**
   * Sets the price20.
   *
   * @param price20 The price20 to set
   */
  public void setPrice20(final long price20);

  /**
   * Returns the priceMapping1.
   *
   * @return String
   */
  public String getPriceMapping1();

  /**
   * Sets the priceMapping1.
   *
   * @param priceMapping1 The priceMapping1 to set
   */
  public void setPriceMapping1(final String priceMapping1);

  /**
   * Returns the priceMapping2.
   *
   * @return String
   */
  public String getPriceMapping2();

  /**
   * Sets the priceMapping2.
   *
   * @param priceMapping2 The priceMapping2 to set
   */
  public void setPriceMapping2(final String priceMapping2);

  /**
   * Returns the priceMapping3.
   *
   * @return String
   */
  public String getPriceMapping3();

  /**
   * Sets the priceMapping3.
   *
   * @param priceMapping3 The priceMapping3 to set
   */
  public void setPriceMapping3(final String priceMapping3);

  /**
   * Returns the priceMapping4.
   *
   * @return String
   */
  public String getPriceMapping4();

  /**
   * Sets the priceMapping4.
   *
   * @param priceMapping4 The priceMapping4 to set
   */
  public void setPriceMapping4(final String priceMapping4);

  /**
   * Returns the priceMapping5.
   *
   * @return String
   */
  public String getPriceMapping5();

  /**
   * Sets the priceMapping5.
   *
   * @param priceMapping5 The priceMapping5 to set
   */
  public void setPriceMapping5(final String priceMapping5);

  /**
   * Returns the priceMapping6.
   *
   * @return String
   */
  public String getPriceMapping6();

  /**
   * Sets the priceMapping6.
   *
   * @param priceMapping6 The priceMapping6 to set
   */
  public void setPriceMapping6(final String priceMapping6);

  /**
   * Returns the priceMapping7.
   *
   * @return String
   */
  public String getPriceMapping7();

  /**
   * Sets the priceMapping7.
   *
   * @param priceMapping7 The priceMapping7 to set
   */
  public void setPriceMapping7(final String priceMapping7);

  /**
   * Returns the priceMapping8.
   *
   * @return String
   */
  public String getPriceMapping8();

  /**
   * Sets the priceMapping8.
   *
   * @param priceMapping8 The priceMapping8 to set
   */
  public void setPriceMapping8(final String priceMapping8);

  /**
   * Returns the priceMapping9.
   *
   * @return String
   */
  public String getPriceMapping9();

  /**
   * Sets the priceMapping9.
   *
   * @param priceMapping9 The priceMapping9 to set
   */
  public void setPriceMapping9(final String priceMapping9);

  /**
   * Returns the priceMapping10.
   *
   * @return String
   */
  public String getPriceMapping10();

  /**
   * Sets the priceMapping10.
   *
   * @param priceMapping10 The priceMapping10 to set
   */
  public void setPriceMapping10(final String priceMapping10);

  /**
   * Returns the priceMapping11.
   *
   * @return String
   */
  public String getPriceMapping11();

  /**
   * Sets the priceMapping11.
   *
   * @param priceMapping11 The priceMapping11 to set
   */
  public void setPriceMapping11(final String priceMapping11);

  /**
   * Returns the priceMapping12.
   *
   * @return String
   */
  public String getPriceMapping12();

  /**
   * Sets the priceMapping12.
   *
   * @param priceMapping12 The priceMapping12 to set
   */
  public void setPriceMapping12(final String priceMapping12);

  /**
   * Returns the priceMapping13.
   *
   * @return String
   */
  public String getPriceMapping13();

  /**
   * Sets the priceMapping13.
   *
   * @param priceMapping13 The priceMapping13 to set
   */
  public void setPriceMapping13(final String priceMapping13);

  /**
   * Returns the priceMapping14.
   *
   * @return String
   */
  public String getPriceMapping14();

  /**
   * Sets the priceMapping14.
   *
   * @param priceMapping14 The priceMapping14 to set
   */
  public void setPriceMapping14(final String priceMapping14);

  /**
   * Returns the priceMapping15.
   *
   * @return String
   */
  public String getPriceMapping15();

  /**
   * Sets the priceMapping15.
   *
   * @param priceMapping15 The priceMapping15 to set
   */
  public void setPriceMapping15(final String priceMapping15);

  /**
   * Returns the priceMapping16.
   *
   * @return String
   */
  public String getPriceMapping16();

  /**
   * Sets the priceMapping16.
   *
   * @param priceMapping16 The priceMapping16 to set
   */
  public void setPriceMapping16(final String priceMapping16);

  /**
   * Returns the priceMapping17.
   *
   * @return String
   */
  public String getPriceMapping17();

  /**
   * Sets the priceMapping17.
   *
   * @param priceMapping17 The priceMapping17 to set
   */
  public void setPriceMapping17(final String priceMapping17);

  /**
   * Returns the priceMapping18.
   *
   * @return String
   */
  public String getPriceMapping18();

  /**
   * Sets the priceMapping18.
   *
   * @param priceMapping18 The priceMapping18 to set
   */
  public void setPriceMapping18(final String priceMapping18);

  /**
   * Returns the priceMapping19.
   *
   * @return String
   */
  public String getPriceMapping19();

  /**
   * Sets the priceMapping19.
   *
   * @param priceMapping19 The priceMapping19 to set
   */
  public void setPriceMapping19(final String priceMapping19);

  /**
   * Returns the priceMapping20.
   *
   * @return String
   */
  public String getPriceMapping20();

  /**
   * Sets the priceMapping20.
   *
   * @param priceMapping20 The priceMapping20 to set
   */
  public void setPriceMapping20(final String priceMapping20);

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
   * @return long
   */
  public long getFixedPrice();

  /**
   * Sets the fixed price; held as a long like the numbered price slots and the price per unit.
   */
  public void setFixedPrice(final long fixedPrice);

  /**
   * Returns the bon1.
   *
   * @return Bon
   */
  public Document getBon1();

  /**
   * Sets the bon1.
   *
   * @param bon1 The bon1 to set
   */
  public void setBon1(final Document bon1);

  /**
   * Returns the bon2.
   *
   * @return Bon
   */
  public Document getBon2();

  /**
   * Sets the bon2.
   *
   * @param bon2 The bon2 to set
   */
  public void setBon2(final Document bon2);

  /**
   * Returns the bon3.
   *
   * @return Bon
   */
  public Document getBon3();

  /**
   * Sets the bon3.
   *
   * @param bon3 The bon3 to set
   */
  public void setBon3(final Document bon3);

  /**
   * Returns the bon4.
   *
   * @return Bon
   */
  public Document getBon4();

  /**
   * Sets the bon4.
   *
   * @param bon4 The bon4 to set
   */
  public void setBon4(final Document bon4);

  /**
   * Returns the bon5.
   *
   * @return Bon
   */
  public Document getBon5();

  /**
   * Sets the bon5.
   *
   * @param bon5 The bon5 to set
   */
  public void setBon5(final Document bon5);

  /**
   * Returns the BON1.
   *
   * @return Bon
   */
  public VirtualDocument getVBon1();

  /**
   * Sets the BON1.
   *
   * @param vBon1 The BON1 to set
   */
  public void setVBon1(final VirtualDocument vBon1);

  /**
   * Returns the BON2.
   *
   * @return Bon
   */
  public VirtualDocument getVBon2();

  /**
   * Sets the BON2.
   *
   * @param vBon2 The BON2 to set
   */
  public void setVBon2(final VirtualDocument vBon2);

  /**
   * Returns the BON3.
   *
   * @return Bon
   */
  public VirtualDocument getVBon3();

  /**
   * Sets the BON3.
   *
   * @param vBon3 The BON3 to set
   */
  public void setVBon3(final VirtualDocument vBon3);

  /**
   * Returns the BON4.
   *
   * @return Bon
   */
  public VirtualDocument getVBon4();

  /**
   * Sets the BON4.
   *
   * @param vBon4 The BON4 to set
   */
  public void setVBon4(final VirtualDocument vBon4);

  /**
   * Returns the BON5.
   *
   * @return Bon
   */
  public VirtualDocument getVBon5();

  /**
   * Sets the BON5.
   *
   * @param vBon5 The BON5 to set
   */
  public void setVBon5(final VirtualDocument vBon5);


  /**
   * @return Collection
   */
  public Collection<SalesArticle> getTenderArticles();

  /**
   * @return chainArticles
   */
  public Collection<SalesArticle> getChainArticles();

  /**
   * Returns the openPrice.
   *
   * @return boolean
   */
  public boolean isOpenPrice();

  /**
   * Sets the openPrice.
   *
   * @param openPrice The openPrice to set
   */
  public void setOpenPrice(final boolean openPrice);

  /**
   * Returns the weightingArticle.
   *
   * @return boolean
   */
  public boolean isWeightingArticle();

  /**
   * Sets the weightingArticle.
   *
   * @param weightingArticle The weightingArticle to set
   */
  public void setWeightingArticle(final boolean weightingArticle);

  /**
   * Returns the withFax.
   *
   * @return boolean
   */
  public boolean isWithFax();

  /**
   * Sets the withFax.
   *
   * @param withFax The withFax to set
   */
  public void setWithFax(final boolean withFax);

  /**
   * Returns the showTenders.
   *
   * @return boolean
   */
  public boolean showTenders();

  /**
   * Sets the showTenders.
   *
   * @param showTenders The showTenders to set
   */
  public void setShowTenders(final boolean showTenders);

  /**
   * Returns the cancellationReasonMandatory.
   *
   * @return boolean
   */
  public boolean isCancellationReasonMandatory();

  /**
   * Sets the cancellationReasonMandatory.
   *
   * @param cancellationReasonMandatory The cancellationReasonMandatory to set
   */
  public void setCancellationReasonMandatory(final boolean cancellationReasonMandatory);

  /**
   * Returns the preparationTime.
   *
   * @return int
   */
  public int getPreparationTime();

  /**
   * Sets the preparationTime.
   *
   * @param preparationTime The preparationTime to set
   */
  public void setPreparationTime(final int preparationTime);

  /**
   * Controlling time, an int like the preparation time, with its own setter below.
   */
  public int getControllingTime();

  public void setControllingTime(final int controllingTime);

  /**
   * Delay for the bon documents, held as an int.
   */
  public int getBonDelay();

  public void setBonDelay(final int bonDelay);

  /**
   * Manual printing flag; the same flag name also appears on SortOrder.
   */
  public boolean isManualPrinting();

  public void setManualPrinting(final boolean manualPrinting);

  /**
   * Tags attached to this record; read only here, so changes go through the returned collection or
   * the implementation.
   */
  public Collection<Tag> getTags();

  /**
   * Stock article this price record is linked to.
   */
  public StockArticle getStockArticle();

  public void setStockArticle(final StockArticle stockArticle);

  /**
   * MEC codes for tenders; read only on this interface.
   */
  public Collection<MecCode> getTenderMecCodes();


  /**
   * Tender articles listed separately from getTenderArticles; both are read only collections of
   * SalesArticle.
   */
  public Collection<SalesArticle> getTenderExclusiveArticles();

  /**
   * Course bon is kept as a Document with a VirtualDocument counterpart, the same pairing as bon1
   * to bon5 and vBon1 to vBon5.
   */
  public void setCourseBon(final Document courseBon);

  public Document getCourseBon();

  public void setVCourseBon(final VirtualDocument vCourseBon);

  public VirtualDocument getVCourseBon();

  /**
   * @return the provisionFree
   */
  public boolean isProvisionFree();

  /**
   * @param provisionFree the provisionFree to set
   */
  public void setProvisionFree(boolean provisionFree);

  /**
   * @return the rabattable
   */
  public boolean isRabattable();

  /**
   * @param rabattable the rabattable to set
   */
  public void setRabattable(boolean rabattable);
}
