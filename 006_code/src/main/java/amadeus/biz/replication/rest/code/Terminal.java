/*
 * Declares accessors for a terminal record with device and serial number strings, and int
 * terminaltype, acf, profile and waiter fields. It also has terminal and waiter mode strings, a
 * pin and an alias, plus number, name, active and typification.
 */
package amadeus.biz.replication.rest.code;

public interface Terminal {
	public String getDescription();

	public void setDescription(String value);

	public String getImage();

	public void setImage(String value);

	public String getDevice();

	public void setDevice(String value);

	public String getSerialnumber();

	public void setSerialnumber(String value);

	public int getTerminaltype();

	public void setTerminaltype(int value);

	public int getAcf();

	public void setAcf(int value);

	public int getProfile();

	public void setProfile(int value);

	public String getTerminalmode();

	public void setTerminalmode(String value);

	/**
	 * Pin and Alias are boxed Integers and may be null, while the int fields beside them always
	 * hold a value.
	 */
	public Integer getPin();

	public void setPin(Integer value);

	public String getWaitermode();

	public void setWaitermode(String value);

	public int getWaiter();

	public void setWaiter(int value);

	public Integer getAlias();

	public void setAlias(Integer value);

	public int getNumber();

	public void setNumber(int value);

	public Integer getNewnumber();

	public void setNewnumber(Integer value);

	public String getName();

	public void setName(String value);

	public boolean isActive();

	public void setActive(boolean value);

	public String getTypification();

	public void setTypification(String value);

}
