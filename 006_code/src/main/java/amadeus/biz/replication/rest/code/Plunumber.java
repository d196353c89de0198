/*
 * Declares accessors for an entry with an alphacode and Integer fields named article, pricelevel
 * and plulist. Every numeric field and the active flag are boxed, so any of them may be null.
 */
package amadeus.biz.replication.rest.code;

public interface Plunumber {
	public String getDescription();
	public void setDescription(String value);
	public String getImage();
	public void setImage(String value);
	public Integer getNumber();
	public void setNumber(Integer value);
	public Integer getNewnumber();
	public void setNewnumber(Integer value);
	public String getAlphacode();
	public void setAlphacode(String value);
	public Integer getArticle();
	public void setArticle(Integer value);
	public Integer getPricelevel();
	public void setPricelevel(Integer value);
	public Integer getPlulist();
	public void setPlulist(Integer value);
	public Boolean isActive();
	public void setActive(Boolean value);
}
