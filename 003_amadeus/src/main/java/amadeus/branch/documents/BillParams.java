/*
 * Document subtype carrying two string key constants, each equal to its name.
 */
package amadeus.branch.documents;

public interface BillParams extends Document {

	public static final String SORT_ORDER = "SORT_ORDER";
	public static final String COMPRESSION_TYPE = "COMPRESSION_TYPE";

}
