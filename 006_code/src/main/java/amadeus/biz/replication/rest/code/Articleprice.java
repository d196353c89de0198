/*
 * Holds the price configuration of one article: twenty numbered price slots, each paired with a
 * ddmapping string, plus flags, timing values, VAT and stock numbers, and nested wrappers for
 * bons, tags, tender lists and chain articles. Every scalar value except site, menucard and active
 * is a reference type, so those three always carry a value while the rest may be null. Lists are
 * reached through wrapper objects: a wrapper is swapped with its setter, and its entries are
 * edited on the List its getter returns.
 */
package amadeus.biz.replication.rest.code;

import java.util.List;

public interface Articleprice
{

  /**
   * Price and ddmapping methods share an index from 1 to 20, for example getPrice7 with
   * getDdmapping7; there is no list form, so code that walks every slot has to call each numbered
   * method.
   */
  public Double getPrice1();

  public void setPrice1(Double price1);

  public String getDdmapping1();

  public void setDdmapping1(String ddmapping1);

  public Double getPrice2();

  public void setPrice2(Double price2);

  public String getDdmapping2();

  public void setDdmapping2(String ddmapping2);

  public Double getPrice3();

  public void setPrice3(Double price3);

  public String getDdmapping3();

  public void setDdmapping3(String ddmapping3);

  public Double getPrice4();

  public void setPrice4(Double price4);

  public String getDdmapping4();

  public void setDdmapping4(String ddmapping4);

  public Double getPrice5();

  public void setPrice5(Double price5);

  public String getDdmapping5();

  public void setDdmapping5(String ddmapping5);

  public Double getPrice6();

  public void setPrice6(Double price6);

  public String getDdmapping6();

  public void setDdmapping6(String ddmapping6);

  public Double getPrice7();

  public void setPrice7(Double price7);

  public String getDdmapping7();

  public void setDdmapping7(String ddmapping7);

  public Double getPrice8();

  public void setPrice8(Double price8);

  public String getDdmapping8();

  public void setDdmapping8(String ddmapping8);

  public Double getPrice9();

  public void setPrice9(Double price9);

  public String getDdmapping9();

  public void setDdmapping9(String ddmapping9);

  /**
   * Price20 is the last numbered slot, and no accessor exists for a twenty-first price.
   */
  public Double getPrice10();

  public void setPrice10(Double price10);

  public String getDdmapping10();

  public void setDdmapping10(String ddmapping10);

  public Double getPrice11();

  public void setPrice11(Double price11);

  public String getDdmapping11();

  public void setDdmapping11(String ddmapping11);

  public Double getPrice12();

  public void setPrice12(Double price12);

  public String getDdmapping12();

  public void setDdmapping12(String ddmapping12);

  public Double getPrice13();

  public void setPrice13(Double price13);

  public String getDdmapping13();

  public void setDdmapping13(String ddmapping13);

  public Double getPrice14();

  public void setPrice14(Double price14);

  public String getDdmapping14();

  public void setDdmapping14(String ddmapping14);

  public Double getPrice15();

  public void setPrice15(Double price15);

  public String getDdmapping15();

  public void setDdmapping15(String ddmapping15);

  public Double getPrice16();

  public void setPrice16(Double price16);

  public String getDdmapping16();

  public void setDdmapping16(String ddmapping16);

  public Double getPrice17();

  public void setPrice17(Double price17);

  public String getDdmapping17();

  public void setDdmapping17(String ddmapping17);

  public Double getPrice18();

  public void setPrice18(Double price18);

  public String getDdmapping18();

  public void setDdmapping18(String ddmapping18);

  public Double getPrice19();

  public void setPrice19(Double price19);

  public String getDdmapping19();

  public void setDdmapping19(String ddmapping19);

  public Double getPrice20();

  public void setPrice20(Double price20);

  public String getDdmapping20();

  public void setDdmapping20(String ddmapping20);

  /**
   * Priceperunit and fixedprice are separate Double values beside the numbered slots and, being
   * boxed, may be null.
   */
  public Double getPriceperunit();

  public void setPriceperunit(Double value);

  public Double getFixedprice();

  /**
   * Parameter names from here on start with a capital letter, unlike the lowercase names above;
   * parameter names in an interface have no effect on callers or implementors.
   */
  public void setFixedprice(Double Fixedprice);

  public Boolean isOpenprice();

  public void setOpenprice(Boolean Openprice);

  public Boolean isProvisionfree();

  public void setProvisionfree(Boolean Provisionfree);

  public Boolean isWeightingarticle();

  public void setWeightingarticle(Boolean Weightingarticle);

  public Boolean isWithfax();

  public void setWithfax(Boolean Withfax);

  public Boolean isShowtenders();

  public void setShowtenders(Boolean Showtenders);

  public Boolean isCancellationreason();

  public void setCancellationreason(Boolean Cancellationreason);

  public Boolean isPrintonhold();

  public void setPrintonhold(Boolean Printonhold);

  /**
   * Preparationtime, bondelay and controllingtime are nullable Integer values, and this interface
   * fixes no unit for them.
   */
  public Integer getPreparationtime();

  public void setPreparationtime(Integer Preparationtime);

  public Integer getBondelay();

  public void setBondelay(Integer Bondelay);

  public Integer getControllingtime();

  public void setControllingtime(Integer Controllingtime);

  public Boolean isRabattable();

  public void setRabattable(Boolean value);

  /**
   * Ddmode is a nested sub-record made of a mode string and drinkdispenser and tapster numbers,
   * and it is replaced as a whole through setDdmode.
   */
  public Ddmode getDdmode();

  public void setDdmode(Ddmode value);

  public Integer getVat1();

  public void setVat1(Integer value);

  public Integer getVat2();

  public void setVat2(Integer value);

  public Integer getStockarticle();

  public void setStockarticle(Integer value);

  /**
   * Bons, tags, tendermecs, tenders, tenderexclusions and chainarticles are each a nested object
   * set as a whole; the last five only wrap an Integer list.
   */
  public Bons getBons();

  public void setBons(Bons value);

  public Tags getTags();

  public void setTags(Tags value);

  public Tendermecs getTendermecs();

  public void setTendermecs(Tendermecs value);

  public Tenders getTenders();

  public void setTenders(Tenders value);

  public Tenderexclusions getTenderexclusions();

  public void setTenderexclusions(Tenderexclusions value);

  public Chainarticles getChainarticles();

  public void setChainarticles(Chainarticles value);

  /**
   * Site and menucard are primitive int, so unlike the boxed values above they cannot be null.
   */
  public int getSite();

  public void setSite(int value);

  public int getMenucard();

  public void setMenucard(int value);

  public boolean isActive();

  public void setActive(boolean active);

  /**
   * IsDelete returns a boxed Boolean and may be null, while isActive above is primitive and is
   * always true or false.
   */
  public Boolean isDelete();

  public void setDelete(Boolean delete);


  /**
   * Wraps the Integer list of tenders; with no setter, entries are edited on the List that
   * getArticle returns.
   */
  public interface Tenders
  {


    public List<Integer> getArticle();

  }


  /**
   * Follows the same wrapper pattern as Tenders, but the list is read through getMec.
   */
  public interface Tendermecs
  {


    public List<Integer> getMec();

  }


  public interface Tenderexclusions
  {


    public List<Integer> getArticle();

  }


  public interface Tags
  {


    public List<Integer> getTag();

  }


  /**
   * Every member is boxed, so mode, drinkdispenser and tapster may each be null.
   */
  public interface Ddmode
  {

    public String getMode();

    public void setMode(String value);

    public Integer getDrinkdispenser();

    public void setDrinkdispenser(Integer value);

    public Integer getTapster();

    public void setTapster(Integer value);

  }


  public interface Chainarticles
  {


    public List<Integer> getArticle();

  }


  /**
   * Holds five numbered bon and vbon pairs plus one courseBon and vcourseBon pair, all nullable
   * Integer; bonN is set and read separately from the vbonN with the same N.
   */
  public interface Bons
  {

    public Integer getBon1();

    public void setBon1(Integer value);

    public Integer getVbon1();

    public void setVbon1(Integer value);

    public Integer getBon2();

    public void setBon2(Integer value);

    public Integer getVbon2();

    public void setVbon2(Integer value);

    public Integer getBon3();

    public void setBon3(Integer value);

    public Integer getVbon3();

    public void setVbon3(Integer value);

    public Integer getBon4();

    public void setBon4(Integer value);

    public Integer getVbon4();

    public void setVbon4(Integer value);

    public Integer getBon5();

    public void setBon5(Integer value);

    public Integer getVbon5();

    public void setVbon5(Integer value);

    public Integer getCourseBon();

    public void setCourseBon(Integer value);

    public Integer getVcourseBon();

    public void setVcourseBon(Integer value);

  }

}
