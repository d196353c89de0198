/*
 * Models a debitor with a name, number, description and active flag, one nested natural person,
 * and lists of postal addresses and vouchers. Inside this interface its nested Naturalperson and
 * Voucher shadow the package-level types of the same names, so Debitor.Voucher and the Voucher
 * listed by Data are different types. The address and voucher lists have no setter and are edited
 * on the returned List.
 */
package amadeus.biz.replication.rest.code;

import java.util.List;

public interface Debitor
{

  /**
   * Holds a single nested person rather than a list, replaced as a whole by setNaturalperson.
   */
  public Naturalperson getNaturalperson();

  public void setNaturalperson(Naturalperson value);

  public List<Postaladdress> getPostaladdress();


  public List<Voucher> getVoucher();


  public String getDescription();

  public void setDescription(String value);

  public int getNumber();

  public void setNumber(int value);

  public Integer getNewnumber();

  public void setNewnumber(Integer value);

  public String getName();

  public void setName(String value);

  public boolean isActive();

  public void setActive(boolean value);


  public interface Naturalperson
  {

    public String getFirstname();

    public void setFirstname(String value);

    public String getMiddlename();

    public void setMiddlename(String value);

    public String getLastname();

    public void setLastname(String value);

  }


  /**
   * Its number is a nullable Integer and its active flag a boxed Boolean, unlike the primitive
   * number and active flag of Debitor itself.
   */
  public interface Voucher
  {

    public int getFinancialserviceprovider();

    public void setFinancialserviceprovider(int value);

    public Vtype getType();

    public void setType(Vtype value);

    /**
     * Transactionbalance is boxed and may be null, whereas startbalance and negativebalance are
     * primitive double and always hold a number.
     */
    public Double getTransactionbalance();

    public void setTransactionbalance(Double Transactionbalance);

    public double getStartbalance();

    public void setStartbalance(double value);

    public double getNegativebalance();

    public void setNegativebalance(double value);

    public String getQrcode();

    public void setQrcode(String value);


    /**
     * Article entries are plain Integer values; the list has no setter and is changed through the
     * returned List.
     */
    public List<Integer> getArticles();

    public Integer getNumber();

    public void setNumber(Integer value);

    public Integer getNewnumber();

    public void setNewnumber(Integer value);

    public String getCode();

    public void setCode(String value);

    public Boolean isActive();

    public void setActive(Boolean value);

  }


  /**
   * Every field is a nullable String, so any part of an address may be absent.
   */
  public interface Postaladdress
  {

    public String getStreet();

    public void setStreet(String value);

    public String getStreetnumber();

    public void setStreetnumber(String value);

    public String getStreet2();

    public void setStreet2(String value);

    public String getStreet3();

    public void setStreet3(String value);

    public String getZipcode();

    public void setZipcode(String value);

    public String getCity();

    public void setCity(String value);

    public String getState();

    public void setState(String value);

    public String getCountry();

    public void setCountry(String value);

    public String getEmail();

    public void setEmail(String value);

    public String getTelephone();

    public void setTelephone(String value);

    public String getMobile();

    public void setMobile(String value);

    public String getFax();

    public void setFax(String value);

  }

}
