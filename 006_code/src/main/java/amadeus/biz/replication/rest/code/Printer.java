/*
 * Declares accessors for a printer record with int printertype and acf fields, a primitive number,
 * a nullable Integer new number, a name and an active flag.
 */
package amadeus.biz.replication.rest.code;

public interface Printer {
	public String getDescription();

	public void setDescription(String value);

	public String getImage();

	public void setImage(String value);

	public int getPrintertype();

	public void setPrintertype(int value);

	public int getAcf();

	public void setAcf(int value);

	public int getNumber();

	public void setNumber(int value);

	public Integer getNewnumber();

	public void setNewnumber(Integer value);

	public String getName();

	public void setName(String value);

	public boolean isActive();

	public void setActive(boolean value);
}
