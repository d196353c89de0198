package amadeus.permissions;

/**
 * Bestimmte Permissionregeln sind in einem spezifischen Zahlenbereich erlaubt.
 * 
 * Die Syntax for eine Bereichsangabe: 1,2,3,4,5,6,7,8,9,10 oder 1-30 oder 15-35 oder 1-
 * Selbst das Intervall 0-9999 kann natuerlich angegeben werden.
 * 
 */

public interface PermissionCriteria {

	public String getCriteria();
	public void setCriteria(String criteria);
	public PermissionOperator getOperator();
	public void setOperator(PermissionOperator operator);

	/**
	 * Checks whether the number lies within the criteria under its operator.
	 */
	public boolean isNumberSet(int number);

}
