/*
 * Carries an int organization and username, password and language strings as get and set pairs.
 */
package amadeus.biz.replication.rest.code;

public interface Auth
{

  public int getOrganization();

  public void setOrganization(int value);

  public String getUsername();

  public void setUsername(String value);

  public String getPassword();

  public void setPassword(String value);

  public String getLanguage();

  public void setLanguage(String value);

}
