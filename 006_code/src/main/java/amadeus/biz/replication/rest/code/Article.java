/*
 * Exposes an article's properties as get and set pairs, from the numbered name and description
 * slots to flags, a quantity control block and the price objects that hold its Articleprice list.
 * Nested interfaces group the sub-records, so a caller reaches prices through getPriceobjects,
 * then getPrice, then each Articleprice in that list.
 */
package amadeus.biz.replication.rest.code;

import java.util.List;

public interface Article
{

  public String getNumber1();

  public void setNumber1(String value);

  public String getNumber2();

  public void setNumber2(String value);

  public String getDescription();

  public void setDescription(String value);

  public String getImage();

  public void setImage(String value);

  public String getName1();

  public void setName1(String value);

  public String getName2();

  public void setName2(String value);

  public String getName3();

  public void setName3(String value);

  public String getName4();

  public void setName4(String value);

  public String getName5();

  public void setName5(String value);

  public String getDescription1();

  public void setDescription1(String value);

  public String getDescription2();

  public void setDescription2(String value);

  public String getDescription3();

  public void setDescription3(String value);

  public String getDescription4();

  public void setDescription4(String value);

  public String getDescription5();

  public void setDescription5(String value);

  public String getDisplayname();

  public void setDisplayname(String value);

  public String getInstructions();

  public void setInstructions(String value);

  /**
   * These flag getters return a boxed Boolean, so unlike the primitive isActive further down they
   * can yield null.
   */
  public Boolean isMinusprice();

  public void setMinusprice(Boolean value);

  public Boolean isLocked();

  public void setLocked(Boolean value);

  public Boolean isNegativetender();

  public void setNegativetender(Boolean value);

  public Boolean isAlwaysssplit();

  public void setAlwaysssplit(Boolean value);

  public String getColor();

  public void setColor(String value);

  public Quantitycontrol getQuantitycontrol();

  public void setQuantitycontrol(Quantitycontrol value);

  /**
   * Meccode, detailcategory and financetype are primitive int and can never be null, whereas
   * sortorder and pricelevel below are Integer and may be.
   */
  public int getMeccode();

  public void setMeccode(int value);

  public int getDetailcategory();

  public void setDetailcategory(int value);

  public int getFinancetype();

  public void setFinancetype(int value);

  public Integer getSortorder();

  public void setSortorder(Integer value);

  public Integer getPricelevel();

  public void setPricelevel(Integer value);

  /**
   * No setter is declared for this list, so through this interface its contents can only be
   * changed on the List the getter returns.
   */
  public List<Integer> getLookupmeccode();


  public Priceobjects getPriceobjects();

  public void setPriceobjects(Priceobjects value);

  public int getNumber();

  public void setNumber(int value);

  /**
   * This is an Integer rather than an int, so the new number is optional while getNumber always
   * holds a value.
   */
  public Integer getNewnumber();

  public void setNewnumber(Integer value);

  public String getName();

  public void setName(String value);

  public boolean isActive();

  public void setActive(boolean value);

  public String getFunction();

  public void setFunction(String value);


  /**
   * Groups the quantity settings; every member is boxed, so each value, the active flag included,
   * may be null.
   */
  public interface Quantitycontrol
  {

    public Boolean isActive();

    public void setActive(Boolean active);

    public Double getCurrentquantity();

    public void setCurrentquantity(Double currentquantity);

    public Double getNotificationquantity();

    public void setNotificationquantity(Double notificationquantity);

    public Boolean isUsestandard();

    public void setUsestandard(Boolean usestandard);

    public Double getStandardquantity();

    public void setStandardquantity(Double standardquantity);

  }


  /**
   * Wraps the Articleprice list; with no setter, prices are added or removed on the List that
   * getPrice returns.
   */
  public interface Priceobjects
  {


    public List<Articleprice> getPrice();

  }

}
